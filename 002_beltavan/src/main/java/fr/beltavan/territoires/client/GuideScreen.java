/*
 * Draws a paged, read-only guide for the nation leader, with a clickable list of chapter titles on
 * the left and the text of the chosen chapter on the right. All text sits in a static table of
 * Page records built once for the class. Every frame, renderContent recomputes the layout from the
 * current screen size, paints both cards and records each title row's rectangle in rows.
 * mouseClicked then hit-tests those rectangles, in the same order as the table, and stores the
 * clicked index in the static page field, which the next frame reads to pick the chapter to show.
 * No widgets are created.
 */
package fr.beltavan.territoires.client;

import fr.beltavan.territoires.client.ui.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Guide textuel, paginé, pour le dirigeant de nation. */
public class GuideScreen extends NationScreenBase {
    /**
     * The array order is the reading order: index i becomes the label "i+1." in the left list, the
     * value stored in page and the index of the matching rectangle in rows. There are 21 pages, so
     * every new page shrinks the row height computed in renderContent until the 11-pixel floor is
     * reached. Titles go through L.tr before drawing, but body lines are passed straight to
     * Theme.wrap, so the French text here is exactly what the text panel receives.
     */
    private static final Page[] PAGES = new Page[] {
        new Page("Bien démarrer", new String[] {
            "1. Revendiquez les États de votre pays : onglet Carte, cliquez un État hachuré d'or, puis « Revendiquer ».",
            "2. Lancez un focus : onglet Focus, les cases marquées ★ sont conseillées pour débuter.",
            "3. Lancez une recherche (onglet Recherche) : armes, véhicules, navires et trains se débloquent ainsi. Les armes se fabriquent à l'établi d'armurier TACZ ; de Superb Warfare, seuls l'Igla, le RPG-7 et le Javelin se fabriquent encore.",
            "4. Construisez un Entrepôt de gare : c'est votre stock pour le commerce.",
            "5. Proposez un accord à une autre nation (onglet Commerce), payé en objets ou en pax : chaque livraison rapporte aussi de la puissance politique (PP) aux deux.",
            "Tout ce que vous faites coûte des PP. Elles montent toutes seules, même hors ligne.",
            "Spawn national : le chef ou un ministre tape /nation spawn là où il veut dans le territoire. Mort sans lit = réapparition là. /nation ville : téléportation vers une autre capitale que vous possédez (Varsovie…), toutes les 10 min.",
            "Jour 50 min, nuit 10 min (dormir passe la nuit). Météo par région, avec des saisons : pastille météo en haut du menu.",
            "Langue : le mod suit celle de votre jeu (Options › Langue) : français, ou anglais pour toute autre langue."
        }),
        new Page("S'étendre", new String[] {
            "Votre pays d'origine : tous ses États sont revendicables, sans limite. Un peu plus cher à chaque État.",
            "L'étranger : il faut un droit de revendication, donné par un focus (branches Territoire et Ambitions historiques).",
            "Plafond d'États étrangers : 5, +1 par joueur, + les focus. Il est affiché dans l'onglet Nation.",
            "Un État doit toucher votre territoire, ou être sur la côte à moins de 2 000 blocs d'un de vos États côtiers.",
            "Enclaves : un État de votre pays coupé de sa capitale par la terre (île, Corse, Irlande du Nord, Akrotiri, Féroé…) se revendique même s'il ne touche pas votre territoire.",
            "Eaux territoriales : un État côtier comprend aussi la mer sur 40 à 48 blocs au large, protégée comme la terre (ports, quais, digues).",
            "Réductions : sur votre pays d'origine, sur les États étrangers, et par quelques focus particuliers (ex. Acte d'Union : États d'Écosse).",
            "Sur la carte, la fiche d'un État dit toujours pourquoi il est bloqué.",
            "Pays secondaires (Écosse, Catalogne, Prusse, Bretagne…) : ils partagent leurs États avec le pays parent, qui les garde. Fondation sur un État libre, revendications 25 % plus chères."
        }),
        new Page("Puissance politique", new String[] {
            "Les PP servent à tout : focus, revendications, décisions, diplomatie.",
            "Elles montent chaque heure : base + idées et focus + Parlement. Le détail est dans l'onglet Nation.",
            "Le commerce en rapporte : chaque livraison arrivée donne des PP à l'expéditeur et au destinataire (30 par jour au plus).",
            "Pour en gagner plus : idées nationales, Parlement en démocratie, commercer avec plusieurs nations, politique fiscale faible."
        }),
        new Page("Argent (pax)", new String[] {
            "Une seule monnaie pour tout le serveur : le pax. Chaque nation a un trésor, affiché en haut de l'écran et dans l'onglet Nation.",
            "Il se remplit tout seul, même hors ligne : impôts des États (capitale 2 500/h, État du pays 400/h, étranger 250/h) et de chaque citoyen actif (300/h), plus la douane sur chaque livraison.",
            "Politique fiscale (Décisions › Salaires et impôts) : faible, normale, élevée, écrasante. Plus d'impôts = moins de PP par heure.",
            "Il se vide par l'entretien, chaque heure : État étranger 100, arme ou véhicule rangé dans un Entrepôt 2, Calculateur 50, véhicule militaire ou navire de guerre sorti 0,035 % de son prix (frégate 131). Véhicules civils gratuits.",
            "Mauvaise gestion : trop d'États étrangers ou d'armes stockées vident le trésor. En dette, 0,5 % d'intérêts par heure et PP divisée par deux.",
            "Banque nationale : fondée par le focus « Banque nationale » (Économie), qui livre la Banque et 2 distributeurs à l'Entrepôt de la capitale. Billets posés au guichet = trésor.",
            "Les ventes (ressources, armes, véhicules, licences) peuvent se payer en pax : l'acheteur paie à la livraison, de trésor à trésor.",
            "Chaque joueur a aussi son compte personnel (affiché en haut de chaque onglet), qui le suit même s'il change de nation. Au Distributeur (borne, mural ou colonne) : retirer des billets, déposer ceux que vous portez, virer de l'argent à un joueur ou au trésor d'une nation.",
            "Porte-monnaie : 6 cases rien que pour les billets et pièces. Clic droit pour l'ouvrir, Maj + clic droit pour ranger vos billets ; le Distributeur dépose et retire directement dedans.",
            "Salaires : chaque heure de jeu, dirigeants 1 500 pax et citoyens 500 pax, payés par une aide de l'État (gratuite pour la nation).",
            "Onglet Décisions › Salaires et impôts : monter le salaire des citoyens au-dessus de 500 (le surplus sort du trésor) et fixer l'impôt sur le revenu.",
            "La puissance politique reste à part : elle sert aux focus, revendications et décisions ; l'argent sert à acheter."
        }),
        new Page("Focus", new String[] {
            "Molette : zoomer / dézoomer l'arbre (jusqu'à 35 %) ; glisser pour le déplacer.",
            "Un focus à la fois. Il coûte des PP au lancement et dure de 8 à 28 heures (temps réel, même hors ligne).",
            "★ = conseillé pour débuter. ⚑ = change le régime de votre nation : le jeu demande confirmation.",
            "Branches : Industrie, Armée, Recherche, Politique (régimes), votre pays, Économie et armement, Territoire, Ambitions historiques.",
            "Une case grisée dit ce qui manque : un autre focus, un régime, des joueurs, une recherche.",
            "Les cases reliées en rouge sont exclusives : choisir l'une ferme l'autre."
        }),
        new Page("Régimes et Empire", new String[] {
            "Quatre régimes : Démocratie, Communisme, Monarchie, Empire. Chacun a son nom, son drapeau et sa branche de focus.",
            "Changer de régime : branche Politique (Retour à la démocratie, Révolution, Restauration…).",
            "Les grandes ambitions impériales font aussi passer en empire.",
            "Les 17 pays qui ont eu un vrai empire peuvent être fondés en empire ou y passer par focus.",
            "Les autres deviennent un empire en monarchie, avec 30 États conquis hors de leurs frontières (onglet Décisions)."
        }),
        new Page("Décisions", new String[] {
            "Quatre sections.",
            "Empire : proclamer l'Empire une fois assez d'États conquis.",
            "Flotte marchande (Économie) : douane +30 % sur les livraisons par bateau pendant 24 h, tous les 3 jours. La première fois : un cargo Pax Naval offert.",
            "Nations historiques : réunir les terres d'un ancien État (Empire romain, Grande Roumanie, Benelux…) après son focus d'ambition. Votre nation prend son nom et son drapeau. Une seule par pays.",
            "Unions : avec vos alliés de la Diplomatie (Union nordique, Fédération balte…). Tous les membres reçoivent le bonus ; personne ne change de nom. L'ONU est à part : un pays la fonde, puis chacun la rejoint seul, en plus de ses unions."
        }),
        new Page("Livraison en mains propres", new String[] {
            "Une commande peut partir par le train, le cargo ou la route. Apportez-la près d'un Entrepôt du client (sur vous, dans un véhicule de votre nation, ou le véhicule vendu lui-même) : vous êtes prévenu.",
            "Clic droit sur l'Entrepôt du client, puis « Livrer ». Toute la commande d'un coup ; paiement, douane et PP comme par le train.",
            "Véhicule vendu : garez-le à moins de 16 blocs de l'Entrepôt, personne à bord. Il passe au client, avec son entretien."
        }),
        new Page("Bûcheronnage et conteneurs", new String[] {
            "Abattage : coupez le bas du tronc à la hache, tout l'arbre tombe. Les bûches tombent au pied de l'arbre, la hache s'use d'un point par bûche.",
            "Accroupi : un seul bloc. Les constructions en rondins (feuilles posées à la main) ne sont pas abattues.",
            "Un véhicule sorti de son conteneur ne peut plus y être remis au pied-de-biche : rangez-le dans un garage."
        }),
        new Page("Garages et portes", new String[] {
            "Borne de garage + Plateformes de garage (12 blocs au plus) : amenez un véhicule à moins de 10 blocs d'une plateforme, clic droit sur la borne, « Ranger ». « Sortir » le remet sur une plateforme libre, à l'identique.",
            "Superb Warfare et Frontline Combat (et leurs addons), pas les navires. Toute la nation partage le garage. Seulement les véhicules de votre nation, sur votre territoire ou en zone libre.",
            "Un véhicule militaire rangé coûte 4 fois moins d'entretien qu'un véhicule sorti.",
            "Parcelles : le chef ou un ministre les trace sur la carte JourneyMap plein écran (clic droit › « Tracer une nouvelle parcelle », puis cliquer-glisser d'un coin à l'autre) ou avec /parcelle coin à deux coins. Vendez-les (prix payé par le compte, versé au trésor) ou donnez-les à un citoyen. Dans une parcelle, seuls son propriétaire et ses amis construisent. /parcelle sur place pour l'ouvrir.",
            "TNT : interdite par défaut. Le chef ou un ministre peut l'autoriser (onglet Nation › Citoyens, bouton « TNT dans le territoire », ou /nation tnt oui). Elle ne casse que dans votre territoire, jamais dans les parcelles des citoyens.",
            "Permis de construire : le chef ou un ministre tape /trust <joueur> 24h (ou 12h, 7j, rien = sans limite) pour laisser un joueur d'une autre nation construire sur tout votre territoire. /untrust <joueur> le retire, /trust seul liste les permis. Sans effet en guerre ou entre rivaux. Limité à des États (ex. une région minière) : /trust <joueur> 7j ici, ou 7j <nom de l'État> ; /untrust <joueur> <État> en retire un.",
            "Chaises et canapés : chez une autre nation, on peut s'asseoir sur les chaises, tabourets et canapés (Refurbished Furniture) sans permis. Rien d'autre : ni casser, ni poser, ni utiliser un objet en main.",
            "Vendre ou donner un véhicule rangé : bouton « Vendre » de la borne (chef ou ministre), choisissez la nation et le prix (0 = don). Une fois le contrat accepté, sortez le véhicule et garez-le près d'un Entrepôt de l'acheteur, puis « Livrer » : il passe à sa nation.",
            "Portes coulissantes : garage 3 × 4, atelier 8 × 6, hangar 18 × 11, grand hangar 60 × 20 (AC-130). Visez le sol : la porte se monte au-dessus, centrée, face à vous. Clic droit pour ouvrir ou fermer ; les battants glissent devant le mur.",
            "Portes battantes : garage 3 × 4 et atelier 8 × 6, s'ouvrent vers l'extérieur. Porte coulissante seule à l'établi = battante de même taille (et inversement).",
            "Entrées de base militaire : portail grillagé coulissant 6 × 3 (glisse vers la gauche, laissez 6 blocs libres de ce côté), barrière levante 5 × 2 (le caisson à gauche reste plein), porte blindée de bunker 4 × 4 (battante), bornes anti-bélier 3 × 2 (s'enfoncent dans le sol, arrêtent les véhicules). Mêmes droits que les autres portes."
        }),
        new Page("Commerce et fret", new String[] {
            "Le stock d'une nation, ce sont les objets réellement présents dans ses Entrepôts (gare ou port). 2 Entrepôts de base, +1 tous les 4 États : choisissez bien leurs emplacements.",
            "Un accord crée des commandes. Rien ne part tout seul : il faut un train à quai (ou un cargo côtier au port : recherche « Travaux ferroviaires et marine marchande »).",
            "Au quai (clic droit sur l'Entrepôt) : « Tout charger automatiquement et partir ». Les commandes prêtes montent dans les wagons, un client par wagon, puis le train part une fois chargé.",
            "À l'arrivée, le train décharge petit à petit dans l'Entrepôt du client, puis rentre.",
            "« Pénurie » = il manque des objets dans vos Entrepôts.",
            "Proposer : menus déroulants avec recherche, quantités à taper. Partenaire « Toutes les nations » = offre publique à la Bourse.",
            "Bourse : offres publiques de toutes les nations (une ressource contre des pax). Bouton Vendre ou Acheter : le contrat est signé tout de suite, livraison physique comme d'habitude. 3 jours par offre, 5 par nation."
        }),
        new Page("Industrie", new String[] {
            "Événements mondiaux (onglet Événement, /evenement) : lancés par les admins, par exemple « 1 000 000 de blé pour un pays touché par la famine ». Tout le monde donne depuis son inventaire ; les 3 nations qui ont le plus donné gagnent des PP en plus pendant quelques jours.",
            "Centrale à charbon, moteur industriel, usines et chaînes d'assemblage : mod Pax Industrie (à installer avec Create)."
        }),
        new Page("Armes", new String[] {
            "Les armes se vendent dans l'onglet Commerce, comme le reste : contrat, puis livraison par convoi depuis vos Entrepôts. Pas de quota d'export.",
            "Don d'armes (prix 0) : prêt-bail.",
            "Les armes reçues d'un autre pays ne se revendent pas.",
            "Licences (Diplomatie › fiche d'une nation › Licences…) : prêtez une technologie contre des pax à chaque cycle. Effet immédiat ; elle s'arrête si l'un des deux la résilie, si l'autre la recherche lui-même ou ne paie plus. 2 licences accordées au plus par nation, une licence reçue par semaine, technologie acquise depuis 2 jours.",
            "Radars : 6 par nation, fixes et mobiles (FuMO25, GF300, ARABEL, NG). /nation radars. Ils ne repèrent que les aéronefs en vol, plus les tirs d'artillerie (contre-batterie, 30 s)."
        }),
        new Page("Recherche", new String[] {
            "La recherche débloque la fabrication des armes et équipements (SBW), le pilotage des véhicules et navires (Pax Naval) et la pose des trains (PaxRail). Le fusil de chasse est libre. Véhicule d'une autre nation : ses alliés le conduisent, les neutres montent en passager, les ennemis (guerre, rivaux) pas du tout. Un véhicule vide depuis 30 min devient volable : votre nation paie son entretien jusqu'à ce qu'un joueur d'une autre nation l'emporte. Rangez-le au garage. Pas de tirs amis entre membres d'une nation ni entre alliés.",
            "Durées sans Calculateurs ni remise : génération I ≈ 5 h, II 1,6 jour, III 4 jours, IV 6,4 jours. Minimum, même avec tous les Calculateurs : II 12 h, III 1,5 jour, IV 3 jours. La génération III s'ouvre au jour 7 de la saison, la IV au jour 15.",
            "Diffusion : une recherche déjà connue ailleurs coûte −20 %, jusqu'à −70 % (et une durée minimale réduite d'autant) quand la moitié des autres nations actives la connaissent. −15 % de plus si un allié la connaît, −50 % si vous l'utilisez sous licence. La première nation à finir une recherche reçoit la prime du pionnier (pax et PP).",
            "Certains focus offrent directement une recherche (Usines d'armement, Marine, Réseau ferré, Aviation militaire…).",
            "Lignes Hélicoptères (Little Bird et Écureuil dès le début, puis Mi-28 et Tigre) et Automobile (utilitaires, camions et tracteurs Frontline Combat).",
            "Les armes TACZ et les véhicules d'Ultima Ratio (CAESAR, Leclerc, Griffon, Rafale…) sont dans les mêmes lignes. Une arme TACZ non recherchée ne tire pas.",
            "La recherche demande des puces : silicium → Graveur (grave la puce) → Calculateur (fait la recherche).",
            "Une puce s'use : son écran affiche le temps qui lui reste.",
            "Plus d'emplacements de recherche avec le focus « Institut de recherche ».",
            "Beaucoup de focus accélèrent les prochaines recherches d'une ligne (+50 % sur 1 ou 2 recherches) : le bonus s'affiche en or sous le nom de la ligne.",
            "Les focus d'infrastructure livrent des rails et de l'enrobé à l'Entrepôt de la capitale (Réseau ferré, Grands travaux, Routes nationales, Grandes lignes)."
        }),
        new Page("Serveur RP moderne", new String[] {
            "Objets hors époque retirés des inventaires : épées, arbalètes, boucliers, armures de fer/or/diamant, armures pour chevaux, élytres, totems, perles de l'Ender, pommes d'or enchantées, potions de force et de régénération.",
            "Pas de magie : enchantements effacés, table d'enchantement fermée.",
            "Luminaires modernes (onglet Pax Imperia) : plafonnier, dalle et réglette LED, spot, suspension et applique se fixent sur la face visée (plafond, mur, sol) ; lampadaire et lampe de bureau se posent au sol. Clic droit : allumer ou éteindre.",
            "Véhicules fantaisistes de SBW (Kirov, char Prisme, tours laser…) : on ne peut pas y monter.",
            "Outils, vêtements de cuir, arcs et flèches (chasse) et selles restent autorisés. Selle : 5 cuirs, 2 ficelles, 1 fer.",
            "Pas de monstres (zombies, squelettes, creepers, phantoms, pillards…) : ils n'apparaissent plus.",
            "Élevage : 100 animaux au plus par nation sur son territoire, plus 50 chevaux, ânes et mulets (animaux apprivoisés non comptés), et 16 au plus par chunk partout. Zone libre : 30 animaux au plus par joueur. /nation elevage. Les animaux sauvages sont plus rares (réglés par le serveur).",
            "Sans la recherche, impossible de fabriquer une arme ou un véhicule (établi, forge, établi d'armurier TACZ, table d'assemblage SBW). À la table d'assemblage, le prix en pax du véhicule choisi s'affiche sous la fenêtre.",
            "Sans Nether ni monstres : poudre à canon (charbon + poudre d'os + silex → 3), ficelle (laine → 4), colle/slime (argile + algue + sucre), tige de blaze (redstone/or/redstone), quartz (diorite au haut fourneau), netherite (tungstène + or + diamant), sable des âmes (sable + terre + poudre d'os). Liste complète : GUIDE_JOUEUR.",
            "Create : brûleur vide (7 plaques de fer + barreaux), brûleur allumé (+ 2 blocs de charbon, briquet, cuivre), base de gâteau de blaze (œuf, sucre, poudre de blaze)."
        }),
        new Page("Chat", new String[] {
            "/chat nation : vos messages vont aux membres de votre nation. /chat allies : à votre nation et à ses alliés.",
            "/chat global : retour au chat de tout le serveur (canal par défaut à chaque connexion). /chat : voir son canal.",
            "Un seul message sans changer de canal : /cn, /ca ou /cg suivi du message."
        }),
        new Page("Drapeaux", new String[] {
            "Drapeau (mât) : 3 pépites de fer en colonne + 4 laines blanches. Posez-le en haut d'un mât (barrières, barreaux) : il flotte vers votre droite.",
            "Drapeau mural : 3 pépites de fer + 6 laines blanches, à poser sur une façade.",
            "Étendard (drapeau + 2 bâtons) : à porter en main. Clic droit sur le sol pour le planter, clic droit pour le reprendre, accroupi + clic droit pour choisir le drapeau.",
            "Il montre le drapeau de votre nation et suit ses changements de régime.",
            "Clic droit : choisir un autre drapeau (recherche par nom) et la taille : petit, moyen ou grand. Seuls les membres de la nation peuvent le modifier."
        }),
        new Page("Marché mondial", new String[] {
            "Onglet Marché mondial : le reste du monde rachète 23 produits : cultures, pain, viandes crues et cuites, poisson, cuir, laine, bois (toutes essences), charbon, fer, acier, cuivre, or, redstone, lapis. Diamants, quartz, silicium, terres rares, briques et verre se vendent entre joueurs.",
            "Sa demande est limitée et commune à tout le serveur : chaque vente la réduit et fait baisser le prix. Épuisée, il n'achète plus.",
            "La demande se recharge en 24 h : vendre un peu chaque jour rapporte plus que tout vider d'un coup.",
            "Votre inventaire → votre compte. Le chef et les ministres peuvent vendre le stock des Entrepôts → trésor.",
            "Acheter (onglet en haut à droite) : le monde vend pain, pommes, cacao, acajou, cerisier et palétuvier avec leurs pousses, bambou, terre cuite de toutes les couleurs, teintures, plumes, livres, miel et slime, payés avec votre compte personnel. Boutons 16 et 64 (Maj : 64 et 256) ou clic sur une carte pour une quantité précise ; plafonné à l'offre, à la place dans l'inventaire et au compte. Offre limitée : chaque achat fait monter le prix (jusqu'à ×2), recharge en 24 h.",
            "Entrepôt national : stockage de la nation (1 tous les 10 États, au moins 1), vendu au Marché mondial (colonne « Entrepôts », chef et ministres). Pas de quai de fret."
        }),
        new Page("Météo", new String[] {
            "Chaque région a son temps : pluie à Londres, soleil à Madrid, neige à Moscou. Vous voyez le temps de l'endroit où vous êtes.",
            "Les perturbations arrivent de l'Atlantique et traversent l'Europe d'ouest en est. Climat réel : Méditerranée sèche l'été, neige à l'est et au nord l'hiver, tempêtes de sable au Sahara.",
            "Saisons : printemps, été, automne, hiver, d'une semaine réelle chacune.",
            "Brouillard et tempêtes de neige ou de sable : on ne voit qu'à 30-40 blocs (un peu moins loin sous l'orage). Sous terre, la vue redevient normale.",
            "Neige au sol et sur les toits là où il gèle (plus en montagne), glace sur les lacs et rivières par grand froid (jamais en mer ni sur les côtes) ; tout fond au redoux.",
            "Le mauvais temps (pluie, orage, neige, brouillard, tempêtes) dure 45 min au plus au même endroit, puis ne revient pas avant 2 h 15 au moins. Orages surtout l'été. Les éclairs ne font ni feu ni dégâts, sauf ceux attirés par un paratonnerre : ils le frappent vraiment (Create: New Age).",
            "Bulletin : pastille météo en haut du menu N, ou /meteo (prévisions jusqu'à 48 h, grandes villes)."
        }),
        new Page("Guerre et cartes", new String[] {
            "Guerre : onglet Guerre et carte en mode guerre (revendications, créneaux de combat, capture des États). Hors guerre, ni explosions, ni armes, ni véhicules ne cassent de bloc dans un État revendiqué.",
            "Matériel acheté à un autre pays : votre nation peut l'utiliser (tirer, monter) sans la recherche. Pour le fabriquer, il faut la recherche ou la licence.",
            "JourneyMap : les territoires de chaque nation apparaissent sur la carte et la minimap. BlueMap : calques « Nations » et « États » sur la carte web."
        }),
        new Page("Diplomatie et Parlement", new String[] {
            "Diplomatie : alliances, pactes de non-agression, rivaux. Les alliances servent aussi à fonder les unions.",
            "Une alliance se signe en jeu : le traité (document) doit être signé par le chef ou un ministre de chaque pays, en main propre.",
            "Ministres : presque tous les droits du chef (focus, recherche, commerce, trésor, salaires et impôts, territoire, alliances, pactes, paix, garanties, licences, embargos, décisions d'équipement). Restent au chef : exclure, nommer ou rétrograder, transmettre la direction, dissoudre ; rivalité, guerre, rupture d'un accord, cession d'États, coalitions, unions, fusions et fantoches, proclamer une nation.",
            "Onglets du panneau de droite : Fiche (la nation choisie), Vue d'ensemble (coalitions, alliances, guerres du serveur), Coalitions, Lettres.",
            "Coalitions : bloc de nations alliées entre elles (60 PP). L'adhésion se signe en main propre sur un traité de coalition. Une coalition par nation. Un membre attaqué déclenche un appel aux armes : rejoindre la guerre ou ignorer.",
            "Garantie d'indépendance (20 PP) : si la nation garantie est attaquée, vous recevez un appel aux armes (pas tant que la guerre est fermée). Union personnelle Hanovre – Royaume-Uni : +1 contrat et +0,5 PP/h chacun ; rompue si l'appel est ignoré, en cas de rivalité ou de guerre, ou à la demande de l'un des deux.",
            "Fusion (Fusion / fantoche…) : la nation absorbée disparaît, ses États, citoyens, trésor et terres historiques passent à l'autre, sans coût ni plafond. Ses terres non revendiquées deviennent nationales « via » elle.",
            "Fantoche : prend le nom de son suzerain (Pologne allemande), une teinte proche de sa couleur, entre dans ses guerres, ne fait ni guerre ni alliance seul et lui verse 15 % de ses impôts. Seul le suzerain le libère.",
            "Lettres : le chef et les ministres écrivent à une nation, à toute leur coalition (bouton Coalition) ou à toutes (lettre ouverte). Elles restent dans la boîte de la nation, même hors ligne.",
            "Rachat d'États : avec un focus de rachat, proposez un prix pour un État revendiqué (bouton « Rachat d'États… »). L'autre chef cède ou refuse.",
            "Parlement : en démocratie, avec 5 joueurs et le focus Parlement. +2 PP par heure.",
            "Les députés votent le prochain focus et la prochaine recherche ; le président tranche les égalités."
        })
    };

