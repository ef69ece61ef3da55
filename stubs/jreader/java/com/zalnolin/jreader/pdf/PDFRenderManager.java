/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had).
 * It renders nothing: it reads the page count and the page sizes from the PDF file itself.
 */
package com.zalnolin.jreader.pdf;

import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The "core" of an opened PDF: its page count, its page sizes (in PDF points) and how many pages
 * the reader shows side by side. The pages are found by walking the file's page tree from the
 * catalog (objects kept in compressed object streams are inflated first).
 */
public class PDFRenderManager {

    /**
     * Told when a page could not be made for lack of memory. This stand-in makes no page images,
     * so it never tells it.
     */
    public interface iCatchOutOfMemory {
        void catchOutOfMemoryException(int pageNum);
    }

    /** US Letter, used for a page whose tree gives no MediaBox. */
    private static final PointF kDefaultPageSize = new PointF(612f, 792f);

    private static final Pattern kObject = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern kReference = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern kRoot = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern kPagesRef = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern kKids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern kMediaBox = Pattern.compile("/MediaBox\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)");
    private static final Pattern kTypePages = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern kTypePage = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern kTypeObjStm = Pattern.compile("/Type\\s*/ObjStm\\b");
    private static final Pattern kN = Pattern.compile("/N\\s+(\\d+)");
    private static final Pattern kFirst = Pattern.compile("/First\\s+(\\d+)");

    private final String path;
    private final List<PointF> pageSizes;

    /**
     * Opens the PDF at path and reads its page tree. Throws when the file cannot be read, is not a
     * PDF or has no pages.
     */
    public PDFRenderManager(String path) throws IOException {
        this.path = path;
        this.pageSizes = readPageSizes(readFile(new File(path)));
        if (pageSizes.isEmpty()) {
            throw new IOException("No pages in " + path);
        }
    }

    /**
     * Path of the opened PDF file.
     */
    public String getPath() {
        return path;
    }

    public int countPages() {
        return pageSizes.size();
    }

    /**
     * Pages shown side by side: always 1, this stand-in shows one page per view.
     */
    public int getDisplayPages() {
        return 1;
    }

    /**
     * Size of a page in PDF points (width, height), from its MediaBox.
     */
    public PointF getPageSize(int page) {
        return new PointF(pageSizes.get(page).x, pageSizes.get(page).y);
    }

    /**
     * Releases the page list. The core is not used after this.
     */
    public void onDestroy() {
        pageSizes.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Reading the page tree

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * Sizes of the pages in page order. The catalog is taken from the last /Root reference (the
     * latest incremental update), its /Pages node is walked depth first through /Kids, and each
     * page takes its own MediaBox or the nearest ancestor's.
     */
    private static List<PointF> readPageSizes(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF file");
        }
        Map<Integer, String> objects = readObjects(text);

        String rootNumber = null;
        Matcher root = kRoot.matcher(text);
        while (root.find()) {
            rootNumber = root.group(1);
        }
        // A cross-reference stream keeps /Root inside its (uncompressed) dictionary, which the
        // search above also sees; a catalog inside an object stream is found through the objects.
        if (rootNumber == null) {
            for (String body : objects.values()) {
                Matcher m = kRoot.matcher(body);
                if (m.find()) {
                    rootNumber = m.group(1);
                }
            }
        }
        if (rootNumber == null) {
            throw new IOException("No catalog");
        }
        String catalog = objects.get(Integer.valueOf(rootNumber));
        if (catalog == null) {
            throw new IOException("Catalog object missing");
        }
        Matcher pages = kPagesRef.matcher(catalog);
        if (!pages.find()) {
            throw new IOException("Catalog has no page tree");
        }
        List<PointF> sizes = new ArrayList<>();
        walk(objects, Integer.parseInt(pages.group(1)), null, sizes, 0);
        return sizes;
    }

    private static void walk(Map<Integer, String> objects, int number, PointF inherited,
                             List<PointF> sizes, int depth) throws IOException {
        String node = objects.get(number);
        if (node == null || depth > 64) {
            throw new IOException("Broken page tree at object " + number);
        }
        node = dictionaryPart(node);
        PointF size = mediaBox(objects, node);
        if (size == null) {
            size = inherited;
        }
        if (kTypePages.matcher(node).find()) {
            Matcher kids = kKids.matcher(node);
            if (kids.find()) {
                Matcher reference = kReference.matcher(kids.group(1));
                while (reference.find()) {
                    walk(objects, Integer.parseInt(reference.group(1)), size, sizes, depth + 1);
                }
            }
        } else if (kTypePage.matcher(node).find()) {
            sizes.add(size != null ? size : new PointF(kDefaultPageSize.x, kDefaultPageSize.y));
        }
    }

