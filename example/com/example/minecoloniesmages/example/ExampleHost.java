/*
 * Boots the mod the way a mod loader and a game server would, then drives it with text action
 * lines read from standard input and prints what each one changes. start() must run before run(),
 * because it fills the dispatcher, server and player fields that every action uses. It applies
 * static-initializer mixins, constructs the installed mods and then this one on a private mod bus,
 * and registers the annotated subscribers. It then posts the registration and setup events,
 * collects commands, starts a server over the savedData map and logs an operator in. run() picks a
 * private action by the line's first word; each action calls the MineColonies or Iron's Spellbooks
 * API and prints its result, and run() turns a runtime failure into a single error line.
 */
package com.example.minecoloniesmages.example;

import com.example.minecoloniesmages.MinecoloniesMagesMod;
import com.example.minecoloniesmages.event.MageCitizenPersistenceData;
import com.example.minecoloniesmages.registration.MageModelTypes;
import com.example.minecoloniesmages.registration.ModEquipmentTypesMages;
import com.example.minecoloniesmages.registration.ModGuardTypes;
import com.minecolonies.api.IMinecoloniesAPI;
import com.minecolonies.api.client.render.modeltype.registry.IModelTypeRegistry;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.guardtype.GuardType;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.requestable.StackList;
import com.minecolonies.api.colony.requestsystem.requestable.Tool;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.GuardBuildingModule;
import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.redspace.ironsspellbooks.api.events.InscribeSpellEvent;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.entity.mobs.SummonedVex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The example host: does the loader's and the game's part for the mod on the stand-ins, then reads
 * action lines from standard input and prints what they change. Started with "client" it also
 * runs the client set-up.
 */
public final class ExampleHost
{
    /**
     * ASM type descriptors of the two annotations; annotation() compares them with
     * AnnotationNode.desc.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String PLAYER_NAME = "Dev";
    /**
     * Key of a boolean flag in a citizen entity's persistent data; show() only reads it.
     */
    private static final String MAGE_MARKER = "minecoloniesmages.was_mage_guard";
    /**
     * The only entity ids that spawn accepts, each mapped to a constructor that takes the level.
     */
    private static final Map<String, Function<Level, Entity>> ENTITY_TYPES = Map.of("minecraft:zombie", Zombie::new, "minecraft:pig", Pig::new);

    /**
     * Fixed at construction: it decides whether client setup runs, which Dist subscribers must
     * name, and whether show() checks the model type.
     */
    private final boolean client;
    /** The world's saved data, as its data folder would hold it. */
    private final Map<String, CompoundTag> savedData = new HashMap<>();
    /**
     * These three stay null until start() sets them, so run() must not be called first.
     */
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private MinecraftServer server;
    private ServerPlayer player;

    public ExampleHost(final boolean client)
    {
        this.client = client;
    }

    public static void main(final String[] args) throws IOException
    {
        // The word "client" anywhere among the arguments turns client mode on.
        final ExampleHost host = new ExampleHost(List.of(args).contains("client"));
        host.start();
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // readLine returns null at end of input, which ends the loop and the program.
        for (String line = input.readLine(); line != null; line = input.readLine())
        {
            host.run(line);
        }
    }

