// Stand-in for NeoForge's TransferPreconditions: argument checks handlers make before moving anything.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;

public final class TransferPreconditions {
    private TransferPreconditions() {}

    public static void checkNonEmptyNonNegative(Resource resource, int amount) {
        if (resource.isEmpty()) throw new IllegalArgumentException("Resource may not be empty");
        checkNonNegative(amount);
    }

    public static void checkNonNegative(int amount) {
        if (amount < 0) throw new IllegalArgumentException("Amount may not be negative: " + amount);
    }
}
