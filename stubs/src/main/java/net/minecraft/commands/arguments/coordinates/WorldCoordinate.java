// Stand-in for Minecraft (not served): one typed coordinate, absolute or relative to the source (~).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

public record WorldCoordinate(boolean relative, double value) {

    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.int", "Expected a block position"));

    public double get(double origin) { return relative ? value + origin : value; }

    /** An integer, or ~ followed by an optional offset. */
    public static WorldCoordinate parseInt(StringReader r) throws CommandSyntaxException {
        if (!r.canRead()) throw ERROR_EXPECTED_INT.createWithContext(r);
        boolean rel = r.peek() == '~';
        if (rel) r.skip();
        // After ~ only an int is read; Minecraft also takes fractions such as ~0.5.
        double v = r.canRead() && r.peek() != ' ' ? r.readInt() : 0;
        return new WorldCoordinate(rel, v);
    }
}
