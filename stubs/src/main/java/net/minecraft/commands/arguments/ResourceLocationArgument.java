// Stand-in for Minecraft (not served): the argument of a namespaced id ("stone" is minecraft:stone).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {

    public static ResourceLocationArgument id() { return new ResourceLocationArgument(); }

    public static ResourceLocation getId(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, ResourceLocation.class);
    }

    @Override public ResourceLocation parse(StringReader r) throws CommandSyntaxException { return ResourceLocation.read(r); }
}
