/*
 * Runs the server side of nation machines: it checks where a machine may be placed and how many of
 * each kind a nation may own, records machines in NationData, and drops their contents when they
 * are removed. It also opens the right screen for each machine and carries out the actions sent
 * from the screen. Each action goes through handle, which checks distance and ownership through
 * resolve, then hands off to calc or graveur, marks NationData dirty and answers with send. The
 * engraver recipes are kept in a static list, and send rebuilds the full screen state from them on
 * every reply. Chip wear is stored as milliseconds on the Machine and converted to and from item
 * durability at one minute per point.
 */
package fr.beltavan.territoires.machine;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.fret.FreightView;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.MachineViewPayload;
import fr.beltavan.territoires.registry.ChipItem;
import fr.beltavan.territoires.registry.MachineBlock;
import fr.beltavan.territoires.registry.MachineBlockEntity;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.research.ResearchDef;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.research.ResearchService;
import fr.beltavan.territoires.research.ResearchTree;
import fr.beltavan.territoires.util.Fmt;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Logique des machines, côté SERVEUR (autorité). Les interactions passent par
 * des PACKETS avec un champ d'action ; tout est re-vérifié ici (puce en main,
 * items dans l'inventaire, appartenance du territoire).
 */
public final class MachineService {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private MachineService() {}

    /**
     * Outcome of a screen action, where error chooses how the message is shown once send forwards
     * it to the client.
     */
    public record Result(String message, boolean error) {
        public static Result ok(String m) { return new Result(m, false); }
        public static Result err(String m) { return new Result(m, true); }
    }

    // ---------- RECETTES DU GRAVEUR ----------
    // unlock vide = disponible tout de suite. Les items sont lus via un
    // supplier, résolu seulement à l'usage.

    public record Ing(Supplier<Item> item, int count, String label) {}

    /**
     * tier selects the recipe from the grav_start argument, minutes is the base engraving time
     * before speed scaling, and unlock is the unlock id the nation must hold.
     */
    public record Recipe(int tier, String name, int minutes, String unlock, List<Ing> ings) {}

    /**
     * Looked up by tier in grav_start and listed in full in send; each tier appears once, so
     * findFirst returns that tier's only recipe.
     */
    public static final List<Recipe> RECIPES = List.of(
            new Recipe(1, "Puce de recherche T1", 10, "", List.of(
                    new Ing(() -> Items.COPPER_INGOT, 4, "Lingot de cuivre"),
                    new Ing(() -> Items.REDSTONE, 8, "Redstone"),
                    new Ing(() -> Items.QUARTZ, 2, "Quartz"))),
            new Recipe(2, "Puce de recherche T2", 45, "puces_t2", List.of(
                    new Ing(() -> Items.GOLD_INGOT, 2, "Lingot d'or"),
                    new Ing(() -> ModRegistry.SILICIUM.get(), 4, "Silicium"),
                    new Ing(() -> ModRegistry.PUCE_T1.get(), 2, "Puce T1"))),
            new Recipe(3, "Puce de recherche T3", 120, "puces_t3", List.of(
                    new Ing(() -> Items.DIAMOND, 1, "Diamant"),
                    new Ing(() -> ModRegistry.TERRES_RARES.get(), 3, "Terres rares"),
                    new Ing(() -> ModRegistry.PUCE_T2.get(), 2, "Puce T2"),
                    new Ing(() -> Items.GOLD_INGOT, 4, "Lingot d'or"))));

    // ---------- POSE / RETRAIT ----------

    /** Posables uniquement sur son territoire, dans le monde principal. Null = OK. */
    public static String canPlace(ServerPlayer sp, BlockPos pos) {
        // Only the overworld accepts machines, whoever owns the chunk.
        if (sp.level().dimension() != Level.OVERWORLD)
            return "Les machines se posent dans le monde principal.";
        NationData d = NationData.get(sp.getServer());
        // Ownership is per chunk: any block in a claimed chunk belongs to that chunk's nation.
        Nation owner = d.ownerAt(new ChunkPos(pos));
        if (owner == null) return "Les machines se posent sur le territoire de votre nation.";
        if (!owner.isMember(sp.getUUID())) return "Ce territoire n'est pas le vôtre.";
        return null;
    }

