/*
 * At entry to processBlockList, copies the blocks, finds the explosion's level and, when it is a
 * ServerLevel, lets ProtectionEvents.shield and then Blindage.appliquer edit that copy before it
 * replaces the argument. The level comes from a cached reflective read of Explosion's field
 * "level", with the direct source entity's level as fallback. Any runtime or linkage error returns
 * the list unchanged, so the explosion still proceeds.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.event.Blindage;
import fr.beltavan.territoires.event.ProtectionEvents;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Applies the protection chain (ProtectionEvents, Blindage) to the block list of SBW's
 *  CustomExplosion before its blocks are processed. */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.tools.CustomExplosion", remap = false)
public abstract class SbwExplosionMixin {

    /** Explosion.level, read reflectively as Object and only used after an instanceof check;
     *  falls back to the level of the direct source entity. */
    private static Field paxterritoires$levelField;

    /**
     * Looks up the Field on first use, caches it in the static, and reads it on every call.
     */
    private static Object paxterritoires$level(Explosion ex) {
        try {
            if (paxterritoires$levelField == null) {
                Field f = Explosion.class.getDeclaredField("level");
                f.setAccessible(true);
                paxterritoires$levelField = f;
            }
            return paxterritoires$levelField.get(ex);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fallback when the reflective read fails: the level of the entity that directly
            // caused the explosion, or null when there is none, which makes the caller skip
            // protection.
            Entity src = ex.getDirectSourceEntity();
            return src == null ? null : src.level();
        }
    }

    @ModifyVariable(method = "processBlockList", at = @At("HEAD"), argsOnly = true, require = 0)
    private Collection<? extends BlockPos> paxterritoires$protect(Collection<? extends BlockPos> blocks) {
        try {
            Explosion ex = (Explosion) (Object) this;
            // Null or empty lists skip all work; the instanceof test also rejects a null level and
            // any client level.
            if (blocks == null || blocks.isEmpty() || !(paxterritoires$level(ex) instanceof ServerLevel sl)) return blocks;
            // A mutable copy that both handlers receive and can edit in place.
            ArrayList<BlockPos> kept = new ArrayList<>(blocks);
            ProtectionEvents.shield(sl, ex, kept);
            // Blindage receives the list as shield left it.
            Blindage.appliquer(sl, ex, kept);
            return kept;
        } catch (RuntimeException | LinkageError ignored) {
            return blocks;                                  // jamais bloquant
        }
    }
}
