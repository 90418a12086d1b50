import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine base: the frame loop on its own thread, the key state, the drawing helpers on a given
 * Graphics or on currentGraphics, integer and fixed-point math, the resource pack reader and the
 * text table.
 */
public abstract class GameUtil extends Canvas implements Runnable {
    // milliseconds between two frames of the loop
    private static final int FRAME_TIME = 40;
    // fixed-point numbers carry 16 fraction bits
    private static final int FIXED_SHIFT = 16;
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;

    static Object display;
    private static Thread thread;
    private static boolean running;
    static boolean paused;
    private static long lastTime;

    // the last key pressed and not yet handled by the game, 0 for none
    static int pressedKey;

    // the Graphics of the frame being painted; currentGraphics is the target of the helpers
    // without a Graphics argument, currentLayer the one animation players draw on, bufferGraphics
    // the one sprites use while they render a frame into an int array
    static Graphics graphics;
    static Graphics currentGraphics;
    static Graphics currentLayer;
    static Graphics bufferGraphics;
    private static int frameClipX;
    private static int frameClipY;
    private static int frameClipWidth;
    private static int frameClipHeight;

    // engine options tested by hasFlag: 12 draws shapes with alpha getAlphaLevel(), 13 scales
    // sprites by getScaleX/getScaleY percent, 15 draws cached frames without their offsets
    static int flags;
    static int alphaLevel = 128;
    static int scale = 100;

    // pixel effect applied to sprite pixels while effectsEnabled and the mode is not 0; the effect
    // gives back the size and alpha of its result in the effect fields
    static boolean effectsEnabled;
    static int effectMode;
    static int effectWidth;
    static int effectHeight;
    static boolean effectHasAlpha;

    private static int fillColor;

    // palette patch commands recorded around an animation draw
    private static int patchCommand;
    private static int[] patchValues = new int[3];

    private static final Random random = new Random();

    // entries of the resource pack opened by openResource, and the text table
    private static byte[][] entries;
    private static String[] texts;

    public GameUtil(Object midlet, Object display) {
        GameUtil.display = display;
        bufferGraphics = Image.createImage(1, 1).getGraphics();
    }

    // the game's work for one frame, delta milliseconds after the previous one
    abstract void updateFrame(int delta);

    abstract void paintFrame(Graphics g);

    // starts the frame loop once; later calls only resume it
    final void startLoop() {
        paused = false;
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        while (running) {
            if (!paused && MenuItem.getCurrentDisplayable() == this) {
                long now = MenuItem.getTimeMillis();
                int delta = lastTime == 0L ? 0 : (int) (now - lastTime);
                lastTime = now;
                try {
                    this.updateFrame(delta);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.repaint();
                this.serviceRepaints();
            }

            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
            }
        }
    }

    public void paint(Graphics g) {
        graphics = g;
        currentGraphics = g;
        currentLayer = g;
        frameClipX = g.getClipX();
        frameClipY = g.getClipY();
        frameClipWidth = g.getClipWidth();
        frameClipHeight = g.getClipHeight();
        this.paintFrame(g);
    }

    protected void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    static void pause() {
        paused = true;
        lastTime = 0L;
        if (SoundPlayer.isPlaying()) {
            SoundPlayer.stopAll();
        }
    }

    static void release() {
        running = false;
        thread = null;
        entries = null;
        texts = null;
        for (int i = 0; i < 61; ++i) {
            SoundPlayer.releaseSound(i);
        }
    }

    // --- clip ---

