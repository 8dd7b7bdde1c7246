// Stand-in for Taffy's TaffyPoint: only the members this mod calls.
package dev.vfyjxf.taffy.geometry;

public class TaffyPoint<T> {
    public T x;
    public T y;

    public TaffyPoint(T x, T y) {
        this.x = x;
        this.y = y;
    }
}
