// Stand-in for Minecraft (not served): the size limit of NBT being read (not enforced here).
package net.minecraft.nbt;

public class NbtAccounter {
    private NbtAccounter() {}
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
