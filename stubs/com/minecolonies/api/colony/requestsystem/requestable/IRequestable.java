// Stand-in for MineColonies 1.21.1: something a citizen can request.
package com.minecolonies.api.colony.requestsystem.requestable;

public interface IRequestable
{
}
