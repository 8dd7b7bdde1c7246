// Stand-in for Mekanism's ChemicalStack: an amount of one chemical.
package mekanism.api.chemical;

import net.minecraft.core.Holder;

import org.jetbrains.annotations.Nullable;

public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(null, 0);

    @Nullable
    private final Holder<Chemical> chemical;
    private final long amount;

    public ChemicalStack(@Nullable Holder<Chemical> chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return chemical == null || amount <= 0;
    }

    /**
     * Gives null for a stack with no chemical, where Mekanism gives its empty chemical.
     */
    public Chemical getChemical() {
        return chemical == null ? null : chemical.value();
    }

    public long getAmount() {
        return amount;
    }

    public ChemicalStack copyWithAmount(long amount) {
        return new ChemicalStack(chemical, amount);
    }
}
