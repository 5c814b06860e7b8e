// Stand-in for NeoForge FML 4 (the mod loader): a loaded mod and its configs.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer
{
    private final String modId;

    public ModContainer(final String modId)
    {
        this.modId = modId;
    }

    /** There are no config files here, so the config is loaded with its defaults. */
    public void registerConfig(final ModConfig.Type type, final ModConfigSpec spec)
    {
        spec.loadDefaults();
    }
}
