package dev.pellatec.embersquesting.client.media;

import java.nio.ByteBuffer;

/**
 * One decoded frame: its presentation time in seconds and its RGBA pixels.
 */
public record VideoFrame(double pts, ByteBuffer rgba) {}
