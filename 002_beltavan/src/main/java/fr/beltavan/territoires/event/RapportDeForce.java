package fr.beltavan.territoires.event;

import fr.beltavan.guerre.war.CessezLeFeu;
import fr.beltavan.guerre.war.GuerreService;
import fr.beltavan.guerre.war.Mercenaires;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Rapport de force des combats (paxguerre) : au-del\u00e0 de
 * {@code Config.RAPPORT_FORCE_MAX} attaquants pr\u00e9sents par d\u00e9fenseur, les
 * combats sont suspendus.
 *
 * <p>Comptes : attaquants = joueurs en guerre avec le tenant (mercenaires
 * inclus) qui se trouvent dans un \u00c9tat qu'il poss\u00e8de ou tient ;
 * d\u00e9fenseurs = ses membres et ceux de ses alli\u00e9s en guerre avec
 * l'attaquant.</p>
 *
 * <p><b>Raid</b> : l'activit\u00e9 d'un attaquant sur le territoire du tenant
 * ouvre un raid, qui maintient les combats tant que le cr\u00e9neau de guerre est
 * ouvert et que l'activit\u00e9 date de moins de
 * {@code Config.RAID_INACTIVITE_MIN} minutes. Pendant un raid, les
 * d\u00e9fenseurs sont compt\u00e9s \u00e0 leur pic.</p>
 */
public final class RapportDeForce {

    private RapportDeForce() {}

    /** Nombre d'attaquants et de d\u00e9fenseurs pr\u00e9sents. */
    public record Compte(int attaquants, int defenseurs) {}

