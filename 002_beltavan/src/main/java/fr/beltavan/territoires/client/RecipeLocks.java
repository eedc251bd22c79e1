package fr.beltavan.territoires.client;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Verrouillage des recettes par la recherche (côté client). Le serveur envoie les
 * résultats encore non recherchés ainsi que les prix : on masque les recettes
 * verrouillées du livre et on affiche le prix du résultat de la recette courante.
 */
public final class RecipeLocks {
    private RecipeLocks() {}

    /** Résultats non recherchés. */
    private static volatile Set<String> locked = Set.of();
    /** Nombre de recettes masquées par écran (pour le bandeau). */
    private static final java.util.Map<Object, Integer> HIDDEN =
            new java.util.WeakHashMap<>();

    /* ===== Prix reçus du serveur (entité → pax, par catégorie, par défaut) et payeur ===== */
    private static volatile java.util.Map<String, Long> prices = java.util.Map.of();
    private static volatile java.util.Map<String, Long> catPrices = java.util.Map.of();
    private static volatile long defPrice;
    private static volatile boolean treasuryPays;

    /** Programme reçu (clefs typées) : résultats verrouillés + prix + politique de paiement. */
    public static void set(java.util.List<String> keys) {
        Set<String> l = new HashSet<>();
        java.util.Map<String, Long> p = new java.util.HashMap<>();
        java.util.Map<String, Long> c = new java.util.HashMap<>();
        long def = 0; boolean tr = false;
        // A malformed entry is skipped without affecting the others. For example, "price:x" has no
        // '=', so i is -1 and substring throws. Using lastIndexOf lets a key contain '=' itself.
        for (String k : keys) try {
            if (k.startsWith("price:")) { int i = k.lastIndexOf('='); p.put(k.substring(6, i), Long.parseLong(k.substring(i + 1))); }
            else if (k.startsWith("pricecat:")) { int i = k.lastIndexOf('='); c.put(k.substring(9, i).toLowerCase(java.util.Locale.ROOT), Long.parseLong(k.substring(i + 1))); }
            else if (k.startsWith("pricedef=")) def = Long.parseLong(k.substring(9));
            else if (k.startsWith("payer:")) tr = k.equals("payer:tresor");
            else l.add(k);
        } catch (RuntimeException ignored) {}
        // Each collection is fully built before being assigned, so readers never see a half-filled
        // set or map. The five fields are still assigned one by one.
        locked = l; prices = p; catPrices = c; defPrice = def; treasuryPays = tr;
    }

    /** Prix d'un résultat : spécifique puis catégorie puis défaut. -1 = inconnu (pas de bandeau). */
    static long price(String entity, String category) {
        // Category prices alone do not show a banner. With no specific prices and a default of 0,
        // the result is -1 even if catPrices is filled.
        if (prices.isEmpty() && defPrice == 0) return -1;
        Long v = prices.get(entity);
        if (v != null) return v;
        // A null category is looked up as "", and category keys are stored lowercase.
        Long c = catPrices.get(category == null ? "" : category.toLowerCase(java.util.Locale.ROOT));
        if (c != null) return c;
        return defPrice;
    }

    /* ===== Bandeau de prix sous l'interface de crafting ===== */

