// Stand-in for Create's ControlledContraptionEntity: a contraption turned or pushed by a machine.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    private static final EntityType<ControlledContraptionEntity> TYPE =
            new EntityType<>(ControlledContraptionEntity::new, MobCategory.MISC, 1, 1);

    // The machine that moves it; its angle comes from that machine's turning.
    private IControlContraption controller;
    private float angle;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static ControlledContraptionEntity create(Level level, IControlContraption controller,
                                                     Contraption contraption) {
        ControlledContraptionEntity entity = new ControlledContraptionEntity(TYPE, level);
        entity.controller = controller;
        entity.contraption = contraption;
        return entity;
    }

    /**
     * Always 0 here, with partialTicks ignored; Create interpolates from the previous tick's
     * angle.
     */
    public float getAngle(float partialTicks) {
        return angle;
    }
}
