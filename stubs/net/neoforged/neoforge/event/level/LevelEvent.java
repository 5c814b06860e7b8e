// Stand-in for NeoForge 21.1 (on the real NeoForge event bus): a level loaded or unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event
{
    private final Level level;

    protected LevelEvent(final Level level)
    {
        this.level = level;
    }

    /**
     * Returns Level; NeoForge returns LevelAccessor.
     */
    public Level getLevel()
    {
        return level;
    }

    public static class Load extends LevelEvent
    {
        public Load(final Level level)
        {
            super(level);
        }
    }

    public static class Unload extends LevelEvent
    {
        public Unload(final Level level)
        {
            super(level);
        }
    }
}
