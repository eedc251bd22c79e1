package fr.beltavan.territoires.client.ui;

import fr.beltavan.territoires.client.L;
import fr.beltavan.territoires.commerce.ItemKeys;
import fr.beltavan.territoires.commerce.VehicleSale;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Helpers d'items : pile, nom, icône et quantité.
 */
public final class Items {
    private Items() {}

    /**
     * Keyed by the resolved id and never cleared. Every call for an id returns the same ItemStack
     * instance.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    /** ItemStack depuis un item id minecraft (ou "paxterritoires:billet_100" pour "ecus"). */
    public static ItemStack stack(String id) {
        if ("ecus".equals(id)) id = "paxterritoires:billet_100";
        // Un véhicule n'a pas d'item propre : la borne de garage le représente.
        if (VehicleSale.is(id)) id = "paxterritoires:borne_garage";
        return CACHE.computeIfAbsent(id, k -> {
            ItemStack st = ItemKeys.stack(k);
            // Ids that yield an empty stack are shown as a barrier. That barrier is cached like
            // any other result.
            return st.isEmpty() ? new ItemStack(net.minecraft.world.item.Items.BARRIER) : st;
        });
    }

    public static String name(String id) {
        // Null or empty ids get a dash without touching the cache.
        if (id == null || id.isEmpty()) return "—";
        if ("ecus".equals(id)) return "pax (virement)";
        if (VehicleSale.is(id)) return VehicleSale.name(id);
        return stack(id).getHoverName().getString();
    }

    /** Icône d'item mise à l'échelle (small) à la position (x,y). */
    public static void icon(GuiGraphics g, String id, int x, int y, boolean small) {
        if (small) {
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            // Translate first, then scale, so (x, y) is not scaled. The 16px item renders about
            // 12px wide.
            g.pose().scale(0.75f, 0.75f, 1f);
            g.renderItem(stack(id), 0, 0);
            g.pose().popPose();
        } else {
            g.renderItem(stack(id), x, y);
        }
    }

    /** "5 × Laine blanche" (ou "120 pax" pour les écus). */
    public static String qty(Font f, int n, String id) {
        if ("ecus".equals(id)) return L.f("%s pax", Theme.num0(n));
        return n + " × " + name(id);
    }
}
