package fr.beltavan.territoires.api;

import fr.beltavan.territoires.client.JourneyMapHook;
import fr.beltavan.territoires.nation.ClaimResult;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Hooks de guerre : Territoires declare des interfaces fonctionnelles, remplies de l'exterieur
 * au demarrage. Hook absent (null) => valeur par defaut (combat autorise, assaut refuse,
 * pas d'occupation ni de verrou, aucun point de controle).
 */
public final class WarHooks {
    // ── hooks poses de l'exterieur ─────────────────────────────────────────────
    public static volatile Combat combat;
    public static volatile Assault assault;
    public static volatile Occupation occupation;
    public static volatile Damage damage;
    public static volatile Lock lock;
    public static volatile ControlPoints controlPoints;

    private WarHooks() {
    }

    /** Combat autorise ? */
    @FunctionalInterface
    public interface Combat {
        boolean allowed(ServerLevel targetLevel, BlockPos pos, Nation owner, Nation claimer);
    }

    /** Le joueur peut-il agir a cette position sur le territoire de ce proprietaire ? */
    @FunctionalInterface
    public interface Assault {
        boolean canAct(ServerPlayer player, BlockPos pos, Nation owner);
    }

    /** Occupant d'un etat (UUID) ou null = non occupe. */
    @FunctionalInterface
    public interface Occupation {
        UUID occupier(int stateId);
    }

    /** Nom de la nation si l'etat est verrouille, sinon null. */
    @FunctionalInterface
    public interface Lock {
        String locked(int stateId);
    }

    /** Un bloc d'etat en guerre a subi un degat. */
    @FunctionalInterface
    public interface Damage {
        void onWarDamage(ServerLevel level, BlockPos pos);
    }

    /** Un point de controle : etat, position x/z et libelle. */
    public record ControlPoint(int state, int x, int z, String label) {
    }

    /** Fournit les points de controle. */
    @FunctionalInterface
    public interface ControlPoints {
        List<ControlPoint> points();
    }

    /** Points de controle (vide si le hook n'est pas pose ou echoue). */
    public static List<ControlPoint> points() {
        // Reads the volatile field once, so the null check and the call use the same hook even if
        // it is replaced meanwhile.
        ControlPoints c = controlPoints;
        try {
            // Only this hook has its exceptions swallowed. The other hooks let theirs propagate to
            // the caller.
            return c == null ? List.of() : c.points();
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /** Affiche les points de controle sur JourneyMap. JourneyMapHook n'est atteint qu'apres
     *  verification de ModList, pour ne pas charger les classes JourneyMap sans le mod. */
    public static void clientPoints(List<ControlPoint> pts) {
        if (ModList.get().isLoaded("journeymap")) {
            JourneyMapHook.drawPoints(pts);
        }
    }

    /** Nation du verrou si l'etat est verrouille, sinon null. */
    public static String locked(int stateId) {
        Lock l = lock;
        return l == null ? null : l.locked(stateId);
    }

    public static boolean combatAllowed(ServerLevel level, BlockPos pos, Nation owner, Nation attacker) {
        Combat c = combat;
        // With no hook set, combat is allowed by default.
        return c == null || c.allowed(level, pos, owner, attacker);
    }

    public static boolean assaultAllowed(ServerPlayer player, BlockPos pos, Nation owner) {
        Assault a = assault;
        // Unlike combat, assault is refused when no hook is set.
        return a != null && a.canAct(player, pos, owner);
    }

    /** UUID occupant l'etat, ou null si non occupe / hook absent. */
    public static UUID occupier(int stateId) {
        Occupation o = occupation;
        return o == null ? null : o.occupier(stateId);
    }

    /** Couleur d'un etat occupe : 70% de la couleur de l'occupant melangee a 30% de celle du
     *  proprietaire, canal par canal. Entiers 0xRRGGBB. */
    public static int occupiedColor(int ownerColor, int occupierColor) {
        // Integer division truncates. Occupier 0xFF0000 over owner 0x0000FF gives r = 17850/100 =
        // 178 and b = 7650/100 = 76, so the result is 0xB2004C. Bits above 0xFFFFFF are dropped.
        int r = (((occupierColor >> 16) & 0xFF) * 70 + ((ownerColor >> 16) & 0xFF) * 30) / 100;
        int g = (((occupierColor >> 8) & 0xFF) * 70 + ((ownerColor >> 8) & 0xFF) * 30) / 100;
        int b = ((occupierColor & 0xFF) * 70 + (ownerColor & 0xFF) * 30) / 100;
        return (r << 16) | (g << 8) | b;
    }

    /** Relaie le signal de degat au hook. */
    static void damaged(ServerLevel level, BlockPos pos) {
        Damage d = damage;
        if (d != null) {
            d.onWarDamage(level, pos);
        }
    }

    /** Signale qu'un bloc d'un etat en guerre vient de subir un degat. No-op sans hook `damage`. */
    public static void notifyDamage(ServerLevel level, BlockPos pos) {
        damaged(level, pos);
    }

    /** Transfere l'etat {@code stateId} de {@code from} vers {@code to}. Si c'etait la capitale,
     *  une autre capitale est choisie parmi les etats restants. Vrai si vraiment transfere
     *  (proprietaire encore {@code from}, et cible distincte). */
    public static boolean transferState(NationData d, Nation from, Nation to, int stateId) {
        Nation owner = d.ownerOfState(stateId);
        // Refuses if the state is unowned, is not owned by `from`, or would go back to the same
        // nation.
        if (owner == null || !owner.id.equals(from.id) || from.id.equals(to.id)) {
            return false;
        }
        int capital = from.capitalState;
        from.capitalState = 0; // permet de retirer meme la capitale
        ClaimResult res = d.unclaimState(from, stateId);
        // Restored before the result check, so a failed unclaim leaves the capital untouched.
        from.capitalState = capital; // restaure le champ de `from`
        if (res != ClaimResult.UNCLAIMED) {
            return false;
        }
        // If no state remains, the loop does not run. `from` is left with no capital and
        // capitalState 0.
        if (capital == stateId) {
            from.capitalState = 0;
            from.hasCapital = false;
            // The new capital is the first state in the iteration order of `from.states`.
            for (int st : from.states) { // promeut le premier etat restant en capitale
                d.setCapitalState(from, st);
                break;
            }
        }
        // Once the unclaim has succeeded, a false return here means the state stays unclaimed. The
        // data is marked dirty either way.
        boolean ok = d.grantState(to, stateId);
        d.setDirty();
        return ok;
    }
}
