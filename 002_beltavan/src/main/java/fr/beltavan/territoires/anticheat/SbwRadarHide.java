package fr.beltavan.territoires.anticheat;

import fr.beltavan.territoires.event.Radars;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Reglage anti-cheat : retire des listes d'ids renvoyees aux radars SBW les entites vivantes
 *  qui ne sont ni des tireurs recents ni embarquees dans un vehicule non vivant. */
public final class SbwRadarHide {
    private SbwRadarHide() {}

    public static boolean on() {
        return AntiCheatConfig.get(AntiCheatConfig.HIDE_SBW_RADARS);
    }

    /** Niveau serveur depuis un id de dimension SBW (null sans serveur ou sans dimension). */
    public static ServerLevel level(ResourceLocation dim) {
        // Null when no server is running.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null || dim == null) {
            return null;
        }
        return s.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
    }

    /** Vrai si l'entite doit etre invisible pour les radars : entite vivante, pas un tireur
     *  recent, et pas embarquee (meme via des montures vivantes) dans un vehicule non vivant. */
    public static boolean hidden(Entity e) {
        if (!(e instanceof LivingEntity)) {
            return false;
        }
        if (Radars.tireurRecent(e)) {
            return false; // un tireur recent reste visible
        }
        Entity v = e.getVehicle();                        // remonte la chaine des montures vivantes
        // Climbs past living mounts only. A rider on a horse on a boat stops at the boat and stays
        // visible. A rider on a horse alone reaches null and is hidden.
        while (v != null && v instanceof LivingEntity) {
            v = v.getVehicle();
        }
        return v == null; // aucun vehicule non vivant => masquee
    }

    public static boolean hidden(ServerLevel level, int id) {
        if (level == null) {
            return false;
        }
        Entity e = level.getEntity(id);
        // An id not found in this level counts as not hidden, so it stays in the filtered list.
        return e != null && hidden(e);
    }

    /** Copie filtree d'une liste d'ids (liste null/vide ou niveau null -> meme reference). */
    public static List<Integer> filter(ServerLevel level, List<Integer> ids) {
        if (ids == null || level == null || ids.isEmpty()) {
            // Returns the caller's own list here, not a copy, so callers must not rely on getting
            // a fresh list.
            return ids;
        }
        List<Integer> out = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            // Null ids cannot be looked up, so they are kept. The original order is preserved.
            if (id == null || !hidden(level, id)) {
                out.add(id);
            }
        }
        return out;
    }
}
