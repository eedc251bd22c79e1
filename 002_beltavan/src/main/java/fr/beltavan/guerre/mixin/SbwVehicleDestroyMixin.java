package fr.beltavan.guerre.mixin;

/**
 * Les véhicules SBW (VehicleEntity) : on injecte au début de
 * {@code VehicleEntity.destroy()} et on pousse la destruction vers
 * {@link fr.beltavan.guerre.war.Bareme#vehiculeDetruit}, côté serveur seulement.
 *
 * L'injection est en {@code require=0} et toute erreur d'appel est ignorée.
 */
@org.spongepowered.asm.mixin.Mixin(
        targets = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity",
        remap = false, priority = 900)
public abstract class SbwVehicleDestroyMixin {

    /**
     * With require = 0, the game still loads if destroy is absent, and the scoring hook then never
     * runs.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "destroy", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), require = 0)
    private void paxguerre$detruit(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not an Entity at compile
        // time.
        net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity) (Object) this;
        // Scoring runs on the server copy only, so a destruction is not counted twice.
        if (self.level().isClientSide()) return;
        // LinkageError is caught as well, so a missing getter or class in the vehicle library is
        // skipped instead of crashing.
        try {
            com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity v =
                    (com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity) (Object) this;
            fr.beltavan.guerre.war.Bareme.vehiculeDetruit(self, v.getLastAttackerUUID(), v.getLastDriverUUID());
        } catch (RuntimeException | LinkageError ignore) { /* jamais de crash sur un appel dont l'API a changé */ }
    }
}
