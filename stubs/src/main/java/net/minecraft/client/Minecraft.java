// Stand-in for Minecraft 1.20.1 (not part of the mod): the client: its window size, font, resources, screen, world, player and sounds.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    private final int guiWidth;
    private final int guiHeight;
    private final ResourceManager resourceManager = ResourceManager.classPath();
    private final SoundManager soundManager = new SoundManager();
    private MinecraftServer singleplayerServer;
    private ServerData currentServer;

    public Minecraft(File gameDirectory, int guiWidth, int guiHeight) {
        this.f_91069_ = gameDirectory;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    public ResourceManager m_91098_() { return resourceManager; }
    public SoundManager m_91106_() { return soundManager; }
    public boolean m_91090_() { return singleplayerServer != null; }
    public MinecraftServer m_91092_() { return singleplayerServer; }
    public ServerData m_91089_() { return currentServer; }
    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    /**
     * Null simply clears the screen, and the old screen gets no removed call, unlike Minecraft,
     * which calls removed on the old screen and shows the title screen for null when no world is
     * loaded.
     */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, guiWidth, guiHeight);
        }
    }

    /** Host helper: joins a world, in singleplayer (server given) or on a remote server (address given). */
    public void joinWorld(ClientLevel level, LocalPlayer player, MinecraftServer singleplayerServer, ServerData remoteServer) {
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.singleplayerServer = singleplayerServer;
        this.currentServer = remoteServer;
    }
}
