/*
 * Runs server-side structure detection for each online player and pushes the result to that
 * player's client. On each tick, onServerTick walks a rotating slice of players and skips those
 * still in a join grace period, those checked recently in the same chunk section, and those who
 * just moved into a new section. The others go to detectStructure, which reads per-chunk candidate
 * lists. These lists are built from the chunk's structure references or starts and kept in a
 * time-limited cache for each dimension. The candidate with the lowest priority number then gets a
 * ray-traced visibility test, and syncPlayerDetectionState sends a StructureDataPacket only when
 * the structure id or visibility differs from what was last sent. Per-player maps keyed by UUID
 * carry this state between ticks; onPlayerLeave and onConfigChanged clear them, and onInitialize
 * sets the instance and loads the config.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/**
 * Server-side structure detection; tracks per-player state and syncs it to clients.
 */
public class FirstStepsServerMod {

    /**
     * Id passed to ModList when reading the version for the hello packet.
     */
    private static final String MOD_ID = "firststeps";

    /**
     * Singleton set by onInitialize; getInstance returns null until that has run.
     */
    private static FirstStepsServerMod instance;

    /**
     * Lifetime of a non-empty chunk candidate list: 1200 ticks, sixty seconds at twenty ticks per
     * second.
     */
    private static final int STRUCTURE_CANDIDATE_CACHE_TICKS = 20 * 60;
    /**
     * Lifetime of an empty candidate list: 40 ticks. A chunk that yielded nothing is rebuilt after
     * two seconds instead of sixty.
     */
    private static final int EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS = 20 * 2;
    /**
     * Soft cap on cached chunk entries across all dimensions; pruning trims the total to one below
     * this value.
     */
    private static final int MAX_CHUNK_CACHE_ENTRIES = 512;
    /**
     * A radius of 1 makes detectStructure scan a 3x3 block of chunks around the player's chunk.
     */
    private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 1;
    /**
     * Ticks a player must stay in a newly entered chunk section before a full detection runs
     * there.
     */
    private static final int SERVER_CHUNK_STABLE_TICKS = 4;
    /**
     * Length in blocks of the single ray cast along the look vector by hasDirectLookAtStructure.
     */
    private static final double STRUCTURE_VISIBILITY_TRACE_DISTANCE = 128.0D;
    /**
     * Maximum number of nearest piece boxes used for visibility tests on the underground path; the
     * above-ground limit below has the same value.
     */
    private static final int UNDERGROUND_VISIBILITY_BOX_LIMIT = 4;
    private static final int ABOVEGROUND_VISIBILITY_BOX_LIMIT = 4;
    /**
     * Upper bound on piece boxes that collectPieceBoxes keeps for one structure start.
     */
    private static final int MAX_RECORDED_PIECE_BOXES = 96;
    /**
     * The reference-based candidate build stops and returns once this many candidates exist for
     * one chunk.
     */
    private static final int MAX_CANDIDATES_PER_CHUNK = 32;
    /**
     * Lower bounds on the detection interval while moving fast or very fast;
     * getMovementAdjustedCheckInterval raises the configured interval to these but never lowers
     * it.
     */
    private static final int FAST_MOVE_CHECK_INTERVAL = 100;
    private static final int VERY_FAST_MOVE_CHECK_INTERVAL = 180;
    private static final int JOIN_DETECTION_GRACE_TICKS = 100;
    /**
     * Ticks between visibility rechecks while a player stays inside an active structure, at
     * normal, fast and very fast speed.
     */
    private static final int ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 20;
    private static final int FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 40;
    private static final int VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 60;
    /**
     * Compared against squared horizontal speed, so the thresholds are 0.1225 and 0.81 rather than
     * 0.35 and 0.90.
     */
    private static final double FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.35D * 0.35D;
    private static final double VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.90D * 0.90D;
    /**
     * Minimum gap in ticks between two runs of pruneChunkStructureCache.
     */
    private static final long CHUNK_CACHE_PRUNE_INTERVAL_TICKS = 200L;
    /**
     * Read once when the class loads, from a JVM system property; it gates the per-ray log lines,
     * which are far noisier than the debug summaries.
     */
    private static final boolean DETAILED_VISIBILITY_LOGGING = Boolean.getBoolean("firststeps.debugVisibilityLogs");
    /**
     * Shared budget of full detections per tick across all players; players over budget reuse
     * their cached result.
     */
    private static final int MAX_DETECTIONS_PER_TICK = 16;
    /**
     * Size of the player slice handled per tick; larger servers are covered over several ticks.
     */
    private static final int MAX_PLAYERS_PER_TICK = 20;

    /**
     * Counts full detections in the current tick; reset to zero at the start of every
     * onServerTick.
     */
    private int serverDetectionCount = 0;
    /**
     * Start index of the next player slice; it wraps to 0 after the last player.
     */
    private int playerScanOffset = 0;

    /**
     * Filter caches keyed by "namespace:path" strings; onConfigChanged clears them and
     * invalidateStructureFilterCaches drops single ids.
     */
    private final Map<String, Boolean> smallStructureCache = new HashMap<>();
    private final Map<String, Boolean> disabledStructureCache = new HashMap<>();
    /**
     * Priority by full id string; priorities come only from fixed tables, yet the cache is still
     * cleared on config change.
     */
    private final Map<String, Integer> priorityCache = new HashMap<>();
    /**
     * Dimension id, then packed chunk key, then cached candidate list with its expiry tick.
     */
    private final Map<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> chunkStructureCache = new HashMap<>();
    /**
     * Last structure id and visibility actually sent to each client; syncPlayerDetectionState
     * compares against them to suppress duplicate packets.
     */
    private final Map<UUID, String> playerLastStructure = new HashMap<>();
    private final Map<UUID, Boolean> playerLastVisibility = new HashMap<>();
    /**
     * Position stored after each full detection; onServerTick compares it with the current
     * position to force a recheck after moving far without a visible structure.
     */
    private final Map<UUID, BlockPos> playerLastPos = new HashMap<>();
    /**
     * Result of the last detection per player, with the chunk section and tick it was computed
     * for.
     */
    private final Map<UUID, PlayerDetectionState> playerDetectionState = new HashMap<>();
    /**
     * The chunk section each player was last seen in and the tick they arrived, used for the
     * stability delay.
     */
    private final Map<UUID, PlayerChunkObservation> playerChunkObservations = new HashMap<>();
    /**
     * Structure the player was last detected near; lets onServerTick skip full detection while the
     * player stays in range.
     */
    private final Map<UUID, ActiveStructureState> playerActiveStructures = new HashMap<>();
    /**
     * Join tick per player, used for the detection grace period.
     */
    private final Map<UUID, Integer> playerJoinTicks = new HashMap<>();
    /**
     * Game time at or after which the next cache prune may run; 0 forces a prune on the next call.
     */
    private long nextChunkCachePruneGameTime = 0L;
    private final Map<Structure, String> structureIdCache = new HashMap<>();
    /**
     * Registry id per Structure, including null for failed lookups; onConfigChanged does not clear
     * it.
     */
    private final Map<Structure, ResourceLocation> structureRLCache = new HashMap<>();

    /**
     * Snapshot of one detection: where it was computed (dimension, chunk key, section Y), the
     * result and the tick. Record equality lets syncPlayerDetectionState skip writing an identical
     * state.
     */
    private record PlayerDetectionState(
            String dimensionId,
            long chunkKey,
            int sectionY,
            String structureId,
            boolean visible,
            int checkedTick) {
    }

    /**
     * Chunk section a player occupies plus firstSeenTick, the tick they entered it;
     * observePlayerChunk keeps firstSeenTick while the section is unchanged.
     */
    private record PlayerChunkObservation(
            String dimensionId,
            int chunkX,
            int chunkZ,
            long chunkKey,
            int sectionY,
            int firstSeenTick) {
    }

    /**
     * Log label: the string from m_7755_ followed by the player's UUID in parentheses.
     */
    private String describePlayer(ServerPlayer player) {
        return player.m_7755_().getString() + "(" + player.m_20148_() + ")";
    }

