// Stand-in for Superb Warfare (not served): what SBW registers: the assembling table, its menu and screen, the
// vehicle container and the crowbar, three vehicles (the MK-42 a turret, the Mi-28 a helicopter) and the Mi-28's rockets,
// the FuMO 25 radar, the creative charging station, the BLU-43 mine (entity and item), the reader of its vehicle recipes
// (data/<ns>/recipe/*.json of type superbwarfare:vehicle_assembling) and of its vehicles' data (data/<ns>/sbw/vehicles/*.json).
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.block.ContainerBlock;
import com.atsuishio.superbwarfare.block.CreativeChargingStationBlock;
import com.atsuishio.superbwarfare.block.FuMO25Block;
import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.block.entity.ContainerBlockEntity;
import com.atsuishio.superbwarfare.block.entity.CreativeChargingStationBlockEntity;
import com.atsuishio.superbwarfare.block.entity.FuMO25BlockEntity;
import com.atsuishio.superbwarfare.client.screens.VehicleAssemblingScreen;
import com.atsuishio.superbwarfare.data.DataLoader;
import com.atsuishio.superbwarfare.entity.projectile.Blu43Entity;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;
import com.atsuishio.superbwarfare.item.Blu43Item;
import com.atsuishio.superbwarfare.item.ContainerBlockItem;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingRecipe;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.atsuishio.superbwarfare.world.saveddata.ProjectileChunkSavedData;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

