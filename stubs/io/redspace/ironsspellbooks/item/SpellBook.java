// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: a spell book item, whose spells are in its spell container.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class SpellBook extends Item
{
}
