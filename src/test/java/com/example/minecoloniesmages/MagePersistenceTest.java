/*
 * Checks how mage citizens come through a job loss or a restart. Three mechanisms are involved: a
 * marker in the entity's persistent data, a record in MageCitizenPersistenceData keyed by colony
 * key and citizen id, and a restore on relog. The restore gives a recorded mage without a job its
 * JobMage back. Each test ticks at least 100 times before relying on the marker or the record.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.minecoloniesmages.event.MageCitizenPersistenceData;
import com.example.minecoloniesmages.job.JobMage;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.jobs.JobRanger;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** J6: mage citizens are marked and recorded, the records are saved, and a recorded mage gets its job back. */
class MagePersistenceTest
{
    private static final TestHost HOST = new TestHost(false);

    /**
     * Builds the dimension:id key that the records are queried by in containsMageCitizen.
     */
    private static String colonyKey(final Colony colony)
    {
        return colony.getDimension() + ":" + colony.getID();
    }

    @Test
    void aRecordedMageThatLostItsJobGetsItBackOnLogin()
    {
        // jobless takes Alice's job away after 100 ticks. A relog and 10 more ticks must give it
        // back.
        final String out = HOST.run("colony 0 64 0", "research " + TestHost.MAGE_RESEARCH, "building minecolonies:barracks 1 10 64 0",
            "hire minecolonies:barracks Alice", "tick 100", "jobless Alice", "relog", "tick 10", "show");
        assertTrue(out.contains("citizen Alice: JobMage (model minecoloniesmages:mage)"), out);
        // The entity marker and the saved record both remain after the restore.
        assertTrue(out.contains("marker true, record true"), out);
    }

    @Test
    void recordsAreSavedWithTheOverworldAndReadBack()
    {
        final Colony colony = HOST.colony(1000, true);
        final EntityCitizen mage = TestHost.hireMage(colony, "Mia");
        HOST.tick(101);
        assertTrue(mage.getPersistentData().getBoolean("minecoloniesmages.was_mage_guard"));

        // Posting Unload lets the saved data be written. capture keeps its console output out of
        // the test log.
        TestHost.capture(() -> NeoForge.EVENT_BUS.post(new LevelEvent.Unload(HOST.level())));
        // A new server built over the host's saved data stands for a restart. The record must be
        // readable from there.
        final MinecraftServer restarted = new MinecraftServer(HOST.host.getSavedData());
        assertTrue(MageCitizenPersistenceData.get(restarted.overworld()).containsMageCitizen(colonyKey(colony), mage.getCitizenData().getId()));
    }

    @Test
    void onlyRecordedMagesAreRestored()
    {
        final Colony colony = HOST.colony(2000, true);
        final ICitizenData mage = TestHost.hireMage(colony, "Max").getCitizenData();
        TestHost.build(colony, "minecolonies:barracks", 2, 10);
        final CitizenData settler = colony.getCitizenManager().createAndRegisterCivilianData("Sam");
        HOST.tick(101);
        // Max loses his job after his record exists. Sam, a civilian, never had a job or a record.
        mage.setJob(null);
        HOST.run("relog", "tick 10");

        assertInstanceOf(JobMage.class, mage.getJob());
        // Sam has no record, so he stays without a job.
        assertNull(settler.getJob());
        assertFalse(MageCitizenPersistenceData.get(HOST.level()).containsMageCitizen(colonyKey(colony), settler.getId()));
    }

    /** A former mage moved to another job, or a worker holding a staff, keeps its job; the mage's record is dropped. */
    @Test
    void citizensWithAnotherJobAreNotMadeMages()
    {
        final Colony colony = HOST.colony(3000, true);
        final EntityCitizen former = TestHost.hireMage(colony, "Fay");
        TestHost.build(colony, "minecolonies:barracks", 3, 10);
        final CitizenData archer = colony.getCitizenManager().createAndRegisterCivilianData("Ann");
        archer.setJob(new JobRanger(archer));
        // The ranger holds a staff, to show that carrying a spell item does not turn a worker into
        // a mage.
        archer.getInventory().addItem(TestHost.item("irons_spellbooks:graybeard_staff"));
        HOST.tick(101);
        // Fay was recorded as a mage, then moved to a ranger job before the relog.
        former.getCitizenData().setJob(new JobRanger(former.getCitizenData()));
        HOST.run("relog", "tick 10");

        assertInstanceOf(JobRanger.class, former.getCitizenData().getJob());
        assertInstanceOf(JobRanger.class, archer.getJob());
        // Moving to another job drops both the saved record and the entity marker.
        assertFalse(MageCitizenPersistenceData.get(HOST.level()).containsMageCitizen(colonyKey(colony), former.getCitizenData().getId()));
        assertFalse(former.getPersistentData().getBoolean("minecoloniesmages.was_mage_guard"));
    }
}
