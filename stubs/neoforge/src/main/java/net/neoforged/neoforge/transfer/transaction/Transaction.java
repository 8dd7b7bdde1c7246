// Stand-in for NeoForge's Transaction: a root transaction; closing without commit reverts every journal in it.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Transaction> OPEN = new ThreadLocal<>();
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private boolean closed;

    private Transaction() {}

    /**
     * Roots only here; NeoForge also opens transactions nested under a parent.
     */
    public static Transaction openRoot() {
        if (OPEN.get() != null) throw new IllegalStateException("A root transaction is already open");
        Transaction transaction = new Transaction();
        OPEN.set(transaction);
        return transaction;
    }

    @Override
    public void addJournal(SnapshotJournal<?> journal) {
        journals.add(journal);
    }

    public void commit() {
        close(true);
    }

    @Override
    public void close() {
        if (!closed) close(false);
    }

    private void close(boolean committed) {
        if (closed) throw new IllegalStateException("Transaction already closed");
        closed = true;
        OPEN.remove();
        // Reverts run newest first; root commits in the order the journals joined.
        if (committed) {
            for (SnapshotJournal<?> journal : journals) journal.close(true);
        } else {
            for (int i = journals.size() - 1; i >= 0; i--) journals.get(i).close(false);
        }
    }
}
