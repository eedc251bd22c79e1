package fr.beltavan.territoires.meteo;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Modele meteo deterministe et continu : la meteo est une fonction pure de (x, z, heure), donc un
 * meme lieu a la meme heure donne toujours la meme meteo, meme apres rechargement (jamais stocke).
 *
 * <p>Chaque lieu a sa temperature (latitude, longitude, saison, altitude) et son humidite ; le temps
 * en derive : pluie, neige, orage, brouillard, tempete de sable au sud.
 */
public final class Climat {

    /** Rayon de la Terre, en metres. */
    private static final double R = 6_371_007.2;
    /** Origine de la projection (52 N, 10 E). */
    private static final double LAT0 = Math.toRadians(52.0);
    private static final double LON0 = Math.toRadians(10.0);
    /** Coordonnees projetees du bloc (0, 0), et echelle (metres par bloc). */
    private static final double E0 = 4_525_000, N0 = 3_425_000, ECHELLE = 175.0;

    /** Bruits des fronts, de la brume et des anomalies de temperature. */
    private final ImprovedNoise fronts, fronts2, brume, anomalie;

    /** Taille des fronts et vitesse de leur derive. */
    static final double TAILLE = 2600.0, VITESSE = 450.0;

    /** Seuils d'humidite des types de temps. */
    static final double NUAGES = 0.0, PLUIE = 0.17, FORT = 0.34, BRUME = 0.4;

    public Climat(long seed) {
        RandomSource r = RandomSource.create(seed ^ 0x5DEECE66DL);
        fronts = new ImprovedNoise(r);
        fronts2 = new ImprovedNoise(r);
        brume = new ImprovedNoise(r);
        anomalie = new ImprovedNoise(r);
    }

    /* ============================ geographie ============================ */

    /** Bloc (x, z) vers { latitude, longitude } -- en degres (projection azimutale equivalente). */
    public static double[] latLon(double x, double z) {
        // Block (0, 0) lands 204 000 m east and 215 000 m north of the 52 N, 10 E origin. X grows
        // east and z grows south, at 175 m per block.
        double X = E0 + x * ECHELLE - 4_321_000, Y = N0 - z * ECHELLE - 3_210_000;
        double rho = Math.sqrt(X * X + Y * Y);
        // At the origin rho is 0 and would divide by zero below, so the origin is returned
        // directly.
        if (rho < 1e-6) return new double[]{52.0, 10.0};
        // Clamping keeps asin in its domain against rounding and for points farther than 2R.
        double c = 2 * Math.asin(Math.min(1, rho / (2 * R)));
        double lat = Math.asin(Math.cos(c) * Math.sin(LAT0) + (Y * Math.sin(c) * Math.cos(LAT0)) / rho);
        double lon = LON0 + Math.atan2(X * Math.sin(c),
                rho * Math.cos(LAT0) * Math.cos(c) - Y * Math.sin(LAT0) * Math.sin(c));
        return new double[]{Math.toDegrees(lat), Math.toDegrees(lon)};
    }

    /** { latitude, longitude } (degres) vers bloc (x, z) -- l'inverse de {@link #latLon}, arrondi au bloc. */
    public static int[] bloc(double latDeg, double lonDeg) {
        double la = Math.toRadians(latDeg), lo = Math.toRadians(lonDeg);
        double k = Math.sqrt(2.0 / (1.0 + Math.sin(LAT0) * Math.sin(la)
                + Math.cos(LAT0) * Math.cos(la) * Math.cos(lo - LON0)));
        double X = R * k * Math.cos(la) * Math.sin(lo - LON0);
        double Y = R * k * (Math.cos(LAT0) * Math.sin(la) - Math.sin(LAT0) * Math.cos(la) * Math.cos(lo - LON0));
        // Rounds to the nearest block, so latLon of the result is only within half a block of the
        // input.
        return new int[]{(int) Math.round((X + 4_321_000 - E0) / ECHELLE), (int) Math.round(-(Y + 3_210_000 - N0) / ECHELLE)};
    }

    /** Cycle saisonnier dans [-1, 1] : 1 au plus chaud de l'annee (phase 0.36), -1 au plus froid. */
    static double chaleur(double phase) { return Math.cos(2 * Math.PI * (phase - 0.36)); }

    /* ============================ temperature ============================ */

