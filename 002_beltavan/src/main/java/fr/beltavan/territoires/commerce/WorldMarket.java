package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Le marché mondial : il RACHÈTE des produits aux joueurs et aux nations, et leur VEND des offres.
 * Chaque produit a une jauge globale (demande pour les ventes, stock pour les achats) qui remonte avec le temps
 * et baisse à chaque échange, ce qui fait varier les prix GLOBAUX. Les revenus personnels sont IMPOSÉS.
 * Les produits peuvent être des TAGS (bois/laine = toutes essences/couleurs).
 */
public final class WorldMarket {
    private WorldMarket() {}

    public record Good(String id, String item, String name, double basePrice, int quota, String icon) {
        /** Un item "id1|id2|..." (PLUSIEURS candidats) ou "#namespace:tag" (TAG). */
        public Good(String id, String item, String name, double basePrice, int quota) {
            // A tag has no single item to show, so it gets the barrier icon. A "|" list shows its
            // first candidate.
            this(id, item, name, basePrice, quota, item.startsWith("#") ? "minecraft:barrier" : item.split("\\|")[0]);
        }
    }

    /** id, item (id simple / "id1|id2" / "#tag"), nom, prix de base (unité), capacité de demande SERVEUR. */
    public static final java.util.List<Good> GOODS = java.util.List.of(
            // --- Nourriture & agri ---
            new Good("ble", "minecraft:wheat", "Blé", 4, 15000),
            new Good("pomme_de_terre", "minecraft:potato", "Pommes de terre", 3, 5000),
            new Good("carotte", "minecraft:carrot", "Carottes", 3, 3000),
            new Good("betterave", "minecraft:beetroot", "Betteraves", 3, 3000),
            new Good("sucre", "minecraft:sugar", "Sucre", 4, 2000),
            new Good("pain", "minecraft:bread", "Pain", 14, 3000),
            // --- Élevage & pêche ---
            new Good("boeuf", "minecraft:beef", "Bœuf", 8, 1500),
            new Good("porc", "minecraft:porkchop", "Porc", 7, 1000),
            new Good("poulet", "minecraft:chicken", "Poulet", 7, 1000),
            new Good("mouton", "minecraft:mutton", "Mouton", 7, 1000),
            new Good("steak", "minecraft:cooked_beef", "Steak cuit", 12, 800),
            new Good("porc_cuit", "minecraft:cooked_porkchop", "Porc cuit", 12, 800),
            new Good("poisson", "minecraft:cod|minecraft:salmon", "Poisson (morue, saumon)", 6, 1000),
            new Good("cuir", "minecraft:leather", "Cuir", 10, 400),
            // --- Textile & bois (tags) ---
            new Good("laine", "#minecraft:wool", "Laine (toutes couleurs)", 5, 1000, "minecraft:white_wool"),
            new Good("bois", "#minecraft:logs", "Bois (toutes essences)", 3, 3000, "minecraft:oak_log"),
            // --- Minerais & ressources ---
            new Good("charbon", "minecraft:coal", "Charbon", 6, 1500),
            new Good("fer", "minecraft:iron_ingot", "Lingots de fer", 15, 800),
            new Good("acier", "tfmg:steel_ingot", "Lingots d'acier", 35, 300),
            new Good("cuivre", "minecraft:copper_ingot", "Lingots de cuivre", 8, 800),
            new Good("or", "minecraft:gold_ingot", "Lingots d'or", 40, 200),
            new Good("redstone", "minecraft:redstone", "Redstone", 5, 1500),
            new Good("lapis", "minecraft:lapis_lazuli", "Lapis-lazuli", 6, 800)
    );

    /* ============ ACHATS (le monde VEND ; le joueur achète, prix = capacité résiduelle) ============ */

    /** Offre d'achat : item proposé par le monde, prix de base, quantité max quotidienne. */
    public record Offer(String id, String item, String name, double basePrice, int quota) {}

