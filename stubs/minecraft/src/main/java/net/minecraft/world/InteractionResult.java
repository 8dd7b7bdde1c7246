// Stand-in for Minecraft's InteractionResult: the outcome of a use or click.
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult SUCCESS = new Success();
    InteractionResult PASS = new Pass();
    InteractionResult FAIL = new Fail();

    record Success() implements InteractionResult {}
    record Pass() implements InteractionResult {}
    record Fail() implements InteractionResult {}
}
