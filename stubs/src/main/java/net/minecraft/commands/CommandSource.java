// Stand-in for Minecraft (not served): where the output of a command goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {

    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component c) {}
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

}
