// Stand-in for LDLib2's DummyWorld (a virtual level; a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils.virtuallevel;

import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** A client-side level that exists only to be shown: it keeps the blocks and entities it is given. */
public class DummyWorld extends Level {
    @Nullable private WrappedClientWorld clientWorld;

    /** Adapts levels to code that needs a client level. */
    public static final class ClientSupport {
        private ClientSupport() {
        }

        public static ClientLevel asClientWorld(Level level) {
            if (level instanceof ClientLevel client) return client;
            if (level instanceof DummyWorld dummy) {
                if (dummy.clientWorld == null) dummy.clientWorld = new WrappedClientWorld(dummy);
                return dummy.clientWorld;
            }
            return new WrappedClientWorld(level);
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Every block change lands here; subclasses override this one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return super.setBlock(pos, state, flags);
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity == null) return;
        entity.remove(reason);
        entities.remove(entity);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /** One tick of the level: time, block entities and entities. */
    public void tickWorld() {
        gameTime++;
        dayTime++;
        tickBlockEntities();
        tickEntities();
    }

    protected void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved()) entities.remove(entity);
            else tickNonPassenger(entity);
        }
    }

    protected void tickNonPassenger(Entity entity) {
        entity.tick();
    }
}
