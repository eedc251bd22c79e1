// Stand-in for Mojang Brigadier (not served): CommandSyntaxException, a command error with its place in the typed line.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    /** How many typed characters before the error the message shows. */
    public static final int CONTEXT_AMOUNT = 10;
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString());
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by " at position N: ...typed<--[HERE]" when the place is known. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " at position " + cursor + ": " + context;
    }


    /** Up to CONTEXT_AMOUNT characters typed before the error, then "<--[HERE]"; null without a place. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        int from = Math.max(0, end - CONTEXT_AMOUNT);
        return (from > 0 ? "..." : "") + input.substring(from, end) + "<--[HERE]";
    }

    public CommandExceptionType getType() { return type; }
    public int getCursor() { return cursor; }
}
