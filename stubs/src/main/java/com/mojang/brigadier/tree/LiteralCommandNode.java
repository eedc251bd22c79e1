// Stand-in for Mojang Brigadier (not served): LiteralCommandNode, a node matching one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }


    @Override public String getName() { return literal; }

    /** The literal must be the whole next word: followed by a space or the end of the line. */
    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        String input = reader.getString();
        int start = reader.getCursor(), end = start + literal.length();
        if (input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')) {
            reader.setCursor(end);
            // Records no text range, unlike Brigadier, which passes start to end with the node.
            context.withNode(this);
            return;
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(reader, literal);
    }
}
