package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tirs à longue portée : les projectiles des mods configurés continuent d’avancer
 * hors des chunks actifs tant que leur trajectoire reste dans des chunks chargés.
 * À l’impact, la zone autour de l’entité touchée est activée quelques secondes
 * par un ticket de chunk.
 */
public final class LongShots {
    /**
     * Holds only static state and event handlers; never instantiated.
     */
    private LongShots() {}

    /** Projectile suivi → {ticks avancés par le suivi, dernier tickCount}. */
    private static final Map<Entity, int[]> SUIVIS = new IdentityHashMap<>();
    /** Nombre maximal de zones d’impact actives en même temps. */
    private static final int MAX_ZONES = 32;
    /** Chunks de zone d’impact activés → expiration (ticks). */
    private static final Map<Long, Long> ZONES = new HashMap<>();
    /**
     * Server tick counter, incremented once per post-tick; zone expirations are compared against
     * it.
     */
    private static long ticks;
    /** Ticket des zones d’impact, créé à la première utilisation. */
    private static TicketType<ChunkPos> impact;

    /**
     * All handlers run on the game bus; tracked projectiles are dropped when the server stops.
     */
    public static void register(IEventBus bus) {
        bus.addListener(LongShots::onJoin);
        bus.addListener(LongShots::onTick);
        bus.addListener(LongShots::onImpact);
        bus.addListener((ServerStoppedEvent e) -> SUIVIS.clear());
    }

    private static TicketType<ChunkPos> ticket() {
        if (impact == null) {
            // The timeout is read from the config only when the ticket type is first created;
            // later changes to the impact duration don't affect it. It is at least 20 ticks even
            // when the setting is 0.
            impact = TicketType.create("paxterritoires_impact", Comparator.comparingLong(ChunkPos::toLong),
                Math.max(1, Config.get(Config.LONG_SHOT_IMPACT_SECONDS)) * 20);
        }
        return impact;
    }

    /**
     * Only projectiles whose entity type namespace is listed in the configured mods are tracked.
     */
    static boolean suivi(Entity e) {
        if (!(e instanceof Projectile)) return false;
        String ns = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace();
        return Config.strings(Config.LONG_SHOT_MODS).contains(ns);
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide() || !Config.get(Config.LONG_SHOTS)) return;
        if (!suivi(e.getEntity())) return;
        // Capped at 4096 tracked projectiles; any beyond that are never advanced. The array starts
        // as {0 forced ticks, current tickCount}.
        if (SUIVIS.size() < 4096) SUIVIS.put(e.getEntity(), new int[]{0, e.getEntity().tickCount});
    }

    private static void onTick(ServerTickEvent.Post e) {
        ticks++;
        if (ticks % 20 == 0) {
            // Expired zones are purged once per second. The entries only count toward MAX_ZONES;
            // the tickets expire on their own timeout.
            ZONES.values().removeIf(t -> t <= ticks);
        }
        if (SUIVIS.isEmpty()) return;
        int max = Config.get(Config.LONG_SHOT_TICKS);
        // Copie : faire avancer un projectile peut en faire apparaître d'autres.
        for (Map.Entry<Entity, int[]> en : new ArrayList<>(SUIVIS.entrySet())) {
            Entity p = en.getKey();
            int[] st = en.getValue();
            // Only a projectile advanced at least once by this class (st[0] > 0) and discarded
            // triggers an impact zone.
            if (p.isRemoved() || !(p.level() instanceof ServerLevel l)) {
                // Projectile retiré après avoir été avancé par le suivi : sa zone
                // d'impact est activée.
                if (st[0] > 0 && p.getRemovalReason() == Entity.RemovalReason.DISCARDED
                    && p.level() instanceof ServerLevel sl) impact(sl, p);
                SUIVIS.remove(p);
                continue;
            }
            BlockPos pos = p.blockPosition();
            // If the level ticked the projectile itself this tick, its tickCount has moved. Record
            // it and skip so it is not advanced twice.
            if (l.isPositionEntityTicking(pos) || p.tickCount != st[1]) {
                st[1] = p.tickCount;
                continue;
            }
            Vec3 v = p.getDeltaMovement();
            // Tracking stops below 0.1 blocks per tick, after max forced ticks, or when the next
            // move would leave loaded chunks. st[0] only increments once the speed check passes.
            if (v.lengthSqr() < 0.01 || ++st[0] > max || !trajetCharge(l, p.position(), v)) {
                SUIVIS.remove(p);
                continue;
            }
            // Le projectile n'a pas été tické ce tour-ci : on le fait avancer nous-mêmes.
            l.guardEntityTick(l::tickNonPassenger, p);
            st[1] = p.tickCount;
            if (p.isRemoved()) {
                SUIVIS.remove(p);
                impact(l, p);
            }
        }
    }

    private static void onImpact(ProjectileImpactEvent e) {
        if (e.getProjectile().level().isClientSide() || !Config.get(Config.LONG_SHOTS)) return;
        if (!suivi(e.getProjectile())) return;
        if (!(e.getRayTraceResult() instanceof EntityHitResult hit)
            || !(e.getProjectile().level() instanceof ServerLevel l)) return;
        BlockPos cible = hit.getEntity().blockPosition();
        if (!l.isPositionEntityTicking(cible)) activer(l, cible);
    }

    private static void impact(ServerLevel l, Entity p) {
        // Uses the first living non-projectile entity found within 12 blocks of the bounding box,
        // not necessarily the nearest.
        List<Entity> proches = l.getEntities(p, p.getBoundingBox().inflate(12.0), x -> !(x instanceof Projectile) && x.isAlive());
        if (!proches.isEmpty()) activer(l, proches.get(0).blockPosition());
    }

    /** Vérifie, par pas d'environ 8 blocs, que les chunks du prochain déplacement sont chargés. */
    private static boolean trajetCharge(ServerLevel l, Vec3 from, Vec3 v) {
        // For example, a speed of 20 gives ceil(2.5) = 3 steps, checking 0, 1/3, 2/3 and all of v.
        // Any speed up to 8 checks both ends.
        int steps = Math.max(1, (int) Math.ceil(v.length() / 8.0));
        for (int i = 0; i <= steps; i++) {
            Vec3 q = from.add(v.scale((double) i / steps));
            // Flooring before the shift keeps negative coordinates right: x = -0.5 gives block -1,
            // which is in chunk -1.
            if (!l.hasChunk(Mth.floor(q.x) >> 4, Mth.floor(q.z) >> 4)) return false;
        }
        return true;
    }

    private static void activer(ServerLevel l, BlockPos pos) {
        int sec = Config.get(Config.LONG_SHOT_IMPACT_SECONDS);
        if (sec <= 0 || !l.hasChunkAt(pos)) return;    // 0 = désactivé
        ChunkPos c = new ChunkPos(pos);
        // An already active chunk may always be refreshed. A new chunk is refused once 32 are
        // active.
        if (!ZONES.containsKey(c.toLong()) && ZONES.size() >= MAX_ZONES) return;
        l.getChunkSource().addRegionTicket(ticket(), c, 2, c);
        // Expiry is in server ticks: 5 s gives ticks + 100.
        ZONES.put(c.toLong(), ticks + sec * 20L);
    }
}
