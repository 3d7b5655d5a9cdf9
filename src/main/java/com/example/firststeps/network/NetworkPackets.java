package com.example.firststeps.network;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The packets the server sends to the client.
 */
public final class NetworkPackets {

    private NetworkPackets() {
    }

    /** Tells the client that the server runs the mod, and which version. */
    public record HelloPacket(String version) {
        public static void encode(HelloPacket packet, FriendlyByteBuf buf) {
            buf.m_130070_(packet.version());
        }

        public static HelloPacket decode(FriendlyByteBuf buf) {
            return new HelloPacket(buf.m_130277_());
        }
    }

    /** One server style value, keyed "server_config.*". */
    public record StyleSyncPacket(String key, String value) {
        public static void encode(StyleSyncPacket packet, FriendlyByteBuf buf) {
            buf.m_130070_(packet.key());
            buf.m_130070_(packet.value());
        }

        public static StyleSyncPacket decode(FriendlyByteBuf buf) {
            return new StyleSyncPacket(buf.m_130277_(), buf.m_130277_());
        }
    }

    /** The structure the player is in; an empty id when none. */
    public record StructureDataPacket(String structureId, boolean visible) {
        public static void encode(StructureDataPacket packet, FriendlyByteBuf buf) {
            buf.m_130070_(packet.structureId());
            buf.writeBoolean(packet.visible());
        }

        public static StructureDataPacket decode(FriendlyByteBuf buf) {
            return new StructureDataPacket(buf.m_130277_(), buf.readBoolean());
        }
    }
}
