/*
 * Holds the mod's settings in one static ModConfig that Gson reads from and writes to
 * firststeps.json in the config directory. getInstance loads on first use. load falls back to
 * defaults when the file is missing or unreadable, and writes a new file only when none exists.
 * save writes the file and then runs every registered listener. Personalization is an override
 * with nullable fields that the client layers over the global values.
 */
package com.example.firststeps.config;

import com.example.firststeps.FirstStepLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The mod's settings, stored as config/firststeps.json.
 */
public class ModConfig {
    /**
     * Pretty printing keeps the file readable; copy uses the same instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * save iterates a snapshot, so a listener added while listeners run does not disturb the loop.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Null until load runs; load sets it on every path.
     */
    private static ModConfig instance;

    public boolean enabled = true;
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    public boolean showPrefix = false;
    /** 0 off, 1 once per session, 2 once per world. */
    public int firstTimeMode = 0;
    /**
     * Read through getEffectiveCheckInterval, which clamps it.
     */
    public int checkInterval = 20;
    public boolean fastDetection = true;
    public String enterSound = "entity.experience_orb.pickup";
    /**
     * A percentage: 10 plays at 0.10, and 0 plays nothing.
     */
    public int soundVolume = 10;

    /**
     * Colours are 0xRRGGBB; the opacity percentage supplies the alpha at draw time, and scale 100
     * means 1.0.
     */
    public int titleColor = 0xFFFFFF;
    public int titleOpacity = 100;
    public int titlePosX = 0;
    public int titlePosY = 0;
    public int titleScale = 100;
    /**
     * Ticks the title stays on screen.
     */
    public int titleStay = 60;
    public boolean titleShadow = true;

    public int subtitleColor = 0xFFFFFF;
    public int subtitleOpacity = 100;
    public int subtitlePosX = 0;
    public int subtitlePosY = 0;
    public int subtitleScale = 100;
    public int subtitleStay = 60;
    public boolean subtitleShadow = true;

    public int prefixColor = 0xFFAA00;

    public int detectionRangeAboveGround = 85;
    public int detectionRangeUnderground = 75;
    public int detectionRangeOtherDimension = 75;
    public int undergroundDepthThreshold = 64;

    public boolean autoHideSmallStructuresBySize = false;
    public int smallStructureMaxHorizontalRadius = 8;

    /**
     * Keyed by full "namespace:path" IDs; a set parent's ID is a valid key too.
     */
    public Map<String, Personalization> customStructures = new HashMap<>();
    /**
     * Used in place of customStructures for IDs counted as auto-disabled.
     */
    public Map<String, Personalization> autoDisabledStructures = new HashMap<>();
    public List<String> addedStructures = new ArrayList<>();
    public List<String> discoveredStructures = new ArrayList<>();
    public Map<String, Integer> observedStructureHorizontalRadii = new HashMap<>();
    /** First-time mode 2: the structures already shown, per world (level name or server address). */
    public Map<String, List<String>> seenStructuresByWorld = new HashMap<>();

    /** Per-structure overrides; null means "not overridden". */
    public static class Personalization {
        public Boolean showTitle;
        public Integer titleColor;
        public Integer titleOpacity;
        public Integer titlePosX;
        public Integer titlePosY;
        public Integer titleScale;
        public Integer titleStay;
        public Boolean titleShadow;
        public Boolean showSubtitle;
        public Integer subtitleColor;
        public Integer subtitleOpacity;
        public Integer subtitlePosX;
        public Integer subtitlePosY;
        public Integer subtitleScale;
        public Integer subtitleStay;
        public Boolean subtitleShadow;
        public Boolean showPrefix;
        public Integer prefixColor;
        /**
         * An empty string is not null, so in an override it replaces the inherited sound and
         * silences it.
         */
        public String sound;
        public Integer volume;

        /**
         * The JSON round trip gives a copy that shares no objects with this one.
         */
        public Personalization copy() {
            return GSON.fromJson(GSON.toJson(this), Personalization.class);
        }
    }

    /**
     * After this call instance is never null, since load sets it on each path.
     */
    public static ModConfig getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    private static Path getConfigFile() {
        return FMLPaths.CONFIGDIR.get().resolve("firststeps.json");
    }

    /**
     * An unreadable file falls back to defaults but is not overwritten, since defaults are written
     * only when no file exists; write reads instance through getInstance, which is set before
     * write is called.
     */
    public static void load() {
        Path file = getConfigFile();
        ModConfig loaded = null;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(reader, ModConfig.class);
            } catch (Exception e) {
                FirstStepLog.error("config " + file + " is unreadable, using defaults", e);
            }
        }
        if (loaded == null) {
            instance = new ModConfig();
            if (!Files.exists(file)) {
                write();
            }
            return;
        }
        // A collection written as null in the file would load as null; each is replaced with an
        // empty one so callers need no null checks.
        if (loaded.customStructures == null) loaded.customStructures = new HashMap<>();
        if (loaded.autoDisabledStructures == null) loaded.autoDisabledStructures = new HashMap<>();
        if (loaded.addedStructures == null) loaded.addedStructures = new ArrayList<>();
        if (loaded.discoveredStructures == null) loaded.discoveredStructures = new ArrayList<>();
        if (loaded.observedStructureHorizontalRadii == null) loaded.observedStructureHorizontalRadii = new HashMap<>();
        if (loaded.seenStructuresByWorld == null) loaded.seenStructuresByWorld = new HashMap<>();
        instance = loaded;
    }

    /**
     * Listeners run after the write; a failed write is only logged, and they run anyway.
     */
    public static void save() {
        write();
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    private static void write() {
        Path file = getConfigFile();
        try {
            // Creates the config directory if it is missing.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(getInstance(), writer);
            }
        } catch (Exception e) {
            FirstStepLog.error("config " + file + " could not be written", e);
        }
    }

    /**
     * Overwrites the file with defaults and notifies the listeners.
     */
    public static void reset() {
        instance = new ModConfig();
        save();
    }

    public static void addOnConfigChangedListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /**
     * Clamped to 1..600: 0 becomes 1 and 1000 becomes 600.
     */
    public int getEffectiveCheckInterval() {
        return Math.max(1, Math.min(600, checkInterval));
    }
}