    /** Offres du monde (achetables par les joueurs). */
    public static final java.util.List<Offer> OFFERS = java.util.List.of(
            // --- Agriculture & ferme ---
            new Offer("pain", "minecraft:bread", "Pain", 40, 2000),
            new Offer("pomme", "minecraft:apple", "Pommes", 20, 1000),
            new Offer("pomme_de_terre", "minecraft:potato", "Pommes de terre", 10, 2000),
            new Offer("cacao", "minecraft:cocoa_beans", "Fèves de cacao", 30, 300),
            new Offer("acajou", "minecraft:jungle_log", "Bûches d'acajou", 20, 1000),
            new Offer("cerisier", "minecraft:cherry_log", "Bûches de cerisier", 20, 500),
            new Offer("paletuvier", "minecraft:mangrove_log", "Bûches de palétuvier", 20, 500),
            new Offer("bambou", "minecraft:bamboo", "Bambou", 4, 2000),
            new Offer("pousse_acajou", "minecraft:jungle_sapling", "Pousses d'acajou", 15, 200),
            new Offer("pousse_cerisier", "minecraft:cherry_sapling", "Pousses de cerisier", 15, 200),
            new Offer("propagule", "minecraft:mangrove_propagule", "Propagules de palétuvier", 15, 200),

            // --- Couleurs : terre cuite ---
            new Offer("terre_cuite", "minecraft:terracotta", "Terre cuite", 10, 1000),
            new Offer("terre_cuite_white", "minecraft:white_terracotta", "Terre cuite blanche", 12, 500),
            new Offer("terre_cuite_orange", "minecraft:orange_terracotta", "Terre cuite orange", 12, 500),
            new Offer("terre_cuite_magenta", "minecraft:magenta_terracotta", "Terre cuite magenta", 12, 500),
            new Offer("terre_cuite_light_blue", "minecraft:light_blue_terracotta", "Terre cuite bleu clair", 12, 500),
            new Offer("terre_cuite_yellow", "minecraft:yellow_terracotta", "Terre cuite jaune", 12, 500),
            new Offer("terre_cuite_lime", "minecraft:lime_terracotta", "Terre cuite vert clair", 12, 500),
            new Offer("terre_cuite_pink", "minecraft:pink_terracotta", "Terre cuite rose", 12, 500),
            new Offer("terre_cuite_gray", "minecraft:gray_terracotta", "Terre cuite grise", 12, 500),
            new Offer("terre_cuite_light_gray", "minecraft:light_gray_terracotta", "Terre cuite gris clair", 12, 500),
            new Offer("terre_cuite_cyan", "minecraft:cyan_terracotta", "Terre cuite cyan", 12, 500),
            new Offer("terre_cuite_purple", "minecraft:purple_terracotta", "Terre cuite violette", 12, 500),
            new Offer("terre_cuite_blue", "minecraft:blue_terracotta", "Terre cuite bleue", 12, 500),
            new Offer("terre_cuite_brown", "minecraft:brown_terracotta", "Terre cuite marron", 12, 500),
            new Offer("terre_cuite_green", "minecraft:green_terracotta", "Terre cuite verte", 12, 500),
            new Offer("terre_cuite_red", "minecraft:red_terracotta", "Terre cuite rouge", 12, 500),
            new Offer("terre_cuite_black", "minecraft:black_terracotta", "Terre cuite noire", 12, 500),

            // --- Couleurs : teintures ---
            new Offer("teinture_white", "minecraft:white_dye", "Teinture blanche", 10, 500),
            new Offer("teinture_orange", "minecraft:orange_dye", "Teinture orange", 10, 500),
            new Offer("teinture_magenta", "minecraft:magenta_dye", "Teinture magenta", 10, 500),
            new Offer("teinture_light_blue", "minecraft:light_blue_dye", "Teinture bleu clair", 10, 500),
            new Offer("teinture_yellow", "minecraft:yellow_dye", "Teinture jaune", 10, 500),
            new Offer("teinture_lime", "minecraft:lime_dye", "Teinture vert clair", 10, 500),
            new Offer("teinture_pink", "minecraft:pink_dye", "Teinture rose", 10, 500),
            new Offer("teinture_gray", "minecraft:gray_dye", "Teinture grise", 10, 500),
            new Offer("teinture_light_gray", "minecraft:light_gray_dye", "Teinture gris clair", 10, 500),
            new Offer("teinture_cyan", "minecraft:cyan_dye", "Teinture cyan", 10, 500),
            new Offer("teinture_purple", "minecraft:purple_dye", "Teinture violette", 10, 500),
            new Offer("teinture_blue", "minecraft:blue_dye", "Teinture bleue", 10, 500),
            new Offer("teinture_brown", "minecraft:brown_dye", "Teinture marron", 10, 500),
            new Offer("teinture_green", "minecraft:green_dye", "Teinture verte", 10, 500),
            new Offer("teinture_red", "minecraft:red_dye", "Teinture rouge", 10, 500),
            new Offer("teinture_black", "minecraft:black_dye", "Teinture noire", 10, 500),

            // --- Artisanat & divers ---
            new Offer("plume", "minecraft:feather", "Plumes", 8, 500),
            new Offer("livre", "minecraft:book", "Livres", 40, 300),
            new Offer("rayon_miel", "minecraft:honeycomb", "Rayons de miel", 20, 200),
            new Offer("slime", "minecraft:slime_ball", "Boules de slime", 40, 100),

            // --- Cuisine exotique (Kaleidoscope Cookery) ---
            new Offer("graine_tomate", "kaleidoscope_cookery:tomato_seed", "Graines de tomate", 10, 300),
            new Offer("graine_laitue", "kaleidoscope_cookery:lettuce_seed", "Graines de laitue", 10, 300),
            new Offer("graine_piment", "kaleidoscope_cookery:chili_seed", "Graines de piment", 10, 300),
            new Offer("graine_riz", "kaleidoscope_cookery:rice", "Riz (à semer, dans l'eau)", 10, 300),
            new Offer("graine_the", "kaleidoscope_cookery:tea_seed", "Graines de thé", 15, 200)
    );

