package fr.beltavan.paxsbw.mixin;

import fr.beltavan.paxsbw.assembly.SiteVisuals;
import fr.beltavan.paxsbw.network.PaxNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applied to all Display entities. Two behaviours:
 *   1. keep PaxSBW visuals out of world saves;
 *   2. hide PaxSBW <i>vpart</i> slices from players that have the client mod.
 */
@Mixin(Display.class)
public abstract class EntityBroadcastMixin extends Entity {

    /**
     * Needed only so the class compiles while extending Entity; Mixin never runs this constructor.
     */
    protected EntityBroadcastMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * Added to every Display entity; displays that are not PaxSBW visuals fall through to the
     * normal save rule.
     */
    @Override
    public boolean shouldBeSaved() {
        // PaxSBW visuals are not saved unless legacy persistence is enabled.
        if (!SiteVisuals.LEGACY_PERSIST && SiteVisuals.isPaxVisual(this)) return false;
        return super.shouldBeSaved();
    }

    /**
     * Both conditions are required: untagged displays, and players without the client mod, fall
     * through to the default check.
     */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // Players with the client mod do not receive vehicle-part slices.
        if (this.getTags().contains(PaxNetwork.VEHICLE_PART_TAG)
                && PaxNetwork.hasClientMod(player)) return false;
        return super.broadcastToPlayer(player);
    }
}
