// Stand-in for Minecraft (not served): an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = data; }
    public static StringTag valueOf(String data) { return new StringTag(data); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public String getAsString() { return data; }
    @Override public String toString() { return quote(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }

    /**
     * Always uses double quotes; Minecraft switches to single quotes when the text holds a double
     * quote.
     */
    static String quote(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
