// Stand-in for Minecraft 1.21.1: an entity with health, hands and item use, posting NeoForge's damage, death and use events.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity
{
    /**
     * The same use time for every item, whereas Minecraft takes the duration from the item being
     * used.
     */
    private static final int ITEM_USE_TICKS = 32;

    private final float maxHealth;
    private float health;
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private InteractionHand usedHand;
    private LivingEntity lastHurtByMob;
    private float yHeadRot;
    private float yBodyRot;

    protected LivingEntity(final Level level, final float maxHealth)
    {
        super(level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth()
    {
        return health;
    }

    public void setHealth(final float health)
    {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    public float getMaxHealth()
    {
        return maxHealth;
    }

    public void heal(final float amount)
    {
        setHealth(health + amount);
    }

    @Override
    public boolean isAlive()
    {
        return super.isAlive() && health > 0.0F;
    }

    /** A cancelled LivingIncomingDamageEvent stops the hit; reaching zero health posts LivingDeathEvent. */
    @Override
    public boolean hurt(final DamageSource source, final float amount)
    {
        // There is no hurt cooldown here, so every call deals damage, whereas Minecraft ignores
        // most hits for a few ticks after one lands.
        if (!isAlive() || level().isClientSide() || isInvulnerable())
        {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source)).isCanceled())
        {
            return false;
        }
        // The amount is taken off as given, with no armor or effect reduction as in Minecraft.
        setHealth(health - amount);
        if (source.getEntity() instanceof LivingEntity attacker)
        {
            lastHurtByMob = attacker;
        }
        if (health <= 0.0F)
        {
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        }
        return true;
    }

    public LivingEntity getLastHurtByMob()
    {
        return lastHurtByMob;
    }

    public ItemStack getItemInHand(final InteractionHand hand)
    {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(final InteractionHand hand, final ItemStack stack)
    {
        hands.put(hand, stack);
    }

    public ItemStack getMainHandItem()
    {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem()
    {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** Starts using (drinking, eating) the item in the hand unless a listener cancels the start. */
    public void startUsingItem(final InteractionHand hand)
    {
        final LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, getItemInHand(hand), ITEM_USE_TICKS));
        if (!event.isCanceled() && event.getDuration() > 0)
        {
            usedHand = hand;
        }
    }

    public boolean isUsingItem()
    {
        return usedHand != null;
    }

    public void stopUsingItem()
    {
        usedHand = null;
    }

    public void setYHeadRot(final float yHeadRot)
    {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(final float yBodyRot)
    {
        this.yBodyRot = yBodyRot;
    }

    /** The stand-in world has no blocks, so nothing blocks the view. */
    public boolean hasLineOfSight(final Entity other)
    {
        return other.level() == level();
    }
}
