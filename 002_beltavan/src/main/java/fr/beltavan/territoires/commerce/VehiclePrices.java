package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class VehiclePrices {

    private VehiclePrices() {}

    private record Pending(String vehicle, long price, boolean treasury, String category) {}
    /**
     * Each player has at most one pending purchase. beforeAssemble fills it, and charge() or
     * cancel() removes it. It is kept in memory only.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** Parse "type=prix" en table. */
    public static Map<String, Long> table(Collection<String> lines) {
        Map<String, Long> m = new HashMap<>();
        for (String l : lines) {
            // The last '=' splits key from value, so the value never contains '='. A result of i
            // <= 0 skips lines with no '=' or an empty key. Underscores and spaces are stripped
            // from the value, so "paxnaval:lhd=300_000" and "paxnaval:lhd=300 000" both give
            // 300000. Unparsable values are skipped, and with duplicate keys the later line wins.
            int i = l.lastIndexOf('=');
            if (i <= 0) continue;
            try {
                m.put(l.substring(0, i).trim(),
                        Long.parseLong(l.substring(i + 1).trim().replace("_", "").replace(" ", "")));
            } catch (NumberFormatException ignored) {}
        }
        return m;
    }

    /** Prix de base d'un véhicule : par TYPE exact s'il figure dans la liste, sinon par
     *  CATÉGORIE (repli), sinon le défaut. */
    public static long basePrice(String entity, String category) {
        // The table is rebuilt from the config list on every call. The type lookup is exact and
        // case-sensitive. Only the category is lower-cased, and a null category looks up the empty
        // key.
        Long p = table(Config.strings(Config.VEHICLE_PRICES)).get(entity);
        if (p != null) return p;
        Long c = table(Config.strings(Config.VEHICLE_CATEGORY_PRICES))
                .get(category == null ? "" : category.toLowerCase(Locale.ROOT));
        return c != null ? c : Config.get(Config.VEHICLE_PRICE_DEFAULT);
    }

    /** Prix facturé : prix de base × multiplicateur configuré. */
    public static long price(String entity, String category) {
        // A base of 48000 with a multiplier of 1.5 gives 72000. Math.round rounds halves up, so 3
        // × 0.5 = 1.5 gives 2.
        return Math.round(basePrice(entity, category) * Config.get(Config.VEHICLE_PRICE_MULT));
    }

    /** Catégorie de la recette, pour le prix de repli. Lue par réflexion (méthode
     *  getCategory() ou champ category) ; gère aussi bien la catégorie-enum que celle
     *  à `typeName`. Renvoie "" si rien n'est lisible. */
    public static String category(Object recipe) {
        Object c = null;
        try {
            // getMethod finds public methods only. The field is tried only when the method lookup
            // or call throws. A getCategory that returns null gives "" without trying the field.
            c = recipe.getClass().getMethod("getCategory").invoke(recipe);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                c = recipe.getClass().getField("category").get(recipe);
            } catch (ReflectiveOperationException | RuntimeException ignored2) {}
        }
        if (c == null) return "";
        // On lit d'abord le champ public `typeName` (String) ; à défaut, le nom d'enum
        // ou toString().
        try {
            // A non-empty String typeName wins. An empty one falls through to the enum name or
            // toString(), lower-cased.
            Object n = c.getClass().getField("typeName").get(c);
            if (n instanceof String s && !s.isEmpty()) return s.toLowerCase(Locale.ROOT);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return (c instanceof Enum<?> e ? e.name() : c.toString()).toLowerCase(Locale.ROOT);
    }

    /** Aiguille l'assemblage : débit du trésor pour le gouvernement, du compte sinon ; achat
     *  gratuit en créatif ou côté client. Renvoie true si l'assemblage est refusé. */
    public static boolean beforeAssemble(ServerPlayer p, ResourceLocation recipeId) {
        // Any earlier pending purchase is dropped first. A refused, free or non-vehicle assembly
        // therefore leaves nothing for charge() to debit afterwards.
        PENDING.remove(p.getUUID());
        // Creative players and client-side calls assemble for free, with nothing left pending.
        if (p.isCreative() || p.level().isClientSide()) return false;
        RecipeHolder<?> holder = p.level().getRecipeManager().byKey(recipeId).orElse(null);
        // An unknown recipe, or a result that cannot be read, lets the assembly go through
        // unpriced.
        if (holder == null) return false;
        ItemStack out;
        try {
            out = holder.value().getResultItem(p.registryAccess());
        } catch (RuntimeException e) {
            return false;
        }
        String key = out == null ? "" : ResearchGates.purchaseKey(out);
        if (!key.startsWith("entity:")) return false; // pas un véhicule — voie libre
        // This strips the 7-character "entity:" prefix, leaving the registry id used as the price
        // key.
        String entity = key.substring(7);
        // Prix selon le type d'entité, la catégorie ne servant que de repli.
        long price = price(entity, category(holder.value()));
        // A price of zero or less means the vehicle is free, and no pending purchase is recorded.
        if (price <= 0) return false;

        // Le chef ET les ministres paient sur le TRÉSOR (le débit est effectif une fois le
        // véhicule assemblé dans afterAssemble) ; les autres paient sur leur compte.
        NationData d = NationData.get(p.getServer());
        Nation n = d.ofPlayer(p.getUUID());
        Rank r = n == null ? null : n.rankOf(p.getUUID());
        // Players without a nation, or with any other rank, pay from their own account.
        boolean treasury = r == Rank.CHEF || r == Rank.MINISTRE;
        long now = System.currentTimeMillis();
        if (treasury) {
            // Intérêts dus avant de lire le trésor.
            Money.settle(n, now);
            // Because of the 1e-9 margin, a balance short of the price by less than 1e-9 still
            // passes.
            if (n.treasury + 1e-9 < price) {
                p.sendSystemMessage(Msg.error(Tr.f(
                        "Trésor insuffisant : %s pour ce véhicule (%s).",
                        Money.fmt(n.treasury), Money.fmt(price))));
                return true; // refus : fonds insuffisants
            }
        } else if (Wallet.balance(d, p.getUUID()) + 1e-9 < price) {
            p.sendSystemMessage(Msg.error(Tr.f(
                    "Solde insuffisant : ce véhicule coûte %s (votre compte : %s). Le chef ou un ministre peut l'acheter avec le trésor.",
                    Money.fmt(price), Money.fmt(Wallet.balance(d, p.getUUID())))));
            return true; // refus : fonds insuffisants
        }
        // Funds are compared only here. charge() later debits the recorded price as it is.
        PENDING.put(p.getUUID(), new Pending(entity, price, treasury, category(holder.value())));
        return false;
    }

    /** Débit effectué pour un véhicule, conservé pour pouvoir être remboursé. */
    public record Charge(UUID payer, UUID nation, boolean treasury, long price,
                         String vehicle, String category) {}

    /** Confirme et débite l'achat d'un véhicule assemblé, puis le signale à l'entretien de flotte. */
    public static void afterAssemble(ServerPlayer p) {
        Charge c = charge(p, "assemblé");
        if (c == null) return;
        NationData d = NationData.get(p.getServer());
        // The nation is null when the payer had no nation at charge time.
        FleetUpkeep.expect(c.nation() == null ? null : d.byId(c.nation()),
                c.vehicle(), c.price(), c.category());
    }

    /** Débite le payeur (trésor ou compte). Renvoie la trace du débit pour permettre un
     *  remboursement ultérieur, ou null si aucun achat n'est en attente.
     *  @param verb action affichée dans le message, p. ex. « assemblé ». */
    public static Charge charge(ServerPlayer p, String verb) {
        Pending pe = PENDING.remove(p.getUUID());
        if (pe == null) return null;
        NationData d = NationData.get(p.getServer());
        Nation n = d.ofPlayer(p.getUUID());
        // This shows the entity type's display name. An unparsable or unregistered id shows the
        // raw id instead.
        String name = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.tryParse(pe.vehicle()))
                .map(t -> t.getDescription().getString())
                .orElse(pe.vehicle());
        // The treasury pays only if the player still belongs to a nation at this point. Otherwise
        // the purchase falls back to the personal account even though a treasury payment was
        // recorded. The nation is looked up again here, so the player's current nation pays.
        boolean treasury = pe.treasury() && n != null;
        if (treasury) {
            // Interest is settled before the debit, so it is computed on the balance before the
            // purchase.
            Money.settle(n, System.currentTimeMillis());
            n.treasury -= pe.price();
            p.sendSystemMessage(Msg.ok(Tr.f("%s %s : %s payés par le trésor de %s.",
                    name, verb, Money.fmt(pe.price()), n.officialName())));
        } else {
            Wallet.debit(d, p.getUUID(), pe.price());
            p.sendSystemMessage(Msg.ok(Tr.f("%s %s : %s payés avec votre compte.",
                    name, verb, Money.fmt(pe.price()))));
        }
        // The saved data is marked as changed on both the treasury and the account path.
        d.setDirty();
        // The Charge stores the payer actually used, not the one chosen in beforeAssemble, so
        // refund() returns the money to the same place.
        return new Charge(p.getUUID(), n == null ? null : n.id, treasury, pe.price(),
                pe.vehicle(), pe.category());
    }

    /** Annule un débit : l'argent revient à celui qui a payé, sur le trésor ou sur son
     *  compte selon le choix fait à l'achat. */
    public static void refund(NationData d, Charge c) {
        // If the nation no longer exists, a treasury refund credits nothing.
        if (c.treasury()) {
            Nation n = c.nation() == null ? null : d.byId(c.nation());
            if (n != null) {
                // Interest is settled before the credit, so it is computed on the balance before
                // the refund.
                Money.settle(n, System.currentTimeMillis());
                n.treasury += c.price();
            }
        } else {
            Wallet.credit(d, c.payer(), c.price());
        }
        d.setDirty();
    }

    /**
     * This drops the player's pending purchase, so a later charge() returns null.
     */
    public static void cancel(ServerPlayer p) {
        PENDING.remove(p.getUUID());
        // Vide aussi le lot attendu par l'entretien de flotte.
        FleetUpkeep.clearExpected();
    }

    /** Ajoute les lignes absentes d'une liste de configuration (par clé "type=" si byKey,
     *  sinon par valeur exacte) ; les lignes déjà présentes restent intactes. */
    private static void addMissing(ModConfigSpec.ConfigValue<List<? extends String>> v, List<String> add, boolean byKey) {
        ArrayList<String> list = new ArrayList<>(v.get());
        boolean changed = false;
        for (String e : add) {
            // The key keeps the '=', so "superbwarfare:sodayo_pick_up=" does not match an existing
            // "superbwarfare:sodayo_pick_up_hmg=..." line. An entry without '=' gives the empty
            // key, which matches any line, so such an entry is added only to an empty list.
            String key = byKey ? e.substring(0, e.indexOf('=') + 1) : e;
            if (list.stream().noneMatch(s -> byKey ? s.startsWith(key) : s.equals(key))) {
                list.add(e);
                changed = true;
            }
        }
        // The list is saved only when a line was added.
        if (changed) {
            v.set(list);
            v.save();
        }
    }

    // =====================  MIGRATION PAR VALEUR  =====================
    // Une liste encore identique à un ancien défaut est remplacée par le défaut actuel ;
    // tout ce qui a été édité à la main est conservé.

    // Anciens défauts de prix — mêmes types dans les trois : seules les valeurs ont glissé.
    private static final List<String> OLD_PRICES = List.of(
            "superbwarfare:sodayo_pick_up=8000", "superbwarfare:sodayo_pick_up_hmg=15000",
            "superbwarfare:sodayo_pick_up_rocket=18000", "superbwarfare:sodayo_pick_up_tow=18000",
            "superbwarfare:truck=12000", "superbwarfare:lav_150=30000", "superbwarfare:lav_25=40000",
            "superbwarfare:lav_ad=45000", "superbwarfare:bmp_2=50000", "superbwarfare:bradley=55000",
            "superbwarfare:yx_100=60000", "superbwarfare:fh_77bw=60000", "superbwarfare:plz_05=80000",
            "superbwarfare:t_90a=90000", "superbwarfare:ztz_99a=95000", "superbwarfare:m_1a_2=100000",
            "superbwarfare:tom_6=15000", "superbwarfare:kv_16=25000", "superbwarfare:ah_6=40000",
            "superbwarfare:ju_87=45000", "superbwarfare:mi_28=90000", "superbwarfare:a_10a=110000",
            "superbwarfare:ac_130h=150000", "superbwarfare:tow=8000", "superbwarfare:type_63=15000",
            "superbwarfare:mle_1934=25000", "superbwarfare:mk_42=30000", "superbwarfare:hpj_11=40000",
            "superbwarfare:bl_132=40000", "superbwarfare:tiny_speedboat=5000", "superbwarfare:speedboat=10000",
            "paxnaval:interceptor=30000", "paxnaval:peniche=40000", "paxnaval:patrol_boat=60000",
            "paxnaval:lcu=70000", "paxnaval:cargo_ship=80000", "paxnaval:corvette=150000",
            "paxnaval:frigate=220000", "paxnaval:submarine=250000");
    /**
     * It has the same types and order as OLD_PRICES. It differs from OLD_PRICES_065 only in the
     * corvette, frigate and submarine prices.
     */
    private static final List<String> OLD_PRICES_064 = List.of(
            "superbwarfare:sodayo_pick_up=6500", "superbwarfare:sodayo_pick_up_hmg=12000",
            "superbwarfare:sodayo_pick_up_rocket=14500", "superbwarfare:sodayo_pick_up_tow=14500",
            "superbwarfare:truck=9500", "superbwarfare:lav_150=24000", "superbwarfare:lav_25=32000",
            "superbwarfare:lav_ad=36000", "superbwarfare:bmp_2=40000", "superbwarfare:bradley=44000",
            "superbwarfare:yx_100=48000", "superbwarfare:fh_77bw=48000", "superbwarfare:plz_05=64000",
            "superbwarfare:t_90a=72000", "superbwarfare:ztz_99a=76000", "superbwarfare:m_1a_2=80000",
            "superbwarfare:tom_6=12000", "superbwarfare:kv_16=20000", "superbwarfare:ah_6=32000",
            "superbwarfare:ju_87=36000", "superbwarfare:mi_28=72000", "superbwarfare:a_10a=88000",
            "superbwarfare:ac_130h=120000", "superbwarfare:tow=6500", "superbwarfare:type_63=12000",
            "superbwarfare:mle_1934=20000", "superbwarfare:mk_42=24000", "superbwarfare:hpj_11=32000",
            "superbwarfare:bl_132=32000", "superbwarfare:tiny_speedboat=4000", "superbwarfare:speedboat=8000",
            "paxnaval:interceptor=24000", "paxnaval:peniche=32000", "paxnaval:patrol_boat=48000",
            "paxnaval:lcu=56000", "paxnaval:cargo_ship=64000", "paxnaval:corvette=120000",
            "paxnaval:frigate=176000", "paxnaval:submarine=200000");
    private static final List<String> OLD_PRICES_065 = List.of(
            "superbwarfare:sodayo_pick_up=6500", "superbwarfare:sodayo_pick_up_hmg=12000",
            "superbwarfare:sodayo_pick_up_rocket=14500", "superbwarfare:sodayo_pick_up_tow=14500",
            "superbwarfare:truck=9500", "superbwarfare:lav_150=24000", "superbwarfare:lav_25=32000",
            "superbwarfare:lav_ad=36000", "superbwarfare:bmp_2=40000", "superbwarfare:bradley=44000",
            "superbwarfare:yx_100=48000", "superbwarfare:fh_77bw=48000", "superbwarfare:plz_05=64000",
            "superbwarfare:t_90a=72000", "superbwarfare:ztz_99a=76000", "superbwarfare:m_1a_2=80000",
            "superbwarfare:tom_6=12000", "superbwarfare:kv_16=20000", "superbwarfare:ah_6=32000",
            "superbwarfare:ju_87=36000", "superbwarfare:mi_28=72000", "superbwarfare:a_10a=88000",
            "superbwarfare:ac_130h=120000", "superbwarfare:tow=6500", "superbwarfare:type_63=12000",
            "superbwarfare:mle_1934=20000", "superbwarfare:mk_42=24000", "superbwarfare:hpj_11=32000",
            "superbwarfare:bl_132=32000", "superbwarfare:tiny_speedboat=4000", "superbwarfare:speedboat=8000",
            "paxnaval:interceptor=24000", "paxnaval:peniche=32000", "paxnaval:patrol_boat=48000",
            "paxnaval:lcu=56000", "paxnaval:cargo_ship=64000", "paxnaval:corvette=150000",
            "paxnaval:frigate=250000", "paxnaval:submarine=500000");
    /**
     * This list is compared as a whole, order included.
     */
    private static final List<String> OLD_FREE_070 = List.of(
            "superbwarfare:sodayo_pick_up", "superbwarfare:truck",
            "superbwarfare:tiny_speedboat", "superbwarfare:speedboat",
            "paxnaval:peniche", "paxnaval:cargo_ship");
    // Ancien défaut du repli par catégorie.
    private static final List<String> OLD_CATEGORIES = List.of(
            "land=50000", "aircraft=70000", "water=50000", "defense=20000", "civilian=10000");

    public static void migrateDefaults() {
        try {
            // 1. Prix par type : substitution par valeur.
            ModConfigSpec.ConfigValue<List<? extends String>> v = Config.VEHICLE_PRICES;
            ArrayList<String> now = new ArrayList<>(v.get());
            // This is whole-list equality, so order and every entry must match. Reordering or
            // editing a single line skips this migration. It has no flag, but once replaced the
            // list equals the current default and no longer matches.
            if (now.equals(OLD_PRICES) || now.equals(OLD_PRICES_064) || now.equals(OLD_PRICES_065)) {
                // Liste identique à un ancien défaut : migration sûre.
                v.set(v.getDefault());
                v.save();
                PaxTerritoires.LOGGER.info(
                        "Pax Territoires : prix des véhicules mis à jour (nouveaux prix par défaut).");
            }
            // 2. Repli par catégorie : substitution par valeur.
            ModConfigSpec.ConfigValue<List<? extends String>> c = Config.VEHICLE_CATEGORY_PRICES;
            if (new ArrayList<>(c.get()).equals(OLD_CATEGORIES)) {
                c.set(c.getDefault());
                c.save();
            }
            // 3. Exemptions d'entretien : migration par valeur (OLD_FREE_070 est l'ancien défaut).
            ModConfigSpec.ConfigValue<List<? extends String>> free = Config.UPKEEP_FREE_VEHICLES;
            if (new ArrayList<>(free.get()).equals(OLD_FREE_070)) {
                free.set(free.getDefault());
                free.save();
            }
            // The flag is set even when the YX-100 was already listed, so this runs only once.
            // Removing the YX-100 by hand later is not undone.
            if (!Config.BANNED_VEHICLES_0723.get()) {
                ModConfigSpec.ConfigValue<List<? extends String>> banned = Config.BANNED_VEHICLES;
                ArrayList<String> list = new ArrayList<>(banned.get());
                // Ajoute le YX-100 aux véhicules interdits s'il n'y figure pas déjà.
                if (!list.contains("superbwarfare:yx_100")) {
                    list.add("superbwarfare:yx_100");
                    banned.set(list);
                    banned.save();
                    PaxTerritoires.LOGGER.info(
                            "Pax Territoires : le YX-100 rejoint les véhicules interdits.");
                }
                Config.BANNED_VEHICLES_0723.set(true);
                Config.BANNED_VEHICLES_0723.save();
            }
            if (!Config.CREATE_LIMITS_0744.get()) {
                ModConfigSpec.ConfigValue<List<? extends String>> cl = Config.CREATE_LIMITS;
                // The list is replaced only when it is exactly this single entry.
                if (new ArrayList<>(cl.get()).equals(List.of("create:mechanical_drill=9"))) {
                    cl.set(cl.getDefault());
                    cl.save();
                }
                Config.CREATE_LIMITS_0744.set(true);
                Config.CREATE_LIMITS_0744.save();
            }
            // Relèvement des prix : chaque ligne restée à l'ancienne valeur par défaut prend
            // la valeur par défaut actuelle du même type ; les lignes modifiées sont conservées.
            if (!Config.PRICES_0756.get()) {
                // Matching here is per line, not per list. A list with some edited lines still has
                // its untouched old-default lines raised.
                List<String> before = List.of(
                        "superbwarfare:sodayo_pick_up=6500", "superbwarfare:sodayo_pick_up_hmg=12000",
                        "superbwarfare:sodayo_pick_up_rocket=14500", "superbwarfare:sodayo_pick_up_tow=14500",
                        "superbwarfare:truck=9500", "superbwarfare:lav_150=24000", "superbwarfare:lav_25=32000",
                        "superbwarfare:lav_ad=36000", "superbwarfare:bmp_2=40000", "superbwarfare:bradley=44000",
                        "superbwarfare:yx_100=48000", "superbwarfare:fh_77bw=48000", "superbwarfare:plz_05=64000",
                        "superbwarfare:t_90a=72000", "superbwarfare:ztz_99a=76000", "superbwarfare:m_1a_2=80000",
                        "superbwarfare:tom_6=12000", "superbwarfare:kv_16=20000", "superbwarfare:ah_6=32000",
                        "superbwarfare:ju_87=36000", "superbwarfare:mi_28=72000", "superbwarfare:a_10a=88000",
                        "superbwarfare:ac_130h=120000", "superbwarfare:tow=6500", "superbwarfare:type_63=12000",
                        "superbwarfare:mle_1934=20000", "superbwarfare:mk_42=24000", "superbwarfare:hpj_11=32000",
                        "superbwarfare:bl_132=32000", "superbwarfare:tiny_speedboat=4000", "superbwarfare:speedboat=8000",
                        "paxnaval:interceptor=24000", "paxnaval:peniche=32000", "paxnaval:patrol_boat=48000",
                        "paxnaval:lcu=56000", "paxnaval:cargo_ship=64000", "paxnaval:corvette=150000",
                        "paxnaval:frigate=250000", "paxnaval:submarine=500000",
                        "ultimaratio:renault_kerax=9500", "ultimaratio:serval=24000", "ultimaratio:serval_dsa=32000",
                        "ultimaratio:vbmr=32000", "ultimaratio:vbmr_mepac=36000", "ultimaratio:leclerc_xlr=80000",
                        "ultimaratio:leclerc_azur=84000", "ultimaratio:caesar=56000", "ultimaratio:thundart=64000",
                        "ultimaratio:hades=96000", "ultimaratio:mamba_radar=24000", "ultimaratio:mamba=72000",
                        "ultimaratio:samp_t_ng=80000", "ultimaratio:rafale_c=120000", "ultimaratio:vab_p=20000",
                        "ultimaratio:serval_lad=28000", "ultimaratio:vsr700=40000", "ultimaratio:mq9_reaper=90000",
                        "ultimaratio:as350=32000", "ultimaratio:tigre=72000",
                        "paxnaval:trawler=16000", "paxnaval:lhd=300000", "paxnaval:ferry=56000",
                        "paxnaval:tanker=72000", "superbwarfare:j_16=120000");
                List<? extends String> defaults = v.getDefault();
                ArrayList<String> cur = new ArrayList<>(v.get());
                boolean changed = false;
                for (int i = 0; i < cur.size(); i++) {
                    String e = cur.get(i);
                    if (before.contains(e)) {
                        // The prefix includes '=', as in addMissing, so a type never matches a
                        // longer type name that starts with it. A line is replaced only if it is
                        // exactly an old default entry and the current default for that type
                        // differs. Types absent from the defaults keep their line.
                        String key = e.substring(0, e.indexOf('=') + 1);
                        for (String dft : defaults)
                            if (dft.startsWith(key) && !dft.equals(e)) { cur.set(i, dft); changed = true; }
                    }
                }
                if (changed) { v.set(cur); v.save(); }
                ModConfigSpec.ConfigValue<List<? extends String>> cat = Config.VEHICLE_CATEGORY_PRICES;
                if (new ArrayList<>(cat.get()).equals(
                        List.of("land=40000", "aircraft=56000", "water=40000", "defense=16000", "civilian=8000"))) {
                    cat.set(cat.getDefault());
                    cat.save();
                }
                // Entretien du parc : 0,05 → 0,035 ; le réglage d'un admin (autre valeur) est préservé.
                if (Math.abs(Config.UPKEEP_VEHICLE_PCT.get() - 0.05) < 1e-9) {
                    Config.UPKEEP_VEHICLE_PCT.set(0.035);
                    Config.UPKEEP_VEHICLE_PCT.save();
                }
                // Portée des focus maritimes : 1000 → 2000 blocs si la valeur n'a pas été modifiée.
                if (Config.MARITIME_FOCUS_BONUS.get() == 1000) {
                    Config.MARITIME_FOCUS_BONUS.set(2000);
                    Config.MARITIME_FOCUS_BONUS.save();
                }
                // The flag is set whether or not anything changed, so this pass never runs again.
                Config.PRICES_0756.set(true);
                Config.PRICES_0756.save();
                PaxTerritoires.LOGGER.info(
                        "Pax Territoires : prix des véhicules militaires relevés de 50 %, entretien 0,035 %/h, portée maritime des focus 2000 blocs.");
            }
            // Ajout du prix du J-16 s'il est absent.
            if (!Config.PRICES_0736.get()) {
                addMissing(Config.VEHICLE_PRICES, List.of(
                        "superbwarfare:j_16=120000"), true);
                Config.PRICES_0736.set(true);
                Config.PRICES_0736.save();
            }
            // Ajout des prix manquants de quelques véhicules et des exemptions d'entretien
            // du ferry et du pétrolier, par lignes absentes.
            if (!Config.PRICES_0735.get()) {
                addMissing(Config.VEHICLE_PRICES, List.of(
                        "ultimaratio:as350=32000",
                        "ultimaratio:tigre=72000",
                        "paxnaval:trawler=16000",
                        "paxnaval:lhd=300000",
                        "paxnaval:ferry=56000",
                        "paxnaval:tanker=72000"), true);
                addMissing(Config.UPKEEP_FREE_VEHICLES,
                        List.of("paxnaval:ferry", "paxnaval:tanker"), false);
                Config.PRICES_0735.set(true);
                Config.PRICES_0735.save();
            }
            // Véhicules Ultima Ratio ajoutés au barème : une ligne n'est ajoutée que si ce
            // type n'a pas déjà un prix.
            if (!Config.UR070_PRICES.get()) {
                ModConfigSpec.ConfigValue<List<? extends String>> prices = Config.VEHICLE_PRICES;
                ArrayList<String> list = new ArrayList<>(prices.get());
                boolean changed = false;
                for (String e : List.of("ultimaratio:vab_p=20000", "ultimaratio:serval_lad=28000",
                        "ultimaratio:vsr700=40000", "ultimaratio:mq9_reaper=90000")) {
                    String key = e.substring(0, e.indexOf('=') + 1);
                    if (list.stream().noneMatch(s -> s.startsWith(key))) {
                        list.add(e);
                        changed = true;
                    }
                }
                if (changed) {
                    prices.set(list);
                    prices.save();
                }
                // The flag is set even if every type already had a price.
                Config.UR070_PRICES.set(true);
                Config.UR070_PRICES.save();
            }
            if (!Config.CHIP_BONUS_CAP_0731.get()) {
                // Plafond des Calculateurs relevé de +100 % à +125 % ; le réglage d'un admin
                // (autre valeur) est préservé.
                if (Config.CHIP_BONUS_CAP.get() == 100) {
                    Config.CHIP_BONUS_CAP.set(125);
                    Config.CHIP_BONUS_CAP.save();
                    PaxTerritoires.LOGGER.info(
                            "Pax Territoires : plafond des Calculateurs porté à +125 %.");
                }
                Config.CHIP_BONUS_CAP_0731.set(true);
                Config.CHIP_BONUS_CAP_0731.save();
            }
            // Prix par défaut resté à l'ancienne valeur : remis au défaut actuel.
            if (Config.VEHICLE_PRICE_DEFAULT.get() == 40000) {
                Config.VEHICLE_PRICE_DEFAULT.set(Config.VEHICLE_PRICE_DEFAULT.getDefault());
                Config.VEHICLE_PRICE_DEFAULT.save();
            }
        } catch (RuntimeException e) {
            PaxTerritoires.LOGGER.warn(
                    "Pax Territoires : mise à jour des prix des véhicules impossible", e);
        }
    }
}
