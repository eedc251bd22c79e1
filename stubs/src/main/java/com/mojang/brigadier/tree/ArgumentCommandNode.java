// Stand-in for Mojang Brigadier (not served): ArgumentCommandNode, a node reading a named value with an ArgumentType.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               CommandNode<S> redirect, SuggestionProvider<S> customSuggestions) {
        super(command, requirement, redirect);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override public String getName() { return name; }
    public ArgumentType<T> getType() { return type; }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        T result = type.parse(reader, context.getSource());
        // Stores the bare parsed value with no start and end positions, where Brigadier wraps it
        // in a ParsedArgument that holds its range.
        context.withArgument(name, result);
        context.withNode(this);
    }

    /** The node's own provider if it has one, else the type's suggestions. */
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        return customSuggestions == null ? type.listSuggestions(context, builder)
                : customSuggestions.getSuggestions(context, builder);
    }
}
