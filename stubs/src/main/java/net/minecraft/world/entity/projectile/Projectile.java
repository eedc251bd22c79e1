// Stand-in for Minecraft (not served): a thrown or shot entity, with the entity that shot it and what it does when it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import java.util.UUID;

/**
 * After a reload, getOwner here can only find an online player by the saved UUID, where
 * Minecraft's looks up any entity in the server level.
 */
public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && level() instanceof ServerLevel s) cachedOwner = s.getServer().getPlayerList().getPlayer(ownerUUID);
        return cachedOwner;
    }

    /** It hits a block or an entity. */
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult e) onHitEntity(e);
        else if (hit instanceof BlockHitResult b) onHitBlock(b);
    }

    protected void onHitEntity(EntityHitResult hit) { }
    protected void onHitBlock(BlockHitResult hit) { }

    @Override protected void addAdditionalSaveData(CompoundTag t) { if (ownerUUID != null) t.putUUID("Owner", ownerUUID); }
    @Override protected void readAdditionalSaveData(CompoundTag t) { if (t.hasUUID("Owner")) ownerUUID = t.getUUID("Owner"); }
}