    /** Loads the installed mods, this one last, starts the server and logs the operator in. */
    public void start()
    {
        // A fresh mod bus: only the mods constructed below, and the subscribers registered on it,
        // listen to it.
        final IEventBus modBus = BusBuilder.builder().build();
        // Mixins go first, so each target class is initialised and its hook has run before any mod
        // constructor touches it.
        applyMixins();
        constructIfInstalled("com.minecolonies.core.MineColonies", modBus);
        constructIfInstalled("io.redspace.ironsspellbooks.IronsSpellbooks", modBus);
        // This mod is constructed last and directly, after the optional mods it builds on.
        new MinecoloniesMagesMod(modBus, new ModContainer(MinecoloniesMagesMod.MOD_ID));
        // Subscribers are registered before the RegisterEvents below so that their registration
        // handlers receive them.
        registerEventBusSubscribers(modBus);
        // One RegisterEvent is posted per built-in registry.
        for (final Registry<?> registry : BuiltInRegistries.REGISTRY)
        {
            modBus.post(new RegisterEvent(registry));
        }
        // The work that listeners queued during the event runs right after it.
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (client)
        {
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
            modBus.post(new EntityRenderersEvent.AddLayers(new EntityModelSet()));
        }
        dispatcher = new CommandDispatcher<>();
        // Commands are collected on the game bus, not the mod bus.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        // The server reads and writes the host's savedData map, which getSavedData exposes.
        server = new MinecraftServer(savedData);
        // The overworld load event comes before server-started, as in the game.
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(server.overworld()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // Permission level 4 makes the player an operator; deop sets it to 0.
        player = new ServerPlayer(server.overworld(), PLAYER_NAME, 4);
        // The half-block offsets centre the player on block 0 64 0, which closestColony receives
        // through blockPosition().
        player.setPos(0.5D, 64.0D, 0.5D);
        server.overworld().addFreshEntity(player);
        // The login event fires only after the player is in the world, so listeners can find it
        // there.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("Server started; " + PLAYER_NAME + " (operator) is at 0 64 0");
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    /**
     * Returns the live map, so a caller sees and makes changes to the same data the server uses.
     */
    public Map<String, CompoundTag> getSavedData()
    {
        return savedData;
    }

    /** Runs one action line; a line it does not know, or that fails, prints one error line. */
    public void run(final String line)
    {
        // An empty or blank line gives a single empty word, which the "" case ignores.
        final String[] words = line.trim().split("\\s+");
        try
        {
            // A line starting with a slash runs as a command from the player, with the player's
            // permission level.
            if (words[0].startsWith("/"))
            {
                command(player.createCommandSourceStack(), line.trim());
                return;
            }
            switch (words[0])
            {
                case "" -> { }
                // The rest after "console" runs with the server's authority; for example, "console
                // /say hi" executes "/say hi".
                case "console" -> command(server.createCommandSourceStack(), line.trim().substring("console".length()).trim());
                case "deop" -> deop();
                case "colony" -> colony(pos(words, 1));
                // Example: "building TYPE 2 10 64 10" places TYPE at level 2 at 10 64 10.
                case "building" -> building(words[1], Integer.parseInt(words[2]), pos(words, 3));
                case "research" -> research(words[1]);
                case "hire" -> hire(words[1], words[2]);
                case "jobless" -> jobless(words[1]);
                case "relog" -> relog();
                // Any words after the item id are spells in the form SPELL-ID:LEVEL.
                case "give" -> give(words[1], words[2], List.of(words).subList(3, words.length));
                case "spawn" -> spawn(words[1], pos(words, 2));
                case "inscribe" -> inscribe(words[1], Integer.parseInt(words[2]));
                case "tick" -> tick(Integer.parseInt(words[1]));
                case "show" -> show();
                default -> System.out.println("error: unknown action '" + words[0] + "'");
            }
        }
        catch (RuntimeException e)
        {
            // A missing word (array index), a bad number and the actions' own exceptions all end
            // here as one line.
            System.out.println("error: " + words[0] + ": " + e);
        }
    }

    private void command(final CommandSourceStack source, final String command)
    {
        // The text after "console" has to be a slash command as well.
        if (!command.startsWith("/"))
        {
            throw new IllegalArgumentException("a command starts with /");
        }
        try
        {
            // Brigadier parses the command without its leading slash.
            dispatcher.execute(command.substring(1), source);
        }
        catch (CommandSyntaxException e)
        {
            // A refused command prints its own line instead of reaching run's error line.
            System.out.println("command refused: " + e.getMessage());
        }
    }

    private void deop()
    {
        // From now on the player's commands run at permission level 0.
        player.setPermissionLevel(0);
        System.out.println(PLAYER_NAME + " is no longer an operator");
    }

    private void colony(final BlockPos center)
    {
        // The new colony is centred on the given block of the overworld.
        final Colony colony = IMinecoloniesAPI.getInstance().getColonyManager().createColony(server.overworld(), center);
        System.out.println("colony " + colony.getID() + " founded at " + format(center));
    }

    private void building(final String type, final int level, final BlockPos pos)
    {
        // A type id the registry does not know leads to the error below.
        final BuildingEntry entry = IMinecoloniesAPI.getInstance().getBuildingRegistry().getValue(ResourceLocation.tryParse(type));
        if (entry == null)
        {
            throw new IllegalArgumentException("no building type " + type);
        }
        // The building joins the colony closest to its own position, not the one closest to the
        // player.
        final AbstractBuilding building = closestColony(pos).getCommonBuildingManager().placeBuilding(entry, pos, level);
        System.out.println(type + " level " + building.getBuildingLevel() + " at " + format(pos) + " in colony " + building.getColony().getID());
    }

    private void research(final String research)
    {
        // Research is finished in the colony closest to the player.
        final Colony colony = closestColony(player.blockPosition());
        colony.getResearchManager().getResearchTree().finishResearch(ResourceLocation.tryParse(research));
        System.out.println("research " + research + " completed in colony " + colony.getID());
    }

    /** As the hut's hire button: the mage module of the colony's first building of the type assigns the citizen. */
    private void hire(final String buildingType, final String name)
    {
        final Colony colony = closestColony(player.blockPosition());
        // The registry name must match the whole argument; the map's iteration order decides which
        // building comes first if there are several.
        final AbstractBuilding building = colony.getCommonBuildingManager().getBuildings().values().stream()
            .filter(candidate -> candidate.getBuildingType().getRegistryName().toString().equals(buildingType))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("colony " + colony.getID() + " has no " + buildingType));
        // Only a guard module whose guard type has the mod's MAGE id can hire here.
        final GuardBuildingModule module = building.getModules().stream()
            .filter(candidate -> candidate instanceof GuardBuildingModule guard && ModGuardTypes.MAGE.getId().equals(guard.getGuardType().getRegistryName()))
            .map(GuardBuildingModule.class::cast)
            .findFirst().orElseThrow(() -> new IllegalStateException(buildingType + " has no mage module"));
        // A citizen is searched for by name in all colonies; a new one is created in this colony
        // only when none exists anywhere.
        ICitizenData citizen = findCitizen(name);
        if (citizen == null)
        {
            citizen = colony.getCitizenManager().createAndRegisterCivilianData(name);
            System.out.println("citizen " + name + " arrived in colony " + colony.getID());
        }
        // When assignCitizen returns false, the current count and the module maximum are printed
        // instead.
        if (module.assignCitizen(citizen))
        {
            System.out.println(name + " hired as " + jobName(citizen) + " at " + buildingType);
        }
        else
        {
            System.out.println("hiring " + name + " refused: " + module.getAssignedCitizen().size() + " of " + module.getModuleMax() + " mages hired");
        }
    }

    private void jobless(final String name)
    {
        // Clearing the job leaves the citizen in place, so show() can then report its marker and
        // saved record.
        requireCitizen(name).setJob(null);
        System.out.println(name + " lost its job");
    }

    private void relog()
    {
        // The same player is logged in again without leaving, so the login listeners run a second
        // time for it.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println(PLAYER_NAME + " logged in again");
    }

    private void give(final String name, final String itemId, final List<String> spells)
    {
        final Item item = BuiltInRegistries.ITEM.getValue(ResourceLocation.tryParse(itemId));
        if (item == null)
        {
            throw new IllegalArgumentException("no item " + itemId);
        }
        // The spells are written before the stack is handed over.
        final ItemStack stack = writeSpells(new ItemStack(item), spells);
        // The name Dev means the player, whose main-hand item is replaced; any other name must
        // belong to a citizen, whose inventory must have room.
        if (PLAYER_NAME.equals(name))
        {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        }
        else if (!requireCitizen(name).getInventory().addItem(stack))
        {
            // A refused stack is not placed anywhere.
            throw new IllegalStateException(name + "'s inventory is full");
        }
        System.out.println(name + " got " + describe(stack));
    }

    /** Writes the spells, each given as SPELL-ID:LEVEL, into the stack's spell container; returns the stack. */
    public static ItemStack writeSpells(final ItemStack stack, final List<String> spells)
    {
        // Example: "mod:spell:3" splits at its last colon into the spell id "mod:spell" and level
        // 3; a word with no colon throws from substring.
        for (final String spell : spells)
        {
            final int colon = spell.lastIndexOf(':');
            // withSpell's container is stored back on the stack, and each pass reads the current
            // one, so the spells add up.
            stack.set(ISpellContainer.SPELL_CONTAINER, ISpellContainer.get(stack).withSpell(
                new SpellData(requireSpell(spell.substring(0, colon)), Integer.parseInt(spell.substring(colon + 1)))));
        }
        return stack;
    }

    private void spawn(final String type, final BlockPos pos)
    {
        // An unknown type is reported together with the accepted ids.
        final Function<Level, Entity> factory = ENTITY_TYPES.get(type);
        if (factory == null)
        {
            throw new IllegalArgumentException("no entity type " + type + " (known: " + ENTITY_TYPES.keySet() + ")");
        }
        final Entity entity = factory.apply(server.overworld());
        // Like the player, the entity is centred on the block.
        entity.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        // addFreshEntity returns false when the spawn is cancelled, and that case is printed.
        System.out.println(server.overworld().addFreshEntity(entity) ? "spawned " + entity.getName().getString() + " at " + format(pos) : "spawning " + type + " was cancelled");
    }

    /** The player writes the spell into the book in its hand, unless a listener cancels the inscription. */
    private void inscribe(final String spellId, final int level)
    {
        // The player's main-hand item is used as the book.
        final ItemStack book = player.getMainHandItem();
        if (book.isEmpty())
        {
            throw new IllegalStateException(PLAYER_NAME + " holds no book");
        }
        final SpellData spell = new SpellData(requireSpell(spellId), level);
        // A cancelled InscribeSpellEvent leaves the book unchanged.
        if (Inscription.refused(player, spell))
        {
            System.out.println("inscribing " + spellId + " was refused");
            return;
        }
        // The new container replaces the book's, keeping the spells already in it.
        book.set(ISpellContainer.SPELL_CONTAINER, ISpellContainer.get(book).withSpell(spell));
        System.out.println(spellId + " level " + level + " written into " + describe(book));
    }

    /** Kept apart so that the host's own class loads, as a loader does, when Iron's is not installed. */
    private static final class Inscription
    {
        static boolean refused(final ServerPlayer player, final SpellData spell)
        {
            return NeoForge.EVENT_BUS.post(new InscribeSpellEvent(player, spell)).isCanceled();
        }
    }

    private void tick(final int ticks)
    {
        // Each tickServer call advances the game by one tick; a count of 0 or less does nothing.
        for (int i = 0; i < ticks; i++)
        {
            server.tickServer();
        }
        System.out.println(ticks + " ticks later: game time " + server.overworld().getGameTime());
    }

    private void show()
    {
        // The registry object is used as a MineColonies GuardType.
        final GuardType mage = (GuardType) ModGuardTypes.MAGE.get();
        System.out.println("guard type " + mage.getRegistryName() + ": skills " + mage.getPrimarySkill() + "/" + mage.getSecondarySkill()
            + ", job " + mage.getJobEntry().getRegistryName());
        if (client)
        {
            // The model-type registry is checked only on the client side.
            System.out.println("model type " + MageModelTypes.MAGE_ID + " registered: " + (IModelTypeRegistry.getInstance().getModelType(MageModelTypes.MAGE_ID) != null));
        }
        final ServerLevel level = server.overworld();
        for (final Colony colony : IMinecoloniesAPI.getInstance().getColonyManager().getColonies(level))
        {
            System.out.println("colony " + colony.getID() + " at " + format(colony.getCenter()));
            for (final AbstractBuilding building : colony.getCommonBuildingManager().getBuildings().values())
            {
                System.out.println("  " + building.getBuildingType().getRegistryName() + " level " + building.getBuildingLevel() + " at " + format(building.getID()));
                for (final AbstractBuildingModule module : building.getModules())
                {
                    if (module instanceof GuardBuildingModule guard)
                    {
                        System.out.println("    module " + module.getProducer().getRuntimeID() + " (" + guard.getGuardType().getRegistryName() + "): "
                            + guard.getAssignedCitizen().size() + " of " + guard.getModuleMax() + " hired");
                    }
                }
            }
            // The colony key is the dimension, a colon and the colony id; the saved mage record
            // below is looked up by it.
            final String colonyKey = colony.getDimension() + ":" + colony.getID();
            for (final ICitizenData citizen : colony.getCitizenManager().getCitizens())
            {
                // A citizen without a live entity makes orElseThrow throw, and run prints it as an
                // error.
                final EntityCitizen entity = citizen.getEntity().orElseThrow();
                // "marker" is the entity's persistent-data flag; "record" tells whether the
                // overworld's saved data lists this citizen's id for the colony key.
                System.out.println("  citizen " + citizen.getName() + ": " + jobName(citizen)
                    + (citizen.getJob() == null ? "" : " (model " + citizen.getJob().getModel() + ")")
                    + ", " + citizen.getJobStatus() + ", " + living(entity)
                    + ", marker " + entity.getPersistentData().getBoolean(MAGE_MARKER)
                    + ", record " + MageCitizenPersistenceData.get(level).containsMageCitizen(colonyKey, citizen.getId()));
                System.out.println("    hand: " + describe(entity.getMainHandItem()));
                // Only occupied slots are printed, each with its index.
                for (int slot = 0; slot < citizen.getInventory().getSlots(); slot++)
                {
                    if (!citizen.getInventory().getStackInSlot(slot).isEmpty())
                    {
                        System.out.println("    slot " + slot + ": " + describe(citizen.getInventory().getStackInSlot(slot)));
                    }
                }
            }
            for (final IRequest<?> request : colony.getRequestManager().getOpenRequests())
            {
                // A stack list shows its description and a tool shows its equipment type's
                // registry name; any other request falls back to String.valueOf.
                final String wanted = request.getRequest() instanceof StackList list ? list.getDescription()
                    : request.getRequest() instanceof Tool tool ? String.valueOf(tool.getEquipmentType().getRegistryName()) : String.valueOf(request.getRequest());
                System.out.println("  open request of " + request.getRequester().getName() + ": " + wanted);
            }
        }
        for (final Entity entity : level.getAllEntities())
        {
            // Only mobs are listed, which excludes citizens and players.
            if (entity instanceof LivingEntity living && !(entity instanceof EntityCitizen) && !(entity instanceof Player))
            {
                System.out.println("mob " + living.getName().getString() + ": " + living(living)
                    + (entity instanceof SummonedVex vex ? ", summoned by " + level.getEntity(vex.getOwnerUUID()).getName().getString() : ""));
            }
        }
    }

    private static String living(final LivingEntity entity)
    {
        // Example: health 17.5 of 20 prints "health 17.5/20"; the burning part appears only while
        // fire ticks are above zero.
        return String.format("at %.1f %.1f %.1f, health %.1f/%.0f%s", entity.getX(), entity.getY(), entity.getZ(), entity.getHealth(), entity.getMaxHealth(),
            entity.getRemainingFireTicks() > 0 ? ", burning " + entity.getRemainingFireTicks() + " ticks" : "");
    }

    private static String describe(final ItemStack stack)
    {
        if (stack.isEmpty())
        {
            return "nothing";
        }
        // Each active spell is printed as "id level", joined with commas.
        final String spells = ISpellContainer.get(stack).getActiveSpells().stream()
            .map(SpellSlot::spellData).map(data -> data.getSpell().getSpellId() + " " + data.getLevel()).collect(Collectors.joining(", "));
        // Example result: the stack text, then " [mod:spell 3]", then " (spellbook equipment)" if
        // the mod's spellbook equipment type accepts it.
        return stack + (spells.isEmpty() ? "" : " [" + spells + "]") + (ModEquipmentTypesMages.SPELLBOOK.get().checkIsEquipment(stack) ? " (spellbook equipment)" : "");
    }

    private static String jobName(final ICitizenData citizen)
    {
        // The job's simple class name, or "no job" when there is none.
        return citizen.getJob() == null ? "no job" : citizen.getJob().getClass().getSimpleName();
    }

    private static String format(final BlockPos pos)
    {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static BlockPos pos(final String[] words, final int from)
    {
        // Reads three words in a row from the given index as x, y and z.
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static AbstractSpell requireSpell(final String spellId)
    {
        final AbstractSpell spell = SpellRegistry.getSpell(ResourceLocation.tryParse(spellId));
        if (spell == null)
        {
            throw new IllegalArgumentException("no spell " + spellId);
        }
        return spell;
    }

    private Colony closestColony(final BlockPos pos)
    {
        // getClosestColony returns null when there is no colony, which is reported below.
        final Colony colony = IMinecoloniesAPI.getInstance().getColonyManager().getClosestColony(server.overworld(), pos);
        if (colony == null)
        {
            throw new IllegalStateException("there is no colony");
        }
        return colony;
    }

    private static ICitizenData findCitizen(final String name)
    {
        // The first citizen with that exact name, searched in all colonies, is returned; if two
        // share a name, the later one cannot be found this way.
        return IMinecoloniesAPI.getInstance().getColonyManager().getAllColonies().stream()
            .flatMap(colony -> colony.getCitizenManager().getCitizens().stream())
            .filter(citizen -> citizen.getName().equals(name))
            .findFirst().orElse(null);
    }

    private static ICitizenData requireCitizen(final String name)
    {
        final ICitizenData citizen = findCitizen(name);
        if (citizen == null)
        {
            throw new IllegalArgumentException("no citizen " + name);
        }
        return citizen;
    }

    /** The loader constructs each installed mod's main class with the mod bus; a mod that is not installed is skipped. */
    private static void constructIfInstalled(final String modClass, final IEventBus modBus)
    {
        try
        {
            // The mod class needs a public constructor that takes the mod bus.
            Class.forName(modClass).getConstructor(IEventBus.class).newInstance(modBus);
        }
        catch (ClassNotFoundException e)
        {
            // A mod that is not on the classpath is only reported, and start goes on.
            System.out.println(modClass + " is not installed");
        }
        catch (ReflectiveOperationException e)
        {
            // Any other reflective failure, such as no matching constructor or a constructor that
            // threw, stops start.
            throw new IllegalStateException("constructing " + modClass + " failed", e);
        }
    }

    /**
     * As Mixin would: each @Inject into a target's static initializer at TAIL, in the mixin configs
     * the mods file names, runs right after its target class is initialised.
     */
    private static void applyMixins()
    {
        // Every config = "..." value in the mods file names a mixin config JSON on the classpath.
        for (final String config : matches(resource("META-INF/neoforge.mods.toml"), "config\\s*=\\s*\"([^\"]+)\""))
        {
            final String json = resource(config);
            // The JSON must have a package and a mixins array; if either is missing, get(0)
            // throws.
            final String mixinPackage = matches(json, "\"package\"\\s*:\\s*\"([^\"]+)\"").get(0);
            // The array's text between its brackets is captured, and each quoted class name in it
            // is then extracted.
            final String mixinList = matches(json, "\"mixins\"\\s*:\\s*\\[([^\\]]*)\\]").get(0);
            for (final String mixin : matches(mixinList, "\"([^\"]+)\""))
            {
                applyMixin(mixinPackage + "." + mixin);
            }
        }
    }

    private static void applyMixin(final String mixinClass)
    {
        final ClassNode node = new ClassNode();
        // SKIP_CODE is enough, since only annotations and method names are read; ISO-8859-1 turns
        // the text back into the class file's exact bytes.
        new ClassReader(resource(mixinClass.replace('.', '/') + ".class").getBytes(StandardCharsets.ISO_8859_1)).accept(node, ClassReader.SKIP_CODE);
        // Only string targets are read; a @Mixin that names its classes only by class literals
        // gives an empty list and is applied nowhere.
        final List<String> targets = annotationValue(annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN), "targets");
        for (final MethodNode method : node.methods)
        {
            final AnnotationNode inject = annotation(method.visibleAnnotations, method.invisibleAnnotations, INJECT);
            final List<String> injectedMethods = annotationValue(inject, "method");
            final List<AnnotationNode> at = annotationValue(inject, "at");
            // Only @Inject handlers into "<clinit>" with an @At of value TAIL are run; all other
            // methods are skipped.
            if (!injectedMethods.contains("<clinit>") || at.stream().noneMatch(point -> "TAIL".equals(annotationValue(point, "value"))))
            {
                continue;
            }
            for (final String target : targets)
            {
                try
                {
                    // Initialising the target first runs its static initializer, so the handler
                    // runs after it, as TAIL requires.
                    Class.forName(target, true, ExampleHost.class.getClassLoader());
                    // The handler must be a static method taking one CallbackInfo, because it is
                    // invoked with a null receiver.
                    final Method handler = Class.forName(mixinClass).getDeclaredMethod(method.name, CallbackInfo.class);
                    handler.setAccessible(true);
                    // The CallbackInfo is not cancellable.
                    handler.invoke(null, new CallbackInfo(method.name, false));
                }
                catch (ClassNotFoundException e)
                {
                    System.out.println("mixin " + mixinClass + ": target " + target + " is not installed");
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException("applying " + mixinClass + " failed", e);
                }
            }
        }
    }

    private static AnnotationNode annotation(final List<AnnotationNode> visible, final List<AnnotationNode> invisible, final String descriptor)
    {
        // Either list can be null; the invisible list holds annotations kept with class retention,
        // such as the mixin ones.
        return Stream.of(visible, invisible).filter(list -> list != null).flatMap(List::stream)
            .filter(candidate -> descriptor.equals(candidate.desc)).findFirst().orElse(null);
    }

    /** The annotation's value for the name, or an empty list when the annotation or the value is absent. */
    @SuppressWarnings("unchecked")
    private static <T> T annotationValue(final AnnotationNode annotation, final String name)
    {
        if (annotation != null && annotation.values != null)
        {
            // ASM keeps annotation values as alternating name and value entries, so the value for
            // the name at i sits at i + 1.
            for (int i = 0; i < annotation.values.size(); i += 2)
            {
                if (name.equals(annotation.values.get(i)))
                {
                    return (T) annotation.values.get(i + 1);
                }
            }
        }
        // When nothing is found the empty list is returned, which a caller that expects a string
        // also gets, so the TAIL comparison fails.
        return (T) List.of();
    }

    /** The loader registers each @EventBusSubscriber class of the mod on its bus, on the sides it names. */
    private void registerEventBusSubscribers(final IEventBus modBus)
    {
        // The side subscribers must name: CLIENT in client mode, otherwise DEDICATED_SERVER.
        final Dist side = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        for (final Class<?> type : modClasses())
        {
            final EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // A class is registered only if it belongs to this mod's id and names the current
            // side; the bus it names picks the mod bus or the game bus.
            if (subscriber != null && subscriber.modid().equals(MinecoloniesMagesMod.MOD_ID) && List.of(subscriber.value()).contains(side))
            {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
    }

    private static List<Class<?>> modClasses()
    {
        try
        {
            // Assumes the mod's classes sit in a directory that Files.walk can walk.
            final Path root = Path.of(MinecoloniesMagesMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            final Path modPackage = root.resolve(MinecoloniesMagesMod.class.getPackageName().replace('.', '/'));
            final List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(modPackage))
            {
                // The cast turns the stream's iterator into an Iterable, so a for-each loop can
                // use it while the try block closes the stream.
                for (final Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator)
                {
                    // The path relative to the root becomes a binary class name, with Windows
                    // separators made to match.
                    final String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    // Passing false loads each class without running its static initializer.
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ExampleHost.class.getClassLoader()));
                }
            }
            return classes;
        }
        catch (IOException | URISyntaxException | ClassNotFoundException e)
        {
            throw new IllegalStateException("scanning the mod's classes failed", e);
        }
    }

    private static List<String> matches(final String text, final String regex)
    {
        final List<String> found = new ArrayList<>();
        // Each regex passed here has one capturing group, and every match adds that group.
        final Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find())
        {
            found.add(matcher.group(1));
        }
        return found;
    }

    /** A classpath resource as ISO-8859-1 text, which keeps every byte of a class file. */
    private static String resource(final String name)
    {
        // getResourceAsStream returns null for a missing resource, which is turned into the
        // exception below.
        try (InputStream stream = ExampleHost.class.getClassLoader().getResourceAsStream(name))
        {
            if (stream == null)
            {
                throw new IllegalStateException("missing resource " + name);
            }
            // ISO-8859-1 maps each byte to exactly one char, so getBytes with the same charset
            // gives the bytes back unchanged.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("reading " + name + " failed", e);
        }
    }
}
