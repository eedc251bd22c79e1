/*
 * Runs the client side of the roleplay identity flow: a Form screen where the player types a first
 * name, last name and age and sends them to the server, and a Card screen that draws a received
 * identity card. register adds two listeners. One runs each client tick and opens a deferred form
 * once a player exists and no screen is shown. The other, on logout, clears the deferred and
 * remembered forms. open decides whether to update a form already on screen, defer, or open a
 * form, reusing the last submitted one so its inputs come back. The static fields pending and
 * lastForm carry this state between those paths.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Flags;
import fr.beltavan.territoires.client.ui.FlatButton;
import fr.beltavan.territoires.client.ui.Theme;
import fr.beltavan.territoires.identity.IdentityPayloads;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Écrans RP : création de l'identité (une fois) et carte d'identité. */
public final class IdentityScreens {

    /**
     * Static-only holder; never instantiated.
     */
    private IdentityScreens() {
    }

    // Formulaire en attente : ouvert au premier tick sans écran affiché,
    // oublié à la déconnexion.
    private static String pending;
    // Dernier formulaire envoyé : rouvert tel quel si le serveur renvoie une erreur
    private static Form lastForm;

    /**
     * Each call adds both listeners again, so it belongs in one-time client setup.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            var mc = Minecraft.getInstance();
            // Waits until no other screen is up; pending's text becomes the form's error, and open
            // only ever stores "", so a deferred form opens with no message.
            if (pending != null && mc.player != null && mc.screen == null) {
                var m = pending;
                pending = null;
                mc.setScreen(new Form(m));
            }
        });
        // Deferred and remembered forms belong to the session and must not reappear on another
        // server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            pending = null;
            lastForm = null;
        });
    }

    public static void open(IdentityPayloads.Open p) {
        Minecraft mc = Minecraft.getInstance();
        // Déjà dans le formulaire : une erreur met à jour le message en place au
        // lieu de fermer sous le joueur qui écrit
        if (mc.screen instanceof Form f) {
            f.error = p.message();
            return;
        }
        // A first prompt while another screen is open is deferred, but a prompt carrying a message
        // replaces whatever screen is open.
        if (mc.screen != null && p.message().isEmpty()) {
            // Écran occupé + premier passage : on attend qu'il se ferme
            pending = "";
            return;
        }
        // Reusing lastForm brings back the submitted text, because its init refills the boxes from
        // f0, l0 and a0.
        Form form = lastForm != null ? lastForm : new Form(p.message());
        form.error = p.message();
        mc.setScreen(form);
    }

    /**
     * Replaces whatever screen is currently shown.
     */
    public static void show(IdentityPayloads.Show p) {
        Minecraft.getInstance().setScreen(new Card(p));
    }

    static final class Form extends Screen {
        /**
         * Drawn in red under the fields when non-null and non-empty.
         */
        String error;
        private EditBox first;
        private EditBox last;
        private EditBox age; // âge saisi au clavier (deux chiffres)
        // Dernières valeurs saisies, remises dans les champs à chaque init()
        private String f0 = "";
        private String l0 = "";
        /**
         * Default age shown before the player types anything.
         */
        private String a0 = "25";

        Form(String error) {
            super(Component.literal(L.tr("Carte d'identité")));
            this.error = error;
        }

