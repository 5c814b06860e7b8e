// Stand-in for MineColonies 1.21.1: the client's view of a citizen's job (there is no client window here).
package com.minecolonies.core.colony.jobs.views;

public class DefaultJobView
{
}
