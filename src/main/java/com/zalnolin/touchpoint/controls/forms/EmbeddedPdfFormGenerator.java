/*
 * Fills a blank PDF form by appending an incremental update instead of rewriting the file. The
 * source bytes are copied unchanged, and new objects, a cross-reference section and a trailer are
 * written after them. PdfFile finds the source's objects with a regex scan plus PdfParser, reads
 * the trailer and walks the page tree. FormFiller turns each field's user value into
 * content-stream operators, grouped per page in PageDrawing, then writes a font, wrapper streams,
 * images and a replacement for each touched page, serialized by PdfObjects.write. Any exception on
 * the way makes the entry point log it and return null.
 */
package com.zalnolin.touchpoint.controls.forms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.model.form.TPFormDescription;
import com.zalnolin.touchpoint.model.form.TPFormField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.json.JSONObject;

/**
 * Fills a form's blank PDF (form.pdf) with the user's data: the value of every field of form.json
 * is drawn in the field's rectangle (text in Helvetica, an "X" for a checked checkbox, the PNG
 * image for a signature). The result is form.pdf plus an incremental update that adds the drawing
 * to the pages, written as "filledform.pdf" beside form.pdf.
 */
public class EmbeddedPdfFormGenerator {

    /**
     * FileOutputStream truncates an existing file, so each run replaces the previous filled form
     * in that directory.
     */
    public static final String kFilledFormFileName = "filledform.pdf";

    /**
     * @param sourcePdfPath    the blank form (form.pdf)
     * @param formDescription  the fields (form.json)
     * @param userDataJsonPath the user's data: field name -> value (userformdata.json)
     * @return the path of the filled PDF, or null when it could not be made
     */
    public static String createPDFFromSourceFileURL(String sourcePdfPath, TPFormDescription formDescription,
                                                    String userDataJsonPath) {
        try {
            File source = new File(sourcePdfPath);
            // The whole source is held in memory twice: as bytes here and as a one-char-per-byte
            // String inside PdfFile.
            byte[] pdf = readFile(source);
            // The user data must be a JSON object keyed by field name; a missing file or invalid
            // JSON throws and ends in the null return below.
            JSONObject userData = new JSONObject(FMSFile.stringFromFile(new File(userDataJsonPath)));

            // The update's object offsets are counted from the end of the source, so the source
            // length is passed in and the source must be written first, byte for byte, in front of
            // the update.
            byte[] update = new FormFiller(new PdfFile(pdf), formDescription, userData).buildUpdate(pdf.length);

            File output = new File(source.getParentFile(), kFilledFormFileName);
            try (OutputStream out = new FileOutputStream(output)) {
                // An empty update (no field on any existing page) leaves the output identical to
                // the source.
                out.write(pdf);
                out.write(update);
            }
            return output.getAbsolutePath();
        } catch (Exception e) {
            // This catch takes every failure, including class casts, missing array elements and
            // bad numbers from unexpected PDF syntax, so callers only ever see a path or null.
            Log.d(FMSApplication.APP_LOG_TAG, "The form PDF could not be filled from " + sourcePdfPath + ": " + e);
            return null;
        }
    }

    /**
     * Reads until read returns -1 (or 0, which does not happen with a non-empty buffer) and
     * returns all bytes; an empty file gives an empty array.
     */
    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    // ================================================================================================================
    // FILLING
    // ================================================================================================================

    /**
     * Builds the incremental update: a font, the drawing of each page that has values, and a new
     * version of that page whose contents end with the drawing.
     */
    private static final class FormFiller {

        /**
         * Resource name under which the added Helvetica font is entered in each drawn page's Font
         * dictionary and selected by every Tf operator.
         */
        private static final String FONT_NAME = "TPFormFont";
        /**
         * Image resource names are this prefix plus a 1-based counter per page, e.g.
         * TPFormSignature1, TPFormSignature2.
         */
        private static final String IMAGE_NAME_PREFIX = "TPFormSignature";
        /**
         * Must match the font's WinAnsiEncoding so that the bytes written by literalString select
         * the intended glyphs.
         */
        private static final Charset WIN_ANSI = Charset.forName("windows-1252");

        private final PdfFile pdf;
        private final TPFormDescription formDescription;
        private final JSONObject userData;

        /**
         * New and replaced objects: object number -> "N G obj ... endobj" bytes.
         */
        private final TreeMap<Integer, byte[]> objects = new TreeMap<>();
        private int nextObjectNumber;

        FormFiller(PdfFile pdf, TPFormDescription formDescription, JSONObject userData) {
            this.pdf = pdf;
            this.formDescription = formDescription;
            this.userData = userData;
            // New objects are numbered from the source's first free number, so they never reuse an
            // object number of form.pdf.
            this.nextObjectNumber = pdf.size;
        }

