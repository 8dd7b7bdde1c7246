/*
 * Demuxes an MPEG program stream into video and audio elementary streams and builds an Mpeg1Video
 * and an Mp2Audio decoder for whichever of the two is present. Video frames are converted to RGBA
 * in one direct buffer that is refilled for every frame. Audio is decoded one 1152-sample frame at
 * a time into pcm and written out as interleaved 16-bit little-endian samples. audioOffset lines
 * the audio up with the video start, either by writing leading silence or by starting later in the
 * track. seek sets the video's skipBefore and repositions the audio through seekAudio, which the
 * constructor also calls with 0 to place the audio at time 0.
 */
package dev.pellatec.embersquesting.client.media.mpeg;

import dev.pellatec.embersquesting.client.media.MediaDecoder;
import dev.pellatec.embersquesting.client.media.VideoFrame;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import org.jetbrains.annotations.Nullable;

/**
 * Decodes MPEG-1 program streams (.mpg/.mpeg) in pure Java.
 */
public final class MpegDecoder implements MediaDecoder {

    private final @Nullable Mpeg1Video video;
    private final @Nullable Mp2Audio audio;
    private final @Nullable AudioFormat format;
    /** audio-track sample at playback time 0; negative when the audio starts after the video. */
    private final long audioOffset;

    /**
     * Allocated on the first frame; the same direct buffer is handed to every VideoFrame and
     * refilled on the next call.
     */
    private byte[] rgba;
    private ByteBuffer out;
    private int skipBefore;

    private short[] pcm; // interleaved output of the current frame
    private int audioFrame; // next audio frame to decode
    private int pcmPos;
    private int pcmLength;
    private long silence; // output samples to emit before the track starts
    private int skip; // samples to drop from the next decoded frame

    /** Demuxes immediately: non-MPEG files and unsupported streams throw right here. */
    public MpegDecoder(ByteBuffer file) throws IOException {
        PsDemuxer ps = PsDemuxer.demux(file);
        try {
            video = ps.video.length > 0
                    ? new Mpeg1Video(ps.video.data, ps.video.length)
                    : null;
            audio = ps.audio.length > 0
                    ? new Mp2Audio(ps.audio.data, ps.audio.length)
                    : null;
        } catch (IllegalArgumentException e) {
            // The stream decoders report bad streams with IllegalArgumentException, which is
            // rewrapped to match the constructor's IOException contract.
            throw new IOException(e.getMessage(), e);
        }
        if (audio == null) {
            format = null;
            audioOffset = 0;
        } else {
            format = new AudioFormat(audio.sampleRate, 16, audio.channels, true, false);
            pcm = new short[1152 * audio.channels];
            // Time 0 is the video's first timestamp when one exists, and the audio's own start
            // otherwise, which gives an offset of 0.
            double base = video != null && ps.video.start >= 0 ? ps.video.start : ps.audio.start;
            // Example: video starting at 1.0 s and audio at 1.5 s at 44100 Hz gives round(-0.5 *
            // 44100) = -22050, so the audio begins 22050 samples after time 0. Audio without a
            // timestamp gets an offset of 0.
            audioOffset = ps.audio.start >= 0
                    ? Math.round((base - ps.audio.start) * audio.sampleRate)
                    : 0;
            seekAudio(0);
        }
    }

    @Override
    public int width() {
        return video == null ? 0 : video.width;
    }

    @Override
    public int height() {
        return video == null ? 0 : video.height;
    }

    double framerate() {
        return video == null ? 0 : video.framerate;
    }

    @Override
    public double duration() {
        double seconds = video == null ? 0 : video.frames() / video.framerate;
        if (audio != null) {
            // The longer of the two tracks wins; 100 audio frames (115200 samples) with an offset
            // of -22050 give 137250 / 44100, about 3.11 s.
            seconds = Math.max(seconds, (audio.frames() * 1152L - audioOffset) / (double) audio.sampleRate);
        }

        return seconds;
    }

