// Stand-in for Minecraft 1.21.1: a vector of doubles.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z)
{
    public Vec3 subtract(final Vec3 other)
    {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public double dot(final Vec3 other)
    {
        return x * other.x + y * other.y + z * other.z;
    }

    public double length()
    {
        return Math.sqrt(dot(this));
    }

    public Vec3 normalize()
    {
        final double length = length();
        return length < 1.0E-4D ? new Vec3(0, 0, 0) : new Vec3(x / length, y / length, z / length);
    }
}
