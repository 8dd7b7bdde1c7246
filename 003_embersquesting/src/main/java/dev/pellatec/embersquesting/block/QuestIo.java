package dev.pellatec.embersquesting.block;

import dev.pellatec.embersquesting.progress.Bank;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.ResourceKinds;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.EnergyTask;
import dev.pellatec.embersquesting.quest.tasks.FluidTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.ResourceTask;
import dev.pellatec.embersquesting.server.Owners;
import dev.pellatec.embersquesting.server.ServerQuests;
import dev.pellatec.embersquesting.server.TaskRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToLongBiFunction;
import java.util.function.ToLongFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * Moves items, fluids, energy and resources between the world and quests for one linked entity.
 */
public final class QuestIo {
    /** Largest input allowance of an energy task, zero for every other kind. */
    public static final ToLongFunction<Task> ENERGY = task -> task instanceof EnergyTask energy
        ? energy.maxInput().orElse(Long.MAX_VALUE) : 0;

    private final QuestLinkEntity entity;

    QuestIo(QuestLinkEntity entity) {
        this.entity = entity;
    }

    /** {@code task}'s headroom for {@code fluid}, zero for every other task and fluid. */
    public static ToLongFunction<Task> fluid(Fluid fluid) {
        // Only a CONSUME fluid task whose filter matches takes any; it has no cap of its own.
        return task -> task instanceof FluidTask tank
            && tank.mode() == ItemTask.Mode.CONSUME && tank.matches().test(fluid) ? Long.MAX_VALUE : 0;
    }

    /** {@code task}'s headroom for one {@code kind}/{@code variantId} resource, zero otherwise. */
    public static ToLongFunction<Task> resource(String kind, String variantId) {
        return task -> task instanceof ResourceTask resource && resource.kind().equals(kind)
            && resource.variantId().equals(variantId) ? resource.maxInput().orElse(Long.MAX_VALUE) : 0;
    }

    /** {@code task}'s headroom for one stack, zero for every other task and stack. */
    public static ToLongFunction<Task> item(ItemStack stack, @Nullable HolderLookup.Provider registries) {
        // The registries are passed on to the match, which may need them for component checks.
        return task -> task instanceof ItemTask item && item.mode() == ItemTask.Mode.CONSUME
            && item.match().matches(stack, registries) ? Long.MAX_VALUE : 0;
    }

    /**
     * Ids that do not parse, or that name the empty fluid, are dropped; ids that resolve to the
     * same fluid are summed.
     */
    public static Map<Fluid, Long> fluids(Bank bank) {
        Map<Fluid, Long> fluids = new LinkedHashMap<>();
        bank.fluids().forEach((id, amount) -> {
            Fluid fluid = fluid(id);
            if (fluid != null) fluids.merge(fluid, amount, Long::sum);
        });
        return fluids;
    }

    /** Whether the controlling entity is a port in output mode. */
    public boolean output() {
        return entity.controller() instanceof QuestPortEntity port && !port.input();
    }

    // Supply into the linked task.

    public int insertItem(ItemStack stack, boolean simulate) {
        // An empty stack is refused before any task is asked.
        if (stack.isEmpty()) return 0;
        // The narrowing to int is safe because the ask is the stack count, and no more than that
        // is accepted.
        return (int) supply(stack.getCount(), simulate, level ->
            item(stack, level.registryAccess()));
    }

    public long insertFluid(Fluid fluid, long amount, boolean simulate) {
        // The empty fluid is refused outright.
        return fluid == Fluids.EMPTY ? 0 : supply(amount, simulate, level -> fluid(fluid));
    }

    public long insertEnergy(long amount, boolean simulate) {
        return supply(amount, simulate, level -> ENERGY);
    }

    public long insertResource(String kind, String variantId, long amount, boolean simulate) {
        return supply(amount, simulate, level -> resource(kind, variantId));
    }

    // Withdrawal. An input port never has funds.

    public Map<Fluid, Long> fluids() {
        // Builds a fresh Account on every call, so each read sees the current banks and the
        // current choice.
        Account account = account();
        return account == null ? Map.of() : account.fluids();
    }

    public long energy() {
        Account account = account();
        return account == null ? 0 : account.energy();
    }

    public Map<String, Long> resources() {
        Account account = account();
        return account == null ? Map.of() : account.resources();
    }

    public long stored(String kind, String variantId) {
        Account account = account();
        return account == null ? 0 : account.resource(kind, variantId);
    }

    public long extractFluid(Fluid fluid, long amount, boolean simulate) {
        Account account = account();
        return account == null ? 0 : account.extractFluid(fluid, amount, simulate);
    }

    public long extractEnergy(long amount, boolean simulate) {
        Account account = account();
        return account == null ? 0 : account.extractEnergy(amount, simulate);
    }

    public long extractResource(String kind, String variantId, long amount, boolean simulate) {
        Account account = account();
        return account == null ? 0 : account.extractResource(kind, variantId, amount, simulate);
    }

    /**
     * What an output port has to give, or null unless this is a placed output port on a server.
     */
    @Nullable
    public Account account() {
        QuestLinkEntity port = entity.controller();
        Owners.Placer placer = port.placer();
        // An input port, an unplaced one, or one on the client has no account.
        if (!(port instanceof QuestPortEntity linked) || linked.input() || placer == null
                || !(port.getLevel() instanceof ServerLevel level)) return null;
        return new Account(ProgressStore.get(level.getServer()),
            placer.banks(placer.online(level.getServer())), linked.choice());
    }

