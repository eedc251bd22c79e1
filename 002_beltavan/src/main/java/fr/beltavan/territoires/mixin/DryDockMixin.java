package fr.beltavan.territoires.mixin;

import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.commerce.VehiclePrices;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.nation.NationData;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cale sèche PaxNaval : contrôle de recherche et de prix avant la mise
 *  en chantier, paiement à la mise en chantier, remboursement à
 *  l'annulation ou à la casse, passage à l'entretien au lancement. Les
 *  champs `state` et `selected` de la BlockEntity sont lus par réflexion. */
@Pseudo
@Mixin(targets = "fr.beltavan.paxnaval.drydock.DryDockBlockEntity", remap = false)
public abstract class DryDockMixin {

  /**
   * Both fields are looked up once and cached for all docks. getDeclaredField searches only the
   * runtime class itself, not its superclasses.
   */
  private static Field paxterritoires$state;
  private static Field paxterritoires$selected;

  /**
   * Any reflective or runtime failure returns null, so an unreadable field means no check rather
   * than a blocked build.
   */
  private Object paxterritoires$get(String name) {
    try {
      Field f = name.equals("state") ? paxterritoires$state : paxterritoires$selected;
      if (f == null) {
        f = getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (name.equals("state")) paxterritoires$state = f;
        else paxterritoires$selected = f;
      }
      return f.get(this);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null; // structure inattendue : on ne bloque pas
    }
  }

  /**
   * -1 when the field is missing or not an Integer. It matches neither 0 nor 1, so the gate skips,
   * the refund skips and the pay step drops the pending price.
   */
  private int paxterritoires$state() {
    return paxterritoires$get("state") instanceof Integer i ? i : -1;
  }

  private String paxterritoires$key() {
    BlockEntity be = (BlockEntity) (Object) this;
    // Key is "<dimension>|<packed block pos>", so docks at the same position in two dimensions
    // keep separate charges.
    return be.getLevel() == null ? "" : be.getLevel().dimension().location() + "|"
        + be.getBlockPos().asLong();
  }

  /** Avant la mise en chantier : refus si la recherche manque ou si le
   *  prix du navire sélectionné n'est pas accepté. */
  @Inject(method = "startBuild", at = @At("HEAD"), cancellable = true, require = 0)
  private void paxterritoires$gate(ServerPlayer p, ServerLevel level, List<?> ships,
      CallbackInfo ci) {
    // Only a dock in state 0 is checked. Any other state passes through untouched.
    if (paxterritoires$state() != 0) return;
    if (!(paxterritoires$get("selected") instanceof String selected)
        || selected.isEmpty()) return;
    // tryParse gives null for a malformed id, and the build then goes ahead with no research or
    // price check.
    ResourceLocation id = ResourceLocation.tryParse(selected);
    // Research is checked first. The price step runs only when research allows.
    if (id != null && (ResearchGates.denyRecipe(p, id)
        || VehiclePrices.beforeAssemble(p, id))) {
      ci.cancel();
    }
  }

  @Inject(method = "startBuild", at = @At("RETURN"), require = 0)
  private void paxterritoires$pay(ServerPlayer p, ServerLevel level, List<?> ships,
      CallbackInfo ci) {
    // Any state other than 1 after startBuild means the build did not start, so the pending price
    // is dropped instead of charged.
    if (paxterritoires$state() != 1) { VehiclePrices.cancel(p); return; }
    // Paiement à la mise en chantier, enregistré par position de la cale.
    VehiclePrices.Charge c = VehiclePrices.charge(p, "mis en chantier");
    if (c == null) return;
    NationData d = NationData.get(level.getServer());
    // put replaces any charge already stored for this dock without refunding it.
    d.dockCharges.put(paxterritoires$key(), c);
    d.setDirty();
  }

  /** Annulation revenue à l'état initial : la charge enregistrée est
   *  remboursée. */
  @Inject(method = "cancel", at = @At("RETURN"), require = 0)
  private void paxterritoires$refund(CallbackInfo ci) {
    BlockEntity be = (BlockEntity) (Object) this;
    if (paxterritoires$state() != 0 || be.getLevel() == null
        || be.getLevel().getServer() == null) return;
    NationData d = NationData.get(be.getLevel().getServer());
    // The charge is removed before the refund, so a later cancel or dropAll cannot refund it
    // twice.
    VehiclePrices.Charge c = d.dockCharges.remove(paxterritoires$key());
    if (c != null) VehiclePrices.refund(d, c);
  }

  /** Vidage de la cale (côté serveur) : la charge encore enregistrée
   *  est retirée et remboursée. */
  @Inject(method = "dropAll", at = @At("HEAD"), require = 0)
  private void paxterritoires$broken(CallbackInfo ci) {
    Level level = ((BlockEntity) (Object) this).getLevel();
    // Skipped on the client, since charges live in server-side NationData.
    if (level == null || level.isClientSide() || level.getServer() == null) return;
    NationData d = NationData.get(level.getServer());
    VehiclePrices.Charge c = d.dockCharges.remove(paxterritoires$key());
    if (c != null) VehiclePrices.refund(d, c);
  }

  /** Lancement : l'achat bascule sur le suivi d'entretien. */
  @Inject(method = "finishLaunch", at = @At("HEAD"), require = 0)
  private void paxterritoires$launch(CallbackInfo ci) {
    Level level = ((BlockEntity) (Object) this).getLevel();
    if (level == null || level.getServer() == null) return;
    NationData d = NationData.get(level.getServer());
    // The charge is removed at launch, so breaking the dock afterwards refunds nothing.
    VehiclePrices.Charge c = d.dockCharges.remove(paxterritoires$key());
    if (c != null) {
      FleetUpkeep.expect(
          c.nation(), c.vehicle(), c.price(), c.category());
      d.setDirty();
    }
  }

  /** Le suivi attendu est effacé à la fin du lancement. */
  @Inject(method = "finishLaunch", at = @At("RETURN"), require = 0)
  private void paxterritoires$launched(CallbackInfo ci) {
    // Cleared even when no charge was found, so an expectation never outlives this finishLaunch
    // call.
    FleetUpkeep.clearExpected();
  }
}
