/*
 * Loads animation sections and their images, builds extra rotated directions at load time, and
 * then draws and steps frames for single sprite instances. All loaded data lives in static
 * per-section arrays that loadSection fills. A part-0 call must come first, because it reads the
 * section count and allocates those arrays; each call then fills the slot whose index equals its
 * part number. Drawing and bounds code decode each packed tile and index partImages with a stride
 * of one entry per palette slot. Each instance keeps its own playback state, and drawAt both
 * paints the current frame and drives advanceFrame.
 */
package com.jalrorel.game.yumsters;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Plays back the frame animations stored in frameData / frameDurations / partImages.
 * An animation id holds the section in its upper bits and the animation index
 * in its lower 10 bits. Each frame is an array of 64-bit packed tile descriptors:
 * bits 0-13 posX + 8000, bits 14-27 posY + 8000, bits 28-37 image index,
 * bits 38-40 draw transform.
 */
public final class SpriteAnimation {

    /**
     * In this class the only writes are clears: loadSection sets a section's entry to null, and
     * the release methods null it again.
     */
    static int[][] sectionIndex;
    /**
     * Read from the first byte of the part-0 file; it bounds the loop in releaseSections.
     */
    private static int sectionCount;
    // frameDurations[section][anim][frameNo] = hold ticks for that frame
    static byte[][][] frameDurations;
    // frameData[section][anim][frameNo][tileNo] = packed 64-bit tile descriptor
    static long[][][][] frameData;
    // partImages[section][imageIdx * paletteCount + paletteSlot]
    static Glyph[][] partImages;
    /**
     * Per section, the palette ids its images come in. The array length is the number of copies
     * stored for each image (ncol), and null means a single copy.
     */
    public static byte[][] paletteTables;
    /**
     * Global switch checked by drawAt. When false, sprites still draw, but none refreshes
     * frameTime or advances.
     */
    public static boolean updateEnabled = true;

    /**
     * Shared result buffer for frameBounds and getAnimBounds. Every call overwrites it, so a
     * caller that needs two results at once must copy the first.
     */
    private static int[] boundsBuffer = new int[4];

    // --- state ---
    public int paletteIndex; // slot in paletteTables[section]
    /**
     * Ticks the current frame is held. drawAt refreshes it from frameDurations plus durationOffset
     * before each advance, and advanceFrame moves on once tickCount reaches it, so any value of 1
     * or less advances on every call.
     */
    public int frameTime = 1;
    /**
     * Counts advanceFrame calls since the last frame change and goes back to 0 on each change.
     */
    public int tickCount;
    public int frame; // current frame number
    /**
     * Only consulted while ranged is set.
     */
    public int endFrame; // last frame of a ranged loop
    /**
     * Must agree with reversed: advanceFrame adds this step but picks its wrap test by reversed,
     * which is why setReversed sets both together.
     */
    public int direction = 1; // frame step, 1 or -1
    /**
     * Section in the bits above the low 10, animation index in the low 10 bits; e.g. 2053 selects
     * section 2, animation 5.
     */
    public int animId;
    /**
     * Where a repeating ranged loop restarts; setRange also starts playback here.
     */
    public int startFrame = 0;

    /**
     * Cleared by advanceFrame when a playOnce run ends. While false, drawAt still draws but stops
     * advancing.
     */
    public boolean playing = true;
    /**
     * When false, drawAt neither draws nor advances.
     */
    public boolean visible = true;
    public boolean playOnce = false; // when set, playback stops at the end instead of wrapping
    /**
     * When false, drawAt still refreshes frameTime but leaves calling advanceFrame to the caller.
     */
    public boolean autoAdvance = true;
    public boolean reversed = false; // play back-to-front
    public boolean ranged = false; // play between startFrame and endFrame instead of the whole sequence
    /**
     * e.g. a stored hold of 3 with an offset of 2 gives a frameTime of 5.
     */
    public int durationOffset = 0; // added to frameDurations to obtain frameTime

    // OR-ed together and passed as the draw flags of every tile
    public int spacingX = 16;
    /**
     * With both defaults the draw flags are 16 | 4 = 20.
     */
    public int spacingY = 4;

    /**
     * Starts at frame 0 and palette slot 0, looping forward over the whole animation. The section
     * of id must be loaded before drawAt or advanceFrame runs.
     */
    public SpriteAnimation(int id) {
        animId = id;
    }

    public static int frameCount(int animId) {
        // e.g. id 1027 reads section 1, animation 3.
        return frameData[animId >> 10][animId & 0x3ff].length;
    }

    /** Draw one frame at (x,y) for the given packed animId using the given palette slot. */
    public static void drawFrame(Graphics g, int x, int y, int animId, int frameNo, int paletteIndex, int spcX, int spcY) {
        // paletteIndex here is a slot already resolved by findPartIndex, not a palette id. It is
        // added after the image index has been multiplied by ncol.
        int section = animId >> 10;
        long[] graphics = frameData[section][animId & 0x3ff][frameNo];
        Glyph[] parts = partImages[section];
        // every image has one copy per palette entry
        int ncol = paletteTables[section] != null ? paletteTables[section].length : 1;

        for (long t : graphics) {
            // Each coordinate is stored with 8000 added so negative offsets fit 14 unsigned bits;
            // a stored 7990 decodes to -10.
            int posX = (int) (t & 0x3FFF) - 8000;
            int posY = (int) ((t >> 14) & 0x3FFF) - 8000;
            // Scaled by ncol because partImages keeps the ncol copies of each image side by side;
            // with ncol 3, image 4 in slot 1 reads entry 13.
            int tileImageIdx = (int) ((t >> 28) & 0x3FF) * ncol;
            int rot = (int) ((t >> 38) & 0x7);
            if (rot != 0) {
                // transformed tiles are drawn as a full-size region with that transform
                g.drawRegion(parts[tileImageIdx + paletteIndex], 0, 0, parts[tileImageIdx + paletteIndex].getWidth(), parts[tileImageIdx + paletteIndex].getHeight(), rot, posX + x, posY + y, spcX | spcY);
            } else {
                g.drawImage(parts[tileImageIdx + paletteIndex], x + posX, y + posY, spcX | spcY);
            }
        }
    }

