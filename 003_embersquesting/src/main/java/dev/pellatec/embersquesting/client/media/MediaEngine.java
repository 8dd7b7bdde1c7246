package dev.pellatec.embersquesting.client.media;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Source of decoders for the formats it supports.
 */
public interface MediaEngine {
    /** Whether this engine's formats can carry the given file name. */
    boolean supports(String name);

    /** Opens {@code data} for decoding. */
    MediaDecoder open(ByteBuffer data) throws IOException;
}
