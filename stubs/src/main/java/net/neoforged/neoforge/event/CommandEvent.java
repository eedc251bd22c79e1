// Stand-in for NeoForge (not served): posted on the game bus before a command runs; cancelling skips it.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.ParseResults;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class CommandEvent extends Event implements ICancellableEvent {
    private final ParseResults<CommandSourceStack> parse;

    public CommandEvent(ParseResults<CommandSourceStack> parse) { this.parse = parse; }

    public ParseResults<CommandSourceStack> getParseResults() { return parse; }
}
