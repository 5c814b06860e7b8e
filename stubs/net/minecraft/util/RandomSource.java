// Stand-in for Minecraft 1.21.1: a seeded random source.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource
{
    private final Random random;

    private RandomSource(final long seed)
    {
        this.random = new Random(seed);
    }

    public static RandomSource create(final long seed)
    {
        return new RandomSource(seed);
    }

    public int nextInt(final int bound)
    {
        return random.nextInt(bound);
    }
}
