/*
 * Adapts quest IO to NeoForge's transactional transfer handlers for items, fluids and energy.
 * Inserts pass through a static Ledger per resource kind, which keys pending deposits on owner and
 * quest, asks the QuestIo simulate callback how much of the running total fits, and journals the
 * accepted amounts in a Pending so that aborted nested transactions roll them back; the real
 * insert runs only on root commit. Fluid and energy extraction go through drain, which snapshots
 * each owner's bank in a Vault journal before the bank's extract runs, so an abort restores it.
 * The ledgers and vault map are static, so every handler instance shares them.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.block.QuestIo;
import dev.pellatec.embersquesting.block.QuestLinkEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Unit;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * NeoForge transfer handlers over the common quest IO. Deposits are recorded per quest in a
 * ledger and only applied when the root transaction commits; withdrawals snapshot the owners'
 * banks so an aborted transaction restores them.
 */
final class NeoForgeQuestIo {

    /**
     * Shared by every handler of its kind; energy has no resource variety, so Unit serves as its
     * single resource value.
     */
    private static final Ledger<ItemResource> ITEMS = new Ledger<>();
    private static final Ledger<Fluid> FLUIDS = new Ledger<>();
    private static final Ledger<Unit> ENERGY = new Ledger<>();
    /**
     * One bank journal per store and owner, reused for as long as it stays inside a transaction.
     */
    private static final Map<VaultKey, Vault> VAULTS = new HashMap<>();

    private NeoForgeQuestIo() {}

    private record VaultKey(dev.pellatec.embersquesting.progress.ProgressStore store, java.util.UUID owner) {}

    /**
     * Each call wraps the controller's current io in a new record; all pending state lives in the
     * static ledgers, not in the handler.
     */
    static Items items(QuestLinkEntity entity) {
        return new Items(entity.controller().io());
    }

    static Fluids fluids(QuestLinkEntity entity) {
        return new Fluids(entity.controller().io());
    }

    static Energy energy(QuestLinkEntity entity) {
        return new Energy(entity.controller().io());
    }

    /**
     * Overflow-safe addition that saturates at {@code Long.MAX_VALUE}.
     */
    static long plus(long a, long b) {
        // Saturation detects a negative sum, so it relies on both operands being non-negative, as
        // the ledger's amounts are; e.g. Long.MAX_VALUE plus 5 wraps negative and yields
        // Long.MAX_VALUE.
        long result = a + b;
        return result < 0 ? Long.MAX_VALUE : result;
    }

    private static int clamp(long amount) {
        // Handler methods return int, so e.g. 3,000,000,000 becomes 2,147,483,647.
        return (int) Math.min(amount, Integer.MAX_VALUE);
    }

    /**
     * Snapshots the bank of every owner of the account into the transaction before taking from it,
     * so the withdrawal is undone if the transaction is aborted.
     */
    static int drain(QuestIo.Account account, TransactionContext transaction, java.util.function.ToLongFunction<QuestIo.Account> take) {
        // Journals no longer in any transaction are dropped first; the ones still open keep their
        // snapshots for the current or an outer transaction.
        VAULTS.values().removeIf(vault -> !vault.isInTransaction());
        for (UUID owner : account.owners()) {
            // updateSnapshots must run before take below, so the snapshot holds the bank as it was
            // before this withdrawal.
            VAULTS.computeIfAbsent(new VaultKey(account.store(), owner), key -> new Vault(key.store(), key.owner()))
                    .updateSnapshots(transaction);
        }
        return clamp(take.applyAsLong(account));
    }

    private static final class Vault extends SnapshotJournal<dev.pellatec.embersquesting.progress.Bank> {
        private final dev.pellatec.embersquesting.progress.ProgressStore store;
        private final java.util.UUID owner;

        Vault(dev.pellatec.embersquesting.progress.ProgressStore store, java.util.UUID owner) {
            this.store = store;
            this.owner = owner;
        }

        @Override
        protected dev.pellatec.embersquesting.progress.Bank createSnapshot() {
            // The copy keeps the snapshot from following later changes made to the live bank.
            return store.bank(owner).copy();
        }

        @Override
        protected void revertToSnapshot(dev.pellatec.embersquesting.progress.Bank snapshot) {
            store.restoreBank(owner, snapshot);
        }
    }

