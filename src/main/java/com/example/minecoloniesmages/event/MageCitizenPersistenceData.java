package com.example.minecoloniesmages.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Ids of the citizens that were mages, per colony key, saved with the overworld so a mage that
 * loses its job in a load can be given it back.
 */
public class MageCitizenPersistenceData extends SavedData {
    /**
     * The name the overworld's data storage saves under; renaming it leaves existing saves unread.
     */
    private static final String DATA_NAME = "minecoloniesmages_mage_citizens";
    private static final String COLONIES_KEY = "colonies";

    /**
     * Insertion-ordered, so ids save in the order they were first added.
     */
    private final Map<String, Set<Integer>> mageCitizensByColony = new LinkedHashMap<>();

    /**
     * Whatever level is passed, the data lives in the overworld's storage.
     */
    public static MageCitizenPersistenceData get(ServerLevel level) {
        // One shared instance per server. The first call creates it empty or loads it from the
        // saved data.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MageCitizenPersistenceData::new, MageCitizenPersistenceData::load, null), DATA_NAME);
    }

    private static MageCitizenPersistenceData load(CompoundTag tag, HolderLookup.Provider registries) {
        MageCitizenPersistenceData data = new MageCitizenPersistenceData();
        // A tag without the colonies entry loads as empty data.
        CompoundTag colonies = tag.getCompound(COLONIES_KEY);
        for (String colonyKey : colonies.getAllKeys()) {
            // Duplicate ids in a saved array collapse into one.
            Set<Integer> ids = data.mageCitizensByColony.computeIfAbsent(colonyKey, key -> new LinkedHashSet<>());
            for (int id : colonies.getIntArray(colonyKey)) {
                ids.add(id);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag colonies = new CompoundTag();
        mageCitizensByColony.forEach((colonyKey, ids) ->
                colonies.putIntArray(colonyKey, ids.stream().mapToInt(Integer::intValue).toArray()));
        tag.put(COLONIES_KEY, colonies);
        return tag;
    }

    public boolean containsMageCitizen(String colonyKey, Integer citizenId) {
        return getCitizenIdsForColony(colonyKey).contains(citizenId);
    }

    public Set<Integer> getCitizenIdsForColony(String colonyKey) {
        // A read-only view; an unknown colony gives an empty set.
        return Collections.unmodifiableSet(mageCitizensByColony.getOrDefault(colonyKey, Set.of()));
    }

    /**
     * Marks the data dirty only when the id is new for the colony.
     */
    public void addMageCitizen(String colonyKey, Integer citizenId) {
        if (mageCitizensByColony.computeIfAbsent(colonyKey, key -> new LinkedHashSet<>()).add(citizenId)) {
            setDirty();
        }
    }

    /**
     * Marks the data dirty only when the id was recorded for the colony.
     */
    public void removeMageCitizen(String colonyKey, Integer citizenId) {
        Set<Integer> ids = mageCitizensByColony.get(colonyKey);
        if (ids != null && ids.remove(citizenId)) {
            setDirty();
        }
    }
}
