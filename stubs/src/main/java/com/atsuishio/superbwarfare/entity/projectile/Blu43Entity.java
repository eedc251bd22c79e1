// Stand-in for Superb Warfare (not served): an anti-personnel mine, set off by what steps on it, unless it is an ally of who laid it.
package com.atsuishio.superbwarfare.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Blu43Entity extends Entity {
    private UUID ownerUUID;

    public Blu43Entity(EntityType<?> type, Level level) { super(type, level); }

    public void setOwnerUUID(UUID id) { ownerUUID = id; }

    public LivingEntity getOwner() { return ownerUUID == null ? null : level().getPlayerByUUID(ownerUUID); }

    @Override
    public void tick() {
        super.tick();
        LivingEntity owner = getOwner();
        if (owner == null || isRemoved()) return;
        // Setting the mine off only removes it in this stub, whereas Superb Warfare's BLU-43
        // explodes where it lies.
        if (!level().getEntitiesOfClass(Entity.class, getBoundingBox().inflate(0.2), e -> e != this && tick$lambda$2(owner, e)).isEmpty()) discard();
    }

    public void touchEntity(Entity e) {
        LivingEntity owner = getOwner();
        if (owner != null && e != this && touchEntity$lambda$3(owner, e)) discard();
    }

    private static boolean tick$lambda$2(LivingEntity owner, Entity e) { return e != owner && !owner.isAlliedTo(e); }

    private static boolean touchEntity$lambda$3(LivingEntity owner, Entity e) { return e != owner && !owner.isAlliedTo(e); }
}
