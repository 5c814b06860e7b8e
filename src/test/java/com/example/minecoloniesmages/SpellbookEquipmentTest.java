/*
 * Checks the mod's spellbook equipment type. The entry held by the mod must be the very object
 * MineColonies' equipment registry returns under minecoloniesmages:spellbook, and it must accept a
 * copper spell book. isSpellbookStack must reject other Iron's Spellbooks items, the vanilla book
 * and potion, and the empty stack.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.minecoloniesmages.registration.ModEquipmentTypesMages;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J9: Iron's spell books, and only they, are of the spellbook equipment type. */
class SpellbookEquipmentTest
{
    private static final TestHost HOST = new TestHost(false);

    @Test
    void spellBooksAreSpellbookEquipment()
    {
        final EquipmentTypeEntry spellbook = ModEquipmentTypesMages.SPELLBOOK.get();
        // assertSame checks identity, so a second, equal entry registered under this name would
        // fail the test.
        assertSame(spellbook, CommonMinecoloniesAPIImpl.INSTANCE.getEquipmentTypeRegistry().getValue(ResourceLocation.tryParse("minecoloniesmages:spellbook")));
        assertTrue(spellbook.checkIsEquipment(TestHost.item("irons_spellbooks:copper_spell_book")));
    }

    @Test
    void otherItemsAreNot()
    {
        // Near misses from the same mod, such as a scroll, a staff, a helmet and ink, sit beside
        // the vanilla book, so a match on namespace or on the word book alone would fail.
        for (final String id : new String[] {"irons_spellbooks:scroll", "irons_spellbooks:graybeard_staff", "irons_spellbooks:wizard_helmet",
            "irons_spellbooks:common_ink", "minecraft:book", "minecraft:potion"})
        {
            assertFalse(ModEquipmentTypesMages.isSpellbookStack(TestHost.item(id)), id);
        }
        assertFalse(ModEquipmentTypesMages.isSpellbookStack(ItemStack.EMPTY));
    }
}
