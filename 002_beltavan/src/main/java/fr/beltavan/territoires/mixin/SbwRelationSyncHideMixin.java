/*
 * After the entity-relation sync message is built, replaces its hostile and neutral id lists with
 * what SbwRadarHide.filter returns for the level of the message's dimension, so hidden entities
 * never reach the client; the friendly list stays as given.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.anticheat.SbwRadarHide;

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

/**
 * Filtre (SbwRadarHide) les listes d'entités hostiles et neutres du message de synchronisation
 * envoyé au client : les entités masquées n'y sont pas transmises. require=0 : sans effet si le
 * constructeur change.
 */
@Mixin(targets = "com.atsuishio.superbwarfare.network.message.receive.EntityRelationSyncMessage",
       remap = false)
public abstract class SbwRelationSyncHideMixin {

    @Shadow @Mutable @Final private List<Integer> hostileIds;
    @Shadow @Mutable @Final private List<Integer> neutralIds;

    /**
     * Runs at RETURN, once the constructor has already stored its lists in the fields.
     */
    @Inject(method = "<init>(Lnet/minecraft/resources/ResourceLocation;Ljava/util/List;Ljava/util/List;Ljava/util/List;)V",
            at = @At("RETURN"), require = 0)
    private void paxterritoires$hide(ResourceLocation dim, List<Integer> friendly, List<Integer> hostile,
                                     List<Integer> neutral, CallbackInfo ci) {
        // When hiding is off, the message is sent exactly as constructed.
        if (!SbwRadarHide.on()) return;
        ServerLevel level = SbwRadarHide.level(dim);
        // With no server level for the dimension, the message keeps its unfiltered lists.
        if (level == null) return;
        hostileIds = SbwRadarHide.filter(level, hostileIds);
        neutralIds = SbwRadarHide.filter(level, neutralIds);
    }
}
