// Stand-in for the part of Minecraft's resource manager (net.minecraft.server.packs.resources, not served here)
// that the stand-in server's data loaders need: every data/<namespace>/<kind>/<path>.json on the classpath (folders
// and jars), parsed with gson and keyed by <namespace>:<path>.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;

public final class DataPackResources {
    private DataPackResources() {
    }

    public static Map<Identifier, JsonElement> read(String kind) {
        Map<Identifier, JsonElement> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = DataPackResources.class.getClassLoader().getResources("data");
            // Roots come in class loader order and a later root's file replaces an earlier one
            // with the same id, whereas the game settles such clashes by the order of its packs.
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) readJar(root, kind, found);
                else readFolder(Path.of(root.toURI()), kind, found);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static void readFolder(Path data, String kind, Map<Identifier, JsonElement> found) throws IOException {
        List<Path> namespaces;
        try (Stream<Path> list = Files.list(data)) {
            namespaces = list.filter(Files::isDirectory).toList();
        }
        for (Path namespace : namespaces) {
            Path dir = namespace.resolve(kind);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(p -> p.toString().endsWith(".json")).toList();
            }
            for (Path file : files) {
                String path = dir.relativize(file).toString().replace('\\', '/');
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    put(found, namespace.getFileName().toString(), path, reader);
                }
            }
        }
    }

    private static void readJar(URL root, String kind, Map<Identifier, JsonElement> found) throws IOException {
        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            int slash = name.indexOf('/', "data/".length());
            if (!name.startsWith("data/") || slash < 0 || !name.endsWith(".json")
                    || !name.startsWith(kind + "/", slash + 1)) continue;
            String namespace = name.substring("data/".length(), slash);
            String path = name.substring(slash + 1 + kind.length() + 1);
            try (InputStream in = jar.getInputStream(entry);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                put(found, namespace, path, reader);
            }
        }
    }

    private static void put(Map<Identifier, JsonElement> found, String namespace, String file, Reader reader) {
        String path = file.substring(0, file.length() - ".json".length());
        // Invalid JSON makes JsonParser throw out of read() and stops the whole load, where the
        // game's JSON reload listeners log such a file and skip it.
        found.put(Identifier.fromNamespaceAndPath(namespace, path), JsonParser.parseReader(reader));
    }
}
