// Stand-in for Petrochem (not served): what it registers that the program names: the diesel and kerosene fluids, and their buckets.
package petrochem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

public final class PetrochemContent {
    public static final Fluid DIESEL = Registry.register(BuiltInRegistries.FLUID, "petrochem:diesel", new Fluid("diesel") { });
    public static final Fluid KEROSENE = Registry.register(BuiltInRegistries.FLUID, "petrochem:kerosene", new Fluid("kerosene") { });
    public static final Item DIESEL_BUCKET = Registry.register(BuiltInRegistries.ITEM, "petrochem:diesel_bucket",
            new BucketItem(DIESEL, new Item.Properties().stacksTo(1)));
    public static final Item KEROSENE_BUCKET = Registry.register(BuiltInRegistries.ITEM, "petrochem:kerosene_bucket",
            new BucketItem(KEROSENE, new Item.Properties().stacksTo(1)));

    private PetrochemContent() {}
}
