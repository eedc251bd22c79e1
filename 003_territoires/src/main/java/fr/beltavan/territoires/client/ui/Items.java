package fr.beltavan.territoires.client.ui;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Résolution d'ids d'items en icônes/libellés dessinables.
 *
 * <p>Un {@link ItemStack} est mis en cache par id.</p>
 */
public final class Items {
    private Items() {
    }

    /**
     * Never cleared, so an id resolved to a barrier stays a barrier for the session.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    /** La pile correspondant à {@code id} ; une barrière si l'id est invalide ou inconnu. */
    public static ItemStack stack(String id) {
        // Monnaie virtuelle (solde pax, pas un item) : représentée par le billet de 100.
        if ("ecus".equals(id)) id = "paxterritoires:billet_100";
        // "ecus" is remapped before the lookup, so it shares its cache entry with the 100 note.
        return CACHE.computeIfAbsent(id, k -> {
            ResourceLocation rl = ResourceLocation.tryParse(k);
            // An unparsable id and an id missing from the registry both give a barrier, never
            // null.
            if (rl == null) return new ItemStack(net.minecraft.world.item.Items.BARRIER);
            Item it = BuiltInRegistries.ITEM.getOptional(rl).orElse(net.minecraft.world.item.Items.BARRIER);
            return new ItemStack(it);
        });
    }

    /** Nom d'affichage de l'item (« — » si l'id est vide). */
    public static String name(String id) {
        if (id == null || id.isEmpty()) return "—";
        // Handled before stack() so the virtual currency is never named after the barrier or the
        // note item.
        if ("ecus".equals(id)) return "pax (virement)"; // monnaie virtuelle, pas un item
        return stack(id).getHoverName().getString();
    }

    /** Dessine l'item à (x,y) ; {@code small} réduit l'icône aux trois quarts. */
    public static void icon(GuiGraphics g, String id, int x, int y, boolean small) {
        if (small) {
            g.pose().pushPose();
            // Translating before scaling keeps (x, y) in screen pixels while the 16-px icon
            // shrinks to 12.
            g.pose().translate(x, y, 0);
            g.pose().scale(0.75F, 0.75F, 1F);
            g.renderItem(stack(id), 0, 0);
            g.pose().popPose();
        } else {
            g.renderItem(stack(id), x, y);
        }
    }

    /** Quantité formatée + nom, prête à afficher (gère la monnaie virtuelle « ecus »). */
    public static String qty(Font f, int n, String id) {
        // Only "ecus" gets thousands separators; item counts are printed raw.
        return "ecus".equals(id) ? Theme.num0(n) + " pax" : n + " × " + name(id);
    }
}
