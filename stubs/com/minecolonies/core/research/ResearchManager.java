// Stand-in for MineColonies 1.21.1: a colony's research.
package com.minecolonies.core.research;

public class ResearchManager
{
    private final LocalResearchTree researchTree = new LocalResearchTree();

    public LocalResearchTree getResearchTree()
    {
        return researchTree;
    }
}
