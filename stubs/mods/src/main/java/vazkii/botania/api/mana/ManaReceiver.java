// Stand-in for Botania's ManaReceiver: a block that takes mana from bursts and spreaders.
package vazkii.botania.api.mana;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public interface ManaReceiver {
    Identifier ID = Identifier.fromNamespaceAndPath("botania", "mana_receiver");

    Level getManaReceiverLevel();

    BlockPos getManaReceiverPos();

    int getCurrentMana();

    boolean isFull();

    void receiveMana(int mana);

    boolean canReceiveManaFromBursts();
}
