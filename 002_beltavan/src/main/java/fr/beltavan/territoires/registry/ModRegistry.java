/*
 * Declares the blocks, items, block entity types, one menu type and one creative tab of the
 * "paxterritoires" namespace through NeoForge deferred registers, built as static fields in
 * textual order when the class loads. Nothing is live until register(modBus) attaches the five
 * registers to the mod bus. That method also hooks the item-handler capability and gives
 * CommerceService its factory for plan items. Block entity types, item factories and the tab
 * contents call get() only inside suppliers or lambdas, so they resolve holders after the registry
 * events, not during class initialisation. The capability handler reads machine inventories from
 * NationData by packed block position.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.door.DoorBlock;
import fr.beltavan.territoires.door.DoorBlockEntity;
import fr.beltavan.territoires.door.DoorPartBlock;
import fr.beltavan.territoires.door.DoorType;
import fr.beltavan.territoires.garage.GaragePadBlock;
import fr.beltavan.territoires.garage.GarageTerminalBlock;
import fr.beltavan.territoires.garage.GarageTerminalBlockEntity;
import fr.beltavan.territoires.light.LampBlock;
import fr.beltavan.territoires.meteo.GlaceMeteo;
import fr.beltavan.territoires.meteo.NeigeMeteo;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Tr;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Static-only holder; any code may read its fields, but get() on a holder is only valid once the
 * matching registry event has run.
 */
public final class ModRegistry {
    /**
     * Each registerBlock call below takes a factory that receives the Properties passed as its
     * third argument, so the block is built lazily during the block registry event.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("paxterritoires");
    /**
     * Block items and plain items share this register; item ids reuse the block ids so each block
     * item maps to its block by name.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("paxterritoires");

    /**
     * Builds a fresh Properties object on every call, so each machine block gets its own copy and
     * a tweak on one cannot leak into another; hardness 3.5 and blast resistance 6.0, and without
     * the right tool the block drops nothing.
     */
    private static BlockBehaviour.Properties machineProps() {
        // Modele non occultant, outil adapte exige pour le drop
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .strength(3.5F, 6.0F).requiresCorrectToolForDrops()
                .sound(SoundType.METAL).noOcclusion();
    }

    /**
     * The three machines below share the MachineBlock class; only the Machine.Type argument tells
     * them apart, so behaviour per machine hangs on that enum.
     */
    public static final DeferredBlock<MachineBlock> CALCULATEUR = BLOCKS.registerBlock(
            "calculateur", p -> new MachineBlock(Machine.Type.CALCULATEUR, p), machineProps());
    public static final DeferredBlock<MachineBlock> GRAVEUR = BLOCKS.registerBlock(
            "graveur", p -> new MachineBlock(Machine.Type.GRAVEUR, p), machineProps());
    public static final DeferredBlock<MachineBlock> ENTREPOT = BLOCKS.registerBlock(
            "entrepot", p -> new MachineBlock(Machine.Type.ENTREPOT, p), machineProps());
    /**
     * Block items are registered in a different order from their blocks; that is fine because
     * items are bound by id, and the creative tab sets its own display order.
     */
    public static final DeferredItem<?> CALCULATEUR_ITEM = ITEMS.registerSimpleBlockItem("calculateur", CALCULATEUR);
    public static final DeferredItem<?> GRAVEUR_ITEM = ITEMS.registerSimpleBlockItem("graveur", GRAVEUR);

    // Entrepot portuaire
    public static final DeferredBlock<MachineBlock> ENTREPOT_PORT = BLOCKS.registerBlock(
            "entrepot_port", p -> new MachineBlock(Machine.Type.PORT, p), machineProps());
    /**
     * The ENTREPOT item follows the ENTREPOT_PORT block, but item order in the register has no
     * effect on how either behaves.
     */
    public static final DeferredItem<?> ENTREPOT_ITEM = ITEMS.registerSimpleBlockItem("entrepot", ENTREPOT);
    /**
     * Unlike its neighbours this uses DepotBlock, yet it still shares the machine properties, the
     * MACHINE_BE type and the capability exposure below.
     */
    public static final DeferredBlock<DepotBlock> ENTREPOT_NATIONAL =
            BLOCKS.registerBlock("entrepot_national", DepotBlock::new, machineProps());
    public static final DeferredItem<?> ENTREPOT_NATIONAL_ITEM =
            ITEMS.registerSimpleBlockItem("entrepot_national", ENTREPOT_NATIONAL);
    public static final DeferredItem<?> ENTREPOT_PORT_ITEM =
            ITEMS.registerSimpleBlockItem("entrepot_port", ENTREPOT_PORT);

