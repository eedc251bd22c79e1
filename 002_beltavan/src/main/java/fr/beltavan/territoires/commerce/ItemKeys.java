package fr.beltavan.territoires.commerce;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Identité commerciale d'un objet : l'id d'item, suivi pour les items TaCZ
 * du premier tag {@code GunId}/{@code AmmoId}/{@code AttachmentId} présent
 * (forme {@code id#tag=valeur}).  Les autres composants sont ignorés.
 */
public final class ItemKeys {
    /**
     * Holds only static helpers; never instantiated.
     */
    private ItemKeys() {}

    private static final String[] TACZ_TAGS = {"GunId", "AmmoId", "AttachmentId"};

    /** Identité commerciale d'une pile. */
    public static String id(ItemStack st) {
        String base = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        // Non-TaCZ items are identified by their registry id alone.
        if (!base.startsWith("tacz:")) return base;
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return base;
        CompoundTag t = cd.copyTag();
        // The first non-empty tag wins, in the order GunId, AmmoId, AttachmentId.
        for (String k : TACZ_TAGS) {
            String v = t.getString(k);
            if (!v.isEmpty()) return base + "#" + k + "=" + v;
        }
        return base;
    }

    /** Correspondance : identité exacte, ou, si {@code wanted} est un id nu,
        même id d'item de base. */
    public static boolean matches(ItemStack st, String wanted) {
        String id = id(st);
        if (id.equals(wanted)) return true;                 // exact
        // A bare id such as "tacz:x" matches every "tacz:x#…" variant. An id with '#' matches only
        // exactly.
        return wanted.indexOf('#') < 0 && base(id).equals(wanted);   // flou : base seule
    }

    /** Id d'item nu (sans la forme). */
    public static String base(String id) {
        int i = id.indexOf('#');
        return i < 0 ? id : id.substring(0, i);
    }

    /** L'item nu d'un id, ou {@code null}. */
    public static net.minecraft.world.item.Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(base(id));
        return rl == null ? null : BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
    }

    /** Pile neuve d'une identité, avec son tag TaCZ s'il y en a un. */
    public static ItemStack stack(String id) {
        net.minecraft.world.item.Item it = item(id);
        // An unknown item gives an empty stack, and name() then falls back to the raw id.
        if (it == null) return ItemStack.EMPTY;
        ItemStack st = new ItemStack(it);
        int i = id.indexOf('#');
        if (i >= 0) {
            String rest = id.substring(i + 1);
            int eq = rest.indexOf('=');
            // A tag name is needed before '='; otherwise a plain stack is returned.
            if (eq > 0) {
                CompoundTag t = new CompoundTag();
                t.putString(rest.substring(0, eq), rest.substring(eq + 1));
                st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            }
        }
        return st;
    }

    /** Nom affichable d'une identité (l'id brut si l'item est inconnu). */
    public static String name(String id) {
        ItemStack st = stack(id);
        return st.isEmpty() ? id : st.getHoverName().getString();
    }
}
