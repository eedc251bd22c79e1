package fr.beltavan.territoires.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requête client → serveur : ouvrir ou déplacer la carte, ou déclencher
 * une action territoriale.
 *
 * @param action one of {@link #VIEW}, {@link #CLAIM}, {@link #UNCLAIM},
 *               {@link #OWN}, {@link #CAPITAL}
 */
public record MapRequestPayload(
        int centerX, int centerZ, int scale, int w, int h,
        int selected,
        int action) implements CustomPacketPayload {

    /** Déplacement / ouverture de carte (paramètres de caméra). */
    public static final int VIEW = 0;
    /** Achat de l'État sélectionné. */
    public static final int CLAIM = 1;
    /** Vente de l'État sélectionné. */
    public static final int UNCLAIM = 2;
    /** « Ma position » : la carte se recentre sur le joueur et son État. */
    public static final int OWN = 3;
    /** « Ma capitale » : la carte se recentre sur la capitale de la nation. */
    public static final int CAPITAL = 4;

    /**
     * The channel id paxterritoires:map_request must be the same on client and server.
     */
    public static final CustomPacketPayload.Type<MapRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("paxterritoires", "map_request"));

    public static final StreamCodec<FriendlyByteBuf, MapRequestPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // The reader takes the fields in this same order, so both sides must change
                // together.
                buf.writeVarInt(p.centerX); buf.writeVarInt(p.centerZ);
                buf.writeVarInt(p.scale);
                buf.writeVarInt(p.w); buf.writeVarInt(p.h);
                buf.writeVarInt(p.selected);
                buf.writeVarInt(p.action);
            },
            buf -> new MapRequestPayload(
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt()));

    /** Paramètres par défaut à l'ouverture (échelle 4, action OWN). */
    public static MapRequestPayload open() {
        // Centre, size and selection start at zero. OWN asks the server to recentre on the player.
        return new MapRequestPayload(0, 0, 4, 0, 0, 0, OWN);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
