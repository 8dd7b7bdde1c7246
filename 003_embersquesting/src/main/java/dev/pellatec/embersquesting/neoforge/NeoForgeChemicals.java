/*
 * Registers a Mekanism chemical handler capability on the quest screen and quest port block
 * entities, each handler backed by a ResourcePort narrowed to the chemical kind. The handler
 * presents one tank, index 0, whose content is the first stored variant that resolves to a
 * registered chemical with a positive amount. Inserts and extracts pass straight to the port,
 * which decides how much moves, and the handler keeps no state of its own. A chemical crosses the
 * boundary as its registry key string, so the port's variant keys must be chemical registry ids to
 * be seen or extracted.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.quest.ResourceKinds;

import java.util.Map;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

// Exposes a single chemical tank (index 0) over the port's chemical resources.
final class NeoForgeChemicals {
    private NeoForgeChemicals() {}

    static void register(RegisterCapabilitiesEvent event) {
        // The capability is built from Mekanism's own handler id and interface, so Mekanism's
        // lookups find these registrations; the side argument is ignored, so every face sees the
        // same tank.
        BlockCapability<IChemicalHandler, Direction> cap = BlockCapability.createSided(
                Identifier.fromNamespaceAndPath("mekanism", "chemical_handler"),
                IChemicalHandler.class);

        // A fresh handler is made per lookup, which is cheap because it only wraps the port.
        event.registerBlockEntity(cap, NeoForgeBlocks.SCREEN_ENTITY.get(),
                (be, side) -> new Chemicals(ResourcePort.of(be.io(), ResourceKinds.CHEMICAL.id())));
        event.registerBlockEntity(cap, NeoForgeBlocks.PORT_ENTITY.get(),
                (be, side) -> new Chemicals(ResourcePort.of(be.io(), ResourceKinds.CHEMICAL.id())));
    }

    record Chemicals(ResourcePort port) implements IChemicalHandler {
        @Override
        public int getChemicalTanks() {
            return 1;
        }

        @Override
        public ChemicalStack getChemicalInTank(int tank) {
            if (tank != 0) {
                return ChemicalStack.EMPTY;
            }
            // Only the first usable variant in the io's ledger order is shown; later variants stay
            // hidden until it runs out, and keys that fail to parse or name no registered chemical
            // are skipped.
            for (Map.Entry<String, Long> entry : port.stored().entrySet()) {
                ChemicalStack stack = stack(entry.getKey(), entry.getValue());
                if (!stack.isEmpty()) {
                    return stack;
                }
            }
            return ChemicalStack.EMPTY;
        }

        @Override
        public void setChemicalInTank(int tank, ChemicalStack stack) {
            // Content is owned by the port's io, so there is nothing to set directly.
        }

        @Override
        public long getChemicalTankCapacity(int tank) {
            // The real limit lies in port.insert, so callers must rely on the insert result, not
            // this capacity.
            return tank == 0 ? Long.MAX_VALUE : 0L;
        }

        @Override
        public boolean isValid(int tank, ChemicalStack stack) {
            // A simulated insert of the whole stack tests acceptance without moving anything.
            return tank == 0 && !stack.isEmpty() && port.insert(id(stack), stack.getAmount(), true) > 0L;
        }

        @Override
        public ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action) {
            if (tank != 0 || stack.isEmpty()) {
                return stack;
            }
            long accepted = port.insert(id(stack), stack.getAmount(), action.simulate());
            if (accepted <= 0L) {
                return stack;
            }
            // The unaccepted remainder is handed back, e.g. 1000 offered and 400 accepted returns
            // a stack of 600.
            return accepted >= stack.getAmount() ? ChemicalStack.EMPTY : stack.copyWithAmount(stack.getAmount() - accepted);
        }

        @Override
        public ChemicalStack extractChemical(int tank, long amount, Action action) {
            // Extraction is limited to the variant getChemicalInTank shows, and a tank other than
            // 0 yields EMPTY through that call.
            ChemicalStack held = getChemicalInTank(tank);
            if (amount <= 0L || held.isEmpty()) {
                return ChemicalStack.EMPTY;
            }
            long taken = port.extract(id(held), amount, action.simulate());
            return taken <= 0L ? ChemicalStack.EMPTY : held.copyWithAmount(taken);
        }

        private static String id(ChemicalStack stack) {
            return MekanismAPI.CHEMICAL_REGISTRY.getKey(stack.getChemical()).toString();
        }

        private static ChemicalStack stack(String variant, long amount) {
            Identifier id = Identifier.tryParse(variant);
            if (id == null || amount <= 0L) {
                return ChemicalStack.EMPTY;
            }
            return MekanismAPI.CHEMICAL_REGISTRY.get(id)
                    .map(holder -> new ChemicalStack(holder, amount))
                    .orElse(ChemicalStack.EMPTY);
        }
    }
}
