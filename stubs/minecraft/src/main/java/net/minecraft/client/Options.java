// Stand-in for Minecraft's Options: the client settings, at their default values.
package net.minecraft.client;

import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
    public List<String> resourcePacks = new ArrayList<>();
    private final Minecraft minecraft;
    private final File file;
    private final OptionInstance<Double> glintStrength = new OptionInstance<>(0.75);
    private final OptionInstance<TextureFilteringMethod> textureFiltering = new OptionInstance<>(TextureFilteringMethod.NONE);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>(HumanoidArm.RIGHT);
    private final OptionInstance<Double> chatWidth = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatHeightUnfocused = new OptionInstance<>(0.4436619718309859);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Boolean> chatLinks = new OptionInstance<>(true);
    private final OptionInstance<Boolean> chatLinksPrompt = new OptionInstance<>(true);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    /**
     * The game reads options.txt when it builds its options; nothing is loaded here, so every
     * option keeps the default set above.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        this.minecraft = minecraft;
        this.file = new File(gameDirectory, "options.txt");
    }

    public OptionInstance<Double> glintStrength() { return glintStrength; }
    public OptionInstance<TextureFilteringMethod> textureFiltering() { return textureFiltering; }
    public OptionInstance<Boolean> operatorItemsTab() { return operatorItemsTab; }
    public OptionInstance<HumanoidArm> mainHand() { return mainHand; }
    public OptionInstance<Double> chatWidth() { return chatWidth; }
    public OptionInstance<Double> chatScale() { return chatScale; }
    public OptionInstance<Double> chatHeightUnfocused() { return chatHeightUnfocused; }
    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Boolean> chatLinks() { return chatLinks; }
    public OptionInstance<Boolean> chatLinksPrompt() { return chatLinksPrompt; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    /**
     * Always first person here; the game returns the camera type the player last switched to.
     */
    public CameraType getCameraType() { return CameraType.FIRST_PERSON; }
    /**
     * Fixed here; the game uses the render distance option, capped by the server's view distance
     * when the server sends one.
     */
    public int getEffectiveRenderDistance() { return 12; }
    public float getSoundSourceVolume(SoundSource source) { return 1f; }

    /** Writes the selected resource packs to options.txt, the one setting the mod changes. */
    public void save() {
        try {
            // Replaces the whole file with this one line, whereas the game writes every option.
            Files.writeString(file.toPath(), "resourcePacks:" + new Gson().toJson(resourcePacks) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Takes the repository's selection as the enabled packs, saves, and reloads the resources. */
    public void updateResourcePacks(PackRepository packs) {
        resourcePacks = new ArrayList<>(packs.getSelectedIds());
        save();
        minecraft.reloadResourcePacks();
    }
}
