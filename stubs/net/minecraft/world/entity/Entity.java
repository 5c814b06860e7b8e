// Stand-in for Minecraft 1.21.1: an entity with position, rotation, fire, frost and persistent data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity
{
    private static int nextId = 1;

    private final int id = nextId++;
    /**
     * Derived from the counter id here, so the same UUIDs come back on every run, whereas
     * Minecraft gives each entity a random one.
     */
    private final UUID uuid = new UUID(0x4D4147455FL, id);
    private final RandomSource random = RandomSource.create(id);
    private final CompoundTag persistentData = new CompoundTag();
    private final Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private boolean removed;
    private int remainingFireTicks;
    private int ticksFrozen;

    protected Entity(final Level level)
    {
        this.level = level;
    }

    public UUID getUUID()
    {
        return uuid;
    }

    public Level level()
    {
        return level;
    }

    public Component getName()
    {
        return Component.literal(getClass().getSimpleName() + "#" + id);
    }

    public RandomSource getRandom()
    {
        return random;
    }

    public CompoundTag getPersistentData()
    {
        return persistentData;
    }

    public DamageSources damageSources()
    {
        return level.damageSources();
    }

    public void setPos(final double x, final double y, final double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public double getEyeY()
    {
        // A fixed 1.62 above the feet for every entity, whereas Minecraft's eye height depends on
        // the entity type and pose.
        return y + 1.62D;
    }

    public BlockPos blockPosition()
    {
        return BlockPos.containing(x, y, z);
    }

    public AABB getBoundingBox()
    {
        // The same 0.6 by 1.8 box for every entity, whereas Minecraft sizes the box by entity
        // type.
        return new AABB(x - 0.3D, y, z - 0.3D, x + 0.3D, y + 1.8D, z + 0.3D);
    }

    public double distanceToSqr(final Entity other)
    {
        final double dx = x - other.x;
        final double dy = y - other.y;
        final double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float getYRot()
    {
        return yRot;
    }

    public void setYRot(final float yRot)
    {
        this.yRot = yRot;
    }

    public void setXRot(final float xRot)
    {
        this.xRot = xRot;
    }

    /** The unit vector the entity looks along; yaw 0 faces +z, positive pitch looks down. */
    public Vec3 getLookAngle()
    {
        final double pitch = Math.toRadians(xRot);
        final double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Turns the entity to face the other's eyes. */
    public void lookAt(final Entity other)
    {
        final double dx = other.x - x;
        final double dz = other.z - z;
        final double dy = other.getEyeY() - getEyeY();
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(0.001D, Math.sqrt(dx * dx + dz * dz)))));
    }

    public boolean isAlive()
    {
        return !removed;
    }

    public boolean isRemoved()
    {
        return removed;
    }

    public void discard()
    {
        removed = true;
    }

    public boolean isInvulnerable()
    {
        // Always false here, whereas Minecraft's invulnerable flag can be set.
        return false;
    }

    /** The stand-in has no teams, so no two entities are allied. */
    public boolean isAlliedTo(final Entity other)
    {
        return false;
    }

    public boolean hurt(final DamageSource source, final float amount)
    {
        return false;
    }

    public void igniteForSeconds(final float seconds)
    {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20.0F));
    }

    public int getRemainingFireTicks()
    {
        return remainingFireTicks;
    }

    public int getTicksFrozen()
    {
        return ticksFrozen;
    }

    public void setTicksFrozen(final int ticksFrozen)
    {
        this.ticksFrozen = ticksFrozen;
    }

    /** A burning entity takes one point of fire damage every 20 ticks. */
    public void tick()
    {
        yRotO = yRot;
        xRotO = xRot;
        if (remainingFireTicks > 0)
        {
            if (remainingFireTicks % 20 == 0)
            {
                hurt(damageSources().onFire(), 1.0F);
            }
            remainingFireTicks--;
        }
    }
}
