// Stand-in for Minecraft (not served): the game's registries. The vanilla constants (Blocks, Items...) register
// themselves when their class loads (Registry.register(BuiltInRegistries.ITEM, "stone", item)); the mods' entries
// come from their DeferredRegisters.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** The registry of the registries, by their key's id (minecraft:item...). */
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));

    public static final Registry<Block> BLOCK = registry(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = registry(Registries.ITEM, "air");
    public static final Registry<Fluid> FLUID = registry(Registries.FLUID, "empty");
    public static final Registry<SoundEvent> SOUND_EVENT = registry(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = registry(Registries.PARTICLE_TYPE, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registry(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<Potion> POTION = registry(Registries.POTION, null);
    public static final Registry<Attribute> ATTRIBUTE = registry(Registries.ATTRIBUTE, null);
    public static final Registry<MobEffect> MOB_EFFECT = registry(Registries.MOB_EFFECT, null);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE, "pig");
    public static final Registry<MenuType<?>> MENU = registry(Registries.MENU, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE, null);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key, String defaultId) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        REGISTRY.register((ResourceKey) ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), r);
        return r;
    }

    /** The vanilla constants: loading their classes registers them, blocks before the items that place them. */
    static {
        // Loads each listed class by name and skips any that the class loader cannot find, so
        // nothing is registered for it; Minecraft fills its built-in registries through its
        // bootstrap instead.
        for (String c : new String[]{"net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
                "net.minecraft.world.item.Items", "net.minecraft.sounds.SoundEvents", "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.level.block.entity.BlockEntityType",
                "net.minecraft.world.inventory.MenuType", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.core.component.DataComponents", "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.item.CreativeModeTabs"}) {
            try {
                Class.forName(c, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // that part of the game is not stood in for
            }
        }
    }
}
