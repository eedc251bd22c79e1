package fr.beltavan.territoires.client;

import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.network.ParcelsPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * État client des parcelles : données reçues du serveur, écran des
 * parcelles, tracé JourneyMap facultatif et création par deux coins.
 */
public final class ParcelClient {
    private ParcelClient() { }

    static ParcelsPayload data;
    /** Premier coin d'une création rapide, en attente du second coin. */
    static int[] corner;

    static void onData(ParcelsPayload p) {
        // Stored before the hook and screen update so byId/at see the new data.
        data = p;
        Minecraft mc = Minecraft.getInstance();
        if (ModList.get().isLoaded("journeymap")) {
            JourneyMapHook.drawParcels(p);
        }
        // Écran ouvert : mise à jour ; sinon ouverture sur la parcelle demandée.
        if (mc.screen instanceof ParcelScreen ps) { ps.onData(p); return; }
        // A focus id opens the screen only if that parcel exists in the payload just received; the
        // current screen is passed to the new one.
        if (!p.focus().isEmpty() && byId(p.focus()) != null) {
            mc.setScreen(new ParcelScreen(mc.screen, p.focus()));
            return;
        }
        // Reached only when no parcel screen was updated or opened, so the message goes to chat
        // instead.
        if (!p.message().isEmpty() && mc.player != null) {
            mc.player.displayClientMessage(Component.literal(
                L.tr(p.message())).withStyle(
                p.error() ? ChatFormatting.RED : ChatFormatting.GREEN), false);
        }
    }

    static ParcelsPayload.Entry byId(String id) {
        if (data == null) return null;
        // Linear scan; the first match wins.
        for (ParcelsPayload.Entry e : data.parcels()) if (e.id().equals(id)) return e;
        return null;
    }

    static ParcelsPayload.Entry at(int x, int z) {
        if (data == null) return null;
        // With overlapping parcels, the one listed first is returned.
        for (ParcelsPayload.Entry e : data.parcels()) if (e.contains(x, z)) return e;
        return null;
    }

    static void send(String action, String arg) {
        // Tab -1 is sent as the originating tab.
        PacketDistributor.sendToServer(new NationActionPayload(action, arg, -1));
    }

    static boolean manager() { return data != null && data.manager(); }

    static String me() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? "" : p.getUUID().toString();
    }

    /** Premier appel : mémorise le premier coin ; second appel : demande la création. */
    static void cornerAt(int x, int z) {
        // Two-click state: a null corner means the next click is a first corner.
        if (corner == null) {
            corner = new int[]{x, z};
            if (Minecraft.getInstance().player != null)
                Minecraft.getInstance().player.displayClientMessage(Component.literal(
                    L.tr(L.f("Premier coin : X %s · Z %s. Clic droit sur le coin opposé : « second coin ici ».", x, z))), true);
        } else {
            int[] first = corner;
            // Cleared before sending so the next click starts a new pair whatever the server
            // answers. The argument is "x1|z1|x2|z2" in click order, for example 10|-4|25|30.
            corner = null;
            send("parcel_create", first[0] + "|" + first[1] + "|" + x + "|" + z);
        }
        // Redessine les parcelles sur la carte JourneyMap.
        if (data != null && ModList.get().isLoaded("journeymap"))
            JourneyMapHook.drawParcels(data);
    }

}
