// Stand-in for NeoForge (not served): a capability of entities, with the providers mods registered.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EntityCapability<T, C> {
    final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new HashMap<>();

    private EntityCapability() { }

    /**
     * The name and class are ignored; each call makes a new capability.
     */
    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new EntityCapability<>();
    }

    /** The first non-null answer of the providers of the entity's type. */
    public T getCapability(Entity entity, C context) {
        for (ICapabilityProvider<Entity, C, T> p : providers.getOrDefault(entity.getType(), List.of())) {
            T t = p.getCapability(entity, context);
            if (t != null) return t;
        }
        return null;
    }
}
