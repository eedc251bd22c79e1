// Stand-in for Minecraft (not served): the argument of a block position "x y z" (~ for relative to the source).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).getBlockPos(ctx.getSource());
    }

    /**
     * No ^ local coordinates here, unlike Minecraft, which also accepts them.
     */
    @Override public Coordinates parse(StringReader r) throws CommandSyntaxException { return WorldCoordinates.parseInt(r); }
}
