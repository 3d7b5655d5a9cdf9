/*
 * Drives the mod's config screen through the Harness client. Each test resets the Harness at a
 * chosen GUI height, opens the screen from the config extension point above a parent screen, then
 * clicks and types on widgets found by label and reads the text drawn in each rendered frame. The
 * tests cover the Global tab inputs and Done, the two-step Reset All, listing, searching,
 * selecting, adding and deleting on the Structures tab, personalizing one structure, a batch, a
 * set and the global style, scrolling the list, and recording structure sizes from the world.
 */
package com.example.firststeps.modmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.Harness;
import com.example.firststeps.config.ModConfig;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

class ConfigScreenTest {
    /**
     * The GLFW key code for backspace, used to clear text fields before typing.
     */
    static final int KEY_BACKSPACE = 259;
    /**
     * The Done test checks that the screen returns to exactly this parent.
     */
    final Screen parent = new Screen(Component.m_237113_("Mods")) {
    };
    Minecraft mc;
    ModConfig cfg;

    /**
     * The width stays at 427 while the height decides how much of the structure list fits; 240 is
     * small enough to need scrolling.
     */
    void open(int height) throws Exception {
        Harness.reset(427, height);
        mc = Minecraft.m_91087_();
        cfg = ModConfig.getInstance();
    }

    void show() {
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        // The screen is built with the test parent and rendered once before any widget lookup.
        mc.m_91152_(factory.screenFunction().apply(mc, parent));
        frame();
    }

    List<String> frame() {
        GuiGraphics graphics = new GuiGraphics(mc.guiWidth(), mc.guiHeight());
        // The mouse position -1, -1 lies outside every widget, and the drawn strings returned here
        // are what most assertions search.
        mc.f_91080_.m_88315_(graphics, -1, -1, 0.0F);
        return graphics.drawn().stream().map(GuiGraphics.Text::text).toList();
    }

    List<AbstractWidget> widgets(Predicate<String> label) {
        // Keeps only widgets with f_93623_ set whose label passes the test; tab() relies on the
        // open tab's button having that flag cleared.
        return mc.f_91080_.m_6702_().stream().map(w -> (AbstractWidget) w)
                .filter(w -> w.f_93623_ && label.test(w.m_6035_().getString())).toList();
    }

    AbstractWidget widget(String label) {
        // Also matching "label:" finds toggles such as "First Time Only: Per Session" by their
        // base name, and a failed lookup reports the texts drawn in that frame.
        List<AbstractWidget> found = widgets(text -> text.equals(label) || text.startsWith(label + ":"));
        assertFalse(found.isEmpty(), "no widget " + label + " on " + frame());
        return found.get(0);
    }

    AbstractWidget structure(String name) {
        // The "✖ " marker on disabled rows is stripped, and a prefix match lets "Igloo" also find
        // "Igloo (modified) ✔".
        List<AbstractWidget> found = widgets(text -> text.replace("✖ ", "").startsWith(name));
        assertFalse(found.isEmpty(), "no structure " + name + " on " + frame());
        return found.get(0);
    }

    void click(AbstractWidget widget) {
        Screen screen = mc.f_91080_;
        // Press and release one pixel inside the widget's top-left corner, then render so the next
        // lookup sees the updated screen.
        screen.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
        screen.m_6348_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
        frame();
    }

    void click(String label) {
        click(widget(label));
    }

    void type(AbstractWidget box, String text) {
        click(box);
        Screen screen = mc.f_91080_;
        // Forty backspaces clear any earlier text, which assumes field contents shorter than 40
        // characters.
        for (int i = 0; i < 40; i++) {
            screen.m_7933_(KEY_BACKSPACE, 0, 0);
        }
        for (char c : text.toCharArray()) {
            screen.m_5534_(c, 0);
        }
        frame();
    }

    void type(String label, String text) {
        type(widget(label), text);
    }

    String tab() {
        // The tab button whose flag is cleared is the open tab, and "?" comes back when none
        // matches.
        return mc.f_91080_.m_6702_().stream().map(w -> (AbstractWidget) w)
                .filter(w -> !w.f_93623_ && List.of("Global", "Personalization", "Structures").contains(w.m_6035_().getString()))
                .map(w -> w.m_6035_().getString()).findFirst().orElse("?");
    }

