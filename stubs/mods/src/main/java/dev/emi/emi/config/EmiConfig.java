// Stand-in for EMI's EmiConfig: only the recipe and usage key bindings, at EMI's defaults (R and U).
package dev.emi.emi.config;

public final class EmiConfig {
    public static EmiBind viewRecipes = new EmiBind(82);
    public static EmiBind viewUses = new EmiBind(85);

    private EmiConfig() {
    }
}
