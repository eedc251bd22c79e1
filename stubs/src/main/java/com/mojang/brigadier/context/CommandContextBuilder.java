// Stand-in for Mojang Brigadier (not served): CommandContextBuilder, what the dispatcher gathers while it parses a line.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source) { this.source = source; }

    public S getSource() { return source; }
    public Map<String, Object> getArguments() { return Collections.unmodifiableMap(arguments); }
    /** The nodes matched so far, in order (empty when nothing matched). */
    public List<CommandNode<S>> getNodes() { return Collections.unmodifiableList(nodes); }
    public Command<S> getCommand() { return command; }

    /**
     * Keeps the bare value, where Brigadier's builder takes a ParsedArgument that also holds its
     * text range.
     */
    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    /**
     * Brigadier also records the text range each node matched.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node) {
        nodes.add(node);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), List.copyOf(nodes), command);
    }
}
