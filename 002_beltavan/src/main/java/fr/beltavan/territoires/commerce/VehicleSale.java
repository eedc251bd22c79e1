package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.fret.FreightOrder;
import fr.beltavan.territoires.garage.StoredVehicle;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Vente d'un véhicule stocké au garage d'une nation à une autre nation.
 */
public final class VehicleSale {
    private VehicleSale() {}

    public static final String PREFIX = "paxterritoires:vehicule/";
    public static final String TAG = "paxSale";

    /**
     * Builds "paxterritoires:vehicule/<sale>/<name>". A UUID has no '/', so sale() and name()
     * split at the first '/' and a name that contains '/' still comes back whole.
     */
    public static String id(UUID sale, String name) {
        return PREFIX + sale + "/" + name;
    }

    public static boolean is(String item) {
        return item != null && item.startsWith(PREFIX);
    }

    /**
     * The item must start with PREFIX, so callers check is() first. Without a '/', both sale() and
     * name() return the whole remainder.
     */
    public static String sale(String item) {
        String rest = item.substring(PREFIX.length());
        int i = rest.indexOf('/');
        return i < 0 ? rest : rest.substring(0, i);
    }

    public static String name(String item) {
        String rest = item.substring(PREFIX.length());
        int i = rest.indexOf('/');
        return i < 0 ? rest : rest.substring(i + 1);
    }

    // ---------- Étiquetage ----------

    /** Sale id marqué sur l'entité, ou null si c'est un véhicule ordinaire. */
    public static String tagOf(Entity e) {
        CompoundTag pd = e.getPersistentData();
        return pd.contains(TAG) ? pd.getString(TAG) : null;
    }

    /** Marque les données du véhicule stocké avec son identifiant de vente. */
    static void tagStored(StoredVehicle sv) {
        // Reuses an existing NeoForgeData compound so other persistent data in it is kept.
        // Entities store getPersistentData() under this key, which is how tagOf() sees the mark
        // once the vehicle is spawned.
        CompoundTag nf = sv.data().contains("NeoForgeData")
                ? sv.data().getCompound("NeoForgeData") : new CompoundTag();
        nf.putString(TAG, sv.id().toString());
        sv.data().put("NeoForgeData", nf);
    }

    // ---------- Anti-duplication ----------

    /**
     * Le véhicule vendu existe-t-il encore ? On cherche son sale id au garage,
     * puis parmi les entités chargées de tous les mondes.
     */
    public static boolean exists(NationData d, String item) {
        String sale = sale(item);
        for (StoredVehicle v : d.garage)
            if (v.id().toString().equals(sale)) return true;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // If the existence check failed here, a sold vehicle could be treated as gone. Reporting
        // that it exists avoids that.
        if (server == null) return true; // sans serveur, on suppose qu'il existe

        // Only loaded entities are scanned, and the cost grows with the number of entities in all
        // levels.
        for (ServerLevel l : server.getAllLevels())
            for (Entity e : l.getAllEntities())
                if (e != null && sale.equals(tagOf(e))) return true;
        return false;
    }

    // ---------- Cycle de vente ----------

    /** Véhicule déjà engagé dans un contrat ou dans une livraison en cours ? */
    static boolean pending(NationData d, String sale) {
        for (Contract c : d.contracts())
            if (is(c.giveItem) && sale(c.giveItem).equals(sale)) return true;
        for (FreightOrder o : d.orders())
            if (is(o.item) && sale(o.item).equals(sale) && o.delivered < o.total()) return true;
        return false;
    }

    /** Propose d'envoyer un véhicule vers une nation acheteuse. Renvoie null si OK. */
    public static String propose(NationData d, Nation from, Nation to,
                                 StoredVehicle sv, long price) {
        if (to == null || from.id.equals(to.id)) return "Choisissez une autre nation.";
        if (!from.id.equals(sv.owner())) return "Ce véhicule n'appartient pas à votre nation.";
        if (d.anyEmbargo(from.id, to.id)) return "Un embargo bloque tout commerce avec cette nation.";
        if (CommerceService.warehouses(to).isEmpty())
            return "Cette nation n'a pas encore d'Entrepôt pour recevoir le véhicule.";
        if (price < 0 || price > Config.get(Config.MONEY_MAX_PRICE))
            return Tr.f("Prix entre 0 et %s pax.", Config.get(Config.MONEY_MAX_PRICE));
        if (pending(d, sv.id().toString()))
            return "Ce véhicule est déjà proposé à la vente.";

        // The tag is set before the contract exists, so exists() can follow the vehicle as soon as
        // it is on sale.
        tagStored(sv); // désormais suivi à travers le monde

        d.contracts().add(new Contract(UUID.randomUUID(), from.id, to.id, Contract.Kind.VENTE,
                id(sv.id(), sv.name()), 1, "ecus", (int) price, 1, sv.name()));
        d.setDirty();
        return null;
    }
}
