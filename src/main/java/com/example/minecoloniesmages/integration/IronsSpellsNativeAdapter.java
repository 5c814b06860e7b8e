/*
 * Drives Iron's Spellbooks spells for non-player casters, reaching that library only through
 * reflection and swallowing or logging any lookup failure. A spell id is parsed into a
 * ResourceLocation and resolved by probing registry classes for static lookup methods; tier,
 * cooldown, duration and metadata are then read by trying lists of getter names in order. A cast
 * begins in tryCastSpellNatively, which primes the caster's MagicData, optionally runs the
 * pre-cast hooks, and either completes an instant cast at once or records an ActiveCastSession
 * under the caster's UUID. The caller then invokes tickActiveCast each server tick until it
 * returns false, at which point the session is removed and MagicData's casting state is reset. The
 * nested SpellMetadata type classifies spells by keyword matches on their class names.
 */
package com.example.minecoloniesmages.integration;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class IronsSpellsNativeAdapter {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The main registry is probed first and the data holder second by every resolver except
     * tryCastSpellNatively, which consults only the main registry.
     */
    private static final String SPELL_REGISTRY_CLASS = "io.redspace.ironsspellbooks.api.registry.SpellRegistry";
    private static final String SPELL_DATA_REGISTRY_CLASS = "io.redspace.ironsspellbooks.api.registry.SpellDataRegistryHolder";

    /**
     * Holds at most one channelled cast per caster UUID. Entries are added by tryCastSpellNatively
     * and removed by finishCastSession or by a failed tick. While an entry exists, isEntityCasting
     * reports true and clearStuckNpcCastState leaves the caster alone.
     */
    private static final Map<UUID, ActiveCastSession> ACTIVE_CAST_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Keeps the reflected spell, MagicData and cast source that each tick needs, so they are not
     * looked up again on every tick.
     */
    private static final class ActiveCastSession {
        private final Object spell;
        private final Object magicData;
        private final Object castSource;
        private final int spellTier;
        private final String spellId;
        /**
         * The toString of the spell's cast type, or "INSTANT" when none can be read; it is always
         * compared case-insensitively.
         */
        private final String castTypeName;
        /**
         * True only for channelled (not LONG or INSTANT) casts started with skipPrecastFx. The
         * first tick then fires onCast once, since no pre-cast pipeline ran.
         */
        private boolean pendingInitialNpcCast;

        private ActiveCastSession(Object spell, Object magicData, Object castSource, int spellTier, String spellId, String castTypeName,
                                  boolean pendingInitialNpcCast) {
            this.spell = spell;
            this.magicData = magicData;
            this.castSource = castSource;
            this.spellTier = spellTier;
            this.spellId = spellId;
            this.castTypeName = castTypeName;
            this.pendingInitialNpcCast = pendingInitialNpcCast;
        }
    }

    private IronsSpellsNativeAdapter() {}

    /**
     * Catching Throwable rather than ClassNotFoundException also turns linkage errors raised while
     * loading or initialising the class into false.
     */
    public static boolean isIronsSpellbooksPresent() {
        try {
            Class.forName("io.redspace.ironsspellbooks.IronsSpellbooks");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Accepts only ids in the irons_spellbooks namespace that resolve to a registered spell.
     * "minecraft:fireball" fails the namespace test without any lookup, and so does a bare
     * "fireball", because ResourceLocation gives unqualified ids the minecraft namespace. A
     * malformed id makes tryParse return null and is logged.
     */
    public static boolean isSpellIdValid(String spellId) {
        if (spellId == null || spellId.isBlank()) {
            return false;
        }

        ResourceLocation spellKey = ResourceLocation.tryParse(spellId);
        if (spellKey == null) {
            LOGGER.debug("Invalid spell id '{}'", spellId);
            return false;
        }
        if (!"irons_spellbooks".equals(spellKey.getNamespace())) {
            return false;
        }

        return lookupSpellObject(SPELL_REGISTRY_CLASS, spellKey) != null
            || lookupSpellObject(SPELL_DATA_REGISTRY_CLASS, spellKey) != null;
    }

    /**
     * Never returns less than 1. The getters are tried in order and the first positive result
     * wins: if getTier is missing (-1) and getSpellTier returns 0, a getLevel result of 3 gives 3.
     */
    public static int resolveSpellTier(String spellId) {
        if (spellId == null || spellId.isBlank()) {
            return 1;
        }

        ResourceLocation spellKey = ResourceLocation.tryParse(spellId);
        if (spellKey == null) {
            return 1;
        }

        Object spell = lookupSpellObject(SPELL_REGISTRY_CLASS, spellKey);
        if (spell == null) {
            spell = lookupSpellObject(SPELL_DATA_REGISTRY_CLASS, spellKey);
        }
        if (spell == null) {
            return 1;
        }

        int tier = readIntNoArg(spell, "getTier");
        if (tier > 0) {
            return tier;
        }
        tier = readIntNoArg(spell, "getSpellTier");
        if (tier > 0) {
            return tier;
        }
        tier = readIntNoArg(spell, "getLevel");
        if (tier > 0) {
            return tier;
        }
        return 1;
    }

    /**
     * Returns -1 when the tick count is unknown. Each getter name is tried in all three shapes
     * that readCooldownLikeValue probes before the next name is tried, so a spell exposing only
     * getCooldown(int) still yields its value. Cast time is used only when no cooldown getter
     * returns a positive number.
     */
    public static long resolveSpellCooldownTicks(String spellId, int spellTier, LivingEntity caster) {
        if (spellId == null || spellId.isBlank()) {
            return -1L;
        }

        ResourceLocation spellKey = ResourceLocation.tryParse(spellId);
        if (spellKey == null) {
            return -1L;
        }

        Object spell = lookupSpellObject(SPELL_REGISTRY_CLASS, spellKey);
        if (spell == null) {
            spell = lookupSpellObject(SPELL_DATA_REGISTRY_CLASS, spellKey);
        }
        if (spell == null) {
            return -1L;
        }

        // 1) Prefer a cooldown value exposed by the spell
        long direct = readCooldownLikeValue(spell, spellTier, caster,
            "getEffectiveCooldown", "getCooldownInTicks", "getCooldownTicks",
            "getCooldown", "getCastCooldown", "getSpellCooldown");
        if (direct > 0) {
            return direct;
        }

        // 2) Fallback: cast time
        long castTime = readCooldownLikeValue(spell, spellTier, caster,
            "getCastTime", "getChargeTime", "getUseTime");
        if (castTime > 0) {
            return castTime;
        }

        return -1L; // unknown
    }

    /**
     * Returns the first positive value from the listed getters, or -1 if none gives one; unlike
     * the cooldown lookup it has no second fallback list.
     */
    public static long resolveSpellDurationTicks(String spellId, int spellTier, LivingEntity caster) {
        if (spellId == null || spellId.isBlank()) {
            return -1L;
        }

        ResourceLocation spellKey = ResourceLocation.tryParse(spellId);
        if (spellKey == null) {
            return -1L;
        }

        Object spell = lookupSpellObject(SPELL_REGISTRY_CLASS, spellKey);
        if (spell == null) {
            spell = lookupSpellObject(SPELL_DATA_REGISTRY_CLASS, spellKey);
        }
        if (spell == null) {
            return -1L;
        }

        return readCooldownLikeValue(spell, spellTier, caster,
            "getDuration", "getSpellDuration", "getDurationTicks", "setCastTime");
    }

    /**
     * A caster with a session counts as casting even when its MagicData reports otherwise between
     * ticks. tryCastSpellNatively relies on this check to refuse a second cast while one is
     * running. A null caster gives false.
     */
    public static boolean isEntityCasting(LivingEntity caster) {
        if (caster == null) {
            return false;
        }

        // An active custom cast session set by this adapter counts as casting.
        if (ACTIVE_CAST_SESSIONS.containsKey(caster.getUUID())) {
            return true;
        }

        // Otherwise fall back to MagicData.
        return queryMagicDataIsCasting(caster);
    }

    /**
     * Resets MagicData only when there is no session and MagicData itself reports casting. Any
     * reflective failure leaves the caster's state as it was.
     */
    public static void clearStuckNpcCastState(LivingEntity caster) {
        if (caster == null) {
            return;
        }

        // Only clear a stuck state if we do NOT have an active custom cast
        // session; that one is cleaned up by tickActiveCast.
        if (ACTIVE_CAST_SESSIONS.containsKey(caster.getUUID())) {
            return;
        }

        if (!queryMagicDataIsCasting(caster)) {
            return;
        }

        try {
            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            Method getPlayerMagicData = magicDataClass.getMethod("getPlayerMagicData", LivingEntity.class);
            Object magicData = getPlayerMagicData.invoke(null, caster);
            resetMagicCastingState(magicData);
        } catch (Throwable ignored) {
            // Stuck-state recovery is best-effort.
        }
    }

    /**
     * Returns true while the cast continues and false once it has ended, failed, or no session
     * exists. Client-side levels return false without touching the session. Each tick runs in this
     * order: advance the duration, fire any deferred first onCast, run the tick hook, then check
     * the remaining time.
     */
    public static boolean tickActiveCast(Level level, LivingEntity caster) {
        if (level == null || level.isClientSide() || caster == null) {
            return false;
        }

        ActiveCastSession session = ACTIVE_CAST_SESSIONS.get(caster.getUUID());
        if (session == null) {
            return false;
        }

        try {
            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            // Runs before getCastDurationRemaining is read below, so that read sees MagicData as
            // it is after this call. A missing method throws into the catch below and ends the
            // session.
            invokeNoArgMethod(session.magicData, "handleCastDuration");

            // Clearing the flag before the call means the deferred first onCast fires at most
            // once, even if it throws.
            if (session.pendingInitialNpcCast) {
                session.pendingInitialNpcCast = false;
                invokeOnCast(level, caster, session);
            }

            // The tick hook is optional and runs only while MagicData still reports casting; a
            // missing method is ignored.
            if (queryMagicDataIsCasting(session.magicData)) {
                invokeOptionalSpellMethod(
                    session.spell,
                    "onServerCastTick",
                    new Class<?>[]{Level.class, int.class, LivingEntity.class, magicDataClass},
                    new Object[]{level, session.spellTier, caster, session.magicData}
                );
            }

            // readIntNoArg returns -1 when the getter is missing, so in that case the session ends
            // on its first tick.
            int remaining = readIntNoArg(session.magicData, "getCastDurationRemaining");
            if (remaining <= 0) {
                // LONG and INSTANT casts fire onCast exactly once, when the countdown reaches
                // zero. CONTINUOUS casts fire on the periodic check below. Any other type fires
                // only through the deferred initial cast.
                if (isCastTypeLongOrInstant(session.castTypeName)) {
                    invokeOnCast(level, caster, session);
                }
                // Completion is reported as not cancelled; finishCastSession also removes the
                // session, so the next tick finds none.
                finishCastSession(level, caster, session, false);
                return false;
            }

            // Fires when the remaining time is 9, 19, 29 and so on. For example, remaining 19
            // gives 20 % 10 == 0, so onCast fires; remaining 18 does not. Zero never reaches this
            // line because the branch above has already returned.
            if (isCastTypeContinuous(session.castTypeName) && (remaining + 1) % 10 == 0) {
                invokeOnCast(level, caster, session);
            }
            return true;
        } catch (Throwable t) {
            LOGGER.debug("Active cast tick failed for {}: {}", session.spellId, t.toString());
            ACTIVE_CAST_SESSIONS.remove(caster.getUUID());
            resetMagicCastingState(session.magicData);
            return false;
        }
    }

    /**
     * Delegates with skipPrecastFx false, so the pre-cast checks, hooks and start animations all
     * run.
     */
    public static boolean tryCastSpellNatively(Level level, LivingEntity caster, String spellId, int spellTier) {
        return tryCastSpellNatively(level, caster, spellId, spellTier, false);
    }

    /**
     * Returns true if the cast either completed at once or started a channelled session, and false
     * on any failure. When skipPrecastFx is true, no pre-cast checks or effects run, and a
     * channelled spell's first onCast is deferred to the first tick.
     */
    public static boolean tryCastSpellNatively(Level level, LivingEntity caster, String spellId, int spellTier, boolean skipPrecastFx) {
        if (level == null || caster == null || spellId == null || spellId.isBlank()) {
            return false;
        }

        // Refuses to start while a session exists or MagicData reports casting, which keeps each
        // caster to one cast at a time.
        if (isEntityCasting(caster)) {
            return false;
        }

        ResourceLocation spellKey = ResourceLocation.tryParse(spellId);
        if (spellKey == null) {
            return false;
        }

        try {
            // Only the main registry is consulted here; a spell found solely through the data
            // holder cannot be cast.
            Object spell = lookupSpellObject(SPELL_REGISTRY_CLASS, spellKey);
            if (spell == null) {
                LOGGER.debug("Native Iron's cast failed for {}: spell not found in registry", spellId);
                return false;
            }

            Class<?> castSourceClass = Class.forName("io.redspace.ironsspellbooks.api.spells.CastSource");
            // Picks the first of these names present among the enum constants, in the listed
            // order, so MOB wins whenever it exists.
            Object castSource = findCastSource(castSourceClass, "MOB", "SPELLBOOK", "COMMAND");
            if (castSource == null) {
                LOGGER.debug("Native Iron's cast failed for {}: CastSource unavailable", spellId);
                return false;
            }

            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            Method getPlayerMagicData = magicDataClass.getMethod("getPlayerMagicData", LivingEntity.class);
            // getPlayerMagicData is static, hence the null receiver.
            Object magicData = getPlayerMagicData.invoke(null, caster);
            if (magicData == null) {
                LOGGER.debug("Native Iron's cast failed for {}: MagicData unavailable", spellId);
                return false;
            }

            // Priming runs before the pre-cast pipeline so that the hooks receive MagicData
            // already holding mana, the casting item and the initiated cast.
            prepareMagicDataForNpcCast(magicDataClass, magicData, caster, spell, spellTier, castSource);

            if (!skipPrecastFx) {
                runPreCastPipeline(level, caster, spell, spellTier, magicData, magicDataClass, castSourceClass, castSource);
            }

            String castTypeName = resolveCastTypeName(spell);
            int effectiveCastTime = resolveEffectiveCastTime(spell, spellTier, caster);

            // The cast completes immediately only when the type is INSTANT and the effective cast
            // time is zero. An INSTANT spell with 20 ticks of cast time takes the session path
            // instead, and its onCast fires once when the countdown ends.
            if (isCastTypeInstant(castTypeName) && effectiveCastTime <= 0) {
                completeInstantCast(level, caster, spell, spellTier, magicData, magicDataClass, castSourceClass, castSource);
                return true;
            }

            // The deferred-cast flag is true only with skipPrecastFx and a type other than LONG or
            // INSTANT. For example, a skipped-FX CONTINUOUS cast fires onCast on its first tick
            // and then on the periodic check.
            ACTIVE_CAST_SESSIONS.put(caster.getUUID(), new ActiveCastSession(spell, magicData, castSource, spellTier, spellId, castTypeName,
                skipPrecastFx && !isCastTypeLongOrInstant(castTypeName)));
            LOGGER.debug("Started {} cast {} for {} ticks (mob-style channel)", castTypeName, spellId, effectiveCastTime);
            return true;
        } catch (Throwable t) {
            LOGGER.debug("Native Iron's cast failed for {}: {}", spellId, t.toString());
            return false;
        }
    }

    /**
     * Whatever checkPreCastConditions returns is only logged, and the cast proceeds either way.
     * onServerPreCast is required, so if it is missing an exception propagates and
     * tryCastSpellNatively returns false. onClientPreCast is optional and receives MAIN_HAND.
     */
    private static void runPreCastPipeline(Level level, LivingEntity caster, Object spell, int spellTier,
                                           Object magicData, Class<?> magicDataClass,
                                           Class<?> castSourceClass, Object castSource) throws Exception {
        Method checkPreCast = spell.getClass().getMethod("checkPreCastConditions",
                Level.class, int.class, LivingEntity.class, magicDataClass);
        Object preCastOk = checkPreCast.invoke(spell, level, spellTier, caster, magicData);
        // A non-Boolean result and false are treated alike.
        if (!(preCastOk instanceof Boolean ok) || !ok) {
            LOGGER.debug("Native Iron's pre-cast check failed, continuing with MOB cast source");
        }

        Method onServerPreCast = spell.getClass().getMethod("onServerPreCast",
                Level.class, int.class, LivingEntity.class, magicDataClass);
        onServerPreCast.invoke(spell, level, spellTier, caster, magicData);

        invokeOptionalSpellMethod(
                spell,
                "onClientPreCast",
                new Class<?>[]{Level.class, int.class, LivingEntity.class, InteractionHand.class, magicDataClass},
                new Object[]{level, spellTier, caster, InteractionHand.MAIN_HAND, magicData}
        );

        // Both controllers are triggered because a caster may expose either one; any call the
        // caster does not support is silently ignored.
        triggerCasterAnimIfSupported(caster, "otherCastController", "cast_start");
        triggerCasterAnimIfSupported(caster, "instantCastController", "cast_start");
    }

    /**
     * Runs the whole cast lifecycle within one call: the tick hook, then onCast, then the finish
     * animations, then onServerCastComplete with cancelled false, then a state reset. onCast and
     * onServerCastComplete are required, and a missing one throws to the caller.
     */
    private static void completeInstantCast(Level level, LivingEntity caster, Object spell, int spellTier,
                                            Object magicData, Class<?> magicDataClass,
                                            Class<?> castSourceClass, Object castSource) throws Exception {
        invokeOptionalSpellMethod(
            spell,
            "onServerCastTick",
            new Class<?>[]{Level.class, int.class, LivingEntity.class, magicDataClass},
            new Object[]{level, spellTier, caster, magicData}
        );

        Method onCast = spell.getClass().getMethod("onCast",
                Level.class, int.class, LivingEntity.class, castSourceClass, magicDataClass);
        onCast.invoke(spell, level, spellTier, caster, castSource, magicData);

        triggerCasterAnimIfSupported(caster, "otherCastController", "cast_finish");
        triggerCasterAnimIfSupported(caster, "instantCastController", "cast_finish");

        Method onServerCastComplete = spell.getClass().getMethod("onServerCastComplete",
                Level.class, int.class, LivingEntity.class, magicDataClass, boolean.class);
        onServerCastComplete.invoke(spell, level, spellTier, caster, magicData, false);

        resetMagicCastingState(magicData);
    }

    /**
     * The finally block removes the session and resets MagicData even when the completion hook or
     * animation throws. In this class it is called only from tickActiveCast, with cancelled false.
     */
    private static void finishCastSession(Level level, LivingEntity caster, ActiveCastSession session, boolean cancelled) {
        try {
            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            invokeOptionalSpellMethod(
                session.spell,
                "onServerCastComplete",
                new Class<?>[]{Level.class, int.class, LivingEntity.class, magicDataClass, boolean.class},
                new Object[]{level, session.spellTier, caster, session.magicData, cancelled}
            );
            triggerCasterAnimIfSupported(caster, "otherCastController", "cast_finish");
            triggerCasterAnimIfSupported(caster, "instantCastController", "cast_finish");
        } catch (Throwable t) {
            LOGGER.debug("Failed to finish cast session for {}: {}", session.spellId, t.toString());
        } finally {
            ACTIVE_CAST_SESSIONS.remove(caster.getUUID());
            resetMagicCastingState(session.magicData);
        }
    }

    /**
     * Looks up onCast by exact parameter types, using the cast source's runtime class as the
     * CastSource type. Exceptions propagate to tickActiveCast, which then ends the session.
     */
    private static void invokeOnCast(Level level, LivingEntity caster, ActiveCastSession session) throws Exception {
        Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
        Class<?> castSourceClass = session.castSource.getClass();
        Method onCast = session.spell.getClass().getMethod("onCast",
                Level.class, int.class, LivingEntity.class, castSourceClass, magicDataClass);
        onCast.invoke(session.spell, level, session.spellTier, caster, session.castSource, session.magicData);
    }

    /**
     * A null cast type or any failure yields "INSTANT", so a spell whose cast type cannot be read
     * takes the instant path when its cast time is zero.
     */
    private static String resolveCastTypeName(Object spell) {
        try {
            Method getCastType = spell.getClass().getMethod("getCastType");
            Object castType = getCastType.invoke(spell);
            return castType == null ? "INSTANT" : castType.toString();
        } catch (Throwable ignored) {
            return "INSTANT";
        }
    }

    /**
     * Prefers getEffectiveCastTime(int, LivingEntity) when it returns a non-negative Number.
     * Otherwise the legacy lookup is used and clamped, so its -1 "not found" becomes 0, which for
     * an INSTANT spell means immediate completion.
     */
    private static int resolveEffectiveCastTime(Object spell, int spellTier, LivingEntity caster) {
        try {
            Method method = spell.getClass().getMethod("getEffectiveCastTime", int.class, LivingEntity.class);
            Object value = method.invoke(spell, spellTier, caster);
            if (value instanceof Number number && number.intValue() >= 0) {
                return number.intValue();
            }
        } catch (Throwable ignored) {
            // Fall through to legacy duration lookup.
        }
        return Math.max(0, resolveCastDurationTicks(spell, spellTier));
    }

    private static boolean isCastTypeContinuous(String castTypeName) {
        return "CONTINUOUS".equalsIgnoreCase(castTypeName);
    }

    /**
     * Also used, negated, when deciding whether a skipped-FX session defers its first onCast.
     */
    private static boolean isCastTypeLongOrInstant(String castTypeName) {
        return "LONG".equalsIgnoreCase(castTypeName) || "INSTANT".equalsIgnoreCase(castTypeName);
    }

    private static boolean isCastTypeInstant(String castTypeName) {
        return "INSTANT".equalsIgnoreCase(castTypeName);
    }

    /**
     * Resolves the caster's MagicData and delegates; any failure along the way reads as not
     * casting.
     */
    private static boolean queryMagicDataIsCasting(LivingEntity caster) {
        try {
            Class<?> magicDataClass = Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            Method getPlayerMagicData = magicDataClass.getMethod("getPlayerMagicData", LivingEntity.class);
            Object magicData = getPlayerMagicData.invoke(null, caster);
            return queryMagicDataIsCasting(magicData);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True only when isCasting returns Boolean true; a missing method, an exception or a
     * non-Boolean result gives false.
     */
    private static boolean queryMagicDataIsCasting(Object magicData) {
        if (magicData == null) {
            return false;
        }
        try {
            Method isCasting = magicData.getClass().getMethod("isCasting");
            Object result = isCasting.invoke(magicData);
            return result instanceof Boolean casting && casting;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null-safe, and a missing or failing resetCastingState is ignored, so callers can run it
     * unconditionally during cleanup.
     */
    private static void resetMagicCastingState(Object magicData) {
        if (magicData == null) {
            return;
        }
        try {
            Method reset = magicData.getClass().getMethod("resetCastingState");
            reset.invoke(magicData);
        } catch (Throwable ignored) {
            // best effort
        }
    }

    /**
     * Unlike invokeNoArg, this lets exceptions propagate, so a failure here aborts the tick that
     * called it.
     */
    private static void invokeNoArgMethod(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        method.invoke(target);
    }

    /**
     * Installs a newly constructed SyncedSpellData for the caster on every cast, replacing
     * whatever MagicData held before; failures are ignored.
     */
    private static void ensureSyncedSpellData(Object magicData, LivingEntity caster) {
        try {
            Class<?> syncedClass = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData");
            Constructor<?> ctor = syncedClass.getConstructor(LivingEntity.class);
            Object synced = ctor.newInstance(caster);
            Method setSyncedData = magicData.getClass().getMethod("setSyncedData", syncedClass);
            setSyncedData.invoke(magicData, synced);
        } catch (Throwable ignored) {
            // best effort
        }
    }

    /**
     * Tries the tier-taking getters first and then a no-arg getCastTime. The result can be -1, 0
     * or negative, and resolveEffectiveCastTime clamps it.
     */
    private static int resolveCastDurationTicks(Object spell, int spellTier) {
        int castTime = readIntWithArg(spell, spellTier,
                "getCastTime", "getChargeTime", "getCastDuration");
        if (castTime > 0) {
            return castTime;
        }
        return readIntNoArg(spell, "getCastTime");
    }

    /**
     * Returns the first positive value among the named single-int getters, or -1. A zero or
     * negative result moves on to the next name, just as a missing method does.
     */
    private static int readIntWithArg(Object target, int arg, String... methodNames) {
        for (String methodName : methodNames) {
            try {
                Method method = target.getClass().getMethod(methodName, int.class);
                Object value = method.invoke(target, arg);
                if (value instanceof Number number && number.intValue() > 0) {
                    return number.intValue();
                }
            } catch (Throwable ignored) {
                // Try next method name.
            }
        }
        return -1;
    }

    /**
     * Each step has its own try block, so a failure in one does not skip the rest.
     */
    private static void prepareMagicDataForNpcCast(Class<?> magicDataClass, Object magicData, LivingEntity caster, Object spell,
                                                   int spellTier, Object castSource) {
        ensureSyncedSpellData(magicData, caster);

        try {
            Method setMana = magicDataClass.getMethod("setMana", float.class);
            // Sets mana to a fixed 10000.0 before each cast, whatever the caster held before.
            setMana.invoke(magicData, 10000.0f);
        } catch (Throwable ignored) {
            // best effort
        }

        try {
            // Falls back to the off-hand item when the main hand is empty; when both hands are
            // empty, no casting item is set.
            ItemStack castingItem = caster.getItemInHand(InteractionHand.MAIN_HAND);
            if (castingItem == null || castingItem.isEmpty()) {
                castingItem = caster.getItemInHand(InteractionHand.OFF_HAND);
            }
            if (castingItem != null && !castingItem.isEmpty()) {
                Method setPlayerCastingItem = magicDataClass.getMethod("setPlayerCastingItem", ItemStack.class);
                setPlayerCastingItem.invoke(magicData, castingItem);
            }
        } catch (Throwable ignored) {
            // best effort
        }

        try {
            // Uses the same effective cast time that tryCastSpellNatively computes afterwards, so
            // the MagicData countdown and the instant-or-session decision agree.
            int effectiveCastTime = resolveEffectiveCastTime(spell, spellTier, caster);
            Method initiateCast = magicDataClass.getMethod("initiateCast",
                    Class.forName("io.redspace.ironsspellbooks.api.spells.AbstractSpell"),
                    int.class,
                    int.class,
                    Class.forName("io.redspace.ironsspellbooks.api.spells.CastSource"),
                    String.class);
            initiateCast.invoke(magicData, spell, spellTier, effectiveCastTime, castSource, "mainhand");
        } catch (Throwable ignored) {
            // best effort
        }
    }

    /**
     * Discards tickActiveCast's result, so callers cannot tell from this call whether the cast
     * ended.
     */
    public static void continueCastSpell(Level level, LivingEntity caster, String spellId) {
        tickActiveCast(level, caster);
    }

    /**
     * The outer loop follows the preference order and the inner loop scans the constants, so a
     * preferred name wins regardless of declaration position. A non-enum class yields null
     * constants and a null result.
     */
    private static Object findCastSource(Class<?> castSourceClass, String... preferredNames) {
        try {
            Object[] constants = castSourceClass.getEnumConstants();
            if (constants == null) {
                return null;
            }

            for (String preferredName : preferredNames) {
                for (Object constant : constants) {
                    if (constant != null && preferredName.equals(String.valueOf(constant))) {
                        return constant;
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes every static method that takes a single ResourceLocation and whose lower-cased name
     * contains "spell" or "get", and returns true on the first match. An exception from any
     * invocation ends the whole scan with false.
     */
    private static boolean queryRegistry(String className, ResourceLocation spellKey) {
        try {
            Class<?> registryClass = Class.forName(className);

            for (Method method : registryClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !ResourceLocation.class.equals(params[0])) {
                    continue;
                }

                String methodName = method.getName().toLowerCase();
                if (!methodName.contains("spell") && !methodName.contains("get")) {
                    continue;
                }

                Object value = method.invoke(null, spellKey);
                Object spell = unwrapSpellCandidate(value);
                if (matchesSpellKey(spell, spellKey)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            LOGGER.debug("Spell registry lookup via {} failed: {}", className, t.getMessage());
            return false;
        }
    }

    /**
     * Tries "getSpell" and then "get", each with a ResourceLocation overload and then a String
     * overload such as "irons_spellbooks:fireball", before scanning all static
     * single-ResourceLocation methods. A candidate is returned only if matchesSpellKey confirms
     * its id. An exception other than NoSuchMethodException aborts the search with null.
     */
    private static Object lookupSpellObject(String className, ResourceLocation spellKey) {
        try {
            Class<?> registryClass = Class.forName(className);

            for (String methodName : new String[]{"getSpell", "get"}) {
                try {
                    Method lookupMethod = registryClass.getMethod(methodName, ResourceLocation.class);
                    // The continue skips this name's String overload as well, moving straight to
                    // the next method name.
                    if (!Modifier.isStatic(lookupMethod.getModifiers())) {
                        continue;
                    }
                    Object value = lookupMethod.invoke(null, spellKey);
                    Object spell = unwrapSpellCandidate(value);
                    if (matchesSpellKey(spell, spellKey)) {
                        return spell;
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try the String overload.
                }

                try {
                    Method lookupMethod = registryClass.getMethod(methodName, String.class);
                    if (Modifier.isStatic(lookupMethod.getModifiers())) {
                        Object value = lookupMethod.invoke(null, spellKey.toString());
                        Object spell = unwrapSpellCandidate(value);
                        if (matchesSpellKey(spell, spellKey)) {
                            return spell;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try the next method name.
                }
            }

            // Last resort; the scan may re-invoke a getSpell or get overload already tried above.
            for (Method method : registryClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !ResourceLocation.class.equals(params[0])) {
                    continue;
                }

                Object value = method.invoke(null, spellKey);
                Object spell = unwrapSpellCandidate(value);
                if (matchesSpellKey(spell, spellKey)) {
                    return spell;
                }
            }

            return null;
        } catch (Throwable t) {
            LOGGER.debug("Spell object lookup via {} failed: {}", className, t.getMessage());
            return null;
        }
    }

    /**
     * Returns -1 for a missing method or a non-Number result. Other values are truncated by
     * intValue and may be zero or negative.
     */
    private static int readIntNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            if (!(value instanceof Number)) {
                return -1;
            }
            return ((Number) value).intValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Any value whose class name contains "spelldata" in any case is unwrapped through getSpell,
     * and becomes null if that call fails.
     */
    private static Object unwrapSpellCandidate(Object value) {
        if (value == null) {
            return null;
        }

        String className = value.getClass().getName().toLowerCase(Locale.ROOT);
        if (className.contains("spelldata")) {
            return invokeNoArg(value, "getSpell");
        }

        return value;
    }

    /**
     * Compares getSpellId against the full "namespace:path" string first, then getSpellResource
     * against the key by equality; a spell exposing neither never matches.
     */
    private static boolean matchesSpellKey(Object spell, ResourceLocation expectedKey) {
        if (spell == null || expectedKey == null) {
            return false;
        }

        Object spellId = invokeNoArg(spell, "getSpellId");
        if (spellId instanceof String id && expectedKey.toString().equals(id)) {
            return true;
        }

        Object spellResource = invokeNoArg(spell, "getSpellResource");
        if (spellResource instanceof ResourceLocation resource && expectedKey.equals(resource)) {
            return true;
        }

        return false;
    }

    /**
     * A failure and a method that returns null both give null, so callers cannot tell them apart.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * For each name, three shapes are tried in order: no-arg, (int tier) and (Level, int,
     * LivingEntity), and the first positive result wins. For example, if getEffectiveCooldown
     * exists in no shape and getCooldown(int) returns 200, the result is 200. The Level comes from
     * the caster, or is null when there is no caster.
     */
    private static long readCooldownLikeValue(Object spell, int spellTier, LivingEntity caster, String... methodNames) {
        if (spell == null) {
            return -1L;
        }

        for (String methodName : methodNames) {
            try {
                Method method = spell.getClass().getMethod(methodName);
                Object value = method.invoke(spell);
                long parsed = parseTicks(value);
                if (parsed > 0) {
                    return parsed;
                }
            } catch (Throwable ignored) {
                // Keep probing other method shapes.
            }

            try {
                Method method = spell.getClass().getMethod(methodName, int.class);
                Object value = method.invoke(spell, spellTier);
                long parsed = parseTicks(value);
                if (parsed > 0) {
                    return parsed;
                }
            } catch (Throwable ignored) {
                // Keep probing other method shapes.
            }

            try {
                Method method = spell.getClass().getMethod(methodName, Level.class, int.class, LivingEntity.class);
                Object value = method.invoke(spell, caster == null ? null : caster.level(), spellTier, caster);
                long parsed = parseTicks(value);
                if (parsed > 0) {
                    return parsed;
                }
            } catch (Throwable ignored) {
                // Keep probing other method shapes.
            }
        }

        return -1L;
    }

    /**
     * Numbers are clamped at 0. Strings are parsed as doubles and truncated, so "12.7" gives 12
     * and "-5" gives 0. Unparseable strings and other types give -1. Callers accept only results
     * above zero.
     */
    private static long parseTicks(Object value) {
        if (value instanceof Number number) {
            return Math.max(0L, number.longValue());
        }
        if (value instanceof String text) {
            try {
                return Math.max(0L, (long) Double.parseDouble(text));
            } catch (Throwable ignored) {
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * Missing methods and exceptions thrown inside the invoked method are swallowed alike.
     */
    private static void invokeOptionalSpellMethod(Object spell, String methodName, Class<?>[] parameterTypes, Object[] args) {
        try {
            Method method = spell.getClass().getMethod(methodName, parameterTypes);
            method.invoke(spell, args);
        } catch (Throwable ignored) {
            // Optional hook.
        }
    }

    /**
     * Called with a controller name and an animation name; casters without a matching triggerAnim
     * are unaffected.
     */
    private static void triggerCasterAnimIfSupported(LivingEntity caster, String controller, String animation) {
        try {
            Method triggerAnim = caster.getClass().getMethod("triggerAnim", String.class, String.class);
            triggerAnim.invoke(caster, controller, animation);
        } catch (Throwable ignored) {
            // Not all living entities expose this hook.
        }
    }

    // ========== Spell Metadata Classification ==========

    public static final class SpellMetadata {
        /**
         * Categories produced by classifySpellByClassName; UNKNOWN means no keyword matched.
         */
        public enum SpellType {
            HEALING,
            DAMAGE_OFFENSIVE,
            CROWD_CONTROL,
            SUMMONING,
            BUFF_ENHANCEMENT,
            TELEPORT_UTILITY,
            UNKNOWN
        }

        /**
         * Matched by name against the spell's getSchoolType text, with UNKNOWN as the fallback
         * when no class-name keyword matches either.
         */
        public enum SchoolType {
            FIRE, ICE, LIGHTNING, HOLY, ENDER, BLOOD, EVOCATION, NATURE, VOID, ELDRITCH, UNKNOWN
        }

        private final String spellId;
        private final SpellType type;
        private final SchoolType school;
        /**
         * Set by classifySpellObject from the type; the two flags are never both true, and both
         * are false for TELEPORT_UTILITY and UNKNOWN.
         */
        private final boolean isOffensive;
        private final boolean isDefensive;
        private final String displayName;

        public SpellMetadata(String spellId, SpellType type, SchoolType school, boolean isOffensive, boolean isDefensive,
                             String displayName) {
            this.spellId = spellId;
            this.type = type;
            this.school = school;
            this.isOffensive = isOffensive;
            this.isDefensive = isDefensive;
            this.displayName = displayName;
        }

        public String getSpellId() {
            return spellId;
        }

        public SpellType getType() {
            return type;
        }

        public SchoolType getSchool() {
            return school;
        }

        public boolean isOffensive() {
            return isOffensive;
        }

        public boolean isDefensive() {
            return isDefensive;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Classifies spell type based on spell class name.
         *
         * Examples:
         * - "Fireball" → DAMAGE_OFFENSIVE
         * - "HealingCircle" → HEALING
         * - "Heal" → HEALING
         * - "BlessingAura" → HEALING
         */
        public static SpellType classifySpellByClassName(String className, SchoolType school) {
            if (className == null || className.isEmpty()) {
                return SpellType.UNKNOWN;
            }

            // Locale.ROOT keeps the keyword tests independent of the default locale.
            String lowerName = className.toLowerCase(Locale.ROOT);

            // Healing detection
            if (lowerName.contains("heal") || lowerName.contains("blessing") || lowerName.contains("bless") ||
                lowerName.contains("restore") || lowerName.contains("restoration")) {
                return SpellType.HEALING;
            }

            // Damage/offensive detection
            if (lowerName.matches(".*(ball|blast|bolt|strike|slash|breath).*") ||
                lowerName.contains("fireball") || lowerName.contains("icicle") ||
                lowerName.contains("lightning")) {
                return SpellType.DAMAGE_OFFENSIVE;
            }

            // Crowd control detection
            if (lowerName.matches(".*(root|slow|freeze|stun|entangle).*")) {
                return SpellType.CROWD_CONTROL;
            }

            // Summoning detection
            if (lowerName.contains("summon") || lowerName.contains("raise")) {
                return SpellType.SUMMONING;
            }

            // Buff/enhancement detection
            if (lowerName.matches(".*(haste|fortify|bless|shield|ward|armor).*")) {
                return SpellType.BUFF_ENHANCEMENT;
            }

            // Teleport/utility detection
            if (lowerName.matches(".*(teleport|portal|recall|phase).*")) {
                return SpellType.TELEPORT_UTILITY;
            }

            return SpellType.UNKNOWN;
        }

        /**
         * Detects school type from spell class name.
         *
         * Example:
         * - "FireballSpell" → FIRE
         */
        public static SchoolType detectSchoolFromClassName(String className) {
            if (className == null) {
                return SchoolType.UNKNOWN;
            }

            // The whole package-qualified name is searched, and schools are tested in the listed
            // order, so the first one found anywhere wins. For example,
            // "a.spells.fire.FrostFireSpell" gives FIRE, and so does "IceFireSpell", because fire
            // is tested before ice.
            String lowerName = className.toLowerCase(Locale.ROOT);

            if (lowerName.contains(".fire.") || lowerName.contains("fire")) {
                return SchoolType.FIRE;
            }
            if (lowerName.contains(".ice.") || lowerName.contains("ice")) {
                return SchoolType.ICE;
            }
            if (lowerName.contains(".lightning.") || lowerName.contains("lightning")) {
                return SchoolType.LIGHTNING;
            }
            if (lowerName.contains(".holy.") || lowerName.contains("holy")) {
                return SchoolType.HOLY;
            }
            if (lowerName.contains(".ender.") || lowerName.contains("ender")) {
                return SchoolType.ENDER;
            }
            if (lowerName.contains(".blood.") || lowerName.contains("blood")) {
                return SchoolType.BLOOD;
            }
            if (lowerName.contains(".evocation.") || lowerName.contains("evocation")) {
                return SchoolType.EVOCATION;
            }
            if (lowerName.contains(".nature.") || lowerName.contains("nature")) {
                return SchoolType.NATURE;
            }
            if (lowerName.contains(".void.") || lowerName.contains("void")) {
                return SchoolType.VOID;
            }
            if (lowerName.contains(".eldritch.") || lowerName.contains("eldritch")) {
                return SchoolType.ELDRITCH;
            }

            return SchoolType.UNKNOWN;
        }

        @Override
        public String toString() {
            return "SpellMetadata{" +
                    "id='" + spellId + '\'' +
                    ", type=" + type +
                    ", school=" + school +
                    ", offensive=" + isOffensive +
                    ", defensive=" + isDefensive +
                    '}';
        }
    }

    /**
     * Extracts spell metadata from spell object.
     *
     * @param spellId spell resource location (e.g., "irons_spellbooks:fireball")
     * @return SpellMetadata; type and school are UNKNOWN if the id is blank, invalid or not found
     */
    public static SpellMetadata extractSpellMetadata(String spellId) {
        // The display name records the failure reason: "Unknown" for a blank id, "Invalid" for an
        // unparseable one and "Not Found" for a missing spell. Each of these results has both
        // flags set to false.
        if (spellId == null || spellId.isBlank()) {
            return new SpellMetadata(spellId, SpellMetadata.SpellType.UNKNOWN, SpellMetadata.SchoolType.UNKNOWN,
                    false, false, "Unknown");
        }

        ResourceLocation spellKey = ResourceLocation.tryParse(spellId);
        if (spellKey == null) {
            return new SpellMetadata(spellId, SpellMetadata.SpellType.UNKNOWN, SpellMetadata.SchoolType.UNKNOWN,
                    false, false, "Invalid");
        }

        Object spell = lookupSpellObject(SPELL_REGISTRY_CLASS, spellKey);
        if (spell == null) {
            spell = lookupSpellObject(SPELL_DATA_REGISTRY_CLASS, spellKey);
        }

        if (spell == null) {
            return new SpellMetadata(spellId, SpellMetadata.SpellType.UNKNOWN, SpellMetadata.SchoolType.UNKNOWN,
                    false, false, "Not Found");
        }

        return classifySpellObject(spell, spellId);
    }

    /**
     * Classifies spell using its class name, with the school taken from the spell API when available.
     */
    private static SpellMetadata classifySpellObject(Object spell, String spellId) {
        // The simple name feeds the type keywords, while the full name, package included, feeds
        // school detection.
        String className = spell.getClass().getSimpleName();
        String fullClassName = spell.getClass().getName();

        // Try to extract name from spell object
        String displayName = extractSpellName(spell);
        // Falls back to the simple class name when the spell exposes no usable name.
        if (displayName == null || displayName.isBlank()) {
            displayName = className;
        }

        // Detect school from class name
        SpellMetadata.SchoolType school = SpellMetadata.detectSchoolFromClassName(fullClassName);

        // Try to get school from direct API call if available
        try {
            // An API school overrides the class-name guess only when its lower-cased text equals
            // an enum name, such as "FIRE" or "fire". Any other text leaves the class-name result
            // in place.
            Object schoolObj = invokeNoArg(spell, "getSchoolType");
            if (schoolObj != null) {
                String schoolStr = schoolObj.toString().toLowerCase();
                for (SpellMetadata.SchoolType s : SpellMetadata.SchoolType.values()) {
                    if (s.name().toLowerCase().equals(schoolStr)) {
                        school = s;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
            // School not available via API, use class name detection
        }

        // Classify spell type based on class name
        SpellMetadata.SpellType type = SpellMetadata.classifySpellByClassName(className, school);

        // Determine offensive/defensive
        boolean isOffensive = type == SpellMetadata.SpellType.DAMAGE_OFFENSIVE ||
                             type == SpellMetadata.SpellType.CROWD_CONTROL ||
                             type == SpellMetadata.SpellType.SUMMONING;
        boolean isDefensive = type == SpellMetadata.SpellType.HEALING ||
                             type == SpellMetadata.SpellType.BUFF_ENHANCEMENT;

        return new SpellMetadata(spellId, type, school, isOffensive, isDefensive, displayName);
    }

    /**
     * Tries getSpellName and then getDisplayName, returning the first non-null result's toString,
     * or null when neither gives one.
     */
    private static String extractSpellName(Object spell) {
        try {
            Object nameObj = invokeNoArg(spell, "getSpellName");
            if (nameObj != null) {
                return nameObj.toString();
            }
        } catch (Throwable ignored) {}

        try {
            Object nameObj = invokeNoArg(spell, "getDisplayName");
            if (nameObj != null) {
                return nameObj.toString();
            }
        } catch (Throwable ignored) {}

        return null;
    }

}
