/*
 * Plays sprite-sheet animations for each instance and, through shared static state, keeps
 * scrolling tile-map layers drawn into offscreen buffers that wrap around. An instance holds one
 * animation, its frame, its tick budget and its loop count: `advance` steps frames by elapsed
 * ticks, and `draw` paints the current frame through `MenuItem` with optional patch and palette
 * overrides. The static side stores 18 ints per layer in `layerData`, one image and Graphics per
 * layer, and a list of dirty rectangles. `init` must run before `createLayer`, and both must run
 * before scrolling, rendering or sprite drawing, because every entry point reads those arrays.
 * `renderLayer` first refills the buffer strips that have scrolled into view, then copies the
 * buffer to the screen in up to four pieces; `drawSpriteToBuffer` and `getDirtyBounds` map between
 * world and buffer coordinates in the same way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance fields describe one animation player. Every static field below is shared by all
 * instances and by all layers.
 */
final class TileMapView implements Runnable {
    /**
     * Screen position passed to `drawAnimFrame` as the animation's anchor.
     */
    private int             originX;
    private int             originY;
    MenuItem                spriteSheet;
    /**
     * Index of the playing animation on the sprite sheet. Any negative value, such as
     * NO_ANIMATION, makes `draw`, `advance` and `frameTicks` do nothing.
     */
    private int             animation;
    private int             frame;
    /**
     * Ticks gathered toward the end of the current frame. `advance` spends whole frames from it
     * before adding the new delta.
     */
    private int             elapsed;
    /**
     * Set by `play` to loops minus one. For example, loops 3 gives 2, which means two restarts and
     * then a stop; loops 1 gives 0, which stops after one pass; loops -1 gives -2, which never
     * reaches 0, so the animation repeats without end.
     */
    private int             loopsLeft;
    /**
     * True until the first `play` call and after a finite run ends. While it is false, a repeated
     * `play` of the same animation is ignored.
     */
    private boolean         stopped;
    /**
     * Patch values passed to GameUtil before drawing. -1 means none is applied.
     */
    private int             secondaryPatch;
    private int             primaryPatch;
    private static int            frameDelay;
    /**
     * Palette index swapped in only for drawing. -1 keeps the sheet's own palette.
     */
    private int             palette;
    /**
     * Multiplier on each frame's duration from the sheet. It starts at frameDelay.
     */
    private int             speed;
    private static int            NO_ANIMATION;
    private static final int      WARMUP_COUNT;
    /**
     * Set by `init`. `renderLayer`, `invalidate` and `createLayer` return early while it is false.
     */
    private static boolean        ready;
    private static int            layerCount;
    /**
     * Layer that `renderLayer(-1)` skips. -1 matches no layer, so none is skipped.
     */
    private static int            hiddenLayer;
    /**
     * Starting capacity of each dirty-rectangle list, and the amount it grows by when full.
     */
    private static final int      slotsPerLayer;
    /**
     * Index 0 and index 1 hold the view width and height (240 and 320 after `init`). Index 2 and
     * index 5 are read as the tile width and tile height of the grid.
     */
    private static int[]          sizes;
    /**
     * Per layer: [0] and [1] must both be 1 to render; [2] and [3] are cell or map size; [4] is
     * the fill colour; [5] and [6] are the buffer's world origin or scroll limit; [7] and [8] are
     * the buffer's wrap size; [9] to [12] are the cached column and row range, or the cell-mode
     * refill flag; [13] and [14] are the scroll; [15] holds the flags; [16] and [17] are added to
     * the scroll.
     */
    private static int[][]        layerData;
    private static Image[][]      layerImages;
    private static Graphics[][]   layerGraphics;
    /**
     * Per-layer lists of {x, y, width, height} in buffer coordinates. Only the first slotCount
     * entries are valid, and that one count is shared by every layer.
     */
    private static int[][][]      slotRects;
    private static int            slotCount;
    /**
     * Bit 1 and bit 2 select which side of the sprite `clipToHalves` keeps when drawing into the
     * buffer.
     */
    public static byte            halfClipFlags;
    /**
     * The four saved-clip fields and the four clip fields after them are written before each
     * buffer quadrant is drawn. `restoreClip` reads them back.
     */
    private static int            savedClipX;
    private static int            savedClipY;
    private static int            savedClipW;
    private static int            savedClipH;
    private static int            clipX;
    private static int            clipY;
    private static int            clipW;
    private static int            clipH;

    static {
        frameDelay = 40;
        NO_ANIMATION = -1;
        WARMUP_COUNT = 1;
        ready = false;
        layerCount = 4;
        hiddenLayer = -1;
        slotsPerLayer = 6;
        halfClipFlags = 0;
    }

    /**
     * Starts with no sheet and no animation, in the stopped state.
     */
    TileMapView() {
        this.resetState();
    }

    /**
     * `setSpriteSheet` runs last, so its `play` call starts from the reset state.
     */
    TileMapView(final MenuItem spriteSheet, final int x, final int y) {
        this.resetState();
        this.originX = x;
        this.originY = y;
        this.setSpriteSheet(spriteSheet);
    }

    /**
     * `stopped` is set to true so that the first `play` call is never skipped by the check for an
     * animation that is already running.
     */
    private void resetState() {
        this.originX = 0;
        this.originY = 0;
        this.animation = TileMapView.NO_ANIMATION;
        this.frame = 0;
        this.spriteSheet = null;
        this.elapsed = 0;
        this.loopsLeft = 1;
        this.palette = -1;
        this.speed = TileMapView.frameDelay;
        this.stopped = true;
        this.primaryPatch = -1;
        this.secondaryPatch = -1;
    }

    final void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    final MenuItem getSpriteSheet() {
        return this.spriteSheet;
    }

    /**
     * With a sheet, `play(NO_ANIMATION, -1)` clears the animation and marks it running. With null,
     * only the animation index is cleared.
     */
    final void setSpriteSheet(final MenuItem spriteSheet) {
        if ((this.spriteSheet = spriteSheet) != null) {
            this.play(TileMapView.NO_ANIMATION, -1);
        } else {
            this.animation = TileMapView.NO_ANIMATION;
        }
    }

    /**
     * Switching to NO_ANIMATION first makes the second call differ from the current animation.
     * Without it, a running animation with the same index would ignore the restart.
     */
    final void restartAt(final int animation, final int loops) {
        this.play(TileMapView.NO_ANIMATION, 1);
        this.play(animation, loops);
    }

    /**
     * Returns without effect when the same animation is already running. Otherwise it switches
     * animation; for a non-negative index it rewinds to frame 0 with no elapsed ticks, while a
     * negative index leaves the frame and ticks as they were.
     */
    final void play(final int animation, final int loops) {
        if (!this.stopped && animation == this.animation) {
            return;
        }
        this.animation = animation;
        int startFrame = 0;
        if (this.animation >= 0) {
            int frameCount = -1;
            if (this.animation >= 0) {
                frameCount = this.spriteSheet.getAnimFrameCount(this.animation);
            }
            while (startFrame > frameCount) {
                startFrame -= frameCount;
            }
            this.frame = startFrame;
            this.elapsed = 0;
        }
        // loops minus one is stored, so a count of 1 ends on the first pass through the last frame
        // (see loopsLeft).
        this.loopsLeft = loops - 1;
        this.stopped = false;
    }

