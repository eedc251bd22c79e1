// Stand-in for Minecraft (not served): a numeric NBT value.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    /**
     * Unlike Minecraft's ==, NaN equals NaN and -0.0 differs.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.getId() == getId() && t.getAsNumber().equals(getAsNumber()); }
    @Override public int hashCode() { return getAsNumber().hashCode(); }
    @Override public String getAsString() { return getAsNumber().toString(); }
}
