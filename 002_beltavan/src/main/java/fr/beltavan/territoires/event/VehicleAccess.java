package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.company.Companies;
import fr.beltavan.territoires.garage.GarageService;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Les véhicules possédés sont verrouillés à leur nation : seuls ses membres et ses alliés
 * les conduisent, les nations neutres n'y montent qu'en passager et les nations ennemies
 * pas du tout.
 *
 * <p>Un véhicule sans propriétaire revient à la nation de celui qui y monte ; un véhicule
 * abandonné assez longtemps peut être pris par une autre nation.</p>
 */
public final class VehicleAccess {
    /** Tag NBT de la nation propriétaire du véhicule. */
    public static final String TAG = "paxNation";

    private VehicleAccess() {}

    /** Horodate le dernier passage dans un véhicule — sert à reconnaître l'abandon. */
    public static void stamp(Entity v) {
        // Uses level game time in ticks, stored in the entity's persistent data, so it survives
        // saves.
        v.getPersistentData().putLong(SEEN, v.level().getGameTime());
    }

    /** Type d'entité listé parmi les navires protégés (id exact ou « namespace:* »). */
    public static boolean protectedBoat(Entity v) {
        try {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString();
            Set<String> list = Config.strings(Config.PROTECTED_BOATS);
            // "mod:ship" matches either "mod:ship" or "mod:*". Any failure counts as not
            // protected.
            return list.contains(id) || list.contains(id.substring(0, id.indexOf(':') + 1) + "*");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Inoccupé depuis assez longtemps pour devenir la prise de celui qui monte. */
    public static boolean abandoned(Entity v) {
        if (protectedBoat(v)) {
            return false; // navire protégé : jamais abandonné
        }
        // Minutes to ticks (60 × 20). Zero or a negative value disables abandonment.
        long limit = Config.get(Config.VEHICLE_ABANDON_MIN) * 1200L;
        if (limit <= 0) {
            return false;
        }
        // Being ridden refreshes the timestamp. Note that this check writes data as well as
        // reading it.
        if (GarageService.ridden(v.level(), v)) {
            stamp(v);
            return false;
        }
        CompoundTag pd = v.getPersistentData();
        // A first sighting starts the countdown instead of counting as abandoned.
        if (!pd.contains(SEEN)) {
            stamp(v); // jamais vu : on le découvre, le décompte commence maintenant
            return false;
        }
        return v.level().getGameTime() - pd.getLong(SEEN) > limit;
    }

    /** Propriétaire d'un véhicule : le tag NBT s'il désigne une nation existante (registre de flotte resynchronisé), sinon le registre. */
    public static UUID owner(NationData d, Entity v) {
        // A tag naming an existing nation wins, and the fleet registry is rewritten to match it.
        // Otherwise the registry wins. Failing both, a tag for a nation that no longer exists is
        // returned as is.
        FleetUpkeep.Tracked t = d.vehicles.get(v.getUUID());
        CompoundTag pd = v.getPersistentData();
        UUID tag = pd.hasUUID(TAG) ? d.resolve(pd.getUUID(TAG)) : null;
        if (tag != null && d.byId(tag) != null) {
            if (t != null && !t.nation().equals(tag)) {
                d.vehicles.put(v.getUUID(), new FleetUpkeep.Tracked(tag, t.entity(), t.price()));
                d.setDirty();
            }
            return tag;
        }
        return t != null ? t.nation() : tag;
    }

    /** Attribue un véhicule à une nation ; sans effet si la nation est null. */
    public static void setOwner(Entity v, UUID nation) {
        // A null nation leaves both the tag and the timestamp untouched.
        if (nation != null) {
            v.getPersistentData().putUUID(TAG, nation);
            stamp(v); // repart d'une occupation fraîche
        }
    }

    /** Attribue le véhicule à la nation du joueur s'il est vacant, ou abandonné par une autre nation ; renvoie le nom de la nation dépossédée, sinon null. */
    static String claim(ServerPlayer p, Entity v, boolean wasAbandoned) {
        NationData d = NationData.get(p.getServer());
        UUID owner = owner(d, v);
        Nation n = d.ofPlayer(p.getUUID());
        String stolen = null;
        // A vacant vehicle is claimed even when VEHICLE_DIPLOMACY is off.
        if (n != null && owner == null) {
            setOwner(v, n.id);
        } else if (n != null && wasAbandoned && !n.id.equals(owner)
                && Config.get(Config.VEHICLE_DIPLOMACY)) {
            Nation o = d.byId(owner);
            // "?" is used when the former owner's nation no longer exists.
            stolen = o == null ? "?" : o.officialName();
            setOwner(v, n.id);
            // Le registre de flotte suit le nouveau propriétaire.
            FleetUpkeep.Tracked t = d.vehicles.get(v.getUUID());
            if (t != null) {
                d.vehicles.put(v.getUUID(), new FleetUpkeep.Tracked(n.id, t.entity(), t.price()));
                d.setDirty();
            }
            if (o != null) {
                NationTicker.notify(p.getServer(), o,
                        Msg.error(Tr.f("Un de vos véhicules abandonnés a été pris par %s (%s).", n.officialName(), p.getGameProfile().getName())));
            }
        }
        stamp(v);
        return stolen;
    }

    /** @return la raison du refus, ou null si l'accès est autorisé.
     * @param drives true pour prendre les commandes, false pour monter en passager —
     *               une nation neutre peut monter en passager, un allié ne conduit pas
     *               un navire protégé. */
    static String denied(ServerPlayer p, Entity v, boolean drives) {
        // When diplomacy is off, everyone may drive and ride.
        if (!Config.get(Config.VEHICLE_DIPLOMACY)) {
            return null;
        }
        NationData d = NationData.get(p.getServer());
        UUID owner = owner(d, v);
        if (owner == null) {
            return null; // sans propriétaire : libre accès
        }
        // Véhicule abandonné : accès libre.
        if (abandoned(v)) {
            return null;
        }
        Nation mine = d.ofPlayer(p.getUUID());
        if (mine != null && mine.id.equals(owner)) {
            return null;
        }
        Nation o = d.byId(owner);
        // An owner id with no matching nation gives free access.
        if (o == null) {
            return null;
        }
        // Players with no nation are treated as neutral, so they may ride only as passengers.
        Diplomacy.Relation r = mine == null
                ? Diplomacy.Relation.NEUTRE
                : d.diplomacy().relation(mine.id, owner);
        // Un contractant PMC au service de la nation propriétaire est traité en allié.
        if (Companies.get(p.getServer()).serves(p.getUUID(),
                Companies.Category.PMC, owner, System.currentTimeMillis())) {
            r = Diplomacy.Relation.ALLIANCE;
        }
        if (r == Diplomacy.Relation.ALLIANCE) {
            // Libre pour les alliés, sauf la conduite des navires protégés.
            return drives && protectedBoat(v)
                    ? Tr.f("Navire de %s : ses alliés n'y montent qu'en passager.",
                            o.officialName())
                    : null;
        }
        if (r == Diplomacy.Relation.GUERRE
                || r == Diplomacy.Relation.RIVAL
                || r == Diplomacy.Relation.HOSTILE) {
            return Tr.f("Véhicule de %s : vos nations sont ennemies, impossible d'y monter.", o.officialName());
        }
        // Pacts and other non-hostile relations allow riding as a passenger but not driving.
        return drives ? Tr.f("Véhicule de %s : seuls sa nation et ses alliés le conduisent. Vous pouvez monter en passager.", o.officialName()) : null;
    }

    public static final String SEEN = "paxVu";
}
