// Stand-in for EMI's EmiPlugin: a plugin registers its hooks with EMI.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
