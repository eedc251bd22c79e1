// Stand-in for Minecraft (not served): the fluids of the game (sources only).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {

    /**
     * No flowing fluids, unlike Minecraft.
     */
    public static final Fluid EMPTY = new Fluid("empty"), WATER = new Fluid("water"), LAVA = new Fluid("lava");

    static {
        for (Fluid f : new Fluid[]{EMPTY, WATER, LAVA}) Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(f.name()), f);
    }

    private Fluids() { }
}
