/*
 * Unit tests for the static rules in StructureFilterRules: the detection range around a structure
 * box or its pieces, the underground style and underground-structure decisions, structure sets and
 * aliases, and the small-structure size filter with its recorded sizes. Each test resets the
 * Harness and then changes fields of the ModConfig singleton directly, without saving, before
 * calling the rules.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

class StructureFilterRulesTest {
    /**
     * The tests treat this box's horizontal radius as 15, and all of the range arithmetic below
     * starts from that figure.
     */
    static final BoundingBox VILLAGE = new BoundingBox(40, 64, -10, 70, 75, 20);
    Harness.World world;
    ModConfig cfg;

    @BeforeEach
    void setUp() throws Exception {
        Harness.reset();
        world = new Harness.World();
        cfg = ModConfig.getInstance();
    }

    /**
     * Passes null for the pieces, so only the whole bounding box counts.
     */
    boolean inRange(Level level, int x, int y, int z, boolean underground, int surfaceY) {
        return StructureFilterRules.isWithinDetectionRange(level, new BlockPos(x, y, z), VILLAGE, null, underground, surfaceY);
    }

    @Test
    void detectionRangeAboveGroundUndergroundAndInOtherDimensions() {
        // radius 15: 85% is 13 blocks above ground, 75% is 11 underground and in other dimensions
        assertTrue(inRange(world.level, 40 - 13, 70, 0, false, 64));
        // Fourteen blocks out is one past the 13-block above-ground limit.
        assertFalse(inRange(world.level, 40 - 14, 70, 0, false, 64));
        assertTrue(inRange(world.level, 40 - 11, 70, 0, true, 64));
        assertFalse(inRange(world.level, 40 - 12, 70, 0, true, 64));
        // x 50 lies inside the box but y 52 is 12 below its floor, one past the 11-block
        // underground range, so the range also counts vertically.
        assertFalse(inRange(world.level, 50, 64 - 12, 0, true, 64), "underground range is the same in every direction");

        // This second level uses the 11-block range even with underground false, and
        // Integer.MIN_VALUE is passed for the surface height.
        Level nether = new Harness.World(Level.f_46429_, null).level;
        assertTrue(inRange(nether, 40 - 11, 70, 0, false, Integer.MIN_VALUE));
        assertFalse(inRange(nether, 40 - 12, 70, 0, false, Integer.MIN_VALUE));

        // With a range of 0, x 39, one block outside the edge, fails, while x 40, on the edge,
        // passes.
        cfg.detectionRangeAboveGround = 0;
        assertFalse(inRange(world.level, 39, 70, 0, false, 64));
        assertTrue(inRange(world.level, 40, 70, 0, false, 64));
        // Ten percent of 15 is 1.5 blocks, yet 12 blocks out still passes, so the above-ground
        // range has a floor of 12 blocks.
        cfg.detectionRangeAboveGround = 10;
        assertTrue(inRange(world.level, 40 - 12, 70, 0, false, 64), "never under 12 blocks above ground");

        // (60, 66, -5) lies inside the whole box, but it is 18 blocks in x from the first piece (x
        // 40 to 42) and 23 blocks in z from the second (z 18 to 20), so with pieces given the
        // range is measured to each piece.
        List<BoundingBox> pieces = List.of(new BoundingBox(40, 64, -10, 42, 70, -8), new BoundingBox(68, 64, 18, 70, 70, 20));
        assertFalse(StructureFilterRules.isWithinDetectionRange(world.level, new BlockPos(60, 66, -5), VILLAGE, pieces, false, 64),
                "between the pieces but beyond the range of each");
    }

    @Test
    void undergroundThresholdDecidesTheUndergroundStyle() {
        BlockPos deep = new BlockPos(0, 40, 0);
        BlockPos surface = new BlockPos(0, 70, 0);
        // y 40 counts as underground at the default threshold, y 70 at the surface does not, and y
        // 130 does because it lies 70 blocks below a surface at 200.
        assertTrue(StructureFilterRules.shouldUseUndergroundStyle(world.level, deep, false, 70));
        assertFalse(StructureFilterRules.shouldUseUndergroundStyle(world.level, surface, false, 70));
        assertTrue(StructureFilterRules.shouldUseUndergroundStyle(world.level, new BlockPos(0, 130, 0), false, 200), "64 below a high surface");
        // The underground flag forces the underground style even at the surface.
        assertTrue(StructureFilterRules.shouldUseUndergroundStyle(world.level, surface, true, 70));
        // A threshold of 0 turns y 40 back to the surface style, so the threshold controls the
        // depth rule.
        cfg.undergroundDepthThreshold = 0;
        assertFalse(StructureFilterRules.shouldUseUndergroundStyle(world.level, deep, false, 70));

        cfg.undergroundDepthThreshold = 64;
        // The "mineshaft" path makes a box at y 70 to 80 underground by name, a "house" at y 10 to
        // 30 is underground by depth, and the village at the surface is neither.
        assertTrue(StructureFilterRules.isUndergroundStructure(world.level, new BoundingBox(0, 70, 0, 9, 80, 9), "mineshaft", 64));
        assertTrue(StructureFilterRules.isUndergroundStructure(world.level, new BoundingBox(0, 10, 0, 9, 30, 9), "house", 64));
        assertFalse(StructureFilterRules.isUndergroundStructure(world.level, VILLAGE, "village_plains", 64));
        assertTrue(StructureFilterRules.isUndergroundStructure("ruined_portal_desert"), "a rule of two words");
        BoundingBox underHill = new BoundingBox(105, 70, 105, 115, 80, 115);
        // Ground alone under this box does not make it underground, so the box stays above the
        // sampled surface.
        world.ground(100, 100, 120, 120);
        assertFalse(StructureFilterRules.isUndergroundStructure(world.level, underHill, "house", 64));
        // After a tall box at y 150 to 160 is added over the same area, onConfigChanged must be
        // called before the rule sees the higher surface, which puts the box 64 or more blocks
        // below it.
        world.structure("testmod:hill", new BoundingBox(100, 150, 100, 120, 160, 120));
        StructureFilterRules.onConfigChanged();
        assertTrue(StructureFilterRules.isUndergroundStructure(world.level, underHill, "house", 64), "64 below the sampled surface");
    }

    @Test
    void structureSetsAndAliases() {
        // A set id such as "minecraft:village" differs from its member ids, members can be looked
        // up by the bare path, and an id that is not a set returns a set of only itself.
        assertTrue(StructureFilterRules.isStructureSet("minecraft:village"));
        assertFalse(StructureFilterRules.isStructureSet("minecraft:village_plains"));
        assertTrue(StructureFilterRules.getStructureSetMembers("village").contains("minecraft:village_taiga"));
        assertEquals(java.util.Set.of("minecraft:igloo"), StructureFilterRules.getStructureSetMembers("minecraft:igloo"));
        // The parent lookup ignores case and also maps other namespaces, here qrafty onto a
        // qraftyfied set.
        assertEquals("minecraft:village", StructureFilterRules.getStructureSetParent("Minecraft:Village_Desert"));
        assertEquals("qraftyfied:village", StructureFilterRules.getStructureSetParent("qrafty:coastal_village"));
        assertNull(StructureFilterRules.getStructureSetParent("minecraft:igloo"));
        assertTrue(StructureFilterRules.getEquivalentStructureIdsForList("minecraft:jungle_temple").contains("minecraft:jungle_pyramid"));
        assertEquals("minecraft:igloo", StructureFilterRules.getEquivalentStructureIdsForList("repurposed_structures:igloo").iterator().next(),
                "the first id of an alias group stays first, so the list names it the same in every run");
        // Slashes in a path become dots for translation keys.
        assertEquals("overworld.medium.camp_1", StructureFilterRules.pathToTranslationSegments("overworld/medium/camp_1"));
    }

    @Test
    void sizeFilterUsesExemptionsObservedSizesAndHints() {
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("minecraft:igloo"), "filter off");
        cfg.autoHideSmallStructuresBySize = true;
        // With the filter on, a known radius (igloo 5) or a path hint hides an id; "small_dungeon"
        // takes the two-word hint 8 rather than the "dungeon" hint 10.
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("minecraft:igloo"), "known radius 5");
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("testmod:fishing_hut"), "path hint hut 6");
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("testmod:small_dungeon"), "two-word path hint 8, not dungeon 10");
        // Exempt ids and exempt path tokens, such as "castle", are never hidden, and an id with no
        // known size is not hidden either.
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("minecraft:village_plains"), "exempt id");
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("testmod:small_castle"), "exempt path token");
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("testmod:thing"), "nothing known");

        // A box from 0 to 40 records radius 20, and the value is returned for the alias
        // "mvs:paths" as well.
        assertTrue(StructureFilterRules.recordObservedStructureRadius("mvs:path", new BoundingBox(0, 0, 0, 40, 5, 40)));
        assertEquals(20, StructureFilterRules.getObservedStructureHorizontalRadius("mvs:paths"), "aliases share sizes");
        // Recording returns false and keeps 20 when the new box is smaller (radius 5).
        assertFalse(StructureFilterRules.recordObservedStructureRadius("mvs:path", new BoundingBox(0, 0, 0, 10, 5, 10)), "the larger size is kept");
        assertTrue(StructureFilterRules.recordObservedStructureRadius("testmod:thing", new BoundingBox(0, 0, 0, 6, 5, 6)));
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("testmod:thing"), "observed radius 3");
        assertEquals(3, cfg.observedStructureHorizontalRadii.get("testmod:thing"));
        // Recording radius 20 for fishing_hut overrides its path hint of 6, so an observed size
        // beats the hints.
        StructureFilterRules.recordObservedStructureRadius("testmod:fishing_hut", new BoundingBox(0, 0, 0, 40, 5, 40));
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("testmod:fishing_hut"), "the observed size goes before the hints");

        // A 0 to 10 box has radius 5 and is hidden, but a piece spanning 0 to 30 makes the
        // structure large enough to show.
        assertTrue(StructureFilterRules.isAutoHiddenSmallStructure("testmod:other", new BoundingBox(0, 0, 0, 10, 5, 10), null));
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("testmod:other", new BoundingBox(0, 0, 0, 10, 5, 10),
                List.of(new BoundingBox(0, 0, 0, 30, 5, 30))), "a large piece makes it large");
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("othermod:trial_chambers", new BoundingBox(0, 0, 0, 10, 5, 10), null),
                "exempt two-word path token");
        // At a threshold of 1024 even an id with no data counts as small.
        cfg.smallStructureMaxHorizontalRadius = 1024;
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("testmod:unknown"), "without data only at very high thresholds");
    }
}
