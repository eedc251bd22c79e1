package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/**
 * Entretien des véhicules : chaque véhicule suivi est rattaché à une nation
 * avec son prix d'achat, dont un pourcentage horaire donne la maintenance.
 * Véhicules de catégorie "Civil" et ceux de la liste configurable : gratuits.
 */
public final class FleetUpkeep {

    private FleetUpkeep() {}

    /** Véhicule suivi : nation, type d'entité (id registre), prix d'achat base. */
    public record Tracked(UUID nation, String entity, long price) {}

    /** Entité attendue au prochain spawn, consommée au premier spawn du bon type. */
    private record Expected(UUID nation, String entity, long price) {}
    /**
     * A single shared slot: each expect() overwrites the previous expectation, and only one spawn
     * can be matched at a time.
     */
    private static Expected expected;

    public static void register(IEventBus bus) {
        bus.addListener(FleetUpkeep::onJoin);
        bus.addListener(FleetUpkeep::onLeave);
        bus.addListener(FleetUpkeep::onMount);
    }

    /** Gratuit : catégorie Civil, ou liste config. */
    public static boolean free(String entity, String category) {
        if (category != null && category.toLowerCase(Locale.ROOT).contains("civil")) {
            return true;
        }
        return Config.strings(Config.UPKEEP_FREE_VEHICLES).contains(entity);
    }

    /** Pax/heure pour un véhicule de ce prix d'achat. */
    public static double perHour(long price) {
        // Example: a price of 2000 at 5 % gives 100.0 pax per hour.
        return price * Config.get(Config.UPKEEP_VEHICLE_PCT) / 100.0;
    }

    /** Pose l'attente du prochain spawn (un null, une gratuité ou un prix nul l'annule). */
    public static void expect(Nation n, String entity, long price, String category) {
        // A null value here means the next spawn is not tracked at all.
        expected = n == null || free(entity, category) || price <= 0 ? null
                : new Expected(n.id, entity, price);
    }

    /** Variante à partir de l'identifiant de la nation. */
    public static void expect(UUID nation, String entity, long price, String category) {
        expected = nation == null || free(entity, category) || price <= 0 ? null
                : new Expected(nation, entity, price);
    }

    /** Annule l'attente en cours, pour qu'un spawn ultérieur ne soit pas
     *  compté contre un prix périmé. */
    public static void clearExpected() {
        expected = null;
    }

    private static String id(Entity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        Expected x = expected;
        // Entities reloaded from disk are already tracked, so they must not use up the
        // expectation.
        if (x == null || e.getLevel().isClientSide() || e.loadedFromDisk()) {
            return;
        }
        // A spawn of another type leaves the expectation in place for the right entity.
        if (!id(e.getEntity()).equals(x.entity())) {
            return;
        }
        // The expectation is cleared before recording, so it applies to one entity only.
        expected = null;
        NationData d = NationData.get(e.getLevel().getServer());
        d.vehicles.put(e.getEntity().getUUID(),
                new Tracked(x.nation(), x.entity(), x.price()));
        d.setDirty();
    }

    private static void onLeave(EntityLeaveLevelEvent e) {
        if (e.getLevel().isClientSide()) {
            return;
        }
        Entity.RemovalReason r = e.getEntity().getRemovalReason();
        // Only removals that destroy the entity stop tracking. Chunk unloads and dimension changes
        // keep the record.
        if (r == null || !r.shouldDestroy()) {
            return; // déchargement de bloc, changement de dimension
        }
        NationData d = NationData.get(e.getLevel().getServer());
        if (d.vehicles.remove(e.getEntity().getUUID()) != null) {
            d.setDirty();
        }
    }

    /** Véhicule non suivi : enregistré au premier montage par un joueur, au
     *  prix du barème configuré. */
    private static void onMount(EntityMountEvent e) {
        if (!e.isMounting() || e.getLevel().isClientSide()) {
            return;
        }
        if (!(e.getEntityMounting() instanceof ServerPlayer sp)
                || e.getEntityBeingMounted() == null) {
            return;
        }
        Entity v = e.getEntityBeingMounted();
        NationData d = NationData.get(sp.getServer());
        if (d.vehicles.containsKey(v.getUUID())) {
            return;
        }
        String id = id(v);
        // The category is unknown here, so only the configured free list exempts the vehicle.
        if (free(id, null)) {
            return;
        }
        Long base = VehiclePrices.table(Config.strings(Config.VEHICLE_PRICES)).get(id);
        if (base == null || base <= 0) {
            return; // type inconnu du barème : mieux vaut rien que deviner
        }
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) {
            return;
        }
        // Price is the scale price times the multiplier, rounded: 1000 × 1.5 gives 1500.
        d.vehicles.put(v.getUUID(), new Tracked(n.id, id,
                Math.round(base * Config.get(Config.VEHICLE_PRICE_MULT))));
        d.setDirty();
    }

    /** {nombre, dû horaire} pour une nation. */
    public static double[] of(NationData d, Nation n) {
        // The count is returned as a double in slot 0, next to the hourly total in slot 1.
        int c = 0;
        double h = 0;
        for (Tracked t : d.vehicles.values()) {
            if (!t.nation().equals(n.id)) {
                continue;
            }
            c++;
            h += perHour(t.price());
        }
        return new double[] { c, h };
    }

    public static ListTag save(Map<UUID, Tracked> m) {
        ListTag l = new ListTag();
        m.forEach((u, t) -> {
            CompoundTag c = new CompoundTag();
            // These keys must match the ones read in load().
            c.putUUID("id", u);
            c.putUUID("nation", t.nation());
            c.putString("entity", t.entity());
            c.putLong("price", t.price());
            l.add(c);
        });
        return l;
    }

    public static void load(CompoundTag tag, Map<UUID, Tracked> into) {
        // Type 10 is the compound tag type; entries of other types are not read.
        ListTag l = tag.getList("vehicles", 10);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompound(i);
            into.put(c.getUUID("id"),
                    new Tracked(c.getUUID("nation"), c.getString("entity"), c.getLong("price")));
        }
    }
}
