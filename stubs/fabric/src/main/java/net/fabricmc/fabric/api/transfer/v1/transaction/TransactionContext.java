// Stand-in for Fabric API's TransactionContext: the open transaction participants join.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
    /** Called when this transaction closes, last added first. */
    void addCloseCallback(CloseCallback callback);

    /** Called after the outermost transaction closed and every close callback ran. */
    void addOuterCloseCallback(OuterCloseCallback callback);

    enum Result {
        ABORTED, COMMITTED;

        public boolean wasAborted() {
            return this == ABORTED;
        }

        public boolean wasCommitted() {
            return this == COMMITTED;
        }
    }

    @FunctionalInterface
    interface CloseCallback {
        void onClose(TransactionContext transaction, Result result);
    }

    @FunctionalInterface
    interface OuterCloseCallback {
        void afterOuterClose(Result result);
    }
}
