/*
 * Declares the blocks, items, block-entity types, menu type and creative tab of the
 * "paxterritoires" namespace as deferred holders, and connects them to the mod event bus. Static
 * initializers only create the holders, in textual order. The real objects are built later, when
 * NeoForge fires each registry event, so suppliers that call .get() on another holder run only
 * once that holder is bound. register(IEventBus) hands the five deferred registers to the bus,
 * subscribes the item-handler capability hook and installs the plans factory read by the commerce
 * service. The capability hook resolves storage blocks to machine inventories kept in NationData,
 * keyed by block position.
 */
package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.door.DoorBlock;
import fr.beltavan.territoires.door.DoorBlockEntity;
import fr.beltavan.territoires.door.DoorPartBlock;
import fr.beltavan.territoires.door.DoorType;
import fr.beltavan.territoires.garage.GaragePadBlock;
import fr.beltavan.territoires.garage.GarageTerminalBlock;
import fr.beltavan.territoires.garage.GarageTerminalBlockEntity;
import fr.beltavan.territoires.nation.Machine;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Centralise les registres. */
public final class ModRegistry {
    /**
     * No instances: every member is static and is reached through the class.
     */
    private ModRegistry() {}

    /**
     * All three registers use the same namespace, so every id below becomes
     * "paxterritoires:<name>"; the same id may appear in two different registries without
     * clashing.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("paxterritoires");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("paxterritoires");
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "paxterritoires");

    /**
     * Returns a fresh Properties on each call, so no two blocks share one mutable builder.
     * Hardness is 3.5 and blast resistance 6; drops need the correct tool, and noOcclusion keeps
     * neighbouring faces rendered around non-cube models.
     */
    private static BlockBehaviour.Properties machineProps() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5f, 6f)
                .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion();
    }

    /**
     * The three machines differ only by the Machine.Type given to MachineBlock; registerBlock
     * passes the Properties from machineProps() into the lambda.
     */
    public static final DeferredBlock<MachineBlock> CALCULATEUR = BLOCKS.registerBlock("calculateur",
            p -> new MachineBlock(Machine.Type.CALCULATEUR, p), machineProps());
    public static final DeferredBlock<MachineBlock> GRAVEUR = BLOCKS.registerBlock("graveur",
            p -> new MachineBlock(Machine.Type.GRAVEUR, p), machineProps());
    public static final DeferredBlock<MachineBlock> ENTREPOT = BLOCKS.registerBlock("entrepot",
            p -> new MachineBlock(Machine.Type.ENTREPOT, p), machineProps());

    /**
     * registerSimpleBlockItem creates a plain BlockItem under the same id as its block and
     * resolves the block holder only when items are registered.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<?> CALCULATEUR_ITEM = ITEMS.registerSimpleBlockItem("calculateur", CALCULATEUR);
    public static final net.neoforged.neoforge.registries.DeferredItem<?> GRAVEUR_ITEM = ITEMS.registerSimpleBlockItem("graveur", GRAVEUR);
    /**
     * A MachineBlock with type PORT under id "entrepot_port"; its item is declared further down
     * with ENTREPOT_PORT_ITEM.
     */
    public static final DeferredBlock<MachineBlock> ENTREPOT_PORT = BLOCKS.registerBlock("entrepot_port",
            p -> new MachineBlock(Machine.Type.PORT, p), machineProps());
    public static final net.neoforged.neoforge.registries.DeferredItem<?> ENTREPOT_ITEM = ITEMS.registerSimpleBlockItem("entrepot", ENTREPOT);

    /**
     * DepotBlock::new fits the factory directly because its constructor takes only the Properties.
     */
    public static final DeferredBlock<DepotBlock> ENTREPOT_NATIONAL = BLOCKS.registerBlock("entrepot_national",
            DepotBlock::new, machineProps());
    public static final net.neoforged.neoforge.registries.DeferredItem<?> ENTREPOT_NATIONAL_ITEM = ITEMS.registerSimpleBlockItem("entrepot_national", ENTREPOT_NATIONAL);
    public static final net.neoforged.neoforge.registries.DeferredItem<?> ENTREPOT_PORT_ITEM = ITEMS.registerSimpleBlockItem("entrepot_port", ENTREPOT_PORT);

    /**
     * Stone colour and sound, hardness 4, resistance 8, and no noOcclusion, so unlike the metal
     * machines it occludes as a full block.
     */
    public static final DeferredBlock<MachineBlock> BANQUE = BLOCKS.registerBlock("banque",
            p -> new MachineBlock(Machine.Type.BANQUE, p),
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.STONE).strength(4f, 8f)
                    .requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.STONE));
    public static final net.neoforged.neoforge.registries.DeferredItem<?> BANQUE_ITEM = ITEMS.registerSimpleBlockItem("banque", BANQUE);

    /**
     * The three ATM variants share hardness 3.5 and resistance 8; they differ only in block class.
     */
    public static final DeferredBlock<DistributeurBlock> DISTRIBUTEUR = BLOCKS.registerBlock("distributeur",
            DistributeurBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL).strength(3.5f, 8f)
                    .requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.METAL).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredItem<?> DISTRIBUTEUR_ITEM = ITEMS.registerSimpleBlockItem("distributeur", DISTRIBUTEUR);

    public static final DeferredBlock<DistributeurMuralBlock> DISTRIBUTEUR_MURAL = BLOCKS.registerBlock("distributeur_mural",
            DistributeurMuralBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL).strength(3.5f, 8f)
                    .requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.METAL).noOcclusion());
    public static final net.neoforged.neoforge.registries.DeferredItem<?> DISTRIBUTEUR_MURAL_ITEM = ITEMS.registerSimpleBlockItem("distributeur_mural", DISTRIBUTEUR_MURAL);

    /**
     * Light comes from the state: the UPPER half gives 7 and the lower half 0. Every state of this
     * block must carry HALF, otherwise getValue throws while lighting is computed.
     */
    public static final DeferredBlock<DistributeurColonneBlock> DISTRIBUTEUR_COLONNE = BLOCKS.registerBlock("distributeur_colonne",
            DistributeurColonneBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL).strength(3.5f, 8f)
                    .requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.METAL).noOcclusion()
                    .lightLevel(s -> s.getValue(DistributeurColonneBlock.HALF)
                            == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER ? 7 : 0));
    public static final net.neoforged.neoforge.registries.DeferredItem<?> DISTRIBUTEUR_COLONNE_ITEM = ITEMS.registerSimpleBlockItem("distributeur_colonne", DISTRIBUTEUR_COLONNE);

    /**
     * Emits a constant light level of 6 in every state; hardness 3, resistance 6.
     */
    public static final DeferredBlock<ConcessionBlock> CONCESSION = BLOCKS.registerBlock("concession", ConcessionBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL).strength(3f, 6f)
                    .requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.METAL)
                    .noOcclusion().lightLevel(s -> 6));
    public static final net.neoforged.neoforge.registries.DeferredItem<?> CONCESSION_ITEM = ITEMS.registerSimpleBlockItem("concession", CONCESSION);

    /**
     * The coin is set to stack to 64, like the three banknote items below.
     */
    public static final DeferredItem<Item> ECU = ITEMS.registerSimpleItem("ecu",
            new Item.Properties().stacksTo(64));

    // ─── économie / porte-monnaie ─────────────────────────────────────
    public static final DeferredItem<Item> BILLET_10 = ITEMS.registerSimpleItem("billet_10", new Item.Properties().stacksTo(64));
    public static final DeferredItem<Item> BILLET_100 = ITEMS.registerSimpleItem("billet_100", new Item.Properties().stacksTo(64));
    public static final DeferredItem<Item> BILLET_1000 = ITEMS.registerSimpleItem("billet_1000", new Item.Properties().stacksTo(64));

    /**
     * MENUS has to come before WALLET_MENU, since Java rejects reading a static field by simple
     * name in an earlier initializer.
     */
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS = DeferredRegister.create(net.minecraft.core.registries.Registries.MENU, "paxterritoires");

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side factory also receives the
     * extra data buffer the server sends when opening; the id matches the wallet item's, but the
     * two live in separate registries.
     */
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<WalletMenu>> WALLET_MENU =
            MENUS.register("porte_monnaie", () -> IMenuTypeExtension.create(WalletMenu::new));

    /**
     * TRAITE and PORTE_MONNAIE each stack to 1, so every stack holds a single item.
     */
    public static final DeferredItem<TraiteItem> TRAITE = ITEMS.registerItem("traite", TraiteItem::new,
            new Item.Properties().stacksTo(1));

    public static final DeferredItem<PorteMonnaieItem> PORTE_MONNAIE = ITEMS.registerItem("porte_monnaie", PorteMonnaieItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * Red metal block, hardness 3.5, resistance 6, occluding; it is one of the blocks given an
     * item handler in capabilities().
     */
    public static final DeferredBlock<ConteneurBlock> CONTENEUR = BLOCKS.registerBlock("conteneur", ConteneurBlock::new,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.COLOR_RED).strength(3.5f, 6f)
                    .requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.METAL));
    public static final net.neoforged.neoforge.registries.DeferredItem<?> CONTENEUR_ITEM = ITEMS.registerSimpleBlockItem("conteneur", CONTENEUR);

    /**
     * Declared before the first block-entity holder for the same forward-reference reason as
     * MENUS.
     */
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "paxterritoires");

    /**
     * The .get() calls sit inside the supplier, so they run only when block-entity types are
     * registered, after blocks are bound. One type serves six blocks, BANQUE and ENTREPOT_NATIONAL
     * included; build(null) registers it without a data-fixer type.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<MachineBlockEntity>> MACHINE_BE =
            BLOCK_ENTITIES.register("machine", () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(MachineBlockEntity::new, CALCULATEUR.get(), GRAVEUR.get(), ENTREPOT.get(), ENTREPOT_PORT.get(), BANQUE.get(), ENTREPOT_NATIONAL.get())
                    .build(null));

    /**
     * A single block-entity type shared by the standing, wall and column ATMs.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<AtmBlockEntity>> ATM_BE =
            BLOCK_ENTITIES.register("distributeur", () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(AtmBlockEntity::new, DISTRIBUTEUR.get(), DISTRIBUTEUR_MURAL.get(), DISTRIBUTEUR_COLONNE.get())
                    .build(null));

    // ─── pavillons ────────────────────────────────────────────────────
    public static final DeferredBlock<FlagBlock> DRAPEAU = BLOCKS.registerBlock("drapeau", p -> new FlagBlock(p, false),
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL).strength(1f, 3f)
                    .sound(net.minecraft.world.level.block.SoundType.WOOL).noOcclusion());
    /**
     * The standing flag: metal colour, hardness 1, resistance 3, wool sound, no tool needed to
     * drop.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<?> DRAPEAU_ITEM = ITEMS.registerSimpleBlockItem("drapeau", DRAPEAU);
    /**
     * The wall flag adds noCollission, so entities pass through it; hardness 0.8, resistance 1.
     */
    public static final DeferredBlock<FlagBlock> DRAPEAU_MURAL = BLOCKS.registerBlock("drapeau_mural", p -> new FlagBlock(p, true),
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.WOOL).strength(0.8f, 1f)
                    .sound(net.minecraft.world.level.block.SoundType.WOOL).noOcclusion()
                    .noCollission());
    public static final net.neoforged.neoforge.registries.DeferredItem<?> DRAPEAU_MURAL_ITEM = ITEMS.registerSimpleBlockItem("drapeau_mural", DRAPEAU_MURAL);
    /**
     * Gets no simple block item; its item is the StandardItem registered next.
     */
    public static final DeferredBlock<FlagBlock> ETENDARD = BLOCKS.registerBlock("etendard", p -> new FlagBlock(p, 2),
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL).strength(0.5f, 1f)
                    .sound(net.minecraft.world.level.block.SoundType.WOOL).noOcclusion());
    /**
     * ETENDARD.get() runs inside the item factory, at item registration, when the block holder is
     * already bound; the item stacks to 1.
     */
    public static final DeferredItem<StandardItem> ETENDARD_ITEM = ITEMS.registerItem("etendard",
            p -> new StandardItem(ETENDARD.get(), p), new Item.Properties().stacksTo(1));

    /**
     * One flag block-entity type covers all three FlagBlock variants.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<FlagBlockEntity>> FLAG_BE =
            BLOCK_ENTITIES.register("drapeau", () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(FlagBlockEntity::new, DRAPEAU.get(), DRAPEAU_MURAL.get(), ETENDARD.get())
                    .build(null));

    // ─── garages / portes coulissantes ─────────────────────────────────
    public static final DeferredBlock<GaragePadBlock> GARAGE_PAD = BLOCKS.registerBlock("plateforme_garage", GaragePadBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(2f, 6f)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL));
    /**
     * The pad itself has yellow map colour, hardness 2, resistance 6, and no block-entity type in
     * this class.
     */
    public static final DeferredItem<?> GARAGE_PAD_ITEM = ITEMS.registerSimpleBlockItem("plateforme_garage", GARAGE_PAD);

    /**
     * The terminal emits light 5 in every state, with hardness 3.5 and resistance 8.
     */
    public static final DeferredBlock<GarageTerminalBlock> GARAGE_TERMINAL = BLOCKS.registerBlock("borne_garage", GarageTerminalBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5f, 8f)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().lightLevel(s -> 5));
    public static final DeferredItem<?> GARAGE_TERMINAL_ITEM = ITEMS.registerSimpleBlockItem("borne_garage", GARAGE_TERMINAL);

    // ─── Portes : base unique, comportement par type ───
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties doorProps() {
        // A fresh Properties each call matters: DOOR_PART chains noLootTable() onto its own copy,
        // and a shared builder would strip loot from every door. The cells never block view or
        // suffocate, and PushReaction.BLOCK stops pistons from moving them.
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5f, 12f)
                .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                .isViewBlocking((s, l, p) -> false).isSuffocating((s, l, p) -> false)
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK);
    }

    /**
     * Every door uses DoorBlock; the DoorType passed in selects its behaviour, and doorProps()
     * supplies identical physical properties.
     */
    public static final DeferredBlock<DoorBlock> DOOR_GARAGE = BLOCKS.registerBlock("porte_garage",
            p -> new DoorBlock(DoorType.GARAGE, p), doorProps());

    // Portes battantes.
    public static final DeferredBlock<DoorBlock> DOOR_GARAGE_SWING = BLOCKS.registerBlock("porte_garage_battante",
            p -> new DoorBlock(DoorType.GARAGE_BATTANTE, p), doorProps());
    /**
     * The swinging workshop door, registered with the same props as the garage variant.
     */
    public static final DeferredBlock<DoorBlock> DOOR_ATELIER_SWING = BLOCKS.registerBlock("porte_atelier_battante",
            p -> new DoorBlock(DoorType.ATELIER_BATTANTE, p), doorProps());
    /**
     * Items for the two swinging doors, placed as plain BlockItems.
     */
    public static final DeferredItem<?> DOOR_GARAGE_SWING_ITEM = ITEMS.registerSimpleBlockItem("porte_garage_battante", DOOR_GARAGE_SWING);
    public static final DeferredItem<?> DOOR_ATELIER_SWING_ITEM = ITEMS.registerSimpleBlockItem("porte_atelier_battante", DOOR_ATELIER_SWING);
    public static final DeferredBlock<DoorBlock> DOOR_ATELIER = BLOCKS.registerBlock("porte_atelier",
            p -> new DoorBlock(DoorType.ATELIER, p), doorProps());
    public static final DeferredBlock<DoorBlock> DOOR_HANGAR = BLOCKS.registerBlock("porte_hangar",
            p -> new DoorBlock(DoorType.HANGAR, p), doorProps());
    public static final DeferredBlock<DoorBlock> DOOR_GRAND_HANGAR = BLOCKS.registerBlock("grande_porte_hangar",
            p -> new DoorBlock(DoorType.GRAND_HANGAR, p), doorProps());

    /**
     * Items for the four remaining doors; DOOR_PART deliberately gets none.
     */
    public static final DeferredItem<?> DOOR_GARAGE_ITEM = ITEMS.registerSimpleBlockItem("porte_garage", DOOR_GARAGE);
    public static final DeferredItem<?> DOOR_ATELIER_ITEM = ITEMS.registerSimpleBlockItem("porte_atelier", DOOR_ATELIER);
    public static final DeferredItem<?> DOOR_HANGAR_ITEM = ITEMS.registerSimpleBlockItem("porte_hangar", DOOR_HANGAR);
    public static final DeferredItem<?> DOOR_GRAND_HANGAR_ITEM = ITEMS.registerSimpleBlockItem("grande_porte_hangar", DOOR_GRAND_HANGAR);
    /** Case de porte multi-blocs (jamais d'item). */
    public static final DeferredBlock<DoorPartBlock> DOOR_PART = BLOCKS.registerBlock("porte_case",
            DoorPartBlock::new, doorProps().noLootTable());

    /**
     * The only block bound to the garage terminal block-entity type is GARAGE_TERMINAL.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<GarageTerminalBlockEntity>> GARAGE_BE =
            BLOCK_ENTITIES.register("borne_garage", () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(GarageTerminalBlockEntity::new, GARAGE_TERMINAL.get()).build(null));

    /**
     * Six door blocks share this type; DOOR_PART is not listed, so part cells never hold a
     * DoorBlockEntity.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<DoorBlockEntity>> DOOR_BE =
            BLOCK_ENTITIES.register("porte", () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(DoorBlockEntity::new, DOOR_GARAGE.get(), DOOR_ATELIER.get(), DOOR_HANGAR.get(), DOOR_GRAND_HANGAR.get(), DOOR_GARAGE_SWING.get(), DOOR_ATELIER_SWING.get())
                    .build(null));

    // ─── composants fabriqués (durée de vie par tier) ──────────────────
    public static final DeferredItem<ChipItem> PUCE_T1 = ITEMS.registerItem("puce_t1", p -> new ChipItem(1, p),
            new Item.Properties().durability(ChipItem.lifetimeMinutes(1)));
    /**
     * Each tier takes its durability from ChipItem.lifetimeMinutes(tier), and an item with
     * durability stacks to 1.
     */
    public static final DeferredItem<ChipItem> PUCE_T2 = ITEMS.registerItem("puce_t2", p -> new ChipItem(2, p),
            new Item.Properties().durability(ChipItem.lifetimeMinutes(2)));
    public static final DeferredItem<ChipItem> PUCE_T3 = ITEMS.registerItem("puce_t3", p -> new ChipItem(3, p),
            new Item.Properties().durability(ChipItem.lifetimeMinutes(3)));
    /**
     * Maps a tier to its chip: 1 gives PUCE_T1, 2 gives PUCE_T2, and any other value, such as 0,
     * -1 or 5, falls to PUCE_T3. Only valid after item registration, since get() on an unbound
     * holder throws.
     */
    public static ChipItem chip(int tier) {
        return switch (tier) { case 1 -> PUCE_T1.get(); case 2 -> PUCE_T2.get(); default -> PUCE_T3.get(); };
    }

    /**
     * The burnt chip is a plain item with default properties.
     */
    public static final DeferredItem<Item> PUCE_GRILLEE = ITEMS.registerSimpleItem("puce_grillee");

    // ─── raffinage industriel ──────────────────────────────────────────
    public static final DeferredItem<Item> SILICIUM = ITEMS.registerSimpleItem("silicium");
    /**
     * Refining inputs and outputs are plain items with no behaviour of their own here.
     */
    public static final DeferredItem<Item> TERRES_RARES = ITEMS.registerSimpleItem("terres_rares");
    public static final DeferredItem<Item> SILICIUM_BRUT = ITEMS.registerSimpleItem("silicium_brut");
    public static final DeferredItem<Item> RESIDU_TERRES_RARES = ITEMS.registerSimpleItem("residu_terres_rares");

    // ─── plans de fabrication gravés ───────────────────────────────────
    public static final DeferredItem<PlansItem> PLANS = ITEMS.registerItem("plans", PlansItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * The title is a literal component, so it is not translated; the tab icon is a fresh stack of
     * the tier-2 chip.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("pax", () -> CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.literal("Pax Imperia"))
                    .icon(() -> new net.minecraft.world.item.ItemStack(PUCE_T2.get()))
                    .displayItems((params, out) -> {
                        // Items appear in the tab in the order accepted here, and an item shows
                        // only if it is accepted in this lambda.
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
                        out.accept(DRAPEAU_ITEM.get());
                        out.accept(DRAPEAU_MURAL_ITEM.get());
                        out.accept(ETENDARD_ITEM.get());
                        out.accept(PORTE_MONNAIE.get());
                        // Banknotes are listed in descending value, followed by the coin.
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
                        // Chips in tier order, then the burnt chip, then refining items raw first.
                        out.accept(PUCE_T1.get());
                        out.accept(PUCE_T2.get());
                        out.accept(PUCE_T3.get());
                        out.accept(PUCE_GRILLEE.get());
                        out.accept(SILICIUM_BRUT.get());
                        out.accept(RESIDU_TERRES_RARES.get());
                        out.accept(SILICIUM.get());
                        out.accept(TERRES_RARES.get());
                    })
                    .build());

    /**
     * Must be called once during mod construction, before registry events fire, or the deferred
     * registers never receive their objects.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        TABS.register(modBus);
        // Subscribes capabilities() to RegisterCapabilitiesEvent on the mod bus.
        modBus.addListener(ModRegistry::capabilities);
        // Fabrique de plans utilisée par le service de commerce.
        fr.beltavan.territoires.commerce.CommerceService.plansFactory =
                v -> PlansItem.create(v[0], v[1], v[2]);
    }

    /** Expose l'inventaire des machines de stockage sous forme d'IItemHandler, sur toutes les faces. */
    private static void capabilities(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent e) {
        // The provider is queried per request and ignores the side, so every face returns the same
        // handler; a new InvWrapper is made on each lookup around the machine's container.
        e.registerBlock(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    // Machine data exists only on the server; NationData is looked up from the
                    // server and indexed by the packed position from pos.asLong().
                    if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                        fr.beltavan.territoires.nation.Machine m =
                                fr.beltavan.territoires.nation.NationData.get(sl.getServer()).machineAt(pos.asLong());
                        // Returns null when no machine is recorded at that position or it has no
                        // inventory, which reports the capability as absent.
                        return (m == null || m.inventory == null) ? null
                                : new net.neoforged.neoforge.items.wrapper.InvWrapper(m.inventory);
                    }
                    // On a client level there is no NationData to read, so no handler is exposed.
                    return null;
                }, ENTREPOT.get(), ENTREPOT_PORT.get(), CONTENEUR.get(), ENTREPOT_NATIONAL.get());
    }
}
