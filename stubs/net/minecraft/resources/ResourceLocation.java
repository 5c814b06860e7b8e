// Stand-in for Minecraft 1.21.1: a namespaced id such as minecolonies:barracks.
package net.minecraft.resources;

import java.util.regex.Pattern;

public final class ResourceLocation implements Comparable<ResourceLocation>
{
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private final String namespace;
    private final String path;

    private ResourceLocation(final String namespace, final String path)
    {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(final String namespace, final String path)
    {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches())
        {
            // Throws IllegalArgumentException here, where Minecraft throws its own
            // ResourceLocationException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(final String path)
    {
        return fromNamespaceAndPath("minecraft", path);
    }

    /** Null for a null or malformed id; an id without ':' is in the minecraft namespace. */
    public static ResourceLocation tryParse(final String id)
    {
        if (id == null)
        {
            return null;
        }
        final int colon = id.indexOf(':');
        // An id starting with ':' gets an empty namespace here and so parses to null, whereas
        // Minecraft reads it as the minecraft namespace.
        final String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        final String path = colon < 0 ? id : id.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches())
        {
            return null;
        }
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getPath()
    {
        return path;
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof ResourceLocation id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode()
    {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(final ResourceLocation other)
    {
        // Compares the whole "namespace:path" string, so the namespace decides first, whereas
        // Minecraft compares the path first and the namespace only on a tie.
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString()
    {
        return namespace + ":" + path;
    }
}
