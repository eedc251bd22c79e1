// Stand-in for Create (not served): why a contraption refuses to assemble, shown to the player.
package com.simibubi.create.content.contraptions;

import net.minecraft.network.chat.Component;

public class AssemblyException extends Exception {
    public final Component component;

    public AssemblyException(Component component) {
        super(component.getString());
        this.component = component;
    }
}
