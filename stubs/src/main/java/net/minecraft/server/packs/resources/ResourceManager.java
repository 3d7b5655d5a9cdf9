// Stand-in for Minecraft 1.20.1 (not part of the mod): the client resources: every assets/<ns>/<path> file on the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final Map<ResourceLocation, Resource> resources = new TreeMap<>();

    private ResourceManager() {
    }

    /** Indexes the assets/ folders of every class path root, directories and jars alike. */
    public static ResourceManager classPath() {
        ResourceManager manager = new ResourceManager();
        try {
            Enumeration<URL> roots = ResourceManager.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.startsWith("assets/") && !name.endsWith("/")) {
                            manager.add(name.substring("assets/".length()), new URL("jar:" + root.getPath().replaceAll("!/assets/?$", "!/") + name));
                        }
                    }
                } else {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            manager.add(dir.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return manager;
    }

    private void add(String relative, URL url) {
        int slash = relative.indexOf('/');
        if (slash > 0) {
            // If two class path roots hold the same id, the first one found is kept, while the
            // game lets the higher-priority resource pack override the lower one.
            resources.putIfAbsent(new ResourceLocation(relative.substring(0, slash), relative.substring(slash + 1)), new Resource(url));
        }
    }

    public Optional<Resource> m_213713_(ResourceLocation id) {
        return Optional.ofNullable(resources.get(id));
    }

    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        resources.forEach((id, resource) -> {
            if (id.m_135815_().startsWith(path + "/") && filter.test(id)) {
                found.put(id, resource);
            }
        });
        return found;
    }
}
