/*
 * Turns the server's structure reports into an on-screen entry title, subtitle and sound. Hello
 * and style-sync packets fill per-connection server state. A structure-data packet that names a
 * new structure must pass the enabled and first-time checks. resolveStyle then layers the global
 * config, remote server values, a lang switch, the set parent's entry and the structure's own
 * entry into one Personalization, which showEntry stores with the texts and two tick counters.
 * onClientTick counts those down and onRenderGui draws while they are positive. onDisconnect
 * clears all connection state, while resetState clears only the current entry.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;

/**
 * Client side: shows the entry title, subtitle and sound of the structure the server reports.
 */
public class FirstStepsClientMod {

    /**
     * Every key the server syncs carries this prefix; serverInt and applyServerStyle add it, so
     * the short name "color" is looked up as "server_config.color".
     */
    private static final String SERVER_KEY_PREFIX = "server_config.";

    /**
     * Set by onInitialize, so getInstance returns null until that runs; a later onInitialize on
     * another object takes its place.
     */
    private static FirstStepsClientMod instance;

    /**
     * Set by a hello packet and cleared by onDisconnect.
     */
    private boolean serverHasMod = false;
    private String serverVersion = null;
    /**
     * Raw values from style-sync packets under their full keys; a repeated key replaces the older
     * value. Only onDisconnect clears this map, not resetState.
     */
    private final Map<String, String> serverStyle = new HashMap<>();
    /**
     * IDs already shown under first-time mode 1; onDisconnect empties it, which limits the mode to
     * once per connection.
     */
    private final Set<String> seenThisConnection = new HashSet<>();
    /**
     * A packet repeating this ID is ignored; a leave packet or resetState sets it to null, so the
     * next entry shows again.
     */
    private String currentStructureId = null;

    /**
     * onRenderGui draws nothing while this is null.
     */
    private ModConfig.Personalization activeStyle;
    private String activeTitle;
    private String activePrefix;
    private String activeSubtitle;
    /**
     * Ticks left for each line, set from the stay values in showEntry and counted down by
     * onClientTick; 0 means the line is hidden.
     */
    private int titleTicksLeft = 0;
    private int subtitleTicksLeft = 0;

    public static FirstStepsClientMod getInstance() {
        return instance;
    }

    private void logClient(String message, Object... args) {
        if (FirstStepLog.isDebugEnabled()) {
            FirstStepLog.info("client " + message, args);
        }
    }

    /**
     * Must run before any packet arrives, since it publishes the instance that getInstance hands
     * out and loads the config from disk.
     */
    public void onInitialize() {
        instance = this;
        ModConfig.load();
        logClient("mod initialized (NeoForge)");
    }

    public void handleHelloPacket(NetworkPackets.HelloPacket packet) {
        serverHasMod = true;
        serverVersion = packet.version();
        logClient("server runs First Steps version {}", serverVersion);
    }

    public void handleStyleSyncPacket(NetworkPackets.StyleSyncPacket packet) {
        serverStyle.put(packet.key(), packet.value());
    }

    /**
     * The ID becomes current before the enabled and first-time checks, so a structure they
     * suppress still counts as current and an identical next packet returns early instead of being
     * tested again.
     */
    public void handleStructureDataPacket(NetworkPackets.StructureDataPacket packet) {
        String id = packet.structureId();
        // A null or empty ID and visible=false all count as leaving.
        if (id == null || id.isEmpty() || !packet.visible()) {
            logClient("left structure {}", currentStructureId);
            currentStructureId = null;
            return;
        }
        // Re-sending the current structure restarts neither the timers nor the sound.
        if (id.equals(currentStructureId)) {
            return;
        }
        currentStructureId = id;
        ModConfig cfg = ModConfig.getInstance();
        if (!cfg.enabled || !markFirstTimeSeen(cfg, id)) {
            return;
        }
        showEntry(id, resolveStyle(cfg, id));
    }

    /** Returns false when the first-time mode has already shown this structure. */
    private boolean markFirstTimeSeen(ModConfig cfg, String id) {
        // Set.add returns false for an ID already present, so each ID shows once per connection.
        if (cfg.firstTimeMode == 1) {
            return seenThisConnection.add(id);
        }
        // The list is kept per world key and saved at once, so the record survives a restart; save
        // also runs the config listeners. Any other mode value, 0 included, always shows.
        if (cfg.firstTimeMode == 2) {
            List<String> seen = cfg.seenStructuresByWorld.computeIfAbsent(getWorldKey(), k -> new ArrayList<>());
            if (seen.contains(id)) {
                return false;
            }
            seen.add(id);
            ModConfig.save();
        }
        return true;
    }

