/*
 * Runs server-side combat for colony citizens whose job resolves as a mage. onLivingTick handles
 * each tick: it strips potion items and equips a spellbook, or requests one when no book holds a
 * valid spell, then moves the mage to keep its distance and picks and casts a spell. State is kept
 * per entity UUID in static concurrent maps: the cast gate, per-spell ready and last-cast ticks,
 * threat memory, strafe direction, pending book requests and tracked summons. Casts go through
 * IronsSpellsNativeAdapter, and performMagicAttack deals direct damage when that fails. Other
 * listeners block potion use and stop tracked summons from hurting protected targets.
 */
package com.example.minecoloniesmages.event;

import com.example.minecoloniesmages.integration.IronsSpellsNativeAdapter;
import com.example.minecoloniesmages.integration.MinecoloniesNativeAdapter;
import com.example.minecoloniesmages.job.JobMage;
import com.example.minecoloniesmages.registration.ModEquipmentTypesMages;
import com.example.minecoloniesmages.request.MageSpellbookRequestHelper;
import com.minecolonies.api.entity.other.AbstractFastMinecoloniesEntity;
import com.minecolonies.core.entity.pathfinding.navigation.EntityNavigationUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static, so each map below is shared by all mages on the server and is keyed by
 * entity UUID; the private constructor means the class is only used through its static methods.
 */
public final class MageGuardCombatHandler {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Matches lowercase namespace:path tokens inside a stack's toString output; uppercase letters
     * are outside the character classes, which is why the serialized text is lowercased before
     * matching.
     */
    private static final Pattern RESOURCE_LOCATION_PATTERN = Pattern.compile("[a-z0-9_\\-.]+:[a-z0-9_\\-./]+");
    /**
     * Global per-mage cast gate holding the first tick at which another cast may start; a missing
     * entry reads as 0, so a new mage may cast at once.
     */
    private static final Map<UUID, Long> NEXT_CAST_TICK = new ConcurrentHashMap<>();
    /**
     * Mage UUID to spell id to the game tick at which that spell becomes ready; a spell counts as
     * on cooldown while now is below the stored tick.
     */
    private static final Map<UUID, Map<String, Long>> SPELL_READY_AT_TICK = new ConcurrentHashMap<>();
    /**
     * Mage UUID to spell id to the tick that spell was last cast; used for variety scoring and for
     * picking the least recently used spell.
     */
    private static final Map<UUID, Map<String, Long>> SPELL_LAST_CAST_AT_TICK = new ConcurrentHashMap<>();
    /**
     * Earliest tick at which requestSpellbookIfNeeded may try another spellbook request for that
     * mage.
     */
    private static final Map<UUID, Long> NEXT_BOOK_REQUEST_TICK = new ConcurrentHashMap<>();
    /**
     * Tick and id of each mage's single most recent cast; the recast lock reads them, and so does
     * the matching of newly joined entities to a summoning cast within 20 ticks.
     */
    private static final Map<UUID, Long> LAST_SPELL_CAST_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, String> LAST_SPELL_CAST_ID = new ConcurrentHashMap<>();
    /**
     * Last tick a valid threat was seen near the mage; casting is allowed only within
     * THREAT_MEMORY_TICKS of it.
     */
    private static final Map<UUID, Long> LAST_THREAT_TICK = new ConcurrentHashMap<>();
    /**
     * Strafe state for kiting: the tick at which the orbit direction flips next, the throttle tick
     * for path updates of fast citizen entities, and the current direction.
     */
    private static final Map<UUID, Long> NEXT_STRAFE_SWITCH_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> NEXT_KITING_MOVE_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> STRAFE_RIGHT = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds, taken modulo Integer.MAX_VALUE, of the last spellbook swap into the
     * main hand; not game ticks.
     */
    private static final Map<UUID, Long> LAST_HAND_SYNC_MILLIS = new ConcurrentHashMap<>();
    /**
     * Mages with an open spellbook request and the tick it was opened, so that no new request is
     * made until the book arrives or the request times out.
     */
    private static final Set<UUID> PENDING_BOOK_REQUESTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> PENDING_REQUEST_START_TICK = new ConcurrentHashMap<>();

    // Tracks active summons per mage to enforce one summon per spell
    private static final Map<UUID, Map<String, List<UUID>>> ACTIVE_SUMMONS_BY_MAGE = new ConcurrentHashMap<>();
    // Tracks when summons were spawned to enforce the 10-minute lifetime
    private static final Map<UUID, Long> SUMMON_SPAWN_TICK = new ConcurrentHashMap<>();
    /**
     * Compared with a strict greater-than in canCastSummoningSpell: a summon spawned at tick 1000
     * still counts through tick 13000 and is dropped from tracking from tick 13001.
     */
    private static final long SUMMON_LIFETIME_TICKS = 12000L; // 10 minutes (20 ticks/sec * 600 sec)

    /**
     * Fallback hit damage is BASE_DAMAGE plus 1.2 per tier, so a tier 3 spell deals 4 + 3.6 = 7.6.
     */
    private static final float BASE_DAMAGE = 4.0F;
    /**
     * Starting point for computeCooldown, used only when the adapter reports no positive cooldown
     * for a spell.
     */
    private static final long BASE_COOLDOWN = 56L;
    private static final long CAST_REEVALUATION_TICKS = 5L;
    /**
     * Minimum gap after any cast before the next one, applied through NEXT_CAST_TICK on top of
     * each spell's own cooldown.
     */
    private static final long MIN_INTERCAST_DELAY_TICKS = 20L;
    /**
     * Ticks during which the spell just cast may not be chosen again directly, even if its own
     * cooldown has ended.
     */
    private static final long SAME_SPELL_RECAST_LOCK = 60L;
    /**
     * Length of the threat memory window; scoreSpellOption also uses it as the window for
     * penalising recently used spells.
     */
    private static final long THREAT_MEMORY_TICKS = 160L;
    /**
     * Retry delay between spellbook requests, and how long an open request may stay pending before
     * it is dropped.
     */
    private static final long BOOK_REQUEST_COOLDOWN = 600L;
    private static final long PENDING_REQUEST_TIMEOUT_TICKS = 6000L; // 5 minutes
    /**
     * Kiting distance bands in blocks; applyMageKitingMovement compares their squares with the
     * squared distance to avoid square roots.
     */
    private static final double IDEAL_MAGE_RANGE_MIN = 8.0D;
    private static final double IDEAL_MAGE_RANGE_MAX = 12.0D;
    private static final double RETREAT_RANGE = 5.0D;
    /**
     * Throttle between path updates for fast citizen entities while kiting; plain mobs are
     * re-pathed on every call.
     */
    private static final long KITING_MOVE_INTERVAL_TICKS = 12L;
    /**
     * tryParse may give null, so isMinecoloniesMagicPotion checks this constant for null before
     * comparing.
     */
    private static final ResourceLocation MINECOLONIES_MAGIC_POTION = ResourceLocation.tryParse("minecolonies:magicpotion");

    private MageGuardCombatHandler() {}

