// Stand-in for Minecraft 1.21.1: a compound NBT tag of typed values (byte, string, int array, compound).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag
{
    public static final int TAG_BYTE = 1;
    public static final int TAG_STRING = 8;
    public static final int TAG_COMPOUND = 10;
    public static final int TAG_INT_ARRAY = 11;

    /**
     * Keys keep their insertion order here, unlike Minecraft's compound tag, whose key order is
     * not fixed.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getAllKeys()
    {
        return values.keySet();
    }

    /** True when the key holds a value of the given tag type id. */
    public boolean contains(final String key, final int type)
    {
        final Object value = values.get(key);
        // The type id must match exactly here, whereas Minecraft's contains also accepts 99 to
        // mean any numeric tag, which never matches here.
        return value != null && typeOf(value) == type;
    }

    public void putBoolean(final String key, final boolean value)
    {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public boolean getBoolean(final String key)
    {
        return values.get(key) instanceof Byte b && b != 0;
    }

    public void putString(final String key, final String value)
    {
        values.put(key, value);
    }

    public String getString(final String key)
    {
        return values.get(key) instanceof String s ? s : "";
    }

    public void putIntArray(final String key, final int[] value)
    {
        values.put(key, value.clone());
    }

    public int[] getIntArray(final String key)
    {
        return values.get(key) instanceof int[] array ? array.clone() : new int[0];
    }

    public void put(final String key, final CompoundTag value)
    {
        values.put(key, value);
    }

    /** An empty tag when the key holds no compound. */
    public CompoundTag getCompound(final String key)
    {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public CompoundTag copy()
    {
        final CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.copy()
            : value instanceof int[] array ? array.clone() : value));
        return copy;
    }

    private static int typeOf(final Object value)
    {
        if (value instanceof Byte) return TAG_BYTE;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof CompoundTag) return TAG_COMPOUND;
        return TAG_INT_ARRAY;
    }
}
