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
        Map<String, Object> givenSizes = Json.object(parsed, "asset-sizes");
        if (givenSizes != null) {
            sizes.putAll(givenSizes);
        }
        for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
            sizes.put(asset.getKey(), (long) asset.getValue().length);
        }

        index = new LinkedHashMap<>();
        index.put("identifier", identifier);
        index.put("asset-base-url", "{server}/assets/" + id + "/");
        for (Map.Entry<String, Object> entry : parsed.entrySet()) {
            if (!index.containsKey(entry.getKey())) {
                index.put(entry.getKey(), entry.getValue());
            }
        }
        index.put("asset-sizes", sizes);
        indexText = Json.write(index);
    }

    String title() {
        String title = Json.string(index, "title");
        return title != null ? title : id;
    }

    String preamble() {
        String preamble = Json.string(index, "preamble");
        return preamble != null ? preamble : "";
    }

    /** The index as JSON text, with "{server}" replaced by the server's address. */
    String indexText(String server) {
        return indexText.replace("{server}", server);
    }

    /** The asset's bytes, or null when the library has no such file. */
    byte[] asset(String name) {
        return assets.get(name);
    }

    /** The document ids the index lists. */
    List<String> documentIds() {
        List<String> ids = new java.util.ArrayList<>();
        Object documents = index.get("documents");
        if (documents instanceof List) {
            for (Object document : (List<?>) documents) {
                if (document instanceof Map) {
                    Object documentId = ((Map<?, ?>) document).get("identifier");
                    if (documentId instanceof String) {
                        ids.add((String) documentId);
                    }
                }
            }
        }
        return ids;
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

    /**
     * The file names the index uses (node thumbnails, sponsors and contents, static features,
     * location data) that the library does not have.
     */
    List<String> missingAssets() {
        List<String> names = new java.util.ArrayList<>();
        for (String list : new String[] {"categories", "documents"}) {
            Object nodes = index.get(list);
            if (nodes instanceof List) {
                for (Object node : (List<?>) nodes) {
                    Object nodeAssets = node instanceof Map ? ((Map<?, ?>) node).get("assets") : null;
                    if (nodeAssets instanceof Map) {
                        for (Object name : ((Map<?, ?>) nodeAssets).values()) {
                            names.add(String.valueOf(name));
                        }
                    }
                }
            }
        }
        Object features = index.get("static-features");
        if (features instanceof Map) {
            for (Object name : ((Map<?, ?>) features).values()) {
                names.add(String.valueOf(name));
            }
        }
        Object chrome = index.get("toolbar-chrome");
        if (chrome instanceof List) {
            for (Object item : (List<?>) chrome) {
                Object name = item instanceof Map ? ((Map<?, ?>) item).get("location-data") : null;
                if (name != null) {
                    names.add(String.valueOf(name));
                }
            }
        }
        List<String> missing = new java.util.ArrayList<>();
        for (String name : names) {
            if (!name.isEmpty() && !assets.containsKey(name) && !missing.contains(name)) {
                missing.add(name);
            }
        }
        return missing;
    }

    /** details.html of the folder, or "" when there is none. */
    String detailsHtml() throws IOException {
        File details = new File(folder, "details.html");
        return details.isFile() ? new String(Files.readAllBytes(details.toPath()), StandardCharsets.UTF_8) : "";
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
