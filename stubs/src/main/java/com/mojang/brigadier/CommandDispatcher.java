// Stand-in for Mojang Brigadier (not served): CommandDispatcher, holds the command tree, parses typed lines and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    /** Adds the command under the root; a command of the same name is merged into the one already there. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the deepest matched node and returns its result, or throws why the line does not run. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        var errors = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw errors.dispatcherUnknownCommand().createWithContext(reader);
            throw errors.dispatcherUnknownArgument().createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) throw errors.dispatcherUnknownCommand().createWithContext(reader);
        // Runs only this one command, unlike Brigadier, which also follows redirects, modifiers
        // and forks.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    /**
     * Tries each usable child of {@code node} at the cursor, literals first, then arguments. The first try that
     * reads the whole line down to a command wins; otherwise the best try is kept (whole line read, then no
     * error), so a failing branch gives way to a sibling that works.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        S source = context.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        int bestScore = -1;
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        // Arguments are still tried after a literal matches, unlike Brigadier, which then tries
        // only that literal.
        children.sort(Comparator.comparingInt(c -> c instanceof LiteralCommandNode ? 0 : 1));
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> ctx = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, ctx);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) errors.put(child, e);
                continue;
            }
            ctx.withCommand(child.getCommand());
            ParseResults<S> found;
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                found = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, reader, ctx);
            } else {
                found = new ParseResults<>(ctx, reader, Map.of());
            }
            int score = score(found);
            // Stops at the first branch that reaches a command, unlike Brigadier, which parses
            // every branch and picks one.
            if (score == 3) return found;
            if (score > bestScore) {
                best = found;
                bestScore = score;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    private static int score(ParseResults<?> r) {
        if (!r.getExceptions().isEmpty()) return 0;
        if (r.getReader().canRead()) return 1;
        return r.getContext().getCommand() != null ? 3 : 2;
    }
}
