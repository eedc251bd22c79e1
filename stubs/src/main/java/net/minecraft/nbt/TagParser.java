// Stand-in for Minecraft (not served): reads the text form of NBT (SNBT): {key:"text",n:5,b:1b,l:[1,2],a:[I;1,2]}.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {

    public static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = error("argument.nbt.expected.key", "Expected key");
    public static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = error("argument.nbt.expected.value", "Expected value");
    public static final DynamicCommandExceptionType ERROR_INVALID_ARRAY = new DynamicCommandExceptionType(
            t -> Component.translatableWithFallback("argument.nbt.array.invalid", "Invalid array type '%s'", t));

    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    private static SimpleCommandExceptionType error(String key, String text) {
        return new SimpleCommandExceptionType(Component.translatableWithFallback(key, text));
    }


    public CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag t = readStruct();
        reader.skipWhitespace();
        // Trailing text raises the "expected value" error here, whereas Minecraft raises its own
        // trailing-data error.
        if (reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        return t;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        int start = reader.getCursor();
        String s = reader.readUnquotedString();
        if (s.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        return type(s);
    }

    private static Tag type(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.valueOf(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.valueOf(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.valueOf(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.valueOf(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.valueOf(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NS.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s));
            if (s.equalsIgnoreCase("true")) return ByteTag.ONE;
            if (s.equalsIgnoreCase("false")) return ByteTag.ZERO;
        } catch (NumberFormatException ignored) {
            // out of range: a string, as Minecraft does
        }
        return StringTag.valueOf(s);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag t = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
            expect(':');
            t.put(key, readValue());
            if (!separator()) break;
        }
        expect('}');
        return t;
    }

    private Tag readList() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') return readArray();
        expect('[');
        ListTag l = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag v = readValue();
            if (!l.addTag(l.size(), v)) {
                reader.setCursor(start);
                // The message shows raw numeric type ids, where Minecraft names the tag types.
                throw new SimpleCommandExceptionType(Component.translatableWithFallback("argument.nbt.list.mixed",
                        "Can't insert %s into list of %s", v.getId(), l.getElementType())).createWithContext(reader);
            }
            if (!separator()) break;
        }
        expect(']');
        return l;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char type = reader.read();
        reader.read();
        List<Long> values = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            // Any numeric element is accepted and then narrowed by a cast, so 300 in a B array
            // becomes 44. Minecraft rejects any element whose type differs from the array's.
            if (!(readValue() instanceof NumericTag n)) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
            values.add(n.getAsLong());
            if (!separator()) break;
        }
        expect(']');
        // The type letter is checked only after the elements are read, so a bad element fails
        // first. Minecraft checks the letter right after the semicolon.
        switch (type) {
            case 'B': { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); return new ByteArrayTag(a); }
            case 'I': return new IntArrayTag(values.stream().mapToInt(Long::intValue).toArray());
            case 'L': return new LongArrayTag(values);
            default:
                reader.setCursor(start);
                throw ERROR_INVALID_ARRAY.createWithContext(reader, String.valueOf(type));
        }
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
