// Stand-in for Minecraft 1.21.1: an integer block position.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ)
{
    public static BlockPos containing(final double x, final double y, final double z)
    {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double distSqr(final BlockPos other)
    {
        final double dx = getX - other.getX;
        final double dy = getY - other.getY;
        final double dz = getZ - other.getZ;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString()
    {
        return "BlockPos{x=" + getX + ", y=" + getY + ", z=" + getZ + "}";
    }
}
