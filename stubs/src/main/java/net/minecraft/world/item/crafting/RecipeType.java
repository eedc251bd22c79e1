// Stand-in for Minecraft (not served): a kind of recipe (crafting, smelting, a mod's own...).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<Recipe<?>> CRAFTING = simple(ResourceLocation.withDefaultNamespace("crafting"));

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() {
            @Override public String toString() { return id.toString(); }
        };
    }
}