    /**
     * Stone-like and occluding (no noOcclusion call), with hardness 4.0 and blast resistance 8.0,
     * tougher than the metal machines' 3.5 and 6.0.
     */
    public static final DeferredBlock<MachineBlock> BANQUE = BLOCKS.registerBlock(
            "banque", p -> new MachineBlock(Machine.Type.BANQUE, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(4.0F, 8.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final DeferredItem<?> BANQUE_ITEM = ITEMS.registerSimpleBlockItem("banque", BANQUE);

    // Neige / glace meteo
    public static final DeferredBlock<NeigeMeteo> NEIGE = BLOCKS.registerBlock(
            "neige", NeigeMeteo::new, BlockBehaviour.Properties.ofFullCopy(Blocks.SNOW));
    /**
     * Both weather blocks copy vanilla snow and ice properties in full; neither gets a block item
     * here, so they appear in neither the item registry nor the tab.
     */
    public static final DeferredBlock<GlaceMeteo> GLACE = BLOCKS.registerBlock(
            "glace", GlaceMeteo::new, BlockBehaviour.Properties.ofFullCopy(Blocks.ICE));

    // Distributeurs (ATM)
    public static final DeferredBlock<DistributeurBlock> DISTRIBUTEUR = BLOCKS.registerBlock(
            "distributeur", DistributeurBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.5F, 8.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion());
    /**
     * The wall and column variants below repeat these exact properties inline rather than sharing
     * a helper, so a change to one must be copied to the others by hand.
     */
    public static final DeferredItem<?> DISTRIBUTEUR_ITEM =
            ITEMS.registerSimpleBlockItem("distributeur", DISTRIBUTEUR);
    /**
     * Same properties as the free-standing distributor, with its own block class.
     */
    public static final DeferredBlock<DistributeurMuralBlock> DISTRIBUTEUR_MURAL = BLOCKS.registerBlock(
            "distributeur_mural", DistributeurMuralBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.5F, 8.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion());
    public static final DeferredItem<?> DISTRIBUTEUR_MURAL_ITEM =
            ITEMS.registerSimpleBlockItem("distributeur_mural", DISTRIBUTEUR_MURAL);
    /**
     * The light function reads HALF from the state, so DistributeurColonneBlock must define that
     * property or getValue throws; upper half glows at 7, lower half at 0, giving one lit block
     * per two-block column.
     */
    public static final DeferredBlock<DistributeurColonneBlock> DISTRIBUTEUR_COLONNE = BLOCKS.registerBlock(
            "distributeur_colonne", DistributeurColonneBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.5F, 8.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion()
                    .lightLevel(s -> s.getValue(DistributeurColonneBlock.HALF) == DoubleBlockHalf.UPPER ? 7 : 0));
    public static final DeferredItem<?> DISTRIBUTEUR_COLONNE_ITEM =
            ITEMS.registerSimpleBlockItem("distributeur_colonne", DISTRIBUTEUR_COLONNE);
    /**
     * Emits a constant light level of 6 whatever its state.
     */
    public static final DeferredBlock<ConcessionBlock> CONCESSION = BLOCKS.registerBlock("concession", ConcessionBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3f, 6f)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().lightLevel(s -> 6));
    public static final DeferredItem<?> CONCESSION_ITEM = ITEMS.registerSimpleBlockItem("concession", CONCESSION);

    // Argent : ecu et billets
    public static final DeferredItem<Item> ECU = ITEMS.registerSimpleItem("ecu", new Item.Properties().stacksTo(64));
    /**
     * Money items are plain Item instances with no custom class; stacksTo(64) equals the vanilla
     * default, so it only makes the limit explicit.
     */
    public static final DeferredItem<Item> BILLET_10 = ITEMS.registerSimpleItem("billet_10", new Item.Properties().stacksTo(64));
    public static final DeferredItem<Item> BILLET_100 = ITEMS.registerSimpleItem("billet_100", new Item.Properties().stacksTo(64));
    public static final DeferredItem<Item> BILLET_1000 = ITEMS.registerSimpleItem("billet_1000", new Item.Properties().stacksTo(64));

    /**
     * Separate register for menu types, attached to the bus in register() alongside the others.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "paxterritoires");
    /**
     * IMenuTypeExtension.create wraps a factory that also receives the extra buffer sent on open,
     * so WalletMenu::new must match that three-argument form; the id matches the wallet item's id,
     * which is allowed because they live in different registries.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<WalletMenu>> WALLET_MENU =
            MENUS.register("porte_monnaie", () -> IMenuTypeExtension.create(WalletMenu::new));

    /**
     * Limited to one per stack.
     */
    public static final DeferredItem<TraiteItem> TRAITE = ITEMS.registerItem("traite",
            TraiteItem::new, new Item.Properties().stacksTo(1));

    public static final DeferredItem<PorteMonnaieItem> PORTE_MONNAIE = ITEMS.registerItem("porte_monnaie",
            PorteMonnaieItem::new, new Item.Properties().stacksTo(1));

    // Conteneur
    public static final DeferredBlock<ConteneurBlock> CONTENEUR = BLOCKS.registerBlock("conteneur",
            ConteneurBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED)
                    .strength(3.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL));
    /**
     * The container has no block entity type in this file, yet it is listed in the capability
     * registration, which looks up its inventory through NationData instead.
     */
    public static final DeferredItem<?> CONTENEUR_ITEM = ITEMS.registerSimpleBlockItem("conteneur", CONTENEUR);

    /**
     * Block entity types register after blocks in NeoForge's registry order, which is what lets
     * the suppliers below call get() on block holders.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "paxterritoires");
    /**
     * One type serves all six machine-style blocks; build(null) passes no data-fixer type. A
     * MachineBlockEntity only counts as valid on blocks listed here, so a new machine block must
     * be added to this list.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> MACHINE_BE =
            BLOCK_ENTITIES.register("machine", () -> BlockEntityType.Builder.of(
                    MachineBlockEntity::new, CALCULATEUR.get(), GRAVEUR.get(), ENTREPOT.get(),
                    ENTREPOT_PORT.get(), BANQUE.get(), ENTREPOT_NATIONAL.get()).build(null));
    /**
     * The type is still registered under the id "distributeur", the same path as the floor
     * distributor block; block entity types are a separate registry, so the ids do not clash.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AtmBlockEntity>> ATM_BE =
            // Les 3 distributeurs partagent le meme BlockEntity
            BLOCK_ENTITIES.register("distributeur", () -> BlockEntityType.Builder.of(
                    AtmBlockEntity::new, DISTRIBUTEUR.get(), DISTRIBUTEUR_MURAL.get(),
                    DISTRIBUTEUR_COLONNE.get()).build(null));

    /**
     * Prevents instantiation; its position among the fields has no effect, since static fields
     * initialise in textual order regardless.
     */
    private ModRegistry() {
    }

    // Drapeaux et etendard (meme BlockEntity)
    public static final DeferredBlock<FlagBlock> DRAPEAU = BLOCKS.registerBlock("drapeau",
            p -> new FlagBlock(p, false), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(1.0F, 3.0F).sound(SoundType.WOOL).noOcclusion());
    /**
     * The free-standing flag uses the FlagBlock constructor with false; the wall flag below passes
     * true.
     */
    public static final DeferredItem<?> DRAPEAU_ITEM = ITEMS.registerSimpleBlockItem("drapeau", DRAPEAU);
    /**
     * Wall flag: weaker (0.8, 1.0), wool map colour and noCollission, so entities walk through it.
     */
    public static final DeferredBlock<FlagBlock> DRAPEAU_MURAL = BLOCKS.registerBlock("drapeau_mural",
            p -> new FlagBlock(p, true), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL).strength(0.8F, 1.0F).sound(SoundType.WOOL)
                    .noOcclusion().noCollission());
    public static final DeferredItem<?> DRAPEAU_MURAL_ITEM = ITEMS.registerSimpleBlockItem("drapeau_mural", DRAPEAU_MURAL);
    /**
     * Built with the int overload FlagBlock(p, 2) rather than the boolean one; it has no simple
     * block item.
     */
    public static final DeferredBlock<FlagBlock> ETENDARD = BLOCKS.registerBlock("etendard",
            p -> new FlagBlock(p, 2), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(0.5F, 1.0F).sound(SoundType.WOOL).noOcclusion());
    /**
     * The standard gets a dedicated StandardItem that wraps the block, stacks to one, and resolves
     * ETENDARD.get() only when the item registry event runs, after blocks exist.
     */
    public static final DeferredItem<StandardItem> ETENDARD_ITEM = ITEMS.registerItem("etendard",
            p -> new StandardItem(ETENDARD.get(), p), new Item.Properties().stacksTo(1));
    /**
     * All three flag blocks share this type, so the standard must stay in the list even though its
     * item differs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlagBlockEntity>> FLAG_BE =
            BLOCK_ENTITIES.register("drapeau", () -> BlockEntityType.Builder.of(
                    FlagBlockEntity::new, DRAPEAU.get(), DRAPEAU_MURAL.get(),
                    ETENDARD.get()).build(null));

    // Garage : plateforme + borne
    public static final DeferredBlock<GaragePadBlock> GARAGE_PAD = BLOCKS.registerBlock(
            "plateforme_garage", GaragePadBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW).strength(2.0F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL));
    /**
     * The pad has no block entity; only the terminal below gets one.
     */
    public static final DeferredItem<?> GARAGE_PAD_ITEM = ITEMS.registerSimpleBlockItem("plateforme_garage", GARAGE_PAD);
    /**
     * The terminal is non-occluding, needs the right tool and emits a fixed light level of 5.
     */
    public static final DeferredBlock<GarageTerminalBlock> GARAGE_TERMINAL = BLOCKS.registerBlock(
            "borne_garage", GarageTerminalBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.5F, 8.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noOcclusion().lightLevel(s -> 5));
    public static final DeferredItem<?> GARAGE_TERMINAL_ITEM = ITEMS.registerSimpleBlockItem("borne_garage", GARAGE_TERMINAL);
    /**
     * Bound to the terminal alone; placing a GarageTerminalBlockEntity on the pad would not be
     * valid.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GarageTerminalBlockEntity>> GARAGE_BE =
            BLOCK_ENTITIES.register("borne_garage", () -> BlockEntityType.Builder.of(
                    GarageTerminalBlockEntity::new, GARAGE_TERMINAL.get()).build(null));

    // Portes & barrieres (DoorType) : blindees, non occultantes, non poussables
    private static BlockBehaviour.Properties doorProps() {
        // Hardness 5.0, blast resistance 12.0; isViewBlocking and isSuffocating return false so an
        // entity or camera inside a door cell is neither choked nor blacked out.
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .strength(5.0F, 12.0F).requiresCorrectToolForDrops().sound(SoundType.METAL)
                .noOcclusion().isViewBlocking((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                // pas deplacables par piston
                .pushReaction(PushReaction.BLOCK);
    }
    /**
     * Every door and barrier uses DoorBlock; the DoorType argument alone selects the variant, and
     * each call to doorProps() yields an independent Properties.
     */
    public static final DeferredBlock<DoorBlock> DOOR_GARAGE = BLOCKS.registerBlock(
            "porte_garage", p -> new DoorBlock(DoorType.GARAGE, p), doorProps());
    public static final DeferredBlock<DoorBlock> DOOR_GARAGE_SWING = BLOCKS.registerBlock(
            "porte_garage_battante", p -> new DoorBlock(DoorType.GARAGE_BATTANTE, p), doorProps());
    public static final DeferredBlock<DoorBlock> DOOR_ATELIER_SWING = BLOCKS.registerBlock(
            "porte_atelier_battante", p -> new DoorBlock(DoorType.ATELIER_BATTANTE, p), doorProps());
    /**
     * Items for the swinging variants are registered before the next block fields; as elsewhere,
     * id binding makes this order harmless.
     */
    public static final DeferredItem<?> DOOR_GARAGE_SWING_ITEM = ITEMS.registerSimpleBlockItem("porte_garage_battante", DOOR_GARAGE_SWING);
    public static final DeferredItem<?> DOOR_ATELIER_SWING_ITEM = ITEMS.registerSimpleBlockItem("porte_atelier_battante", DOOR_ATELIER_SWING);
    public static final DeferredBlock<DoorBlock> DOOR_ATELIER = BLOCKS.registerBlock(
            "porte_atelier", p -> new DoorBlock(DoorType.ATELIER, p), doorProps());
    public static final DeferredBlock<DoorBlock> DOOR_HANGAR = BLOCKS.registerBlock(
            "porte_hangar", p -> new DoorBlock(DoorType.HANGAR, p), doorProps());
    public static final DeferredBlock<DoorBlock> DOOR_GRAND_HANGAR = BLOCKS.registerBlock(
            "grande_porte_hangar", p -> new DoorBlock(DoorType.GRAND_HANGAR, p), doorProps());
    /**
     * Items for the sliding garage, workshop and two hangar doors declared above.
     */
    public static final DeferredItem<?> DOOR_GARAGE_ITEM = ITEMS.registerSimpleBlockItem("porte_garage", DOOR_GARAGE);
    public static final DeferredItem<?> DOOR_ATELIER_ITEM = ITEMS.registerSimpleBlockItem("porte_atelier", DOOR_ATELIER);
    public static final DeferredItem<?> DOOR_HANGAR_ITEM = ITEMS.registerSimpleBlockItem("porte_hangar", DOOR_HANGAR);
    public static final DeferredItem<?> DOOR_GRAND_HANGAR_ITEM = ITEMS.registerSimpleBlockItem("grande_porte_hangar", DOOR_GRAND_HANGAR);
    /**
     * Military gate, lifting barrier, bunker door and anti-ram bollards follow the same
     * block-then-item pattern.
     */
    public static final DeferredBlock<DoorBlock> DOOR_PORTAIL_MIL = BLOCKS.registerBlock(
            "portail_militaire", p -> new DoorBlock(DoorType.PORTAIL_MILITAIRE, p), doorProps());
    public static final DeferredItem<?> DOOR_PORTAIL_MIL_ITEM = ITEMS.registerSimpleBlockItem("portail_militaire", DOOR_PORTAIL_MIL);
    public static final DeferredBlock<DoorBlock> DOOR_BARRIERE = BLOCKS.registerBlock(
            "barriere_levante", p -> new DoorBlock(DoorType.BARRIERE_LEVANTE, p), doorProps());
    public static final DeferredItem<?> DOOR_BARRIERE_ITEM = ITEMS.registerSimpleBlockItem("barriere_levante", DOOR_BARRIERE);
    public static final DeferredBlock<DoorBlock> DOOR_BUNKER = BLOCKS.registerBlock(
            "porte_bunker", p -> new DoorBlock(DoorType.PORTE_BUNKER, p), doorProps());
    public static final DeferredItem<?> DOOR_BUNKER_ITEM = ITEMS.registerSimpleBlockItem("porte_bunker", DOOR_BUNKER);
    public static final DeferredBlock<DoorBlock> DOOR_BORNES = BLOCKS.registerBlock(
            "bornes_antibelier", p -> new DoorBlock(DoorType.BORNES_ANTIBELIER, p), doorProps());
    public static final DeferredItem<?> DOOR_BORNES_ITEM = ITEMS.registerSimpleBlockItem("bornes_antibelier", DOOR_BORNES);
    // Segments internes d'une porte (sans item ni loot)
    public static final DeferredBlock<DoorPartBlock> DOOR_PART =
            BLOCKS.registerBlock("porte_case", DoorPartBlock::new,
                    doorProps().noLootTable());
    /**
     * Lists the ten DoorBlock variants but not DOOR_PART, so part cells never carry a
     * DoorBlockEntity; a new DoorType block needs adding here or its entity is rejected.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DoorBlockEntity>> DOOR_BE =
            BLOCK_ENTITIES.register("porte", () -> BlockEntityType.Builder.of(
                    DoorBlockEntity::new, DOOR_GARAGE.get(), DOOR_ATELIER.get(),
                    DOOR_HANGAR.get(), DOOR_GRAND_HANGAR.get(), DOOR_GARAGE_SWING.get(),
                    DOOR_ATELIER_SWING.get(), DOOR_PORTAIL_MIL.get(), DOOR_BARRIERE.get(),
                    DOOR_BUNKER.get(), DOOR_BORNES.get()).build(null));

    // Puces : trois tiers, duree de vie portee par la durabilite
    public static final DeferredItem<ChipItem> PUCE_T1 = ITEMS.registerItem("puce_t1",
            p -> new ChipItem(1, p), new Item.Properties().durability(ChipItem.lifetimeMinutes(1)));
    /**
     * Durability sets each chip's maximum damage from ChipItem.lifetimeMinutes for its tier, and a
     * durability value also limits the stack to one.
     */
    public static final DeferredItem<ChipItem> PUCE_T2 = ITEMS.registerItem("puce_t2",
            p -> new ChipItem(2, p), new Item.Properties().durability(ChipItem.lifetimeMinutes(2)));
    public static final DeferredItem<ChipItem> PUCE_T3 = ITEMS.registerItem("puce_t3",
            p -> new ChipItem(3, p), new Item.Properties().durability(ChipItem.lifetimeMinutes(3)));
    /**
     * Plain item with no properties set, so it stacks to the default of 64.
     */
    public static final DeferredItem<Item> PUCE_GRILLEE =
            ITEMS.registerSimpleItem("puce_grillee");

