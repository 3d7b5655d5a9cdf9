// Stand-in for Minecraft 1.20.1 (not part of the mod): the address of a remote server.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105363_;

    public ServerData(String ip) {
        this.f_105363_ = ip;
    }
}
