// Stand-in for Minecraft (not served): something entities can be looked up in.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public interface EntityGetter {

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter);

    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }

    default Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDist, Predicate<Entity> filter) {
        Player best = null;
        double d = maxDist < 0 ? Double.MAX_VALUE : maxDist * maxDist;
        for (Player p : players()) {
            double e = p.distanceToSqr(x, y, z);
            if (e < d && (filter == null || filter.test(p))) { d = e; best = p; }
        }
        return best;
    }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        // A negative range is squared like any other in this stub, whereas Minecraft counts a
        // negative range as unlimited.
        for (Player p : players()) if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < range * range) return true;
        return false;
    }

    default Player getNearestPlayer(double x, double y, double z, double maxDist, boolean noCreative) {
        return getNearestPlayer(x, y, z, maxDist, e -> e instanceof Player p && !p.isSpectator() && !(noCreative && p.isCreative()));
    }

    /**
     * Skips the entity itself but not spectators in this stub; Minecraft keeps the entity and
     * skips spectators.
     */
    default Player getNearestPlayer(Entity e, double maxDist) { return getNearestPlayer(e.getX(), e.getY(), e.getZ(), maxDist, p -> p != e); }
}
