// Stand-in for Mekanism's Action: whether a transfer is done or only simulated.
package mekanism.api;

public enum Action {
    EXECUTE, SIMULATE;

    public boolean simulate() {
        return this == SIMULATE;
    }
}
