// Stand-in for Minecraft 1.20.1 (not part of the mod): a server: its tick count, players, levels and world data.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final WorldData worldData;
    private int tickCount;

    public MinecraftServer(String levelName) {
        this.worldData = () -> levelName;
    }

    public int m_129921_() { return tickCount; }
    public PlayerList m_6846_() { return playerList; }
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public WorldData m_129910_() { return worldData; }

    /** Host helper: counts one server tick. */
    public void tick() { tickCount++; }

    /** Called by ServerLevel when it is created. */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }
}
