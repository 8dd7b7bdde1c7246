// Stand-in for Fabric API's Transaction: an outer transaction; closing without commit aborts it.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;

public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Transaction> OPEN = new ThreadLocal<>();
    private final List<CloseCallback> closeCallbacks = new ArrayList<>();
    private final List<OuterCloseCallback> outerCloseCallbacks = new ArrayList<>();
    private boolean closed;

    private Transaction() {}

    public static Transaction openOuter() {
        if (OPEN.get() != null) throw new IllegalStateException("An outer transaction is already open");
        Transaction transaction = new Transaction();
        OPEN.set(transaction);
        return transaction;
    }

    @Override
    public void addCloseCallback(CloseCallback callback) {
        closeCallbacks.add(callback);
    }

    @Override
    public void addOuterCloseCallback(OuterCloseCallback callback) {
        outerCloseCallbacks.add(callback);
    }

    public void commit() {
        close(Result.COMMITTED);
    }

    public void abort() {
        close(Result.ABORTED);
    }

    @Override
    public void close() {
        if (!closed) abort();
    }

    /**
     * This stub does not check the calling thread, unlike Fabric, which throws
     * IllegalStateException when a transaction is closed on a thread other than the one that
     * opened it.
     */
    private void close(Result result) {
        if (closed) throw new IllegalStateException("Transaction already closed");
        closed = true;
        OPEN.remove();
        for (int i = closeCallbacks.size() - 1; i >= 0; i--) closeCallbacks.get(i).onClose(this, result);
        // Outer callbacks may be added by close callbacks, so the list is read by index.
        for (int i = 0; i < outerCloseCallbacks.size(); i++) outerCloseCallbacks.get(i).afterOuterClose(result);
    }
}
