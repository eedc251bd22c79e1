// Stand-in for Minecraft (not served): the vanilla data components, registered as minecraft:<name>.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}

    private static final java.util.Map<String, DataComponentType<?>> MADE = new java.util.LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");

    /** Registered once all are made: registering loads the registries, whose loading makes the items, which read these. */
    static { MADE.forEach((name, type) -> Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, type)); }

    /**
     * Builds each type without codecs and only records it, so the static block can register all of
     * them later; Minecraft registers each component type in this method as soon as it is built.
     */
    private static <T> DataComponentType<T> register(String name) {
        DataComponentType<T> type = DataComponentType.<T>builder().build();
        MADE.put(name, type);
        return type;
    }
}
