/*
 * Checks ModConfig persistence against firststeps.json in a fresh temporary config directory:
 * saving and reloading, reset with listener notification and defaults written back, and falling
 * back to defaults for unreadable or outdated files.
 */
package com.example.firststeps.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraftforge.fml.loading.FMLPaths;

class ModConfigTest {
    Path file;

    @BeforeEach
    void setUp() throws Exception {
        // A new temporary directory per test keeps one test's file out of the next, and the load
        // that follows writes the default file there.
        FMLPaths.loadAbsolutePaths(Files.createTempDirectory("firststeps-config"));
        file = FMLPaths.CONFIGDIR.get().resolve("firststeps.json");
        ModConfig.load();
    }

    @Test
    void savedChangesAreReadBackAndResetRestoresDefaultsAndNotifies() throws Exception {
        assertTrue(Files.exists(file), "a missing file is written with the defaults");
        ModConfig cfg = ModConfig.getInstance();
        cfg.titleColor = 0x112233;
        cfg.addedStructures.add("testmod:tower");
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.titleScale = 150;
        cfg.customStructures.put("minecraft:igloo", p);
        ModConfig.save();

        ModConfig.load();
        ModConfig loaded = ModConfig.getInstance();
        assertEquals(0x112233, loaded.titleColor);
        assertEquals(150, loaded.customStructures.get("minecraft:igloo").titleScale);
        // A personalization field left unset comes back null after reloading, so only the values
        // set are stored as overrides.
        assertEquals(null, loaded.customStructures.get("minecraft:igloo").titleColor);
        assertTrue(loaded.addedStructures.contains("testmod:tower"));

        AtomicInteger notified = new AtomicInteger();
        // The listener must fire exactly once for a reset, and the reload afterwards finds no
        // custom structures, so reset also wrote the defaults to disk.
        ModConfig.addOnConfigChangedListener(notified::incrementAndGet);
        ModConfig.reset();
        assertEquals(1, notified.get());
        assertEquals(0xFFFFFF, ModConfig.getInstance().titleColor);
        ModConfig.load();
        assertTrue(ModConfig.getInstance().customStructures.isEmpty());
    }

    @Test
    void brokenOrOldFilesFallBackToDefaults() throws Exception {
        // Unreadable JSON leaves the defaults in memory (checkInterval 20) and keeps the file
        // unchanged on disk.
        Files.writeString(file, "{ this is not json");
        ModConfig.load();
        assertEquals(20, ModConfig.getInstance().checkInterval);
        assertEquals("{ this is not json", Files.readString(file), "a file that can't be read is not overwritten");

        // An out-of-range interval of 5000 comes back as an effective interval of 600, null
        // collections load as empty ones, and fields absent from the file keep their defaults.
        Files.writeString(file, "{\"checkInterval\": 5000, \"addedStructures\": null, \"customStructures\": null}");
        ModConfig.load();
        ModConfig cfg = ModConfig.getInstance();
        assertEquals(600, cfg.getEffectiveCheckInterval());
        assertFalse(cfg.addedStructures.contains("x"));
        assertTrue(cfg.customStructures.isEmpty());
        assertTrue(cfg.enabled, "fields missing from an old file keep their defaults");
    }
}
