// Stand-in for Team Reborn Energy's EnergyStorage: energy a block holds, moved inside Fabric transactions.
package team.reborn.energy.api;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public interface EnergyStorage {
    BlockApiLookup<EnergyStorage, Direction> SIDED = BlockApiLookup.get(
            Identifier.fromNamespaceAndPath("team_reborn_energy", "sided_energy"), EnergyStorage.class, Direction.class);

    default boolean supportsInsertion() {
        return true;
    }

    long insert(long maxAmount, TransactionContext transaction);

    default boolean supportsExtraction() {
        return true;
    }

    long extract(long maxAmount, TransactionContext transaction);

    long getAmount();

    long getCapacity();
}
