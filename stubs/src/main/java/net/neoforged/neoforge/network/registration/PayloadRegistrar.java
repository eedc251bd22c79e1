// Stand-in for NeoForge (not served): records the payload types of a mod and their handlers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    /**
     * Here optional() returns this registrar unchanged and the version is never read, unlike
     * NeoForge, where they shape connection negotiation.
     */
    public PayloadRegistrar optional() { return this; }


    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, null);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, null, handler);
        return this;
    }

}
