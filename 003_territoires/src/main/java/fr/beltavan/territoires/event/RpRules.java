/*
 * Enforces the server's period rules through five listeners. Every 200 server ticks it sweeps the
 * inventory and ender chest of each player not in creative or spectator mode. It removes banned
 * items and potions and, if configured, strips enchantments, then tells the player what changed.
 * It also cancels right-clicks on enchanting tables, sends players without a respawn point to
 * their nation's capital, adds bones to adult animal drops and cancels natural spawns of blocked
 * mobs. The only state shared between calls is the tick counter.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.FoundingService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Règles de jeu du serveur RP moderne :
 * <ul>
 *   <li>Objets et potions anachroniques retirés de l'inventaire et de l'ender chest.</li>
 *   <li>Tables d'enchantement désactivées.</li>
 *   <li>Os supplémentaires lâchés par les animaux tués.</li>
 * </ul>
 */
public final class RpRules {

    private RpRules() {
    }

    /**
     * Counts server ticks across all sweeps; it is only used to space inventory sweeps out.
     */
    private static int ticks;

    public static void register(IEventBus bus) {
        bus.addListener(RpRules::onTick);
        bus.addListener(RpRules::onUse);
        bus.addListener(RpRules::onRespawn);
        bus.addListener(RpRules::onSpawn);
        bus.addListener(RpRules::onAnimalDrops);
    }

    // --- Nettoyage d'inventaire ---

    private static void onTick(ServerTickEvent.Post e) {
        // Pre-increment makes the first sweep land on the 200th tick, then every 200 ticks after
        // that (about every 10 seconds at the standard 20 ticks per second).
        if (++ticks % 200 != 0) {
            return;
        }
        // Config is read once per sweep and shared by every player in it.
        Set<String> banned = Config.bannedItems();
        boolean strip = Config.get(Config.STRIP_ENCHANTS);
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (p.isCreative() || p.isSpectator()) {
                continue;
            }
            // One list serves both containers, so an item found in both the inventory and the
            // ender chest is named once in the single message.
            List<String> removed = new ArrayList<>();
            boolean stripped = clean(p.getInventory(), banned, strip, removed);
            // The non-short-circuit |= makes sure the ender chest is still cleaned when the
            // inventory already reported a stripped enchantment.
            stripped |= clean(p.getEnderChestInventory(), banned, strip, removed);
            if (!removed.isEmpty()) {
                p.sendSystemMessage(Component.literal("[Pax] Objets hors époque retirés (serveur RP moderne) : "
                                + String.join(", ", removed) + ".")
                        .withStyle(ChatFormatting.GOLD));
            }
            if (stripped) {
                // Passing true shows the notice in the action bar rather than in chat.
                p.displayClientMessage(Component.literal("Enchantements retirés : pas de magie sur Pax Imperia.")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    /**
     * Retire des emplacements les objets bannis (et les enchantements si demandé). @return true si un
     * enchantement a été retiré.
     */
    public static boolean clean(Container inv, Set<String> banned, boolean strip, List<String> removed) {
        // Set when any stack lost its enchantments; removed item names are reported through the
        // caller's list instead.
        boolean stripped = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) {
                continue;
            }
            // Les potions ont toutes le même id d'item : c'est leur contenu qui les rend anachroniques.
            PotionContents pot = st.get(DataComponents.POTION_CONTENTS);
            boolean badPotion = pot != null && pot.potion().isPresent()
                    && Config.bannedPotions().contains(pot.potion().get().unwrapKey()
                            .map(k -> k.location().toString()).orElse(""));
            // Plain items are matched by the key from ResearchGates.itemKey, so the banned set
            // must hold keys in that same form.
            if (badPotion || banned.contains(ResearchGates.itemKey(st))) {
                String name = st.getHoverName().getString();
                // Names are deduplicated by display name, so two removed stacks with the same name
                // are listed once.
                if (!removed.contains(name)) {
                    removed.add(name);
                }
                // The whole stack is deleted outright; nothing is dropped or returned to the
                // player.
                inv.setItem(i, ItemStack.EMPTY);
                // Skips the enchantment step, because the slot is already empty.
                continue;
            }
            if (strip) {
                ItemEnchantments ench = st.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
                if (!ench.isEmpty()) {
                    // The stack is changed in place inside the container. Only the ENCHANTMENTS
                    // component is cleared.
                    st.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
                    stripped = true;
                }
            }
        }
        return stripped;
    }

    // --- Tables d'enchantement ---

    private static void onUse(PlayerInteractEvent.RightClickBlock e) {
        // Runs only on the server, exempts creative players and is tied to the same config flag as
        // enchantment stripping.
        if (e.getLevel().isClientSide() || e.getEntity().isCreative() || !Config.get(Config.STRIP_ENCHANTS)) {
            return;
        }
        Block b = e.getLevel().getBlockState(e.getPos()).getBlock();
        if (b instanceof EnchantingTableBlock) {
            // Cancelling the interaction keeps the table's menu from opening.
            e.setCanceled(true);
            e.getEntity().displayClientMessage(Component.literal(
                    "Pas d'enchantement sur Pax Imperia (serveur RP moderne).").withStyle(ChatFormatting.RED), true);
        }
    }

    // --- Réapparition à la capitale faute de point de réapparition ---

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Respawns after leaving the End are ignored.
        if (!e.isEndConquered() && e.getEntity() instanceof ServerPlayer sp) {
            // A player with a bed or anchor respawn point keeps vanilla behaviour.
            if (sp.getRespawnPosition() != null) {
                return; // point d'ancrage de réapparition posé
            }
            // A player with no nation also keeps the vanilla world spawn.
            Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            if (n != null) {
                FoundingService.goToCapital(sp, n);
            }
        }
    }

