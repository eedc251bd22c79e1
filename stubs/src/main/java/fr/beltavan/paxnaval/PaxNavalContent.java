// Stand-in for PaxNaval (not served): what it registers: the dry dock (block, block entity, menu and screen), two ships,
// and the reader of its ship recipes (data/<ns>/recipe/*.json of type paxnaval:dry_dock).
package fr.beltavan.paxnaval;

import fr.beltavan.paxnaval.drydock.DryDockBlock;
import fr.beltavan.paxnaval.drydock.DryDockBlockEntity;
import fr.beltavan.paxnaval.drydock.DryDockMenu;
import fr.beltavan.paxnaval.drydock.DryDockScreen;
import fr.beltavan.paxnaval.drydock.ShipRecipe;
import fr.beltavan.paxnaval.entity.ShipEntity;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class PaxNavalContent {
    public static final DryDockBlock DRY_DOCK = Registry.register(BuiltInRegistries.BLOCK, "paxnaval:dry_dock",
            new DryDockBlock(BlockBehaviour.Properties.of().strength(3f)));
    public static final BlockEntityType<DryDockBlockEntity> DRY_DOCK_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "paxnaval:dry_dock", BlockEntityType.Builder.of((pos, state) -> new DryDockBlockEntity(PaxNavalContent.DRY_DOCK_ENTITY, pos, state), DRY_DOCK).build(null));
    public static final MenuType<DryDockMenu> DRY_DOCK_MENU = Registry.register(BuiltInRegistries.MENU, "paxnaval:dry_dock",
            new MenuType<>((id, inv) -> new DryDockMenu(id, inv, null)));
    public static final EntityType<ShipEntity> PATROL_BOAT = Registry.register(BuiltInRegistries.ENTITY_TYPE, "paxnaval:patrol_boat",
            EntityType.Builder.of(ShipEntity::new, MobCategory.MISC).sized(4f, 3f).build("patrol_boat"));
    public static final EntityType<ShipEntity> CARGO_SHIP = Registry.register(BuiltInRegistries.ENTITY_TYPE, "paxnaval:cargo_ship",
            EntityType.Builder.of(ShipEntity::new, MobCategory.MISC).sized(6f, 4f).build("cargo_ship"));

    static {
        MenuScreens.SCREENS.put(DRY_DOCK_MENU, (MenuScreens.ScreenConstructor<DryDockMenu, DryDockScreen>) DryDockScreen::new);
        RecipeManager.READERS.put(ShipRecipe.TYPE_ID, ShipRecipe::fromJson);
    }

    private PaxNavalContent() {}
}
