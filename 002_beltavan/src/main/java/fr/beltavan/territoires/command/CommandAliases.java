package fr.beltavan.territoires.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Alias des commandes françaises : sous-commandes anglaises (/nation create, /meteo season…),
 * puis noms courts de la commande elle-même (/n, /canal…). Chaque alias reprend les droits,
 * l'action et les arguments de l'original.
 */
public final class CommandAliases {
    private CommandAliases() {}

    /** Commande → noms courts. */
    private static final Map<String, List<String>> RACINES = Map.of(
            "nation", List.of("n"),
            "chat", List.of("canal", "channel"),
            "meteo", List.of("météo"));

    /** Commande → paires {alias anglais, sous-commande}. */
    private static final Map<String, String[][]> SOUS = Map.of(
            "nation", new String[][] {
                {"create", "creer"}, {"join", "rejoindre"}, {"leave", "quitter"},
                {"invite", "inviter"}, {"kick", "exclure"}, {"leader", "chef"}, {"rank", "rang"},
                {"claim", "revendiquer"}, {"unclaim", "abandonner"}, {"map", "carte"},
                {"list", "liste"}, {"countries", "pays"}, {"disband", "dissoudre"},
                {"capital", "capitale"}, {"city", "ville"}, {"vehicles", "vehicules"},
                {"breeding", "elevage"}, {"gifts", "dotations"}},
            "chat", new String[][] {{"ally", "allie"}, {"spy", "espion"}},
            "meteo", new String[][] {{"season", "saison"}});

    /** Ajoute les alias de la commande {@code root}, déjà enregistrée. */
    public static void apply(CommandDispatcher<CommandSourceStack> d, String root) {
        // If the command is not registered, there is nothing to alias.
        CommandNode<CommandSourceStack> racine = d.getRoot().getChild(root);
        if (racine == null) return;
        // a[0] is the English alias and a[1] the existing subcommand it copies.
        for (String[] a : SOUS.getOrDefault(root, new String[0][])) {
            CommandNode<CommandSourceStack> cible = racine.getChild(a[1]);
            // Skipped when the subcommand is absent or a node with the alias name already exists,
            // so no existing node is overwritten and repeated calls add nothing.
            if (cible != null && racine.getChild(a[0]) == null) racine.addChild(copie(a[0], cible).build());
        }
        // Runs after the subcommand aliases, so short names such as /n also get the English
        // subcommands.
        for (String alias : RACINES.getOrDefault(root, List.of())) {
            // A short name is registered only when it is free, so an existing root command with
            // that name is kept.
            if (d.getRoot().getChild(alias) == null) d.register(copie(alias, racine));
        }
    }

    /** Nœud {@code nom} aux mêmes droits, action et enfants que {@code cible}. */
    private static LiteralArgumentBuilder<CommandSourceStack> copie(String nom, CommandNode<CommandSourceStack> cible) {
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal(nom)
                .requires(cible.getRequirement()).executes(cible.getCommand());
        // The copy shares the original's current child nodes; children added to the original after
        // this call do not appear under the alias.
        for (CommandNode<CommandSourceStack> enfant : cible.getChildren()) b.then(enfant);
        return b;
    }
}
