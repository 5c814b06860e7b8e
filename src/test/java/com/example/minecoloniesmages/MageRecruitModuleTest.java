/*
 * Covers the guard module that hires mages on military buildings. Barracks, barracks towers and
 * guard towers each get exactly one; a residence gets none. Its hiring limit equals the building
 * level only when the mage research is done or the config no longer requires it. Level load and
 * research-unlock events add the module back to buildings that lack it. Each test builds at its
 * own colony position on one shared host.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.minecoloniesmages.config.MageIntegrationConfig;
import com.example.minecoloniesmages.event.MageMilitaryIntegrationHandler;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.GuardBuildingModule;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** J5: the mage recruit module on military buildings, its hiring limit, and hiring through it. */
class MageRecruitModuleTest
{
    private static final TestHost HOST = new TestHost(false);

    @Test
    void hiringThroughTheBarracksMageModuleMakesAMage()
    {
        // A level 1 barracks with the research done: Alice fills the single slot and Bob is
        // refused.
        final String out = HOST.run("colony 0 64 0", "research " + TestHost.MAGE_RESEARCH, "building minecolonies:barracks 1 10 64 0",
            "hire minecolonies:barracks Alice", "hire minecolonies:barracks Bob", "show");
        assertTrue(out.contains("Alice hired as JobMage at minecolonies:barracks"), out);
        assertTrue(out.contains("hiring Bob refused: 1 of 1 mages hired"), out);
        assertTrue(out.contains("module minecoloniesmages_mage_work (minecoloniesmages:mage): 1 of 1 hired"), out);
    }

    @Test
    void onlyMilitaryBuildingsGetOneMageModule()
    {
        final Colony colony = HOST.colony(1000, true);
        final AbstractBuilding tower = TestHost.build(colony, "minecolonies:barrackstower", 1, 10);
        final AbstractBuilding guardTower = TestHost.build(colony, "minecolonies:guardtower", 1, 20);
        final AbstractBuilding residence = TestHost.build(colony, "minecolonies:residence", 1, 30);
        assertEquals(1, TestHost.mageModules(tower).size());
        assertEquals(1, TestHost.mageModules(guardTower).size());
        assertEquals(0, TestHost.mageModules(residence).size());
    }

    /** A tower saved before the mod was installed has no mage module; a level load and its bootstrap ticks add one, once. */
    @Test
    void levelLoadAddsAMissingModuleWithoutDuplicates()
    {
        final AbstractBuilding tower = TestHost.build(HOST.colony(2000, true), "minecolonies:guardtower", 1, 10);
        // Removes every guard module from the tower, the mage one included.
        tower.getModules().removeIf(module -> module instanceof GuardBuildingModule);
        final ServerLevel level = HOST.level();
        // Two loads, each followed by 300 ticks. The second pass must find the module present and
        // add no second one.
        TestHost.capture(() -> NeoForge.EVENT_BUS.post(new LevelEvent.Load(level)));
        HOST.tick(300);
        TestHost.capture(() -> NeoForge.EVENT_BUS.post(new LevelEvent.Load(level)));
        HOST.tick(300);
        assertEquals(1, TestHost.mageModules(tower).size());
    }

    /** A research event that reports the unlock before the colony's tree shows it still adds the module. */
    @Test
    void aResearchUnlockSignalAddsTheModuleBeforeTheTreeShowsIt()
    {
        // false leaves the research undone, so only the event below can add the module.
        final Colony colony = HOST.colony(5000, false);
        final AbstractBuilding tower = TestHost.build(colony, "minecolonies:guardtower", 1, 10);
        tower.getModules().removeIf(module -> module instanceof GuardBuildingModule);
        // Called directly, with true as the unlocked flag.
        TestHost.capture(() -> MageMilitaryIntegrationHandler.onResearchStateChanged(colony, true));
        assertEquals(1, TestHost.mageModules(tower).size());
    }

    @Test
    void hiringLimitIsTheLevelOnlyOnceResearchIsDone()
    {
        // Both barracks are level 3. Only the second colony has the research done.
        final GuardBuildingModule locked = TestHost.mageModule(TestHost.build(HOST.colony(3000, false), "minecolonies:barracks", 3, 10));
        final GuardBuildingModule unlocked = TestHost.mageModule(TestHost.build(HOST.colony(4000, true), "minecolonies:barracks", 3, 10));
        // The limit is 0 without the research and 3, the building level, with it.
        assertEquals(0, locked.getModuleMax());
        assertEquals(3, unlocked.getModuleMax());

        // With the requirement turned off, the locked colony's limit also becomes the building
        // level.
        MageIntegrationConfig.REQUIRE_COMBAT_RESEARCH_FOR_MAGE_TROOPS.set(false);
        try
        {
            assertEquals(3, locked.getModuleMax());
        }
        finally
        {
            // Restored in finally, so a failing assertion cannot leave the shared config changed
            // for other tests.
            MageIntegrationConfig.REQUIRE_COMBAT_RESEARCH_FOR_MAGE_TROOPS.set(true);
        }
    }
}
