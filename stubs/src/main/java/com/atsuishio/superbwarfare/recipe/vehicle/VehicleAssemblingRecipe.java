// Stand-in for Superb Warfare (not served): a vehicle recipe: its category, its ingredients, and the vehicle it makes.
package com.atsuishio.superbwarfare.recipe.vehicle;

import java.util.List;
import java.util.Locale;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class VehicleAssemblingRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<VehicleAssemblingRecipe> TYPE =
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("superbwarfare", "vehicle_assembling"));

    public enum Category {
        LAND, AIRCRAFT, WATER, DEFENSE, CIVILIAN, MISC;

        public final String typeName = name().toLowerCase(Locale.ROOT);
    }

    /** What the recipe makes: an item, and the id of the vehicle (entity type) it spawns ("" for none). */
    public static class Result {
        public final ItemStack stack;
        public final String entityTypeString;

        public Result(ItemStack stack, String entityTypeString) {
            this.stack = stack;
            this.entityTypeString = entityTypeString;
        }
    }

    public final Category category;
    public final List<VehicleAssemblingIngredient> inputs;
    public final Result result;

    public VehicleAssemblingRecipe(Category category, List<VehicleAssemblingIngredient> inputs, Result result) {
        this.category = category;
        this.inputs = List.copyOf(inputs);
        this.result = result;
    }

    public Category getCategory() { return category; }

    /** The stacks hold every ingredient, in its count. */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        for (VehicleAssemblingIngredient ing : inputs) {
            int have = 0;
            for (int i = 0; i < input.size(); i++) {
                if (ing.getIngredient().test(input.getItem(i))) have += input.getItem(i).getCount();
            }
            if (have < ing.count) return false;
        }
        return true;
    }

    @Override public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) { return result.stack.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result.stack; }
    @Override public RecipeType<?> getType() { return TYPE; }
}
