// Stand-in for Minecraft (not served): a level that can be read and changed.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

public interface LevelAccessor extends LevelReader, EntityGetter {

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    boolean removeBlock(BlockPos pos, boolean moving);

    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft);

    void scheduleTick(BlockPos pos, Block block, int delay);

    RandomSource getRandom();

    MinecraftServer getServer();

    LevelData getLevelData();

    long getGameTime();

    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }
}