        @Override
        protected void init() {
            int w = 260;
            int x = (width - w) / 2;
            // Same vertical anchor as fy in render, so the labels line up with the boxes.
            int y = height / 2 - 34;

            first = new EditBox(font, x + 90, y, w - 100, 16, Component.literal(L.tr("Prénom")));
            // Names are limited to 16 characters.
            first.setMaxLength(16);
            first.setValue(f0);
            last = new EditBox(font, x + 90, y + 24, w - 100, 16, Component.literal(L.tr("Nom")));
            last.setMaxLength(16);
            last.setValue(l0);
            // Bornage à la saisie : impossible de taper plus de deux chiffres
            // (le filtre accepte aussi les saisies partielles comme "" ou "1")
            age = new EditBox(font, x + 90, y + 48, 40, 16, Component.literal(L.tr("Âge")));
            age.setMaxLength(2);
            age.setValue(a0);
            age.setFilter(s -> s.matches("\\d{0,2}"));
            addRenderableWidget(first);
            addRenderableWidget(last);
            addRenderableWidget(age);

            addRenderableWidget(new FlatButton(x + w - 130, y + 76, 120, 18, "Valider mon identité",
                    FlatButton.Style.PRIMARY, this::submit));
            // Keyboard focus starts on the first name.
            setInitialFocus(first);
        }

        /** Envoie l'identité saisie au serveur puis ferme le formulaire
         *  (âge non numérique envoyé comme 0). */
        void submit() {
            int a;
            // An empty age box fails to parse, so it is sent as 0.
            try {
                a = Integer.parseInt(age.getValue());
            } catch (NumberFormatException e) {
                a = 0;
            }
            PacketDistributor.sendToServer(
                    new IdentityPayloads.Submit(first.getValue(), last.getValue(), a));
            // Saved before closing because onClose drops the widgets; the next init puts these
            // values back.
            f0 = first.getValue();
            l0 = last.getValue();
            a0 = age.getValue();
            error = "";
            // Kept so a server error can reopen this same form instead of a blank one.
            lastForm = this;
            onClose();
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float pt) {
            super.render(g, mx, my, pt);
            int w = 280;
            int x = (width - w) / 2;
            // The card is 280 px wide and starts 100 px above centre, while the boxes sit at
            // height / 2 - 34 inside it.
            int y = height / 2 - 100;
            Theme.title(g, font, "Votre identité RP", x + 10, y + 10);
            Theme.wrap(g, font, "Choisissez le nom de votre personnage (prénom et nom "
                    + "crédibles). Il figurera sur votre carte d'identité et ne pourra "
                    + "plus être changé que par un admin.", x + 10, y + 23, w - 20, 0xFFA9A48C, 4);
            int fy = height / 2 - 34;
            g.drawString(font, L.tr("Prénom"), x + 20, fy + 4, 0xFFE8E2CC, false);
            g.drawString(font, L.tr("Nom"), x + 20, fy + 28, 0xFFE8E2CC, false);
            // The box itself accepts any value from 0 to 99, or empty.
            g.drawString(font, L.tr("Âge (18 à 90)"), x + 20, fy + 52, 0xFFE8E2CC, false);
            if (error != null && !error.isEmpty()) {
                Theme.wrap(g, font, error, x + 10, fy + 100, w - 20, 0xFFE07A5A, 3);
            }
        }