    // Ressources
    public static final DeferredItem<Item> SILICIUM =
            ITEMS.registerSimpleItem("silicium");
    /**
     * Refined resources and their raw forms are all plain items with default properties.
     */
    public static final DeferredItem<Item> TERRES_RARES =
            ITEMS.registerSimpleItem("terres_rares");
    // Formes brutes
    public static final DeferredItem<Item> SILICIUM_BRUT =
            ITEMS.registerSimpleItem("silicium_brut");
    public static final DeferredItem<Item> RESIDU_TERRES_RARES =
            ITEMS.registerSimpleItem("residu_terres_rares");

    // Identite : carte + plans
    public static final DeferredItem<IdCardItem> CARTE_IDENTITE = ITEMS.registerItem(
            "carte_identite", IdCardItem::new, new Item.Properties().stacksTo(1));
    /**
     * Stacks to one; register() points CommerceService.plansFactory at PlansItem.create, which
     * builds its stacks.
     */
    public static final DeferredItem<PlansItem> PLANS = ITEMS.registerItem("plans",
            PlansItem::new, new Item.Properties().stacksTo(1));

    // Foreuse a main
    public static final DeferredItem<ForeuseItem> FOREUSE = ITEMS.registerItem("foreuse_main",
            ForeuseItem::new, new Item.Properties());

