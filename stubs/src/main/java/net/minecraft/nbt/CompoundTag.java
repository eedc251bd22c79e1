// Stand-in for Minecraft (not served): an NBT map from names to tags, with Minecraft's defaults when a key is absent.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {

    private final Map<String, Tag> tags;

    /**
     * Keeps keys in insertion order, so write and toString emit them in the order they were put.
     * Minecraft's compound is backed by a HashMap, whose order is unspecified.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public Tag get(String key) { return tags.get(key); }
    public void remove(String key) { tags.remove(key); }

    public void putByte(String k, byte v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putShort(String k, short v) { tags.put(k, ShortTag.valueOf(v)); }
    public void putInt(String k, int v) { tags.put(k, IntTag.valueOf(v)); }
    public void putLong(String k, long v) { tags.put(k, LongTag.valueOf(v)); }
    public void putFloat(String k, float v) { tags.put(k, FloatTag.valueOf(v)); }
    public void putDouble(String k, double v) { tags.put(k, DoubleTag.valueOf(v)); }
    public void putString(String k, String v) { tags.put(k, StringTag.valueOf(v)); }
    public void putBoolean(String k, boolean v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putIntArray(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
    public void putIntArray(String k, List<Integer> v) { tags.put(k, new IntArrayTag(v)); }
    public void putLongArray(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }
    public void putLongArray(String k, List<Long> v) { tags.put(k, new LongArrayTag(v)); }
    public void putUUID(String k, UUID v) { tags.put(k, NbtUtils.createUUID(v)); }

    public boolean hasUUID(String k) { return tags.get(k) instanceof IntArrayTag t && t.size() == 4; }
    public UUID getUUID(String k) { return NbtUtils.loadUUID(tags.get(k)); }

    public byte getTagType(String k) { Tag t = tags.get(k); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String k) { return tags.containsKey(k); }

    public boolean contains(String k, int type) {
        int t = getTagType(k);
        return t == type || type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE;
    }

    private NumericTag num(String k) { return tags.get(k) instanceof NumericTag n ? n : null; }

    public byte getByte(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsLong(); }
    public float getFloat(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsFloat(); }
    public double getDouble(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsDouble(); }
    public boolean getBoolean(String k) { return getByte(k) != 0; }
    public String getString(String k) { return tags.get(k) instanceof StringTag s ? s.getAsString() : ""; }
    public int[] getIntArray(String k) { return tags.get(k) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public long[] getLongArray(String k) { return tags.get(k) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }
    public CompoundTag getCompound(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under the key if its elements have that type (an empty list has any type), else a new empty list. */
    public ListTag getList(String k, int type) {
        if (tags.get(k) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    /** Copies the other's entries into this one, merging compounds recursively. */
    public CompoundTag merge(CompoundTag other) {
        for (var e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    @Override public void write(DataOutput out) throws IOException {
        for (var e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (var e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
