/*
 * Hooks the end of the build-site constructor: it finds the site's owner among online players,
 * asks VehiclePrices for a charge and stores it in the saved NationData map under "paxsbw:" plus
 * the site id. PaxSbwSiteMixin later removes that entry by the same key on finish or cancel. Each
 * missing piece (server, player, charge) ends the hook quietly, and runtime or linkage errors are
 * swallowed so that site creation itself never fails.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.commerce.VehiclePrices;
import fr.beltavan.territoires.nation.NationData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** When a PaxSBW build site is created, charges its online owner for the vehicle and stores
 *  the charge in NationData under the site's id. Inert when PaxSBW is absent. */
@Pseudo
@Mixin(targets = "fr.beltavan.paxsbw.assembly.BuildSite", remap = false)
public abstract class PaxSbwBuildSiteMixin {

    /**
     * Runs at RETURN, after the constructor body has set up the site; require = 0 makes an
     * unmatched target harmless instead of an error.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void paxterritoires$open(UUID id, BlockPos table, Direction facing, BoundingBox zone,
                                     ResourceLocation recipe, ResourceLocation entity, ItemStack result,
                                     float w, float l, float h, long start, long duration,
                                     UUID owner, String ownerName, List<ItemStack> consumed, CallbackInfo ci) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            // Only an online owner can be charged; when the owner is offline no entry is stored,
            // so finish and cancel later find nothing to settle.
            ServerPlayer p = server.getPlayerList().getPlayer(owner);
            if (p == null) return;
            VehiclePrices.Charge c = VehiclePrices.charge(p, "mis en chantier");
            // A null charge stores nothing, which leaves later finish and cancel with no entry for
            // this site.
            if (c == null) return;
            NationData d = NationData.get(server);
            d.dockCharges.put("paxsbw:" + id, c);
            // Marks the saved data as changed so the new entry is written on the next save.
            d.setDirty();
        } catch (RuntimeException | LinkageError ignored) { /* jamais bloquant */ }
    }
}