    /** Plafond d'Entrepôts proportionnel au pays : base + 1 tous les N États. */
    public static int maxWarehouses(Nation n) {
        // The divisor is floored at 1, so a config value of 0 cannot cause division by zero; e.g.
        // base 2, one per 5 states, 12 states gives 2 + 12/5 = 4.
        int per = Math.max(1, Config.get(Config.STATES_PER_WAREHOUSE));
        return Config.get(Config.WAREHOUSES_BASE) + n.states.size() / per;
    }

    /** Plafond de Calculateurs : valeur de base, + bonus avec le focus « Centre de calcul
     *  national » (branche Recherche). */
    public static int maxCalculators(Nation n) {
        // The bonus is added only while the nation holds the "calculateurs_plus" unlock; otherwise
        // the cap is the plain config value.
        return Config.get(Config.CALC_MAX)
                + (n.unlocks.contains("calculateurs_plus") ? Config.get(Config.CALC_FOCUS_BONUS) : 0);
    }

    /**
     * Counts every calculator the nation has registered, wherever it sits; it is compared against
     * maxCalculators.
     */
    public static int calculators(Nation n) {
        int c = 0;
        for (Machine b : n.machines.values())
            if (b.type == Machine.Type.CALCULATEUR) c++;
        return c;
    }

    /** Plafond d'Entrepôts NATIONAUX : 1 tous les N États, avec un minimum configuré. */
    public static int maxDepots(Nation n) {
        // Unlike warehouses, the configured minimum is a floor and not a base to add to: with a
        // minimum of 1 and one per 10 states, 25 states give 2, and 5 states still give 1.
        int per = Math.max(1, Config.get(Config.STATES_PER_DEPOT));
        return Math.max(Config.get(Config.DEPOTS_MIN), n.states.size() / per);
    }

    /**
     * Counts only machines of type DEPOT, kept apart from the warehouse count used by
     * maxWarehouses.
     */
    public static int depots(Nation n) {
        int c = 0;
        for (Machine b : n.machines.values())
            if (b.type == Machine.Type.DEPOT) c++;
        return c;
    }

    /**
     * Counts every type for which isWarehouse() is true, so all warehouse-like types share one
     * cap.
     */
    public static int warehouses(Nation n) {
        int c = 0;
        for (Machine b : n.machines.values())
            if (b.type.isWarehouse()) c++;
        return c;
    }

    /** Poser le type demandé, en respectant le plafond. On SOUSTRAIT la machine
     *  visée si elle existe déjà avec ce type : une re-pose n'est pas un ajout.
     *  Le plafond ne bloque que les AJOUTS. */
    public static String canPlace(ServerPlayer sp, BlockPos pos, Machine.Type type) {
        // Territory and dimension rules come first; when they pass, the chunk is known to have an
        // owning nation.
        String err = canPlace(sp, pos);
        if (err != null) return err;
        Nation here = NationData.get(sp.getServer()).ownerAt(new ChunkPos(pos));
        Machine existing = here == null ? null : here.machines.get(pos.asLong());
        // Example: cap of 3 calculators with 3 already placed, and the target position already
        // holds a calculator, so self is 1, and 3 - 1 = 2 is below 3, so the placement is allowed.
        int self = (existing != null && existing.type == type) ? 1 : 0;
        // A bank has no count cap; it needs either the national bank unlock or the completed
        // monetary reform focus.
        if (type == Machine.Type.BANQUE) {
            Nation o = NationData.get(sp.getServer()).ownerAt(new ChunkPos(pos));
            if (o.unlocks.contains("banque_nationale") || o.completedFocus.contains("reforme_monetaire")) return null;
            return "La Banque nationale se fonde par le focus « Banque nationale » (branche Économie).";
        }
        if (type == Machine.Type.CALCULATEUR) {
            Nation o = NationData.get(sp.getServer()).ownerAt(new ChunkPos(pos));
            int max = maxCalculators(o);
            // The refusal text mentions the focus bonus only while the nation lacks it.
            if (calculators(o) - self >= max)
                return Tr.f("Plafond atteint : %s Calculateurs par nation%s", max,
                        o.unlocks.contains("calculateurs_plus") ? "."
                                : Tr.f(" (+%s avec le focus « Centre de calcul national », branche Recherche).", Config.get(Config.CALC_FOCUS_BONUS)));
            return null;
        }
        if (type == Machine.Type.DEPOT) {
            Nation o = NationData.get(sp.getServer()).ownerAt(new ChunkPos(pos));
            int max = maxDepots(o);
            // Example: 2 depots, cap 2, new position, so self is 0 and 2 - 0 >= 2 refuses.
            if (depots(o) - self >= max)
                return Tr.f("Plafond atteint : %s Entrepôt(s) national(aux) pour %s États (1 tous les %s États).",
                        max, o.states.size(), Math.max(1, Config.get(Config.STATES_PER_DEPOT)));
            return null;
        }
        // Any other type that is not a warehouse has no cap and is accepted here.
        if (!type.isWarehouse()) return null;
        Nation owner = NationData.get(sp.getServer()).ownerAt(new ChunkPos(pos));
        int max = maxWarehouses(owner);
        // Warehouse-like types share one cap, so placing one kind counts against all of them.
        if (warehouses(owner) - self >= max) {
            int per = Math.max(1, Config.get(Config.STATES_PER_WAREHOUSE));
            return Tr.f("Plafond atteint : %s Entrepôts pour %s États (+1 tous les %s États).", max, owner.states.size(), per);
        }
        return null;
    }

