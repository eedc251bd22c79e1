package fr.beltavan.territoires.commerce;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.util.Msg;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Prix des véhicules fabriquables. Le craft est bloqué si le solde est insuffisant,
 * et le prix est prélevé une fois le véhicule assemblé.
 *
 * Clé de prix = id de l'entité produite ({@code superbwarfare:lav_25}), repli
 * sur un prix par catégorie de recette, repli sur un prix par défaut. Le prix
 * s'applique à toute recette produisant l'entité.
 */
public final class VehiclePrices {
    private VehiclePrices() {}

    /** Craft de véhicule en attente de paiement, par joueur. */
    private record Pending(String vehicle, long price, boolean treasury, String category) {}
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    static Map<String, Long> table(java.util.Collection<String> lines) {
        Map<String, Long> m = new HashMap<>();
        for (String l : lines) {
            // The split is on the last '=', so the value is whatever follows it. A line with no
            // '=', or with '=' as its first character, is skipped. Example: "superbwarfare:lav_25
            // = 40_000" gives key "superbwarfare:lav_25" and value 40000, because underscores and
            // spaces are removed first.
            int i = l.lastIndexOf('=');
            if (i <= 0) continue;
            // A value that still isn't a number drops that line without a message. If a key
            // appears twice, the later line overwrites the earlier one.
            try { m.put(l.substring(0, i).trim(),
                    Long.parseLong(l.substring(i + 1).trim().replace("_", "").replace(" ", ""))); }
            catch (NumberFormatException ignored) { }
        }
        return m;
    }

    public static long basePrice(String entity, String category) {
        // The tables are parsed again on every call, so config edits apply to the next craft.
        Long p = table(Config.strings(Config.VEHICLE_PRICES)).get(entity);
        if (p != null) return p;
        // Only the category looked up is lowercased, not the table keys, so category entries must
        // be written in lowercase to match. A null category looks up "".
        Long c = table(Config.strings(Config.VEHICLE_CATEGORY_PRICES)).get(category == null ? "" : category.toLowerCase(java.util.Locale.ROOT));
        return c != null ? c : Config.get(Config.VEHICLE_PRICE_DEFAULT);
    }

    /** Prix facturé : le prix de base multiplié par le réglage de prix global
     *  (VEHICLE_PRICE_MULT). */
    public static long price(String entity, String category) {
        // The base price is multiplied by a double and rounded half up. Example: 12345 × 0.5 =
        // 6172.5, charged as 6173. A multiplier of 0 gives a price of 0, and the craft is then
        // free.
        return Math.round(basePrice(entity, category) * Config.get(Config.VEHICLE_PRICE_MULT));
    }

