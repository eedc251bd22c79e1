/*
 * Client-side hook that re-sorts the list returned by the tab overlay's getPlayerInfos. Country
 * and leader status are read only from the displayed tab-list name text, so they follow whatever
 * the server puts into that name. Ties fall through the comparator chain down to the profile name.
 */
package fr.beltavan.territoires.mixin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Overrides the Tab list order: spectators last, then by country, leaders first, then by name. */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {

    @Inject(method = "getPlayerInfos", at = @At("RETURN"), cancellable = true)
    private void paxterritoires$sortByNation(CallbackInfoReturnable<List<PlayerInfo>> cir) {
        // Sorts a fresh copy and returns it, leaving the original returned list object untouched.
        List<PlayerInfo> list = new ArrayList<>(cir.getReturnValue());
        list.sort(Comparator
                .comparingInt((PlayerInfo p) -> p.getGameMode() == GameType.SPECTATOR ? 1 : 0)
                .thenComparing((PlayerInfo p) -> country(p))
                .thenComparingInt((PlayerInfo p) -> leader(p) ? 0 : 1)
                .thenComparing(p -> p.getProfile().getName(), String.CASE_INSENSITIVE_ORDER));
        cir.setReturnValue(list);
    }

    private static String shown(PlayerInfo p) {
        // A missing display name counts as empty text, so the player gets no country and is not a
        // leader.
        return p.getTabListDisplayName() == null ? "" : p.getTabListDisplayName().getString();
    }

    /** Text between the first '[' and ']' of the shown name; players without one sort last. */
    private static String country(PlayerInfo p) {
        String s = shown(p);
        int open = s.indexOf('[');
        int close = s.indexOf(']');
        return open >= 0 && close > open ? s.substring(open + 1, close).toLowerCase(Locale.ROOT) : "\uffff";
    }

    private static boolean leader(PlayerInfo p) {
        // A player is a leader only when the shown name begins with the star character ★.
        return shown(p).startsWith("\u2605");
    }
}
