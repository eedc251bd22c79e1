package beltavan.arenaaffichage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * paxArenaAffichage — affichage client de l'arène : classement, bandeau de départ
 * et annonce du vainqueur.
 *
 * CLIENT UNIQUEMENT : les payloads ne sont enregistrés que côté client.
 */
@Mod("paxarenaaffichage")
public final class PaxArenaAffichage {

    public static final String MODID = "paxarenaaffichage";

    public PaxArenaAffichage(IEventBus modBus) {
        // Handlers are registered only on the client distribution.
        if (FMLEnvironment.dist != Dist.CLIENT) return; // jamais sur le dédié
        // optional() lets the client join servers that lack these channels. Each handler defers to
        // the client main thread through enqueueWork, where the screen and the banner state are
        // used.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").optional()
                        .playToClient(ClassementPayload.TYPE, ClassementPayload.CODEC,
                                (p, ctx) -> ctx.enqueueWork(() -> EcranClassement.ouvrir(p)))
                        .playToClient(DepartPayload.TYPE, DepartPayload.CODEC,
                                (p, ctx) -> ctx.enqueueWork(() -> BandeauDepart.recevoir(p)))
                        .playToClient(VictoirePayload.TYPE, VictoirePayload.CODEC,
                                (p, ctx) -> ctx.enqueueWork(() -> BandeauDepart.recevoir(p))));
    }
}
