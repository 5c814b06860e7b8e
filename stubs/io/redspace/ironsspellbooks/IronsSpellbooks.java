// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: the mod's main class.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks
{
    public static final String MODID = "irons_spellbooks";

    public IronsSpellbooks(final IEventBus modEventBus)
    {
        ItemRegistry.ITEMS.register(modEventBus);
    }
}
