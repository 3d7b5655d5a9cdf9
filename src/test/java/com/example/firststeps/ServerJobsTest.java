/*
 * Exercises the server side of the mod end to end through the test Harness and its fake client.
 * Each test resets the shared Harness and config state, builds a world with ground and one plains
 * village, joins a player, advances ticks, and reads the packets the client captured. The tests
 * cover startup registration, the join handshake and style sync, detection timing with its join
 * grace and check interval, spectators and the enabled switch, the small-structure filter,
 * clearing per-player state on leave, snapshot fields, and packet round trips through the channel.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

class ServerJobsTest {
    /**
     * The box spans x 40 to 70, y 64 to 75 and z -10 to 20, and player positions are chosen
     * against these edges: x 45.5 lies inside, 37.5 and 30.5 lie just west of it, and -15.5 lies
     * far west.
     */
    static final BoundingBox VILLAGE = new BoundingBox(40, 64, -10, 70, 75, 20);
    /**
     * IN_VILLAGE is the packet expected while the village is reported, and NONE, with an empty id
     * and false, is what arrives once nothing is reported.
     */
    static final StructureDataPacket IN_VILLAGE = new StructureDataPacket("minecraft:village_plains", true);
    static final StructureDataPacket NONE = new StructureDataPacket("", false);

    Harness.World world;

    @BeforeEach
    void setUp() throws Exception {
        // The reset runs before anything else because the tests change fields of the ModConfig
        // singleton and read the shared client packet list.
        Harness.reset();
        world = new Harness.World();
        world.ground(-20, -30, 100, 40);
        world.structure("minecraft:village_plains", VILLAGE);
    }

    /**
     * Returns the newest structure packet, or null when none was sent, so assertNull(last()) after
     * a clear means no structure packet at all, not even NONE.
     */
    StructureDataPacket last() {
        List<StructureDataPacket> packets = Harness.client.structurePackets();
        return packets.isEmpty() ? null : packets.get(packets.size() - 1);
    }

    @Test
    void startRegistersServerClientAndConfigScreen() {
        // Startup must leave a server instance, a started client of the client mod class, and a
        // config screen factory that builds a screen with this title even when given a null
        // parent.
        assertNotNull(FirstStepsServerMod.getInstance());
        assertEquals(FirstStepsClientMod.class, Harness.startedClient.getClass());
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        assertEquals("First Steps Config", factory.screenFunction().apply(Harness.mc, null).m_96636_().getString());
    }

    @Test
    void joinSendsHelloWithModVersionThenServerStyle() {
        // The color should reach the client as a "#" followed by six hex digits, so 0x123456
        // becomes "#123456".
        ModConfig.getInstance().titleColor = 0x123456;
        world.join(0.5, 64, 5.5);
        List<Object> packets = Harness.client.packets;
        // The hello packet carrying the mod version must come first, ahead of the style packets.
        assertEquals(new NetworkPackets.HelloPacket("1.0.0"), packets.get(0));
        assertTrue(packets.contains(new NetworkPackets.StyleSyncPacket("server_config.title.color", "#123456")));
        assertTrue(packets.contains(new NetworkPackets.StyleSyncPacket("server_config.sound", "entity.experience_orb.pickup")));
        // The total pins every packet sent on join, so adding or removing a synced setting changes
        // this count.
        assertEquals(20, packets.size());
    }

    @Test
    void detectionReportsVisibleStructureAfterJoinGraceAndEmptyIdOnceLeft() {
        ServerPlayer player = world.join(45.5, 64, 5.5);
        // Nothing arrives after 99 ticks but the village is reported by tick 109, so the first
        // report falls inside that window after the join.
        world.tick(99);
        assertFalse(Harness.client.structurePackets().contains(IN_VILLAGE), "nothing during the join grace");
        world.tick(10);
        assertEquals(IN_VILLAGE, last());

        // At x -15.5 the player is 55.5 blocks west of the box edge at 40, far past the 13-block
        // above-ground range, so NONE follows and the cached snapshot for this player is gone.
        player.m_6034_(-15.5, 64, 5.5);
        world.tick(30);
        assertEquals(NONE, last());
        assertNull(FirstStepsServerMod.getInstance().getCachedStructureSnapshot(player.m_20148_()));
    }

    @Test
    void detectionSeesTheStructureFromOutsideOnlyWhenLookingAtIt() {
        // At x 30.5 the player is 9.5 blocks west of the box, within range, yet the village is
        // reported only after the second angle and the z of 25.5, so range alone does not decide.
        ServerPlayer player = world.join(30.5, 64, 5.5);
        player.m_146922_(90.0F);
        world.tick(110);
        assertFalse(Harness.client.structurePackets().contains(IN_VILLAGE), "facing away");
        player.m_146922_(-90.0F);
        player.m_6034_(30.5, 64, 25.5);
        world.tick(30);
        assertEquals(IN_VILLAGE, last());
    }

    @Test
    void detectionWaitsForTheCheckIntervalWithinTheSameChunk() {
        // A range of 0 counts only positions inside the box, and the save is what lets the running
        // mod pick up both changed values.
        ModConfig.getInstance().detectionRangeAboveGround = 0;
        ModConfig.getInstance().checkInterval = 200;
        ModConfig.save();
        ServerPlayer player = world.join(37.5, 64, 5.5);
        world.tick(110);
        assertEquals(NONE, last(), "outside the box with no range");
        // x 37.5 and 40.5 both fall in the 16-block chunk column from x 32 to 47, so the step into
        // the box does not count as a chunk change and the report waits for the 200-tick interval:
        // nothing by 60 ticks, the village by 210.
        player.m_6034_(40.5, 64, 5.5);
        world.tick(60);
        assertEquals(NONE, last(), "a step inside the same chunk waits for the interval");
        world.tick(150);
        assertEquals(IN_VILLAGE, last());
    }

    @Test
    void detectionIgnoresSpectatorsAndHonoursEnabled() {
        ServerPlayer player = world.join(45.5, 64, 5.5);
        world.tick(110);
        assertEquals(IN_VILLAGE, last());
        // One tick after the player turns spectator is enough for NONE to be sent.
        player.setSpectator(true);
        world.tick();
        assertEquals(NONE, last());

        player.setSpectator(false);
        ModConfig.getInstance().enabled = false;
        ModConfig.save();
        // The log is cleared so that null below proves that, with the mod disabled, no structure
        // packet is sent at all.
        Harness.client.packets.clear();
        world.tick(60);
        assertNull(last());
    }

    @Test
    void smallStructureFilterRecordsSizesAndHidesSmallAndSwitchedOffStructures() {
        // The x span -16 to -10 and z span -20 to -14 give a recorded horizontal radius of 3,
        // under the small threshold, so this structure is recorded but never reported.
        world.structure("testmod:thing", new BoundingBox(-16, 64, -20, -10, 68, -14));
        ModConfig cfg = ModConfig.getInstance();
        cfg.autoHideSmallStructuresBySize = true;
        ModConfig.save();
        ServerPlayer player = world.join(-12.5, 64, -16.5);
        world.tick(110);
        assertEquals(3, cfg.observedStructureHorizontalRadii.get("testmod:thing"));
        assertFalse(Harness.client.structurePackets().stream().anyMatch(p -> p.structureId().equals("testmod:thing")));

        player.m_6034_(45.5, 64, 5.5);
        world.tick(30);
        assertEquals(IN_VILLAGE, last(), "a village is exempt from the size filter");

        ModConfig.Personalization off = new ModConfig.Personalization();
        off.showTitle = false;
        off.showSubtitle = false;
        off.sound = "";
        // Title, subtitle and sound all off make the village unreportable, and the save below is
        // what refreshes the cached state.
        cfg.customStructures.put("minecraft:village_plains", off);
        ModConfig.save();
        world.tick(30);
        assertEquals(NONE, last(), "a config save refreshes the caches; a structure with everything off is not reported");

        // With the size filter off the village still stays hidden, so the hiding comes from the
        // personalization and not from the size filter.
        cfg.autoHideSmallStructuresBySize = false;
        ModConfig.save();
        world.tick(30);
        assertEquals(NONE, last(), "with the size filter off, a structure with everything off is still not reported");
    }

    @Test
    void leaveForgetsThePlayerSoTheNextLoginStartsClean() {
        ServerPlayer player = world.join(45.5, 64, 5.5);
        world.tick(110);
        assertNotNull(FirstStepsServerMod.getInstance().getCachedStructureSnapshot(player.m_20148_()));
        // Leaving must drop the cached snapshot for this player.
        world.leave(player);
        assertNull(FirstStepsServerMod.getInstance().getCachedStructureSnapshot(player.m_20148_()));

        Harness.client.packets.clear();
        // The same player is put back and onPlayerJoin is called directly, which starts a fresh
        // join grace: nothing by tick 50, the village by tick 110.
        world.server.m_6846_().add(player);
        FirstStepsServerMod.getInstance().onPlayerJoin(player);
        world.tick(50);
        assertNull(last(), "a new join grace");
        world.tick(60);
        assertEquals(IN_VILLAGE, last());
    }

    @Test
    void snapshotsGiveIdPathBoxesAndUndergroundFlag() {
        FirstStepsServerMod server = FirstStepsServerMod.getInstance();
        // (50, 64, 0) lies inside the village box, the path is the id without its namespace, and
        // (-15, 64, 0), outside every box, gives null.
        FirstStepsServerMod.DetectedStructureSnapshot snapshot = server.detectStructureSnapshot(world.level, new BlockPos(50, 64, 0));
        assertEquals("minecraft:village_plains", snapshot.id());
        assertEquals("village_plains", snapshot.path());
        assertEquals(VILLAGE, snapshot.boundingBox());
        assertFalse(snapshot.underground());
        assertNull(server.detectStructureSnapshot(world.level, new BlockPos(-15, 64, 0)));

        // A box from y 20 to 30, below the ground, yields a snapshot flagged underground.
        world.structure("minecraft:mineshaft", new BoundingBox(-20, 20, -20, -5, 30, -5));
        assertTrue(server.detectStructureSnapshot(world.level, new BlockPos(-12, 25, -12)).underground());

        ServerPlayer player = world.join(45.5, 64, 5.5);
        world.tick(110);
        // The snapshot cached during ticking must equal the one built directly, since record
        // equality compares every field.
        assertEquals(snapshot, server.getCachedStructureSnapshot(player.m_20148_()));
    }

    @Test
    void eachPacketCrossesTheChannelWithItsFields() {
        ServerPlayer player = world.join(0.5, 64, 5.5);
        Harness.client.packets.clear();
        // Every packet type, including NONE with its empty id, must reach the client equal to what
        // was sent and in the same order.
        List<Object> sent = List.of(new NetworkPackets.HelloPacket("2.5"), new NetworkPackets.StyleSyncPacket("server_config.volume", "40"),
                new StructureDataPacket("mvs:ship/boat", true), NONE);
        sent.forEach(p -> ForgeNetwork.sendToPlayer(player, p));
        assertEquals(sent, Harness.client.packets);
    }
}
