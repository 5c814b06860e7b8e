// Stand-in for Minecraft 1.21.1: a player on the server, with its operator permission level.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player
{
    /**
     * Held on the player and set by hand here, whereas Minecraft reads it from the server's
     * operator list.
     */
    private int permissionLevel;

    public ServerPlayer(final ServerLevel level, final String name, final int permissionLevel)
    {
        super(level, name);
        this.permissionLevel = permissionLevel;
    }

    public void setPermissionLevel(final int permissionLevel)
    {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack()
    {
        return new CommandSourceStack(this, permissionLevel);
    }
}
