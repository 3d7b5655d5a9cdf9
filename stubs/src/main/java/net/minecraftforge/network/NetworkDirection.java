// Stand-in for Forge 1.20.1 (not part of the mod): the direction of a packet.
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
