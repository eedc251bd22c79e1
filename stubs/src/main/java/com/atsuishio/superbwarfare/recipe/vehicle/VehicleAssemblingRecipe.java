// Stand-in for Superb Warfare (not served): a vehicle recipe: its category, its ingredients, and the vehicle it makes.
package com.atsuishio.superbwarfare.recipe.vehicle;

import com.atsuishio.superbwarfare.item.ContainerBlockItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class VehicleAssemblingRecipe implements Recipe<RecipeInput> {
    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("superbwarfare", "vehicle_assembling");
    public static final RecipeType<VehicleAssemblingRecipe> TYPE = RecipeType.simple(TYPE_ID);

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

    /** {"category": "land", "inputs": [{"item": "minecraft:copper_ingot", "count": 10}], "result": {"entity": "ns:id"}}:
     *  a vehicle's recipe makes its container. */
    public static VehicleAssemblingRecipe fromJson(JsonObject o) {
        List<VehicleAssemblingIngredient> inputs = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("inputs")) {
            JsonObject i = e.getAsJsonObject();
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(i.get("item").getAsString()));
            inputs.add(new VehicleAssemblingIngredient(Ingredient.of(item), i.has("count") ? i.get("count").getAsInt() : 1));
        }
        JsonObject r = o.getAsJsonObject("result");
        ItemStack stack = r.has("item") ? new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(r.get("item").getAsString())))
                : r.has("entity") ? ContainerBlockItem.createInstance(r.get("entity").getAsString()) : ItemStack.EMPTY;
        return new VehicleAssemblingRecipe(Category.valueOf(o.get("category").getAsString().toUpperCase(Locale.ROOT)), inputs,
                new Result(stack, r.has("entity") ? r.get("entity").getAsString() : ""));
    }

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
