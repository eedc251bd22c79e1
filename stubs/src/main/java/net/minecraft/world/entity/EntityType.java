// Stand-in for Minecraft (not served): a kind of entity: how to make one, its size, its id.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import java.util.Optional;
import java.util.function.Function;

public class EntityType<T extends Entity> {

    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f));
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = register("cow", Builder.of(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> IRON_GOLEM = register("iron_golem", Builder.of(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).sized(1.4f, 2.7f));
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> HORSE = register("horse", Builder.of(net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE).sized(1.4f, 1.6f));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", Builder.of(Display.BlockDisplay::new, MobCategory.MISC).sized(0f, 0f));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).noSave().sized(0f, 0f));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).noSave().sized(0.6f, 1.8f).eyeHeight(1.62f));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = register("tnt", Builder.<net.minecraft.world.entity.item.PrimedTnt>of(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).sized(0.98f, 0.98f));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("zombie", Builder.of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", Builder.of(Display.TextDisplay::new, MobCategory.MISC).sized(0f, 0f));

    private final Holder.Reference<EntityType<?>> builtInRegistryHolder = BuiltInRegistries.ENTITY_TYPE.createIntrusiveHolder(this);
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, EntityDimensions dimensions) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> b) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, b.build(name));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return builtInRegistryHolder; }

    /**
     * Feature flags are not checked here; the game returns null for a type that the level's
     * enabled features exclude.
     */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An unknown id gives an empty result with no log here, where the game logs a warning.
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> { e.load(tag); return e; });
    }

    /** Reads an entity and its passengers from the tag; the function places each and may refuse it (null). */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> place) {
        // A load that throws is passed on here; the game catches the exception, logs it and skips
        // that entity.
        return create(tag, level).map(place).map(e -> {
            ListTag l = tag.getList("Passengers", Tag.TAG_COMPOUND);
            for (int i = 0; i < l.size(); i++) {
                Entity p = loadEntityRecursive(l.getCompound(i), level, place);
                if (p != null) p.startRiding(e, true);
            }
            return e;
        }).orElse(null);
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return serialize; }
    public String getDescriptionId() { return "entity." + String.valueOf(getKey(this)).replace(':', '.'); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>(null, category); }

        public Builder<T> sized(float w, float h) { dimensions = EntityDimensions.scalable(w, h); return this; }
        public Builder<T> eyeHeight(float e) { dimensions = dimensions.withEyeHeight(e); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        /**
         * The id is unused here; the game's build uses it to look up the data-fixer type when the
         * type is saved.
         */
        public EntityType<T> build(String id) { return new EntityType<>(factory, category, serialize, dimensions); }
    }
}
