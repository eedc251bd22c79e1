/*
 * Draws a two-panel guide: a left card lists the numbered page titles from a fixed table, and a
 * right card shows the selected page's paragraphs, word-wrapped. Each render clears and rebuilds
 * the row hit-boxes. Mouse clicks are then tested against those boxes, so a click always uses the
 * layout from the most recent render. The selected page index is static, so every instance shares
 * it, and the last page chosen is shown again when a new guide screen is opened. Layout sizes come
 * from the base class's content bottom and compact flag.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Guide du dirigeant : pages thématiques.
 */
public class GuideScreen extends NationScreenBase {

    /**
     * One guide page: a title shown in the list and in the right card's heading, plus an array in
     * which each string is drawn as its own wrapped paragraph, in array order.
     */
    private record Page(String title, String[] lines) {}

    /**
     * Array order sets the number shown before each title ("1. ", "2. "…) and the index stored in
     * page. With the 20 pages here, each added page shrinks the row step computed in
     * renderContent, down to its 11-pixel floor.
     */
    private static final Page[] PAGES = {
        new Page("Bien démarrer", new String[]{
            "1. Revendiquez les États de votre pays : onglet Carte, cliquez un État hachuré d'or, puis « Revendiquer ».",
            "2. Lancez un focus : onglet Focus, les cases marquées ★ sont conseillées pour débuter.",
            "3. Lancez une recherche (onglet Recherche) : armes, véhicules, navires et trains se débloquent ainsi. Seul le fusil de chasse se fabrique dès le début.",
            "4. Construisez un Entrepôt de gare : c'est votre stock pour le commerce.",
            "5. Proposez un accord à une autre nation (onglet Commerce), payé en objets ou en pax : chaque livraison rapporte aussi de la puissance politique (PP) aux deux.",
            "Tout ce que vous faites coûte des PP. Elles montent toutes seules, même hors ligne.",
            "Spawn national : le chef ou un ministre tape /nation spawn là où il veut dans le territoire. Mort sans lit = réapparition là.",
            "Jour 50 min, nuit 10 min (dormir passe la nuit). Pluie plus rare et courte, orages exceptionnels."}),
        new Page("S'étendre", new String[]{
            "Votre pays d'origine : tous ses États sont revendicables, sans limite. Un peu plus cher à chaque État.",
            "L'étranger : il faut un droit de revendication, donné par un focus (branches Territoire et Ambitions historiques).",
            "Plafond d'États étrangers : 5, +1 par joueur, + les focus. Il est affiché dans l'onglet Nation.",
            "Un État doit toucher votre territoire, ou être sur la côte à moins de 2 000 blocs d'un de vos États côtiers.",
            "Deux réductions seulement : sur votre pays d'origine, et sur les États étrangers.",
            "Sur la carte, la fiche d'un État dit toujours pourquoi il est bloqué."}),
        new Page("Puissance politique", new String[]{
            "Les PP servent à tout : focus, revendications, décisions, diplomatie.",
            "Elles montent chaque heure : base + idées et focus + Parlement. Le détail est dans l'onglet Nation.",
            "Le commerce en rapporte : chaque livraison arrivée donne des PP à l'expéditeur et au destinataire (30 par jour au plus).",
            "Pour en gagner plus : idées nationales, Parlement en démocratie, commercer avec plusieurs nations, politique fiscale faible."}),
        new Page("Argent (pax)", new String[]{
            "Une seule monnaie pour tout le serveur : le pax. Chaque nation a un trésor, affiché en haut de l'écran et dans l'onglet Nation.",
            "Il se remplit tout seul, même hors ligne : impôts des États (capitale 2 500/h, État du pays 400/h, étranger 250/h) et de chaque citoyen actif (300/h), plus la douane sur chaque livraison.",
            "Politique fiscale (Décisions › Salaires et impôts) : faible, normale, élevée, écrasante. Plus d'impôts = moins de PP par heure.",
            "Il se vide par l'entretien, chaque heure : État étranger 100, arme ou véhicule rangé dans un Entrepôt 2, Calculateur 50, véhicule militaire ou navire de guerre sorti 0,05 % de son prix (frégate 125). Véhicules civils gratuits.",
            "Mauvaise gestion : trop d'États étrangers ou d'armes stockées vident le trésor. En dette, 0,5 % d'intérêts par heure et PP divisée par deux.",
            "Banque nationale : fondée par le focus « Banque nationale » (Économie), qui livre la Banque et 2 distributeurs à l'Entrepôt de la capitale. Billets posés au guichet = trésor.",
            "Les ventes (ressources, armes, véhicules, licences) peuvent se payer en pax : l'acheteur paie à la livraison, de trésor à trésor.",
            "Chaque joueur a aussi son compte personnel, qui le suit même s'il change de nation. Au Distributeur (borne, mural ou colonne) : retirer des billets, déposer ceux que vous portez, virer de l'argent à un joueur ou au trésor d'une nation.",
            "Porte-monnaie : 6 cases rien que pour les billets et pièces. Clic droit pour l'ouvrir, Maj + clic droit pour ranger vos billets ; le Distributeur dépose et retire directement dedans.",
            "Salaires : chaque heure de jeu, dirigeants 1 500 pax et citoyens 500 pax, payés par une aide de l'État (gratuite pour la nation).",
            "Onglet Décisions › Salaires et impôts : monter le salaire des citoyens au-dessus de 500 (le surplus sort du trésor) et fixer l'impôt sur le revenu.",
            "La puissance politique reste à part : elle sert aux focus, revendications et décisions ; l'argent sert à acheter."}),
        new Page("Focus", new String[]{
            "Molette : zoomer / dézoomer l'arbre (jusqu'à 35 %) ; glisser pour le déplacer.",
            "Un focus à la fois. Il coûte des PP au lancement et dure de 8 à 28 heures (temps réel, même hors ligne).",
            "★ = conseillé pour débuter. ⚑ = change le régime de votre nation : le jeu demande confirmation.",
            "Branches : Industrie, Armée, Recherche, Politique (régimes), votre pays, Économie et armement, Territoire, Ambitions historiques.",
            "Une case grisée dit ce qui manque : un autre focus, un régime, des joueurs, une recherche.",
            "Les cases reliées en rouge sont exclusives : choisir l'une ferme l'autre."}),
        new Page("Régimes et Empire", new String[]{
            "Quatre régimes : Démocratie, Communisme, Monarchie, Empire. Chacun a son nom, son drapeau et sa branche de focus.",
            "Changer de régime : branche Politique (Retour à la démocratie, Révolution, Restauration…).",
            "Les grandes ambitions impériales font aussi passer en empire.",
            "Les 17 pays qui ont eu un vrai empire peuvent être fondés en empire ou y passer par focus.",
            "Les autres deviennent un empire en monarchie, avec 30 États conquis hors de leurs frontières (onglet Décisions)."}),
        new Page("Décisions", new String[]{
            "Trois sections.",
            "Empire : proclamer l'Empire une fois assez d'États conquis.",
            "Flotte marchande (Économie) : douane +30 % sur les livraisons par bateau pendant 24 h, tous les 3 jours. La première fois : un cargo Pax Naval offert.",
            "Nations historiques : réunir les terres d'un ancien État (Empire romain, Grande Roumanie, Benelux…) après son focus d'ambition. Votre nation prend son nom et son drapeau. Une seule par pays.",
            "Unions : avec vos alliés de la Diplomatie (Union nordique, Fédération balte…). Tous les membres reçoivent le bonus ; personne ne change de nom."}),
        new Page("Livraison en mains propres", new String[]{
            "Une commande peut partir par le train, le cargo ou la route. Apportez-la près d'un Entrepôt du client (sur vous, dans un véhicule de votre nation, ou le véhicule vendu lui-même) : vous êtes prévenu.",
            "Clic droit sur l'Entrepôt du client, puis « Livrer ». Toute la commande d'un coup ; paiement, douane et PP comme par le train.",
            "Véhicule vendu : garez-le à moins de 16 blocs de l'Entrepôt, personne à bord. Il passe au client, avec son entretien."}),
        new Page("Bûcheronnage et conteneurs", new String[]{
            "Abattage : coupez le bas du tronc à la hache, tout l'arbre tombe. Les bûches tombent au pied de l'arbre, la hache s'use d'un point par bûche.",
            "Accroupi : un seul bloc. Les constructions en rondins (feuilles posées à la main) ne sont pas abattues.",
            "Un véhicule sorti de son conteneur ne peut plus y être remis au pied-de-biche : rangez-le dans un garage."}),
        new Page("Garages et portes", new String[]{
            "Borne de garage + Plateformes de garage (12 blocs au plus) : garez un véhicule sur une plateforme, clic droit sur la borne, « Ranger ». « Sortir » le remet sur une plateforme libre, à l'identique.",
            "Superb Warfare et Immersive Vehicles (et leurs addons), pas les navires. Toute la nation partage le garage. Seulement les véhicules de votre nation, sur votre territoire ou en zone libre.",
            "Un véhicule militaire rangé coûte 4 fois moins d'entretien qu'un véhicule sorti.",
            "Portes coulissantes : garage 3 × 4, atelier 8 × 6, hangar 18 × 11, grand hangar 60 × 20 (AC-130). Visez le sol : la porte se monte au-dessus, centrée, face à vous. Clic droit pour ouvrir ou fermer ; les battants glissent devant le mur.",
            "Portes battantes : garage 3 × 4 et atelier 8 × 6, s'ouvrent vers l'extérieur. Porte coulissante seule à l'établi = battante de même taille (et inversement)."}),
        new Page("Commerce et fret", new String[]{
            "Le stock d'une nation, ce sont les objets réellement présents dans ses Entrepôts (gare ou port). 2 Entrepôts de base, +1 tous les 4 États : choisissez bien leurs emplacements.",
            "Un accord crée des commandes. Rien ne part tout seul : il faut un train à quai (ou un cargo côtier au port : recherche « Travaux ferroviaires et marine marchande »).",
            "Au quai (clic droit sur l'Entrepôt) : « Tout charger automatiquement ». Les commandes prêtes montent dans les wagons, un client par wagon, puis le train part une fois chargé.",
            "À l'arrivée, le train décharge petit à petit dans l'Entrepôt du client, puis rentre.",
            "« Pénurie » = il manque des objets dans vos Entrepôts.",
            "Proposer : menus déroulants avec recherche, quantités à taper. Partenaire « Toutes les nations » = offre publique à la Bourse.",
            "Bourse : offres publiques de toutes les nations (une ressource contre des pax). Bouton Vendre ou Acheter : le contrat est signé tout de suite, livraison physique comme d'habitude. 3 jours par offre, 5 par nation."}),
        new Page("Armes", new String[]{
            "Onglet Armement : les armes de vos Entrepôts.",
            "Chaque arme indique ce que vous pouvez encore exporter cette semaine.",
            "Les armes reçues d'un autre pays ne se revendent pas.",
            "Licences : vendez les plans d'une technologie que vous avez recherchée."}),
        new Page("Recherche", new String[]{
            "La recherche débloque la fabrication des armes et équipements (SBW), la montée dans les véhicules et navires (Pax Naval) et la pose des trains (PaxRail). Le fusil de chasse est libre.",
            "Durées sans Calculateurs : génération I ≈ 6 h, II 2 jours, III 5 jours, IV 8 jours. Minimum, même avec tous les Calculateurs : II 1 jour, III 2,5 jours, IV 4 jours. La génération III s'ouvre au jour 7 de la saison, la IV au jour 15.",
            "Certains focus offrent directement une recherche (Usines d'armement, Marine, Réseau ferré, Aviation militaire…).",
            "Lignes Hélicoptères (Little Bird dès le début, puis Mi-28) et Automobile (véhicules de la Concession).",
            "Les armes TACZ et les véhicules d'Ultima Ratio (CAESAR, Leclerc, Griffon, Rafale…) sont dans les mêmes lignes. Une arme TACZ non recherchée ne tire pas.",
            "La recherche demande des puces : silicium → Graveur (grave la puce) → Calculateur (fait la recherche).",
            "Une puce s'use : son écran affiche le temps qui lui reste.",
            "Plus d'emplacements de recherche avec le focus « Institut de recherche ».",
            "Beaucoup de focus accélèrent les prochaines recherches d'une ligne (+50 % sur 1 ou 2 recherches) : le bonus s'affiche en or sous le nom de la ligne.",
            "Les focus d'infrastructure livrent des rails et de l'enrobé à l'Entrepôt de la capitale (Réseau ferré, Grands travaux, Routes nationales, Grandes lignes)."}),
        new Page("Serveur RP moderne", new String[]{
            "Objets hors époque retirés des inventaires : épées, arbalètes, boucliers, armures de fer/or/diamant, armures pour chevaux, élytres, totems, perles de l'Ender, pommes d'or enchantées, potions de force et de régénération.",
            "Pas de magie : enchantements effacés, table d'enchantement fermée.",
            "Véhicules fantaisistes de SBW (Kirov, char Prisme, tours laser…) : on ne peut pas y monter.",
            "Outils, vêtements de cuir, arcs et flèches (chasse) et selles restent autorisés. Selle : 5 cuirs, 2 ficelles, 1 fer.",
            "Pas de monstres (zombies, squelettes, creepers, phantoms, pillards…) : ils n'apparaissent plus.",
            "Sans la recherche, impossible de fabriquer une arme ou un véhicule (établi, forge, établi d'armurier TACZ, table d'assemblage SBW).",
            "Sans Nether ni monstres : poudre à canon (charbon + poudre d'os + silex → 3), ficelle (laine → 4), colle/slime (argile + algue + sucre), tige de blaze (redstone/or/redstone), quartz (diorite au haut fourneau), netherite (tungstène + or + diamant). Liste complète : GUIDE_JOUEUR.",
            "Create : brûleur vide (7 plaques de fer + barreaux), brûleur allumé (+ 2 blocs de charbon, briquet, cuivre), base de gâteau de blaze (œuf, sucre, poudre de blaze)."}),
        new Page("Chat", new String[]{
            "/chat nation : vos messages vont aux membres de votre nation. /chat allies : à votre nation et à ses alliés.",
            "/chat global : retour au chat de tout le serveur (canal par défaut à chaque connexion). /chat : voir son canal.",
            "Un seul message sans changer de canal : /cn, /ca ou /cg suivi du message."}),
        new Page("Drapeaux", new String[]{
            "Drapeau (mât) : 3 pépites de fer en colonne + 4 laines blanches. Posez-le en haut d'un mât (barrières, barreaux) : il flotte vers votre droite.",
            "Drapeau mural : 3 pépites de fer + 6 laines blanches, à poser sur une façade.",
            "Étendard (drapeau + 2 bâtons) : à porter en main. Clic droit sur le sol pour le planter, clic droit pour le reprendre, accroupi + clic droit pour choisir le drapeau.",
            "Il montre le drapeau de votre nation et suit ses changements de régime.",
            "Clic droit : choisir un autre drapeau (recherche par nom) et la taille : petit, moyen ou grand. Seuls les membres de la nation peuvent le modifier."}),
        new Page("Concession automobile", new String[]{
            "Bloc Concession automobile : clic droit pour le catalogue Belroft Motors (voitures, motos, camions, autobus, bateaux, remorques).",
            "Choisissez un modèle et un coloris, puis Acheter. Le véhicule arrive dans l'inventaire : clic droit sur le sol pour le poser, prêt à rouler et plein fait.",
            "Payé avec votre compte (20 % de TVA pour le trésor de votre nation). Le chef et les ministres peuvent payer avec le trésor.",
            "Police, ambulances et pompiers : véhicules de l'État, achetés avec le trésor par le chef ou un ministre.",
            "Chaque modèle demande sa recherche, ligne Automobile de l'onglet Recherche."}),
        new Page("Marché mondial", new String[]{
            "Onglet Marché mondial : le reste du monde rachète 29 produits : cultures, pain, viandes crues et cuites, poisson, cuir, laine, bois (toutes essences), briques, verre, minerais, acier, silicium, terres rares, diamants.",
            "Sa demande est limitée et commune à tout le serveur : chaque vente la réduit et fait baisser le prix. Épuisée, il n'achète plus.",
            "La demande se recharge en 24 h : vendre un peu chaque jour rapporte plus que tout vider d'un coup.",
            "Votre inventaire → votre compte. Le chef et les ministres peuvent vendre le stock des Entrepôts → trésor.",
            "Entrepôt national : stockage de la nation (1 tous les 10 États, au moins 1), vendu au Marché mondial (colonne « Entrepôts », chef et ministres). Pas de quai de fret."}),
        new Page("Guerre et cartes", new String[]{
            "La guerre arrive bientôt. En attendant, dans un État revendiqué, ni explosions, ni armes, ni véhicules ne cassent de bloc.",
            "Matériel acheté à un autre pays : votre nation peut l'utiliser (tirer, monter) sans la recherche. Pour le fabriquer, il faut la recherche ou la licence.",
            "JourneyMap : les territoires de chaque nation apparaissent sur la carte et la minimap. BlueMap : calques « Nations » et « États » sur la carte web."}),
        new Page("Diplomatie et Parlement", new String[]{
            "Diplomatie : alliances, pactes de non-agression, rivaux. Les alliances servent aussi à fonder les unions.",
            "Une alliance se signe en jeu : le traité (document) doit être signé par le chef ou un ministre de chaque pays, en main propre.",
            "Rachat d'États : avec un focus de rachat, proposez un prix pour un État revendiqué (bouton « Rachat d'États… »). L'autre chef cède ou refuse.",
            "Parlement : en démocratie, avec 5 joueurs et le focus Parlement. +2 PP par heure.",
            "Les députés votent le prochain focus et la prochaine recherche ; le président tranche les égalités."}),
    };

