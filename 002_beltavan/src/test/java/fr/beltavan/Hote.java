package fr.beltavan;

import net.minecraft.server.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Démarre le programme sur l'hôte de remplacement, comme la commande de lancement du README,
 *  et garde ce qu'il affiche. Un hôte par JVM (Surefire lance chaque classe de test à part). */
public final class Hote {

    public final List<String> sortie = new ArrayList<>();
    public final Main main;

    public Hote() {
        try {
            main = new Main(Files.createTempDirectory("run"), sortie::add);
            main.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tape les lignes et rend ce qu'elles ont affiché. */
    public String taper(String... lignes) {
        int debut = sortie.size();
        for (String l : lignes) main.exec(l);
        return String.join("\n", sortie.subList(debut, sortie.size()));
    }
}
