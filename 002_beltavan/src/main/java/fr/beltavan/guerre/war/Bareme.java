package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.commerce.VehiclePrices;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.event.VehicleAccess;
import fr.beltavan.territoires.event.WarRules;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Tr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Points de guerre accumulés par une nation contre une autre, répartis par
 * catégorie : kills, véhicules détruits, captures/libérations d'États et
 * occupation tenue. Les valeurs viennent de la config.
 */
public final class Bareme {
    // Catégories des points (indices du tableau par couple de nations).
    public static final int KILLS = 0, VEHICULES = 1, CAPTURES = 2, OCCUPATION = 3;

    /** Anti-spam : (tueur>victime) → dernier kill compté (epoch ms). En mémoire, remis à zéro au redémarrage. */
    private static final Map<String, Long> DERNIER_KILL = new HashMap<>();
    /** Véhicules déjà comptés (une seule fois par entité). */
    private static final Set<Entity> COMPTES =
            Collections.newSetFromMap(new WeakHashMap<>());

    private Bareme() {}

    public static void register(IEventBus bus) {
        bus.addListener(Bareme::onDeath);
    }

    /**
     * Clears only in-memory state. The kill cooldowns and counted vehicles are not persisted.
     */
    static void vider() {
        DERNIER_KILL.clear();
        COMPTES.clear();
    }

    // --- Crédit -------------------------------------------------------------

    /** Crédite des points à {@code de} contre {@code contre} et avertit l'auteur si connu. */
    public static void ajouter(Nation de, Nation contre, int cat, double pts, ServerPlayer auteur, String pourquoi) {
        // Zero or negative points are ignored, and nothing happens before the server is set.
        if (pts <= 0 || GuerreService.server == null) return;
        GuerreData g = GuerreService.data();
        // The array holds four zeros, one per category. cat must be 0 to 3, and adding a category
        // means enlarging every new double[4].
        g.points.computeIfAbsent(GuerreData.cle(de.id, contre.id), k -> new double[4])[cat] += pts;
        g.setDirty();
        if (auteur != null)
            auteur.displayClientMessage(Tr.c(Tr.f("+%s points de guerre : %s", fmt(pts), pourquoi)), true);
    }

    static String fmt(double v) {
        // Whole values print without decimals, others with one decimal and a '.' separator. For
        // example, 3.0 gives "3" and 1.75 gives "1.8".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Total des points accumulés par {@code de} contre {@code contre}. */
    public static double total(Nation de, Nation contre) {
        double[] p = GuerreService.data().points.get(GuerreData.cle(de.id, contre.id));
        if (p == null) return 0;
        double t = 0;
        for (double x : p) t += x;
        return t;
    }

    public static double[] detail(Nation de, Nation contre) {
        double[] p = GuerreService.data().points.get(GuerreData.cle(de.id, contre.id));
        // A copy, so callers cannot change stored points.
        return p == null ? new double[4] : p.clone();
    }

    /** Solde entier pour les ordres de paix : positif = {@code moi} mène. */
    public static int solde(Nation moi, Nation ennemi) {
        // floor rounds toward negative infinity, so the balance is not symmetric. 12.5 − 3 gives
        // 9, while 3 − 12.5 gives −10.
        return (int) Math.floor(total(moi, ennemi) - total(ennemi, moi));
    }

    /**
     * A missing nation or the same nation on both sides never counts as war.
     */
    static boolean enGuerre(NationData d, Nation a, Nation b) {
        return a != null && b != null && !a.id.equals(b.id)
                && d.diplomacy().atWar(a.id, b.id, System.currentTimeMillis());
    }

    // --- Kills --------------------------------------------------------------

    /** Mort d'un joueur : crédite la nation du tueur si les deux nations sont en guerre. */
    private static void onDeath(LivingDeathEvent e) {
        if (GuerreService.server == null) return;
        if (!(e.getEntity() instanceof ServerPlayer victime)) return;
        UUID tueurId = WarRules.culprit(e.getSource().getEntity());
        if (tueurId == null || tueurId.equals(victime.getUUID())) return;
        NationData d = NationData.get(GuerreService.server);
        Nation nt = Mercenaires.combattant(d, tueurId);
        Nation nv = Mercenaires.combattant(d, victime.getUUID());
        if (!enGuerre(d, nt, nv)) return;
        // This returns before Conflits.mort, so a death during a ceasefire is not recorded at all.
        if (CessezLeFeu.actif(nt.id, nv.id)) return; // combats suspendus : pas de kill qui compte
        // Recorded before the cooldown check, so every death in war is logged even when no points
        // follow.
        Conflits.mort(nv, nt, nv.atLeast(victime.getUUID(), Rank.MINISTRE));
        // Même couple tueur>victime : récompensé au plus une fois toutes les X min.
        long now = System.currentTimeMillis();
        String k = tueurId + ">" + victime.getUUID();
        Long last = DERNIER_KILL.get(k);
        // The cooldown is per killer>victim pair. For example, 10 minutes means 600,000 ms between
        // credited kills.
        if (last != null && now - last < GConfig.get(GConfig.KILL_RECHARGE_MIN) * 60_000L) return;
        DERNIER_KILL.put(k, now);
        // Past 10,000 entries the whole map is wiped to bound memory, which also resets every
        // cooldown.
        if (DERNIER_KILL.size() > 10000) DERNIER_KILL.clear();
        double pts = GConfig.get(GConfig.POINTS_KILL);
        if (nv.atLeast(victime.getUUID(), Rank.MINISTRE))
            pts += GConfig.get(GConfig.POINTS_KILL_DIRIGEANT);
        // The killer may be offline. Points are still credited, just without a message.
        ServerPlayer tueur = GuerreService.server.getPlayerList().getPlayer(tueurId);
        ajouter(nt, nv, KILLS, pts, tueur, Tr.f("%s éliminé", victime.getGameProfile().getName()));
    }

    // --- Véhicules ----------------------------------------------------------

    /** Points accordés pour un véhicule de cette espèce : prix ÷ diviseur, arrondi, borné entre 1 et le maximum configuré. */
    public static double pointsVehicule(Entity v) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString();
        long prix = VehiclePrices.price(id, "");
        // For example, a price of 25,000 with a divisor of 1,000 gives 25 points, then clamped to
        // 1 up to the maximum. The divisor is raised to at least 1 so it never divides by zero.
        double p = Math.round(prix / (double) Math.max(1, GConfig.get(GConfig.POINTS_VEHICULE_PAX)));
        return Math.max(1, Math.min(GConfig.get(GConfig.POINTS_VEHICULE_MAX), p));
    }