    /**
     * When m_91090_ is true the key is "singleplayer:" plus the integrated server's level name, as
     * in the tests' "singleplayer:Test World"; otherwise "server:" plus field f_105363_ of the
     * current server data, or "unknown" when there is none.
     */
    private String getWorldKey() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91090_()) {
            return "singleplayer:" + mc.m_91092_().m_129910_().m_5462_();
        }
        return mc.m_91089_() != null ? "server:" + mc.m_91089_().f_105363_ : "unknown";
    }

    /**
     * Each later layer wins. For "minecraft:village_desert" the "minecraft:village" entry sets
     * colour and opacity, then the desert entry adds scale, position and the hidden subtitle.
     */
    private ModConfig.Personalization resolveStyle(ModConfig cfg, String id) {
        // The global style: every Personalization field has its namesake in the config, but for the sound.
        Gson gson = new Gson();
        // Round-tripping through a JSON tree copies values by field name into a new object, so
        // later overlays never write into cfg.
        ModConfig.Personalization style = gson.fromJson(gson.toJsonTree(cfg), ModConfig.Personalization.class);
        style.sound = cfg.enterSound;
        style.volume = cfg.soundVolume;

        // Server values are applied only when m_91090_ is false, which is the case when the tests
        // join through a remote address.
        if (!Minecraft.m_91087_().m_91090_()) {
            applyServerStyle(style);
        }
        // Only a translation equal to "false", in any case, hides the entry; a missing key leaves
        // it shown. The empty sound overrides the global sound too.
        if ("false".equalsIgnoreCase(translateOrNull("structure." + StructureFilterRules.pathToTranslationSegments(id.replace(':', '.')) + ".show"))) {
            style.showTitle = false;
            style.showSubtitle = false;
            style.sound = "";
        }
        // A structure in a set first takes the set's custom entry, so the structure's own entry,
        // applied next, can still override it.
        String setParent = StructureFilterRules.getStructureSetParent(id);
        if (setParent != null) {
            overlay(style, cfg.customStructures.get(setParent));
        }
        // An ID counted as auto-disabled takes only its autoDisabledStructures entry; its
        // customStructures entry is skipped, as the igloo test shows.
        if (StructureFilterRules.isAutoDisabledSmallStructureId(id)) {
            overlay(style, cfg.autoDisabledStructures.get(id));
        } else {
            overlay(style, cfg.customStructures.get(id));
        }
        return style;
    }

    /**
     * Each title key is read twice, bare ("server_config.color") and then as "title.color"; the
     * second pass runs later, so when both are sent the "title." value wins.
     */
    private void applyServerStyle(ModConfig.Personalization style) {
        for (String part : new String[] {"", "title."}) {
            style.titleColor = serverInt(part + "color", style.titleColor, true);
            style.titleOpacity = serverInt(part + "opacity", style.titleOpacity, false);
            style.titlePosX = serverInt(part + "posx", style.titlePosX, false);
            style.titlePosY = serverInt(part + "posy", style.titlePosY, false);
            style.titleScale = serverInt(part + "scale", style.titleScale, false);
        }
        style.subtitleColor = serverInt("subtitle.color", style.subtitleColor, true);
        style.subtitleOpacity = serverInt("subtitle.opacity", style.subtitleOpacity, false);
        style.subtitlePosX = serverInt("subtitle.posx", style.subtitlePosX, false);
        style.subtitlePosY = serverInt("subtitle.posy", style.subtitlePosY, false);
        style.subtitleScale = serverInt("subtitle.scale", style.subtitleScale, false);
        style.volume = serverInt("volume", style.volume, false);
        // Boolean.parseBoolean yields false for anything but "true" in any case, so a sent but
        // unrecognised value turns the line off.
        if (serverStyle.containsKey(SERVER_KEY_PREFIX + "showtitle")) {
            style.showTitle = Boolean.parseBoolean(serverStyle.get(SERVER_KEY_PREFIX + "showtitle"));
        }
        if (serverStyle.containsKey(SERVER_KEY_PREFIX + "showsubtitle")) {
            style.showSubtitle = Boolean.parseBoolean(serverStyle.get(SERVER_KEY_PREFIX + "showsubtitle"));
        }
        // Any sent value replaces the sound, including an empty one, which showEntry then plays as
        // silence.
        if (serverStyle.containsKey(SERVER_KEY_PREFIX + "sound")) {
            style.sound = serverStyle.get(SERVER_KEY_PREFIX + "sound");
        }
    }

    /**
     * Returns fallback when the key is absent or unparseable. Colours are hex with every '#'
     * removed, so "#FF8800" gives 0xFF8800; other values are decimal after trimming.
     */
    private Integer serverInt(String key, Integer fallback, boolean hexColor) {
        String value = serverStyle.get(SERVER_KEY_PREFIX + key);
        if (value == null) {
            return fallback;
        }
        try {
            return hexColor ? Integer.parseInt(value.replace("#", ""), 16) : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A null field in over keeps the base value, and a null over changes nothing. getFields
     * returns only public fields, which every Personalization field is.
     */
    private static void overlay(ModConfig.Personalization base, ModConfig.Personalization over) {
        if (over == null) {
            return;
        }
        try {
            for (Field field : ModConfig.Personalization.class.getFields()) {
                Object value = field.get(over);
                if (value != null) {
                    field.set(base, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * I18n hands back the key itself for an unknown key, so equality to the key means "missing".
     */
    private static String translateOrNull(String key) {
        String translated = I18n.m_118938_(key);
        return translated.equals(key) ? null : translated;
    }

    /**
     * An ID with no colon is read as namespace "minecraft" with the whole ID as its path.
     */
    private void showEntry(String id, ModConfig.Personalization style) {
        Minecraft mc = Minecraft.m_91087_();
        int separator = id.indexOf(':');
        String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
        String path = separator >= 0 ? id.substring(separator + 1) : id;

        String name = translateOrNull("structure." + ns + "." + StructureFilterRules.pathToTranslationSegments(path));
        activeTitle = name != null ? name : toTitleCase(path);
        String prefix = translateOrNull("firststeps.prefix." + ns);
        // Boolean.TRUE.equals treats a null flag as off; the prefix falls back to the bare
        // namespace when no "firststeps.prefix.<ns>" text exists.
        activePrefix = Boolean.TRUE.equals(style.showPrefix) ? (prefix != null ? prefix : ns) : null;
        String dimension = mc.f_91073_ != null ? mc.f_91073_.m_46472_().m_135782_().m_135815_() : "unknown";
        String subtitle = translateOrNull("firststeps." + dimension);
        activeSubtitle = subtitle != null ? subtitle : I18n.m_118938_("firststeps.unknown");
        activeStyle = style;
        // With titleStay 30 and subtitleStay 20, the subtitle disappears after 20 client ticks and
        // the title after 30.
        titleTicksLeft = Boolean.TRUE.equals(style.showTitle) ? style.titleStay : 0;
        subtitleTicksLeft = Boolean.TRUE.equals(style.showSubtitle) ? style.subtitleStay : 0;
        logClient("entered structure {} title={} subtitle={}", id, activeTitle, activeSubtitle);

        // A null volume counts as 0; volume is a percentage passed as volume / 100, so the default
        // 10 becomes 0.10. A bad sound ID is only logged, and the texts set above still show.
        int volume = style.volume != null ? style.volume : 0;
        if (style.sound != null && !style.sound.isBlank() && !"minecraft:empty".equals(style.sound) && volume > 0) {
            try {
                SoundEvent sound = SoundEvent.m_262824_(new ResourceLocation(style.sound.trim()));
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, 1.0F, volume / 100.0F));
            } catch (Exception e) {
                FirstStepLog.error("client could not play sound " + style.sound, e);
            }
        }
    }

    /**
     * Splits on '_' and '/', skips empty parts and joins the rest with spaces, capitalised:
     * "dungeons/small" gives "Dungeons Small".
     */
    private static String toTitleCase(String path) {
        StringBuilder result = new StringBuilder();
        for (String part : path.split("[_/]")) {
            if (!part.isEmpty()) {
                result.append(result.length() > 0 ? " " : "")
                        .append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return result.toString();
    }

    /**
     * Stops at zero, never goes below.
     */
    public void onClientTick(Minecraft mc) {
        if (titleTicksLeft > 0) {
            titleTicksLeft--;
        }
        if (subtitleTicksLeft > 0) {
            subtitleTicksLeft--;
        }
    }

    /**
     * The prefix and the name share one start offset, half the width of their joined text, so the
     * pair is centred as a whole. The title sits one scaled line height plus 2 above centre, the
     * subtitle 2 below it.
     */
    public void onRenderGui(GuiGraphics graphics, float partialTick) {
        if (activeStyle == null || (titleTicksLeft <= 0 && subtitleTicksLeft <= 0)) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        int centerX = graphics.m_280182_() / 2;
        int centerY = graphics.m_280206_() / 2;
        ModConfig.Personalization s = activeStyle;
        if (titleTicksLeft > 0) {
            float scale = s.titleScale / 100.0F;
            String prefix = activePrefix != null ? activePrefix + " " : "";
            int left = -font.m_92895_(prefix + activeTitle) / 2;
            int y = centerY - Math.round(font.f_92710_ * scale) - 2 + s.titlePosY;
            int x = drawScaled(graphics, font, prefix, centerX + s.titlePosX, y, scale, left, withAlpha(s.prefixColor, s.titleOpacity), s.titleShadow);
            drawScaled(graphics, font, activeTitle, centerX + s.titlePosX, y, scale, x, withAlpha(s.titleColor, s.titleOpacity), s.titleShadow);
        }
        if (subtitleTicksLeft > 0) {
            float scale = s.subtitleScale / 100.0F;
            int left = -font.m_92895_(activeSubtitle) / 2;
            drawScaled(graphics, font, activeSubtitle, centerX + s.subtitlePosX, centerY + 2 + s.subtitlePosY, scale, left, withAlpha(s.subtitleColor, s.subtitleOpacity), s.subtitleShadow);
        }
    }

    /** Draws text at localX (in scaled units) from the anchor; returns the local x after it. */
    private int drawScaled(GuiGraphics graphics, Font font, String text, int anchorX, int anchorY, float scale, int localX, int color, Boolean shadow) {
        // Empty text or an alpha under 4 draws nothing but still advances by the text's width, so
        // the next piece keeps its place; opacity 1 gives alpha 3 and is skipped, opacity 2 gives
        // 5 and draws.
        if (text.isEmpty() || (color >>> 24) < 4) {
            return localX + font.m_92895_(text);
        }
        // The push must pair with the pop below, or later HUD drawing would inherit this
        // translation and scale.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(anchorX, anchorY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        int end = graphics.m_280056_(font, text, localX, 0, color, Boolean.TRUE.equals(shadow));
        graphics.m_280168_().m_85849_();
        return end;
    }

    /**
     * Opacity is clamped to 0..100 and scaled to 0..255, and the colour's own top byte is dropped:
     * red at opacity 50 gives round(127.5) = 128, so 0x80FF0000.
     */
    private static int withAlpha(Integer rgb, Integer opacity) {
        int alpha = Math.round(Math.max(0, Math.min(100, opacity)) * 2.55F);
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Unlike resetState, this also drops the server style and the per-connection seen set.
     */
    public void onDisconnect() {
        resetState();
        serverStyle.clear();
        serverHasMod = false;
        serverVersion = null;
        seenThisConnection.clear();
        logClient("disconnected, client state cleared");
    }

    /**
     * Keeps the server style and first-time records; only the current entry and its display end.
     */
    public void resetState() {
        currentStructureId = null;
        activeStyle = null;
        titleTicksLeft = 0;
        subtitleTicksLeft = 0;
    }

    /**
     * Runs only with an integrated server and the server mod present: it finds the server-side
     * player by the local player's UUID and runs detectStructureSnapshot at their position, and
     * returns quietly in any other case.
     */
    public void warmObservedStructureRadiiAroundPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        FirstStepsServerMod serverMod = FirstStepsServerMod.getInstance();
        if (mc == null || !mc.m_91090_() || mc.f_91074_ == null || serverMod == null) {
            return;
        }
        MinecraftServer server = mc.m_91092_();
        ServerPlayer player = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
        if (player != null && player.m_9236_() instanceof ServerLevel level) {
            serverMod.detectStructureSnapshot(level, player.m_20183_());
        }
    }
}
