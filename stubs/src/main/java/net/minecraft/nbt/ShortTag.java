// Stand-in for Minecraft (not served): an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;
    private ShortTag(short data) { this.data = data; }
    /**
     * Always builds a new tag, while Minecraft hands out cached instances for small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public String toString() { return data + "s"; }
}
