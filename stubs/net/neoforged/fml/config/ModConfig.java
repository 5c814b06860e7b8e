// Stand-in for NeoForge FML 4 (the mod loader): config kinds.
package net.neoforged.fml.config;

public final class ModConfig
{
    private ModConfig()
    {
    }

    public enum Type
    {
        COMMON
    }
}
