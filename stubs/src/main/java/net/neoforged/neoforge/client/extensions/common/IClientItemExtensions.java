// Stand-in for NeoForge (not served): client hooks of an item (its arm pose, its own renderer).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) { return null; }

    /**
     * Null in this stub; NeoForge gives the game's own renderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
