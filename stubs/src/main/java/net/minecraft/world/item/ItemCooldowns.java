// Stand-in for Minecraft (not served): the items a player must wait to use again, in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tick;

    public void addCooldown(Item item, int ticks) { ends.put(item, tick + ticks); }
    public void tick() { tick++; ends.values().removeIf(e -> e <= tick); }
}