    final int getAnimation() {
        // Returns 0 instead of the real index whenever `MenuItem.checkLicense()` returns true.
        if (MenuItem.checkLicense()) {
            return 0;
        }
        return this.animation;
    }

    final int getFrame() {
        return this.frame;
    }

    /**
     * Maps the position in the animation to the sheet's own frame id. It returns -1 when there is
     * no sheet or no animation.
     */
    final int getSpriteFrame() {
        if (this.spriteSheet != null && this.animation != TileMapView.NO_ANIMATION) {
            return this.spriteSheet.getAnimFrameId(this.animation, this.frame);
        }
        return -1;
    }

    /**
     * Scales every frame's length. For example, a sheet duration of 2 at speed 40 holds that frame
     * for 80 ticks.
     */
    final void setSpeed(final int speed) {
        this.speed = speed;
    }

    /**
     * `draw` swaps palette 0 in only while it paints.
     */
    final void useFirstPalette() {
        this.palette = 0;
    }

    /**
     * Returns the current frame's length in ticks, or 0 with no animation. `advance` reads 0 as
     * "do not step", which also keeps its loop from spinning forever.
     */
    private int frameTicks() {
        int frameTicks = 0;
        if (this.animation >= 0) {
            frameTicks = this.spriteSheet.getAnimFrameDuration(this.animation, this.frame) * this.speed;
        }
        return frameTicks;
    }

    final boolean isDone() {
        // True when nothing plays, or when a finite run has stopped on its last frame. A run set
        // to repeat without end keeps loopsLeft negative, so it never counts as done. The result
        // is always false while `MenuItem.checkExpiry()` returns true.
        return !MenuItem.checkExpiry() && ((this.animation < 0) || (this.loopsLeft >= 0 && this.stopped));
    }

    final void draw() {
        // Nothing is drawn while stopped, so a finished finite run disappears instead of freezing
        // on its last frame.
        if (this.animation < 0 || this.stopped) {
            return;
        }
        // A primary patch opens patch 13 and may add the secondary value in slot 2. A secondary
        // patch alone opens patch 12 and uses slot 1.
        if (this.primaryPatch != -1) {
            GameUtil.beginPatch(13);
            GameUtil.setPatchValue(this.primaryPatch);
            if (this.secondaryPatch != -1) {
                GameUtil.setPatchSlot(13, 2, this.secondaryPatch);
            }
        }
        else if (this.secondaryPatch != -1) {
            GameUtil.beginPatch(12);
            GameUtil.setPatchSlot(12, 1, this.secondaryPatch);
        }
        // The sheet's palette is put back right after the draw, so other users of the same sheet
        // see it unchanged.
        if (this.palette != -1) {
            final int oldPalette = this.spriteSheet.getPalette();
            this.spriteSheet.setPalette(this.palette);
            this.spriteSheet.drawAnimFrame(GameUtil.currentLayer, this.animation, this.frame, this.originX, this.originY, 0, 0, 0);
            this.spriteSheet.setPalette(oldPalette);
        }
        else {
            this.spriteSheet.drawAnimFrame(GameUtil.currentLayer, this.animation, this.frame, this.originX, this.originY, 0, 0, 0);
        }
        GameUtil.endPatch();
    }

    /**
     * Spends whole frame lengths from `elapsed` first, and only then adds `delta`. Time passed in
     * now moves frames on the next call. For example, with 80-tick frames and 170 ticks elapsed,
     * two frames are stepped, 10 ticks remain, and then `delta` is added.
     */
    final void advance(final int delta) {
        if (this.stopped || this.animation < 0) {
            return;
        }
        int ticks;
        if ((ticks = this.frameTicks()) == 0) {
            return;
        }
        while (this.elapsed >= ticks) {
            this.elapsed -= ticks;
            // Not yet on the last frame, so the animation simply moves one frame forward.
            if (this.frame < this.spriteSheet.getAnimFrameCount(this.animation) - 1) {
                ++this.frame;
            }
            else {
                // On the last frame with no loops left, it stops there and keeps the unused ticks.
                if (this.loopsLeft == 0) {
                    this.stopped = true;
                    break;
                }
                // A negative count is never decremented, so the animation repeats without end.
                if (this.loopsLeft > 0) {
                    --this.loopsLeft;
                }
                this.frame = 0;
            }
            // Each frame can have its own length, so the length is read again. A zero-length frame
            // ends the loop.
            if ((ticks = this.frameTicks()) == 0) {
                break;
            }
        }
        this.elapsed += delta;
    }

    private static synchronized void pulse() {
    }

    @Override
    public final void run() {
    }

