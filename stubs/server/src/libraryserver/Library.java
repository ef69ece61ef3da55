/*
 * Part of the stand-in for the app's server (see LibraryServer): one library of documents, read
 * from its folder under data/libraries.
 */
package libraryserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A library folder holds index.json (the index the app reads, written by hand), details.html (the
 * body of its library-details page) and assets/ (every file the index names). So that every data
 * file stays plain text, some assets are built at load:
 * - a folder is served as a zip of its files, named after the folder (assets/visit-form/ gives
 *   visit-form.zip; a folder named like a file, e.g. notes.docx/, keeps its name);
 * - an ASCII picture X.ppm (plain "P3" format) is served as the image X.png;
 * - a tone description X.tone is served as the sound X.wav (see Media).
 *
 * At load the server fills in the index's "identifier" (a hash of index.json and the asset files,
 * so it changes whenever the data does), "asset-sizes" (from the files) and "asset-base-url". The
 * text "{server}" anywhere in the index stands for this server's address as the app reached it.
 */
final class Library {

    /** Zip entries get this time, so a package's bytes, and so the identifier, stay the same. */
    private static final LocalDateTime kZipEntryTime = LocalDateTime.of(2024, 1, 1, 0, 0);

    final String id;
    final File folder;
    final String identifier;
    final Map<String, Object> index;

    /** Every asset by file name: plain files and the built packages. */
    private final Map<String, byte[]> assets = new TreeMap<>();

    private final String indexText;

    Library(File folder) throws IOException {
        this.id = folder.getName();
        this.folder = folder;

        File indexFile = new File(folder, "index.json");
        byte[] indexBytes = Files.readAllBytes(indexFile.toPath());
        Map<String, Object> parsed;
        try {
            parsed = Json.parseObject(new String(indexBytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException(indexFile + ": " + e.getMessage());
        }

        File assetFolder = new File(folder, "assets");
        File[] files = assetFolder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory()) {
                    // A folder named like a file (notes.docx) is served under its name, others as .zip.
                    assets.put(name.contains(".") ? name : name + ".zip", zip(file));
                } else if (name.endsWith(".ppm")) {
                    assets.put(name.substring(0, name.length() - 4) + ".png", Media.pngFromPpm(file));
                } else if (name.endsWith(".tone")) {
                    assets.put(name.substring(0, name.length() - 5) + ".wav", Media.wavFromTone(file));
                } else if (file.isFile()) {
                    assets.put(name, Files.readAllBytes(file.toPath()));
                }
            }
        }

        // The identifier covers the index text and every asset's bytes.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        digest.update(indexBytes);
        for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
            digest.update(asset.getKey().getBytes(StandardCharsets.UTF_8));
            digest.update(asset.getValue());
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        this.identifier = id + "-" + hex.substring(0, 12);

        Map<String, Object> sizes = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
            sizes.put(asset.getKey(), (long) asset.getValue().length);
        }

        index = new LinkedHashMap<>();
        index.put("identifier", identifier);
        index.put("asset-base-url", "{server}/assets/" + id + "/");
        parsed.forEach(index::putIfAbsent);
        index.put("asset-sizes", sizes);
        indexText = Json.write(index);
    }

    String title() {
        String title = Json.string(index, "title");
        return title != null ? title : id;
    }

    /** The index as JSON text, with "{server}" replaced by the server's address. */
    String indexText(String server) {
        return indexText.replace("{server}", server);
    }

    /** The asset's bytes, or null when the library has no such file. */
    byte[] asset(String name) {
        return assets.get(name);
    }

    /**
     * The stores of the library: the JSON array in the "location-data" asset that the index's
     * location-finder toolbar item names (empty when there is none).
     */
    List<Object> stores() {
        Object chrome = index.get("toolbar-chrome");
        if (chrome instanceof List) {
            for (Object item : (List<?>) chrome) {
                Object assetName = item instanceof Map ? ((Map<?, ?>) item).get("location-data") : null;
                byte[] data = assetName instanceof String ? assets.get(assetName) : null;
                if (data != null) {
                    Object stores = Json.parse(new String(data, StandardCharsets.UTF_8));
                    if (stores instanceof List) {
                        @SuppressWarnings("unchecked")
                        List<Object> list = (List<Object>) stores;
                        return list;
                    }
                }
            }
        }
        return new java.util.ArrayList<>();
    }

    /** The library-details page: the title, the preamble and the folder's details.html (if any). */
    String detailsPage() throws IOException {
        String preamble = Json.string(index, "preamble");
        File details = new File(folder, "details.html");
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + escape(title()) + "</title>\n"
                + "<style>body { font-family: sans-serif; margin: 16px; line-height: 1.4; }</style>\n"
                + "</head>\n<body>\n"
                + "<h1>" + escape(title()) + "</h1>\n"
                + (preamble == null || preamble.isEmpty() ? "" : "<p>" + escape(preamble) + "</p>\n")
                + (details.isFile() ? ServerState.read(details) : "")
                + "</body>\n</html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Zips the files of a folder (and its sub-folders), paths relative to it. */
    private static byte[] zip(File packageFolder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, packageFolder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + file.getName());
                entry.setTimeLocal(kZipEntryTime);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
