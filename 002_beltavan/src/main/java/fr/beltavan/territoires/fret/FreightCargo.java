package fr.beltavan.territoires.fret;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Rend une cargaison de fret reconnaissable : une étiquette dans les données
 * personnalisées de l'objet indique la course et la commande d'origine.
 */
public final class FreightCargo {

    public static final String KEY = "paxFret";

    private FreightCargo() {}

    /** Étiquette une copie — jamais l'objet d'origine. */
    public static ItemStack tag(ItemStack s, UUID run, UUID order) {
        // Only the copy changes, so the caller's stack and its components stay as they were.
        ItemStack c = s.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, c, t -> {
            CompoundTag f = new CompoundTag();
            f.putUUID("run", run);
            f.putUUID("order", order);
            // Tagging again replaces the whole compound under KEY. It does not merge with the old
            // one.
            t.put(KEY, f);
        });
        return c;
    }

    private static CompoundTag data(ItemStack s) {
        if (s.isEmpty()) return null;
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains(KEY)) return null;
        // If KEY holds something other than a compound, this returns an empty compound. `isCargo`
        // is then true while `runOf` and `orderOf` give null.
        return cd.copyTag().getCompound(KEY);
    }

    public static UUID runOf(ItemStack s) {
        CompoundTag f = data(s);
        return f != null && f.hasUUID("run") ? f.getUUID("run") : null;
    }

    public static UUID orderOf(ItemStack s) {
        CompoundTag f = data(s);
        return f != null && f.hasUUID("order") ? f.getUUID("order") : null;
    }

    public static boolean isCargo(ItemStack s) { return data(s) != null; }

    /** Retire l'étiquette d'une copie — rien d'autre ne change. */
    public static ItemStack untag(ItemStack s) {
        ItemStack c = s.copy();
        // A stack with no tag is returned as a plain copy, and its custom data is not rewritten.
        if (data(c) != null) CustomData.update(DataComponents.CUSTOM_DATA, c, t -> t.remove(KEY));
        return c;
    }
}
