// Stand-in for Minecraft (not served): an NBT list whose elements all have the same type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {

    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }

    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    private boolean accepts(Tag t) {
        if (t.getId() == TAG_END) return false;
        if (type == TAG_END || list.isEmpty()) { type = t.getId(); return true; }
        return type == t.getId();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }

    @Override public Tag set(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        return list.set(i, t);
    }

    @Override public void add(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        list.add(i, t);
    }

    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }

    @Override public void clear() { list.clear(); type = TAG_END; }

    public boolean addTag(int i, Tag t) { if (!accepts(t)) return false; list.add(i, t); return true; }

    public byte getElementType() { return type; }

    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }

    public CompoundTag getCompound(int i) { return at(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return at(i) instanceof ListTag l ? l : new ListTag(); }
    public short getShort(int i) { return at(i) instanceof ShortTag t ? t.getAsShort() : 0; }
    public int getInt(int i) { return at(i) instanceof IntTag t ? t.getAsInt() : 0; }
    public int[] getIntArray(int i) { return at(i) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public long[] getLongArray(int i) { return at(i) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }
    public double getDouble(int i) { return at(i) instanceof DoubleTag t ? t.getAsDouble() : 0; }
    public float getFloat(int i) { return at(i) instanceof FloatTag t ? t.getAsFloat() : 0; }

    public String getString(int i) {
        Tag t = at(i);
        return t == null ? "" : t.getId() == TAG_STRING ? t.getAsString() : t.toString();
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        List<Tag> l = new ArrayList<>(list.size());
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l, type);
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public String getAsString() { return toString(); }
    @Override public String toString() { return "[" + String.join(",", list.stream().map(Tag::toString).toList()) + "]"; }
    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
