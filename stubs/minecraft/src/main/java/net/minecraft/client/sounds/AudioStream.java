// Stand-in for Minecraft's AudioStream: decoded PCM read in chunks.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends AutoCloseable {
    AudioFormat getFormat();

    /** Up to size bytes of PCM; an empty buffer at the end. */
    ByteBuffer read(int size) throws IOException;

    @Override
    void close() throws IOException;
}
