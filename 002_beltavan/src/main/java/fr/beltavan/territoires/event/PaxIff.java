package fr.beltavan.territoires.event;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pax Territoires dicte a Superb Warfare qui est mon ami.
 * <p>
 * Même nation ou alliance = ami ; guerre, rivalité ou hostilité = ennemi ;
 * le reste = neutre. Radars, tourelles et mines consultent {@link PaxIff}.
 * <p>
 * Réglable dans {@code paxiff.toml} et, pour l'interrupteur général, dans
 * {@code paxterritoires-server.toml} ({@code sbwAmisNations}). Dans le doute
 * (panne d'API après mise à jour d'un des deux mods), on se coupe et SBW
 * garde son comportement normal.
 */
public final class PaxIff {

    private PaxIff() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("PaxIFF");

    /** Valeur rendue par {@link #relation(Entity, Entity)} : mon allié. */
    public static final int AMI = 1;
    /** Valeur rendue par {@link #relation(Entity, Entity)} : neutre ou sans opinion. */
    public static final int NEUTRE = 0;
    /** Valeur rendue par {@link #relation(Entity, Entity)} : mon ennemi. */
    public static final int ENNEMI = -1;
    /** Valeur rendue par {@link #relation(Entity, Entity)} : relation indéterminée. */
    public static final int INCONNU = 2;

    /** Interrupteurs en mémoire (rechargés à chaque démarrage du serveur). */
    static volatile boolean actif = true;
    /**
     * These fields are volatile so that values written by charger() are seen by whatever thread
     * reads the switches.
     */
    static volatile boolean radars = true;
    static volatile boolean tourelles = true;
    static volatile boolean tourellesSurNeutres = false;
    static volatile boolean mines = true;
    /** Disjoncteur : une API a changé de forme, on coupe, Superb Warfare garde son comportement. */
    private static volatile boolean panne;