    /** Temperature moyenne annuelle (degres) selon la latitude et la longitude. */
    static double moyenne(double lat, double lon) {
        // Example: 52 N, 10 E gives 21 - 0.55 * 22 = 8.9 degrees. East of 15 E loses 0.04 per
        // degree.
        double t = 21 - 0.55 * (lat - 30) - 0.04 * Math.max(0, lon - 15);
        if (lat > 56 && lon < 14) t += 2.5;
        if (lat < 33 && lon > -10) t += 1.5;
        return t;
    }

    /** Amplitude saisonniere (degres), entre 5 et 15. */
    static double amplitude(double lat, double lon) {
        // Example: 10 E gives 6 + 3.4 = 9.4. At 40 W the 0.9 result is raised to 5.
        double a = 6 + 0.17 * (lon + 10);
        if (lat > 60) a += 2;
        return Math.max(5, Math.min(15, a));
    }

    public double temperature(double x, double y, double z, double h, double phase) {
        double[] ll = latLon(x, z);
        double t = moyenne(ll[0], ll[1]) + amplitude(ll[0], ll[1]) * chaleur(phase);
        t += 3.5 * anomalie.noise(x / 9000.0, z / 9000.0, h / 30.0); // remous regionaux
        // Example: y = 200 loses 10.8 degrees. The 30-degree cap is reached near y = 413.
        if (y > 80) t -= Math.min(30, (y - 80) * 0.09);              // refroidissement en altitude, plafonne
        return t;
    }

    /* ============================ condensation ============================ */

    /** Correction d'humidite selon la region et la saison (l'ete asseche le sud). */
    static double humidite(double lat, double lon, double phase) {
        // Only the warm half of the year dries. In winter ete is 0.
        double ete = Math.max(0, chaleur(phase));
        double b = 0.0;
        // The latitude bands are exclusive. The west and east corrections below add on top of
        // them.
        if (lat < 31) b -= 0.75;                                          // desert : toujours sec
        else if (lat < 34.5) b -= 0.35 + 0.25 * ete;                      // bord du desert, plus sec en ete
        else if (lat < 44.5 && lon > -10) b -= 0.32 * ete;                // sud : ete sec
        if (lon < 4 && lat > 45) b += 0.07;                              // ouest : plus humide
        if (lon > 40) b -= 0.06;                                          // est lointain : plus sec
        return b;
    }

    /** Champ des fronts, qui derive avec le temps a la vitesse VITESSE. */
    double perturbation(double x, double z, double h) {
        // Fronts move toward +x by VITESSE blocks per unit of h, while w slowly reshapes them.
        double u = (x - VITESSE * h) / TAILLE, v = z / TAILLE, w = h / 7.0;
        return 0.7 * fronts.noise(u, v, w) + 0.35 * fronts2.noise(u * 2.3, v * 2.3, w * 1.8 + 40);
    }

    /* ============================ temps du lieu ============================ */

    /** Duree max d'un orage : au-dela, il tourne en averses. */
    public double orageMax = 0.75;
    /** Duree max d'une pluie quand geneMax est nul : au-dela, le ciel redevient nuageux. */
    public double pluieMax = 1.0;

    // ---- Episodes genants : au plus geneMax dans chaque periode de geneMax + genePause ;
    // 0 = pas de fenetre. -------
    public double geneMax = 0.75;   // genant le plus long
    public double genePause = 2.25; // calme entre deux genants
    /** Pas de remontee dans le temps. */
    static final double PAS = 1.0 / 60.0;

    public static boolean genant(Temps t) { return t != Temps.CLAIR && t != Temps.NUAGEUX; }
    /** Position dans la fenetre d'episodes genants ; -1 hors fenetre. Une fenetre par periode. */
    double dansFenetre(double x, double z, double h) {
        // Callers only use the window when geneMax > 0.
        if (geneMax <= 0) return 0;
        // Example: defaults give a period c = 3 with a 0.75 window. The window moves with the
        // fronts along x, and the sine shifts it by up to half a period along z.
        double c = geneMax + Math.max(0, genePause), ph = h - x / VITESSE + 0.5 * c * Math.sin(z / 30000.0);
        // Double modulo keeps m in [0, c) when ph is negative.
        double m = ((ph % c) + c) % c; return m < geneMax ? m : -1;
    }