    /**
     * Formats the three coordinates comma-separated; null prints as "null" so log calls need no
     * check.
     */
    private String describePos(BlockPos pos) {
        return pos == null ? "null" : pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private String describeChunk(String dimensionId, int chunkX, int chunkZ, int sectionY) {
        return dimensionId + " chunk(" + chunkX + "," + chunkZ + ") sectionY=" + sectionY;
    }

    /**
     * Formats the id, the six box bounds in the order the box accessors are listed, and the
     * priority; null prints "null".
     */
    private String describeStructureCandidate(StructureCandidate candidate) {
        if (candidate == null) {
            return "null";
        }
        BoundingBox box = candidate.boundingBox();
        return candidate.id() + " box=[" + box.m_162395_() + "," + box.m_162396_() + "," + box.m_162398_()
                + " -> " + box.m_162399_() + "," + box.m_162400_() + "," + box.m_162401_() + "]"
                + " priority=" + candidate.priority();
    }

    /**
     * Log form of a detection state; visible is not included.
     */
    private String describeDetectionState(PlayerDetectionState state) {
        if (state == null) {
            return "null";
        }
        return "dim=" + state.dimensionId() + ", chunkKey=" + state.chunkKey() + ", sectionY=" + state.sectionY()
                + ", structure=" + state.structureId() + ", checkedTick=" + state.checkedTick();
    }

    /**
     * Drops the message unless debug logging is on, and prefixes "server " to the rest; args fill
     * {} placeholders.
     */
    private void logServer(String message, Object... args) {
        if (FirstStepLog.isDebugEnabled()) {
            FirstStepLog.info("server " + message, args);
        }
    }

    /**
     * Errors are logged whatever the debug setting.
     */
    private void logServerError(String message, Throwable throwable) {
        FirstStepLog.error("server " + message, throwable);
    }

    /**
     * Version string announced in the hello packet, read from the mod's
     * {@link ModContainer}; falls back to "dev".
     */
    private String getHelloVersion() {
        return ModList.get().getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("dev");
    }

    /**
     * Resolves a structure's registry id, caching both hits and misses.
     */
    private ResourceLocation getCachedStructureId(ServerLevel level, Structure structure) {
        // containsKey rather than a null check on get, because failed lookups are stored as null
        // and must also count as hits.
        if (structureRLCache.containsKey(structure)) {
            return structureRLCache.get(structure);
        }
        try {
            // Any exception from the registry lookup falls through to the negative-cache step
            // below.
            Registry<Structure> reg = level.m_9598_().m_175515_(Registries.f_256944_);
            ResourceLocation res = reg.m_7981_(structure);
            if (res != null) {
                structureRLCache.put(structure, res);
                return res;
            }
        } catch (Exception ignored) {}
        // Negative-cache misses so the lookup is not retried.
        structureRLCache.put(structure, null);
        return null;
    }

    /**
     * Packs chunkX into the high 32 bits and chunkZ into the low 32; the mask stops a negative Z
     * from filling the high half, so the XOR acts as an OR. Example: (1, -1) gives
     * 0x00000001FFFFFFFF.
     */
    private long toChunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ ((long) chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Structure path names, without namespace, listed as underground.
     */
    private static final Set<String> UNDERGROUND_STRUCTURES = Set.of(
        "mineshaft", "mineshaft_mesa", "stronghold", "dungeon", "cave_dungeon",
        "underground_cabin", "buried_treasure", "geode", "fossil", "nether_fossil",
        "ancient_city", "trial_chambers", "trail_ruins", "cave_settlement",
        "small_dungeon", "deepslate_dungeon", "fungal_cavern", "mushroom_cavern",
        "crimson_mineshaft", "nether_geode"
    );

    /**
     * True for a null, blank or "minecraft:empty" sound or a volume of zero or less; for example
     * ("minecraft:ambient", 0) counts as disabled.
     */
    private boolean isSoundDisabled(String soundId, int volume) {
        return soundId == null
            || soundId.isBlank()
            || "minecraft:empty".equals(soundId)
            || volume <= 0;
    }

    /**
     * Builds a lowercase "namespace:path" id with namespace defaulting to "minecraft" when null or
     * blank; ("", "Fossil") gives "minecraft:fossil", and a null path gives "minecraft:".
     */
    private String toStructureId(String ns, String path) {
        String namespace = ns == null || ns.isBlank() ? "minecraft" : ns.toLowerCase(Locale.ROOT);
        String structurePath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return namespace + ":" + structurePath;
    }

    /**
     * Asks StructureFilterRules whether the normalized id is in its automatically disabled
     * small-structure set.
     */
    private boolean isAutoDisabledSmallStructureBySetting(String ns, String path) {
        return StructureFilterRules.isAutoDisabledSmallStructureId(toStructureId(ns, path));
    }

    /**
     * True when a per-structure entry exists and explicitly turns on the title, the subtitle or an
     * audible sound. The lookup uses ns:path as given, without the lowercasing toStructureId
     * applies.
     */
    private boolean hasEnabledStructurePersonalization(String ns, String path) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg == null || cfg.customStructures == null) {
            return false;
        }
        ModConfig.Personalization p = cfg.customStructures.get(ns + ":" + path);
        if (p == null) {
            return false;
        }

        // A per-structure volume overrides the global soundVolume; the sound itself must come from
        // the entry, with no global fallback.
        int effectiveVolume = p.volume != null ? p.volume : cfg.soundVolume;
        boolean soundEnabled = p.sound != null
            && !p.sound.isBlank()
            && !"minecraft:empty".equals(p.sound)
            && effectiveVolume > 0;
        // Only Boolean.TRUE counts; a null showTitle or showSubtitle in the entry does not enable
        // anything here.
        return Boolean.TRUE.equals(p.showTitle) || Boolean.TRUE.equals(p.showSubtitle) || soundEnabled;
    }

    /**
     * Default-disabled means exactly the automatic small-structure rule; the wrapper names that
     * rule for isStructureDetectionDisabled.
     */
    private boolean isStructureDisabledByDefault(String ns, String path) {
        return isAutoDisabledSmallStructureBySetting(ns, path);
    }

    /**
     * Detection is disabled when the effective settings show no title, no subtitle and no audible
     * sound. The answer is cached per "ns:path" until the config changes or the id is invalidated.
     */
    private boolean isStructureDetectionDisabled(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (disabledStructureCache.containsKey(cacheKey)) {
            return disabledStructureCache.get(cacheKey);
        }

        ModConfig cfg = ModConfig.getInstance();
        ModConfig.Personalization p = cfg != null && cfg.customStructures != null ? cfg.customStructures.get(cacheKey) : null;
        boolean disabledByDefault = isStructureDisabledByDefault(ns, path);

        // Precedence for title and subtitle: an explicit per-structure value wins; otherwise a
        // default-disabled structure gets false; otherwise the global flag; with no config at all,
        // false.
        boolean shouldShowTitle = p != null && p.showTitle != null
            ? p.showTitle
            : (disabledByDefault ? false : (cfg != null ? cfg.showTitle : false));
        boolean shouldShowSubtitle = p != null && p.showSubtitle != null
            ? p.showSubtitle
            : (disabledByDefault ? false : (cfg != null ? cfg.showSubtitle : false));
        // Any non-null personalized sound counts, even blank; isSoundDisabled then decides whether
        // it is audible.
        boolean hasPersonalizedSound = p != null && p.sound != null;
        String soundId = hasPersonalizedSound
            ? p.sound
            : (disabledByDefault ? "" : (cfg != null ? cfg.enterSound : ""));
        // Volume has no default-disabled branch: per-structure volume, else global volume, else 0.
        int effectiveVolume = p != null && p.volume != null
            ? p.volume
            : (cfg != null ? cfg.soundVolume : 0);

        boolean soundEnabled = !isSoundDisabled(soundId, effectiveVolume);
        // Example: no entry, not default-disabled, global showTitle false, showSubtitle false,
        // enterSound set and volume 80 gives soundEnabled true, so detection stays enabled.
        boolean result = !shouldShowTitle && !shouldShowSubtitle && !soundEnabled;
        disabledStructureCache.put(cacheKey, result);
        return result;
    }

    /**
     * Keys are lowercased to match how ids reach these caches; the priority cache is left alone
     * since priority does not depend on size data.
     */
    private void invalidateStructureFilterCaches(ResourceLocation id) {
        if (id == null) {
            return;
        }
        String cacheKey = id.toString().toLowerCase(Locale.ROOT);
        smallStructureCache.remove(cacheKey);
        disabledStructureCache.remove(cacheKey);
    }

    /**
     * A personalization that enables output always keeps a structure visible; otherwise
     * StructureFilterRules decides from the id, the overall box and the piece boxes.
     */
    private boolean isAutoHiddenSmallStructure(
            ResourceLocation id,
            BoundingBox boundingBox,
            List<BoundingBox> pieceBoxes) {
        if (id != null && hasEnabledStructurePersonalization(id.m_135827_(), id.m_135815_())) {
            return false;
        }
        return StructureFilterRules.isAutoHiddenSmallStructure(id != null ? id.toString() : null, boundingBox, pieceBoxes);
    }

    /**
     * Small means detection-disabled, or (with no enabling personalization) on the automatic small
     * list; an enabling personalization with detection enabled yields false. Cached per "ns:path".
     */
    private boolean isSmallStructure(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (smallStructureCache.containsKey(cacheKey)) {
            return smallStructureCache.get(cacheKey);
        }

        boolean result = false;
        if (isStructureDetectionDisabled(ns, path)) {
            result = true;
        } else if (!hasEnabledStructurePersonalization(ns, path)) {
            result = isAutoDisabledSmallStructureBySetting(ns, path);
        }

        smallStructureCache.put(cacheKey, result);
        return result;
    }

    /**
     * Path-only check, without level or box data.
     */
    private boolean isUndergroundStructure(String path) {
        return StructureFilterRules.isUndergroundStructure(path);
    }

