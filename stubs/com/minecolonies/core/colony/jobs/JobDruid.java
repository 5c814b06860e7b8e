// Stand-in for MineColonies 1.21.1: the druid guard job; only its presence is checked by the mod.
package com.minecolonies.core.colony.jobs;

public class JobDruid
{
}