    /**
     * Must run with part 0 before any other part. That call reads the section count and allocates
     * every section table, discarding all sections loaded earlier. The data read is stored at
     * index part, so the part number doubles as the section index.
     */
    public static void loadSection(String sectionId, int part, byte[] sectionPalette) {
        long[][][] frames = null;
        byte[][] durations = null;
        int[][] imgIdx = null;
        int[][] imgIdxMirror = null;

        try {
            // The .dat layout read below is: the section count (part 0 only), the rotation table,
            // the mirrored table, then for each animation its frame count, and for each frame a
            // hold byte, a tile count and that many packed longs.
            DataInputStream in = new DataInputStream(Main.openResource(sectionId + part + ".dat"));
            short imgCount = 0;
            short imgCountMirror = 0;
            try {
                if (part == 0) {
                    sectionCount = in.readByte();
                    frameData = new long[sectionCount][][][];
                    frameDurations = new byte[sectionCount][][];
                    partImages = new Glyph[sectionCount][];
                    sectionIndex = new int[sectionCount][];
                    paletteTables = new byte[sectionCount][];
                    GameBoard.collectGarbage();
                }
                // Each table row is {animId, angle step, angle limit}, the row shape expandFrames
                // and expandMirroredFrames consume.
                imgCount = in.readShort();
                if (imgCount > 0) {
                    imgIdx = new int[imgCount][3];
                    for (int i = 0; i < imgCount; i++) {
                        imgIdx[i][0] = in.readInt();
                        imgIdx[i][1] = in.readByte();
                        imgIdx[i][2] = in.readShort();
                    }
                }
                imgCountMirror = in.readShort();
                if (imgCountMirror > 0) {
                    imgIdxMirror = new int[imgCountMirror][3];
                    for (int i = 0; i < imgCountMirror; i++) {
                        imgIdxMirror[i][0] = in.readInt();
                        imgIdxMirror[i][1] = in.readByte();
                        imgIdxMirror[i][2] = in.readShort();
                    }
                }
                short animCount = in.readByte();
                frames = new long[animCount][][];
                durations = new byte[animCount][];
                for (int anim = 0; anim < animCount; anim++) {
                    int frameCount = in.readByte();
                    if (frameCount < 0) {
                       // Treats the frame count as unsigned: a stored byte of -56 becomes 200
                       // frames.
                       frameCount += 256;
                    }
                    frames[anim] = new long[frameCount][];
                    durations[anim] = new byte[frameCount];
                    for (int frameNo = 0; frameNo < frameCount; frameNo++) {
                        durations[anim][frameNo] = in.readByte(); // hold ticks
                        short entryCount = in.readByte();
                        frames[anim][frameNo] = new long[entryCount];
                        for (int entry = 0; entry < entryCount; entry++) {
                            frames[anim][frameNo][entry] = in.readLong();
                        }
                    }
                }
            } catch (EOFException ex) {
                // a truncated file keeps whatever was read so far
            }
            // Reached after both a full read and a truncated one. After truncation, animations and
            // frames never reached stay null in the arrays.
            in.close();
            GameBoard.collectGarbage();
            // The matching .pak supplies the images and is read with the section palette set on
            // the reader.
            DataInputStream in_pak = new DataInputStream(Main.openResource(sectionId + part + ".pak"));
            PakReader dl = new PakReader(in_pak);
            dl.palette = sectionPalette;

            // These assignments and the palette table below must be in place before the
            // expansions. Those read frameData, frameDurations and paletteTables back through the
            // section named in each table row.
            SpriteAnimation.frameData[part] = frames;
            SpriteAnimation.frameDurations[part] = durations;

            if (imgCount == 0) {
                SpriteAnimation.partImages[part] = dl.loadImages("", true);
            } else {
                SpriteAnimation.partImages[part] = dl.loadImages("", false);
            }
            sectionIndex[part] = null;
            paletteTables[part] = sectionPalette;

            if (imgCount > 0) {
                GameBoard.collectGarbage();
                // Runs before the mirrored pass, so ids in the mirrored table index the animation
                // list after the rotated directions have been inserted.
                expandFrames(imgIdx, dl);
            }
            if (imgCountMirror > 0) {
                expandMirroredFrames(imgIdxMirror, dl);
            }
            GameBoard.collectGarbage();
        } catch (IOException ex) {
        }
    }