    /**
     * Static, so it survives closing and reopening the screen. It is only set from a clicked row
     * index, and rows holds one entry per page in table order, so it stays within 0 to
     * PAGES.length - 1.
     */
    private static int page = 0;
    /** Hit-boxes de la liste de pages, remplies à chaque rendu. */
    private final List<int[]> rows = new ArrayList<>();

    public GuideScreen() { super("Guide"); }
    @Override public int tab() { return 8; }
    @Override protected void initContent() { /* liste et textes dessinés au rendu */ }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // The content area starts at a fixed y of 50, and its lower edge comes from the base
        // class; both cards span this same vertical range.
        int top = 50, bottom = contentBottom();
        // List width depends on the layout mode. Compact takes a third of the screen but at least
        // 120, so width 300 gives max(120, 100) = 120. Otherwise it takes a quarter, capped at
        // 220, so width 960 gives min(220, 240) = 220.
        int listW = compact() ? Math.max(120, width / 3) : Math.min(220, width / 4);
        // Cleared before the loop so each render holds exactly one box per page. Without this,
        // boxes from earlier frames would pile up and their indices would no longer match the
        // pages.
        rows.clear();

        // The list card starts 8 pixels from the left edge. Every row coordinate below is derived
        // from that 8 and from listW.
        Theme.card(g, 8, top, listW, bottom - top);
        int y = top + 8;
        Theme.title(g, font, "Guide du dirigeant", 16, y);
        y += 16;
        // Row pitch is the space left under the heading, minus a 6-pixel margin, shared among all
        // pages and clamped to 11–18. With top 50 and the list starting at y = 74, a bottom of 400
        // gives (400 - 74 - 6) / 20 = 16. A bottom of 250 gives 8, which is raised to 11.
        int step = Math.max(11, Math.min(18, (bottom - y - 6) / PAGES.length));
        // The 2-pixel difference between pitch and row height leaves a visible gap between row
        // backgrounds. A step of 16 gives 14-pixel rows.
        int rh = step - 2;
        // Each iteration draws the row background, an optional selection bar and the title, then
        // records the same rectangle as a hit-box.
        for (int i = 0; i < PAGES.length; i++) {
            boolean sel = i == page;
            boolean hover = Theme.in(mouseX, mouseY, 11, y, listW - 6, rh);
            // The right edge, 8 + listW - 3, matches the hover test above: it starts at 11 with
            // width listW - 6, and both end at listW + 5. The background colour is chosen in
            // priority order: selected first, then hovered, then plain.
            g.fill(11, y, 8 + listW - 3, y + rh,
                    sel ? 0xFF2C2A20 : hover ? 0xFF23272A : 0xFF1A1D20);
            // Draws a 2-pixel accent strip, x 11 to 13, at the left edge of the selected row only.
            if (sel) g.fill(11, y, 13, y + rh, 0xFFF0D68A);
            // Titles are numbered from 1 while indices start at 0. The text is fitted to listW -
            // 20 because it starts at x 18 and must stay inside the row.
            g.drawString(font, Theme.fit(font, (i + 1) + ". " + PAGES[i].title(), listW - 20),
                    18, y + (rh - 8) / 2, sel ? 0xFFF0D68A : 0xFFE8E2CC, false);
            // Stored as {left, top, right, bottom}, the same rectangle as the fill. Its position
            // in rows equals the page index, which mouseClicked relies on.
            rows.add(new int[]{11, y, 8 + listW - 3, y + rh});
            y += step;
        }

