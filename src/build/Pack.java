import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Build step, run by the pom: writes the readable texts, maps and placeholder art of a data folder
 * into the files the MIDlet reads from the root of its jar, in the formats of
 * ResourceLoader.readResource and PngLoader.load. A folder holding only l/ gets only the maps.
 * Usage: java src/build/Pack.java DATA_FOLDER OUTPUT_FOLDER
 */
public class Pack {
    private final Path data;
    private final Path out;

    private Pack(Path data, Path out) {
        this.data = data;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        final Pack pack = new Pack(Paths.get(args[0]), Paths.get(args[1]));
        Files.createDirectories(pack.out);
        pack.packMaps();
        if (Files.exists(pack.data.resolve("names.txt"))) {
            pack.packTexts();
            pack.packFont();
            pack.packArt();
            pack.packSound();
        }
    }

    /** "l": one String[] per round file 0.txt, 1.txt, ...: the time limit, then the map rows. */
    private void packMaps() throws IOException {
        final List<Object> rounds = new ArrayList<>();
        for (int round = 0; Files.exists(data.resolve("l/" + round + ".txt")); round++) {
            rounds.add(lines("l/" + round + ".txt"));
        }
        writeBundle("l", rounds);
    }

    /** "res" holds the 51 names, "hlp" the help and about lines. */
    private void packTexts() throws IOException {
        writeBundle("res", Arrays.asList((Object) lines("names.txt")));
        writeBundle("hlp", Arrays.asList((Object) lines("help.txt"), lines("about.txt")));
    }

    /**
     * "fd" holds the font widths and charset; "fi" the font sheet, as wide as its glyphs and one
     * flat colour, and its second palette.
     */
    private void packFont() throws IOException {
        final String[] font = lines("font.txt");
        final byte[] widths = new byte[font[0].length()];
        int width = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = (byte) Character.digit(font[1].charAt(i), 10);
            width += widths[i];
        }
        writeBundle("fd", Arrays.asList(widths, new String[] {font[0]}));
        final int second = Integer.parseInt(font[4], 16);
        final byte[] palette = {(byte) (second >> 16), (byte) (second >> 8), (byte) second};
        writeBundle("fi", Arrays.asList(sheet(new String[] {width + "x" + font[2] + " " + font[3]}), palette));
    }

    /**
     * Every image is one flat colour. images.txt gives a line per file or bundle entry:
     * "name[ entry] = WxH RRGGBB, ..." makes a packed sheet of those images, and a name ending in
     * .png one plain PNG.
     */
    private void packArt() throws IOException {
        final List<Object> sheets = new ArrayList<>();
        for (String line : lines("images.txt")) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            final String[] parts = line.split("=");
            final String name = parts[0].trim().split(" ")[0];
            final String[] images = parts[1].split(",");
            if (name.endsWith(".png")) {
                final int[] image = parseImage(images[0]);
                final BufferedImage png = new BufferedImage(image[0], image[1], BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < image[1]; y++) {
                    for (int x = 0; x < image[0]; x++) {
                        png.setRGB(x, y, image[2]);
                    }
                }
                ImageIO.write(png, "png", out.resolve(name).toFile());
            } else if (name.equals("img.res")) {
                sheets.add(sheet(images));
            } else {
                Files.write(out.resolve(name), sheet(images));
            }
        }
        writeBundle("img.res", sheets);
    }

    /**
     * "sfx" holds two silent WAV effects; title.mid is a MIDI file with no notes whose track ends
     * after 6144 ticks, 32 seconds of silence at the default tempo.
     */
    private void packSound() throws IOException {
        writeBundle("sfx", Arrays.asList(silentWav(), silentWav()));
        final byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0xB0, 0, (byte) 0xFF, 0x2F, 0};
        Files.write(out.resolve("title.mid"), midi);
    }

    /** A tenth of a second of 8-bit mono silence at 8 kHz. */
    private static byte[] silentWav() throws IOException {
        final int samples = 800;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream wav = new DataOutputStream(bytes);
        wav.writeBytes("RIFF");
        wav.writeInt(Integer.reverseBytes(36 + samples));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 8));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            wav.writeByte(0x80);
        }
        return bytes.toByteArray();
    }

    /**
     * A packed sheet: the palette with one colour per image, the image count, then per image bit
     * depth 4, no tRNS, width, height and the zlib IDAT of rows filled with its palette index.
     */
    private static byte[] sheet(String[] images) throws IOException {
        if (images.length > 16) {
            throw new IllegalArgumentException("a 4-bit palette holds 16 colours");
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream sheet = new DataOutputStream(bytes);
        sheet.writeShort(images.length * 3);
        for (String image : images) {
            final int colour = parseImage(image)[2];
            sheet.writeByte(colour >> 16);
            sheet.writeByte(colour >> 8);
            sheet.writeByte(colour);
        }
        sheet.writeByte(images.length);
        for (int index = 0; index < images.length; index++) {
            final int[] image = parseImage(images[index]);
            final byte[] row = new byte[1 + (image[0] + 1) / 2];
            Arrays.fill(row, 1, row.length, (byte) (index * 0x11));
            final ByteArrayOutputStream idat = new ByteArrayOutputStream();
            final DeflaterOutputStream zlib = new DeflaterOutputStream(idat);
            for (int y = 0; y < image[1]; y++) {
                zlib.write(row);
            }
            zlib.close();
            sheet.writeByte(4);
            sheet.writeByte(0);
            sheet.writeShort(image[0]);
            sheet.writeShort(image[1]);
            sheet.writeShort(idat.size());
            idat.writeTo(sheet);
        }
        return bytes.toByteArray();
    }

    /** "WxH RRGGBB" gives {width, height, colour}. */
    private static int[] parseImage(String image) {
        final String[] parts = image.trim().split("[x ]+");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2], 16)};
    }

    /**
     * A count byte, then per entry an int size and a type byte: type 0 and that many writeUTF
     * strings for a String[], type 1 and that many bytes for a byte[].
     */
    private void writeBundle(String name, List<Object> entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream bundle = new DataOutputStream(bytes);
        bundle.writeByte(entries.size());
        for (Object entry : entries) {
            if (entry instanceof String[]) {
                final String[] strings = (String[]) entry;
                bundle.writeInt(strings.length);
                bundle.writeByte(0);
                for (String string : strings) {
                    bundle.writeUTF(string);
                }
            } else {
                final byte[] raw = (byte[]) entry;
                bundle.writeInt(raw.length);
                bundle.writeByte(1);
                bundle.write(raw);
            }
        }
        Files.write(out.resolve(name), bytes.toByteArray());
    }

    private String[] lines(String name) throws IOException {
        return Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8).toArray(new String[0]);
    }
}