    /**
     * Width and height of a MediaBox [x1 y1 x2 y2] (given inline or as a reference), or null.
     */
    private static PointF mediaBox(Map<Integer, String> objects, String dictionary) {
        Matcher m = kMediaBox.matcher(dictionary);
        if (!m.find()) {
            return null;
        }
        String box = m.group(1);
        if (!box.startsWith("[")) {
            Matcher reference = kReference.matcher(box);
            if (!reference.find()) {
                return null;
            }
            box = objects.get(Integer.valueOf(reference.group(1)));
            if (box == null) {
                return null;
            }
        }
        String[] numbers = box.replace("[", " ").replace("]", " ").trim().split("\\s+");
        if (numbers.length < 4) {
            return null;
        }
        try {
            float x1 = Float.parseFloat(numbers[0]);
            float y1 = Float.parseFloat(numbers[1]);
            float x2 = Float.parseFloat(numbers[2]);
            float y2 = Float.parseFloat(numbers[3]);
            return new PointF(Math.abs(x2 - x1), Math.abs(y2 - y1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The text of each "n g obj ... endobj" by object number (a later definition replaces an
     * earlier one), plus the objects kept inside object streams.
     */
    private static Map<Integer, String> readObjects(String text) {
        Map<Integer, String> objects = new HashMap<>();
        List<Integer> streams = new ArrayList<>();
        Matcher m = kObject.matcher(text);
        while (m.find()) {
            int start = m.end();
            int end = text.indexOf("endobj", start);
            if (end < 0) {
                end = text.length();
            }
            Integer number = Integer.valueOf(m.group(1));
            String body = text.substring(start, end);
            objects.put(number, body);
            if (kTypeObjStm.matcher(dictionaryPart(body)).find()) {
                streams.add(number);
            }
        }
        for (Integer number : streams) {
            readObjectStream(objects.get(number), objects);
        }
        return objects;
    }

    /**
     * Adds the objects of one object stream (/N objects, the header of "number offset" pairs,
     * the first object at /First). Only unfiltered and FlateDecode streams are read.
     */
    private static void readObjectStream(String body, Map<Integer, String> objects) {
        String dictionary = dictionaryPart(body);
        Matcher n = kN.matcher(dictionary);
        Matcher first = kFirst.matcher(dictionary);
        if (!n.find() || !first.find()) {
            return;
        }
        byte[] raw = streamData(body);
        if (raw == null) {
            return;
        }
        String data;
        if (dictionary.contains("/FlateDecode")) {
            byte[] inflated = inflate(raw);
            if (inflated == null) {
                return;
            }
            data = new String(inflated, StandardCharsets.ISO_8859_1);
        } else if (!dictionary.contains("/Filter")) {
            data = new String(raw, StandardCharsets.ISO_8859_1);
        } else {
            return;
        }
        int count = Integer.parseInt(n.group(1));
        int firstOffset = Integer.parseInt(first.group(1));
        if (firstOffset > data.length()) {
            return;
        }
        String[] header = data.substring(0, firstOffset).trim().split("\\s+");
        if (header.length < count * 2) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int number = Integer.parseInt(header[2 * i]);
            int start = firstOffset + Integer.parseInt(header[2 * i + 1]);
            int end = i + 1 < count ? firstOffset + Integer.parseInt(header[2 * i + 3]) : data.length();
            if (start <= end && end <= data.length() && !objects.containsKey(number)) {
                objects.put(number, data.substring(start, end));
            }
        }
    }

    /**
     * The part of an object before its "stream" keyword.
     */
    private static String dictionaryPart(String body) {
        int stream = body.indexOf("stream");
        return stream < 0 ? body : body.substring(0, stream);
    }

    /**
     * The bytes between "stream" (and its end of line) and "endstream".
     */
    private static byte[] streamData(String body) {
        int stream = body.indexOf("stream");
        int end = body.lastIndexOf("endstream");
        if (stream < 0 || end < 0) {
            return null;
        }
        int start = stream + "stream".length();
        if (start < body.length() && body.charAt(start) == '\r') {
            start++;
        }
        if (start < body.length() && body.charAt(start) == '\n') {
            start++;
        }
        if (start > end) {
            return null;
        }
        return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] inflate(byte[] raw) {
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
