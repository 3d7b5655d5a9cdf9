/*
 * Decides whether a detected structure counts as small, as underground, or as within range of a
 * position, using its ID, its overall bounding box and its piece boxes. Every ID is first
 * normalized to lowercase namespace:path form. Table lookups then widen it through alias groups
 * and, for qrafty and qraftyfied, through the same name in the other namespace. A horizontal
 * radius for an ID comes from radii observed at runtime, then exact-ID hints, then path-segment
 * hints; the size filter compares that radius with the configured limit unless the ID or a path
 * token is exempt. Underground checks combine path tokens, absolute Y thresholds and an overworld
 * surface height sampled across the box and cached per box; the detection helpers then pad the
 * boxes by amounts that depend on underground style and dimension.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Holds only static members. The package-private checks serve callers in the same package; the
 * public methods cover config resets, structure-set lookups and radius recording. The mutable
 * state is two concurrent maps and one volatile flag, reset together by onConfigChanged.
 */
public final class StructureFilterRules {
    /**
     * Samples per axis for the surface estimate, so each estimate reads 5 × 5 = 25 heightmap
     * columns spread across the box.
     */
    private static final int SURFACE_SAMPLE_GRID_SIZE = 5;
    /**
     * Upper limit on how many of the highest grass-topped samples are dropped before averaging;
     * trimmedAverage lowers it further for small sample counts.
     */
    private static final int SURFACE_GRASS_TRIM_TOP_COUNT = 3;
    /**
     * Same limit for the list of all sampled columns, which is averaged only when no sampled
     * column is grass-like.
     */
    private static final int SURFACE_FALLBACK_TRIM_TOP_COUNT = 2;
    /**
     * 1200 ticks. Under the millisecond fallback in getCompatibleCacheTickTime, which counts 50 ms
     * units, this also comes to 60 seconds.
     */
    private static final int SURFACE_SAMPLE_CACHE_TTL_TICKS = 20 * 60;
    /**
     * Once the cache holds this many entries, storing a new sample first runs
     * pruneSurfaceSampleCache.
     */
    private static final int MAX_SURFACE_SAMPLE_CACHE_ENTRIES = 1024;
    /**
     * Piece lists longer than this are ignored when measuring a structure's radius, so only the
     * overall box radius is used.
     */
    private static final int PIECE_BASED_RADIUS_FALLBACK_PIECE_COUNT = 24;
    /**
     * Keyed by dimension and exact box bounds; each value carries its own expiry tick, which is
     * checked on read and again when pruning.
     */
    private static final Map<SurfaceSampleKey, SurfaceSampleCacheEntry> SURFACE_SAMPLE_CACHE = new ConcurrentHashMap<>();
    /**
     * Runtime radius per normalized ID. Values are only ever raised, by max-merging in
     * recordObservedStructureRadius and in hydration, or wiped all at once by onConfigChanged.
     */
    private static final Map<String, Integer> OBSERVED_STRUCTURE_RADII = new ConcurrentHashMap<>();
    /**
     * Each ID in an alias group maps to the same unmodifiable group set, so looking up any member
     * returns all of the others.
     */
    private static final Map<String, Set<String>> STRUCTURE_ID_ALIASES = createStructureAliases();
    private static final Map<String, Set<String>> STRUCTURE_SETS = createStructureSets();
    /**
     * Must stay declared after STRUCTURE_SETS. Static fields initialize from top to bottom, and
     * buildStructureSetReverseIndex reads STRUCTURE_SETS, which would still be null if this field
     * came first.
     */
    private static final Map<String, String> STRUCTURE_SET_REVERSE_INDEX = buildStructureSetReverseIndex();

    /**
     * Exact normalized IDs that the size filter never treats as small, whatever their measured or
     * hinted radius. This list is checked before the path-token list below.
     */
    private static final Set<String> AUTO_DISABLE_SIZE_EXEMPT_STRUCTURE_IDS = Set.of(
        "minecraft:ancient_city",
        "minecraft:bastion_remnant",
        "minecraft:end_city",
        "minecraft:fortress",
        "minecraft:mansion",
        "minecraft:monument",
        "minecraft:ocean_monument",
        "minecraft:stronghold",
        "minecraft:trial_chambers",
        "minecraft:trial_chamber",
        "minecraft:jungle_pyramid",
        "minecraft:jungle_temple",
        "minecraft:village",
        "minecraft:village_desert",
        "minecraft:village_plains",
        "minecraft:village_savanna",
        "minecraft:village_snowy",
        "minecraft:village_taiga",
        "minecraft:pillager_outpost",
        "trek:village/plains",
        "trek:village/desert",
        "trek:village/savanna",
        "trek:village/snowy",
        "trek:village/taiga",
        "trek:village/cherry",
        "trek:village/swamp_vanilla",
        "trek:village/mushroom",
        "trek:overworld/medium/castle",
        "trek:overworld/medium/fort",
        "trek:overworld/medium/fortress",
        "trek:overworld/rare/castle",
        "trek:overworld/rare/villager_castle",
        "trek:overworld/rare/villager_fortress",
        "trek:overworld/rare/wooden_manor",
        "trek:overworld/rare/pillager_mansion",
        "trek:overworld/rare/sunken_city",
        "trek:overworld/rare/maya",
        "trek:overworld/rare/elven_tree",
        "trek:overworld/medium/mangrove_watchtower",
        "trek:overworld/medium/buried_village",
        "trek:overworld/medium/igloo_village",
        "trek:overworld/rare/island_village_1",
        "trek:overworld/medium/orbital",
        "trek:end/medium/end_city",
        "trek:overworld/medium/witch_tower",
        "trek:overworld/medium/square_tower",
        "trek:overworld/medium/tower",
        "trek:overworld/medium/tour",
        "trek:overworld/rare/tower_island",
        "trek:nether/common/nether_pillar",
        "trek:nether/medium/overworld_leak_1",
        "trek:nether/medium/overworld_leak_2",
        "qraftyfied:castle",
        "qraftyfied:cathedral",
        "qraftyfied:fortress",
        "qraftyfied:floating_island",
        "qraftyfied:giant_tree",
        "qraftyfied:sunken_city",
        "qraftyfied:maya",
        "qraftyfied:transilvania",
        "qraftyfied:table_mountain",
        "qraftyfied:lotus_sea",
        "qraftyfied:jungle_temple",
        "qraftyfied:akropolis",
        "qraftyfied:pirate_ship",
        "qraftyfied:mansion_remain",
        "qraftyfied:swamp_mansion",
        "qraftyfied:stonehedge",
        "qraftyfied:oasis",
        "qraftyfied:orbital",
        "qraftyfied:lighthouse",
        "qraftyfied:stelzen",
        "qraftyfied:magenta_shroom_clearing",
        "qraftyfied:overworld_leak",
        "qraftyfied:coral_castle",
        "qraftyfied:cherry_blossom_temple",
        "qraftyfied:pale_stem",
        "qraftyfied:lush_waterfall",
        "qraftyfied:sunken_ship",
        "qraftyfied:ice_spike_base",
        "qraftyfied:witch_house",
        "qrafty:castle",
        "qrafty:cathedral",
        "qrafty:fortress",
        "qrafty:floating_island",
        "qrafty:giant_tree",
        "qrafty:sunken_city",
        "qrafty:maya",
        "qrafty:transilvania",
        "qrafty:table_mountain",
        "qrafty:lotus_sea",
        "qrafty:jungle_temple",
        "qrafty:akropolis",
        "qrafty:pirate_ship",
        "qrafty:mansion_remain",
        "qrafty:swamp_mansion",
        "qrafty:stonehedge",
        "qrafty:oasis",
        "qrafty:orbital",
        "qrafty:lighthouse",
        "qrafty:stelzen",
        "qrafty:magenta_shroom_clearing",
        "qrafty:overworld_leak",
        "qrafty:coral_castle",
        "qrafty:cherry_blossom_temple",
        "qrafty:pale_stem",
        "qrafty:lush_waterfall",
        "qrafty:sunken_ship",
        "qrafty:ice_spike_base",
        "qrafty:witch_house"
    );

    /**
     * Matched by matchesPathSegment against whole segments of the path, split on underscores and
     * slashes, or against runs of them. So ruined_castle and overworld/rare/castle match castle,
     * while outcast_villager matches neither village nor villa.
     */
    private static final Set<String> AUTO_DISABLE_SIZE_EXEMPT_PATH_TOKENS = Set.of(
        "ancient_city",
        "bastion",
        "castle",
        "cathedral",
        "city",
        "citadel",
        "colosseum",
        "fortress",
        "mansion",
        "manor",
        "monastery",
        "monument",
        "outpost",
        "pyramid",
        "shrine",
        "stronghold",
        "temple",
        "trial_chamber",
        "trial_chambers",
        "village",
        "villa",
        "airship",
        "volcano",
        "asylum",
        "spire",
        "chasm",
        "grotto",
        "monolith",
        "causeway",
        "refinery",
        "settlement"
    );

