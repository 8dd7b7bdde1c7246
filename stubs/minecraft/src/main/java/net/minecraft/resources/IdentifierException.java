// Stand-in for Minecraft's IdentifierException: text that breaks the id character rules.
package net.minecraft.resources;

public class IdentifierException extends RuntimeException {
    public IdentifierException(String message) {
        super(message);
    }
}
