package dev.pellatec.embersquesting.client.image;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;

import java.util.Arrays;

import net.minecraft.resources.Identifier;

/**
 * A playable image decoded to per-frame textures, each shown for its own delay in ticks.
 */
public final class Animated {
    private final int width;
    private final int height;
    private final Identifier[] textures;
    private final int[] delays;
    private final long total;

    Animated(int width, int height, Identifier[] textures, int[] delays) {
        this.width = width;
        this.height = height;
        this.textures = textures;
        this.delays = delays;
        // Delays are summed as a long so that large delays cannot overflow. The total must be
        // above zero, since floorMod by zero throws.
        this.total = Arrays.stream(delays).asLongStream().sum();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int frames() {
        return textures.length;
    }

    /** The frame a clock that started at 0 shows at {@code gameTime}. */
    public int frame(long gameTime) {
        // With delays 2 and 3 the total is 5. At time 7, t is 2, which falls inside frame 1.
        long t = Math.floorMod(gameTime, total);
        for (int i = 0; i < delays.length; i++) {
            t -= delays[i];
            if (t < 0) return i;
        }
        return delays.length - 1;
    }

    public Identifier texture(int frame) {
        return textures[frame];
    }

    /** A texture that plays this on the guide's clock. */
    public IGuiTexture asTexture() {
        // A single frame becomes a plain sprite that does not follow the clock.
        if (textures.length == 1) return SpriteTexture.of(textures[0]);
        SpriteTexture[] sprites = Arrays.stream(textures).map(SpriteTexture::of).toArray(SpriteTexture[]::new);
        return IGuiTexture.dynamic(() -> sprites[frame(Images.time())]);
    }
}
