// Stand-in for MineColonies 1.21.1: a kind of guard (knight, ranger, ...): its job, skills and job class.
package com.minecolonies.api.colony.guardtype;

import java.util.function.Supplier;

import com.minecolonies.api.colony.jobs.IJob;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.entity.citizen.Skill;

import net.minecraft.resources.ResourceLocation;

public class GuardType
{
    private final ResourceLocation registryName;
    private final Supplier<JobEntry> jobEntry;
    private final Class<? extends IJob<?>> clazz;
    private final Skill primarySkill;
    private final Skill secondarySkill;

    private GuardType(final Builder builder)
    {
        this.registryName = builder.registryName;
        this.jobEntry = builder.jobEntry;
        this.clazz = builder.clazz;
        this.primarySkill = builder.primarySkill;
        this.secondarySkill = builder.secondarySkill;
    }

    public ResourceLocation getRegistryName()
    {
        return registryName;
    }

    public JobEntry getJobEntry()
    {
        return jobEntry.get();
    }

    public Class<? extends IJob<?>> getClazz()
    {
        return clazz;
    }

    public Skill getPrimarySkill()
    {
        return primarySkill;
    }

    public Skill getSecondarySkill()
    {
        return secondarySkill;
    }

    public static class Builder
    {
        private ResourceLocation registryName;
        private Supplier<JobEntry> jobEntry;
        private Class<? extends IJob<?>> clazz;
        private Skill primarySkill;
        private Skill secondarySkill;
        /** No language is loaded here, so the key is not kept. */
        public Builder setJobTranslationKey(final String key)
        {
            return this;
        }

        /** No language is loaded here, so the key is not kept. */
        public Builder setButtonTranslationKey(final String key)
        {
            return this;
        }

        public Builder setPrimarySkill(final Skill skill)
        {
            this.primarySkill = skill;
            return this;
        }

        public Builder setSecondarySkill(final Skill skill)
        {
            this.secondarySkill = skill;
            return this;
        }

        /** There is no sound engine here, so the sound name is not kept. */
        public Builder setWorkerSoundName(final String name)
        {
            return this;
        }

        public Builder setJobEntry(final Supplier<JobEntry> jobEntry)
        {
            this.jobEntry = jobEntry;
            return this;
        }

        public Builder setRegistryName(final ResourceLocation registryName)
        {
            this.registryName = registryName;
            return this;
        }

        public Builder setClazz(final Class<? extends IJob<?>> clazz)
        {
            this.clazz = clazz;
            return this;
        }

        public GuardType createGuardType()
        {
            return new GuardType(this);
        }
    }
}