    /**
     * Fixed radii per exact ID, on the same scale as getStructureHorizontalRadius: half the wider
     * horizontal side of a box. A lookup takes the largest value across the ID's equivalents, so
     * mvs:house, grouped with mvs:hideout, resolves to 12 and not 10.
     */
    private static final Map<String, Integer> KNOWN_STRUCTURE_RADIUS_HINTS = Map.ofEntries(
        Map.entry("minecraft:buried_treasure", 1),
        Map.entry("minecraft:desert_pyramid", 11),
        Map.entry("minecraft:igloo", 5),
        Map.entry("minecraft:jungle_pyramid", 7),
        Map.entry("minecraft:jungle_temple", 7),
        Map.entry("minecraft:ocean_ruin_cold", 8),
        Map.entry("minecraft:ocean_ruin_warm", 8),
        Map.entry("minecraft:ruined_portal", 7),
        Map.entry("minecraft:ruined_portal_desert", 7),
        Map.entry("minecraft:ruined_portal_jungle", 7),
        Map.entry("minecraft:ruined_portal_mountain", 7),
        Map.entry("minecraft:ruined_portal_nether", 7),
        Map.entry("minecraft:ruined_portal_ocean", 7),
        Map.entry("minecraft:ruined_portal_swamp", 7),
        Map.entry("minecraft:swamp_hut", 4),
        Map.entry("minecraft:trail_ruins", 12),
        Map.entry("minecraft:shipwreck", 12),
        Map.entry("minecraft:shipwreck_beached", 12),
        Map.entry("minecraft:trial_chamber", 12),
        Map.entry("minecraft:trial_chambers", 12),
        Map.entry("minecraft:ancient_city", 12),
        Map.entry("minecraft:nether_fossil", 6),
        Map.entry("minecraft:bastion_remnant", 12),
        Map.entry("minecraft:end_city", 12),
        Map.entry("minecraft:fortress", 12),
        Map.entry("minecraft:mansion", 12),
        Map.entry("minecraft:monument", 12),
        Map.entry("minecraft:pillager_outpost", 12),
        Map.entry("minecraft:stronghold", 12),
        Map.entry("minecraft:village", 12),
        Map.entry("minecraft:village_desert", 12),
        Map.entry("minecraft:village_plains", 12),
        Map.entry("minecraft:village_savanna", 12),
        Map.entry("minecraft:village_snowy", 12),
        Map.entry("minecraft:village_taiga", 12),
        Map.entry("biomesoplenty:bayou_hut", 8),
        Map.entry("biomesoplenty:mushroom_cave", 10),
        Map.entry("biomesoplenty:nether_spire", 12),
        Map.entry("biomesoplenty:volcanic_plains_shrine", 12),
        Map.entry("biomesoplenty:coral_reef_ruin", 12),
        Map.entry("biomesoplenty:deep_dark_dungeon", 12),
        Map.entry("biomesoplenty:dryland_ruin", 12),
        Map.entry("biomesoplenty:hot_springs_retreat", 12),
        Map.entry("biomesoplenty:outback_camp", 10),
        Map.entry("biomesoplenty:overgrown_dungeon", 12),
        Map.entry("biomesoplenty:rainforest_dungeon", 12),
        Map.entry("biomesoplenty:ruined_teleporter", 12),
        Map.entry("biomesoplenty:seasonal_forest_cabin", 10),
        Map.entry("biomesoplenty:shrubland_ruin", 12),
        Map.entry("biomesoplenty:snowy_maple_forest_hut", 10),
        Map.entry("biomesoplenty:void_dungeon", 12),
        Map.entry("biomesoplenty:wooded_wasteland_ruin", 12),
        Map.entry("mvs:giant_bee_hive", 12),
        Map.entry("mvs:end_tower_ruin", 12),
        Map.entry("mvs:cave_dwelling", 10),
        Map.entry("mvs:pasture_barn", 10),
        Map.entry("mvs:prairie_house", 10),
        Map.entry("mvs:hot_spring", 8),
        Map.entry("mvs:bee_dome", 8),
        Map.entry("mvs:amber_deposit", 6),
        Map.entry("mvs:ancient_gate", 8),
        Map.entry("mvs:ancient_obelisk", 6),
        Map.entry("mvs:boulder", 3),
        Map.entry("mvs:cart", 3),
        Map.entry("mvs:tree", 8),
        Map.entry("mvs:statue", 4),
        Map.entry("mvs:staute", 4),
        Map.entry("mvs:stall", 4),
        Map.entry("mvs:bench", 2),
        Map.entry("mvs:paths", 2),
        Map.entry("mvs:path", 2),
        Map.entry("mvs:pile", 3),
        Map.entry("mvs:fox_hut", 6),
        Map.entry("mvs:shed", 5),
        Map.entry("mvs:bin", 2),
        Map.entry("mvs:dock", 8),
        Map.entry("mvs:fossil_bed", 8),
        Map.entry("mvs:geyser_field", 8),
        Map.entry("mvs:mud_pots", 7),
        Map.entry("mvs:quicksand_pool", 7),
        Map.entry("mvs:tar_pit", 7),
        Map.entry("mvs:volcanic_vent", 5),
        Map.entry("mvs:waystone_shrine", 8),
        Map.entry("mvs:beach_bar", 8),
        Map.entry("mvs:harbor", 10),
        Map.entry("mvs:harbour", 10),
        Map.entry("mvs:boat", 8),
        Map.entry("mvs:boats", 8),
        Map.entry("mvs:ship", 8),
        Map.entry("mvs:shipwreck", 8),
        Map.entry("mvs:camp", 10),
        Map.entry("mvs:camps", 10),
        Map.entry("mvs:campsite", 10),
        Map.entry("mvs:explorer", 10),
        Map.entry("mvs:merchant", 10),
        Map.entry("mvs:nomad", 10),
        Map.entry("mvs:harpy_nest", 8),
        Map.entry("mvs:hut", 6),
        Map.entry("mvs:house", 10),
        Map.entry("mvs:hideout", 12),
        Map.entry("mvs:hermit", 6),
        Map.entry("mvs:fisherman", 6),
        Map.entry("mvs:waystone", 8),
        Map.entry("mvs:watchtower", 12),
        Map.entry("mvs:windmill", 12),
        Map.entry("repurposed_structures:pyramid_flower_forest", 12),
        Map.entry("repurposed_structures:village_flower_forest", 12),
        Map.entry("repurposed_structures:pyramid_mushroom", 12),
        Map.entry("repurposed_structures:village_mushroom", 12),
        Map.entry("qrafty:azalea_ruins", 12),
        Map.entry("qraftyfied:azalea_ruins", 12),
        Map.entry("terralith:watchtower", 12),
        Map.entry("qraftyfied:mangrove_watchtower", 12),
        Map.entry("qraftyfied:pale_watchtower", 12),
        Map.entry("qraftyfied:watchtower", 12),
        Map.entry("qrafty:mangrove_watchtower", 12),
        Map.entry("qrafty:pale_watchtower", 12),
        Map.entry("qrafty:watchtower", 12)
    );

    /**
     * Radii keyed by a path segment or a run of segments. They are used only when an ID has
     * neither an observed radius nor an exact hint, and when several entries match, the smallest
     * one wins.
     */
    private static final Map<String, Integer> SMALL_STRUCTURE_PATH_RADIUS_HINTS = Map.ofEntries(
        Map.entry("altar", 7),
        Map.entry("archaeology_site", 10),
        Map.entry("bar", 8),
        Map.entry("barn", 10),
        Map.entry("beach_bar", 8),
        Map.entry("bee_dome", 8),
        Map.entry("beehive_house", 10),
        Map.entry("bench", 2),
        Map.entry("bin", 2),
        Map.entry("blacksmith", 6),
        Map.entry("boat", 8),
        Map.entry("boats", 8),
        Map.entry("boulder", 3),
        Map.entry("buried_villager", 3),
        Map.entry("cabin", 9),
        Map.entry("camp", 10),
        Map.entry("camps", 10),
        Map.entry("campsite", 10),
        Map.entry("cart", 3),
        Map.entry("cemetery", 12),
        Map.entry("cottage", 9),
        Map.entry("cove", 10),
        Map.entry("coves", 10),
        Map.entry("crypt", 10),
        Map.entry("deposit", 6),
        Map.entry("destroyed_house", 8),
        Map.entry("dock", 8),
        Map.entry("dwelling", 10),
        Map.entry("end_ruin", 12),
        Map.entry("end_tower", 12),
        Map.entry("dungeon", 10),
        Map.entry("explorer_cabin", 9),
        Map.entry("farm", 10),
        Map.entry("fire_watch_towers", 8),
        Map.entry("fishing_hut", 6),
        Map.entry("fossil", 8),
        Map.entry("garden", 10),
        Map.entry("gate", 6),
        Map.entry("geode", 7),
        Map.entry("giant_bee_hive", 12),
        Map.entry("graveyard", 12),
        Map.entry("greenhouse", 10),
        Map.entry("hideout", 12),
        Map.entry("hobbit_hole", 5),
        Map.entry("hot_spring", 8),
        Map.entry("house", 10),
        Map.entry("hut", 6),
        Map.entry("igloo", 5),
        Map.entry("igloo_building", 8),
        Map.entry("inn", 8),
        Map.entry("lair", 10),
        Map.entry("library", 10),
        Map.entry("lighthouse", 8),
        Map.entry("lodge", 10),
        Map.entry("logging_camp", 10),
        Map.entry("mage_tower", 12),
        Map.entry("market", 10),
        Map.entry("mausoleum", 12),
        Map.entry("mill", 10),
        Map.entry("mining_outpost", 10),
        Map.entry("mushroom_house", 8),
        Map.entry("nest", 8),
        Map.entry("nether_geode", 7),
        Map.entry("nether_pillar", 5),
        Map.entry("obelisk", 5),
        Map.entry("observatory", 10),
        Map.entry("patch", 6),
        Map.entry("path", 2),
        Map.entry("paths", 2),
        Map.entry("pile", 3),
        Map.entry("pillar", 4),
        Map.entry("pit", 7),
        Map.entry("pool", 7),
        Map.entry("ranch", 10),
        Map.entry("remains", 8),
        Map.entry("rock", 3),
        Map.entry("rocks", 3),
        Map.entry("roots", 4),
        Map.entry("rubble", 4),
        Map.entry("ruin", 12),
        Map.entry("ruins", 12),
        Map.entry("shed", 5),
        Map.entry("ship", 8),
        Map.entry("shipwreck", 8),
        Map.entry("shrine", 8),
        Map.entry("site", 10),
        Map.entry("small_dungeon", 8),
        Map.entry("smithy", 6),
        Map.entry("spider_nest", 8),
        Map.entry("spook", 8),
        Map.entry("spring", 8),
        Map.entry("stable", 8),
        Map.entry("stables", 8),
        Map.entry("stall", 4),
        Map.entry("statue", 4),
        Map.entry("tavern", 10),
        Map.entry("termite_hill", 8),
        Map.entry("tomb", 10),
        Map.entry("tree", 8),
        Map.entry("tree_house", 10),
        Map.entry("treehouse", 10),
        Map.entry("trees", 8),
        Map.entry("tulip_windmill", 12),
        Map.entry("two_woods", 6),
        Map.entry("vent", 5),
        Map.entry("watchtower", 12),
        Map.entry("waterfall", 10),
        Map.entry("watermill", 12),
        Map.entry("waystone", 8),
        Map.entry("well", 3),
        Map.entry("wells", 3),
        Map.entry("windmill", 12),
        Map.entry("witch_house", 8),
        Map.entry("witch_hut", 5),
        Map.entry("workshop", 8)
    );

    /**
     * Volatile so that the unlocked first check in hydrateObservedStructureRadiiFromConfig sees
     * the value written inside the synchronized block.
     */
    private static volatile boolean observedStructureRadiiHydratedFromConfig = false;

