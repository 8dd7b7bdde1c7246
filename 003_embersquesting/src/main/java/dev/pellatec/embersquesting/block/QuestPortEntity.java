/*
 * Keeps the resource a port has selected, saved under the "output" key, and reads whether the port
 * is an input from the block's MODE state instead of storing it.
 */
package dev.pellatec.embersquesting.block;

import dev.pellatec.embersquesting.quest.ResourceKinds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class QuestPortEntity extends QuestLinkEntity {
    public static final String ENERGY = "energy";

    private String choice = "";

    public QuestPortEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean input() {
        return getBlockState().getValue(QuestPortBlock.MODE) == QuestPortBlock.Mode.INPUT;
    }

    public String choice() {
        return choice;
    }

    /**
     * Stores the string without checking it; valid is the separate test for a candidate choice.
     */
    void choose(String choice) {
        this.choice = choice;
        sync();
    }

    /**
     * Empty (no choice), the energy key and any resource kind pass at once. Any other string must
     * parse as an identifier whose printed form equals it exactly and that QuestIo.fluid resolves,
     * so "water" fails because it prints as "minecraft:water".
     */
    static boolean valid(String choice) {
        if (choice.length() > 256) return false;
        if (choice.isEmpty() || choice.equals(ENERGY) || ResourceKinds.valid(choice)) return true;
        var id = Identifier.tryParse(choice);
        return id != null && id.toString().equals(choice) && QuestIo.fluid(choice) != null;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        choice = input.getStringOr("output", "");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty choice writes nothing, and loadAdditional reads a missing key back as empty, so
        // both cases round-trip to the same value.
        if (!choice.isEmpty()) output.putString("output", choice);
    }
}