    @Test
    void globalTabTogglesAndInputsChangeTheConfigAndDoneSaves() throws Exception {
        open(1000);
        show();
        click("Enabled");
        click("Show Title");
        click("First Time Only");
        assertFalse(cfg.enabled);
        assertFalse(cfg.showTitle);
        assertEquals(1, cfg.firstTimeMode);
        // A second click on "First Time Only" would move past mode 1, and the label shows mode 1
        // as "Per Session".
        assertTrue(frame().contains("First Time Only: Per Session"));

        // 999 is clamped to 600 and leaves fast detection off, while 30 turns it on, so fast
        // detection follows the interval value.
        type("Detection Interval (ticks)", "999");
        assertEquals(600, cfg.checkInterval);
        assertFalse(cfg.fastDetection);
        type("Detection Interval (ticks)", "30");
        assertTrue(cfg.fastDetection);
        // Out-of-range or unparsable input falls back to the default instead of being clamped: 400
        // gives 85 and "abc" gives 64, while volume 250 is clamped to 100.
        type("Range Above Ground (%)", "400");
        assertEquals(85, cfg.detectionRangeAboveGround, "out of bounds falls back");
        type("Underground Depth", "abc");
        assertEquals(64, cfg.undergroundDepthThreshold);
        type("Color (hex)", "#00FF00");
        assertEquals(0x00FF00, cfg.titleColor);
        type("Volume", "250");
        assertEquals(100, cfg.soundVolume);

        // Turning the filter on refreshes autoDisabledStructures at once, and lowering the radius
        // to 3 drops the swamp hut, whose radius is 4.
        click("Hide Small Structures");
        assertTrue(cfg.autoHideSmallStructuresBySize);
        assertTrue(cfg.autoDisabledStructures.containsKey("minecraft:igloo"), "the filter state is refreshed");
        type("Small Radius (blocks)", "3");
        assertFalse(cfg.autoDisabledStructures.containsKey("minecraft:swamp_hut"), "radius 4 is over 3");

        // Done must return to the parent and save, which the reload confirms.
        click("Done");
        assertSame(parent, mc.f_91080_);
        ModConfig.load();
        assertEquals(30, ModConfig.getInstance().checkInterval);
        assertFalse(ModConfig.getInstance().enabled);
    }

    @Test
    void resetAllAsksOnceThenRestoresTheDefaults() throws Exception {
        open(1000);
        cfg.titleColor = 0x123456;
        show();
        // The first click only arms the button and changes nothing; the second, on the "❓" label,
        // applies the defaults.
        click("Reset All");
        assertTrue(frame().contains("Reset All ❓"));
        assertEquals(0x123456, ModConfig.getInstance().titleColor);
        click("Reset All ❓");
        assertEquals(0xFFFFFF, ModConfig.getInstance().titleColor);
        assertTrue(frame().contains("Reset All"));
    }

