/*
 * Runs after the sync message constructor and replaces the stored entity list with a filtered
 * copy, so the message carries the filtered list from then on. Nothing changes when SbwRadarHide
 * is off, when the list is null or empty, or when the dimension has no server level.
 */
package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.network.message.receive.BeyondVisualEntitySyncMessage;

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

/** Removes entities hidden by SbwRadarHide from the beyond-visual entity sync payload. */
@Mixin(targets = "com.atsuishio.superbwarfare.network.message.receive.BeyondVisualEntitySyncMessage",
        remap = false)
public abstract class SbwBeyondVisualHideMixin {

    @Shadow @Final @Mutable
    private List<BeyondVisualEntitySyncMessage.SyncedEntity> list;

    @Inject(method = "<init>(Lnet/minecraft/resources/ResourceLocation;Ljava/util/List;)V",
            at = @At("RETURN"), require = 0)
    private void paxterritoires$hide(ResourceLocation dim,
                                     List<BeyondVisualEntitySyncMessage.SyncedEntity> in, CallbackInfo ci) {
        if (!SbwRadarHide.on() || list == null || list.isEmpty()) return;

        ServerLevel level = SbwRadarHide.level(dim);
        if (level == null) return;

        // Filters a new list and then reassigns the field, so the list object passed in is not
        // altered.
        List<BeyondVisualEntitySyncMessage.SyncedEntity> out = new ArrayList<>(list);
        // Entries already flagged as removed are always kept; only live entries whose id
        // SbwRadarHide reports as hidden are dropped.
        out.removeIf(e -> !e.getRemoved() && SbwRadarHide.hidden(level, e.getId()));
        this.list = out;
    }
}
