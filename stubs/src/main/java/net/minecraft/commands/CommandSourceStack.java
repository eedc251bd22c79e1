// Stand-in for Minecraft (not served): who runs a command, where, and with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Consumer;

public class CommandSourceStack {

    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here"));

    private final MinecraftServer server;
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final Consumer<String> console;
    private final CommandSource source;

    public CommandSourceStack(MinecraftServer server, Entity entity, Vec3 position, ServerLevel level, int permission, Consumer<String> console) {
        this(server, entity, position, level, permission, console, null);
    }

    private CommandSourceStack(MinecraftServer server, Entity entity, Vec3 position, ServerLevel level, int permission, Consumer<String> console, CommandSource source) {
        this.source = source;
        this.server = server;
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.console = console;
    }

    /** The source of a player's command: their place and their permission level. */
    public static CommandSourceStack of(ServerPlayer p) {
        return new CommandSourceStack(p.getServer(), p, p.position(), p.serverLevel(),
                p.getServer().getProfilePermissions(p.getGameProfile()), null);
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public boolean hasPermission(int level) { return permission >= level; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }


    public String getTextName() { return entity != null ? entity.getName().getString() : "Server"; }
    public Component getDisplayName() { return entity != null ? entity.getDisplayName() : Component.literal("Server"); }


    /** The same source whose output goes to another receiver. */
    public CommandSourceStack withSource(CommandSource s) {
        return new CommandSourceStack(server, entity, position, level, permission, console, s);
    }

    /**
     * The broadcast flag is ignored in this stub, whereas Minecraft also passes a broadcast
     * success message on to operators.
     */
    public void sendSuccess(java.util.function.Supplier<Component> message, boolean broadcast) {
        if (source == null || source.acceptsSuccess()) sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (source == null || source.acceptsFailure()) sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (source != null) source.sendSystemMessage(message);
        else if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else if (console != null) console.accept("[console] " + message.getString());
    }
}
