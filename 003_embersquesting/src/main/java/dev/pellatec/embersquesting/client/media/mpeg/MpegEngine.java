/*
 * Matches the extensions mpg and mpeg regardless of letter case and opens each file as a new
 * MpegDecoder, which demuxes and validates the whole file while it is being constructed.
 */
package dev.pellatec.embersquesting.client.media.mpeg;

import dev.pellatec.embersquesting.client.media.MediaDecoder;
import dev.pellatec.embersquesting.client.media.MediaEngine;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Pure-Java backend for .mpg/.mpeg sources.
 */
public final class MpegEngine implements MediaEngine {

    @Override
    public boolean supports(String extension) {
        return extension.equalsIgnoreCase("mpg")
                || extension.equalsIgnoreCase("mpeg");
    }

    @Override
    public MediaDecoder open(ByteBuffer file) throws IOException {
        return new MpegDecoder(file);
    }
}
