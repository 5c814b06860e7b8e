// Stand-in for Minecraft 1.21.1: a dimension's world: its clock and its entities (no blocks).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class Level
{
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
        ResourceKey.<Level>createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DamageSources damageSources = new DamageSources();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(final ResourceKey<Level> dimension, final boolean isClientSide)
    {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide()
    {
        return isClientSide;
    }

    public long getGameTime()
    {
        return gameTime;
    }

    public ResourceKey<Level> dimension()
    {
        return dimension;
    }

    public DamageSources damageSources()
    {
        return damageSources;
    }

    /**
     * Scans every entity in the list here, whereas Minecraft looks only in the chunk sections that
     * the box touches.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB area)
    {
        final List<T> found = new ArrayList<>();
        for (final Entity entity : entities)
        {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area))
            {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
