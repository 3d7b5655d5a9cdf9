// Stand-in for Forge and Minecraft (not part of the mod): an example host that loads First Steps as Forge would,
// builds a small world with one structure, walks a player into it and opens the config screen,
// printing what the player sees on the HUD and hears.
package examplehost;

import com.example.firststeps.FirstStepsForge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ExampleHost {
    private static final int GROUND_Y = 63;
    private static final double WALK_SPEED = 0.2;

    private ExampleHost() {
    }

    /** Arguments: [structure id] [minX minY minZ maxX maxY maxZ]; the game folder is run/. */
    public static void main(String[] args) throws Exception {
        String structureId = args.length > 0 ? args[0] : "minecraft:village_plains";
        BoundingBox box = args.length >= 7
                ? new BoundingBox(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                        Integer.parseInt(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]))
                : new BoundingBox(40, 64, -10, 70, 75, 20);
        Path gameDir = Path.of("run").toAbsolutePath();
        Files.createDirectories(gameDir);

        // Forge: game folder, the @Mod class, the setup events.
        FMLPaths.loadAbsolutePaths(gameDir);
        Minecraft mc = new Minecraft(gameDir.toFile(), 427, 240);
        // The mod class is built directly here, unlike Forge, which finds the @Mod class and
        // constructs it by reflection during mod loading.
        new FirstStepsForge();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());

        // The world: grass ground, one structure with walls on its box.
        Registry<Structure> structures = new Registry<>(Registries.f_256944_);
        RegistryAccess registryAccess = new RegistryAccess(structures);
        MinecraftServer server = new MinecraftServer("Example World");
        ServerLevel level = new ServerLevel(server, Level.f_46428_, registryAccess);
        for (int x = box.m_162395_() - 60; x <= box.m_162399_() + 20; x++) {
            for (int z = box.m_162398_() - 20; z <= box.m_162401_() + 20; z++) {
                level.setBlock(new BlockPos(x, GROUND_Y, z), Blocks.f_50440_.m_49966_());
            }
        }
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
            for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    boolean wall = x == box.m_162395_() || x == box.m_162399_() || z == box.m_162398_() || z == box.m_162401_() || y == box.m_162400_();
                    if (wall) {
                        level.setBlock(new BlockPos(x, y, z), Blocks.f_50705_.m_49966_());
                    }
                }
            }
        }
        Structure structure = structures.register(new ResourceLocation(structureId), new Structure());
        ChunkPos startChunk = new ChunkPos((box.m_162395_() + box.m_162399_()) / 2 >> 4, (box.m_162398_() + box.m_162401_()) / 2 >> 4);
        level.addStructure(structure, new StructureStart(structure, startChunk, List.of(new StructurePiece(box))));
        System.out.println("World: " + structureId + " at " + box + ", ground at y=" + GROUND_Y);

        // A player joins in singleplayer, outside the structure, facing it.
        UUID playerId = UUID.nameUUIDFromBytes("Steve".getBytes());
        mc.joinWorld(new ClientLevel(Level.f_46428_, registryAccess), new LocalPlayer(null, playerId, "Steve"), server, null);
        ServerPlayer player = new ServerPlayer(server, level, playerId, "Steve");
        double z = (box.m_162398_() + box.m_162401_()) / 2.0 + 0.5;
        double x = box.m_162395_() - 40.5;
        double targetX = (box.m_162395_() + box.m_162399_()) / 2.0 + 0.5;
        player.m_6034_(x, GROUND_Y + 1, z);
        player.m_146922_(-90.0F);
        player.m_146926_(0.0F);
        server.m_6846_().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        int soundsHeard = 0;
        int tick = 0;
        int ticksInside = 0;
        while (ticksInside < 100) {
            tick++;
            if (x < targetX) {
                x = Math.min(targetX, x + WALK_SPEED);
                player.m_20256_(new Vec3(WALK_SPEED, 0, 0));
            } else {
                player.m_20256_(new Vec3(0, 0, 0));
                ticksInside++;
            }
            player.m_6034_(x, GROUND_Y + 1, z);
            server.tick();
            // Both server phases are posted after server.tick() returns, whereas Forge posts START
            // before the server's tick work and END after it.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            // Client ticks follow server ticks on one thread in lock step, whereas in singleplayer
            // the game runs the integrated server on its own thread.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            GuiGraphics hud = new GuiGraphics(mc.guiWidth(), mc.guiHeight());
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud, 0.0F));

            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "tick %3d  pos %.1f %.1f %.1f", tick, x, GROUND_Y + 1.0, z));
            line.append(hud.drawn().isEmpty() ? "  HUD: -" : "  HUD:");
            for (GuiGraphics.Text text : hud.drawn()) {
                line.append(describe(text));
            }
            List<SoundInstance> played = mc.m_91106_().played();
            for (; soundsHeard < played.size(); soundsHeard++) {
                SoundInstance sound = played.get(soundsHeard);
                line.append(String.format(Locale.ROOT, "  SOUND: %s volume %.2f", sound.m_7904_(), sound.m_7769_()));
            }
            System.out.println(line);
        }

        // The mods list opens the config screen through the factory the mod registered.
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        // Passes null as the parent screen, where Forge's mods list passes its own screen.
        Screen screen = factory.screenFunction().apply(mc, null);
        mc.m_91152_(screen);
        GuiGraphics frame = new GuiGraphics(mc.guiWidth(), mc.guiHeight());
        screen.m_88315_(frame, 0, 0, 0.0F);
        System.out.println("Config screen \"" + screen.m_96636_().getString() + "\":");
        for (GuiGraphics.Text text : frame.drawn()) {
            System.out.println("  " + describe(text).trim());
        }
        screen.m_7379_();
        System.out.println("Config screen closed; screen now " + (mc.f_91080_ == null ? "none" : mc.f_91080_.m_96636_().getString()));

        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.m_6846_().remove(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        System.out.println("Steve left the game");
    }

    private static String describe(GuiGraphics.Text text) {
        return String.format(Locale.ROOT, "  \"%s\" at (%d, %d) colour #%08X%s%s", text.text(), text.x(), text.y(), text.color(),
                text.scale() != 1.0 ? String.format(Locale.ROOT, " scale %.2f", text.scale()) : "", text.shadow() ? " shadow" : "");
    }
}
