/*
 * Part of the stand-in for the app's server (see LibraryServer): images and sounds made from plain
 * text files of the data folder.
 */
package libraryserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * pngFromPpm turns an ASCII "P3" picture (width, height, maximum value, then red green blue per
 * pixel; '#' starts a comment) into PNG bytes. wavFromTone turns lines "key: value" (frequency
 * in Hz, seconds, rate in samples per second) into a 16-bit mono WAV of that sine tone.
 */
final class Media {

    private Media() {
    }

    static byte[] pngFromPpm(File file) throws IOException {
        List<Integer> numbers = new ArrayList<>();
        String magic = null;
        for (String line : ServerState.read(file).split("\n")) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            for (String word : line.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                if (magic == null) {
                    magic = word;
                } else {
                    numbers.add(Integer.parseInt(word));
                }
            }
        }
        if (!"P3".equals(magic) || numbers.size() < 3) {
            throw new IOException(file + ": not an ASCII P3 picture");
        }
        int width = numbers.get(0);
        int height = numbers.get(1);
        int max = numbers.get(2);
        if (numbers.size() != 3 + width * height * 3) {
            throw new IOException(file + ": " + width + "x" + height + " needs " + width * height * 3 + " values");
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int i = 3;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = numbers.get(i++) * 255 / max;
                int g = numbers.get(i++) * 255 / max;
                int b = numbers.get(i++) * 255 / max;
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] wavFromTone(File file) throws IOException {
        Map<String, String> settings = new TreeMap<>();
        for (String line : ServerState.read(file).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.trim().startsWith("#")) {
                settings.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        double frequency = Double.parseDouble(settings.getOrDefault("frequency", "440"));
        double seconds = Double.parseDouble(settings.getOrDefault("seconds", "1"));
        int rate = Integer.parseInt(settings.getOrDefault("rate", "8000"));
        int samples = (int) (seconds * rate);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("US-ASCII"));
        writeInt(out, 36 + samples * 2);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        out.write("data".getBytes("US-ASCII"));
        writeInt(out, samples * 2);
        for (int n = 0; n < samples; n++) {
            writeShort(out, (int) (Math.sin(2 * Math.PI * frequency * n / rate) * 8000));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
