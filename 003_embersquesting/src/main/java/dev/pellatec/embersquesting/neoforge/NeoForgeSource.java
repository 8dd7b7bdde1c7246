package dev.pellatec.embersquesting.neoforge;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import dev.pellatec.embersquesting.quest.ResourceKinds;

import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

final class NeoForgeSource {
    /**
     * Caps both the advertised receive and extract rate and the amount a single receive call may
     * insert.
     */
    static final int RATE = 1000; // most source received per call

    private NeoForgeSource() {}

    static void register(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(CapabilityRegistry.SOURCE_CAPABILITY, NeoForgeBlocks.SCREEN_ENTITY.get(),
                (be, side) -> new Source(ResourcePort.of(be.io(), ResourceKinds.SOURCE.id())));
        event.registerBlockEntity(CapabilityRegistry.SOURCE_CAPABILITY, NeoForgeBlocks.PORT_ENTITY.get(),
                (be, side) -> new Source(ResourcePort.of(be.io(), ResourceKinds.SOURCE.id())));
    }

    // An input port is a source receiver and an output port a source provider.
    record Source(ResourcePort port) implements ISourceCap {
        @Override
        public boolean canAcceptSource(int source) {
            // Acceptance and provision are probed with simulated moves, so they reflect what the
            // port would really take or give.
            return receiveSource(source, true) > 0;
        }

        @Override
        public boolean canProvideSource(int source) {
            return extractSource(source, true) > 0;
        }

        @Override
        public int getMaxExtract() {
            return port.output() ? RATE : 0;
        }

        @Override
        public int getMaxReceive() {
            // Input ports only receive and output ports only extract.
            return port.output() ? 0 : RATE;
        }

        @Override
        public int getSource() {
            return port.output() ? ResourcePort.clamp(port.stored("")) : 0;
        }

        @Override
        public int getSourceCapacity() {
            // An output port's capacity is what it holds; an input port's is what it still needs.
            return port.output() ? getSource() : ResourcePort.clamp(port.need(""));
        }

        @Override
        public void setSource(int source) {
            // Content is owned by the store; there is nothing to set directly.
        }

        @Override
        public void setMaxSource(int max) {
            // Capacity is derived from the port, not held.
        }

        @Override
        public int receiveSource(int source, boolean simulate) {
            // Receive is limited to RATE per call, but extract is not, so an output port may hand
            // out more than getMaxExtract in one call.
            return source <= 0 ? 0 : (int) port.insert("", Math.min(source, RATE), simulate);
        }

        @Override
        public int extractSource(int source, boolean simulate) {
            // The long result is cast to int; it cannot exceed the requested int amount only if
            // extract never returns more than asked.
            return source <= 0 ? 0 : (int) port.extract("", source, simulate);
        }
    }
}