    @Test
    void structuresTabListsSearchesSelectsAddsAndDeletes() throws Exception {
        // Height 1400 lets the whole list fit without scrolling.
        open(1400);
        Path mods = Files.createDirectories(mc.f_91069_.toPath().resolve("mods"));
        // A jar in the game's mods folder with a structure file and a lang entry should appear
        // under its namespace, named from the lang file.
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(mods.resolve("jarmod.jar")))) {
            writeEntry(jar, "data/jarmod/worldgen/structure/big_keep.json", "{}");
            writeEntry(jar, "assets/jarmod/lang/en_us.json", "{\"structure.jarmod.big_keep\": \"Big Keep\"}");
        }
        try {
            // Structures also come from the registry and from addedStructures, so minecraft,
            // jarmod, regmod and testmod make the four mods counted.
            new Harness.World().structures.register(new ResourceLocation("regmod:sky_island"), new Structure());
            cfg.addedStructures.add("testmod:added_tower");
            show();
            click("Structures");
            List<String> shown = frame();
            for (String text : List.of("Minecraft", "Plains Village", "Village (13)", "jarmod", "Big Keep", "regmod", "Sky Island", "testmod", "Added Tower")) {
                assertTrue(shown.contains(text), text + " in " + shown);
            }
            assertTrue(shown.contains("Mods: 4"), shown.toString());
            assertTrue(cfg.discoveredStructures.contains("jarmod:big_keep"));

            type("Search", "village");
            shown = frame();
            assertTrue(shown.contains("Desert Village") && !shown.contains("Igloo"), shown.toString());
            // Clicking a set selects all of its members, while None and All clear and fill the
            // visible selection.
            click(structure("Plains Village"));
            assertTrue(frame().contains("Plains Village ✔"));
            click(structure("Village (13)"));
            assertTrue(frame().contains("Desert Village ✔"), "a set selects its members");
            click("None");
            assertFalse(frame().contains("Desert Village ✔"));
            click("All");
            assertTrue(frame().contains("Taiga Village ✔"));

            // Search text that is a full id can be added as a structure, and Delete removes it
            // again.
            type("Search", "testmod:new_thing");
            click("Add");
            assertTrue(cfg.addedStructures.contains("testmod:new_thing"));
            assertTrue(frame().contains("New Thing ✔"));
            click("Delete");
            assertFalse(cfg.addedStructures.contains("testmod:new_thing"));
        } finally {
            // The jar is deleted in finally so a failure still leaves the mods folder clean for
            // other tests.
            Files.delete(mods.resolve("jarmod.jar"));
        }
    }

    private static void writeEntry(ZipOutputStream jar, String name, String text) throws Exception {
        jar.putNextEntry(new ZipEntry(name));
        OutputStream out = jar;
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // Closes only the entry; the caller's try-with-resources closes the jar.
        jar.closeEntry();
    }

    @Test
    void showDisabledAndResetSelectedWorkOnPersonalizedStructures() throws Exception {
        open(1400);
        ModConfig.Personalization off = new ModConfig.Personalization();
        off.showTitle = false;
        off.showSubtitle = false;
        off.sound = "";
        cfg.customStructures.put("minecraft:igloo", off);
        show();
        click("Structures");
        // With title, subtitle and sound all off, the igloo is listed as disabled, and "Show
        // Disabled" narrows the list to such rows.
        assertTrue(frame().contains("✖ Igloo (disabled)"));
        click("Show Disabled");
        List<String> shown = frame();
        assertTrue(shown.contains("✖ Igloo (disabled)") && !shown.contains("Plains Village"), shown.toString());
        click(structure("Igloo"));
        // Reset drops the igloo's personalization, so it no longer shows as disabled.
        click("Reset");
        assertFalse(cfg.customStructures.containsKey("minecraft:igloo"));
        assertFalse(frame().contains("✖ Igloo (disabled)"));
    }

    @Test
    void personalizationAppliesOnlyDifferencesForOneStructureABatchAndASet() throws Exception {
        open(1400);
        show();
        click("Structures");
        click(structure("Igloo"));
        click("Personalize");
        assertEquals("Personalization", tab());
        assertTrue(frame().contains("Igloo"));
        // Editing one selected structure stores only the fields that differ from the base style,
        // and the selection survives Apply.
        type(widgets(t -> t.equals("Color (hex)")).get(0), "FF0000");
        click("Apply");
        assertEquals("Structures", tab());
        ModConfig.Personalization igloo = cfg.customStructures.get("minecraft:igloo");
        assertEquals(0xFF0000, igloo.titleColor);
        assertNull(igloo.titleScale, "only what differs from the base is stored");
        assertTrue(frame().contains("Igloo (modified) ✔"), "the selection stays");

        click(structure("Swamp Hut"));
        click("Personalize");
        type(widgets(t -> t.equals("Opacity (%)")).get(0), "40");
        click("Apply");
        // With the igloo and the swamp hut selected together, only the changed opacity is written
        // to each, so the igloo keeps its red color.
        assertEquals(0xFF0000, cfg.customStructures.get("minecraft:igloo").titleColor, "a batch writes only the changed fields");
        assertEquals(40, cfg.customStructures.get("minecraft:igloo").titleOpacity);
        assertEquals(40, cfg.customStructures.get("minecraft:swamp_hut").titleOpacity);
        assertNull(cfg.customStructures.get("minecraft:swamp_hut").titleColor);

        click("None");
        click(structure("Village (13)"));
        click("Personalize");
        type(widgets(t -> t.equals("Scale (%)")).get(0), "150");
        click("Apply");
        // Selecting a whole set stores the change under the set's parent id, not under each
        // member.
        assertEquals(150, cfg.customStructures.get("minecraft:village").titleScale, "a whole set is stored under its parent");
        assertFalse(cfg.customStructures.containsKey("minecraft:village_plains"));

        click("None");
        click(structure("Buried Treasure"));
        click("Personalize");
        click("Show Title");
        click("Apply");
        // Buried treasure is hidden by its lang entry, so turning its title on must be stored as
        // an explicit TRUE.
        assertEquals(Boolean.TRUE, cfg.customStructures.get("minecraft:buried_treasure").showTitle,
                "turning on a structure that the lang file hides is kept");

        cfg.addedStructures.add("testmod:dungeons/small");
        show();
        click("Structures");
        click(structure("Dungeons/small"));
        click("Personalize");
        click("Show Title");
        click("Apply");
        // The nested path "dungeons/small" is looked up under a lang key with dots, and its toggle
        // is still stored.
        assertEquals(Boolean.TRUE, cfg.customStructures.get("testmod:dungeons/small").showTitle, "a nested path's lang key has dots");
    }

    @Test
    void personalizationEditsTheGlobalStyleResetsAndRestoresWhenLeftWithoutApply() throws Exception {
        open(1400);
        show();
        click("Personalization");
        // Personalize with nothing selected edits every structure, and Apply returns to the
        // Structures tab.
        assertTrue(frame().contains("Global Style"));
        type(widgets(t -> t.equals("Scale (%)")).get(0), "150");
        click("Apply");
        assertEquals(150, cfg.titleScale);
        assertEquals("Structures", tab(), "Apply returns to the Structures tab");
        click("Personalize");
        assertTrue(frame().contains("All Structures"), "nothing selected edits every structure");
        // The config is compared as Gson JSON, so any field left changed after leaving without
        // Apply fails the check.
        String before = new Gson().toJson(ModConfig.getInstance());
        // Index 1 is the second "Color (hex)" field on this page.
        type(widgets(t -> t.equals("Color (hex)")).get(1), "00FF00");
        click("Global");
        assertEquals(before, new Gson().toJson(ModConfig.getInstance()), "leaving without Apply restores the config");

        ModConfig.getInstance().customStructures.put("minecraft:igloo", new ModConfig.Personalization());
        ModConfig.getInstance().customStructures.get("minecraft:igloo").titleColor = 0xFF0000;
        click("Structures");
        click(structure("Igloo"));
        click("Personalize");
        // Reset on the Personalization tab removes the selected structure's stored override.
        click("Reset");
        assertFalse(ModConfig.getInstance().customStructures.containsKey("minecraft:igloo"));
    }

    @Test
    void structureListScrollsWithTheWheelAndTheScrollbar() throws Exception {
        open(240);
        show();
        click("Structures");
        Predicate<String> taiga = t -> t.contains("Taiga Village");
        assertTrue(widgets(taiga).isEmpty(), "below the visible list");
        // At height 240 the Taiga Village row starts out of view, and a wheel amount of -40 brings
        // it into view while +100 sends it back.
        mc.f_91080_.m_6050_(200, 150, -40);
        frame();
        assertFalse(widgets(taiga).isEmpty(), "scrolled into view by the wheel");

        mc.f_91080_.m_6050_(200, 150, 100);
        frame();
        assertTrue(widgets(taiga).isEmpty());
        Screen screen = mc.f_91080_;
        // The column is measured from the right edge of the GUI, and pressing at y 73 then
        // dragging to 240 must reach the end, where Plains Village is out of view.
        int x = mc.guiWidth() - 12 - 8 + 2;
        screen.m_6375_(x, 73, 0);
        screen.m_7979_(x, 240, 0, 0, 200);
        screen.m_6348_(x, 240, 0);
        frame();
        assertTrue(widgets(t -> t.contains("Plains Village")).isEmpty(), "dragged to the end");
    }

    @Test
    void structuresTabWarmsObservedSizesAroundThePlayerInSingleplayer() throws Exception {
        open(1000);
        cfg.autoHideSmallStructuresBySize = true;
        Harness.World world = new Harness.World();
        world.ground(-10, -10, 10, 10);
        world.structure("testmod:marker_spot", new net.minecraft.world.level.levelgen.structure.BoundingBox(-2, 64, -2, 2, 66, 2));
        // Joining a player near a box from -2 to 2 lets the Structures tab record its radius, 2,
        // in singleplayer.
        world.join(0.5, 64, 0.5);
        show();
        click("Structures");
        assertEquals(2, ModConfig.getInstance().observedStructureHorizontalRadii.get("testmod:marker_spot"));
    }
}