    /**
     * Path tokens that mark a structure as underground without reading the world. They are matched
     * per segment, so the input must be the path without its namespace: minecraft:mineshaft taken
     * whole is a single segment and matches nothing.
     */
    private static final Set<String> FALLBACK_UNDERGROUND_STRUCTURE_RULES = Set.of(
        "mineshaft",
        "mineshaft_mesa",
        "stronghold",
        "dungeon",
        "cave_dungeon",
        "underground",
        "underground_cabin",
        "ancient_city",
        "trial_chambers",
        "trial_chamber",
        "trail_ruins",
        "shipwreck",
        "shipwreck_beached",
        "ocean_ruin",
        "ruined_portal",
        "geode",
        "fossil",
        "nether_fossil",
        "cave",
        "cavern",
        "catacomb",
        "crypt",
        "sewer",
        "burrow",
        "grotto",
        "deepslate_dungeon",
        "fungal_cavern",
        "mushroom_cavern",
        "crimson_mineshaft",
        "nether_geode",
        "deep_dark",
        "depths"
    );

    private StructureFilterRules() {
    }

    /**
     * Drops all runtime radii and cached surface samples, then reloads radii from the config
     * straight away. The flag has to be cleared first, because hydration returns early while it is
     * set. A radius held only in memory is lost; radii also written to the config map come back.
     */
    public static void onConfigChanged() {
        OBSERVED_STRUCTURE_RADII.clear();
        SURFACE_SAMPLE_CACHE.clear();
        observedStructureRadiiHydratedFromConfig = false;
        hydrateObservedStructureRadiiFromConfig();
    }

    /**
     * Tick count used for cache expiry. It is the m_129921_() value of the level's m_7654_()
     * result when that exists; otherwise it is wall-clock milliseconds divided by 50, which
     * advances 20 units per second (1000 ms → 20).
     */
    public static long getCompatibleCacheTickTime(Level level) {
        if (level != null && level.m_7654_() != null) {
            return level.m_7654_().m_129921_();
        }
        return System.currentTimeMillis() / 50L;
    }

    /**
     * Each registerAliasGroup call forms one group. An ID named in two groups would end up
     * pointing only at the later one, because registerAliasGroup overwrites with put.
     */
    private static Map<String, Set<String>> createStructureAliases() {
        Map<String, Set<String>> aliases = new HashMap<>();
        registerAliasGroup(aliases, "minecraft:jungle_pyramid", "minecraft:jungle_temple");
        registerAliasGroup(aliases, "minecraft:monument", "minecraft:ocean_monument");
        registerAliasGroup(aliases, "minecraft:trial_chambers", "minecraft:trial_chamber");
        registerAliasGroup(aliases, "minecraft:igloo", "repurposed_structures:igloo");
        registerAliasGroup(aliases, "minecraft:well", "qraftyfied:well", "qrafty:well");
        registerAliasGroup(aliases, "qraftyfied:azalea_ruins", "qrafty:azalea_ruins");
        registerAliasGroup(aliases, "qraftyfied:mangrove_watchtower", "qrafty:mangrove_watchtower");
        registerAliasGroup(aliases, "qraftyfied:pale_watchtower", "qrafty:pale_watchtower");
        registerAliasGroup(aliases, "qraftyfied:watchtower", "qrafty:watchtower");
        registerAliasGroup(aliases, "qraftyfied:cathedral", "qrafty:cathedral", "mvs:cathedral", "terralith:cathedral");
        registerAliasGroup(aliases, "qraftyfied:castle", "qrafty:castle", "mvs:castle", "terralith:castle");
        registerAliasGroup(aliases, "qraftyfied:tower", "qrafty:tower", "mvs:tower", "terralith:tower");
        registerAliasGroup(aliases, "mvs:statue", "mvs:staute");
        registerAliasGroup(aliases, "mvs:path", "mvs:paths");
        registerAliasGroup(aliases, "mvs:boat", "mvs:boats", "mvs:ship", "mvs:shipwreck");
        registerAliasGroup(aliases, "mvs:camp", "mvs:camps", "mvs:campsite", "mvs:explorer", "mvs:merchant", "mvs:nomad");
        registerAliasGroup(aliases, "mvs:harbor", "mvs:harbour");
        registerAliasGroup(aliases, "mvs:hut", "mvs:house", "mvs:hideout", "mvs:hermit", "mvs:fisherman");
        // Map.copyOf returns an immutable map, so alias groups cannot change after class
        // initialization.
        return Map.copyOf(aliases);
    }

