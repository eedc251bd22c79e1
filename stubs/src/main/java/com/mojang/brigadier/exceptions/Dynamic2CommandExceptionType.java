// Stand-in for Mojang Brigadier (not served): Dynamic2CommandExceptionType, a command error whose message takes two values.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class Dynamic2CommandExceptionType implements CommandExceptionType {
    @FunctionalInterface
    public interface Function {
        Message apply(Object a, Object b);
    }

    private final Function function;

    public Dynamic2CommandExceptionType(Function function) { this.function = function; }

    public CommandSyntaxException create(Object a, Object b) {
        return new CommandSyntaxException(this, function.apply(a, b));
    }

    /**
     * Takes a StringReader, where Brigadier's version accepts any ImmutableStringReader.
     */
    public CommandSyntaxException createWithContext(StringReader reader, Object a, Object b) {
        return new CommandSyntaxException(this, function.apply(a, b), reader.getString(), reader.getCursor());
    }
}
