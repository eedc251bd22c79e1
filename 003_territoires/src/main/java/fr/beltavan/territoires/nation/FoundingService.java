package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fondation d'une nation : choix du pays et du régime, État de départ, téléportation à la capitale.
 * {@link #found} crée la nation et lui donne un État de départ : l'État-capitale du pays s'il est
 * libre, sinon le premier autre État du pays encore libre.
 */
public final class FoundingService {

    private FoundingService() {}

    /** La nation fondée si succès, sinon {@code error} donne la raison de l'échec. */
    public record Result(Nation nation, String error) {}

    public static Result found(ServerPlayer sp, String countryId, RegimeType regime, long now) {
        NationData d = NationData.get(sp.getServer());
        // A player can belong to only one nation.
        if (d.ofPlayer(sp.getUUID()) != null)
            return new Result(null, "Vous êtes déjà dans une nation.");
        CountryDef c = CountryRegistry.get(countryId);
        if (c == null) return new Result(null, "Pays inconnu.");
        if (d.byCountry(countryId) != null)
            return new Result(null, c.name() + " est déjà jouée.");
        // A null regime means the country's default regime. The refusal message assumes the
        // rejected regime is an empire.
        if (regime != null && !c.canFound(regime))
            return new Result(null, c.name() + " ne peut pas être fondée en empire : l'Empire se proclame"
                    + " plus tard, une fois assez d'États conquis (onglet Décisions).");

        // Tout pays dont l'un des États est libre est fondable.
        int start = startState(d, c);
        // Only -1 refuses founding. A return of 0 founds the nation without any land.
        if (start < 0)
            return new Result(null, "Tous les États de " + c.name() + " sont occupés : fondation impossible.");

        Nation n = d.create(countryId, regime == null ? c.defaultRegime() : regime,
                sp.getUUID(), sp.getGameProfile().getName(), now);
        // The capital state is set before the teleport, because capitalPos relies on it.
        claimStart(d, n, start);
        // On téléporte le joueur à sa capitale (si la config le permet, cf. goToCapital).
        goToCapital(sp, n);
        return new Result(n, null);
    }

    /** Index de l'État de départ : la capitale du pays si personne ne la détient, sinon le premier
     *  État libre du pays. Permet de dire en clair pourquoi une fondation échoue.
     *  -1 = aucune terre disponible ; 0 = rien à revendiquer. */
    public static int startState(NationData d, CountryDef c) {
        // With no grid loaded, 0 lets founding go ahead with no territory.
        if (!Etats.estCharge()) return 0; // pas de grille : filet inoffensif, on ne revendique rien
        int cap = NationData.countryCapitalState(c);
        // A value of 0 means the country has no known capital state.
        if (cap != 0 && d.ownerOfState(cap) == null) return cap;
        for (Etat e : Etats.get().etatsDuPays(c.id()))
            if (d.ownerOfState(e.id()) == null) return e.id();
        // Sans État-capitale connu, on fonde sans revendiquer ; sinon tout est occupé.
        return cap == 0 ? 0 : -1;
    }

    /** Applique l'État de départ : le revendique (si libre), le pose capitale, et rend le nombre de chunks revendiqués. */
    public static int claimStart(NationData d, Nation n, int stateId) {
        // If grantState fails, no capital is set and 0 is returned.
        if (stateId > 0 && d.grantState(n, stateId)) {
            d.setCapitalState(n, stateId);
            // Counts all of the nation's claims, which right after creation are the chunks of this
            // state.
            return n.claims.size();
        }
        return 0;
    }

    /** Position de la capitale : le point de spawn s'il est dans le territoire, le centre de
     *  l'État-capitale, l'ancien chunk-capitale, la capitale prescrite du pays, sinon null. */
    public static BlockPos capitalPos(Nation n) {
        // 1. Le point de spawn posé, tant que son chunk est revendiqué, prime sur tout.
        if (n.hasSpawn && n.claims.contains(net.minecraft.world.level.ChunkPos.asLong(n.spawnX >> 4, n.spawnZ >> 4)))
            return new BlockPos(n.spawnX, n.spawnY, n.spawnZ);
        // 2. Le centre de l'État-capitale, s'il se trouve bien dans cet État sur la grille.
        if (n.capitalState != 0 && Etats.estCharge()) {
            Etats g = Etats.get();
            Etat e = g.parId(n.capitalState);
            // The centre is used only if it falls inside the state on the grid, since a state's
            // centre point can lie outside it.
            if (e != null && g.idDuChunk(e.capitaleX() >> 4, e.capitaleZ() >> 4) == n.capitalState)
                return new BlockPos(e.capitaleX(), 0, e.capitaleZ());
        }
        // 3. Ancien format : un chunk de capitale.
        if (n.hasCapital) {
            // Middle of the chunk: chunk 3 gives 3 × 16 + 8 = 56.
            return new BlockPos(net.minecraft.world.level.ChunkPos.getX(n.capital) * 16 + 8, 0,
                    net.minecraft.world.level.ChunkPos.getZ(n.capital) * 16 + 8);
        }
        // 4. Repli : la capitale prescrite du pays.
        fr.beltavan.territoires.country.CountryDef c = n.country();
        if (c != null && c.capital().defined())
            return new BlockPos(c.capital().x(), 0, c.capital().z());
        return null;
    }

    /** Téléporte le joueur à la capitale de sa nation, si la config l'autorise.
     *  @return true si le joueur a été téléporté. */
    public static boolean goToCapital(ServerPlayer sp, Nation n) {
        if (!fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.CAPITAL_TELEPORT))
            return false;
        BlockPos p = capitalPos(n);
        if (p == null) return false;
        var ow = sp.getServer().overworld();
        // Loads or generates the chunk before reading the heightmap, so the surface height comes
        // from real terrain.
        ow.getChunk(p.getX() >> 4, p.getZ() >> 4); // génère/charge le chunk de destination
        // A Y of 0 means no height is known, and the surface is used. A spawn set exactly at Y 0
        // is therefore also moved to the surface.
        int y = p.getY() != 0 ? p.getY()
                : ow.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        p.getX(), p.getZ());
        BlockPos at = new BlockPos(p.getX(), y, p.getZ());
        // The + 0.5 offsets place the player at the centre of the block.
        sp.teleportTo(ow, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, sp.getYRot(), sp.getXRot());
        return true;
    }
}
