// Stand-in for Minecraft 1.21.1: chat text, either literal or a translation key (shown as the key: no language is loaded).
package net.minecraft.network.chat;

public final class Component
{
    private final String text;

    private Component(final String text)
    {
        this.text = text;
    }

    public static Component literal(final String text)
    {
        return new Component(text);
    }

    public static Component translatable(final String key)
    {
        return new Component(key);
    }

    public String getString()
    {
        return text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
