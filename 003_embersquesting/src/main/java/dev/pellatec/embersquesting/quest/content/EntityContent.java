/*
 * Describes an entity shown on a page: its id, extra NBT as a string, height, scale, yaw, pitch,
 * spin flag and pose. The codec fills in a default for every field except entity.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public record EntityContent(String entity, String nbt, int height, float scale, float yaw, float pitch, boolean spin, Pose pose) implements Content {

    /**
     * Height must be at least 0 and defaults to 64. Scale must be at least 0 and defaults to 0.
     * Yaw defaults to 200 and pitch to 0, and neither has a range limit. nbt defaults to the empty
     * string. A negative height or scale fails the decode.
     */
    public static final MapCodec<EntityContent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("entity").forGetter(EntityContent::entity),
            Codec.STRING.optionalFieldOf("nbt", "").forGetter(EntityContent::nbt),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 64).forGetter(EntityContent::height),
            Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("scale", 0f).forGetter(EntityContent::scale),
            Codec.FLOAT.optionalFieldOf("yaw", 200f).forGetter(EntityContent::yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(EntityContent::pitch),
            Codec.BOOL.optionalFieldOf("spin", false).forGetter(EntityContent::spin),
            Pose.CODEC.optionalFieldOf("pose", Pose.WALK).forGetter(EntityContent::pose)
    ).apply(i, EntityContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.ENTITY;
    }

    /**
     * Pose names are written in data as lower-case constant names, for example "still". WALK is
     * the default when the field is absent.
     */
    public enum Pose implements StringRepresentable {
        WALK,
        IDLE,
        FLY,
        STILL;

        public static final Codec<Pose> CODEC = StringRepresentable.fromEnum(Pose::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