    // --- Os des animaux (viande : vanilla) ---

    private static void onAnimalDrops(LivingDropsEvent e) {
        // Baby animals give no bones, and client-side drop events are ignored.
        if (!(e.getEntity() instanceof Animal a) || a.isBaby() || a.level().isClientSide()) {
            return;
        }
        int min = Config.get(Config.ANIMAL_BONES_MIN);
        // Clamping max to at least min keeps the nextInt bound at 1 or more. With min 1 and max 3,
        // nextInt(3) gives 0 to 2, so n is 1 to 3. With min 2 and max 1, max becomes 2 and n is
        // always 2.
        int max = Math.max(min, Config.get(Config.ANIMAL_BONES_MAX));
        int n = min + a.getRandom().nextInt(max - min + 1);
        // n can be zero or less when min is zero or negative, and then nothing is added.
        if (n <= 0) {
            return;
        }
        // The bones appear slightly above the body, alongside the vanilla drops already in the
        // list.
        e.getDrops().add(new ItemEntity(a.level(), a.getX(), a.getY() + 0.3, a.getZ(),
                new ItemStack(Items.BONE, n)));
    }

    // --- Mobs interdits ---

    /**
     * Bloque le spawn naturel des mobs hors époque. Les mobs de la liste {@code mob_block} sont toujours
     * bloqués ; avec {@code block_monsters}, tous les monstres le sont sauf ceux de la liste blanche
     * {@code mob_allow}. Les spawns par commande, œuf, seau ou distributeur passent toujours.
     */
    public static boolean blockedSpawn(EntityType<?> type, MobSpawnType how) {
        // Spawns from commands, eggs, buckets and dispensers always pass, whatever the lists say.
        if (how == MobSpawnType.COMMAND || how == MobSpawnType.SPAWN_EGG
                || how == MobSpawnType.BUCKET || how == MobSpawnType.DISPENSER) {
            return false;
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        // The block list is checked before the allow list, so an id on both lists stays blocked.
        if (Config.strings(Config.MOB_BLOCK).contains(id)) {
            return true;
        }
        // Golems de fer bloqués si la configuration le demande.
        if (id.equals("minecraft:iron_golem") && Config.get(Config.BLOCK_IRON_GOLEMS)) {
            return true;
        }
        // Only the MONSTER category is affected by the monster switch; animals and other
        // categories pass.
        if (!Config.get(Config.BLOCK_MONSTERS) || type.getCategory() != MobCategory.MONSTER) {
            return false;
        }
        // With the monster switch on, a monster spawns only if its id is on the allow list.
        return !Config.strings(Config.MOB_ALLOW).contains(id);
    }

    private static void onSpawn(FinalizeSpawnEvent e) {
        // Cancelling at finalize time stops the mob from being added to the world.
        if (blockedSpawn(e.getEntity().getType(), e.getSpawnType())) {
            e.setSpawnCancelled(true);
        }
    }
}
