/*
 * Loads a binary sprite pack from the class path into memory and unpacks it into part images plus
 * parallel jagged tables indexed by sequence, frame and part. open() must run before getAnimation
 * or any table is read, and release() may follow once open() has finished. The sheet holds one
 * image per part index, and frameParts entries refer to those indexes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a sprite pack: the sheet of part images, then for each sequence its
 * frames, and for each frame its parts (image, transform, x, y).
 */
final class ResourceLoader {

    /** The part images of a sprite pack. */
    static final class Sheet {
        Image[] images;
        byte[] widths;
        byte[] heights;
    }

    private final String name;
    // the pack's bytes, needed only until the images and tables are read
    private byte[] pack;
    Sheet sheet;
    byte[][] frameDurations;
    byte[][][] frameParts;
    byte[][][] partTransforms;
    short[][][] partX;
    short[][][] partY;

    ResourceLoader(String name) {
        this.name = name;
    }

    void open() throws IOException {
        InputStream is = getClass().getResourceAsStream("/" + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies the whole resource, stopping when read returns -1 at end of stream (or 0).
        for (int n; (n = is.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        is.close();
        pack = bytes.toByteArray();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack));
        sheet = new Sheet();
        int imageCount = in.readShort();
        sheet.images = new Image[imageCount];
        sheet.widths = new byte[imageCount];
        sheet.heights = new byte[imageCount];
        // Starts at 2 because the leading image count is a two-byte short.
        int offset = 2;
        // Each image record is a width byte, a height byte and a length short (4 bytes), then the
        // image data; for example, a first image of length 100 sits at bytes 6 to 105, and the
        // next record starts at 106.
        for (int i = 0; i < imageCount; i++) {
            sheet.widths[i] = in.readByte();
            sheet.heights[i] = in.readByte();
            int length = in.readShort();
            sheet.images[i] = Image.createImage(pack, offset + 4, length);
            // createImage reads from the array directly, so the stream must skip the same bytes to
            // stay in step with offset.
            in.skipBytes(length);
            offset += 4 + length;
        }
        int sequenceCount = in.readShort();
        frameDurations = new byte[sequenceCount][];
        frameParts = new byte[sequenceCount][][];
        partTransforms = new byte[sequenceCount][][];
        partX = new short[sequenceCount][][];
        partY = new short[sequenceCount][][];
        for (int s = 0; s < sequenceCount; s++) {
            // Frame and part counts are single signed bytes, so each holds at most 127.
            int frameCount = in.readByte();
            frameDurations[s] = new byte[frameCount];
            frameParts[s] = new byte[frameCount][];
            partTransforms[s] = new byte[frameCount][];
            partX[s] = new short[frameCount][];
            partY[s] = new short[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                frameDurations[s][f] = in.readByte();
                int partCount = in.readByte();
                frameParts[s][f] = new byte[partCount];
                partTransforms[s][f] = new byte[partCount];
                partX[s][f] = new short[partCount];
                partY[s][f] = new short[partCount];
                for (int p = 0; p < partCount; p++) {
                    frameParts[s][f][p] = in.readByte();
                    partTransforms[s][f][p] = in.readByte();
                    partX[s][f][p] = in.readShort();
                    partY[s][f][p] = in.readShort();
                }
            }
        }
    }

    SpriteAnimation getAnimation(int sequence) {
        return new SpriteAnimation(this, sequence);
    }

    /**
     * Drops only the raw bytes; images already decoded and the parsed tables stay in place.
     */
    void release() {
        pack = null;
    }
}
