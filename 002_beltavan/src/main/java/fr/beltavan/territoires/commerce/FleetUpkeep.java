package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.compat.SbwVehicles;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/**
 * Suivi des véhicules possédés par les nations, et de leur coût d'entretien
 * horaire (une part du prix de chaque véhicule suivi).
 */
public final class FleetUpkeep {

    /** Véhicule suivi : la nation qui paie, le type d'entité et le prix. */
    public record Tracked(UUID nation, String entity, long price) {}

    /**
     * Holds only static state and helpers; never instantiated.
     */
    private FleetUpkeep() {}

    /** Abonnements, et balayage périodique. */
    public static void register(net.neoforged.bus.api.IEventBus bus) {
        bus.addListener(FleetUpkeep::onJoin);
        bus.addListener(FleetUpkeep::onLeave);
        bus.addListener(FleetUpkeep::onMount);
        bus.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) -> {
            ticks++;
            // The counter starts at 0, so the first sweep runs at tick 100 and then every 6000
            // ticks (6100, 12100…), which is every five minutes at 20 ticks per second.
            if (ticks % 6000L == 100L) sweep(e.getServer());
        });
        // Arrêt du serveur : on oublie les positions mémorisées.
        bus.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> LAST_POS.clear());
    }

    /**
     * Never reset, not even on server stop, so a second start in the same process keeps the same
     * phase.
     */
    private static long ticks;

    /**
     * Kept in memory only: after a restart, position() returns null for a vehicle until it has
     * been seen again.
     */
    private static final java.util.Map<UUID, String> LAST_POS = new java.util.HashMap<>();

    /** Véhicule détruit : on l'ôte des suivis, il ne paie plus. */
    public static void wrecked(net.minecraft.world.entity.Entity v) {
        net.minecraft.server.MinecraftServer server = v.level().getServer();
        // A client-side level has no server and holds no tracking data.
        if (server == null) return;
        fr.beltavan.territoires.nation.NationData d =
            fr.beltavan.territoires.nation.NationData.get(server);
        // Marked dirty only when a tracked entry was actually removed.
        if (d.vehicles.remove(v.getUUID()) != null) d.setDirty();
        LAST_POS.remove(v.getUUID());
    }

    /** Balayage périodique : retire les épaves SBW des suivis et mémorise la
        position des véhicules présents dans les mondes chargés. */
    static void sweep(net.minecraft.server.MinecraftServer server) {
        fr.beltavan.territoires.nation.NationData d =
            fr.beltavan.territoires.nation.NationData.get(server);
        // Returning early skips the mod-list lookup when nothing is tracked.
        if (d.vehicles.isEmpty()) return;
        // Wrecks are detected only when the superbwarfare mod is loaded; otherwise every found
        // vehicle stays tracked.
        boolean sbw = net.neoforged.fml.ModList.get().isLoaded("superbwarfare");
        boolean dirty = false;
        java.util.Iterator<UUID> it = d.vehicles.keySet().iterator();
        while (it.hasNext()) {
            UUID u = it.next();
            var e = find(server, u);
            // A vehicle in an unloaded chunk is not found: it stays tracked and keeps its last
            // known position.
            if (e == null) continue;
            if (sbw && SbwVehicles.isWreck(e)) {
                // Removing through the iterator keeps the loop over the key set valid.
                it.remove();
                LAST_POS.remove(u);
                dirty = true;
                continue;
            }
            LAST_POS.put(u, where(e));
        }
        if (dirty) d.setDirty();
    }

    /** Position lisible d'une entité, dimension comprise hors Overworld. */
    static String where(net.minecraft.world.entity.Entity e) {
        String dim = e.level().dimension().location().getPath();
        // The int casts cut toward zero, so x = -3.7 gives -3. Only the dimension path is kept,
        // e.g. "12 64 -3 (the_nether)".
        return (int) e.getX() + " " + (int) e.getY() + " " + (int) e.getZ()
            + ("overworld".equals(dim) ? "" : " (" + dim + ")");
    }

    /** L'entité vivante d'un véhicule, cherchée dans les mondes chargés. */
    public static net.minecraft.world.entity.Entity find(net.minecraft.server.MinecraftServer server, UUID u) {
        // Returns the first level holding this UUID, or null when it is loaded nowhere.
        for (net.minecraft.server.level.ServerLevel l : server.getAllLevels()) {
            var e = l.getEntity(u);
            if (e != null) return e;
        }
        return null;
    }

    /** Véhicules suivis d'une nation, pour le panneau (triés par type, puis par UUID). */
    public static List<Map.Entry<UUID, Tracked>> list(NationData d, Nation n) {
        List<Map.Entry<UUID, Tracked>> out = new ArrayList<>();
        for (var en : d.vehicles.entrySet()) if (en.getValue().nation().equals(n.id)) out.add(en);
        // The UUID breaks ties between vehicles of the same type, so the panel order is stable.
        out.sort(java.util.Comparator.<Map.Entry<UUID, Tracked>, String>comparing(en -> en.getValue().entity())
            .thenComparing(en -> en.getKey()));
        return out;
    }

    /** Position actuelle d'un véhicule, sinon la dernière connue. */
    public static String position(MinecraftServer server, UUID u) {
        var live = find(server, u);
        // A live lookup also refreshes the remembered position.
        if (live != null) { String w = where(live); LAST_POS.put(u, w); return w; }
        return LAST_POS.get(u);        // jamais vu : null
    }

    /** Véhicule exempté de la tenue : catégorie civile ou exemption de la config. */
    public static boolean free(String entity, String category) {
        // Case-insensitive substring test, so any category containing "civil" is exempt.
        // Locale.ROOT keeps the lowercasing independent of the server locale.
        if (category != null && category.toLowerCase(java.util.Locale.ROOT).contains("civil")) return true;
        // Exact match against the configured entity ids.
        return Config.strings(Config.UPKEEP_FREE_VEHICLES).contains(entity);
    }

    /** Part horaire d'un véhicule au prix donné (sans arrondir). */
    public static double perHour(long price) {
        // Example: price 20000 at 2 % gives 400.0 per hour.
        return price * Config.get(Config.UPKEEP_VEHICLE_PCT) / 100.0;
    }

    /** Véhicule attendu à sa prochaine apparition dans le monde : la nation qui
        paiera, le type d'entité, le prix et l'heure de l'attente. */
    private static Expected expected;

    private record Expected(UUID nation, String entity, long price, long at) {}

    public static void expect(Nation n, String entity, long price, String category) {
        // A missing nation, an exempt vehicle or a price of 0 or less clears the slot instead of
        // leaving the old expectation in it.
        expected = (n == null || free(entity, category) || price <= 0) ? null
            : new Expected(n.id, entity, price, System.currentTimeMillis());
    }

    /** Variante par identifiant de nation. */
    public static void expect(UUID nation, String entity, long price, String category) {
        expected = (nation == null || free(entity, category) || price <= 0) ? null
            : new Expected(nation, entity, price, System.currentTimeMillis());
    }

    /** Annule l'attente en cours. */
    public static void clearExpected() { expected = null; }

    private static String id(Entity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        Expected x = expected;
        // Entities reloaded from disk are skipped, so chunk reloads never claim the slot.
        if (x == null || e.getLevel().isClientSide() || e.loadedFromDisk()) return;
        // Attente de plus de deux secondes : abandonnée.
        if (System.currentTimeMillis() - x.at() > 2000L) { expected = null; return; }
        // Joins of other types leave the slot in place, so the first matching spawn within two
        // seconds is tracked.
        if (!id(e.getEntity()).equals(x.entity())) return;   // une autre entité : on patiente
        expected = null;
        NationData d = NationData.get(e.getLevel().getServer());
        // Stores the price given to expect() as is; onMount applies the price multiplier, this
        // path does not.
        d.vehicles.put(e.getEntity().getUUID(), new Tracked(x.nation(), x.entity(), x.price()));
        d.setDirty();
    }

    private static void onLeave(EntityLeaveLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        net.minecraft.world.entity.Entity.RemovalReason reason = e.getEntity().getRemovalReason();
        // A null reason means the entity was not removed, so it is ignored.
        if (reason == null) return;
        NationData d = NationData.get(e.getLevel().getServer());
        UUID u = e.getEntity().getUUID();
        // Départ sans destruction (déchargement…) : le suivi reste, on
        // mémorise l'endroit où on l'a vu pour la dernière fois.
        if (!reason.shouldDestroy()) {
            // Only tracked vehicles get a remembered position.
            if (d.vehicles.containsKey(u)) LAST_POS.put(u, where(e.getEntity()));
            return;
        }
        // Détruit : plus suivi.
        if (d.vehicles.remove(u) != null) d.setDirty();
        LAST_POS.remove(u);
    }

    /** Premier conducteur d'un véhicule tarifé non suivi : le véhicule passe au
        compte de la nation marquée sur l'entité, sinon de celle du joueur. */
    private static void onMount(EntityMountEvent e) {
        if (!e.isMounting() || e.getLevel().isClientSide()) return;
        if (!(e.getEntityMounting() instanceof ServerPlayer sp)) return;
        Entity v = e.getEntityBeingMounted();
        if (v == null) return;
        NationData d = NationData.get(sp.getServer());
        if (d.vehicles.containsKey(v.getUUID())) return;          // déjà suivi
        // Skipped when the vehicle already carries someone, so only the first rider triggers
        // tracking.
        if (!v.getPassengers().isEmpty()) return;                 // pas au premier conducteur
        String id = id(v);
        if (free(id, null)) return;                               // exempté
        // The price table is built again from the config strings on every mount.
        Long base = VehiclePrices.table(Config.strings(Config.VEHICLE_PRICES)).get(id);
        if (base == null || base <= 0) return;                    // gratuit ou inconnu → pas tenu
        Nation n = d.ofPlayer(sp.getUUID());
        // La nation marquée sur l'entité, si elle existe, prime sur celle du conducteur.
        UUID tagged = v.getPersistentData().hasUUID("paxNation")
            ? v.getPersistentData().getUUID("paxNation") : null;
        // The tag is passed through resolve() before lookup. An id that resolves to no nation
        // leaves the rider's nation in place.
        if (tagged != null && d.byId(d.resolve(tagged)) != null) n = d.byId(d.resolve(tagged));
        if (n == null) return;
        // Example: base 1000 with a multiplier of 1.5 gives a tracked price of 1500.
        d.vehicles.put(v.getUUID(), new Tracked(n.id, id, Math.round(base * Config.get(Config.VEHICLE_PRICE_MULT))));
        d.setDirty();
    }

    /** {nombre, coût horaire} des véhicules suivis d'une nation. */
    public static double[] of(NationData d, Nation n) {
        int c = 0; double h = 0;
        for (Tracked t : d.vehicles.values()) {
            if (!t.nation().equals(n.id)) continue;
            c++; h += perHour(t.price());
        }
        // Index 0 holds the count, stored as a double; index 1 holds the unrounded hourly cost.
        return new double[] {c, h};
    }

    /** Sérialisation NBT des suivis. */
    public static net.minecraft.nbt.ListTag save(Map<UUID, Tracked> m) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        m.forEach((u, t) -> {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            // These keys must stay identical to the ones read by load().
            tag.putUUID("id", u);
            tag.putUUID("nation", t.nation());
            tag.putString("entity", t.entity());
            tag.putLong("price", t.price());
            list.add(tag);
        });
        return list;
    }

    public static void load(net.minecraft.nbt.CompoundTag tag, Map<UUID, Tracked> into) {
        // 10 is the NBT compound tag type. Entries are added to `into` without clearing it, and an
        // existing UUID is overwritten.
        net.minecraft.nbt.ListTag list = tag.getList("vehicles", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag t = list.getCompound(i);
            into.put(t.getUUID("id"), new Tracked(t.getUUID("nation"), t.getString("entity"), t.getLong("price")));
        }
    }
}
