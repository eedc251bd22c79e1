// Stand-in for TaCZ (not served): the gun item; which gun it is (GunId) is in the stack's custom data. A shot posts
// GunShootEvent, whose cancelling stops it.
package com.tacz.guns.item;

import com.tacz.guns.api.event.common.GunShootEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;

public class ModernKineticGunItem extends Item {
    public ModernKineticGunItem(Properties properties) { super(properties); }

    public static String getGunId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getString("GunId");
    }

    /** The shooter fires the gun: whether the shot goes. */
    public boolean shoot(LivingEntity shooter, ItemStack gun) {
        return !NeoForge.EVENT_BUS.post(new GunShootEvent(shooter, gun)).isCanceled();
    }
}
