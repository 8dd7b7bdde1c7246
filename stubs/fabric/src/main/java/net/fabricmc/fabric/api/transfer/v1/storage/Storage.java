// Stand-in for Fabric API's Storage: inserts into and extracts from a store inside transactions; iterates its views.
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface Storage<T> extends Iterable<StorageView<T>> {
    default boolean supportsInsertion() {
        return true;
    }

    /** How much was inserted; changes roll back unless the transaction commits. */
    long insert(T resource, long maxAmount, TransactionContext transaction);

    default boolean supportsExtraction() {
        return true;
    }

    long extract(T resource, long maxAmount, TransactionContext transaction);
}
