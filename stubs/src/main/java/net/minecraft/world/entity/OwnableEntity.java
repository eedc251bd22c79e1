// Stand-in for Minecraft (not served): an entity that a player owns (pets, turrets...).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        // Only players on a server level are found; Minecraft asks any level.
        return id != null && this instanceof Entity e && e.level() instanceof ServerLevel s ? s.getServer().getPlayerList().getPlayer(id) : null;
    }
}