    /** Catégorie d'une recette (getCategory), par réflexion. "" si inaccessible. */
    private static String category(Object recipe) {
        try {
            // A recipe type without a public getCategory() gives "". That skips the category table
            // and usually falls back to the default price.
            Object c = recipe.getClass().getMethod("getCategory").invoke(recipe);
            return c == null ? "" : c.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /** Avant l'assemblage : met la recette en file si elle produit une entité véhicule,
     *  et bloque le craft (renvoie true) si le joueur ne peut pas payer. Autorise
     *  toujours le craft des non-véhicules et du créatif. */
    public static boolean beforeAssemble(ServerPlayer p, ResourceLocation recipeId) {
        // Toujours repartir propre : une entrée d'un craft précédent ne doit pas être
        // débitée au craft suivant.
        PENDING.remove(p.getUUID());
        // Nothing is queued here, so afterAssemble charges nothing for creative players or the
        // client side.
        if (p.isCreative() || p.level().isClientSide()) return false;
        RecipeHolder<?> holder = p.level().getRecipeManager().byKey(recipeId).orElse(null);
        // An unknown recipe, or a result lookup that throws, lets the craft through for free.
        if (holder == null) return false;
        ItemStack out;
        try { out = holder.value().getResultItem(p.registryAccess()); }
        catch (RuntimeException e) { return false; }
        String key = out == null ? "" : fr.beltavan.territoires.event.ResearchGates.purchaseKey(out);
        if (!key.startsWith("entity:")) return false; // pas un véhicule
        // The 7 characters cut off are the "entity:" prefix.
        String entity = key.substring(7);
        long price = price(entity, category(holder.value()));
        // A price of zero or less is never queued, so the vehicle is free.
        if (price <= 0) return false;

        NationData d = NationData.get(p.getServer());
        Nation n = d.ofPlayer(p.getUUID());
        Rank r = n == null ? null : n.rankOf(p.getUUID());
        // Only a chief or a minister pays from the treasury, and always does. Everyone else,
        // including players with no nation, pays from their own account.
        boolean treasury = r == Rank.CHEF || r == Rank.MINISTRE;
        long now = System.currentTimeMillis();
        if (treasury) {
            Money.settle(n, now);
            // The 1e-9 margin lets a double balance that is within rounding error of the price
            // still pass.
            if (n.treasury + 1e-9 < price) {
                p.sendSystemMessage(Msg.error("Trésor insuffisant : " + Money.fmt(n.treasury)
                        + " pour ce véhicule (" + Money.fmt(price) + ")."));
                // Returning true blocks the craft, and nothing is queued.
                return true;
            }
        } else {
            if (Wallet.balance(d, p.getUUID()) + 1e-9 < price) {
                p.sendSystemMessage(Msg.error("Solde insuffisant : ce véhicule coûte " + Money.fmt(price)
                        + " (votre compte : " + Money.fmt(Wallet.balance(d, p.getUUID()))
                        + "). Le chef ou un ministre peut l'acheter avec le trésor."));
                return true;
            }
        }
        // On ne PRÉLÈVE PAS encore : le véhicule n'existe qu'une fois assemblé.
        PENDING.put(p.getUUID(), new Pending(entity, price, treasury, category(holder.value())));
        return false;
    }

    /** Débit effectué pour un véhicule. */
    public record Charge(UUID payer, UUID nation, boolean treasury, long price, String vehicle, String category) {}

    /** Après l'assemblage : prélève et déclare le véhicule à la maintenance de la
     *  nation acheteuse. */
    public static void afterAssemble(ServerPlayer p) {
        Charge c = charge(p, "assemblé");
        if (c == null) return;
        NationData d = NationData.get(p.getServer());
        FleetUpkeep.expect(c.nation() == null ? null : d.byId(c.nation()), c.vehicle(), c.price(), c.category());
    }

    /** Prélève le prix du craft en attente (trésor ou compte du joueur) et renvoie le
     *  débit, ou null s'il n'y a rien en attente. */
    public static Charge charge(ServerPlayer p, String verb) {
        // Removing the entry before debiting means one queued craft is charged at most once.
        Pending pe = PENDING.remove(p.getUUID());
        if (pe == null) return null;
        NationData d = NationData.get(p.getServer());
        Nation n = d.ofPlayer(p.getUUID());
        // The entity type's display name is shown. If the id is not a registered type, the raw id
        // is shown instead.
        String name = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(pe.vehicle()))
                .map(t -> t.getDescription().getString()).orElse(pe.vehicle());
        // The treasury is used only if the player still belongs to a nation when charged. The
        // nation is looked up again, not taken from the time of the check.
        boolean treasury = pe.treasury() && n != null;
        if (treasury) {
            Money.settle(n, System.currentTimeMillis());
            n.treasury -= pe.price();
            p.sendSystemMessage(Msg.ok(name + " " + verb + " : " + Money.fmt(pe.price())
                    + " payés par le trésor de " + n.officialName() + "."));
        } else {
            Wallet.debit(d, p.getUUID(), pe.price());
            p.sendSystemMessage(Msg.ok(name + " " + verb + " : " + Money.fmt(pe.price()) + " payés avec votre compte."));
        }
        d.setDirty();
        // The nation id is stored so that refund() credits the same nation, even if the player
        // leaves it.
        return new Charge(p.getUUID(), n == null ? null : n.id, treasury, pe.price(), pe.vehicle(), pe.category());
    }

    /** Rembourse un débit. */
    public static void refund(fr.beltavan.territoires.nation.NationData d, Charge c) {
        if (c.treasury()) {
            Nation n = c.nation() == null ? null : d.byId(c.nation());
            // If the nation no longer exists, the treasury refund does nothing.
            if (n != null) { Money.settle(n, System.currentTimeMillis()); n.treasury += c.price(); }
        } else {
            Wallet.credit(d, c.payer(), c.price());
        }
        d.setDirty();
    }

    /** Ancienne liste de prix par défaut, remplacée au chargement. */
    private static final java.util.List<String> OLD_PRICES = java.util.List.of(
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

    /** Ancienne liste de prix par défaut, remplacée au chargement. Une config
     *  personnalisée (autre liste) est conservée. */
    private static final java.util.List<String> OLD_PRICES_064 = java.util.List.of(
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

    /** Ancienne liste de prix par défaut, remplacée au chargement. */
    private static final java.util.List<String> OLD_PRICES_065 = java.util.List.of(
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

    /** Anciens défauts des prix par catégorie. */
    private static final java.util.List<String> OLD_CATEGORIES =
            java.util.List.of("land=50000", "aircraft=70000", "water=50000", "defense=20000", "civilian=10000");
    /** Anciennes exemptions d'entretien par défaut. */
    private static final java.util.List<String> OLD_FREE_070 =
            java.util.List.of("superbwarfare:sodayo_pick_up", "superbwarfare:truck",
                    "superbwarfare:tiny_speedboat", "superbwarfare:speedboat", "paxnaval:peniche", "paxnaval:cargo_ship");

    /** Migre automatiquement, au chargement, les anciens réglages par défaut (prix par
     *  véhicule, par catégorie, exemptions d'entretien, prix par défaut) vers les défauts
     *  actuels. Ne touche qu'à une config qui contient encore l'ANCIENNE valeur exacte ;
     *  une config personnalisée est conservée telle quelle. */
    public static void migrateDefaults() {
        try {
            var v = Config.VEHICLE_PRICES;
            java.util.ArrayList<String> now = new java.util.ArrayList<>(v.get());
            // The config is reset only when it matches one of the old lists exactly, including
            // their order. Any changed, added or reordered entry keeps the config as it is.
            if (now.equals(OLD_PRICES) || now.equals(OLD_PRICES_064) || now.equals(OLD_PRICES_065)) {
                v.set(v.getDefault());
                v.save();
                fr.beltavan.territoires.PaxTerritoires.LOGGER.info(
                        "Pax Territoires : prix des véhicules mis à jour (nouveaux prix par défaut).");
            }
            var c = Config.VEHICLE_CATEGORY_PRICES;
            if (new java.util.ArrayList<>(c.get()).equals(OLD_CATEGORIES)) {
                c.set(c.getDefault());
                c.save();
            }
            // Ancienne liste d'exemption d'entretien → liste par défaut actuelle.
            var free = Config.UPKEEP_FREE_VEHICLES;
            if (new java.util.ArrayList<>(free.get()).equals(OLD_FREE_070)) {
                free.set(free.getDefault());
                free.save();
            }
            // Ancien prix par défaut (40 000) → défaut actuel.
            if (Config.VEHICLE_PRICE_DEFAULT.get() == 40000) {
                Config.VEHICLE_PRICE_DEFAULT.set(Config.VEHICLE_PRICE_DEFAULT.getDefault());
                Config.VEHICLE_PRICE_DEFAULT.save();
            }
        } catch (RuntimeException e) {
            fr.beltavan.territoires.PaxTerritoires.LOGGER.warn(
                    "Pax Territoires : mise à jour des prix des véhicules impossible", e);
        }
    }

    /** Annule la mise en file. */
    public static void cancel(ServerPlayer p) {
        PENDING.remove(p.getUUID());
        // Pas de véhicule dû : on jette la déclaration de maintenance en attente.
        FleetUpkeep.clearExpected();
    }
}
