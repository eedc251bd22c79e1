package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.nation.WarehouseContainer;
import fr.beltavan.territoires.util.Fmt;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** <b>Marché mondial à prix variables.</b>
 *
 *  <p>Chaque produit a une <b>demande</b> : quantité que le marché reprend encore. Chaque vente la fait
 *  baisser, et elle <b>remonte seule à vitesse constante</b> : {@code quota} unités en
 *  {@link #REFILL_MS} ms, soit un remplissage complet en 24 h.
 *
 *  <p>Prix unitaire = {@link #unitPrice} : une fonction continue de la demande, qui descend jusqu'à un
 *  plancher ({@link #FLOOR} du cours de base) quand la demande est nulle. Un lot est payé au prix de la
 *  demande moyenne pendant la vente ({@link #revenue}). */
public final class WorldMarket {
    private WorldMarket() {}

    /** Un produit coté au marché mondial. {@code item} : identifiant d'item ({@code ns:id}), plusieurs
     *  séparés par {@code |}, ou tag ({@code #ns:id}). {@code quota} : demande de plein. {@code icon}
     *  sert seulement à l'affichage : c'est {@code item} qui décide de ce qui se vend. */
    public record Good(String id, String item, String name, double basePrice, int quota, String icon) {
        public Good(String id, String item, String name, double basePrice, int quota) {
            // Without an explicit icon, a tag shows a barrier and an item list shows its first id.
            this(id, item, name, basePrice, quota, item.startsWith("#") ? "minecraft:barrier"
                    : item.split("\\|")[0]);
        }
    }

    /** Catalogue : produits agricoles et animaux d'abord, puis blocs de construction et ressources.
     *  Un tag couvre toutes ses variantes (« Laine (toutes couleurs) » accepte les laines via
     *  {@code #minecraft:wool}), payées au même prix.
     *
     *  <p>Les items peuvent être absents de ce serveur (mod non chargé) : {@link #available} le dit. */
    public static final List<Good> GOODS = List.of(
            /* --- agricole & animaux --- */
            new Good("ble", "minecraft:wheat", "Blé", 4, 15000),
            new Good("pomme_de_terre", "minecraft:potato", "Pommes de terre", 3, 5000),
            new Good("carotte", "minecraft:carrot", "Carottes", 3, 3000),
            new Good("betterave", "minecraft:beetroot", "Betteraves", 3, 3000),
            new Good("sucre", "minecraft:sugar", "Sucre", 4, 2000),
            new Good("pain", "minecraft:bread", "Pain", 14, 3000),
            new Good("boeuf", "minecraft:beef", "Bœuf", 8, 1500),
            new Good("porc", "minecraft:porkchop", "Porc", 7, 1000),
            new Good("poulet", "minecraft:chicken", "Poulet", 7, 1000),
            new Good("mouton", "minecraft:mutton", "Mouton", 7, 1000),
            new Good("steak", "minecraft:cooked_beef", "Steak cuit", 12, 800),
            new Good("porc_cuit", "minecraft:cooked_porkchop", "Porc cuit", 12, 800),
            new Good("poisson", "minecraft:cod|minecraft:salmon", "Poisson (morue, saumon)", 6, 1000),
            new Good("cuir", "minecraft:leather", "Cuir", 10, 400),
            new Good("laine", "#minecraft:wool", "Laine (toutes couleurs)", 5, 1000,
                    "minecraft:white_wool"),
            /* --- bâtiment --- */
            new Good("bois", "#minecraft:logs", "Bois (toutes essences)", 3, 3000,
                    "minecraft:oak_log"),
            new Good("briques", "minecraft:brick", "Briques", 2, 2000),
            new Good("verre", "minecraft:glass", "Verre", 2, 2000),
            /* --- ressources --- */
            new Good("charbon", "minecraft:coal", "Charbon", 6, 1500),
            new Good("fer", "minecraft:iron_ingot", "Lingots de fer", 15, 800),
            new Good("acier", "tfmg:steel_ingot", "Lingots d'acier", 35, 300),
            new Good("cuivre", "minecraft:copper_ingot", "Lingots de cuivre", 8, 800),
            new Good("or", "minecraft:gold_ingot", "Lingots d'or", 40, 200),
            new Good("redstone", "minecraft:redstone", "Redstone", 5, 1500),
            new Good("lapis", "minecraft:lapis_lazuli", "Lapis-lazuli", 6, 800),
            new Good("quartz", "minecraft:quartz", "Quartz", 10, 500),
            new Good("silicium", "paxterritoires:silicium", "Silicium", 60, 100),
            new Good("terres_rares", "paxterritoires:terres_rares", "Terres rares", 300, 30),
            new Good("diamant", "minecraft:diamond", "Diamants", 250, 200));

    /** Part du cours de base payée quand la demande est nulle. */
    public static final double FLOOR = 0.35;
    /** Remplissage complet de la demande en 24 h. */
    public static final long REFILL_MS = 24L * 60 * 60 * 1000;

    /** L'item de cette offre existe-t-il sur ce serveur ? (pour un tag, seul l'identifiant est
     *  vérifié) */
    public static boolean available(Good g) {
        // For a tag, only the id's syntax is checked, so any well-formed tag counts as available
        // even if it has no items.
        if (g.item().startsWith("#")) return ResourceLocation.tryParse(g.item().substring(1)) != null;
        for (String s : g.item().split("\\|")) {
            ResourceLocation rl = ResourceLocation.tryParse(s);
            // One registered alternative is enough.
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) return true;
        }
        return false;
    }

    /** L'objet compte-t-il pour cette offre ? (jamais un objet porteur de composants modifiés) */
    public static boolean matches(Good g, ItemStack st) {
        // Any component patch excludes the stack. Counting, removal and stock use this same test,
        // so they always agree.
        if (st.isEmpty() || !st.getComponentsPatch().isEmpty()) return false;
        if (g.item().startsWith("#")) {
            ResourceLocation tag = ResourceLocation.tryParse(g.item().substring(1));
            return tag != null && st.is(TagKey.create(Registries.ITEM, tag));
        }
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        for (String s : g.item().split("\\|")) if (s.equals(id)) return true;
        return false;
    }

    public static Good good(String id) { for (Good g : GOODS) if (g.id().equals(id)) return g; return null; }

    /** Multiplicateur commun (cfg) appliqué à tous les prix : ajuste le niveau d'économie sans toucher
     *  aux ratios entre produits. */
    static double mult() { return Config.get(Config.MARKET_PRICE_MULT); }

    /* ==================================================================================== DEMANDE */

    /** Remonte la demande de tous les produits depuis le dernier règlement. Première utilisation : tout
     *  le quota est disponible. */
    public static void settle(NationData d, long now) {
        // A marketAt of zero means the market was never settled. Every good then starts at its
        // full quota.
        if (d.marketAt == 0L) {
            for (Good g : GOODS) d.marketDemand.put(g.id(), (double) g.quota());
            d.marketAt = now;
            d.setDirty();
            return;
        }
        // dt is the fraction of a refill cycle. After 6 h, dt = 0.25, so wheat (quota 15000) gains
        // 3750, capped at 15000. A clock running backwards gives 0, and marketAt is left
        // unchanged.
        double dt = Math.max(0L, now - d.marketAt) / (double) REFILL_MS;
        if (dt <= 0) return;
        for (Good g : GOODS) {
            // Goods with no stored demand start at full quota.
            double v = d.marketDemand.getOrDefault(g.id(), (double) g.quota());
            d.marketDemand.put(g.id(), Math.min(g.quota(), v + g.quota() * dt));
            /* L'historique des ventes s'efface en un cycle de remplissage. */
            d.marketHistory.put(g.id(),
                    d.marketHistory.getOrDefault(g.id(), 0.0) * Math.max(0, 1 - dt));
        }
        d.marketAt = now;
        d.setDirty();
    }

    /** Demande courante, bornée entre 0 et le quota. */
    public static double demand(NationData d, Good g) {
        return Math.max(0, Math.min(g.quota(),
                d.marketDemand.getOrDefault(g.id(), (double) g.quota())));
    }

    /** Prix unitaire à la demande donnée, continu en la demande. */
    public static double unitPrice(Good g, double demand) {
        // Linear in demand: FLOOR × base at zero demand, and base × mult at full quota. Wheat
        // (base 4, quota 15000) at a demand of 7500 pays 4 × (0.35 + 0.65 × 0.5) = 2.70 when mult
        // is 1. Negative demand is clamped to the floor.
        return g.basePrice() * mult() * (FLOOR + (1 - FLOOR) * Math.max(0, demand) / g.quota());
    }

    /** Argent d'un lot de {@code qty} unités vendu à partir de la demande {@code demand} : chaque unité
     *  est payée au prix de la demande moyenne pendant la vente, arrondi à l'inférieur. */
    public static double revenue(Good g, double demand, int qty) {
        // The price is linear in demand, so pricing every unit at the midpoint equals summing each
        // unit's own price. Bread (base 14, quota 3000) at demand 3000, selling 1000: mid 2500,
        // unit price 12.4833, revenue 12483.
        double mid = demand - qty / 2.0;
        return Math.floor(unitPrice(g, mid) * qty);
    }

    /** Délai avant que la demande soit de nouveau pleine. */
    public static long refillIn(NationData d, Good g) {
        double missing = g.quota() - demand(d, g);
        // The refill is linear, so half the quota missing gives 12 h. The result is truncated to
        // whole milliseconds.
        return (long) (missing / g.quota() * REFILL_MS);
    }

    /* ==================================================================================== VENTE */

    /** Quantité d'un produit dans un conteneur, le produit étant désigné par son champ {@code item}. */
    public static int countIn(Container c, String id) {
        Good g = null;
        // Matches on the item field, not on the id. If several goods share it, the last one wins.
        // No match gives 0.
        for (Good x : GOODS) if (x.item().equals(id)) g = x;
        return g == null ? 0 : countIn(c, g);
    }

    /** Quantité totale d'un produit dans un conteneur. */
    public static int countIn(Container c, Good g) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (matches(g, st)) n += st.getCount();
        }
        return n;
    }

    static void removeFrom(Container c, Good g, int qty) {
        // Removes from the first slots onward and does not check the total. The caller must count
        // first.
        for (int i = 0; i < c.getContainerSize() && qty > 0; i++) {
            ItemStack st = c.getItem(i);
            if (matches(g, st)) { int t = Math.min(qty, st.getCount()); st.shrink(t); qty -= t; }
        }
        c.setChanged();
    }

    /** Nombre d'items exportables de ce produit dans les entrepôts de la nation. */
    public static int stockOf(Nation n, Good g) {
        int c = 0;
        for (Machine m : CommerceService.storages(n)) for (ItemStack st : m.inventory.getItems())
            if (matches(g, st) && CommerceService.exportable(st, n.countryId)) c += st.getCount();
        return c;
    }

    static boolean takeStock(Nation n, Good g, int qty) {
        // All-or-nothing: the total is checked before any stack is shrunk.
        if (stockOf(n, g) < qty) return false;
        int left = qty;
        for (Machine m : CommerceService.storages(n)) {
            WarehouseContainer c = m.inventory;
            for (int i = 0; i < c.getContainerSize() && left > 0; i++) {
                ItemStack st = c.getItem(i);
                if (matches(g, st) && CommerceService.exportable(st, n.countryId)) {
                    int t = Math.min(left, st.getCount()); st.shrink(t); left -= t;
                }
            }
            c.setChanged();
            if (left <= 0) break;
        }
        return true;
    }

    /** Vendre le stock national ? Réservé au chef et aux ministres. */
    public static boolean canUseStock(Nation n, UUID u) {
        if (n == null) return false;
        Rank r = n.rankOf(u);
        return r == Rank.CHEF || r == Rank.MINISTRE;
    }

    /** Vend {@code qty} unités (toutes si <= 0, plafonné par la demande restante). Sources :
     *  {@code fromStock == false} → l'inventaire du joueur, l'argent passe par le fisc ; {@code true}
     *  → les entrepôts nationaux, l'argent va au trésor. Renvoie un message ("!…" = erreur). */
    public static String sell(NationData d, UUID player, Container inv, String goodId, int qty,
                              boolean fromStock, long now) {
        Good g = good(goodId);
        if (g == null) return "!Produit inconnu.";
        if (!available(g)) return "!Produit inconnu sur ce serveur.";
        // Settled before reading demand, so the price includes the refill since the last sale.
        settle(d, now);
        Nation n = d.ofPlayer(player);
        if (fromStock && !canUseStock(n, player))
            return "!Seuls le chef et les ministres vendent le stock national.";
        int have = fromStock ? stockOf(n, g) : countIn(inv, g);
        if (have <= 0) return "!Vous n'avez pas de " + g.name().toLowerCase(Locale.ROOT)
                + (fromStock ? " dans vos Entrepôts." : " sur vous.");
        // Floored, so a demand below one unit counts as full.
        int room = (int) Math.floor(demand(d, g));
        if (room <= 0) return "!Le marché mondial ne rachète plus de "
                + g.name().toLowerCase(Locale.ROOT) + " pour l'instant : la demande remonte peu à peu"
                + " (pleine dans " + Fmt.duration(refillIn(d, g)) + ").";
        // A qty of zero or less sells everything held. The amount is then capped by what the
        // market still takes.
        int q = qty <= 0 ? have : Math.min(qty, have);
        q = Math.min(q, room);
        // Computed on the gross amount. The player's share is taxed below, while the treasury
        // receives it whole.
        double money = revenue(g, demand(d, g), q);

        if (fromStock) {
            if (!takeStock(n, g, q)) return "!Ces objets ne sont pas vendables (stock incomplet).";
            // The treasury is settled before it is changed, as in the vehicle purchase.
            Money.settle(n, now);
            n.treasury += money;
        } else {
            removeFrom(inv, g, q);
            double[] t = Wallet.taxIncome(d, player, money, now);   /* t[0] : montant net après impôt */
            Wallet.credit(d, player, t[0]);
            // Reassigned so that the message shows the net amount received.
            money = t[0];
        }
        // Never negative, because q is at most the floor of the current demand.
        d.marketDemand.put(g.id(), demand(d, g) - q);
        // Counts units sold. settle() scales this down as time passes.
        d.marketHistory.merge(g.id(), (double) q, Double::sum);
        d.setDirty();
        String to = fromStock ? "versés au trésor" : "versés sur votre compte";
        return q + " × " + g.name().toLowerCase(Locale.ROOT) + " vendus au marché mondial : "
                + Money.fmt(money) + " " + to
                + (q < (qty <= 0 ? have : Math.min(qty, have)) ? " (le marché n'en voulait pas plus)." : ".");
    }
}
