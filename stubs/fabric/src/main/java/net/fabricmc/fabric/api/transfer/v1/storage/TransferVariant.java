// Stand-in for Fabric API's TransferVariant: an immutable kind of resource, without an amount.
package net.fabricmc.fabric.api.transfer.v1.storage;

public interface TransferVariant<O> {
    boolean isBlank();
}
