// Stand-in for Mekanism's Chemical: one registered chemical.
package mekanism.api.chemical;

public class Chemical {
}
