/*
 * Runs the status and howto commands through one shared server TestHost and counts reply lines by
 * prefix. Methods run in Order, so the deop in the last test cannot take rights away from the
 * earlier ones. The colony built in the first test stays on the host afterwards.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J2 (status) and J3 (howto), as the player and as the console; deop comes last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandTest
{
    private static final TestHost HOST = new TestHost(false);

    /**
     * Counts the lines that begin with prefix, for example "[to Dev] " for the player or
     * "[console] " for the console.
     */
    private static long lines(final String output, final String prefix)
    {
        return output.lines().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    @Order(1)
    void statusFollowsTheNearestColony()
    {
        // Before any colony exists, the progression level reads -1 and the research check reads
        // false.
        final String alone = HOST.run("/minecoloniesmages status");
        assertEquals(9, lines(alone, "[to Dev] "), alone);
        assertTrue(alone.contains("[to Dev] - Effective native mage building id: minecolonies:barracks"), alone);
        assertTrue(alone.contains("[to Dev] - Nearby colony mage progression level: -1"), alone);
        assertTrue(alone.contains("[to Dev] - Combat research unlocked: false"), alone);

        // The console gets 7 lines against the player's 9. The position-based lines about colony
        // progression are left out.
        final String console = HOST.run("console /minecoloniesmages status");
        assertEquals(7, lines(console, "[console] "), console);
        assertTrue(console.contains("[console] - Mage command parity: true"), console);
        assertFalse(console.contains("progression level"), console);

        // A level 2 barracks near the player plus the mage research raises the reported level to 2
        // and the unlock flag to true.
        final String withColony = HOST.run("colony 0 64 0", "building minecolonies:barracks 2 10 64 0",
            "research " + TestHost.MAGE_RESEARCH, "/minecoloniesmages status");
        assertTrue(withColony.contains("[to Dev] - Nearby colony mage progression level: 2"), withColony);
        assertTrue(withColony.contains("[to Dev] - Combat research unlocked: true"), withColony);
    }

    @Test
    @Order(2)
    void howtoExplainsTheRecruitFlow()
    {
        final String howto = HOST.run("/minecoloniesmages howto");
        assertEquals(7, lines(howto, "[to Dev] "), howto);
        assertTrue(howto.contains("[to Dev] Note: Mage is injected as a third guard type, not a separate hut."), howto);
    }

    @Test
    @Order(3)
    void nonOperatorsAreRefused()
    {
        // After deop, each of the two commands answers only with one refusal line.
        final String refused = HOST.run("deop", "/minecoloniesmages status", "/minecoloniesmages howto");
        assertEquals(2, lines(refused, "command refused: "), refused);
        assertFalse(refused.contains("[to Dev]"), refused);
    }
}
