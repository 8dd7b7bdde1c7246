package dev.pellatec.embersquesting.client.block;

/// Layout arithmetic for the quest screen panel.
final class ScreenFit {
    private ScreenFit() {
    }

    /// The scale that fits `text` into `width`, never below `min`.
    static float scale(float text, float width, float min) {
        return text <= width ? 1.0F : Math.max(min, width / text);
    }

    /// How many rows fit in `space`. When not all of them fit, one row is left free for the
    /// overflow line.
    static int rows(float space, float line, int count) {
        int fit = (int) (space / line);
        // With 5 rows of room and 8 tasks, 4 are drawn and the fifth row holds the overflow line.
        return count <= fit ? count : Math.max(0, fit - 1);
    }

    /// Whether text of `width` still overflows `space` at `scale`.
    static boolean cut(float width, float scale, float space) {
        // The small tolerance keeps text that fits exactly, once scaled, from being ellipsized by
        // float rounding.
        return width * scale > space + 0.01F;
    }

    /// Panel zoom: grows by half for every block the smaller side has beyond the first.
    static float zoom(int width, int height) {
        // A 1-by-N screen gets zoom 1, and a 3 by 4 screen gets zoom 2.
        return 1.0F + (Math.max(1, Math.min(width, height)) - 1) / 2.0F;
    }
}
