package fr.beltavan.territoires.event;

import fr.beltavan.territoires.focus.FocusEffect;
import fr.beltavan.territoires.garage.GarageService;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Accès aux objets et véhicules par la recherche. Une techno autorise des clés
 * par un effet {@code allow:clé1,clé2,…} ; pour une clé donnée, n'importe
 * laquelle des technos qui l'autorisent suffit (recherche de la nation,
 * licence, ou achat pour l'utilisation).
 */
public final class ResearchGates {
    /**
     * Tree last indexed, compared by reference: a new tree instance triggers a full rebuild in
     * gate().
     */
    private static ResearchTree indexed;

    private ResearchGates() {}

    /**
     * First tech per key, in the order of t.techs (putIfAbsent keeps the earliest).
     */
    private static final Map<String, ResearchDef> GATE = new HashMap<>();
    /** Toutes les technos qui autorisent une clé (OU). */
    private static final Map<String, List<ResearchDef>> GATE_ALL = new HashMap<>();
    /** Dernier message affiché par joueur (anti-spam). */
    private static final Map<UUID, Long> LAST_MSG = new HashMap<>();

    /** Branche les écouteurs serveur sur le bus d'événements. */
    public static void register(IEventBus bus) {
        bus.addListener(ResearchGates::onTick);
        // Login forces a send even if the hash is unchanged, so the client always receives a fresh
        // set.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent ev) -> {
            if (ev.getEntity() instanceof ServerPlayer sp) {
                sendLocks(sp, true);
            }
        });
        // Dropped at logout so the map does not keep one entry per player ever seen.
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent ev) -> SENT_LOCKS.remove(ev.getEntity().getUUID()));
        bus.addListener(EventPriority.HIGH, ResearchGates::onMount);
        bus.addListener(ResearchGates::onUseItem);
        bus.addListener(ResearchGates::onUseBlock);
        registerTacz(bus);
    }

    /**
     * Première techno qui autorise la clé ; l'index est reconstruit quand
     * l'arbre commun change.
     */
    public static synchronized ResearchDef gate(String key) {
        // Only the "commun" tree is indexed; techs from other trees never gate anything here.
        ResearchTree t = ResearchRegistry.treeFor("commun");
        // Reference comparison, not equals: any new tree instance clears and rebuilds both maps
        // under the class lock.
        if (t != indexed) {
            GATE.clear();
            GATE_ALL.clear();
            for (ResearchDef r : t.techs) {
                for (FocusEffect e : r.effects()) {
                    if (e.type().equals("allow")) {
                        for (String k : e.value().split(",")) {
                            // Keys are trimmed, so "allow:a, b" gates "a" and "b".
                            GATE.putIfAbsent(k.trim(), r);
                            GATE_ALL.computeIfAbsent(k.trim(), x -> new ArrayList<>()).add(r);
                        }
                    }
                }
            }
            // Set only once both maps are filled, so the next call reuses the index.
            indexed = t;
        }
        return GATE.get(key);
    }

    /**
     * Message d'interdit si l'objet est gaté et non obtenu, sinon {@code null}.
     */
    public static String denied(Player p, String key) {
        return denied(p, key, false);
    }

    /**
     * {@code false} = <b>fabrication</b>, {@code true} = <b>utilisation</b>
     */
    public static String denied(Player p, String key, boolean use) {
        String why = deniedTr(p, key, use);
        return why == null ? null : fr.beltavan.territoires.util.Tr.plain(why);
    }

    /** Message d'interdit sous forme de composant texte. */
    public static Component deniedText(Player p, String key, boolean use) {
        String why = deniedTr(p, key, use);
        return why == null ? null : fr.beltavan.territoires.util.Tr.c(why);
    }

    /**
     * Returns the untranslated message, or null when allowed. Checks run in a fixed order:
     * creative/spectator, banned vehicle (even if ungated), gate, then client side, which never
     * blocks.
     */
    public static String deniedTr(Player p, String key, boolean use) {
        if (p.isCreative() || p.isSpectator()) return null;
        // Véhicule hors RP (entity:<id>).
        if (key.startsWith("entity:")
                && fr.beltavan.territoires.Config.bannedVehicles().contains(key.substring(7))) {
            return "Véhicule hors RP : interdit sur Pax Imperia.";
        }
        ResearchDef r = gate(key);
        if (r == null) return null; // non gaté : pas d'obtention requise
        if (!(p instanceof ServerPlayer sp)) return null; // client : pas de données → ne bloque jamais
        NationData nd = NationData.get(sp.getServer());
        Nation n = nd.ofPlayer(sp.getUUID());
        // Toutes les technos qui autorisent la clé sont acceptées en OU.
        List<ResearchDef> all;
        // Copied under the class lock because gate() may clear GATE_ALL concurrently; List.of(r)
        // covers a key that is missing there.
        synchronized (ResearchGates.class) { all = new ArrayList<>(GATE_ALL.getOrDefault(key, List.of(r))); }
        StringBuilder names = new StringBuilder();
        // En fabrication, la recherche des nations clientes (catégorie armement)
        // suffit aussi.
        Set<UUID> clients = use ? Set.of()
                : fr.beltavan.territoires.company.Companies.get(sp.getServer())
                        .clients(sp.getUUID(), fr.beltavan.territoires.company.Companies.Category.ARMEMENT,
                                System.currentTimeMillis());
        // Any one tech that passes allows the key. Otherwise the loop leaves every tech name
        // joined with " » ou « ", so the template shows « A » ou « B ».
        for (ResearchDef x : all) {
            if (n != null && n.researchDone.contains(x.id())) return null;
            for (UUID cl : clients) {
                Nation cn = nd.byId(cl);
                if (cn != null && cn.researchDone.contains(x.id())) return null;
            }
            if (fr.beltavan.territoires.diplo.LicenceService.leased(nd, n, x.id())) return null;
            // À l'utilisation, une techno achetée suffit.
            if (use && n != null && n.purchasedTechs.contains(x.id())) return null;
            if (!names.isEmpty()) names.append(" » ou « ");
            names.append(x.name());
        }
        return fr.beltavan.territoires.util.Tr.f(
                "Recherche requise : « %s » (onglet Recherche).", names.toString());
    }

    /** Message en barre d'action, au plus un toutes les 2 s par joueur. */
    private static void tell(Player p, String msg) {
        long now = System.currentTimeMillis();
        // A player with no entry reads 0, so their first message always shows; later ones within
        // 2000 ms are dropped.
        if (now - LAST_MSG.getOrDefault(p.getUUID(), 0L) < 2_000) return;
        LAST_MSG.put(p.getUUID(), now);
        p.displayClientMessage(fr.beltavan.territoires.util.Tr.c(msg).withStyle(net.minecraft.ChatFormatting.RED), true);
    }

    /**
     * Clé d'un objet ; les armes TACZ sont distinguées par leur GunId.
     */
    public static String itemKey(ItemStack stack) {
        String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // TACZ guns share item ids, so the GunId sets the key: "tacz:ak" gives "tacz:gun/ak",
        // "mod:ak" gives "tacz:gun/mod/ak".
        if (key.startsWith("tacz:") && key.endsWith("_gun")) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data != null) {
                // getString yields "" for a missing tag, so the plain item key is used then.
                String id = data.copyTag().getString("GunId");
                if (!id.isEmpty()) {
                    return "tacz:gun/" + (id.startsWith("tacz:") ? id.substring(5)
                            : id.replace(':', '/'));
                }
            }
        }
        return key;
    }

    /**
     * Bloque le tir TACZ d'une arme non maîtrisée, si TACZ est présent (par réflexion).
     */
    public static void registerTacz(net.neoforged.bus.api.IEventBus bus) {
        // TACZ is reached by reflection only, so there is no compile-time link. A missing class or
        // a linkage failure leaves no listener.
        try {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class<? extends net.neoforged.bus.api.Event> c =
                    (Class) Class.forName("com.tacz.guns.api.event.common.GunShootEvent");
            java.lang.reflect.Method getShooter = c.getMethod("getShooter");
            java.lang.reflect.Method getStack   = c.getMethod("getGunItemStack");
            // HIGH priority; events already canceled are not received.
            bus.addListener(net.neoforged.bus.api.EventPriority.HIGH, false, c, ev -> {
                try {
                    Object shooter = getShooter.invoke(ev);
                    if (!(shooter instanceof ServerPlayer p)) return;
                    ItemStack gun = (ItemStack) getStack.invoke(ev);
                    // Arme issue du commerce : pas de contrôle.
                    if (!fr.beltavan.territoires.commerce.CommerceService.origin(gun).isEmpty()) return;
                    String why = deniedTr(p, itemKey(gun), true);
                    if (why == null) return;
                    ((net.neoforged.bus.api.ICancellableEvent) ev).setCanceled(true);
                    tell(p, fr.beltavan.territoires.util.Tr.f(
                            "Vous ne savez pas utiliser cette arme : %s", why));
                } catch (ReflectiveOperationException ignored) { /* versions voisines du mod */ }
            });
        } catch (ReflectiveOperationException | LinkageError missing) {
            // TACZ absent : rien à enregistrer.
        }
    }

    /** Clé d'achat : l'entité stockée dans l'objet (EntityType) si présente, sinon la clé d'objet.
     */
    public static String purchaseKey(ItemStack stack) {
        // Items holding an EntityType in their block entity data are keyed like the entity they
        // place, so buying or crafting one maps to the "entity:" gate.
        CustomData beData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (beData != null) {
            String entityType = beData.copyTag().getString("EntityType");
            if (!entityType.isEmpty()) return "entity:" + entityType;
        }
        return itemKey(stack);
    }

    /**
     * Interdit la fabrication côté serveur.
     *
     * @return vrai si la recette est bloquée
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean denyRecipe(Player p, net.minecraft.resources.ResourceLocation recipeId) {
        // Creative players are exempt here; spectators still reach the ban list check below.
        if (p == null || p.level().isClientSide() || p.isCreative()) return false;
        net.minecraft.world.item.crafting.RecipeHolder holder =
                p.level().getRecipeManager().byKey(recipeId).orElse(null);
        if (holder == null) return false;
        ItemStack out;
        // Some recipe types throw when asked for a result; such recipes are never blocked.
        try { out = holder.value().getResultItem(p.registryAccess()); }
        catch (RuntimeException ex) { return false; }
        if (out == null || out.isEmpty()) return false;
        // Objet hors époque (liste de la config).
        java.util.Set<String> banned = fr.beltavan.territoires.Config.bannedItems();
        // Both keys are checked, so a ban on either the item id or the placed entity blocks the
        // recipe.
        if (banned.contains(itemKey(out)) || banned.contains(purchaseKey(out))) {
            tell(p, "Objet hors époque : interdit sur Pax Imperia (il serait retiré de l'inventaire).");
            return true;
        }
        String why = deniedTr(p, purchaseKey(out), false);
        if (why == null) return false;
        // The crafting prefix is added only to research messages; the banned-vehicle message is
        // shown as is.
        tell(p, fr.beltavan.territoires.util.Tr.plain(why).startsWith("Recherche requise")
                ? fr.beltavan.territoires.util.Tr.f("Fabrication impossible : %s", why)
                : why);
        return true;
    }

    /**
     * Vrai si la nation peut produire l'objet (recherche ou licence).
     */
    public static boolean nationMayProduce(NationData nd, Nation n, ItemStack out) {
        // Works without a player: no creative bypass, no client nations and no purchased techs,
        // only research or licence.
        java.util.Set<String> banned = fr.beltavan.territoires.Config.bannedItems();
        if (banned.contains(itemKey(out)) || banned.contains(purchaseKey(out))) return false;
        // Pas de deniedTr : il épargne créatif/spectateur et exige un joueur.
        String key = purchaseKey(out);
        ResearchDef r = gate(key);
        if (r == null) return true;
        // A gated item with no nation can never be produced.
        if (n == null) return false;
        List<ResearchDef> all;
        synchronized (ResearchGates.class) { all = new ArrayList<>(GATE_ALL.getOrDefault(key, List.of(r))); }
        for (ResearchDef x : all) {
            if (n.researchDone.contains(x.id())) return true;
            if (fr.beltavan.territoires.diplo.LicenceService.leased(nd, n, x.id())) return true;
        }
        return false;
    }

    /** Enregistre la techno achetée pour une clé, si elle n'est pas déjà recherchée.
     */
    public static void recordPurchaseKey(Nation n, String key) {
        if (n == null) return;
        ResearchDef r = gate(key);
        // Only the first gating tech is recorded, and only if the nation has not already
        // researched it.
        if (r != null && !n.researchDone.contains(r.id())) n.purchasedTechs.add(r.id());
    }

    /** Enregistre la techno achetée pour un objet, si elle n'est pas déjà recherchée. */
    public static void recordPurchase(Nation n, ItemStack stack) {
        if (n == null || stack.isEmpty()) return;
        ResearchDef r = gate(purchaseKey(stack));
        if (r != null && !n.researchDone.contains(r.id())) n.purchasedTechs.add(r.id());
    }

    // ─────────────── Verrous envoyés au client (grisage d'inventaire) ────────────

    /** Dernier ensemble d'interdits envoyé par joueur (n'envoie que sur changement). */
    private static final Map<java.util.UUID, Integer> SENT_LOCKS = new HashMap<>();
    /**
     * Tick counter shared by the driver check and the lock sending.
     */
    private static int lockTicks;

    /** Clés interdites pour ce joueur, plus les prix des véhicules et le mode de paiement.
     */
    public static java.util.List<String> lockedKeys(ServerPlayer p) {
        // Called only so the index is rebuilt if the tree changed.
        gate(""); // force la réindexation (le résultat est ignoré)
        java.util.List<String> out = new ArrayList<>();
        // Sorted, so the list order, and thus its hash, stays stable between calls.
        java.util.Set<String> keys = new java.util.TreeSet<>(GATE.keySet());
        for (String v : fr.beltavan.territoires.Config.bannedVehicles()) keys.add("entity:" + v);
        for (String k : keys)
            if (denied(p, k, false) != null) out.add(k);
        // Banned items are always locked except in creative; the contains check avoids duplicates.
        if (!p.isCreative()) {
            for (String b : fr.beltavan.territoires.Config.bannedItems())
                if (!out.contains(b)) out.add(b);
        }
        // Prix d'achat des véhicules (par type, par catégorie, par défaut),
        // multiplicateur global appliqué.
        for (java.util.Map.Entry<String, Long> en : fr.beltavan.territoires.commerce.VehiclePrices
                .table(fr.beltavan.territoires.Config.strings(fr.beltavan.territoires.Config.VEHICLE_PRICES)).entrySet())
            out.add("price:" + en.getKey() + "=" + java.lang.Math.round(en.getValue()
                    * fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.VEHICLE_PRICE_MULT)));
        for (java.util.Map.Entry<String, Long> en : fr.beltavan.territoires.commerce.VehiclePrices
                .table(fr.beltavan.territoires.Config.strings(fr.beltavan.territoires.Config.VEHICLE_CATEGORY_PRICES)).entrySet())
            out.add("pricecat:" + en.getKey() + "=" + java.lang.Math.round(en.getValue()
                    * fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.VEHICLE_PRICE_MULT)));
        out.add("pricedef=" + java.lang.Math.round(fr.beltavan.territoires.Config.get(
                fr.beltavan.territoires.Config.VEHICLE_PRICE_DEFAULT)
                * fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.VEHICLE_PRICE_MULT)));
        // Chef et ministre paient sur le trésor national, les autres sur leur compte.
        fr.beltavan.territoires.nation.Nation nn = fr.beltavan.territoires.nation.NationData.get(p.getServer()).ofPlayer(p.getUUID());
        fr.beltavan.territoires.nation.Rank rk = nn == null ? null : nn.rankOf(p.getUUID());
        // Only CHEF and MINISTRE pay from the treasury; no nation or any other rank pays from the
        // account.
        out.add(rk == fr.beltavan.territoires.nation.Rank.CHEF || rk == fr.beltavan.territoires.nation.Rank.MINISTRE
                ? "payer:tresor" : "payer:compte");
        return out;
    }

    /** Envoie les verrous au joueur s'ils ont changé (ou toujours si {@code force}). */
    private static void sendLocks(ServerPlayer p, boolean force) {
        // Clients without the payload channel are never sent anything.
        if (!p.connection.hasChannel(fr.beltavan.territoires.network.LocksPayload.TYPE)) return;
        java.util.List<String> keys = lockedKeys(p);
        // Only the list hash is kept per player, not the list.
        int h = keys.hashCode();
        if (!force && java.lang.Integer.valueOf(h).equals(SENT_LOCKS.get(p.getUUID()))) return;
        SENT_LOCKS.put(p.getUUID(), h);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new fr.beltavan.territoires.network.LocksPayload(keys));
    }

    /** Période (en ticks) du contrôle des conducteurs.
     */
    private static final int TICK_PERIOD = 10;

    /** Contrôle des conducteurs, envoi des verrous et vidage des résultats de fabrication interdits.
     */
    private static void onTick(ServerTickEvent.Post e) {
        // Tested before the increment: drivers are checked every 10 ticks, locks are sent every
        // 100 ticks (5 s at 20 tps).
        if (lockTicks % TICK_PERIOD == 0) checkDrivers(e.getServer());
        // Toutes les 5 s (pas chaque tick).
        if (++lockTicks % 100 == 0) {
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) sendLocks(p, false);
        }
        // Vide les emplacements de résultat qui contiennent un objet interdit.
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            // Spectators are not skipped here, but deniedTr returns null for them.
            if (p.isCreative()) continue;
            for (net.minecraft.world.inventory.Slot s : p.containerMenu.slots) {
                // Only crafting-result slots are emptied; other slots keep forbidden items.
                if (!(s.container instanceof ResultContainer) || !s.hasItem()) continue;
                String why = deniedTr(p, itemKey(s.getItem()), false);
                if (why == null) continue;
                s.set(ItemStack.EMPTY);
                // Syncs the emptied slot to the client.
                p.containerMenu.broadcastChanges();
                tell(p, why);
            }
        }
    }

    /**
     * Montée : véhicules hors RP, accès aux véhicules gérés et recherche de pilotage.
     */
    private static void onMount(EntityMountEvent e) {
        // Server side only; mounts by non-players are never checked.
        if (!(e.getEntityMounting() instanceof Player p) || p.level().isClientSide()) return;
        Entity v = e.getEntityBeingMounted();
        if (v == null) return;
        boolean vehicle = GarageService.isVehicle(v);
        // Dismounting is never canceled; managed vehicles are stamped as the player leaves.
        if (e.isDismounting()) {
            // Horodatage du véhicule géré à la descente.
            if (vehicle) VehicleAccess.stamp(v);
            return; // descendre ne s'interdit jamais
        }
        String key = "entity:" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(v.getType());
        // Véhicule hors RP : bloqué hors créatif/spectateur.
        if (!p.isCreative() && !p.isSpectator()
                && fr.beltavan.territoires.Config.bannedVehicles().contains(key.substring(7))) {
            e.setCanceled(true);
            tell(p, "Véhicule hors RP : interdit sur Pax Imperia.");
            return;
        }
        if (p.isCreative() || p.isSpectator()) return;
        if (!(p instanceof ServerPlayer sp)) return;
        // Nobody on board yet means this player becomes the first passenger, which driver() treats
        // as the driver.
        boolean drives = v.getPassengers().isEmpty(); // il devient conducteur
        if (!vehicle) {
            // Entité non gérée : seul le pilotage exige la recherche.
            String why = drives ? deniedTr(p, key, true) : null;
            if (why != null) {
                e.setCanceled(true);
                tell(p, fr.beltavan.territoires.util.Tr.f(
                        "Pilotage impossible : %s Vous pouvez monter en passager.", why));
            }
            return;
        }
        // Véhicule géré : contrôle d'accès, puis recherche si conducteur.
        boolean wasAbandoned = VehicleAccess.abandoned(v);
        String access = VehicleAccess.denied(sp, v, drives);
        if (access != null) {
            e.setCanceled(true);
            tell(p, access);
            return;
        }
        if (!drives) {
            // Passager : horodatage, sauf véhicule abandonné.
            if (!wasAbandoned) VehicleAccess.stamp(v);
            return; // passager : jamais bloqué
        }
        String why = deniedTr(p, key, true);
        if (why != null) {
            e.setCanceled(true);
            tell(p, fr.beltavan.territoires.util.Tr.f(
                    "Pilotage impossible : %s Vous pouvez monter en passager.", why));
            return;
        }
        // Conduire un véhicule abandonné le transfère à la nation du conducteur.
        String stolen = VehicleAccess.claim(sp, v, wasAbandoned);
        if (stolen != null)
            tell(p, fr.beltavan.territoires.util.Tr.f(
                    "Véhicule abandonné de %s : il appartient maintenant à votre nation (entretien compris).", stolen));
    }

    /** Conducteur d'un véhicule : le pilote explicite, sinon le premier passager. */
    private static Entity driver(Entity v) {
        // Falls back to the first passenger when the entity names no controller.
        Entity c = v.getControllingPassenger();
        return c != null ? c : v.getFirstPassenger();
    }

    /** Fait descendre les conducteurs qui n'ont plus l'accès ou la recherche requise.
     */
    private static void checkDrivers(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Entity v = p.getVehicle();
            // Only drivers are checked; passengers may ride without research.
            if (v == null || p.isCreative() || p.isSpectator() || driver(v) != p) continue;
            // Véhicule géré : même verdict d'accès qu'à la montée.
            String access = GarageService.isVehicle(v)
                    ? VehicleAccess.denied(p, v, true) : null;
            // Research is checked only when access is granted, so a single message is shown.
            String why = access != null ? null
                    : deniedTr(p, "entity:" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getKey(v.getType()), true);
            if (access == null && why == null) continue;
            p.stopRiding();
            // Clears the throttle so the dismount reason always shows.
            LAST_MSG.remove(p.getUUID());
            tell(p, access != null ? access : fr.beltavan.territoires.util.Tr.f(
                    "Pilotage impossible : %s Vous pouvez monter en passager.", why));
        }
    }

    /** Utilisation d'un objet en main. */
    private static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getLevel().isClientSide()) return;
        String why = deniedTr(e.getEntity(), itemKey(e.getItemStack()), true);
        if (why == null) return;
        e.setCanceled(true);
        tell(e.getEntity(), why);
    }

    /** Clic droit sur un bloc avec un objet en main. */
    private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Empty-hand clicks on blocks are never checked.
        if (e.getLevel().isClientSide() || e.getItemStack().isEmpty()) return;
        String why = deniedTr(e.getEntity(), itemKey(e.getItemStack()), true);
        if (why == null) return;
        e.setCanceled(true);
        tell(e.getEntity(), why);
    }

}
