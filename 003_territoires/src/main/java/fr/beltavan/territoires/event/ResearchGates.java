package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.LocksPayload;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchTree;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Verrouille objets, armes et véhicules par la Recherche (arbre « commun »).
 * Une technologie dont un effet « allow » liste une clé (item ou entité) verrouille cette clé tant
 * que la nation du joueur ne l'a pas recherchée ; pour l'usage, un achat en boutique suffit.
 * Les véhicules hors RP sont toujours interdits. Créatif et spectateur sont exemptés.
 */
public final class ResearchGates {

    private ResearchGates() {
    }

    /**
     * Tree that GATE was last built from; compared by identity.
     */
    private static ResearchTree indexed;                                        // arbre indexé
    private static final Map<String, ResearchDef> GATE = new HashMap<>();        // clé item/entité → tech
    private static final Map<UUID, Long> LAST_MSG = new HashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener(ResearchGates::onTick);
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) sendLocks(sp, true);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e)
                -> SENT_LOCKS.remove(e.getEntity().getUUID()));
        bus.addListener(ResearchGates::onMount);
        bus.addListener(ResearchGates::onUseItem);
        bus.addListener(ResearchGates::onUseBlock);
        registerTacz(bus);
    }

    /** Tech qui gate cette clé (indexée depuis l'arbre commun ; null si non gatée). */
    public static synchronized ResearchDef gate(String key) {
        ResearchTree t = ResearchRegistry.treeFor("commun");
        // Reindexes whenever the registry returns a different tree object; the same object reuses
        // GATE.
        if (t != indexed) {
            GATE.clear();
            for (ResearchDef def : t.techs) {
                for (FocusEffect fe : def.effects()) {
                    if (fe.type().equals("allow")) {
                        // The "allow" value is a comma list: "a:x, b:y" gives keys "a:x" and
                        // "b:y". A key listed by several techs keeps the last one indexed.
                        for (String k : fe.value().split(",")) GATE.put(k.trim(), def);
                    }
                }
            }
            indexed = t;
        }
        return GATE.get(key);
    }

    /** Raison de blocage, ou null si autorisé. Créatif et spectateur exemptés. */
    public static String denied(Player p, String key) {
        return denied(p, key, false);
    }

    /** Raison de blocage ; si {@code use}, une clé dont la tech a été achetée en boutique reste autorisée. */
    public static String denied(Player p, String key, boolean use) {
        // Creative and spectator are exempt before any check, including banned vehicles. For
        // "entity:" keys, substring(7) drops the prefix: "entity:mod:car" is checked as "mod:car".
        if (p.isCreative() || p.isSpectator()) return null;
        // Véhicule hors RP (entité) : interdit sans contournement ni achat.
        if (key.startsWith("entity:") && Config.bannedVehicles().contains(key.substring(7)))
            return "Véhicule hors RP : interdit sur Pax Imperia.";
        ResearchDef r = gate(key);
        if (r == null) return null;
        if (p instanceof ServerPlayer sp) {
            Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
            // Completed research allows both crafting and use; a shop purchase counts only when
            // use is true.
            if (n != null && n.researchDone.contains(r.id())) return null;                 // recherche faite : autorisé
            if (use && n != null && n.purchasedTechs.contains(r.id())) return null;        // déblocage boutique : utilisable
            return "Recherche requise : « " + r.name() + " » (onglet Recherche).";
        }
        // Non-server players always get null; only the server refuses.
        return null;
    }

    private static void tell(Player p, String msg) {
        long now = System.currentTimeMillis();
        // At most one message per player every 2 seconds.
        if (now - LAST_MSG.getOrDefault(p.getUUID(), 0L) < 2000) return;
        LAST_MSG.put(p.getUUID(), now);
        p.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.RED), true);
    }

    // ── Fabrication en jeu : un item verrouillé ne peut pas être crafté ───────
    /** Clé d'une arme/item. Pour un TACZ _gun, le GunId stocké dans l'item prime. Sinon, id d'item. */
    public static String itemKey(ItemStack stack) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // A TACZ gun's key comes from its GunId: "tacz:m4" gives "tacz:gun/m4", and "foo:bar"
        // gives "tacz:gun/foo/bar". Without a GunId, the plain item id is used.
        if (id.startsWith("tacz:") && id.endsWith("_gun")) {
            CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
            if (cd != null) {
                String gunId = cd.copyTag().getString("GunId");
                if (!gunId.isEmpty()) {
                    String g = gunId.startsWith("tacz:") ? gunId.substring(5) : gunId.replace(':', '/');
                    return "tacz:gun/" + g;
                }
            }
        }
        return id;
    }

    // ── TACZ (réflexion : optionnel) ──────────────────────────────────────────
    /** Bloque le tir d'une arme TACZ verrouillée. Via réflexion : optionnel. */
    @SuppressWarnings("unchecked")
    public static void registerTacz(IEventBus bus) {
        try {
            // Loaded by name so the mod runs without TACZ; a failed lookup lands in the outer
            // catch and no listener is registered.
            Class<? extends Event> evt = (Class<? extends Event>)
                    Class.forName("com.tacz.guns.api.event.common.GunShootEvent");
            Method getShooter = evt.getMethod("getShooter");
            Method getStack = evt.getMethod("getGunItemStack");
            bus.addListener(EventPriority.HIGH, false, evt, e -> {
                try {
                    Object entity = getShooter.invoke(e);
                    if (!(entity instanceof ServerPlayer p)) return;
                    ItemStack gun = (ItemStack) getStack.invoke(e);
                    // Guns with a commerce origin may always fire.
                    if (!CommerceService.origin(gun).isEmpty()) return; // arme issue du commerce : pas de blocage
                    String reason = denied(p, itemKey(gun), true);
                    if (reason == null) return;
                    ((ICancellableEvent) e).setCanceled(true);
                    // The rewrite only applies to research messages; the banned-vehicle text is
                    // shown unchanged.
                    tell(p, reason.replace("Recherche requise", "Vous ne savez pas utiliser cette arme : recherche requise"));
                } catch (ReflectiveOperationException ignored) {
                }
            });
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // TACZ absent : rien à faire.
        }
    }

    /** Clé d'achat d'un item : pour un item qui porte une ENTITÉ (EntityType dans ses données),
     *  la clé devient {@code entity:<type>}. Sinon, clé d'item. */
    public static String purchaseKey(ItemStack stack) {
        // Items carrying an EntityType in block entity data key as "entity:<type>", so buying one
        // unlocks that entity.
        CustomData bed = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (bed != null) {
            String ty = bed.copyTag().getString("EntityType");
            if (!ty.isEmpty()) return "entity:" + ty;
        }
        return itemKey(stack);
    }

    /** Vrai si le joueur n'a pas la recherche requise pour fabriquer le résultat de la recette ;
     *  le joueur est alors averti. */
    public static boolean denyRecipe(Player p, ResourceLocation recipeId) {
        // Server-side survival players only; spectators are exempted inside denied().
        if (p == null || p.level().isClientSide() || p.isCreative()) return false;   // serveur, survie
        RecipeHolder<?> h = p.level().getRecipeManager().byKey(recipeId).orElse(null);
        if (h == null) return false;
        ItemStack out;
        try {
            out = h.value().getResultItem(p.registryAccess());
        } catch (RuntimeException ex) {
            return false;
        }
        if (out == null || out.isEmpty()) return false;
        // use is false: a shop purchase does not allow crafting, only research does.
        String reason = denied(p, purchaseKey(out));
        if (reason == null) return false;
        tell(p, reason.replace("Recherche requise", "Fabrication impossible : recherche requise"));
        return true;
    }

    /** Enregistre l'achat d'une clé gatée : sa tech devient utilisable par la nation. */
    public static void recordPurchaseKey(Nation n, String key) {
        if (n == null) return;
        ResearchDef r = gate(key);
        // Already-researched techs are not recorded, so purchasedTechs only holds techs bought
        // before being researched.
        if (r == null || n.researchDone.contains(r.id())) return;
        n.purchasedTechs.add(r.id());
    }

    /** Après un achat boutique d'un item gaté : autorise son USAGE (l'achat déverrouille).
     *  Sans effet si non gaté ou déjà recherché. */
    public static void recordPurchase(Nation n, ItemStack stack) {
        if (n == null || stack.isEmpty()) return;
        ResearchDef r = gate(purchaseKey(stack));
        if (r == null || n.researchDone.contains(r.id())) return;
        n.purchasedTechs.add(r.id());
    }

    private static int lockTicks;

    /** Anti-spam réseau : dernière liste de verrous envoyée (hash) par joueur. */
    private static final Map<UUID, Integer> SENT_LOCKS = new HashMap<>();

    /** Clés verrouillées pour ce joueur. Mêmes entrées que denied() côté serveur : le client grise
     *  exactement ce qui serait refusé. */
    public static List<String> lockedKeys(ServerPlayer p) {
        // Called only to trigger reindexing; the result is ignored.
        gate("");                                        // force l'indexation
        List<String> out = new ArrayList<>();
        // TreeSet sorts the keys so the list, and its hash, are stable between calls.
        Set<String> keys = new TreeSet<>(GATE.keySet());
        for (String vt : Config.bannedVehicles()) keys.add("entity:" + vt);
        for (String k : keys) {
            // Checked without use, so techs that were only purchased still appear locked.
            if (denied(p, k) != null) out.add(k);
        }
        return out;
    }

    private static void sendLocks(ServerPlayer p, boolean force) {
        // Players whose client lacks the locks channel are skipped.
        if (!p.connection.hasChannel(LocksPayload.TYPE)) return;
        List<String> keys = lockedKeys(p);
        int h = keys.hashCode();
        // Only the hash is stored. force, used at login, sends even when it is unchanged.
        if (!force && Integer.valueOf(h).equals(SENT_LOCKS.get(p.getUUID()))) return;
        SENT_LOCKS.put(p.getUUID(), h);
        PacketDistributor.sendToPlayer(p, new LocksPayload(keys));
    }

    /**
     * Every 100 ticks (about 5 s at 20 TPS) locks are resent if changed. Locked craft results are
     * cleared every tick.
     */
    private static void onTick(ServerTickEvent.Post e) {
        // Envoi périodique (~5 s) des verrous, seulement s'ils ont changé.
        if (++lockTicks % 100 == 0) {
            for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) sendLocks(sp, false);
        }
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (p.isCreative()) continue;
            for (Slot slot : p.containerMenu.slots) {
                if (!(slot.container instanceof ResultContainer)) continue;
                if (!slot.hasItem()) continue;
                // use is false here: an output whose tech was only purchased is still removed.
                String reason = denied(p, itemKey(slot.getItem()));
                if (reason == null) continue;
                slot.set(ItemStack.EMPTY);
                // Broadcast so the client sees the slot emptied at once.
                p.containerMenu.broadcastChanges();
                tell(p, reason);
            }
        }
    }

    // ── Usage du matériel : monter un véhicule / utiliser un item ─────────────
    private static void onMount(EntityMountEvent e) {
        // Only mounting, by a player, on the server is checked.
        if (!e.isMounting() || !(e.getEntityMounting() instanceof Player p) || p.level().isClientSide()) return;
        Entity mount = e.getEntityBeingMounted();
        // The key is "entity:" plus the registry id, e.g. "entity:minecraft:boat".
        String reason = denied(p, "entity:" + BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType()), true);
        if (reason == null) return;
        e.setCanceled(true);
        tell(p, reason);
    }

    private static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getLevel().isClientSide()) return;
        String reason = denied(e.getEntity(), itemKey(e.getItemStack()), true);
        if (reason == null) return;
        e.setCanceled(true);
        tell(e.getEntity(), reason);
    }

    /** Utiliser un item en VISANT un bloc ne passe pas par RightClickItem : on le gate ici aussi. */
    private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // An empty hand is ignored so plain block interaction is not gated.
        if (e.getLevel().isClientSide() || e.getItemStack().isEmpty()) return;
        String reason = denied(e.getEntity(), itemKey(e.getItemStack()), true);
        if (reason == null) return;
        e.setCanceled(true);
        tell(e.getEntity(), reason);
    }
}