    /** Vrai si, depuis le debut de la fenetre, aucun episode genant n'a deja pris fin. */
    boolean premierEpisode(double x, double y, double z, double h, double phase, double depuis) {
        boolean commence = false;
        // Steps back in 1/60 steps to the window start. The default 0.75 window costs up to 45
        // calls to brut, and depuis = 0 returns true.
        for (double d = depuis; d > 1e-9; d -= PAS) {
            boolean g = genant(brut(x, y, z, h - d, phase));
            // False once an earlier troublesome stretch has ended inside this window.
            if (g) commence = true;
            else if (commence) return false;
        }
        return true;
    }

    /** Intensite des orages ; 0 = aucun orage. */
    public double orages = 1.5;

    /** Seuil d'humidite d'un orage, plus bas quand {@link #orages} augmente. */
    double seuilOrage() { return 0.34 - 0.05 * (orages - 1.0); }
    /** Chaleur minimale pour qu'un orage naisse, plus basse quand {@link #orages} augmente. */
    double tempOrage() { return 15 - 5 * (orages - 1.0); }

    /** Vrai si les conditions d'orage sont reunies en ce lieu a l'heure h. */
    boolean conditionsOrage(double x, double y, double z, double h, double phase, double lat, double lon) {
        if (orages <= 0) return false;
        double brut = perturbation(x, z, h);
        // Same desert test as the sandstorm case in brut, without its temperature condition.
        if (lat < 31.5 && brut > 0.33) return false;
        // Example: with orages = 1.5 the threshold is 0.315 and the minimum heat is 12.5 degrees.
        return brut + humidite(lat, lon, phase) > seuilOrage()
                && temperature(x, y, z, h, phase) >= tempOrage();
    }

    static boolean pluvieux(Temps t) { return t == Temps.PLUIE || t == Temps.AVERSES || t == Temps.ORAGE; }

    /** Temps effectif : les episodes genants hors fenetre et les pluies trop longues redeviennent nuageux. */
    public Temps temps(double x, double y, double z, double h, double phase) {
        Temps t = brut(x, y, z, h, phase);
        if (genant(t) && geneMax > 0) {
            double d = dansFenetre(x, z, h);
            if (d < 0 || !premierEpisode(x, y, z, h, phase, d)) return Temps.NUAGEUX; // sortie douce au ciel nuageux
        }
        // Without a window, rain turns cloudy when brut was already mouille() pluieMax earlier.
        if (geneMax <= 0 && pluieMax > 0 && pluvieux(t) && brut(x, y, z, h - pluieMax, phase).mouille()) return Temps.NUAGEUX;
        return t;
    }

    Temps brut(double x, double y, double z, double h, double phase) {
        double[] ll = latLon(x, z);
        double lat = ll[0], lon = ll[1];
        double brut = perturbation(x, z, h);
        double p = brut + humidite(lat, lon, phase);
        double t = temperature(x, y, z, h, phase);

        // Tempete de sable dans le desert chaud.
        if (lat < 31.5 && brut > 0.33 && t > 12) return Temps.TEMPETE_SABLE;

        // Orage ; s'il durait deja orageMax plus tot, il tourne en averses.
        if (orages > 0 && p > seuilOrage() && t >= tempOrage()) {
            // Only the single moment orageMax earlier is checked, not the whole stretch between.
            return orageMax > 0 && conditionsOrage(x, y, z, h - orageMax, phase, lat, lon) ? Temps.AVERSES : Temps.ORAGE;
        }

        if (p > 0.34) {
            if (t <= -4) return Temps.TEMPETE_NEIGE;
            if (t <= 1)  return Temps.NEIGE;
            return Temps.AVERSES;
        }
        if (p > 0.17) return t <= 1 ? Temps.NEIGE : Temps.PLUIE;

        // Brouillard : plus frequent en hiver, jamais au sud
        double hiver = Math.max(0, -chaleur(phase) + 0.30);
        // hiver goes from 0 at the hottest phase to 1.3 at the coldest, adding up to 0.182. South
        // of 33 N, 1 is subtracted.
        double f = brume.noise(x / 1700.0, z / 1700.0, h / 5.0 + 100) + 0.14 * hiver
                - (lat < 33 ? 1 : 0);
        // Fog also needs p above -0.15.
        if (f > 0.40 && p > -0.15) return Temps.BROUILLARD;

        if (p > 0.0) return Temps.NUAGEUX;
        return Temps.CLAIR;
    }
}
