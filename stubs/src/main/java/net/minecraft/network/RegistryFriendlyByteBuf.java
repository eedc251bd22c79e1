// Stand-in for Minecraft (not served): a FriendlyByteBuf that also carries the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Takes no registry access, unlike Minecraft's.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