    static boolean hasGraphics(Graphics g) {
        return g != null;
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    // the clip of the software raster (MenuItem's int-array drawing)
    static void setClip(int x, int y, int width, int height) {
        MenuItem.clipX = x;
        MenuItem.clipY = y;
        MenuItem.clipRegionW = width;
        MenuItem.clipRegionH = height;
    }

    static void clipTo(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    // back to the clip the frame was painted with
    static void restoreClip(Graphics g) {
        g.setClip(frameClipX, frameClipY, frameClipWidth, frameClipHeight);
    }

    // clips currentGraphics to the box
    static void clipTo(int x, int y, int width, int height) {
        currentGraphics.clipRect(x, y, width, height);
    }

    static boolean boundsOverlap(int left, int top, int right, int bottom, int left2, int top2, int right2, int bottom2) {
        return left <= right2 && left2 <= right && top <= bottom2 && top2 <= bottom;
    }

    static void unionRect(int[] bounds, int left, int top, int right, int bottom) {
        bounds[0] = min(bounds[0], left);
        bounds[1] = min(bounds[1], top);
        bounds[2] = max(bounds[2], right);
        bounds[3] = max(bounds[3], bottom);
    }

    // --- colours and shapes ---

    static void setColorArgb(int color) {
        currentGraphics.setColor(color & 0xffffff);
    }

    static void setFillColor(int color) {
        fillColor = color;
    }

    static int getAlphaLevel() {
        return alphaLevel;
    }

    static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int color) {
        setFillColor(color);
        fillRectBlended(g, x, y, width, height);
    }

    // fills with the fill colour, blended by its alpha
    static void fillRectBlended(Graphics g, int x, int y, int width, int height) {
        if (MenuItem.sharedBuffer != null) {
            MenuItem.fillRect(MenuItem.sharedBuffer, MenuItem.clipWidth, MenuItem.clipHeight, MenuItem.targetAlphaMode, x, y, width, height, fillColor);
        } else if (width > 0 && height > 0) {
            int[] row = new int[width];
            for (int i = 0; i < width; ++i) {
                row[i] = fillColor;
            }

            for (int j = 0; j < height; ++j) {
                g.drawRGB(row, 0, width, x, y + j, width, 1, true);
            }
        }
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        if (MenuItem.sharedBuffer != null) {
            MenuItem.fillRect(MenuItem.sharedBuffer, MenuItem.clipWidth, MenuItem.clipHeight, MenuItem.targetAlphaMode, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    static void drawRect(int x, int y, int width, int height) {
        drawRect(currentGraphics, x, y, width, height);
    }

    static void drawRect(Graphics g, int x, int y, int width, int height) {
        if (MenuItem.sharedBuffer != null) {
            MenuItem.drawRect(MenuItem.sharedBuffer, MenuItem.clipWidth, MenuItem.clipHeight, MenuItem.targetAlphaMode, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.drawRect(x, y, width, height);
        }
    }

    static void drawRoundRect(int x, int y, int width, int height, int arc) {
        currentGraphics.drawRoundRect(x, y, width, height, arc, arc);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(currentGraphics, x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (MenuItem.sharedBuffer != null) {
            MenuItem.drawLine(MenuItem.sharedBuffer, MenuItem.clipWidth, MenuItem.clipHeight, MenuItem.targetAlphaMode, x1, y1, x2, y2, 0xff000000 | g.getColor());
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        fillTriangle(currentGraphics, x1, y1, x2, y2, x3, y3);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        drawArc(currentGraphics, x, y, width, height, startAngle, arcAngle);
    }

    static void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    // a layout gradient: top to bottom in the given number of bands
    static void fillGradient(int x, int y, int width, int height, int color, int endColor, int bands) {
        fillBands(currentGraphics, x, y, width, height, color, endColor, bands, true);
    }

    // a sprite gradient: from the side the anchor names (LEFT, RIGHT, TOP or BOTTOM) to the other
    static void fillGradient(Graphics g, int x, int y, int width, int height, int color, int endColor, int anchor) {
        boolean reversed = anchor == Graphics.RIGHT || anchor == Graphics.BOTTOM;
        fillBands(g, x, y, width, height, reversed ? endColor : color, reversed ? color : endColor, 16, anchor == Graphics.TOP || anchor == Graphics.BOTTOM);
    }

    private static void fillBands(Graphics g, int x, int y, int width, int height, int color, int endColor, int bands, boolean vertical) {
        int length = vertical ? height : width;
        for (int band = 0; band < bands; ++band) {
            int from = length * band / bands;
            int to = length * (band + 1) / bands;
            int red = (color >> 16 & 255) + ((endColor >> 16 & 255) - (color >> 16 & 255)) * band / max(bands - 1, 1);
            int green = (color >> 8 & 255) + ((endColor >> 8 & 255) - (color >> 8 & 255)) * band / max(bands - 1, 1);
            int blue = (color & 255) + ((endColor & 255) - (color & 255)) * band / max(bands - 1, 1);
            g.setColor(red, green, blue);
            if (vertical) {
                g.fillRect(x, y + from, width, to - from);
            } else {
                g.fillRect(x + from, y, to - from, height);
            }
        }
    }

    // --- images and pixels ---

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        drawImage(g, image, x, y, anchor, false);
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean mirrored) {
        if (mirrored) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    static Image createRgbImage(int[] pixels, int width, int height, boolean alpha) {
        return Image.createRGBImage(pixels, width, height, alpha);
    }

    static void getImageRgb(Image image, int[] pixels, int scanLength, int offset, int width, int height) {
        image.getRGB(pixels, offset, scanLength, 0, 0, width, height);
    }

    // draws width x height pixels flipped and rotated by the sprite transform; into the int array
    // MenuItem renders to while it has one, else on the Graphics
    static void drawPixels(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha, boolean blend, int transform) {
        if (MenuItem.sharedBuffer != null) {
            MenuItem.fillRegion(MenuItem.sharedBuffer, MenuItem.clipWidth, MenuItem.clipHeight, MenuItem.targetAlphaMode, x, y, pixels, width, height, blend ? 2 : 0, transform, 0);
            return;
        }

        int[] result = MenuItem.transformPixels(pixels, width, height, transform);
        if ((transform & 4) != 0) {
            g.drawRGB(result, offset, height, x, y, height, width, alpha);
        } else {
            g.drawRGB(result, offset, scanLength, x, y, width, height, alpha);
        }
    }

    static void drawRgbSimple(Graphics g, int[] pixels, int scanLength, int x, int y, int width, int height, boolean alpha) {
        g.drawRGB(pixels, 0, scanLength, x, y, width, height, alpha);
    }

    static int getEffectMode() {
        return effectMode;
    }

    // the effect result: the pixels with the transform applied
    static int[] applyEffect(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean alpha, boolean transparent) {
        boolean rotated = (transform & 4) != 0;
        effectWidth = rotated ? height : width;
        effectHeight = rotated ? width : height;
        effectHasAlpha = alpha || transparent;
        return MenuItem.transformPixels(pixels, width, height, transform);
    }

    static int[] applyImageEffect(Graphics g, Image image, int x, int y, int width, int height, int transform, boolean alpha, boolean transparent) {
        int[] pixels = MenuItem.getScratchBuffer(null);
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return applyEffect(g, pixels, x, y, width, height, transform, alpha, transparent);
    }

    // --- palette patches around an animation draw ---

    static void beginPatch(int command) {
        patchCommand = command;
    }

    static void setPatchValue(int value) {
        patchValues[0] = value;
    }

    static void setPatchSlot(int command, int slot, int value) {
        if (command == patchCommand) {
            patchValues[slot] = value;
        }
    }

    static void endPatch() {
        patchCommand = 0;
    }

    // --- engine options and screen ---

    static boolean hasFlag(int flag) {
        return (flags & 1 << flag) != 0;
    }

    static int getScaleX() {
        return scale;
    }

    static int getScaleY() {
        return scale;
    }

    static int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    static int getScreenHeight() {
        return SCREEN_HEIGHT;
    }

    // --- math ---

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int sqrt(int value) {
        return (int) Math.sqrt((double) value);
    }

    // a random number from low to high - 1
    static int randomBetween(int low, int high) {
        return low + (random.nextInt() & Integer.MAX_VALUE) % (high - low);
    }

    static int toFixed(int value) {
        return value << FIXED_SHIFT;
    }

    static int toInt(int fixed) {
        return fixed >> FIXED_SHIFT;
    }

    // an integer plus a fixed-point number
    static int fixedAdd(int value, int fixed) {
        return toFixed(value) + fixed;
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b >> FIXED_SHIFT);
    }

    static int fixedDiv(int a, int b) {
        return (int) (((long) a << FIXED_SHIFT) / (long) b);
    }

    // the tangent of a fixed-point angle in degrees
    static int fixedTan(int degrees) {
        return (int) (Math.tan(Math.toRadians((double) degrees / (double) (1 << FIXED_SHIFT))) * (double) (1 << FIXED_SHIFT));
    }

    // --- data ---

    // reads a resource pack: a u16 entry count, then per entry an s32 length and its bytes
    static void openResource(String name) {
        try {
            DataInputStream stream = new DataInputStream(open(name));
            entries = new byte[stream.readUnsignedShort()][];
            for (int i = 0; i < entries.length; ++i) {
                entries[i] = new byte[stream.readInt()];
                stream.readFully(entries[i]);
            }

            stream.close();
        } catch (Exception e) {
            entries = null;
            e.printStackTrace();
        }
    }

    static byte[] loadResource(int index) {
        return entries[index];
    }

    static void endLoad() {
        entries = null;
    }

    static int readShort(byte[] data, int offset) {
        return (short) (data[offset] & 255 | (data[offset + 1] & 255) << 8);
    }

    private static InputStream open(String name) {
        return GameUtil.class.getResourceAsStream(name);
    }

    // the text table /t: a u16 count, then the texts in UTF form
    static String getText(int id) {
        if (texts == null) {
            try {
                DataInputStream stream = new DataInputStream(open("/t"));
                texts = new String[stream.readUnsignedShort()];
                for (int i = 0; i < texts.length; ++i) {
                    texts[i] = stream.readUTF();
                }

                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        return texts[id];
    }

    static String mimeTypeOf(int format) {
        switch (format) {
            case 0:
                return "audio/x-wav";
            case 1:
                return "audio/midi";
            case 2:
                return "audio/mpeg";
            default:
                return "";
        }
    }
}
