/*
 * Settles the charge recorded by PaxSbwBuildSiteMixin when the assembly service finishes or
 * cancels a site. Both hooks remove the NationData entry under the same key, so a charge is
 * settled at most once per site. On finish, the expectation handed to FleetUpkeep is set at HEAD
 * and cleared at RETURN, so it only lasts through the original finish call. On cancel, the refund
 * is computed from the stored price and a clamped config percentage.
 */
package fr.beltavan.territoires.mixin;

import fr.beltavan.paxsbw.PaxSbwConfig;
import fr.beltavan.paxsbw.assembly.BuildSite;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.VehiclePrices;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mixin into PaxSBW's AssemblyService (optional, unloaded mod = inert).
 *  The charge stored for a build site is looked up by the site's id. On finish it is handed to
 *  FleetUpkeep as an expected vehicle; on cancel a share of the price, set by
 *  PaxSbwConfig.REFUND_PERCENT, is refunded to the payer. */
@Pseudo
@Mixin(targets = "fr.beltavan.paxsbw.assembly.AssemblyService", remap = false)
public abstract class PaxSbwSiteMixin {

    /**
     * Must build exactly the key written by PaxSbwBuildSiteMixin ("paxsbw:" plus the site id), or
     * stored charges are never found.
     */
    private static String paxterritoires$key(BuildSite site) {
        return "paxsbw:" + site.id;
    }

    @Inject(method = "finish", at = @At("HEAD"), require = 0)
    private static void paxterritoires$finish(ServerLevel level, BuildSite site, CallbackInfo ci) {
        try {
            NationData d = NationData.get(level.getServer());
            // remove rather than get, so a second finish or cancel for the same site finds nothing
            // and cannot settle twice.
            VehiclePrices.Charge c = d.dockCharges.remove(paxterritoires$key(site));
            if (c != null) {
                // Set at HEAD so the expectation is already in place while the original finish
                // method runs.
                FleetUpkeep.expect(c.nation(), c.vehicle(), c.price(), c.category());
                d.setDirty();
            }
        } catch (RuntimeException | LinkageError ignored) { /* jamais bloquant */ }
    }

    /**
     * Runs on normal return and clears the expectation whether or not a charge was found at HEAD.
     */
    @Inject(method = "finish", at = @At("RETURN"), require = 0)
    private static void paxterritoires$finished(ServerLevel level, BuildSite site, CallbackInfo ci) {
        FleetUpkeep.clearExpected();
    }

    @Inject(method = "cancel", at = @At("HEAD"), require = 0)
    private static void paxterritoires$cancel(ServerLevel level, BuildSite site, String reason,
                                              Object[] lost, CallbackInfo ci) {
        try {
            NationData d = NationData.get(level.getServer());
            // Removing the entry means the charge is settled here even when the refund works out
            // to zero.
            VehiclePrices.Charge c = d.dockCharges.remove(paxterritoires$key(site));
            if (c == null) return;
            // Clamps the configured percentage to 0..100: a value of 150 becomes 100 and -5
            // becomes 0.
            int pct = Math.max(0, Math.min(100, PaxSbwConfig.REFUND_PERCENT.get()));
            // Long arithmetic with truncation: a price of 1999 at 50% gives 99950 / 100 = 999.
            long back = c.price() * pct / 100L;
            // A zero result (0% or a very small price) skips both the refund and the message.
            if (back > 0) {
                // The refund reuses the original payer, nation, treasury, vehicle and category,
                // replacing only the amount.
                VehiclePrices.refund(d, new VehiclePrices.Charge(
                        c.payer(), c.nation(), c.treasury(), back, c.vehicle(), c.category()));
            }
            // The message needs the payer online; the refund above is made either way.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(c.payer());
            if (p != null && back > 0) {
                p.sendSystemMessage(Msg.info(
                        Tr.f("Chantier annulé : %s remboursés (%s %% du prix).", Money.fmt(back), pct)));
            }
        } catch (RuntimeException | LinkageError ignored) { /* jamais bloquant */ }
    }
}
