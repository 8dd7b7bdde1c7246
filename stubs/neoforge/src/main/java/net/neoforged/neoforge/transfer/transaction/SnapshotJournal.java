// Stand-in for NeoForge's SnapshotJournal: snapshots state on first change in a transaction and restores it on abort.
package net.neoforged.neoforge.transfer.transaction;

public abstract class SnapshotJournal<T> {
    private T snapshot;
    private boolean held;

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    /** Called once the root transaction commits, with the state from before it. */
    protected void onRootCommit(T originalState) {}

    /** Call before each change; only the first call in a transaction takes a snapshot. */
    public void updateSnapshots(TransactionContext transaction) {
        // One snapshot only; NeoForge keeps one per nested transaction.
        if (held) return;
        snapshot = createSnapshot();
        held = true;
        transaction.addJournal(this);
    }

    public boolean isInTransaction() {
        return held;
    }

    void close(boolean committed) {
        T original = snapshot;
        snapshot = null;
        held = false;
        if (committed) onRootCommit(original);
        else revertToSnapshot(original);
    }
}
