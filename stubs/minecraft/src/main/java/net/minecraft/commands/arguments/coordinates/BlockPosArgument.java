// Stand-in for Minecraft's BlockPosArgument: three block coordinates, each absolute, ~relative or ^local.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType ERROR_INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType ERROR_MIXED = new SimpleCommandExceptionType(new LiteralMessage("Cannot mix world & local coordinates (everything must either use ^ or not)"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected a block position"));

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean local = reader.canRead() && reader.peek() == '^';
        double[] values = new double[3];
        Coordinates.WorldCoordinate[] world = new Coordinates.WorldCoordinate[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) throw ERROR_EXPECTED_INT.createWithContext(reader);
            char prefix = reader.peek();
            if ((prefix == '^') != local) throw ERROR_MIXED.createWithContext(reader);
            if (prefix == '^' || prefix == '~') {
                reader.skip();
                double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
                values[i] = offset;
                world[i] = new Coordinates.WorldCoordinate(true, offset);
            } else {
                world[i] = new Coordinates.WorldCoordinate(false, reader.readInt());
            }
        }
        return local ? new Coordinates.Local(values[0], values[1], values[2]) : new Coordinates.World(world[0], world[1], world[2]);
    }
}
