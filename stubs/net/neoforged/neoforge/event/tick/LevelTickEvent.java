// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a level's tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event
{
    private final Level level;

    protected LevelTickEvent(final Level level)
    {
        this.level = level;
    }

    public Level getLevel()
    {
        return level;
    }

    /** Posted after the level ticked. */
    public static class Post extends LevelTickEvent
    {
        public Post(final Level level)
        {
            super(level);
        }
    }
}
