package fr.beltavan.territoires.compat;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.util.Tr;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Plafonds par bloc imposés aux machines Create ({@link Config#CREATE_LIMITS}). Une machine dont la
 * structure dépasse un plafond ne s'assemble pas.
 */
public final class CreateLimits {
    private CreateLimits() {}

    /** Identifiant de la foreuse mécanique de Create. */
    static final String DRILL = "create:mechanical_drill";

    /**
     * Vérifie les blocs de la machine à assembler. Retourne un {@link Throwable} (une {@code AssemblyException})
     * si un plafond est dépassé, ou {@code null} si tout va bien.
     *
     * <p>Les blocs sont lus par réflexion ({@code getBlocks()}) ; seules les valeurs {@code StructureBlockInfo}
     * sont comptées.
     */
    public static Throwable check(Object contraption, Level level, BlockPos pos) {
        // Limits are reparsed from the config on each check, so a config change applies at the
        // next assembly.
        Map<String, Integer> limits = limits();
        Map<?, ?> blocks;
        try {
            // getBlocks is reached by reflection so this class compiles without depending on
            // Create's types.
            blocks = (Map<?, ?>) contraption.getClass().getMethod("getBlocks").invoke(contraption);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null; // API Create différente : on ne bloque pas à tort.
        }
        // On ne compte que les blocs plafonnés.
        Map<String, Integer> count = new HashMap<>();
        for (Object info : blocks.values()) {
            if (info instanceof StructureTemplate.StructureBlockInfo bi) {
                String id = BuiltInRegistries.BLOCK
                        .getKey(bi.state().getBlock()).toString();
                // Only blocks that have a limit are counted. Other blocks never enter the map.
                if (limits.containsKey(id)) count.merge(id, 1, Integer::sum);
            }
        }
        // The first over-limit entry found produces the error. HashMap order is unspecified, so
        // when several blocks exceed their limit, which one is reported can vary.
        for (var en : count.entrySet()) {
            int max = limits.get(en.getKey());
            // Reaching the limit is allowed: with a maximum of 4, four drills pass and five fail.
            if (en.getValue() <= max) continue;
            String name = BuiltInRegistries.BLOCK
                    .get(ResourceLocation.parse(en.getKey())).getName().getString();
            Component msg = Tr.c(Tr.f(
                    "Trop de « %s » sur cette machine : %s (maximum %s sur Pax Imperia).",
                    name, en.getValue(), max));
            try { // AssemblyException est une classe de Create : chargée par réflexion.
                Class<?> c = Class.forName("com.simibubi.create.content.contraptions.AssemblyException");
                return (Throwable) c.getConstructor(Component.class).newInstance(msg);
            } catch (ReflectiveOperationException | LinkageError e) {
                return null; // classe introuvable : on laisse passer.
            }
        }
        return null;
    }

    /** Lecture de la config des plafonds → map id de bloc → max autorisé. */
    static Map<String, Integer> limits() {
        return parse(Config.strings(Config.CREATE_LIMITS));
    }

    /**
     * Interprète une liste « id = nombre » (caractère séparateur {@code =}, identifiant avant, nombre après).
     */
    static Map<String, Integer> parse(Collection<String> list) {
        Map<String, Integer> out = new HashMap<>();
        for (String s : list) {
            int i = s.indexOf('=');
            // Entries are skipped when '=' is missing (-1) or comes first (empty id).
            // "create:mechanical_drill = 4" gives the id "create:mechanical_drill" with a limit of
            // 4.
            if (i <= 0) continue;
            try {
                // A duplicate id overwrites the earlier entry, so the last one wins.
                out.put(s.substring(0, i).trim(), Integer.parseInt(s.substring(i + 1).trim()));
            } catch (NumberFormatException ignore) {
                // Entrée mal formée : ignorée.
            }
        }
        return out;
    }

    /** Relance une throwable « checked » sans la déclarer. */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void sneaky(Throwable t) throws T { throw (T) t; }
}