        /**
         * @param sourceLength the length of form.pdf, which the update follows
         */
        byte[] buildUpdate(int sourceLength) throws IOException {
            // Page indexes here are 0-based positions in page-tree order; form.json pages are
            // 1-based.
            List<PdfPage> pages = pdf.pages();

            // The drawing of each page, by page index from 0.
            TreeMap<Integer, PageDrawing> drawings = new TreeMap<>();
            for (TPFormField field : formDescription.getFields()) {
                // Fields on page 0 or below, or past the last page, are skipped silently: with 3
                // pages, page 4 gives index 3 and is dropped.
                int pageIndex = field.getPage() - 1;
                if (pageIndex < 0 || pageIndex >= pages.size()) {
                    continue;
                }
                // The drawing is created before drawField checks the value, so a page whose fields
                // all lack values is still rewritten, with an empty drawing.
                PageDrawing drawing = drawings.get(pageIndex);
                if (drawing == null) {
                    drawing = new PageDrawing();
                    drawings.put(pageIndex, drawing);
                }
                drawField(drawing, field);
            }

            // Nothing is added, not even the font, when no field landed on an existing page.
            if (drawings.isEmpty()) {
                return new byte[0];
            }

            // One shared font object serves all pages; Type1 Helvetica is a standard font, so no
            // font file is embedded.
            PdfRef font = addObject(PdfObjects.dictionary(
                    "Type", new PdfName("Font"), "Subtype", new PdfName("Type1"),
                    "BaseFont", new PdfName("Helvetica"), "Encoding", new PdfName("WinAnsiEncoding")));
            // The page's own contents run between these two, so a graphics state it leaves behind
            // does not move the drawing.
            PdfRef save = addStream(new LinkedHashMap<>(), "q\n".getBytes(StandardCharsets.ISO_8859_1));
            // Contents ends up as [save, original streams..., restore, drawing]; the q/Q pair
            // isolates the original graphics state, so the drawing starts from the default
            // coordinate system.
            PdfRef restore = addStream(new LinkedHashMap<>(), "Q\n".getBytes(StandardCharsets.ISO_8859_1));

            // TreeMap iteration rewrites pages in ascending index order, which also fixes the
            // order in which image object numbers are handed out.
            for (Map.Entry<Integer, PageDrawing> entry : drawings.entrySet()) {
                PdfPage page = pages.get(entry.getKey());
                PageDrawing drawing = entry.getValue();

                // Resources are copied, never edited in place: inherited or shared resource
                // dictionaries in form.pdf stay unchanged, and the copy is written directly into
                // the new page.
                LinkedHashMap<String, Object> resources = copyOfDictionary(page.resources);
                LinkedHashMap<String, Object> fonts = copyOfDictionary(resources.get("Font"));
                fonts.put(FONT_NAME, font);
                resources.put("Font", fonts);
                // Each bitmap becomes two new objects (mask and image), and its reference is
                // entered under the name the content stream's Do operator uses.
                if (!drawing.images.isEmpty()) {
                    LinkedHashMap<String, Object> xObjects = copyOfDictionary(resources.get("XObject"));
                    for (Map.Entry<String, Bitmap> image : drawing.images.entrySet()) {
                        xObjects.put(image.getKey(), addImage(image.getValue()));
                    }
                    resources.put("XObject", xObjects);
                }

                // The content stream is uncompressed text; every character written into it is
                // ASCII or a WinAnsi byte from literalString, so ISO-8859-1 keeps them byte for
                // byte.
                PdfRef content = addStream(new LinkedHashMap<>(),
                        drawing.content.toString().getBytes(StandardCharsets.ISO_8859_1));

                ArrayList<Object> contents = new ArrayList<>();
                contents.add(save);
                // Contents may be absent, a reference to one stream, or an array (direct or by
                // reference) of stream references.
                Object oldContents = page.dictionary.get("Contents");
                if (oldContents != null) {
                    // A reference to a stream resolves to its dictionary, not a List, so the
                    // original reference itself is kept in that case.
                    Object resolved = pdf.resolve(oldContents);
                    if (resolved instanceof List) {
                        contents.addAll((List<?>) resolved);
                    } else {
                        contents.add(oldContents);
                    }
                }
                contents.add(restore);
                contents.add(content);

                // Keys such as Parent, MediaBox and Annots are carried over as parsed; Resources
                // and Contents are replaced.
                LinkedHashMap<String, Object> pageDictionary = new LinkedHashMap<>(page.dictionary);
                pageDictionary.put("Resources", resources);
                pageDictionary.put("Contents", contents);
                // Written under the page's existing number and generation, so this object
                // supersedes the old page once readers follow the new cross-reference section.
                putObject(page.reference, PdfObjects.write(pageDictionary).getBytes(StandardCharsets.ISO_8859_1), null);
            }

            return writeUpdate(sourceLength);
        }