        @Override
        public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
            super.renderBackground(g, mx, my, pt);
            int w = 280;
            int h = 210;
            int x = (width - w) / 2;
            int y = height / 2 - 100;
            // accent is a static Theme field, so this colour stays set for later Theme drawing
            // until something assigns it again.
            Theme.accent = 0xFF5B8FD9;
            Theme.card(g, x, y, w, h);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    static final class Card extends Screen {
        /**
         * Identity data from the server, drawn as is on every frame.
         */
        final IdentityPayloads.Show p;

        Card(IdentityPayloads.Show p) {
            super(Component.literal(L.tr("Carte d'identité")));
            this.p = p;
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float pt) {
            super.render(g, mx, my, pt);
            int w = 260;
            int h = 160;
            int x = (width - w) / 2;
            int y = (height - h) / 2;
            // p.color() is treated as RGB; OR-ing 0xFF000000 makes it fully opaque for fill calls.
            int nc = 0xFF000000 | p.color();
            g.fill(x, y, x + w, y + h, 0xFF2B3A4A);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFDCE6EE); // fond « papier »
            // Bandeau aux couleurs de la nation + drapeau
            g.fillGradient(x + 1, y + 1, x + w - 1, y + 26, nc,
                    Theme.mix(p.color(), 0xDCE6EE, 0.55f));
            // The flag is drawn only when one is set; otherwise the band shows just the gradient.
            if (!p.flag().isEmpty()) {
                Flags.draw(g, p.flag(), x + 8, y + 5, 24, 16, p.color());
            }
            g.drawString(font, L.tr("CARTE NATIONALE D'IDENTITÉ"), x + 38, y + 5, 0xFFFFFFFF, true);
            // An empty nation name is shown as stateless.
            g.drawString(font, p.nation().isEmpty() ? L.tr("Apatride") : p.nation(), x + 38, y + 15, 0xFFF0F0F0, true);

            // Photo : la tête de son skin (le joueur peut être hors ligne)
            int ph = 52;
            g.fill(x + 10, y + 34, x + 12 + ph, y + 36 + ph, 0xFF8A97A3);
            // The face comes from the client's player list: with no connection, or an owner
            // missing from it, only the grey frame is drawn.
            PlayerInfo info = Minecraft.getInstance().getConnection() == null ? null
                    : Minecraft.getInstance().getConnection().getPlayerInfo(UUID.fromString(p.owner()));
            if (info != null) {
                PlayerFaceRenderer.draw(g, info.getSkin(), x + 11, y + 35, ph);
            }

            int tx = x + 20 + ph;
            int dark = 0xFF1F2A33;
            int label = 0xFF5D6B78;
            g.drawString(font, L.tr("Nom"), tx, y + 34, label, false);
            // Locale.ROOT keeps the upper-casing the same whatever the user's locale.
            g.drawString(font, p.last().toUpperCase(Locale.ROOT), tx, y + 43, dark, false);
            g.drawString(font, L.tr("Prénom"), tx, y + 56, label, false);
            g.drawString(font, p.first(), tx, y + 65, dark, false);
            g.drawString(font, L.tr("Âge"), tx, y + 78, label, false);
            g.drawString(font, L.f("%s ans", p.age()), tx, y + 87, dark, false);
            if (!p.rank().isEmpty()) {
                g.drawString(font, L.tr("Statut"), tx + 80, y + 78, label, false);
                g.drawString(font, L.tr(p.rank()), tx + 80, y + 87, dark, false);
            }

            // Pied : numéro + date de délivrance
            String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(p.issued()));
            // Footer band of the bottom 40 px; the date above reads issued as epoch milliseconds,
            // formatted in the default time zone.
            g.fill(x + 1, y + h - 40, x + w - 1, y + h - 1, 0xFFC9D5DF);
            g.drawString(font, L.f("N° %s", p.number()), x + 10, y + h - 35, dark, false);
            String del = L.f("Délivrée le %s", date);
            // Right-aligned so the date ends 10 px from the card edge.
            g.drawString(font, del, x + w - 10 - font.width(del), y + h - 35, label, false);
            // Bande MRZ décorative, tronquée à la largeur de la carte
            String mrz = ("IDPAX<" + p.last().toUpperCase(Locale.ROOT) + "<<"
                    + p.first().toUpperCase(Locale.ROOT) + "<<<<<<<<<<<<<<<<<<<<").replace(' ', '<');
            // Removes one character at a time until the strip fits in w - 20 = 240 px; spaces
            // became '<' above, so "de la Tour" reads "DE<LA<TOUR".
            while (font.width(mrz) > w - 20 && mrz.length() > 1) {
                mrz = mrz.substring(0, mrz.length() - 1);
            }
            g.drawString(font, mrz, x + 10, y + h - 18, 0xFF7A8794, false);

            // When the card was shown by someone, a one-line caption under the card names them.
            if (!p.shownBy().isEmpty()) {
                Theme.wrap(g, font, L.f("Carte montrée par %s", p.shownBy()), x, y + h + 6, w, 0xFFA9A48C, 1);
            }
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
