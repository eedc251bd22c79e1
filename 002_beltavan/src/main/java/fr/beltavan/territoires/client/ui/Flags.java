package fr.beltavan.territoires.client.ui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Drapeaux des nations.
 *
 * <p>Chaque drapeau est lu depuis une texture {@code assets/paxterritoires/textures/flags/<id>.png}.
 * En son absence — ou si l'id n'est pas fourni —, on retombe sur un rectangle à la couleur
 * de la nation.</p>
 *
 * <p>Le drapeau est entouré d'un liseré noir.</p>
 */
public final class Flags {
    private Flags() {
    }

    /** Mémorise si un fichier existe, pour ne pas le chercher à chaque image. */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();

    /** Marqueur « ce fichier n'existe pas ». Comparé par identité. */
    private static final ResourceLocation MISSING =
            ResourceLocation.withDefaultNamespace("missing");

    /**
     * La texture du drapeau {@code id}, ou {@code null} si elle n'existe pas (on dessinera
     * alors le rectangle de couleur de repli). Le résultat est mis en cache.
     */
    private static ResourceLocation texture(String id) {
        if (id == null || id.isEmpty()) return null;
        // Misses are stored too, as MISSING, because computeIfAbsent records no entry when the
        // function returns null; the resource lookup would then run again every frame.
        ResourceLocation cached = CACHE.computeIfAbsent(id, k -> {
            ResourceLocation rl =
                    ResourceLocation.tryBuild("paxterritoires", "textures/flags/" + k + ".png");
            // tryBuild gives null when the id holds characters a resource path rejects, and an
            // empty Optional means no loaded resource pack has the file. Either case counts as
            // missing.
            if (rl != null && !Minecraft.getInstance().getResourceManager().getResource(rl).isEmpty()) {
                return rl;
            }
            return MISSING;
        });
        // The check is by identity, so only the marker object itself means "absent".
        return cached == MISSING ? null : cached;
    }

    /**
     * Dessine un drapeau dans un rectangle {@code w}×{@code h} (px écran), contour inclus.
     *
     * @param fallback couleur RVB utilisée si le drapeau n'a pas de texture
     * @return l'abscisse juste après le drapeau, pour enchaîner un libellé
     */
    public static int draw(GuiGraphics g, String id, int x, int y, int w, int h, int fallback) {
        // Liseré : le drapeau reste lisible sur les aplats pâles.
        g.fill(x, y, x + w, y + h, 0xFF000000);

        ResourceLocation tex = texture(id);
        if (tex != null) {
            // Texture source de 96×64, étirée dans le cadre intérieur.
            g.blit(tex, x + 1, y + 1, w - 2, h - 2, 0, 0, 96, 64, 96, 64);
        } else {
            // fallback is plain RGB. OR-ing in 0xFF000000 makes it opaque, so a value like
            // 0x3355AA still shows.
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | fallback);
        }
        // The same end x is returned whether a texture or the fallback colour was drawn.
        return x + w;
    }

    /** Comme {@link #draw}, mais assombri. */
    public static int drawDim(GuiGraphics g, String id, int x, int y, int w, int h, int fallback) {
        // The veil covers only the inner rectangle, so the black border keeps its full contrast.
        draw(g, id, x, y, w, h, fallback);
        // Voile sombre au-dessus.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xA0101214);
        return x + w;
    }

    /** Oublie les drapeaux connus. */
    public static void clearCache() {
        // Entries are never refreshed otherwise. A flag file added or removed later keeps its
        // cached answer until this runs.
        CACHE.clear();
    }
}
