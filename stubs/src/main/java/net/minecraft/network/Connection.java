// Stand-in for Minecraft 1.20.1 (not part of the mod): the network link to one client.
package net.minecraft.network;

public class Connection {
}
