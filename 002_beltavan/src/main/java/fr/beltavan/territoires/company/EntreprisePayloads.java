/*
 * Defines the two network payloads of the company panel: Action carries a short action name and an
 * argument, and Vue carries the whole screen state with nested lists of Pays, Membre, Contrat and
 * Fiche records. Each nested record has a write/read pair, and Vue.write and Vue.read call them in
 * the same fixed order. Every list goes on the wire as a VarInt count followed by its elements.
 * Any change to a field's order or encoding must be made identically in both the writer and the
 * reader, or every later field is misread.
 */
package fr.beltavan.territoires.company;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Messages du panneau d'entreprise : un message (Vue) qui porte l'état complet et une action (Action)
 * demandée par le joueur. Le champ {@code ouvrir} de la Vue indique s'il faut ouvrir l'écran.
 */
public final class EntreprisePayloads {
    private EntreprisePayloads() {}

    /** Une action demandée par le joueur : un nom court et un éventuel argument. */
    public record Action(String action, String arg) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("paxterritoires", "entreprise_action"));
        /**
         * The action name is capped at 64 characters and the argument at 512, with the same caps
         * on read. Encoding a longer string fails rather than truncating it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (b, a) -> { b.writeUtf(a.action, 64); b.writeUtf(a.arg, 512); },
                b -> new Action(b.readUtf(64), b.readUtf(512)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** État complet de l'écran envoyé au client. */
    public record Vue(
            boolean ouvrir, String message, boolean erreur, long maintenant,
            // mon entreprise (si j'en ai une)
            String nom, String categorieId, String categorie, String avantage,
            double tresor, int role /** -1 si aucune entreprise */, String siege,
            double compte, int cout,
            List<Membre> membres, List<Contrat> contrats,
            // annuaire public
            List<Fiche> annuaire,
            List<Pays> pays,
            // gouvernement
            boolean gereNation, String maNation, List<Contrat> contratsNation) implements CustomPacketPayload {

        public static final Type<Vue> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("paxterritoires", "entreprise_vue"));
        /**
         * The codec only delegates to write and read, so the wire layout is defined in one place.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Vue> CODEC = StreamCodec.of(
                (b, v) -> v.write(b), Vue::read);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * A role of -1 means the player has no company, so any role of 0 or more counts as
         * membership.
         */
        public boolean aUneEntreprise() { return role >= 0; }

        void write(FriendlyByteBuf b) {
            b.writeBoolean(ouvrir); b.writeUtf(message); b.writeBoolean(erreur); b.writeLong(maintenant);
            b.writeUtf(nom); b.writeUtf(categorieId); b.writeUtf(categorie); b.writeUtf(avantage);
            // The role is shifted by one because a VarInt takes five bytes for a negative value.
            // For example, -1 is sent as 0 in a single byte, and read subtracts one to get -1
            // back.
            b.writeDouble(tresor); b.writeVarInt(role + 1); b.writeUtf(siege);
            b.writeDouble(compte); b.writeVarInt(cout);
            // The list size is written first so read knows how many elements to decode. An empty
            // list is just a count of 0.
            b.writeVarInt(membres.size()); membres.forEach(m -> m.write(b));
            b.writeVarInt(contrats.size()); contrats.forEach(c -> c.write(b));
            b.writeVarInt(annuaire.size()); annuaire.forEach(f -> f.write(b));
            b.writeVarInt(pays.size()); pays.forEach(p -> p.write(b));
            b.writeBoolean(gereNation); b.writeUtf(maNation);
            b.writeVarInt(contratsNation.size()); contratsNation.forEach(c -> c.write(b));
        }

        static Vue read(FriendlyByteBuf b) {
            // Fields are read in exactly the order write emits them. Strings go through str, whose
            // 32767-character cap matches the default limit used by the no-limit writeUtf calls.
            boolean o = b.readBoolean(); String msg = str(b); boolean err = b.readBoolean(); long now = b.readLong();
            String nom = str(b); String catId = str(b); String cat = str(b); String av = str(b);
            double tr = b.readDouble(); int role = b.readVarInt() - 1; String siege = str(b);
            double compte = b.readDouble(); int cout = b.readVarInt();
            List<Membre> m = new ArrayList<>();
            // Counts down from the transmitted size, so a count of 0 skips the loop and yields an
            // empty list.
            for (int i = b.readVarInt(); i > 0; i--) m.add(Membre.read(b));
            List<Contrat> c = new ArrayList<>();
            for (int i = b.readVarInt(); i > 0; i--) c.add(Contrat.read(b));
            List<Fiche> f = new ArrayList<>();
            for (int i = b.readVarInt(); i > 0; i--) f.add(Fiche.read(b));
            List<Pays> p = new ArrayList<>();
            for (int i = b.readVarInt(); i > 0; i--) p.add(Pays.read(b));
            // The government fields come after the four lists, mirroring their position in write.
            boolean gn = b.readBoolean(); String mn = str(b);
            List<Contrat> cn = new ArrayList<>();
            for (int i = b.readVarInt(); i > 0; i--) cn.add(Contrat.read(b));
            return new Vue(o, msg, err, now, nom, catId, cat, av, tr, role, siege, compte, cout, m, c, f, p, gn, mn, cn);
        }
    }

    /**
     * Shared by every reader in this class, so all string fields accept up to 32767 characters.
     */
    static String str(FriendlyByteBuf b) { return b.readUtf(32767); }

    /** Un pays. */
    public record Pays(String id, String nom, String drapeau, int couleur) {
        void write(FriendlyByteBuf b) {
            b.writeUtf(id); b.writeUtf(nom); b.writeUtf(drapeau); b.writeInt(couleur);
        }
        static Pays read(FriendlyByteBuf b) {
            // Java evaluates constructor arguments left to right, so the three str calls consume
            // id, nom and drapeau in the order write produced them.
            return new Pays(str(b), str(b), str(b), b.readInt());
        }
    }

    /** Un membre de l'entreprise. */
    public record Membre(String nomCommande, String nom, int role, String nation, double salaire,
                         boolean enLigne, boolean moi) {
        void write(FriendlyByteBuf b) {
            b.writeUtf(nomCommande); b.writeUtf(nom); b.writeVarInt(role); b.writeUtf(nation);
            b.writeDouble(salaire); b.writeBoolean(enLigne); b.writeBoolean(moi);
        }
        static Membre read(FriendlyByteBuf b) {
            // Relies on the same left-to-right evaluation to rebuild the record field by field in
            // write order.
            return new Membre(str(b), str(b), b.readVarInt(), str(b), b.readDouble(), b.readBoolean(), b.readBoolean());
        }
    }

    /** Un contrat. */
    public record Contrat(String sid, String entreprise, String categorie, String nation, String drapeau,
                          int couleur, long prix, int jours, String objet, int statut, long fin) {
        void write(FriendlyByteBuf b) {
            b.writeUtf(sid); b.writeUtf(entreprise); b.writeUtf(categorie); b.writeUtf(nation); b.writeUtf(drapeau);
            // prix uses a VarLong and jours a VarInt, while couleur and fin use fixed-width int
            // and long, so read must use the matching method for each.
            b.writeInt(couleur); b.writeVarLong(prix); b.writeVarInt(jours); b.writeUtf(objet);
            b.writeVarInt(statut); b.writeLong(fin);
        }
        static Contrat read(FriendlyByteBuf b) {
            return new Contrat(str(b), str(b), str(b), str(b), str(b), b.readInt(), b.readVarLong(),
                    b.readVarInt(), str(b), b.readVarInt(), b.readLong());
        }
    }

    /** Une fiche de l'annuaire public. */
    public record Fiche(String nom, String categorie, int membres, String pdg, boolean invite) {
        void write(FriendlyByteBuf b) {
            // membres is a VarInt count and invite a single boolean, read back in the same
            // sequence by Fiche.read.
            b.writeUtf(nom); b.writeUtf(categorie); b.writeVarInt(membres); b.writeUtf(pdg); b.writeBoolean(invite);
        }
        static Fiche read(FriendlyByteBuf b) {
            return new Fiche(str(b), str(b), b.readVarInt(), str(b), b.readBoolean());
        }
    }
}
