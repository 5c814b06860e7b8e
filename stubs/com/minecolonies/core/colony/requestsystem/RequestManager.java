// Stand-in for MineColonies 1.21.1: a colony's requests and their states.
package com.minecolonies.core.colony.requestsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;

public class RequestManager
{
    private final List<Request<?>> requests = new ArrayList<>();

    public UUID createRequest(final ICitizenData requester, final IRequestable requestable)
    {
        final Request<?> request = new Request<>(UUID.randomUUID(), requestable, requester);
        requests.add(request);
        return request.getId();
    }

    public void updateRequestState(final UUID id, final RequestState state)
    {
        requests.stream().filter(request -> request.getId().equals(id)).forEach(request -> request.state = state);
    }

    /** Requests that are neither cancelled nor done. */
    public List<IRequest<?>> getOpenRequests()
    {
        return requests.stream().filter(request -> request.state == RequestState.IN_PROGRESS).<IRequest<?>>map(request -> request).toList();
    }

    @SuppressWarnings("unchecked")
    public <R extends IRequestable> ImmutableList<IRequest<? extends R>> getOpenRequests(final ICitizenData requester, final TypeToken<R> type, final Predicate<IRequest<? extends R>> filter)
    {
        final ImmutableList.Builder<IRequest<? extends R>> open = ImmutableList.builder();
        for (final IRequest<?> request : getOpenRequests())
        {
            if (request.getRequester() == requester && type.getRawType().isInstance(request.getRequest()) && filter.test((IRequest<? extends R>) request))
            {
                open.add((IRequest<? extends R>) request);
            }
        }
        return open.build();
    }

    private static final class Request<R extends IRequestable> implements IRequest<R>
    {
        private final UUID id;
        private final R requestable;
        private final ICitizenData requester;
        private RequestState state = RequestState.IN_PROGRESS;

        private Request(final UUID id, final R requestable, final ICitizenData requester)
        {
            this.id = id;
            this.requestable = requestable;
            this.requester = requester;
        }

        @Override
        public UUID getId()
        {
            return id;
        }

        @Override
        public R getRequest()
        {
            return requestable;
        }

        @Override
        public ICitizenData getRequester()
        {
            return requester;
        }

        @Override
        public RequestState getState()
        {
            return state;
        }
    }
}
