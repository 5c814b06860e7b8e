// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: a slot of a spell container.
package io.redspace.ironsspellbooks.api.spells;

public record SpellSlot(SpellData spellData, int index)
{
}
