/*
 * Builds the in-game configuration screen for structure entry titles. It collects known structure
 * ids from the bundled language file, config-added ids, installed mod jars, loaded resources and
 * the structure registry, then shows them in three tabs: global settings, a per-structure
 * personalization editor, and a searchable structure list. Per-structure settings are stored as
 * sparse override objects in the shared ModConfig singleton; each is merged over a base (global
 * values, a disabled default, or a structure-set parent's override) to get its effective look, and
 * is compacted back against that base when saved. Button callbacks only change state and set
 * pendingInit, and the next call of the draw override rebuilds every widget through the m_7856_
 * override. Switching tabs saves the config and opens a fresh screen copy that carries search,
 * selection and the personalization snapshot across.
 */
package com.example.firststeps.modmenu;

import com.example.firststeps.FirstStepLog;
import com.example.firststeps.FirstStepsClientMod;
import com.example.firststeps.StructureFilterRules;
import com.example.firststeps.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Outer holder whose only member is the nested ConfigScreen.
 */
public class ModMenuIntegration {

    /**
     * Screen with three tab builders, chosen by currentTab. Widgets are registered through
     * addScrollableWidget or addFixedWidget: the first kind shift with scrollOffset and are hidden
     * outside the band between getScrollAreaTop and getScrollAreaBottom, while the second kind
     * stay put. The m_6702_ override returns activeChildren instead of the superclass child list,
     * so only fixed widgets and currently visible scrollable ones receive events. A new instance
     * is created for every tab switch through copyForTab.
     */
    public static class ConfigScreen extends Screen {
        private final Screen parent;
        /**
         * Holds TAB_GLOBAL, TAB_PERSONALIZATION or TAB_STRUCTURE_LIST. The m_7856_ override picks
         * its builder from this value, and getScrollAreaTop moves the scroll band down to 72 for
         * the structure list.
         */
        private int currentTab = 0;
        /**
         * Number of pixels the scrollable content is pushed up. Builders start at TOP_MARGIN minus
         * this value (or the list start minus it), so a rebuild keeps the view where it was.
         * setScrollOffsetClamped moves the widgets that already exist without rebuilding them.
         */
        private int scrollOffset = 0;
        /**
         * Set at the end of each tab builder from where its content ended. Zero hides the
         * scrollbar, disables its hitbox and makes the wheel handler return false.
         */
        private int maxScrollOffset = 0;

        private boolean isDraggingScrollbar = false;
        /**
         * Distance from the thumb's top to the point where the drag began. updateScrollbarDrag
         * subtracts it so the thumb does not jump under the cursor when grabbed.
         */
        private double scrollbarDragOffsetY = 0;

        private static final int TAB_GLOBAL = 0;
        private static final int TAB_PERSONALIZATION = 1;
        private static final int TAB_STRUCTURE_LIST = 2;

        private static final int BUTTON_WIDTH = 200;
        private static final int BUTTON_HEIGHT = 20;
        private static final int COMPACT_INPUT_WIDTH = 90;
        private static final int COMPACT_INPUT_GAP = 12;
        /**
         * Vertical step after each full-width button row. Text inputs step by 20 instead, through
         * addPersInput and addCompactGlobalInput.
         */
        private static final int SPACING = 28;
        private static final int TOP_MARGIN = 50;
        /**
         * Space kept free at the bottom for the Done button, which sits 27 px above the screen's
         * bottom edge.
         */
        private static final int BOTTOM_MARGIN = 35;

        private static final int SCROLLBAR_VISUAL_WIDTH = 8;
        /**
         * The hitbox is three times the drawn width: its left edge is the bar's left minus 8, and
         * it spans 24 px. On a 400-px-wide screen the bar is drawn at 380..388, and clicks from
         * 372 to 396 grab it.
         */
        private static final int SCROLLBAR_HITBOX_WIDTH = 24;
        private static final int SCROLLBAR_RIGHT_MARGIN = 12;
        private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 20;

        /**
         * Maps each structure id to a fallback display name, in insertion order. Entries are only
         * added with putIfAbsent, so that order decides which source's name wins.
         * loadStructuresFromJson rebuilds it from scratch on every init.
         */
        private final Map<String, String> allStructures = new LinkedHashMap<>();
        /**
         * Per-instance caches, cleared on each init and by refreshStructureFilterState, because
         * language or config changes can change their results.
         */
        private final Map<String, String> displayNameCache = new HashMap<>();
        private final Map<String, String> buttonTextCache = new HashMap<>();
        /**
         * Keyed by id plus the current radius and flag, e.g. "minecraft:igloo|16|true". Changing
         * either setting then misses the old entries instead of returning a stale answer.
         */
        private final Map<String, Boolean> autoDisabledCache = new HashMap<>();
        /**
         * Selected structure ids. Selecting a structure-set row adds all of its members rather
         * than the set id itself.
         */
        private final Set<String> selectedStructures = new HashSet<>();
        /**
         * With this false and no targets, the personalization tab edits the global settings. With
         * it true, the tab edits every structure that is not auto-disabled.
         */
        private boolean editingAllStructures = false;
        private List<String> targetStructuresForPersonalization = new ArrayList<>();
        /**
         * Draft being edited on the personalization tab. Widgets write into it, and nothing
         * reaches the config until savePers runs. It is tied to editorContextKey and is recreated
         * when the target set changes.
         */
        private ModConfig.Personalization editorPersonalization;
        private String editorContextKey = "";
        /**
         * Names of the draft fields the user touched. Batch saves copy only these and leave each
         * target's other values alone.
         */
        private final Set<String> dirtyPersonalizationFields = new HashSet<>();
        /**
         * Deep copy of the config, made by a Gson round trip whenever the personalization tab
         * builds. The draft's starting values are read from this copy rather than from the live
         * config.
         */
        private ModConfig editorCfg;
        /**
         * Time of the last radius warm-up request. maybeWarmObservedStructureRadii uses it to skip
         * requests made within 1500 ms; zero lets the next request through.
         */
        private long lastStructureListWarmAtMs = 0L;
        /**
         * Structures parsed from the bundled language file. Every screen instance shares this map,
         * and it is read at most once while it stays non-null.
         */
        private static Map<String, String> cachedBaseStructures;
        /**
         * Short text of the exception that stopped the last build, shown by buildErrorFallback. It
         * is reset to null at the start of each init.
         */
        private String screenBuildError = null;

        private EditBox searchBox;
        private String searchQuery = "";
        /**
         * When true, the list shows only structures that isListedDisabledStructure counts as
         * disabled, including auto-disabled ones.
         */
        private boolean showingDisabledStructures = false;
        /**
         * Counts filled by buildStructureButtons and shown by updateCountInfo. copyForTab carries
         * them over, so a new screen starts with the last values.
         */
        private int filteredStructureCount = 0;
        private int filteredModCount = 0;
        private String personalizationSnapshot = null; // Stores config state before personalization tab entry for cancellation support
        /**
         * Set by the search box responder so that the rebuilt screen puts focus back on the new
         * search box. It is cleared at the end of every init.
         */
        private boolean refocusSearchBoxAfterInit = false;

        /**
         * Widgets that move with scrolling and are drawn only while they overlap the scroll band.
         */
        private final List<AbstractWidget> scrollableWidgets = new ArrayList<>();
        /**
         * Widgets drawn at fixed positions that ignore scrolling, such as the tabs, the search row
         * and the Done button.
         */
        private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
        /**
         * The child list handed to the superclass: fixed widgets first, then scrollable widgets
         * that overlap the scroll band. The click handler temporarily removes the scrollable
         * entries.
         */
        private final List<GuiEventListener> activeChildren = new ArrayList<>();
        /**
         * The two count labels on the structure list tab. They are tracked separately so
         * updateCountInfo can replace them without a full rebuild.
         */
        private final List<AbstractWidget> countInfoWidgets = new ArrayList<>();
        /**
         * Callbacks set this instead of rebuilding at once. The draw override sees it at the start
         * of the next frame and runs the m_7856_ override, so callbacks that set it do not replace
         * widgets while they are still running.
         */
        private boolean pendingInit = false;
        private static final List<String> STRUCTURE_CATEGORY_ORDER = List.of("settlements", "temples", "towers",
                "dungeons", "ruins", "nature", "other");

