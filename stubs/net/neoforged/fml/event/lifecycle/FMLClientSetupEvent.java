// Stand-in for NeoForge FML 4 (the mod loader): client set-up, on the client only.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent
{
}
