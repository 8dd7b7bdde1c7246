/*
 * Exposes the quest screen and port block entities to the energy storage lookup. Each query wraps
 * the block entity's controller io in a fresh Energy view. Insertion goes to the io's current
 * target through one shared ledger, and extraction drains the io's account. Which of the two the
 * storage advertises follows the io's output flag.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.block.QuestIo;

import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.util.Unit;

import team.reborn.energy.api.EnergyStorage;

/** Registers the quest screen and port block entities as transfer {@code EnergyStorage}s. */
final class FabricEnergy {
    /**
     * Shared by every Energy view of both block types, so all insertions go through this one
     * ledger. Unit is the resource key because energy has no variants.
     */
    private static final FabricQuestIo.Ledger<Unit> LEDGER = new FabricQuestIo.Ledger<>();

    private FabricEnergy() {
    }

    static void register() {
        // The side argument is ignored, so every face of the block returns the same view. A new
        // wrapper is built per query, so any state has to live in the io or the ledger rather than
        // in the record.
        EnergyStorage.SIDED.registerForBlockEntity((be, dir) -> new Energy(be.controller().io()), FabricBlocks.SCREEN_ENTITY);
        EnergyStorage.SIDED.registerForBlockEntity((be, dir) -> new Energy(be.controller().io()), FabricBlocks.PORT_ENTITY);
    }

    /** Inserts into the quest target or extracts from the account, depending on the io's output mode. */
    private record Energy(QuestIo io) implements EnergyStorage {
        @Override
        public boolean supportsInsertion() {
            return !io.output();
        }

        @Override
        public long insert(long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notNegative(maxAmount);
            QuestIo.Target target = io.target();
            if (target == null) {
                return 0;
            }
            // Hands the ledger two callbacks that differ only in the flag given to insertEnergy,
            // together with the transaction.
            return LEDGER.insert(target, Unit.INSTANCE, maxAmount,
                    added -> io.insertEnergy(added, true), added -> io.insertEnergy(added, false), transaction);
        }

        @Override
        public boolean supportsExtraction() {
            return io.output();
        }

        @Override
        public long extract(long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notNegative(maxAmount);
            QuestIo.Account account = io.account();
            // A missing account extracts 0. Otherwise the bank extraction runs through the drain
            // helper inside the transaction.
            return account == null
                    ? 0
                    : FabricQuestIo.drain(account, transaction,
                            bank -> bank.extractEnergy(maxAmount, false));
        }

        @Override
        public long getAmount() {
            return io.energy();
        }

        @Override
        public long getCapacity() {
            // Reported as unbounded: neither insert nor getAmount consults this value.
            return Long.MAX_VALUE;
        }
    }
}
