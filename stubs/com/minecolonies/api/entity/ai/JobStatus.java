// Stand-in for MineColonies 1.21.1: what a citizen's job is doing.
package com.minecolonies.api.entity.ai;

public enum JobStatus
{
    IDLE,
    WORKING
}
