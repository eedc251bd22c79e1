package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;

/**
 * Quels joueurs peuvent ouvrir un chargement de fret en cours. Hors course
 * chargée (chargement, course perdue, cale vide) tout le monde y accède.
 *
 * Sinon les opérateurs du serveur y accèdent toujours ; pour les autres, cela
 * dépend du mode configuré : tout le monde, les membres de la nation de la
 * course, ou personne.
 */
public final class FreightAccess {

    private FreightAccess() {}

    public enum Mode { TOUS, NATION, PERSONNE }

    /**
     * Stockages des wagons liés à leur course. Clés faibles : un stockage qui
     * n'est plus référencé ailleurs sort de lui-même de la table.
     */
    private static final Map<Container, UUID> HOLDS = Collections.synchronizedMap(new WeakHashMap<>());

    public static Mode mode() {
        try {
            // Case and surrounding spaces are ignored, so " tous " gives TOUS; a missing, blank or
            // unknown value falls back to NATION.
            return Mode.valueOf(Config.getString(Config.FREIGHT_ACCESS).trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return Mode.NATION;
        }
    }

    static void bind(Container hold, UUID run) {
        // A null hold is ignored. A null run is stored but reads back as no link, so `runOf` falls
        // back to scanning the items.
        if (hold != null) HOLDS.put(hold, run);
    }

    /** Un chargement dont la cargaison compte : c'est ici seulement qu'on barre l'accès. */
    public static boolean loaded(FreightRun run) {
        // All four must hold. A null run, a lost run, a run still loading or an empty run all
        // leave access open.
        return run != null
                && run.lostAt == 0L
                && run.phase != FreightRun.Phase.CHARGEMENT
                && run.count() > 0;
    }

    /** Ouvre-t-on ce chargement à ce joueur ? */
    public static boolean canOpen(ServerPlayer player, FreightRun run) {
        // This check comes first, so storage that is not freight, or is not loaded, is open even
        // when the mode is PERSONNE.
        if (!loaded(run)) return true;
        if (player.hasPermissions(2)) return true;       // l'opérateur n'est jamais barré
        return switch (mode()) {
            case TOUS -> true;
            case NATION -> {
                // If the nation no longer resolves, every non-operator is refused.
                Nation n = NationData.get(player.getServer()).byId(run.nation);
                yield n != null && n.isMember(player.getUUID());
            }
            case PERSONNE -> false;
        };
    }

    public static boolean canOpen(ServerPlayer player, Container hold) {
        return canOpen(player, runOf(player.getServer(), hold));
    }

    /**
     * La course dont ce chargement porte la cargaison, s'il est de fret.
     *
     * D'abord le lien enregistré pour ce stockage ; à défaut, les étiquettes de
     * fret des objets qu'il contient, rapprochées des courses connues.
     */
    public static FreightRun runOf(MinecraftServer server, Container hold) {
        if (hold == null || server == null) return null;
        NationData d = NationData.get(server);
        // A link to a run that is no longer known is not trusted; the scan below still gets a
        // chance.
        UUID id = HOLDS.get(hold);
        FreightRun r = id == null ? null : FreightService.run(d, id);
        if (r != null) return r;
        // Slots are read in index order, and the first tag that resolves to a known run wins. Tags
        // naming unknown runs are skipped.
        for (int i = 0; i < hold.getContainerSize(); i++) {
            UUID rid = FreightCargo.runOf(hold.getItem(i));
            if (rid != null && (r = FreightService.run(d, rid)) != null) return r;
        }
        return null;
    }
}
