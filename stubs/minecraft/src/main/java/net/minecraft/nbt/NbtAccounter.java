// Stand-in for Minecraft's NbtAccounter: caps the bytes and nesting an NBT read may use.
package net.minecraft.nbt;

public class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long usage;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
        }
    }

    public void pushDepth() {
        if (++depth > MAX_DEPTH) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
    }

    /**
     * Unlike the game, popping below depth zero never throws here.
     */
    public void popDepth() {
        depth--;
    }
}
