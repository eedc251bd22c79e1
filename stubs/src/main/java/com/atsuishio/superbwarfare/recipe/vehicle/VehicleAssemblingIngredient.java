// Stand-in for Superb Warfare (not served): an ingredient of a vehicle recipe, with how many items it takes.
package com.atsuishio.superbwarfare.recipe.vehicle;

import net.minecraft.world.item.crafting.Ingredient;

public class VehicleAssemblingIngredient {
    public final Ingredient ingredient;
    public final int count;

    public VehicleAssemblingIngredient(Ingredient ingredient, int count) {
        this.ingredient = ingredient;
        this.count = count;
    }

    public Ingredient getIngredient() { return ingredient; }
}
