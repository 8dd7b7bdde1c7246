// Stand-in for KubeJS's EventResult: whether a listener ended the event, and with which answer.
package dev.latvian.mods.kubejs.event;

public enum EventResult {
    PASS, TRUE, FALSE;

    public boolean interruptFalse() {
        return this == FALSE;
    }
}