    /**
     * Full check using the level, the box and the configured depth threshold; buildChunkCandidates
     * stores its result in each candidate's underground flag.
     */
    private boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path) {
        return StructureFilterRules.isUndergroundStructure(
            level,
            boundingBox,
            path,
            ModConfig.getInstance().undergroundDepthThreshold);
    }

    /**
     * Memoizes calculateStructurePriority per full id string.
     */
    private int getStructurePriority(ResourceLocation id) {
        String cacheKey = id.toString();
        if (priorityCache.containsKey(cacheKey)) {
            return priorityCache.get(cacheKey);
        }
        
        int result = calculateStructurePriority(id);
        priorityCache.put(cacheKey, result);
        return result;
    }

    /**
     * Lower numbers win: candidate lists are sorted ascending and the selectors keep the smallest.
     * Two namespaces have their own tables, with a fallback of 20 for paths containing certain
     * keywords and 45 otherwise; all other ids use the table below.
     */
    private int calculateStructurePriority(ResourceLocation id) {
        String path = id.m_135815_();
        String ns = id.m_135827_();

        if (ns.equals("qraftyfied")) {
            return switch (path) {
                case "plains", "plains_village", "plains_fort" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "farmer_fort", "farmers_fort" -> 15;
                case "orbital_station", "space_station", "station" -> 14;
                case "jungle_tree_village", "jungle_village", "tree_village" -> 15;
                case "desert_outpost", "desert_watchtower" -> 15;
                case "taiga_camp", "taiga_outpost" -> 16;
                case "snowy_camp", "snowy_outpost" -> 16;
                default -> (path.contains("village") || path.contains("fort") || path.contains("station") || path.contains("outpost")) ? 20 : 45;
            };
        }
        if (ns.equals("qrafty")) {
            return switch (path) {
                case "plains", "plains_village" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "farmer_fort", "farmers_fort" -> 15;
                case "orbital_station", "space_station" -> 14;
                case "jungle_tree_village", "jungle_village" -> 15;
                default -> (path.contains("village") || path.contains("fort") || path.contains("station")) ? 20 : 45;
            };
        }

        // This table matches on path alone, so any other namespace's "stronghold" also gets 2;
        // unmatched paths get 50, ranking below everything listed.
        return switch (path) {
            case "ancient_city" -> 1;
            case "stronghold" -> 2;
            case "monument" -> 3;
            case "mansion" -> 4;
            case "mineshaft", "mineshaft_mesa" -> 5;
            case "trial_chambers" -> 6;
            case "buried_treasure" -> 7;
            case "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle",
                 "ruined_portal_mountain", "ruined_portal_nether", "ruined_portal_ocean",
                 "ruined_portal_swamp" -> 8;
            case "shipwreck", "shipwreck_beached" -> 9;
            case "ocean_ruin_cold", "ocean_ruin_warm" -> 10;
            case "igloo" -> 11;
            case "desert_pyramid" -> 12;
            case "jungle_pyramid" -> 13;
            case "swamp_hut" -> 14;
            case "pillager_outpost" -> 15;
            case "village_plains", "village_desert", "village_savanna",
                 "village_snowy", "village_taiga", "village" -> 16;
            case "nether_fossil" -> 17;
            case "bastion_remnant" -> 18;
            case "fortress" -> 19;
            case "end_city" -> 20;
            default -> 50;
        };
    }

    /**
     * Thin wrapper so detection code calls StructureFilterRules through one private method.
     */
    private boolean isWithinDetectionRange(
            ServerLevel level,
            BlockPos pos,
            BoundingBox boundingBox,
            List<BoundingBox> pieceBoxes,
            boolean isUnderground,
            int surfaceY) {
        return StructureFilterRules.isWithinDetectionRange(
            level,
            pos,
            boundingBox,
            pieceBoxes,
            isUnderground,
            surfaceY);
    }

    /**
     * Visibility steps: pick the underground or surface style, choose up to four nearby piece
     * boxes, then either settle the case by whether the player is inside the bounds, or cast a
     * direct ray along the look vector and, failing that, sampled rays toward points around the
     * boxes.
     */
    private boolean canPlayerSeeStructure(ServerLevel level, ServerPlayer player, StructureCandidate candidate) {
        if (candidate == null) {
            return false;
        }

        // Outside the overworld this returns Integer.MIN_VALUE, which is passed on to
        // StructureFilterRules as the surface height.
        int surfaceY = getSurfaceYForDetection(level, player.m_20183_());
        boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(
            level,
            player.m_20183_(),
            candidate.underground(),
            surfaceY);
        List<BoundingBox> visibilityBoxes = getVisibilityBoxes(candidate, player.m_20183_(), undergroundStyle);
        boolean playerInsideStructure = isPlayerInsideStructureBounds(
            player.m_20183_(),
            candidate.boundingBox(),
            candidate.pieceBoxes(),
            undergroundStyle);

        // Inside the bounds, but the rules forbid counting that as visible for this box layout, so
        // the result is false without any ray tests.
        if (playerInsideStructure
                && !StructureFilterRules.shouldAllowInsideStructureVisibility(
                    undergroundStyle,
                    candidate.boundingBox(),
                    candidate.pieceBoxes())) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer(
                    "visibility summary id={} player={} pos={} inside={} underground={} blockedByFallbackBox=true structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
                    candidate.id(),
                    describePlayer(player),
                    describePos(player.m_20183_()),
                    true,
                    undergroundStyle,
                    candidate.boundingBox().m_162395_(),
                    candidate.boundingBox().m_162396_(),
                    candidate.boundingBox().m_162398_(),
                    candidate.boundingBox().m_162399_(),
                    candidate.boundingBox().m_162400_(),
                    candidate.boundingBox().m_162401_(),
                    candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size());
            }
            return false;
        }

        // When the rules let being inside decide the result, visibility is true and no rays are
        // cast.
        if (StructureFilterRules.shouldShortCircuitVisibilityWhenInside(playerInsideStructure)) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer(
                    "visibility summary id={} player={} pos={} inside=true underground={} surfaceY={} result=true reason=inside structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
                    candidate.id(),
                    describePlayer(player),
                    describePos(player.m_20183_()),
                    undergroundStyle,
                    surfaceY,
                    candidate.boundingBox().m_162395_(),
                    candidate.boundingBox().m_162396_(),
                    candidate.boundingBox().m_162398_(),
                    candidate.boundingBox().m_162399_(),
                    candidate.boundingBox().m_162400_(),
                    candidate.boundingBox().m_162401_(),
                    candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size());
            }
            return true;
        }

        // The direct ray is cheaper (one trace), so the sampled rays run only when it fails.
        boolean directVisible = hasDirectLookAtStructure(level, player, visibilityBoxes);
        boolean lineVisible = !directVisible && hasLineOfSightToStructure(
            level,
            player,
            visibilityBoxes,
            undergroundStyle,
            playerInsideStructure);

        if (FirstStepLog.isDebugEnabled()) {
            logServer(
                "visibility summary id={} player={} pos={} inside={} underground={} surfaceY={} boxes={} pieceBoxes={} direct={} line={} structureBox=[{}, {}, {} -> {}, {}, {}]",
                candidate.id(),
                describePlayer(player),
                describePos(player.m_20183_()),
                playerInsideStructure,
                undergroundStyle,
                surfaceY,
                visibilityBoxes.size(),
                candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size(),
                directVisible,
                lineVisible,
                candidate.boundingBox().m_162395_(),
                candidate.boundingBox().m_162396_(),
                candidate.boundingBox().m_162398_(),
                candidate.boundingBox().m_162399_(),
                candidate.boundingBox().m_162400_(),
                candidate.boundingBox().m_162401_());
        }

        return directVisible || lineVisible;
    }

    /**
     * The style flag changes how the rules test containment, so callers pass either the
     * candidate's underground flag or the style computed for the player.
     */
    private boolean isPlayerInsideStructureBounds(
            BlockPos pos,
            BoundingBox structureBox,
            List<BoundingBox> pieceBoxes,
            boolean undergroundStyle) {
        return StructureFilterRules.isInsideStructureBounds(
            pos,
            structureBox,
            pieceBoxes,
            undergroundStyle);
    }

    /**
     * Casts rays from the eye to sample points around each visibility box and returns true once
     * the required number of samples are visible. Samples outside the view cone set by minDot are
     * skipped without a trace.
     */
    private boolean hasLineOfSightToStructure(
            ServerLevel level,
            ServerPlayer player,
            List<BoundingBox> visibilityBoxes,
            boolean isUnderground,
            boolean playerInsideStructure) {
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_();
        // Cone width and sample count both depend on underground style and whether the player is
        // inside; the values come from StructureFilterRules.
        double minDot = StructureFilterRules.getVisibilityMinDot(isUnderground, playerInsideStructure);
        int visibleSamples = 0;
        int requiredVisibleSamples = StructureFilterRules.getRequiredVisibleSamples(isUnderground, playerInsideStructure);

        for (BoundingBox visibilityBox : visibilityBoxes) {
            for (Vec3 sample : buildStructureVisibilitySamples(eyePos, visibilityBox, isUnderground, playerInsideStructure)) {
                Vec3 toSample = sample.m_82546_(eyePos);
                double distanceSq = toSample.m_82556_();
                // A sample almost at the eye (distance under 0.01) cannot be normalized into a
                // direction, so it counts as visible without a trace.
                if (distanceSq < 0.0001D) {
                    visibleSamples++;
                    if (visibleSamples >= requiredVisibleSamples) {
                        return true;
                    }
                    continue;
                }

                // Dot product of the look vector with the unit direction to the sample; samples
                // behind or far to the side of the view fall below minDot.
                double dot = lookVec.m_82526_(toSample.m_82541_());
                if (dot < minDot) {
                    continue;
                }

                // Traces against block outlines and ignores fluids, so water and lava never block
                // the ray.
                BlockHitResult hit = level.m_45547_(new ClipContext(
                    eyePos,
                    sample,
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player));
                // Only a ray that stops on a block can count; a trace that hits nothing adds no
                // visible sample.
                if (hit.m_6662_() == HitResult.Type.BLOCK) {
                    BlockPos hitPos = hit.m_82425_();
                    boolean visible = StructureFilterRules.isVisibilityRayHitVisible(hitPos, visibilityBox, playerInsideStructure);
                    if (DETAILED_VISIBILITY_LOGGING) {
                        logServer(
                            "visibility ray block hit player={} hit={} visible={} inside={} underground={} dot={} visibleSamples={}/{} box=[{}, {}, {} -> {}, {}, {}] sample=({}, {}, {})",
                            describePlayer(player),
                            describePos(hitPos),
                            visible,
                            playerInsideStructure,
                            isUnderground,
                            dot,
                            visibleSamples,
                            requiredVisibleSamples,
                            visibilityBox.m_162395_(),
                            visibilityBox.m_162396_(),
                            visibilityBox.m_162398_(),
                            visibilityBox.m_162399_(),
                            visibilityBox.m_162400_(),
                            visibilityBox.m_162401_(),
                            sample.f_82479_,
                            sample.f_82480_,
                            sample.f_82481_);
                    }
                    if (!visible) {
                        continue;
                    }
                    visibleSamples++;
                    if (visibleSamples >= requiredVisibleSamples) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * One ray of STRUCTURE_VISIBILITY_TRACE_DISTANCE blocks from the eye along the look vector;
     * visible when the first block hit lies on a face of any visibility box.
     */
    private boolean hasDirectLookAtStructure(ServerLevel level, ServerPlayer player, List<BoundingBox> visibilityBoxes) {
        Vec3 eyePos = player.m_146892_();
        Vec3 traceEnd = eyePos.m_82549_(player.m_20154_().m_82490_(STRUCTURE_VISIBILITY_TRACE_DISTANCE));
        BlockHitResult hit = level.m_45547_(new ClipContext(
            eyePos,
            traceEnd,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE,
            player));
        boolean visible = hit.m_6662_() == HitResult.Type.BLOCK
            && isOnAnyBoundingBoxSurface(hit.m_82425_(), visibilityBoxes);
        if (DETAILED_VISIBILITY_LOGGING) {
            logServer(
                "visibility direct hit player={} type={} hit={} visible={} boxes={}",
                describePlayer(player),
                hit.m_6662_(),
                hit.m_6662_() == HitResult.Type.BLOCK ? describePos(hit.m_82425_()) : "none",
                visible,
                visibilityBoxes.size());
        }
        return visible;
    }

    /**
     * With no piece boxes, the overall box is the only target. Otherwise the piece boxes are
     * sorted by squared distance to the player and the nearest few are kept, for example the 4
     * closest of 30.
     */
    private List<BoundingBox> getVisibilityBoxes(StructureCandidate candidate, BlockPos playerPos, boolean isUnderground) {
        if (candidate.pieceBoxes() == null || candidate.pieceBoxes().isEmpty()) {
            return List.of(candidate.boundingBox());
        }

        List<BoundingBox> orderedBoxes = new ArrayList<>(candidate.pieceBoxes());
        orderedBoxes.sort(Comparator.comparingDouble(box -> distanceToBoundingBoxSqr(playerPos, box)));
        int limit = Math.min(isUnderground ? UNDERGROUND_VISIBILITY_BOX_LIMIT : ABOVEGROUND_VISIBILITY_BOX_LIMIT, orderedBoxes.size());
        if (limit <= 0) {
            return List.of(candidate.boundingBox());
        }
        List<BoundingBox> selected = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            selected.add(orderedBoxes.get(i));
        }
        return List.copyOf(selected);
    }

    /**
     * True if the block lies on the outer face of at least one of the boxes.
     */
    private boolean isOnAnyBoundingBoxSurface(BlockPos pos, List<BoundingBox> boundingBoxes) {
        for (BoundingBox boundingBox : boundingBoxes) {
            if (isOnBoundingBoxSurface(pos, boundingBox)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The position must be inside the box (no padding) and share at least one coordinate with a
     * box bound; for a box with x bounds 0 and 10, a position with x 0 inside the box is on its
     * surface.
     */
    private boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
        if (!isInsideBoundingBox(pos, boundingBox, 0)) {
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
     * Gathers non-null piece boxes from the start, stopping at MAX_RECORDED_PIECE_BOXES;
     * exceptions while iterating keep what was gathered so far. Returns an immutable list.
     */
    private List<BoundingBox> collectPieceBoxes(StructureStart start, BoundingBox fallbackBox) {
        List<BoundingBox> boxes = new ArrayList<>();
        if (start != null) {
            try {
                for (StructurePiece piece : start.m_73602_()) {
                    if (piece == null) {
                        continue;
                    }
                    BoundingBox pieceBox = piece.m_73547_();
                    if (pieceBox != null) {
                        boxes.add(pieceBox);
                        if (boxes.size() >= MAX_RECORDED_PIECE_BOXES) {
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // When no piece yields a box, the overall box stands in as the single piece, or an empty
        // list if that is null too.
        if (boxes.isEmpty()) {
            if (fallbackBox != null) {
                boxes.add(fallbackBox);
            }
            return List.copyOf(boxes);
        }

        if (boxes.size() <= MAX_RECORDED_PIECE_BOXES) {
            return List.copyOf(boxes);
        }

        return List.copyOf(boxes.subList(0, MAX_RECORDED_PIECE_BOXES));
    }

    /**
     * Picks up to limit distinct boxes: the extremes along each bound (edgeQuota per horizontal
     * bound, about half that for the vertical ones), then an even spread. With limit 96, edgeQuota
     * is max(8, 8) = 8 and each vertical quota is 4.
     */
    private List<BoundingBox> selectRepresentativePieceBoxes(List<BoundingBox> boxes, int limit) {
        LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
        int edgeQuota = Math.max(8, limit / 12);

        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::m_162395_), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::m_162399_).reversed(), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::m_162398_), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::m_162401_).reversed(), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::m_162396_), Math.max(4, edgeQuota / 2), limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::m_162400_).reversed(), Math.max(4, edgeQuota / 2), limit);
        addEvenlyDistributedBoxes(selected, boxes, limit);

        return new ArrayList<>(selected.values());
    }

    /**
     * Adds up to count new boxes from the front of the list ordered by comparator, stopping early
     * once the selection is full.
     */
    private void addRepresentativeBoxesByComparator(
            Map<BoundingBoxKey, BoundingBox> selected,
            List<BoundingBox> boxes,
            Comparator<BoundingBox> comparator,
            int count,
            int limit) {
        if (selected.size() >= limit || count <= 0 || boxes.isEmpty()) {
            return;
        }

        // Ties are broken on all six bounds so the same input always yields the same pick.
        List<BoundingBox> ordered = new ArrayList<>(boxes);
        ordered.sort(comparator
                .thenComparingInt(BoundingBox::m_162395_)
                .thenComparingInt(BoundingBox::m_162396_)
                .thenComparingInt(BoundingBox::m_162398_)
                .thenComparingInt(BoundingBox::m_162399_)
                .thenComparingInt(BoundingBox::m_162400_)
                .thenComparingInt(BoundingBox::m_162401_));

        int added = 0;
        for (BoundingBox box : ordered) {
            int previousSize = selected.size();
            addPieceBoxSelection(selected, box, limit);
            if (selected.size() > previousSize) {
                added++;
            }
            if (added >= count || selected.size() >= limit) {
                return;
            }
        }
    }

    /**
     * First pass samples indices at a regular step. Example: 40 boxes with 10 slots left gives
     * step 4 and indices 2, 6, 10, …, 38. The second loop then fills any slots still open, in list
     * order.
     */
    private void addEvenlyDistributedBoxes(Map<BoundingBoxKey, BoundingBox> selected, List<BoundingBox> boxes, int limit) {
        if (selected.size() >= limit || boxes.isEmpty()) {
            return;
        }

        int remaining = limit - selected.size();
        double step = Math.max(1.0D, (double) boxes.size() / Math.max(1, remaining));
        for (int i = 0; i < boxes.size() && selected.size() < limit; i++) {
            int index = Math.min(boxes.size() - 1, (int) Math.floor((i + 0.5D) * step));
            addPieceBoxSelection(selected, boxes.get(index), limit);
            if (index >= boxes.size() - 1 && selected.size() >= remaining) {
                break;
            }
        }

        // Duplicates skipped by the first pass can leave slots open; this loop fills them in list
        // order.
        for (BoundingBox box : boxes) {
            if (selected.size() >= limit) {
                return;
            }
            addPieceBoxSelection(selected, box, limit);
        }
    }

    /**
     * Boxes with identical bounds share a key, so putIfAbsent keeps the first and the selection
     * holds distinct boxes in insertion order.
     */
    private void addPieceBoxSelection(Map<BoundingBoxKey, BoundingBox> selected, BoundingBox box, int limit) {
        if (box == null || selected.size() >= limit) {
            return;
        }
        BoundingBoxKey key = new BoundingBoxKey(
                box.m_162395_(),
                box.m_162396_(),
                box.m_162398_(),
                box.m_162399_(),
                box.m_162400_(),
                box.m_162401_());
        selected.putIfAbsent(key, box);
    }

    /**
     * Squared distance from the block to the nearest point of the box, with 0 on any axis where
     * the block lies within the bounds. Example: x 15 against bounds 0..10 gives dx 5; with dy and
     * dz 0 the result is 25.
     */
    private double distanceToBoundingBoxSqr(BlockPos pos, BoundingBox boundingBox) {
        double dx = pos.m_123341_() < boundingBox.m_162395_()
            ? boundingBox.m_162395_() - pos.m_123341_()
            : pos.m_123341_() > boundingBox.m_162399_() ? pos.m_123341_() - boundingBox.m_162399_() : 0.0D;
        double dy = pos.m_123342_() < boundingBox.m_162396_()
            ? boundingBox.m_162396_() - pos.m_123342_()
            : pos.m_123342_() > boundingBox.m_162400_() ? pos.m_123342_() - boundingBox.m_162400_() : 0.0D;
        double dz = pos.m_123343_() < boundingBox.m_162398_()
            ? boundingBox.m_162398_() - pos.m_123343_()
            : pos.m_123343_() > boundingBox.m_162401_() ? pos.m_123343_() - boundingBox.m_162401_() : 0.0D;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Builds target points around one box. There are always 3 base points, plus 3 more underground
     * or 5 more on the surface, plus 7 more when the player is inside, so an outside surface check
     * uses 8 points.
     */
    private List<Vec3> buildStructureVisibilitySamples(
            Vec3 eyePos,
            BoundingBox boundingBox,
            boolean isUnderground,
            boolean playerInsideStructure) {
        double minX = boundingBox.m_162395_();
        double minY = boundingBox.m_162396_();
        double minZ = boundingBox.m_162398_();
        // Adding 1 turns the inclusive block bounds into the outer edge of the last block, so the
        // center and faces cover whole blocks.
        double maxX = boundingBox.m_162399_() + 1.0D;
        double maxY = boundingBox.m_162400_() + 1.0D;
        double maxZ = boundingBox.m_162401_() + 1.0D;

        double centerX = (minX + maxX) * 0.5D;
        double centerY = (minY + maxY) * 0.5D;
        double centerZ = (minZ + maxZ) * 0.5D;
        // Nearest point to the eye inside the box, pulled half a block in from each edge.
        double clampedX = clampToRange(eyePos.f_82479_, minX + 0.5D, maxX - 0.5D);
        double clampedY = clampToRange(eyePos.f_82480_, minY + 0.5D, maxY - 0.5D);
        double clampedZ = clampToRange(eyePos.f_82481_, minZ + 0.5D, maxZ - 0.5D);
        // A point a quarter block outside whichever X or Z face is nearer the eye. Example: x
        // bounds 0..9 give minX 0, maxX 10 and center 5; an eye at x 2 gives faceX -0.25.
        double faceX = eyePos.f_82479_ <= centerX ? minX - 0.25D : maxX + 0.25D;
        double faceZ = eyePos.f_82481_ <= centerZ ? minZ - 0.25D : maxZ + 0.25D;
        double topY = maxY + 0.25D;
        // Eye height clamped to the upper half of the box, so side samples stay above the middle.
        double upperY = clampToRange(eyePos.f_82480_, centerY, maxY - 0.25D);

        List<Vec3> samples = new ArrayList<>(playerInsideStructure ? 13 : (isUnderground ? 6 : 8));

        // Inside the bounds: one point just beyond each of the six faces, lined up with the eye,
        // plus the center.
        if (playerInsideStructure) {
            addVisibilitySample(samples, minX - 0.25D, clampedY, clampedZ);
            addVisibilitySample(samples, maxX + 0.25D, clampedY, clampedZ);
            addVisibilitySample(samples, clampedX, clampedY, minZ - 0.25D);
            addVisibilitySample(samples, clampedX, clampedY, maxZ + 0.25D);
            addVisibilitySample(samples, clampedX, minY - 0.25D, clampedZ);
            addVisibilitySample(samples, clampedX, maxY + 0.25D, clampedZ);
            addVisibilitySample(samples, centerX, centerY, centerZ);
        }

        // Base points: the near X face, the near Z face, and just above the top center.
        addVisibilitySample(samples, faceX, upperY, clampedZ);
        addVisibilitySample(samples, clampedX, upperY, faceZ);
        addVisibilitySample(samples, centerX, topY, centerZ);

        // Underground adds side points at eye height and a center point at eye height clamped at
        // least one block above the floor.
        if (isUnderground) {
            addVisibilitySample(samples, clampedX, clampedY, faceZ);
            addVisibilitySample(samples, faceX, clampedY, clampedZ);
            addVisibilitySample(samples, centerX, clampToRange(eyePos.f_82480_, minY + 1.0D, maxY - 0.25D), centerZ);
            return samples;
        }

        // Surface adds four points above the top, one block in from each corner, and one on the
        // near Z face two blocks above center.
        addVisibilitySample(samples, minX + 1.0D, topY, minZ + 1.0D);
        addVisibilitySample(samples, minX + 1.0D, topY, maxZ - 1.0D);
        addVisibilitySample(samples, maxX - 1.0D, topY, minZ + 1.0D);
        addVisibilitySample(samples, maxX - 1.0D, topY, maxZ - 1.0D);
        addVisibilitySample(samples, centerX, clampToRange(centerY + 2.0D, minY + 1.0D, maxY - 0.25D), faceZ);
        return samples;
    }

    private void addVisibilitySample(List<Vec3> samples, double x, double y, double z) {
        samples.add(new Vec3(x, y, z));
    }

    /**
     * Clamps value into [min, max]; min is applied last, so it wins if the range is inverted.
     */
    private double clampToRange(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * True if any box contains the position after growing it by padding on every side.
     */
    private boolean isInsideAnyBoundingBox(BlockPos pos, List<BoundingBox> boundingBoxes, int padding) {
        for (BoundingBox boundingBox : boundingBoxes) {
            if (isInsideBoundingBox(pos, boundingBox, padding)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive on both ends; a padding of 2 accepts positions up to two blocks outside each face.
     */
    private boolean isInsideBoundingBox(BlockPos pos, BoundingBox boundingBox, int padding) {
        return pos.m_123341_() >= boundingBox.m_162395_() - padding
            && pos.m_123341_() <= boundingBox.m_162399_() + padding
            && pos.m_123342_() >= boundingBox.m_162396_() - padding
            && pos.m_123342_() <= boundingBox.m_162400_() + padding
            && pos.m_123343_() >= boundingBox.m_162398_() - padding
            && pos.m_123343_() <= boundingBox.m_162401_() + padding;
    }

    /**
     * Distance from value to the inclusive range, 0 inside it; for example 3 against 5..9 gives 2
     * and 12 gives 3.
     */
    private int distanceToRange(int value, int min, int max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0;
    }

    /**
     * Returns the cached candidate list for the chunk or builds and caches a new one; the returned
     * lists are immutable and shared between players.
     */
    private List<StructureCandidate> getOrBuildChunkCandidates(
            ServerLevel level,
            int chunkX,
            int chunkZ,
            long gameTime) {
        String dimensionId = level.m_46472_().m_135782_().toString();
        long chunkKey = toChunkKey(chunkX, chunkZ);

        Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = chunkStructureCache.get(dimensionId);
        ChunkStructureCacheEntry cachedEntry = dimensionCache != null ? dimensionCache.get(chunkKey) : null;
        // Expiry is inclusive: an entry stored at tick 1000 with the 1200-tick TTL is still served
        // at tick 2200.
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.candidates();
        }

        List<StructureCandidate> candidates = buildChunkCandidates(level, chunkX, chunkZ);
        // Empty results get the short TTL, so a chunk with no candidates is rebuilt after 40
        // ticks.
        long cacheTtl = candidates.isEmpty() ? EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS : STRUCTURE_CANDIDATE_CACHE_TICKS;

        if (dimensionCache == null) {
            dimensionCache = new Long2ObjectOpenHashMap<>();
            chunkStructureCache.put(dimensionId, dimensionCache);
        }

        dimensionCache.put(chunkKey, new ChunkStructureCacheEntry(candidates, gameTime + cacheTtl));
        if (FirstStepLog.isDebugEnabled()) {
            logServer(
                    "server chunk candidate cache store chunk=({}, {}) count={} ttl={} expiresAt={}",
                    chunkX,
                    chunkZ,
                    candidates.size(),
                    cacheTtl,
                    gameTime + cacheTtl);
        }
        return candidates;
    }

    /**
     * Drops expired entries and empty dimension maps, then evicts extra entries until the total is
     * one below MAX_CHUNK_CACHE_ENTRIES.
     */
    private void pruneChunkStructureCache(long gameTime) {
        int totalEntries = 0;
        Iterator<Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>>> dimensionIterator =
                chunkStructureCache.entrySet().iterator();
        while (dimensionIterator.hasNext()) {
            Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> dimensionEntry = dimensionIterator.next();
            Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = dimensionEntry.getValue();
            ObjectIterator<Long2ObjectMap.Entry<ChunkStructureCacheEntry>> iterator =
                    dimensionCache.long2ObjectEntrySet().fastIterator();
            while (iterator.hasNext()) {
                Long2ObjectMap.Entry<ChunkStructureCacheEntry> entry = iterator.next();
                if (entry.getValue().expiresAtGameTime() < gameTime) {
                    iterator.remove();
                }
            }
            if (dimensionCache.isEmpty()) {
                dimensionIterator.remove();
                continue;
            }
            totalEntries += dimensionCache.size();
        }

        // Example: 600 live entries give overflow 600 - 512 + 1 = 89, leaving 511.
        int overflow = totalEntries - MAX_CHUNK_CACHE_ENTRIES + 1;
        if (overflow <= 0) {
            return;
        }

        // Eviction follows hash-map iteration order, not age, so any live entry may be dropped and
        // simply rebuilt later.
        dimensionIterator = chunkStructureCache.entrySet().iterator();
        while (overflow > 0 && dimensionIterator.hasNext()) {
            Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> dimensionEntry = dimensionIterator.next();
            Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = dimensionEntry.getValue();
            ObjectIterator<Long2ObjectMap.Entry<ChunkStructureCacheEntry>> iterator =
                    dimensionCache.long2ObjectEntrySet().fastIterator();
            while (overflow > 0 && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
                overflow--;
            }
            if (dimensionCache.isEmpty()) {
                dimensionIterator.remove();
            }
        }
    }

    /**
     * Rate-limits pruning to once every CHUNK_CACHE_PRUNE_INTERVAL_TICKS of the time value passed
     * in.
     */
    private void maybePruneChunkStructureCache(long gameTime) {
        if (gameTime < nextChunkCachePruneGameTime) {
            return;
        }
        pruneChunkStructureCache(gameTime);
        nextChunkCachePruneGameTime = gameTime + CHUNK_CACHE_PRUNE_INTERVAL_TICKS;
    }

    /**
     * Looks up the start of this exact structure in the start chunk's start map and returns it
     * only if it reports valid. Returns null for a missing chunk, an empty map, an invalid start
     * or any exception.
     */
    private StructureStart resolveStructureStart(
            ServerLevel level,
            ChunkAccess playerChunk,
            Structure structure,
            int startChunkX,
            int startChunkZ) {
        // Only already-loaded start chunks are considered.
        LevelChunk startChunk = level.m_7726_().m_7131_(startChunkX, startChunkZ);
        if (startChunk == null) {
            return null;
        }

        try {
            Map<Structure, StructureStart> allStarts = startChunk.m_6633_();
            if (allStarts != null && !allStarts.isEmpty()) {
                StructureStart directStart = allStarts.get(structure);
                // Only a valid start for this exact structure is returned.
                if (directStart != null && directStart.m_73603_()) {
                    return directStart;
                }
                return null;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Builds the candidate list for one loaded chunk, sorted by ascending priority. Each start is
     * de-duplicated by id and box, filtered by the auto-hide, small and disabled rules, and tagged
     * with priority and an underground flag. An unloaded chunk gives an empty list, which then
     * gets the short cache TTL.
     */
    private List<StructureCandidate> buildChunkCandidates(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk playerChunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        if (playerChunk == null) {
            logServer("buildChunkCandidates skipped because chunk not loaded chunk=({}, {})", chunkX, chunkZ);
            return List.of();
        }
        Map<Structure, LongSet> references = playerChunk.m_62769_();
        // Skip expensive piece box collection when auto-hide is disabled
        boolean skipPieceBoxes = !ModConfig.getInstance().autoHideSmallStructuresBySize;
        
        // With no references, the chunk's own starts are read instead; this path has no
        // MAX_CANDIDATES_PER_CHUNK cap.
        if (references == null || references.isEmpty()) {
            logServer("buildChunkCandidates found no structure references chunk=({}, {}) fallback=direct_starts", chunkX, chunkZ);
            Map<Structure, StructureStart> starts = playerChunk.m_6633_();
            if (starts == null || starts.isEmpty()) {
                return List.of();
            }
            
            List<StructureCandidate> directCandidates = new ArrayList<>(starts.size());
            Set<StructureCandidateKey> directSeen = new HashSet<>();
            for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
                try {
                    Structure structure = entry.getKey();
                    StructureStart start = entry.getValue();
                    if (start == null || !start.m_73603_()) {
                        continue;
                    }

                    ResourceLocation res = getCachedStructureId(level, structure);
                    if (res == null) {
                        continue;
                    }

                    BoundingBox boundingBox = start.m_73601_();
                    if (boundingBox == null) {
                        continue;
                    }
                    StructureCandidateKey candidateKey = new StructureCandidateKey(
                            res.toString(),
                            boundingBox.m_162395_(),
                            boundingBox.m_162396_(),
                            boundingBox.m_162398_(),
                            boundingBox.m_162399_(),
                            boundingBox.m_162400_(),
                            boundingBox.m_162401_());
                    // add returns false for a repeat, so a start seen twice with the same id and
                    // box yields one candidate.
                    if (!directSeen.add(candidateKey)) {
                        continue;
                    }

                    List<BoundingBox> pieceBoxes = skipPieceBoxes ? List.of() : collectPieceBoxes(start, boundingBox);
                    
                    // Skip auto-hidden checks if not needed
                    if (!skipPieceBoxes) {
                        // When recording this start's size changes what the rules know about the
                        // id, that id's cached small and disabled answers are dropped before the
                        // auto-hide check runs.
                        if (StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
                            invalidateStructureFilterCaches(res);
                        }
                        if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes)) {
                            continue;
                        }
                    }
                    // Runs even when piece boxes are skipped, so config-disabled and listed small
                    // structures are filtered on every path.
                    if (isSmallStructure(res.m_135827_(), res.m_135815_())) {
                        continue;
                    }

                    boolean underground = isUndergroundStructure(level, boundingBox, res.m_135815_());
                    int priority = getStructurePriority(res);
                    directCandidates.add(new StructureCandidate(
                            res.toString(),
                            res.m_135815_(),
                            boundingBox,
                            pieceBoxes,
                            priority,
                            underground));
                } catch (Exception e) {
                    // A failure on one start is logged and the loop moves on to the remaining
                    // starts.
                    logServerError("buildChunkCandidates direct starts fallback failed in chunk (" + chunkX + ", " + chunkZ + ")", e);
                }
            }
            
            if (directCandidates.isEmpty()) {
                return List.of();
            }
            
            // Sorted so findBestCandidateInChunk meets better priorities first.
            directCandidates.sort(Comparator.comparingInt(StructureCandidate::priority));
            logServer("buildChunkCandidates direct starts fallback produced {} candidates chunk=({}, {})", directCandidates.size(), chunkX, chunkZ);
            return List.copyOf(directCandidates);
        }

        List<StructureCandidate> candidates = new ArrayList<>(references.size());
        Set<StructureCandidateKey> seen = new HashSet<>();

        for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
            try {
                Structure structure = entry.getKey();
                ResourceLocation res = getCachedStructureId(level, structure);
                if (res == null) {
                    continue;
                }

                LongSet starts = entry.getValue();
                if (starts == null || starts.isEmpty()) {
                    continue;
                }

                // Priority depends only on the id, so it is computed once per structure, outside
                // the loop over its starts.
                int priority = getStructurePriority(res);

                for (LongIterator iterator = starts.iterator(); iterator.hasNext();) {
                    long startChunkPos = iterator.nextLong();
                    // Unpacks the start chunk coordinates from the reference's packed long.
                    int scx = ChunkPos.m_45592_(startChunkPos);
                    int scz = ChunkPos.m_45602_(startChunkPos);
                    StructureStart start = resolveStructureStart(level, playerChunk, structure, scx, scz);
                    if (start == null || !start.m_73603_()) {
                        continue;
                    }

                    BoundingBox boundingBox = start.m_73601_();
                    if (boundingBox == null) {
                        continue;
                    }
                    StructureCandidateKey candidateKey = new StructureCandidateKey(
                            res.toString(),
                            boundingBox.m_162395_(),
                            boundingBox.m_162396_(),
                            boundingBox.m_162398_(),
                            boundingBox.m_162399_(),
                            boundingBox.m_162400_(),
                            boundingBox.m_162401_());
                    // A structure referenced from several start positions resolving to the same
                    // box is kept once.
                    if (!seen.add(candidateKey)) {
                        continue;
                    }

                    List<BoundingBox> pieceBoxes = skipPieceBoxes ? List.of() : collectPieceBoxes(start, boundingBox);
                    
                    // Skip auto-hidden checks if not needed
                    if (!skipPieceBoxes) {
                        if (StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
                            invalidateStructureFilterCaches(res);
                        }
                        if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes)) {
                            continue;
                        }
                    }
                    if (isSmallStructure(res.m_135827_(), res.m_135815_())) {
                        continue;
                    }

                    boolean underground = isUndergroundStructure(level, boundingBox, res.m_135815_());

                    candidates.add(new StructureCandidate(
                            res.toString(),
                            res.m_135815_(),
                            boundingBox,
                            pieceBoxes,
                            priority,
                            underground));

                    // At the cap, the list gathered so far is sorted and returned; starts not yet
                    // visited in this chunk are ignored until the cache entry is rebuilt.
                    if (candidates.size() >= MAX_CANDIDATES_PER_CHUNK) {
                        candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
                        return List.copyOf(candidates);
                    }

                    if (FirstStepLog.isDebugEnabled()) {
                        logServer("add structure candidate chunk=({}, {}) id={} priority={} underground={} box=[{}, {}, {} -> {}, {}, {}]",
                                chunkX, chunkZ, res, priority, underground,
                                boundingBox.m_162395_(), boundingBox.m_162396_(), boundingBox.m_162398_(),
                                boundingBox.m_162399_(), boundingBox.m_162400_(), boundingBox.m_162401_());
                    }
                }
            } catch (Exception e) {
                // A failure stops only the current structure's references; other structures in the
                // chunk are still processed.
                logServerError("buildChunkCandidates failed in chunk (" + chunkX + ", " + chunkZ + ")", e);
            }
        }

        if (candidates.isEmpty()) {
            logServer("buildChunkCandidates produced no candidates chunk=({}, {})", chunkX, chunkZ);
            return List.of();
        }

        candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
        logServer("buildChunkCandidates complete chunk=({}, {}) totalCandidates={}", chunkX, chunkZ, candidates.size());
        return List.copyOf(candidates);
    }

    /**
     * Surface height per chunk key, filled only in the overworld; Integer.MIN_VALUE is the
     * "absent" value for getOrDefault.
     */
    private final Long2IntOpenHashMap surfaceYCache = new Long2IntOpenHashMap();

    /**
     * Returns Integer.MIN_VALUE outside the overworld. Inside it, returns the
     * MOTION_BLOCKING_NO_LEAVES height of the first column queried in that chunk, reused for every
     * position in the chunk.
     */
    private int getSurfaceYForDetection(ServerLevel level, BlockPos pos) {
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return Integer.MIN_VALUE;
        }
        long key = toChunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        int cached = surfaceYCache.getOrDefault(key, Integer.MIN_VALUE);
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }
        int height = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        surfaceYCache.put(key, height);
        // After the 257th entry the whole cache is cleared, keeping memory bounded at the cost of
        // recomputing heights.
        if (surfaceYCache.size() > 256) surfaceYCache.clear();
        return height;
    }

    /**
     * Squared speed over the x and z components only, so falling or jumping does not count; null
     * gives 0.
     */
    private double getHorizontalSpeedSqr(ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }
        Vec3 delta = player.m_20184_();
        return delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
    }

    /**
     * Raises the interval for fast movement but never below the base. Example: base 20 with
     * squared speed 0.2 gives max(20, 100) = 100; base 200 stays 200. A base of 0 or less becomes
     * 1.
     */
    private int getMovementAdjustedCheckInterval(double horizontalSpeedSqr, int baseInterval) {
        int interval = Math.max(1, baseInterval);
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, VERY_FAST_MOVE_CHECK_INTERVAL);
        }
        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, FAST_MOVE_CHECK_INTERVAL);
        }
        return interval;
    }

    /**
     * Picks 20, 40 or 60 ticks by the same speed thresholds.
     */
    private int getActiveStructureVisibilityRecheckInterval(double horizontalSpeedSqr) {
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }
        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }
        return ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }

    /**
     * Returns the stored observation unchanged while the player stays in the same dimension, chunk
     * and section, so firstSeenTick holds the arrival tick; any change stores a new observation
     * starting at currentTick.
     */
    private PlayerChunkObservation observePlayerChunk(
        UUID playerId,
        String dimensionId,
        int chunkX,
        int chunkZ,
        long chunkKey,
        int sectionY,
        int currentTick) {
        PlayerChunkObservation observation = playerChunkObservations.get(playerId);
        if (observation != null
            && observation.dimensionId().equals(dimensionId)
            && observation.chunkX() == chunkX
            && observation.chunkZ() == chunkZ
            && observation.chunkKey() == chunkKey
            && observation.sectionY() == sectionY) {
            return observation;
        }

        PlayerChunkObservation updated = new PlayerChunkObservation(
            dimensionId,
            chunkX,
            chunkZ,
            chunkKey,
            sectionY,
            currentTick);
        playerChunkObservations.put(playerId, updated);
        return updated;
    }

    /**
     * Stable once SERVER_CHUNK_STABLE_TICKS have passed since arrival; for example, arriving at
     * tick 100 makes the section stable from tick 104.
     */
    private boolean isChunkObservationStable(PlayerChunkObservation observation, int currentTick) {
        return observation != null
            && (currentTick - observation.firstSeenTick()) >= SERVER_CHUNK_STABLE_TICKS;
    }

    /**
     * Returns the player's active structure if it is in this dimension and the player is inside it
     * or within detection range. Otherwise it drops the active state and returns null.
     */
    private StructureCandidate getActiveStructureCandidate(UUID playerId, ServerLevel level, BlockPos pos) {
        ActiveStructureState activeState = playerActiveStructures.get(playerId);
        if (activeState == null || !activeState.dimensionId().equals(level.m_46472_().m_135782_().toString())) {
            return null;
        }

        StructureCandidate candidate = activeState.candidate();
        boolean isUnderground = candidate.underground();
        boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground);

        int surfaceY = getSurfaceYForDetection(level, pos);
        if (!insideStructure && !isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
            playerActiveStructures.remove(playerId);
            return null;
        }

        return candidate;
    }

    /**
     * A null candidate clears the active structure; otherwise it stores the candidate with
     * currentTick as the last recheck tick.
     */
    private void updateActiveStructureState(
            UUID playerId,
            String dimensionId,
            StructureCandidate candidate,
            boolean visible,
            int currentTick) {
        if (candidate == null) {
            playerActiveStructures.remove(playerId);
            return;
        }
        playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, candidate, currentTick, visible));
    }

    /**
     * Records the player's detection state and sends a StructureDataPacket only when the structure
     * id or visibility differs from the last values sent to that player.
     */
    private void syncPlayerDetectionState(
            ServerPlayer player,
            String dimensionId,
            long chunkKey,
            int sectionY,
            String structureId,
            boolean visible,
            int checkedTick) {
        UUID playerId = player.m_20148_();
        // Visibility is forced false whenever there is no structure, so "no structure, visible" is
        // never stored or sent.
        boolean effectiveVisible = structureId != null && visible;
        PlayerDetectionState newState = new PlayerDetectionState(
                dimensionId,
                chunkKey,
                sectionY,
                structureId,
                effectiveVisible,
            checkedTick);
        PlayerDetectionState existingState = playerDetectionState.get(playerId);
        if (!newState.equals(existingState)) {
            playerDetectionState.put(playerId, newState);
        }

        String lastId = playerLastStructure.get(playerId);
        Boolean lastVisible = playerLastVisibility.get(playerId);
        // For a player with nothing sent yet, both last values are null and Objects.equals(null,
        // false) is false, so the first call always sends, even for "no structure".
        if (Objects.equals(lastId, structureId) && Objects.equals(lastVisible, effectiveVisible)) {
            return;
        }

        // A null id is sent as an empty string.
        ForgeNetwork.sendToPlayer(player, new NetworkPackets.StructureDataPacket(structureId != null ? structureId : "", effectiveVisible));
        playerLastStructure.put(playerId, structureId);
        playerLastVisibility.put(playerId, effectiveVisible);
    }

    /**
     * Returns the lowest-priority candidate in the chunk that the player is inside or within
     * detection range of, or null. Ties keep the earlier candidate because the comparison is
     * strict.
     */
    private StructureCandidate findBestCandidateInChunk(
            ServerLevel level,
            BlockPos pos,
            int chunkX,
            int chunkZ,
            int surfaceY,
            long gameTime) {
        List<StructureCandidate> candidates = getOrBuildChunkCandidates(level, chunkX, chunkZ, gameTime);
        if (candidates.isEmpty()) {
            return null;
        }

        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;

        for (StructureCandidate candidate : candidates) {
            boolean isUnderground = candidate.underground();
            boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(level, pos, isUnderground, surfaceY);
            boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), undergroundStyle);
            if (!insideStructure && !isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
                continue;
            }
            // Lists arrive sorted by priority, so the first candidate that passes is normally the
            // one kept.
            if (bestCandidate == null || candidate.priority() < bestPriority) {
                bestCandidate = candidate;
                bestPriority = candidate.priority();
            }
        }

        return bestCandidate;
    }

    /**
     * The player's own chunk is searched first and any match there wins outright. Only when it has
     * none are the eight neighbours scanned, X outer and Z inner, keeping the lowest priority and
     * the first found on ties.
     */
    private StructureCandidate detectStructure(ServerLevel level, BlockPos pos, int chunkX, int chunkZ, long gameTime) {
        int surfaceY = getSurfaceYForDetection(level, pos);
        StructureCandidate currentChunkCandidate = findBestCandidateInChunk(level, pos, chunkX, chunkZ, surfaceY, gameTime);
        if (currentChunkCandidate != null) {
            return currentChunkCandidate;
        }

        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;

        for (int searchChunkX = chunkX - STRUCTURE_SEARCH_CHUNK_RADIUS;
             searchChunkX <= chunkX + STRUCTURE_SEARCH_CHUNK_RADIUS;
             searchChunkX++) {
            for (int searchChunkZ = chunkZ - STRUCTURE_SEARCH_CHUNK_RADIUS;
                 searchChunkZ <= chunkZ + STRUCTURE_SEARCH_CHUNK_RADIUS;
                 searchChunkZ++) {
                if (searchChunkX == chunkX && searchChunkZ == chunkZ) {
                    continue;
                }

                StructureCandidate candidate = findBestCandidateInChunk(level, pos, searchChunkX, searchChunkZ, surfaceY, gameTime);
                if (candidate != null && (bestCandidate == null || candidate.priority() < bestPriority)) {
                    bestCandidate = candidate;
                    bestPriority = candidate.priority();
                }
            }
        }

        return bestCandidate;
    }

    /**
     * Null until onInitialize has run.
     */
    public static FirstStepsServerMod getInstance() {
        return instance;
    }

    /**
     * Called every server tick.
     */
    public void onServerTick(MinecraftServer server) {
        // The same tick counter is used both as the player-state clock and, via gameTime, as the
        // cache clock.
        int currentTick = server.m_129921_();
        ModConfig cfg = ModConfig.getInstance();
        if (!cfg.enabled) {
            return;
        }

        List<ServerPlayer> allPlayers = server.m_6846_().m_11314_();
        if (allPlayers.isEmpty()) {
            return;
        }

        int playerCount = allPlayers.size();
        serverDetectionCount = 0;
        // Chunk caches are timed by this tick count too; detectStructureSnapshot uses a different
        // time source for the same cache.
        long gameTime = currentTick;

        maybePruneChunkStructureCache(gameTime);

        // If players left since the last tick, the saved offset can point past the list end, so it
        // restarts at 0.
        if (playerScanOffset >= playerCount) {
            playerScanOffset = 0;
        }

        int endIndex = Math.min(playerScanOffset + MAX_PLAYERS_PER_TICK, playerCount);
        List<ServerPlayer> players = allPlayers.subList(playerScanOffset, endIndex);

        // Example with 45 players: slices 0–19, 20–39, then 40–44, after which the offset wraps to
        // 0.
        playerScanOffset = endIndex >= playerCount ? 0 : endIndex;
        for (ServerPlayer player : players) {
            // Spectators get a "no structure" sync so their client clears, then their detection,
            // observation and active state are dropped. The last-sent values stay, so repeat ticks
            // send nothing.
            if (player.m_5833_()) {
                UUID spectatorId = player.m_20148_();
                syncPlayerDetectionState(player, "", Long.MIN_VALUE, Integer.MIN_VALUE, null, false, currentTick);
                playerDetectionState.remove(spectatorId);
                playerChunkObservations.remove(spectatorId);
                playerActiveStructures.remove(spectatorId);
                continue;
            }
            try {
                UUID playerId = player.m_20148_();
                BlockPos pos = player.m_20183_();
                // Players are assumed to be in a ServerLevel; a failed cast lands in the catch
                // below.
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                String dimensionId = serverLevel.m_46472_().m_135782_().toString();

                // No detection and no sync for JOIN_DETECTION_GRACE_TICKS after join; players
                // without a recorded join tick are not delayed.
                Integer joinTick = playerJoinTicks.get(playerId);
                if (joinTick != null && (currentTick - joinTick.intValue()) < JOIN_DETECTION_GRACE_TICKS) {
                    continue;
                }

                // Shifting by 4 divides by 16 with floor, so block -1 lands in chunk -1, not 0.
                int chunkX = pos.m_123341_() >> 4;
                int chunkZ = pos.m_123343_() >> 4;
                long chunkKey = toChunkKey(chunkX, chunkZ);
                int sectionY = pos.m_123342_() >> 4;

                PlayerDetectionState cachedState = playerDetectionState.get(playerId);
                boolean sameChunkSection = cachedState != null
                        && cachedState.dimensionId().equals(dimensionId)
                        && cachedState.chunkKey() == chunkKey
                        && cachedState.sectionY() == sectionY;
                double horizontalSpeedSqr = getHorizontalSpeedSqr(player);
                int effectiveCheckInterval = getMovementAdjustedCheckInterval(horizontalSpeedSqr, cfg.getEffectiveCheckInterval());
                BlockPos lastDetectionPos = playerLastPos.get(playerId);
                // A player with no visible structure who has moved, by the value m_123331_ returns
                // against the last detection position, at least 16.0 since the last check is
                // checked again even within the interval.
                boolean movedFarWithoutVisibleStructure = cachedState != null
                    && !cachedState.visible()
                    && lastDetectionPos != null
                    && lastDetectionPos.m_123331_(pos) >= 16.0D;

                // Within the interval and in the same section, the cached result is re-synced; the
                // sync is a no-op unless the last-sent values were cleared.
                if (sameChunkSection && !movedFarWithoutVisibleStructure && (currentTick - cachedState.checkedTick()) < effectiveCheckInterval) {
                    syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                    continue;
                }

                // While the player remains in the active structure's range, full detection is
                // skipped until the visibility recheck falls due.
                ActiveStructureState activeState = playerActiveStructures.get(playerId);
                if (activeState != null && activeState.dimensionId().equals(dimensionId)) {
                    StructureCandidate active = activeState.candidate();
                    int surfaceY = getSurfaceYForDetection(serverLevel, pos);
                    // Underground structures need the detection range; surface ones accept being
                    // inside the bounds or within range.
                    boolean stillInside = active.underground()
                            ? isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), true, surfaceY)
                            : isPlayerInsideStructureBounds(pos, active.boundingBox(), active.pieceBoxes(), false)
                                || isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), false, surfaceY);

                    if (stillInside) {
                        // The skip path below stores currentTick as the checked tick, which keeps
                        // the interval test above deferring. Only this recheck interval then
                        // forces a fresh detection.
                        boolean needsRecheck = (currentTick - activeState.lastRecheckTick()) >= getActiveStructureVisibilityRecheckInterval(horizontalSpeedSqr);
                        if (!needsRecheck) {
                            syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, active.id(), activeState.visible(), currentTick);
                            continue;
                        }
                        // Recheck due: the recheck tick moves to now, keeping the old visibility,
                        // and control falls through to full detection.
                        playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, active, currentTick, activeState.visible()));
                    } else {
                        playerActiveStructures.remove(playerId);
                    }
                }

                // Observation is recorded before the stability test so the arrival tick is known
                // on later ticks.
                PlayerChunkObservation observation = observePlayerChunk(playerId, dimensionId, chunkX, chunkZ, chunkKey, sectionY, currentTick);
                // Just entered a new section: keep the cached result until the section is stable.
                // The re-sync stores the new chunk key and section, so on the next tick
                // sameChunkSection is already true.
                if (!sameChunkSection && !isChunkObservationStable(observation, currentTick)) {
                    if (cachedState != null) {
                        syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                    }
                    continue;
                }

                // Over this tick's budget the cached result is reused; a player with no cached
                // state gets no sync and is handled on a later pass.
                if (serverDetectionCount >= MAX_DETECTIONS_PER_TICK) {
                    if (cachedState != null) {
                        syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                    }
                    continue;
                }
                serverDetectionCount++;

                // Full detection: pick the best candidate, then test whether the player can see
                // it.
                StructureCandidate detected = detectStructure(serverLevel, pos, chunkX, chunkZ, gameTime);
                boolean detectedVisible = detected != null
                        && canPlayerSeeStructure(serverLevel, player, detected);
                // Stored for the moved-far test in later ticks.
                playerLastPos.put(playerId, pos.m_7949_());
                updateActiveStructureState(playerId, dimensionId, detected, detectedVisible, currentTick);
                syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, detected != null ? detected.id() : null, detectedVisible, currentTick);
            } catch (Exception e) {
                logServerError("failed while processing player tick for " + describePlayer(player), e);
            }
        }
    }

    /**
     * Called when a player joins the server.
     */
    public void onPlayerJoin(ServerPlayer player) {
        try {
            logServer("player joined {} sending hello/style sync", describePlayer(player));
            // The join tick comes from the same m_129921_ call onServerTick uses for currentTick,
            // so the grace-period subtraction compares like values.
            playerJoinTicks.put(player.m_20148_(), player.f_8924_.m_129921_());
            // Send handshake hello
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.HelloPacket(getHelloVersion()));
            // Send server style overrides
            sendServerStyleOverrides(player);
        } catch (Exception e) {
            logServerError("failed during join sync for " + describePlayer(player), e);
        }
    }

    /**
     * Called when a player disconnects.
     * Clears all cached detection state for the player.
     */
    public void onPlayerLeave(ServerPlayer player) {
        // Drops every per-player map entry, including the last-sent values, so a rejoin starts
        // fresh and gets its first packet.
        UUID uuid = player.m_20148_();
        logServer("player disconnect cleanup {}", describePlayer(player));
        playerLastStructure.remove(uuid);
        playerLastVisibility.remove(uuid);
        playerLastPos.remove(uuid);
        playerDetectionState.remove(uuid);
        playerChunkObservations.remove(uuid);
        playerActiveStructures.remove(uuid);
        playerJoinTicks.remove(uuid);
    }

    /**
     * Sends each global style setting as a key/value StyleSyncPacket. Colors drop their top byte
     * and become "#RRGGBB", so 0xFFFF8800 becomes "#FF8800". One exception stops the remaining
     * sends and is logged.
     */
    private void sendServerStyleOverrides(ServerPlayer player) {
        try {
            ModConfig cfg = ModConfig.getInstance();
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.showtitle", String.valueOf(cfg.showTitle)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.showsubtitle", String.valueOf(cfg.showSubtitle)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.color", String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.opacity", String.valueOf(cfg.titleOpacity)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.posx", String.valueOf(cfg.titlePosX)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.posy", String.valueOf(cfg.titlePosY)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.scale", String.valueOf(cfg.titleScale)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.color", String.format("#%06X", cfg.subtitleColor & 0xFFFFFF)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.opacity", String.valueOf(cfg.subtitleOpacity)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.posx", String.valueOf(cfg.subtitlePosX)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.posy", String.valueOf(cfg.subtitlePosY)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.scale", String.valueOf(cfg.subtitleScale)));
            // Keys without a title or subtitle part repeat the title values.
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.color", String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.opacity", String.valueOf(cfg.titleOpacity)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.posx", String.valueOf(cfg.titlePosX)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.posy", String.valueOf(cfg.titlePosY)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.scale", String.valueOf(cfg.titleScale)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.volume", String.valueOf(cfg.soundVolume)));
            ForgeNetwork.sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.sound", cfg.enterSound != null ? cfg.enterSound : ""));
        } catch (Exception e) { logServerError("failed while sending server style overrides", e); }
    }

    /**
     * Public copy of a candidate's fields without its priority, for callers outside this class.
     */
    public record DetectedStructureSnapshot(
            String id,
            String path,
            BoundingBox boundingBox,
            List<BoundingBox> pieceBoxes,
            boolean underground) {
    }

    /**
     * Player's current structure, its dimension, the tick visibility was last rechecked, and the
     * visibility found then.
     */
    private record ActiveStructureState(
            String dimensionId,
            StructureCandidate candidate,
            int lastRecheckTick,
            boolean visible) {
    }

    /**
     * Detects the structure at a position without any player state or visibility test; returns
     * null for null input or no match. It shares and may prune the same chunk cache as the tick
     * loop.
     */
    public DetectedStructureSnapshot detectStructureSnapshot(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        // Cache time here comes from StructureFilterRules, not the server tick count used by
        // onServerTick.
        long gameTime = StructureFilterRules.getCompatibleCacheTickTime(level);
            maybePruneChunkStructureCache(gameTime);
        StructureCandidate detected = detectStructure(level, pos, pos.m_123341_() >> 4, pos.m_123343_() >> 4, gameTime);
        if (detected == null) return null;
        return new DetectedStructureSnapshot(
            detected.id,
            detected.path,
            detected.boundingBox,
            detected.pieceBoxes,
            detected.underground);
    }

    /**
     * Returns the player's active structure without any dimension or range check, or null if there
     * is none.
     */
    public DetectedStructureSnapshot getCachedStructureSnapshot(UUID playerId) {
        ActiveStructureState state = playerActiveStructures.get(playerId);
        if (state == null) return null;
        StructureCandidate c = state.candidate();
        return new DetectedStructureSnapshot(
            c.id,
            c.path,
            c.boundingBox,
            c.pieceBoxes,
            c.underground);
    }

    /**
     * Value key over the six box bounds; record equality lets identical boxes collapse in the
     * selection map.
     */
    private record BoundingBoxKey(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * One detectable structure instance: full id, path, overall box, piece boxes (empty when
     * auto-hide is off), priority where lower wins, and the underground flag.
     */
    private record StructureCandidate(
            String id,
            String path,
            BoundingBox boundingBox,
            List<BoundingBox> pieceBoxes,
            int priority,
            boolean underground) {
    }

    /**
     * De-duplication key: the same id with identical bounds counts as one structure during a chunk
     * build.
     */
    private record StructureCandidateKey(
            String id,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ) {
    }

    /**
     * Immutable candidate list plus the last game time at which it may still be served.
     */
    private record ChunkStructureCacheEntry(List<StructureCandidate> candidates, long expiresAtGameTime) {
    }

    /**
     * Sets the instance before loading the config and registering the change listener, so
     * getInstance works from then on.
     */
    public void onInitialize() {
        instance = this;
        ModConfig.load();
        ModConfig.addOnConfigChangedListener(this::onConfigChanged);
        logServer("mod initialized (NeoForge)");
    }

    /**
     * Called when the mod config changes.
     * Clears all internal caches to ensure detection uses fresh configuration.
     */
    private void onConfigChanged() {
        // Clearing the last-sent values makes the next sync resend to every player. Join ticks and
        // the registry id cache are kept.
        playerLastStructure.clear();
        playerLastVisibility.clear();
        playerLastPos.clear();
        playerDetectionState.clear();
        playerChunkObservations.clear();
        playerActiveStructures.clear();
        priorityCache.clear();
        smallStructureCache.clear();
        disabledStructureCache.clear();
        surfaceYCache.clear();
        chunkStructureCache.clear();
        // Resetting to 0 lets the next prune run immediately.
        nextChunkCachePruneGameTime = 0L;
        StructureFilterRules.onConfigChanged();
    }

    /**
     * True for keys starting with "structure." or ending in a known style suffix, except keys
     * starting with "_" or one of the listed firststeps prefixes. Example: "structure.x.color" is
     * true, "firststeps.config.color" is false.
     */
    private boolean isStyleKey(String key) {
        if (key.startsWith("_")) {
            return false;
        }

        // These prefixes are checked before the suffixes, so a key like "firststeps.prefix.color"
        // is rejected despite its ".color" ending.
        if (key.startsWith("firststeps.config.")
                || key.startsWith("firststeps.overworld")
                || key.startsWith("firststeps.the_")
                || key.startsWith("firststeps.unknown")
                || key.startsWith("firststeps.prefix.")) {
            return false;
        }

        return key.startsWith("structure.")
                || key.endsWith(".show")
                || key.endsWith(".showtitle")
                || key.endsWith(".showsubtitle")
                || key.endsWith(".color")
                || key.endsWith(".opacity")
                || key.endsWith(".scale")
                || key.endsWith(".sound")
                || key.endsWith(".volume")
                || key.endsWith(".fadein")
                || key.endsWith(".stay")
                || key.endsWith(".fadeout")
                || key.endsWith(".posx")
                || key.endsWith(".posy")
                || key.endsWith(".bold")
                || key.endsWith(".italic")
                || key.endsWith(".underline")
                || key.endsWith(".strikethrough");
    }

}