    /**
     * Starts at -1 so the first call to nouveauTick always clears the cache, since tick counts are
     * never negative.
     */
    private static long cacheTick = -1L;
    /**
     * Counts per "tenant>attaquant" key for the current tick only. combatPermis and activite share
     * it, so each pair is counted at most once per tick.
     */
    private static final Map<String, Compte> CACHE = new HashMap<>();
    /** tenant \u2192 comptes de la derni\u00e8re suspension, pour l'annonce \u00e0 la boucle. */
    private static final Map<UUID, Compte> SUSPENDUS = new HashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener((ServerTickEvent.Post e) -> {
            // Suspension notices go out at most every 100 ticks, 5 s at 20 ticks per second.
            // Suspensions in between are merged into one notice per tenant.
            if (e.getServer().getTickCount() % 100 == 0) prevenir(e.getServer());
            // Points de contr\u00f4le une fois par seconde, seulement si paxguerre est charg\u00e9.
            if (e.getServer().getTickCount() % 20 == 7 && ModList.get().isLoaded("paxguerre")) {
                // The remainder 7 never meets the every-100-tick notice pass, because a multiple
                // of 100 always leaves remainder 0 when divided by 20.
                pointsDeControle(e.getServer());
            }
        });
    }

    /** Vrai si les attaquants ne d\u00e9passent pas {@code ratio} fois les
     *  d\u00e9fenseurs ; toujours vrai sans ratio positif ou sans attaquant. */
    public static boolean permis(int attaquants, int defenseurs, double ratio) {
        if (ratio <= 0) return true;             // pas de limite
        if (attaquants <= 0) return true;
        // With ratio 3 and 2 defenders, up to 6 attackers are allowed and 7 are refused. With no
        // defenders, any attacker at all is refused.
        return attaquants <= ratio * defenseurs;
    }

    /** Raid en cours, cl\u00e9 "tenant>attaquant". */
    static final class Raid {
        long debut;
        long derniere;
        int defMax;
    }

    private static final Map<String, Raid> RAIDS = new HashMap<>();

    /** Inactivit\u00e9 au-del\u00e0 de laquelle un raid prend fin, en millisecondes. */
    static long inactiviteMs() {
        return fr.beltavan.territoires.Config.get(
                fr.beltavan.territoires.Config.RAID_INACTIVITE_MIN) * 60_000L;
    }

    /**
     * Verdict de combat entre {@code tenant} et {@code attaquant} ;
     * {@code ouvert} est l'avis de la guerre. Refus\u00e9 si le rapport de force
     * est d\u00e9pass\u00e9, le tenant \u00e9tant alors not\u00e9 pour l'annonce.
     */
    public static boolean combatPermis(Nation tenant, Nation attaquant, boolean ouvert) {
        if (tenant == null || attaquant == null) return ouvert;
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return ouvert;
        long now = System.currentTimeMillis();
        nouveauTick(server, now);
        String key = tenant.id + ">" + attaquant.id;
        Raid raid = raidActif(key);
        // Combat ferm\u00e9 par la guerre : seul un raid actif, hors cessez-le-feu,
        // le maintient.
        if (!ouvert && (raid == null || CessezLeFeu.actif(tenant.id, attaquant.id))) {
            return false;
        }
        double ratio = fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.RAPPORT_FORCE_MAX);
        Compte c = CACHE.computeIfAbsent(key, k -> compter(server, tenant, attaquant));
        if (raid != null) {
            // The peak only grows for the life of the raid, so defenders who leave do not lower
            // the limit.
            raid.defMax = Math.max(raid.defMax, c.defenseurs());
        }
        // Pendant un raid, on mesure contre le pic des d\u00e9fenseurs, pas le
        // compte de l'instant.
        int def = raid == null ? c.defenseurs() : raid.defMax;
        if (!permis(c.attaquants(), def, ratio)) {
            // Keyed by tenant alone, so a later refusal against another attacker replaces these
            // counts before the notice. The recorded defender count is the peak used in the
            // verdict.
            SUSPENDUS.put(tenant.id, new Compte(c.attaquants(), def));
            return false;
        }
        return true;
    }

    private static void nouveauTick(net.minecraft.server.MinecraftServer server, long now) {
        // Keys the cache to the server tick, so counts are taken again each tick.
        if (server.getTickCount() == cacheTick) return;
        cacheTick = server.getTickCount();
        CACHE.clear();
        // This purge checks only inactivity. Raids are dropped for a closed war window lazily, in
        // raidActif.
        RAIDS.values().removeIf(r -> now - r.derniere > inactiviteMs());
    }

    /** Raid de la cl\u00e9 s'il est encore actif (cr\u00e9neau de guerre ouvert et
     *  activit\u00e9 r\u00e9cente), sinon il est oubli\u00e9. */
    private static Raid raidActif(String key) {
        Raid r = RAIDS.get(key);
        if (r == null) return null;
        // A closed war window ends the raid even if activity is recent.
        if (!GuerreService.creneauOuvert()
                || System.currentTimeMillis() - r.derniere > inactiviteMs()) {
            RAIDS.remove(key);
            return null;
        }
        return r;
    }

    /**
     * Signal d'activit\u00e9 d'un attaquant sur le territoire de {@code tenant} :
     * ouvre (et annonce) le raid si la guerre ouvre le combat, sinon prolonge
     * le raid en cours, et met \u00e0 jour le pic des d\u00e9fenseurs.
     */
    public static void activite(Nation tenant, Nation attaquant) {
        if (tenant == null || attaquant == null || tenant.id.equals(attaquant.id)) return;
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        try {
            long now = System.currentTimeMillis();
            nouveauTick(server, now);
            String key = tenant.id + ">" + attaquant.id;
            Raid raid = raidActif(key);
            if (raid == null) {
                // Pas de nouveau raid si la guerre n'ouvre pas le combat.
                if (!GuerreService.combatOuvert(tenant, attaquant)) return;
                raid = new Raid();
                raid.debut = now;
                RAIDS.put(key, raid);
                annoncer(server, tenant, attaquant);
            }
            // Updated for new and existing raids, which restarts the inactivity delay.
            raid.derniere = now;
            // Le compte est pris au moment du signal.
            Compte c = CACHE.computeIfAbsent(key, k -> compter(server, tenant, attaquant));
            raid.defMax = Math.max(raid.defMax, c.defenseurs());
        } catch (RuntimeException | LinkageError ignored) {
            // Erreur c\u00f4t\u00e9 paxguerre : le signal est ignor\u00e9.
        }
    }

    /**
     * Signal d'activit\u00e9 pour les joueurs en guerre proches du point de
     * contr\u00f4le de l'\u00c9tat o\u00f9 ils se trouvent.
     */
    private static void pointsDeControle(net.minecraft.server.MinecraftServer server) {
        if (!fr.beltavan.territoires.etats.Etats.estCharge()) return;
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        // \u00c9tat \u2192 point de contr\u00f4le, construit au premier besoin.
        Map<Integer, fr.beltavan.territoires.api.WarHooks.ControlPoint> pts = null;
        // Rayon de capture de paxguerre, 8 si la valeur n'est pas lisible.
        int r = 8;
        try {
            // The cast drops any fractional part of the radius.
            r = (int) fr.beltavan.guerre.GConfig.get(fr.beltavan.guerre.GConfig.RAYON_POINT);
        } catch (RuntimeException | LinkageError ignored) {}
        for (var sp : server.getPlayerList().getPlayers()) {
            if (sp.isSpectator() || !sp.isAlive()
                    || sp.level().dimension() != net.minecraft.world.level.Level.OVERWORLD) continue;
            // Sans paxguerre utilisable, on abandonne.
            Nation n;
            try {
                n = fr.beltavan.guerre.war.Mercenaires.combattant(d, sp.getUUID());
            } catch (RuntimeException | LinkageError e) { return; }
            if (n == null) continue;
            if (!d.diplomacy().atWarAny(n.id, now)) continue;
            // A block position shifted right by 4 gives the chunk coordinate. 0 means the chunk is
            // in no State.
            int st = fr.beltavan.territoires.etats.Etats.get().idTerre(sp.getBlockX() >> 4, sp.getBlockZ() >> 4);
            if (st == 0) continue;
            Nation owner = d.ownerOfState(st);
            if (owner == null) continue;
            Nation tient = GuerreService.tenant(d, st);
            // The nation holding the State takes precedence over its owner.
            Nation tenant = tient != null ? tient : owner;
            if (tenant.id.equals(n.id) || !d.diplomacy().atWar(n.id, tenant.id, now)) continue;
            if (pts == null) {
                pts = new HashMap<>();
                // Built at most once per pass, and only if some player reaches this point.
                for (var p : fr.beltavan.territoires.api.WarHooks.points()) pts.put(p.state(), p);
            }
            var p = pts.get(st);
            if (p == null) continue; // pas de point de contr\u00f4le dans cet \u00c9tat
            double dx = sp.getX() - (p.x() + 0.5), dz = sp.getZ() - (p.z() + 0.5);
            // Horizontal distance only, compared squared. With r = 8, the limit is dx² + dz² ≤ 64.
            // The long cast keeps r * r from overflowing int.
            if (dx * dx + dz * dz > (long) r * r) continue;
            activite(tenant, n);
        }
    }

    private static void annoncer(net.minecraft.server.MinecraftServer server,
                                 Nation tenant, Nation attaquant) {
        MutableComponent msg = Tr.c(Tr.f(
                "\u2694 Raid de %s sur %s : se d\u00e9connecter n'arr\u00eate plus les combats jusqu'\u00e0 la fin du raid.",
                attaquant.shortName(), tenant.shortName())).withStyle(ChatFormatting.RED);
        for (var sp : server.getPlayerList().getPlayers()) {
            // Only members of the two nations get the message.
            if (tenant.isMember(sp.getUUID()) || attaquant.isMember(sp.getUUID())) sp.sendSystemMessage(msg);
        }
    }

    /** Oublie les raids. */
    static void oublierRaids() {
        RAIDS.clear();
    }

    /** Compte les attaquants et d\u00e9fenseurs pr\u00e9sents (spectateurs exclus). */
    static Compte compter(net.minecraft.server.MinecraftServer server, Nation tenant, Nation attaquant) {
        NationData d = NationData.get(server);
        fr.beltavan.territoires.nation.Diplomacy dip = d.diplomacy();
        long now = System.currentTimeMillis();
        int att = 0, def = 0;
        boolean etats = fr.beltavan.territoires.etats.Etats.estCharge();
        for (var sp : server.getPlayerList().getPlayers()) {
            if (sp.isSpectator()) continue;
            // Combattant du tenant, ou d'un alli\u00e9 en guerre avec l'attaquant :
            // d\u00e9fenseur.
            Nation n = Mercenaires.combattant(d, sp.getUUID());
            if (n == null) continue;
            // The defender test comes first, so a player who also meets the attacker test is still
            // counted as a defender. Defenders count wherever they are, in any dimension.
            if (n.id.equals(tenant.id)
                    || (dip.relation(n.id, tenant.id) == Diplomacy.Relation.ALLIANCE
                    && dip.atWar(n.id, attaquant.id, now))) {
                def++;
            } else if (dip.atWar(n.id, tenant.id, now) && etats
                    && sp.level().dimension() == net.minecraft.world.level.Level.OVERWORLD) {
                // Ennemi du tenant : attaquant seulement s'il se trouve dans un
                // \u00c9tat que le tenant poss\u00e8de ou tient.
                int st = fr.beltavan.territoires.etats.Etats.get().idTerre(sp.getBlockX() >> 4, sp.getBlockZ() >> 4);
                if (st == 0) continue;
                Nation owner = d.ownerOfState(st);
                if (owner == null) continue;
                Nation tient = GuerreService.tenant(d, st);
                if (owner.id.equals(tenant.id) || (tient != null && tient.id.equals(tenant.id))) att++;
            }
        }
        return new Compte(att, def);
    }

    private static void prevenir(net.minecraft.server.MinecraftServer server) {
        if (SUSPENDUS.isEmpty()) return;
        // The snapshot is taken and the pending map cleared before sending, so a tenant is
        // announced again only after a new refusal.
        Map<UUID, Compte> s = new HashMap<>(SUSPENDUS);
        SUSPENDUS.clear();
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        double ratio = fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.RAPPORT_FORCE_MAX);
        for (Map.Entry<UUID, Compte> e : s.entrySet()) {
            Nation tenant = d.byId(e.getKey());
            // Tenants whose nation no longer resolves are dropped without a notice.
            if (tenant == null) continue;
            Compte c = e.getValue();
            // ratio entier : on l'affiche sans le .0.
            MutableComponent msg = Tr.c(Tr.f(
                    "\u2696 Rapport de force : %s attaquants contre %s d\u00e9fenseur(s) de %s (%s contre 1 au plus) : combats suspendus",
                    c.attaquants(), c.defenseurs(), tenant.shortName(),
                    ratio == Math.rint(ratio) ? String.valueOf((int) ratio) : String.valueOf(ratio)))
                    .withStyle(ChatFormatting.GOLD);
            for (var sp : server.getPlayerList().getPlayers()) {
                // Recipients are chosen by their own nation through ofPlayer, not by the combatant
                // nation used in the counts.
                Nation n = d.ofPlayer(sp.getUUID());
                if (n != null && d.diplomacy().atWar(n.id, tenant.id, now)) {
                    sp.displayClientMessage(msg, true); // barre d'actions, sans spamer le chat
                }
            }
        }
    }
}
