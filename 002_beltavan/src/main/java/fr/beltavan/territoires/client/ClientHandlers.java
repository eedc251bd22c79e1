/*
 * Applies each payload received from the server on the client, by refreshing the screen already
 * open or by opening a new one. Map, nation and freight views open a screen only when nothing is
 * shown or a related screen is up, so an unrelated open screen is left alone and the payload is
 * dropped. The remaining payloads go to static handlers of their screen or client module, and
 * claims reach the JourneyMap hook only when that mod is loaded.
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
import fr.beltavan.territoires.network.ParcelsPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

/**
 * Traitement côté client des paquets reçus : mise à jour ou ouverture des écrans concernés.
 */
public final class ClientHandlers {

    private ClientHandlers() {}

    public static void onMapData(MapDataPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // An open map screen is updated in place; the map opens in place of a nation tab or when
        // no screen is shown.
        if (minecraft.screen instanceof ClaimMapScreen screen) {
            screen.setData(payload);
        } else if (minecraft.screen == null || minecraft.screen instanceof NationScreenBase) {
            // Première ouverture, ou rafraîchissement depuis un autre onglet : on bascule sur la carte.
            minecraft.setScreen(new ClaimMapScreen(payload));
        }
    }

    public static void onNationView(NationViewPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The view is stored before any screen is built, so a screen created by forTab, or
        // refreshed by onViewUpdated, reads this payload.
        NationScreenBase.setView(payload);
        Screen s = minecraft.screen;
        if (s instanceof NationScreenBase base) {
            // The checks run in order and each switch returns. An explicit open request for
            // another tab comes first, then losing the nation forces the info sheet, then joining
            // from the info sheet moves to the requested tab. Only when none of these applies is
            // the current screen refreshed.
            if (payload.open() && base.tab() != payload.tab()) {
                minecraft.setScreen(NationScreenBase.forTab(payload.tab()));
                return;
            }
            if (!payload.hasNation() && !(s instanceof NationInfoScreen)) {
                // Plus de nation alors qu'un autre onglet est ouvert : on revient à la fiche.
                minecraft.setScreen(new NationInfoScreen());
                return;
            }
            if (payload.hasNation() && s instanceof NationInfoScreen && base.tab() != payload.tab()) {
                // On vient de REJOINDRE une nation depuis la fiche d'info : on passe à l'onglet demandé.
                minecraft.setScreen(NationScreenBase.forTab(payload.tab()));
                return;
            }
            base.onViewUpdated();
        } else if (payload.open() && (s == null || s instanceof ClaimMapScreen)) {
            minecraft.setScreen(NationScreenBase.forTab(payload.tab()));
        }
    }

    public static void onFreightView(FreightViewPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The screen is refreshed in place only when its pos() == payload.pos(); a freight screen
        // for another pos is replaced by a new one.
        if (minecraft.screen instanceof FreightScreen fs && fs.pos() == payload.pos()) {
            fs.setData(payload);
        } else if (minecraft.screen == null || minecraft.screen instanceof FreightScreen) {
            minecraft.setScreen(new FreightScreen(payload));
        }
    }

    public static void onAtmView(AtmViewPayload payload) {
        AtmScreen.onView(payload);
    }

    public static void onMarketView(MarketViewPayload payload) {
        MarketScreen.onView(payload);
    }

    public static void onDeliveryView(DeliveryViewPayload payload) {
        DeliveryScreen.onView(payload);
    }

    public static void onGarageView(GarageViewPayload payload) {
        GarageScreen.onView(payload);
    }

    public static void onCarView(CarViewPayload payload) {
        ConcessionScreen.onView(payload);
    }

    public static void onClaims(ClaimsPayload payload) {
        if (ModList.get().isLoaded("journeymap")) {
            JourneyMapHook.draw(payload);
        }
    }

    public static void onParcels(ParcelsPayload payload) {
        ParcelClient.onData(payload);
    }

    public static void onMachineView(MachineViewPayload payload) {
        MachineScreens.onView(payload);
    }
}
