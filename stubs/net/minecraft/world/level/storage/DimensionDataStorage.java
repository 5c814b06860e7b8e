// Stand-in for Minecraft 1.21.1: loads saved data by name from the saved tags and writes dirty data back.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage
{
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};

    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> savedTags;

    public DimensionDataStorage(final Map<String, CompoundTag> savedTags)
    {
        this.savedTags = savedTags;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(final SavedData.Factory<T> factory, final String name)
    {
        return (T) cache.computeIfAbsent(name, key -> {
            final CompoundTag saved = savedTags.get(key);
            // The factory's DataFixTypes is ignored here, so saved tags are never upgraded, unlike
            // Minecraft, which runs them through its data fixer first.
            return saved == null ? factory.constructor().get() : factory.deserializer().apply(saved.copy(), REGISTRIES);
        });
    }

    public void save()
    {
        cache.forEach((name, data) -> {
            if (data.isDirty())
            {
                savedTags.put(name, data.save(new CompoundTag(), REGISTRIES));
                data.setDirty(false);
            }
        });
    }
}