    public static void onPlaced(ServerPlayer sp, Machine.Type type, BlockPos pos) {
        // The full check runs again here, so a block placed where the rules refuse is never
        // recorded as a machine.
        if (canPlace(sp, pos, type) != null) return;
        NationData d = NationData.get(sp.getServer());
        Nation owner = d.ownerAt(new ChunkPos(pos));
        Machine m = new Machine(type, pos.asLong());
        // The machine goes through NationData.watch before it is stored in the owner's map under
        // the packed block position, the same key every lookup here uses.
        d.watch(m);
        owner.machines.put(pos.asLong(), m);
        d.setDirty();
        // Pushes the new machine state to the block entity so the placed block shows it at once.
        MachineBlockEntity.sync(sp.serverLevel(), pos);
    }

    /** Retrait : la puce du Calculateur tombe (brûlée ou non), celle du Graveur
     *  seulement si la gravure est finie ; l'inventaire se vide. */
    public static void onRemoved(Level level, BlockPos pos) {
        // Removal is only tracked on the server; a client-side call does nothing.
        if (!(level instanceof ServerLevel sl)) return;
        NationData d = NationData.get(sl.getServer());
        // The owner is found from the machine position and not from the chunk, so removal still
        // works if the territory has since changed hands.
        Nation owner = d.machineOwner(pos.asLong());
        if (owner == null) return;
        Machine m = owner.machines.remove(pos.asLong());
        // Marked dirty before the null check, so a missing entry still triggers a save.
        d.setDirty();
        if (m == null) return;

        ItemStack drop = ItemStack.EMPTY;
        if (m.type == Machine.Type.CALCULATEUR && m.chipTier > 0)
            drop = chipStack(m);
        // An engraving that has not finished drops nothing, so the ingredients already spent on it
        // are lost with the block.
        if (m.type == Machine.Type.GRAVEUR && m.jobTier > 0 && System.currentTimeMillis() >= m.jobEnd)
            drop = new ItemStack(ModRegistry.chip(m.jobTier));
        if (!drop.isEmpty())
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop);
        if (m.inventory != null) Containers.dropContents(level, pos, m.inventory);
    }

    // ---------- OUVERTURE (menu du bloc) ----------

    private static Machine resolve(ServerPlayer sp, Machine.Type type, BlockPos pos) {
        // Looks up the player's nation and not the chunk owner, so only machines registered to the
        // player's own nation resolve.
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return null;
        Machine m = n.machines.get(pos.asLong());
        // The entry is created only if placement is allowed, no nation holds a machine at this
        // position, and the block really is a MachineBlock of the requested type.
        if (m == null && canPlace(sp, pos, type) == null && d.machineAt(pos.asLong()) == null
                && sp.serverLevel().getBlockState(pos).getBlock() instanceof MachineBlock b && b.type == type) {
            // Rattrapage : bloc posable sans machine enregistrée, on l'enregistre.
            m = new Machine(type, pos.asLong());
            d.watch(m);
            n.machines.put(pos.asLong(), m);
            d.setDirty();
        }
        // A stored machine of another type yields null, so a packet that names the wrong type
        // cannot act on it.
        return m != null && m.type == type ? m : null;
    }

    public static void open(ServerPlayer sp, Machine.Type type, BlockPos pos) {
        // Banque : menu coffre vanilla sur l'inventaire de la machine.
        if (type == Machine.Type.BANQUE) {
            Machine m = resolve(sp, type, pos);
            if (m == null) { sp.sendSystemMessage(Msg.error("Cette Banque n'appartient pas à votre nation.")); return; }
            // A six-row chest menu shows the machine's own inventory directly, so deposits go
            // straight into it.
            sp.openMenu(new SimpleMenuProvider((id, inv, p)
                    -> ChestMenu.sixRows(id, inv, m.inventory),
                    Tr.c("Banque nationale · déposez vos billets (versés au trésor)")));
            return;
        }
        // Entrepôt : vue logistique en pleine page ; conteneur : vue de son stock.
        if (type.isStorage()) {
            Machine m = resolve(sp, type, pos);
            if (m == null) { sp.sendSystemMessage(Msg.error(type == Machine.Type.CONTENEUR
                    ? "Ce conteneur n'appartient pas à votre nation."
                    : "Cet Entrepôt n'appartient pas à votre nation.")); return; }
            // Warehouses open the logistics view; other storage types open the stock view.
            if (type.isWarehouse()) {
                FreightView.open(sp, m);
            } else {
                FreightView.openStock(sp, m);
            }
            return;
        }
        Machine m = resolve(sp, type, pos);
        if (m == null) { sp.sendSystemMessage(Msg.error("Cette machine n'appartient pas à votre nation.")); return; }
        // open=true with an empty message asks the client to open the screen and not just refresh
        // it.
        send(sp, m, true, "", false);
    }

    // ---------- ACTIONS (packet depuis l'écran) ----------

    public static void handle(ServerPlayer sp, String action, String arg) {
        // arg has the form "packedPos|extra"; the split limit of 2 keeps any further '|' inside
        // extra.
        String[] parts = arg.split("\\|", 2);
        BlockPos pos;
        try { pos = BlockPos.of(Long.parseLong(parts[0])); }
        catch (NumberFormatException e) { return; }
        // Squared distance, so the limit is 8 blocks from the player.
        if (sp.blockPosition().distSqr(pos) > 64) {
            sp.sendSystemMessage(Msg.error("Vous êtes trop loin de la machine."));
            return;
        }
        // Only the "calc_" prefix selects the calculator; every other action is treated as an
        // engraver action.
        Machine.Type type = action.startsWith("calc_") ? Machine.Type.CALCULATEUR : Machine.Type.GRAVEUR;
        Machine m = resolve(sp, type, pos);
        // Wrong type, unowned machine or no nation ends the action silently, without an answer.
        if (m == null) return;
        String extra = parts.length > 1 ? parts[1] : "";

        Result r = type == Machine.Type.CALCULATEUR
                ? calc(sp, m, action, extra)
                : graveur(sp, m, action, extra);
        // Saved after every action, even refused or unknown ones, then the screen is refreshed
        // with open=false.
        NationData.get(sp.getServer()).setDirty();
        send(sp, m, false, r.message(), r.error());
    }

    private static Result calc(ServerPlayer sp, Machine m, String action, String extra) {
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        long now = System.currentTimeMillis();
        // Mettre à jour les recherches en cours avant d'agir.
        ResearchService.tick(d, n, ResearchRegistry.treeFor(n.countryId), now);

        return switch (action) {
            case "calc_insert" -> {
                ItemStack held = sp.getMainHandItem();
                if (!(held.getItem() instanceof ChipItem chip))
                    yield Result.err("Prenez une puce T1, T2 ou T3 en main.");
                if (m.chipTier > 0)
                    yield Result.err("Retirez d'abord la puce en place.");
                // Une puce déjà usée jusqu'au bout est aussitôt marquée brûlée.
                m.chipTier = chip.tier;
                // One durability point is worth one minute of running time; e.g. max damage 120
                // with 20 damage taken gives 100 minutes, or 6,000,000 ms.
                m.chipRemaining = (held.getMaxDamage() - held.getDamageValue()) * 60000L;
                m.burnt = m.chipRemaining <= 0;
                if (m.target.isEmpty() && !n.researchSlots.isEmpty())
                    m.target = n.researchSlots.get(0);   // pré-viser le bonus aussitôt
                // The chip leaves the hand only after every check has passed, so a refusal keeps
                // it.
                held.shrink(1);
                yield Result.ok(Tr.f("Puce T%s installée.", chip.tier));
            }
            case "calc_remove" -> {
                if (m.chipTier == 0) yield Result.err("Aucune puce dans ce Calculateur.");
                // chipStack turns the remaining time back into durability, or into a burnt chip
                // once worn out.
                give(sp, chipStack(m));
                m.chipTier = 0;
                m.chipRemaining = 0;
                m.burnt = false;
                yield Result.ok("Puce retirée.");
            }
            case "calc_target" -> {
                // extra = id de la recherche ("" = mettre en pause).
                if (!extra.isEmpty() && !n.researchSlots.contains(extra))
                    yield Result.err("Cette recherche n'est pas en cours.");
                m.target = extra;
                yield Result.ok(extra.isEmpty() ? "Calculateur en pause."
                        : Tr.f("Le Calculateur accélère : %s",
                                ResearchRegistry.treeFor(n.countryId).nameOf(extra)));
            }
            // Unknown actions succeed with no message, which still refreshes the screen.
            default -> Result.ok("");
        };
    }

    private static Result graveur(ServerPlayer sp, Machine m, String action, String extra) {
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        long now = System.currentTimeMillis();
        return switch (action) {
            case "grav_start" -> {
                // One job at a time: a finished chip must be collected before a new engraving
                // starts.
                if (m.jobTier > 0)
                    yield Result.err(now >= m.jobEnd ? "Récupérez d'abord la puce gravée."
                            : "Une gravure est déjà en cours.");
                int tier;
                try { tier = Integer.parseInt(extra); } catch (NumberFormatException e) { yield Result.err("Recette inconnue."); }
                Recipe r = RECIPES.stream().filter(x -> x.tier == tier).findFirst().orElse(null);
                if (r == null) yield Result.err("Recette inconnue.");
                if (!r.unlock.isEmpty() && !n.unlocks.contains(r.unlock))
                    yield Result.err(Tr.f("Recherche nécessaire : %s.", tier == 2 ? "Électronique I" : "Électronique II"));
                // All ingredients are checked before any are taken, so a refusal consumes nothing.
                for (Ing i : r.ings)
                    if (count(sp.getInventory(), i.item.get()) < i.count)
                        yield Result.err(Tr.f("Il manque : %s.", i.label));
                for (Ing i : r.ings) consume(sp.getInventory(), i.item.get(), i.count);
                m.jobTier = tier;
                m.jobStart = now;
                // Le modificateur « gravure » raccourcit la durée, avec un plancher
                // à 20 % du temps de base.
                double faster = Math.max(0.2, 1.0 - (n == null ? 0 : n.mod("gravure")) / 100.0);
                // ENGRAVE_SPEED multiplies the duration, so values below 1 make engraving faster.
                m.jobEnd = now + (long) (r.minutes * 60000L * Config.get(Config.ENGRAVE_SPEED) * faster);
                yield Result.ok(Tr.f("Gravure lancée : %s.", r.name));
            }
            case "grav_collect" -> {
                if (m.jobTier == 0) yield Result.err("Rien à récupérer.");
                if (now < m.jobEnd) yield Result.err("La gravure n'est pas terminée.");
                // The chip is given before the job is cleared; setting jobTier to 0 frees the
                // machine for a new job.
                give(sp, new ItemStack(ModRegistry.chip(m.jobTier)));
                m.jobTier = 0;
                yield Result.ok("Puce récupérée.");
            }
            case "grav_recycle" -> {
                // Every burnt chip in the inventory is recycled at once; e.g. 3 chips return 6
                // copper ingots and 3 gold nuggets.
                int c = count(sp.getInventory(), ModRegistry.PUCE_GRILLEE.get());
                if (c == 0) yield Result.err("Aucune puce grillée dans votre inventaire.");
                consume(sp.getInventory(), ModRegistry.PUCE_GRILLEE.get(), c);
                give(sp, new ItemStack(Items.COPPER_INGOT, 2 * c));
                give(sp, new ItemStack(Items.GOLD_NUGGET, c));
                yield Result.ok(Tr.f("%s puce(s) recyclée(s) : %s lingots de cuivre et %s pépite(s) d'or.", c, 2 * c, c));
            }
            default -> Result.ok("");
        };
    }

    // ---------- ÉTAT -> ÉCRAN ----------

    public static void send(ServerPlayer sp, Machine m, boolean open, String message, boolean error) {
        // Sans le mod côté client, l'écran ne peut pas s'afficher : message clair.
        if (!sp.connection.hasChannel(MachineViewPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("Cette machine nécessite le mod Pax Imperia"
                    + " Territoires côté client."));
            return;
        }
        MachineBlockEntity.sync(sp.getServer(), m.pos);
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        long now = System.currentTimeMillis();

        ItemStack held = sp.getMainHandItem();
        // Held item code sent to the screen: chip tier 1 to 3, 9 for a burnt chip, 0 for anything
        // else.
        int heldItem = held.getItem() instanceof ChipItem c ? c.tier
                : held.is(ModRegistry.PUCE_GRILLEE.get()) ? 9 : 0;

        List<MachineViewPayload.CalcTarget> targets = new ArrayList<>();
        List<MachineViewPayload.RecipeView> recipes = new ArrayList<>();

        int kind = m.type == Machine.Type.CALCULATEUR ? 1 : 2;
        if (m.type == Machine.Type.CALCULATEUR && n != null) {
            ResearchTree tree = ResearchRegistry.treeFor(n.countryId);
            // Progress is ticked here too, so the percentages shown match the current time even
            // when no action ran.
            ResearchService.tick(d, n, tree, now);
            for (String id : n.researchSlots) {
                ResearchDef t = tree.get(id);
                if (t == null) continue;
                double cost = ResearchService.cost(d, n, t, now).total();
                // Progress as a share of total cost, capped at 100; e.g. 30 out of 120 gives 25.
                int pct = (int) Math.min(100, 100 * n.researchProgress.getOrDefault(id, 0.0) / cost);
                targets.add(new MachineViewPayload.CalcTarget(id, t.name(), pct,
                        ResearchService.bonus(n, id), Fmt.duration(ResearchService.remaining(d, n, t, now))));
            }
        }
        if (m.type == Machine.Type.GRAVEUR && n != null) {
            for (Recipe r : RECIPES) {
                List<MachineViewPayload.Ingredient> ings = new ArrayList<>();
                for (Ing i : r.ings)
                    ings.add(new MachineViewPayload.Ingredient(i.label, count(sp.getInventory(), i.item.get()), i.count));
                boolean unlocked = r.unlock.isEmpty() || n.unlocks.contains(r.unlock);
                String lock = unlocked ? "" : Tr.f("Recherche « %s » nécessaire",
                        r.tier == 2 ? "Électronique I" : "Électronique II");
                // The listed duration is scaled by ENGRAVE_SPEED only; the nation's gravure
                // modifier applied by grav_start is left out.
                long ms = (long) (r.minutes * 60000L * Config.get(Config.ENGRAVE_SPEED));
                recipes.add(new MachineViewPayload.RecipeView(r.tier, r.name, unlocked, lock, Fmt.duration(ms), ings));
            }
        }

        // No nation or a paused target gives a bonus of 0.
        int bonus = n == null || m.target.isEmpty() ? 0 : ResearchService.bonus(n, m.target);
        // The server time goes out with jobStart, jobEnd and chipRemaining in one payload.
        PacketDistributor.sendToPlayer(sp, new MachineViewPayload(kind, m.pos, open, message, error, now,
                heldItem, m.chipTier, m.chipRemaining, m.burnt, m.target, bonus, targets,
                m.jobTier, m.jobStart, m.jobEnd,
                count(sp.getInventory(), ModRegistry.PUCE_GRILLEE.get()), recipes), new CustomPacketPayload[0]);
    }

    static ItemStack chipStack(Machine m) {
        // A worn-out or burnt chip always comes back as a burnt chip item, whatever its tier.
        if (m.burnt || m.chipRemaining <= 0) return new ItemStack(ModRegistry.PUCE_GRILLEE.get());
        ItemStack st = new ItemStack(ModRegistry.chip(m.chipTier));
        // Rounded up, so part of a minute still keeps one durability point; e.g. 90,000 ms left
        // gives 2 points, so damage is max minus 2.
        int left = (int) Math.ceil(m.chipRemaining / 60000.0);
        st.setDamageValue(Math.max(0, st.getMaxDamage() - left));
        return st;
    }

    private static void give(ServerPlayer sp, ItemStack st) {
        // Whatever does not fit in the inventory is dropped at the player.
        if (!sp.getInventory().add(st)) sp.drop(st, false);
    }

    private static int count(Inventory inv, Item item) {
        int c = 0;
        // Adds stack sizes across every slot, so split stacks are counted together.
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(item)) c += inv.getItem(i).getCount();
        return c;
    }

    private static void consume(Inventory inv, Item item, int n) {
        // Takes from slots in order until n is met; if the inventory holds less, it removes what
        // is there, so callers check count first.
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(item)) {
                int t = Math.min(n, st.getCount());
                st.shrink(t);
                n -= t;
            }
        }
    }
}
