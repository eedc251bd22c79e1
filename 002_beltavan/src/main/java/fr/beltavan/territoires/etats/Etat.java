package fr.beltavan.territoires.etats;

import java.util.List;

/**
 * Un Etat : id de grille, son pays reel et son pays mod, ses voisins, la
 * capitale, le type de terrain dans {@link #terrain} et ses ressources.
 */
public record Etat(
        int id, String nom, String paysReel, String iso, String paysMod,
        int nbChunks, int capitaleX, int capitaleZ, String capitaleNom,
        boolean cotiere, boolean montagne, String terrain,
        List<String> ressources, int[] voisins,
        // Emprise en coordonnees chunk globales (derivee de bbox_chunks du JSON)
        int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {}
