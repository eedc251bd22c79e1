// Stand-in for TaCZ (not served): a recipe of the gun smith table: the gun it makes.
package com.tacz.guns.crafting;

import com.google.gson.JsonObject;
import com.tacz.guns.init.TaczContent;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class GunSmithTableRecipe implements Recipe<RecipeInput> {
    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("tacz", "gun_smith_table_crafting");
    public static final RecipeType<GunSmithTableRecipe> TYPE = RecipeType.simple(TYPE_ID);

    private final ItemStack result;

    public GunSmithTableRecipe(ItemStack result) { this.result = result; }

    /** {"result": {"gun": "tacz:ak47"}}: a gun item of that GunId. */
    public static GunSmithTableRecipe fromJson(JsonObject o) {
        ItemStack gun = new ItemStack(TaczContent.MODERN_KINETIC_GUN);
        CompoundTag t = new CompoundTag();
        t.putString("GunId", o.getAsJsonObject("result").get("gun").getAsString());
        gun.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return new GunSmithTableRecipe(gun);
    }

    /**
     * Any input matches and no materials are read, so crafting here costs nothing, unlike TaCZ,
     * whose table recipes list materials taken from the player's inventory.
     */
    @Override public boolean matches(RecipeInput input, Level level) { return true; }
    @Override public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return TYPE; }
}
