/*
 * Checks that a mage lacking a usable spellbook keeps exactly one open spellbook request. The
 * first test drives the host with commands and reads the printed show output before and after the
 * mage is given a book. The second builds its colony directly, hands the mage an empty book and
 * ticks past the request cooldown. Spellbook requests are told apart from other requests by the
 * StackList description key of MageSpellbookRequestHelper.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.minecoloniesmages.request.MageSpellbookRequestHelper;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import java.util.List;

import org.junit.jupiter.api.Test;

/** J8: a mage without a usable spellbook keeps exactly one open spellbook request, cancelled once it holds one. */
class SpellbookRequestTest
{
    private static final TestHost HOST = new TestHost(false);

    private static List<IRequest<?>> openSpellbookRequests(final Colony colony)
    {
        // Keeps only open StackList requests whose description equals the helper's key; other
        // requests of the colony are ignored, whichever citizen made them.
        return colony.getRequestManager().getOpenRequests().stream()
            .filter(request -> request.getRequest() instanceof StackList list && MageSpellbookRequestHelper.REQUEST_DESCRIPTION_KEY.equals(list.getDescription()))
            .toList();
    }

    @Test
    void aMageWithoutABookRequestsOneUntilItHoldsOne()
    {
        // Founds the colony, finishes the research, places a level-1 barracks and hires Alice,
        // then ticks 5 and shows the state so the first request can appear. It then gives her a
        // book holding firebolt at level 1, ticks once and shows the state again.
        final String out = HOST.run("colony 0 64 0", "research " + TestHost.MAGE_RESEARCH, "building minecolonies:barracks 1 10 64 0",
            "hire minecolonies:barracks Alice", "tick 5", "show",
            "give Alice irons_spellbooks:copper_spell_book irons_spellbooks:firebolt:1", "tick 1", "show");
        // Splits the output at the first "Alice got", printed by the give command; if that text is
        // missing, indexOf gives -1 and substring throws.
        final String beforeBook = out.substring(0, out.indexOf("Alice got"));
        // Counting matching lines catches a duplicate request: two open spellbook requests before
        // the book would give 2, not 1.
        assertEquals(1, beforeBook.lines().filter(line -> line.contains("open request of Alice: " + MageSpellbookRequestHelper.REQUEST_DESCRIPTION_KEY)).count(), out);
        // After the book arrives, no open request of Alice may be shown, so her request was
        // cancelled.
        assertFalse(out.substring(out.indexOf("Alice got")).contains("open request of Alice"), out);
    }

    /** Past the handler's 600-tick request cooldown, with a book that holds no spell. */
    @Test
    void anEmptyBookStillLeavesExactlyOneRequest()
    {
        // x 1000 keeps this colony away from the one the other test founds at 0 64 0 on the same
        // host.
        final Colony colony = HOST.colony(1000, true);
        final EntityCitizen mage = TestHost.hireMage(colony, "Nell");
        // book() with no arguments gives a copper spell book holding no spell.
        mage.getInventoryCitizen().addItem(TestHost.book());
        // 700 ticks outlast the 600-tick cooldown, so a second request would have had time to open
        // if the empty book were treated as missing.
        HOST.tick(700);
        assertEquals(1, openSpellbookRequests(colony).size());
    }
}
