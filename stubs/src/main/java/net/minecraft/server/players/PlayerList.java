// Stand-in for Minecraft 1.20.1 (not part of the mod): the players on a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** Host helper: a player joins. */
    public void add(ServerPlayer player) { players.add(player); }

    /** Host helper: a player leaves. */
    public void remove(ServerPlayer player) { players.remove(player); }
}
