/*
 * Routes each decoded server payload to the client screen it belongs to, choosing whether to
 * refresh an open screen, open a new one, or leave the current screen alone. Map and freight views
 * reuse a matching open screen and otherwise open only when no screen or a related one is showing,
 * so an unrelated screen is not replaced. Nation views first update the shared view held by
 * NationScreenBase, then decide which tab to show. The remaining payloads go straight to static
 * onView methods, and claim overlays are drawn only when JourneyMap is loaded.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.network.AtmViewPayload;
import fr.beltavan.territoires.network.CarViewPayload;
import fr.beltavan.territoires.network.ClaimsPayload;
import fr.beltavan.territoires.network.DeliveryViewPayload;
import fr.beltavan.territoires.network.FreightViewPayload;
import fr.beltavan.territoires.network.GarageViewPayload;
import fr.beltavan.territoires.network.MachineViewPayload;
import fr.beltavan.territoires.network.MapDataPayload;
import fr.beltavan.territoires.network.MarketViewPayload;
import fr.beltavan.territoires.network.NationViewPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

/** Handlers client des paquets reçus. */
public final class ClientHandlers {
    private ClientHandlers() {}

    public static void onMapData(MapDataPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof ClaimMapScreen screen) {
            screen.setData(payload);
        } else if (mc.screen == null || mc.screen instanceof NationScreenBase) {
            mc.setScreen(new ClaimMapScreen(payload));
        }
    }

    public static void onNationView(NationViewPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Stored before any screen is created or notified below, so the screen that reacts already
        // sees the new data.
        NationScreenBase.setView(payload);
        Screen s = mc.screen;
        if (s instanceof NationScreenBase base) {
            // Branch order matters: a server-requested open on another tab takes priority over the
            // no-nation fallback to the overview.
            if (payload.open() && base.tab() != payload.tab()) {
                mc.setScreen(NationScreenBase.forTab(payload.tab())); // bascule d'onglet sur ordre serveur
            } else if (!payload.hasNation() && !(s instanceof NationInfoScreen)) {
                mc.setScreen(new NationInfoScreen()); // plus de nation → retour à la vue d'ensemble
            } else if (payload.hasNation() && s instanceof NationInfoScreen && base.tab() != payload.tab()) {
                mc.setScreen(NationScreenBase.forTab(payload.tab())); // rejoint une nation → onglet demandé
            } else {
                base.onViewUpdated();
            }
        } else if (payload.open() && (s == null || s instanceof ClaimMapScreen)) {
            // Ouvre directement l'onglet demandé par le serveur.
            mc.setScreen(NationScreenBase.forTab(payload.tab()));
        }
    }

    public static void onFreightView(FreightViewPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Only a screen for the same position is updated; a payload for another position builds a
        // fresh FreightScreen in its place.
        if (mc.screen instanceof FreightScreen fs && fs.pos() == payload.pos()) {
            fs.setData(payload);
        } else if (mc.screen == null || mc.screen instanceof FreightScreen) {
            mc.setScreen(new FreightScreen(payload));
        }
    }

    public static void onAtmView(AtmViewPayload payload) { AtmScreen.onView(payload); }

    public static void onMarketView(MarketViewPayload payload) { MarketScreen.onView(payload); }

    public static void onDeliveryView(DeliveryViewPayload payload) { DeliveryScreen.onView(payload); }

    public static void onGarageView(GarageViewPayload payload) { GarageScreen.onView(payload); }

    public static void onCarView(CarViewPayload payload) { ConcessionScreen.onView(payload); }

    public static void onClaims(ClaimsPayload payload) {
        // Optionnel : l'overlay JourneyMap n'est rendu que si le mod est présent.
        if (ModList.get().isLoaded("journeymap")) JourneyMapHook.draw(payload);
    }

    public static void onMachineView(MachineViewPayload payload) { MachineScreens.onView(payload); }
}
