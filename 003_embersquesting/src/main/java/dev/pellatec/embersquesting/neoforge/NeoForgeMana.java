/*
 * Registers a Botania mana receiver capability on the quest screen and quest port block entities,
 * each handler a ManaPool view over a mana ResourcePort using the empty variant. Behaviour splits
 * on port.output(): an output port reports its stored mana and counts as full, while an input port
 * reports no mana and a capacity equal to what it still needs. receiveMana inserts positive
 * amounts and extracts negative ones.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.block.QuestPortEntity;
import dev.pellatec.embersquesting.block.QuestScreenEntity;
import dev.pellatec.embersquesting.quest.ResourceKinds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import vazkii.botania.api.mana.ManaPool;
import vazkii.botania.api.mana.ManaReceiver;

final class NeoForgeMana {
    private NeoForgeMana() {}

    static void register(RegisterCapabilitiesEvent event) {
        BlockCapability<ManaReceiver, Direction> cap = BlockCapability.create(
                ManaReceiver.ID, ManaReceiver.class, Direction.class);

        // Level and position are captured when the capability is looked up and reported back as
        // the receiver's location.
        event.registerBlockEntity(cap, NeoForgeBlocks.SCREEN_ENTITY.get(), (be, side) -> {
            QuestScreenEntity screen = be;
            return new Mana(screen.getLevel(), screen.getBlockPos(),
                    ResourcePort.of(screen.io(), ResourceKinds.MANA.id()));
        });
        event.registerBlockEntity(cap, NeoForgeBlocks.PORT_ENTITY.get(), (be, side) -> {
            QuestPortEntity port = be;
            return new Mana(port.getLevel(), port.getBlockPos(),
                    ResourcePort.of(port.io(), ResourceKinds.MANA.id()));
        });
    }

    // The port acts as a mana pool: an input port needs mana, an output port supplies it.
    record Mana(Level level, BlockPos pos, ResourcePort port) implements ManaPool {
        @Override
        public Level getManaReceiverLevel() {
            return level;
        }

        @Override
        public BlockPos getManaReceiverPos() {
            return pos;
        }

        @Override
        public int getCurrentMana() {
            // clamp caps large ledgers, e.g. 3,000,000,000 stored reports Integer.MAX_VALUE.
            return port.output() ? ResourcePort.clamp(port.stored("")) : 0;
        }

        @Override
        public boolean isFull() {
            // An output port always reads as full, so bursts are refused; an input port is full
            // once its remaining need reaches zero.
            return port.output() || port.need("") <= 0L;
        }

        @Override
        public void receiveMana(int mana) {
            // Zero is ignored; the long negation keeps Integer.MIN_VALUE from overflowing, and the
            // amounts the port actually moves are not reported back.
            if (mana > 0) {
                port.insert("", mana, false);
            } else if (mana < 0) {
                port.extract("", -(long) mana, false);
            }
        }

        @Override
        public boolean canReceiveManaFromBursts() {
            return !isFull();
        }

        @Override
        public boolean isOutputtingPower() {
            return port.output();
        }

        /**
         * For an input port current mana is 0, so the pool looks empty with room for exactly the
         * remaining need.
         */
        @Override
        public int getMaxMana() {
            // An output port's capacity is what it holds; an input port's is what it still needs.
            return port.output() ? getCurrentMana() : ResourcePort.clamp(port.need(""));
        }

    }
}
