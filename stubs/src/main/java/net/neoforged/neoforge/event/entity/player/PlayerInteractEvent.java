// Stand-in for NeoForge (not served): posted when a player uses a hand on a block, an item or an entity.
// Cancelling skips the game's handling; setCancellationResult tells the game what to answer then.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.TriState;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    /**
     * In this stub no clicked face is taken, while NeoForge's event also carries the side and
     * returns it from getFace.
     */
    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return getEntity().getItemInHand(hand); }
    public BlockPos getPos() { return pos; }
    public Level getLevel() { return getEntity().level(); }
    public InteractionResult getCancellationResult() { return cancellationResult; }
    public void setCancellationResult(InteractionResult result) { cancellationResult = result; }

    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        /**
         * In this stub the local hit position on the target is not taken, unlike NeoForge's
         * EntityInteractSpecific.
         */
        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.blockPosition());
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.blockPosition());
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    /** On cancel, neither the block nor the item is used; setUseBlock/setUseItem choose one. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final BlockHitResult hitVec;
        private TriState useBlock = TriState.DEFAULT, useItem = TriState.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos);
            this.hitVec = hitVec;
        }

        /**
         * In this stub hitVec and useItem have no getters, while NeoForge has getHitVec and
         * getUseItem.
         */
        public TriState getUseBlock() { return useBlock; }
        public void setUseBlock(TriState t) { useBlock = t; }
        public void setUseItem(TriState t) { useItem = t; }
    }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand) { super(player, hand, player.blockPosition()); }
    }
}