    /** The owner, quest and task an input port supplies. */
    public record Target(UUID owner, String quest, int task) {}

    /** Who a linked input port posts to, or null when it is unlinked, unplaced or not an input. */
    @Nullable
    public Target target() {
        QuestLinkEntity port = entity.controller();
        QuestLink link = port.link();
        Owners.Placer placer = port.placer();
        if (link == null || placer == null || !port.input()
                || !(port.getLevel() instanceof ServerLevel level)) return null;
        Quest quest = ServerQuests.book().quest(link.quest());
        // The owner depends on the quest's scope, so one placer can post to different owners for
        // different quests.
        return quest == null ? null : new Target(placer.owner(Owners.scope(quest),
            placer.online(level.getServer())), quest.id(), link.task());
    }

    /** A port's funds: the owners' banks, narrowed to the one choice it is set to when it is. */
    public record Account(ProgressStore store, List<UUID> owners, String choice) {
        /** The same pool with no narrowing - every kind, for a readout that lists them all. */
        public Account all() {
            // An empty choice means every kind passes.
            return new Account(store, owners, "");
        }

        /**
         * An empty choice gives everything; otherwise only the one key matches.
         */
        private boolean gives(String key) {
            return choice.isEmpty() || choice.equals(key);
        }

        public Map<Fluid, Long> fluids() {
            Map<Fluid, Long> fluids = new LinkedHashMap<>();
            for (UUID owner : owners) QuestIo.fluids(store.bank(owner)).forEach((fluid, amount) -> {
                if (gives(BuiltInRegistries.FLUID.getKey(fluid).toString())) {
                    fluids.merge(fluid, amount, Long::sum);
                }
            });
            return fluids;
        }

        public long energy() {
            if (!gives("energy")) return 0;
            long total = 0;
            for (UUID owner : owners) {
                total += store.bank(owner).energy();
                // If the sum wraps negative, the total saturates to Long.MAX_VALUE rather than
                // turning negative.
                if (total < 0) return Long.MAX_VALUE;
            }
            return total;
        }

        public Map<String, Long> resources() {
            Map<String, Long> resources = new LinkedHashMap<>();
            for (UUID owner : owners) store.bank(owner).resources().forEach((key, amount) -> {
                // Resource keys come from the bank already in kind/variant form, so they compare
                // directly against the choice.
                if (gives(key)) resources.merge(key, amount, Account::plus);
            });
            return resources;
        }

        public long resource(String kind, String variantId) {
            return resources().getOrDefault(ResourceKinds.key(kind, variantId), 0L);
        }

        public long extractFluid(Fluid fluid, long amount, boolean simulate) {
            String key = BuiltInRegistries.FLUID.getKey(fluid).toString();
            return gives(key) ? draw(amount, (owner, left) -> store.extractFluid(owner, key, left, simulate)) : 0;
        }

        public long extractEnergy(long amount, boolean simulate) {
            return gives("energy")
                ? draw(amount, (owner, left) -> store.extractEnergy(owner, left, simulate)) : 0;
        }

        public long extractResource(String kind, String variantId, long amount, boolean simulate) {
            return gives(ResourceKinds.key(kind, variantId))
                ? draw(amount, (owner, left) -> store.extractResource(owner, kind, variantId, left, simulate)) : 0;
        }

        /** Saturating add. */
        private static long plus(long a, long b) {
            long sum = a + b;
            return sum < 0 ? Long.MAX_VALUE : sum;
        }

        /** Pulls from each owner in order until the ask is met, handing later owners only what is left. */
        private long draw(long amount, ToLongBiFunction<UUID, Long> take) {
            long taken = 0;
            for (UUID owner : owners) {
                // Stops as soon as the ask is met, so later owners are not touched.
                if (taken >= amount) break;
                taken += take.applyAsLong(owner, amount - taken);
            }
            return taken;
        }
    }

    /**
     * Offers {@code amount} to the linked task, capped per task by {@code limit}, and returns how much
     * was accepted. A real insert refreshes a quest screen.
     */
    private long supply(long amount, boolean simulate, Function<ServerLevel, ToLongFunction<Task>> limit) {
        QuestLinkEntity port = entity.controller();
        QuestLink link = port.link();
        Owners.Placer placer = port.placer();
        // A zero or negative amount, or a port with no link, no placer or no input side, takes
        // nothing.
        if (amount <= 0 || link == null || placer == null || !port.input()
                || !(port.getLevel() instanceof ServerLevel level)) return 0;
        long accepted = TaskRunner.supply(level.getServer(), placer, link.quest(), link.task(),
            amount, simulate, limit.apply(level));
        // Only a real, non-zero insert triggers a refresh; simulated inserts never do.
        if (!simulate && accepted > 0 && port instanceof QuestScreenEntity screen) screen.refresh();
        return accepted;
    }

    @Nullable
    public static Fluid fluid(String id) {
        Identifier key = Identifier.tryParse(id);
        Fluid fluid = key == null ? null : BuiltInRegistries.FLUID.getOptional(key).orElse(null);
        // The empty fluid counts as no fluid, so callers never get Fluids.EMPTY back.
        return fluid == Fluids.EMPTY ? null : fluid;
    }
}