    /**
     * Adds the six listeners to the NeoForge event bus; none of the handling in this class runs
     * until this is called.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(MageGuardCombatHandler::onLivingTick);
        NeoForge.EVENT_BUS.addListener(MageGuardCombatHandler::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(MageGuardCombatHandler::onProjectileImpact);
        NeoForge.EVENT_BUS.addListener(MageGuardCombatHandler::onUseItemStart);
        NeoForge.EVENT_BUS.addListener(MageGuardCombatHandler::onEntityDeath);
        NeoForge.EVENT_BUS.addListener(MageGuardCombatHandler::onLivingAttack);
    }

    /**
     * Removes the dead entity's spawn tick and takes its UUID out of every per-spell summon list,
     * so the one-per-spell limit frees up when a summon dies instead of waiting for the lifetime
     * to run out; for an entity that is not a summon the removals do nothing.
     */
    private static void onEntityDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        UUID deadEntityUUID = event.getEntity().getUUID();
        SUMMON_SPAWN_TICK.remove(deadEntityUUID);
        // Remove dead summon from all mage tracking maps
        ACTIVE_SUMMONS_BY_MAGE.values().forEach(spellMap ->
            spellMap.values().forEach(summonList ->
                summonList.remove(deadEntityUUID)
            )
        );
    }

    /**
     * Prevents tracked summons from attacking players, colonists, MineColonies units, other tracked summons,
     * or targets that are not in the owning mage's building hostile list.
     */
    private static void onLivingAttack(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity target = event.getEntity();
        // Uses the source's causing entity rather than the direct one, so damage from a projectile
        // fired by a summon is checked against the summon that fired it.
        LivingEntity summon = event.getSource().getEntity() instanceof LivingEntity le ? le : null;
        if (summon == null) {
            return;
        }
        // Check if the attacking entity is a known summon from any mage
        UUID summonUUID = summon.getUUID();
        // Scans every mage's per-spell lists to find the owner of the attacker; the first list
        // that contains it ends both loops.
        UUID mageUUID = null;
        for (Map.Entry<UUID, Map<String, List<UUID>>> entry : ACTIVE_SUMMONS_BY_MAGE.entrySet()) {
            for (List<UUID> summonList : entry.getValue().values()) {
                if (summonList.contains(summonUUID)) {
                    mageUUID = entry.getKey();
                    break;
                }
            }
            if (mageUUID != null) break;
        }
        if (mageUUID == null) {
            return; // Not a tracked summon, skip
        }
        // The target is classified by substrings of its fully qualified class name, so any class
        // whose name contains these words, from any mod, is protected.
        String targetClass = target.getClass().getName();
        // Summons should never attack players, MineColonies citizens, guards, merchants or other summons
        if (target instanceof Player) {
            LOGGER.debug("[SUMMON-PROTECTION] Summon blocked from attacking player");
            event.setCanceled(true);
            return;
        }
        // The "Citizen" check also covers "EntityCitizen"; any class name containing either is
        // treated as a colonist.
        if (targetClass.contains("EntityCitizen") || targetClass.contains("Citizen")) {
            LOGGER.debug("[SUMMON-PROTECTION] Summon blocked from attacking colonist");
            event.setCanceled(true);
            return;
        }
        // Protect MineColonies units
        if ((targetClass.contains("Guard") && !targetClass.contains("Guardian")) || targetClass.contains("Knight") || targetClass.contains("Merchant") || targetClass.contains("MineColonies")) {
            LOGGER.debug("[SUMMON-PROTECTION] Summon blocked from attacking MineColonies unit: {}", targetClass);
            event.setCanceled(true);
            return;
        }
        // Protect any tracked summon
        UUID targetUUID = target.getUUID();
        for (Map<String, List<UUID>> spellMap : ACTIVE_SUMMONS_BY_MAGE.values()) {
            for (List<UUID> summonList : spellMap.values()) {
                if (summonList.contains(targetUUID)) {
                    LOGGER.debug("[SUMMON-PROTECTION] Summon blocked from attacking allied summon");
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // Block the attack if the owning mage's building explicitly excludes this target from its hostile list
        if (summon.level() instanceof ServerLevel serverLevel) {
            LivingEntity mageEntity = serverLevel.getEntity(mageUUID) instanceof LivingEntity mageLiving ? mageLiving : null;
            if (mageEntity != null) {
                Boolean inHostilesList = MinecoloniesNativeAdapter.isEntityInBuildingHostilesList(mageEntity, targetClass);
                if (inHostilesList != null && !inHostilesList) {
                    LOGGER.debug("[SUMMON-HOSTILE-CONFIG] Summon blocked from attacking {} (not in building's hostile list)", targetClass);
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    /**
     * Tracks spawned summon entities so they are treated as allies of the casting mage,
     * and discards potion-like projectiles thrown by mage guards.
     */
    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Non-living joiners skip the summon detection and go straight to the projectile check
        // below.
        LivingEntity entity = event.getEntity() instanceof LivingEntity le ? le : null;
        if (entity != null) {
            // Try to detect if this is a summon by checking class name patterns
            String entityClass = entity.getClass().getName();
            // Candidate summons are picked by class-name keywords; the full name and the
            // lowercased simple name are both checked for "summon".
            if (entityClass.contains("Vex") || 
                entityClass.contains("PolarBear") ||
                entityClass.contains("Horse") ||
                entityClass.contains("Sword") ||
                entityClass.contains("Summon") ||
                entity.getClass().getSimpleName().toLowerCase().contains("summon")) {
                // Find which mage and spell this belongs to by checking recent casts
                for (Map.Entry<UUID, Long> entry : LAST_SPELL_CAST_TICK.entrySet()) {
                    UUID mageUUID = entry.getKey();
                    Long lastCastTick = entry.getValue();
                    long now = entity.level().getGameTime();
                    // If cast was within last 20 ticks, this entity likely is the summon
                    if (now - lastCastTick < 20L) {
                        String lastSpellId = LAST_SPELL_CAST_ID.get(mageUUID);
                        if (lastSpellId != null && lastSpellId.toLowerCase().contains("summon")) {
                            try {
                                if (entity instanceof Mob mob) {
                                    // Persistence keeps a claimed mob from despawning naturally,
                                    // so it stays tracked until it dies or its lifetime expires.
                                    mob.setPersistenceRequired();
                                }
                                LOGGER.debug("[SUMMON-AGGRO-FIX] Marked {} as summon of mage {}", entityClass, mageUUID);
                                
                                // Track this summoned entity for the per-spell limit and the 10-minute lifetime
                                ACTIVE_SUMMONS_BY_MAGE
                                    .computeIfAbsent(mageUUID, k -> new ConcurrentHashMap<>())
                                    .computeIfAbsent(lastSpellId, k -> new ArrayList<>())
                                    .add(entity.getUUID());
                                SUMMON_SPAWN_TICK.put(entity.getUUID(), now);
                            } catch (Throwable t) {
                                LOGGER.debug("[SUMMON-AGGRO-FIX] Error marking summon as allied: {}", t.getMessage());
                            }
                            // Returning here skips the projectile check, which cannot match a
                            // living entity anyway.
                            return;
                        }
                    }
                }
            }
        }

        // Cancelling the join and discarding the projectile keeps a potion thrown by a mage guard
        // from ever entering the world.
        if (!(event.getEntity() instanceof ThrowableItemProjectile projectile)) {
            return;
        }

        if (!isPotionLikeCombatItem(projectile.getItem())) {
            return;
        }

        if (projectile.getOwner() instanceof LivingEntity owner && isMinecoloniesMageGuard(owner)) {
            event.setCanceled(true);
            projectile.discard();
        }
    }

    /**
     * Second guard for potion-like projectiles from mage guards that are already in the world:
     * both the impact and the projectile are removed.
     */
    private static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile == null || projectile.level().isClientSide()) {
            return;
        }

        if (!(projectile instanceof ThrowableItemProjectile throwable)) {
            return;
        }

        if (!isPotionLikeCombatItem(throwable.getItem())) {
            return;
        }

        if (throwable.getOwner() instanceof LivingEntity owner && isMinecoloniesMageGuard(owner)) {
            event.setCanceled(true);
            projectile.discard();
        }
    }

    /**
     * Stops a mage guard from starting to drink or use a potion-like item; the duration is set to
     * 0 as well as cancelling the event.
     */
    private static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        LivingEntity entity = event.getEntity();
        if (entity == null || entity.level().isClientSide()) {
            return;
        }

        if (!isMinecoloniesMageGuard(entity)) {
            return;
        }

        if (isPotionLikeCombatItem(event.getItem())) {
            event.setCanceled(true);
            event.setDuration(0);
        }
    }

    /**
     * Fires after every entity's tick, so the cheap type and side checks run before the reflective
     * mage test.
     */
    private static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity caster)) {
            return;
        }

        Level level = caster.level();
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!caster.isAlive()) {
            return;
        }

        if (!isMinecoloniesMageGuard(caster)) {
            return;
        }

        // Potions are scrubbed from hands and inventories before the spellbook is equipped, so a
        // main hand emptied by the scrub can be filled with a book in the same tick.
        suppressPotionLikeUseState(caster);
        scrubMinecoloniesMagicPotion(caster);
        ensureSpellbookInMainHand(caster);

        // Clears any stuck casting state from the adapter before the spellbook check, so a mage
        // without a book does not stay stuck mid-cast.
        IronsSpellsNativeAdapter.clearStuckNpcCastState(caster);
        // A mage without a spellbook holding a valid spell does no kiting or casting and only
        // works on getting a book.
        if (!hasSpellbookWithValidSpell(caster)) {
            requestSpellbookIfNeeded(caster, nowTick(level));
            return;
        }
        // Once a valid book is present the pending-request flag is cleared, so a later loss of the
        // book can start a new request.
        PENDING_BOOK_REQUESTS.remove(caster.getUUID());

        long now = level.getGameTime();

        // Threat memory is refreshed both from the mage's current target and from any valid enemy
        // within 20 blocks.
        LivingEntity threatTarget = resolveCombatTarget(caster);
        if (isValidThreatTarget(caster, threatTarget)) {
            LAST_THREAT_TICK.put(caster.getUUID(), now);
        }

        // Look for nearby enemies, not just the mob's current target
        LivingEntity nearbyHostile = findClosestEnemy(caster, 20.0D);
        if (nearbyHostile != null) {
            LAST_THREAT_TICK.put(caster.getUUID(), now);
        }

        // The kiting target is chosen in order: the nearby hostile, then a wider 28-block search
        // while threat is recent, then the mage's own combat or mob target.
        LivingEntity kitingTarget = nearbyHostile;
        if (kitingTarget == null && hasRecentThreat(caster, now)) {
            kitingTarget = findClosestEnemy(caster, 28.0D);
        }
        if (kitingTarget == null) {
            kitingTarget = resolveKitingTarget(caster);
        }
        if (kitingTarget != null && isValidThreatTarget(caster, kitingTarget)) {
            applyMageKitingMovement(caster, kitingTarget, now);
        }

        // Movement above can still run outside the threat window; casting needs a threat within
        // THREAT_MEMORY_TICKS.
        if (!hasRecentThreat(caster, now)) {
            return;
        }

        // While a continuous cast is active, ticking it uses up this tick and no new cast is
        // chosen.
        if (IronsSpellsNativeAdapter.tickActiveCast(serverLevel, caster)) {
            return;
        }

        // For citizens whose job is a JobMage this handler stops after movement, and casting is
        // left to the public methods below such as tryCastAtTarget.
        if (usesNativeMageJob(caster)) {
            return;
        }

        // Global gate set to now + MIN_INTERCAST_DELAY_TICKS after every cast, whichever spell was
        // used.
        long nextCast = NEXT_CAST_TICK.getOrDefault(caster.getUUID(), 0L);
        if (now < nextCast) {
            return;
        }

        // Smart spell selection that prefers nearby enemies
        SpellCastDecision decision = findSmartSpellAndTarget(caster);
        if (decision != null && decision.target() != null && decision.target().isAlive()) {
            // A spell blocked by its cooldown or by the recast lock ends this tick; the fallback
            // path is not tried in that case.
            if (isSpellOnCooldown(caster, decision.spellId(), now) || isRecastLocked(caster, decision.spellId(), now)) {
                return;
            }

            // Aim is set before the cast so that directional spells fire toward the chosen target.
            lockCasterAimForCast(caster, decision.target());
            
            // Check the summon limit before attempting the cast
            if (decision.metadata().getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.SUMMONING) {
                if (!canCastSummoningSpell(caster, decision.spellId())) {
                    LOGGER.debug("[SUMMON-LIMIT-FIX] Mage {} hit summon limit for spell {}", caster.getName().getString(), decision.spellId());
                    return; // Skip casting this spell, try again next cast cycle after lifetime expires
                }
            }
            
            // When the native cast fails, direct fallback damage is applied only for offensive
            // spells; heals and buffs then have no effect.
            boolean nativeCastSmart = IronsSpellsNativeAdapter.tryCastSpellNatively(serverLevel, caster, decision.spellId(), decision.spellTier(), true);
            if (!nativeCastSmart && decision.metadata().isOffensive()) {
                performMagicAttack(serverLevel, caster, decision.target(), decision.spellId(), decision.spellTier());
            }

            LOGGER.debug("Mage {} cast {} ({}) at {}", 
                caster.getName().getString(), decision.metadata().getDisplayName(), 
                decision.metadata().getType(), decision.target().getName().getString());
            // The cast is recorded and cooldowns are set whether the native cast worked or
            // fallback damage was used.
            rememberSpellCast(caster, decision.spellId(), now);

            // Store when spell will be ready using the actual resolved cooldown.
            long cooldownSmart = resolveCooldownForSpell(caster, decision.spellId(), decision.spellTier(), decision.metadata().getType());
            markSpellOnCooldown(caster, decision.spellId(), now + cooldownSmart);
            NEXT_CAST_TICK.put(caster.getUUID(), now + MIN_INTERCAST_DELAY_TICKS);
            return;
        }

        // Fallback to old logic only if smart selection fails
        LivingEntity target = resolveCombatTarget(caster);
        if (!isValidThreatTarget(caster, target)) {
            return;
        }

        // Loadout choice ignores spell type, so any ready spell may be cast at the target here.
        SpellLoadout loadout = findSpellLoadout(caster, now);
        if (loadout == null) {
            return;
        }

        if (isSpellOnCooldown(caster, loadout.spellId(), now) || isRecastLocked(caster, loadout.spellId(), now)) {
            return;
        }
        
        lockCasterAimForCast(caster, target);

        // Check the summon limit before attempting the cast
        if (isSummoningSpell(loadout.spellId())) {
            if (!canCastSummoningSpell(caster, loadout.spellId())) {
                LOGGER.debug("[SUMMON-LIMIT-FIX] Mage {} hit summon limit for spell {}", caster.getName().getString(), loadout.spellId());
                return; // Skip casting this spell, try again next cast cycle after lifetime expires
            }
        }

        // On this path fallback damage is applied for any spell type once the native cast fails.
        boolean nativeCastFallback = IronsSpellsNativeAdapter.tryCastSpellNatively(serverLevel, caster, loadout.spellId(), loadout.spellTier(), true);
        if (!nativeCastFallback) {
            performMagicAttack(serverLevel, caster, target, loadout.spellId(), loadout.spellTier());
        }
        rememberSpellCast(caster, loadout.spellId(), now);

        // Store when spell will be ready using the actual resolved cooldown.
        long cooldownFallback = resolveCooldownForSpell(caster, loadout.spellId(), loadout.spellTier(), IronsSpellsNativeAdapter.SpellMetadata.SpellType.DAMAGE_OFFENSIVE);
        markSpellOnCooldown(caster, loadout.spellId(), now + cooldownFallback);
        NEXT_CAST_TICK.put(caster.getUUID(), now + MIN_INTERCAST_DELAY_TICKS);
    }

    /**
     * A positive value from the adapter is used as is; zero or negative falls through to the tier
     * and type formula.
     */
    private static long resolveCooldownForSpell(LivingEntity caster, String spellId, int spellTier, IronsSpellsNativeAdapter.SpellMetadata.SpellType type) {
        long exactCooldown = IronsSpellsNativeAdapter.resolveSpellCooldownTicks(spellId, spellTier, caster);
        if (exactCooldown > 0L) {
            return exactCooldown;
        }
        return computeCooldown(spellTier, type);
    }

    /**
     * A null or blank spell id is never on cooldown, and neither is a spell that was never marked.
     */
    private static boolean isSpellOnCooldown(LivingEntity caster, String spellId, long now) {
        if (spellId == null || spellId.isBlank()) return false;
        Map<String, Long> bySpell = SPELL_READY_AT_TICK.get(caster.getUUID());
        if (bySpell == null) return false;
        Long readyAt = bySpell.get(spellId);
        return readyAt != null && now < readyAt;
    }

    /**
     * Blank ids are ignored, so they never get a cooldown entry.
     */
    private static void markSpellOnCooldown(LivingEntity caster, String spellId, long readyAtTick) {
        if (spellId == null || spellId.isBlank()) return;
        SPELL_READY_AT_TICK
            .computeIfAbsent(caster.getUUID(), k -> new ConcurrentHashMap<>())
            .put(spellId, readyAtTick);
    }

    /**
     * Locks only the mage's single most recent spell: with the same spell last cast at tick 100,
     * it is locked at tick 159 and free from tick 160; other spells are never locked here.
     */
    private static boolean isRecastLocked(LivingEntity caster, String spellId, long now) {
        if (spellId == null || spellId.isBlank()) return false;
        UUID id = caster.getUUID();
        String lastSpell = LAST_SPELL_CAST_ID.get(id);
        if (!spellId.equals(lastSpell)) return false;
        long lastTick = LAST_SPELL_CAST_TICK.getOrDefault(id, Long.MIN_VALUE);
        return now - lastTick < SAME_SPELL_RECAST_LOCK;
    }

    /**
     * The last id and tick are overwritten even for a blank id; the per-spell history skips blank
     * ids.
     */
    private static void rememberSpellCast(LivingEntity caster, String spellId, long now) {
        UUID id = caster.getUUID();
        LAST_SPELL_CAST_ID.put(id, spellId);
        LAST_SPELL_CAST_TICK.put(id, now);
        if (spellId != null && !spellId.isBlank()) {
            SPELL_LAST_CAST_AT_TICK.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(spellId, now);
        }
    }

    /**
     * Each tier takes 3 ticks off the base, with negative tiers treated as 0. A tier 5 offensive
     * spell gives 56 + 16 - 15 = 57 ticks, while a tier 10 heal gives 56 - 10 - 30 = 16, which is
     * raised to the 28-tick floor.
     */
    private static long computeCooldown(int spellTier, IronsSpellsNativeAdapter.SpellMetadata.SpellType type) {
        long tierReduction = Math.max(0, spellTier * 3L);
        long base = BASE_COOLDOWN;

        // Slower global casting cadence for combat spells.
        if (type == IronsSpellsNativeAdapter.SpellMetadata.SpellType.DAMAGE_OFFENSIVE ||
            type == IronsSpellsNativeAdapter.SpellMetadata.SpellType.CROWD_CONTROL) {
            base += 16L;
        } else if (type == IronsSpellsNativeAdapter.SpellMetadata.SpellType.HEALING ||
                   type == IronsSpellsNativeAdapter.SpellMetadata.SpellType.BUFF_ENHANCEMENT) {
            base -= 10L;
        }

        return Math.max(28L, base - tierReduction);
    }

    private static long nowTick(Level level) {
        return level.getGameTime();
    }

    /**
     * Works only through reflection on public methods, so it does not depend on the citizen
     * classes being present; the first hint of "mage" found at any stage returns true.
     */
    private static boolean isMinecoloniesMageGuard(LivingEntity entity) {
        String className = entity.getClass().getName();
        // Class-name gate: only entities whose class name contains both "minecolonies" and
        // "EntityCitizen" go on to the reflective checks.
        if (!(className.contains("minecolonies") && className.contains("EntityCitizen"))) {
            return false;
        }

        // invokeNoArg gives null both for a missing method and for a null result, so any entity
        // without this chain of getters is rejected here.
        Object citizenData = invokeNoArg(entity, "getCitizenData");
        if (citizenData == null) {
            return false;
        }

        Object job = invokeNoArg(citizenData, "getJob");
        if (job == null) {
            return false;
        }

        // Any job class name that contains "mage" in lowercase is accepted at once.
        String jobClassName = job.getClass().getName().toLowerCase();
        if (jobClassName.contains("jobmage") || jobClassName.contains("mage")) {
            return true;
        }

        if (containsMageHint(
            invokeNoArg(job, "getTranslationKey"),
            invokeNoArg(job, "getName"),
            invokeNoArg(job, "getJobName")
        )) {
            return true;
        }

        // Two registry-entry getter names are tried; if neither yields an object, the remaining
        // checks cannot run and the result is false.
        Object jobEntry = invokeNoArg(job, "getJobRegistryEntry");
        if (jobEntry == null) {
            jobEntry = invokeNoArg(job, "getJobEntry");
        }
        if (jobEntry == null) {
            return false;
        }

        Object registryName = invokeNoArg(jobEntry, "getRegistryName");
        String id = registryName == null ? "" : registryName.toString().toLowerCase();
        if (id.contains("mage")) {
            return true;
        }

        return containsMageHint(
            invokeNoArg(jobEntry, "getTranslationKey"),
            invokeNoArg(jobEntry, "getJobTranslationKey"),
            invokeNoArg(jobEntry, "getButtonTranslationKey")
        );
    }

    /**
     * Each non-null value is turned into a lowercased string and searched for "mage"; nulls are
     * skipped, and having no values gives false.
     */
    private static boolean containsMageHint(Object... values) {
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            String normalized = String.valueOf(value).toLowerCase();
            if (normalized.contains("mage")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a target for kiting only after it passes isValidThreatTarget, trying the resolved
     * combat target first and then the mob's own target.
     */
    private static LivingEntity resolveKitingTarget(LivingEntity caster) {
        LivingEntity combatTarget = resolveCombatTarget(caster);
        if (isValidThreatTarget(caster, combatTarget)) {
            return combatTarget;
        }

        if (caster instanceof Mob mob) {
            LivingEntity mobTarget = mob.getTarget();
            if (isValidThreatTarget(caster, mobTarget)) {
                return mobTarget;
            }
        }

        return null;
    }

    /**
     * Tries the mob's target, then a public getTarget method, then getLastHurtByMob; the result is
     * not checked for validity, so callers must do that.
     */
    private static LivingEntity resolveCombatTarget(LivingEntity caster) {
        if (caster instanceof Mob mob && mob.getTarget() != null) {
            return mob.getTarget();
        }

        Object target = invokeNoArg(caster, "getTarget");
        if (target instanceof LivingEntity livingTarget) {
            return livingTarget;
        }

        target = invokeNoArg(caster, "getLastHurtByMob");
        if (target instanceof LivingEntity fallbackTarget) {
            return fallbackTarget;
        }

        return null;
    }

    /**
     * Spellbook stacks are used in preference to other magic items; other items are used only when
     * no spellbook is carried.
     */
    private static SpellLoadout findSpellLoadout(LivingEntity caster, long now) {
        List<ItemStack> stacks = collectCandidateMagicItems(caster);
        if (stacks.isEmpty()) {
            return null;
        }

        List<ItemStack> prioritized = new ArrayList<>();
        List<ItemStack> secondary = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (isSpellbookItem(stack)) {
                prioritized.add(stack);
            } else {
                secondary.add(stack);
            }
        }

        if (!prioritized.isEmpty()) {
            stacks = prioritized;
        } else {
            stacks = secondary;
        }

        // The first stack with at least one spell off cooldown decides the loadout; later stacks
        // are not looked at.
        for (ItemStack stack : stacks) {
            List<SpellItemEntry> spellEntries = extractSpellEntriesFromItem(stack);
            if (spellEntries.isEmpty()) {
                continue;
            }

            Map<String, Integer> tierBySpell = new HashMap<>();
            List<String> spellIds = new ArrayList<>(spellEntries.size());
            for (SpellItemEntry entry : spellEntries) {
                spellIds.add(entry.spellId());
                // Duplicate ids keep their highest tier, so a spell found at tiers 2 and 4 is cast
                // at tier 4.
                tierBySpell.merge(entry.spellId(), entry.spellTier(), Math::max);
            }

            List<String> readySpellIds = spellIds.stream()
                .filter(readySpellId -> !isSpellOnCooldown(caster, readySpellId, now))
                .toList();
            if (readySpellIds.isEmpty()) {
                continue;
            }

            // Avoids repeating the last spell when another is ready, otherwise takes the spell
            // that has gone longest without being cast.
            String spellId = chooseVariedSpellId(caster, readySpellIds, now, true);

            // The tier is never below 1; the adapter's tier is only used if the chosen id somehow
            // has no tier in the map.
            int spellTier = Math.max(
                1,
                tierBySpell.getOrDefault(
                    spellId,
                    IronsSpellsNativeAdapter.resolveSpellTier(spellId)
                )
            );
            return new SpellLoadout(spellId, spellTier);
        }

        return null;
    }

    /**
     * Hands come first, then the Container inventory, then the citizen inventory read through
     * getSlots and getStackInSlot. Because ensureSpellbookInMainHand puts a copy of an inventory
     * stack into the hand, the same book can be listed twice; callers merge by spell id.
     */
    private static List<ItemStack> collectCandidateMagicItems(LivingEntity caster) {
        List<ItemStack> candidates = new ArrayList<>();

        // Check the hands first, then the inventories
        ItemStack mainHand = caster.getItemInHand(InteractionHand.MAIN_HAND);
        if (isMagicCarrierItem(mainHand)) {
            candidates.add(mainHand);
        }

        ItemStack offHand = caster.getItemInHand(InteractionHand.OFF_HAND);
        if (isMagicCarrierItem(offHand)) {
            candidates.add(offHand);
        }

        Object inv = invokeNoArg(caster, "getInventory");
        if (inv instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (isMagicCarrierItem(stack)) {
                    candidates.add(stack);
                }
            }
        }

        Object citizenInv = invokeNoArg(caster, "getInventoryCitizen");
        if (citizenInv != null) {
            Integer slots = invokeIntNoArg(citizenInv, "getSlots");
            if (slots != null && slots > 0) {
                for (int i = 0; i < slots; i++) {
                    Object stackObj = invokeOneArg(citizenInv, "getStackInSlot", int.class, i);
                    if (stackObj instanceof ItemStack stack && isMagicCarrierItem(stack)) {
                        candidates.add(stack);
                    }
                }
            }
        }

        return candidates;
    }

    /**
     * True once any carried spellbook yields at least one valid spell id; a book with no spells
     * does not count.
     */
    private static boolean hasSpellbookWithValidSpell(LivingEntity caster) {
        for (ItemStack stack : collectCandidateMagicItems(caster)) {
            if (!isSpellbookItem(stack)) {
                continue;
            }
            if (extractSpellIdsFromItem(stack).isEmpty()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * The time check uses wall-clock milliseconds rather than game ticks and is only updated when
     * a stack is actually put in the hand.
     */
    private static void ensureSpellbookInMainHand(LivingEntity caster) {
        UUID uuid = caster.getUUID();
        long now = System.currentTimeMillis() % (Integer.MAX_VALUE);

        long lastSync = LAST_HAND_SYNC_MILLIS.getOrDefault(uuid, 0L);
        if (now - lastSync < 5) {
            return;
        }

        ItemStack mainHand = caster.getItemInHand(InteractionHand.MAIN_HAND);
        // A main-hand spellbook that already holds spells ends the method with no change.
        if (isSpellbookItem(mainHand) && !extractSpellIdsFromItem(mainHand).isEmpty()) {
            return;
        }

        Object citizenInv = invokeNoArg(caster, "getInventoryCitizen");
        if (citizenInv == null) {
            return;
        }

        Integer slots = invokeIntNoArg(citizenInv, "getSlots");
        if (slots == null || slots <= 0) {
            return;
        }

        // bestSlot is the first spellbook that holds spells; fallbackSlot is the first spellbook
        // of any kind, used when no book holds a spell.
        int bestSlot = -1;
        int fallbackSlot = -1;
        for (int i = 0; i < slots; i++) {
            Object stackObj = invokeOneArg(citizenInv, "getStackInSlot", int.class, i);
            if (!(stackObj instanceof ItemStack stack) || stack.isEmpty()) {
                continue;
            }
            if (!isSpellbookItem(stack)) {
                continue;
            }

            if (fallbackSlot < 0) {
                fallbackSlot = i;
            }
            if (!extractSpellIdsFromItem(stack).isEmpty()) {
                bestSlot = i;
                break;
            }
        }

        int slotToEquip = bestSlot >= 0 ? bestSlot : fallbackSlot;
        if (slotToEquip < 0) {
            return;
        }

        // The inventory's own held-item slot is set through reflection when that method exists;
        // errors are ignored because the hand is also set directly below.
        try {
            Method setHeldItem = citizenInv.getClass().getMethod("setHeldItem", InteractionHand.class, int.class);
            setHeldItem.setAccessible(true);
            setHeldItem.invoke(citizenInv, InteractionHand.MAIN_HAND, slotToEquip);
        } catch (Throwable ignored) {
        }

        Object stackObj = invokeOneArg(citizenInv, "getStackInSlot", int.class, slotToEquip);
        if (stackObj instanceof ItemStack stack && !stack.isEmpty()) {
            // A copy of the slot's stack goes into the hand, so the inventory stack and the hand
            // stack are separate objects afterwards.
            caster.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
            LAST_HAND_SYNC_MILLIS.put(uuid, now);
        }
    }

    /**
     * The registry id must contain the spellbook mod's namespace and one of the item keywords,
     * e.g. an id with "staff" in its path from that namespace qualifies.
     */
    private static boolean isMagicCarrierItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) {
            return false;
        }

        String id = key.toString().toLowerCase();
        return id.contains("irons_spellbooks") && (
            id.contains("spellbook") ||
            id.contains("spell_book") ||
            id.contains("journal") ||
            id.contains("book") ||
            id.contains("scroll") ||
            id.contains("staff") ||
            id.contains("wand")
        );
    }

    /**
     * What counts as a spellbook is decided entirely by ModEquipmentTypesMages.
     */
    private static boolean isSpellbookItem(ItemStack stack) {
        return ModEquipmentTypesMages.isSpellbookStack(stack);
    }

    /**
     * Tries the spell container API first and parses the stack's text form only if that gives no
     * ids.
     */
    private static List<String> extractSpellIdsFromItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }

        List<String> fromContainer = extractSpellIdsFromContainerApi(stack);
        if (!fromContainer.isEmpty()) {
            return fromContainer;
        }

        return extractSpellIdsFromSerializedStack(stack);
    }

    private static List<String> extractSpellIdsFromContainerApi(ItemStack stack) {
        List<SpellItemEntry> entries = extractSpellEntriesFromItem(stack);
        if (entries.isEmpty()) {
            return List.of();
        }

        List<String> ids = new ArrayList<>(entries.size());
        for (SpellItemEntry entry : entries) {
            ids.add(entry.spellId());
        }
        return ids;
    }

    /**
     * Looks up the spell container interface by name so the code also loads when that class is
     * missing; any error, a null container or no resolvable spells leads to the text-parsing
     * fallback.
     */
    private static List<SpellItemEntry> extractSpellEntriesFromItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }

        try {
            Class<?> containerInterface = Class.forName("io.redspace.ironsspellbooks.api.spells.ISpellContainer");
            Method getMethod = containerInterface.getMethod("get", ItemStack.class);
            Object container = getMethod.invoke(null, stack);
            if (container == null) {
                return fallbackSpellEntriesFromItem(stack);
            }

            // Slots are merged by spell id with the highest tier kept; the resulting order follows
            // the HashMap and is not fixed.
            Map<String, Integer> tiers = new HashMap<>();
            for (Object slot : collectSpellSlotsFromContainer(container)) {
                SpellItemEntry entry = resolveSpellEntryFromSlot(slot);
                if (entry != null) {
                    tiers.merge(entry.spellId(), entry.spellTier(), Math::max);
                }
            }

            if (tiers.isEmpty()) {
                return fallbackSpellEntriesFromItem(stack);
            }

            List<SpellItemEntry> entries = new ArrayList<>(tiers.size());
            for (Map.Entry<String, Integer> entry : tiers.entrySet()) {
                entries.add(new SpellItemEntry(entry.getKey(), entry.getValue()));
            }
            return entries;
        } catch (Throwable ignored) {
            return fallbackSpellEntriesFromItem(stack);
        }
    }

    /**
     * Ids from the text form carry no tier, so each one takes the adapter's tier with a floor of
     * 1.
     */
    private static List<SpellItemEntry> fallbackSpellEntriesFromItem(ItemStack stack) {
        List<String> ids = extractSpellIdsFromSerializedStack(stack);
        if (ids.isEmpty()) {
            return List.of();
        }

        List<SpellItemEntry> entries = new ArrayList<>(ids.size());
        for (String id : ids) {
            entries.add(new SpellItemEntry(id, Math.max(1, IronsSpellsNativeAdapter.resolveSpellTier(id))));
        }
        return entries;
    }

    /**
     * Active spells are read before all spells; a spell in both lists appears twice and is merged
     * by the caller.
     */
    private static List<Object> collectSpellSlotsFromContainer(Object container) {
        List<Object> slots = new ArrayList<>();
        if (container == null) {
            return slots;
        }

        appendSpellSlots(slots, invokeNoArg(container, "getActiveSpells"));
        appendSpellSlots(slots, invokeNoArg(container, "getAllSpells"));
        return slots;
    }

    /**
     * Accepts an Iterable or an object array and drops null entries; anything else adds nothing.
     */
    private static void appendSpellSlots(List<Object> slots, Object rawSlots) {
        if (rawSlots == null) {
            return;
        }

        if (rawSlots instanceof Iterable<?> iterable) {
            for (Object slot : iterable) {
                if (slot != null) {
                    slots.add(slot);
                }
            }
            return;
        }

        if (rawSlots.getClass().isArray()) {
            for (Object slot : (Object[]) rawSlots) {
                if (slot != null) {
                    slots.add(slot);
                }
            }
        }
    }

    /**
     * Finds the spell through spellData().getSpell() or getSpellData().getSpell(), and failing
     * both through the slot's own getSpell(); the id must start with the spellbook namespace and
     * be accepted by the adapter.
     */
    private static SpellItemEntry resolveSpellEntryFromSlot(Object slot) {
        if (slot == null) {
            return null;
        }

        Object spellData = invokeNoArg(slot, "spellData");
        if (spellData == null) {
            spellData = invokeNoArg(slot, "getSpellData");
        }

        Object spell = spellData != null ? invokeNoArg(spellData, "getSpell") : null;
        if (spell == null) {
            spell = invokeNoArg(slot, "getSpell");
        }

        if (spell == null) {
            return null;
        }

        Object spellId = invokeNoArg(spell, "getSpellId");
        if (!(spellId instanceof String id) || !id.startsWith("irons_spellbooks:") || !IronsSpellsNativeAdapter.isSpellIdValid(id)) {
            return null;
        }

        // The first positive value from four getter names is taken, first from the spell data,
        // then from the slot, then from the adapter, and the result is never below 1.
        int tier = readPositiveInt(spellData != null ? spellData : slot, "getLevel", "getSpellLevel", "getTier", "getSpellTier");
        if (tier <= 0) {
            tier = readPositiveInt(slot, "getLevel", "getSpellLevel", "getTier", "getSpellTier");
        }
        if (tier <= 0) {
            tier = IronsSpellsNativeAdapter.resolveSpellTier(id);
        }

        return new SpellItemEntry(id, Math.max(1, tier));
    }

    /**
     * Collects valid spell ids from the stack's text form; the LinkedHashSet drops duplicates
     * while keeping the order they were first seen in.
     */
    private static List<String> extractSpellIdsFromSerializedStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }

        String serialized = stack.toString().toLowerCase();
        Matcher matcher = RESOURCE_LOCATION_PATTERN.matcher(serialized);
        Set<String> validSpellIds = new LinkedHashSet<>();
        while (matcher.find()) {
            String candidate = matcher.group();
            if (!candidate.startsWith("irons_spellbooks:")) {
                continue;
            }
            if (!IronsSpellsNativeAdapter.isSpellIdValid(candidate)) {
                continue;
            }
            validSpellIds.add(candidate);
        }

        return validSpellIds.isEmpty() ? List.of() : new ArrayList<>(validSpellIds);
    }

    /**
     * Direct fallback hit used when a native cast fails. The first keyword group matched in the id
     * decides the extra effect: fire, then ice, then lightning, else a generic enchant effect.
     * Example: a tier 2 fire spell deals 6.4 magic damage, sets the target alight for min(6, 4) =
     * 4 seconds and sends 14 flame particles.
     */
    private static void performMagicAttack(ServerLevel level, LivingEntity caster, LivingEntity target, String spellId, int spellTier) {
        float damage = BASE_DAMAGE + (spellTier * 1.2F);
        target.hurt(target.damageSources().magic(), damage);

        String id = spellId == null ? "" : spellId;
        if (id.contains("fire") || id.contains("flame")) {
            target.igniteForSeconds(Math.min(6, 2 + spellTier));
            level.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY() + 1.0D, target.getZ(), 8 + spellTier * 3, 0.25D, 0.35D, 0.25D, 0.02D);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.8F, 1.0F + spellTier * 0.04F);
            return;
        }

        if (id.contains("ice") || id.contains("frost") || id.contains("cold")) {
            // Freeze ticks build up by 30 + 8 per tier per hit, capped at 140, e.g. a tier 3 hit
            // from 0 gives 54.
            target.setTicksFrozen(Math.min(140, target.getTicksFrozen() + 30 + spellTier * 8));
            level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + 1.0D, target.getZ(), 10 + spellTier * 2, 0.3D, 0.4D, 0.3D, 0.02D);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 0.45F, 1.35F);
            return;
        }

        if (id.contains("lightning") || id.contains("thunder") || id.contains("elect")) {
            // Lightning spells apply a second magic hit of 1 + 0.6 per tier after the base damage.
            target.hurt(target.damageSources().magic(), 1.0F + spellTier * 0.6F);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1.0D, target.getZ(), 10 + spellTier * 3, 0.25D, 0.45D, 0.25D, 0.03D);
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 0.35F, 1.6F);
            return;
        }

        level.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + 1.0D, target.getZ(), 10 + spellTier * 2, 0.3D, 0.5D, 0.3D, 0.05D);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.7F, 0.95F + (spellTier * 0.03F));
    }

    /**
     * Only public methods, declared or inherited, are found by getMethod; any failure returns
     * null, so null means either a missing method or a real null result.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any Number result is narrowed to int; anything else, including a missing method, gives null.
     */
    private static Integer invokeIntNoArg(Object target, String methodName) {
        Object value = invokeNoArg(target, methodName);
        if (value instanceof Number number) {
            return number.intValue();
        }
        return null;
    }

    /**
     * The parameter type must match exactly, e.g. int.class and not Integer.class, or the lookup
     * fails and null is returned.
     */
    private static Object invokeOneArg(Object target, String methodName, Class<?> paramType, Object arg) {
        try {
            Method method = target.getClass().getMethod(methodName, paramType);
            method.setAccessible(true);
            return method.invoke(target, arg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Three independent attempts, each ignoring its own failure: stop any item use, call
     * clearActiveItem if it exists, and set the drinking-potion flag to false if that setter
     * exists.
     */
    private static void suppressPotionLikeUseState(LivingEntity caster) {
        try {
            if (caster.isUsingItem()) {
                caster.stopUsingItem();
            }
        } catch (Throwable ignored) {
        }

        try {
            Method clearUsingItem = caster.getClass().getMethod("clearActiveItem");
            clearUsingItem.setAccessible(true);
            clearUsingItem.invoke(caster);
        } catch (Throwable ignored) {
        }

        try {
            Method setDrinkingPotion = caster.getClass().getMethod("setDrinkingPotion", boolean.class);
            setDrinkingPotion.setAccessible(true);
            setDrinkingPotion.invoke(caster, false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes potion-like stacks from both hands, from a Container inventory and from the citizen
     * inventory, so the mage has nothing of that kind left to drink or throw.
     */
    private static void scrubMinecoloniesMagicPotion(LivingEntity caster) {
        if (isPotionLikeCombatItem(caster.getItemInHand(InteractionHand.MAIN_HAND))) {
            caster.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        if (isPotionLikeCombatItem(caster.getItemInHand(InteractionHand.OFF_HAND))) {
            caster.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }

        Object inv = invokeNoArg(caster, "getInventory");
        if (inv instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (isPotionLikeCombatItem(stack)) {
                    container.setItem(i, ItemStack.EMPTY);
                }
            }
        }

        Object citizenInv = invokeNoArg(caster, "getInventoryCitizen");
        if (citizenInv != null) {
            Integer slots = invokeIntNoArg(citizenInv, "getSlots");
            if (slots != null && slots > 0) {
                for (int i = 0; i < slots; i++) {
                    Object stackObj = invokeOneArg(citizenInv, "getStackInSlot", int.class, i);
                    if (stackObj instanceof ItemStack stack && isPotionLikeCombatItem(stack)) {
                        invokeSetStackInSlot(citizenInv, i, ItemStack.EMPTY);
                    }
                }
            }
        }
    }

    /**
     * The magic potion id is checked first; after that any item of any namespace whose path
     * contains "potion", "splash" or "lingering" matches, e.g. a vanilla splash potion.
     */
    private static boolean isPotionLikeCombatItem(ItemStack stack) {
        if (isMinecoloniesMagicPotion(stack)) {
            return true;
        }

        if (stack == null || stack.isEmpty()) {
            return false;
        }

        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) {
            return false;
        }

        String path = key.getPath().toLowerCase();
        return path.contains("potion") || path.contains("splash") || path.contains("lingering");
    }

    /**
     * Exact registry-id match against the magic potion; false if the constant failed to parse or
     * the stack is empty.
     */
    private static boolean isMinecoloniesMagicPotion(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key != null && MINECOLONIES_MAGIC_POTION != null && MINECOLONIES_MAGIC_POTION.equals(key);
    }

    private static void invokeSetStackInSlot(Object inventory, int slot, ItemStack stack) {
        try {
            Method setStackInSlot = inventory.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
            setStackInSlot.setAccessible(true);
            setStackInSlot.invoke(inventory, slot, stack);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Order matters: a usable book clears all pending state first, then an open request blocks
     * until it times out, then the retry delay applies, and only then is a new request made.
     */
    private static void requestSpellbookIfNeeded(LivingEntity caster, long now) {
        UUID uuid = caster.getUUID();

        if (MageSpellbookRequestHelper.hasUsableSpellbook(caster)) {
            PENDING_BOOK_REQUESTS.remove(uuid);
            PENDING_REQUEST_START_TICK.remove(uuid);
            LOGGER.debug("[REQUEST-SPAM-FIX] Mage {} received spellbook, request complete", uuid.toString().substring(0, 8));
            return;
        }

        if (PENDING_BOOK_REQUESTS.contains(uuid)) {
            Long startTick = PENDING_REQUEST_START_TICK.get(uuid);
            // Example: a request opened at tick 1000 is still waited on at tick 7000 and dropped
            // at tick 7001, when 6001 exceeds the 6000-tick timeout; a new request can then be
            // made in that same call.
            if (startTick != null && (now - startTick) > PENDING_REQUEST_TIMEOUT_TICKS) {
                LOGGER.info("[REQUEST-SPAM-FIX] Clearing old book request for mage {} (age: {}s)", uuid.toString().substring(0, 8), (now - startTick) / 20L);
                PENDING_BOOK_REQUESTS.remove(uuid);
                PENDING_REQUEST_START_TICK.remove(uuid);
            } else {
                return;
            }
        }

        long next = NEXT_BOOK_REQUEST_TICK.getOrDefault(uuid, 0L);
        if (now < next) {
            return;
        }

        // With no spellbook stacks to request there is nothing to ask for, so the mage waits the
        // full retry delay before checking again.
        if (MageSpellbookRequestHelper.getDisplaySpellbookStacks().isEmpty()) {
            NEXT_BOOK_REQUEST_TICK.put(uuid, now + BOOK_REQUEST_COOLDOWN);
            return;
        }

        try {
            boolean requested = MageSpellbookRequestHelper.requestSpellbookIfNeeded(caster);
            if (requested) {
                PENDING_BOOK_REQUESTS.add(uuid);
                PENDING_REQUEST_START_TICK.put(uuid, now);
                LOGGER.debug("[REQUEST-SPAM-FIX] Mage {} requested spellbook", uuid.toString().substring(0, 8));
                NEXT_BOOK_REQUEST_TICK.put(uuid, now + BOOK_REQUEST_COOLDOWN);
            } else {
                LOGGER.debug("[REQUEST-SPAM-FIX] Failed to invoke MineColonies spellbook request");
                NEXT_BOOK_REQUEST_TICK.put(uuid, now + 400L);
            }
        } catch (Throwable t) {
            LOGGER.debug("[REQUEST-SPAM-FIX] Unexpected error creating spellbook request: {}", t.getMessage());
            NEXT_BOOK_REQUEST_TICK.put(uuid, now + 400L);
        }
        // Any call that reaches this point without leaving a pending request ends with the
        // BOOK_REQUEST_COOLDOWN retry delay.
        if (!PENDING_BOOK_REQUESTS.contains(uuid)) {
            NEXT_BOOK_REQUEST_TICK.put(uuid, now + BOOK_REQUEST_COOLDOWN);
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the first positive value among the named getters, or -1 when the target is null or
     * no getter gives a positive number.
     */
    private static int readPositiveInt(Object target, String... methodNames) {
        if (target == null || methodNames == null) {
            return -1;
        }

        for (String methodName : methodNames) {
            Integer value = invokeIntNoArg(target, methodName);
            if (value != null && value > 0) {
                return value;
            }
        }
        return -1;
    }

    /**
     * A chosen spell and its tier from the fallback loadout path.
     */
    private record SpellLoadout(String spellId, int spellTier) {}
    /**
     * One spell found on an item, with its resolved tier of at least 1.
     */
    private record SpellItemEntry(String spellId, int spellTier) {}
    /**
     * Result of smart selection: the spell, its tier, its metadata and the entity to aim at, which
     * may be the caster itself.
     */
    private record SpellCastDecision(String spellId, int spellTier, IronsSpellsNativeAdapter.SpellMetadata metadata, LivingEntity target) {}

    /**
     * Selects a spell and a target:
     * 1. Self-heal when below half health under threat
     * 2. Best offensive spell against the closest enemy (up to 30 blocks)
     * 3. Healing spell for a wounded ally nearby
     * 4. Best-scored spell against the closest enemy
     */
    private static SpellCastDecision findSmartSpellAndTarget(LivingEntity caster) {
        long now = caster.level().getGameTime();
        
        // Collect all available spells
        List<ItemStack> candidates = collectCandidateMagicItems(caster);
        if (candidates.isEmpty()) return null;
        
        // Collects every spell on every candidate item that is off cooldown; duplicates across
        // items are kept here and merged in chooseBestSpellOption.
        List<SpellOption> availableSpells = new ArrayList<>();
        for (ItemStack stack : candidates) {
            List<SpellItemEntry> spellEntries = extractSpellEntriesFromItem(stack);
            for (SpellItemEntry entry : spellEntries) {
                if (isSpellOnCooldown(caster, entry.spellId(), now)) {
                    continue;
                }
                IronsSpellsNativeAdapter.SpellMetadata meta = IronsSpellsNativeAdapter.extractSpellMetadata(entry.spellId());
                availableSpells.add(new SpellOption(entry.spellId(), Math.max(1, entry.spellTier()), meta));
            }
        }
        
        if (availableSpells.isEmpty()) return null;
        
        float casterHealth = caster.getHealth();
        float casterMaxHealth = caster.getMaxHealth();
        
        // If low health, prioritize self-healing
        if (casterHealth < casterMaxHealth * 0.5F && hasRecentThreat(caster, caster.level().getGameTime())) {
            SpellOption healSpell = chooseBestSpellOption(caster, availableSpells.stream()
                .filter(s -> s.metadata.getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.HEALING)
                .toList(), now, false);
            if (healSpell != null) {
                return new SpellCastDecision(healSpell.spellId, healSpell.tier, healSpell.metadata, caster);
            }
        }
        
        // Find closest enemy
        LivingEntity closestEnemy = findClosestEnemy(caster, 30.0);
        if (closestEnemy != null && closestEnemy.isAlive()) {
            // Use best offensive spell against the enemy
            SpellOption damageSpell = chooseBestSpellOption(caster, availableSpells.stream()
                .filter(s -> s.metadata.isOffensive())
                .toList(), now, true);
            if (damageSpell != null) {
                return new SpellCastDecision(damageSpell.spellId, damageSpell.tier, damageSpell.metadata, closestEnemy);
            }
        }
        
        // Otherwise check for wounded allies
        LivingEntity woundedAlly = findWoundedAlly(caster, 15.0);
        if (woundedAlly != null) {
            SpellOption healSpell = chooseBestSpellOption(caster, availableSpells.stream()
                .filter(s -> s.metadata.getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.HEALING)
                .toList(), now, false);
            if (healSpell != null) {
                return new SpellCastDecision(healSpell.spellId, healSpell.tier, healSpell.metadata, woundedAlly);
            }
        }
        
        // Final fallback: best-scored spell of any type against the closest enemy
        SpellOption bestSpell = chooseBestSpellOption(caster, availableSpells, now, true);
        if (bestSpell != null && closestEnemy != null) {
            return new SpellCastDecision(bestSpell.spellId, bestSpell.tier, bestSpell.metadata, closestEnemy);
        }
        
        return null;
    }

    /**
     * Duplicate spell ids keep their highest-tier option. When every option is a summon and there
     * is more than one, the least recently cast summon wins, with random tie-breaking; otherwise
     * the highest score wins.
     */
    private static SpellOption chooseBestSpellOption(LivingEntity caster, List<SpellOption> options, long now, boolean offensiveContext) {
        if (options == null || options.isEmpty()) {
            return null;
        }

        String lastSpellId = LAST_SPELL_CAST_ID.get(caster.getUUID());

        Map<String, SpellOption> dedup = new HashMap<>();
        for (SpellOption option : options) {
            SpellOption previous = dedup.get(option.spellId);
            if (previous == null || option.tier > previous.tier) {
                dedup.put(option.spellId, option);
            }
        }

        List<SpellOption> unique = new ArrayList<>(dedup.values());
        boolean allSummons = unique.stream().allMatch(s -> s.metadata.getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.SUMMONING);
        if (allSummons && unique.size() > 1) {
            return unique.stream()
                .sorted(Comparator
                    .comparingLong((SpellOption s) -> getLastCastTickForSpell(caster, s.spellId))
                    .thenComparingInt(s -> caster.getRandom().nextInt(1000)))
                .findFirst()
                .orElse(unique.get(0));
        }

        return unique.stream()
            .max(Comparator.comparingInt(s -> scoreSpellOption(caster, s, now, offensiveContext, Objects.equals(lastSpellId, s.spellId))))
            .orElse(unique.get(0));
    }

    /**
     * Example: a tier 3 damage spell in offensive context scores 36 + 40 = 76; cast 40 ticks ago
     * it loses (160 - 40) / 4 = 30, giving 46; if it was also the last spell it loses 35 more,
     * giving 11; then 0 to 7 is added at random.
     */
    private static int scoreSpellOption(LivingEntity caster, SpellOption option, long now, boolean offensiveContext, boolean isLastSpell) {
        int score = option.tier * 12;

        if (offensiveContext) {
            if (option.metadata.getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.DAMAGE_OFFENSIVE) {
                score += 40;
            } else if (option.metadata.getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.CROWD_CONTROL) {
                score += 30;
            } else if (option.metadata.getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.SUMMONING) {
                score += 35;
            }
        }

        long lastUsed = getLastCastTickForSpell(caster, option.spellId);
        // A spell that was never cast returns Long.MIN_VALUE and skips the recency penalty, which
        // also keeps now - lastUsed from overflowing.
        if (lastUsed > Long.MIN_VALUE / 2) {
            long elapsed = now - lastUsed;
            if (elapsed < THREAT_MEMORY_TICKS) {
                score -= (int) ((THREAT_MEMORY_TICKS - elapsed) / 4L);
            }
        }

        if (isLastSpell) {
            score -= 35;
        }

        score += caster.getRandom().nextInt(8);
        return score;
    }

    /**
     * Long.MIN_VALUE stands for never cast, so such spells sort ahead of any spell that has been
     * cast.
     */
    private static long getLastCastTickForSpell(LivingEntity caster, String spellId) {
        Map<String, Long> bySpell = SPELL_LAST_CAST_AT_TICK.get(caster.getUUID());
        if (bySpell == null) {
            return Long.MIN_VALUE;
        }
        Long castAt = bySpell.get(spellId);
        if (castAt == null) {
            return Long.MIN_VALUE;
        }
        return castAt;
    }

    /**
     * Drops the last cast spell unless it is the only one, then picks the spell with the oldest
     * last-cast tick; never-cast spells come first, and ties keep the earliest entry in list order
     * because the comparison is strict.
     */
    private static String chooseVariedSpellId(LivingEntity caster, List<String> readySpellIds, long now, boolean avoidImmediateRepeat) {
        if (readySpellIds.size() == 1) {
            return readySpellIds.get(0);
        }

        String lastSpellId = LAST_SPELL_CAST_ID.get(caster.getUUID());
        List<String> pool = readySpellIds;
        if (avoidImmediateRepeat && lastSpellId != null) {
            List<String> filtered = readySpellIds.stream().filter(id -> !id.equals(lastSpellId)).toList();
            if (!filtered.isEmpty()) {
                pool = filtered;
            }
        }

        String chosen = null;
        long oldestTick = Long.MAX_VALUE;
        for (String spellId : pool) {
            long tick = getLastCastTickForSpell(caster, spellId);
            if (tick < oldestTick) {
                oldestTick = tick;
                chosen = spellId;
            }
        }

        if (chosen != null) {
            return chosen;
        }

        int index = (int) (Math.abs(now) % pool.size());
        return pool.get(index);
    }

    /**
     * Searches a box extended by range on each side, so diagonal corners reach beyond range; valid
     * enemies are further limited to 32 blocks with line of sight, and the nearest by squared
     * distance wins.
     */
    private static LivingEntity findClosestEnemy(LivingEntity source, double range) {
        if (source.level() instanceof ServerLevel serverLevel) {
            return serverLevel.getEntitiesOfClass(LivingEntity.class, source.getBoundingBox().inflate(range)).stream()
                .filter(e -> e != source && !isAllyOfMage(source, e) && e.isAlive() && isValidThreatTarget(source, e))
                .min(Comparator.comparingDouble(e -> source.distanceToSqr(e)))
                .orElse(null);
        }
        return null;
    }

    /**
     * Nearest living ally in the box whose health is below its maximum; the caster itself is
     * excluded because self-healing is handled separately.
     */
    private static LivingEntity findWoundedAlly(LivingEntity source, double range) {
        if (source.level() instanceof ServerLevel serverLevel) {
            return serverLevel.getEntitiesOfClass(LivingEntity.class, source.getBoundingBox().inflate(range)).stream()
                .filter(e -> e != source && isAllyOfMage(source, e) && e.isAlive() && e.getHealth() < e.getMaxHealth())
                .min(Comparator.comparingDouble(e -> source.distanceToSqr(e)))
                .orElse(null);
        }
        return null;
    }

    /**
     * Any entity whose class name contains "EntityCitizen" counts as an ally, in addition to the
     * game's own alliance check.
     */
    private static boolean isAllyOfMage(LivingEntity mage, LivingEntity target) {
        // Check by class name - MineColonies citizens
        if (target.getClass().getName().contains("EntityCitizen")) {
            return true;
        }
        return mage.isAlliedTo(target);
    }

    /**
     * Only checks that the target is alive and not invulnerable; the mage argument plays no part.
     */
    private static boolean canAttack(LivingEntity mage, LivingEntity target) {
        return !target.isInvulnerable() && target.isAlive();
    }

    /**
     * Checks if a spell is a summoning spell by its ID.
     */
    private static boolean isSummoningSpell(String spellId) {
        // Keyword match on the id, used on the loadout paths, where no spell metadata is available
        // to give the type.
        if (spellId == null || spellId.isBlank()) return false;
        String lower = spellId.toLowerCase();
        return lower.contains("summon") || lower.contains("raise") || lower.contains("vex") || 
               lower.contains("polar_bear") || lower.contains("horse") || lower.contains("sword");
    }

    /**
     * Checks if the mage can cast a summoning spell (max 1 active per spell).
     * Returns false if the mage already has an active summon of this spell.
     * Summons past the 10-minute lifetime are removed from tracking first.
     */
    private static boolean canCastSummoningSpell(LivingEntity mage, String spellId) {
        // getOrDefault gives a fresh empty list for a mage or spell with no tracking yet, so the
        // expiry pass does nothing and the cast is allowed.
        UUID mageUUID = mage.getUUID();
        long now = mage.level().getGameTime();
        Map<String, List<UUID>> spellSummons = ACTIVE_SUMMONS_BY_MAGE.getOrDefault(mageUUID, new ConcurrentHashMap<>());
        List<UUID> summonList = spellSummons.getOrDefault(spellId, new ArrayList<>());
        
        // Clean up expired summons (older than 10 minutes = 12000 ticks)
        summonList.removeIf(summonUUID -> {
            Long spawnTick = SUMMON_SPAWN_TICK.get(summonUUID);
            if (spawnTick != null && (now - spawnTick) > SUMMON_LIFETIME_TICKS) {
                SUMMON_SPAWN_TICK.remove(summonUUID);
                LOGGER.debug("[SUMMON-LIMIT-FIX] Summon {} expired after 10 min lifetime", summonUUID);
                return true;
            }
            return false;
        });
        
        int activeSummons = summonList.size();
        
        // Can only cast if no active summons of this specific spell
        if (activeSummons >= 1) {
            LOGGER.debug("[SUMMON-LIMIT-FIX] Mage {} already has {} active '{}' summon(s)", mageUUID, activeSummons, spellId);
            return false;
        }
        return true;
    }

    /**
     * Rejects players, tracked summons, citizens and MineColonies units; respects the building's hostile list
     * (falling back to hostile mobs), never targets allies, and requires line of sight within 32 blocks.
     */
    private static boolean isValidThreatTarget(LivingEntity mage, LivingEntity target) {
        // Checks run in order: alive, not a player, not a tracked summon, not a citizen or colony
        // unit, hostile per building config, not an ally, attackable, in line of sight, within 32
        // blocks.
        if (target == null || !target.isAlive()) {
            return false;
        }

        // Exclude all players from targeting
        if (target instanceof Player) {
            LOGGER.debug("[PLAYER-PROTECTION-FIX] Mage skipping player target");
            return false;
        }

        // Exclude tracked summons of any mage
        UUID targetUUID = target.getUUID();
        // Summons of any mage are excluded, not just this mage's own.
        for (Map<String, List<UUID>> spellMap : ACTIVE_SUMMONS_BY_MAGE.values()) {
            for (List<UUID> summonList : spellMap.values()) {
                if (summonList.contains(targetUUID)) {
                    LOGGER.debug("[SUMMON-AGGRO-FIX] Summon skipping allied summon");
                    return false;
                }
            }
        }

        String targetClass = target.getClass().getName();
        // Exclude MineColonies citizens
        if (targetClass.contains("EntityCitizen") || targetClass.contains("Citizen")) {
            LOGGER.debug("[FRIENDLY-FIRE-FIX] Skipping citizen target");
            return false;
        }

        // Exclude MineColonies guard units and other colony units
        if ((targetClass.contains("Guard") && !targetClass.contains("Guardian")) || targetClass.contains("Knight") || 
            targetClass.contains("Merchant") || targetClass.contains("MineColonies")) {
            LOGGER.debug("[GUARD-AGGRO-FIX] Skipping MineColonies unit: {}", targetClass);
            return false;
        }

        // The building's hostile list is the primary check
        Boolean inHostilesList = MinecoloniesNativeAdapter.isEntityInBuildingHostilesList(mage, targetClass);
        if (inHostilesList != null) {
            if (!inHostilesList) {
                LOGGER.debug("[BUILDING-HOSTILE-CONFIG] Target {} not in building's hostile list", targetClass);
                return false;
            }
        } else {
            // Fallback to hostile mob check only if building lookup fails
            if (!(target instanceof Enemy)) {
                LOGGER.debug("[HOSTILE-MOB-FALLBACK] Target {} is not a hostile mob", targetClass);
                return false;
            }
        }

        // Block allied entities (after hostility check)
        if (isAllyOfMage(mage, target) || !canAttack(mage, target)) {
            return false;
        }

        // Check line of sight before attacking
        if (!mage.hasLineOfSight(target)) {
            return false;
        }

        // Compared squared: 32 blocks gives 1024, so a target at distance 32 still qualifies.
        double maxRangeSqr = 32.0 * 32.0;
        return mage.distanceToSqr(target) <= maxRangeSqr;
    }

    /**
     * Example: with a threat at tick 1000, the memory holds through tick 1160 since the comparison
     * includes the limit, and ends at tick 1161.
     */
    private static boolean hasRecentThreat(LivingEntity caster, long now) {
        long last = LAST_THREAT_TICK.getOrDefault(caster.getUUID(), Long.MIN_VALUE);
        // Long.MIN_VALUE means no threat was ever recorded
        return last != Long.MIN_VALUE && now - last <= THREAT_MEMORY_TICKS;
    }

    /**
     * Turns the caster to face the target at once instead of waiting for look-control easing, so
     * the cast leaves in the target's direction.
     */
    private static void lockCasterAimForCast(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || !target.isAlive()) {
            return;
        }

        if (caster instanceof Mob mob) {
            mob.getLookControl().setLookAt(target, 180.0F, 180.0F);
        }

        double dx = target.getX() - caster.getX();
        double dz = target.getZ() - caster.getZ();
        double dy = target.getEyeY() - caster.getEyeY();
        double horizontal = Math.sqrt((dx * dx) + (dz * dz));

        // Yaw follows the game's convention where 0 faces +Z, hence atan2(dz, dx) minus 90; pitch
        // is negated so that looking up gives a negative value.
        float targetYaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float targetPitch = (float) -(Math.atan2(dy, Math.max(0.001D, horizontal)) * (180.0D / Math.PI));

        caster.setYRot(targetYaw);
        caster.setXRot(targetPitch);
        caster.setYHeadRot(targetYaw);
        caster.setYBodyRot(targetYaw);
        // The previous-tick rotations are set as well, so rendering does not interpolate from the
        // old facing.
        caster.yRotO = targetYaw;
        caster.xRotO = targetPitch;
    }

    /**
     * Uses three distance bands: under 5 blocks the mage retreats, over 12 it closes in, and in
     * between it strafes around the target. Fast citizen entities are moved through the colony
     * navigation helpers and throttled to one path update every 12 ticks; other mobs are re-pathed
     * on every call.
     */
    public static void applyMageKitingMovement(LivingEntity caster, LivingEntity target, long now) {
        if (!(caster instanceof Mob mob) || target == null || !target.isAlive()) {
            return;
        }

        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (caster instanceof AbstractFastMinecoloniesEntity) {
            long nextMove = NEXT_KITING_MOVE_TICK.getOrDefault(mob.getUUID(), 0L);
            if (now < nextMove) {
                return;
            }
        }

        double distanceSqr = mob.distanceToSqr(target);
        double retreatSqr = RETREAT_RANGE * RETREAT_RANGE;
        double idealMinSqr = IDEAL_MAGE_RANGE_MIN * IDEAL_MAGE_RANGE_MIN;
        double idealMaxSqr = IDEAL_MAGE_RANGE_MAX * IDEAL_MAGE_RANGE_MAX;

        if (distanceSqr < retreatSqr) {
            if (caster instanceof AbstractFastMinecoloniesEntity fastMob) {
                EntityNavigationUtils.walkAwayFrom(fastMob, target.blockPosition(), 10, 1.2D);
                NEXT_KITING_MOVE_TICK.put(mob.getUUID(), now + KITING_MOVE_INTERVAL_TICKS);
                return;
            }

            // Plain mobs step 4 blocks straight away from the target along the horizontal line
            // between them; if they stand on the same spot there is no direction and nothing is
            // done.
            double dx = mob.getX() - target.getX();
            double dz = mob.getZ() - target.getZ();
            double len = Math.sqrt((dx * dx) + (dz * dz));
            if (len < 0.001D) {
                return;
            }

            double nx = dx / len;
            double nz = dz / len;
            double retreatX = mob.getX() + (nx * 4.0D);
            double retreatZ = mob.getZ() + (nz * 4.0D);
            mob.getNavigation().moveTo(retreatX, mob.getY(), retreatZ, 1.2D);
            return;
        }

        if (distanceSqr > idealMaxSqr) {
            if (caster instanceof AbstractFastMinecoloniesEntity fastMob) {
                EntityNavigationUtils.walkToPos(fastMob, target.blockPosition(), 10, true, 1.08D);
                NEXT_KITING_MOVE_TICK.put(mob.getUUID(), now + KITING_MOVE_INTERVAL_TICKS);
                return;
            }

            mob.getNavigation().moveTo(target, 1.08D);
            return;
        }

        // Strafing turns the unit vector away from the target by 90 degrees; between 5 and 8
        // blocks the step is larger and adds a 2-block push outward. Example: mage at x 10, z 0
        // and target at the origin, 10 blocks apart, strafing right gives an orbit point near x
        // 10, z 3.
        if (caster instanceof AbstractFastMinecoloniesEntity fastMob) {
            long switchAt = NEXT_STRAFE_SWITCH_TICK.getOrDefault(mob.getUUID(), 0L);
            if (now >= switchAt) {
                // The direction flips each time the switch tick passes; the first flip from the
                // default false makes it strafe right, and the next flip follows after 20 to 44
                // ticks.
                boolean right = !STRAFE_RIGHT.getOrDefault(mob.getUUID(), false);
                STRAFE_RIGHT.put(mob.getUUID(), right);
                NEXT_STRAFE_SWITCH_TICK.put(mob.getUUID(), now + 20L + mob.getRandom().nextInt(25));
            }
            boolean strafeRight = STRAFE_RIGHT.getOrDefault(mob.getUUID(), true);

            double dx = mob.getX() - target.getX();
            double dz = mob.getZ() - target.getZ();
            double len = Math.sqrt((dx * dx) + (dz * dz));
            if (len < 0.001D) {
                return;
            }

            double nx = dx / len;
            double nz = dz / len;
            double perpX = strafeRight ? -nz : nz;
            double perpZ = strafeRight ? nx : -nx;
            double step = distanceSqr < idealMinSqr ? 4.5D : 3.0D;
            double away = distanceSqr < idealMinSqr ? 2.0D : 0.0D;

            // Coordinates are floored to a block position because the navigation helper takes a
            // BlockPos at the mage's current block height.
            int orbitX = (int) Math.floor(mob.getX() + (perpX * step) + (nx * away));
            int orbitZ = (int) Math.floor(mob.getZ() + (perpZ * step) + (nz * away));
            EntityNavigationUtils.walkToPos(fastMob, new BlockPos(orbitX, mob.blockPosition().getY(), orbitZ), 3, true, 1.05D);
            NEXT_KITING_MOVE_TICK.put(mob.getUUID(), now + KITING_MOVE_INTERVAL_TICKS);
            return;
        }

        // Same strafing rules as above for ordinary mobs, with real-valued coordinates and no
        // throttle.
        long switchAt = NEXT_STRAFE_SWITCH_TICK.getOrDefault(mob.getUUID(), 0L);
        if (now >= switchAt) {
            boolean right = !STRAFE_RIGHT.getOrDefault(mob.getUUID(), false);
            STRAFE_RIGHT.put(mob.getUUID(), right);
            NEXT_STRAFE_SWITCH_TICK.put(mob.getUUID(), now + 20L + mob.getRandom().nextInt(25));
        }
        boolean strafeRight = STRAFE_RIGHT.getOrDefault(mob.getUUID(), true);

        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

        double dx = mob.getX() - target.getX();
        double dz = mob.getZ() - target.getZ();
        double len = Math.sqrt((dx * dx) + (dz * dz));
        if (len < 0.001D) {
            return;
        }

        double nx = dx / len;
        double nz = dz / len;
        double perpX = strafeRight ? -nz : nz;
        double perpZ = strafeRight ? nx : -nx;
        double step = distanceSqr < idealMinSqr ? 4.5D : 3.0D;
        double away = distanceSqr < idealMinSqr ? 2.0D : 0.0D;

        double orbitX = mob.getX() + (perpX * step) + (nx * away);
        double orbitZ = mob.getZ() + (perpZ * step) + (nz * away);
        mob.getNavigation().moveTo(orbitX, mob.getY(), orbitZ, 1.05D);
    }

    /**
     * Holds one selectable spell for smart selection; the fields are read directly by the lambdas
     * in the selection methods.
     */
    private static class SpellOption {
        final String spellId;
        final int tier;
        final IronsSpellsNativeAdapter.SpellMetadata metadata;

        SpellOption(String spellId, int tier, IronsSpellsNativeAdapter.SpellMetadata metadata) {
            this.spellId = spellId;
            this.tier = tier;
            this.metadata = metadata;
        }
    }


    /**
     * True only when the citizen's job object is a JobMage; a null entity or a missing reflective
     * getter gives false.
     */
    public static boolean usesNativeMageJob(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        Object citizenData = invokeNoArg(entity, "getCitizenData");
        if (citizenData == null) {
            return false;
        }
        Object job = invokeNoArg(citizenData, "getJob");
        return job instanceof JobMage;
    }

    /**
     * Defers entirely to the adapter's view of whether the entity is in the middle of a cast.
     */
    public static boolean isContinuousCastActive(LivingEntity caster) {
        return IronsSpellsNativeAdapter.isEntityCasting(caster);
    }

    /**
     * Ready only on the server, when no continuous cast is active and the global cast gate has
     * passed.
     */
    public static boolean isReadyToCast(LivingEntity caster) {
        if (caster == null || caster.level().isClientSide()) {
            return false;
        }
        if (isContinuousCastActive(caster)) {
            return false;
        }
        long now = caster.level().getGameTime();
        return now >= NEXT_CAST_TICK.getOrDefault(caster.getUUID(), 0L);
    }

    /**
     * Advances an active native cast; false for a null, dead or client-side caster.
     */
    public static boolean tickContinuousCast(LivingEntity caster) {
        if (caster == null || !caster.isAlive() || caster.level().isClientSide()) {
            return false;
        }
        return IronsSpellsNativeAdapter.tickActiveCast(caster.level(), caster);
    }

    /**
     * Public cast entry point that runs the same checks as the tick handler, but the smart
     * decision may aim at a different entity than the target passed in. It returns true only when
     * a native cast succeeded; a failed native cast returns false and records no cooldown, even
     * when fallback damage was applied.
     */
    public static boolean tryCastAtTarget(LivingEntity caster, LivingEntity target) {
        if (!(caster instanceof Mob) || caster.level().isClientSide()) {
            return false;
        }
        if (!(caster.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!isMinecoloniesMageGuard(caster)) {
            return false;
        }
        if (!isValidThreatTarget(caster, target)) {
            return false;
        }
        if (!hasSpellbookWithValidSpell(caster)) {
            return false;
        }
        if (isContinuousCastActive(caster)) {
            return false;
        }

        long now = caster.level().getGameTime();
        if (now < NEXT_CAST_TICK.getOrDefault(caster.getUUID(), 0L)) {
            return false;
        }

        SpellCastDecision decision = findSmartSpellAndTarget(caster);
        if (decision != null && decision.target() != null && decision.target().isAlive()) {
            if (isSpellOnCooldown(caster, decision.spellId(), now) || isRecastLocked(caster, decision.spellId(), now)) {
                return false;
            }
            if (decision.metadata().getType() == IronsSpellsNativeAdapter.SpellMetadata.SpellType.SUMMONING &&
                !canCastSummoningSpell(caster, decision.spellId())) {
                return false;
            }
            lockCasterAimForCast(caster, decision.target());
            boolean cast = IronsSpellsNativeAdapter.tryCastSpellNatively(serverLevel, caster, decision.spellId(), decision.spellTier(), true);
            if (!cast) {
                // Citizens with a JobMage get no fallback damage when the native cast fails; other
                // mage guards get it for offensive spells.
                if (!usesNativeMageJob(caster) && decision.metadata().isOffensive()) {
                    performMagicAttack(serverLevel, caster, decision.target(), decision.spellId(), decision.spellTier());
                }
                return false;
            }
            rememberSpellCast(caster, decision.spellId(), now);
            long cd = resolveCooldownForSpell(caster, decision.spellId(), decision.spellTier(), decision.metadata().getType());
            markSpellOnCooldown(caster, decision.spellId(), now + cd);
            NEXT_CAST_TICK.put(caster.getUUID(), now + MIN_INTERCAST_DELAY_TICKS);
            return true;
        }

        // Fallback: attempt a spell from the carried loadout against the given target.
        if (!isValidThreatTarget(caster, target)) {
            return false;
        }
        // Reached when smart selection gave no usable decision; the given target is used with the
        // carried loadout.
        SpellLoadout loadout = findSpellLoadout(caster, now);
        if (loadout == null) {
            return false;
        }
        if (isSpellOnCooldown(caster, loadout.spellId(), now) || isRecastLocked(caster, loadout.spellId(), now)) {
            return false;
        }
        if (isSummoningSpell(loadout.spellId()) && !canCastSummoningSpell(caster, loadout.spellId())) {
            return false;
        }
        lockCasterAimForCast(caster, target);
        boolean cast = IronsSpellsNativeAdapter.tryCastSpellNatively(serverLevel, caster, loadout.spellId(), loadout.spellTier(), true);
        if (!cast) {
            if (!usesNativeMageJob(caster)) {
                performMagicAttack(serverLevel, caster, target, loadout.spellId(), loadout.spellTier());
            }
            return false;
        }
        rememberSpellCast(caster, loadout.spellId(), now);
        // As in the tick handler, the fallback cooldown is computed as if the spell were
        // offensive.
        long cd = resolveCooldownForSpell(caster, loadout.spellId(), loadout.spellTier(), IronsSpellsNativeAdapter.SpellMetadata.SpellType.DAMAGE_OFFENSIVE);
        markSpellOnCooldown(caster, loadout.spellId(), now + cd);
        NEXT_CAST_TICK.put(caster.getUUID(), now + MIN_INTERCAST_DELAY_TICKS);
        return true;
    }

}
