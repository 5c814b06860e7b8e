// Stand-in for NeoForge FML 4 (the mod loader): common set-up, after the registries are filled.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent
{
}