    /**
     * Un véhicule vient d'être détruit : l'attaquant marque contre la nation
     * propriétaire (à défaut, celle du conducteur). Chaque véhicule ne compte qu'une fois.
     */
    public static void vehiculeDetruit(Entity v, String attaquantUuid, String conducteurUuid) {
        if (GuerreService.server == null || attaquantUuid == null || attaquantUuid.isEmpty()) return;
        // The vehicle is marked before the other checks. A vehicle that fails them, for example
        // outside a war, is never scored later either.
        if (!COMPTES.add(v)) return; // déjà compté
        UUID att;
        try { att = UUID.fromString(attaquantUuid); } catch (IllegalArgumentException e) { return; }
        NationData d = NationData.get(GuerreService.server);
        // Propriétaire du véhicule : accès intégré, puis registre d'entretien de la flotte.
        UUID proprio = VehicleAccess.owner(d, v);
        if (proprio == null) {
            FleetUpkeep.Tracked tr = d.vehicles.get(v.getUUID());
            if (tr != null) proprio = tr.nation();
        }
        Nation nv = proprio == null ? null : d.byId(proprio);
        // An unreadable driver UUID leaves the side null, and enGuerre then rejects it.
        if (nv == null && conducteurUuid != null) { // sans propriétaire : nation du conducteur
            try { nv = Mercenaires.combattant(d, UUID.fromString(conducteurUuid)); }
            catch (IllegalArgumentException ignored) {}
        }
        Nation na = Mercenaires.combattant(d, att);
        if (!enGuerre(d, na, nv)) return;
        if (CessezLeFeu.actif(na.id, nv.id)) return; // combats suspendus : pas de points
        Conflits.vehicule(nv, na, BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString());
        ServerPlayer p = GuerreService.server.getPlayerList().getPlayer(att);
        ajouter(na, nv, VEHICULES, pointsVehicule(v), p, Tr.f("%s détruit", v.getName().getString()));
    }

    // --- Occupations / capitales -------------------------------------------

    /** Coefficient d'un État : capitale (valeur paramétrable) ou ordinaire (1). */
    static double poidsEtat(Nation owner, Etat e) {
        return owner.capitalState == e.id() ? GConfig.get(GConfig.VALEUR_CAPITALE) : 1;
    }

    static void capture(Nation vainqueur, Nation owner, Etat e) {
        // No author, so no message is sent and the reason stays empty.
        ajouter(vainqueur, owner, CAPTURES, GConfig.get(GConfig.POINTS_CAPTURE) * poidsEtat(owner, e), null, "");
    }

    static void liberation(Nation liberateur, Nation occupant, Nation owner, Etat e) {
        // Points count against the occupant, weighted by the original owner's capital.
        ajouter(liberateur, occupant, CAPTURES, GConfig.get(GConfig.POINTS_LIBERATION) * poidsEtat(owner, e), null, "");
    }

    /** Appelée chaque seconde : crédite l'occupation à l'occupant, au prorata d'une heure. */
    static void occupationSeconde(NationData d, GuerreData g) {
        // For example, 6 points per hour gives about 0.00167 per second, multiplied by the state's
        // weight.
        double par = GConfig.get(GConfig.POINTS_OCCUPATION_HEURE) / 3600.0;
        if (par <= 0) return;
        Etats etats = Etats.get();
        for (var en : g.occupations.entrySet()) {
            Nation owner = d.ownerOfState(en.getKey());
            Nation occ = d.byId(en.getValue());
            Etat e = etats.parId(en.getKey());
            // Only states whose owner and occupant are in open combat earn occupation points.
            if (owner == null || occ == null || e == null || !GuerreService.combatOuvert(owner, occ)) continue;
            g.points.computeIfAbsent(GuerreData.cle(occ.id, owner.id), k -> new double[4])[OCCUPATION] += par * poidsEtat(owner, e);
        }
    }
}
