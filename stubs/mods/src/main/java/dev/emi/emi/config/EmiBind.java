// Stand-in for EMI's EmiBind: a key binding from EMI's config.
package dev.emi.emi.config;

public class EmiBind {
    private final int keyCode;

    public EmiBind(int keyCode) {
        this.keyCode = keyCode;
    }

    public boolean matchesKey(int keyCode, int scanCode) {
        return keyCode == this.keyCode;
    }
}