public final class SbwContent {
    public static final VehicleAssemblingTableBlock VEHICLE_ASSEMBLING_TABLE = Registry.register(BuiltInRegistries.BLOCK,
            "superbwarfare:vehicle_assembling_table", new VehicleAssemblingTableBlock(BlockBehaviour.Properties.of().strength(2f).noOcclusion()));
    public static final MenuType<VehicleAssemblingMenu> VEHICLE_ASSEMBLING_MENU = Registry.register(BuiltInRegistries.MENU,
            "superbwarfare:vehicle_assembling_menu", new MenuType<>((id, inv) -> new VehicleAssemblingMenu(id, inv, ContainerLevelAccess.NULL, false)));
    public static final ContainerBlock CONTAINER = Registry.register(BuiltInRegistries.BLOCK,
            "superbwarfare:container", new ContainerBlock(BlockBehaviour.Properties.of().strength(3f).noOcclusion()));
    public static final Item CONTAINER_ITEM = Registry.register(BuiltInRegistries.ITEM,
            "superbwarfare:container", new ContainerBlockItem(CONTAINER, new Item.Properties().stacksTo(1)));
    public static final BlockEntityType<ContainerBlockEntity> CONTAINER_BLOCK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "superbwarfare:container", BlockEntityType.Builder.of(ContainerBlockEntity::new, CONTAINER).build(null));
    public static final Item CROWBAR = Registry.register(BuiltInRegistries.ITEM, "superbwarfare:crowbar", new Item(new Item.Properties().stacksTo(1)));
    public static final EntityType<Shell> MORTAR_SHELL = shell("mortar_shell", 5f);
    public static final EntityType<Shell> CANNON_SHELL = shell("cannon_shell", 3f);
    public static final EntityType<Vehicle> BRADLEY = vehicle("bradley", Vehicle::new, 3f, 2f);
    public static final EntityType<Turret> MK_42 = vehicle("mk_42", Turret::new, 2f, 2f);
    public static final EntityType<Vehicle> MI_28 = vehicle("mi_28", Vehicle::new, 3f, 3f);
    public static final Item SMALL_ROCKET = Registry.register(BuiltInRegistries.ITEM, "superbwarfare:small_rocket", new Item(new Item.Properties().stacksTo(16)));
    public static final FuMO25Block FUMO_25 = Registry.register(BuiltInRegistries.BLOCK, "superbwarfare:fumo_25",
            new FuMO25Block(BlockBehaviour.Properties.of().strength(3f).noOcclusion()));
    public static final BlockEntityType<FuMO25BlockEntity> FUMO_25_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "superbwarfare:fumo_25", BlockEntityType.Builder.of((pos, state) -> new FuMO25BlockEntity(SbwContent.FUMO_25_ENTITY, pos, state), FUMO_25).build(null));
    public static final CreativeChargingStationBlock CREATIVE_CHARGING_STATION = Registry.register(BuiltInRegistries.BLOCK,
            "superbwarfare:creative_charging_station", new CreativeChargingStationBlock(BlockBehaviour.Properties.of().strength(3f)));
    public static final BlockEntityType<CreativeChargingStationBlockEntity> CREATIVE_CHARGING_STATION_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "superbwarfare:creative_charging_station", BlockEntityType.Builder.of(CreativeChargingStationBlockEntity::new, CREATIVE_CHARGING_STATION).build(null));
    public static final EntityType<Blu43Entity> BLU_43 = Registry.register(BuiltInRegistries.ENTITY_TYPE, "superbwarfare:blu_43",
            EntityType.Builder.<Blu43Entity>of(Blu43Entity::new, MobCategory.MISC).sized(0.5f, 0.2f).build("blu_43"));
    public static final Item BLU_43_ITEM = Registry.register(BuiltInRegistries.ITEM, "superbwarfare:blu_43", new Blu43Item(new Item.Properties()));

    static {
        MenuScreens.SCREENS.put(VEHICLE_ASSEMBLING_MENU, (MenuScreens.ScreenConstructor<VehicleAssemblingMenu, VehicleAssemblingScreen>) VehicleAssemblingScreen::new);
        RecipeManager.READERS.put(VehicleAssemblingRecipe.TYPE_ID, VehicleAssemblingRecipe::fromJson);
        NeoForge.EVENT_BUS.addListener(AddReloadListenerEvent.class, e -> e.addListener(new DataLoader.Loader("sbw/vehicles")));
    }

    /** The energy of its radar reaches the blocks beside it (the creative charging station's). */
    public static void registerCapabilities(RegisterCapabilitiesEvent e) {
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, FUMO_25_ENTITY, (be, side) -> be.energy);
    }

    private static <T extends VehicleEntity> EntityType<T> vehicle(String name, EntityType.EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "superbwarfare:" + name,
                EntityType.Builder.of(factory, MobCategory.MISC).sized(width, height).build(name));
    }

    private static EntityType<Shell> shell(String name, float radius) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "superbwarfare:" + name,
                EntityType.Builder.<Shell>of((type, level) -> new Shell(type, level, radius), MobCategory.MISC).sized(0.5f, 0.5f).build(name));
    }

    /** A vehicle of SBW's, with nothing of its own. */
    public static class Vehicle extends VehicleEntity {
        public Vehicle(EntityType<?> type, Level level) { super(type, level); }
    }

    /** A turret of SBW's, with nothing of its own. */
    public static class Turret extends AutoAimableEntity {
        public Turret(EntityType<?> type, Level level) { super(type, level); }
    }

    /** A shell of SBW's (superbwarfare:mortar_shell, superbwarfare:cannon_shell): while it flies, the chunk it is in and
     *  the one it flies into are kept loaded (ProjectileChunkSavedData); what it hits, it explodes there (CustomExplosion)
     *  and is gone. */
    public static class Shell extends ThrowableProjectile {
        private final float radius;

        public Shell(EntityType<? extends Shell> type, Level level, float radius) {
            super(type, level);
            this.radius = radius;
        }

        @Override
        public void tick() {
            if (level() instanceof ServerLevel l) {
                ProjectileChunkSavedData.Companion.queueForceLoad(l, chunkPosition());
                ProjectileChunkSavedData.Companion.queueForceLoad(l, new ChunkPos(BlockPos.containing(position().add(getDeltaMovement()))));
            }
            super.tick();
        }

        @Override
        protected void onHit(HitResult hit) {
            CustomExplosion ex = new CustomExplosion(level(), this, getX(), getY(), getZ(), radius);
            ex.explode();
            ex.finalizeExplosion(false);
            discard();
        }
    }

    private SbwContent() {}
}