        // The text card starts 8 pixels after the list card ends. With listW 220, that is x = 236.
        int x = 8 + listW + 8;
        // Width runs to 8 pixels from the right screen edge. With width 960 and x 236, w is 716.
        int w = width - 8 - x;
        Theme.card(g, x, top, w, bottom - top);
        // page is kept within range by mouseClicked, so this lookup needs no bounds check.
        Page p = PAGES[page];
        // The first line starts 10 pixels below the card top. The list heading instead starts 8
        // below, at top + 8.
        y = top + 10;
        Theme.title(g, font, p.title(), x + 10, y);
        y += 16;
        // Each string is laid out as a paragraph, starting where the previous one ended, so a long
        // line pushes everything after it down.
        for (String line : p.lines()) {
            // Stops once a 10-pixel line would cross the card's inner bottom margin (bottom - 8).
            // Remaining paragraphs are simply not drawn.
            if (y + 10 > bottom - 8) break;
            // The returned value becomes the next y. The last argument is the number of 10-pixel
            // lines still free above bottom - 8, kept at least 1. With y 300 and bottom 400, that
            // is (392 - 300) / 10 = 9.
            y = Theme.wrap(g, font, line, x + 10, y, w - 20, 0xFFE8E2CC, Math.max(1, (bottom - 8 - y) / 10));
            // Adds a 6-pixel gap between paragraphs.
            y += 6;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The base class gets the click first. If it handles the click, the page list is not
        // checked and the selection does not change.
        if (super.mouseClicked(mx, my, button)) return true;
        // rows holds the boxes from the last render. If the screen was never rendered, the list is
        // empty and the click falls through to false.
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            // Left and top edges are inclusive, right and bottom exclusive. The gap between rows
            // therefore belongs to no box, and clicks there change nothing.
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                // Only the index changes here. The new page appears on the next render, which also
                // redraws the selection highlight.
                page = i;
                return true;
            }
        }
        // Reached when neither the base class nor any row took the click, reporting it as
        // unhandled.
        return false;
    }
}