    /**
     * Ledger for one resource kind: key on the quest, remember what was simulated, and present the
     * running total to the resource's {@code simulate}. The recorded amounts are applied once the
     * root transaction commits.
     */
    static final class Ledger<R> {

        /**
         * The task is left out of the key, so all tasks of one quest share a single pending entry.
         */
        private record Key(java.util.UUID owner, String quest) {}

        private record Slot<R>(int task, R resource) {}

        /**
         * An entry exists only while a transaction holds uncommitted deposits; its done callback
         * removes it on root commit or when an abort rewinds it to empty.
         */
        private final Map<Key, Pending<Slot<R>>> open = new HashMap<>();

        int insert(QuestIo.Target target, R resource, int maxAmount,
                   java.util.function.LongUnaryOperator simulate,
                   java.util.function.LongConsumer apply,
                   TransactionContext transaction) {
            Key key = new Key(target.owner(), target.quest());
            Slot<R> slot = new Slot<>(target.task(), resource);
            Pending<Slot<R>> pending = open.get(key);
            // While one task and resource is pending for a quest, inserts of any other slot into
            // that quest are refused until the entry commits or is rolled back.
            if (maxAmount <= 0 || (pending != null && pending.other(slot))) {
                return 0;
            }
            long moved = pending == null ? 0L : pending.get(slot);
            // The simulated total minus what is already pending is the extra room; e.g. 30
            // pending, maxAmount 50, simulate(80) returns 64, so 34 is accepted.
            long accepted = Math.min(simulate.applyAsLong(plus(moved, maxAmount)) - moved, maxAmount);
            if (accepted <= 0) {
                return 0;
            }
            if (pending == null) {
                // Created lazily; done removes this entry from open, and apply receives only the
                // summed amount.
                pending = new Pending<>((entry, amount) -> apply.accept(amount), () -> open.remove(key));
                open.put(key, pending);
            }
            return pending.add(slot, accepted, transaction);
        }
    }

    /**
     * Copy-on-write journal of amounts per key: add never mutates the current map, so a snapshot
     * can simply be the map reference.
     */
    static final class Pending<R> extends SnapshotJournal<java.util.Map<R, Long>> {
        private final java.util.function.BiConsumer<R, Long> apply;
        private final Runnable done;
        private java.util.Map<R, Long> moved = java.util.Map.of();

        Pending(java.util.function.BiConsumer<R, Long> apply, Runnable done) {
            this.apply = apply;
            this.done = done;
        }

        long get(R resource) {
            return moved.getOrDefault(resource, 0L);
        }

        /**
         * An empty map conflicts with nothing, so the first key is always allowed.
         */
        boolean other(R resource) {
            return !moved.isEmpty() && !moved.containsKey(resource);
        }

        int add(R resource, long amount, TransactionContext transaction) {
            if (amount <= 0) {
                return 0;
            }
            // Must run before moved changes, so this transaction level captures the map as it was
            // before the add.
            updateSnapshots(transaction);
            java.util.Map<R, Long> next = new java.util.HashMap<>(moved);
            next.merge(resource, amount, Long::sum);
            moved = next;
            // When called from Ledger, amount never exceeds maxAmount, an int, so the cast keeps
            // the value.
            return (int) amount;
        }

        @Override
        protected java.util.Map<R, Long> createSnapshot() {
            return moved;
        }

        @Override
        protected void revertToSnapshot(java.util.Map<R, Long> snapshot) {
            moved = snapshot;
            // Rewinding to an empty map means nothing from this entry survives, so it leaves the
            // ledger and the next insert starts a fresh one.
            if (moved.isEmpty()) {
                done.run();
            }
        }

        @Override
        protected void onRootCommit(java.util.Map<R, Long> original) {
            // The entry is cleared and removed from the ledger before applying, so the ledger
            // holds nothing for this quest while the real inserts run.
            java.util.Map<R, Long> committed = moved;
            moved = java.util.Map.of();
            done.run();
            committed.forEach(apply);
        }
    }