    /**
     * Normalizes every ID and drops null or blank ones. The LinkedHashSet collapses duplicates and
     * keeps first-seen order. If nothing is left, nothing is registered.
     */
    private static void registerAliasGroup(Map<String, Set<String>> aliases, String... ids) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids) {
                String normalizedId = normalizeStructureId(id);
                if (normalizedId != null && !normalizedId.isBlank()) {
                    normalized.add(normalizedId);
                }
            }
        }

        if (normalized.isEmpty()) {
            return;
        }

        // A single set instance is shared by the whole group, so every member returns the same
        // group object.
        Set<String> aliasGroup = Collections.unmodifiableSet(normalized);
        for (String normalizedId : aliasGroup) {
            // put replaces any group this ID was already mapped to.
            aliases.put(normalizedId, aliasGroup);
        }
    }

    /**
     * Structure set membership map: parent structure ID → set of member structure IDs.
     */
    private static Map<String, Set<String>> createStructureSets() {
        // The map keeps insertion order while it is being built, but the Map.copyOf at the end
        // does not promise that order when the result is iterated.
        Map<String, Set<String>> sets = new LinkedHashMap<>();
        // minecraft: sets
        sets.put("minecraft:village", toImmutableSet(
            "minecraft:village_plains", "minecraft:village_desert",
            "minecraft:village_savanna", "minecraft:village_snowy", "minecraft:village_taiga",
            "trek:village/plains", "trek:village/desert", "trek:village/savanna",
            "trek:village/snowy", "trek:village/taiga", "trek:village/cherry",
            "trek:village/swamp_vanilla", "trek:village/mushroom"
        ));
        // Unlike minecraft:village above, this parent ID is also listed among its own members, so
        // getStructureSetParent maps it to itself.
        sets.put("minecraft:ruined_portal", toImmutableSet(
            "minecraft:ruined_portal", "minecraft:ruined_portal_desert",
            "minecraft:ruined_portal_jungle", "minecraft:ruined_portal_mountain",
            "minecraft:ruined_portal_nether", "minecraft:ruined_portal_ocean",
            "minecraft:ruined_portal_swamp"
        ));
        sets.put("minecraft:ocean_ruin", toImmutableSet(
            "minecraft:ocean_ruin_cold", "minecraft:ocean_ruin_warm"
        ));
        sets.put("minecraft:shipwreck", toImmutableSet(
            "minecraft:shipwreck", "minecraft:shipwreck_beached"
        ));
        sets.put("minecraft:mineshaft", toImmutableSet(
            "minecraft:mineshaft", "minecraft:mineshaft_mesa"
        ));
        sets.put("minecraft:trial_chambers", toImmutableSet(
            "minecraft:trial_chambers", "minecraft:trial_chamber"
        ));
        // repurposed_structures sets
        addRepurposedStructuresSets(sets);
        // qraftyfied sets
        addQraftyfiedStructureSets(sets);
        // Terralith sets
        addTerralithStructureSets(sets);
        // Trek sets
        addTrekStructureSets(sets);
        // DungeonsAndTaverns sets
        addDungeonsAndTavernsSets(sets);
        // Structory sets
        addStructorySets(sets);
        // Immutable from here on; buildStructureSetReverseIndex reads this finished map.
        return Map.copyOf(sets);
    }

    /**
     * Members are stored exactly as written, with no normalization, so every entry here and in the
     * other add methods must already be a lowercase namespace:path string to match normalized
     * lookups.
     */
    private static void addRepurposedStructuresSets(Map<String, Set<String>> sets) {
        sets.put("repurposed_structures:village", toImmutableSet(
            "repurposed_structures:village", "repurposed_structures:village_badlands",
            "repurposed_structures:village_birch", "repurposed_structures:village_crimson",
            "repurposed_structures:village_dark_forest", "repurposed_structures:village_flower_forest",
            "repurposed_structures:village_giant_tree_taiga", "repurposed_structures:village_jungle",
            "repurposed_structures:village_mountains", "repurposed_structures:village_mushroom",
            "repurposed_structures:village_oak", "repurposed_structures:village_swamp",
            "repurposed_structures:village_warped"
        ));
        sets.put("repurposed_structures:outpost", toImmutableSet(
            "repurposed_structures:outpost", "repurposed_structures:outpost_badlands",
            "repurposed_structures:outpost_birch", "repurposed_structures:outpost_crimson",
            "repurposed_structures:outpost_desert", "repurposed_structures:outpost_giant_tree_taiga",
            "repurposed_structures:outpost_icy", "repurposed_structures:outpost_jungle",
            "repurposed_structures:outpost_nether_bricks", "repurposed_structures:outpost_oak",
            "repurposed_structures:outpost_savanna", "repurposed_structures:outpost_snowy",
            "repurposed_structures:outpost_taiga", "repurposed_structures:outpost_warped"
        ));
        sets.put("repurposed_structures:pyramid", toImmutableSet(
            "repurposed_structures:pyramid", "repurposed_structures:pyramid_badlands",
            "repurposed_structures:pyramid_dark_forest", "repurposed_structures:pyramid_end",
            "repurposed_structures:pyramid_flower_forest", "repurposed_structures:pyramid_icy",
            "repurposed_structures:pyramid_jungle", "repurposed_structures:pyramid_mushroom",
            "repurposed_structures:pyramid_nether", "repurposed_structures:pyramid_ocean",
            "repurposed_structures:pyramid_snowy"
        ));
        sets.put("repurposed_structures:mineshaft", toImmutableSet(
            "repurposed_structures:mineshaft", "repurposed_structures:mineshaft_birch",
            "repurposed_structures:mineshaft_crimson", "repurposed_structures:mineshaft_dark_forest",
            "repurposed_structures:mineshaft_desert", "repurposed_structures:mineshaft_icy",
            "repurposed_structures:mineshaft_jungle", "repurposed_structures:mineshaft_ocean",
            "repurposed_structures:mineshaft_savanna", "repurposed_structures:mineshaft_stone",
            "repurposed_structures:mineshaft_swamp", "repurposed_structures:mineshaft_taiga",
            "repurposed_structures:mineshaft_warped"
        ));
        sets.put("repurposed_structures:mansion", toImmutableSet(
            "repurposed_structures:mansion", "repurposed_structures:mansion_birch",
            "repurposed_structures:mansion_desert", "repurposed_structures:mansion_jungle",
            "repurposed_structures:mansion_oak", "repurposed_structures:mansion_savanna",
            "repurposed_structures:mansion_snowy", "repurposed_structures:mansion_taiga"
        ));
        sets.put("repurposed_structures:igloo", toImmutableSet(
            "repurposed_structures:igloo", "repurposed_structures:igloo_grassy",
            "repurposed_structures:igloo_mangrove", "repurposed_structures:igloo_mushroom",
            "repurposed_structures:igloo_stone"
        ));
        sets.put("repurposed_structures:shipwreck", toImmutableSet(
            "repurposed_structures:shipwreck", "repurposed_structures:shipwreck_crimson",
            "repurposed_structures:shipwreck_end", "repurposed_structures:shipwreck_nether",
            "repurposed_structures:shipwreck_warped"
        ));
        sets.put("repurposed_structures:temple", toImmutableSet(
            "repurposed_structures:temple", "repurposed_structures:temple_badlands",
            "repurposed_structures:temple_dark_forest", "repurposed_structures:temple_giant_tree_taiga",
            "repurposed_structures:temple_jungle", "repurposed_structures:temple_nether_basalt",
            "repurposed_structures:temple_nether_crimson", "repurposed_structures:temple_nether_soul",
            "repurposed_structures:temple_nether_warped", "repurposed_structures:temple_nether_wasteland",
            "repurposed_structures:temple_snowy"
        ));
        sets.put("repurposed_structures:bastion", toImmutableSet(
            "repurposed_structures:bastion", "repurposed_structures:bastion_soul",
            "repurposed_structures:bastion_underground"
        ));
        sets.put("repurposed_structures:fortress", toImmutableSet(
            "repurposed_structures:fortress"
        ));
        sets.put("repurposed_structures:monument", toImmutableSet(
            "repurposed_structures:monument"
        ));
        sets.put("repurposed_structures:stronghold", toImmutableSet(
            "repurposed_structures:stronghold"
        ));
        sets.put("repurposed_structures:ancient_city", toImmutableSet(
            "repurposed_structures:ancient_city"
        ));
        sets.put("repurposed_structures:dungeon", toImmutableSet(
            "repurposed_structures:dungeon"
        ));
        sets.put("repurposed_structures:ruins", toImmutableSet(
            "repurposed_structures:ruins"
        ));
        sets.put("repurposed_structures:witch_hut", toImmutableSet(
            "repurposed_structures:witch_hut"
        ));
    }

    /**
     * Each set lists the qraftyfied and qrafty IDs side by side, so an ID in either namespace
     * resolves to the qraftyfied parent through the reverse index.
     */
    private static void addQraftyfiedStructureSets(Map<String, Set<String>> sets) {
        sets.put("qraftyfied:tower", toImmutableSet(
            "qraftyfied:tower", "qraftyfied:bandit_tower", "qraftyfied:bell_tower",
            "qraftyfied:castle_tower", "qraftyfied:ice_tower", "qraftyfied:mage_tower",
            "qraftyfied:wizard_tower",
            "qrafty:tower", "qrafty:bandit_tower", "qrafty:bell_tower",
            "qrafty:castle_tower", "qrafty:ice_tower", "qrafty:mage_tower", "qrafty:wizard_tower"
        ));
        sets.put("qraftyfied:watchtower", toImmutableSet(
            "qraftyfied:watchtower", "qraftyfied:mangrove_watchtower",
            "qraftyfied:pale_watchtower",
            "qrafty:watchtower", "qrafty:mangrove_watchtower", "qrafty:pale_watchtower"
        ));
        sets.put("qraftyfied:cabin", toImmutableSet(
            "qraftyfied:abandoned_cabin", "qraftyfied:hunter_cabin",
            "qraftyfied:shroom_cabin", "qraftyfied:spruce_cabin",
            "qraftyfied:cottage", "qraftyfied:woodland_cabin",
            "qraftyfied:flower_forest_cottage",
            "qrafty:abandoned_cabin", "qrafty:hunter_cabin",
            "qrafty:shroom_cabin", "qrafty:spruce_cabin",
            "qrafty:cottage", "qrafty:woodland_cabin",
            "qrafty:flower_forest_cottage"
        ));
        sets.put("qraftyfied:dungeon", toImmutableSet(
            "qraftyfied:cave_dungeon", "qraftyfied:dungeon", "qraftyfied:small_dungeon",
            "qraftyfied:deepslate_dungeon", "qraftyfied:fungal_cavern",
            "qraftyfied:mushroom_cavern", "qraftyfied:crimson_mineshaft",
            "qraftyfied:nether_geode",
            "qrafty:cave_dungeon", "qrafty:dungeon", "qrafty:small_dungeon",
            "qrafty:deepslate_dungeon", "qrafty:fungal_cavern",
            "qrafty:mushroom_cavern", "qrafty:crimson_mineshaft",
            "qrafty:nether_geode"
        ));
        sets.put("qraftyfied:ruin", toImmutableSet(
            "qraftyfied:azalea_ruins", "qraftyfied:desert_ruin", "qraftyfied:ruin",
            "qraftyfied:ruined_castle", "qraftyfied:mangrove_swamp_ruin",
            "qraftyfied:soul_sand_valley_ruin", "qraftyfied:warped_forest_ruin",
            "qraftyfied:prismarine_ruin", "qraftyfied:ocean_monument_ruin",
            "qraftyfied:end_ruin",
            "qrafty:azalea_ruins", "qrafty:desert_ruin", "qrafty:ruin",
            "qrafty:ruined_castle", "qrafty:mangrove_swamp_ruin",
            "qrafty:soul_sand_valley_ruin", "qrafty:warped_forest_ruin",
            "qrafty:prismarine_ruin", "qrafty:ocean_monument_ruin",
            "qrafty:end_ruin"
        ));
        sets.put("qraftyfied:fort", toImmutableSet(
            "qraftyfied:birch_fort", "qraftyfied:ice_fort",
            "qraftyfied:savanna_fort", "qraftyfied:jungle_fort",
            "qrafty:birch_fort", "qrafty:ice_fort",
            "qrafty:savanna_fort", "qrafty:jungle_fort"
        ));
        sets.put("qraftyfied:village", toImmutableSet(
            "qraftyfied:coastal_village", "qraftyfied:mesa_settlement",
            "qraftyfied:mushroom_village", "qraftyfied:village",
            "qraftyfied:cave_settlement",
            // qrafty aliases
            "qrafty:coastal_village", "qrafty:mesa_settlement",
            "qrafty:mushroom_village", "qrafty:village",
            "qrafty:cave_settlement"
        ));
        sets.put("qraftyfied:outpost", toImmutableSet(
            "qraftyfied:outpost", "qraftyfied:savanna_outpost",
            "qraftyfied:badlands_miner_outpost",
            "qrafty:outpost", "qrafty:savanna_outpost",
            "qrafty:badlands_miner_outpost"
        ));
        sets.put("qraftyfied:camp", toImmutableSet(
            "qraftyfied:bandit_camp", "qraftyfied:camp", "qraftyfied:snow_camp",
            "qrafty:bandit_camp", "qrafty:camp", "qrafty:snow_camp"
        ));
        sets.put("qraftyfied:spook", toImmutableSet(
            "qraftyfied:spook_house", "qraftyfied:spook_soul_infect",
            "qraftyfied:spook_withered_grave",
            "qrafty:spook_house", "qrafty:spook_soul_infect",
            "qrafty:spook_withered_grave"
        ));
    }

    /**
     * terralith:watchtower is a member of the tower set here and also has its own radius hint of
     * 12. Set membership plays no part in radius lookups, which only follow alias groups.
     */
    private static void addTerralithStructureSets(Map<String, Set<String>> sets) {
        sets.put("terralith:mage_tower", toImmutableSet(
            "terralith:mage_tower_autumn", "terralith:mage_tower_spring",
            "terralith:mage_tower_summer", "terralith:mage_tower_winter"
        ));
        sets.put("terralith:rubble", toImmutableSet(
            "terralith:rubble_desert", "terralith:rubble_forest",
            "terralith:rubble_jungle", "terralith:rubble_mesa",
            "terralith:rubble_mountain", "terralith:rubble_taiga"
        ));
        sets.put("terralith:tower", toImmutableSet(
            "terralith:tower", "terralith:ruined_tower",
            "terralith:sunken_tower", "terralith:watchtower",
            "terralith:witch_tower"
        ));
    }

    /**
     * Trek parent and member IDs keep their slash paths; getStructurePath returns everything after
     * the colon, slashes included.
     */
    private static void addTrekStructureSets(Map<String, Set<String>> sets) {
        sets.put("trek:overworld/medium/camp", toImmutableSet(
            "trek:overworld/medium/camp_1", "trek:overworld/medium/camp_2",
            "trek:overworld/medium/camp_3", "trek:overworld/medium/camp_4"
        ));
        sets.put("trek:overworld/medium/wandering_trader", toImmutableSet(
            "trek:overworld/medium/wandering_trader_dark_oak",
            "trek:overworld/medium/wandering_trader_oak",
            "trek:overworld/medium/wandering_trader_spruce"
        ));
    }

    private static void addDungeonsAndTavernsSets(Map<String, Set<String>> sets) {
        sets.put("dungeonsandtaverns:illager", toImmutableSet(
            "dungeonsandtaverns:illager_camp", "dungeonsandtaverns:illager_dungeon",
            "dungeonsandtaverns:illager_hideout", "dungeonsandtaverns:illager_manor",
            "dungeonsandtaverns:illager_tower"
        ));
        sets.put("dungeonsandtaverns:tavern", toImmutableSet(
            "dungeonsandtaverns:taverns", "dungeonsandtaverns:crimson_tavern",
            "dungeonsandtaverns:mangrove_tavern", "dungeonsandtaverns:mushroom_tavern",
            "dungeonsandtaverns:nether_tavern", "dungeonsandtaverns:warped_tavern"
        ));
        sets.put("dungeonsandtaverns:shrine", toImmutableSet(
            "dungeonsandtaverns:shrines", "dungeonsandtaverns:shrine_tower"
        ));
        sets.put("dungeonsandtaverns:ruin", toImmutableSet(
            "dungeonsandtaverns:desert_ruins", "dungeonsandtaverns:jungle_ruins",
            "dungeonsandtaverns:ocean_ruin", "dungeonsandtaverns:end_ruin"
        ));
        // dungeonsandtaverns:end_ruin belongs to both the ruin set above and this end set, so the
        // reverse index keeps just one of the two parents for it.
        sets.put("dungeonsandtaverns:end", toImmutableSet(
            "dungeonsandtaverns:end_castle", "dungeonsandtaverns:end_library",
            "dungeonsandtaverns:end_ruin"
        ));
    }

    private static void addStructorySets(Map<String, Set<String>> sets) {
        sets.put("structory:outcast_villager", toImmutableSet(
            "structory:outcast_villager_desert", "structory:outcast_villager_grassy"
        ));
        sets.put("structory:ruin", toImmutableSet(
            "structory:dense_forest_ruin", "structory:jungle_ruin",
            "structory:northern_ruin", "structory:ruin_grassy",
            "structory:swamp_ruin", "structory:taiga_ruin_surface",
            "structory:taiga_ruin_underground"
        ));
        // Both members also belong to structory:ruin above, so getStructureSetParent returns a
        // single parent for them, chosen by the iteration order of STRUCTURE_SETS.
        sets.put("structory:taiga_ruin", toImmutableSet(
            "structory:taiga_ruin_surface", "structory:taiga_ruin_underground"
        ));
    }

    /**
     * Null elements are skipped because Set.copyOf throws on nulls. Duplicates collapse in the
     * LinkedHashSet, and Set.copyOf then discards the insertion order.
     */
    private static Set<String> toImmutableSet(String... elements) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (elements != null) {
            for (String e : elements) {
                if (e != null) set.add(e);
            }
        }
        return Set.copyOf(set);
    }

    /**
     * Returns true if this structure ID is a known structure set.
     */
    public static boolean isStructureSet(String structureId) {
        // Normalizes first, so village and Minecraft:Village both find minecraft:village.
        String normalized = normalizeStructureId(structureId);
        return normalized != null && STRUCTURE_SETS.containsKey(normalized);
    }

    /**
     * Returns all member structure IDs of the given structure set, or the single structure
     * ID if it is not a set.
     */
    public static Set<String> getStructureSetMembers(String structureId) {
        // A null or blank ID gives an empty set. An ID that is not a set comes back normalized on
        // its own, so Igloo gives {minecraft:igloo}. A set's members do not always include the
        // parent ID.
        String normalized = normalizeStructureId(structureId);
        if (normalized == null) {
            return Set.of();
        }
        Set<String> members = STRUCTURE_SETS.get(normalized);
        return members != null ? members : Set.of(normalized);
    }

    /**
     * Returns the parent set ID if the given structure ID is a member of a structure set,
     * or null if it is not part of any set.
     */
    public static String getStructureSetParent(String memberId) {
        // A single lookup in the prebuilt reverse index. A parent that is not listed among its own
        // members, such as minecraft:village, returns null.
        String normalized = normalizeStructureId(memberId);
        if (normalized == null) return null;
        return STRUCTURE_SET_REVERSE_INDEX.get(normalized);
    }

    /**
     * Inverts STRUCTURE_SETS. For a member listed in several sets, putIfAbsent keeps the first
     * parent reached. Because STRUCTURE_SETS is a Map.copyOf result, that iteration order need not
     * match the order in which the sets were added.
     */
    private static Map<String, String> buildStructureSetReverseIndex() {
        Map<String, String> index = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : STRUCTURE_SETS.entrySet()) {
            String parent = entry.getKey();
            for (String member : entry.getValue()) {
                index.putIfAbsent(member, parent);
            }
        }
        return Map.copyOf(index);
    }

    /**
     * Turns slashes into dots, so overworld/medium/camp becomes overworld.medium.camp; null gives
     * an empty string.
     */
    public static String pathToTranslationSegments(String registryPath) {
        if (registryPath == null) {
            return "";
        }

        return registryPath.replace('/', '.');
    }

    private static String toStructureId(String namespace, String path) {
        String normalizedNamespace = namespace == null || namespace.isBlank() ? "minecraft" : namespace.toLowerCase(Locale.ROOT);
        String normalizedPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return normalizedNamespace + ":" + normalizedPath;
    }

    /**
     * Trims, lowercases with Locale.ROOT so the result does not depend on the default locale, and
     * adds minecraft: when there is no colon; " Jungle_Temple " becomes minecraft:jungle_temple.
     * Every table key is compared in this form, so a null return, for null or blank input, matches
     * nothing.
     */
    private static String normalizeStructureId(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return null;
        }

        String normalized = structureId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return normalized;
    }

    /**
     * Uses only the explicit alias groups, without the qrafty/qraftyfied mirroring that
     * getEquivalentStructureIds adds. An ID with no group returns itself alone; null or blank
     * returns an empty set.
     */
    public static Set<String> getEquivalentStructureIdsForList(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || normalizedId.isBlank()) {
            return Set.of();
        }

        Set<String> explicit = STRUCTURE_ID_ALIASES.get(normalizedId);
        // The group is used only when it has more than one ID; every group registered above has at
        // least two.
        if (explicit != null && explicit.size() > 1) {
            return explicit;
        }

        return Set.of(normalizedId);
    }

    /**
     * Adds to the alias group the same path under the other of the qrafty and qraftyfied
     * namespaces; qrafty:oasis gives {qrafty:oasis, qraftyfied:oasis}. Radius lookups, recording
     * and hydration all use this wider set.
     */
    private static Set<String> getEquivalentStructureIds(String structureId) {
        Set<String> base = getEquivalentStructureIdsForList(structureId);
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || normalizedId.isBlank()) {
            return base;
        }

        if (normalizedId.startsWith("qrafty:") && !normalizedId.startsWith("qraftyfied:")) {
            // Cuts the seven-character qrafty: prefix, so qrafty:castle gives qraftyfied:castle,
            // which is already in that ID's alias group and is not duplicated.
            String counterpart = "qraftyfied:" + normalizedId.substring("qrafty:".length());
            LinkedHashSet<String> merged = new LinkedHashSet<>(base);
            merged.add(counterpart);
            return Set.copyOf(merged);
        }

        if (normalizedId.startsWith("qraftyfied:")) {
            String counterpart = "qrafty:" + normalizedId.substring("qraftyfied:".length());
            LinkedHashSet<String> merged = new LinkedHashSet<>(base);
            merged.add(counterpart);
            return Set.copyOf(merged);
        }

        return base;
    }

    /**
     * Returns everything after the first colon. Normalization always supplies a colon, so
     * trek:village/plains gives village/plains, and null gives an empty string.
     */
    private static String getStructurePath(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null) {
            return "";
        }

        int separator = normalizedId.indexOf(':');
        return separator >= 0 ? normalizedId.substring(separator + 1) : normalizedId;
    }

    /**
     * Form without piece boxes, so the overall box alone sets the radius.
     */
    static boolean isAutoHiddenSmallStructure(String structureId, BoundingBox boundingBox) {
        return isAutoHiddenSmallStructure(structureId, boundingBox, null);
    }

    /**
     * Judges one structure instance by its own boxes. A disabled config, a missing box, an ID that
     * cannot be normalized or an exempt ID all return false. Unlike shouldAutoDisableBySize, which
     * judges by ID alone, no observed or hinted radius is mixed in here, because the radius helper
     * receives a null ID.
     */
    static boolean isAutoHiddenSmallStructure(String structureId, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg == null || !cfg.autoHideSmallStructuresBySize || boundingBox == null) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        // With a limit of 8, a box whose wider side is 17 blocks gives 17 / 2 = 8 and is hidden;
        // one 19 blocks wide gives 9 and is kept. Up to 24 piece boxes can raise the figure.
        return isBoundingBoxWithinSmallStructureRadius(boundingBox, pieceBoxes, cfg.smallStructureMaxHorizontalRadius);
    }

    /**
     * The exact-ID list is checked first, then the path alone against the tokens, so a token
     * exempts any namespace: foo:ruined_castle_2 is exempt through castle.
     */
    private static boolean isAutoDisableSizeExempt(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null) {
            return false;
        }

        if (AUTO_DISABLE_SIZE_EXEMPT_STRUCTURE_IDS.contains(normalizedId)) {
            return true;
        }

        return matchesPathSegment(getStructurePath(normalizedId), AUTO_DISABLE_SIZE_EXEMPT_PATH_TOKENS);
    }

    /**
     * Tests every run of consecutive segments, split on underscores and slashes, as a whole
     * string. The outer loop finds where each segment starts; the inner loop extends from that
     * start to each later segment end. For ruined_trial_chamber it tries ruined, ruined_trial and
     * ruined_trial_chamber, then trial and trial_chamber. It never cuts inside a segment, so
     * villager never matches village.
     */
    private static boolean matchesPathSegment(String path, Set<String> tokens) {
        if (path == null || path.isEmpty() || tokens.isEmpty()) {
            return false;
        }

        int start = 0;
        // i runs one position past the end so the last segment is closed off like the others.
        for (int i = 0; i <= path.length(); i++) {
            if (i == path.length() || path.charAt(i) == '_' || path.charAt(i) == '/') {
                // A token may span several segments, such as trial_chamber.
                for (int end = i; i > start && end <= path.length(); end++) {
                    // end starts at the current separator, and substrings are tested only where
                    // end lands on a separator or on the end of the path. The i > start guard
                    // skips the empty segments left by doubled or leading separators.
                    boolean segmentEnd = end == path.length() || path.charAt(end) == '_' || path.charAt(end) == '/';
                    if (segmentEnd && tokens.contains(path.substring(start, end))) {
                        return true;
                    }
                }
                // The next segment begins just after the separator that was found.
                start = i + 1;
            }
        }

        return false;
    }

    /**
     * Judges an ID without a concrete box, and the order of the checks matters. An observed radius
     * decides both ways, even when a hint is smaller. An exact hint or a path hint can only say
     * yes. When none of the three exists, the ID is hidden only when the limit is at least 1024.
     * With a limit of 8 and nothing observed, mvs:windmill (hint 12, path hint 12) is kept and
     * mvs:bench (hint 2) is hidden.
     */
    private static boolean shouldAutoDisableBySize(String structureId, int maxHorizontalRadius) {
        // A zero or negative limit turns hiding by size off.
        if (maxHorizontalRadius <= 0) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        Integer observedRadius = getObservedStructureHorizontalRadius(normalizedId);
        Integer knownRadius = getKnownStructureHorizontalRadiusHint(normalizedId);
        Integer heuristicRadius = getHeuristicStructureHorizontalRadiusHint(normalizedId);
        if (observedRadius != null) {
            return observedRadius <= maxHorizontalRadius;
        }
        if (knownRadius != null && knownRadius <= maxHorizontalRadius) {
            return true;
        }
        if (heuristicRadius != null && heuristicRadius <= maxHorizontalRadius) {
            return true;
        }

        // Without any size information, only auto-disable at very high thresholds.
        boolean hasAnyData = observedRadius != null || knownRadius != null || heuristicRadius != null;
        // This point is reached with data only when every value found is above the limit, and that
        // case falls through to false.
        if (!hasAnyData) {
            return maxHorizontalRadius >= 1024;
        }

        return false;
    }

    /**
     * Form without piece boxes.
     */
    public static boolean recordObservedStructureRadius(String structureId, BoundingBox boundingBox) {
        return recordObservedStructureRadius(structureId, boundingBox, null);
    }

    /**
     * Measures the instance with getEffectiveStructureHorizontalRadius, which already takes the
     * largest of the box radius, the piece radius and any existing observed or hinted radius. It
     * then writes that value to every equivalent ID in both the runtime map and the config map.
     * For mvs:hut with a 21 × 15 box, nothing observed and no pieces, it stores max(21 / 2 = 10,
     * hint 12 from mvs:hideout) = 12 for all five IDs in the group.
     */
    public static boolean recordObservedStructureRadius(String structureId, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        if (structureId == null || structureId.isBlank() || boundingBox == null) {
            return false;
        }

        int horizontalRadius = getEffectiveStructureHorizontalRadius(structureId, boundingBox, pieceBoxes);
        if (horizontalRadius <= 0) {
            return false;
        }

        boolean changed = false;
        ModConfig cfg = ModConfig.getInstance();
        // Creates the config map on first use so the loop below can write to it.
        if (cfg != null && cfg.observedStructureHorizontalRadii == null) {
            cfg.observedStructureHorizontalRadii = new ConcurrentHashMap<>();
        }

        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            Integer previousObserved = OBSERVED_STRUCTURE_RADII.get(equivalentId);
            // Merging by max means a smaller later observation never lowers a stored radius.
            int mergedObserved = previousObserved == null ? horizontalRadius : Math.max(previousObserved, horizontalRadius);
            // Comparing an Integer with an int unboxes it, so this compares values and not
            // references.
            if (previousObserved == null || previousObserved != mergedObserved) {
                OBSERVED_STRUCTURE_RADII.put(equivalentId, mergedObserved);
                changed = true;
            }

            // Config entries are merged separately from the runtime ones, so the two maps can hold
            // different values. The method returns true when any entry in either map was added or
            // raised.
            if (cfg != null) {
                Integer previousConfigured = cfg.observedStructureHorizontalRadii.get(equivalentId);
                int mergedConfigured = previousConfigured == null ? horizontalRadius : Math.max(previousConfigured, horizontalRadius);
                if (previousConfigured == null || previousConfigured != mergedConfigured) {
                    cfg.observedStructureHorizontalRadii.put(equivalentId, mergedConfigured);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Loads the config radii the first time any lookup runs, then takes the largest positive value
     * across the ID and its equivalents; returns null when none is recorded.
     */
    public static Integer getObservedStructureHorizontalRadius(String structureId) {
        if (!observedStructureRadiiHydratedFromConfig) {
            hydrateObservedStructureRadiiFromConfig();
        }

        Integer bestRadius = null;
        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            bestRadius = maxPositive(bestRadius, OBSERVED_STRUCTURE_RADII.get(equivalentId));
        }
        return bestRadius;
    }

    /**
     * Double-checked locking: the fast path reads the volatile flag without locking, and the
     * second check inside the lock stops two threads from both merging. Each config entry is
     * spread to all of its equivalent IDs with max, so a key of qrafty:castle also fills
     * qraftyfied:castle, mvs:castle and terralith:castle. Keys that are null or blank, and radii
     * that are null or not positive, are skipped.
     */
    private static void hydrateObservedStructureRadiiFromConfig() {
        if (observedStructureRadiiHydratedFromConfig) {
            return;
        }

        synchronized (StructureFilterRules.class) {
            if (observedStructureRadiiHydratedFromConfig) {
                return;
            }

            ModConfig cfg = ModConfig.getInstance();
            if (cfg != null && cfg.observedStructureHorizontalRadii != null) {
                for (Map.Entry<String, Integer> entry : cfg.observedStructureHorizontalRadii.entrySet()) {
                    String id = entry.getKey();
                    Integer radius = entry.getValue();
                    if (id == null || id.isBlank() || radius == null || radius <= 0) {
                        continue;
                    }

                    for (String equivalentId : getEquivalentStructureIds(id)) {
                        OBSERVED_STRUCTURE_RADII.merge(equivalentId, radius, Math::max);
                    }
                }
            }

            // Set after the loop even when the config or its map is missing, so later lookups do
            // not retry until onConfigChanged clears the flag.
            observedStructureRadiiHydratedFromConfig = true;
        }
    }

    /**
     * Largest exact-ID hint across the equivalents, or null when none is listed.
     */
    private static Integer getKnownStructureHorizontalRadiusHint(String structureId) {
        Integer bestRadius = null;
        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            bestRadius = maxPositive(bestRadius, KNOWN_STRUCTURE_RADIUS_HINTS.get(equivalentId));
        }
        return bestRadius;
    }

    /**
     * Unlike the exact hints, this keeps the smallest match, so one small-sounding segment wins.
     * For x:spider_nest_ruins it finds spider_nest 8, nest 8 and ruins 12, and returns 8. The
     * namespace plays no part.
     */
    private static Integer getHeuristicStructureHorizontalRadiusHint(String structureId) {
        String path = getStructurePath(structureId);
        if (path == null || path.isEmpty()) {
            return null;
        }

        Integer bestRadius = null;
        int start = 0;
        for (int i = 0; i <= path.length(); i++) {
            if (i == path.length() || path.charAt(i) == '_' || path.charAt(i) == '/') {
                for (int end = i; i > start && end <= path.length(); end++) {
                    boolean segmentEnd = end == path.length() || path.charAt(end) == '_' || path.charAt(end) == '/';
                    // Only whole runs of segments are looked up; an end that falls inside a
                    // segment yields null.
                    Integer radius = segmentEnd ? SMALL_STRUCTURE_PATH_RADIUS_HINTS.get(path.substring(start, end)) : null;
                    if (radius != null) {
                        bestRadius = minPositive(bestRadius, radius);
                    }
                }
                start = i + 1;
            }
        }

        return bestRadius;
    }

    /**
     * Returns the first of observed radius, exact hint and path hint that exists. The first source
     * found is used as it is, not combined with the others.
     */
    private static Integer getKnownOrObservedStructureHorizontalRadius(String structureId) {
        Integer observedRadius = getObservedStructureHorizontalRadius(structureId);
        if (observedRadius != null) {
            return observedRadius;
        }

        Integer knownRadius = getKnownStructureHorizontalRadiusHint(structureId);
        if (knownRadius != null) {
            return knownRadius;
        }

        return getHeuristicStructureHorizontalRadiusHint(structureId);
    }

    /**
     * Ignores a null or non-positive candidate and treats a non-positive current value as absent:
     * (null, 8) → 8, (8, 0) → 8, (8, 5) → 5.
     */
    private static Integer minPositive(Integer current, Integer candidate) {
        if (candidate == null || candidate <= 0) {
            return current;
        }
        if (current == null || current <= 0) {
            return candidate;
        }
        return Math.min(current, candidate);
    }

    /**
     * Same null and non-positive handling as minPositive but keeps the larger value: (6, 12) → 12.
     */
    private static Integer maxPositive(Integer current, Integer candidate) {
        if (candidate == null || candidate <= 0) {
            return current;
        }
        if (current == null || current <= 0) {
            return candidate;
        }
        return Math.max(current, candidate);
    }

    private static boolean isObservedSmallStructure(String structureId, int maxHorizontalRadius) {
        if (maxHorizontalRadius <= 0) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        Integer observedRadius = getObservedStructureHorizontalRadius(normalizedId);
        if (observedRadius != null) {
            return observedRadius <= maxHorizontalRadius;
        }

        Integer knownRadius = getKnownStructureHorizontalRadiusHint(normalizedId);
        if (knownRadius != null) {
            return knownRadius <= maxHorizontalRadius;
        }

        Integer heuristicRadius = getHeuristicStructureHorizontalRadiusHint(normalizedId);
        return heuristicRadius != null && heuristicRadius <= maxHorizontalRadius;
    }

    /**
     * Compares the box radius, raised by the pieces when there are 24 or fewer, with the limit. A
     * missing box or a non-positive limit gives false.
     */
    private static boolean isBoundingBoxWithinSmallStructureRadius(BoundingBox boundingBox, List<BoundingBox> pieceBoxes, int maxHorizontalRadius) {
        return boundingBox != null
            && maxHorizontalRadius > 0
            && getEffectiveStructureHorizontalRadius(null, boundingBox, pieceBoxes) <= maxHorizontalRadius;
    }

    /**
     * ID-only check. It returns false when the config is missing or the feature is off; otherwise
     * it applies the ordered rules in shouldAutoDisableBySize.
     */
    public static boolean isAutoDisabledSmallStructureId(String structureId) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg != null && cfg.autoHideSmallStructuresBySize) {
            return shouldAutoDisableBySize(structureId, cfg.smallStructureMaxHorizontalRadius);
        }
        return false;
    }

    /**
     * Test on the path alone. It expects the registry path without its namespace and matches it
     * per segment against FALLBACK_UNDERGROUND_STRUCTURE_RULES.
     */
    static boolean isUndergroundStructure(String path) {
        return matchesUndergroundPath(path);
    }

    /**
     * Checks are tried in order of cost. First the path tokens; then the box's lowest Y below the
     * threshold, read as an absolute height; then, in the overworld only, the box top at least
     * threshold blocks under the sampled surface. With a threshold of 10 and a surface at 64, a
     * box whose top is at 54 counts and one at 55 does not. Other dimensions fall through to
     * false.
     */
    static boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path, int undergroundThreshold) {
        if (matchesUndergroundPath(path)) {
            return true;
        }

        // A non-positive threshold switches off both Y-based tests and leaves only the path match.
        if (boundingBox == null || undergroundThreshold <= 0) {
            return false;
        }

        if (isBelowUndergroundThreshold(boundingBox.m_162396_(), undergroundThreshold)) {
            return true;
        }

        if (level == null) {
            return false;
        }

        if (level.m_46472_().equals(Level.f_46428_)) {
            Integer surfaceReferenceY = estimateTrimmedSurfaceY(level, boundingBox);
            // A missing surface estimate becomes Integer.MIN_VALUE, which isBelowTrimmedSurface
            // treats as no surface.
            return isBelowTrimmedSurface(boundingBox.m_162400_(), surfaceReferenceY != null ? surfaceReferenceY : Integer.MIN_VALUE, undergroundThreshold);
        }

        return false;
    }

    /**
     * Structures already found underground, and every dimension other than the overworld, use the
     * underground style. In the overworld the position decides through the same two Y tests, using
     * the surfaceY the caller supplies. A missing level or position returns false.
     */
    static boolean shouldUseUndergroundStyle(Level level, BlockPos pos, boolean isUnderground, int surfaceY) {
        if (isUnderground) {
            return true;
        }

        if (level == null || pos == null) {
            return false;
        }

        if (!level.m_46472_().equals(Level.f_46428_)) {
            return true;
        }

        // Reads the config singleton directly, so the config must already be loaded when this
        // runs.
        int undergroundThreshold = ModConfig.getInstance().undergroundDepthThreshold;
        return matchesUndergroundThreshold(pos.m_123342_(), surfaceY, undergroundThreshold);
    }

    private static boolean matchesUndergroundThreshold(int y, int surfaceY, int undergroundThreshold) {
        return isBelowUndergroundThreshold(y, undergroundThreshold)
            || isBelowTrimmedSurface(y, surfaceY, undergroundThreshold);
    }

    /**
     * Absolute height test: with a threshold of 10, y = 9 is below and y = 10 is not.
     */
    private static boolean isBelowUndergroundThreshold(int y, int undergroundThreshold) {
        return undergroundThreshold > 0 && y < undergroundThreshold;
    }

    /**
     * Depth test against a surface: true when y is at least undergroundThreshold blocks under
     * surfaceY. A surfaceY of Integer.MIN_VALUE means unknown and gives false before the
     * subtraction, which would otherwise overflow.
     */
    private static boolean isBelowTrimmedSurface(int y, int surfaceY, int undergroundThreshold) {
        return undergroundThreshold > 0 && surfaceY != Integer.MIN_VALUE && y <= surfaceY - undergroundThreshold;
    }

    /**
     * Tight containment with small padding. Underground style adds 1 block on each horizontal
     * side, 1 below and 2 above; surface style adds nothing sideways and 1 above and below. When
     * piece boxes exist, the position must also lie inside one padded piece.
     */
    static boolean isInsideStructureBounds(BlockPos pos, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean undergroundStyle) {
        if (pos == null || boundingBox == null) {
            return false;
        }

        int horizontalPadding = undergroundStyle ? 1 : 0;
        int belowPadding = 1;
        int abovePadding = undergroundStyle ? 2 : 1;
        return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, horizontalPadding, belowPadding, abovePadding);
    }

    static boolean shouldShortCircuitVisibilityWhenInside(boolean playerInsideStructure) {
        return false;
    }

    /**
     * Underground structures need the higher minimum, 0.15, instead of 0.1.
     */
    static double getVisibilityMinDot(boolean isUnderground, boolean playerInsideStructure) {
        return isUnderground ? 0.15 : 0.1;
    }

    /**
     * Two visible samples underground, one otherwise.
     */
    static int getRequiredVisibleSamples(boolean isUnderground, boolean playerInsideStructure) {
        return isUnderground ? 2 : 1;
    }

    /**
     * A ray hit counts only when it lands on the outer shell of the overall box, not strictly
     * inside it or anywhere outside it.
     */
    static boolean isVisibilityRayHitVisible(BlockPos hitPos, BoundingBox boundingBox, boolean playerInsideStructure) {
        return isOnBoundingBoxSurface(hitPos, boundingBox);
    }

    /**
     * Singleplayer keeps the structure in every case; otherwise it is kept only when the clear did
     * not come from a server packet.
     */
    static boolean shouldRetainStructureAfterServerClear(boolean clearedByServerPacket, boolean localSingleplayer) {
        return localSingleplayer || !clearedByServerPacket;
    }

    /**
     * Keeps the structure only while the player is still within it.
     */
    static boolean shouldRetainStructureAfterLocalDetectionMiss(boolean titleAlreadyShown, boolean stillWithinCurrentStructure) {
        return stillWithinCurrentStructure;
    }

    /**
     * Surface style always allows it. Underground style needs piece boxes: several pieces allow
     * it, and a single piece allows it only when it differs from the overall box, so a structure
     * known only by one box that doubles as its piece is refused.
     */
    static boolean shouldAllowInsideStructureVisibility(boolean undergroundStyle, BoundingBox structureBox, List<BoundingBox> pieceBoxes) {
        if (!undergroundStyle) {
            return true;
        }

        if (structureBox == null || pieceBoxes == null || pieceBoxes.isEmpty()) {
            return false;
        }

        if (pieceBoxes.size() != 1) {
            return true;
        }

        return !isSameBoundingBox(structureBox, pieceBoxes.get(0));
    }

    /**
     * The wider, configurable counterpart of the containment test. The radius is half the wider
     * side of the overall box (pieces are not used for it), scaled by the configured percent, with
     * a floor of 12 on the overworld surface and 8 elsewhere. On the overworld surface the padding
     * below stays small and the padding above is capped; elsewhere the same range pads every side.
     */
    static boolean isWithinDetectionRange(Level level, BlockPos pos, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean isUnderground, int surfaceY) {
        if (pos == null || boundingBox == null) {
            return false;
        }

        // A null level counts as not the overworld, which selects the smaller minimum range of 8.
        boolean isOverworld = level != null && level.m_46472_().equals(Level.f_46428_);
        boolean undergroundStyle = shouldUseUndergroundStyle(level, pos, isUnderground, surfaceY);
        int detectionPercent = getConfiguredDetectionPercent(level, undergroundStyle);
        int structureRadius = getStructureHorizontalRadius(boundingBox);
        int detectionRange = computeDetectionRange(detectionPercent, structureRadius, undergroundStyle, !isOverworld);

        if (isOverworld && !undergroundStyle) {
            // A zero or negative percent makes the range 0, which leaves exact containment in the
            // box and a piece.
            if (detectionRange <= 0) {
                return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, 0, 0, 0);
            }

            // Range 15 gives below = min(2, 15 / 48 = 0) = 0 and above = max(8, min(24, 7 + 4 =
            // 11)) = 11. Range 100 gives below 2 and above 24. The padding below reaches 2 only at
            // a range of 96 or more.
            int belowPadding = Math.min(2, Math.max(0, detectionRange / 48));
            int abovePadding = Math.max(8, Math.min(24, detectionRange / 2 + 4));
            return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, detectionRange, belowPadding, abovePadding);
        }

        // In underground style or outside the overworld, the range pads equally on the sides,
        // below and above.
        return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, detectionRange, detectionRange, detectionRange);
    }

    /**
     * In the overworld the style picks the underground or the above-ground percent; any other
     * level, or a null one, uses the other-dimension percent. Negative config values are clamped
     * to 0, which turns range padding off. The config singleton must be present.
     */
    private static int getConfiguredDetectionPercent(Level level, boolean undergroundStyle) {
        ModConfig cfg = ModConfig.getInstance();
        if (level != null && level.m_46472_().equals(Level.f_46428_)) {
            return Math.max(0, undergroundStyle ? cfg.detectionRangeUnderground : cfg.detectionRangeAboveGround);
        }
        return Math.max(0, cfg.detectionRangeOtherDimension);
    }

    /**
     * Radius 30 at 50 % gives round(15.0) = 15, above both minimums. At 20 % it gives 6, raised to
     * 12 on the overworld surface or to 8 underground or in another dimension. A percent of 0
     * returns 0 without applying any minimum.
     */
    private static int computeDetectionRange(int detectionPercent, int structureRadius, boolean isUnderground, boolean isNonOverworld) {
        if (detectionPercent <= 0) {
            return 0;
        }

        int baseRange = (int) Math.round(structureRadius * detectionPercent / 100.0);
        int minRange = (isUnderground || isNonOverworld) ? 8 : 12;
        return Math.max(baseRange, minRange);
    }

    /**
     * Half the wider horizontal side. Sides are counted inclusively and halved with integer
     * division, with a floor of 1. A box spanning 0..20 and 0..14 has sides 21 and 15 and gives
     * 10; a 1 × 1 box gives 0, raised to 1.
     */
    private static int getStructureHorizontalRadius(BoundingBox boundingBox) {
        int sizeX = boundingBox.m_162399_() - boundingBox.m_162395_() + 1;
        int sizeZ = boundingBox.m_162401_() - boundingBox.m_162398_() + 1;
        return Math.max(1, Math.max(sizeX, sizeZ) / 2);
    }

    /**
     * Takes the largest of three measures: the overall box, the widest piece (only for lists of 24
     * or fewer), and the ID's observed or hinted radius. A null ID contributes no hint.
     */
    private static int getEffectiveStructureHorizontalRadius(String structureId, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        int structureRadius = getStructureHorizontalRadius(boundingBox);
        Integer pieceRadius = getRepresentativePieceHorizontalRadius(pieceBoxes);
        if (pieceRadius != null && pieceRadius > 0) {
            structureRadius = Math.max(structureRadius, pieceRadius);
        }

        Integer hintRadius = getKnownOrObservedStructureHorizontalRadius(structureId);
        if (hintRadius != null && hintRadius > 0) {
            structureRadius = Math.max(structureRadius, hintRadius);
        }
        return structureRadius;
    }

    /**
     * Returns the largest piece radius and skips null pieces. A null, empty or over-24 list
     * returns null, so the caller keeps the box radius.
     */
    private static Integer getRepresentativePieceHorizontalRadius(List<BoundingBox> pieceBoxes) {
        if (pieceBoxes == null || pieceBoxes.isEmpty() || pieceBoxes.size() > PIECE_BASED_RADIUS_FALLBACK_PIECE_COUNT) {
            return null;
        }

        Integer bestRadius = null;
        for (BoundingBox pieceBox : pieceBoxes) {
            if (pieceBox == null) {
                continue;
            }

            int pieceRadius = getStructureHorizontalRadius(pieceBox);
            if (pieceRadius <= 0) {
                continue;
            }

            bestRadius = bestRadius == null ? pieceRadius : Math.max(bestRadius, pieceRadius);
        }

        return bestRadius;
    }

    /**
     * The padded overall box is a required first gate. With pieces, the position must also fall
     * inside at least one padded piece, so gaps between pieces within the overall box do not
     * count. With a null or empty list the overall box alone decides. Entries in pieceBoxes must
     * not be null.
     */
    private static boolean isWithinAnyBoundingBox(BlockPos pos, List<BoundingBox> pieceBoxes, BoundingBox fallbackBox, int horizontalPadding, int belowPadding, int abovePadding) {
        if (!isInsideExpandedBoundingBox(pos, fallbackBox, horizontalPadding, belowPadding, abovePadding)) {
            return false;
        }

        if (pieceBoxes == null || pieceBoxes.isEmpty()) {
            return true;
        }

        for (BoundingBox pieceBox : pieceBoxes) {
            if (isInsideExpandedBoundingBox(pos, pieceBox, horizontalPadding, belowPadding, abovePadding)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inclusive bounds on all six faces. Horizontal padding widens both horizontal axes on both
     * sides, while belowPadding widens only the lower vertical bound and abovePadding only the
     * upper one.
     */
    private static boolean isInsideExpandedBoundingBox(BlockPos pos, BoundingBox boundingBox, int horizontalPadding, int belowPadding, int abovePadding) {
        return pos.m_123341_() >= boundingBox.m_162395_() - horizontalPadding
            && pos.m_123341_() <= boundingBox.m_162399_() + horizontalPadding
            && pos.m_123342_() >= boundingBox.m_162396_() - belowPadding
            && pos.m_123342_() <= boundingBox.m_162400_() + abovePadding
            && pos.m_123343_() >= boundingBox.m_162398_() - horizontalPadding
            && pos.m_123343_() <= boundingBox.m_162401_() + horizontalPadding;
    }

    /**
     * True only for positions inside the box that also lie on one of its six faces, for example
     * anywhere on its lowest or highest layer.
     */
    private static boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
        if (pos == null || boundingBox == null) {
            return false;
        }

        if (!isInsideExpandedBoundingBox(pos, boundingBox, 0, 0, 0)) {
            return false;
        }

        return pos.m_123341_() == boundingBox.m_162395_()
            || pos.m_123341_() == boundingBox.m_162399_()
            || pos.m_123342_() == boundingBox.m_162396_()
            || pos.m_123342_() == boundingBox.m_162400_()
            || pos.m_123343_() == boundingBox.m_162398_()
            || pos.m_123343_() == boundingBox.m_162401_();
    }

    /**
     * Compares all six bounds one by one; false when either box is null.
     */
    private static boolean isSameBoundingBox(BoundingBox first, BoundingBox second) {
        return first != null
            && second != null
            && first.m_162395_() == second.m_162395_()
            && first.m_162396_() == second.m_162396_()
            && first.m_162398_() == second.m_162398_()
            && first.m_162399_() == second.m_162399_()
            && first.m_162400_() == second.m_162400_()
            && first.m_162401_() == second.m_162401_();
    }

    /**
     * Lowercases before matching because the rule tokens are all lowercase; a blank path never
     * matches.
     */
    private static boolean matchesUndergroundPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }

        return matchesPathSegment(path.toLowerCase(Locale.ROOT), FALLBACK_UNDERGROUND_STRUCTURE_RULES);
    }

    /**
     * Returns the cached estimate while it is still valid, meaning its expiry is at or after the
     * current tick; otherwise it samples the world. The result is stored even when it is null, so
     * a column-less sample is not retried until it expires. The key holds the dimension id and all
     * six box bounds, so any change to the box means a new sample.
     */
    private static Integer estimateTrimmedSurfaceY(Level level, BoundingBox boundingBox) {
        // Repeats the caller's overworld check, so the cache never holds samples for other
        // dimensions.
        if (level == null || boundingBox == null || !level.m_46472_().equals(Level.f_46428_)) {
            return null;
        }

        long gameTime = getCompatibleCacheTickTime(level);
        SurfaceSampleKey cacheKey = new SurfaceSampleKey(
            level.m_46472_().m_135782_().toString(),
            boundingBox.m_162395_(),
            boundingBox.m_162396_(),
            boundingBox.m_162398_(),
            boundingBox.m_162399_(),
            boundingBox.m_162400_(),
            boundingBox.m_162401_()
        );

        SurfaceSampleCacheEntry cachedEntry = SURFACE_SAMPLE_CACHE.get(cacheKey);
        // The expiry test is inclusive: an entry stored at tick 100 is still used at tick 1300.
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.surfaceY();
        }

        Integer sampledSurfaceY = sampleTrimmedSurfaceY(level, boundingBox);
        // Pruning runs before the insert only when the cache is already at its cap, including when
        // this put would just replace an expired entry for the same key.
        if (SURFACE_SAMPLE_CACHE.size() >= MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            pruneSurfaceSampleCache(gameTime);
        }
        // The expiry is the current tick plus SURFACE_SAMPLE_CACHE_TTL_TICKS.
        SURFACE_SAMPLE_CACHE.put(cacheKey, new SurfaceSampleCacheEntry(sampledSurfaceY, gameTime + SURFACE_SAMPLE_CACHE_TTL_TICKS));
        return sampledSurfaceY;
    }

    /**
     * Reads 25 columns spread across the box. It keeps every column's top block Y and, separately,
     * the Ys of columns topped by a grass-like block. The grass average is preferred; if no column
     * is grass-like the average of all columns is used, and null comes back only when every column
     * was skipped.
     */
    private static Integer sampleTrimmedSurfaceY(Level level, BoundingBox boundingBox) {
        List<Integer> grassSurfaceHeights = new ArrayList<>();
        List<Integer> fallbackSurfaceHeights = new ArrayList<>();

        for (int sampleX = 0; sampleX < SURFACE_SAMPLE_GRID_SIZE; sampleX++) {
            int worldX = interpolateSample(boundingBox.m_162395_(), boundingBox.m_162399_(), sampleX, SURFACE_SAMPLE_GRID_SIZE);
            for (int sampleZ = 0; sampleZ < SURFACE_SAMPLE_GRID_SIZE; sampleZ++) {
                int worldZ = interpolateSample(boundingBox.m_162398_(), boundingBox.m_162401_(), sampleZ, SURFACE_SAMPLE_GRID_SIZE);
                int surfaceBlockY = getSurfaceBlockY(level, worldX, worldZ);
                if (surfaceBlockY == Integer.MIN_VALUE) {
                    continue;
                }

                fallbackSurfaceHeights.add(surfaceBlockY);
                if (isGrassLike(level, worldX, surfaceBlockY, worldZ)) {
                    grassSurfaceHeights.add(surfaceBlockY);
                }
            }
        }

        Integer grassAverage = trimmedAverage(grassSurfaceHeights, SURFACE_GRASS_TRIM_TOP_COUNT);
        if (grassAverage != null) {
            return grassAverage;
        }

        return trimmedAverage(fallbackSurfaceHeights, SURFACE_FALLBACK_TRIM_TOP_COUNT);
    }

    /**
     * The heightmap type ignores leaves, so tree canopies do not raise the estimate; the result is
     * the heightmap value minus 1.
     */
    private static int getSurfaceBlockY(Level level, int x, int z) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /**
     * Grass-like means the Blocks.f_50440_ block, or any block whose registry path ends with
     * grass_block, so grass blocks from other namespaces count as well.
     */
    private static boolean isGrassLike(Level level, int x, int y, int z) {
        BlockState state = level.m_8055_(new BlockPos(x, y, z));
        if (state.m_60713_(Blocks.f_50440_)) {
            return true;
        }

        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return blockId != null && blockId.m_135815_().endsWith("grass_block");
    }

    /**
     * Sorts in ascending order and drops only the highest values. Trimming starts at 6 values and
     * removes min(cap, max(1, n / 5)) of them: 3 for 25 grass samples, 1 for 7, none for 5. For
     * [60, 61, 61, 62, 62, 70, 80] it drops 80 and averages 376 / 6 = 62.67, rounded to 63.
     */
    private static Integer trimmedAverage(List<Integer> values, int maxTrimTopCount) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);

        int trimTopCount = sorted.size() >= 6 ? Math.min(maxTrimTopCount, Math.max(1, sorted.size() / 5)) : 0;
        // Keeps at least one value, so the division below is never by zero.
        int endExclusive = Math.max(1, sorted.size() - trimTopCount);

        long sum = 0L;
        for (int i = 0; i < endExclusive; i++) {
            sum += sorted.get(i);
        }

        // Math.round rounds halves upward.
        return (int) Math.round(sum / (double) endExclusive);
    }

    /**
     * Spaces sampleCount points evenly from min to max inclusive; for 0..20 with 5 samples the
     * indices map to 0, 5, 10, 15 and 20. A single sample, or a range where min is not below max,
     * returns min.
     */
    private static int interpolateSample(int min, int max, int index, int sampleCount) {
        if (sampleCount <= 1 || min >= max) {
            return min;
        }

        return min + (int) Math.round((max - min) * (index / (double) (sampleCount - 1)));
    }

    /**
     * Removes expired entries first. If the cache is still at the cap, it removes just enough
     * entries, in key-set iteration order, to leave room for one insert: with 1030 left, it
     * removes 7 and leaves 1023. A ConcurrentHashMap does not iterate in order of age, so those
     * removals are not oldest-first.
     */
    private static void pruneSurfaceSampleCache(long gameTime) {
        SURFACE_SAMPLE_CACHE.entrySet().removeIf(entry -> entry.getValue().expiresAtGameTime() < gameTime);
        if (SURFACE_SAMPLE_CACHE.size() < MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            return;
        }

        int overflow = SURFACE_SAMPLE_CACHE.size() - MAX_SURFACE_SAMPLE_CACHE_ENTRIES + 1;
        Iterator<SurfaceSampleKey> iterator = SURFACE_SAMPLE_CACHE.keySet().iterator();
        while (iterator.hasNext() && overflow-- > 0) {
            iterator.next();
            iterator.remove();
        }
    }

    private static boolean matchesStructureRule(String lowerPath, String rule) {
        if (lowerPath == null || rule == null || rule.isEmpty()) {
            return false;
        }

        if (rule.endsWith("_")) {
            return lowerPath.startsWith(rule);
        }

        if (rule.startsWith("_")) {
            return lowerPath.endsWith(rule);
        }

        return lowerPath.equals(rule)
            || lowerPath.startsWith(rule + "_")
            || lowerPath.endsWith("_" + rule)
            || lowerPath.contains("_" + rule + "_");
    }

    /**
     * Records compare by value, so equal boxes in the same dimension share one cache entry.
     */
    private record SurfaceSampleKey(String dimensionId, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * surfaceY may be null, meaning sampling found no usable column; that result is cached and
     * expires like any other.
     */
    private record SurfaceSampleCacheEntry(Integer surfaceY, long expiresAtGameTime) {
    }
}
