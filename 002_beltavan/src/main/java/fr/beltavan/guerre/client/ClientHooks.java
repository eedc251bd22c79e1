package fr.beltavan.guerre.client;

import fr.beltavan.territoires.api.WarHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Entrées client appelées à la réception des paquets de guerre. */
public final class ClientHooks {
    private ClientHooks() {}

    public static void points(int[] d, java.util.List<String> labels) {
        java.util.List<WarHooks.ControlPoint> pts = new java.util.ArrayList<>();
        // d holds x, y, z triples. A trailing incomplete triple is ignored: length 7 gives two
        // points. A missing label becomes "".
        for (int i = 0; i + 2 < d.length; i += 3)
            pts.add(new WarHooks.ControlPoint(d[i], d[i + 1], d[i + 2],
                i / 3 < labels.size() ? labels.get(i / 3) : ""));
        WarHooks.clientPoints(pts);
    }

    /** Reçoit la carte de guerre (cache client). */
    public static void carte(String json) {
        CarteGuerre.recevoir(json);
    }

    /** Ouvre l'écran, ou le met à jour s'il est déjà ouvert ; une simple mise à jour n'ouvre pas d'écran. */
    public static void ouvrir(String json) {
        Minecraft mc = Minecraft.getInstance();
        // The check is a plain text match on "maj":true without spaces. Any other spelling opens a
        // new screen.
        if (mc.screen instanceof GuerreScreen s) s.maj(json);
        else if (!json.contains("\"maj\":true"))
            mc.setScreen(new GuerreScreen(json));
    }
}