    /**
     * Builds rotated copies of the animations listed in indirect
     * ({animId, angle step, angle limit}) and inserts them as new
     * animations right after their source animation.
     */
    private static void expandFrames(int[][] indirect, PakReader dl) {
        // ImageRotator buffers are set up once for all rows and released at the end. The four
        // corner points and the two FixedPoints are reused for every tile.
        ImageRotator.initBuffers();
        Vector<Glyph> imgSrcVector = new Vector<Glyph>(), imgTmp = new Vector<Glyph>();
        FixedPoint imgSrc = new FixedPoint();
        FixedPoint p00 = new FixedPoint();
        FixedPoint[] points = new FixedPoint[4];
        for (int i = 0; i < points.length; i++) {
            points[i] = new FixedPoint();
        }

        for (int j = 0; j < indirect.length; j++) {
            // A row may name any loaded section, not only the one being loaded.
            int indirSec = indirect[j][0] >> 10;
            int indirectAnim = indirect[j][0] & 0x3ff;
            long[][] frameData = SpriteAnimation.frameData[indirSec][indirectAnim];
            int ncol = paletteTables[indirSec] == null ? 1 : paletteTables[indirSec].length;
            byte[] _pal = paletteTables[indirSec];
            for (int srcFrame = 0; srcFrame < frameData.length; srcFrame++) {
                for (int srcTile = 0; srcTile < frameData[srcFrame].length; srcTile++) {
                    long t = frameData[srcFrame][srcTile];
                    int imageIdx2T = (int) ((t >> 28) & 0x3ff);
                    // Grows the vector so that index imageIdx2T exists before inserting there.
                    if (imageIdx2T > imgSrcVector.size()) {
                        imgSrcVector.setSize(imageIdx2T + 1);
                    }
                    // Without a palette, the stored image is reused. With one, the image is loaded
                    // again from the .pak by its index, so it can be rotated once and then tinted
                    // into every palette copy.
                    if (paletteTables[indirSec] == null) {
                        imgSrcVector.insertElementAt(partImages[indirSec][imageIdx2T], imageIdx2T);
                    } else {
                        imgSrcVector.insertElementAt(dl.loadImage("" + imageIdx2T, false, true), imageIdx2T);
                    }
                }
            }
            // Number of distinct images before this row adds any. Generated image indices are
            // offset by it so they land after the originals in the combined partImages.
            int imgCount = partImages[indirSec].length / ncol;
            // One new animation per angle from step up to below limit. For example, step 10 and
            // limit 360 give 35 directions, and direction d is drawn at angle (d + 1) * 10.
            long[][][] newFrameData = new long[indirect[j][2] / indirect[j][1] - 1][frameData.length][];
            int newDirection = 0;
            for (int angle = indirect[j][1]; angle < indirect[j][2]; angle += indirect[j][1]) {
                for (int frameIdx = 0; frameIdx < frameData.length; frameIdx++) {
                    newFrameData[newDirection][frameIdx] = new long[frameData[frameIdx].length];
                    for (int tileIdx = 0; tileIdx < frameData[frameIdx].length; tileIdx++) {
                        long t = frameData[frameIdx][tileIdx];
                        int posX = (int) (t & 0x3FFF) - 8000;
                        int posY = (int) ((t >> 14) & 0x3FFF) - 8000;
                        int tileImageIdx = (int) ((t >> 28) & 0x3ff);
                        int newDrawingMode;
                        int found = 0;
                        int imageIdxT;
                        int newX;
                        int newY;
                        // Angles below 90 get truly rotated images. Every other angle reuses
                        // stored or generated images with a draw transform.
                        if (angle < 90) {
                            // reuse the rotated image when an earlier frame shows the same tile
                            int prevFrame;
                            int prevTile = 0;
                            // The search only covers frames before the current one, so a repeat
                            // inside the same frame is rotated again.
                            for (prevFrame = 0; prevFrame < frameIdx; prevFrame++) {
                                for (prevTile = 0; prevTile < frameData[prevFrame].length; prevTile++) {
                                    if ((int) ((frameData[prevFrame][prevTile] >> 28) & 0x3ff) == tileImageIdx) {
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found != 0) {
                                    break;
                                }
                            }
                            if (found == 0) {
                                if (_pal == null) {
                                    imgTmp
                                    .addElement(ImageRotator.rotate((imgSrcVector.elementAt(tileImageIdx)), angle, posX, posY, false));
                                    // Without a palette, the image number is simply the position
                                    // in imgTmp.
                                    imageIdxT = imgTmp
                                    .size() - 1;
                                } else {
                                    Glyph rotated = ImageRotator.rotate((imgSrcVector.elementAt
                                            (tileImageIdx)), angle,
                                            posX,
                                            posY, true);
                                    // Each palette id selects four consecutive tintParams values,
                                    // so id 5 reads entries 20 to 23.
                                    int off = _pal[0] * 4;
                                    imgTmp
                                    .addElement(ImageRotator.tint(rotated, PakReader.tintParams[off], PakReader.tintParams[off + 1], PakReader.tintParams[off + 2], PakReader.tintParams[off + 3], true));
                                    // With a palette, every new image adds ncol tinted copies, so
                                    // dividing by ncol gives its image number. With ncol 3, the
                                    // second new image is added when imgTmp already holds 3
                                    // entries, giving (4 - 1) / 3 = 1.
                                    imageIdxT = (imgTmp
                                            .size() - 1) / ncol;
                                    for (int e = 1; e < _pal.length; e++) {
                                        off = _pal[e] * 4;
                                        imgTmp
                                        .addElement(ImageRotator.tint(rotated, PakReader.tintParams[off], PakReader.tintParams[off + 1], PakReader.tintParams[off + 2], PakReader.tintParams[off + 3], true));
                                    }
                                }
                                // The rotated tile's new offset is read from
                                // ImageRotator.minBounds after the rotation and re-biased by 8000
                                // for packing.
                                newX = ImageRotator.minBounds.posX + 8000;
                                newY = ImageRotator.minBounds.posY + 8000;
                            } else {
                                // For a reused image only the position is recomputed: the tile's
                                // four corners are rotated by angle, and their bounding box gives
                                // the new top-left.
                                Glyph g = imgSrcVector.elementAt
                                (tileImageIdx);
                                points[0].set(posX, posY);
                                points[1].set(points[0].posX + g.getWidth(), points[0].posY);
                                points[2].set(points[1].posX, g.getHeight() + points[1].posY);
                                points[3].set(points[0].posX, points[2].posY);
                                FixedPoint.rotatePoints(points, points, angle);
                                FixedPoint.boundingBox(points, imgSrc, p00);
                                // Copied from the entry already written for the earlier tile in
                                // this direction, so it already includes imgCount.
                                imageIdxT = (int) ((newFrameData[newDirection][prevFrame][prevTile] >> 28) & 0x3FF);
                                newX = imgSrc.posX + 8000;
                                newY = imgSrc.posY + 8000;
                            }
                            newDrawingMode = 0;
                        } else {
                            // With step 10 this is angle 170. The original image is drawn with
                            // transform 2 and its x reflected as -posX - width, so a tile at x 5
                            // of width 12 moves to -17.
                            if (angle == 180 - indirect[j][1]) {
                                Glyph g = imgSrcVector.elementAt(tileImageIdx);
                                imageIdxT = (int) ((frameData[frameIdx][tileIdx] >> 28) & 0x3FF);
                                imgSrc.posX = -posX - g.getWidth();
                                imgSrc.posY = posY;
                                newDrawingMode = 2;
                            } else if (angle == 270 - indirect[j][1]) {
                                Glyph g = imgSrcVector.elementAt(tileImageIdx);
                                imageIdxT = (int) ((frameData[frameIdx][tileIdx] >> 28) & 0x3FF);
                                imgSrc.posY = -posX - g.getWidth();
                                imgSrc.posX = -posY - g.getHeight();
                                newDrawingMode = 7;
                            } else if (angle == 270) {
                                // At exactly 270, the original image is placed by rotating its
                                // corners and drawn with transform 6.
                                Glyph g = imgSrcVector.elementAt(tileImageIdx);
                                points[0].set(posX, posY);
                                points[1].set(points[0].posX + g.getWidth(), points[0].posY);
                                points[2].set(points[1].posX, g.getHeight() + points[1].posY);
                                points[3].set(points[0].posX, points[2].posY);
                                FixedPoint.rotatePoints(points, points, angle);
                                FixedPoint.boundingBox(points, imgSrc, p00);
                                imageIdxT = (int) ((frameData[frameIdx][tileIdx] >> 28) & 0x3FF);
                                newDrawingMode = 6;
                            } else if (angle >= 90 && angle < 180 - indirect[j][1]) {
                                // mirror of an already generated direction
                                int mirrorDirection = (180 - angle) / indirect[j][1];
                                // Direction index mirrorDirection - 2 was generated at angle 180 -
                                // angle - step. With step 10 and angle 100, mirrorDirection is 8,
                                // and index 6 holds the angle-70 entry, whose image and reflected
                                // x are reused with transform 2.
                                int posX2 = (int) (newFrameData[mirrorDirection - 2][frameIdx][tileIdx] & 0x3FFF);
                                int posY2 = (int) ((newFrameData[mirrorDirection - 2][frameIdx][tileIdx] >> 14) & 0x3FFF);
                                imageIdxT = (int) ((newFrameData[mirrorDirection - 2][frameIdx][tileIdx] >> 28) & 0x3FF);
                                // The width comes from the first palette copy of that generated
                                // image in imgTmp, found by removing the imgCount offset and
                                // scaling by ncol.
                                imgSrc.posX = -(posX2 - 8000) - (imgTmp.elementAt((imageIdxT - imgCount) * ncol)).getWidth();
                                imgSrc.posY = posY2 - 8000;
                                newDrawingMode = 2;
                            } else if (angle > 170 && angle < 270 - indirect[j][1]) {
                                // Here 170 is fixed rather than derived from the step. With step
                                // 10 and angle 180, mirrorDirection is 9, and index 7 holds the
                                // angle-80 entry, reused with transform 7 and swapped coordinates.
                                int mirrorDirection = (270 - angle) / indirect[j][1];
                                int posX2 = (int) (newFrameData[mirrorDirection - 2][frameIdx][tileIdx] & 0x3FFF);
                                int posY2 = (int) ((newFrameData[mirrorDirection - 2][frameIdx][tileIdx] >> 14) & 0x3FFF);
                                imageIdxT = (int) ((newFrameData[mirrorDirection - 2][frameIdx][tileIdx] >> 28) & 0x3FF);
                                Glyph g = imgTmp.elementAt((imageIdxT - imgCount) * ncol);
                                imgSrc.posY = -(posX2 - 8000) - g.getWidth();
                                imgSrc.posX = -(posY2 - 8000) - g.getHeight();
                                newDrawingMode = 7;
                            } else {
                                // Covers the angles not matched above, such as 280 to 350 with
                                // step 10. The position comes from rotating the original corners,
                                // and the image from direction (angle - 270) / step - 1; at angle
                                // 280 that is index 0, the angle-10 image.
                                Glyph g = imgSrcVector.elementAt
                                (tileImageIdx);
                                points[0].set(posX, posY);
                                points[1].set(points[0].posX + g.getWidth(), points[0].posY);
                                points[2].set(points[1].posX, g.getHeight() + points[1].posY);
                                points[3].set(points[0].posX, points[2].posY);
                                FixedPoint.rotatePoints(points, points, angle);
                                FixedPoint.boundingBox(points, imgSrc, p00);
                                int sourceDirection = (angle - 270) / indirect[j][1];
                                imageIdxT = (int) ((newFrameData[sourceDirection - 1][frameIdx][tileIdx] >> 28) & 0x3FF);
                                newDrawingMode = 6;
                            }
                            newX = imgSrc.posX + 8000;
                            newY = imgSrc.posY + 8000;
                        }

                        // Only freshly generated images need the imgCount offset. Reused and
                        // reflected entries either copy an index that already has it or point at
                        // an original image.
                        if (angle < 90 && found == 0) {
                            imageIdxT += imgCount;
                        }
                        // Packs the tile back into the layout drawFrame decodes; the masks keep
                        // each field inside its own bits.
                        newFrameData[newDirection][frameIdx][tileIdx] = (newY & 0x3FFFL) << 14 | newX & 0x3FFFL
                                | (imageIdxT & 0x3FFL) << 28 | (newDrawingMode & 7L) << 38;
                    }
                }
                newDirection++;
            }
            // The section's animation list grows by the new directions, placed right after the
            // source animation, and later animations shift up. With source 3 and 35 directions,
            // the old animation 4 becomes 39.
            long[][][] combinedFrameData
            = new long[SpriteAnimation.frameData[indirSec].length + newFrameData.length][][];
            byte[][] combinedFrameDurations
            = new byte[SpriteAnimation.frameData[indirSec].length + newFrameData.length][];
            int o = 0;
            for (int fi = 0; fi < combinedFrameData.length; fi++) {
                combinedFrameData[fi] = SpriteAnimation.frameData[indirSec][o];
                combinedFrameDurations[fi] = SpriteAnimation.frameDurations[indirSec][o];
                if (o == indirectAnim) {
                    for (int ni = 0; ni < newFrameData.length; ni++) {
                        fi++;
                        combinedFrameData[fi] = newFrameData[ni];
                        // Every new direction shares the source's duration array object rather
                        // than a copy, so editing one changes them all.
                        combinedFrameDurations[fi] = SpriteAnimation.frameDurations[indirSec][o];
                    }
                }
                o++;
            }
            SpriteAnimation.frameData[indirSec] = combinedFrameData;
            SpriteAnimation.frameDurations[indirSec] = combinedFrameDurations;
            // Originals keep their slots and generated images follow. Generated image n therefore
            // sits at (imgCount + n) * ncol + slot, exactly as drawFrame computes it.
            Glyph[] combinedPartImages = new Glyph[partImages[indirSec].length + imgTmp.size()];
            int p = 0;
            for (int ii = 0; ii < partImages[indirSec].length; ii++) {
                combinedPartImages[p++] = partImages[indirSec][ii];
            }
            for (int ti = 0; ti < imgTmp.size(); ti++) {
                combinedPartImages[p++] = imgTmp.elementAt(ti);
            }
            partImages[indirSec] = combinedPartImages;

            // imgTmp is emptied per row because its indices are relative to this row's imgCount;
            // imgSrcVector is only emptied after all rows.
            imgTmp.removeAllElements();
        }
        imgSrcVector.removeAllElements();
        ImageRotator.release();
        GameBoard.collectGarbage();
    }

    /**
     * Unlike drawFrame, the third argument is a palette id and is resolved here through
     * findPartIndex. The result is {minX, minY, width, height} over all tiles of the frame,
     * written into the shared boundsBuffer.
     */
    public static int[] frameBounds(int animId, int frameIdx, int palettePartIndex) {
        int maxX = -9999, minX, maxY = -9999, minY;
        int imgAnim = animId >> 10;
        int idAnim = animId & 0x3ff;
        // Holds the section, the same value as imgAnim, and is used only for the palette lookup.
        int direction = animId >> 10;
        long[] graphics = frameData[imgAnim][idAnim][frameIdx];
        Glyph[] parts = partImages[imgAnim];
        palettePartIndex = findPartIndex(direction, palettePartIndex);
        int ncol = paletteTables[imgAnim] != null ? paletteTables[imgAnim].length : 1;
        int extentX, extentY, height, posX, posY, imageIdxT;
        // These sentinels mean a frame with no tiles returns a min of 9999 and a width and height
        // of -19998.
        minX = 9999;
        minY = 9999;
        maxX = -9999;
        maxY = -9999;
        for (long t : graphics) {
            posX = (int) (t & 0x3FFF) - 8000;
            posY = (int) ((t >> 14) & 0x3FFF) - 8000;
            imageIdxT = (int) ((t >> 28) & 0x3ff) * ncol;
            extentX = parts[imageIdxT + palettePartIndex].getWidth();
            height = (extentY = parts[imageIdxT + palettePartIndex].getHeight());
            int mf = (int) ((t >> 38) & 0x7);
            // these transforms swap width and height
            if (mf == 5 || mf == 7 || mf == 6 || mf == 4) {
                extentY = extentX;
                extentX = height;
            }
            if (posX < minX) {
                minX = posX;
            }
            if (posY < minY) {
                minY = posY;
            }
            if (posX + extentX > maxX) {
                maxX = posX + extentX;
            }
            if (posY + extentY > maxY) {
                maxY = posY + extentY;
            }
        }
        boundsBuffer[0] = minX;
        boundsBuffer[1] = minY;
        // e.g. tiles spanning x -8 to 24 give minX -8 and width 32.
        boundsBuffer[2] = maxX - minX;
        boundsBuffer[3] = maxY - minY;
        return boundsBuffer;
    }

    /** Image of the last tile of the given frame, in the given palette. */
    public static final Glyph getLastTileImage(int animId, int frameNo, int paletteIndex) {
        // The frame must hold at least one tile, since the last index is length - 1.
        int section = animId >> 10;
        int imageIdx = (int) ((frameData[section][animId & 0x3ff][frameNo][frameData[section][animId & 0x3ff][frameNo].length - 1] >> 28) & 0x3FF);
        int partIndex;
        int ncol;
        // With paletteIndex 0 no lookup happens, and partImages is indexed by the image number
        // alone, without the ncol stride. Any other value is treated as a palette id and resolved.
        if (paletteIndex != 0) {
            partIndex = findPartIndex(section, paletteIndex);
            ncol = paletteTables[section].length;
        } else {
            partIndex = 0;
            ncol = 1;
        }
        return partImages[section][imageIdx * ncol + partIndex];
    }

    /** Frees every section except 1, 10 and 22. */
    public static void releaseSections() {
        // Needs the tables from a part-0 load. It walks up to sectionCount and nulls every
        // per-section table outside the three kept indices.
        for (int i = 0; i < sectionCount; i++) {
            if (i != 10 && i != 22 && i != 1) {
                frameData[i] = null;
                frameDurations[i] = null;
                partImages[i] = null;
                sectionIndex[i] = null;
                paletteTables[i] = null;
            }
        }
        GameBoard.collectGarbage();
    }

    public static void releaseSection(int section) {
        // Afterwards, any draw, bounds or playback call on an animation of this section meets the
        // null tables until the section is loaded again.
        frameData[section] = null;
        frameDurations[section] = null;
        partImages[section] = null;
        sectionIndex[section] = null;
        paletteTables[section] = null;
        GameBoard.collectGarbage();
    }

    /**
     * Replaces each listed animation ({animId, angle step, angle limit}) with a
     * rotation sequence built from its first frame, one frame per angle step.
     */
    private final static void expandMirroredFrames(int[][] indirect, PakReader dl) {
        // Unlike expandFrames, this pass adds no animations. It replaces the source in place with
        // limit / step frames, all built from its frame 0, with frame d drawn at angle d * step.
        ImageRotator.initBuffers();
        Vector<Glyph> imgSrcVector = new Vector<Glyph>(), imgTmp = new Vector<Glyph>();
        FixedPoint imgSrc = new FixedPoint();
        FixedPoint p00 = new FixedPoint();
        FixedPoint[] points = new FixedPoint[4];
        for (int i = 0; i < points.length; i++) {
            points[i] = new FixedPoint();
        }

        for (int j = 0; j < indirect.length; j++) {
            int indirSec = indirect[j][0] >> 10;
            int indirectAnim = indirect[j][0] & 0x3ff;
            long[][] frameData = SpriteAnimation.frameData[indirSec][indirectAnim];
            int ncol = paletteTables[indirSec] == null ? 1 : paletteTables[indirSec].length;
            byte[] _pal = paletteTables[indirSec];

            for (int srcFrame = 0; srcFrame < frameData.length; srcFrame++) {
                for (int srcTile = 0; srcTile < frameData[srcFrame].length; srcTile++) {
                    long t = frameData[srcFrame][srcTile];
                    int imageIdxT = (int) ((t >> 28) & 0x3ff);
                    if (imageIdxT > imgSrcVector.size()) {
                        imgSrcVector.setSize(imageIdxT + 1);
                    }
                    if (paletteTables[indirSec] == null) {
                        imgSrcVector.insertElementAt(partImages[indirSec][imageIdxT], imageIdxT);
                    } else {
                        imgSrcVector.insertElementAt(dl.loadImage("" + imageIdxT, false, true), imageIdxT);
                    }
                }
            }
            // Same offset as in expandFrames: generated image numbers start after the section's
            // originals.
            int imgCount = partImages[indirSec].length / ncol;
            // One frame per angle, including 0; step 10 and limit 360 give 36 frames. The single
            // outer row holds the replacement frame list.
            long[][][] newFrameData = new long[1][indirect[j][2] / indirect[j][1]][];
            int angle = 0;
            for (int newDirection = 0; newDirection < newFrameData[0].length; newDirection++) {
                newFrameData[0][newDirection] = new long[frameData[0].length];
                for (int tileIdx = 0; tileIdx < frameData[0].length; tileIdx++) {
                    long t = frameData[0][tileIdx];
                    int posX = (int) (t & 0x3FFF) - 8000;
                    int posY = (int) ((t >> 14) & 0x3FFF) - 8000;
                    int tileImageIdx = (int) ((t >> 28) & 0x3ff);
                    int newDrawingMode;
                    int imageIdxT;
                    int newX;
                    int newY;
                    // Every angle below 90, including 0, produces new rotated images. There is no
                    // reuse search here, so the imgCount offset below applies to all of them.
                    if (angle < 90) {
                        if (_pal == null) {
                            imgTmp.addElement(
                                ImageRotator.rotate(imgSrcVector.elementAt(tileImageIdx), angle, posX, posY, false));
                            imageIdxT = imgTmp.size() - 1;
                        } else {
                            Glyph rotated = ImageRotator.rotate(imgSrcVector.elementAt(tileImageIdx), angle, posX, posY, true);
                            int off = _pal[0] * 4;
                            imgTmp.addElement(ImageRotator.tint(rotated, PakReader.tintParams[off], PakReader.tintParams[off + 1], PakReader.tintParams[off + 2], PakReader.tintParams[off + 3], true));
                            imageIdxT = (imgTmp.size() - 1) / ncol;
                            for (int e = 1; e < _pal.length; e++) {
                                off = _pal[e] * 4;
                                imgTmp.addElement(ImageRotator.tint(rotated, PakReader.tintParams[off], PakReader.tintParams[off + 1], PakReader.tintParams[off + 2], PakReader.tintParams[off + 3], true));
                            }
                        }
                        newX = ImageRotator.minBounds.posX + 8000;
                        newY = ImageRotator.minBounds.posY + 8000;
                        newDrawingMode = 0;
                    } else {
                        // The fixed angles 170 and 260 to 269 take the roles of 180 - step and 270
                        // - step in expandFrames; they coincide only for a step of 10.
                        if (angle == 170) {
                            Glyph g = imgSrcVector.elementAt(tileImageIdx);
                            imageIdxT = (int) ((frameData[0][tileIdx] >> 28) & 0x3FF);
                            imgSrc.posX = -posX - g.getWidth();
                            imgSrc.posY = posY;
                            newDrawingMode = 2;
                        } else if (angle >= 260 && angle < 270) {
                            Glyph g = imgSrcVector.elementAt(tileImageIdx);
                            imageIdxT = (int) ((frameData[0][tileIdx] >> 28) & 0x3FF);
                            imgSrc.posY = -posX - g.getWidth();
                            imgSrc.posX = -posY - g.getHeight();
                            newDrawingMode = 7;
                        } else if (angle == 270) {
                            Glyph g = imgSrcVector.elementAt(tileImageIdx);
                            points[0].set(posX, posY);
                            points[1].set(points[0].posX + g.getWidth(), points[0].posY);
                            points[2].set(points[1].posX, g.getHeight() + points[1].posY);
                            points[3].set(points[0].posX, points[2].posY);
                            FixedPoint.rotatePoints(points, points, angle);
                            FixedPoint.boundingBox(points, imgSrc, p00);
                            imageIdxT = (int) ((frameData[0][tileIdx] >> 28) & 0x3FF);
                            newDrawingMode = 6;
                        } else if (angle >= 90 && angle < 170) {
                            // mirror of an already generated direction
                            int mirrorDirection = (180 - angle) / indirect[j][1];
                            // Frame d here is at angle d * step, so index mirrorDirection - 2 is
                            // at 180 - angle - 2 * step. With step 10 and angle 100, index 6 holds
                            // the angle-60 frame.
                            int posX2 = (int) (newFrameData[0][mirrorDirection - 2][tileIdx] & 0x3FFF);
                            int posY2 = (int) ((newFrameData[0][mirrorDirection - 2][tileIdx] >> 14) & 0x3FFF);
                            imageIdxT = (int) ((newFrameData[0][mirrorDirection - 2][tileIdx] >> 28) & 0x3FF);
                            imgSrc.posX = -(posX2 - 8000) - (imgTmp.elementAt((imageIdxT - imgCount) * ncol)).getWidth();
                            imgSrc.posY = posY2 - 8000;
                            newDrawingMode = 2;
                        } else if (angle > 170 && angle < 260) {
                            int mirrorDirection = (270 - angle) / indirect[j][1];
                            // With step 10 and angle 200, mirrorDirection is 7, and index 5 holds
                            // the angle-50 frame, reused with transform 7 and swapped coordinates.
                            int posX2 = (int) (newFrameData[0][mirrorDirection - 2][tileIdx] & 0x3FFF);
                            int posY2 = (int) ((newFrameData[0][mirrorDirection - 2][tileIdx] >> 14) & 0x3FFF);
                            imageIdxT = (int) ((newFrameData[0][mirrorDirection - 2][tileIdx] >> 28) & 0x3FF);
                            Glyph g = imgTmp.elementAt((imageIdxT - imgCount) * ncol);
                            imgSrc.posY = -(posX2 - 8000) - g.getWidth();
                            imgSrc.posX = -(posY2 - 8000) - g.getHeight();
                            newDrawingMode = 7;
                        } else {
                            Glyph g = imgSrcVector.elementAt(tileImageIdx);
                            points[0].set(posX, posY);
                            points[1].set(points[0].posX + g.getWidth(), points[0].posY);
                            points[2].set(points[1].posX, g.getHeight() + points[1].posY);
                            points[3].set(points[0].posX, points[2].posY);
                            FixedPoint.rotatePoints(points, points, angle);
                            FixedPoint.boundingBox(points, imgSrc, p00);
                            // With step 10 and angle 300, sourceDirection is 3, and index 2
                            // supplies the image generated at angle 20.
                            int sourceDirection = (angle - 270) / indirect[j][1];
                            imageIdxT = (int) ((newFrameData[0][sourceDirection - 1][tileIdx] >> 28) & 0x3FF);
                            newDrawingMode = 6;
                        }
                        newX = imgSrc.posX + 8000;
                        newY = imgSrc.posY + 8000;
                    }
                    if (angle < 90) {
                        imageIdxT += imgCount;
                    }
                    newFrameData[0][newDirection][tileIdx] = (newY & 0x3FFFL) << 14 | newX & 0x3FFFL
                            | (imageIdxT & 0x3FFL) << 28 | (newDrawingMode & 7L) << 38;
                }
                // Keeps angle equal to newDirection * step for the next frame.
                angle = indirect[j][1] + angle;
            }
            SpriteAnimation.frameData[indirSec][indirectAnim] = newFrameData[0];
            // The source's first hold time is copied to every new frame. The section's animation
            // count is unchanged, so no ids shift.
            byte holdTicks = frameDurations[indirSec][indirectAnim][0];
            frameDurations[indirSec][indirectAnim] = new byte[newFrameData[0].length];
            for (int fi = 0; fi < newFrameData[0].length; fi++) {
                frameDurations[indirSec][indirectAnim][fi] = holdTicks;
            }
            Glyph[] combinedPartImages = new Glyph[partImages[indirSec].length + imgTmp.size()];
            int p = 0;
            for (int ii = 0; ii < partImages[indirSec].length; ii++) {
                combinedPartImages[p++] = partImages[indirSec][ii];
            }
            for (int ti = 0; ti < imgTmp.size(); ti++) {
                combinedPartImages[p++] = imgTmp.elementAt(ti);
            }
            partImages[indirSec] = combinedPartImages;
            imgTmp.removeAllElements();
        }
        ImageRotator.release();
    }

    public static int getFrameWidth(int animId, int frameIdx) {
        // Palette id 0 is passed, so the slot holding id 0 is measured, or slot 0 when the section
        // has no such id.
        return frameBounds(animId, frameIdx, 0)[2];
    }

    public static int getFrameHeight(int animId, int frameIdx) {
        return frameBounds(animId, frameIdx, 0)[3];
    }

    static boolean isSupported() {
        return false;
    }

    static int getSoftKeyCode() {
        return -101;
    }

    /** Bounds covering every frame of the animation. */
    public static int[] getAnimBounds(int animId, int paletteIndex) {
        // Each frameBounds result is read before the next call overwrites the shared buffer, and
        // the union is then written into that same buffer. Frames at (-5, -10, 20, 30) and (0,
        // -12, 30, 10) give (-5, -12, 35, 32); an animation with no frames gives (9999, 9999,
        // -19998, -19998).
        int frames = SpriteAnimation.frameCount(animId);
        int mx1 = 9999;
        int my1 = 9999;
        int mx2 = -9999;
        int my2 = -9999;
        for (int frame = 0; frame < frames; frame++) {
            int[] bounds = SpriteAnimation.frameBounds(animId, frame, paletteIndex);
            if (bounds[0] < mx1) {
                mx1 = bounds[0];
            }
            if (bounds[1] < my1) {
                my1 = bounds[1];
            }
            if (bounds[0] + bounds[2] > mx2) {
                mx2 = bounds[0] + bounds[2];
            }
            if (bounds[1] + bounds[3] > my2) {
                my2 = bounds[1] + bounds[3];
            }
        }
        boundsBuffer[0] = mx1;
        boundsBuffer[1] = my1;
        boundsBuffer[2] = mx2 - mx1;
        boundsBuffer[3] = my2 - my1;
        return boundsBuffer;
    }

    /** Resolve the palette index to its slot in the section's palette table (0 if none). */
    public static final int findPartIndex(int animId, int paletteIndex) {
        // The first parameter indexes paletteTables directly, so callers pass a section, as
        // setPaletteIndex does with animId >> 10. Returns the position of paletteIndex in that
        // table, e.g. 7 in {4, 7, 9} gives 1; a missing id, or a section without a palette, gives
        // 0.
        if (paletteTables[animId] != null) {
            for (int i = 0; i < paletteTables[animId].length; i++) {
                if (paletteIndex == paletteTables[animId][i]) {
                    return i;
                }
            }
        } else {
            return 0;
        }
        return 0;
    }

    public final void advanceFrame() {
        // One call is one tick. The frame changes only when tickCount reaches frameTime, and then
        // tickCount restarts at 0.
        tickCount++;
        if (tickCount >= frameTime) {
            long[][][] frameData = SpriteAnimation.frameData[animId >> 10];
            // This local holds the animation index within the section; the frame step is
            // this.direction.
            int direction = animId & 0x3ff;
            tickCount = 0;
            frame += this.direction;
            if (!ranged) {
                if (!reversed) {
                    if (frame >= frameData[direction].length) {
                        if (playOnce) {
                            playing = false;
                            // stay at the end frame instead of snapping to 0
                            frame = frameData[direction].length - 1;
                        } else {
                            frame = 0;
                        }
                    }
                } else {
                    // Looping in reverse treats reaching 0 as the wrap point, so with 4 frames the
                    // steps run 3, 2, 1, 3. Frame 0 is then shown only when playOnce stops there.
                    if (frame <= 0) {
                        if (playOnce) {
                            playing = false;
                            frame = 0;
                        } else {
                            frame = frameData[direction].length - 1;
                        }
                    }
                }
            } else {
                // wrap around, then stop or restart on reaching endFrame
                if (!reversed) {
                    // In a ranged loop, running past either end wraps to the other end before the
                    // endFrame test, so a range may cross the end. For example, start 6 and end 2
                    // over 8 frames plays 6, 7, 0, 1.
                    frame = frame >= frameData[direction].length ? 0 : frame;
                } else {
                    frame = frame < 0 ? frameData[direction].length - 1 : frame;
                }
                // When repeating, endFrame itself is never shown, because reaching it jumps
                // straight to startFrame. With playOnce set, playback stops on endFrame.
                if (frame == endFrame) {
                    if (playOnce) {
                        playing = false;
                        frame = endFrame;
                    } else {
                        frame = startFrame;
                    }
                }
            }
        }
    }

    /**
     * Ranged playback starts at once: frame jumps to startFrame, but tickCount keeps its count.
     * reset clears ranged again.
     */
    public final void setRange(int startFrame, int endFrame) {
        frame = this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.ranged = true;
    }

    /**
     * The drawn frame's own hold time is loaded into frameTime before advancing, so that hold
     * applies to the frame just shown. Drawing always precedes the step, so the frame painted is
     * the one current at the call.
     */
    public final void drawAt(Graphics g, int x, int y) {
        if (visible) {
            drawFrame(g, x, y, animId, frame, paletteIndex, spacingX, spacingY);
            if (playing && updateEnabled) {
                frameTime = frameDurations[animId >> 10][animId & 0x3ff][frame] + durationOffset;
                if (autoAdvance) {
                    advanceFrame();
                }
            }
        }
    }

    public final void setReversed(boolean reversed) {
        // Changes only the step and the wrap rule; the current frame stays where it is.
        direction = reversed ? -1 : 1;
        this.reversed = reversed;
    }

    public final void setSpacing(int spacingX, int spacingY) {
        // Both values reach drawFrame's flag argument through drawAt.
        this.spacingX = spacingX;
        this.spacingY = spacingY;
    }

    /**
     * Leaves animId, paletteIndex, startFrame, endFrame and the spacing flags as they are.
     */
    public final void reset() {
        // reset everything
        frame = 0;
        frameTime = 1;
        durationOffset = 0;
        tickCount = 0;
        direction = 1;
        autoAdvance = true;
        visible = true;
        playing = true;
        ranged = false;
        reversed = false;
        playOnce = false;
    }

    public final void setPaletteIndex(int index) {
        // Takes a palette id and stores its slot; e.g. id 9 with table {4, 7, 9} stores 2, and an
        // unknown id stores 0.
        paletteIndex = findPartIndex(animId >> 10, index);
    }
}
