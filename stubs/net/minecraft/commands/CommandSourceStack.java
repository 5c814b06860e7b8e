// Stand-in for Minecraft 1.21.1: who runs a command (a player or the console) and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack
{
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(final ServerPlayer player, final int permissionLevel)
    {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(final int level)
    {
        return permissionLevel >= level;
    }

    /** Null for the console. */
    public ServerPlayer getPlayer()
    {
        return player;
    }

    public void sendSuccess(final Supplier<Component> message, final boolean allowLogging)
    {
        // Ignores allowLogging, which in the game echoes feedback to other operators.
        if (player != null)
        {
            player.sendSystemMessage(message.get());
        }
        else
        {
            System.out.println("[console] " + message.get().getString());
        }
    }
}