    // Luminaires : niveau de lumiere et boite en pixels du modele
    public static final DeferredBlock<LampBlock> LAMP_PLAFONNIER_ROND = BLOCKS.registerBlock("plafonnier_rond",
            p -> new LampBlock(p, false, 15, 3.0, 0.0, 3.0, 13.0, 3.0, 13.0),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    /**
     * The six box numbers follow the min corner then max corner pattern; for the round ceiling
     * light that is 10 by 10 pixels, 3 high, at light level 15.
     */
    public static final DeferredItem<?> LAMP_PLAFONNIER_ROND_ITEM = ITEMS.registerSimpleBlockItem("plafonnier_rond", LAMP_PLAFONNIER_ROND);
    /**
     * Box from 0 to 16 on both horizontal axes and 0 to 1.5 high: a full-width panel one and a
     * half pixels thick, light 15.
     */
    public static final DeferredBlock<LampBlock> LAMP_DALLE_LED = BLOCKS.registerBlock("dalle_led",
            p -> new LampBlock(p, false, 15, 0.0, 0.0, 0.0, 16.0, 1.5, 16.0),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    public static final DeferredItem<?> LAMP_DALLE_LED_ITEM = ITEMS.registerSimpleBlockItem("dalle_led", LAMP_DALLE_LED);
    /**
     * Strip light: 14 pixels long (1 to 15), 5 wide (5.5 to 10.5), 2.5 high, light 14.
     */
    public static final DeferredBlock<LampBlock> LAMP_REGLETTE_LED = BLOCKS.registerBlock("reglette_led",
            p -> new LampBlock(p, false, 14, 1.0, 0.0, 5.5, 15.0, 2.5, 10.5),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    public static final DeferredItem<?> LAMP_REGLETTE_LED_ITEM = ITEMS.registerSimpleBlockItem("reglette_led", LAMP_REGLETTE_LED);
    /**
     * Recessed spot: a 5 by 5 pixel square centred at 8, 1.5 high, light 12.
     */
    public static final DeferredBlock<LampBlock> LAMP_SPOT_ENCASTRE = BLOCKS.registerBlock("spot_encastre",
            p -> new LampBlock(p, false, 12, 5.5, 0.0, 5.5, 10.5, 1.5, 10.5),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    public static final DeferredItem<?> LAMP_SPOT_ENCASTRE_ITEM = ITEMS.registerSimpleBlockItem("spot_encastre", LAMP_SPOT_ENCASTRE);
    /**
     * Pendant: 8 by 8 footprint reaching 14 pixels high, light 14.
     */
    public static final DeferredBlock<LampBlock> LAMP_SUSPENSION = BLOCKS.registerBlock("suspension",
            p -> new LampBlock(p, false, 14, 4.0, 0.0, 4.0, 12.0, 14.0, 12.0),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    public static final DeferredItem<?> LAMP_SUSPENSION_ITEM = ITEMS.registerSimpleBlockItem("suspension", LAMP_SUSPENSION);
    /**
     * Wall light: 7 wide, 8 deep and 6 high, light 12; like the other lamps, no correct tool is
     * required for drops.
     */
    public static final DeferredBlock<LampBlock> LAMP_APPLIQUE = BLOCKS.registerBlock("applique",
            p -> new LampBlock(p, false, 12, 4.5, 0.0, 4.0, 11.5, 6.0, 12.0),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    public static final DeferredItem<?> LAMP_APPLIQUE_ITEM = ITEMS.registerSimpleBlockItem("applique", LAMP_APPLIQUE);
    /**
     * Floor lamp: 8 by 8 footprint, full 16-pixel height, and the second constructor argument is
     * true here and for the desk lamp.
     */
    public static final DeferredBlock<LampBlock> LAMP_LAMPADAIRE = BLOCKS.registerBlock("lampadaire",
            p -> new LampBlock(p, true, 14, 4.0, 0.0, 4.0, 12.0, 16.0, 12.0),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    public static final DeferredItem<?> LAMP_LAMPADAIRE_ITEM = ITEMS.registerSimpleBlockItem("lampadaire", LAMP_LAMPADAIRE);
    /**
     * Desk lamp: 7 by 10 footprint, 10 high, light 10, the dimmest of the lamps.
     */
    public static final DeferredBlock<LampBlock> LAMP_LAMPE_BUREAU = BLOCKS.registerBlock("lampe_bureau",
            p -> new LampBlock(p, true, 10, 4.5, 0.0, 3.0, 11.5, 10.0, 13.0),
            BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ)
                    .strength(0.6F).sound(SoundType.LANTERN).noOcclusion());
    public static final DeferredItem<?> LAMP_LAMPE_BUREAU_ITEM = ITEMS.registerSimpleBlockItem("lampe_bureau", LAMP_LAMPE_BUREAU);

    // Survie : trousse a soins + rations
    public static final DeferredItem<MedkitItem> TROUSSE_SOINS =
            ITEMS.registerItem("trousse_soins", MedkitItem::new, new Item.Properties().stacksTo(8));
    /**
     * Nutrition 10 with modifier 0.9 gives saturation 10 x 0.9 x 2 = 18, which the game then caps
     * at the player's food level; stacks to 16.
     */
    public static final DeferredItem<Item> RATION = ITEMS.registerSimpleItem("ration_militaire",
            new Item.Properties().stacksTo(16).food(new FoodProperties.Builder()
                    .nutrition(10).saturationModifier(0.9F).build()));

    /**
     * Register for the single creative tab, attached last in register().
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "paxterritoires");
    /**
     * The icon supplier runs lazily so PUCE_T2 is resolved only when the tab is drawn; TRAITE,
     * CARTE_IDENTITE, PLANS and FOREUSE are registered but not shown here.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("pax", () -> CreativeModeTab.builder()
                    .title(Tr.c("Pax Imperia"))
                    .icon(() -> new ItemStack(PUCE_T2.get()))
                    .displayItems((params, out) -> {
                        // Display order follows these accept calls, not registration order, so
                        // reordering the lines reorders the tab.
                        out.accept(CALCULATEUR_ITEM.get());
                        out.accept(GRAVEUR_ITEM.get());
                        out.accept(ENTREPOT_ITEM.get());
                        out.accept(ENTREPOT_PORT_ITEM.get());
                        out.accept(ENTREPOT_NATIONAL_ITEM.get());
                        out.accept(BANQUE_ITEM.get());
                        out.accept(DISTRIBUTEUR_ITEM.get());
                        out.accept(DISTRIBUTEUR_MURAL_ITEM.get());
                        out.accept(DISTRIBUTEUR_COLONNE_ITEM.get());
                        out.accept(CONCESSION_ITEM.get());
                        out.accept(TROUSSE_SOINS.get());
                        out.accept(RATION.get());
                        out.accept(LAMP_PLAFONNIER_ROND_ITEM.get());
                        out.accept(LAMP_DALLE_LED_ITEM.get());
                        out.accept(LAMP_REGLETTE_LED_ITEM.get());
                        out.accept(LAMP_SPOT_ENCASTRE_ITEM.get());
                        out.accept(LAMP_SUSPENSION_ITEM.get());
                        out.accept(LAMP_APPLIQUE_ITEM.get());
                        out.accept(LAMP_LAMPADAIRE_ITEM.get());
                        out.accept(LAMP_LAMPE_BUREAU_ITEM.get());
                        out.accept(DRAPEAU_ITEM.get());
                        out.accept(DRAPEAU_MURAL_ITEM.get());
                        out.accept(ETENDARD_ITEM.get());
                        out.accept(PORTE_MONNAIE.get());
                        // Banknotes are listed by descending number in their names, with the ecu
                        // after them.
                        out.accept(BILLET_1000.get());
                        out.accept(BILLET_100.get());
                        out.accept(BILLET_10.get());
                        out.accept(ECU.get());
                        out.accept(CONTENEUR_ITEM.get());
                        out.accept(GARAGE_TERMINAL_ITEM.get());
                        out.accept(GARAGE_PAD_ITEM.get());
                        out.accept(DOOR_GARAGE_ITEM.get());
                        out.accept(DOOR_GARAGE_SWING_ITEM.get());
                        out.accept(DOOR_ATELIER_ITEM.get());
                        out.accept(DOOR_ATELIER_SWING_ITEM.get());
                        out.accept(DOOR_HANGAR_ITEM.get());
                        out.accept(DOOR_GRAND_HANGAR_ITEM.get());
                        out.accept(DOOR_PORTAIL_MIL_ITEM.get());
                        out.accept(DOOR_BARRIERE_ITEM.get());
                        out.accept(DOOR_BUNKER_ITEM.get());
                        out.accept(DOOR_BORNES_ITEM.get());
                        out.accept(PUCE_T1.get());
                        out.accept(PUCE_T2.get());
                        out.accept(PUCE_T3.get());
                        out.accept(PUCE_GRILLEE.get());
                        out.accept(SILICIUM_BRUT.get());
                        out.accept(RESIDU_TERRES_RARES.get());
                        out.accept(SILICIUM.get());
                        out.accept(TERRES_RARES.get());
                    }).build());

    /** Puce du tier donne ; tout tier autre que 1 ou 2 donne le tier 3. */
    public static ChipItem chip(int tier) {
        ChipItem item;
        // Any other value, e.g. 0, -1 or 7, falls to default and yields the tier-3 chip; the get()
        // calls mean this must not run before items are registered.
        switch (tier) {
            case 1:
                item = PUCE_T1.get();
                break;
            case 2:
                item = PUCE_T2.get();
                break;
            default:
                item = PUCE_T3.get();
                break;
        }
        return item;
    }

    /**
     * Attaches each deferred register to the mod bus; NeoForge refuses to attach one register
     * twice, so this runs once. It also sets CommerceService.plansFactory, whose lambda reads
     * v[0], v[1] and v[2] and so needs an array of at least three elements.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        TABS.register(modBus);
        // The listener fires on the mod bus during capability registration, after blocks exist, so
        // the get() calls inside it are valid.
        modBus.addListener(ModRegistry::capabilities);
        // Branche la creation d'item Plans dans CommerceService
        CommerceService.plansFactory =
                v -> PlansItem.create(v[0], v[1], v[2]);
    }

    /** Automatisation : exposer les inventaires des machines par leurs faces. */
    private static void capabilities(RegisterCapabilitiesEvent e) {
        // Exposes an item handler on the depot, port depot, container and national depot; side,
        // state and block entity are ignored, so all faces share one inventory.
        e.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // On any non-server level, such as the client, no handler is exposed.
                    if (!(level instanceof ServerLevel sl)) return null;
                    // Machines are stored in per-server NationData keyed by the packed long form
                    // of the block position.
                    var m = NationData.get(sl.getServer()).machineAt(pos.asLong());
                    // A new InvWrapper is built per query around the machine's live inventory, so
                    // moves act on it directly; no record or no inventory yields null.
                    return (m != null && m.inventory != null)
                            ? new InvWrapper(m.inventory) : null;
                }, ENTREPOT.get(), ENTREPOT_PORT.get(), CONTENEUR.get(), ENTREPOT_NATIONAL.get());
    }
}
