// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: the spells, by id.
package io.redspace.ironsspellbooks.api.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.ender.DragonBreathSpell;
import io.redspace.ironsspellbooks.spells.evocation.SummonVexSpell;
import io.redspace.ironsspellbooks.spells.fire.FireballSpell;
import io.redspace.ironsspellbooks.spells.fire.FireboltSpell;
import io.redspace.ironsspellbooks.spells.holy.HealSpell;

import net.minecraft.resources.ResourceLocation;

public final class SpellRegistry
{
    private static final Map<ResourceLocation, AbstractSpell> SPELLS = new LinkedHashMap<>();

    static
    {
        // Holds only these five spells, where the library registers many more.
        for (final AbstractSpell spell : new AbstractSpell[] {new FireboltSpell(), new FireballSpell(), new DragonBreathSpell(), new HealSpell(), new SummonVexSpell()})
        {
            SPELLS.put(spell.getSpellResource(), spell);
        }
    }

    private SpellRegistry()
    {
    }

    /** Null for an id no spell has. */
    public static AbstractSpell getSpell(final ResourceLocation id)
    {
        return SPELLS.get(id);
    }
}
