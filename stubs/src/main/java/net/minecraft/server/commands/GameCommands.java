// Stand-in for Minecraft (not served): a few of the game's own commands, for operators: give, fill, gamemode, weather, reload.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

public final class GameCommands {

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.player()).then(Commands.argument("item", ITEM)
                        .executes(c -> give(c, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.literal("fill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos()).then(Commands.argument("to", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", ResourceLocationArgument.id()).executes(GameCommands::fill)))));
        d.register(Commands.literal("gamemode").requires(s -> s.hasPermission(2))
                .then(Commands.argument("gamemode", StringArgumentType.word()).executes(c -> {
                    GameType g = GameType.byName(StringArgumentType.getString(c, "gamemode"));
                    c.getSource().getPlayerOrException().setGameMode(g);
                    c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + g.getName()), true);
                    return 1;
                })));
        d.register(Commands.literal("weather").requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear").executes(c -> weather(c, false, false)))
                .then(Commands.literal("rain").executes(c -> weather(c, true, false)))
                .then(Commands.literal("thunder").executes(c -> weather(c, true, true))));
        d.register(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            c.getSource().getServer().reloadResources(List.of()).join();
            c.getSource().getServer().getPlayerList().reloadResources(); // the new data goes to the players
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            return 1;
        }));
    }

    /** The game's item argument: an id, then its components ("plans[custom_data={tech:\"x\"}]"). */
    private static final ArgumentType<ItemParser.ItemResult> ITEM = r -> new ItemParser(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)).parse(r);

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "targets");
        ItemParser.ItemResult item = c.getArgument("item", ItemParser.ItemResult.class);
        var id = BuiltInRegistries.ITEM.getKey(item.item().value());
        p.getInventory().add(new ItemStack(item.item(), count, item.components()));
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + p.getGameProfile().getName()), true);
        return count;
    }

    /** The weather of the overworld, for a drawn time. */
    private static int weather(CommandContext<CommandSourceStack> c, boolean rain, boolean thunder) {
        ServerLevel l = c.getSource().getServer().overworld();
        int time = !rain ? ServerLevel.clearDuration(l.getRandom()) : thunder ? ServerLevel.thunderDuration(l.getRandom()) : ServerLevel.rainDuration(l.getRandom());
        l.setWeatherParameters(rain ? 0 : time, rain ? time : 0, rain, thunder);
        c.getSource().sendSuccess(() -> Component.literal("Set the weather to " + (!rain ? "clear" : thunder ? "rain & thunder" : "rain")), true);
        return time;
    }

    private static int fill(CommandContext<CommandSourceStack> c) {
        BlockPos a = BlockPosArgument.getBlockPos(c, "from"), b = BlockPosArgument.getBlockPos(c, "to");
        var id = ResourceLocationArgument.getId(c, "block");
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            c.getSource().sendFailure(Component.literal("Unknown block '" + id + "'"));
            return 0;
        }
        BlockState s = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(a, b)) if (c.getSource().getLevel().setBlock(p, s, 3)) n++;
        int filled = n;
        c.getSource().sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
        return n;
    }

    private GameCommands() {}
}
