// Stand-in for Superb Warfare (not served): an owned turret that aims by itself at what is hostile to its owner.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.UUID;
import com.atsuishio.superbwarfare.entity.vehicle.ai.TowerAI;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AutoAimableEntity extends VehicleEntity implements OwnableEntity {
    public static final double RANGE = 32;

    private UUID ownerUUID;
    private boolean active;
    private Entity target;

    protected AutoAimableEntity(EntityType<?> type, Level level) { super(type, level); }

    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { ownerUUID = id; }

    @Override public LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id == null ? null : level().getPlayerByUUID(id);
    }

    public boolean isActive() { return active; }
    public Entity getTarget() { return target; }

    /** The owner switches the turret on and off; sneaking, as a vehicle (the crowbar). */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) return super.interact(player, hand);
        if (getOwner() != player) return InteractionResult.PASS;
        active = !active;
        return InteractionResult.SUCCESS;
    }

    /** The owner packs the turret up with a crowbar. */
    @Override
    public InteractionResult onCrowbarInteract(ItemStack stack, Player player, InteractionHand hand) {
        if (!player.getUUID().equals(getOwnerUUID())) return InteractionResult.PASS;
        return super.onCrowbarInteract(stack, player, hand);
    }

    @Override
    public void tick() {
        super.tick();
        baseTick();
    }

    public void baseTick() {
        if (active && getOwner() != null) autoAim();
    }

    /** Turns to the nearest entity hostile to the owner, in range. */
    public void autoAim() {
        LivingEntity owner = getOwner();
        target = null;
        double best = RANGE * RANGE;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(RANGE))) {
            if (e == owner || !TowerAI.TeamResolver.isHostile(this, e) || distanceToSqr(e) > best) continue;
            best = distanceToSqr(e);
            target = e;
        }
        if (target != null) setYRot((float) Math.toDegrees(Math.atan2(-(target.getX() - getX()), target.getZ() - getZ())));
    }

    /** An air burst: destroys the hostile projectiles close to it. */
    public void causeAirExplode() {
        LivingEntity owner = getOwner();
        if (owner == null) return;
        for (Entity e : level().getEntitiesOfClass(Entity.class, getBoundingBox().inflate(4))) {
            if (TowerAI.TeamResolver.isHostileProjectile(this, e)) e.discard();
        }
    }
}
