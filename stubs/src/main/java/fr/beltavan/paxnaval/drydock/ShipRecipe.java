// Stand-in for PaxNaval (not served): a ship the dry dock builds: the ship (entity type), its build time, and the item
// it makes (a Superb Warfare container holding the ship).
package fr.beltavan.paxnaval.drydock;

import com.google.gson.JsonObject;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class ShipRecipe implements Recipe<RecipeInput> {
    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("paxnaval", "dry_dock");
    public static final RecipeType<ShipRecipe> TYPE = RecipeType.simple(TYPE_ID);

    public final String ship;
    public final int ticks;
    private final ItemStack result;

    public ShipRecipe(String ship, int ticks, ItemStack result) {
        this.ship = ship;
        this.ticks = ticks;
        this.result = result;
    }

    /** {"ticks": 600, "result": {"item": "superbwarfare:container", "entity": "paxnaval:patrol_boat"}} */
    public static ShipRecipe fromJson(JsonObject o) {
        JsonObject r = o.getAsJsonObject("result");
        String item = r.get("item").getAsString(), ship = r.get("entity").getAsString();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(item)));
        CompoundTag t = new CompoundTag();
        t.putString("id", item);
        t.putString("EntityType", ship);
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(t));
        return new ShipRecipe(ship, o.get("ticks").getAsInt(), stack);
    }

    @Override public boolean matches(RecipeInput input, Level level) { return true; }
    @Override public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return TYPE; }
}
