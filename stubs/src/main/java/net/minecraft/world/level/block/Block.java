// Stand-in for Minecraft (not served): a kind of block, with its states.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.function.Function;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {

    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_NONE = 4, UPDATE_ALL = 3,
            UPDATE_ALL_IMMEDIATE = 11;

    private static final java.util.List<BlockState> STATE_IDS = new java.util.ArrayList<>();
    private static final java.util.Map<BlockState, Integer> IDS_OF_STATES = new java.util.HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(b);
        stateDefinition = b.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
        synchronized (STATE_IDS) {
            for (BlockState s : stateDefinition.getPossibleStates()) { IDS_OF_STATES.put(s, STATE_IDS.size()); STATE_IDS.add(s); }
        }
    }

    /** The number of a state among all the states of all blocks made so far (0 for an unknown one). */
    public static int getId(BlockState s) { synchronized (STATE_IDS) { return s == null ? 0 : IDS_OF_STATES.getOrDefault(s, 0); } }

    /** Plain drops: the block's own item, unless it has no loot table or no item. */
    public static java.util.List<ItemStack> getDrops(BlockState s, net.minecraft.server.level.ServerLevel level, BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntity be, net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        // Tool, enchantments and breaker are ignored and the result is one stack of the set loot
        // item or the block's own item, whereas Minecraft rolls the block's loot table, which can
        // need the right tool and give several items or none.
        Item i = s.getBlock().loot != null ? s.getBlock().loot : s.getBlock().asItem();
        return s.isAir() || s.getBlock().properties.noLootTable || i == net.minecraft.world.item.Items.AIR ? java.util.List.of() : java.util.List.of(new ItemStack(i));
    }

    public static void dropResources(BlockState s, Level level, BlockPos pos) { dropResources(s, level, pos, level.getBlockEntity(pos), null, ItemStack.EMPTY); }

    public static void dropResources(BlockState s, Level level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity be,
            net.minecraft.world.entity.Entity breaker, ItemStack tool) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // As NeoForge does: the drops become item entities, the BlockDropsEvent may change them, then they join the level.
        java.util.List<net.minecraft.world.entity.item.ItemEntity> items = new java.util.ArrayList<>();
        // Each item appears at the exact centre of the block, unlike Minecraft, which offsets it
        // randomly within the block and sets a pick-up delay.
        for (ItemStack st : getDrops(s, sl, pos, be, breaker, tool))
            items.add(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, st));
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockDropsEvent(sl, pos, s, items, breaker)).isCanceled()) return;
        for (net.minecraft.world.entity.item.ItemEntity ie : items) if (!ie.getItem().isEmpty()) level.addFreshEntity(ie);
    }

    /** The item the block drops when it is not itself (an ore's raw material), as its loot table says. */
    private Item loot;
    public Block dropping(Item i) { loot = i; return this; }

    /** Drops the stack as an item entity at the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Here there is no doTileDrops check, random offset or pick-up delay, unlike Minecraft's
        // popResource.
        if (level.isClientSide() || stack.isEmpty()) return;
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { }
    protected final void registerDefaultState(BlockState s) { defaultBlockState = s; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) { }
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(asItem()); }

    /** The block's entry in the block registry (a fresh holder until it is registered). */
    public net.minecraft.core.Holder.Reference<Block> builtInRegistryHolder() {
        var r = net.minecraft.core.registries.BuiltInRegistries.BLOCK;
        return r.getResourceKey(this).flatMap(r::getHolder).orElseGet(() -> r.createIntrusiveHolder(this));
    }

    public float getExplosionResistance() { return explosionResistance; }

    @Override public Item asItem() { return item == null ? net.minecraft.world.item.Items.AIR : item; }
    /** Set by the block item made for this block. */
    public void setItem(Item i) { item = i; }

    public String getDescriptionId() { return "block." + String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this)).replace(':', '.'); }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override public String toString() { return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