    public static Item itemOf(Offer o) {
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(o.item());
        return (rl != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl))
                ? net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl) : null;
    }
    /** Résultat du DERNIER achat (pour le message détaillé du client) : quantité réellement achetée, coût total. */
    public static int lastQty;
    public static double lastCost;
    /** Fraction du prix de base payée quand la demande est épuisée (prix plancher). */
    public static final double FLOOR = 0.35;

    /** Délai de REMPLISSAGE : UNE JOURNÉE COMPLÈTE (24h) pour remonter un stock entièrement VIDE au plafond. */
    public static final long REFILL_MS = 24L * 60 * 60 * 1000;

    /**
     * The "buy:" prefix keeps offer gauges apart from good gauges in the same maps. Goods and
     * offers share ids such as "pain" and "pomme_de_terre", which would otherwise overwrite each
     * other.
     */
    static String key(Offer o) { return "buy:" + o.id(); }

    /** L'achat au monde est-il autorisé (admin) ? Si non : aucun achat possible. */
    public static boolean buyEnabled() {
        return fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MARKET_BUY);
    }
    /** Stock proposé = capacité résiduelle de la jauge (plafonnée à la dotation quotidienne). */
    public static double supply(NationData d, Offer o) {
        // A missing key means the stock is full. The value is clamped to [0, quota], so a stored
        // value outside that range never leaks into prices.
        return Math.max(0, Math.min(o.quota(), d.marketDemand.getOrDefault(key(o), (double) o.quota())));
    }
    /** Prix UNITAIRE (coût marginal) : basePrice × MULT × (2 − stock/quota) → ×1 stock plein, ×2 stock vide. */
    public static double buyUnit(Offer o, double supply) {
        // Example with bread (base 40, MULT 1): a full stock of 2000 gives 40, 1000 left gives 60,
        // and an empty stock gives 80. The clamp caps the price at ×2 even if the supply passed in
        // is negative.
        double s = Math.max(0, Math.min(o.quota(), supply));
        return o.basePrice() * fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MARKET_BUY_MULT)
                * (2.0 - s / o.quota());
    }
    /** Coût (entier, arrondi SUPÉRIEUR) d'un lot : prix unitaire pris au milieu du lot. */
    public static long buyCost(Offer o, double supply, int qty) {
        // The price is taken at the middle of the lot. With bread at 2000 in stock and a lot of
        // 100, the price is read at 1950: 40 × 1.025 = 41, so the lot costs 4100. In buy, q ≤
        // floor(supply), so top never drops below half the stock.
        double top = supply - qty / 2.0; // milieu du lot décroissant
        return (long) Math.ceil(buyUnit(o, top) * qty);
    }
    /** Délai du remplissage COMPLET du stock (proportionnel à la capacité résiduelle, 24h si vide). */
    public static long buyRefillIn(NationData d, Offer o) {
        double missing = o.quota() - supply(d, o);
        // The delay is proportional to what is missing. A half-empty stock refills in 12h, an
        // empty one in 24h.
        return (long) ((missing / o.quota()) * REFILL_MS);
    }

    /**
     * Achat au marché mondial (depuis le compte personnel), limité par le stock restant, la place dans
     * l'inventaire et le solde ; débité une fois.
     */
    public static String buy(NationData d, net.minecraft.server.level.ServerPlayer sp, String offerId, int qty, long now) {
        if (!buyEnabled()) return "!L'achat au marché mondial est désactivé sur ce serveur.";
        Nation sn = d.ofPlayer(sp.getUUID());
        if (sn != null && d.sanctioned(sn.id)) return "!Sanctions de l'ONU : votre nation ne peut plus commercer avec le monde.";
        Offer o = offer(offerId);
        Item item = o == null ? null : itemOf(o);
        if (item == null) return "!Produit inconnu.";
        if (qty <= 0) return "!Quantité invalide.";
        // Settle before reading the stock, so the refill since the last trade is counted in both
        // room and price.
        settle(d, now);
        // Floor, so a fractional stock left by the linear refill never sells a partial unit.
        int room = (int) Math.floor(supply(d, o));
        if (room <= 0) return "!" + Tr.f("Le monde n'a plus de %s à vendre pour l'instant : l'offre remonte peu à peu (pleine dans %s).", o.name().toLowerCase(java.util.Locale.ROOT), fr.beltavan.territoires.util.Fmt.duration(buyRefillIn(d, o)));
        int q = Math.min(qty, room);
        String why = q < qty ? "le monde n'en avait pas plus" : "";
        int space = roomFor(sp.getInventory(), item);
        if (space <= 0) return "!" + Tr.f("Inventaire plein : plus de place pour %s.", o.name().toLowerCase(java.util.Locale.ROOT));
        if (space < q) { q = space; why = "place dans l'inventaire"; }
        double bal = Wallet.balance(d, sp.getUUID());
        // The same stock value is used for the affordability search and for the final cost, so the
        // price checked is the price charged.
        double sup = supply(d, o);
        if (buyCost(o, sup, q) > bal + 1e-9) { // plafonner aux moyens : plus grand lot payable
            int lo = 0, hi = q;
            // The cost never decreases as the quantity grows, so binary search finds the largest
            // payable lot. Mid rounds up; otherwise lo = hi − 1 would loop forever.
            while (lo < hi) { int mid = (lo + hi + 1) / 2; if (buyCost(o, sup, mid) <= bal + 1e-9) lo = mid; else hi = mid - 1; }
            if (lo <= 0) return "!" + Tr.f("Compte insuffisant : %s pour 1 × %s (vous avez %s).", Money.fmt(buyCost(o, sup, 1)), o.name().toLowerCase(java.util.Locale.ROOT), Money.fmt(bal));
            q = lo; why = "votre compte";
        }
        long cost = buyCost(o, sup, q);
        // Money is debited before items are handed out. A cost of 0 skips the debit. A failed
        // debit returns before any stock or item changes.
        if (cost > 0 && !Wallet.debit(d, sp.getUUID(), cost)) return "!Compte insuffisant.";
        int max = new ItemStack(item).getMaxStackSize();
        // The lot is split into stacks of at most the item's max stack size.
        for (int left = q; left > 0; ) { int n = Math.min(left, max); net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(sp, new ItemStack(item, n)); left -= n; }
        // These are shared by every player. They hold only the most recent successful purchase,
        // and refusals leave them unchanged.
        lastQty = q; lastCost = cost;
        // This never goes negative, because q ≤ floor(supply).
        d.marketDemand.put(key(o), supply(d, o) - q); // le stock du monde baisse → prix monte plus loin
        // The history adds up traded quantities; settle shrinks it back over time.
        d.marketHistory.merge(key(o), (double) q, Double::sum); // stats : quantité VENDUE (monde → joueur)
        d.setDirty();
        if (why.isEmpty()) return Tr.f("%s × %s achetés au marché mondial : %s débités de votre compte.", q, o.name().toLowerCase(java.util.Locale.ROOT), Money.fmt(cost));
        return Tr.f("%s × %s achetés au marché mondial : %s débités de votre compte (limité par : %s).", q, o.name().toLowerCase(java.util.Locale.ROOT), Money.fmt(cost), Tr.f(why));
    }

    /** Place disponible (emplacements × pile max) pour cet item dans l'inventaire du joueur. */
    public static int roomFor(net.minecraft.world.entity.player.Inventory inv, Item item) {
        ItemStack ref = new ItemStack(item);
        int max = ref.getMaxStackSize();
        int n = 0;
        // Only the main inventory list is counted. An empty slot counts as a full stack. A stack
        // only counts its free space if it is the same item with the same components as a bare
        // stack.
        for (ItemStack st : inv.items) {
            if (st.isEmpty()) n += max;
            else if (ItemStack.isSameItemSameComponents(st, ref)) n += Math.max(0, Math.min(max, st.getMaxStackSize()) - st.getCount());
        }
        return n;
    }

    public static Offer offer(String id) {
        for (Offer o : OFFERS) if (o.id().equals(id)) return o;
        return null;
    }

    /** Vrai si le produit est réellement VENDABLE sur ce serveur (présent dans le registre). */
    public static boolean available(Good g) {
        if (g.item().startsWith("#")) {
            net.minecraft.resources.ResourceLocation tag = net.minecraft.resources.ResourceLocation.tryParse(g.item().substring(1));
            // Any parseable tag counts as available; whether the tag exists or holds items is not
            // checked.
            return tag != null; // un tag valide est toujours accepté, même vide
        }
        for (String s : g.item().split("\\|")) {
            net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(s);
            if (rl != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl)) return true;
        }
        return false; // aucun item connu
    }

    /** L'item QUALIFIE le produit : appartient au tag, ou est l'un des items listés (item nu, SANS composants). */
    public static boolean matches(Good g, ItemStack st) {
        // A stack is refused if its components differ from the item's defaults, whether renamed,
        // enchanted or otherwise modified.
        if (st.isEmpty() || !st.getComponentsPatch().isEmpty()) return false; // objets modifiés exclus
        if (g.item().startsWith("#")) {
            net.minecraft.resources.ResourceLocation tag = net.minecraft.resources.ResourceLocation.tryParse(g.item().substring(1));
            return tag != null && st.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, tag));
        }
        // This is an exact string comparison with the full registry key. A "|" entry without its
        // namespace never matches.
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        for (String s : g.item().split("\\|")) if (s.equals(id)) return true;
        return false;
    }

    public static Good good(String id) {
        for (Good g : GOODS) if (g.id().equals(id)) return g;
        return null;
    }

    /** Multiplicateur global des prix (config serveur). */
    static double mult() { return fr.beltavan.territoires.Config.get(fr.beltavan.territoires.Config.MARKET_PRICE_MULT); }

    /**
     * Applique la régression : la demande de CHAQUE produit remonte linéairement (pleine capacité en
     * {@link #REFILL_MS}) ; l'OFFRE du monde remonte elle aussi jusqu'au quota. À appeler avant tout prix/vente.
     */
    public static void settle(NationData d, long now) {
        // A marketAt of 0 means never initialised. Only goods are set to full here; offers rely on
        // the full default of getOrDefault. No refill or decay is applied on this first call.
        if (d.marketAt == 0L) {
            for (Good g : GOODS) d.marketDemand.put(g.id(), (double) g.quota()); // départ à la capacité pleine
            d.marketAt = now;

            d.setDirty();
            return;
        }
        // A clock that goes backwards gives 0 and returns early without moving marketAt. Example:
        // 6h elapsed gives dt 0.25, so wheat (quota 15000) regains 3750.
        double dt = Math.max(0L, now - d.marketAt) / (double) REFILL_MS; // fraction du délai de remplissage
        if (dt <= 0) return;
        for (Good g : GOODS) {
            double v = d.marketDemand.getOrDefault(g.id(), (double) g.quota());
            // This is capped at the quota, so a long absence never overfills.
            d.marketDemand.put(g.id(), Math.min(g.quota(), v + g.quota() * dt)); // remplissage linéaire sur 24h
            // stats : l'historique des échanges décroît au rythme du remplissage
            d.marketHistory.put(g.id(), d.marketHistory.getOrDefault(g.id(), 0.0) * Math.max(0, 1.0 - dt));
        }
        // Each call scales the history by (1 − dt), so the decay compounds per call. Two 12h calls
        // leave 25 %, while one 24h call leaves 0.
        for (Offer o : OFFERS) { // remplissage du stock d'ACHAT comme la demande : +quota/24h, plafonné
            String k = key(o);
            double v = d.marketDemand.getOrDefault(k, (double) o.quota());
            d.marketDemand.put(k, Math.min(o.quota(), v + o.quota() * dt));
            d.marketHistory.put(k, d.marketHistory.getOrDefault(k, 0.0) * Math.max(0, 1.0 - dt));
        }
        d.marketAt = now;
        d.setDirty();
    }

    /** La capacité RÉSIDUELLE actuelle (plafonnée au quota) — sert au prix du LOT. */
    public static double demand(NationData d, Good g) {
        return Math.max(0, Math.min(g.quota(), d.marketDemand.getOrDefault(g.id(), (double) g.quota())));
    }

    /**
     * Prix marginal À la capacité résiduelle {@code demand} : {@code base × MULT × (0.35 + 0.65 × demande/quota)}.
     * PLEINE capacité (quota) → PLEIN PRIX (base) ; CAPACITÉ NULLE → PLANCHER (0.35×base) :
     * les prix baissent au fil des ventes, puis remontent tout seuls quand la demande se recharge.
     */
    public static double unitPrice(Good g, double demand) {
        // Example with wheat (base 4, MULT 1): demand 7500 of 15000 gives 4 × (0.35 + 0.65 × 0.5)
        // = 2.70.
        double frac = Math.max(0, demand) / g.quota(); // 1 = capacité pleine, 0 = vide
        return g.basePrice() * mult() * (FLOOR + (1.0 - FLOOR) * frac);
    }

    /** Revenu TOTAL pour vendre {@code qty} unités : la baisse du prix est INTÉGRÉE (milieu de lot). */
    public static double revenue(Good g, double demand, int qty) {
        // Example: wheat at full demand 15000, selling 1000, reads the price at 14500. That gives
        // 3.913 per unit, and floor(3913.3) = 3913. In sell, q ≤ room, so mid stays ≥ demand/2.
        double mid = demand - qty / 2.0; // capacité au milieu du lot (décroissante à l'arrivée)
        return Math.floor(unitPrice(g, mid) * qty); // floor (jamais de centimes)
    }

    /** Délai (ms) pour que la demande revienne à CAPACITÉ PLEINE : proportionnel à ce qu'il reste à remplir,
     *  sur {@link #REFILL_MS} (24h pour un stock entièrement VIDE). */
    public static long refillIn(NationData d, Good g) {
        double missing = g.quota() - demand(d, g);
        return (long) ((missing / g.quota()) * REFILL_MS);
    }

    /* ============ inventaire → monde ============ */

    public static int countIn(Container c, String item) {
        Good g = null;
        // This compares the raw item field, e.g. "#minecraft:logs" or the whole
        // "minecraft:cod|minecraft:salmon". The last match wins, and an unknown string counts 0.
        for (Good x : GOODS) if (x.item().equals(item)) g = x;
        return g == null ? 0 : countIn(c, g);
    }

    public static int countIn(Container c, Good g) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (matches(g, st)) n += st.getCount();
        }
        return n;
    }

    /**
     * Removes up to qty matching items in slot order. If fewer are present it removes what is
     * there without reporting it. sell keeps q ≤ the counted amount.
     */
    static void removeFrom(Container c, Good g, int qty) {
        for (int i = 0; i < c.getContainerSize() && qty > 0; i++) {
            ItemStack st = c.getItem(i);
            if (matches(g, st)) {
                int t = Math.min(qty, st.getCount());
                st.shrink(t);
                qty -= t;
            }
        }
        // The container is marked changed once, after all shrinks.
        c.setChanged();
    }

    /* ============ entrepôts → monde (stock national) ============ */

    public static int stockOf(Nation n, Good g) {
        int c = 0;
        for (Machine m : CommerceService.storages(n)) {
            for (ItemStack st : m.inventory.getItems())
                if (matches(g, st) && CommerceService.exportable(st, n.countryId)) c += st.getCount();
        }
        return c;
    }

    static boolean takeStock(Nation n, Good g, int qty) {
        // Checking the full count first means no storage is touched unless the whole quantity can
        // be taken.
        if (stockOf(n, g) < qty) return false;
        int left = qty;
        for (Machine m : CommerceService.storages(n)) {
            var c = m.inventory;
            for (int i = 0; i < c.getContainerSize() && left > 0; i++) {
                ItemStack st = c.getItem(i);
                if (matches(g, st) && CommerceService.exportable(st, n.countryId)) {
                    int t = Math.min(left, st.getCount());
                    st.shrink(t);
                    left -= t;
                }
            }
            c.setChanged();
            // Each storage that was touched is marked changed before stopping.
            if (left <= 0) break;
        }
        return true;
    }

    /** Seuls le chef et les ministres peuvent vendre le stock national. */
    public static boolean canUseStock(Nation n, java.util.UUID u) {
        if (n == null) return false;
        fr.beltavan.territoires.nation.Rank r = n.rankOf(u);
        return r == fr.beltavan.territoires.nation.Rank.CHEF || r == fr.beltavan.territoires.nation.Rank.MINISTRE;
    }

    /** Vendre au monde depuis l'inventaire ou le stock national ; les revenus personnels sont imposés. */
    public static String sell(NationData d, java.util.UUID player, Container inv, String goodId, int qty, boolean fromStock, long now) {
        // Sanctions de l'ONU : une nation sanctionnée ne peut plus ni acheter ni VENDRE au monde.
        Nation sn0 = d.ofPlayer(player);
        // Sanctions are checked before settle, so a refused sale changes no state.
        if (sn0 != null && d.sanctioned(sn0.id)) return "!Sanctions de l'ONU : votre nation ne peut plus commercer avec le monde.";
        Good gg = good(goodId);
        if (gg == null) return "!Produit inconnu.";
        if (!available(gg)) return "!Produit inconnu sur ce serveur.";
        settle(d, now);
        // n may be null. canUseStock refuses a null nation, so only inventory sales work without a
        // nation, and they never use n.
        Nation n = d.ofPlayer(player);
        if (fromStock && !canUseStock(n, player)) return "!Seuls le chef et les ministres vendent le stock national.";
        // Total disponible (inventaire OU stock). qty ≤ 0 = TOUT.
        int have = fromStock ? stockOf(n, gg) : countIn(inv, gg);
        if (have <= 0) return "!" + Tr.f("Vous n'avez pas de %s%s", gg.name().toLowerCase(java.util.Locale.ROOT), fromStock ? " dans vos Entrepôts." : " sur vous.");
        // Le marché n'achète que jusqu'à ce qui RESTE de capacité (0 tant que la demande n'est pas remontée).
        int room = (int) Math.floor(demand(d, gg));
        if (room <= 0) return "!" + Tr.f("Le marché mondial ne rachète plus de %s pour l'instant : la demande remonte peu à peu (pleine dans %s).", gg.name().toLowerCase(java.util.Locale.ROOT), fr.beltavan.territoires.util.Fmt.duration(refillIn(d, gg)));
        int q = qty <= 0 ? have : Math.min(qty, have);
        q = Math.min(q, room);
        // Revenue uses the demand before this sale is subtracted, read after settle.
        double money = revenue(gg, demand(d, gg), q); // prix intégré sur le lot (baisse du prix pour les gros lots)
        if (fromStock) {
            if (!takeStock(n, gg, q)) return "!Ces objets ne sont pas vendables (stock incomplet).";
            Money.settle(n, now);
            // Stock sales pay the full revenue to the treasury, untaxed.
            n.treasury += money; // le monde paie la NATION (stock national)
        } else {
            removeFrom(inv, gg, q);
            // t[0] is the net amount after tax. It is what gets credited and what the message
            // reports.
            double[] t = Wallet.taxIncome(d, player, money, now); // revenu après impôt
            Wallet.credit(d, player, t[0]);
            money = t[0];
        }
        // This stays ≥ 0 because q ≤ floor(demand).
        d.marketDemand.put(gg.id(), demand(d, gg) - q); // la demande baisse → le PRIX baisse
        d.marketHistory.merge(gg.id(), (double) q, Double::sum); // stats : quantité EFFECTIVEMENT vendue au monde
        d.setDirty();
        String to = fromStock ? "versés au trésor" : "versés sur votre compte";
        // The requested amount is recomputed so the message can tell when market capacity, not
        // stock, capped the sale.
        return Tr.f("%s × %s vendus au marché mondial : %s %s%s", q, gg.name().toLowerCase(java.util.Locale.ROOT), Money.fmt(money), to, q < (qty <= 0 ? have : Math.min(qty, have)) ? " (le marché n'en voulait pas plus)." : ".");
    }
}
