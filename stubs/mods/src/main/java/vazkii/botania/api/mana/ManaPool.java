// Stand-in for Botania's ManaPool: a mana receiver that stores mana and may give it out.
package vazkii.botania.api.mana;

public interface ManaPool extends ManaReceiver {
    boolean isOutputtingPower();

    int getMaxMana();
}
