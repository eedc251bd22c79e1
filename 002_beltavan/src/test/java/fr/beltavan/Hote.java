package fr.beltavan;

import net.minecraft.server.MixinHost;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Démarre le programme sur l'hôte de remplacement comme la commande de lancement du README : dans le
 *  chargeur de classes qui applique les mixins, et garde ce qu'il affiche. Un hôte par JVM (Surefire
 *  lance chaque classe de test à part). */
public final class Hote {

    /**
     * This gets every line the program prints; taper returns only the lines added during its own
     * call.
     */
    public final List<String> sortie = new ArrayList<>();
    private final ClassLoader cl;
    private final Object main;
    private final Method exec;

    /** {@code config} : des paires (fichier, contenu TOML) écrites dans le dossier config/ du monde avant
     *  le démarrage, comme l'administrateur d'un serveur. */
    public Hote(String... config) {
        try {
            java.nio.file.Path run = Files.createTempDirectory("run");
            // Config entries go in pairs; an odd last entry is ignored.
            for (int i = 0; i + 1 < config.length; i += 2)
                Files.writeString(Files.createDirectories(run.resolve("config")).resolve(config[i]), config[i + 1]);
            cl = MixinHost.boot();
            // Code that looks up classes through the context loader then finds those of cl.
            Thread.currentThread().setContextClassLoader(cl);
            // The class is loaded by name through cl; a direct reference would go through the
            // test's own class loader.
            Class<?> k = Class.forName("net.minecraft.server.Main", true, cl);
            main = k.getConstructor(java.nio.file.Path.class, Consumer.class)
                    .newInstance(run, (Consumer<String>) sortie::add);
            k.getMethod("start").invoke(main);
            exec = k.getMethod("exec", String.class);
        } catch (Exception e) {
            // Any startup failure fails the test as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Tape les lignes et rend ce qu'elles ont affiché. */
    public String taper(String... lignes) {
        int debut = sortie.size();
        try {
            for (String l : lignes) exec.invoke(main, l);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Only this call's lines are joined, from the size recorded at the start.
        return String.join("\n", sortie.subList(debut, sortie.size()));
    }

    /** Les entités du monde principal : la clé de leur type, ou la pile d'un objet au sol (« 2 minecraft:copper_ingot »). */
    public List<String> entites() {
        Object serveur = appeler(null, "net.neoforged.neoforge.server.ServerLifecycleHooks", "getCurrentServer");
        List<String> l = new ArrayList<>();
        for (Object e : (Iterable<?>) appeler(appeler(serveur, null, "overworld"), null, "getAllEntities")) {
            String type = appeler(e, null, "getType").toString();
            // Item entities are reported by their stack, for example "2 minecraft:copper_ingot";
            // other entities by their type key.
            l.add(type.equals("entity.minecraft.item") ? appeler(e, null, "getItem").toString() : type);
        }
        return l;
    }

    /** Lance l'hôte dans un autre processus sur le dossier du monde, comme start.sh, les mots sur son entrée (à leur
     *  fin, il s'arrête et sauve) ; rend ce qu'il affiche, journal compris. */
    public static String lancer(java.nio.file.Path run, String... mots) throws Exception {
        // The child uses this JVM's java binary and the same classpath.
        Process p = new ProcessBuilder(java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.minecraft.server.Main", "--run", run.toString())
                .redirectErrorStream(true).start();
        // Closing the stream marks the end of the words, which is what makes the host stop and
        // save.
        try (var in = p.getOutputStream()) {
            in.write((String.join("\n", mots) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // The output is read fully before waitFor, so the child never blocks on a full pipe.
        String s = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        p.waitFor();
        return s;
    }

    /** Lit un champ public ou appelle une méthode publique sans argument d'une classe du programme ou
     *  de l'hôte (statique si la cible est nulle). */
    public Object appeler(Object cible, String classe, String membre) {
        try {
            // With a target, its class is used and classe is ignored.
            Class<?> k = cible != null ? cible.getClass() : Class.forName(classe, true, cl);
            // Public fields, inherited ones included, are checked before methods, so a field hides
            // a method of the same name.
            for (var f : k.getFields()) if (f.getName().equals(membre)) return f.get(cible);
            return k.getMethod(membre).invoke(cible);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
