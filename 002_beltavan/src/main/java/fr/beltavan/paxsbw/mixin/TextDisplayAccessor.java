/*
 * Mixin accessor for text display entities: casting one to this interface lets outside code change
 * its displayed text and its line width.
 */
package fr.beltavan.paxsbw.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes TextDisplay.setText / setLineWidth. */
@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
    @Invoker("setText")
    void paxsbw$setText(Component text);

    @Invoker("setLineWidth")
    void paxsbw$setLineWidth(int width);
}
