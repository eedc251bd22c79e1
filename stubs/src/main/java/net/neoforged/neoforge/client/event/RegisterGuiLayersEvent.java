// Stand-in for NeoForge (not served): posted on the mod bus so mods add their HUD layers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        Minecraft.getInstance().gui.add(other, +1, id, layer);
    }



}
