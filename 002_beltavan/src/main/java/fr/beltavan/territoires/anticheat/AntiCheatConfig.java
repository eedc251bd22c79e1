/*
 * Declares the anti-cheat settings on one shared ModConfigSpec builder and freezes them into SPEC.
 * Each value must be defined on the builder before SPEC is built. Readers go through get, or check
 * SPEC.isLoaded themselves, and fall back to a value's default when the spec is not loaded.
 */
package fr.beltavan.territoires.anticheat;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Réglages anti-triche, lus dans le TOML paxterritoires-anticheat-server.toml (synchronisé
 * aux clients connectés).
 */
public final class AntiCheatConfig {

    private AntiCheatConfig() {
    }

    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue HIDE_SBW_RADARS = B
        .comment("Radars Superb Warfare : n'affichent pas les entités vivantes à pied (ni tireurs récents ni embarquées dans un véhicule).")
        .define("masquerRadarsSbw", true);
    static final ModConfigSpec.BooleanValue HIDE_JOURNEYMAP_ENTITIES = B
        .comment("JourneyMap : radar d'entités (joueurs, animaux, monstres) masqué chez les clients.")
        .define("masquerEntitesJourneyMap", true);
    /**
     * Each list element must be a String to pass validation; the list may be left empty, which
     * bans no mod.
     */
    static final ModConfigSpec.ConfigValue<List<? extends String>> MODS_INTERDITS = B
        .comment("Mods clients interdits (ids) : le joueur dont le client en charge un est déconnecté.")
        .defineListAllowEmpty("modsInterdits", List.of("freecam", "xray", "baritone"), () -> "", o -> o instanceof String);

    /**
     * Built after every define call above; a value defined on B after this line would not be part
     * of SPEC.
     */
    public static final ModConfigSpec SPEC = B.build();

    /** Valeur du réglage, ou sa valeur par défaut tant que le fichier n'est pas chargé. */
    public static boolean get(ModConfigSpec.BooleanValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }
}
