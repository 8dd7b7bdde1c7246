package dev.pellatec.embersquesting.item;

import dev.pellatec.embersquesting.block.QuestPortBlock;

import net.minecraft.world.item.BlockItem;

/** The quest port's item; it places the port, which starts as an input. */
public class QuestPortItem extends BlockItem {
    /**
     * Only wraps BlockItem; placing is inherited unchanged.
     */
    public QuestPortItem(QuestPortBlock block, Properties properties) {
        super(block, properties);
    }
}
