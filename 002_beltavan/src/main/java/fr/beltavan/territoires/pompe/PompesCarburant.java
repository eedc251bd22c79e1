/*
 * Adds fuel pumps that store diesel or kerosene and fuel war vehicles through a nozzle item. A
 * player takes the nozzle from a pump. The nozzle records the pump's coordinates, and the pump
 * records the player's UUID as its carrier (porteur). Firing the nozzle at a vehicle adds an entry
 * to PLEINS, keyed by player. Each server tick, continuer runs for each entry: it drains the pump
 * tank and adds energy to the vehicle until the tank is full, empty, out of range, or the nozzle
 * leaves the player's hands. raccrocher returns the nozzle and clears the carrier. Settings come
 * from paxpompes.toml at server start. PLEINS and DERNIER_CLIC are static and are cleared at each
 * server start and stop.
 */
package fr.beltavan.territoires.pompe;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import fr.beltavan.territoires.event.VehiculesGuerre;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.util.Tr;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pompes à carburant. La pompe a une cuve (8 seaux par défaut), elle accepte le
 * diesel ou le kérosène, un seul carburant à la fois, et se remplit au seau ou par
 * un tuyau de fluide.
 *
 * Le plein se fait avec le pistolet décroché de la pompe : il alimente le véhicule
 * visé, celui où l'on est assis ou le plus proche, et s'arrête seul si l'on s'éloigne.
 */
public final class PompesCarburant {
    /**
     * Holder of static members only; never instantiated.
     */
    private PompesCarburant() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxPompes");

    // Réglages lus dans paxpompes.toml (voir charger()).
    static volatile int capacite = 8000, debitStation = 25, debitCampagne = 10, tuyau = 8;
    /**
     * Energy units added to a vehicle per mB drained; with 2000, 1000 mB (one bucket) gives
     * 2,000,000.
     */
    static volatile int feParMb = 2000;
    /**
     * Fluid registry ids in "namespace:path" form, compared with the registry key string in
     * carburantDe. charger replaces these sets whole rather than editing them.
     */
    static volatile Set<String> fluidesDiesel = Set.of("petrochem:diesel");
    static volatile Set<String> fluidesKerosene =
            Set.of("petrochem:kerosene", "petrochem:desulfurized_kerosene");

    /**
     * Assigned inside the RegisterEvent callbacks and null until then.
     */
    public static Block STATION, CAMPAGNE;
    public static Item STATION_OBJET, CAMPAGNE_OBJET, PISTOLET;
    /**
     * One block entity type shared by both pump blocks.
     */
    public static BlockEntityType<PompeBlockEntity> TYPE;

    /**
     * Every id of this class is built in the paxterritoires namespace.
     */
    private static ResourceLocation id(String s) {
        return ResourceLocation.fromNamespaceAndPath("paxterritoires", s);
    }

