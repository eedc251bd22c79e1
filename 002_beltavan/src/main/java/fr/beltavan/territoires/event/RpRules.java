/*
 * Enforces gameplay rules for a modern roleplay server through five listeners that register()
 * attaches to the event bus. Every 200 server ticks, onTick scans each survival or adventure
 * player's inventory and ender chest with clean(), which deletes banned items and potions and can
 * also strip enchantments, and then tells the player what was taken. While enchantment stripping
 * is on, right-clicks on enchanting tables are cancelled. Players with no respawn point reappear
 * at their nation's capital, adult animals drop a random number of bones, and natural spawns are
 * filtered through blockedSpawn(). The only mutable state is the static tick counter.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Règles d'un serveur RP moderne : objets et enchantements retirés, os sur les animaux, réapparition à la capitale, spawns filtrés. */
public final class RpRules {
    private RpRules() {}
    /**
     * Counts ServerTickEvent.Post calls for onTick's sweep cadence; no other member reads it.
     */
    private static int ticks;

    public static void register(IEventBus bus) {
        bus.addListener(RpRules::onTick);
        bus.addListener(RpRules::onUse);
        bus.addListener(RpRules::onRespawn);
        bus.addListener(RpRules::onSpawn);
        bus.addListener(RpRules::onAnimalDrops);
    }

