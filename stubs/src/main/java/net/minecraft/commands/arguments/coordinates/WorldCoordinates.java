// Stand-in for Minecraft (not served): three typed coordinates "x y z", each absolute or relative (~).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {

    @Override public Vec3 getPosition(CommandSourceStack source) {
        Vec3 o = source.getPosition();
        return new Vec3(x.get(o.x), y.get(o.y), z.get(o.z));
    }

    public static WorldCoordinates parseInt(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(r);
        // A missing coordinate gives the block-position error; Minecraft gives its
        // incomplete-position error.
        if (!r.canRead() || r.peek() != ' ') {
            r.setCursor(start);
            throw WorldCoordinate.ERROR_EXPECTED_INT.createWithContext(r);
        }
        r.skip();
        WorldCoordinate y = WorldCoordinate.parseInt(r);
        if (!r.canRead() || r.peek() != ' ') {
            r.setCursor(start);
            throw WorldCoordinate.ERROR_EXPECTED_INT.createWithContext(r);
        }
        r.skip();
        return new WorldCoordinates(x, y, WorldCoordinate.parseInt(r));
    }
}
