/*
 * Defines the mod's single Forge channel and its three server-to-client packet types, which are
 * encoded and decoded through NetworkPackets. register has to run before any send, because the
 * channel only carries messages registered on it. sendToPlayer pushes a packet to one player's
 * connection, and each handler defers its work to the client main thread before calling the
 * matching FirstStepsClientMod method.
 */
package com.example.firststeps;

import com.example.firststeps.network.NetworkPackets;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ForgeNetwork {
    /**
     * The protocol version is "1" and both acceptance checks return true, so no connection is
     * refused over a version mismatch on either side.
     */
    private static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("firststeps", "main"),
            () -> "1", v -> true, v -> true);
    public static void register() {
        // Discriminators follow call order, with 0 for HelloPacket, 1 for StyleSyncPacket and 2
        // for StructureDataPacket; both sides must register in the same order, so reordering or
        // inserting a line changes which id maps to which class.
        int id = 0;
        CH.registerMessage(id++, NetworkPackets.HelloPacket.class, NetworkPackets.HelloPacket::encode, NetworkPackets.HelloPacket::decode, ForgeNetwork::handleHello, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CH.registerMessage(id++, NetworkPackets.StyleSyncPacket.class, NetworkPackets.StyleSyncPacket::encode, NetworkPackets.StyleSyncPacket::decode, ForgeNetwork::handleStyleSync, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CH.registerMessage(id++, NetworkPackets.StructureDataPacket.class, NetworkPackets.StructureDataPacket::encode, NetworkPackets.StructureDataPacket::decode, ForgeNetwork::handleStructureData, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
    public static void sendToPlayer(ServerPlayer p, Object pkt) { CH.sendTo(pkt, p.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT); }
    static void handleHello(NetworkPackets.HelloPacket p, Supplier<NetworkEvent.Context> c) {
        // Handlers run on the network thread, so enqueueWork moves the client-mod call onto the
        // main thread; setPacketHandled marks the message as consumed.
        c.get().enqueueWork(() -> FirstStepsClientMod.getInstance().handleHelloPacket(p));
        c.get().setPacketHandled(true);
    }
    static void handleStyleSync(NetworkPackets.StyleSyncPacket p, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> FirstStepsClientMod.getInstance().handleStyleSyncPacket(p));
        c.get().setPacketHandled(true);
    }
    static void handleStructureData(NetworkPackets.StructureDataPacket p, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> FirstStepsClientMod.getInstance().handleStructureDataPacket(p));
        c.get().setPacketHandled(true);
    }
}
