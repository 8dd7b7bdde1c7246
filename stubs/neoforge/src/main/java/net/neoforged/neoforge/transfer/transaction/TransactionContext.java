// Stand-in for NeoForge's TransactionContext: the open transaction handlers take part in.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    /** Journals joined here are reverted on abort or told of the root commit. */
    void addJournal(SnapshotJournal<?> journal);
}
