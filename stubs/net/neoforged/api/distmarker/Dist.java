// Stand-in for NeoForge FML 4 (the mod loader): the physical side.
package net.neoforged.api.distmarker;

public enum Dist
{
    CLIENT,
    DEDICATED_SERVER
}