    /**
     * Calls `pulse` WARMUP_COUNT times, and any exception thrown during this is dropped.
     */
    static void warmUp() {
        try {
            for (int i = 0; i < TileMapView.WARMUP_COUNT; ++i) {
                pulse();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the flag word at [15]. When the mask has several bits, the test is true if any one of
     * them is set; for example, 273 tests bits 1, 16 and 256.
     */
    private static final boolean hasFlag(final int layer, final int mask) {
        return (TileMapView.layerData[layer][15] & mask) != 0x0;
    }

    /**
     * Sets the flag only on layer 0, which is the only layer `createLayer` builds.
     */
    private static final void setFlag(final int mask) {
        TileMapView.layerData[0][15] |= mask;
    }

    /**
     * Draws layer 0 with its top left at screen (0, 0).
     */
    static final void render(final Graphics graphics) {
        renderLayer(graphics, 0, 0, 0);
    }

    // Narrows the clip to the half right of x (bit 1), left of x (bit 2) or both, as halfClipFlags selects.
    private static void clipToHalves(final Graphics graphics, final int x, final int y) {
        // Each half is 26 pixels wide and 22 tall, starting at y. With both bits set, the area
        // runs from x-26 to x+26.
        if ((TileMapView.halfClipFlags & 0x1) != 0x0 && (TileMapView.halfClipFlags & 0x2) != 0x0) {
            GameUtil.clipTo(graphics, x - 26, y, 52, 22);
        }
        else if ((TileMapView.halfClipFlags & 0x1) != 0x0) {
            GameUtil.clipTo(graphics, x, y, 26, 22);
        }
        else if ((TileMapView.halfClipFlags & 0x2) != 0x0) {
            GameUtil.clipTo(graphics, x - 26, y, 26, 22);
        }
    }

    /**
     * A layer of -1 draws every layer except hiddenLayer. A buffered layer (flag 4) first brings
     * its buffer up to date and then copies it to `graphics`; other layers draw their tiles
     * straight to `graphics`. A null `graphics` updates the buffer only.
     */
    private static void renderLayer(final Graphics graphics, int destX, int destY, final int layer) {
        if (!TileMapView.ready) {
            return;
        }
        final int viewW = TileMapView.sizes[0];
        final int viewH = TileMapView.sizes[1];
        if (layer == -1) {
            for (int i = 0; i < TileMapView.layerCount; ++i) {
                if (i != TileMapView.hiddenLayer) {
                    renderLayer(graphics, destX, destY, i);
                }
            }
            return;
        }
        final int[] data;
        // Both enable words must equal 1, otherwise the layer is skipped.
        if ((data = TileMapView.layerData[layer])[0] != 1 || data[1] != 1) {
            return;
        }
        // The effective scroll is the stored scroll plus the offset held in [16] and [17].
        int scrollX = data[13] + data[16];
        int scrollY = data[14] + data[17];
        if (hasFlag(layer, 4)) {
            int curClipX = 0;
            int curClipY = 0;
            int curClipW = 0;
            int curClipH = 0;
            // The caller's clip is saved before any drawing, because each `blitBuffer` narrows the
            // clip and it must be reset between pieces.
            if (GameUtil.hasGraphics(graphics)) {
                curClipX = GameUtil.getClipX(graphics);
                curClipY = GameUtil.getClipY(graphics);
                curClipW = GameUtil.getClipWidth(graphics);
                curClipH = GameUtil.getClipHeight(graphics);
            }
            // Flag 128 empties the dirty list, so afterwards it holds only what this pass redraws.
            if (hasFlag(layer, 128)) {
                TileMapView.slotCount = 0;
            }
            if (hasFlag(layer, 256)) {
                // Cell mode: the buffer is filled with solid cells and refreshed strip by strip.
                final int rawX = data[13];
                final int rawY = data[14];
                final int bufLeft = data[5];
                final int bufTop = data[6];
                final int bufRight = bufLeft + data[7];
                final int bufBottom = bufTop + data[8];
                final int cellW = data[2];
                final int cellH = data[3];
                // [9] above zero comes from `invalidate` or `createLayer`, and it forces a full
                // refill.
                boolean dirty = data[9] > 0;
                // Moves a negative position down before dividing, so that the integer division
                // rounds toward minus infinity. For example, with 30-pixel cells, -5 becomes -34,
                // and -34/30*30 is -30, whereas -5/30*30 would give 0.
                final int floorX = (rawX < 0) ? (rawX - (cellW - 1)) : rawX;
                final int floorY = (rawY < 0) ? (rawY - (cellH - 1)) : rawY;
                // If the view still overlaps the buffer, only the newly exposed strips are filled.
                // Otherwise the whole buffer is refilled at the new aligned origin.
                if (!dirty && GameUtil.boundsOverlap(bufLeft, bufTop, bufRight - 1, bufBottom - 1, rawX, rawY, rawX + viewW - 1, rawY + viewH - 1)) {
                    int shiftX = 0;
                    int stripW = 0;
                    // The view moved left past the buffer, so a full-height strip is filled from
                    // the new aligned left edge up to the old one. shiftX makes the later row
                    // strip start after these columns, so no corner is filled twice.
                    if (rawX < bufLeft) {
                        final int newLeft = floorX / cellW * cellW;
                        final int stripTop = floorY / cellH * cellH;
                        final int width = bufLeft - newLeft;
                        final int height = data[8];
                        stripW = width;
                        shiftX = width;
                        data[5] = newLeft;
                        fillArea(layer, newLeft, stripTop, width, height);
                    }
                    else if (rawX + viewW >= bufRight) {
                        final int stripTop = floorY / cellH * cellH;
                        // The width rounds the overhang up to whole cells. For example, with the
                        // buffer at 0 to 270, view 240 and rawX 40, the overhang is 10, which
                        // gives one 30-pixel strip at 270; this wraps into the buffer slot the
                        // left column used.
                        final int width = ((rawX + viewW - bufRight) / cellW + 1) * cellW;
                        final int height = data[8];
                        stripW = width;
                        data[5] = floorX / cellW * cellW;
                        fillArea(layer, bufRight, stripTop, width, height);
                    }
                    if (rawY < bufTop) {
                        final int stripLeft = floorX / cellW * cellW + shiftX;
                        final int newTop = floorY / cellH * cellH;
                        // The row strip leaves out the columns just filled by the column strip.
                        final int width = data[7] - stripW;
                        final int height = bufTop - newTop;
                        data[6] = newTop;
                        fillArea(layer, stripLeft, newTop, width, height);
                    }
                    else if (rawY + viewH >= bufBottom) {
                        final int stripLeft = floorX / cellW * cellW + shiftX;
                        final int width = data[7] - stripW;
                        final int height = ((rawY + viewH - bufBottom) / cellH + 1) * cellH;
                        data[6] = floorY / cellH * cellH;
                        fillArea(layer, stripLeft, bufBottom, width, height);
                    }
                    // [10] records 0 after an incremental update and 1 after a full refill.
                    data[10] = 0;
                }
                else {
                    final int newLeft = floorX / cellW * cellW;
                    final int newTop = floorY / cellH * cellH;
                    fillArea(layer, newLeft, newTop, data[7], data[8]);
                    data[5] = newLeft;
                    data[6] = newTop;
                    if (dirty) {
                        data[9] = 0;
                    }
                    data[10] = 1;
                }
            }
            else {
                // Tile mode: only the rows and columns that scrolled into view are redrawn.
                int floorX = scrollX;
                int floorY = scrollY;
                // Subtracting one tile makes the division floor for negative scroll. For example,
                // with 16-pixel tiles, -5 becomes -21, giving column -1.
                if (scrollX < 0) {
                    floorX = scrollX - TileMapView.sizes[2];
                }
                if (scrollY < 0) {
                    floorY = scrollY - TileMapView.sizes[5];
                }
                final int firstCol = floorX / TileMapView.sizes[2];
                final int firstRow = floorY / TileMapView.sizes[5];
                // The last column and row follow from the buffer size in tiles, counted from the
                // first.
                final int lastCol = firstCol + data[7] / TileMapView.sizes[2] - 1;
                final int lastRow = firstRow + data[8] / TileMapView.sizes[5] - 1;
                int newRowStart = 0;
                int newRowEnd = 0;
                // [10] and [12] cache the row range already in the buffer, and only rows outside
                // that range are drawn. For example, a cache of 3..22 and a new range of 4..23
                // gives new rows 23..23. After `invalidate` sets -1, the cached end lies below any
                // first row of 0 or more, so every row is redrawn.
                if (data[10] != firstRow || data[12] != lastRow) {
                    if (data[10] >= firstRow && data[12] >= lastRow) {
                        if (data[10] > lastRow) {
                            newRowStart = firstRow;
                            newRowEnd = lastRow;
                        }
                        else {
                            newRowStart = firstRow;
                            newRowEnd = data[10] - 1;
                        }
                    }
                    else if (data[12] < firstRow) {
                        newRowStart = firstRow;
                        newRowEnd = lastRow;
                    }
                    else {
                        newRowStart = data[12] + 1;
                        newRowEnd = lastRow;
                    }
                }
                // New columns are drawn only over rows that were already in the buffer. rowSpan
                // removes the new rows, because the row pass below draws those across the full
                // width.
                if (data[9] != firstCol || data[11] != lastCol) {
                    int newColStart;
                    int newColEnd;
                    if (data[9] >= firstCol && data[11] >= lastCol) {
                        if (data[9] > lastCol) {
                            newColStart = firstCol;
                            newColEnd = lastCol;
                        }
                        else {
                            newColStart = firstCol;
                            newColEnd = data[9] - 1;
                        }
                    }
                    else if (data[11] < firstCol) {
                        newColStart = firstCol;
                        newColEnd = lastCol;
                    }
                    else {
                        newColStart = data[11] + 1;
                        newColEnd = lastCol;
                    }
                    // rowSpan is the row count minus one, which is how `drawRegion` counts, so a
                    // negative value means there is nothing left to draw.
                    int rowSpan = lastRow - firstRow;
                    int rowStart = firstRow;
                    if (data[10] != firstRow || data[12] != lastRow) {
                        if (data[10] >= firstRow && data[12] >= lastRow) {
                            rowSpan -= newRowEnd - newRowStart + 1;
                            rowStart += newRowEnd - newRowStart + 1;
                        }
                        else {
                            rowSpan -= newRowEnd - newRowStart + 1;
                        }
                    }
                    if (rowSpan >= 0) {
                        drawRegion(TileMapView.layerGraphics[layer][0], layer, newColStart, rowStart, newColEnd - newColStart, rowSpan, 0, 0);
                    }
                    data[9] = firstCol;
                    data[11] = lastCol;
                }
                if (data[10] != firstRow || data[12] != lastRow) {
                    drawRegion(TileMapView.layerGraphics[layer][0], layer, firstCol, newRowStart, lastCol - firstCol, newRowEnd - newRowStart, 0, 0);
                    data[10] = firstRow;
                    data[12] = lastRow;
                }
            }
            if (graphics != null) {
                // Without any of flags 1, 16 or 256, the scroll is clamped to the range 0 to [5]
                // minus the view width. The destination moves by the amount clamped, so the map
                // edge stays where it is on screen.
                if (!hasFlag(layer, 273)) {
                    if (scrollX < 0) {
                        destX -= scrollX;
                        scrollX = 0;
                    }
                    else if (scrollX > data[5] - viewW) {
                        destX -= scrollX - (data[5] - viewW);
                        scrollX = data[5] - viewW;
                    }
                }
                else {
                    // A wrapping layer instead brings the scroll up to a non-negative value, so
                    // the remainders below fall between 0 and the buffer size.
                    while (scrollX < 0) {
                        scrollX += data[7];
                    }
                }
                if (!hasFlag(layer, 290)) {
                    if (scrollY < 0) {
                        destY -= scrollY;
                        scrollY = 0;
                    }
                    else if (scrollY > data[6] - viewH) {
                        destY -= scrollY - (data[6] - viewH);
                        scrollY = data[6] - viewH;
                    }
                }
                else {
                    while (scrollY < 0) {
                        scrollY += data[8];
                    }
                }
                // The buffer wraps around, so the view may need up to four pieces.
                final int srcX = scrollX % data[7];
                final int srcY = scrollY % data[8];
                final int endX = (scrollX + viewW) % data[7];
                final int endY = (scrollY + viewH) % data[8];
                GameUtil.setClip(graphics, curClipX, curClipY, curClipW, curClipH);
                if (endX > srcX) {
                    if (endY > srcY) {
                        blitBuffer(graphics, layer, srcX, srcY, viewW, viewH, destX, destY, curClipX, curClipY, curClipW, curClipH);
                    }
                    else {
                        blitBuffer(graphics, layer, srcX, srcY, viewW, viewH - endY, destX, destY, curClipX, curClipY, curClipW, curClipH);
                        GameUtil.setClip(graphics, curClipX, curClipY, curClipW, curClipH);
                        blitBuffer(graphics, layer, srcX, 0, viewW, endY, destX, viewH - endY + destY, curClipX, curClipY, curClipW, curClipH);
                    }
                }
                else if (endY > srcY) {
                    blitBuffer(graphics, layer, srcX, srcY, viewW - endX, viewH, destX, destY, curClipX, curClipY, curClipW, curClipH);
                    GameUtil.setClip(graphics, curClipX, curClipY, curClipW, curClipH);
                    blitBuffer(graphics, layer, 0, srcY, endX, viewH, viewW - endX + destX, destY, curClipX, curClipY, curClipW, curClipH);
                }
                else {
                    blitBuffer(graphics, layer, srcX, srcY, viewW - endX, viewH - endY, destX, destY, curClipX, curClipY, curClipW, curClipH);
                    GameUtil.setClip(graphics, curClipX, curClipY, curClipW, curClipH);
                    blitBuffer(graphics, layer, srcX, 0, viewW - endX, endY, destX, viewH - endY + destY, curClipX, curClipY, curClipW, curClipH);
                    GameUtil.setClip(graphics, curClipX, curClipY, curClipW, curClipH);
                    blitBuffer(graphics, layer, 0, srcY, endX, viewH - endY, viewW - endX + destX, destY, curClipX, curClipY, curClipW, curClipH);
                    GameUtil.setClip(graphics, curClipX, curClipY, curClipW, curClipH);
                    blitBuffer(graphics, layer, 0, 0, endX, endY, viewW - endX + destX, viewH - endY + destY, curClipX, curClipY, curClipW, curClipH);
                }
                GameUtil.setClip(graphics, curClipX, curClipY, curClipW, curClipH);
            }
            return;
        }
        // An unbuffered layer draws the visible tiles straight to the target. cols is the number
        // of tiles that span the view, rounded up. `drawRegion` draws cols+1, and that extra tile
        // covers the partial tile left by the scroll offset.
        if (graphics != null) {
            int floorX = scrollX;
            int floorY = scrollY;
            if (scrollX < 0) {
                floorX = scrollX - TileMapView.sizes[2];
            }
            if (scrollY < 0) {
                floorY = scrollY - TileMapView.sizes[5];
            }
            final int firstCol = floorX / TileMapView.sizes[2];
            final int firstRow = floorY / TileMapView.sizes[5];
            int cols;
            if ((cols = viewW / TileMapView.sizes[2]) * TileMapView.sizes[2] < viewW) {
                ++cols;
            }
            int rows;
            if ((rows = viewH / TileMapView.sizes[5]) * TileMapView.sizes[5] < viewH) {
                ++rows;
            }
            // This is the screen position of the first tile's corner. For example, with 16-pixel
            // tiles and scroll 37, the first column is 2 and drawX is 32-37 = -5.
            final int drawX = firstCol * TileMapView.sizes[2] - scrollX + destX;
            final int drawY = firstRow * TileMapView.sizes[5] - scrollY + destY;
            drawRegion(graphics, layer, firstCol, firstRow, cols, rows, drawX, drawY);
        }
    }

    /**
     * Skips a piece that lies entirely outside the saved area. Otherwise it clips to the piece and
     * draws the whole buffer image, shifted so that (srcX, srcY) lands on (destX, destY). Anchor
     * 20 is TOP|LEFT in MIDP Graphics.
     */
    private static void blitBuffer(final Graphics graphics, final int layer, final int srcX, final int srcY, final int width, final int height,
            final int destX, final int destY, final int areaX, final int areaY, final int areaW, final int areaH) {
        if (destX <= areaX + areaW && destY <= areaY + areaH && destX + width >= areaX && destY + height >= areaY) {
            GameUtil.clipTo(graphics, destX, destY, width, height);
            GameUtil.drawImage(graphics, TileMapView.layerImages[layer][0], destX - srcX, destY - srcY, 20);
        }
    }

    /**
     * A null target makes `renderLayer` update layer 0's buffer without copying it anywhere.
     */
    static final void refreshBuffers() {
        renderLayer(null, 0, 0, 0);
    }

    /**
     * col and row are the first tile, while cols and rows are counts minus one: the loops below
     * draw cols+1 by rows+1 tiles. For a buffered layer, x and y become offsets inside the
     * wrapping buffer.
     */
    private static void drawRegion(final Graphics graphics, final int layer, int col, int row, int cols, int rows, int x, int y) {
        final boolean buffered = hasFlag(layer, 4);
        final boolean wrapX = hasFlag(layer, 1);
        final boolean wrapY = hasFlag(layer, 2);
        final int mapW = TileMapView.layerData[layer][2];
        final int mapH = TileMapView.layerData[layer][3];
        final int tileW = TileMapView.sizes[2];
        final int tileH = TileMapView.sizes[5];
        final int tileCount = mapW * mapH;
        if (buffered) {
            // Maps the tile's world position into the buffer. A negative remainder is moved up by
            // one buffer size.
            x = col * TileMapView.sizes[2] % TileMapView.layerData[layer][7] + x;
            y = row * TileMapView.sizes[5] % TileMapView.layerData[layer][8] + y;
            if (x < 0) {
                x += TileMapView.layerData[layer][7];
            }
            if (y < 0) {
                y += TileMapView.layerData[layer][8];
            }
        }
        // A wrapping axis brings the tile index back into the range 0 to size-1.
        if (wrapX) {
            while (col < 0) {
                col += mapW;
            }
            while (col >= mapW) {
                col -= mapW;
            }
        }
        else if (!hasFlag(layer, 16)) {
            if (col < 0) {
                x -= col * tileW;
                cols += col;
                col = 0;
                if (buffered && x >= TileMapView.layerData[layer][7]) {
                    x = 0;
                }
            }
            // Trims the range so the last tile index is at most mapW-1. A negative result means
            // the region misses the map entirely.
            if (col + cols >= mapW) {
                cols = mapW - col - 1;
            }
            if (cols < 0) {
                return;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += mapH;
            }
            while (row >= mapH) {
                row -= mapH;
            }
        }
        else if (!hasFlag(layer, 32)) {
            if (row < 0) {
                y -= row * tileH;
                rows += row;
                row = 0;
                if (buffered && y >= TileMapView.layerData[layer][8]) {
                    y = 0;
                }
            }
            if (row + rows >= mapH) {
                rows = mapH - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        int drawX = x;
        int drawY = y;
        while (rows-- >= 0) {
            drawX = x;
            int colsLeft = cols;
            int mapCol = col;
            while (colsLeft-- >= 0) {
                int index;
                // The index is row-major. Indexes at or past the map size are skipped, but the
                // position still advances.
                if ((index = mapCol + row * mapW) < tileCount) {
                    int tileId;
                    // 0xFFFF marks an empty cell
                    if ((tileId = GameUtil.readShort(null, index << 1) & 0xffff) != 65535) {
                        if (((MenuItem) null).getRenderMode() == 0) {
                            ((MenuItem) null).drawModule(graphics, tileId, drawX, drawY, 0);
                        }
                        else {
                            ((MenuItem) null).drawFrame(graphics, tileId, drawX, drawY, 0);
                        }
                    }
                }
                drawX += tileW;
                // At the map's right edge, a non-wrapping layer ends the row and a wrapping one
                // continues from column 0.
                if (++mapCol >= mapW) {
                    if (!wrapX) {
                        break;
                    }
                    mapCol = 0;
                }
                // Drawing position in the buffer wraps to 0 at the buffer's width.
                if (buffered && drawX >= TileMapView.layerData[layer][7]) {
                    drawX = 0;
                }
            }
            drawY += tileH;
            if (++row >= mapH) {
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
            if (buffered && drawY >= TileMapView.layerData[layer][8]) {
                drawY = 0;
            }
        }
        // With flag 128, the drawn area is recorded. When drawX ends at or below x the drawing
        // wrapped: the first rectangle runs to the buffer's edge, and wrapWidth is the part that
        // restarted at 0. Vertical wrapping works the same way.
        if (hasFlag(layer, 128)) {
            int rightEdge;
            int wrapWidth;
            if (drawX > x) {
                rightEdge = drawX;
                wrapWidth = 0;
            }
            else {
                rightEdge = TileMapView.layerData[layer][7];
                wrapWidth = drawX;
            }
            int bottomEdge;
            int wrapHeight;
            if (drawY > y) {
                bottomEdge = drawY;
                wrapHeight = 0;
            }
            else {
                bottomEdge = TileMapView.layerData[layer][8];
                wrapHeight = drawY;
            }
            // Record the touched area as up to four rectangles split at the buffer's wrap point.
            for (int quad = 0; quad < 4; ++quad) {
                // Quad 0 is always recorded. Quad 1 is the right-side wrap at x 0, quad 2 the
                // bottom wrap at y 0, and quad 3 the corner at (0, 0); each is recorded only when
                // its wrap size is non-zero.
                if ((quad != 1 && quad != 3 || wrapWidth != 0) && (quad != 2 && quad != 3 || wrapHeight != 0)) {
                    addDirtyRect(layer, quad != 0 && quad != 2 ? 0 : x, quad != 0 && quad != 1 ? 0 : y,
                            quad != 0 && quad != 2 ? wrapWidth : rightEdge - x, quad != 0 && quad != 1 ? wrapHeight : bottomEdge - y);
                }
            }
        }
    }

    /**
     * Appends at the shared slotCount index of the chosen layer's list. For example, when 6 slots
     * are full, the list is copied into a new array of 12 first.
     */
    private static final void addDirtyRect(final int layer, final int x, final int y, final int width, final int height) {
        final int[] rect;
        if (TileMapView.slotCount == TileMapView.slotRects[layer].length) {
            // All slots are taken: the list grows, so every recorded rectangle is kept.
            final int[][] grown = new int[TileMapView.slotCount + TileMapView.slotsPerLayer][4];
            System.arraycopy(TileMapView.slotRects[layer], 0, grown, 0, TileMapView.slotCount);
            TileMapView.slotRects[layer] = grown;
        }
        (rect = TileMapView.slotRects[layer][TileMapView.slotCount])[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        ++TileMapView.slotCount;
    }

    /**
     * Turns layer 0's recorded buffer rectangles back into world coordinates, and writes their
     * union into bounds as left, top, right, bottom. With no rectangles, bounds is left unchanged.
     */
    static void getDirtyBounds(final int layer, final int[] bounds) {
        final int count;
        if ((count = TileMapView.slotCount) > 0) {
            final int bufW = TileMapView.layerData[0][7];
            final int bufH = TileMapView.layerData[0][8];
            final int[] data;
            final int scrollX = (data = TileMapView.layerData[0])[13];
            final int scrollY = data[14];
            int cellW;
            int cellH;
            if (hasFlag(0, 256)) {
                cellW = data[2];
                cellH = data[3];
            }
            else {
                cellW = TileMapView.sizes[2];
                cellH = TileMapView.sizes[5];
            }
            // Makes the remainder non-negative, so the aligned value is the scroll floored to the
            // cell grid. For example, with scroll -5 and 30-pixel cells, -5 % 30 is -5, which
            // becomes 25, giving an aligned value of -30.
            int modX = scrollX % cellW;
            int modY = scrollY % cellH;
            if (modX < 0) {
                modX = cellW + modX;
            }
            if (modY < 0) {
                modY = cellH + modY;
            }
            final int alignedX = scrollX - modX;
            final int alignedY = scrollY - modY;
            int wrapX;
            // This is where the aligned origin lies in the buffer. With a wrap flag and a negative
            // origin it is moved into range: for a 270-wide buffer and an aligned value of -30,
            // this gives 270 + (-30) = 240.
            if (hasFlag(0, 273) && alignedX < 0) {
                wrapX = data[7] + alignedX % data[7];
            }
            else {
                wrapX = alignedX % data[7];
            }
            int wrapY;
            if (hasFlag(0, 290) && alignedY < 0) {
                wrapY = data[8] + alignedY % data[8];
            }
            else {
                wrapY = alignedY % data[8];
            }
            final int[][] rects;
            final int[] first = (rects = TileMapView.slotRects[0])[0];
            // A rectangle left of the wrap point is part of the wrapped section, so it lies one
            // buffer width further right in world space.
            bounds[0] = first[0] + alignedX - wrapX;
            if (first[0] < wrapX) {
                bounds[0] += bufW;
            }
            bounds[1] = first[1] + alignedY - wrapY;
            if (first[1] < wrapY) {
                bounds[1] += bufH;
            }
            bounds[2] = bounds[0] + first[2];
            bounds[3] = bounds[1] + first[3];
            for (int slot = 1; slot < count; ++slot) {
                final int[] rect;
                int left = (rect = rects[slot])[0] + alignedX - wrapX;
                if (rect[0] < wrapX) {
                    left += bufW;
                }
                int top = rect[1] + alignedY - wrapY;
                if (rect[1] < wrapY) {
                    top += bufH;
                }
                GameUtil.unionRect(bounds, left, top, left + rect[2], top + rect[3]);
            }
        }
    }

    // Flips y when the layer counts rows from the bottom.
    private static final int toLayerY(final int layer, final int y) {
        // With flag 8, y is counted from the bottom: it becomes [6] minus the view height minus y.
        // For example, 1000 - 320 - 100 = 580.
        if (hasFlag(0, 8)) {
            return TileMapView.layerData[0][6] - TileMapView.sizes[1] - y;
        }
        return y;
    }

    /**
     * Stores the scroll for layer 0. Flag 16 clamps x to 0 through [5] minus the view width minus
     * 1, and flag 32 does the same for y against [6].
     */
    static final void setScroll(final int x, final int y) {
        TileMapView.layerData[0][13] = x;
        TileMapView.layerData[0][14] = toLayerY(0, y);
        if (hasFlag(0, 16)) {
            if (TileMapView.layerData[0][13] < 0) {
                TileMapView.layerData[0][13] = 0;
            }
            else if (TileMapView.layerData[0][13] + TileMapView.sizes[0] >= TileMapView.layerData[0][5]) {
                TileMapView.layerData[0][13] = TileMapView.layerData[0][5] - TileMapView.sizes[0] - 1;
            }
        }
        if (hasFlag(0, 32)) {
            if (TileMapView.layerData[0][14] < 0) {
                TileMapView.layerData[0][14] = 0;
                return;
            }
            if (TileMapView.layerData[0][14] + TileMapView.sizes[1] >= TileMapView.layerData[0][6]) {
                TileMapView.layerData[0][14] = TileMapView.layerData[0][6] - TileMapView.sizes[1] - 1;
            }
        }
    }

    static final Image getBufferImage() {
        return TileMapView.layerImages[0][0];
    }

    /**
     * In cell mode, [9] = 1 forces a full refill on the next pass. In tile mode, clearing the
     * cached range to -1 makes the next pass redraw every row.
     */
    static void invalidate() {
        if (!TileMapView.ready) {
            return;
        }
        if (hasFlag(0, 256)) {
            TileMapView.layerData[0][9] = 1;
            return;
        }
        TileMapView.layerData[0][9] = -1;
        TileMapView.layerData[0][10] = -1;
        TileMapView.layerData[0][11] = -1;
        TileMapView.layerData[0][12] = -1;
    }

    /**
     * Paints a sprite frame at world position (x, y) into layer 0's buffer. With `full`, it paints
     * once over the whole buffer. Otherwise it paints once for each dirty rectangle the sprite's
     * box touches, clipped to that rectangle, and it does nothing at all when no rectangles are
     * recorded.
     */
    static final void drawSpriteToBuffer(final MenuItem sprite, final int spriteFrame, final int x, final int y, final int transform, final boolean full) {
        if (TileMapView.slotCount != 0 || full) {
            final int[] data = TileMapView.layerData[0];
            int offsetX = sprite.getFrameLeft(spriteFrame);
            int offsetY = sprite.getFrameTop(spriteFrame);
            int width = sprite.getFrameWidth(spriteFrame);
            int height = sprite.getFrameHeight(spriteFrame);
            // The transform bits adjust the frame's bounding box: bit 1 mirrors x, bit 2 mirrors
            // y, and bit 4 swaps the axes. For example, with left -4 and width 16, mirroring gives
            // 4-16 = -12, so the box runs -12..4.
            if ((transform & 1) != 0) {
                offsetX = -offsetX - width;
            }
            if ((transform & 2) != 0) {
                offsetY = -offsetY - height;
            }
            if ((transform & 4) != 0) {
                final int oldOffsetX = offsetX;
                offsetX = -offsetY - height;
                offsetY = oldOffsetX;
                final int oldWidth = width;
                width = height;
                height = oldWidth;
            }
            final int layerY = toLayerY(0, y);
            final int scrollX = data[13];
            final int scrollY = data[14];
            int cellW;
            int cellH;
            if (hasFlag(0, 256)) {
                cellW = data[2];
                cellH = data[3];
            }
            else {
                cellW = TileMapView.sizes[2];
                cellH = TileMapView.sizes[5];
            }
            int modX = scrollX % cellW;
            int modY = scrollY % cellH;
            if (modX < 0) {
                modX = cellW + modX;
            }
            if (modY < 0) {
                modY = cellH + modY;
            }
            int alignedX = scrollX - modX;
            int alignedY = scrollY - modY;
            // relX and relY place the sprite relative to the cell-aligned scroll origin, which is
            // the same origin `getDirtyBounds` uses.
            final int relX = x - alignedX;
            final int relY = layerY - alignedY;
            if (hasFlag(0, 273) && alignedX < 0) {
                alignedX = data[7] + alignedX % data[7];
            }
            if (hasFlag(0, 290) && alignedY < 0) {
                alignedY = data[8] + alignedY % data[8];
            }
            final int bufX = alignedX % data[7];
            final int bufY = alignedY % data[8];
            // splitW and splitH measure from the origin's buffer offset to the buffer's far edges.
            // Anything beyond them wraps to 0.
            final int splitW = data[7] - bufX;
            final int splitH = data[8] - bufY;
            final Graphics buffer;
            final int oldClipX = GameUtil.getClipX(buffer = TileMapView.layerGraphics[0][0]);
            final int oldClipY = GameUtil.getClipY(buffer);
            final int oldClipW = GameUtil.getClipWidth(buffer);
            final int oldClipH = GameUtil.getClipHeight(buffer);
            int passes = 1;
            if (!full) {
                passes = TileMapView.slotCount;
            }
            while (--passes >= 0) {
                int[] slot = null;
                if (!full) {
                    // Moves the rectangle into the same origin-relative space, adding one buffer
                    // size when it lies before the wrap point. A rectangle the sprite's box misses
                    // on either axis is skipped.
                    int slotX = (slot = TileMapView.slotRects[0][passes])[0] - bufX;
                    if (slot[0] < bufX) {
                        slotX += data[7];
                    }
                    if (relX + offsetX >= slotX + slot[2] || relX + offsetX + width < slotX) {
                        continue;
                    }
                    int slotY = slot[1] - bufY;
                    if (slot[1] < bufY) {
                        slotY += data[8];
                    }
                    if (relY + offsetY >= slotY + slot[3] || relY + offsetY + height < slotY) {
                        continue;
                    }
                }
                // The sprite may straddle the buffer's wrap point, so draw each quadrant it touches.
                if (relX + offsetX < splitW) {
                    if (relY + offsetY < splitH) {
                        // Each quadrant starts again from the original clip, then narrows to its
                        // part of the buffer and then to the rectangle. Both the saved and the
                        // narrowed clip are stored, so `restoreClip` can rebuild them after
                        // `clipToHalves`.
                        GameUtil.setClip(buffer, oldClipX, oldClipY, oldClipW, oldClipH);
                        storeSavedClip(oldClipX, oldClipY, oldClipW, oldClipH);
                        GameUtil.clipTo(buffer, bufX, bufY, splitW, splitH);
                        storeClip(bufX, bufY, splitW, splitH);
                        if (!full) {
                            GameUtil.clipTo(buffer, slot[0], slot[1], slot[2], slot[3]);
                            storeClip(slot[0], slot[1], slot[2], slot[3]);
                        }
                        if (TileMapView.halfClipFlags != 0) {
                            clipToHalves(buffer, bufX + relX, bufY + relY);
                        }
                        sprite.drawFrameInternal(buffer, spriteFrame, bufX + relX, bufY + relY, transform, 0, 0);
                        if (TileMapView.halfClipFlags != 0) {
                            restoreClip(buffer);
                        }
                    }
                    // The sprite crosses the bottom wrap point, so it is drawn again one buffer
                    // height up, at relY - splitH (that is, bufY + relY minus the buffer height).
                    // When bufY is 0 there is no wrapped part.
                    if (relY + offsetY + height >= splitH && bufY != 0) {
                        GameUtil.setClip(buffer, oldClipX, oldClipY, oldClipW, oldClipH);
                        storeSavedClip(oldClipX, oldClipY, oldClipW, oldClipH);
                        GameUtil.clipTo(buffer, bufX, 0, splitW, bufY);
                        storeClip(bufX, 0, splitW, bufY);
                        if (!full) {
                            GameUtil.clipTo(buffer, slot[0], slot[1], slot[2], slot[3]);
                            storeClip(slot[0], slot[1], slot[2], slot[3]);
                        }
                        if (TileMapView.halfClipFlags != 0) {
                            clipToHalves(buffer, bufX + relX, relY - splitH);
                        }
                        sprite.drawFrameInternal(buffer, spriteFrame, bufX + relX, relY - splitH, transform, 0, 0);
                        if (TileMapView.halfClipFlags != 0) {
                            restoreClip(buffer);
                        }
                    }
                }
                // The same is done for the right wrap point: the sprite is drawn again one buffer
                // width to the left.
                if (relX + offsetX + width >= splitW && bufX != 0) {
                    if (relY + offsetY < splitH) {
                        GameUtil.setClip(buffer, oldClipX, oldClipY, oldClipW, oldClipH);
                        storeSavedClip(oldClipX, oldClipY, oldClipW, oldClipH);
                        GameUtil.clipTo(buffer, 0, bufY, bufX, splitH);
                        storeClip(0, bufY, bufX, splitH);
                        if (!full) {
                            GameUtil.clipTo(buffer, slot[0], slot[1], slot[2], slot[3]);
                            storeClip(slot[0], slot[1], slot[2], slot[3]);
                        }
                        if (TileMapView.halfClipFlags != 0) {
                            clipToHalves(buffer, relX - splitW, bufY + relY);
                        }
                        sprite.drawFrameInternal(buffer, spriteFrame, relX - splitW, bufY + relY, transform, 0, 0);
                        if (TileMapView.halfClipFlags != 0) {
                            restoreClip(buffer);
                        }
                    }
                    if (relY + offsetY + height >= splitH && bufY != 0) {
                        GameUtil.setClip(buffer, oldClipX, oldClipY, oldClipW, oldClipH);
                        storeSavedClip(oldClipX, oldClipY, oldClipW, oldClipH);
                        GameUtil.clipTo(buffer, 0, 0, bufX, bufY);
                        storeClip(0, 0, bufX, bufY);
                        if (!full) {
                            GameUtil.clipTo(buffer, slot[0], slot[1], slot[2], slot[3]);
                            storeClip(slot[0], slot[1], slot[2], slot[3]);
                        }
                        if (TileMapView.halfClipFlags != 0) {
                            clipToHalves(buffer, relX - splitW, relY - splitH);
                        }
                        sprite.drawFrameInternal(buffer, spriteFrame, relX - splitW, relY - splitH, transform, 0, 0);
                        if (TileMapView.halfClipFlags != 0) {
                            restoreClip(buffer);
                        }
                    }
                }
            }
            // The buffer's clip is put back as it was on entry.
            GameUtil.setClip(buffer, oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    private static void storeSavedClip(final int x, final int y, final int width, final int height) {
        TileMapView.savedClipX = x;
        TileMapView.savedClipY = y;
        TileMapView.savedClipW = width;
        TileMapView.savedClipH = height;
    }

    private static void storeClip(final int x, final int y, final int width, final int height) {
        TileMapView.clipX = x;
        TileMapView.clipY = y;
        TileMapView.clipW = width;
        TileMapView.clipH = height;
    }

    /**
     * Applies the saved clip, then narrows it to the most recently stored rectangle.
     */
    private static void restoreClip(final Graphics graphics) {
        GameUtil.setClip(graphics, TileMapView.savedClipX, TileMapView.savedClipY, TileMapView.savedClipW, TileMapView.savedClipH);
        GameUtil.clipTo(graphics, TileMapView.clipX, TileMapView.clipY, TileMapView.clipW, TileMapView.clipH);
    }

    /**
     * Redraws a world rectangle of layer 0's buffer, and only when layer 0 is buffered. Cell mode
     * refills the part inside the buffer's world area. Tile mode redraws the tiles it covers
     * within the cached column and row range.
     */
    static void redrawArea(final int layer, final int x, final int y, int width, int height) {
        if (hasFlag(0, 4)) {
            if (hasFlag(0, 256)) {
                int top = y;
                int left = x;
                final int[] data;
                final int bufLeft = (data = TileMapView.layerData[0])[5];
                final int bufTop = data[6];
                final int bufRight = bufLeft + data[7];
                final int bufBottom = bufTop + data[8];
                final int right = left + width;
                final int bottom;
                // The rectangle is trimmed to the buffer's area. For example, x -10 and width 50
                // against a buffer starting at 0 becomes x 0, width 40.
                if ((bottom = top + height) > bufTop && bufBottom > top && right > bufLeft && bufRight > left) {
                    if (left < bufLeft) {
                        width -= bufLeft - left;
                        left = bufLeft;
                    }
                    if (top < bufTop) {
                        height -= bufTop - top;
                        top = bufTop;
                    }
                    if (right > bufRight) {
                        width = bufRight - left;
                    }
                    if (bottom > bufBottom) {
                        height = bufBottom - top;
                    }
                    fillArea(0, left, top, width, height);
                }
                return;
            }
            final int[] data;
            // The buffer's world area is derived from the cached first column and row.
            final int bufLeft = (data = TileMapView.layerData[0])[9] * TileMapView.sizes[2];
            final int bufTop = data[10] * TileMapView.sizes[5];
            final int bufRight = bufLeft + data[7];
            final int bufBottom = bufTop + data[8];
            if (y + height > bufTop && bufBottom > y && x + width > bufLeft && bufRight > x) {
                int floorX = x;
                int floorY = y;
                if (x < 0) {
                    floorX = x - TileMapView.sizes[2];
                }
                if (y < 0) {
                    floorY = y - TileMapView.sizes[5];
                }
                int firstCol = floorX / TileMapView.sizes[2];
                int firstRow = floorY / TileMapView.sizes[5];
                // The last tile comes from the last pixel. For example, with x 20, width 30 and
                // 16-pixel tiles, the range is columns 1 through 49/16 = 3.
                int lastCol = (floorX + width - 1) / TileMapView.sizes[2];
                int lastRow = (floorY + height - 1) / TileMapView.sizes[5];
                if (firstCol < data[9]) {
                    firstCol = data[9];
                }
                if (firstRow < data[10]) {
                    firstRow = data[10];
                }
                if (lastCol > data[11]) {
                    lastCol = data[11];
                }
                if (lastRow > data[12]) {
                    lastRow = data[12];
                }
                // The spans are passed as last minus first, which is how `drawRegion` counts.
                drawRegion(TileMapView.layerGraphics[0][0], 0, firstCol, firstRow, lastCol - firstCol, lastRow - firstRow, 0, 0);
            }
        }
    }

    /**
     * Allocates the arrays for every layer and sets the view to 240 by 320. Calling it again
     * discards any layers already built.
     */
    static void init() {
        TileMapView.sizes = new int[8];
        TileMapView.layerData = new int[TileMapView.layerCount][18];
        TileMapView.layerImages = new Image[TileMapView.layerCount][1];
        TileMapView.layerGraphics = new Graphics[TileMapView.layerCount][1];
        TileMapView.slotRects = new int[TileMapView.layerCount][TileMapView.slotsPerLayer][4];
        TileMapView.sizes[0] = 240;
        TileMapView.sizes[1] = 320;
        TileMapView.ready = true;
    }

    /**
     * Builds layer 0 as a buffered cell-mode layer. A fresh data array clears any earlier flags.
     * The cells are 30 by 30 with colour 0, and the buffer is one cell larger than the view on
     * each axis (270 by 350).
     */
    static void createLayer(final int width, final int height) {
        if (!TileMapView.ready) {
            return;
        }
        if (TileMapView.ready) {
            TileMapView.layerData[0] = new int[18];
        }
        TileMapView.layerData[0][2] = 30;
        TileMapView.layerData[0][3] = 30;
        TileMapView.layerData[0][4] = 0;
        TileMapView.layerData[0][7] = TileMapView.sizes[0] + 30;
        TileMapView.layerData[0][8] = TileMapView.sizes[1] + 30;
        int imageW;
        // The image is made at least 240 by 320, so it is never smaller than the view.
        if ((imageW = TileMapView.layerData[0][7]) < 240) {
            imageW = 240;
        }
        int imageH;
        if ((imageH = TileMapView.layerData[0][8]) < 320) {
            imageH = 320;
        }
        TileMapView.layerImages[0][0] = Image.createImage(imageW, imageH);
        TileMapView.layerGraphics[0][0] = TileMapView.layerImages[0][0].getGraphics();
        setFlag(64);
        setFlag(128);
        setFlag(4);
        setFlag(256);
        // [9] = 1 makes the first render refill the whole buffer. [0] and [1] = 1 enable the
        // layer.
        TileMapView.layerData[0][9] = 1;
        TileMapView.layerData[0][10] = 0;
        TileMapView.layerData[0][5] = 0;
        TileMapView.layerData[0][6] = 0;
        TileMapView.layerData[0][0] = 1;
        TileMapView.layerData[0][1] = 1;
        TileMapView.layerData[0][13] = 0;
        TileMapView.layerData[0][14] = 0;
    }

    // Fills a world-space rectangle of the wrapping buffer with the layer colour.
    private static void fillArea(final int layer, final int x, final int y, int width, int height) {
        final Graphics buffer;
        (buffer = TileMapView.layerGraphics[layer][0]).setColor(TileMapView.layerData[layer][4]);
        final int bufW = TileMapView.layerData[layer][7];
        final int bufH = TileMapView.layerData[layer][8];
        int left;
        // Makes the remainder non-negative. For example, x -30 in a 270-wide buffer gives 240.
        if ((left = x % bufW) < 0) {
            left += bufW;
        }
        int top;
        if ((top = y % bufH) < 0) {
            top += bufH;
        }
        // The part past the right edge is filled at x 0, with the corner at (0, 0) when it also
        // wraps down. For example, left 250 with width 40 in a 270-wide buffer fills 20 pixels at
        // x 0, then keeps width 20 for the rest.
        if (left + width > bufW) {
            int wrapHeight = height;
            if (top + height > bufH) {
                GameUtil.fillRect(buffer, 0, 0, left + width - bufW, top + height - bufH);
                addDirtyRect(layer, 0, 0, left + width - bufW, top + height - bufH);
                wrapHeight = bufH - top;
            }
            GameUtil.fillRect(buffer, 0, top, left + width - bufW, wrapHeight);
            addDirtyRect(layer, 0, top, left + width - bufW, wrapHeight);
            width = bufW - left;
        }
        // The part past the bottom edge is filled at y 0. Each piece filled here is also recorded
        // as a dirty rectangle.
        if (top + height > bufH) {
            GameUtil.fillRect(buffer, left, 0, width, top + height - bufH);
            addDirtyRect(layer, left, 0, width, top + height - bufH);
            height = bufH - top;
        }
        GameUtil.fillRect(buffer, left, top, width, height);
        addDirtyRect(layer, left, top, width, height);
    }
}
