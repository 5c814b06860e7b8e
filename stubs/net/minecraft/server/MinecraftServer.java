// Stand-in for Minecraft 1.21.1: a server with one overworld, whose saved data lives in the given map of tags.
package net.minecraft.server;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer
{
    private final ServerLevel overworld;

    /** The saved tags stand for the world's data folder: a server made on the same map reads them back. */
    public MinecraftServer(final Map<String, CompoundTag> savedData)
    {
        this.overworld = new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(savedData));
    }

    public ServerLevel overworld()
    {
        return overworld;
    }

    public void tickServer()
    {
        overworld.tick();
    }

    /** The server console, with the highest permission level. */
    public CommandSourceStack createCommandSourceStack()
    {
        return new CommandSourceStack(null, 4);
    }
}
