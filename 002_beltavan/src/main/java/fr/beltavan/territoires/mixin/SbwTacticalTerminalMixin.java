/*
 * Filters the tactical map's markers on the client by redirecting the four
 * ClientSyncedEntityHandler getters called in renderFriendlyMarkers. Each redirect still calls the
 * original getter with the same level and passes its list to TacticalTerminalFilter, so the screen
 * draws only what the filter returns. Friendly entities go through friendly, neutral and hostile
 * entities both go through enemies, and player info goes through players.
 */
package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.client.ClientSyncedEntityHandler;

import fr.beltavan.territoires.client.TacticalTerminalFilter;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Filtre le Terminal tactique côté rendu (TacticalTerminalFilter).
 *
 * On REDIRIGE les getters de ClientSyncedEntityHandler utilisés par renderFriendlyMarkers pour
 * filtrer leurs listes. `require = 0` : si une cible ne correspond plus, l'injection est ignorée.
 */
@Mixin(targets = "com.atsuishio.superbwarfare.client.screens.TacticalMapScreen", remap = false)
public abstract class SbwTacticalTerminalMixin {

    /**
     * Each redirect keeps the getter's shape: it takes the same level argument and returns a list
     * of the same element type.
     */
    @Redirect(method = "renderFriendlyMarkers", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/client/ClientSyncedEntityHandler;"
                            + "getSyncedFriendlyEntities(Lnet/minecraft/world/level/Level;)"
                            + "Ljava/util/List;"))
    private List<Entity> paxterritoires$friendly(Level level) {
        // The original getter still runs, and the filter only narrows its result.
        return TacticalTerminalFilter.friendly(level, ClientSyncedEntityHandler.getSyncedFriendlyEntities(level));
    }

    /**
     * Neutral entities go through the same enemies filter as the hostile ones below.
     */
    @Redirect(method = "renderFriendlyMarkers", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/client/ClientSyncedEntityHandler;"
                            + "getSyncedNeutralEntities(Lnet/minecraft/world/level/Level;)"
                            + "Ljava/util/List;"))
    private List<Entity> paxterritoires$neutral(Level level) {
        return TacticalTerminalFilter.enemies(level, ClientSyncedEntityHandler.getSyncedNeutralEntities(level));
    }

    @Redirect(method = "renderFriendlyMarkers", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/client/ClientSyncedEntityHandler;"
                            + "getSyncedHostileEntities(Lnet/minecraft/world/level/Level;)"
                            + "Ljava/util/List;"))
    private List<Entity> paxterritoires$hostile(Level level) {
        return TacticalTerminalFilter.enemies(level, ClientSyncedEntityHandler.getSyncedHostileEntities(level));
    }

    /**
     * Player entries are ClientSyncedPlayer objects rather than entities, so they need their own
     * filter.
     */
    @Redirect(method = "renderFriendlyMarkers", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lcom/atsuishio/superbwarfare/client/ClientSyncedEntityHandler;"
                            + "getSyncedPlayerInfo(Lnet/minecraft/world/level/Level;)"
                            + "Ljava/util/List;"))
    private List<ClientSyncedEntityHandler.ClientSyncedPlayer> paxterritoires$players(Level level) {
        return TacticalTerminalFilter.players(level, ClientSyncedEntityHandler.getSyncedPlayerInfo(level));
    }
}
