// Stand-in for MineColonies 1.21.1: states of a request.
package com.minecolonies.api.colony.requestsystem.request;

public enum RequestState
{
    /**
     * MineColonies has more request states than these two.
     */
    IN_PROGRESS,
    CANCELLED
}
