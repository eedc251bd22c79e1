// Stand-in for NeoForge (not served): the base of the events about an item entity.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class ItemEvent extends EntityEvent {
    private final ItemEntity itemEntity;

    protected ItemEvent(ItemEntity itemEntity) {
        super(itemEntity);
        this.itemEntity = itemEntity;
    }

    @Override public ItemEntity getEntity() { return itemEntity; }
}
