package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.compat.SbwTowers;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Movable defenses.
 *
 *  Defenses listed in the config can be packed up and redeployed. On packing, the
 *  upkeep tracking (nation, entity, price) is stored in the entity's persistent data;
 *  when the defense reappears in the world as a new entity, the tracking is restored.
 *  - a defense can only be packed once the configured delay since its placement is over;
 *  - only members of the owner nation can pack it. */
public final class DefenseMove {
    static final String PLACED = "paxDefensePosee";
    static final String PACKED = "paxDefenseDemontee";
    private DefenseMove() {}

    public static void register(IEventBus bus) { bus.addListener(DefenseMove::onJoin); }

    static String id(Entity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }
    public static boolean isDefense(Entity e) {
        try { return Config.strings(Config.MOVABLE_DEFENSES).contains(id(e)); }
        catch (RuntimeException ex) { return false; }
    }

    /** null = can be packed ; otherwise the refusal reason (not a member, or delay not over). */
    static String canPack(Player p, Entity e) {
        // With no server to check against, packing is allowed.
        if (p.getServer() == null) return null;
        NationData d = NationData.get(p.getServer());
        Nation n = SbwTowers.nation(d, e);
        // A defense with no owner nation can be packed by anyone.
        if (n != null && !n.isMember(p.getUUID()))
            return Tr.f("Défense de %s : seuls ses membres la démontent.", n.officialName());
        long placed = e.getPersistentData().getLong(PLACED);
        // Example: a 60-minute delay and placement 45 minutes ago leaves 15 minutes.
        long wait = Config.get(Config.DEFENSE_MOVE_MINUTES) * 60_000L
                - (System.currentTimeMillis() - placed);
        // A defense never stamped (placed 0) has no delay. The minutes are rounded up, so 61 000
        // ms shows as 2.
        if (placed > 0 && wait > 0) return Tr.f(
                "Défense posée récemment : démontable dans %s min (une fois par heure).",
                (wait + 59_999) / 60_000);
        return null;
    }

    /** Freezes the purchase identity (nation + price) of the defense leaving to be
     *  moved, then it reappears as a new entity with this data. */
    static void beforePack(Player p, Entity e) {
        CompoundTag t = new CompoundTag();
        if (p.getServer() != null) {
            NationData d = NationData.get(p.getServer());
            FleetUpkeep.Tracked tr = d.vehicles.get(e.getUUID());
            if (tr != null) {
                t.putUUID("nation", tr.nation());
                t.putString("entity", tr.entity());
                t.putLong("price", tr.price());
            }
        }
        // Stored even when empty, so onJoin still recognises a packed defense without tracking.
        e.getPersistentData().put(PACKED, t);
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        // Entities loaded from disk are skipped, so chunk reloads never restart the delay.
        if (e.getLevel().isClientSide() || e.loadedFromDisk()) return;
        Entity v = e.getEntity();
        if (!isDefense(v)) return;
        CompoundTag pd = v.getPersistentData();
        long now = System.currentTimeMillis();
        if (pd.contains(PACKED)) { // redeployed after being packed
            CompoundTag t = pd.getCompound(PACKED);
            // Removed so the tracking is restored only once.
            pd.remove(PACKED);
            // Restore the upkeep tracking if the owner nation still exists.
            if (t.hasUUID("nation") && e.getLevel().getServer() != null) {
                NationData d = NationData.get(e.getLevel().getServer());
                // If the nation no longer exists, the tracking is dropped.
                if (d.byId(t.getUUID("nation")) != null) {
                    d.vehicles.put(v.getUUID(),
                            new FleetUpkeep.Tracked(t.getUUID("nation"), t.getString("entity"), t.getLong("price")));
                    d.setDirty();
                }
            }
        }
        pd.putLong(PLACED, now); // (re)starts the move delay
    }
}
