package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import net.minecraft.world.item.ItemStack;

/**
 * Dotations d'objets de l'État, mises en attente puis livrées aux entrepôts
 * de la nation.
 */
public final class Gifts {
    /**
     * Holds only static state and helpers; never instantiated.
     */
    private Gifts() {}

    /** Dernier avertissement, par nation, d'une dotation en attente faute
        d'entrepôt : au plus un par heure. */
    private static final java.util.Map<java.util.UUID, Long> WAITING = new java.util.HashMap<>();

    /** Libellés des dotations en attente. */
    public static java.util.List<String> pending(Nation n) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (String g : n.pendingGifts) {
            // Entries read "items~count~label" with an optional label. The split limit of 3 keeps
            // a label containing '~' whole, but the item spec must not contain '~'.
            String[] p = g.split("~", 3);
            l.add(p[1] + " × " + (p.length > 2 ? p[2] : p[0]));
        }
        return l;
    }

    public static void queue(Nation n, String items, int count, String label) {
        // Counts of zero or less are never queued.
        if (count <= 0) return;
        n.pendingGifts.add(items + "~" + count + "~" + label);
    }

    /** Pile d'un objet ; une spec {@code id@type} place le type d'entité dans
        les données de bloc-entité de la pile. */
    static ItemStack stack(String spec, net.minecraft.world.item.Item it, int count) {
        ItemStack st = new ItemStack(it, count);
        int at = spec.indexOf('@');
        // A leading '@' (at == 0) is ignored. Example:
        // "superbwarfare:container@paxnaval:cargo_ship" gives id "superbwarfare:container" and
        // EntityType "paxnaval:cargo_ship".
        if (at > 0) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putString("id", spec.substring(0, at));
            t.putString("EntityType", spec.substring(at + 1));
            st.set(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA,
                net.minecraft.world.item.component.CustomData.of(t));
        }
        return st;
    }

    /** Spec item : "namespace:path" ou plusieurs candidats séparés par | ;
        un suffixe {@code @type} est ignoré. */
    public static net.minecraft.world.item.Item resolve(String spec) {
        int at = spec.indexOf('@');
        if (at > 0) spec = spec.substring(0, at);
        // Candidates are tried in order; the first one registered wins.
        for (String id : spec.split("\\|")) {
            net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(id.trim());
            if (rl != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl))
                return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
        }
        return null;
    }

    /** Livre les dotations en attente dans les ENTREPÔTS de la nation, du plus
        proche de la capitale au plus loin.  Entrepôt plein : le reste attend. */
    public static java.util.List<String> deliver(NationData d, Nation n) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (n.pendingGifts.isEmpty()) return out;
        java.util.List<fr.beltavan.territoires.nation.Machine> wh = new java.util.ArrayList<>();
        for (fr.beltavan.territoires.nation.Machine m : n.machines.values())
            if ((m.type.isWarehouse() || m.type == fr.beltavan.territoires.nation.Machine.Type.DEPOT)
                && m.inventory != null) wh.add(m);
        if (wh.isEmpty()) {
            long now = System.currentTimeMillis();
            Long last = WAITING.get(n.id);
            // Premier avertissement tout de suite, puis au plus un par heure.
            if (last == null || now - last > 3_600_000L) {
                WAITING.put(n.id, now);
                java.util.List<String> names = new java.util.ArrayList<>();
                for (String g : n.pendingGifts) {
                    String[] p = g.split("~", 3);
                    names.add(p[1] + " × " + (p.length > 2 ? p[2] : p[0]));
                }
                out.add(Tr.f("Dotation de l'État en attente (%s) : posez un Entrepôt"
                    + " (de gare, portuaire ou national) sur votre territoire, elle y sera"
                    + " livrée aussitôt.", String.join(", ", names)));
            }
            return out;
        }
        // Cleared so that the next time warehouses are missing, the warning is sent at once.
        WAITING.remove(n.id);
        // Entrepôts triés du plus proche au plus lointain de la capitale.
        net.minecraft.core.BlockPos cap = fr.beltavan.territoires.nation.FoundingService.capitalPos(n);
        // Sorted by squared horizontal distance, with Y ignored. Without a capital, the machines
        // keep their map order.
        if (cap != null) wh.sort(java.util.Comparator.comparingDouble(m -> {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(m.pos);
            double dx = p.getX() - cap.getX(), dz = p.getZ() - cap.getZ();
            return dx * dx + dz * dz;
        }));
        java.util.List<String> next = new java.util.ArrayList<>();
        for (String g : n.pendingGifts) {
            String[] p = g.split("~", 3);
            var it = resolve(p[0]);
            // A malformed count makes parseInt throw.
            int left = Integer.parseInt(p[1]);
            String label = p.length > 2 ? p[2] : p[0];
            // An unresolvable entry is reported and not added to `next`, so it leaves the queue.
            if (it == null) { out.add(Tr.f("Dotation « %s » impossible : objet absent du serveur.", label)); continue; }
            int given = 0;
            for (fr.beltavan.territoires.nation.Machine m : wh) {
                while (left > 0) {
                    // Added in chunks of at most one stack. Example: 100 items stacking to 64 go
                    // in as 64, then 36.
                    int take = Math.min(left, it.getDefaultMaxStackSize());
                    ItemStack rest = m.inventory.addItem(stack(p[0], it, take));
                    int placed = take - rest.getCount();
                    // Moves on to the next warehouse.
                    if (placed <= 0) break;        // entrepôt plein pour cet objet
                    left -= placed; given += placed;
                }
                if (left == 0) break;
            }
            if (given > 0) {
                // The message gives the nearest warehouse's position, even if part of the amount
                // went to others.
                net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.of(wh.get(0).pos);
                out.add(Tr.f("Dotation de l'État : %s × %s livrés à l'Entrepôt (%s, %s)%s",
                    given, label, at.getX(), at.getZ(),
                    left > 0 ? ", le reste dès qu'il y aura de la place." : "."));
            }
            // Only the undelivered amount is queued again.
            if (left > 0) next.add(p[0] + "~" + left + "~" + label);
        }
        // The queue is rebuilt from `next`, and the data is marked dirty even if nothing was
        // placed.
        n.pendingGifts.clear();
        n.pendingGifts.addAll(next);
        d.setDirty();
        return out;
    }
}