        /**
         * Resolves a possible reference and copies its entries; null, an unknown reference or a
         * non-dictionary value gives an empty map, so callers can always add to the result.
         */
        private LinkedHashMap<String, Object> copyOfDictionary(Object dictionary) {
            Object resolved = dictionary != null ? pdf.resolve(dictionary) : null;
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            if (resolved instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) resolved).entrySet()) {
                    copy.put((String) entry.getKey(), entry.getValue());
                }
            }
            return copy;
        }

        // ------------------------------------------------------------------------------------------------------------
        // Fields

        private void drawField(PageDrawing drawing, TPFormField field) {
            // opt returns null for a missing key, and JSONObject.NULL marks an explicit JSON null;
            // both leave the field blank.
            Object value = userData.opt(field.getName());
            if (value == null || value == JSONObject.NULL) {
                return;
            }

            // rect is read as x, y, width, height in PDF user space, with y measured from the
            // bottom of the page.
            float[] rect = field.getRect();
            float x = rect[0], y = rect[1], width = rect[2], height = rect[3];

            // Unknown field types fall through to the text branch.
            if (TPFormField.kTypeSignature.equals(field.getType())) {
                drawSignature(drawing, value.toString(), x, y, width, height);
            } else if (TPFormField.kTypeCheckbox.equals(field.getType())) {
                if (isChecked(value)) {
                    // The X takes 90% of the rectangle's smaller side and is centred; for a 20 by
                    // 10 rectangle, size is 9 and the baseline sits at y + (10 - 9 * 0.718) / 2 =
                    // y + 1.769.
                    float size = Math.min(width, height) * 0.9f;
                    drawText(drawing, "X", size,
                            x + (width - HelveticaWidths.width("X", size)) / 2,
                            y + (height - size * 0.718f) / 2);
                }
            } else {
                // A font size of zero or less in form.json falls back to 10.
                drawTextField(drawing, value.toString(), field.getFontSize() > 0 ? field.getFontSize() : 10,
                        x, y, width, height);
            }
        }

        /**
         * A JSON boolean is used as it is; anything else is compared as trimmed lower-case text,
         * so " Yes ", "ON" and the number 1 count as checked, while "no", "0" and 2 do not.
         */
        private static boolean isChecked(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            String text = value.toString().trim().toLowerCase(Locale.US);
            return text.equals("true") || text.equals("yes") || text.equals("on") || text.equals("1");
        }

        /**
         * Left-aligned text clipped to the rectangle. One line is centred vertically; several lines
         * (from "\n" or from wrapping at the rectangle's width) run down from the top.
         */
        private void drawTextField(PageDrawing drawing, String value, float fontSize,
                                   float x, float y, float width, float height) {
            // Text is inset by this padding on the left, and wrapping uses the width minus twice
            // it.
            final float padding = 2;
            List<String> lines = new ArrayList<>();
            // The -1 limit keeps trailing empty paragraphs, so "a\n" gives two lines, "a" and an
            // empty one, and is drawn as multi-line text.
            for (String paragraph : value.split("\r?\n", -1)) {
                lines.addAll(HelveticaWidths.wrap(paragraph, fontSize, width - 2 * padding));
            }

            // The clip path (re W n) lets no text draw outside the field; q and Q keep the clip
            // from applying to later fields.
            drawing.content.append("q ").append(number(x)).append(' ').append(number(y)).append(' ')
                    .append(number(width)).append(' ').append(number(height)).append(" re W n\n");
            // For a single line with font size 10 in a 20-high rectangle, the baseline is y + (20
            // - 7) / 2 = y + 6.5.
            if (lines.size() == 1) {
                drawText(drawing, lines.get(0), fontSize, x + padding, y + (height - fontSize * 0.7f) / 2);
            } else {
                // The first baseline is one padding plus 0.8 font sizes below the top and each
                // next one 1.2 font sizes lower; with size 10 and top at 100 the baselines are 90,
                // 78, 66.
                float baseline = y + height - padding - fontSize * 0.8f;
                for (String line : lines) {
                    drawText(drawing, line, fontSize, x + padding, baseline);
                    baseline -= fontSize * 1.2f;
                }
            }
            drawing.content.append("Q\n");
        }

        /**
         * Each call is a separate BT/ET block with black fill (0 g) and a translation-only text
         * matrix, so x and baseline are absolute page coordinates, not offsets from a previous
         * line.
         */
        private void drawText(PageDrawing drawing, String text, float fontSize, float x, float baseline) {
            drawing.content.append("BT /").append(FONT_NAME).append(' ').append(number(fontSize))
                    .append(" Tf 0 g 1 0 0 1 ").append(number(x)).append(' ').append(number(baseline))
                    .append(" Tm ").append(literalString(text)).append(" Tj ET\n");
        }

        /**
         * The signature image, scaled to fit the rectangle and centred in it.
         */
        private void drawSignature(PageDrawing drawing, String imagePath, float x, float y, float width, float height) {
            // The user value is taken as an image file path; a file that cannot be decoded, or has
            // no pixels, leaves the rectangle empty.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                return;
            }
            // The counter is per page, so the same name can appear on two pages, each pointing to
            // its own image object.
            String name = IMAGE_NAME_PREFIX + (drawing.images.size() + 1);
            drawing.images.put(name, bitmap);

            // The smaller ratio keeps the aspect ratio: a 400 by 200 bitmap in a 200 by 50
            // rectangle gets scale 0.25, is drawn 100 by 50, and is shifted 50 to the right and 0
            // up.
            float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
            float drawnWidth = bitmap.getWidth() * scale;
            float drawnHeight = bitmap.getHeight() * scale;
            // An image XObject fills the unit square, so the cm matrix scales it to the drawn size
            // and moves it to its centred corner.
            drawing.content.append("q ").append(number(drawnWidth)).append(" 0 0 ").append(number(drawnHeight))
                    .append(' ').append(number(x + (width - drawnWidth) / 2))
                    .append(' ').append(number(y + (height - drawnHeight) / 2))
                    .append(" cm /").append(name).append(" Do Q\n");
        }

        /**
         * Locale.US keeps a dot as decimal separator on every device locale; 12.3456 becomes
         * "12.35".
         */
        private static String number(float value) {
            return String.format(Locale.US, "%.2f", value);
        }

        /**
         * A PDF literal string of the text in WinAnsi encoding.
         */
        private static String literalString(String text) {
            // Characters that windows-1252 cannot encode are replaced by getBytes with '?'.
            byte[] bytes = text.getBytes(WIN_ANSI);
            StringBuilder builder = new StringBuilder("(");
            for (byte b : bytes) {
                int c = b & 0xFF;
                // Parentheses and backslash are escaped, so "(a)" becomes \(a\); bytes under 32
                // become three-digit octal escapes, a tab being \011.
                if (c == '(' || c == ')' || c == '\\') {
                    builder.append('\\').append((char) c);
                } else if (c < 32) {
                    builder.append(String.format(Locale.US, "\\%03o", c));
                } else {
                    builder.append((char) c);
                }
            }
            return builder.append(')').toString();
        }

        // ------------------------------------------------------------------------------------------------------------
        // Objects

        /**
         * An RGB image with its alpha channel as a soft mask, both deflated.
         */
        private PdfRef addImage(Bitmap bitmap) {
            // Needs width * height ints plus four bytes per pixel more, all in memory at once.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            byte[] rgb = new byte[pixels.length * 3];
            byte[] alpha = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                // getPixels returns ARGB ints: the top byte is alpha (unsigned shift), then red,
                // green and blue; the byte casts keep the low 8 bits of each shift.
                alpha[i] = (byte) (pixel >>> 24);
                rgb[3 * i] = (byte) (pixel >> 16);
                rgb[3 * i + 1] = (byte) (pixel >> 8);
                rgb[3 * i + 2] = (byte) pixel;
            }

            // The alpha bytes become an 8-bit grey image that the RGB image names as its SMask, so
            // transparent parts of the signature leave the page visible.
            LinkedHashMap<String, Object> maskDictionary = PdfObjects.dictionary(
                    "Type", new PdfName("XObject"), "Subtype", new PdfName("Image"),
                    "Width", new PdfRaw(String.valueOf(width)), "Height", new PdfRaw(String.valueOf(height)),
                    "ColorSpace", new PdfName("DeviceGray"), "BitsPerComponent", new PdfRaw("8"),
                    "Filter", new PdfName("FlateDecode"));
            // The mask is added before the image because the image dictionary must hold the mask's
            // reference.
            PdfRef mask = addStream(maskDictionary, deflate(alpha));

            LinkedHashMap<String, Object> imageDictionary = PdfObjects.dictionary(
                    "Type", new PdfName("XObject"), "Subtype", new PdfName("Image"),
                    "Width", new PdfRaw(String.valueOf(width)), "Height", new PdfRaw(String.valueOf(height)),
                    "ColorSpace", new PdfName("DeviceRGB"), "BitsPerComponent", new PdfRaw("8"),
                    "Filter", new PdfName("FlateDecode"), "SMask", mask);
            return addStream(imageDictionary, deflate(rgb));
        }

        /**
         * Compresses with zlib framing, which is what FlateDecode expects.
         */
        private static byte[] deflate(byte[] data) {
            Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // deflate is called until the whole input, finished by finish(), has been emitted,
            // however many buffer-fulls that takes.
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            // Frees the deflater's native memory right away instead of waiting for finalization.
            deflater.end();
            return out.toByteArray();
        }

        /**
         * Each new object takes the next free number with generation 0.
         */
        private PdfRef addObject(LinkedHashMap<String, Object> dictionary) {
            PdfRef reference = new PdfRef(nextObjectNumber++, 0);
            putObject(reference, PdfObjects.write(dictionary).getBytes(StandardCharsets.ISO_8859_1), null);
            return reference;
        }

        private PdfRef addStream(LinkedHashMap<String, Object> dictionary, byte[] data) {
            PdfRef reference = new PdfRef(nextObjectNumber++, 0);
            // Length is the stored byte count, i.e. the already compressed size for deflated data.
            dictionary.put("Length", new PdfRaw(String.valueOf(data.length)));
            putObject(reference, PdfObjects.write(dictionary).getBytes(StandardCharsets.ISO_8859_1), data);
            return reference;
        }

        /**
         * The object is stored keyed by number, so putting the same number again replaces the
         * earlier bytes.
         */
        private void putObject(PdfRef reference, byte[] body, byte[] streamData) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeAscii(out, reference.number + " " + reference.generation + " obj\n");
            out.write(body, 0, body.length);
            if (streamData != null) {
                writeAscii(out, "\nstream\n");
                out.write(streamData, 0, streamData.length);
                writeAscii(out, "\nendstream");
            }
            writeAscii(out, "\nendobj\n");
            // TreeMap keeps the objects sorted by number, which writeUpdate relies on to group
            // cross-reference subsections.
            objects.put(reference.number, out.toByteArray());
        }

        /**
         * The objects, their cross-reference section and a trailer that points back to form.pdf's.
         */
        private byte[] writeUpdate(int sourceLength) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The leading newline keeps the first object off the line of the source's final %%EOF
            // and counts in every offset below.
            writeAscii(out, "\n");

            TreeMap<Integer, Integer> offsets = new TreeMap<>();
            TreeMap<Integer, Integer> generations = new TreeMap<>();
            for (Map.Entry<Integer, byte[]> object : objects.entrySet()) {
                // Offsets are absolute in the output file: source length plus bytes already
                // written in the update.
                offsets.put(object.getKey(), sourceLength + out.size());
                Integer generation = pdf.generations.get(object.getKey());
                // Replaced source objects keep their generation so the entry matches the "N G obj"
                // just written; new objects get 0.
                generations.put(object.getKey(), object.getKey() < pdf.size && generation != null ? generation : 0);
                out.write(object.getValue(), 0, object.getValue().length);
            }

            // Taken after all objects, so startxref points at the "xref" keyword.
            int xrefOffset = sourceLength + out.size();
            StringBuilder xref = new StringBuilder("xref\n");
            List<Integer> numbers = new ArrayList<>(offsets.keySet());
            int start = 0;
            while (start < numbers.size()) {
                // One subsection per run of consecutive object numbers.
                int end = start;
                // Numbers 5, 6, 7 and 12 give the subsections "5 3" and "12 1"; the sorted key
                // order makes each run easy to find.
                while (end + 1 < numbers.size() && numbers.get(end + 1) == numbers.get(end) + 1) {
                    end++;
                }
                xref.append(numbers.get(start)).append(' ').append(end - start + 1).append('\n');
                for (int i = start; i <= end; i++) {
                    // Each entry is a 10-digit offset, a 5-digit generation, "n" and CR LF, the
                    // fixed 20-byte layout that cross-reference tables require.
                    xref.append(String.format(Locale.US, "%010d %05d n\r\n",
                            offsets.get(numbers.get(i)), generations.get(numbers.get(i))));
                }
                start = end + 1;
            }

            LinkedHashMap<String, Object> trailer = new LinkedHashMap<>();
            // Size is one more than the highest object number now in use, counting the new ones.
            trailer.put("Size", new PdfRaw(String.valueOf(nextObjectNumber)));
            trailer.put("Root", pdf.trailer.get("Root"));
            // Info and ID are carried over when present, so document information and identifiers
            // survive the update.
            for (String key : Arrays.asList("Info", "ID")) {
                if (pdf.trailer.containsKey(key)) {
                    trailer.put(key, pdf.trailer.get(key));
                }
            }
            // Prev chains the new section to the source's last cross-reference section, where
            // every unchanged object is still found.
            trailer.put("Prev", new PdfRaw(String.valueOf(pdf.startXref)));

            // The trailer dictionary is written inline after the table, followed by startxref and
            // %%EOF.
            xref.append("trailer\n").append(PdfObjects.write(trailer)).append("\nstartxref\n")
                    .append(xrefOffset).append("\n%%EOF\n");
            writeAscii(out, xref.toString());
            return out.toByteArray();
        }

        /**
         * All structural text is ASCII, and ISO-8859-1 maps each char to one byte.
         */
        private static void writeAscii(ByteArrayOutputStream out, String text) {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes, 0, bytes.length);
        }
    }

    /**
     * What is drawn on one page: the content stream and the images it names.
     */
    private static final class PageDrawing {
        /**
         * Content-stream operators for all fields of the page, appended in field order.
         */
        final StringBuilder content = new StringBuilder();
        /**
         * Resource name to bitmap, in insertion order, later turned into image objects in that
         * order.
         */
        final LinkedHashMap<String, Bitmap> images = new LinkedHashMap<>();
    }

    // ================================================================================================================
    // READING form.pdf
    // ================================================================================================================

    private static final class PdfPage {
        final PdfRef reference;
        final Map<String, Object> dictionary;
        /**
         * The page's resources, or those inherited from its page tree nodes; may be null.
         */
        final Object resources;

        /**
         * resources is found while walking the tree and kept apart from the dictionary, since a
         * leaf may have no Resources entry of its own.
         */
        PdfPage(PdfRef reference, Map<String, Object> dictionary, Object resources) {
            this.reference = reference;
            this.dictionary = dictionary;
            this.resources = resources;
        }
    }

    /**
     * The objects of a PDF file that are written as "N G obj" (not those inside object streams),
     * its trailer and its pages.
     */
    private static final class PdfFile {

        /**
         * The lookbehind stops a match inside a longer number, so "112 0 obj" is not also found as
         * "12 0 obj".
         */
        private static final Pattern OBJECT_HEADER = Pattern.compile("(?<![0-9])(\\d+)\\s+(\\d+)\\s+obj\\b");

        /**
         * Decoded as ISO-8859-1, so each char is one byte and string indexes equal file offsets,
         * which is why startXref can be used directly as a position.
         */
        final String text;
        /**
         * Object number -> offset of its body (after "obj"); a later definition replaces an earlier one.
         */
        final LinkedHashMap<Integer, Integer> offsets = new LinkedHashMap<>();
        /**
         * Generation of the last definition of each object number, used for cross-reference
         * entries of replaced objects.
         */
        final LinkedHashMap<Integer, Integer> generations = new LinkedHashMap<>();
        final Map<String, Object> trailer;
        /**
         * The byte offset after the last "startxref", i.e. the source's newest cross-reference
         * section.
         */
        final int startXref;
        /**
         * The first object number that is free.
         */
        final int size;

        @SuppressWarnings("unchecked")
        PdfFile(byte[] data) throws IOException {
            // Objects are indexed first, since the trailer search below does not need them but
            // size does.
            text = new String(data, StandardCharsets.ISO_8859_1);
            int maxNumber = indexObjects();

            // The last startxref in the file wins, as incremental updates append newer ones.
            int startXrefIndex = text.lastIndexOf("startxref");
            if (startXrefIndex < 0) {
                throw new IOException("no startxref");
            }
            PdfParser parser = new PdfParser(text, startXrefIndex + "startxref".length());
            // The value is parsed as a token and must be a plain integer.
            startXref = Integer.parseInt(((PdfRaw) parser.parseObject()).text);

            // Classic cross-reference tables are followed by a "trailer" keyword; the last one is
            // taken as the current trailer.
            int trailerIndex = text.lastIndexOf("trailer");
            if (trailerIndex >= 0) {
                trailer = (Map<String, Object>) new PdfParser(text, trailerIndex + "trailer".length()).parseObject();
            } else {
                // A cross-reference stream: its dictionary holds the trailer's keys.
                PdfParser xrefParser = new PdfParser(text, startXref);
                // The two calls read the object number and generation; parseNumberOrReference
                // rewinds when no R follows, so each returns one integer.
                xrefParser.parseObject();
                xrefParser.parseObject();
                xrefParser.expectKeyword("obj");
                trailer = (Map<String, Object>) xrefParser.parseObject();
            }

            // Size is read only when it is a direct number; otherwise it counts as 0 and the
            // object scan alone decides.
            int trailerSize = 0;
            Object sizeValue = trailer.get("Size");
            if (sizeValue instanceof PdfRaw) {
                trailerSize = Integer.parseInt(((PdfRaw) sizeValue).text);
            }
            // For trailer Size 20 but an object 25 found in the text, size is 26, so new numbers
            // start past every object seen.
            size = Math.max(trailerSize, maxNumber + 1);
        }

        /**
         * Finds every "N G obj", skipping the data of streams. Returns the largest object number.
         */
        private int indexObjects() {
            // Starts at 0, so a file with no objects gives size from the trailer alone, or at
            // least 1.
            int maxNumber = 0;
            Matcher matcher = OBJECT_HEADER.matcher(text);
            int position = 0;
            // Scanning continues from the end of each object header or stream, not from the start
            // of the next match.
            while (matcher.find(position)) {
                int number = Integer.parseInt(matcher.group(1));
                // Later objects with the same number overwrite earlier ones, so an object replaced
                // by an incremental update resolves to its newest version.
                offsets.put(number, matcher.end());
                generations.put(number, Integer.parseInt(matcher.group(2)));
                maxNumber = Math.max(maxNumber, number);

                position = matcher.end();
                // Parsing the object body finds where it ends, so a following stream is recognised
                // and its data, which may contain bytes that look like headers, is skipped up to
                // endstream.
                try {
                    PdfParser parser = new PdfParser(text, matcher.end());
                    parser.parseObject();
                    parser.skipWhitespace();
                    position = parser.position;
                    // Without a closing "endstream", the rest of the file is treated as stream
                    // data and the scan stops.
                    if (text.startsWith("stream", position)) {
                        int end = text.indexOf("endstream", position);
                        position = end >= 0 ? end + "endstream".length() : text.length();
                    }
                } catch (RuntimeException ignored) {
                    // Not an object this reader understands; the search goes on after its header.
                }
            }
            return maxNumber;
        }

        /**
         * The object a reference points to; any other value is returned as it is. An unknown
         * reference gives null, as in PDF.
         */
        Object resolve(Object value) {
            // Direct values (dictionaries, arrays, names, raw tokens) pass through unchanged.
            if (!(value instanceof PdfRef)) {
                return value;
            }
            Integer offset = offsets.get(((PdfRef) value).number);
            // Each call parses the object again into new Java objects, so callers may change the
            // result without affecting later resolves.
            return offset != null ? new PdfParser(text, offset).parseObject() : null;
        }

        /**
         * The leaves of the page tree, in page order.
         */
        @SuppressWarnings("unchecked")
        List<PdfPage> pages() {
            // The catalog is the trailer's Root object, and its Pages entry is the root of the
            // page tree.
            Map<String, Object> catalog = (Map<String, Object>) resolve(trailer.get("Root"));
            List<PdfPage> pages = new ArrayList<>();
            // The root node starts with no inherited resources.
            collectPages(catalog.get("Pages"), null, pages);
            return pages;
        }

        @SuppressWarnings("unchecked")
        private void collectPages(Object nodeReference, Object inheritedResources, List<PdfPage> pages) {
            // A node's own Resources replace inherited ones; no merging of keys is done.
            Map<String, Object> node = (Map<String, Object>) resolve(nodeReference);
            Object resources = node.containsKey("Resources") ? node.get("Resources") : inheritedResources;
            // A node with a Kids array is an inner node whose children are visited in array order;
            // any other node is taken as a page.
            Object kids = resolve(node.get("Kids"));
            if (kids instanceof List) {
                for (Object kid : (List<Object>) kids) {
                    collectPages(kid, resources, pages);
                }
            } else {
                // Leaves are recorded with their reference, which later gives the number under
                // which the page is replaced.
                pages.add(new PdfPage((PdfRef) nodeReference, node, resources));
            }
        }
    }

    // ================================================================================================================
    // PDF OBJECTS
    // ================================================================================================================

    /**
     * A name such as /Font (without the slash).
     */
    private static final class PdfName {
        /**
         * Stored without the slash; PdfParser and dictionary keys use this bare form.
         */
        final String name;

        PdfName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Written with the leading slash, e.g. "/Font".
            return "/" + name;
        }
    }

    /**
     * An indirect reference "N G R".
     */
    private static final class PdfRef {
        /**
         * Generation is kept so a replaced object can be written back under the same number and
         * generation.
         */
        final int number;
        final int generation;

        PdfRef(int number, int generation) {
            this.number = number;
            this.generation = generation;
        }

        @Override
        public String toString() {
            // Written as "12 0 R", the form PdfParser reads back into a PdfRef.
            return number + " " + generation + " R";
        }
    }

    /**
     * A number, string, boolean or null, kept as written.
     */
    private static final class PdfRaw {
        /**
         * Kept as the exact source text, e.g. "612", "true", "<48656C6C6F>" or a parenthesised
         * string with its escapes.
         */
        final String text;

        PdfRaw(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Maps, Lists and the three value classes are enough to write every object this update
     * creates.
     */
    private static final class PdfObjects {

        /**
         * A dictionary from alternating keys and values.
         */
        static LinkedHashMap<String, Object> dictionary(Object... keysAndValues) {
            // Arguments pair up: dictionary("Type", new PdfName("Font")) gives one entry; keys
            // must be Strings, and insertion order is the written order.
            LinkedHashMap<String, Object> dictionary = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                dictionary.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return dictionary;
        }

        /**
         * PDF syntax of a value: dictionaries are Maps, arrays are Lists.
         */
        static String write(Object value) {
            // dictionary("Type", new PdfName("Font")) is written "<< /Type /Font >>" and a list of
            // two references "[ 1 0 R 2 0 R ]".
            StringBuilder builder = new StringBuilder();
            if (value instanceof Map) {
                builder.append("<<");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    builder.append(" /").append(entry.getKey()).append(' ').append(write(entry.getValue()));
                }
                builder.append(" >>");
            } else if (value instanceof List) {
                builder.append('[');
                for (Object item : (List<?>) value) {
                    builder.append(' ').append(write(item));
                }
                builder.append(" ]");
            } else {
                // PdfName, PdfRef and PdfRaw are written by their toString.
                builder.append(value);
            }
            return builder.toString();
        }
    }

    /**
     * Reads PDF objects from the file's text (ISO-8859-1, one char per byte).
     */
    private static final class PdfParser {

        /**
         * The six PDF whitespace characters: NUL, tab, line feed, form feed, carriage return and
         * space.
         */
        private static final String WHITESPACE = "\0\t\n\f\r ";
        private static final String DELIMITERS = "()<>[]{}/%";

        final String text;
        /**
         * The parser's cursor; callers read it to learn where a parsed object ended.
         */
        int position;

        PdfParser(String text, int position) {
            this.text = text;
            this.position = position;
        }

        /**
         * Comments from % to end of line count as whitespace.
         */
        void skipWhitespace() {
            while (position < text.length()) {
                char c = text.charAt(position);
                if (c == '%') {
                    while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
                        position++;
                    }
                } else if (WHITESPACE.indexOf(c) >= 0) {
                    position++;
                } else {
                    break;
                }
            }
        }

        /**
         * Checks only that the text starts with the keyword here, not that the keyword ends there.
         */
        void expectKeyword(String keyword) {
            skipWhitespace();
            if (!text.startsWith(keyword, position)) {
                throw new IllegalStateException("expected " + keyword + " at " + position);
            }
            position += keyword.length();
        }

        /**
         * The first character picks the kind of value; the position is left just after the value
         * read.
         */
        Object parseObject() {
            skipWhitespace();
            char c = text.charAt(position);
            // "<<" opens a dictionary; a single "<" is a hex string.
            if (c == '<' && text.startsWith("<<", position)) {
                return parseDictionary();
            } else if (c == '<') {
                // The hex string is kept raw, angle brackets included.
                int end = text.indexOf('>', position);
                String hex = text.substring(position, end + 1);
                position = end + 1;
                return new PdfRaw(hex);
            } else if (c == '[') {
                position++;
                List<Object> array = new ArrayList<>();
                skipWhitespace();
                // Elements are parsed until the closing bracket, with whitespace skipped between
                // them.
                while (text.charAt(position) != ']') {
                    array.add(parseObject());
                    skipWhitespace();
                }
                position++;
                return array;
            } else if (c == '(') {
                return parseLiteralString();
            } else if (c == '/') {
                position++;
                return new PdfName(readToken());
            } else if (Character.isDigit(c) || c == '+' || c == '-' || c == '.') {
                return parseNumberOrReference();
            } else {
                // Anything else is read as a bare keyword such as true, false, null, obj or
                // stream; a delimiter here gives an empty token and an exception.
                String keyword = readToken();
                if (keyword.isEmpty()) {
                    throw new IllegalStateException("unexpected '" + c + "' at " + position);
                }
                return new PdfRaw(keyword);
            }
        }

        /**
         * Skips "<<" and reads name/value pairs until ">>"; a repeated key keeps its last value.
         */
        private Map<String, Object> parseDictionary() {
            position += 2;
            LinkedHashMap<String, Object> dictionary = new LinkedHashMap<>();
            skipWhitespace();
            while (!text.startsWith(">>", position)) {
                Object key = parseObject();
                // PDF dictionary keys must be names; any other key throws.
                if (!(key instanceof PdfName)) {
                    throw new IllegalStateException("dictionary key expected at " + position);
                }
                dictionary.put(((PdfName) key).name, parseObject());
                skipWhitespace();
            }
            position += 2;
            return dictionary;
        }

        /**
         * Returns the string with its parentheses and escapes untouched; the depth count lets
         * balanced inner parentheses stay inside it.
         */
        private PdfRaw parseLiteralString() {
            int start = position;
            int depth = 0;
            do {
                char c = text.charAt(position);
                // A backslash skips the next character, so an escaped parenthesis does not change
                // the depth.
                if (c == '\\') {
                    position++;
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                position++;
            } while (depth > 0);
            return new PdfRaw(text.substring(start, position));
        }

        /**
         * A number, or "N G R" when two integers are followed by R.
         */
        private Object parseNumberOrReference() {
            // Reads one token; only an unsigned integer can start a reference.
            String number = readToken();
            if (number.matches("\\d+")) {
                // The position is saved because "12 0 obj" and "12 0 14" must give the single
                // number 12 and leave the rest for the caller.
                int saved = position;
                skipWhitespace();
                String generation = readToken();
                skipWhitespace();
                // R must be a whole token, so "1 0 RG" is not taken as a reference.
                if (generation.matches("\\d+") && text.startsWith("R", position)
                        && (position + 1 >= text.length() || isEndOfToken(text.charAt(position + 1)))) {
                    position++;
                    return new PdfRef(Integer.parseInt(number), Integer.parseInt(generation));
                }
                // No reference: the cursor goes back to just after the first integer.
                position = saved;
            }
            return new PdfRaw(number);
        }

        /**
         * Reads up to the next whitespace or delimiter, or the end of the text; may return an
         * empty string.
         */
        private String readToken() {
            int start = position;
            while (position < text.length() && !isEndOfToken(text.charAt(position))) {
                position++;
            }
            return text.substring(start, position);
        }

        /**
         * A token ends at whitespace or any of the PDF delimiter characters.
         */
        private static boolean isEndOfToken(char c) {
            return WHITESPACE.indexOf(c) >= 0 || DELIMITERS.indexOf(c) >= 0;
        }
    }

    // ================================================================================================================
    // TEXT METRICS
    // ================================================================================================================

    /**
     * Widths of the standard Helvetica font, in thousandths of the font size, for wrapping text.
     */
    private static final class HelveticaWidths {

        /**
         * Characters 32 to 126.
         */
        private static final int[] ASCII_WIDTHS = {
                278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
                556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
                1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
                667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
                333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
                556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584
        };

        /**
         * Other characters count as the width of a digit.
         */
        private static final int DEFAULT_WIDTH = 556;

        /**
         * Adds up per-character widths in thousandths of the font size and scales by the size;
         * three characters outside the table at size 10 give 3 * 556 * 10 / 1000 = 16.68.
         */
        static float width(String text, float fontSize) {
            int total = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Only characters 32 to 126 are looked up; all others, including accented letters,
                // use the default width.
                total += (c >= 32 && c <= 126) ? ASCII_WIDTHS[c - 32] : DEFAULT_WIDTH;
            }
            // Dividing the integer total by 1000f keeps the fraction.
            return total * fontSize / 1000f;
        }

        /**
         * Splits a paragraph into lines no wider than maxWidth, at spaces; a word wider than a line
         * gets a line of its own.
         */
        static List<String> wrap(String paragraph, float fontSize, float maxWidth) {
            // Always returns at least one line; an empty paragraph gives one empty line.
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            // Splitting on single spaces with -1 keeps empty words, so runs of spaces and trailing
            // spaces are preserved in the lines.
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // The first word of a line is never measured, so a word wider than maxWidth is
                // still placed whole and overflows to the field's clip.
                if (line.length() > 0 && width(candidate, fontSize) > maxWidth) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            // The last, possibly partial, line is added after the loop.
            lines.add(line.toString());
            return lines;
        }
    }
}
