// Stand-in for Mojang Brigadier (not served): StringReader, a cursor over the typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Function;

public class StringReader {
    private static final char ESCAPE = '\\';
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int getTotalLength() { return string.length(); }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }

    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    private <N> N readNumber(Function<String, N> parser, SimpleCommandExceptionType expected,
                             DynamicCommandExceptionType invalid) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw expected.createWithContext(this);
        try {
            return parser.apply(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw invalid.createWithContext(this, number);
        }
    }

    public int readInt() throws CommandSyntaxException {
        var ex = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        return readNumber(Integer::parseInt, ex.readerExpectedInt(), ex.readerInvalidInt());
    }

    public long readLong() throws CommandSyntaxException {
        var ex = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        return readNumber(Long::parseLong, ex.readerExpectedLong(), ex.readerInvalidLong());
    }

    public double readDouble() throws CommandSyntaxException {
        var ex = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        return readNumber(Double::parseDouble, ex.readerExpectedDouble(), ex.readerInvalidDouble());
    }

    public float readFloat() throws CommandSyntaxException {
        var ex = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
        return readNumber(Float::parseFloat, ex.readerExpectedFloat(), ex.readerInvalidFloat());
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote))
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedStartOfQuote().createWithContext(this);
        skip();
        return readStringUntil(quote);
    }

    /** Reads up to the closing {@code terminator} (consumed), honouring backslash escapes. */
    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != terminator && c != ESCAPE) {
                    cursor--;
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerInvalidEscape()
                            .createWithContext(this, String.valueOf(c));
                }
                out.append(c);
                escaped = false;
            } else if (c == ESCAPE) {
                escaped = true;
            } else if (c == terminator) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedEndOfQuote().createWithContext(this);
    }

    /** A quoted string if a quote comes next, else an unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c)
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedSymbol()
                    .createWithContext(this, String.valueOf(c));
        skip();
    }
}
