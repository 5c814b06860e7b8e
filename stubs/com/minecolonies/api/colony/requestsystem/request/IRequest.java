// Stand-in for MineColonies 1.21.1: a request made in a colony.
package com.minecolonies.api.colony.requestsystem.request;

import java.util.UUID;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;

public interface IRequest<R extends IRequestable>
{
    UUID getId();

    R getRequest();

    ICitizenData getRequester();

    RequestState getState();
}
