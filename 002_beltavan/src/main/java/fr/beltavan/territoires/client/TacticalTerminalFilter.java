package fr.beltavan.territoires.client;

import com.atsuishio.superbwarfare.client.ClientSyncedEntityHandler;

import fr.beltavan.territoires.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Filtre optionnel des listes du terminal tactique de Superb Warfare. Quand l'option
 * {@link Config#TERMINAL_AIR_ONLY} est cochée, ne restent que :
 * <ul>
 *   <li>les <b>alliés montés</b>, ou tous les alliés si
 *       {@link Config#TERMINAL_ALLIES_ON_FOOT} est coché ;</li>
 *   <li>les <b>ennemis en vol</b> (≥ 4 blocs du sol) ou ayant <b>tiré</b> récemment
 *       ({@link #SHOOTERS}).</li>
 * </ul>
 */
public final class TacticalTerminalFilter {
    private TacticalTerminalFilter() {}

    /** Tireurs récents : id d'entité → expiration ({@code currentTimeMillis}). */
    private static final Map<Integer, Long> SHOOTERS = new ConcurrentHashMap<>();

    /** Une entité vient de tirer : la garder affichée {@code ticks} ticks. */
    public static void shot(int id, int ticks) {
        // Past 512 entries the whole map is cleared rather than trimmed, so every pending shooter
        // is forgotten at once.
        if (SHOOTERS.size() > 512) SHOOTERS.clear();
        // 50 ms per tick at 20 ticks per second, e.g. 100 ticks keeps the entity for 5000 ms; the
        // long literal keeps the product from overflowing int.
        SHOOTERS.put(id, System.currentTimeMillis() + ticks * 50L);
    }

    static boolean recentShooter(Entity e) {
        if (SHOOTERS.isEmpty()) return false;
        long now = System.currentTimeMillis();
        // Expired entries are purged on every lookup, so the map only shrinks when it is queried.
        SHOOTERS.values().removeIf(t -> t < now);
        // Un tir du véhicule racine compte aussi.
        return SHOOTERS.containsKey(e.getId()) || SHOOTERS.containsKey(e.getRootVehicle().getId());
    }

    /** Filtre actif si l'option est cochée. */
    public static boolean on() {
        return Config.get(Config.TERMINAL_AIR_ONLY);
    }

    /** Véhicule, ou être vivant monté dans un véhicule. */
    static boolean vehicle(Entity e) {
        // Any non-living entity counts as a vehicle itself.
        if (!(e instanceof LivingEntity)) return true;
        Entity v = e.getRootVehicle();
        // A living entity counts only when its root mount is a different, non-living entity;
        // riding a living mount does not count.
        return v != e && !(v instanceof LivingEntity);
    }

    /** En vol : racine non vivante à au moins 4 blocs du sol. */
    static boolean flying(Level level, Entity e) {
        Entity v = e.getRootVehicle();
        if (v instanceof LivingEntity) return false; // piéton → jamais « volant »
        // Entité synchronisée par Superb Warfare : hauteur au-dessus du sol fournie.
        ClientSyncedEntityHandler.ClientSyncedEntity synced = ClientSyncedEntityHandler.getSyncedEntry(level, v.getId());
        // Synced height is used as is, without the ground or water checks below.
        if (synced != null) return synced.getHeightAboveGround() >= 4.0;
        // Sinon : posé ou dans l'eau = pas en vol ; hauteur mesurée sur MOTION_BLOCKING,
        // seulement si le chunk est chargé côté client.
        if (v.onGround() || v.isInWater()) return false;
        // Without the chunk the heightmap cannot be read, so the entity is treated as grounded.
        if (!level.hasChunkAt(v.blockPosition())) return false;
        return v.getY() - level.getHeight(Heightmap.Types.MOTION_BLOCKING, v.getBlockX(), v.getBlockZ()) >= 4.0;
    }

    /** Alliés : seulement les montés, sauf si {@link Config#TERMINAL_ALLIES_ON_FOOT} est coché. */
    public static List<Entity> friendly(Level level, List<Entity> in) {
        // Null input, or no filtering needed, returns the same list instance rather than a copy.
        if (!on() || in == null || Config.get(Config.TERMINAL_ALLIES_ON_FOOT)) return in;
        List<Entity> out = new ArrayList<>(in.size());
        for (Entity e : in) if (e != null && vehicle(e)) out.add(e);
        return out;
    }

    /** Ennemis : en vol ou tireur récent. */
    public static List<Entity> enemies(Level level, List<Entity> in) {
        if (!on() || in == null) return in;
        List<Entity> out = new ArrayList<>(in.size());
        // Null entries are always dropped from the filtered list.
        for (Entity e : in) if (e != null && (flying(level, e) || recentShooter(e))) out.add(e);
        return out;
    }

    /** Joueurs : alliés montés (ou tous avec {@link Config#TERMINAL_ALLIES_ON_FOOT}) ;
     *  ennemis tireurs récents, ou montés et en vol. */
    public static List<ClientSyncedEntityHandler.ClientSyncedPlayer> players(Level level, List<ClientSyncedEntityHandler.ClientSyncedPlayer> in) {
        if (!on() || in == null) return in;
        List<ClientSyncedEntityHandler.ClientSyncedPlayer> out = new ArrayList<>(in.size());
        for (ClientSyncedEntityHandler.ClientSyncedPlayer p : in) {
            // Any relation other than "friendly" in any letter case is handled as an enemy.
            boolean ally = "friendly".equalsIgnoreCase(p.getRelation());
            if (ally) {
                if (p.getOnVehicle() || Config.get(Config.TERMINAL_ALLIES_ON_FOOT)) out.add(p);
                continue;
            }
            if (SHOOTERS.containsKey(p.getEntityId())) { out.add(p); continue; }
            if (!p.getOnVehicle()) continue; // ennemi à pied, pas tireur récent
            // An enemy whose entity is not loaded client-side is dropped.
            Entity e = level.getEntity(p.getEntityId());
            if (e != null && (flying(level, e) || recentShooter(e))) out.add(p);
        }
        return out;
    }
}