    /**
     * Static, so the selected chapter belongs to the class rather than to one screen object:
     * closing and reopening the guide shows the chapter last chosen. Only mouseClicked writes it,
     * and only with an index below rows.size(), which after a full render equals PAGES.length.
     * That keeps PAGES[page] in range.
     */
    private static int page = 0;
    /**
     * Hit boxes of the title rows as {left, top, right, bottom}, in PAGES order. They are rebuilt
     * on every render and read by mouseClicked. Before the first render the list is empty, so a
     * click cannot change the page.
     */
    private final List<int[]> rows = new ArrayList<>();

    public GuideScreen() { super("Guide"); }

    @Override public int tab() { return 8; }

    /**
     * Because renderContent derives every size from width and contentBottom() each frame, nothing
     * has to be rebuilt here when the window is resized.
     */
    @Override protected void initContent() { /* panneau calculé dans renderContent */ }

    /**
     * Paints the chapter list and then the chosen chapter, filling rows as a side effect.
     * mouseClicked depends on that side effect, so clicks are always tested against the layout of
     * the most recent frame.
     */
    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Both cards span the same vertical band, from a fixed top of 50 down to the bottom edge
        // the base class reports.
        int top = 50, bottom = contentBottom();
        // The list width follows the screen width. In compact mode it takes a third of the width
        // but never less than 120 (width 300 gives max(120, 100) = 120). Otherwise it takes a
        // quarter but never more than 220 (width 640 gives 160, width 1000 gives 220).
        int listW = compact() ? Math.max(120, width / 3) : Math.min(220, width / 4);
        // Clearing first keeps rows to exactly one entry per page from this frame. Without it, old
        // rectangles would pile up, and indices past 20 would be fed to PAGES[page] on the next
        // frame.
        rows.clear();
        Theme.card(g, 8, top, listW, bottom - top);
        int y = top + 8;
        // The heading takes 16 pixels, so the first title row starts at top + 24.
        Theme.title(g, font, "Guide du dirigeant", 16, y); y += 16;
        // Divides the space left under the heading evenly among the pages and clamps the step to
        // 11..18 pixels. Example: bottom 400 leaves (400 - 74 - 6) / 21 = 15, so step 15. A very
        // tall screen is held at 18.
        int step = Math.max(11, Math.min(18, (bottom - y - 6) / PAGES.length));
        // Each row is drawn 2 pixels shorter than its step, which leaves a visible gap between
        // rows. With step 15, rows are 13 high.
        int rh = step - 2;
        for (int i = 0; i < PAGES.length; i++) {
            // The hover result only chooses a background colour. Its box, x 11 with width listW -
            // 6, matches the filled area and the rectangle stored in rows.
            boolean sel = i == page, hover = Theme.in(mouseX, mouseY, 11, y, listW - 6, rh);
            // The fill runs from x 11 to listW + 5. Selection wins over hover, so the chosen row
            // keeps its colour even under the cursor.
            g.fill(11, y, 8 + listW - 3, y + rh, sel ? 0xFF2C2A20 : (hover ? 0xFF23272A : 0xFF1A1D20));
            // The selected row also gets a 2-pixel accent strip on its left edge, in the same gold
            // as its label.
            if (sel) g.fill(11, y, 13, y + rh, 0xFFF0D68A);
            // Numbers the title from 1, not 0. Theme.fit is given listW - 20 to match the label's
            // start at x 18. The vertical offset (rh - 8) / 2 centres an 8-pixel label: a 13-pixel
            // row gives an offset of 2.
            g.drawString(font, L.tr(Theme.fit(font, (i + 1) + ". " + PAGES[i].title(), listW - 20)), 18, y + (rh - 8) / 2,
                    sel ? 0xFFF0D68A : 0xFFE8E2CC, false);
            // Stored with the same bounds as the fill, so a click selects exactly what is painted.
            // The right and bottom edges are tested as exclusive in mouseClicked.
            rows.add(new int[]{11, y, 8 + listW - 3, y + rh});
            y += step;
        }
        // The text card starts 8 pixels after the list and ends 8 pixels from the right edge.
        // Example: listW 220 on a 1000-wide screen gives x 236 and w 756.
        int x = 8 + listW + 8, w = width - 8 - x;
        Theme.card(g, x, top, w, bottom - top);
        // Indexed directly. This relies on page always having been set from a rows index that was
        // bounded by PAGES.length.
        Page p = PAGES[page];
        y = top + 10;
        // The title is drawn 10 pixels into the card. Body lines use the same inset and are
        // wrapped to w - 20, leaving 10 pixels on each side.
        Theme.title(g, font, p.title(), x + 10, y); y += 16;
        for (String line : p.lines()) {
            // Stops before starting a line when fewer than 10 pixels remain above the 8-pixel
            // bottom margin. Later lines of a long page are simply not drawn, because the panel
            // has no scrolling.
            if (y + 10 > bottom - 8) break;
            // The line cap allows one line per 10 pixels of room left, and at least 1. For
            // example, y 100 with bottom 400 allows (400 - 8 - 100) / 10 = 29 lines. The y
            // returned by wrap, plus 6, is where the next paragraph starts, so paragraphs are
            // separated by a 6-pixel gap.
            y = Theme.wrap(g, font, line, x + 10, y, w - 20, 0xFFE8E2CC, Math.max(1, (bottom - 8 - y) / 10)) + 6;
        }
    }

    /**
     * Any mouse button selects a chapter, because button is only passed on to the base class.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The base class sees the click first. If it handles the click, the chapter list is not
        // tested, so controls the base class draws over this area take priority.
        if (super.mouseClicked(mx, my, button)) return true;
        // Checks the rectangles from the last frame in list order. Rows do not overlap, so at most
        // one can match, and its index is the page number.
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            // Returns at once after a match. The new page is only shown from the next render, when
            // renderContent reads the static field again.
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) { page = i; return true; }
        }
        // Returning false tells the caller the click was not used here, so it can handle it
        // further.
        return false;
    }

    /**
     * A record gives each chapter immutable title and lines references. The lines array itself is
     * not copied, and PAGES is the only place that builds these records.
     */
    private record Page(String title, String[] lines) { }
}