    // Enregistrement des blocs, objets, capacités et onglets sur le bus du mod.
    @EventBusSubscriber(modid = "paxterritoires", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registre {

        /**
         * The event fires once per registry; each lambda runs only for its own registry. The
         * BlockItems read STATION and CAMPAGNE, so the block callback must have run first.
         */
        @SubscribeEvent
        static void onRegister(RegisterEvent e) {
            e.register(Registries.BLOCK, h -> {
                // Both pumps share strength, metal sound and no occlusion; PushReaction.BLOCK
                // stops pistons from moving them. The station uses its own block subclass.
                STATION = new PompeStationBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.METAL).strength(3.5f, 6f)
                        .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                        .pushReaction(PushReaction.BLOCK));
                CAMPAGNE = new PompeBlock(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_GREEN).strength(3.5f, 6f)
                        .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                        .pushReaction(PushReaction.BLOCK));
                h.register(id("pompe_station"), STATION);
                h.register(id("pompe_campagne"), CAMPAGNE);
            });
            e.register(Registries.ITEM, h -> {
                STATION_OBJET = new BlockItem(STATION, new Item.Properties());
                CAMPAGNE_OBJET = new BlockItem(CAMPAGNE, new Item.Properties());
                PISTOLET = new PistoletItem(new Item.Properties().stacksTo(1));
                h.register(id("pompe_station"), STATION_OBJET);
                h.register(id("pompe_campagne"), CAMPAGNE_OBJET);
                h.register(id("pistolet_carburant"), PISTOLET);
            });
            e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
                // No data fixer type is given to the builder.
                TYPE = BlockEntityType.Builder.of(PompeBlockEntity::new, STATION, CAMPAGNE).build(null);
                h.register(id("pompe_carburant"), TYPE);
            });
        }

        // La cuve n'est exposée que par le dessous, par l'arrière de la pompe et sans
        // côté précisé. Null = pas de capacité pour ce côté.
        @SubscribeEvent
        static void onCaps(RegisterCapabilitiesEvent e) {
            // Example: for a pump whose FACING is north, pipes reach the tank from the bottom face
            // or the south face only.
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, TYPE, (be, cote) ->
                    cote == null || cote == Direction.DOWN
                            || cote == be.getBlockState().getValue(PompeBlock.FACING).getOpposite()
                            ? be.cuve : null);
        }

        @SubscribeEvent
        static void onTabs(BuildCreativeModeTabContentsEvent e) {
            // The mod tab's key is checked for null before comparing, so the pumps are added only
            // to the functional blocks tab in that case.
            if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS
                    || (ModRegistry.TAB.getKey() != null && e.getTabKey() == ModRegistry.TAB.getKey())) {
                e.accept(STATION_OBJET); e.accept(CAMPAGNE_OBJET);
            }
        }
    }

    /**
     * Loads the file and inserts defaults only for absent keys. It rewrites every comment, saves,
     * then reads each value with a lower bound. If a RuntimeException occurs, fields assigned
     * before it keep their new values and the rest keep the previous ones.
     */
    static void charger() {
        Path p = FMLPaths.CONFIGDIR.get().resolve("paxpompes.toml");
        try (CommentedFileConfig c = CommentedFileConfig.builder(p).sync()
                .preserveInsertionOrder().build()) {
            // Loading before the defaults lets values already in the file win over them.
            c.load();
            def(c, "capaciteMb", 8000, " Cuve d'une pompe, en mB (1000 mB = un seau).");
            def(c, "debitStation", 25, " Débit du pistolet de la borne de station-service, en mB par tick (25 = un seau en 2 secondes).");
            def(c, "debitCampagne", 10, " Débit du pistolet de la pompe de campagne, en mB par tick.");
            def(c, "longueurTuyau", 8, " Longueur du tuyau, en blocs : au-delà, le pistolet revient à la pompe.");
            def(c, "energieParMb", 2000, " Énergie donnée au véhicule par mB de carburant (2000 = un seau vaut 2 000 000 FE, comme au seau).");
            def(c, "fluidesDiesel", List.of("petrochem:diesel"), " Fluides comptés comme DIESEL (véhicules terrestres).");
            def(c, "fluidesKerosene", List.of("petrochem:kerosene", "petrochem:desulfurized_kerosene"), " Fluides comptés comme KÉROSÈNE (avions, hélicoptères).");
            // Saving writes any inserted defaults and comments back to disk.
            c.save();
            // Lower bounds: capacity at least 1000 mB, flows and energy at least 1, hose at least
            // 3 blocks. feParMb at 1 or more keeps the divisions in continuer and gachette
            // defined. Example: debitStation = 0 reads as 1.
            capacite = Math.max(1000, ((Number) c.get("capaciteMb")).intValue());
            debitStation = Math.max(1, ((Number) c.get("debitStation")).intValue());
            debitCampagne = Math.max(1, ((Number) c.get("debitCampagne")).intValue());
            tuyau = Math.max(3, ((Number) c.get("longueurTuyau")).intValue());
            feParMb = Math.max(1, ((Number) c.get("energieParMb")).intValue());
            // A value that is not a list gives an empty set, so no fluid counts as that fuel.
            fluidesDiesel = ids(c.get("fluidesDiesel"));
            fluidesKerosene = ids(c.get("fluidesKerosene"));
        } catch (RuntimeException ex) {
            LOG.warn("paxpompes.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /**
     * Sets the value only if the key is missing; the comment is rewritten every time.
     */
    private static void def(CommentedFileConfig c, String k, Object v, String comment) {
        if (!c.contains(k)) c.set(k, v);
        c.setComment(k, comment);
    }

    /**
     * Each list element is turned into a string and trimmed, so " petrochem:diesel" still matches.
     */
    private static Set<String> ids(Object o) {
        Set<String> s = new HashSet<>();
        if (o instanceof List<?> l) for (Object x : l) s.add(String.valueOf(x).trim());
        return s;
    }

    /** "diesel", "kerosene", ou null si le fluide n'est pas un carburant. */
    public static String carburantDe(Fluid f) {
        // Diesel is checked first, so a fluid listed in both sets counts as diesel.
        String id = String.valueOf(BuiltInRegistries.FLUID.getKey(f));
        return fluidesDiesel.contains(id) ? "diesel" : fluidesKerosene.contains(id) ? "kerosene" : null;
    }

    /**
     * Any value other than "kerosene", null included, is shown as diesel.
     */
    private static String nom(String carburant) {
        return "kerosene".equals(carburant) ? "kérosène" : "diesel";
    }

    // -- Le pistolet -------------------------------------------------------------
    // Il mémorise la position de la pompe d'origine (CustomData).

    static BlockPos pompeDe(ItemStack st) {
        // A stack without custom data belongs to no pump.
        CustomData d = st.get(DataComponents.CUSTOM_DATA);
        if (d == null) return null;
        CompoundTag t = d.copyTag();
        // Only PompeX is tested for presence; Y and Z are read alongside it.
        return t.contains("PompeX") ? new BlockPos(t.getInt("PompeX"), t.getInt("PompeY"), t.getInt("PompeZ")) : null;
    }

    /** Pistolet sorti par CETTE pompe, et lui seulement. */
    private static boolean pistoletDe(ItemStack st, BlockPos p) {
        // Matches only a nozzle item whose stored position equals p. A nozzle from another pump,
        // or with no position, never matches.
        return st.is(PISTOLET) && p.equals(pompeDe(st));
    }

    // Le pistolet n'est pas toujours dans un SLOT : pris en inventaire, il est tenu
    // par le curseur (carried). On regarde donc aussi le curseur.
    static boolean tient(ServerPlayer sp, BlockPos p) {
        // The cursor is checked first, then every slot of the player inventory.
        if (pistoletDe(sp.containerMenu.getCarried(), p)) return true;
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++)
            if (pistoletDe(sp.getInventory().getItem(i), p)) return true;
        return false;
    }

    /**
     * Passing true sends the text to the action bar rather than the chat.
     */
    private static void msg(Player p, ChatFormatting f, String fmt, Object... args) {
        p.displayClientMessage(Tr.c(Tr.f(fmt, args)).withStyle(f), true);
    }

    /**
     * Shows the capacity when the tank is empty. Otherwise it shows amount, fuel name and
     * capacity.
     */
    private static String contenu(PompeBlockEntity be) {
        FluidStack fs = be.cuve.getFluid();
        return fs.isEmpty() ? Tr.f("Cuve vide (%s mB au plus).", be.cuve.getCapacity())
                : Tr.f("Cuve : %s mB de %s sur %s.",
                        fs.getAmount(), nom(carburantDe(fs.getFluid())), be.cuve.getCapacity());
    }

    /**
     * Clic sur le corps de la pompe : à main vide, décroche le pistolet et le met dans
     * la main ; sinon affiche l'état de la cuve.
     */
    static void clic(PompeBlockEntity be, Player pl) {
        // Three cases. The nozzle is hanging (PISTOLET true) with no carrier: take it. The clicker
        // is the carrier: show the tank. Anyone else: refusal.
        BlockState s = be.getBlockState();
        if (s.getValue(PompeBlock.PISTOLET) && be.porteur == null) {
            if (!pl.getMainHandItem().isEmpty()) {
                // Main occupée : on lit l'état sans prendre le pistolet.
                pl.displayClientMessage(Tr.c(contenu(be)).withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            // The pump position is stored as three ints so that pompeDe can lead the nozzle back
            // to this pump.
            ItemStack st = new ItemStack(PISTOLET);
            CompoundTag t = new CompoundTag();
            t.putInt("PompeX", be.getBlockPos().getX());
            t.putInt("PompeY", be.getBlockPos().getY());
            t.putInt("PompeZ", be.getBlockPos().getZ());
            st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            // The main hand was checked empty just above, so nothing is overwritten.
            pl.setItemInHand(InteractionHand.MAIN_HAND, st);
            // This carrier UUID is the ownership checked by gachette, continuer, clicObjet and
            // onToss.
            be.porteur = pl.getUUID();
            // Flag 3 notifies neighbours and sends the new state to clients, so the nozzle
            // vanishes from the model.
            be.getLevel().setBlock(be.getBlockPos(), s.setValue(PompeBlock.PISTOLET, false), 3);
            be.synchroniser();
            be.getLevel().playSound(null, be.getBlockPos(), SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.6f, 1.4f);
            msg(pl, ChatFormatting.GREEN, "Pistolet décroché : clic droit sur un véhicule pour faire le plein. %s", contenu(be));
        } else if (pl.getUUID().equals(be.porteur)) {
            pl.displayClientMessage(Tr.c(contenu(be)).withStyle(ChatFormatting.YELLOW), true);
        } else {
            msg(pl, ChatFormatting.RED, "Le pistolet de cette pompe est déjà pris.");
        }
    }

    /**
     * Clic droit sur la pompe AVEC un objet en main : raccroche le pistolet, ou remplit
     * la cuve depuis un contenant de fluide. Renvoie false si l'objet ne sert à rien ici.
     */
    static boolean clicObjet(PompeBlockEntity be, Player pl, InteractionHand h, ItemStack st) {
        // A true result means the click was handled, even when only a message was shown.
        if (st.isEmpty()) return false;
        if (st.is(PISTOLET)) {
            // Hanging up needs both the matching pump and the current carrier. pl is cast to
            // ServerPlayer here.
            if (pistoletDe(st, be.getBlockPos()) && pl.getUUID().equals(be.porteur))
                raccrocher(be, (ServerPlayer) pl, "Pistolet raccroché.");
            else msg(pl, ChatFormatting.RED, "Ce pistolet vient d'une autre pompe.");
            return true;
        }
        // Tests a single-item copy, so a stack of containers is checked for a fluid handler as one
        // item.
        if (FluidUtil.getFluidHandler(st.copyWithCount(1)).isPresent()) {
            // interactWithFluidHandler moves fluid between the held container and the tank. A
            // false result gives the refusal message.
            if (FluidUtil.interactWithFluidHandler(pl, h, be.cuve))
                pl.displayClientMessage(Tr.c(contenu(be)).withStyle(ChatFormatting.YELLOW), true);
            else msg(pl, ChatFormatting.RED, "La pompe prend seulement du diesel ou du kérosène, un seul carburant à la fois.");
            return true;
        }
        return false;
    }

    /**
     * Stops the carrier's refuel and removes every copy of this pump's nozzle from sp, then clears
     * the carrier and re-hangs the nozzle. With sp null, only the pump is reset; a nozzle left
     * elsewhere is later deleted by gachette as an orphan.
     */
    static void raccrocher(PompeBlockEntity be, ServerPlayer sp, String message) {
        BlockPos p = be.getBlockPos();
        // PLEINS is keyed by the carrier, so the entry is removed before porteur is cleared.
        if (be.porteur != null) PLEINS.remove(be.porteur);
        if (sp != null) {
            // Retire le pistolet de cette pompe du curseur et de tout l'inventaire.
            if (pistoletDe(sp.containerMenu.getCarried(), p)) sp.containerMenu.setCarried(ItemStack.EMPTY);
            for (int i = 0; i < sp.getInventory().getContainerSize(); i++)
                if (pistoletDe(sp.getInventory().getItem(i), p))
                    sp.getInventory().setItem(i, ItemStack.EMPTY);
            if (message != null) msg(sp, ChatFormatting.YELLOW, message);
        }
        be.porteur = null;
        BlockState s = be.getBlockState();
        // Skipped if the level is missing, the block is no longer a pump, or the nozzle is already
        // shown hanging; this also stops a repeated sound.
        if (be.getLevel() != null && s.getBlock() instanceof PompeBlock
                && !s.getValue(PompeBlock.PISTOLET)) {
            be.getLevel().setBlock(p, s.setValue(PompeBlock.PISTOLET, true), 3);
            be.getLevel().playSound(null, p, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 1.4f);
        }
        be.synchroniser();
    }

    /** Un plein en cours : pompe source et id de l'entité véhicule. */
    private record Plein(BlockPos pompe, int vehicule) {}
    /**
     * At most one refuel per player, keyed by UUID.
     */
    private static final Map<UUID, Plein> PLEINS = new HashMap<>();
    // Dernier clic par joueur : un même clic passe par deux événements d'interaction,
    // le second est ignoré.
    private static final Map<UUID, Long> DERNIER_CLIC = new HashMap<>();

    /**
     * The max(1, …) avoids division by zero. Example: 500,000 of 2,000,000 gives "25 %".
     */
    private static String pct(VehicleEntity v) {
        return Math.round(100.0 * v.getEnergy() / Math.max(1, v.getMaxEnergy())) + " %";
    }

    /**
     * Distance du joueur à la boîte du véhicule (0 si le joueur est dedans), mesurée
     * à hauteur des yeux.
     */
    private static double distance(Player p, VehicleEntity v) {
        // Each axis gap is clamped at 0 inside the box. Example: player x = 10, box 12..15 gives
        // dx = 2; inside the box, all gaps are 0.
        AABB bb = v.getBoundingBox();
        double dx = Math.max(0, Math.max(bb.minX - p.getX(), p.getX() - bb.maxX));
        double dy = Math.max(0, Math.max(bb.minY - p.getEyeY(), p.getEyeY() - bb.maxY));
        double dz = Math.max(0, Math.max(bb.minZ - p.getZ(), p.getZ() - bb.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static void gachette(ServerPlayer sp, ItemStack st, VehicleEntity cible) {
        // The timestamp is stored before the test, so every ignored event also refreshes it.
        // Example: events at ticks 100 and 102 act once; one at 104 acts again.
        long now = sp.level().getGameTime();
        Long d = DERNIER_CLIC.put(sp.getUUID(), now);
        if (d != null && now - d >= 0 && now - d < 4) return;  // même clic
        BlockPos pos = pompeDe(st);
        // Pump unloaded or gone, or the player is no longer its carrier: the stack is emptied,
        // deleting the nozzle.
        if (pos == null || !sp.level().isLoaded(pos)
                || !(sp.level().getBlockEntity(pos) instanceof PompeBlockEntity be)
                || !sp.getUUID().equals(be.porteur)) { st.setCount(0); return; }  // pistolet orphelin
        // A second trigger while refuelling stops it instead of starting another.
        if (PLEINS.remove(sp.getUUID()) != null) {
            msg(sp, ChatFormatting.YELLOW, "Plein arrêté.");
            return;
        }
        // Le véhicule ciblé si le clic droit est tombé dessus, sinon celui à bord,
        // sinon le plus proche à moins de 4 blocs.
        VehicleEntity v = cible;
        if (v == null && sp.getVehicle() instanceof VehicleEntity ve) v = ve;
        if (v == null) {
            // Starting at 4.0 keeps only vehicles nearer than 4 blocks. The search box around the
            // player is inflated by 5 so it covers that range.
            double best = 4.0;
            for (VehicleEntity x : sp.level().getEntitiesOfClass(VehicleEntity.class, sp.getBoundingBox().inflate(5))) {
                double di = distance(sp, x);
                if (di < best) { best = di; v = x; }
            }
        }
        if (v == null) {
            msg(sp, ChatFormatting.YELLOW, "Approchez le pistolet d'un véhicule (moins de 4 blocs) pour faire le plein.");
            return;
        }
        // Un véhicule sans réservoir thermique ne se ravitaille pas ici.
        String besoin = VehiculesGuerre.carburantDe(v);
        // Vehicles with no fuel type, or with no energy capacity, are refused.
        if (besoin == null || v.getMaxEnergy() <= 0) {
            msg(sp, ChatFormatting.RED, "Ce véhicule est sur batterie : il se recharge à l'électricité, pas à la pompe.");
            return;
        }
        FluidStack fs = be.cuve.getFluid();
        if (fs.isEmpty()) { msg(sp, ChatFormatting.RED, "La cuve de la pompe est vide."); return; }
        String dispo = carburantDe(fs.getFluid());
        // dispo is null when the tank fluid is in neither list, which also counts as a mismatch.
        if (!besoin.equals(dispo)) {
            msg(sp, ChatFormatting.RED, "Mauvais carburant : la pompe contient du %s, ce véhicule prend du %s.",
                    nom(dispo), nom(besoin));
            return;
        }
        // Less than one mB of room counts as full. Example: max 2,000,000, energy 1,999,000,
        // feParMb 2000 leaves 1000 < 2000.
        if (v.getMaxEnergy() - v.getEnergy() < feParMb) {
            msg(sp, ChatFormatting.GREEN, "Le réservoir est déjà plein.");
            return;
        }
        // Only the entity id is stored; continuer looks the vehicle up again each tick.
        PLEINS.put(sp.getUUID(), new Plein(pos, v.getId()));
        sp.level().playSound(null, sp.blockPosition(), net.minecraft.sounds.SoundEvents.BUCKET_EMPTY,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.2f);
    }

    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Evenements {

        @SubscribeEvent
        static void onAboutToStart(ServerAboutToStartEvent e) {
            // Settings are reloaded and pending refuels dropped at each server start, so no entry
            // carries over from another world.
            charger();
            PLEINS.clear();
            DERNIER_CLIC.clear();
        }

        @SubscribeEvent
        static void onStopped(ServerStoppedEvent e) { PLEINS.clear(); DERNIER_CLIC.clear(); }

        // -- Gâchette --------------------------------------------------------------
        // Clic droit avec le pistolet sur un véhicule : lance ou arrête le plein.
        // L'interaction normale avec le véhicule est annulée.

        @SubscribeEvent
        static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
            // One click raises this event and EntityInteract below; DERNIER_CLIC in gachette keeps
            // the second from undoing the first. Cancelling on both sides stops the vehicle's
            // normal interaction.
            if (e.getTarget() instanceof VehicleEntity v && e.getItemStack().is(PISTOLET)) {
                if (e.getEntity() instanceof ServerPlayer sp)
                    gachette(sp, e.getItemStack(), v);
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
        }

        @SubscribeEvent
        static void onInteract(PlayerInteractEvent.EntityInteract e) {
            if (e.getTarget() instanceof VehicleEntity v && e.getItemStack().is(PISTOLET)) {
                if (e.getEntity() instanceof ServerPlayer sp)
                    gachette(sp, e.getItemStack(), v);
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
        }

        /**
         * Lâcher le pistolet (Q) ne le jette jamais : il est raccroché à sa pompe si
         * le joueur en est le porteur.
         */
        @SubscribeEvent
        static void onToss(ItemTossEvent e) {
            // The toss is cancelled for every nozzle, whether or not it can be hung back up.
            ItemStack st = e.getEntity().getItem();
            if (!st.is(PISTOLET)) return;
            e.setCanceled(true);
            BlockPos p = pompeDe(st);
            if (p != null && e.getPlayer() instanceof ServerPlayer sp
                    && sp.level().isLoaded(p)
                    && sp.level().getBlockEntity(p) instanceof PompeBlockEntity be
                    && sp.getUUID().equals(be.porteur))
                raccrocher(be, sp, "Pistolet raccroché.");
        }

        // -- Plein ------------------------------------------------------------------

        @SubscribeEvent
        static void onTick(ServerTickEvent.Post e) {
            // Skips the iteration when no refuel is running.
            if (PLEINS.isEmpty()) return;
            MinecraftServer srv = e.getServer();
            Iterator<Map.Entry<UUID, Plein>> it = PLEINS.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                // A player who is offline, or for whom continuer returns false, is removed through
                // the iterator, which allows removal while looping.
                ServerPlayer sp = srv.getPlayerList().getPlayer(en.getKey());
                if (sp == null || !continuer(sp, en.getValue())) it.remove();
            }
        }
    }

    /** Renvoie false si le plein s'arrête. */
    private static boolean continuer(ServerPlayer sp, Plein pl) {
        // Checks run in order: pump and carrier, nozzle in hand, vehicle nearby, tank contents,
        // fuel match. Any failure ends the refuel.
        ServerLevel l = sp.serverLevel();
        if (!l.isLoaded(pl.pompe) || !(l.getBlockEntity(pl.pompe) instanceof PompeBlockEntity be)
                || !sp.getUUID().equals(be.porteur)) return false;
        // Le pistolet doit être en main.
        if (!pistoletDe(sp.getMainHandItem(), pl.pompe) && !pistoletDe(sp.getOffhandItem(), pl.pompe)) {
            msg(sp, ChatFormatting.YELLOW, "Plein arrêté.");
            return false;
        }
        // The 5-block limit exceeds the 4-block start radius, so a small step back does not end
        // the refuel.
        if (!(l.getEntity(pl.vehicule) instanceof VehicleEntity v) || !v.isAlive()
                || distance(sp, v) > 5.0) {
            msg(sp, ChatFormatting.YELLOW, "Plein arrêté : le véhicule est trop loin.");
            return false;
        }
        String besoin = VehiculesGuerre.carburantDe(v);  // re-vérifié à chaque tick
        FluidStack fs = be.cuve.getFluid();
        if (fs.isEmpty()) {
            msg(sp, ChatFormatting.RED, "Cuve vide : réservoir à %s.", pct(v));
            return false;
        }
        if (besoin == null || !besoin.equals(carburantDe(fs.getFluid())))
            return false;  // carburant de la cuve plus compatible avec le véhicule

        // Volume du tick limité par la place restante, le débit de la pompe et la cuve.
        int place = (v.getMaxEnergy() - v.getEnergy()) / feParMb;
        // The rate comes from the pump block itself; the campaign rate is the fallback for any
        // other block.
        int debit = be.getBlockState().getBlock() instanceof PompeBlock pb ? pb.debit() : debitCampagne;
        int mb = Math.min(place, Math.min(debit, fs.getAmount()));
        if (mb > 0) {
            // Energy is based on the amount actually drained, which may be less than requested.
            FluidStack pris = be.cuve.drain(mb, IFluidHandler.FluidAction.EXECUTE);
            VehiculesGuerre.verser(v, pris.getAmount() * feParMb);
        }
        // Ends once less than one mB of room remains, the same threshold as the check in gachette.
        if ((v.getMaxEnergy() - v.getEnergy()) / feParMb <= 0) {
            l.playSound(null, sp.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS, 0.6f, 1.6f);
            msg(sp, ChatFormatting.GREEN, "Plein fait : réservoir à %s.", pct(v));
            return false;
        }
        // The progress message is sent only every fourth tick.
        if (l.getGameTime() % 4 == 0)
            msg(sp, ChatFormatting.AQUA, "Plein en cours : %s (cuve %s mB). Clic droit pour arrêter.", pct(v), be.cuve.getFluidAmount());
        return true;
    }
}
