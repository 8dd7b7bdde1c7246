// Stand-in for Fabric API's SnapshotParticipant: snapshots state on first change in a transaction and restores it on abort.
package net.fabricmc.fabric.api.transfer.v1.transaction.base;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public abstract class SnapshotParticipant<T> implements TransactionContext.CloseCallback {
    private T snapshot;
    private boolean held;

    protected abstract T createSnapshot();

    protected abstract void readSnapshot(T snapshot);

    /** Called once the outer transaction committed with changes of this participant. */
    protected void onFinalCommit() {}

    /** Call before each change; only the first call in a transaction takes a snapshot. */
    public void updateSnapshots(TransactionContext transaction) {
        // One snapshot per transaction; Fabric API keeps one per nesting depth.
        if (held) return;
        snapshot = createSnapshot();
        held = true;
        transaction.addCloseCallback(this);
    }

    @Override
    public void onClose(TransactionContext transaction, TransactionContext.Result result) {
        T original = snapshot;
        snapshot = null;
        held = false;
        if (result.wasAborted()) readSnapshot(original);
        else transaction.addOuterCloseCallback(outer -> onFinalCommit());
    }
}
