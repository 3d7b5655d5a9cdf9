// Stand-in for Forge 1.20.1 (not part of the mod): the mods found in the META-INF/mods.toml files on the class path.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final Pattern ENTRY = Pattern.compile("(?m)^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");
    private static ModList instance;
    private final Map<String, ModContainer> mods = new HashMap<>();

    private ModList() {
        try {
            Enumeration<URL> files = ModList.class.getClassLoader().getResources("META-INF/mods.toml");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void read(String toml) {
        for (String block : toml.split("\\[\\[")) {
            if (!block.startsWith("mods]]")) {
                continue;
            }
            Map<String, String> values = new HashMap<>();
            Matcher m = ENTRY.matcher(block);
            while (m.find()) {
                values.putIfAbsent(m.group(1), m.group(2));
            }
            String modId = values.get("modId");
            // A placeholder version such as ${file.jarVersion} is parsed exactly as written, while
            // Forge replaces it with the jar manifest's version.
            ArtifactVersion version = new DefaultArtifactVersion(values.getOrDefault("version", "1"));
            // A duplicate mod id silently replaces the earlier entry, while Forge stops loading
            // with an error.
            mods.put(modId, new ModContainer(new IModInfo() {
                @Override public ArtifactVersion getVersion() { return version; }
            }));
        }
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
