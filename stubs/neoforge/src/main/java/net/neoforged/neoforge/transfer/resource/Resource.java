// Stand-in for NeoForge's Resource: something a handler holds amounts of.
package net.neoforged.neoforge.transfer.resource;

public interface Resource {
    boolean isEmpty();
}
