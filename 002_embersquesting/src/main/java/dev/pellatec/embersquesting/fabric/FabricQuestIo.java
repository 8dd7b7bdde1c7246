/*
 * Adapts a quest link's QuestIo to the Fabric transfer API, so transfers can insert items and
 * fluids into a quest claim and, on an output link, extract fluid from the owners' banks. Each
 * insert goes through the shared Ledger: it simulates against the claim, records the accepted
 * amount in a Pending group tied to the transaction, and runs the real QuestIo insertion only when
 * the outermost transaction commits. Fluid extraction instead runs at once, after Vault snapshots
 * of each owner's bank are registered so that an abort restores them. Fluid amounts are given in
 * droplets at this surface and handled in millibuckets below it.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.block.QuestIo;
import dev.pellatec.embersquesting.block.QuestLinkEntity;
import dev.pellatec.embersquesting.progress.Bank;
import dev.pellatec.embersquesting.progress.ProgressStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;
import java.util.function.LongUnaryOperator;
import java.util.function.ToLongFunction;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.InsertionOnlyStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.world.level.material.Fluid;

/// Fabric movement for [QuestIo]: a quest link's store looks like ordinary
/// item and fluid storage.
///
/// Offers are bounded by a simulated insertion, so only the amount a claim
/// accepts is reported as moved; the real insertion happens when the
/// outermost transaction commits.
final class FabricQuestIo {
    /// Eighty-one droplets to the millibucket.
    static final long DROPLETS_PER_MB = 81;

    // One open insertion per claim, kept across calls and committed on close.
    private static final Ledger<ItemVariant> ITEMS = new Ledger<>();
    /**
     * Both ledgers are static, so every Items or Fluids wrapper, from any link, shares the same
     * open groups keyed by owner and quest.
     */
    private static final Ledger<Fluid> FLUIDS = new Ledger<>();

    private FabricQuestIo() {}

    /**
     * Each call wraps the controller's current QuestIo in a new adapter; the pending state lives
     * only in the static ledgers.
     */
    static Items items(QuestLinkEntity entity) {
        return new Items(entity.controller().io());
    }

    static Fluids fluids(QuestLinkEntity entity) {
        return new Fluids(entity.controller().io());
    }

    static final class Items implements InsertionOnlyStorage<ItemVariant> {
        private final QuestIo io;

        Items(QuestIo io) {
            this.io = io;
        }

        @Override
        // A request-terminal accepts nothing from the outside.
        public boolean supportsInsertion() {
            return !io.output();
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            QuestIo.Target target = io.target();
            if (target == null) {
                return 0;
            }
            // The simulate callback answers how much the claim would take in total. The apply
            // callback does the real insertion and runs only at the outermost commit.
            return ITEMS.insert(target, resource, maxAmount,
                    amount -> io.insertItem(resource.toStack(count(amount)), true),
                    amount -> io.insertItem(resource.toStack(count(amount)), false), transaction);
        }

        /**
         * Clamps to int because an ItemStack count is an int, so a request for 3,000,000,000 items
         * becomes Integer.MAX_VALUE.
         */
        private static int count(long amount) {
            return (int) Math.min(amount, Integer.MAX_VALUE);
        }
    }

    static final class Fluids implements Storage<FluidVariant> {
        private final QuestIo io;

        Fluids(QuestIo io) {
            this.io = io;
        }

        @Override
        public boolean supportsInsertion() {
            return !io.output();
        }

        /// Only a request-terminal supplies; an input terminal never gives fluid
        /// back.
        @Override
        public boolean supportsExtraction() {
            return io.output();
        }

        @Override
        public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            Fluid fluid = resource.getFluid();
            QuestIo.Target target = io.target();
            if (target == null) {
                return 0;
            }
            // Droplets are cut down to whole millibuckets before the ledger sees them, and the
            // accepted amount is scaled back up. For example, 200 droplets become 2 mb and, if all
            // of it is accepted, 162 droplets are reported. Below 81 droplets the ledger gets 0
            // and refuses. The ledger is keyed by the Fluid alone.
            return FLUIDS.insert(target, fluid, maxAmount / DROPLETS_PER_MB,
                    amount -> io.insertFluid(fluid, amount, true), amount -> io.insertFluid(fluid, amount, false), transaction)
                    * DROPLETS_PER_MB;
        }

        @Override
        public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            // Truncates the same way as insert, so a request below 81 droplets extracts nothing.
            long millibuckets = maxAmount / DROPLETS_PER_MB;
            QuestIo.Account account = io.account();
            if (millibuckets == 0 || resource.hasComponents() || account == null) {
                return 0;
            }
            // The bank changes right away rather than at commit; drain registers the snapshots
            // first so that an aborted transaction undoes the change.
            return drain(account, transaction, bank -> bank.extractFluid(resource.getFluid(), millibuckets, false)) * DROPLETS_PER_MB;
        }

        @Override
        public Iterator<StorageView<FluidVariant>> iterator() {
            // The views are built eagerly from io.fluids(), so their amounts are fixed when the
            // iterator is created and do not follow later extractions.
            List<StorageView<FluidVariant>> views = new ArrayList<>();
            io.fluids().forEach((fluid, millibuckets) -> views.add(new View(this, fluid, millibuckets)));
            return views.iterator();
        }
    }

    /// One held fluid, reported in droplets.
    private record View(Fluids storage, Fluid fluid, long millibuckets) implements StorageView<FluidVariant> {
        @Override
        public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            // A mismatched resource extracts nothing. A matching one delegates to the storage,
            // which asks the account afresh instead of using this view's millibuckets.
            return resource.isOf(fluid) ? storage.extract(resource, maxAmount, transaction) : 0;
        }

        @Override
        public boolean isResourceBlank() {
            return false;
        }

        @Override
        public FluidVariant getResource() {
            return FluidVariant.of(fluid);
        }

        @Override
        public long getAmount() {
            // Guards against overflow: above Long.MAX_VALUE / 81 millibuckets, the droplet count
            // saturates at Long.MAX_VALUE instead of wrapping negative.
            return millibuckets > Long.MAX_VALUE / DROPLETS_PER_MB ? Long.MAX_VALUE : millibuckets * DROPLETS_PER_MB;
        }

        @Override
        public long getCapacity() {
            // Capacity equals the held amount, so each view reports itself as full.
            return getAmount();
        }
    }

    /// Snapshots one owner's [Bank] so an aborted extraction restores it.
    private static final class Vault extends SnapshotParticipant<Bank> {
        private final ProgressStore store;
        private final UUID owner;

        Vault(ProgressStore store, UUID owner) {
            this.store = store;
            this.owner = owner;
        }

        @Override
        protected Bank createSnapshot() {
            // The snapshot is a copy, so later changes to the live bank leave it unchanged.
            return store.bank(owner).copy();
        }

        @Override
        protected void readSnapshot(Bank snapshot) {
            store.restoreBank(owner, snapshot);
        }
    }

    /**
     * Snapshots must be registered before take runs. A SnapshotParticipant captures its state on
     * the first updateSnapshots at each transaction level, so capturing after the extraction would
     * restore the already drained bank.
     */
    static long drain(QuestIo.Account account, TransactionContext transaction, ToLongFunction<QuestIo.Account> take) {
        for (UUID owner : account.owners()) {
            new Vault(account.store(), owner).updateSnapshots(transaction);
        }
        return take.applyAsLong(account);
    }

    /// The open insertions, one group per owner and quest.
    ///
    /// A group already holding a different task or resource refuses new
    /// ones, and a group commits once, when its outermost transaction closes.
    static final class Ledger<R> {
        /**
         * Groups are per owner and quest, while the task sits in the Slot, so different tasks of
         * one quest contend for a single group.
         */
        private record Key(UUID owner, String quest) {}

        /// One task and resource within a claim.
        private record Slot<R>(int task, R resource) {}

        /**
         * Entries are added by insert and removed by the done callback of Pending, either at the
         * final commit or when an abort leaves the group empty.
         */
        private final Map<Key, Pending<Slot<R>>> open = new HashMap<>();

        long insert(QuestIo.Target target, R resource, long maxAmount, LongUnaryOperator simulate, LongConsumer apply,
                TransactionContext transaction) {
            Key key = new Key(target.owner(), target.quest());
            Slot<R> slot = new Slot<>(target.task(), resource);
            Pending<Slot<R>> group = open.get(key);
            // A group already holding another task or resource refuses, so a claim takes one kind
            // at a time until its group closes.
            if (maxAmount <= 0 || group != null && group.other(slot)) {
                return 0;
            }
            long committed = group == null ? 0 : group.get(slot);
            // The simulation is asked about the pending amount plus this offer, and the pending
            // part is then subtracted. For example, with 10 pending and an offer of 64, a
            // simulation accepting 40 of the 74 gives min(40 - 10, 64) = 30.
            long accepted = Math.min(simulate.applyAsLong(plus(committed, maxAmount)) - committed, maxAmount);
            if (accepted <= 0) {
                return 0;
            }
            if (group == null) {
                // At commit, the apply callback of the call that opened the group runs once for
                // each slot's total, and the slot itself is ignored.
                group = new Pending<>((_, count) -> apply.accept(count), () -> open.remove(key));
                open.put(key, group);
            }
            // Returns the accepted amount as moved, even though nothing has been inserted into the
            // claim yet.
            return group.add(slot, accepted, transaction);
        }
    }

    /// The portion of a group's progress promised by one transaction.
    static final class Pending<R> extends SnapshotParticipant<Map<R, Long>> {
        private final BiConsumer<R, Long> apply;
        private final Runnable done;
        /**
         * This map is replaced and never mutated in place, so a snapshot can keep the same map
         * reference.
         */
        private Map<R, Long> moved = Map.of();

        Pending(BiConsumer<R, Long> apply, Runnable done) {
            this.apply = apply;
            this.done = done;
        }

        long get(R resource) {
            return moved.getOrDefault(resource, 0L);
        }

        /**
         * True only when the group already holds some other slot; an empty group accepts any slot.
         */
        boolean other(R resource) {
            return !moved.isEmpty() && !moved.containsKey(resource);
        }

        long add(R resource, long amount, TransactionContext transaction) {
            if (amount <= 0) {
                return 0;
            }
            // The snapshot is taken before the change, so an abort at this transaction level
            // restores the previous map.
            updateSnapshots(transaction);
            Map<R, Long> next = new HashMap<>(moved);
            next.merge(resource, amount, Long::sum);
            moved = next;
            return amount;
        }

        @Override
        protected Map<R, Long> createSnapshot() {
            return moved;
        }

        @Override
        protected void readSnapshot(Map<R, Long> snapshot) {
            moved = snapshot;
        }

        @Override
        public void onClose(TransactionContext transaction, TransactionContext.Result result) {
            // The superclass restores the snapshot on abort first, so moved here is the state
            // after rollback. If that leaves it empty, the group is dropped from the ledger so
            // that a new one can form.
            super.onClose(transaction, result);
            if (result.wasAborted() && moved.isEmpty()) {
                done.run();
            }
        }

        @Override
        protected void onFinalCommit() {
            // The group is cleared and removed from the ledger before the insertions run, so any
            // insertion reached from within apply starts a fresh group.
            Map<R, Long> committed = moved;
            moved = Map.of();
            done.run();
            committed.forEach(apply);
        }
    }

    /**
     * A saturating add for non-negative values. An overflowing sum such as Long.MAX_VALUE + 1
     * wraps negative and is returned as Long.MAX_VALUE, so the simulation gets a huge request
     * instead of a negative one.
     */
    static long plus(long a, long b) {
        long sum = a + b;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }
}
