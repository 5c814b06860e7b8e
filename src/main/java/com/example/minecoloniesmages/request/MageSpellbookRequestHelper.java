/*
 * Keeps a guard-building worker supplied with a spellbook that holds at least one spell by filing
 * a colony StackList request and cancelling requests that no longer apply. When the worker already
 * holds a usable book, any open StackList requests tagged with REQUEST_DESCRIPTION_KEY are
 * cancelled. Otherwise open Tool requests for the spellbook equipment type are cancelled, and a
 * new StackList request is filed only if no tagged one is open. The requested stacks come from a
 * registry scan that is cached under a class lock and checked against a version number. Spells are
 * read by reflection, and any failure counts as no spells, so a book that cannot be read is
 * treated as unusable.
 */
package com.example.minecoloniesmages.request;

import com.example.minecoloniesmages.registration.ModEquipmentTypesMages;
import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.api.colony.requestsystem.requestable.Tool;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;
import com.minecolonies.api.inventory.InventoryCitizen;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.AbstractBuildingGuards;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MageSpellbookRequestHelper
{
    /**
     * Serves as the request description and as the marker that the cancel and open-request lookups
     * match on, so only this helper's StackList requests are touched.
     */
    public static final String REQUEST_DESCRIPTION_KEY = "minecoloniesmages.request.spellbook";
    /**
     * Volatile so the unlocked fast path in getDisplaySpellbookStacks sees a list that was fully
     * published inside the lock.
     */
    private static volatile List<ItemStack> cachedDisplayStacks = List.of();
    private static final int DISPLAY_CACHE_VERSION = 2;
    /**
     * Starts at -1, which can never equal DISPLAY_CACHE_VERSION, so the first call always builds
     * the list.
     */
    private static volatile int cachedDisplayStacksVersion = -1;

    private MageSpellbookRequestHelper()
    {
    }

    /**
     * Returns true while the worker still lacks a usable book (a request is open or was just
     * filed) and false once one is held, in which case the job status is also set to WORKING.
     */
    public static boolean ensureSpellbookRequested(@NotNull final EntityCitizen worker, @NotNull final AbstractBuildingGuards building)
    {
        if (hasUsableSpellbook(worker))
        {
            cancelSpellbookStackListRequests(worker, building);
            worker.getCitizenData().setJobStatus(JobStatus.WORKING);
            return false;
        }

        // Tool requests are cancelled before the open-request check so that only the tagged
        // StackList request can stay open for the spellbook.
        cancelSpellbookToolRequests(worker, building);
        if (hasOpenSpellbookStackListRequest(worker, building))
        {
            return true;
        }

        StackList request = buildSpellbookStackListRequest();
        worker.getCitizenData().createRequestAsync(request);
        return true;
    }

    /**
     * Same flow as ensureSpellbookRequested, but it accepts any entity, returns false for
     * non-citizens and for citizens not working at a guard building, and leaves the job status
     * unchanged.
     */
    public static boolean requestSpellbookIfNeeded(@NotNull final LivingEntity entity)
    {
        if (!(entity instanceof EntityCitizen citizen)) return false;
        if (!(citizen.getCitizenColonyHandler().getWorkBuilding() instanceof AbstractBuildingGuards guardBuilding)) return false;

        if (hasUsableSpellbook(citizen))
        {
            cancelSpellbookStackListRequests(citizen, guardBuilding);
            return false;
        }

        cancelSpellbookToolRequests(citizen, guardBuilding);

        if (hasOpenSpellbookStackListRequest(citizen, guardBuilding))
        {
            return true;
        }

        citizen.getCitizenData().createRequestAsync(buildSpellbookStackListRequest());
        return true;
    }

    /**
     * Checks the main hand, then the off hand, then every inventory slot, stopping at the first
     * match; non-citizen entities have only their hands checked.
     */
    public static boolean hasUsableSpellbook(@NotNull final LivingEntity entity)
    {
        final ItemStack mainHand = entity.getItemInHand(InteractionHand.MAIN_HAND);
        if (isUsableSpellbook(mainHand)) return true;

        final ItemStack offHand = entity.getItemInHand(InteractionHand.OFF_HAND);
        if (isUsableSpellbook(offHand)) return true;

        if (entity instanceof EntityCitizen citizen)
        {
            final InventoryCitizen inventory = citizen.getInventoryCitizen();
            for (int i = 0; i < inventory.getSlots(); i++)
            {
                if (isUsableSpellbook(inventory.getStackInSlot(i)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static void cancelSpellbookToolRequests(@NotNull final EntityCitizen worker, @NotNull final AbstractBuildingGuards building)
    {
        final EquipmentTypeEntry spellbookType = ModEquipmentTypesMages.SPELLBOOK.get();

        // Matches on the equipment type alone, so every open spellbook Tool request for this
        // citizen is cancelled, whatever its other fields are.
        final ImmutableList<IRequest<? extends Tool>> requests = building.getOpenRequestsOfTypeFiltered(
            worker.getCitizenData(),
            TypeToken.of(Tool.class),
            t -> t.getRequest().getEquipmentType().equals(spellbookType));

        for (final IRequest<? extends Tool> request : requests)
        {
            worker.getCitizenColonyHandler().getColonyOrRegister().getRequestManager().updateRequestState(
                request.getId(),
                RequestState.CANCELLED);
        }
    }

    public static void cancelSpellbookStackListRequests(@NotNull final EntityCitizen worker, @NotNull final AbstractBuildingGuards building)
    {
        // Matches on the description key, not on the listed stacks, so tagged requests are found
        // even if the cached list has changed since they were filed.
        final ImmutableList<IRequest<? extends StackList>> requests = building.getOpenRequestsOfTypeFiltered(
            worker.getCitizenData(),
            TypeToken.of(StackList.class),
            r -> REQUEST_DESCRIPTION_KEY.equals(r.getRequest().getDescription()));

        for (final IRequest<? extends StackList> request : requests)
        {
            worker.getCitizenColonyHandler().getColonyOrRegister().getRequestManager().updateRequestState(
                request.getId(),
                RequestState.CANCELLED);
        }
    }

    private static boolean hasOpenSpellbookStackListRequest(@NotNull final EntityCitizen worker, @NotNull final AbstractBuildingGuards building)
    {
        final ImmutableList<IRequest<? extends StackList>> requests = building.getOpenRequestsOfTypeFiltered(
            worker.getCitizenData(),
            TypeToken.of(StackList.class),
            r -> REQUEST_DESCRIPTION_KEY.equals(r.getRequest().getDescription()));
        // Any open tagged request counts, which keeps repeated calls from filing duplicate
        // requests.
        return !requests.isEmpty();
    }

    @NotNull
    private static StackList buildSpellbookStackListRequest()
    {
        final List<ItemStack> spellbooks = getDisplaySpellbookStacks();
        // Uses the cached display list and the description key that the lookups above filter on.
        return new StackList(spellbooks, false, false, false, ItemStackUtils.EMPTY, REQUEST_DESCRIPTION_KEY, 1, 1, 0);
    }

    @NotNull
    public static List<ItemStack> getDisplaySpellbookStacks()
    {
        // Reads the volatile field once so that the check and the return use the same list.
        final List<ItemStack> cached = cachedDisplayStacks;
        // An empty list counts as unbuilt, so if no registered item is a spellbook, every call
        // rescans the registry under the lock.
        if (!cached.isEmpty() && cachedDisplayStacksVersion == DISPLAY_CACHE_VERSION)
        {
            return cached;
        }

        synchronized (MageSpellbookRequestHelper.class)
        {
            // Checked again inside the lock, because another thread may have finished the build
            // while this one waited.
            if (!cachedDisplayStacks.isEmpty() && cachedDisplayStacksVersion == DISPLAY_CACHE_VERSION)
            {
                return cachedDisplayStacks;
            }

            final List<ItemStack> matches = new ArrayList<>();
            for (final Item item : BuiltInRegistries.ITEM)
            {
                // Each item is tested as a fresh one-count stack with no extra data, so only items
                // that count as spellbooks in their default form are listed.
                final ItemStack stack = new ItemStack(item);
                if (ModEquipmentTypesMages.isSpellbookStack(stack))
                {
                    matches.add(stack);
                }
            }

            // Sorts by the registry id string, so for example "alpha:book" comes before
            // "beta:tome", which gives a stable order across scans.
            matches.sort((left, right) -> {
                final String leftId = BuiltInRegistries.ITEM.getKey(left.getItem()).toString();
                final String rightId = BuiltInRegistries.ITEM.getKey(right.getItem()).toString();
                return leftId.compareTo(rightId);
            });

            // The list is stored before the version. A reader that sees the new list with the old
            // version just falls through to the locked path.
            cachedDisplayStacks = List.copyOf(matches);
            cachedDisplayStacksVersion = DISPLAY_CACHE_VERSION;
            return cachedDisplayStacks;
        }
    }

    private static boolean isUsableSpellbook(@Nullable final ItemStack stack)
    {
        // A stack is usable only if it counts as a spellbook and at least one spell id can be read
        // from it.
        return ModEquipmentTypesMages.isSpellbookStack(stack) && !extractSpellIdsFromItem(stack).isEmpty();
    }

    private static List<String> extractSpellIdsFromItem(final ItemStack stack)
    {
        if (stack == null || stack.isEmpty()) return List.of();

        // The spell container is read through reflection; any failure counts as no spells.
        try
        {
            // Loaded by name so there is no compile-time link; if the class or method is absent,
            // the exception is caught below and the stack reads as having no spells.
            final Class<?> containerInterface = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
            final Method getMethod = containerInterface.getMethod("get", ItemStack.class);
            final Object container = getMethod.invoke(null, stack);
            if (container == null) return List.of();

            final Object rawCount = invokeNoArg(container, "getActiveSpellCount");
            // Returns early only when the count is a number of zero or less and isEmpty also
            // returns true. A count of 0 with isEmpty false or unreadable still goes on to collect
            // ids.
            if (rawCount instanceof Number count && count.intValue() <= 0)
            {
                final Object rawEmpty = invokeNoArg(container, "isEmpty");
                if (rawEmpty instanceof Boolean empty && empty)
                {
                    return List.of();
                }
            }

            final List<String> spellIds = new ArrayList<>();
            collectSpellIdsFromContainer(container, spellIds);
            return spellIds;
        }
        catch (Throwable ignored)
        {
        }

        return List.of();
    }

    private static void collectSpellIdsFromContainer(final Object container, final List<String> spellIds)
    {
        // Active spells are read first, and all spells are read only when the active ones give no
        // id.
        appendSpellIdsFromSlots(spellIds, invokeNoArg(container, "getActiveSpells"));
        if (spellIds.isEmpty())
        {
            appendSpellIdsFromSlots(spellIds, invokeNoArg(container, "getAllSpells"));
        }
    }

    private static void appendSpellIdsFromSlots(final List<String> spellIds, final Object rawSlots)
    {
        if (rawSlots == null) return;

        // Accepts either an Iterable or an array of slots, and any other return type adds nothing.
        if (rawSlots instanceof Iterable<?> iterable)
        {
            for (final Object slot : iterable)
            {
                addSpellIdFromSlot(spellIds, slot);
            }
            return;
        }

        if (rawSlots.getClass().isArray())
        {
            final int length = Array.getLength(rawSlots);
            for (int i = 0; i < length; i++)
            {
                addSpellIdFromSlot(spellIds, Array.get(rawSlots, i));
            }
        }
    }

    private static void addSpellIdFromSlot(final List<String> spellIds, final Object slot)
    {
        if (slot == null) return;

        final String spellId = readSpellIdFromSlot(slot);
        // Blank ids are dropped so that an empty string never makes a book count as usable.
        if (spellId != null && !spellId.isBlank())
        {
            spellIds.add(spellId);
        }
    }

    @Nullable
    private static String readSpellIdFromSlot(final Object slot)
    {
        // Tries slot.getSpell().getSpellId() first, then passes slot.spellData() to readSpellId.
        final Object spell = invokeNoArg(slot, "getSpell");
        if (spell != null)
        {
            final Object spellId = invokeNoArg(spell, "getSpellId");
            if (spellId != null) return spellId.toString();
        }

        final Object spellData = invokeNoArg(slot, "spellData");
        return readSpellId(spellData);
    }

    @Nullable
    private static Object invokeNoArg(final Object target, final String methodName)
    {
        if (target == null) return null;

        try
        {
            // getMethod finds only public methods, inherited ones included. Any failure returns
            // null, which every caller treats as absent.
            final Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    @Nullable
    private static String readSpellId(final Object spellData)
    {
        if (spellData == null) return null;

        final Object spell = invokeNoArg(spellData, "getSpell");
        if (spell != null)
        {
            final Object spellId = invokeNoArg(spell, "getSpellId");
            if (spellId != null) return spellId.toString();
        }

        // The names are tried in this order and the first non-null result wins. For example, if
        // getSpellId throws and getId returns a value, the getId value is used.
        for (final String methodName : new String[] {"getSpellId", "getId", "spellId"})
        {
            try
            {
                final Method method = spellData.getClass().getMethod(methodName);
                final Object value = method.invoke(spellData);
                if (value != null) return value.toString();
            }
            catch (Throwable ignored)
            {
            }
        }

        return null;
    }
}
