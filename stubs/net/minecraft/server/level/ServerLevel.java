// Stand-in for Minecraft 1.21.1: a server world that ticks its entities and posts NeoForge's tick and join events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level
{
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension, final DimensionDataStorage dataStorage)
    {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    public DimensionDataStorage getDataStorage()
    {
        return dataStorage;
    }

    public Entity getEntity(final UUID uuid)
    {
        for (final Entity entity : entities)
        {
            if (entity.getUUID().equals(uuid))
            {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getAllEntities()
    {
        return List.copyOf(entities);
    }

    /** Adds the entity unless a listener cancels its EntityJoinLevelEvent. */
    public boolean addFreshEntity(final Entity entity)
    {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled())
        {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** One game tick: each entity ticks, then the dead are removed, then the level's tick event is posted. */
    public void tick()
    {
        gameTime++;
        for (final Entity entity : new ArrayList<>(entities))
        {
            if (entity.isAlive())
            {
                entity.tick();
                // Only the Post events are posted; NeoForge also posts EntityTickEvent.Pre and
                // LevelTickEvent.Pre.
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        entities.removeIf(entity -> !entity.isAlive());
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /** There is no client to draw particles. */
    public void sendParticles(final ParticleTypes type, final double x, final double y, final double z, final int count,
                              final double xDist, final double yDist, final double zDist, final double speed)
    {
    }

    /** There is no client to play sounds. */
    public void playSound(final Player except, final double x, final double y, final double z, final SoundEvents sound,
                          final SoundSource source, final float volume, final float pitch)
    {
    }
}
