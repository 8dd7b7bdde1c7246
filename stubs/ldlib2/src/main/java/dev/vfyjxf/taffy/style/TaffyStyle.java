// Stand-in for Taffy's TaffyStyle: only the members this mod calls.
package dev.vfyjxf.taffy.style;

import dev.vfyjxf.taffy.geometry.TaffyPoint;

public class TaffyStyle {
    public TaffyPoint<Overflow> overflow = new TaffyPoint<>(Overflow.VISIBLE, Overflow.VISIBLE);
}
