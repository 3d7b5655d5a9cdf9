/*
 * Drives the client mod end to end through Harness: each test joins a new singleplayer world,
 * edits the live config, sends StructureDataPacket to the player over the Forge network and reads
 * back the HUD frame and the played sounds. The tests cover display timing, style layering,
 * suppression by lang key and by auto-hide, repeated packets, both first-time modes, remote server
 * style and disconnect.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

class ClientTitleTest {
    ServerPlayer player;
    ModConfig cfg;

    /**
     * Harness.reset gives a 427x240 GUI, default config and a cleared client; cfg is the live
     * instance, read again on each entry, so edits apply to the next packet.
     */
    @BeforeEach
    void setUp() throws Exception {
        Harness.reset();
        player = new Harness.World().join(0.5, 64, 0.5);
        cfg = ModConfig.getInstance();
    }

    void send(String id, boolean visible) {
        ForgeNetwork.sendToPlayer(player, new StructureDataPacket(id, visible));
    }

    /**
     * Only client tick events are posted, so nothing runs on the server and only the display
     * timers advance.
     */
    void clientTicks(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    List<SoundInstance> sounds() {
        return Harness.mc.m_91106_().played();
    }

    static ModConfig.Personalization personalization() {
        return new ModConfig.Personalization();
    }

    /**
     * The x expectation counts each character as 6 units wide: 427 / 2 = 213, minus half of 26
     * characters (78), gives 135. 0xFFFFAA00 is the default prefix colour at full opacity.
     */
    @Test
    void entryShowsPrefixedTitleAndSubtitleForTheirStayAndPlaysTheSound() {
        cfg.showPrefix = true;
        cfg.titleStay = 30;
        cfg.subtitleStay = 20;
        send("minecraft:village_plains", true);

        List<GuiGraphics.Text> frame = Harness.hud();
        assertEquals(List.of("[Minecraft] ", "Plains Village", "Overworld"), frame.stream().map(GuiGraphics.Text::text).toList());
        assertEquals(0xFFFFAA00, frame.get(0).color());
        assertEquals(0xFFFFFFFF, frame.get(1).color());
        assertEquals(427 / 2 - "[Minecraft] Plains Village".length() * 3, frame.get(0).x());
        assertTrue(frame.get(0).y() < frame.get(2).y(), "subtitle under the title");
        assertEquals(1, sounds().size());
        assertEquals("minecraft:entity.experience_orb.pickup", sounds().get(0).m_7904_().toString());
        assertEquals(0.10F, sounds().get(0).m_7769_(), 1.0E-6);

        // After 20 ticks the subtitle's stay is used up; 10 more end the title's 30.
        clientTicks(20);
        assertEquals(List.of("[Minecraft] ", "Plains Village"), Harness.hudTexts());
        clientTicks(10);
        assertEquals(List.of(), Harness.hudTexts());
    }

    /**
     * The set entry gives red at 50% opacity, 0x80FF0000; scale 200 doubles each character to 12
     * units, so x = 213 + 10 - 14 * 6 = 139. Volume 0 silences the sound, and the hidden subtitle
     * leaves one text.
     */
    @Test
    void setEntryThenStructureEntryOverrideTheGlobalStyle() {
        ModConfig.Personalization set = personalization();
        set.titleColor = 0xFF0000;
        set.titleOpacity = 50;
        cfg.customStructures.put("minecraft:village", set);
        ModConfig.Personalization own = personalization();
        own.titleScale = 200;
        own.titlePosX = 10;
        own.showSubtitle = false;
        own.volume = 0;
        cfg.customStructures.put("minecraft:village_desert", own);
        send("minecraft:village_desert", true);

        List<GuiGraphics.Text> frame = Harness.hud();
        assertEquals(1, frame.size());
        assertEquals("Desert Village", frame.get(0).text());
        assertEquals(0x80FF0000, frame.get(0).color());
        assertEquals(2.0, frame.get(0).scale());
        assertEquals(427 / 2 + 10 - "Desert Village".length() * 6, frame.get(0).x());
        assertEquals(0, sounds().size());
    }

    /**
     * Neither ID has a config entry, so the lang ".show" switch is the only one in resolveStyle
     * that hides them.
     */
    @Test
    void langDisabledAndAutoHiddenStructuresShowNothing() {
        send("minecraft:buried_treasure", true);
        assertEquals(List.of(), Harness.hudTexts());
        send("testmod:dungeons/small", true);
        assertEquals(List.of(), Harness.hudTexts(), "a nested path's lang key has dots");

        // With auto-hide on, the igloo's auto-disabled entry applies and its red custom entry is
        // skipped, so nothing draws or sounds.
        cfg.autoHideSmallStructuresBySize = true;
        ModConfig.Personalization off = personalization();
        off.showTitle = false;
        off.showSubtitle = false;
        off.sound = "";
        cfg.autoDisabledStructures.put("minecraft:igloo", off);
        ModConfig.Personalization red = personalization();
        red.titleColor = 0xFF0000;
        cfg.customStructures.put("minecraft:igloo", red);
        send("minecraft:igloo", true);
        assertEquals(List.of(), Harness.hudTexts());
        assertEquals(0, sounds().size());

        cfg.autoHideSmallStructuresBySize = false;
        send("minecraft:swamp_hut", true);
        assertEquals(List.of("Swamp Hut", "Overworld"), Harness.hudTexts());
    }

    /**
     * The second identical packet returns early; the leave packet clears the current ID, so the
     * third entry plays again.
     */
    @Test
    void repeatedPacketStartsNothingAndLeavingThenReturningShowsAgain() {
        send("minecraft:igloo", true);
        send("minecraft:igloo", true);
        assertEquals(1, sounds().size());
        send("", false);
        send("minecraft:igloo", true);
        assertEquals(2, sounds().size());
    }

    @Test
    void firstTimeModesShowOncePerConnectionOrOncePerWorld() {
        // In mode 1 leaving and re-entering shows nothing new; logging out empties the seen set,
        // so the igloo plays a second time.
        cfg.firstTimeMode = 1;
        send("minecraft:igloo", true);
        send("", false);
        send("minecraft:igloo", true);
        assertEquals(1, sounds().size());
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        send("minecraft:igloo", true);
        assertEquals(2, sounds().size());

        // In mode 2 the swamp hut is not shown again after logout, and reloading from disk shows
        // it stored under the singleplayer world key.
        cfg.firstTimeMode = 2;
        send("minecraft:swamp_hut", true);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        send("minecraft:swamp_hut", true);
        assertEquals(3, sounds().size());
        ModConfig.load();
        assertEquals(List.of("minecraft:swamp_hut"), ModConfig.getInstance().seenStructuresByWorld.get("singleplayer:Test World"));
    }

    /**
     * The expected blue and cyan match the colours set before joining the remote server, not the
     * green set afterwards, so those values are what reached the client's server style; back in
     * singleplayer the local magenta applies.
     */
    @Test
    void serverStyleAppliesOnARemoteServerOnly() {
        cfg.titleColor = 0x0000FF;
        cfg.subtitleColor = 0x00FFFF;
        player = new Harness.World(Level.f_46429_, "localhost:25565").join(0.5, 64, 0.5);
        cfg.titleColor = 0x00FF00;
        cfg.subtitleColor = 0x00FF00;
        send("minecraft:fortress", true);
        List<GuiGraphics.Text> frame = Harness.hud();
        assertEquals("The Nether", frame.get(1).text());
        assertEquals(0xFF0000FF, frame.get(0).color());
        assertEquals(0xFF00FFFF, frame.get(1).color());

        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        player = new Harness.World().join(0.5, 64, 0.5);
        cfg.titleColor = 0xFF00FF;
        send("minecraft:fortress", true);
        assertEquals(0xFFFF00FF, Harness.hud().get(0).color());
    }

    /**
     * Logging out hides the title and clears the current ID, so the same igloo shows again.
     */
    @Test
    void disconnectClearsTheTitleAndTheCurrentStructure() {
        send("minecraft:igloo", true);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(List.of(), Harness.hudTexts());
        send("minecraft:igloo", true);
        assertEquals(List.of("Igloo", "Overworld"), Harness.hudTexts());
    }
}
