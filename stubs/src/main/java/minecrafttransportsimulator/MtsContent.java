// Stand-in for Immersive Vehicles (not served): the items of the installed packs (mts:<pack>.<system><sub>): the Belroft
// Motors pack's saloon car in its blue paint, and its wheel.
package minecrafttransportsimulator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class MtsContent {
    public static final Item BERLINE_MODELE_BLEU = item("belroftmotors.berline_modele_bleu", 1);
    public static final Item ROUE_BERLINE = item("belroftmotors.roue_berline", 64);

    private static Item item(String name, int stack) {
        return Registry.register(BuiltInRegistries.ITEM, "mts:" + name, new Item(new Item.Properties().stacksTo(stack)));
    }

    private MtsContent() {}
}
