/*
 * Boots the mod once per JVM in a temporary game directory by constructing FirstStepsForge and
 * posting the common and client setup events, then puts a recording Client subclass in place of
 * the client it started. reset gives each test a new Minecraft window, deletes the config file and
 * clears config and client state. World builds a server with one level, joins the client as
 * singleplayer or through a remote address, places ground and walled structures, logs players in
 * and out and ticks server and client events. hud renders one frame and returns the recorded text
 * draws.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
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
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Loads the mod once as Forge would, and builds a fresh stand-in world for each test.
 */
public final class Harness {
    /**
     * The height at which ground places its single layer.
     */
    public static final int GROUND_Y = 63;
    /**
     * Null until the first reset, which also serves as the "not booted yet" flag.
     */
    public static Path gameDir;
    /**
     * Its onInitialize makes it the instance that getInstance returns from then on.
     */
    public static Client client;
    /** The client mod that the client setup event created, before the recording one replaced it. */
    static FirstStepsClientMod startedClient;
    public static Minecraft mc;

    /** The mod's client, recording each packet the server sends before handling it. */
    public static final class Client extends FirstStepsClientMod {
        /**
         * Every packet of the three types in arrival order; each reset empties it.
         */
        final List<Object> packets = new ArrayList<>();

        /**
         * Each packet is recorded before super handles it, so it is kept even if handling throws.
         */
        @Override public void handleHelloPacket(NetworkPackets.HelloPacket p) { packets.add(p); super.handleHelloPacket(p); }
        @Override public void handleStyleSyncPacket(NetworkPackets.StyleSyncPacket p) { packets.add(p); super.handleStyleSyncPacket(p); }
        @Override public void handleStructureDataPacket(NetworkPackets.StructureDataPacket p) { packets.add(p); super.handleStructureDataPacket(p); }

        List<NetworkPackets.StructureDataPacket> structurePackets() {
            return packets.stream().filter(NetworkPackets.StructureDataPacket.class::isInstance).map(NetworkPackets.StructureDataPacket.class::cast).toList();
        }
    }

    private Harness() {
    }

    /** Starts the mod on first use; then gives each test a new client window, default config and clean state. */
    public static synchronized void reset(int guiWidth, int guiHeight) throws Exception {
        if (gameDir == null) {
            gameDir = Files.createTempDirectory("firststeps");
            FMLPaths.loadAbsolutePaths(gameDir);
            mc = new Minecraft(gameDir.toFile(), guiWidth, guiHeight);
            new FirstStepsForge();
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
            startedClient = FirstStepsClientMod.getInstance();
            client = new Client();
            client.onInitialize();
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        mc = new Minecraft(gameDir.toFile(), guiWidth, guiHeight);
        Files.deleteIfExists(gameDir.resolve("config/firststeps.json"));
        ModConfig.reset();
        client.onDisconnect();
        client.packets.clear();
    }

    /**
     * The 427 width is what the x expectations in ClientTitleTest rely on.
     */
    static void reset() throws Exception {
        reset(427, 240);
    }

    /** A server with one level, joined by this client in singleplayer or, given an address, as a remote server. */
    public static final class World {
        public final Registry<Structure> structures = new Registry<>(Registries.f_256944_);
        final RegistryAccess registryAccess = new RegistryAccess(structures);
        final MinecraftServer server = new MinecraftServer("Test World");
        final ServerLevel level;

        /**
         * A null address joins with the integrated server; an address passes ServerData and no
         * server, so the client takes the remote path and applies server style.
         */
        World(ResourceKey<Level> dimension, String remoteAddress) {
            level = new ServerLevel(server, dimension, registryAccess);
            ServerData remote = remoteAddress == null ? null : new ServerData(remoteAddress);
            mc.joinWorld(new ClientLevel(dimension, registryAccess), null, remote == null ? server : null, remote);
        }

        public World() {
            this(Level.f_46428_, null);
        }

        /**
         * Both bounds are inclusive; only the layer at GROUND_Y is set.
         */
        public void ground(int minX, int minZ, int maxX, int maxZ) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    level.setBlock(new BlockPos(x, GROUND_Y, z), Blocks.f_50440_.m_49966_());
                }
            }
        }

        /** A structure of the given pieces, with solid outer walls on every piece so the player can see it. */
        public Structure structure(String id, BoundingBox... pieces) {
            // Walls go on the four sides at the loop's x and z bounds and a roof at the top y;
            // floor and interior stay empty.
            Structure structure = structures.register(new ResourceLocation(id), new Structure());
            List<StructurePiece> list = new ArrayList<>();
            for (BoundingBox box : pieces) {
                list.add(new StructurePiece(box));
                for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
                    for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
                        for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                            if (x == box.m_162395_() || x == box.m_162399_() || z == box.m_162398_() || z == box.m_162401_() || y == box.m_162400_()) {
                                level.setBlock(new BlockPos(x, y, z), Blocks.f_50705_.m_49966_());
                            }
                        }
                    }
                }
            }
            // Needs at least one piece; the start's chunk is the first box's lower x and z shifted
            // right by 4, so x = -1 gives chunk -1.
            BoundingBox first = pieces[0];
            level.addStructure(structure, new StructureStart(structure, new ChunkPos(first.m_162395_() >> 4, first.m_162398_() >> 4), list));
            return structure;
        }

        /** A player logs in at x, y, z facing +x. */
        public ServerPlayer join(double x, double y, double z) {
            // The local player gets the same UUID, so the server-side player can be found from the
            // client; the login event lets the mod's server side see them.
            ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "Steve");
            player.m_6034_(x, y, z);
            player.m_146922_(-90.0F);
            mc.f_91074_ = new LocalPlayer(null, player.m_20148_(), "Steve");
            server.m_6846_().add(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            return player;
        }

        void leave(ServerPlayer player) {
            server.m_6846_().remove(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }

        /** One game tick: the server's and the client's tick events. */
        void tick() {
            server.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }

        void tick(int count) {
            for (int i = 0; i < count; i++) {
                tick();
            }
        }
    }

    /** Draws one HUD frame and returns what it showed. */
    static List<GuiGraphics.Text> hud() {
        // A new GuiGraphics per call means only this frame's draws are returned.
        GuiGraphics graphics = new GuiGraphics(mc.guiWidth(), mc.guiHeight());
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, 0.0F));
        return graphics.drawn();
    }

    static List<String> hudTexts() {
        return hud().stream().map(GuiGraphics.Text::text).toList();
    }
}
