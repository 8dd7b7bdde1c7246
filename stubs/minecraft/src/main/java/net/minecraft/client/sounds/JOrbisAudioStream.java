// Stand-in for Minecraft's JOrbisAudioStream: reads the Ogg Vorbis header for the format; with no decoder, yields no samples.
package net.minecraft.client.sounds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream in;
    private final AudioFormat format;

    /** Reads the first page's identification header: "OggS", then packet type 1 "vorbis", version, channels, rate. */
    public JOrbisAudioStream(InputStream in) throws IOException {
        this.in = in;
        DataInputStream data = new DataInputStream(in);
        byte[] page = new byte[27];
        data.readFully(page);
        if (!Arrays.equals(Arrays.copyOf(page, 4), "OggS".getBytes())) throw new IOException("Not an Ogg stream");
        data.skipNBytes(page[26] & 0xFF);
        byte[] header = new byte[16];
        data.readFully(header);
        if (header[0] != 1 || !new String(header, 1, 6).equals("vorbis")) throw new IOException("Not a Vorbis stream");
        int channels = header[11] & 0xFF;
        int rate = (header[12] & 0xFF) | (header[13] & 0xFF) << 8 | (header[14] & 0xFF) << 16 | (header[15] & 0xFF) << 24;
        format = new AudioFormat(rate, 16, channels, true, false);
    }

    @Override
    public AudioFormat getFormat() { return format; }

    @Override
    public ByteBuffer read(int size) { return ByteBuffer.allocate(0); }

    @Override
    public void close() throws IOException { in.close(); }
}
