/*
 * Loads game data from JAR resources. readResource parses a container of string lists and byte
 * blocks, and PngLoader decodes image sheets, with its buffer cleared after each decode. Startup
 * loading is split across loadNextStep calls, so the caller can do other work between steps. The
 * cached-image getters have nothing to return until their matching step has run. Read and decode
 * failures are rethrown as unchecked exceptions carrying the original message.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Loads and manages all game resources (images, fonts, sounds)
public class ResourceLoader {
   
    private PngLoader decoder = new PngLoader();
    public String[] resourceNames;
    private Image[] menuImages;
    private Image[] backdropTiles;
    private Image[] heroFrames;
    private Image[] pictures;
    private Image[] sprites;
    private Image[] panels;
    private Image[] tiles;
    private Image[] fontSheets;
    /**
     * Holds the entries of "img.res" between step 0 and the decode steps. Each entry is set to
     * null once decoded, so its bytes can be collected.
     */
    private Object[] pendingResources;
    private int loadStep;

    public final void reset() {
        // Clears the decoder buffer and the pending data, then calls System.gc to free memory.
        // loadStep returns to 0, so loading can run again from the start.
        decoder.clearBuffer();
        loadStep = 0;
        pendingResources = null;
        System.gc();
    }

    public final Object[] getFontData() {
        return readResource("fd");
    }

    public final Image getFont(byte size) {
        // Only indexes 0 and 1 exist, and only after step 9 has run.
        return fontSheets[size];
    }

    public final Image[] getPromptImages() {
        return loadImageSheet("pr");
    }

    public final Image[] getSprites() {
        return sprites;
    }

    public final Image[] getPanels() {
        return panels;
    }

    public final Image[] getTiles() {
        return tiles;
    }

    public final Image[] getMenuImages() {
        return menuImages;
    }

    public final Image[] getBackdropTiles() {
        return backdropTiles;
    }

    public final Image[] getHeroFrames() {
        return heroFrames;
    }

    public final Image getPicture(int index) {
        return pictures[index];
    }

    public final Image[] loadCommonImages() {
        return loadImageSheet("c");
    }

    public final String[] getHelpLines() {
        // Each call rereads the whole "hlp" resource; the lines are its first entry and the
        // credits its second.
        return (String[]) readResource("hlp")[0];
    }

    public final String[] getHelpCredits() {
        return (String[]) readResource("hlp")[1];
    }

    /**
     * Each call does one step. It returns true only once loadStep has passed 9, which happens on
     * the eleventh call and on every call after. Step 0 must come before steps 1 to 7, which
     * decode entries 0 to 6 of "img.res" in order.
     */
    public final boolean loadNextStep() {
        boolean done = false;
        switch (loadStep) {
            case 0:
                pendingResources = readResource("img.res");
                break;
            case 1:
                menuImages = decodeImages((byte[]) pendingResources[0]);
                pendingResources[0] = null;
                break;
            case 2:
                backdropTiles = decodeImages((byte[]) pendingResources[1]);
                pendingResources[1] = null;
                break;
            case 3:
                pictures = decodeImages((byte[]) pendingResources[2]);
                pendingResources[2] = null;
                break;
            case 4:
                tiles = decodeImages((byte[]) pendingResources[3]);
                pendingResources[3] = null;
                break;
            case 5:
                heroFrames = decodeImages((byte[]) pendingResources[4]);
                pendingResources[4] = null;
                break;
            case 6:
                sprites = decodeImages((byte[]) pendingResources[5]);
                pendingResources[5] = null;
                break;
            case 7:
                panels = decodeImages((byte[]) pendingResources[6]);
                pendingResources[6] = null;
                break;
            case 8:
                resourceNames = (String[]) readResource("res")[0];
                break;
            case 9:
                fontSheets = new Image[2];
                final Object[] fontData = readResource("fi");
                // Both font sheets decode the same bytes; the second one passes fontData[1] as the
                // decoder's palette argument.
                fontSheets[0] = decodeImages(new ByteArrayInputStream((byte[]) fontData[0]), null)[0];
                fontSheets[1] = decodeImages(new ByteArrayInputStream((byte[]) fontData[0]), (byte[]) fontData[1])[0];
                break;
            default:
                done = true;
                break;
        }
        loadStep++;
        return done;
    }

    public final String[] getLevelStrings(int levelIndex) {
        return (String[]) readResource("l")[levelIndex];
    }

    public final Image loadPng(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        } catch (Exception e) {
            // A missing or unreadable image becomes an IllegalArgumentException that carries the
            // cause's text.
            throw new IllegalArgumentException(e.toString());
        }
    }

    public final Image[] loadImageSheet(String name) {
        return decodeImages(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".img").toString()), null);
    }

    private final Image[] decodeImages(InputStream stream, byte[] palette) {
        try {
            final Image[] images = decoder.load(stream, palette);
            decoder.clearBuffer();
            return images;
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private final Image[] decodeImages(byte[] data) {
        return decodeImages(new ByteArrayInputStream(data), null);
    }

    public final Object[] readResource(String name) {
        DataInputStream input = null;
        Object[] result = null;
        try {
            input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // Reads a count byte, then for each entry an int size and a type byte. Type 0 means
            // size UTF strings follow; any other type means size raw bytes follow. A count of 2
            // with entries (3, 0) and (10, 1) gives a String[3] and a byte[10].
            final byte count = input.readByte();
            result = new Object[count];
            for (int i = 0; i < count; i++) {
                final int size = input.readInt();
                switch (input.readByte()) {
                    case 0:
                        final String[] strings = new String[size];
                        result[i] = strings;
                        for (int j = 0; j < size; j++) {
                            strings[j] = input.readUTF();
                        }
                        break;
                    default:
                        final byte[] data = new byte[size];
                        result[i] = data;
                        for (int j = 0; j < size; j++) {
                            data[j] = input.readByte();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        } finally {
            try {
                // Errors while closing are swallowed, so they cannot replace the result or an
                // earlier exception.
                input.close();
            } catch (Exception e) {
            }
        }
        return result;
    }
}