        /**
         * Prefers the language file obtained through the client's m_91098_() lookup, and falls
         * back to the copy on the class path if that lookup yields nothing or throws. The returned
         * stream may be null, and the caller must close it.
         */
        private static InputStream openBaseLanguageStream() {
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.m_91098_() != null) {
                    Optional<Resource> resource =
                            mc.m_91098_().m_213713_(new ResourceLocation("firststeps:lang/en_us.json"));
                    if (resource.isPresent()) {
                        return resource.get().m_215507_();
                    }
                }
            } catch (Exception ignored) {
            }
            return ConfigScreen.class.getResourceAsStream("/assets/firststeps/lang/en_us.json");
        }

        /**
         * Reads the bundled English language file and keeps only the keys that name structures,
         * mapping each derived id to its text. A missing file or a null parse result gives an
         * empty map. The catch sits outside the loop, so an exception partway through (for example
         * a non-string value) keeps the entries read before it.
         */
        private static Map<String, String> loadBaseStructuresFromJson() {
            Map<String, String> loadedStructures = new LinkedHashMap<>();
            try {
                try (InputStream is = openBaseLanguageStream()) {
                    if (is == null) {
                        return Collections.emptyMap();
                    }
                    try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                        if (json == null) {
                            return Collections.emptyMap();
                        }
                        for (String key : json.keySet()) {
                            if (!key.startsWith("structure.")) {
                                continue;
                            }
                            // Keys with these suffixes hold per-structure settings such as
                            // visibility, color or sound rather than a name, so they must not
                            // become list entries.
                            if (key.endsWith(".show")
                                    || key.endsWith(".showtitle")
                                    || key.endsWith(".showsubtitle")
                                    || key.endsWith(".color")
                                    || key.endsWith(".opacity")
                                    || key.endsWith(".scale")
                                    || key.endsWith(".posx")
                                    || key.endsWith(".posy")
                                    || key.endsWith(".shadow")
                                    || key.endsWith(".stay")
                                    || key.endsWith(".fadein")
                                    || key.endsWith(".fadeout")
                                    || key.endsWith(".bold")
                                    || key.endsWith(".italic")
                                    || key.endsWith(".underline")
                                    || key.endsWith(".strikethrough")
                                    || key.endsWith(".volume")
                                    || key.endsWith(".sound")) {
                                continue;
                            }
                            // Cannot return null here, because the prefix was already checked
                            // above.
                            String id = structureTranslationKeyToId(key);
                            if (id != null) {
                                loadedStructures.put(id, json.get(key).getAsString());
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return Collections.unmodifiableMap(loadedStructures);
        }

        /**
         * Turns a name key back into an id. The first segment after the prefix is the namespace,
         * and the remaining dots become slashes: "structure.minecraft.village.plains" becomes
         * "minecraft:village/plains". A key with a single segment, such as "structure.igloo",
         * becomes "minecraft:igloo". Namespaces that contain dots cannot be represented. Returns
         * null for null keys and keys without the prefix.
         */
        private static String structureTranslationKeyToId(String key) {
            if (key == null || !key.startsWith("structure.")) {
                return null;
            }
            String id = key.substring("structure.".length());
            int firstDot = id.indexOf('.');
            if (firstDot != -1) {
                String ns = id.substring(0, firstDot);
                String path = id.substring(firstDot + 1).replace('.', '/');
                return ns + ":" + path;
            }
            return "minecraft:" + id.replace('.', '/');
        }

        /**
         * Builds a readable fallback from the path part: it splits on underscores, capitalizes
         * each piece and lowercases the rest, so "minecraft:ancient_city" gives "Ancient City".
         * Slashes are not split, so "village/plains" gives "Village/plains". Empty pieces from
         * doubled underscores are skipped, and when nothing remains the id text itself is
         * returned.
         */
        private static String formatStructureNameForList(String id) {
            String path = id != null && id.contains(":") ? id.substring(id.indexOf(':') + 1) : String.valueOf(id);
            String[] parts = path.split("_");
            StringBuilder result = new StringBuilder();
            for (String part : parts) {
                if (part.isEmpty()) {
                    continue;
                }
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) {
                    result.append(part.substring(1).toLowerCase(Locale.ROOT));
                }
            }
            return result.length() > 0 ? result.toString() : String.valueOf(id);
        }

        /**
         * EditBox values must not be null, so null config fields are shown as empty text.
         */
        private static String safeInputValue(String value) {
            return value == null ? "" : value;
        }

        /**
         * Resolves a list name by trying up to four translation keys, falling back to
         * formatStructureNameForList, and caches the result per id. The code counts a lookup as a
         * hit only when the text is non-empty and differs from the key it asked for; a result
         * equal to the key is treated as unresolved.
         */
        private String getStructureListDisplayName(String id) {
            // Null or blank ids are returned as text and are not cached.
            if (id == null || id.isBlank()) {
                return String.valueOf(id);
            }

            String cached = displayNameCache.get(id);
            if (cached != null) {
                return cached;
            }

            int separator = id.indexOf(':');
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = separator >= 0 ? id.substring(separator + 1) : id;
            String translationPath = StructureFilterRules.pathToTranslationSegments(path);
            // For "ns:path", the first key is "structure.ns.<segments>", with the segments taken
            // from StructureFilterRules.pathToTranslationSegments.
            String key = "structure." + ns + "." + translationPath;
            String result = formatStructureNameForList(id);
            try {
                String translated = I18n.m_118938_(key);
                if (translated != null && !translated.isEmpty() && !translated.equals(key)) {
                    result = translated;
                } else {
                    // Retried in lowercase only when that actually changes the key, e.g. for an id
                    // typed with capitals.
                    String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "." + translationPath.toLowerCase(Locale.ROOT);
                    if (!lowerKey.equals(key)) {
                        translated = I18n.m_118938_(lowerKey);
                        if (translated != null && !translated.isEmpty() && !translated.equals(lowerKey)) {
                            result = translated;
                        }
                    }
                }

                // The bare "ns.<segments>" keys are consulted only when the result still equals
                // the key or the raw id. Because the result starts as the formatted name, this
                // stage runs only when formatting left the id unchanged or a lookup returned it.
                if (result == null || result.equals(key) || result.equals(id)) {
                    String altKey1 = ns + "." + translationPath;
                    translated = I18n.m_118938_(altKey1);
                    if (translated != null && !translated.isEmpty() && !translated.equals(altKey1)) {
                        result = translated;
                    } else {
                        String altKey2 = ns.toLowerCase(Locale.ROOT) + "." + translationPath.toLowerCase(Locale.ROOT);
                        if (!altKey2.equals(altKey1)) {
                            translated = I18n.m_118938_(altKey2);
                            if (translated != null && !translated.isEmpty() && !translated.equals(altKey2)) {
                                result = translated;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // Both hits and the formatted fallback are cached. The cache is cleared on init, so a
            // language change shows after the next rebuild.
            displayNameCache.put(id, result);
            return result;
        }

        /**
         * Trims, lowercases and adds the "minecraft" namespace when none is given, so " Igloo "
         * becomes "minecraft:igloo". Null or blank input gives an empty string, which callers
         * treat as a signal to skip.
         */
        private static String normalizeKnownStructureId(String rawId) {
            if (rawId == null) {
                return "";
            }
            String normalized = rawId.trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                return "";
            }
            if (!normalized.contains(":")) {
                normalized = "minecraft:" + normalized;
            }
            return normalized;
        }

        private void appendKnownStructureId(String rawId) {
            appendKnownStructureId(rawId, null);
        }

        /**
         * Adds an id unless an entry already exists, so the first source to list an id keeps its
         * name. A null or blank fallback name is replaced by the formatted id.
         */
        private void appendKnownStructureId(String rawId, String fallbackName) {
            String normalized = normalizeKnownStructureId(rawId);
            if (normalized.isEmpty()) {
                return;
            }
            String fallback = fallbackName != null && !fallbackName.isBlank()
                    ? fallbackName
                    : formatStructureNameForList(normalized);
            allStructures.putIfAbsent(normalized, fallback);
        }

        /**
         * Null entries are dropped and duplicates collapsed before appending. Different spellings
         * of one id still collapse later, because appendKnownStructureId normalizes the id and
         * uses putIfAbsent.
         */
        private void appendKnownStructureIds(Collection<String> ids) {
            if (ids == null) {
                return;
            }
            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            for (String id : ids) {
                if (id != null) {
                    uniqueIds.add(id);
                }
            }
            for (String id : uniqueIds) {
                appendKnownStructureId(id);
            }
        }

        /**
         * Adds every key of the Structure registry lookup reached through the client's f_91073_
         * field; nothing is added while that field is null. Any exception is swallowed so the
         * screen can still build from the other sources.
         */
        private void appendRuntimeStructuresFromRegistry() {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.f_91073_ == null) {
                return;
            }
            try {
                HolderLookup.RegistryLookup<Structure> registry =
                        minecraft.f_91073_.m_9598_().m_255025_(Registries.f_256944_);
                LinkedHashSet<String> runtimeIds = new LinkedHashSet<>();
                registry.m_214062_().forEach(reference -> {
                    ResourceLocation key = reference.m_205785_().m_135782_();
                    if (key == null) {
                        return;
                    }
                    // The LinkedHashSet keeps registry order while dropping repeats before the ids
                    // are appended.
                    runtimeIds.add(key.toString());
                });
                for (String id : runtimeIds) {
                    appendKnownStructureId(id);
                }
                // Collapses ids that StructureFilterRules treats as equivalent, right after the
                // new ids arrive.
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Lists resources under "worldgen/structure" whose names end in ".json" and turns each
         * into an id: "worldgen/structure/village/plains.json" in namespace "minecraft" gives
         * "minecraft:village/plains". Failures are swallowed.
         */
        private void appendRuntimeStructuresFromResources() {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.m_91098_() == null) {
                return;
            }
            try {
                LinkedHashSet<String> resourceIds = new LinkedHashSet<>();
                minecraft.m_91098_().m_214159_("worldgen/structure", id -> id.m_135815_().endsWith(".json"))
                        .keySet()
                        .forEach(id -> {
                            String path = id.m_135815_();
                            // Guards the substring below: the path must have the folder prefix,
                            // something after it, and the extension.
                            if (!path.startsWith("worldgen/structure/") || path.length() <= "worldgen/structure/".length() || !path.endsWith(".json")) {
                                return;
                            }
                            // The 5 characters removed from the end are ".json".
                            String structurePath = path.substring("worldgen/structure/".length(), path.length() - 5);
                            if (!structurePath.isBlank()) {
                                resourceIds.add(id.m_135827_() + ":" + structurePath);
                            }
                        });
                for (String id : resourceIds) {
                    appendKnownStructureId(id);
                }
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Scans every regular ".jar" file in the mods folder for structure data and bundled names,
         * appends them, and records the discovered ids in the config. When no mods folder is found
         * it returns without touching the config, and an exception anywhere stops the scan
         * silently.
         */
        private void appendInstalledModStructures() {
            try {
                LinkedHashMap<String, String> modStructures = new LinkedHashMap<>();
                Path modsDir = resolveInstalledModsDir();
                if (modsDir == null || !Files.isDirectory(modsDir)) {
                    return;
                }

                // try-with-resources closes the directory stream. Each jar is opened and closed
                // inside collectInstalledModJarStructures.
                try (Stream<Path> files = Files.list(modsDir)) {
                    files.filter(path -> Files.isRegularFile(path)
                                    && path.getFileName() != null
                                    && path.getFileName().toString().endsWith(".jar"))
                            .forEach(path -> collectInstalledModJarStructures(modStructures, path));
                }

                for (Map.Entry<String, String> entry : modStructures.entrySet()) {
                    appendKnownStructureId(entry.getKey(), entry.getValue());
                }
                // Called only with the ids from this scan, so the stored list mirrors the jars
                // that are present now.
                persistDiscoveredStructureIds(modStructures.keySet());
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * 统一解析实际运行目录下的 mods 文件夹，确保自启动器/自定义游戏目录也能发现模组结构。
         */
        private Path resolveInstalledModsDir() {
            try {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft != null && minecraft.f_91069_ != null) {
                    // Resolves "mods" under the directory held in the client's f_91069_ field, and
                    // uses it when it is a folder.
                    Path gameMods = minecraft.f_91069_.toPath().resolve("mods");
                    if (Files.isDirectory(gameMods)) {
                        return gameMods;
                    }
                }
            } catch (Exception ignored) {
            }

            // Otherwise falls back to "mods" relative to the working directory. Null tells the
            // caller to skip the scan.
            Path localMods = Path.of("mods");
            return Files.isDirectory(localMods) ? localMods : null;
        }

        /**
         * Reads one jar: first its structure names from language files, then every
         * "data/<ns>/worldgen/structure/<path>.json" entry as the id "<ns>:<path>". For example,
         * "data/foo/worldgen/structure/camp/big.json" gives "foo:camp/big". A jar that cannot be
         * opened or read is skipped without affecting the others.
         */
        private void collectInstalledModJarStructures(Map<String, String> out, Path jarPath) {
            try (ZipFile zip = new ZipFile(jarPath.toFile())) {
                Map<String, String> translations = loadInstalledStructureTranslations(zip);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String fullName = entry.getName();
                    // A cheap prefilter. The exact folder position is checked below, once the
                    // namespace is split off.
                    if (entry.isDirectory() || !fullName.startsWith("data/") || !fullName.contains("/worldgen/structure/") || !fullName.endsWith(".json")) {
                        continue;
                    }

                    String remainder = fullName.substring("data/".length());
                    int slash = remainder.indexOf('/');
                    // Rejects entries directly under "data/" and entries with an empty namespace.
                    if (slash <= 0) {
                        continue;
                    }

                    String namespace = remainder.substring(0, slash);
                    String path = remainder.substring(slash + 1);
                    // Rejects files where "worldgen/structure/" appears deeper than directly under
                    // the namespace.
                    if (!path.startsWith("worldgen/structure/")) {
                        continue;
                    }
                    String structurePath = path.substring("worldgen/structure/".length(), path.length() - 5);
                    if (structurePath.isBlank()) {
                        continue;
                    }

                    String id = namespace + ":" + structurePath;
                    String translationKey = "structure." + namespace + "." + StructureFilterRules.pathToTranslationSegments(structurePath);
                    // The name may be null when no language file in the jar has the key;
                    // appendKnownStructureId then falls back to the formatted id. The first jar to
                    // list an id keeps its name.
                    out.putIfAbsent(id, translations.get(translationKey));
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * 离线预读模组 lang，拿到整合包内最贴近真实 mod 原名的结构名用于展示。
         */
        private Map<String, String> loadInstalledStructureTranslations(ZipFile zip) {
            // The zh_cn file is read first and entries are added with putIfAbsent, so its names
            // win over en_us for the same key.
            LinkedHashMap<String, String> translations = new LinkedHashMap<>();
            loadInstalledStructureTranslationsFile(translations, zip, "zh_cn.json");
            loadInstalledStructureTranslationsFile(translations, zip, "en_us.json");
            return translations;
        }

        /**
         * Collects the string values of "structure." keys from every "assets/<ns>/lang/<langName>"
         * entry in the jar. Non-string values are skipped. The catch surrounds the whole loop, so
         * one unreadable or malformed file ends the scan for the rest of that language in that
         * jar.
         */
        private void loadInstalledStructureTranslationsFile(Map<String, String> out, ZipFile zip, String langName) {
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String fullName = entry.getName();
                    if (entry.isDirectory() || !fullName.startsWith("assets/") || !fullName.endsWith("/lang/" + langName)) {
                        continue;
                    }
                    try (InputStream is = zip.getInputStream(entry); InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                        // Gson returns null for an empty file.
                        if (json == null) {
                            continue;
                        }
                        for (Map.Entry<String, JsonElement> jsonEntry : json.entrySet()) {
                            if (!(jsonEntry.getValue() instanceof JsonPrimitive primitive) || !primitive.isString()) {
                                continue;
                            }
                            String key = jsonEntry.getKey();
                            if (key != null && key.startsWith("structure.")) {
                                out.putIfAbsent(key, primitive.getAsString());
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Stores the discovered mod structure ids in the config and saves it when the list changed.
         */
        private void persistDiscoveredStructureIds(Collection<String> discoveredIds) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null) {
                return;
            }
            // Configs written without this list get an empty one.
            if (cfg.discoveredStructures == null) {
                cfg.discoveredStructures = new ArrayList<>();
            }

            LinkedHashSet<String> refreshed = new LinkedHashSet<>();
            // Ids are normalized the same way as list entries, so the stored list matches the
            // allStructures keys; blank ids are dropped.
            if (discoveredIds != null) {
                for (String id : discoveredIds) {
                    String normalized = normalizeKnownStructureId(id);
                    if (!normalized.isEmpty()) {
                        refreshed.add(normalized);
                    }
                }
            }

            ArrayList<String> updated = new ArrayList<>(refreshed);
            // The comparison is order-sensitive, so a different jar order also counts as a change.
            // Saving only on change avoids rewriting the file each time the screen builds.
            if (!updated.equals(cfg.discoveredStructures)) {
                cfg.discoveredStructures = updated;
                ModConfig.save();
            }
        }

        /**
         * Rebuilds allStructures from scratch, and the call order sets the name priority: bundled
         * language names first, then ids added in the config, then jars, loaded resources and the
         * registry. Later sources only add ids that are not already present. Auto-disabled entries
         * are recomputed at the end because they depend on the final list.
         */
        private void loadStructuresFromJson() {
            allStructures.clear();
            // The bundled file is parsed once and reused across rebuilds and screens.
            if (cachedBaseStructures == null) {
                cachedBaseStructures = loadBaseStructuresFromJson();
            }
            allStructures.putAll(cachedBaseStructures);
            // Collapses equivalent ids in the bundled list before the other sources are appended.
            dedupeStructureListPreservingOrder();
            ModConfig cfg = ModConfig.getInstance();
            if (cfg != null) {
                appendKnownStructureIds(cfg.addedStructures);
            }
            appendInstalledModStructures();
            appendRuntimeStructuresFromResources();
            appendRuntimeStructuresFromRegistry();
            dedupeStructureListPreservingOrder();
            if (cfg != null) {
                rebuildAutoDisabledOnlyState(cfg);
            }
        }

        /**
         * Re-keys every entry under its canonical id and keeps the first entry for each; blank ids
         * are dropped. When two ids map to the same canonical id, the earlier name is kept, and
         * the surviving key is the canonical id even if only an alias was listed.
         */
        private void dedupeStructureListPreservingOrder() {
            LinkedHashMap<String, String> deduped = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : allStructures.entrySet()) {
                String id = entry.getKey();
                if (id == null || id.isBlank()) {
                    continue;
                }
                String canonicalId = getCanonicalStructureListId(id);
                if (deduped.containsKey(canonicalId)) {
                    continue;
                }
                deduped.put(canonicalId, entry.getValue());
            }
            allStructures.clear();
            allStructures.putAll(deduped);
        }

        /**
         * Returns the id that every equivalent spelling is listed under. One specific namespace
         * prefix is first rewritten to its longer sibling. Otherwise, when StructureFilterRules
         * reports more than one equivalent, the first element of that set is used, so the set's
         * iteration order decides the representative. Null and blank ids are returned unchanged.
         */
        private String getCanonicalStructureListId(String id) {
            if (id == null || id.isBlank()) {
                return id;
            }
            if (id.startsWith("qrafty:") && !id.startsWith("qraftyfied:")) {
                return "qraftyfied:" + id.substring("qrafty:".length());
            }
            Set<String> equivalents = StructureFilterRules.getEquivalentStructureIdsForList(id);
            if (equivalents != null && equivalents.size() > 1) {
                return equivalents.iterator().next();
            }
            return id;
        }

        /**
         * The title text is a literal, not a translation key. The constructor clears editor state,
         * so callers that need state copy it in afterwards, as copyForTab does.
         */
        public ConfigScreen(Screen parent) {
            super(Component.m_237113_("First Steps Config"));
            this.parent = parent;
            resetPersonalizationEditorState();
        }

        /**
         * Creates the screen that replaces this one when changing tabs. Search text, the disabled
         * view, counts, selection, personalization targets and the snapshot carry over, while the
         * scroll position resets. The editor draft is not copied, so the personalization tab
         * recomputes it from the config. The search-box refocus is kept only when the target is
         * the structure list.
         */
        private ConfigScreen copyForTab(int tabIndex) {
            ConfigScreen next = new ConfigScreen(parent);
            next.currentTab = tabIndex;
            next.scrollOffset = 0;
            next.maxScrollOffset = 0;
            next.searchQuery = searchQuery;
            next.showingDisabledStructures = showingDisabledStructures;
            next.filteredStructureCount = filteredStructureCount;
            next.filteredModCount = filteredModCount;
            next.refocusSearchBoxAfterInit = tabIndex == TAB_STRUCTURE_LIST && refocusSearchBoxAfterInit;
            next.selectedStructures.addAll(selectedStructures);
            next.editingAllStructures = editingAllStructures;
            next.targetStructuresForPersonalization = new ArrayList<>(targetStructuresForPersonalization);
            next.personalizationSnapshot = personalizationSnapshot;
            return next;
        }

        /**
         * Registers the widget with the superclass and records it as scrolling.
         * setScrollOffsetClamped then moves it, and it is drawn only while it overlaps the scroll
         * band.
         */
        private <T extends AbstractWidget> T addScrollableWidget(T widget) {
            super.m_142416_(widget);
            scrollableWidgets.add(widget);
            return widget;
        }

        /**
         * Registers the widget with the superclass and records it as fixed. It ignores scrolling,
         * is always kept in activeChildren, and is drawn after the scrollable content.
         */
        private <T extends AbstractWidget> T addFixedWidget(T widget) {
            super.m_142416_(widget);
            fixedWidgets.add(widget);
            return widget;
        }

        /**
         * Rebuilds activeChildren from current positions; a scrollable widget counts as visible
         * when any part of it overlaps the band. With top 50 and bottom 365, a 20-px widget at y
         * 40 is visible (60 > 50), but one at y 30 is not (50 is not greater than 50). Each
         * widget's f_93624_ flag is set to match.
         */
        private void updateScrollableWidgetsVisibility() {
            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();
            activeChildren.clear();
            activeChildren.addAll(fixedWidgets);
            for (AbstractWidget widget : scrollableWidgets) {
                boolean visible = widget.m_252907_() + widget.m_93694_() > scrollAreaTop
                        && widget.m_252907_() < scrollAreaBottom;
                widget.f_93624_ = visible;
                if (visible) {
                    activeChildren.add(widget);
                }
            }
        }

        /**
         * Clamps to 0..maxScrollOffset and moves every scrollable widget by the change instead of
         * rebuilding. From offset 0 with a maximum of 100, a request for 130 becomes 100 and every
         * widget's y drops by 100. An unchanged offset returns early.
         */
        private void setScrollOffsetClamped(int newOffset) {
            int clampedOffset = Math.max(0, Math.min(newOffset, maxScrollOffset));
            int diff = clampedOffset - scrollOffset;
            if (diff == 0) {
                return;
            }
            scrollOffset = clampedOffset;
            for (AbstractWidget widget : scrollableWidgets) {
                widget.m_253211_(widget.m_252907_() - diff);
            }
            updateScrollableWidgetsVisibility();
        }

        /**
         * Copies the global title, subtitle, prefix and sound settings into a new Personalization
         * with every field set. That makes it usable as a complete base for merging and
         * compacting.
         */
        private ModConfig.Personalization createPersonalizationFromGlobal(ModConfig cfg) {
            ModConfig.Personalization p = new ModConfig.Personalization();
            p.showTitle = cfg.showTitle;
            p.titleColor = cfg.titleColor;
            p.titleOpacity = cfg.titleOpacity;
            p.titlePosX = cfg.titlePosX;
            p.titlePosY = cfg.titlePosY;
            p.titleScale = cfg.titleScale;
            p.titleStay = cfg.titleStay;
            p.titleShadow = cfg.titleShadow;
            p.showSubtitle = cfg.showSubtitle;
            p.subtitleColor = cfg.subtitleColor;
            p.subtitleOpacity = cfg.subtitleOpacity;
            p.subtitlePosX = cfg.subtitlePosX;
            p.subtitlePosY = cfg.subtitlePosY;
            p.subtitleScale = cfg.subtitleScale;
            p.subtitleStay = cfg.subtitleStay;
            p.subtitleShadow = cfg.subtitleShadow;
            p.showPrefix = cfg.showPrefix;
            p.prefixColor = cfg.prefixColor;
            p.sound = cfg.enterSound;
            p.volume = cfg.soundVolume;
            return p;
        }

        /**
         * Returns false, without caching, when the config is missing or size-based hiding is off.
         * Otherwise it asks StructureFilterRules and caches the answer under the id, radius and
         * flag.
         */
        private boolean isAutoDisabledSmallStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || !cfg.autoHideSmallStructuresBySize) {
                return false;
            }
            String key = id + "|" + cfg.smallStructureMaxHorizontalRadius + "|" + cfg.autoHideSmallStructuresBySize;
            Boolean cached = autoDisabledCache.get(key);
            if (cached != null) {
                return cached;
            }
            boolean result = StructureFilterRules.isAutoDisabledSmallStructureId(id);
            autoDisabledCache.put(key, result);
            return result;
        }

        /**
         * Reads a per-structure flag from the language file under the key
         * "structure.<ns>.<segments>.<setting>", such as the "show" flag. Returns null when the
         * key is unresolved or its text is not a recognized boolean, and also on lookup errors.
         * The lowercase key is retried only when it differs from the original.
         */
        private Boolean getStructureBooleanSetting(String id, String setting) {
            if (id == null || id.isBlank() || setting == null || setting.isBlank()) {
                return null;
            }
            int separator = id.indexOf(':');
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = StructureFilterRules.pathToTranslationSegments(separator >= 0 ? id.substring(separator + 1) : id);
            String key = "structure." + ns + "." + path + "." + setting;
            try {
                String translated = I18n.m_118938_(key);
                Boolean parsed = parseBool(translated, key);
                if (parsed != null) {
                    return parsed;
                }
                String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "." + path.toLowerCase(Locale.ROOT) + "." + setting.toLowerCase(Locale.ROOT);
                if (lowerKey.equals(key)) {
                    return null;
                }
                translated = I18n.m_118938_(lowerKey);
                parsed = parseBool(translated, lowerKey);
                return parsed;
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Accepts "true", "yes", "1" and "false", "no", "0" in any case, with surrounding spaces
         * allowed. Anything else, including the key echoed back as unresolved, gives null.
         */
        private Boolean parseBool(String value, String unresolvedKey) {
            if (value == null || value.isEmpty() || value.equals(unresolvedKey)) {
                return null;
            }
            String lower = value.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("yes") || lower.equals("1")) {
                return true;
            }
            if (lower.equals("false") || lower.equals("no") || lower.equals("0")) {
                return false;
            }
            return null;
        }

        /**
         * Only an explicit false from the language file counts; a missing flag leaves the
         * structure enabled.
         */
        private boolean isLangDisabledStructure(String id) {
            return Boolean.FALSE.equals(getStructureBooleanSetting(id, "show"));
        }

        private boolean isDefaultDisabledStructure(String id) {
            return isLangDisabledStructure(id);
        }

        /**
         * Decides which structures appear in the disabled view and in red in the personalization
         * header. Structures hidden by their language flag are not listed here at all. Other
         * structures are listed when they are auto-disabled, explicitly overridden to off, or off
         * through their effective settings. With a null config, the last check gives false.
         */
        private boolean isListedDisabledStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (isLangDisabledStructure(id)) {
                return false;
            }
            return isAutoDisabledStructure(id)
                    || isStructureExplicitlyConfiguredDisabled(id)
                    || isEffectivelyDisabledStructure(cfg, id);
        }

        private String getStructureDisableReason(String id) {
            return "";
        }

        private void syncAutoDisabledSelection(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            }
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
            }

            cfg.autoDisabledStructures.clear();
            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * A full copy of the global settings with title, subtitle and sound turned off. The blank
         * sound and the zero volume each satisfy isSoundDisabled.
         */
        private ModConfig.Personalization createAutoDisabledPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * For structures hidden by their language flag that are not auto-disabled, removes
         * overrides that turn nothing back on. An entry survives only if it sets the title or
         * subtitle on or has an audible sound. Color or position changes alone do not keep it,
         * because such a structure starts fully off. Null entries are removed as well.
         */
        private void pruneDefaultDisabledStructures(ModConfig cfg) {
            if (cfg == null || cfg.customStructures == null) {
                return;
            }

            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                String id = entry.getKey();
                if (!isLangDisabledStructure(id) || isAutoDisabledStructure(id)) {
                    continue;
                }
                ModConfig.Personalization p = entry.getValue();
                if (p == null || !(Boolean.TRUE.equals(p.showTitle)
                        || Boolean.TRUE.equals(p.showSubtitle)
                        || !isSoundDisabled(p.sound, p.volume))) {
                    iterator.remove();
                }
            }
        }

        /**
         * Drops the overrides of language-hidden structures whose effective result is still fully
         * off, since their base is already off. Only ids in the current list are checked, and
         * cfg.customStructures must be non-null.
         */
        private void rebuildCustomStructureState(ModConfig cfg) {
            if (cfg == null || cfg.customStructures == null) {
                return;
            }
            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isLangDisabledStructure(id) && isEffectivelyDisabledStructure(cfg, id)) {
                    cfg.customStructures.remove(id);
                }
            }
        }

        /**
         * Order matters here. Pruning and the per-list check remove redundant overrides first,
         * then the auto-disabled map is rebuilt from the current list, normalizeCustomStructures
         * drops null or empty overrides, and the list is deduplicated last.
         */
        private void rebuildAllStructureState(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            pruneDefaultDisabledStructures(cfg);
            rebuildCustomStructureState(cfg);
            rebuildAutoDisabledOnlyState(cfg);
            normalizeCustomStructures(cfg);
            dedupeStructureListPreservingOrder();
        }

        /**
         * Same values as the auto-disabled copy. It is used as the base for structures whose
         * language flag hides them.
         */
        private ModConfig.Personalization createDisabledDefaultPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * Uses the disabled base only when every target is language-hidden; an empty list or a mix
         * falls back to the global settings. createBatchEditorPersonalization uses the result for
         * fields on which the targets disagree.
         */
        private ModConfig.Personalization createPersonalizationBaseForTargets(ModConfig cfg, List<String> targets) {
            if (targets != null && !targets.isEmpty() && targets.stream().allMatch(this::isDefaultDisabledStructure)) {
                return createDisabledDefaultPersonalization(cfg);
            }
            return createPersonalizationFromGlobal(cfg);
        }

        /**
         * Builds the value an override is merged over: the global settings, or the disabled copy
         * for language-hidden structures. The override of the structure's set parent is merged on
         * top when one exists, and errors from the set lookup leave the plain base. A null config
         * gives a new empty Personalization. Each call returns a new object, which
         * mergePersonalizationWithBase relies on.
         */
        private ModConfig.Personalization getPersonalizationBaseForStructure(ModConfig cfg, String id) {
            if (cfg == null) {
                return new ModConfig.Personalization();
            }
            ModConfig.Personalization base = isDefaultDisabledStructure(id)
                    ? createDisabledDefaultPersonalization(cfg)
                    : createPersonalizationFromGlobal(cfg);
            try {
                String setParent = StructureFilterRules.getStructureSetParent(id);
                if (setParent != null && cfg.customStructures != null && cfg.customStructures.containsKey(setParent)) {
                    ModConfig.Personalization setOverride = cfg.customStructures.get(setParent);
                    if (setOverride != null) {
                        base = mergePersonalizationWithBase(base, setOverride);
                    }
                }
            } catch (Exception ignored) {
            }
            return base;
        }

        /**
         * Removing the override returns the structure to its base. The map must be non-null.
         */
        private void resetStructurePersonalization(ModConfig cfg, String id) {
            cfg.customStructures.remove(id);
        }

        /**
         * Returns the parent set when the targets are at least two members of one structure set,
         * otherwise null. With a parent P whose members are {a, b, c}, targets [a, b] give P,
         * while [a, x] give null because x is not a member. A single target is not resolved to its
         * parent.
         */
        private String findCommonStructureSetParent(List<String> targets) {
            if (targets == null || targets.size() < 2) {
                return null;
            }
            String firstParent = StructureFilterRules.getStructureSetParent(targets.get(0));
            if (firstParent == null) {
                return null;
            }
            Set<String> expectedMembers = StructureFilterRules.getStructureSetMembers(firstParent);
            if (!expectedMembers.containsAll(targets)) {
                return null;
            }
            for (String t : targets) {
                if (!firstParent.equals(StructureFilterRules.getStructureSetParent(t))) {
                    return null;
                }
            }
            return firstParent;
        }

        /**
         * Sound counts as off when it is null, blank, or "minecraft:empty", or when the volume is
         * at most 0. A null volume with a named sound counts as on.
         */
        private boolean isSoundDisabled(String sound, Integer volume) {
            return sound == null || sound.isBlank() || "minecraft:empty".equals(sound) || (volume != null && volume <= 0);
        }

        /**
         * True when, after merging the stored override over the base, neither title nor subtitle
         * is on and sound is off; a null show flag counts as off. Auto-disabled entries are not
         * consulted here, and cfg.customStructures must be non-null.
         */
        private boolean isEffectivelyDisabledStructure(ModConfig cfg, String id) {
            if (cfg == null || id == null) {
                return false;
            }
            ModConfig.Personalization effective = mergePersonalizationWithBase(
                    getPersonalizationBaseForStructure(cfg, id),
                    cfg.customStructures.get(id)
            );
            return !Boolean.TRUE.equals(effective.showTitle)
                    && !Boolean.TRUE.equals(effective.showSubtitle)
                    && isSoundDisabled(effective.sound, effective.volume);
        }

        /**
         * Starts from the variant that keeps auto-disabled structures, so they can appear in the
         * disabled view.
         */
        private List<String> getFilteredDisabledStructures() {
            return getFilteredStructures(true).stream()
                    .filter(this::isListedDisabledStructure)
                    .collect(Collectors.toList());
        }

        /**
         * True only for structures with a non-null stored override whose merged result is fully
         * off.
         */
        private boolean isStructureExplicitlyConfiguredDisabled(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || cfg.customStructures == null) {
                return false;
            }
            if (!cfg.customStructures.containsKey(id)) {
                return false;
            }
            ModConfig.Personalization personalization = cfg.customStructures.get(id);
            return personalization != null && isEffectivelyDisabledStructure(cfg, id);
        }

        private boolean isAutoDisabledStructure(String id) {
            return isAutoDisabledSmallStructure(id);
        }

        /**
         * Clears and refills the auto-disabled map from the current list, giving each qualifying
         * id its own fresh disabled copy of the global settings. It must run after allStructures
         * is final.
         */
        private void rebuildAutoDisabledOnlyState(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            } else {
                cfg.autoDisabledStructures.clear();
            }
            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * Returns to editing the global settings, with no draft.
         */
        private void resetPersonalizationEditorState() {
            editingAllStructures = false;
            targetStructuresForPersonalization.clear();
            clearPersonalizationEditorDraft();
        }

        /**
         * Serializes the whole config singleton with Gson. buildPersonalizationTab calls this on
         * every build, so the snapshot reflects the config as of the latest rebuild of that tab.
         */
        private void takePersonalizationSnapshot() {
            personalizationSnapshot = new Gson().toJson(ModConfig.getInstance());
        }

        private void clearPersonalizationSnapshot() {
            personalizationSnapshot = null;
        }

        /**
         * Copies back only the display and sound fields and the four structure collections from
         * the snapshot. enabled, the first-time mode, detection ranges, the check interval and the
         * small-structure settings keep their current values. The snapshot is cleared even if
         * parsing fails.
         */
        private void restorePersonalizationSnapshot() {
            if (personalizationSnapshot == null) {
                return;
            }
            try {
                ModConfig snap = new Gson().fromJson(personalizationSnapshot, ModConfig.class);
                if (snap == null) {
                    return;
                }
                ModConfig cfg = ModConfig.getInstance();
                cfg.showTitle = snap.showTitle;
                cfg.showSubtitle = snap.showSubtitle;
                cfg.showPrefix = snap.showPrefix;
                cfg.titleColor = snap.titleColor;
                cfg.titleOpacity = snap.titleOpacity;
                cfg.titlePosX = snap.titlePosX;
                cfg.titlePosY = snap.titlePosY;
                cfg.titleScale = snap.titleScale;
                cfg.titleStay = snap.titleStay;
                cfg.titleShadow = snap.titleShadow;
                cfg.subtitleColor = snap.subtitleColor;
                cfg.subtitleOpacity = snap.subtitleOpacity;
                cfg.subtitlePosX = snap.subtitlePosX;
                cfg.subtitlePosY = snap.subtitlePosY;
                cfg.subtitleScale = snap.subtitleScale;
                cfg.subtitleStay = snap.subtitleStay;
                cfg.subtitleShadow = snap.subtitleShadow;
                cfg.prefixColor = snap.prefixColor;
                cfg.enterSound = snap.enterSound;
                cfg.soundVolume = snap.soundVolume;
                cfg.customStructures = snap.customStructures != null
                        ? new HashMap<>(snap.customStructures)
                        : new HashMap<>();
                cfg.autoDisabledStructures = snap.autoDisabledStructures != null
                        ? new HashMap<>(snap.autoDisabledStructures)
                        : new HashMap<>();
                cfg.addedStructures = snap.addedStructures != null
                        ? new ArrayList<>(snap.addedStructures)
                        : new ArrayList<>();
                cfg.discoveredStructures = snap.discoveredStructures != null
                        ? new ArrayList<>(snap.discoveredStructures)
                        : new ArrayList<>();
            } catch (Exception ignored) {
            }
            personalizationSnapshot = null;
        }

        /**
         * Forces the next getEditorPersonalization call to build a new draft.
         */
        private void clearPersonalizationEditorDraft() {
            editorPersonalization = null;
            editorContextKey = "";
            dirtyPersonalizationFields.clear();
            editorCfg = null;
        }

        /**
         * Reloads the list and recomputes all derived state after a filter setting changes, then
         * saves and asks the client mod to reset. The caches are cleared after loading, so
         * rebuildAllStructureState recomputes auto-disabled results under the new settings. The
         * radius warm-up is forced when rebuilding or on the list tab. rebuildScreen also resets
         * scrolling and schedules a rebuild.
         */
        private void refreshStructureFilterState(boolean rebuildScreen) {
            ModConfig cfg = ModConfig.getInstance();
            loadStructuresFromJson();
            displayNameCache.clear();
            buttonTextCache.clear();
            autoDisabledCache.clear();
            rebuildAllStructureState(cfg);
            ModConfig.save();
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }

            lastStructureListWarmAtMs = 0L;
            if (rebuildScreen || currentTab == TAB_STRUCTURE_LIST) {
                maybeWarmObservedStructureRadii(true);
            }
            if (rebuildScreen) {
                scrollOffset = 0;
                pendingInit = true;
            }
        }

        /**
         * Asks the client mod to warm observed structure radii around the player at most once per
         * 1500 ms unless forced. With the last request at 9000 ms and the current time at 10000
         * ms, the 1000-ms gap skips the request.
         */
        private void maybeWarmObservedStructureRadii(boolean force) {
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod == null) {
                return;
            }
            long now = System.currentTimeMillis();
            if (!force && now - lastStructureListWarmAtMs < 1500L) {
                return;
            }
            clientMod.warmObservedStructureRadiiAroundPlayer();
            lastStructureListWarmAtMs = now;
        }

        private boolean isEditingGlobalPersonalization() {
            return !editingAllStructures && targetStructuresForPersonalization.isEmpty();
        }

        /**
         * A batch edit saves only the touched fields for each target, while a single target saves
         * the whole draft.
         */
        private boolean isBatchPersonalizationEdit() {
            return editingAllStructures || getActivePersonalizationTargets().size() > 1;
        }

        /**
         * Sorts by display name, ignoring case, and drops nulls and duplicates; ties keep their
         * input order.
         */
        private List<String> sortStructureIds(Collection<String> ids) {
            return ids.stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted(Comparator.comparing(this::getStructureListDisplayName, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        /**
         * In all-structures mode, the targets are every listed id except auto-disabled ones.
         */
        private List<String> getActivePersonalizationTargets() {
            if (editingAllStructures) {
                return sortStructureIds(allStructures.keySet()).stream()
                        .filter(id -> !isAutoDisabledStructure(id))
                        .collect(Collectors.toList());
            }
            return sortStructureIds(targetStructuresForPersonalization);
        }

        /**
         * Reuses the translated label without its placeholder, so "Every structure (%s)" becomes
         * "Every structure". An untranslated key falls back to an English literal.
         */
        private String getAllStructuresTargetText() {
            String translated = Component.m_237115_("firststeps.config.target.every_structure").getString();
            if ("firststeps.config.target.every_structure".equals(translated)) {
                return "All structures";
            }
            return translated.replace(" (%s)", "").replace("%s", "").trim();
        }

        /**
         * Returns "global", "all", or the sorted target ids joined by "|", such as
         * "minecraft:igloo|minecraft:jungle_pyramid". The draft is reused only while this key
         * stays the same.
         */
        private String getPersonalizationEditorContextKey() {
            if (isEditingGlobalPersonalization()) {
                return "global";
            }
            if (editingAllStructures) {
                return "all";
            }
            return String.join("|", getActivePersonalizationTargets());
        }

        /**
         * Builds a new draft when there is none or the targets have changed, resetting the
         * touched-field set along with it. Otherwise it returns the same draft, so edits
         * accumulate.
         */
        private ModConfig.Personalization getEditorPersonalization(ModConfig cfg) {
            String contextKey = getPersonalizationEditorContextKey();
            if (editorPersonalization == null || !Objects.equals(editorContextKey, contextKey)) {
                editorPersonalization = createInitialEditorPersonalization(cfg);
                editorContextKey = contextKey;
                dirtyPersonalizationFields.clear();
            }
            return editorPersonalization;
        }

        /**
         * Global edits start from the global settings, a single target from its effective
         * settings, and several targets from the values they share.
         */
        private ModConfig.Personalization createInitialEditorPersonalization(ModConfig cfg) {
            if (isEditingGlobalPersonalization()) {
                return createPersonalizationFromGlobal(cfg);
            }

            List<String> targets = getActivePersonalizationTargets();
            if (targets.isEmpty()) {
                return createPersonalizationFromGlobal(cfg);
            }
            if (targets.size() == 1) {
                return getEffectivePersonalization(cfg, targets.get(0));
            }
            return createBatchEditorPersonalization(cfg, targets);
        }

        /**
         * For each field, the draft shows the value that all targets share, or the fallback when
         * they differ. Two targets with title scales 100 and 150 show the fallback's scale. Batch
         * saves copy only touched fields, so leaving that field alone keeps both scales.
         */
        private ModConfig.Personalization createBatchEditorPersonalization(ModConfig cfg, List<String> targets) {
            ModConfig.Personalization fallback = createPersonalizationBaseForTargets(cfg, targets);
            List<ModConfig.Personalization> effectiveTargets = targets.stream()
                    .map(id -> getEffectivePersonalization(cfg, id))
                    .collect(Collectors.toList());
            ModConfig.Personalization editor = fallback.copy();
            editor.showTitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showTitle, fallback.showTitle);
            editor.titleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleColor, fallback.titleColor);
            editor.titleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleOpacity, fallback.titleOpacity);
            editor.titlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosX, fallback.titlePosX);
            editor.titlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosY, fallback.titlePosY);
            editor.titleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleScale, fallback.titleScale);
            editor.titleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleStay, fallback.titleStay);
            editor.titleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleShadow, fallback.titleShadow);
            editor.showSubtitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showSubtitle, fallback.showSubtitle);
            editor.subtitleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleColor, fallback.subtitleColor);
            editor.subtitleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleOpacity, fallback.subtitleOpacity);
            editor.subtitlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosX, fallback.subtitlePosX);
            editor.subtitlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosY, fallback.subtitlePosY);
            editor.subtitleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleScale, fallback.subtitleScale);
            editor.subtitleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleStay, fallback.subtitleStay);
            editor.subtitleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleShadow, fallback.subtitleShadow);
            editor.showPrefix = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showPrefix, fallback.showPrefix);
            editor.prefixColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.prefixColor, fallback.prefixColor);
            editor.sound = resolveSharedPersonalizationValue(effectiveTargets, value -> value.sound, fallback.sound);
            editor.volume = resolveSharedPersonalizationValue(effectiveTargets, value -> value.volume, fallback.volume);
            return editor;
        }

        /**
         * Auto-disabled structures take their overrides from the auto-disabled map when that map
         * exists, ignoring any custom entry; other structures use their custom override. The
         * override is merged over a freshly built base.
         */
        private ModConfig.Personalization getEffectivePersonalization(ModConfig cfg, String id) {
            ModConfig.Personalization overrides = null;
            if (cfg != null) {
                if (isAutoDisabledStructure(id) && cfg.autoDisabledStructures != null) {
                    overrides = cfg.autoDisabledStructures.get(id);
                } else if (cfg.customStructures != null) {
                    overrides = cfg.customStructures.get(id);
                }
            }
            return mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, id), overrides);
        }

        /**
         * Returns the first target's value when every target has the same value (null matches
         * null), and the fallback otherwise. An empty or null list also gives the fallback.
         */
        private <T> T resolveSharedPersonalizationValue(List<ModConfig.Personalization> values,
                                                        Function<ModConfig.Personalization, T> getter,
                                                        T fallback) {
            if (values == null || values.isEmpty()) {
                return fallback;
            }
            T first = getter.apply(values.get(0));
            for (int i = 1; i < values.size(); i++) {
                if (!Objects.equals(first, getter.apply(values.get(i)))) {
                    return fallback;
                }
            }
            return first;
        }

        private void markPersonalizationFieldDirty(String fieldName) {
            if (fieldName != null && !fieldName.isBlank()) {
                dirtyPersonalizationFields.add(fieldName);
            }
        }

        /**
         * Copies every non-null override field onto base and returns base itself, so base is
         * modified in place. Callers pass freshly built bases; passing a shared object would alter
         * it.
         */
        private ModConfig.Personalization mergePersonalizationWithBase(ModConfig.Personalization base,
                                                                       ModConfig.Personalization overrides) {
            ModConfig.Personalization merged = base;
            if (overrides == null) {
                return merged;
            }
            if (overrides.showTitle != null) merged.showTitle = overrides.showTitle;
            if (overrides.titleColor != null) merged.titleColor = overrides.titleColor;
            if (overrides.titleOpacity != null) merged.titleOpacity = overrides.titleOpacity;
            if (overrides.titlePosX != null) merged.titlePosX = overrides.titlePosX;
            if (overrides.titlePosY != null) merged.titlePosY = overrides.titlePosY;
            if (overrides.titleScale != null) merged.titleScale = overrides.titleScale;
            if (overrides.titleStay != null) merged.titleStay = overrides.titleStay;
            if (overrides.titleShadow != null) merged.titleShadow = overrides.titleShadow;
            if (overrides.showSubtitle != null) merged.showSubtitle = overrides.showSubtitle;
            if (overrides.subtitleColor != null) merged.subtitleColor = overrides.subtitleColor;
            if (overrides.subtitleOpacity != null) merged.subtitleOpacity = overrides.subtitleOpacity;
            if (overrides.subtitlePosX != null) merged.subtitlePosX = overrides.subtitlePosX;
            if (overrides.subtitlePosY != null) merged.subtitlePosY = overrides.subtitlePosY;
            if (overrides.subtitleScale != null) merged.subtitleScale = overrides.subtitleScale;
            if (overrides.subtitleStay != null) merged.subtitleStay = overrides.subtitleStay;
            if (overrides.subtitleShadow != null) merged.subtitleShadow = overrides.subtitleShadow;
            if (overrides.showPrefix != null) merged.showPrefix = overrides.showPrefix;
            if (overrides.prefixColor != null) merged.prefixColor = overrides.prefixColor;
            if (overrides.sound != null) merged.sound = overrides.sound;
            if (overrides.volume != null) merged.volume = overrides.volume;
            return merged;
        }

        private ModConfig.Personalization compactPersonalization(ModConfig cfg, ModConfig.Personalization source) {
            return compactPersonalizationAgainstBase(createPersonalizationFromGlobal(cfg), source);
        }

        private ModConfig.Personalization compactPersonalizationForStructure(ModConfig cfg,
                                                                              String id,
                                                                              ModConfig.Personalization source) {
            return compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
        }

        /**
         * Keeps only the fields of source that are set and differ from base, giving the smallest
         * override that reproduces source. With a base title scale of 100, a source scale of 100
         * is dropped and a scale of 150 is kept. Returns null when nothing differs, which callers
         * treat as a request to remove the override.
         */
        private ModConfig.Personalization compactPersonalizationAgainstBase(ModConfig.Personalization base,
                                                                             ModConfig.Personalization source) {
            if (source == null) {
                return null;
            }
            ModConfig.Personalization compact = new ModConfig.Personalization();
            if (source.showTitle != null && !Objects.equals(source.showTitle, base.showTitle)) compact.showTitle = source.showTitle;
            if (source.titleColor != null && !Objects.equals(source.titleColor, base.titleColor)) compact.titleColor = source.titleColor;
            if (source.titleOpacity != null && !Objects.equals(source.titleOpacity, base.titleOpacity)) compact.titleOpacity = source.titleOpacity;
            if (source.titlePosX != null && !Objects.equals(source.titlePosX, base.titlePosX)) compact.titlePosX = source.titlePosX;
            if (source.titlePosY != null && !Objects.equals(source.titlePosY, base.titlePosY)) compact.titlePosY = source.titlePosY;
            if (source.titleScale != null && !Objects.equals(source.titleScale, base.titleScale)) compact.titleScale = source.titleScale;
            if (source.titleStay != null && !Objects.equals(source.titleStay, base.titleStay)) compact.titleStay = source.titleStay;
            if (source.titleShadow != null && !Objects.equals(source.titleShadow, base.titleShadow)) compact.titleShadow = source.titleShadow;
            if (source.showSubtitle != null && !Objects.equals(source.showSubtitle, base.showSubtitle)) compact.showSubtitle = source.showSubtitle;
            if (source.subtitleColor != null && !Objects.equals(source.subtitleColor, base.subtitleColor)) compact.subtitleColor = source.subtitleColor;
            if (source.subtitleOpacity != null && !Objects.equals(source.subtitleOpacity, base.subtitleOpacity)) compact.subtitleOpacity = source.subtitleOpacity;
            if (source.subtitlePosX != null && !Objects.equals(source.subtitlePosX, base.subtitlePosX)) compact.subtitlePosX = source.subtitlePosX;
            if (source.subtitlePosY != null && !Objects.equals(source.subtitlePosY, base.subtitlePosY)) compact.subtitlePosY = source.subtitlePosY;
            if (source.subtitleScale != null && !Objects.equals(source.subtitleScale, base.subtitleScale)) compact.subtitleScale = source.subtitleScale;
            if (source.subtitleStay != null && !Objects.equals(source.subtitleStay, base.subtitleStay)) compact.subtitleStay = source.subtitleStay;
            if (source.subtitleShadow != null && !Objects.equals(source.subtitleShadow, base.subtitleShadow)) compact.subtitleShadow = source.subtitleShadow;
            if (source.showPrefix != null && !Objects.equals(source.showPrefix, base.showPrefix)) compact.showPrefix = source.showPrefix;
            if (source.prefixColor != null && !Objects.equals(source.prefixColor, base.prefixColor)) compact.prefixColor = source.prefixColor;
            if (source.sound != null && !Objects.equals(source.sound, base.sound)) compact.sound = source.sound;
            if (source.volume != null && !Objects.equals(source.volume, base.volume)) compact.volume = source.volume;
            return hasCustomValues(compact) ? compact : null;
        }

        private boolean hasCustomValues(ModConfig.Personalization p) {
            return p != null && (
                    p.showTitle != null || p.titleColor != null || p.titleOpacity != null || p.titlePosX != null ||
                    p.titlePosY != null || p.titleScale != null || p.titleStay != null || p.titleShadow != null ||
                    p.showSubtitle != null || p.subtitleColor != null || p.subtitleOpacity != null || p.subtitlePosX != null ||
                    p.subtitlePosY != null || p.subtitleScale != null || p.subtitleStay != null || p.subtitleShadow != null ||
                    p.showPrefix != null || p.prefixColor != null || p.sound != null || p.volume != null
            );
        }

        /**
         * Creates an empty map when there is none. Otherwise it removes null overrides and
         * overrides with no field set.
         */
        private void normalizeCustomStructures(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
                return;
            }
            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                if (entry.getValue() == null || !hasCustomValues(entry.getValue())) {
                    iterator.remove();
                }
            }
        }

        /**
         * Writes the draft into the global fields. Null fields take the same defaults that
         * resetGlobalPersonalization uses.
         */
        private void applyPersonalizationToGlobal(ModConfig cfg, ModConfig.Personalization p) {
            cfg.showTitle = p.showTitle != null ? p.showTitle : true;
            cfg.titleColor = p.titleColor != null ? p.titleColor : 0xFFFFFF;
            cfg.titleOpacity = p.titleOpacity != null ? p.titleOpacity : 100;
            cfg.titlePosX = p.titlePosX != null ? p.titlePosX : 0;
            cfg.titlePosY = p.titlePosY != null ? p.titlePosY : 0;
            cfg.titleScale = p.titleScale != null ? p.titleScale : 100;
            cfg.titleStay = p.titleStay != null ? p.titleStay : 60;
            cfg.titleShadow = p.titleShadow != null ? p.titleShadow : true;
            cfg.showSubtitle = p.showSubtitle != null ? p.showSubtitle : true;
            cfg.subtitleColor = p.subtitleColor != null ? p.subtitleColor : 0xFFFFFF;
            cfg.subtitleOpacity = p.subtitleOpacity != null ? p.subtitleOpacity : 100;
            cfg.subtitlePosX = p.subtitlePosX != null ? p.subtitlePosX : 0;
            cfg.subtitlePosY = p.subtitlePosY != null ? p.subtitlePosY : 0;
            cfg.subtitleScale = p.subtitleScale != null ? p.subtitleScale : 100;
            cfg.subtitleStay = p.subtitleStay != null ? p.subtitleStay : 60;
            cfg.subtitleShadow = p.subtitleShadow != null ? p.subtitleShadow : true;
            cfg.showPrefix = p.showPrefix != null ? p.showPrefix : false;
            cfg.prefixColor = p.prefixColor != null ? p.prefixColor : 0xFFAA00;
            cfg.enterSound = p.sound != null ? p.sound : "entity.experience_orb.pickup";
            cfg.soundVolume = p.volume != null ? p.volume : 10;
        }

        /**
         * Restores hard-coded defaults, then reruns cleanup and structure-state rebuilding,
         * because every structure's base has changed.
         */
        private void resetGlobalPersonalization(ModConfig cfg) {
            cfg.showTitle = true;
            cfg.titleColor = 0xFFFFFF;
            cfg.titleOpacity = 100;
            cfg.titlePosX = 0;
            cfg.titlePosY = 0;
            cfg.titleScale = 100;
            cfg.titleStay = 60;
            cfg.titleShadow = true;
            cfg.showSubtitle = true;
            cfg.subtitleColor = 0xFFFFFF;
            cfg.subtitleOpacity = 100;
            cfg.subtitlePosX = 0;
            cfg.subtitlePosY = 0;
            cfg.subtitleScale = 100;
            cfg.subtitleStay = 60;
            cfg.subtitleShadow = true;
            cfg.showPrefix = false;
            cfg.prefixColor = 0xFFAA00;
            cfg.enterSound = "entity.experience_orb.pickup";
            cfg.soundVolume = 10;
            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
        }

        /**
         * Clears the draft, then resets whatever is being edited: the global fields, every custom
         * override in all-structures mode, or just the listed targets' overrides. A state rebuild
         * follows.
         */
        private void resetPersonalizationTargets(ModConfig cfg) {
            clearPersonalizationEditorDraft();
            if (isEditingGlobalPersonalization()) {
                resetGlobalPersonalization(cfg);
                return;
            }

            if (editingAllStructures) {
                cfg.customStructures.clear();
                rebuildAllStructureState(cfg);
                return;
            }

            for (String target : getActivePersonalizationTargets()) {
                resetStructurePersonalization(cfg, target);
            }
            rebuildAllStructureState(cfg);
        }

        /**
         * Leaving the personalization tab restores the snapshot, discarding config changes made
         * there since it was taken, unless Apply or Reset cleared it first. The config is then
         * saved, and a fresh copy of the screen for the target tab replaces this one.
         */
        private void switchTab(int tabIndex) {
            if (tabIndex != TAB_PERSONALIZATION) {
                restorePersonalizationSnapshot();
                resetPersonalizationEditorState();
            }
            ModConfig.save();
            Minecraft.m_91087_().m_91152_(copyForTab(tabIndex));
        }

        /**
         * Rebuilds every widget for the current tab. It removes and forgets all tracked widgets,
         * clears caches and drag state, reloads the structure list, runs the tab builder, and adds
         * the tab bar and Done button. Any Throwable is logged and replaced by the error fallback,
         * so the screen still opens.
         */
        @Override
        protected void m_7856_() {
            // Removal errors are ignored so that one failing widget does not stop the rebuild.
            scrollableWidgets.forEach(w -> { try { m_169411_(w); } catch (Exception ignored) {} });
            fixedWidgets.forEach(w -> { try { m_169411_(w); } catch (Exception ignored) {} });
            super.m_169413_();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();
            countInfoWidgets.clear();
            displayNameCache.clear();
            buttonTextCache.clear();
            autoDisabledCache.clear();

            isDraggingScrollbar = false;
            scrollbarDragOffsetY = 0.0;

            m_7897_(false);
            screenBuildError = null;

            try {
                ModConfig cfg = ModConfig.getInstance();
                if (cfg == null) {
                    throw new IllegalStateException("Config unavailable");
                }

                // Removes empty overrides before the list and its states are computed from them.
                normalizeCustomStructures(cfg);

                loadStructuresFromJson();

                if (currentTab == TAB_GLOBAL) {
                    buildGlobalTab();
                } else if (currentTab == TAB_PERSONALIZATION) {
                    buildPersonalizationTab();
                } else if (currentTab == TAB_STRUCTURE_LIST) {
                    buildStructureListTab();
                }

                // Three 110-px tabs with 6-px gaps are 342 px wide and centered, so on a 400-px
                // screen they start at x 29.
                int tabWidth = 110;
                int tabSpacing = 6;
                int startX = this.f_96543_ / 2 - (tabWidth * 3 + tabSpacing * 2) / 2;
                Button tabGlobal = Button.m_253074_(Component.m_237115_("firststeps.config.tab.global"), b -> switchTab(TAB_GLOBAL))
                        .m_252987_(startX, 10, tabWidth, BUTTON_HEIGHT).m_253136_();
                // The button for the tab already shown gets its f_93623_ flag cleared.
                tabGlobal.f_93623_ = currentTab != TAB_GLOBAL;
                addFixedWidget(tabGlobal);

                // Resetting first means this tab button always opens the global editor;
                // personalizing selected structures goes through the list tab instead.
                Button tabPers = Button.m_253074_(Component.m_237115_("firststeps.config.tab.personalization"), b -> {
                            resetPersonalizationEditorState();
                            switchTab(TAB_PERSONALIZATION);
                        })
                        .m_252987_(startX + tabWidth + tabSpacing, 10, tabWidth, BUTTON_HEIGHT).m_253136_();
                tabPers.f_93623_ = currentTab != TAB_PERSONALIZATION;
                addFixedWidget(tabPers);

                Button tabList = Button.m_253074_(Component.m_237115_("firststeps.config.tab.structures"), b -> switchTab(TAB_STRUCTURE_LIST))
                        .m_252987_(startX + (tabWidth + tabSpacing) * 2, 10, tabWidth, BUTTON_HEIGHT).m_253136_();
                tabList.f_93623_ = currentTab != TAB_STRUCTURE_LIST;
                addFixedWidget(tabList);

                int doneX = this.f_96543_ / 2 - 100;
                int doneY = this.f_96544_ - 27;

                // Uses the counts filled by buildStructureButtons, which already ran inside the
                // builder above.
                if (currentTab == TAB_STRUCTURE_LIST) {
                    updateCountInfo();
                }

                // Closing goes through m_7379_, which restores any personalization snapshot and
                // saves again.
                addFixedWidget(Button.m_253074_(Component.m_237115_("gui.done"), b -> {
                            ModConfig.save();
                            m_7379_();
                        })
                        .m_252987_(doneX, doneY, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
                // Must run after every widget exists, so that activeChildren includes the tab bar
                // and the Done button.
                updateScrollableWidgetsVisibility();
                if (refocusSearchBoxAfterInit && currentTab == TAB_STRUCTURE_LIST && searchBox != null) {
                    this.m_7522_(searchBox);
                }
                refocusSearchBoxAfterInit = false;
            } catch (Throwable throwable) {
                FirstStepLog.error("modmenu config screen init failed", throwable);
                buildErrorFallback(throwable);
                refocusSearchBoxAfterInit = false;
            }
        }

        /**
         * An IllegalStateException with the message "Config unavailable" becomes
         * "IllegalStateException: Config unavailable". A blank message leaves only the class name.
         */
        private String summarizeThrowable(Throwable throwable) {
            if (throwable == null) {
                return "unknown";
            }
            String message = throwable.getMessage();
            if (message == null || message.isBlank()) {
                return throwable.getClass().getSimpleName();
            }
            return throwable.getClass().getSimpleName() + ": " + message;
        }

        /**
         * Replaces everything with an error page: a title, the exception text wrapped to 280 px, a
         * button that resets the config and schedules a normal rebuild on the global tab, and a
         * close button. All of these widgets are fixed, so scrolling is switched off.
         */
        private void buildErrorFallback(Throwable throwable) {
            m_169413_();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();
            screenBuildError = summarizeThrowable(throwable);
            maxScrollOffset = 0;
            scrollOffset = 0;

            int centerX = this.f_96543_ / 2;
            int y = 52;

            String titleText = "First Steps \u914d\u7f6e\u9875\u52a0\u8f7d\u5931\u8d25";
            addFixedLabel(titleText, centerX - this.f_96547_.m_92895_(titleText) / 2, y, 0xFFFF8080);
            y += 18;

            List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(screenBuildError), 280);
            if (lines.isEmpty()) {
                // Wrapping can return nothing for an empty message, so the text is then added as a
                // single entry.
                lines = List.of(Component.m_237113_(screenBuildError).m_7532_());
            }
            for (FormattedCharSequence line : lines) {
                addFixedFormattedLabel(line, centerX - this.f_96547_.m_92724_(line) / 2, y, 0xFFE0E0E0);
                y += 11;
            }

            y += 12;
            addFixedWidget(Button.m_253074_(Component.m_237113_("重置 First Steps 配置"), b -> {
                        // Clears selection, search and editor state along with the config, so the
                        // rebuild does not reuse ids from the failed state.
                        ModConfig.reset();
                        resetPersonalizationEditorState();
                        selectedStructures.clear();
                        searchQuery = "";
                        loadStructuresFromJson();
                        currentTab = TAB_GLOBAL;
                        pendingInit = true;
                    })
                    .m_252987_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .m_253136_());
            y += SPACING;
            addFixedWidget(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                    .m_252987_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .m_253136_());
            updateScrollableWidgetsVisibility();
        }

        /**
         * Widgets here write straight into the config singleton. Most changes are saved when the
         * tab changes or the screen closes, while the sound and volume fields save on every edit.
         */
        private void buildGlobalTab() {
            ModConfig cfg = ModConfig.getInstance();
            int centerX = this.f_96543_ / 2;
            int y = TOP_MARGIN - scrollOffset;

            addScrollableWidget(CycleButton.m_168916_(cfg.enabled)
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.enabled"), (b, v) -> cfg.enabled = v));
            y += SPACING;

            addScrollableWidget(CycleButton.m_168916_(cfg.showTitle)
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.show_title"), (b, v) -> cfg.showTitle = v));
            y += SPACING;

            addScrollableWidget(CycleButton.m_168916_(cfg.showSubtitle)
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.show_subtitle"), (b, v) -> cfg.showSubtitle = v));
            y += SPACING;

            addScrollableWidget(CycleButton.m_168916_(cfg.showPrefix)
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.show_prefix"), (b, v) -> cfg.showPrefix = v));
            y += SPACING;

            // Cycles through modes 0, 1 and 2; any other stored value is labeled "Unknown".
            addScrollableWidget(CycleButton.<Integer>m_168894_(val -> {
                        switch(val) {
                            case 0: return Component.m_237115_("firststeps.config.first_time_mode.off");
                            case 1: return Component.m_237115_("firststeps.config.first_time_mode.session");
                            case 2: return Component.m_237115_("firststeps.config.first_time_mode.world");
                            default: return Component.m_237113_("Unknown");
                        }
                    })
                    .m_168961_(0, 1, 2)
                    .m_168948_(cfg.firstTimeMode)
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.first_time_mode"), (b, v) -> cfg.firstTimeMode = v));
            y += SPACING;

            // Blank text is ignored, and values clamp to 1..600 ticks, with 40 or fewer turning on
            // fast detection. "1000" stores 600 with fast detection off, and "20" stores 20 with
            // it on. Unparsable text leaves both fields unchanged.
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.detection_speed").getString() + " (ticks)", String.valueOf(cfg.checkInterval), val -> {
                try {
                    if (val == null || val.isBlank()) {
                        return;
                    }
                    int interval = Integer.parseInt(val);
                    cfg.checkInterval = Math.max(1, Math.min(600, interval));
                    cfg.fastDetection = cfg.checkInterval <= 40;
                } catch(Exception ignored) {}
            });
            y += 4;

            addTextLabel(Component.m_237115_("firststeps.config.sound").getString(), centerX - 100, y);
            y += 10;
            // Limited to 100 characters. The trimmed text is stored and saved on each change.
            EditBox soundInput = new EditBox(this.f_96547_, centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237113_("Sound"));
            soundInput.m_94144_(safeInputValue(cfg.enterSound));
            soundInput.m_94199_(100);
            soundInput.m_94151_(val -> {
                cfg.enterSound = val == null ? "" : val.trim();
                ModConfig.save();
            });
            addScrollableWidget(soundInput);
            y += BUTTON_HEIGHT + 4;

            addTextLabel(Component.m_237115_("firststeps.config.volume").getString(), centerX - 100, y);
            y += 10;
            // Up to 3 characters. Blank input stores 0, and numbers clamp to 0..100, so "250"
            // stores 100. Non-numeric text leaves the previous value.
            EditBox volumeInput = new EditBox(this.f_96547_, centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237113_("Volume"));
            volumeInput.m_94144_(String.valueOf(cfg.soundVolume));
            volumeInput.m_94199_(3);
            volumeInput.m_94151_(val -> {
                if (val == null || val.isBlank()) {
                    cfg.soundVolume = 0;
                    ModConfig.save();
                    return;
                }
                try {
                    cfg.soundVolume = Math.max(0, Math.min(100, Integer.parseInt(val.trim())));
                    ModConfig.save();
                } catch (NumberFormatException ignored) {}
            });
            addScrollableWidget(volumeInput);
            y += BUTTON_HEIGHT + 4;

            y += 10;
            addTextLabel(Component.m_237115_("firststeps.config.section.global_title_params").getString(), centerX - 100, y);
            y += 20;

            // Shown as six uppercase hex digits and parsed by parseHex. The other title fields
            // take plain integers, and text that fails to parse leaves the old value.
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.prop.color").getString(), String.format("%06X", cfg.titleColor), val -> {
                try { cfg.titleColor = parseHex(val); } catch(Exception ignored) {}
            });

            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.prop.opacity").getString(), String.valueOf(cfg.titleOpacity), val -> {
                try { cfg.titleOpacity = Integer.parseInt(val); } catch(Exception ignored) {}
            });
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.prop.posx").getString(), String.valueOf(cfg.titlePosX), val -> {
                try { cfg.titlePosX = Integer.parseInt(val); } catch(Exception ignored) {}
            });
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.prop.posy").getString(), String.valueOf(cfg.titlePosY), val -> {
                try { cfg.titlePosY = Integer.parseInt(val); } catch(Exception ignored) {}
            });
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.prop.scale").getString(), String.valueOf(cfg.titleScale), val -> {
                try { cfg.titleScale = Integer.parseInt(val); } catch(Exception ignored) {}
            });
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.prop.stay").getString(), String.valueOf(cfg.titleStay), val -> {
                try { cfg.titleStay = Integer.parseInt(val); } catch(Exception ignored) {}
            });
            y += 10;

            y += 20;
            // A value outside 0..300, or text that does not parse, resets the range to its
            // default: "500" stores 85 here and 75 for the two ranges below. The depth threshold
            // uses 0..128 with a default of 64.
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.detection_range.above_ground").getString(), String.valueOf(cfg.detectionRangeAboveGround), val -> {
                try { int v = Integer.parseInt(val); if (v < 0 || v > 300) v = 85; cfg.detectionRangeAboveGround = v; } catch(Exception e) { cfg.detectionRangeAboveGround = 85; }
            });
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.detection_range.underground").getString(), String.valueOf(cfg.detectionRangeUnderground), val -> {
                try { int v = Integer.parseInt(val); if (v < 0 || v > 300) v = 75; cfg.detectionRangeUnderground = v; } catch(Exception e) { cfg.detectionRangeUnderground = 75; }
            });
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.detection_range.other_dimension").getString(), String.valueOf(cfg.detectionRangeOtherDimension), val -> {
                try { int v = Integer.parseInt(val); if (v < 0 || v > 300) v = 75; cfg.detectionRangeOtherDimension = v; } catch(Exception e) { cfg.detectionRangeOtherDimension = 75; }
            });
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.underground_depth_threshold").getString(), String.valueOf(cfg.undergroundDepthThreshold), val -> {
                try { int v = Integer.parseInt(val); if (v < 0 || v > 128) v = 64; cfg.undergroundDepthThreshold = v; } catch(Exception e) { cfg.undergroundDepthThreshold = 64; }
            });
            y += 10;

            addTextLabel(Component.m_237115_("firststeps.config.section.small_structure_filter").getString(), centerX - 100, y);
            y += 20;
            // Toggling recomputes which structures are auto-disabled without rebuilding this tab.
            addScrollableWidget(CycleButton.m_168916_(cfg.autoHideSmallStructuresBySize)
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.auto_hide_small_structures"), (b, v) -> {
                        cfg.autoHideSmallStructuresBySize = v;
                        refreshStructureFilterState(false);
                    }));
            y += SPACING;
            // Blank text is ignored, and values clamp to 1..128, so "0" stores 1 and "200" stores
            // 128. The structure state is then recomputed.
            y = addCompactGlobalInput(centerX, y, Component.m_237115_("firststeps.config.small_structure_radius").getString(), String.valueOf(cfg.smallStructureMaxHorizontalRadius), val -> {
                if (val == null || val.isBlank()) {
                    return;
                }
                try {
                    int v = Integer.parseInt(val.trim());
                    if (v < 1) v = 1;
                    if (v > 128) v = 128;
                    cfg.smallStructureMaxHorizontalRadius = v;
                    refreshStructureFilterState(false);
                } catch (Exception ignored) {}
            });

            y += 25;
            // Needs two clicks: the first appends " ❓" to the label, and the second sees it and
            // resets the whole config, the targets and the selection. Any rebuild creates a new
            // button, so an unconfirmed first click is forgotten.
            addScrollableWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.reset_all"), b -> {
                if (b.m_6035_().getString().contains("❓")) {
                    ModConfig.reset();
                    targetStructuresForPersonalization.clear();
                    selectedStructures.clear();
                    scrollOffset = 0;
                    pendingInit = true;
                } else {
                    b.m_93666_(b.m_6035_().m_6881_().m_130946_(" ❓"));
                }
            }).m_252987_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
            y += 25;

            // y is in scrolled coordinates, so adding scrollOffset gives where the content ends
            // when unscrolled. On a 400-px-tall screen the band ends at 365, so content ending at
            // 500 with no scroll gives 500 - 365 + 10 = 145.
            maxScrollOffset = Math.max(0, y - (this.f_96544_ - BOTTOM_MARGIN) + scrollOffset + 10);
        }

        /**
         * Builds the editor for the current targets: a header naming them, title, subtitle and
         * sound fields bound to the draft, and Reset and Apply buttons. Widgets only change the
         * draft and mark fields as touched; Apply writes the draft through savePers.
         */
        private void buildPersonalizationTab() {
            ModConfig cfg = ModConfig.getInstance();
            // Retaken on each build, so cancelling reverts to the config as it was at the last
            // rebuild of this tab.
            takePersonalizationSnapshot();

            // The draft's starting values are read from this Gson round-trip copy rather than from
            // the live config.
            editorCfg = new Gson().fromJson(new Gson().toJson(cfg), ModConfig.class);
            int centerX = this.f_96543_ / 2;
            int y = TOP_MARGIN - scrollOffset;

            if (isEditingGlobalPersonalization()) {
                String allTargetText = Component.m_237115_("firststeps.config.target.all").getString();
                addTextLabel(allTargetText, centerX - this.f_96547_.m_92895_(allTargetText) / 2, y, 0xFFFFFF00);
                y += 15;
            } else if (editingAllStructures) {
                String allTargetText = getAllStructuresTargetText();
                addTextLabel(allTargetText, centerX - this.f_96547_.m_92895_(allTargetText) / 2, y, 0xFFFFFF00);
                y += 15;
            } else {
                // Groups targets by display namespace in first-seen order. Names of structures
                // counted as disabled are shown in red, and each group's names wrap at 300 px.
                Map<String, List<String>> grouped = new LinkedHashMap<>();
                for (String t : getActivePersonalizationTargets()) {
                    String ns = getDisplayNamespace(t);
                    grouped.computeIfAbsent(ns, k -> new ArrayList<>()).add(t);
                }
                for (Map.Entry<String, List<String>> groupEntry : grouped.entrySet()) {
                    String nsLabel = groupEntry.getKey();
                    List<String> ids = groupEntry.getValue();
                    int nsW = this.f_96547_.m_92895_(nsLabel);
                    addTextLabel(nsLabel, centerX - nsW / 2, y, 0xFFFF80A0);
                    y += 12;

                    MutableComponent line = Component.m_237113_("");
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > 0) line.m_130946_(", ");
                        String name = getStructureListDisplayName(ids.get(i));
                        boolean disabled = isListedDisabledStructure(ids.get(i));
                        if (disabled) {
                            line.m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.RED));
                        } else {
                            line.m_7220_(Component.m_237113_(name));
                        }
                    }
                    List<FormattedCharSequence> lines = this.f_96547_.m_92923_(line, 300);
                    for (FormattedCharSequence l : lines) {
                        int lw = this.f_96547_.m_92724_(l);
                        addTextLabel(l, centerX - lw / 2, y, 0xFFFFFF00);
                        y += 10;
                    }
                    y += 4;
                }
                y += 5;
            }

            ModConfig.Personalization p = getEditorPersonalization(editorCfg != null ? editorCfg : cfg);

            addTextLabel(Component.m_237115_("firststeps.config.section.maintitle").getString(), centerX - 100, y);
            y += 20;
            // A null flag shows as off.
            addScrollableWidget(CycleButton.m_168916_(Boolean.TRUE.equals(p.showTitle))
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.show_title"), (b, v) -> {
                        p.showTitle = v;
                        markPersonalizationFieldDirty("showTitle");
                    }));
            y += SPACING;
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.color").getString(), String.format("%06X", p.titleColor), val -> {
                try { p.titleColor = parseHex(val); markPersonalizationFieldDirty("titleColor"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.opacity").getString(), String.valueOf(p.titleOpacity), val -> {
                try { p.titleOpacity = Integer.parseInt(val); markPersonalizationFieldDirty("titleOpacity"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.posx").getString(), String.valueOf(p.titlePosX), val -> {
                try { p.titlePosX = Integer.parseInt(val); markPersonalizationFieldDirty("titlePosX"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.posy").getString(), String.valueOf(p.titlePosY), val -> {
                try { p.titlePosY = Integer.parseInt(val); markPersonalizationFieldDirty("titlePosY"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.scale").getString(), String.valueOf(p.titleScale), val -> {
                try { p.titleScale = Integer.parseInt(val); markPersonalizationFieldDirty("titleScale"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.stay").getString(), String.valueOf(p.titleStay), val -> {
                try { p.titleStay = Integer.parseInt(val); markPersonalizationFieldDirty("titleStay"); } catch(Exception ignored) {}
            });

            addScrollableWidget(CycleButton.m_168916_(Boolean.TRUE.equals(p.titleShadow))
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.title_shadow"), (b, v) -> {
                        p.titleShadow = v;
                        markPersonalizationFieldDirty("titleShadow");
                    }));
            y += SPACING;
            y += 10;

            addTextLabel(Component.m_237115_("firststeps.config.section.subtitle").getString(), centerX - 100, y);
            y += 20;
            addScrollableWidget(CycleButton.m_168916_(Boolean.TRUE.equals(p.showSubtitle))
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.show_subtitle"), (b, v) -> {
                        p.showSubtitle = v;
                        markPersonalizationFieldDirty("showSubtitle");
                    }));
            y += SPACING;
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.color").getString(), String.format("%06X", p.subtitleColor), val -> {
                try { p.subtitleColor = parseHex(val); markPersonalizationFieldDirty("subtitleColor"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.opacity").getString(), String.valueOf(p.subtitleOpacity), val -> {
                try { p.subtitleOpacity = Integer.parseInt(val); markPersonalizationFieldDirty("subtitleOpacity"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.posx").getString(), String.valueOf(p.subtitlePosX), val -> {
                try { p.subtitlePosX = Integer.parseInt(val); markPersonalizationFieldDirty("subtitlePosX"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.posy").getString(), String.valueOf(p.subtitlePosY), val -> {
                try { p.subtitlePosY = Integer.parseInt(val); markPersonalizationFieldDirty("subtitlePosY"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.scale").getString(), String.valueOf(p.subtitleScale), val -> {
                try { p.subtitleScale = Integer.parseInt(val); markPersonalizationFieldDirty("subtitleScale"); } catch(Exception ignored) {}
            });
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.stay").getString(), String.valueOf(p.subtitleStay), val -> {
                try { p.subtitleStay = Integer.parseInt(val); markPersonalizationFieldDirty("subtitleStay"); } catch(Exception ignored) {}
            });

            addScrollableWidget(CycleButton.m_168916_(Boolean.TRUE.equals(p.subtitleShadow))
                    .m_168936_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.m_237115_("firststeps.config.subtitle_shadow"), (b, v) -> {
                        p.subtitleShadow = v;
                        markPersonalizationFieldDirty("subtitleShadow");
                    }));
            y += SPACING;
            y += 10;

            addTextLabel(Component.m_237115_("firststeps.config.section.sound").getString(), centerX - 100, y);
            y += 20;
            // Shows the global sound when the draft has none. The trimmed text is stored, with
            // null becoming empty.
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.sound").getString(), p.sound != null ? p.sound : cfg.enterSound, val -> {
                p.sound = val == null ? "" : val.trim();
                markPersonalizationFieldDirty("sound");
            });
            // Blank input stores 0, which isSoundDisabled treats as silent. Other numbers are
            // stored as typed, and unparsable text is ignored.
            y = addPersInput(centerX, y, Component.m_237115_("firststeps.config.prop.volume").getString(), String.valueOf(p.volume != null ? p.volume : cfg.soundVolume), val -> {
                if (val == null || val.isBlank()) {
                    p.volume = 0;
                    markPersonalizationFieldDirty("volume");
                    return;
                }
                try {
                    p.volume = Integer.parseInt(val);
                    markPersonalizationFieldDirty("volume");
                } catch(Exception ignored) {}
            });

            y += 10;

            // Clears the snapshot before resetting, so leaving the tab does not restore the old
            // overrides. It then saves and rebuilds from the reset values.
            addScrollableWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.reset_pers"), b -> {
                clearPersonalizationSnapshot();
                resetPersonalizationTargets(cfg);
                ModConfig.save();
                scrollOffset = 0;
                pendingInit = true;
            }).m_252987_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
            y += 25;

            // Order matters: savePers writes the draft, the snapshot is cleared so switchTab does
            // not restore over it, the config is saved, and the editor is reset before switching
            // to the structure list.
            addScrollableWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.apply"), b -> {
                savePers(p);
                clearPersonalizationSnapshot();
                ModConfig.save();
                resetPersonalizationEditorState();
                scrollOffset = 0;
                switchTab(TAB_STRUCTURE_LIST);
            }).m_252987_(centerX - 100, y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
            y += 25;

            maxScrollOffset = Math.max(0, y - (this.f_96544_ - BOTTOM_MARGIN) + scrollOffset + 10);
        }

        /**
         * Lays out two fixed rows of controls above the list, then the list buttons. The first row
         * holds search, select all, the disabled-view toggle and deselect; the second holds
         * personalize, reset, add and delete. The first row is 348 px wide and centered, starting
         * at the center minus 174.
         */
        private void buildStructureListTab() {
            maybeWarmObservedStructureRadii(false);
            int centerX = this.f_96543_ / 2;
            int y = TOP_MARGIN - scrollOffset;

            int controlsY = 35;
            int compactGap = 4;
            int searchWidth = 108;
            int selectAllW = 58;
            int selectDisabledW = 108;
            int deselectAllW = 58;
            int row1ButtonsWidth = selectAllW + selectDisabledW + deselectAllW + compactGap * 2;
            int row1TotalWidth = searchWidth + 8 + row1ButtonsWidth;
            int row1StartX = centerX - row1TotalWidth / 2;
            int row1ButtonsStartX = row1StartX + searchWidth + 8;

            searchBox = new EditBox(this.f_96547_, row1StartX, controlsY, searchWidth, 16, Component.m_237115_("firststeps.config.search"));
            searchBox.m_94144_(safeInputValue(searchQuery));
            // Every keystroke stores the lowercased text and schedules a full rebuild, with focus
            // returned to the new search box.
            searchBox.m_94151_(val -> {
                searchQuery = val == null ? "" : val.toLowerCase(Locale.ROOT);
                scrollOffset = 0;
                refocusSearchBoxAfterInit = true;
                pendingInit = true;
            });
            addFixedWidget(searchBox);

            // Selects every row in the current view, including auto-disabled ones when the
            // disabled view is shown. Existing selections stay.
            addFixedWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.select_all"), b -> {
                if (showingDisabledStructures) {
                    selectedStructures.addAll(getFilteredDisabledStructures());
                } else {
                    selectedStructures.addAll(getFilteredStructures());
                }
                scrollOffset = 0;
                pendingInit = true;
            }).m_252987_(row1ButtonsStartX, controlsY + 1, selectAllW, 14).m_253136_());

            // Switching views clears the selection, so ids that are no longer shown do not stay
            // selected.
            addFixedWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.select_disabled"), b -> {
                showingDisabledStructures = !showingDisabledStructures;
                selectedStructures.clear();
                scrollOffset = 0;
                pendingInit = true;
            }).m_252987_(row1ButtonsStartX + selectAllW + compactGap, controlsY + 1, selectDisabledW, 14).m_253136_());

            addFixedWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.deselect_all"), b -> {
                selectedStructures.clear();
                scrollOffset = 0;
                pendingInit = true;
            }).m_252987_(row1ButtonsStartX + selectAllW + compactGap + selectDisabledW + compactGap, controlsY + 1, deselectAllW, 14).m_253136_());

            int row2Y = controlsY + 18;
            int actionGap = 4;
            int personalizeW = 76;
            int resetW = 76;
            int addW = 72;
            int deleteW = 72;
            int row2StartX = centerX - (personalizeW + resetW + addW + deleteW + actionGap * 3) / 2;

            // With no selection, the editor targets all structures; otherwise the selected ids,
            // sorted by name, become the targets.
            addFixedWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.enable_pers"), b -> {
                editingAllStructures = selectedStructures.isEmpty();
                targetStructuresForPersonalization.clear();
                if (!editingAllStructures) {
                    targetStructuresForPersonalization.addAll(sortStructureIds(selectedStructures));
                }
                switchTab(TAB_PERSONALIZATION);
            }).m_252987_(row2StartX, row2Y, personalizeW, 14).m_253136_());

            // Removes the overrides of every selected id and rebuilds state. Does nothing when
            // nothing is selected.
            addFixedWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.reset_selected"), b -> {
                ModConfig cfg = ModConfig.getInstance();
                if (selectedStructures.isEmpty()) {
                    return;
                }

                for (String id : selectedStructures) {
                    resetStructurePersonalization(cfg, id);
                }
                rebuildAllStructureState(cfg);

                selectedStructures.clear();
                ModConfig.save();

                scrollOffset = 0;
                pendingInit = true;
            }).m_252987_(row2StartX + personalizeW + actionGap, row2Y, resetW, 14).m_253136_());

            // Normalizes the search box text into an id, records it once in the config's added
            // list, lists it with its own id as the name, and selects it. The search is set to the
            // id so the new row is the one shown. Blank input does nothing.
            addFixedWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.add_struct"), b -> {
                ModConfig cfg = ModConfig.getInstance();
                String rawInput = searchBox != null ? searchBox.m_94155_() : searchQuery;
                String val = normalizeStructureIdInput(rawInput);
                if (!val.isEmpty()) {
                    if (!cfg.addedStructures.contains(val)) {
                        cfg.addedStructures.add(val);
                    }
                    allStructures.putIfAbsent(val, val);
                    selectedStructures.clear();
                    selectedStructures.add(val);
                    searchQuery = val;
                    if (searchBox != null) {
                        searchBox.m_94144_(val);
                    }
                    ModConfig.save();

                    scrollOffset = 0;
                    pendingInit = true;
                }
            }).m_252987_(row2StartX + personalizeW + actionGap + resetW + actionGap, row2Y, addW, 14).m_253136_());

            // Deletes the selected ids, or the typed id when nothing is selected. Only ids in the
            // config's added list are removed, together with their list entry and override;
            // discovered or built-in ids are left alone.
            addFixedWidget(Button.m_253074_(Component.m_237115_("firststeps.config.button.del_struct"), b -> {
                ModConfig cfg = ModConfig.getInstance();
                String rawInput = searchBox != null ? searchBox.m_94155_() : searchQuery;
                String typedId = normalizeStructureIdInput(rawInput);
                LinkedHashSet<String> targetsToDelete = new LinkedHashSet<>(selectedStructures);
                if (targetsToDelete.isEmpty() && !typedId.isEmpty()) {
                    targetsToDelete.add(typedId);
                }

                boolean changed = false;
                for (String id : targetsToDelete) {
                    if (cfg.addedStructures.remove(id)) {
                        allStructures.remove(id);
                        cfg.customStructures.remove(id);
                        selectedStructures.remove(id);
                        changed = true;
                    }
                }

                if (changed) {
                    searchQuery = "";
                    if (searchBox != null) {
                        searchBox.m_94144_("");
                    }
                    ModConfig.save();

                    scrollOffset = 0;
                    pendingInit = true;
                }
            }).m_252987_(row2StartX + personalizeW + actionGap + resetW + actionGap + addW + actionGap, row2Y, deleteW, 14).m_253136_());

            buildStructureButtons();
        }

        private void applySearchFilter() {
            scrollOffset = 0;

            for (AbstractWidget w : scrollableWidgets) {
                try { m_169411_(w); } catch (Exception ignored) {}
            }
            scrollableWidgets.clear();

            buildStructureButtons();

            maxScrollOffset = Math.max(0, maxScrollOffset);

            updateCountInfo();

            updateScrollableWidgetsVisibility();

            if (searchBox != null) {
                m_7522_(searchBox);
            }
        }

        /**
         * Replaces the two count labels beside the Done button. Their x is just right of Done,
         * pulled left when needed so the wider text fits. On a 400-px screen Done spans 100..300,
         * giving 308, while 60-px text would allow 332, so 308 is used. Off the list tab it only
         * removes the labels.
         */
        private void updateCountInfo() {
            for (AbstractWidget w : countInfoWidgets) {
                try { m_169411_(w); } catch (Exception ignored) {}
                fixedWidgets.remove(w);
            }
            countInfoWidgets.clear();

            if (currentTab != TAB_STRUCTURE_LIST) {
                return;
            }

            int doneX = this.f_96543_ / 2 - 100;
            int doneY = this.f_96544_ - 27;

            String totalText = Component.m_237110_("firststeps.config.info.total", filteredStructureCount).getString();
            String modText = Component.m_237110_("firststeps.config.info.modules", filteredModCount).getString();
            int infoX = Math.min(this.f_96543_ - Math.max(this.f_96547_.m_92895_(totalText), this.f_96547_.m_92895_(modText)) - 8, doneX + BUTTON_WIDTH + 8);

            // A label that is only drawn. Its click override returns false, so clicks pass
            // through.
            AbstractWidget w1 = new AbstractWidget(infoX, doneY + 1, this.f_96547_.m_92895_(totalText), 10, Component.m_237113_(totalText)) {
                {
                    f_93623_ = false;
                }

                @Override
                protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.m_280488_(Minecraft.m_91087_().f_91062_, totalText, m_252754_(), m_252907_(), 0xFFFFFF99);
                }

                @Override
                protected void m_168797_(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    return false;
                }
            };
            AbstractWidget w2 = new AbstractWidget(infoX, doneY + 11, this.f_96547_.m_92895_(modText), 10, Component.m_237113_(modText)) {
                {
                    f_93623_ = false;
                }

                @Override
                protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.m_280488_(Minecraft.m_91087_().f_91062_, modText, m_252754_(), m_252907_(), 0xFFFFFF99);
                }

                @Override
                protected void m_168797_(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    return false;
                }
            };
            countInfoWidgets.add(w1);
            countInfoWidgets.add(w2);
            addFixedWidget(w1);
            addFixedWidget(w2);
        }

        /**
         * List row that precomputes two labels: a short one, and one with the full description for
         * hovering. It draws its own text, in a color that marks structure sets, disabled rows and
         * inactive buttons.
         */
        private class StructureButton extends Button {
            private final String baseText;
            private final String desc;
            private final boolean selected;
            private final boolean disabled;
            private final boolean isStructureSet;
            private final Component normalMessage;
            private final Component hoverMessage;

            public StructureButton(int x, int y, int w, int h, String baseText, boolean selected, boolean disabled,
                                   String desc, boolean isStructureSet, Button.OnPress onPress) {
                super(x, y, w, h, Component.m_237113_(baseText), onPress, Button.f_252438_);
                this.baseText = baseText;
                this.selected = selected;
                this.disabled = disabled;
                this.isStructureSet = isStructureSet;
                this.desc = desc;
                this.normalMessage = buildNormalMessage();
                this.hoverMessage = buildHoverMessage();
                this.m_93666_(this.normalMessage);
            }

            /**
             * Sets are gray, disabled rows get a cross prefix in red, and other rows are plain.
             */
            private Component buildBaseLabel() {
                Component base;
                if (isStructureSet) {
                    base = Component.m_237113_(baseText).m_130940_(ChatFormatting.GRAY);
                } else if (disabled) {
                    base = Component.m_237113_("✖ " + baseText).m_130940_(ChatFormatting.RED);
                } else {
                    base = Component.m_237113_(baseText);
                }
                return base;
            }

            /**
             * Selected sets get a yellow check, and other selected rows a green one.
             */
            private Component appendSelectionMarker(Component message) {
                if (selected) {
                    if (isStructureSet) {
                        return message.m_6881_().m_7220_(Component.m_237113_(" ✔").m_130940_(ChatFormatting.YELLOW));
                    }
                    return message.m_6881_().m_7220_(Component.m_237113_(" ✔").m_130940_(ChatFormatting.GREEN));
                }
                return message;
            }

            /**
             * Shows only a short tag: the manually-disabled label when the description is exactly
             * that text, and the generic modified label otherwise. Sets get no tag.
             */
            private Component buildNormalMessage() {
                Component message = buildBaseLabel();
                if (!isStructureSet && !desc.isEmpty()) {
                    String manualDisabledText = Component.m_237115_("firststeps.config.label.manually_disabled").getString();
                    String label = desc.equals(manualDisabledText)
                            ? manualDisabledText
                            : Component.m_237115_("firststeps.config.label.modified").getString();
                    message = message.m_6881_().m_7220_(Component.m_237113_(" " + label).m_130940_(ChatFormatting.YELLOW));
                }
                return appendSelectionMarker(message);
            }

            /**
             * Shows the full description, except when it equals one of the two standard labels, in
             * which case that label is used.
             */
            private Component buildHoverMessage() {
                if (desc.isEmpty()) {
                    return normalMessage;
                }
                String customizedText = Component.m_237115_("firststeps.config.label.modified").getString();
                String manualDisabledText = Component.m_237115_("firststeps.config.label.manually_disabled").getString();
                String hoverSuffix;
                if (desc.equals(manualDisabledText)) {
                    hoverSuffix = " " + manualDisabledText;
                } else if (desc.equals(customizedText)) {
                    hoverSuffix = " " + customizedText;
                } else {
                    hoverSuffix = " " + desc;
                }
                Component message = buildBaseLabel().m_6881_()
                        .m_7220_(Component.m_237113_(hoverSuffix).m_130940_(ChatFormatting.YELLOW));
                return appendSelectionMarker(message);
            }

            @Override
            protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                // The hover label applies when m_274382_() is true and there is a description. The
                // message is only replaced when it differs by reference, so a frame with no change
                // leaves it alone.
                Component expectedMessage = this.m_274382_() && !desc.isEmpty() ? hoverMessage : normalMessage;
                if (this.m_6035_() != expectedMessage) {
                    this.m_93666_(expectedMessage);
                }
                int textColor;
                if (isStructureSet) {
                    textColor = 0xFFAAAAAA;
                } else if (disabled) {
                    textColor = 0xFFFF5555;
                } else {
                    textColor = this.f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0;
                }
                // Centered, but never closer than 4 px to the left edge: a 330-px label on a
                // 310-px row starts at x + 4. With a height of 16, the text sits 4 px down.
                int textX = this.m_252754_() + Math.max(4, (this.m_5711_() - ConfigScreen.this.f_96547_.m_92852_(expectedMessage)) / 2);
                int textY = this.m_252907_() + (this.m_93694_() - 8) / 2;
                graphics.m_280430_(ConfigScreen.this.f_96547_, expectedMessage, textX, textY, textColor);
            }
        }

        /**
         * Builds one row per filtered structure, grouped by namespace with a header for each
         * group, and records the totals for the count labels. The list starts at y 73, below the
         * two control rows, minus the scroll offset.
         */
        private void buildStructureButtons() {
            int centerX = this.f_96543_ / 2;
            int controlsY = 35;
            int row2Y = controlsY + 18;
            int listStartY = row2Y + 20;
            List<String> filtered = showingDisabledStructures ? getFilteredDisabledStructures() : getFilteredStructures();
            Map<String, List<String>> groupedStructures = groupStructuresByCategory(filtered);

            filteredStructureCount = filtered.size();
            // Counts distinct display labels, so aliases that share a label count as one.
            filteredModCount = (int) filtered.stream().map(this::getDisplayNamespace).distinct().count();
            int y = listStartY - scrollOffset;
            ModConfig cfg = ModConfig.getInstance();

            for (Map.Entry<String, List<String>> entry : groupedStructures.entrySet()) {
                entry.getValue().sort(this::compareStructureListOrder);
                // Adds a 4-px gap before every group except the first.
                if (y != listStartY - scrollOffset) {
                    y += 4;
                }
                String categoryDisplayName = getStructureCategoryDisplayName(entry.getKey());
                addTextLabel(categoryDisplayName, centerX - this.f_96547_.m_92895_(categoryDisplayName) / 2, y, 0xFFFF80A0);
                y += 10;

                for (String id : entry.getValue()) {
                    // A set row counts as selected only when all of its members are selected, and
                    // it is never shown as disabled or given a description.
                    boolean isSet = StructureFilterRules.isStructureSet(id);

                    boolean isSelected;
                    boolean isDisabled;
                    String displayDesc;
                    if (isSet) {
                        Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                        long selectedCount = members.stream().filter(selectedStructures::contains).count();
                        isSelected = (selectedCount == members.size());
                        isDisabled = false;
                        displayDesc = "";
                    } else {
                        isSelected = selectedStructures.contains(id);
                        isDisabled = isListedDisabledStructure(id);
                        String desc = getCustomDescription(cfg, id);
                        String disableReason = getStructureDisableReason(id);
                        displayDesc = disableReason.isEmpty() ? desc : (desc.isEmpty() ? disableReason : disableReason + "；" + desc);
                    }

                    // Rows are 310 px wide, centered, and 18 px apart.
                    StructureButton btn = new StructureButton(centerX - 155, y, 310, 16, getStructureListButtonText(id), isSelected, isDisabled, displayDesc, isSet, b -> {
                        // Clicking a set selects all its members, or clears them all when all were
                        // already selected; clicking a structure toggles just that structure. Both
                        // schedule a rebuild that keeps the scroll position.
                        if (isSet) {
                            Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                            long selectedCount = members.stream().filter(selectedStructures::contains).count();
                            if (selectedCount == members.size()) {
                                selectedStructures.removeAll(members);
                            } else {
                                selectedStructures.addAll(members);
                            }
                        } else {
                            if (selectedStructures.contains(id)) selectedStructures.remove(id);
                            else selectedStructures.add(id);
                        }
                        pendingInit = true;
                        if (maxScrollOffset > 0) {
                            scrollOffset = Math.min(scrollOffset, maxScrollOffset);
                        }
                    });
                    addScrollableWidget(btn);
                    y += 18;
                }
            }
            y += 10;

            // Same content-end formula as the other tabs, measured after the last row plus 10 px.
            maxScrollOffset = Math.max(0, y - (this.f_96544_ - BOTTOM_MARGIN) + scrollOffset + 10);
        }

        private List<String> getFilteredStructures() {
            return getFilteredStructures(false);
        }

        /**
         * Collapses ids that share a namespace and display name (ignoring case) to the first
         * canonical id, then filters by matching the search text against the id or the display
         * name. Auto-disabled structures are hidden unless showDisabledOnly is set, and the result
         * is sorted. An empty query matches every id, and searching "city" keeps
         * "minecraft:ancient_city" through its id alone.
         */
        private List<String> getFilteredStructures(boolean showDisabledOnly) {
            String q = searchQuery == null ? "" : searchQuery.toLowerCase(Locale.ROOT);
            LinkedHashMap<String, String> uniqueByDisplayKey = new LinkedHashMap<>();
            for (String id : allStructures.keySet()) {
                if (id == null) {
                    continue;
                }
                String canonicalId = getCanonicalStructureListId(id);
                String displayKey = getStructureNamespace(canonicalId).toLowerCase(Locale.ROOT)
                        + "|"
                        + getStructureListDisplayName(canonicalId).toLowerCase(Locale.ROOT);
                uniqueByDisplayKey.putIfAbsent(displayKey, canonicalId);
            }

            return uniqueByDisplayKey.values().stream()
                    .filter(id -> {
                        String translatedName = getStructureListDisplayName(id);
                        String safeTranslatedName = translatedName == null ? id : translatedName;
                        return id.toLowerCase(Locale.ROOT).contains(q) || safeTranslatedName.toLowerCase(Locale.ROOT).contains(q);
                    })
                    .filter(id -> showDisabledOnly || !isAutoDisabledStructure(id))
                    .sorted(this::compareStructureListOrder)
                    .collect(Collectors.toList());
        }

        /**
         * Vanilla structures come first, then namespaces by display label, then names, all
         * compared ignoring case.
         */
        private int compareStructureListOrder(String left, String right) {
            boolean leftVanilla = "minecraft".equals(getStructureNamespace(left));
            boolean rightVanilla = "minecraft".equals(getStructureNamespace(right));
            if (leftVanilla != rightVanilla) {
                return leftVanilla ? -1 : 1;
            }

            int namespaceCompare = getDisplayNamespace(left).compareToIgnoreCase(getDisplayNamespace(right));
            if (namespaceCompare != 0) {
                return namespaceCompare;
            }

            return getStructureListDisplayName(left).compareToIgnoreCase(getStructureListDisplayName(right));
        }

        /**
         * An id without a colon belongs to "minecraft".
         */
        private String getStructureNamespace(String id) {
            if (id == null || id.isBlank() || !id.contains(":")) {
                return "minecraft";
            }
            return id.substring(0, id.indexOf(':'));
        }

        /**
         * Vanilla ids show as "Minecraft". A fixed set of other namespaces map to display labels,
         * with aliases sharing one label, and any other namespace is shown as is.
         */
        private String getDisplayNamespace(String id) {
            String namespace = getStructureNamespace(id);
            if (namespace == null || namespace.isBlank() || "minecraft".equalsIgnoreCase(namespace)) {
                return "Minecraft";
            }
            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "terralith" -> "Terralith";
                case "trek" -> "Trek";
                case "qraftyfied", "qrafty", "mr_qraftyfied" -> "qraftyfied: STRUCTURES";
                case "repurposed_structures" -> "Repurposed Structures";
                case "biomesoplenty" -> "BiomesOPlenty";
                case "mvs" -> "MVS - Moog's Voyager Structures";
                case "structory" -> "Structory";
                case "additionalstructures" -> "AdditionalStructures";
                case "dungeonsandtaverns" -> "Dungeons and Taverns";
                default -> namespace;
            };
        }

        private String getStructureCategory(String id) {
            String normalized = normalizeKnownStructureId(id);
            String path = normalized.contains(":") ? normalized.substring(normalized.indexOf(':') + 1) : normalized;
            if (matchesCategoryRules(path,
                    "village", "town", "city", "settlement", "camp", "campsite", "outpost", "fort", "fortress",
                    "castle", "keep", "manor", "mansion", "residence", "citadel", "lodge", "barn", "smithy")) {
                return "settlements";
            }
            if (matchesCategoryRules(path,
                    "temple", "shrine", "pyramid", "monument", "church", "cathedral", "monastery",
                    "mausoleum", "sanctum", "sanctuary")) {
                return "temples";
            }
            if (matchesCategoryRules(path, "tower", "watchtower", "lighthouse", "spire", "obelisk", "windmill", "watermill")) {
                return "towers";
            }
            if (matchesCategoryRules(path, "dungeon", "crypt", "catacomb", "lair", "stronghold", "mineshaft", "chambers", "cave", "bunker", "burrow", "sewer", "grotto", "vault")) {
                return "dungeons";
            }
            if (matchesCategoryRules(path, "ruin", "ruins", "rubble", "fossil", "wreck", "portal", "remains", "remain", "debris", "shipwreck")) {
                return "ruins";
            }
            if (matchesCategoryRules(path, "tree", "hive", "oasis", "spring", "waterfall", "island", "reef", "geode", "vent", "garden", "hill", "pool", "pit")) {
                return "nature";
            }
            return "other";
        }

        private boolean matchesCategoryRules(String path, String... rules) {
            if (path == null || path.isBlank() || rules == null) {
                return false;
            }
            String lowerPath = path.toLowerCase(Locale.ROOT);
            for (String rule : rules) {
                if (rule == null || rule.isBlank()) {
                    continue;
                }
                String lowerRule = rule.toLowerCase(Locale.ROOT);
                if (lowerPath.equals(lowerRule)
                        || lowerPath.startsWith(lowerRule + "_")
                        || lowerPath.endsWith("_" + lowerRule)
                        || lowerPath.contains("_" + lowerRule + "_")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Given a namespace group key, returns its display label through getDisplayNamespace, so
         * "minecraft" gives "Minecraft".
         */
        private String getStructureCategoryDisplayName(String categoryKey) {
            if (categoryKey == null || categoryKey.isBlank() || "minecraft".equalsIgnoreCase(categoryKey)) {
                return getDisplayNamespace("minecraft:any");
            }
            return getDisplayNamespace(categoryKey + ":any");
        }

        private String getStructureListModLabel(String id) {
            return getDisplayNamespace(id);
        }

        /**
         * Uses the display name and, for structure sets, appends the member count, e.g. "Name
         * (3)". The result is cached until the next init.
         */
        private String getStructureListButtonText(String id) {
            String cached = buttonTextCache.get(id);
            if (cached != null) {
                return cached;
            }
            String result = getStructureListDisplayName(id);
            try {
                if (StructureFilterRules.isStructureSet(id)) {
                    Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                    result = result + " (" + members.size() + ")";
                }
            } catch (Exception ignored) {
            }
            buttonTextCache.put(id, result);
            return result;
        }

        /**
         * Groups ids by namespace. The vanilla group is created first so it comes first, other
         * groups follow the first-seen order of their canonical namespace, and empty groups are
         * removed. Duplicate ids are dropped.
         */
        private Map<String, List<String>> groupStructuresByCategory(List<String> ids) {
            LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
            grouped.put("minecraft", new ArrayList<>());
            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            if (ids != null) {
                uniqueIds.addAll(ids);
            }
            for (String id : uniqueIds) {
                String namespace = getStructureNamespace(id);
                if ("minecraft".equalsIgnoreCase(namespace)) {
                    grouped.computeIfAbsent("minecraft", key -> new ArrayList<>()).add(id);
                    continue;
                }
                String canonical = getCanonicalNamespace(namespace);
                grouped.computeIfAbsent(canonical, key -> new ArrayList<>()).add(id);
            }
            grouped.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            return grouped;
        }

        /**
         * Folds alias namespaces into one group key; every other namespace is lowercased.
         */
        private String getCanonicalNamespace(String namespace) {
            if (namespace == null || namespace.isBlank()) {
                return "minecraft";
            }
            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "qrafty", "mr_qraftyfied" -> "qraftyfied";
                default -> namespace.toLowerCase(Locale.ROOT);
            };
        }

        /**
         * Same rules as normalizeKnownStructureId, so "Igloo " becomes "minecraft:igloo".
         */
        private String normalizeStructureIdInput(String rawInput) {
            if (rawInput == null) {
                return "";
            }
            String val = rawInput.trim().toLowerCase(Locale.ROOT);
            if (val.isEmpty()) {
                return "";
            }
            if (!val.contains(":")) {
                val = "minecraft:" + val;
            }
            return val;
        }

        /**
         * Places the label at the left and a 90-px box whose right edge is at centerX + 100,
         * lining up with the 200-px buttons. Returns the y for the next row, 20 px lower.
         */
        private int addCompactGlobalInput(int centerX, int y, String label, String value, Consumer<String> responder) {
            addTextLabel(label, centerX - 100, y + 4);
            int inputRightX = centerX + 100;
            int inputX = inputRightX - COMPACT_INPUT_WIDTH;
            EditBox input = new EditBox(this.f_96547_, inputX, y, COMPACT_INPUT_WIDTH, 16, Component.m_237113_(label));
            input.m_94144_(safeInputValue(value));
            input.m_94151_(responder);
            addScrollableWidget(input);
            return y + 20;
        }

        /**
         * Places the label on the left and a 100-px box starting at the center. Returns y + 20.
         */
        private int addPersInput(int centerX, int y, String label, String value, Consumer<String> responder) {
            addTextLabel(label, centerX - 100, y + 4);
            EditBox input = new EditBox(this.f_96547_, centerX, y, 100, 16, Component.m_237113_(label));
            input.m_94144_(safeInputValue(value));
            input.m_94151_(responder);
            addScrollableWidget(input);
            return y + 20;
        }

        /**
         * Scrollable, non-interactive label for text that is already wrapped.
         */
        private void addTextLabel(FormattedCharSequence text, int x, int y, int color) {
            addScrollableWidget(new AbstractWidget(x, y, this.f_96547_.m_92724_(text), 10, Component.m_237119_()) {
                {
                    f_93623_ = false;
                }

                @Override
                protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.m_280648_(Minecraft.m_91087_().f_91062_, text, m_252754_(), m_252907_(), color);
                }

                @Override
                protected void m_168797_(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }

        /**
         * Fixed label for wrapped text, used by the error page.
         */
        private void addFixedFormattedLabel(FormattedCharSequence text, int x, int y, int color) {
            addFixedWidget(new AbstractWidget(x, y, this.f_96547_.m_92724_(text), 10, Component.m_237119_()) {
                {
                    f_93623_ = false;
                }

                @Override
                protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.m_280648_(Minecraft.m_91087_().f_91062_, text, m_252754_(), m_252907_(), color);
                }

                @Override
                protected void m_168797_(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }

        /**
         * Fixed single-row label, used by the error page.
         */
        private void addFixedLabel(String text, int x, int y, int color) {
            addFixedWidget(new AbstractWidget(x, y, this.f_96547_.m_92895_(text), 10, Component.m_237113_(text)) {
                {
                    f_93623_ = false;
                }

                @Override
                protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.m_280488_(Minecraft.m_91087_().f_91062_, text, m_252754_(), m_252907_(), color);
                }

                @Override
                protected void m_168797_(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }

        private void addTextLabel(String text, int x, int y) {
            addTextLabel(text, x, y, 0xFFFFFFFF);
        }

        /**
         * Scrollable single-row label. Its click override returns false, so clicks reach the
         * widgets behind it.
         */
        private void addTextLabel(String text, int x, int y, int color) {
            addScrollableWidget(new AbstractWidget(x, y, this.f_96547_.m_92895_(text), 10, Component.m_237113_(text)) {
                {
                    f_93623_ = false;
                }

                @Override
                protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.m_280488_(Minecraft.m_91087_().f_91062_, text, m_252754_(), m_252907_(), color);
                }

                @Override
                protected void m_168797_(NarrationElementOutput narrationElementOutput) {
                }

                @Override
                public boolean m_6375_(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }

        /**
         * Strips "#" and parses base 16 as a long before narrowing to int, so "#FF8800" gives
         * 0xFF8800. Invalid text throws NumberFormatException, which the callers catch.
         */
        private int parseHex(String val) {
            return (int) Long.parseLong(val.replace("#", ""), 16);
        }

        /**
         * Writes the draft into the config for the current targets. A global edit updates the
         * global fields, then rewrites every non-auto-disabled structure's override as its
         * effective settings compacted against the new globals, so overrides that now match are
         * dropped. This path returns before the cleanup at the end.
         */
        private void savePers(ModConfig.Personalization p) {
            ModConfig cfg = ModConfig.getInstance();
            if (isEditingGlobalPersonalization()) {
                applyPersonalizationToGlobal(cfg, p);
                ModConfig.Personalization newBase = createPersonalizationFromGlobal(cfg);
                for (String id : sortStructureIds(allStructures.keySet())) {
                    if (isAutoDisabledStructure(id)) {
                        continue;
                    }
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, id);
                    ModConfig.Personalization compact = compactPersonalizationAgainstBase(newBase, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(id);
                    } else {
                        cfg.customStructures.put(id, compact.copy());
                    }
                }
                clearPersonalizationEditorDraft();
                return;
            }

            // When the targets are members of one structure set, the touched fields are merged
            // into the parent's effective settings and stored on the parent. The members' own
            // overrides are removed so they follow the parent.
            List<String> targets = getActivePersonalizationTargets();
            String commonSetParent = findCommonStructureSetParent(targets);
            if (commonSetParent != null) {
                ModConfig.Personalization effective = getEffectivePersonalization(cfg, commonSetParent);
                if (isBatchPersonalizationEdit()) {
                    applyDirtyFieldsToPersonalization(effective, p);
                } else {
                    effective = mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, commonSetParent), p);
                }
                ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, commonSetParent, effective);
                if (compact == null) {
                    cfg.customStructures.remove(commonSetParent);
                } else {
                    cfg.customStructures.put(commonSetParent, compact.copy());
                }

                for (String target : targets) {
                    cfg.customStructures.remove(target);
                }
            } else if (isBatchPersonalizationEdit()) {
                for (String target : targets) {
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, target);
                    applyDirtyFieldsToPersonalization(effective, p);
                    ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(target);
                    } else {
                        cfg.customStructures.put(target, compact.copy());
                    }
                }
            } else {
                for (String target : targets) {
                    ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, p);
                    if (compact == null) {
                        cfg.customStructures.remove(target);
                    } else {
                        cfg.customStructures.put(target, compact.copy());
                    }
                }
            }
            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
            clearPersonalizationEditorDraft();
        }

        /**
         * Copies only the fields marked as touched during this draft; untouched fields keep each
         * target's own value.
         */
        private void applyDirtyFieldsToPersonalization(ModConfig.Personalization target, ModConfig.Personalization source) {
            if (dirtyPersonalizationFields.contains("showTitle")) target.showTitle = source.showTitle;
            if (dirtyPersonalizationFields.contains("titleColor")) target.titleColor = source.titleColor;
            if (dirtyPersonalizationFields.contains("titleOpacity")) target.titleOpacity = source.titleOpacity;
            if (dirtyPersonalizationFields.contains("titlePosX")) target.titlePosX = source.titlePosX;
            if (dirtyPersonalizationFields.contains("titlePosY")) target.titlePosY = source.titlePosY;
            if (dirtyPersonalizationFields.contains("titleScale")) target.titleScale = source.titleScale;
            if (dirtyPersonalizationFields.contains("titleStay")) target.titleStay = source.titleStay;
            if (dirtyPersonalizationFields.contains("titleShadow")) target.titleShadow = source.titleShadow;
            if (dirtyPersonalizationFields.contains("showSubtitle")) target.showSubtitle = source.showSubtitle;
            if (dirtyPersonalizationFields.contains("subtitleColor")) target.subtitleColor = source.subtitleColor;
            if (dirtyPersonalizationFields.contains("subtitleOpacity")) target.subtitleOpacity = source.subtitleOpacity;
            if (dirtyPersonalizationFields.contains("subtitlePosX")) target.subtitlePosX = source.subtitlePosX;
            if (dirtyPersonalizationFields.contains("subtitlePosY")) target.subtitlePosY = source.subtitlePosY;
            if (dirtyPersonalizationFields.contains("subtitleScale")) target.subtitleScale = source.subtitleScale;
            if (dirtyPersonalizationFields.contains("subtitleStay")) target.subtitleStay = source.subtitleStay;
            if (dirtyPersonalizationFields.contains("subtitleShadow")) target.subtitleShadow = source.subtitleShadow;
            if (dirtyPersonalizationFields.contains("showPrefix")) target.showPrefix = source.showPrefix;
            if (dirtyPersonalizationFields.contains("prefixColor")) target.prefixColor = source.prefixColor;
            if (dirtyPersonalizationFields.contains("sound")) target.sound = source.sound;
            if (dirtyPersonalizationFields.contains("volume")) target.volume = source.volume;
        }

        /**
         * Builds the hover description for a structure row. Fully-off overrides give the
         * manually-disabled label. Otherwise the auto-disabled and custom overrides are merged
         * over the base and compacted back, and the differing fields are listed per section,
         * joined with "/", with sections joined by "；". A scale override plus a volume override
         * give "<title>：<scale>；<sound>：<volume> 50". With no content the generic modified label
         * is returned, and an id without differences or a stored override gives an empty string.
         */
        private String getCustomDescription(ModConfig cfg, String id) {
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return Component.m_237115_("firststeps.config.label.manually_disabled").getString();
            }
            ModConfig.Personalization source = getPersonalizationBaseForStructure(cfg, id);
            if (cfg != null) {
                if (isAutoDisabledStructure(id) && cfg.autoDisabledStructures != null) {
                    ModConfig.Personalization autoEntry = cfg.autoDisabledStructures.get(id);
                    if (autoEntry != null) {
                        source = mergePersonalizationWithBase(source, autoEntry);
                    }
                }
                if (cfg.customStructures != null) {
                    ModConfig.Personalization customEntry = cfg.customStructures.get(id);
                    if (customEntry != null) {
                        source = mergePersonalizationWithBase(source, customEntry);
                    }
                }
            }
            ModConfig.Personalization p = compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
            if (p == null) {
                if (cfg.customStructures == null || !cfg.customStructures.containsKey(id)) {
                    return "";
                }
                p = cfg.customStructures.get(id);
            }
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return Component.m_237115_("firststeps.config.label.manually_disabled").getString();
            }

            String shadowText = Component.m_237115_("firststeps.config.prop.shadow").getString();
            String onText = Component.m_237115_("firststeps.config.prop.on").getString();
            String offText = Component.m_237115_("firststeps.config.prop.off").getString();
            String volumeText = Component.m_237115_("firststeps.config.prop.volume").getString();

            List<String> titleChanged = new ArrayList<>();
            // A title turned off lists only "off" and hides its other changed fields.
            if (p.showTitle != null && !p.showTitle) {
                titleChanged.add(offText);
            } else {
                if (p.showTitle != null) titleChanged.add(onText);
                if (p.titleColor != null) titleChanged.add(Component.m_237115_("firststeps.config.prop.color").getString());
                if (p.titleOpacity != null) titleChanged.add(Component.m_237115_("firststeps.config.prop.opacity").getString());
                if (p.titlePosX != null) titleChanged.add(Component.m_237115_("firststeps.config.prop.posx").getString());
                if (p.titlePosY != null) titleChanged.add(Component.m_237115_("firststeps.config.prop.posy").getString());
                if (p.titleScale != null) titleChanged.add(Component.m_237115_("firststeps.config.prop.scale").getString());
                if (p.titleStay != null) titleChanged.add(Component.m_237115_("firststeps.config.prop.stay").getString());
                if (p.titleShadow != null) titleChanged.add(shadowText + (p.titleShadow ? onText : offText));
            }

            List<String> subtitleChanged = new ArrayList<>();
            if (p.showSubtitle != null && !p.showSubtitle) {
                subtitleChanged.add(offText);
            } else {
                if (p.showSubtitle != null) subtitleChanged.add(onText);
                if (p.subtitleColor != null) subtitleChanged.add(Component.m_237115_("firststeps.config.prop.color").getString());
                if (p.subtitleOpacity != null) subtitleChanged.add(Component.m_237115_("firststeps.config.prop.opacity").getString());
                if (p.subtitlePosX != null) subtitleChanged.add(Component.m_237115_("firststeps.config.prop.posx").getString());
                if (p.subtitlePosY != null) subtitleChanged.add(Component.m_237115_("firststeps.config.prop.posy").getString());
                if (p.subtitleScale != null) subtitleChanged.add(Component.m_237115_("firststeps.config.prop.scale").getString());
                if (p.subtitleStay != null) subtitleChanged.add(Component.m_237115_("firststeps.config.prop.stay").getString());
                if (p.subtitleShadow != null) subtitleChanged.add(shadowText + (p.subtitleShadow ? onText : offText));
            }

            List<String> prefixChanged = new ArrayList<>();
            if (p.showPrefix != null && !p.showPrefix) {
                prefixChanged.add(offText);
            } else {
                if (p.showPrefix != null) prefixChanged.add(onText);
                if (p.prefixColor != null) prefixChanged.add(Component.m_237115_("firststeps.config.prop.color").getString());
            }

            List<String> soundChanged = new ArrayList<>();
            // The sound state uses the override where it is set and the merged value otherwise, so
            // an override that changes only the volume can still report the sound as off.
            String effectiveSound = p.sound != null ? p.sound : (source.sound != null ? source.sound : "");
            Integer effectiveVolume = p.volume != null ? p.volume : (source.volume != null ? source.volume : 0);
            boolean soundIsOff = isSoundDisabled(effectiveSound, effectiveVolume);
            if (soundIsOff) {
                soundChanged.add(offText);
            } else {
                if (p.sound != null) soundChanged.add(Component.m_237115_("firststeps.config.prop.replace").getString());
                if (p.volume != null) soundChanged.add(volumeText + " " + p.volume);
            }

            List<String> sections = new ArrayList<>();
            if (!titleChanged.isEmpty()) sections.add(Component.m_237115_("firststeps.config.section.maintitle").getString() + "：" + String.join("/", titleChanged));
            if (!subtitleChanged.isEmpty()) sections.add(Component.m_237115_("firststeps.config.section.subtitle").getString() + "：" + String.join("/", subtitleChanged));
            if (!prefixChanged.isEmpty()) sections.add(Component.m_237115_("firststeps.config.show_prefix").getString() + "：" + String.join("/", prefixChanged));
            if (!soundChanged.isEmpty()) sections.add(Component.m_237115_("firststeps.config.section.sound").getString() + "：" + String.join("/", soundChanged));

            String result = String.join("；", sections);
            return result.isEmpty() ? Component.m_237115_("firststeps.config.label.modified").getString() : result;
        }

        private boolean isPersonalizationFullyDisabled(ModConfig.Personalization p) {
            return p != null
                    && Boolean.FALSE.equals(p.showTitle)
                    && Boolean.FALSE.equals(p.showSubtitle)
                    && isSoundDisabled(p.sound, p.volume);
        }

        /**
         * Runs any scheduled rebuild before drawing, then dims the screen. Visible scrollable
         * widgets are drawn between the m_280588_ call for the scroll band and the m_280618_ call,
         * then fixed widgets whose f_93624_ flag is set, then the scrollbar when there is anything
         * to scroll.
         */
        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (pendingInit) {
                pendingInit = false;
                m_7856_();
            }

            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x60000000);

            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();
            graphics.m_280588_(0, scrollAreaTop, this.f_96543_, scrollAreaBottom);

            for (GuiEventListener widget : activeChildren) {
                // activeChildren also holds the fixed widgets. They are skipped here so each is
                // drawn only once, after the scrolled content.
                if (!fixedWidgets.contains(widget)) {
                    ((AbstractWidget) widget).m_88315_(graphics, mouseX, mouseY, partialTick);
                }
            }
            graphics.m_280618_();

            for (AbstractWidget widget : fixedWidgets) {
                if (widget.f_93624_) {
                    widget.m_88315_(graphics, mouseX, mouseY, partialTick);
                }
            }

            if (maxScrollOffset > 0) {
                int scrollBarX = getScrollbarVisualX();
                int trackHeight = getScrollbarTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(scrollAreaTop, trackHeight, thumbHeight);

                graphics.m_280509_(scrollBarX, scrollAreaTop, scrollBarX + SCROLLBAR_VISUAL_WIDTH, scrollAreaBottom, 0xAA000000);
                graphics.m_280509_(scrollBarX, thumbY, scrollBarX + SCROLLBAR_VISUAL_WIDTH, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFE0C56A : 0xFFD8B84A);
            }
        }

        /**
         * The list tab's band starts at 72, below its two control rows; the other tabs start at
         * TOP_MARGIN.
         */
        private int getScrollAreaTop() {
            return currentTab == TAB_STRUCTURE_LIST ? 72 : TOP_MARGIN;
        }

        private int getScrollAreaBottom() {
            return this.f_96544_ - BOTTOM_MARGIN;
        }

        private int getScrollbarVisualX() {
            return this.f_96543_ - SCROLLBAR_RIGHT_MARGIN - SCROLLBAR_VISUAL_WIDTH;
        }

        private int getScrollbarHitboxLeft() {
            return getScrollbarVisualX() - SCROLLBAR_VISUAL_WIDTH;
        }

        private int getScrollbarHitboxRight() {
            return getScrollbarHitboxLeft() + SCROLLBAR_HITBOX_WIDTH;
        }

        /**
         * At least 1, so the thumb math never divides zero by zero on a very short screen.
         */
        private int getScrollbarTrackHeight() {
            return Math.max(1, getScrollAreaBottom() - getScrollAreaTop());
        }

        /**
         * The thumb length is the visible share of the content, at least 20 px. With a 293-px
         * track and 293 px to scroll, the share is 293/586, giving 146 px.
         */
        private int getThumbHeight(int trackHeight) {
            return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, (int) ((float) trackHeight / (maxScrollOffset + trackHeight) * trackHeight));
        }

        /**
         * Maps the offset proportionally onto the thumb's travel. With a track of 293 and a thumb
         * of 146, the travel is 147, so an offset of 100 out of 293 puts the thumb 50 px below the
         * band top.
         */
        private int getThumbY(int scrollAreaTop, int trackHeight, int thumbHeight) {
            if (maxScrollOffset <= 0) {
                return scrollAreaTop;
            }
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) {
                return scrollAreaTop;
            }
            return scrollAreaTop + Math.round((float) scrollOffset / maxScrollOffset * travel);
        }

        /**
         * True only when there is something to scroll and the cursor is in the widened hitbox
         * within the band's height.
         */
        private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
            return maxScrollOffset > 0
                    && mouseX >= getScrollbarHitboxLeft()
                    && mouseX <= getScrollbarHitboxRight()
                    && mouseY >= getScrollAreaTop()
                    && mouseY <= getScrollAreaBottom();
        }

        /**
         * Inverse of getThumbY: the cursor's distance below the band top, minus the grab offset,
         * divided by the travel gives a fraction clamped to 0..1. With top 72, grab offset 10,
         * travel 147 and maximum 293, a cursor at 155 gives 73/147 and offset 146. When there is
         * no room to travel, the offset resets to 0.
         */
        private void updateScrollbarDrag(double mouseY) {
            int scrollAreaTop = getScrollAreaTop();
            int trackHeight = getScrollbarTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) {
                setScrollOffsetClamped(0);
                return;
            }

            double scrollFraction = (mouseY - scrollAreaTop - scrollbarDragOffsetY) / travel;
            scrollFraction = Math.max(0.0, Math.min(1.0, scrollFraction));
            setScrollOffsetClamped((int) Math.round(scrollFraction * maxScrollOffset));
        }

        /**
         * A left click on the scrollbar starts a drag and is consumed. A click above or below the
         * band temporarily removes the scrollable widgets from activeChildren, which the
         * child-list override returns, so widgets partly hidden under the cursor do not receive
         * it. They are re-added at the end afterwards, in reverse order.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
                isDraggingScrollbar = true;
                m_7897_(true);
                m_7522_(null);
                scrollbarDragOffsetY = mouseY - getThumbY(getScrollAreaTop(), getScrollbarTrackHeight(), getThumbHeight(getScrollbarTrackHeight()));
                return true;
            }

            int top = getScrollAreaTop();
            int bottom = getScrollAreaBottom();
            List<GuiEventListener> temporarilyRemoved = new ArrayList<>();
            if (mouseY < top || mouseY > bottom) {
                for (int i = activeChildren.size() - 1; i >= 0; i--) {
                    GuiEventListener w = activeChildren.get(i);
                    if (!fixedWidgets.contains(w)) {
                        temporarilyRemoved.add(w);
                        activeChildren.remove(i);
                    }
                }
            }
            boolean res = super.m_6375_(mouseX, mouseY, button);
            if (!temporarilyRemoved.isEmpty()) {
                activeChildren.addAll(temporarilyRemoved);
            }
            return res;
        }

        /**
         * While the scrollbar is being dragged, left-button drag events move it instead of
         * reaching widgets.
         */
        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (isDraggingScrollbar && button == 0) {
                updateScrollbarDrag(mouseY);
                return true;
            }
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        /**
         * Mouse movement also updates an active scrollbar drag, in addition to the drag handler
         * above.
         */
        @Override
        public void m_94757_(double mouseX, double mouseY) {
            if (isDraggingScrollbar) {
                updateScrollbarDrag(mouseY);
            }
            super.m_94757_(mouseX, mouseY);
        }

        /**
         * Releasing any button ends a scrollbar drag and consumes the event.
         */
        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            if (isDraggingScrollbar) {
                isDraggingScrollbar = false;
                scrollbarDragOffsetY = 0;
                m_7897_(false);
                return true;
            }
            return super.m_6348_(mouseX, mouseY, button);
        }

        /**
         * Each wheel step moves 20 px, so scrolling up by 1 lowers the offset by 20. Without room
         * to scroll, the event is left unhandled.
         */
        @Override
        public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
            if (maxScrollOffset > 0) {
                setScrollOffsetClamped(scrollOffset - (int) Math.round(scrollY * 20));
                return true;
            }
            return false;
        }

        /**
         * Hands the superclass the filtered list, so hidden scrollable widgets get no input.
         */
        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return activeChildren;
        }

        /**
         * The focused widget, such as an edit box, gets the key before the superclass's own key
         * handling.
         */
        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            GuiEventListener focused = m_7222_();
            if (focused != null && focused.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        /**
         * The focused widget gets typed characters first, in the same way as keys.
         */
        @Override
        public boolean m_5534_(char codePoint, int modifiers) {
            GuiEventListener focused = m_7222_();
            if (focused != null && focused.m_5534_(codePoint, modifiers)) {
                return true;
            }
            return super.m_5534_(codePoint, modifiers);
        }

        /**
         * Closing restores any personalization snapshot, undoing unapplied personalization changes
         * to the config. It then clears editor state and selection, saves, asks the client mod to
         * reset, and returns to the parent screen.
         */
        @Override
        public void m_7379_() {
            restorePersonalizationSnapshot();
            resetPersonalizationEditorState();
            selectedStructures.clear();
            ModConfig.save();
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }
            Minecraft.m_91087_().m_91152_(parent);
        }

    }
}