    /** Dessine le prix (pax) du résultat de la recette courante. */
    public static void renderPrice(Object screen, net.minecraft.client.gui.GuiGraphics g) {
        if (!(screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> s)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Object recipe;
        try {
            recipe = screen.getClass().getMethod("getCurrentRecipe").invoke(screen);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return;
        }
        if (!(recipe instanceof net.minecraft.world.item.crafting.Recipe<?> r)) return;
        String key; String cat;
        try {
            var out = r.getResultItem(mc.level.registryAccess());
            key = (out == null || out.isEmpty()) ? "" : fr.beltavan.territoires.event.ResearchGates.purchaseKey(out);
            cat = fr.beltavan.territoires.commerce.VehiclePrices.category(r);
        } catch (RuntimeException e) { return; }
        // Only entity results carry a price. substring(7) strips "entity:".
        if (!key.startsWith("entity:")) return;
        long p = price(key.substring(7), cat);
        if (p < 0) return;
        // A price of 0 shows "Gratuit" even for non-creative players.
        String text = p <= 0 ? L.tr("Gratuit")
                : mc.player.isCreative()
                    ? L.f("Prix : %s pax (gratuit en créatif)", fr.beltavan.territoires.client.ui.Theme.num0(p))
                    : L.f(treasuryPays
                            ? "Prix : %s pax, payés par le trésor de la nation"
                            : "Prix : %s pax, payés par votre compte", fr.beltavan.territoires.client.ui.Theme.num0(p));
        net.minecraft.client.gui.Font font = mc.font;
        int w = font.width(text);
        int x = s.getGuiLeft() + (s.getXSize() - w) / 2;
        int y = s.getGuiTop() + s.getYSize() + 4;
        // For example, if the screen height is 240 and the interface bottom is at 230, y would be
        // 234. Since 246 > 240, the banner moves 14 pixels above the interface top.
        if (y + 12 > s.height) y = s.getGuiTop() - 14;   // hors écran : on passe au-dessus de l'interface
        g.pose().pushPose();
        // The Z offset of 400 draws the banner over items rendered in the interface.
        g.pose().translate(0, 0, 400);
        g.fill(x - 5, y - 3, x + w + 5, y + 11, 0xD0101214);
        g.drawString(font, text, x, y, 0xFFE8C547, false);
        g.pose().popPose();
    }

    /**
     * La sortie de la recette exige une recherche non encore débloquée par le joueur
     * (les créatifs voient tout).
     */
    static boolean isLocked(ResourceLocation recipeId) {
        if (locked.isEmpty()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.player.isCreative()) return false;
        var holder = mc.level.getRecipeManager().byKey(recipeId).orElse(null);
        if (holder == null) return false;
        try {
            var out = holder.value().getResultItem(mc.level.registryAccess());
            return out != null && !out.isEmpty()
                    && locked.contains(fr.beltavan.territoires.event.ResearchGates.purchaseKey(out));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Retire les recettes verrouillées de la map {@code recipes} de l'écran (lue par
     * réflexion) et mémorise le nombre de recettes masquées pour le bandeau.
     */
    public static void filter(Object screen) {
        try {
            Field f = screen.getClass().getDeclaredField("recipes");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            java.util.Map<Object, java.util.List<ResourceLocation>> map =
                    (java.util.Map<Object, java.util.List<ResourceLocation>>) f.get(screen);
            if (map == null) return;
            int hidden = 0;
            for (var e : map.entrySet()) {
                java.util.List<ResourceLocation> keep = new java.util.ArrayList<>();
                for (var id : e.getValue()) {
                    if (isLocked(id)) hidden++; else keep.add(id);
                }
                // Lists with nothing locked are left untouched. retainAll keeps the original order
                // of the remaining ids.
                if (keep.size() == e.getValue().size()) continue;
                try {
                    e.getValue().retainAll(keep);          // mutation en place préférée
                } catch (UnsupportedOperationException ex) {
                    e.setValue(keep);                      // sinon remplacement par liste mutable
                }
            }
            // The count is stored even when it is 0, which clears an earlier banner for this
            // screen. The weak keys let closed screens drop out.
            HIDDEN.put(screen, hidden);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // résilience : aucun filtrage si le champ n'existe plus ou change
        }
    }

    /** Bandeau discret au sommet de l'écran indiquant le nombre de recettes masquées. */
    public static void renderNotice(Object screen, net.minecraft.client.gui.GuiGraphics g) {
        Integer n = HIDDEN.get(screen);
        if (n == null || n == 0 || !(screen instanceof net.minecraft.client.gui.screens.Screen s)) return;
        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        // With n = 1 this gives "1 recette masquée", and with n = 3 it gives "3 recettes
        // masquées".
        String text = L.f(
                "🔒 %s recette%s : recherche requise (touche N › Recherche)", n,
                n > 1 ? "s masquées" : " masquée");
        int w = font.width(L.tr(text));
        int x = (s.width - w) / 2, y = 3;
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);       // juste au-dessus du contenu de l'écran
        g.fill(x - 4, y - 2, x + w + 4, y + 10, 0xC0101214);
        g.drawString(font, L.tr(Component.literal(L.tr(text))),
                x, y, 0xFFE0B040, false);
        g.pose().popPose();
    }
}