    record Items(QuestIo io) implements ResourceHandler<ItemResource> {
        /**
         * One virtual slot that always reads empty and only accepts inserts; extract always
         * returns 0.
         */
        @Override public int size() { return 1; }
        @Override public ItemResource getResource(int slot) { return ItemResource.EMPTY; }
        @Override public long getAmountAsLong(int slot) { return 0; }
        @Override public long getCapacityAsLong(int slot, ItemResource resource) { return 99; }
        /**
         * Valid only if a simulated insert of a single item is accepted.
         */
        @Override public boolean isValid(int slot, ItemResource resource) { return !resource.isEmpty() && io.insertItem(resource.toStack(1), true) > 0; }
        @Override
        public int insert(int slot, ItemResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            QuestIo.Target target = io.target();
            if (target == null) {
                return 0;
            }
            // The callbacks turn the ledger's running long total into a stack, with the size
            // capped at Integer.MAX_VALUE.
            return ITEMS.insert(target, resource, amount,
                    moved -> io.insertItem(resource.toStack(clamp(moved)), true),
                    moved -> io.insertItem(resource.toStack(clamp(moved)), false),
                    transaction);
        }
        @Override public int extract(int slot, ItemResource resource, int amount, TransactionContext transaction) { return 0; }
    }

    record Fluids(QuestIo io) implements ResourceHandler<FluidResource> {
        private java.util.List<Map.Entry<Fluid, Long>> stored() {
            // Tanks mirror the stored fluids only in output mode; the list copy fixes the tank
            // order for this one call.
            return io.output() ? java.util.List.copyOf(io.fluids().entrySet()) : java.util.List.of();
        }
        /**
         * Reports at least one tank, so tank 0 stays available for inserts when nothing is stored.
         */
        @Override public int size() { return Math.max(1, stored().size()); }
        @Override public FluidResource getResource(int tank) {
            java.util.List<Map.Entry<Fluid, Long>> stored = stored();
            return tank < stored.size() ? FluidResource.of(stored.get(tank).getKey()) : FluidResource.EMPTY;
        }
        @Override public long getAmountAsLong(int tank) {
            java.util.List<Map.Entry<Fluid, Long>> stored = stored();
            return tank < stored.size() ? stored.get(tank).getValue() : 0;
        }
        @Override public long getCapacityAsLong(int tank, FluidResource resource) { return Integer.MAX_VALUE; }
        @Override public boolean isValid(int tank, FluidResource resource) { return !resource.isEmpty() && io.insertFluid(resource.getFluid(), 1L, true) > 0; }
        @Override
        public int insert(int tank, FluidResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            Fluid fluid = resource.getFluid();
            QuestIo.Target target = io.target();
            // Inserts are taken only through tank 0.
            if (tank != 0 || target == null) {
                return 0;
            }
            return FLUIDS.insert(target, fluid, amount,
                    moved -> io.insertFluid(fluid, moved, true),
                    moved -> io.insertFluid(fluid, moved, false),
                    transaction);
        }
        @Override
        public int extract(int tank, FluidResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            QuestIo.Account account = io.account();
            // Drains only when the requested fluid, with no component patch, equals the fluid
            // shown in that tank, and an account exists; the Vault snapshot makes the bank
            // withdrawal roll back on abort.
            return resource.isComponentsPatchEmpty()
                    && resource.equals(getResource(tank))
                    && account != null
                    ? drain(account, transaction, bank -> bank.extractFluid(resource.getFluid(), amount, false))
                    : 0;
        }
    }

    record Energy(QuestIo io) implements EnergyHandler {
        /**
         * Stored energy is visible only in output mode; otherwise the handler reads as empty.
         */
        @Override public long getAmountAsLong() { return io.output() ? io.energy() : 0; }
        @Override public long getCapacityAsLong() { return Long.MAX_VALUE; }
        @Override
        public int insert(int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonNegative(amount);
            QuestIo.Target target = io.target();
            if (target == null) {
                return 0;
            }
            return ENERGY.insert(target, Unit.INSTANCE, amount,
                    moved -> io.insertEnergy(moved, true),
                    moved -> io.insertEnergy(moved, false),
                    transaction);
        }
        @Override public int extract(int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonNegative(amount);
            QuestIo.Account account = io.account();
            // With no account, nothing is drained and no vault is touched.
            return account == null ? 0 : drain(account, transaction, bank -> bank.extractEnergy(amount, false));
        }
    }
}
