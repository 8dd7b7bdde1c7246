/*
 * Exercises quest media on the client against files written once into the pack's media folder.
 * These are an MPEG clip copied from test resources, a WAV built with the Java sound API, a
 * hand-built two-page Ogg stream and a text file named as a WAV. Decoders come from
 * MediaPlayer.load and are checked for size, duration, format, frames and samples. The other tests
 * drive the shared MediaSession through quest commands, the quest page's audio button and a
 * chapter video's autoplay. They tick the game until the off-thread loading and playback catch up.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.media.MediaDecoder;
import dev.pellatec.embersquesting.client.media.MediaPlayer;
import dev.pellatec.embersquesting.client.media.MediaSession;
import dev.pellatec.embersquesting.client.media.VideoFrame;
import dev.pellatec.embersquesting.client.media.mpeg.MpegDecoder;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.progress.QuestState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Quest media on the client: the decoders, quest events that start and stop clips, listen tasks and autoplay. */
class MediaTest extends GameTest {
    /**
     * Files here resolve as eqpack:media/ plus the file name.
     */
    private static final String MEDIA = "config/embersquesting/pack/assets/eqpack/media/";

    @BeforeAll
    static void up() throws Exception {
        // The media chapter's video autoplays on its first showing. The hear quest's listen task
        // needs one second of tone.wav. The cued quest plays tone.wav at half volume when
        // completed and stops it on reset.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/chapters/media/chapter.json", """
                {"title": "Media", "decorations": [{"x": 0, "y": 0, "width": 4, "height": 4,
                 "content": {"type": "video", "source": "eqpack:media/clip.mpg", "autoplay": "first"}}]}""",
                "config/embersquesting/chapters/sounds/chapter.json", "{\"title\": \"Sounds\"}",
                "config/embersquesting/chapters/sounds/hear.json", """
                {"title": "Hear", "tasks": [{"type": "listen", "source": "eqpack:media/tone.wav", "seconds": 1}],
                 "description": [{"type": "audio", "source": "eqpack:media/tone.wav"}]}""",
                "config/embersquesting/chapters/sounds/cued.json", """
                {"title": "Cued", "tasks": [{"type": "checkmark"}], "description": [{"type": "audio",
                 "source": "eqpack:media/tone.wav", "volume": 0.5, "play_on": ["completed"], "stop_on": ["reset"]}]}""");
        // The clip is two 16x16 MPEG-1 I pictures at 25 fps (grey levels 60, then 200) and three mono 48 kHz MP2 frames.
        Files.write(Files.createDirectories(folder.resolve(MEDIA)).resolve("clip.mpg"),
                MediaTest.class.getResourceAsStream("/clip.mpg").readAllBytes());
        // These three files are built in code, so their exact content is known to the assertions.
        Files.write(folder.resolve(MEDIA + "tone.wav"), wav());
        Files.write(folder.resolve(MEDIA + "tune.ogg"), ogg());
        Files.writeString(folder.resolve(MEDIA + "junk.wav"), "not a sound");
    }

    @Test
    void mpegClipDecodesFramesAndSound() {
        MediaDecoder clip = load("clip.mpg");
        assertInstanceOf(MpegDecoder.class, clip);
        // A duration of 0.08 s is two pictures at 25 fps, 0.04 s each.
        assertEquals("16x16 0.08 s, PCM_SIGNED 48000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian",
                clip.width() + "x" + clip.height() + " " + clip.duration() + " s, " + clip.audioFormat());
        // Each frame gives its timestamp and first red byte. Grey 60 decodes to 51 and 200 to 214,
        // which fits luma stored in the 16 to 235 range and widened to RGB: (60 − 16) × 255 / 219
        // ≈ 51.
        assertEquals(List.of("0.0: 51", "0.04: 214"), List.of(grey(clip.nextFrame()), grey(clip.nextFrame())));
        // After the second picture the stream is done, so nextFrame returns null.
        assertNull(clip.nextFrame());
        ByteBuffer sound = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN);
        // Three MP2 frames of 1152 mono samples at 2 bytes each make 6912 bytes, which fit in the
        // 16384-byte buffer.
        assertEquals(3 * 1152 * 2, clip.readAudio(sound));
        assertTrue(sound.flip().asShortBuffer().get(100) != 0, "the MP2 frames carry sound");
        // Seeking to the second picture's timestamp makes it the next frame.
        clip.seek(0.04);
        assertEquals("0.04: 214", grey(clip.nextFrame()));
    }

    @Test
    void wavAndVorbisDecodeAndOtherFilesAreRefused() {
        MediaDecoder wav = load("tone.wav");
        // 16000 samples at 8000 Hz make 2.0 s.
        assertEquals("2.0 s, PCM_SIGNED 8000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian", wav.duration() + " s, " + wav.audioFormat());
        wav.seek(1.5);
        ByteBuffer rest = ByteBuffer.allocate(20000).order(ByteOrder.LITTLE_ENDIAN);
        // From 1.5 s, the last 0.5 s remain: 4000 samples, or 8000 bytes.
        assertEquals(4000 * 2, wav.readAudio(rest));
        // Every sample from index 12000 on is worth 12000, and index 12000 is exactly 1.5 s at 8
        // kHz, so the first value read shows where the seek landed.
        assertEquals(12000, rest.flip().getShort(), "the sample 1.5 s in");
        MediaDecoder ogg = load("tune.ogg");
        // The duration comes from the last page's granule position: 22050 samples at 22050 Hz is
        // 1.0 s.
        assertEquals("1.0 s, 22050.0 Hz, 2 channels", ogg.duration() + " s, " + ogg.audioFormat().getSampleRate() + " Hz, "
                + ogg.audioFormat().getChannels() + " channels");
        // The load is asynchronous, so join wraps the decoder's failure in a CompletionException
        // whose cause carries the reason.
        CompletionException refused = assertThrows(CompletionException.class, () -> load("junk.wav"));
        assertEquals("Cannot play eqpack:media/junk.wav: Unknown format", ((MediaPlayer.Unplayable) refused.getCause()).reason.getString());
    }

    @Test
    void questEventsStartAndStopTheirClips() {
        run("/eq complete sounds/cued");
        // The clip loads off the game thread and starts on a later tick.
        for (int i = 0; i < 500 && MediaSession.active() == null; i++) {
            ticks(1);
            // Each round pauses for 10 ms to give the loader thread time, and the loop gives up
            // after 500 rounds.
            LockSupport.parkNanos(10_000_000);
        }
        MediaPlayer playing = MediaSession.active();
        assertEquals("eqpack:media/tone.wav PLAYING", playing.source() + " " + playing.state());
        run("/eq reset quest sounds/cued");
        // Reset fires the stop_on event, which closes the player and clears the session.
        assertTrue(playing.closed());
        assertNull(MediaSession.active());
    }

    @Test
    void audioPlayedOnThePageCountsForTheListenTask() throws Exception {
        QuestScreen.select("sounds/hear");
        UIElement play = shown(".eq_media_audio").select(".eq_media_btn").findFirst().orElseThrow();
        play.fire("mouseClick");
        // The host's frames play the clip and report to the task what was heard.
        for (int i = 0; i < 150 && ClientQuests.state("sounds/hear") != QuestState.COMPLETED; i++) {
            game.tick();
            Thread.sleep(20);
        }
        assertTrue(run("/eq dump").contains("sounds/hear COMPLETED [1]"));
        // Clicking the button again and closing the screen leaves no page or clip open for the
        // later tests.
        play.fire("mouseClick");
        game.mc.gui.setScreen(null);
    }

    @Test
    void videoAutoplaysOnItsFirstShowingOnlyAndPlaysToTheEnd() throws Exception {
        showChapterVideo();
        MediaPlayer clip = MediaSession.active();
        assertEquals("eqpack:media/clip.mpg PLAYING", clip.source() + " " + clip.state());
        // The first showing is recorded in a file under the chapter and source, which is what
        // keeps the clip from autoplaying when it is shown again below.
        assertTrue(Files.readString(folder.resolve("config/embersquesting/autoplayed_media.json"))
                .contains("|chapter:media#eqpack:media/clip.mpg\""));
        // The 0.08 s clip needs only a few frames; 100 rounds of 10 ms limit the wait.
        for (int i = 0; i < 100 && clip.state() == MediaPlayer.State.PLAYING; i++) {
            game.tick();
            Thread.sleep(10);
        }
        assertEquals(MediaPlayer.State.ENDED, clip.state());
        game.mc.gui.setScreen(null);
        showChapterVideo();
        assertNull(MediaSession.active(), "shown again, the clip waits");
        game.mc.gui.setScreen(null);
    }

    private static void showChapterVideo() {
        QuestScreen.open("main", "media");
        shown(".eq_media_video");
    }

    /** Ticks until the open screen's media view has loaded, and once more for the view's own tick. */
    private static UIElement shown(String view) {
        UIElement root = QuestScreen.current().modularUI.ui.rootElement;
        for (int i = 0; i < 500 && root.select(view).findAny().isEmpty(); i++) {
            ticks(1);
            LockSupport.parkNanos(10_000_000);
        }
        ticks(1);
        return root.select(view).findAny().orElseThrow();
    }

    private static MediaDecoder load(String name) {
        // join blocks until the off-thread load finishes, or rethrows its failure.
        return MediaPlayer.load(Identifier.parse("eqpack:media/" + name)).join();
    }

    private static String grey(VideoFrame frame) {
        // Reads the first byte of the RGBA buffer, the red of the top-left pixel, as unsigned; in
        // a grey picture it matches the other colour channels.
        return frame.pts() + ": " + (frame.rgba().get(0) & 0xFF);
    }

    /** Two seconds of 8 kHz mono 16-bit samples, each sample 1.5 s in worth 12000. */
    private static byte[] wav() throws Exception {
        // 32000 bytes hold 16000 16-bit samples.
        ByteBuffer pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        // The first 12000 samples cycle through 0 to 99, and the rest are 12000.
        for (int i = 0; i < 16000; i++) pcm.putShort((short) (i < 12000 ? i % 100 : 12000));
        // The format is 8000 Hz, 16-bit, mono, signed and little-endian, which is the same format
        // the decoder reports back.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, 16000), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** An Ogg Vorbis stream's first page (the identification header: stereo, 22050 Hz) and a last page at sample 22050. */
    private static byte[] ogg() {
        // Two 27-byte page headers, the one-byte segment table of the first page and its 30-byte
        // identification packet; the last page has no segments.
        ByteBuffer file = ByteBuffer.allocate(27 + 1 + 30 + 27).order(ByteOrder.LITTLE_ENDIAN);
        // Header type 2 marks the first page, with granule 0 and one segment of 30 bytes. The
        // checksum is left at 0.
        file.put("OggS".getBytes()).put((byte) 0).put((byte) 2).putLong(0).putInt(1).putInt(0).putInt(0).put((byte) 1).put((byte) 30);
        // The identification packet holds packet type 1 and version 0, then 2 channels and 22050
        // Hz, then the three bitrate fields, the blocksize byte and the framing flag.
        file.put((byte) 1).put("vorbis".getBytes()).putInt(0).put((byte) 2).putInt(22050).putInt(0).putInt(128000).putInt(0)
                .put((byte) 0xB8).put((byte) 1);
        // Header type 4 marks the last page, and its granule position of 22050 gives the stream's
        // length.
        file.put("OggS".getBytes()).put((byte) 0).put((byte) 4).putLong(22050).putInt(1).putInt(1).putInt(0).put((byte) 0);
        return file.array();
    }
}
