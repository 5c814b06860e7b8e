/*
 * Checks three things. The job entry registered as minecolonies:mage is the same object held by
 * JobRegistryBridge and produces a JobMage. The minecoloniesmages:mage guard type is registered
 * with Mana and Focus as its skills and built on that very entry.
 */
package com.example.minecoloniesmages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.minecoloniesmages.job.JobMage;
import com.example.minecoloniesmages.registration.JobRegistryBridge;
import com.example.minecoloniesmages.registration.ModGuardTypes;
import com.minecolonies.api.colony.guardtype.GuardType;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.citizen.Skill;
import com.minecolonies.apiimp.CommonMinecoloniesAPIImpl;
import com.minecolonies.core.colony.CitizenData;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.Test;

/** J4: the mixin's mage job entry and the mage guard type built on it. */
class MageGuardTypeTest
{
    private static final TestHost HOST = new TestHost(false);

    @Test
    void mageGuardTypeUsesTheInjectedMageJob()
    {
        final JobEntry mageJob = CommonMinecoloniesAPIImpl.INSTANCE.getJobRegistry().getValue(ResourceLocation.fromNamespaceAndPath("minecolonies", "mage"));
        // The bridge returns Object, so the cast to DeferredHolder is needed to read the held
        // entry. assertSame proves the registry and the bridge share one instance.
        assertSame(mageJob, ((DeferredHolder<?, ?>) JobRegistryBridge.getMageJobRegistryObject()).get());
        // A bare CitizenData with id 1 and no colony is enough to run the producer.
        assertInstanceOf(JobMage.class, mageJob.produceJob(new CitizenData(1, "Ann", null)));

        final GuardType mage = (GuardType) ModGuardTypes.MAGE.get();
        assertSame(mage, CommonMinecoloniesAPIImpl.INSTANCE.getGuardTypeRegistry().getValue(ResourceLocation.fromNamespaceAndPath("minecoloniesmages", "mage")));
        assertEquals("minecoloniesmages:mage", mage.getRegistryName().toString());
        assertEquals(Skill.Mana, mage.getPrimarySkill());
        assertEquals(Skill.Focus, mage.getSecondarySkill());
        assertSame(mageJob, mage.getJobEntry());
        assertEquals(JobMage.class, mage.getClazz());
    }
}
