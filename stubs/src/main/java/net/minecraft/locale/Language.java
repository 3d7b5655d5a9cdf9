// Stand-in for Minecraft 1.20.1 (not part of the mod): the en_us translations of every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Language {
    private static Language instance;
    private final Map<String, String> translations = new HashMap<>();

    private Language(ResourceManager resources) {
        for (Map.Entry<ResourceLocation, Resource> entry : resources.m_214159_("lang", id -> id.m_135815_().equals("lang/en_us.json")).entrySet()) {
            try (InputStream in = entry.getValue().m_215507_()) {
                JsonObject json = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                for (Map.Entry<String, JsonElement> t : json.entrySet()) {
                    translations.put(t.getKey(), t.getValue().getAsString());
                }
            } catch (Exception e) {
                throw new IllegalStateException("Broken lang file " + entry.getKey(), e);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            // Language files load once and this instance is never replaced, while the game swaps
            // in a new instance for the selected language whenever resources reload.
            instance = new Language(ResourceManager.classPath());
        }
        return instance;
    }

    public String m_6834_(String key) { return translations.getOrDefault(key, key); }

    /** The translation with %s / %1$s filled from args, or the key when there is none. */
    public String format(String key, Object... args) {
        String pattern = m_6834_(key);
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