    /** Retire les objets bannis dans l'inventaire et l'ender chest. */
    private static void onTick(ServerTickEvent.Post e) {
        // Sweeps on the 200th, 400th… call, about every ten seconds at the standard 20 ticks per
        // second.
        if (++ticks % 200 != 0) {
            return;
        }
        // The config is read once per sweep and shared by every player in it.
        Set<String> banned = Config.bannedItems();
        boolean strip = Config.get(Config.STRIP_ENCHANTS);
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (p.isCreative() || p.isSpectator()) {
                continue;
            }
            // One list is shared by both containers, so an item found in the inventory and the
            // ender chest is named only once, because clean() skips names it already holds.
            List<String> removed = new ArrayList<>();
            boolean stripped = clean(p.getInventory(), banned, strip, removed);
            // Uses |= rather than ||, so the ender chest is still cleaned when the inventory
            // already reported a stripped enchantment.
            stripped |= clean(p.getEnderChestInventory(), banned, strip, removed);
            if (!removed.isEmpty()) {
                p.sendSystemMessage(Tr.c(Tr.f("[Pax] Objets hors époque retirés (serveur RP moderne) : %s.", String.join(", ", removed))).withStyle(ChatFormatting.GOLD));
            }
            if (stripped) {
                p.displayClientMessage(Tr.c("Enchantements retirés : pas de magie sur Pax Imperia.").withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    /** Retire les objets bannis d'un conteneur et, si demandé, les enchantements des autres. */
    public static boolean clean(Container inv, Set<String> banned, boolean strip, List<String> removed) {
        // Returns true if at least one enchantment was stripped. Names of removed stacks are
        // appended to the caller's list without duplicates.
        boolean stripped = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) {
                continue;
            }
            PotionContents pot = st.get(DataComponents.POTION_CONTENTS);
            // A potion is matched by its registry id against the banned-potion set. Potion
            // contents without a potion entry never count as banned here.
            boolean badPotion = pot != null && pot.potion().isPresent()
                    && Config.bannedPotions().contains(pot.potion().get().unwrapKey().map(k -> k.location().toString()).orElse(""));
            if (badPotion || banned.contains(ResearchGates.itemKey(st))) {
                String name = st.getHoverName().getString();
                // When the hover name is still an untranslated key, the message shows the item key
                // instead.
                if (name.startsWith("item.") || name.startsWith("block.")) {
                    name = ResearchGates.itemKey(st);
                }
                if (!removed.contains(name)) {
                    removed.add(name);
                }
                // The whole stack is deleted, whatever its count, and nothing is dropped.
                inv.setItem(i, ItemStack.EMPTY);
            } else if (strip && !st.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()) {
                st.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
                stripped = true;
            }
        }
        return stripped;
    }

    /** Bloque la table d'enchantement. */
    private static void onUse(PlayerInteractEvent.RightClickBlock e) {
        // The enchanting table is only blocked when enchantments are being stripped, so one config
        // flag switches both rules on or off together.
        if (e.getLevel().isClientSide() || e.getEntity().isCreative() || !Config.get(Config.STRIP_ENCHANTS)) {
            return;
        }
        if (e.getLevel().getBlockState(e.getPos()).getBlock() instanceof EnchantingTableBlock) {
            e.setCanceled(true);
            e.getEntity().displayClientMessage(Tr.c("Pas d'enchantement sur Pax Imperia (serveur RP moderne).").withStyle(ChatFormatting.RED), true);
        }
    }

    /** Réapparition sans point de respawn : téléportation à la capitale si le joueur a une nation. */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Returns from the End and non-server players are ignored, and a player with a set respawn
        // point keeps it.
        if (e.isEndConquered() || !(e.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        if (sp.getRespawnPosition() != null) {
            return; // point de réapparition déjà défini
        }
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        // A player without a nation keeps the default respawn.
        if (n != null) {
            FoundingService.goToCapital(sp, n);
        }
    }

    /** Animal adulte tué : os aléatoires (configurable). */
    private static void onAnimalDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof Animal a) || a.isBaby() || a.level().isClientSide()) {
            return;
        }
        int min = Config.get(Config.ANIMAL_BONES_MIN);
        // Max is raised to at least min so the nextInt bound stays positive. For example, min 1
        // and max 3 give nextInt(3), which is 0 to 2, so 1 to 3 bones. Min 2 with max 0 always
        // gives 2.
        int max = Math.max(min, Config.get(Config.ANIMAL_BONES_MAX));
        int n = min + a.getRandom().nextInt(max - min + 1);
        // Only a min of zero or less can give zero bones, and then no drop is added.
        if (n <= 0) {
            return;
        }
        e.getDrops().add(new ItemEntity(a.level(), a.getX(), a.getY() + 0.3, a.getZ(), new ItemStack(Items.BONE, n)));
    }

    /** Le spawn est-il bloqué ? (logique pure.) Les œufs/commandes ne sont pas concernés. */
    public static boolean blockedSpawn(EntityType<?> type, MobSpawnType how) {
        // Spawns caused by commands, eggs, buckets or dispensers bypass every filter below.
        if (how == MobSpawnType.COMMAND || how == MobSpawnType.SPAWN_EGG
                || how == MobSpawnType.BUCKET || how == MobSpawnType.DISPENSER) {
            return false;
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        // The checks run in order: the explicit block list overrides the allow list, so a monster
        // listed in both is blocked.
        if (Config.strings(Config.MOB_BLOCK).contains(id)) {
            return true; // liste explicite, prioritaire
        }
        // Iron golems are blocked by their own flag, even when BLOCK_MONSTERS is off.
        if (id.equals("minecraft:iron_golem") && Config.get(Config.BLOCK_IRON_GOLEMS)) {
            return true;
        }
        if (!Config.get(Config.BLOCK_MONSTERS)) {
            return false;
        }
        if (type.getCategory() != MobCategory.MONSTER) {
            return false; // on ne touche qu'aux hostiles
        }
        // With BLOCK_MONSTERS on, a MONSTER-category id is blocked unless it appears in MOB_ALLOW.
        return !Config.strings(Config.MOB_ALLOW).contains(id); // inclus dans l'opt-in → permis
    }

    /** Spawn naturel filtré. */
    private static void onSpawn(FinalizeSpawnEvent e) {
        // Cancelling at finalize time stops the entity from entering the world.
        if (blockedSpawn(e.getEntity().getType(), e.getSpawnType())) {
            e.setSpawnCancelled(true);
        }
    }
}
