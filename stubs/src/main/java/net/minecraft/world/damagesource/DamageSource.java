// Stand-in for Minecraft (not served): where a hit comes from: its type, the entities and the position.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.Set;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity, directEntity;
    private final Vec3 damageSourcePosition;
    /** The tags the type is in (tags are not loaded from data here). */
    private final Set<TagKey<DamageType>> tags;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 pos) {
        this(type, directEntity, causingEntity, pos, Set.of());
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 pos, Set<TagKey<DamageType>> tags) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = pos;
        this.tags = tags;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Vec3 getSourcePosition() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null; }
    public DamageType type() { return type.value(); }
    /**
     * Answers from the constructor's set, so a source made without one is in no tag; Minecraft
     * instead asks the damage type's holder.
     */
    public boolean is(TagKey<DamageType> tag) { return tags.contains(tag); }
    public boolean is(net.minecraft.resources.ResourceKey<DamageType> key) { return type.is(key); }
}
