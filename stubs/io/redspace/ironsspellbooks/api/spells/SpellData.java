// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: a spell at a level, as written in a spell book.
package io.redspace.ironsspellbooks.api.spells;

public record SpellData(AbstractSpell getSpell, int getLevel)
{
}
