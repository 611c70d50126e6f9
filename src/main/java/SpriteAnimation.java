/*
 * Steps one animation sequence of a ResourceLoader frame by frame and draws the current frame.
 * Per-frame tick counts come from the loader's frameDurations, and the frame count comes from its
 * frameParts. paint draws each part of the frame index that advance last left, at the caller's
 * position, using images and sizes from the loader's sheet.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    private ResourceLoader source;
    private int frameIndex;
    /**
     * Remaining advance calls before the frame changes; at 0 the next call switches frames.
     */
    private int frameTicks;
    /**
     * Delays loading the first frame's duration until the first advance call.
     */
    private boolean started;

    private int sequenceIndex;
    private boolean loop = true;
    private boolean forward = true;

    protected SpriteAnimation(ResourceLoader source, int sequence) {
        this.source = source;
        this.sequenceIndex = sequence;
    }

    /**
     * Counts down frameTicks and moves to the neighbouring frame once it is 0. With a duration of
     * 2 on frame 0, call 1 loads 2 and decrements it to 1, call 2 reaches 0, and call 3 moves to
     * frame 1. So the first frame lasts d calls, and each later frame lasts d+1, because the call
     * that loads a duration does not also decrement it.
     */
    public final void advance() {
        if (!this.started) {
            this.frameTicks = source.frameDurations[this.sequenceIndex][this.frameIndex];
            this.started = true;
        }

        if (this.forward) {
            if (this.frameTicks == 0) {
                // When not looping, the last frame is held with frameTicks at 0, so every later
                // call re-enters this branch and changes nothing.
                if (this.frameIndex == (this.source.frameParts[this.sequenceIndex].length - 1)) {
                    if (this.loop) {
                        this.frameIndex = 0;
                        this.frameTicks = this.source.frameDurations[this.sequenceIndex][this.frameIndex];
                    }
                } else {
                    this.frameIndex++;
                    this.frameTicks = this.source.frameDurations[this.sequenceIndex][this.frameIndex];
                }
            } else {
                this.frameTicks--;
            }
        } else {
            if (this.frameTicks == 0) {
                // Mirrors the forward case: wraps from frame 0 to the last frame when looping, and
                // otherwise holds frame 0.
                if (this.frameIndex == 0) {
                    if (this.loop) {
                        this.frameIndex = this.source.frameParts[this.sequenceIndex].length - 1;
                        this.frameTicks = this.source.frameDurations[this.sequenceIndex][this.frameIndex];
                    }
                } else {
                    this.frameIndex--;
                    this.frameTicks = this.source.frameDurations[this.sequenceIndex][this.frameIndex];
                }
            } else {
                this.frameTicks--;
            }
        }
    }

    public final void paint(DirectGraphics g, int px, int py, int reserved) {
        int partCount = this.source.frameParts[this.sequenceIndex][this.frameIndex].length;
        for (int part = 0; part < partCount; part++) {
            int transform = this.source.partTransforms[this.sequenceIndex][this.frameIndex][part];
            // The part's entry in frameParts indexes the sheet's images, widths and heights
            // together.
            Image image = this.source.sheet.images[this.source.frameParts[this.sequenceIndex][this.frameIndex][part]];
            byte width = source.sheet.widths[this.source.frameParts[this.sequenceIndex][this.frameIndex][part]];
            byte height = source.sheet.heights[this.source.frameParts[this.sequenceIndex][this.frameIndex][part]];
            short offsetX = this.source.partX[this.sequenceIndex][this.frameIndex][part];
            short offsetY = this.source.partY[this.sequenceIndex][this.frameIndex][part];
            // skip parts lying entirely outside the 128x128 drawing area
            if ((offsetX + px <= 128) && (offsetY + py <= 128) && (offsetX + px + width >= 0) && (offsetY + py + height >= 0)) {
                // Codes 0 to 3 select a drawing manipulation, and any other code draws nothing. An
                // anchor of 0 places the image's top-left corner at the point.
                switch (transform) {
                    case 1:
                        g.drawImage(image, offsetX + px, offsetY + py, 0, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    case 2:
                        g.drawImage(image, offsetX + px, offsetY + py, 0, DirectGraphics.FLIP_VERTICAL);
                        break;
                    case 3:
                        g.drawImage(image, offsetX + px, offsetY + py, 0, DirectGraphics.ROTATE_180);
                        break;
                    case 0:
                        g.drawImage(image, offsetX + px, offsetY + py, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
