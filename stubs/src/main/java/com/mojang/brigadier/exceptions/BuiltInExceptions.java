// Stand-in for Mojang Brigadier (not served): BuiltInExceptions, the errors of the reader, the number types and the dispatcher.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Hands out the built-in command errors from shared static instances; unlike Brigadier's class, it
 * implements no provider interface and has no float range, boolean or dispatcher parse errors.
 */
public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String before, String after) {
        return new DynamicCommandExceptionType(v -> new LiteralMessage(before + v + after));
    }

    /** "<What> must not be <less|more> than <limit>, found <found>", created with (found, limit). */
    private static Dynamic2CommandExceptionType bound(String what, String dir) {
        return new Dynamic2CommandExceptionType((found, limit) ->
                new LiteralMessage(what + " must not be " + dir + " than " + limit + ", found " + found));
    }

    private static final Dynamic2CommandExceptionType INT_LOW = bound("Integer", "less"), INT_HIGH = bound("Integer", "more"),
            LONG_LOW = bound("Long", "less"), LONG_HIGH = bound("Long", "more"),
            DOUBLE_LOW = bound("Double", "less"), DOUBLE_HIGH = bound("Double", "more");
    private static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer"),
            EXPECTED_LONG = simple("Expected long"), EXPECTED_DOUBLE = simple("Expected double"),
            EXPECTED_FLOAT = simple("Expected float"),
            EXPECTED_START_QUOTE = simple("Expected quote to start a string"),
            EXPECTED_END_QUOTE = simple("Unclosed quoted string"),
            UNKNOWN_COMMAND = simple("Unknown or incomplete command"),
            UNKNOWN_ARGUMENT = simple("Incorrect argument for command"),
            EXPECTED_SEPARATOR = simple("Expected whitespace to end one argument, but found trailing data");
    private static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '", "'"),
            INVALID_LONG = dynamic("Invalid long '", "'"), INVALID_DOUBLE = dynamic("Invalid double '", "'"),
            INVALID_FLOAT = dynamic("Invalid float '", "'"),
            INVALID_ESCAPE = dynamic("Invalid escape sequence '", "' in quoted string"),
            EXPECTED_SYMBOL = dynamic("Expected '", "'"), LITERAL_INCORRECT = dynamic("Expected literal ", "");

    public Dynamic2CommandExceptionType integerTooLow() { return INT_LOW; }
    public Dynamic2CommandExceptionType integerTooHigh() { return INT_HIGH; }
    public Dynamic2CommandExceptionType longTooLow() { return LONG_LOW; }
    public Dynamic2CommandExceptionType longTooHigh() { return LONG_HIGH; }
    public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_LOW; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_HIGH; }
    public SimpleCommandExceptionType readerExpectedInt() { return EXPECTED_INT; }
    public DynamicCommandExceptionType readerInvalidInt() { return INVALID_INT; }
    public SimpleCommandExceptionType readerExpectedLong() { return EXPECTED_LONG; }
    public DynamicCommandExceptionType readerInvalidLong() { return INVALID_LONG; }
    public SimpleCommandExceptionType readerExpectedDouble() { return EXPECTED_DOUBLE; }
    public DynamicCommandExceptionType readerInvalidDouble() { return INVALID_DOUBLE; }
    public SimpleCommandExceptionType readerExpectedFloat() { return EXPECTED_FLOAT; }
    public DynamicCommandExceptionType readerInvalidFloat() { return INVALID_FLOAT; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return EXPECTED_START_QUOTE; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return EXPECTED_END_QUOTE; }
    public DynamicCommandExceptionType readerInvalidEscape() { return INVALID_ESCAPE; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return EXPECTED_SYMBOL; }
    public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return UNKNOWN_COMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return UNKNOWN_ARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return EXPECTED_SEPARATOR; }
}