    /** Lit {@code paxiff.toml} (valeurs par défaut posées si absentes, commentaires français). */
    static void charger() {
        try (CommentedFileConfig c = CommentedFileConfig.builder(
                        FMLPaths.CONFIGDIR.get().resolve("paxiff.toml"))
                .sync()
                .preserveInsertionOrder()
                .build()) {
            c.load();
            def(c, "actif", true, " Pax IFF : Superb Warfare suit la diplomatie des nations (même nation, alliance = ami ; guerre, rivalité = ennemi ; le reste = neutre).\n Interrupteur général aussi dans paxterritoires-server.toml : sbwAmisNations.");
            def(c, "radars", true, " Radars (fixes, de véhicules, SRS, Ultima Ratio) : ennemis en rouge, neutres en blanc, alliés cachés.");
            def(c, "tourelles", true, " Tourelles automatiques : ne visent pas les alliés, n'interceptent pas leurs projectiles, visent les ennemis.");
            def(c, "tourellesSurNeutres", false, " Les tourelles tirent aussi sur les joueurs et véhicules des nations neutres (et les joueurs sans nation).");
            def(c, "mines", true, " Mines et charges (claymore, TM-62, BLU-43, EDD) : ne se déclenchent pas sur les alliés.");
            // Defaults and comments are saved before reading, so every get below finds its key
            // even in a fresh file.
            c.save();
            // A value that is not a boolean makes one of these throw. The catch then keeps the
            // fields already assigned in this load, and the rest keep their previous values.
            actif = c.get("actif");
            radars = c.get("radars");
            tourelles = c.get("tourelles");
            tourellesSurNeutres = c.get("tourellesSurNeutres");
            mines = c.get("mines");
        } catch (RuntimeException ex) {
            LOG.warn("paxiff.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /** Pose la valeur par défaut si la clé manque, puis (ré)écrit son commentaire. */
    private static void def(CommentedFileConfig c, String k, Object v, String com) {
        if (!c.contains(k)) {
            c.set(k, v);
        }
        // The comment is reset on every load, so text edited into the file's comments does not
        // survive a restart.
        c.setComment(k, com);
    }

    // ---------------- consultation par les consommateurs ----------------

    public static boolean radars() {
        return radars && on();
    }

    public static boolean tourelles() {
        return tourelles && on();
    }

    /**
     * Unlike radars(), tourelles() and mines(), this does not check on(), so callers must combine
     * it with tourelles().
     */
    public static boolean tourellesSurNeutres() {
        return tourellesSurNeutres;
    }

    public static boolean mines() {
        return mines && on();
    }

    /** Branchement actif ? Interrupteur, disjoncteur et {@code sbwAmisNations}. */
    public static boolean on() {
        return actif && !panne && SbwFriends.enabled();
    }

    /**
     * Ami de mon camp ? Faux si Pax IFF est coupé. Une erreur d'API
     * déclenche le disjoncteur.
     */
    public static boolean ami(Entity a, Entity b) {
        if (!on()) {
            return false;
        }
        try {
            return SbwFriends.friendly(a, b);
        } catch (LinkageError | RuntimeException ex) {
            couper(ex);
            return false;
        }
    }

    /**
     * Relation diplomatique entre deux entités : {@link #AMI}, {@link #NEUTRE},
     * {@link #ENNEMI}, ou {@link #INCONNU} (côté client, IFF coupé, ou entité
     * sans nation qui n'est ni joueur ni véhicule).
     */
    public static int relation(Entity a, Entity b) {
        // on() is checked before the entities are read, so a disabled IFF never looks up nations.
        // Client-side entities, or entities with no server, have no NationData and give INCONNU.
        if (!on() || a == null || b == null || a.level().isClientSide() || a.getServer() == null) {
            return INCONNU;
        }
        try {
            NationData d = NationData.get(a.getServer());
            Nation na = SbwFriends.nation(d, a);
            Nation nb = SbwFriends.nation(d, b);
            // This must come before the null test below. Only players and vehicles without a
            // nation become NEUTRE; any other entity without a nation stays INCONNU.
            if ((na == null && !suivie(a)) || (nb == null && !suivie(b))) {
                return INCONNU;
            }
            if (na == null || nb == null) {
                return NEUTRE;
            }
            // Friendship is tested before diplomacy, so an allied pair is AMI even if a war-type
            // relation is also recorded between the two nations.
            if (SbwFriends.friends(d, na, nb)) {
                return AMI;
            }
            Diplomacy.Relation r = d.diplomacy().relation(na.id, nb.id);
            // Only these three relations make an enemy. Every other value, null included, falls
            // through to NEUTRE.
            boolean guerre = r == Diplomacy.Relation.GUERRE || r == Diplomacy.Relation.RIVAL || r == Diplomacy.Relation.HOSTILE;
            return guerre ? ENNEMI : NEUTRE;
        } catch (LinkageError | RuntimeException ex) {
            couper(ex);
            return INCONNU;
        }
    }

    /** Joueurs et véhicules : sans nation, ils comptent comme neutres. */
    private static boolean suivie(Entity e) {
        return e instanceof Player || e instanceof VehicleEntity;
    }

    private static void couper(Throwable ex) {
        // The error is logged only on the first trip; later failures return quietly.
        if (!panne) {
            panne = true;
            LOG.error("Pax IFF désactivé (Territoires ou Superb Warfare a changé) : Superb Warfare garde son comportement normal.", ex);
        }
    }

    // ---------------- cycle de vie du serveur ----------------

    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Evenements {

        @SubscribeEvent
        static void onAboutToStart(ServerAboutToStartEvent e) {
            // Nouveau serveur : disjoncteur remis à zéro et réglages relus.
            panne = false;
            charger();
        }

        @SubscribeEvent
        static void onStarted(ServerStartedEvent e) {
            // Only the two switches are reported here; the breaker was cleared just before this
            // event.
            if (!actif) {
                LOG.info("Pax IFF : désactivé (paxiff.toml).");
            } else if (!SbwFriends.enabled()) {
                LOG.info("Pax IFF : désactivé (sbwAmisNations = false dans paxterritoires-server.toml).");
            } else {
                LOG.info("Pax IFF actif : Superb Warfare suit la diplomatie de Pax Territoires (amis{}{}{}).",
                        radars ? ", radars" : "", tourelles ? ", tourelles" : "", mines ? ", mines" : "");
            }
        }
    }
}
