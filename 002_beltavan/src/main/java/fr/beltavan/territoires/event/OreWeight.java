package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Ore weight: carried ores and raw materials weigh 1 each, raw storage blocks 9.
 * Past the configured thresholds the player is slowed; light helicopters refuse
 * or drop riders whose total ore load exceeds their limit.
 *
 * Beyond the slow tiers a hard per-player cap holds (ORE_PLAYER_MAX): ore
 * pickups that would exceed it are refused, and a player already over it gets
 * a heavy slowness.
 */
public final class OreWeight {
    private OreWeight() {}

    /**
     * Last slow tier applied per player; 9 marks over the hard cap. A message is shown only when
     * the tier rises.
     */
    private static final Map<UUID, Integer> LEVEL = new HashMap<>();
    private static int ticks;

    public static void register(IEventBus bus) {
        // Every second: slow the overloaded, unseat riders of an overloaded helicopter.
        bus.addListener((ServerTickEvent.Post e) -> {
            // The tick counter advances even while ore weight is disabled.
            if (++ticks % 20 != 0 || !Config.get(Config.ORE_WEIGHT)) return;
            for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) {
                if (sp.isCreative() || sp.isSpectator()) continue;
                int w = weight(sp);
                int lvl = level(w);
                // Stored before the cap check; the over-cap branch overwrites it with 9.
                Integer before = LEVEL.put(sp.getUUID(), lvl);
                int max = Config.get(Config.ORE_PLAYER_MAX);
                // A cap of 0 or less disables it. Riders are exempt from slowness.
                if (max > 0 && w > max && sp.getVehicle() == null) {
                    // 50 ticks outlasts the 20-tick interval, so slowness stays continuous while
                    // overloaded. Amplifier 5 is Slowness VI.
                    sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 5, false, false, true));
                    sp.displayClientMessage(Tr.c(Tr.f(
                            "Trop de minerai : %s pour %s au plus (%s piles). Déposez-en.",
                            w, max, max / 64)).withStyle(ChatFormatting.RED), true);
                    LEVEL.put(sp.getUUID(), 9);
                } else if (lvl > 0 && sp.getVehicle() == null) {
                    // Tier 1 gives amplifier 0 (Slowness I), tier 3 gives Slowness III.
                    sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, lvl - 1, false, false, true));
                    // After the cap marker 9, dropping back to a tier shows no message, since 9 is
                    // not below it.
                    if (before == null || before < lvl)
                        sp.displayClientMessage(Tr.c(Tr.f(
                                "Chargé de minerai (%s) : vous êtes ralenti.", w)).withStyle(ChatFormatting.GOLD), true);
                }
                // A grounded light helicopter over its limit drops the rider.
                Entity v = sp.getVehicle() == null ? null : sp.getRootVehicle();
                // Only a helicopter on the ground drops its rider, so no one is unseated in the
                // air.
                if (v != null && light(v) && v.onGround() && load(v) > Config.get(Config.LIGHT_HELI_MAX)) {
                    sp.stopRiding();
                    sp.displayClientMessage(Tr.c(Tr.f(
                            "Hélicoptère surchargé : %s minerais pour %s au plus.",
                            load(v), Config.get(Config.LIGHT_HELI_MAX))).withStyle(ChatFormatting.RED), true);
                }
            }
        });
        // Helicopter gate: refuse mounting when the total load would be over the limit.
        bus.addListener((EntityMountEvent e) -> {
            // Only mounting, and only server side; dismounting is never blocked.
            if (!e.isMounting() || e.getLevel().isClientSide()) return;
            if (!(e.getEntityMounting() instanceof Player p) || !Config.get(Config.ORE_WEIGHT)) return;
            Entity v = e.getEntityBeingMounted() == null ? null : e.getEntityBeingMounted().getRootVehicle();
            if (v == null || !light(v)) return;
            // The mounting player is not yet a passenger, so their weight is added to the current
            // load.
            int total = load(v) + weight(p);
            if (total > Config.get(Config.LIGHT_HELI_MAX)) {
                e.setCanceled(true);
                p.displayClientMessage(Tr.c(Tr.f(
                        "Hélicoptère trop chargé : %s minerais pour %s au plus. Déposez du minerai.",
                        total, Config.get(Config.LIGHT_HELI_MAX))).withStyle(ChatFormatting.RED), true);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent lev) ->
                LEVEL.remove(lev.getEntity().getUUID()));
        // The hard cap at pickup: ore that would take the player past the cap stays on the ground.
        bus.addListener((ItemEntityPickupEvent.Pre e) -> {
            if (!Config.get(Config.ORE_WEIGHT) || e.getPlayer().level().isClientSide()
                    || e.getPlayer().isCreative()) return;
            int max = Config.get(Config.ORE_PLAYER_MAX);
            // A cap of 0 or less disables the pickup check.
            if (max <= 0) return;
            int add = weight(e.getItemEntity().getItem(), 0);
            if (add <= 0) return;
            if (weight(e.getPlayer()) + add > max) {
                e.setCanPickup(TriState.FALSE);
                // Pickup is attempted every tick while touching the item, so the message is
                // limited to one tick in 40 of the player's age.
                if (e.getPlayer().tickCount % 40 == 0) // fail loud, not spammy
                    e.getPlayer().displayClientMessage(Tr.c(Tr.f(
                            "Trop de minerai : %s piles au plus sur vous.", max / 64)).withStyle(ChatFormatting.RED), true);
            }
        });
    }

    /**
     * Checked from the highest tier down; if thresholds are not ascending, a higher tier shadows a
     * lower one.
     */
    static int level(int w) {
        if (w >= Config.get(Config.ORE_WEIGHT_3)) return 3;
        if (w >= Config.get(Config.ORE_WEIGHT_2)) return 2;
        if (w >= Config.get(Config.ORE_WEIGHT_1)) return 1;
        return 0;
    }

    /** Whether the vehicle's entity type is listed as a light helicopter. */
    static boolean light(Entity v) {
        // Compared by registry key string in namespace:path form.
        return Config.strings(Config.LIGHT_HELIS).contains(
                BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString());
    }

    /** Ore weight a vehicle carries: passenger players plus its own inventory. */
    static int load(Entity v) {
        int w = 0;
        for (Entity p : v.getIndirectPassengers()) if (p instanceof Player pl) w += weight(pl);
        // Vehicles without an item handler contribute only their passengers.
        IItemHandler h = v.getCapability(Capabilities.ItemHandler.ENTITY, null);
        if (h != null) for (int i = 0; i < h.getSlots(); i++) w += weight(h.getStackInSlot(i), 0);
        return w;
    }

    public static int weight(Player p) {
        int w = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) w += weight(inv.getItem(i), 0);
        return w;
    }

    /** Weight of one stack: ores and raw materials 1 each, raw storage blocks 9, rest 0; contents depth-capped. */
    static int weight(ItemStack st, int depth) {
        if (st.isEmpty()) return 0;
        int w = 0;
        if (st.is(Tags.Items.ORES) || st.is(Tags.Items.RAW_MATERIALS)) {
            w = st.getCount();
        } else if (st.is(Tags.Items.STORAGE_BLOCKS_RAW_IRON) || st.is(Tags.Items.STORAGE_BLOCKS_RAW_GOLD)
                || st.is(Tags.Items.STORAGE_BLOCKS_RAW_COPPER)) {
            w = 9 * st.getCount();
        }
        // Containers and bundles: their contents weigh too.
        if (depth < 2) {
            ItemContainerContents c = st.get(DataComponents.CONTAINER);
            // Stacked containers are assumed to hold identical contents: 2 boxes each with 64 raw
            // iron weigh 128.
            if (c != null) for (ItemStack x : c.nonEmptyItems()) w += weight(x, depth + 1) * st.getCount();
            BundleContents b = st.get(DataComponents.BUNDLE_CONTENTS);
            if (b != null) for (ItemStack x : b.items()) w += weight(x, depth + 1) * st.getCount();
        }
        return w;
    }
}
