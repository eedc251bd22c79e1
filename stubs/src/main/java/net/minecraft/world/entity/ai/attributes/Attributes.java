// Stand-in for Minecraft (not served): the game's attributes that the program names, registered under their ids.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Attributes {
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("player.block_break_speed", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0, 1.0, 1024.0);

    private static Holder<Attribute> register(String name, double def, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(name),
                new RangedAttribute("attribute.name." + name, def, min, max));
    }
}
