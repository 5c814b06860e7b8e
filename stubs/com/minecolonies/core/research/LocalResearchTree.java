// Stand-in for MineColonies 1.21.1: the research a colony has completed.
package com.minecolonies.core.research;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class LocalResearchTree
{
    private final Set<ResourceLocation> completed = new LinkedHashSet<>();

    public void finishResearch(final ResourceLocation research)
    {
        completed.add(research);
    }

    public boolean hasCompletedResearch(final ResourceLocation research)
    {
        return completed.contains(research);
    }
}