    @Override
    public @Nullable AudioFormat audioFormat() {
        return format;
    }

    @Override
    public void seek(double seconds) {
        seconds = Math.max(0, seconds);
        if (video != null) {
            // The 1e-6 keeps values like 2.0 s × 25 fps from rounding down to 49. The index is
            // clamped to the last frame.
            int index = (int) Math.min(Math.floor(seconds * video.framerate + 1.0e-6), Math.max(0, video.frames() - 1));
            video.seek(index);
            // nextFrame drops every frame whose index is below this value.
            skipBefore = index;
        }
        if (audio != null) {
            seekAudio(seconds);
        }
    }

    private void seekAudio(double seconds) {
        // The target is a sample position in the audio track. A negative target means playback
        // starts before the track, so that many silent samples are written first: seconds 0 with
        // an offset of -22050 gives 22050.
        long target = Math.round(seconds * audio.sampleRate) + audioOffset;
        pcmLength = 0;
        pcmPos = 0;
        if (target < 0) {
            silence = -target;
            skip = 0;
            audioFrame = 0;
            audio.reset(0);
        } else {
            silence = 0;
            // Example: a target of 5000 gives frame 4 and a skip of 392, since 4 × 1152 = 4608.
            // Past the end, the frame index is clamped so readAudio stops at once.
            audioFrame = (int) Math.min(target / 1152L, audio.frames());
            skip = (int) (target % 1152L);
            // The primed samples are discarded because pcmLength is 0, so the next readAudio
            // decodes audioFrame afresh.
            audio.reset(Math.max(0, audioFrame - 1));
            if (audioFrame > 0) {
                audio.decode(audioFrame - 1, pcm); // decode the preceding frame to prime the decoder state
            }
        }
    }

    @Override
    public @Nullable VideoFrame nextFrame() {
        if (video == null) {
            return null;
        }
        Mpeg1Video.Frame frame;
        do {
            // Frames that come back with a lower index than the seek target are dropped until the
            // target or the end is reached.
            frame = video.next(skipBefore);
        } while (frame != null && frame.index < skipBefore);
        if (frame == null) {
            return null; // no more frames
        }
        if (rgba == null) {
            rgba = new byte[video.width * video.height * 4];
            out = ByteBuffer.allocateDirect(rgba.length);
        }
        video.toRgba(frame, rgba);
        out.clear();
        out.put(rgba).flip();

        // The timestamp is the index divided by the frame rate, so frame 50 at 25 fps is shown at
        // 2.0 s.
        return new VideoFrame(frame.index / video.framerate, out);
    }

    @Override
    public int readAudio(ByteBuffer dst) {
        if (audio == null) {
            return 0;
        }
        int channels = audio.channels;
        int frameBytes = channels * 2;
        int start = dst.position();
        // Only whole sample frames are written; with less room than one frame the loop stops.
        while (dst.remaining() >= frameBytes) {
            if (silence > 0) {
                // silence counts sample frames, and each one writes frameBytes zero bytes.
                for (int i = 0; i < frameBytes; i++) {
                    dst.put((byte) 0);
                }
                silence--;
                continue;
            }
            if (pcmPos == pcmLength) {
                if (audioFrame >= audio.frames()) {
                    break; // stream end
                }
                audio.decode(audioFrame++, pcm);
                // The seek skip applies only to the first frame decoded after a seek and is reset
                // at once.
                pcmPos = skip * channels;
                pcmLength = pcm.length;
                skip = 0;
                continue;
            }
            for (int ch = 0; ch < channels; ch++) {
                short s = pcm[pcmPos++];
                // Writes the low byte then the high byte, matching the signed little-endian
                // AudioFormat built in the constructor.
                dst.put((byte) s).put((byte) (s >> 8));
            }
        }

        return dst.position() - start;
    }

    @Override
    public void close() {
        rgba = null;
        out = null;
        pcm = null;
    }
}
