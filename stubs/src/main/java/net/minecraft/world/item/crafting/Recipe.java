// Stand-in for Minecraft (not served): a recipe: what it matches and what it makes.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);
    ItemStack assemble(T input, HolderLookup.Provider registries);
    ItemStack getResultItem(HolderLookup.Provider registries);
    RecipeType<?> getType();

}
