package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Dotations de l'État : objets mis en file puis déposés dans les Entrepôts
 *  de la nation, le plus proche de la capitale d'abord. */
public final class Gifts {

    private Gifts() {}

    /** File une dotation au format "objets~quantité~libellé". */
    public static void queue(Nation n, String items, int count, String label) {
        // A count of zero or less queues nothing. The items part must not contain '~', because
        // deliver() splits on it.
        if (count > 0) {
            n.pendingGifts.add(items + "~" + count + "~" + label);
        }
    }

    /** Pile d'une dotation. "id" tout court : un objet. "bloc@EntityType" : la
     *  pile porte les données de bloc-entité avec le type d'entité indiqué. */
    static ItemStack stack(String spec, Item it, int count) {
        ItemStack st = new ItemStack(it, count);
        int at = spec.indexOf('@');
        // Only an '@' after the first character counts; the part after it becomes the EntityType.
        if (at > 0) {
            CompoundTag t = new CompoundTag();
            t.putString("id", spec.substring(0, at));
            t.putString("EntityType", spec.substring(at + 1));
            st.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(t));
        }
        return st;
    }

    /** Premier item résolu d'une liste "a|b|c" (mods optionnels), null s'il
     *  n'y en a aucun. "@EntityType" ignoré ici. */
    public static Item resolve(String spec) {
        int at = spec.indexOf('@');
        if (at > 0) {
            spec = spec.substring(0, at);
        }
        // The first id that exists in the item registry wins. Ids that fail to parse are skipped.
        for (String id : spec.split("\\|")) {
            ResourceLocation rl = ResourceLocation.tryParse(id.trim());
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                return BuiltInRegistries.ITEM.get(rl);
            }
        }
        return null;
    }

    /** Distribue les dotations déposables et renvoie leurs annonces. Ce qui
     *  ne tient pas reste en file pour une livraison ultérieure. */
    public static List<String> deliver(NationData d, Nation n) {
        List<String> out = new ArrayList<>();
        if (n.pendingGifts.isEmpty()) {
            return out;
        }
        List<Machine> wh = new ArrayList<>();
        for (Machine m : n.machines.values()) {
            if (m.type.isWarehouse() && m.inventory != null) {
                wh.add(m);
            }
        }
        if (wh.isEmpty()) {
            return out;
        }
        BlockPos cap = FoundingService.capitalPos(n);
        if (cap != null) {
            // Warehouses are sorted by squared horizontal distance to the capital, with Y ignored.
            // Without a capital they keep the map's order.
            wh.sort(Comparator.comparingDouble(w -> {
                BlockPos p = BlockPos.of(w.pos);
                double dx = p.getX() - cap.getX(), dz = p.getZ() - cap.getZ();
                return dx * dx + dz * dz;
            }));
        }
        List<String> next = new ArrayList<>();
        for (String g : n.pendingGifts) {
            String[] p = g.split("~", 3); // 3 : le libellé peut contenir un '~'
            Item it = resolve(p[0]);
            // A malformed count throws NumberFormatException here.
            int left = Integer.parseInt(p[1]);
            String label = p.length > 2 ? p[2] : p[0];
            if (it == null) {
                out.add("Dotation « " + label + " » impossible : objet absent du serveur.");
                // An unresolvable gift is announced and left out of the new queue, so it is
                // dropped.
                continue;
            }
            int given = 0;
            for (Machine m : wh) {
                while (left > 0) {
                    // The stack is capped at the item's default size: 150 of a 64-stack item goes
                    // in as 64, 64, 22.
                    int batch = Math.min(left, it.getDefaultMaxStackSize());
                    ItemStack rest = m.inventory.addItem(stack(p[0], it, batch));
                    int placed = batch - rest.getCount();
                    if (placed <= 0) {
                        break; // réserve pleine : Entrepôt suivant
                    }
                    left -= placed;
                    given += placed;
                }
                if (left == 0) {
                    break;
                }
            }
            if (given > 0) {
                // The message gives the nearest warehouse's position, whichever warehouses
                // actually received the items.
                BlockPos at = BlockPos.of(wh.get(0).pos);
                out.add("Dotation de l'État : " + given + " × " + label
                        + " livrés à l'Entrepôt (" + at.getX() + ", " + at.getZ() + ")"
                        + (left > 0 ? ", le reste dès qu'il y aura de la place." : "."));
            }
            if (left > 0) {
                next.add(p[0] + "~" + left + "~" + label);
            }
        }
        // The queue is rebuilt from the undelivered remainders only.
        n.pendingGifts.clear();
        n.pendingGifts.addAll(next);
        d.setDirty();
        return out;
    }
}
