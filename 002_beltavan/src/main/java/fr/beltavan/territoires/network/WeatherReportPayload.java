/*
 * Carries a full weather bulletin from server to client: flags, place and season names, day
 * counters, present weather, a list of forecasts and a list of cities. The codec writes the fields
 * in a fixed order and the reader rebuilds the record in that same order. PaxNetwork passes the
 * decoded bulletin to WeatherScreen, and ouvrir is carried along for the client side to read.
 */
package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Bulletin météo complet des centres météo. */
public record WeatherReportPayload(
        boolean active,                 // météo active ?
        boolean ouvrir,                 // ouvrir WeatherScreen à la réception ?
        String lieu,                    // nom du lieu du bulletin
        String saison,                  // saison en cours
        int jour, int jours,            // jour de la saison et durée de la saison
        String saisonSuivante,          // saison à venir
        int temps, int temperature,     // état présent
        List<Prevision> previsions,     // prévisions par échéance (heures)
        List<Ville> villes              // météo des villes
) implements CustomPacketPayload {

    /**
     * One forecast: hours ahead, weather state and temperature.
     */
    public record Prevision(int heures, int temps, int temperature) { }

    /**
     * One city's present weather, its values for twelve hours later, and whether it is a capital.
     */
    public record Ville(String nom, int temps, int temperature,
                        int tempsPlus12, int temperaturePlus12, boolean capitale) { }

    public static final Type<WeatherReportPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "weather_report"));

    /**
     * Every field written here must be read back in the same position. Adding a field means
     * changing both the writer and the reader, or all later fields decode shifted.
     */
    public static final StreamCodec<FriendlyByteBuf, WeatherReportPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeBoolean(p.active); b.writeBoolean(p.ouvrir);
                b.writeUtf(p.lieu); b.writeUtf(p.saison);
                b.writeVarInt(p.jour); b.writeVarInt(p.jours); b.writeUtf(p.saisonSuivante);
                // Weather states are written as signed bytes, as in WeatherPayload, but
                // temperatures here use fixed four-byte ints rather than VarInts.
                b.writeByte(p.temps); b.writeInt(p.temperature);
                // writeCollection writes the element count before the elements, which readList
                // reads back to size the list. An empty list costs one byte.
                b.writeCollection(p.previsions, (bb, f) -> {
                    bb.writeVarInt(f.heures()); bb.writeByte(f.temps()); bb.writeInt(f.temperature());
                });
                // Each city is written in constructor order, because the reader passes its values
                // straight to the Ville constructor.
                b.writeCollection(p.villes, (bb, v) -> {
                    bb.writeUtf(v.nom()); bb.writeByte(v.temps()); bb.writeInt(v.temperature());
                    bb.writeByte(v.tempsPlus12()); bb.writeInt(v.temperaturePlus12());
                    bb.writeBoolean(v.capitale());
                });
            },
            b -> new WeatherReportPayload(b.readBoolean(), b.readBoolean(),
                    b.readUtf(), b.readUtf(), b.readVarInt(), b.readVarInt(), b.readUtf(),
                    b.readByte(), b.readInt(),
                    b.readList(bb -> new Prevision(bb.readVarInt(), bb.readByte(), bb.readInt())),
                    b.readList(bb -> new Ville(bb.readUtf(), bb.readByte(), bb.readInt(),
                            bb.readByte(), bb.readInt(), bb.readBoolean())))
    );

    /**
     * Returns the shared TYPE constant so the registrar can match the payload to its codec.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
