// Stand-in for PaxNaval (not served): the dry dock of this other BeltaVan mod, where a chosen ship is built, then launched.
package fr.beltavan.paxnaval.drydock;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DryDockBlockEntity extends BlockEntity {
    public static final int IDLE = 0, BUILDING = 1;

    private int state = IDLE;
    private String selected = "";
    private int progress;

    public DryDockBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) { super(type, pos, blockState); }

    public int getState() { return state; }
    public String getSelected() { return selected; }
    public int getProgress() { return progress; }
    public void select(String shipId) { selected = shipId == null ? "" : shipId; setChanged(); }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        state = tag.getInt("State");
        selected = tag.getString("Selected");
        progress = tag.getInt("Progress");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("State", state);
        tag.putString("Selected", selected);
        tag.putInt("Progress", progress);
    }

    /** The ship recipe selected, or null. */
    public ShipRecipe recipe() {
        ResourceLocation id = ResourceLocation.tryParse(selected);
        if (level == null || id == null) return null;
        return level.getRecipeManager().byKey(id).map(RecipeHolder::value).orElse(null) instanceof ShipRecipe r ? r : null;
    }

    /** Starts building the selected ship (one of {@code ships}, the ships the dock can build). */
    public void startBuild(ServerPlayer player, ServerLevel level, List<?> ships) {
        if (state != IDLE || selected.isEmpty()) return;
        if (ships.stream().noneMatch(s -> s instanceof RecipeHolder<?> h && h.id().toString().equals(selected))) return;
        state = BUILDING;
        progress = 0;
        setChanged();
    }

    public void cancel() {
        state = IDLE;
        progress = 0;
        setChanged();
    }

    /** The dock is broken: the build stops (cancelled). */
    public void dropAll() { cancel(); }

    /** A tick on the server: the build goes on; done, the ship is launched. */
    public static void serverTick(Level level, BlockPos pos, BlockState blockState, DryDockBlockEntity dock) {
        if (dock.state != BUILDING) return;
        ShipRecipe r = dock.recipe();
        if (r != null && ++dock.progress >= r.ticks) dock.finishLaunch();
    }

    /** The ship is done and floats out. */
    public void finishLaunch() {
        ShipRecipe r = recipe();
        Entity ship = r == null ? null : EntityType.byString(r.ship).map(t -> (Entity) t.create(level)).orElse(null);
        if (ship != null) {
            ship.moveTo(worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, 0, 0);
            level.addFreshEntity(ship);
        }
        state = IDLE;
        selected = "";
        progress = 0;
        setChanged();
    }
}
