// Stand-in for Minecraft's Coordinates: a typed position, absolute, relative (~) or local (^), resolved against the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    default BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }

    /** One axis of a world position: a value, or an offset from the source with ~. */
    record WorldCoordinate(boolean relative, double value) {
        double get(double origin) {
            return relative ? origin + value : value;
        }
    }

    record World(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
        @Override
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 origin = source.getPosition();
            return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
        }
    }

    /** ^left ^up ^forwards, along the source's view. */
    record Local(double left, double up, double forwards) implements Coordinates {
        @Override
        public Vec3 getPosition(CommandSourceStack source) {
            Vec2 rotation = source.getRotation();
            // The stub measures from the source position, while Minecraft's local coordinates
            // start from the source's anchor, so with an eyes anchor Minecraft measures from eye
            // height.
            Vec3 origin = source.getPosition();
            float yawCos = Mth.cos((rotation.y + 90.0F) * Mth.DEG_TO_RAD), yawSin = Mth.sin((rotation.y + 90.0F) * Mth.DEG_TO_RAD);
            float pitchCos = Mth.cos(-rotation.x * Mth.DEG_TO_RAD), pitchSin = Mth.sin(-rotation.x * Mth.DEG_TO_RAD);
            float upCos = Mth.cos((-rotation.x + 90.0F) * Mth.DEG_TO_RAD), upSin = Mth.sin((-rotation.x + 90.0F) * Mth.DEG_TO_RAD);
            double fx = yawCos * pitchCos, fy = pitchSin, fz = yawSin * pitchCos;
            double ux = yawCos * upCos, uy = upSin, uz = yawSin * upCos;
            // left = -(forward x up)
            double lx = -(fy * uz - fz * uy), ly = -(fz * ux - fx * uz), lz = -(fx * uy - fy * ux);
            return new Vec3(origin.x + fx * forwards + ux * up + lx * left, origin.y + fy * forwards + uy * up + ly * left,
                    origin.z + fz * forwards + uz * up + lz * left);
        }
    }
}
