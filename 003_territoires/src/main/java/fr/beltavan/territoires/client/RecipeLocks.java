/*
 * Hides, on recipe screens, the recipes whose result item maps to a purchase key in the locked set
 * supplied through set. filter reads the screen's private "recipes" map by reflection, drops
 * locked ids and records per screen how many it hid. renderNotice then shows that count as a
 * banner, so a screen shows no notice until filter has run on it.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.event.ResearchGates;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Écran des recettes : les recettes dont le résultat est verrouillé par la
 *  recherche sont retirées des listes. */
public final class RecipeLocks {
    private RecipeLocks() {}

    /**
     * Replaced as a whole by set rather than changed in place, so readers see either the old set
     * or the new one. Duplicate keys collapse in the HashSet.
     */
    private static volatile Set<String> locked = Set.of();

    public static void set(List<String> keys) { locked = new HashSet<>(keys); }

    /**
     * Returns false, so nothing is hidden, when no keys are locked, there is no level or player,
     * the player is in creative, the recipe is unknown, or the result lookup throws.
     */
    static boolean isLocked(ResourceLocation recipeId) {
        if (locked.isEmpty()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.player.isCreative()) return false;
        RecipeHolder<?> holder = mc.level.getRecipeManager().byKey(recipeId).orElse(null);
        if (holder == null) return false;
        try {
            ItemStack out = holder.value().getResultItem(mc.level.registryAccess());
            return out != null && !out.isEmpty()
                    && locked.contains(ResearchGates.purchaseKey(out));
        } catch (RuntimeException ignored) { return false; }
    }

    /** Nombre de recettes masquées par écran. Les recettes verrouillées sont
     *  retirées de la liste en place, sinon la liste est remplacée. Réflexion
     *  tolérante : un champ absent laisse simplement les listes intactes. */
    private static final Map<Object, Integer> HIDDEN = new WeakHashMap<>();

    public static void filter(Object screen) {
        try {
            // getDeclaredField searches only the screen's own class, not its superclasses. If the
            // field is not found, the outer catch leaves the lists untouched.
            Field f = screen.getClass().getDeclaredField("recipes");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, List<ResourceLocation>> map =
                    (Map<Object, List<ResourceLocation>>) f.get(screen);
            if (map == null) return;
            int hidden = 0;
            for (var e : map.entrySet()) {
                List<ResourceLocation> keep = new ArrayList<>();
                for (ResourceLocation id : e.getValue()) {
                    if (isLocked(id)) hidden++; else keep.add(id);
                }
                // Lists with nothing locked are left as they are.
                if (keep.size() == e.getValue().size()) continue;
                try {
                    // Lists are filtered in place when possible. For a list that refuses changes,
                    // the map entry gets the filtered copy instead.
                    e.getValue().retainAll(keep);
                } catch (UnsupportedOperationException readOnly) {
                    e.setValue(keep);
                }
            }
            // The total counts hidden ids across every entry. The weak keys let closed screens
            // drop out of the map.
            HIDDEN.put(screen, hidden);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    public static void renderNotice(Object screen, GuiGraphics g) {
        Integer n = HIDDEN.get(screen);
        // Nothing is drawn without a recorded count above zero or when the object is not a Screen.
        if (n == null || n == 0 || !(screen instanceof Screen s)) return;
        Font font = Minecraft.getInstance().font;
        String text = "\uD83D\uDD12 " + n + " recette" + (n > 1 ? "s masquées" : " masquée")
                + " : recherche requise (touche N › Recherche)";
        int w = font.width(text);
        // The banner is centred horizontally, 3 pixels from the top, with a 4-pixel dark margin.
        int x = (s.width - w) / 2;
        int y = 3;
        g.pose().pushPose();
        // Moving to z 400 draws the banner in front of content drawn at lower depth on the screen.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        g.fill(x - 4, y - 2, x + w + 4, y + 10, 0xC0101214);
        g.drawString(font, Component.literal(text), x, y, 0xFFE0B040, false);
        g.pose().popPose();
    }
}
