// Stand-in for Iron's Spells 'n Spellbooks 1.21.1: the spells an item holds, kept as a data component of the stack.
package io.redspace.ironsspellbooks.api.spells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer
{
    DataComponentType<ISpellContainer> SPELL_CONTAINER = new DataComponentType<>("irons_spellbooks:spell_container");

    /** The stack's container, or an empty one. */
    static ISpellContainer get(final ItemStack stack)
    {
        final ISpellContainer container = stack.get(SPELL_CONTAINER);
        return container == null ? new SpellContainer(List.of()) : container;
    }

    int getActiveSpellCount();

    boolean isEmpty();

    List<SpellSlot> getActiveSpells();

    SpellSlot[] getAllSpells();

    /** A copy of this container with the spell written into the next slot. */
    ISpellContainer withSpell(SpellData spell);

    record SpellContainer(List<SpellSlot> slots) implements ISpellContainer
    {
        @Override
        public int getActiveSpellCount()
        {
            return slots.size();
        }

        @Override
        public boolean isEmpty()
        {
            return slots.isEmpty();
        }

        @Override
        public List<SpellSlot> getActiveSpells()
        {
            return slots;
        }

        @Override
        public SpellSlot[] getAllSpells()
        {
            return slots.toArray(new SpellSlot[0]);
        }

        @Override
        public ISpellContainer withSpell(final SpellData spell)
        {
            // No slot limit here; the mod's containers hold at most their maximum spell count.
            final List<SpellSlot> written = new ArrayList<>(slots);
            written.add(new SpellSlot(spell, slots.size()));
            return new SpellContainer(List.copyOf(written));
        }
    }
}
