// Stand-in for Minecraft 1.20.1 (not part of the mod): a player on the server, with its connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection());
    }

    @Override public boolean m_5833_() { return spectator; }

    /** Host helper: switches between spectator and survival mode. */
    public void setSpectator(boolean spectator) { this.spectator = spectator; }
}
