/*
 * Runs after the player-info sync message constructor and swaps the stored list for a filtered
 * copy. Nothing changes when SbwRadarHide is off, when the list is null or empty, or when the
 * dimension has no server level.
 */
package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.network.message.receive.PlayerInfoSyncMessage;

import fr.beltavan.territoires.anticheat.SbwRadarHide;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Removes players hidden by SbwRadarHide from the player-info sync payload, unless they are
 *  on a vehicle or friendly. */
@Mixin(targets = "com.atsuishio.superbwarfare.network.message.receive.PlayerInfoSyncMessage",
        remap = false)
public abstract class SbwPlayerInfoHideMixin {

    @Shadow @Final @Mutable
    private List<PlayerInfoSyncMessage.SyncedPlayerInfo> list;

    @Inject(method = "<init>(Lnet/minecraft/resources/ResourceLocation;Ljava/util/List;)V",
            at = @At("RETURN"), require = 0)
    private void paxterritoires$hide(ResourceLocation dim,
                                     List<PlayerInfoSyncMessage.SyncedPlayerInfo> in, CallbackInfo ci) {
        if (!SbwRadarHide.on() || list == null || list.isEmpty()) return;

        ServerLevel level = SbwRadarHide.level(dim);
        if (level == null) return;

        // Filtering a new list leaves the list object given to the constructor unaltered.
        List<PlayerInfoSyncMessage.SyncedPlayerInfo> out = new ArrayList<>(list);
        // An entry is dropped only when all three conditions hold: the player is not on a vehicle,
        // the relation is not "friendly" in any letter case, and SbwRadarHide reports the entity
        // id as hidden. For example, a hidden player riding a vehicle stays listed.
        out.removeIf(p -> !p.getOnVehicle()
                && !"friendly".equalsIgnoreCase(p.getRelation())
                && SbwRadarHide.hidden(level, p.getEntityId()));
        this.list = out;
    }
}
