/*
 * Stores each screen layout as packed little-endian element records, decodes one record at a time
 * into shared static fields, and writes edited fields back into the same bytes. Setters load an
 * element, change one field and store it back. Because the cursor data/position is shared, nested
 * reads must save and restore position. drawLayout walks records in order, binds animated sprites
 * to twelve pooled TileMapView slots, can render a leading prefix into a cache image, and recurses
 * into child layouts. updateSequence plays per-layout keyframe tracks by patching the layout bytes
 * directly. loadLayouts must run first, since it builds every table the rest indexes.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads, edits, draws and animates the screen layouts stored in the game's
 * resource data.
 */
public abstract class GameBase extends GameUtil {
    /**
     * Number of element records found in each layout by loadLayouts. It is incremented once per
     * record, and loadLayouts skips layouts already present, so each layout is counted once.
     */
    private static int[] elementCounts;
    /**
     * Sprite sheets picked by an element's resourceIndex for image elements of types 0 and 12, and
     * handed to animation slots when they are bound.
     */
    public static MenuItem[] sprites;
    /**
     * Fonts picked by resourceIndex for text elements of types 3 and 4; fonts[0] also draws the
     * page label of the paged text box.
     */
    public static MenuItem[] fonts;
    /**
     * Raw record bytes of each of the 64 layouts. Setters and sequence commands modify these
     * arrays in place, so every edit is seen by later reads and draws.
     */
    private static byte[][] layoutData;
    /**
     * Byte offset of every element record within its layout, in record order, so an element index
     * maps straight to a seek position. Offsets are stored as short, so a layout must stay within
     * 32767 bytes for them to stay positive.
     */
    private static short[][] elementOffsets;
    /**
     * Element id of each record, as a short, the width of the ids that sequences and links hold.
     * findElement searches it linearly to turn such an id into an element index.
     */
    private static short[][] elementIds;
    // Payload size in bytes for every element type, used to skip elements.
    private static int[] payloadSizes = new int[15];
    /**
     * The layout bytes currently being read or written. selectLayout sets it, and every read and
     * write helper works on it at position.
     */
    private static byte[] data;
    private static int currentLayout;
    /**
     * Shared cursor into data. Every helper advances it, so a method that reads another element in
     * the middle of a walk must save it and put it back, as loadElement and storeElement do.
     */
    static int position;
    /**
     * Type byte of the element last read. It selects the payload decoder, and the payloadSizes
     * entry used when the payload is skipped.
     */
    static int elementType;
    /**
     * Index of the element last read. Together with the layout it forms the key of the element's
     * animation slot.
     */
    private static int elementIndex;
    private static int elementId;
    /**
     * Payload flag of a type-11 record. A true value marks where the cached prefix of a layout
     * ends.
     */
    private static boolean cacheMarker;
    /**
     * Decoded visible flag. Text, sprite and shape elements are not drawn while it is false.
     */
    static boolean visible;
    /**
     * Only a type-12 payload sets this. readPayload clears it first, so every other type reads as
     * inactive.
     */
    static boolean active;
    /**
     * Type-10 flag. When set, the box is placed at the draw position; otherwise it uses the stored
     * coordinates without the origin or the draw offset.
     */
    private static boolean clipRelative;
    /**
     * Element position with the layout origin already added by readHeader. storeElement subtracts
     * the origin again before writing.
     */
    static int elementX;
    static int elementY;
    static int width;
    static int height;
    static int arcStart;
    static int arcAngle;
    /**
     * Triangle and line points of types 8 and 9. They are relative to the layout origin plus the
     * draw offset, not to the element position.
     */
    private static int pointX1;
    private static int pointY1;
    private static int pointX2;
    private static int pointY2;
    private static int pointX3;
    private static int pointY3;
    static int resourceIndex;
    static int frame;
    static int animation;
    static int alignH;
    static int alignV;
    static int textId;
    private static int textStyle;
    private static int lineHeight;
    /**
     * Default scroll start and line count for wrapped text when no layout-specific scroll variable
     * applies.
     */
    static int firstLine;
    static int visibleLines;
    static int lineSpacing;
    private static boolean selected;
    private static boolean alternate;
    /**
     * Palette indices. altPalette replaces palette while alternate is set, and an altPalette of -1
     * makes setSelected switch the animation instead.
     */
    static int palette;
    static int altPalette;
    static int color;
    /**
     * Second gradient colour. fillGradient receives it together with color and gradientSteps.
     */
    private static int endColor;
    private static boolean rounded;
    /**
     * Band count for type-6 gradients, decoded from one byte: zero gives 4, any other value gives
     * 16.
     */
    private static int gradientSteps;
    private static int gradientFlags;
    /**
     * Layout index drawn inside a type-7 element; -1 draws nothing.
     */
    private static int childLayout;
    /**
     * Id of a related element. loadLinked also loads that element when this is not -1.
     */
    private static int linkedId;
    private static int linkedId2;
    private static int linkedId3;
    /**
     * Origin per layout, interleaved: x is at 2*layout and y at 2*layout+1. It is added to every
     * element position when a header is read.
     */
    private static short[] layoutOrigins;
    private static int originX;
    private static int originY;
    /**
     * Scroll position of the text in layout 37. It is reset to zero when new text is accepted
     * there.
     */
    public static int dialogScroll = 0;
    /**
     * Set when layout 37 shows new text. Layouts 59 and 60 then take their next new text after the
     * textDelay countdown, and clear it.
     */
    public static boolean dialogPending = false;
    /**
     * When set, layouts 59 and 60 reset menuScroll once while they consume a pending text.
     */
    public static boolean resetMenuScroll = false;
    /**
     * Number of wrapped lines of the last type-4 element drawn, taken from entry 0 of the wrapText
     * result.
     */
    public static int lineCount = 0;
    public static int menuScroll = 0;
    /**
     * Scroll and total lines of element 6 of layout 49, which is shown 25 lines at a time with up
     * and down markers.
     */
    public static int listScroll = 0;
    public static int listLines = 0;
    /**
     * Scroll and total lines of element 7 of layout 42, which is shown nine lines per page with a
     * page label.
     */
    public static int pageScroll = 0;
    public static int pageLines = 0;
    /**
     * Last text accepted by the change logic. It is compared by reference, so only a different
     * String object counts as new text.
     */
    private static String lastText = "";
    /**
     * Frames to wait before a changed text is accepted. Each draw with new text counts it down,
     * and acceptance sets it back to 1.
     */
    public static int textDelay = 1;
    /**
     * Pool of twelve animated sprite views shared by all layouts. Each slot belongs to one element
     * while its key is set.
     */
    private static TileMapView[] animations;
    /**
     * Owner of each animation slot as layout << 16 | elementIndex, or -1 when free. Example:
     * layout 3, element 5 gives 0x30005.
     */
    private static int[] animationKeys;
    /**
     * Whether the current draw may use the cache image. drawLayout turns it off for uncached game
     * states and for child layouts, and restores it afterwards.
     */
    private static boolean cacheEnabled;
    /**
     * Off-screen image holding the pre-rendered leading elements of a layout. It is blitted at 0,0
     * in place of those elements.
     */
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    // Per layout: number of leading elements drawn from the cache image;
    // negative while the cache image still has to be rebuilt.
    private static byte[] cachePoints;
    /**
     * Number of sequences declared by each layout's sequence resource.
     */
    private static byte[] sequenceCounts;
    /**
     * Id short of each sequence as read from the resource. Playing and validation use the
     * sequence's position in the list, not this id.
     */
    private static short[][] sequenceIds;
    /**
     * Tracks per sequence. A sequence's first track is the sum of the counts of the sequences
     * before it.
     */
    private static byte[][] sequenceTrackCounts;
    /**
     * Per-sequence flags. startSequence sets bit 0 when asked to loop, and that bit makes the
     * sequence restart when all its tracks finish.
     */
    private static int[][] sequenceFlags;
    /**
     * Total tracks of the layout being loaded; it sizes every per-track array.
     */
    private static int trackTotal;
    /**
     * Start offset of every track in sequenceData, plus one extra entry for the end of the last
     * track, so track t ends where entry t+1 begins.
     */
    private static short[][] trackOffsets;
    /**
     * Whole sequence resource of each layout. Tracks and keys are read from it by offset.
     */
    private static byte[][] sequenceData;
    /**
     * Per-track running flag, cleared by resetTrack.
     */
    private static boolean[][] trackActive;
    /**
     * Frames elapsed on a track. It starts at -1, so the first update reaches time 0.
     */
    private static int[][] trackTime;
    /**
     * Track type from the resource. Type 2 carries an option byte and can interpolate between
     * keys.
     */
    private static byte[][] trackTypes;
    /**
     * Option byte of type-2 tracks; bit 0 turns on linear interpolation between keys.
     */
    private static byte[][] trackOptions;
    /**
     * Offset of the key last applied, whose time starts the current interpolation span.
     */
    private static int[][] trackPrevKey;
    /**
     * Offset of the next key to apply, or -1 when the track has no keys left.
     */
    private static int[][] trackKey;
    /**
     * End offset of the track's bytes. A key offset reaching it ends the track.
     */
    private static int[][] trackEnd;
    /**
     * Values read from the layout when a key is applied, used as the starting point of
     * interpolation towards the next key.
     */
    private static int[][] trackStartX;
    private static int[][] trackStartY;
    /**
     * Element id each track acts on, or -1 when its type carries none.
     */
    private static int[][] trackTarget;
    private static int[][] trackStartWidth;
    private static int[][] trackStartHeight;
    /**
     * Index of the sequence playing on each layout, or -1 when none is playing.
     */
    private static short[] activeSequence;
    /**
     * Track count and first track of the playing sequence on each layout.
     */
    private static short[] activeTrackCount;
    private static short[] activeTrackStart;
    /**
     * The same arrays as layoutData, so sequence patches are seen by loadElement and drawLayout.
     */
    private static byte[][] layoutBytes;
    /**
     * Refers to the elementOffsets array created by the first loadLayouts call. Sequence code uses
     * it to find element records in layoutBytes.
     */
    private static short[][] layoutElementOffsets;
    private static short[][] sequenceScratch;
    private static int[] sequenceCounters;
    /**
     * Set when a sequence ends without looping or cannot be started; cleared by startSequence.
     */
    public static boolean sequenceFinished = false;
    /**
     * Working values exchanged between sequence commands and the byte-level element readers and
     * writers.
     */
    private static int tweenX;
    private static int tweenY;
    private static int tweenAnimation;
    private static int tweenWidth;
    private static int tweenHeight;
    private static boolean tweenVisible;
    /**
     * Resolved text per layout and element. A null entry means the text is looked up from textId
     * on the next draw.
     */
    private static String[][] textCache = new String[64][];

    public GameBase(Object midlet, Object display) {
        super(midlet, display);
        // Payload byte counts per element type, used to step over records without decoding them.
        // Each must equal what the matching readPayload case consumes; type 0, for example, reads
        // 1+2+1+1+1 = 6 bytes. Types 2 and 14 have no payload. The static table is refilled on
        // every construction.
        payloadSizes[0] = 6;
        payloadSizes[1] = 4;
        payloadSizes[2] = 0;
        payloadSizes[3] = 10;
        payloadSizes[4] = 21;
        payloadSizes[5] = 10;
        payloadSizes[6] = 15;
        payloadSizes[7] = 4;
        payloadSizes[8] = 22;
        payloadSizes[9] = 18;
        payloadSizes[10] = 5;
        payloadSizes[11] = 1;
        payloadSizes[12] = 16;
        payloadSizes[13] = 12;
        payloadSizes[14] = 0;
        // Starting with a null image turns caching off until setCacheImage supplies one.
        setCacheImage(null);
    }

    private static byte readByte() {
        return data[position++];
    }

    private static int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    private static void writeByte(int value) {
        data[position++] = (byte) value;
    }

    private static void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    private static boolean readBoolean() {
        if (readUnsignedByte() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads two bytes, low byte first, and sign-extends. Bytes 0xFE, 0xFF give -2, while
     * readUnsignedShort gives 65534 for the same bytes.
     */
    private static int readShort() {
        return (short) (data[position++] & 0xff | (data[position++] & 0xff) << 8);
    }

    private static int readUnsignedShort() {
        return data[position++] & 0xff | (data[position++] & 0xff) << 8;
    }

    /**
     * Writes the low byte then the high byte, matching readShort; bits above 16 are dropped.
     */
    private static void writeShort(int value) {
        data[position++] = (byte) value;
        data[position++] = (byte) (value >> 8);
    }

    /**
     * Moves the cursor without reading. Used with payloadSizes to pass over records that are not
     * decoded.
     */
    private static void skip(int count) {
        position += count;
    }

    /**
     * Decodes the seven-byte record header: a type byte, the id as an unsigned short, then x and y
     * as signed shorts. The origin is added, so elementX and elementY are layout-absolute.
     * Position is left at the payload start, so readPayload or skip must follow.
     */
    public static void readHeader(int index) {
        elementType = readByte();
        elementId = readUnsignedShort();
        elementIndex = index;
        elementX = readShort();
        elementY = readShort();
        elementX += originX;
        elementY += originY;
    }

    /**
     * Decodes the payload of the given type at position into the shared fields and leaves position
     * after it. Fields a type lacks keep their previous values. Type 5 and 6 colours are four
     * bytes with the first as the top byte, types 8 and 9 combine four shorts, and type 13 has
     * three bytes with no top byte.
     */
    public static void readPayload(int type) {
        active = false;
        switch (type) {
            case 0:
                resourceIndex = readUnsignedByte();
                frame = readShort();
                visible = readBoolean();
                palette = readByte();
                animation = readByte();
                return;
            case 1:
                width = readUnsignedShort();
                height = readUnsignedShort();
                return;
            case 2:
                return;
            case 3:
                resourceIndex = readUnsignedByte();
                textId = readShort();
                visible = readBoolean();
                alternate = readBoolean();
                alignH = readUnsignedByte();
                alignV = readUnsignedByte();
                palette = readByte();
                altPalette = readByte();
                textStyle = readByte();
                return;
            case 4:
                width = readUnsignedShort();
                height = readUnsignedShort();
                lineHeight = readByte();
                resourceIndex = readUnsignedByte();
                textId = readShort();
                visible = readBoolean();
                alternate = readBoolean();
                alignH = readUnsignedByte();
                alignV = readUnsignedByte();
                palette = readByte();
                altPalette = readByte();
                textStyle = readByte();
                firstLine = readShort();
                visibleLines = readShort();
                lineSpacing = readShort();
                return;
            case 5:
                visible = readBoolean();
                width = readUnsignedShort();
                height = readUnsignedShort();
                // Example: bytes FF 20 40 60 give 0xFF204060.
                color = readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
                rounded = readBoolean();
                return;
            case 6:
                visible = readBoolean();
                width = readUnsignedShort();
                height = readUnsignedShort();
                color = readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
                endColor = readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
                gradientSteps = readUnsignedByte() == 0 ? 4 : 16;
                gradientFlags = readUnsignedByte();
                return;
            case 7:
                // A two-byte visible value counts as true only when it is exactly 1.
                visible = readUnsignedShort() == 1;
                childLayout = readShort();
                return;
            case 8:
                pointX1 = readUnsignedShort();
                pointY1 = readUnsignedShort();
                pointX2 = readUnsignedShort();
                pointY2 = readUnsignedShort();
                pointX3 = readUnsignedShort();
                pointY3 = readUnsignedShort();
                color = readUnsignedShort() << 24 | readUnsignedShort() << 16 | readUnsignedShort() << 8 | readUnsignedShort();
                visible = readUnsignedShort() == 1;
                return;
            case 9:
                pointX1 = readUnsignedShort();
                pointY1 = readUnsignedShort();
                pointX2 = readUnsignedShort();
                pointY2 = readUnsignedShort();
                color = readUnsignedShort() << 24 | readUnsignedShort() << 16 | readUnsignedShort() << 8 | readUnsignedShort();
                visible = readUnsignedShort() == 1;
                return;
            case 10:
                width = readUnsignedShort();
                height = readUnsignedShort();
                clipRelative = readBoolean();
                return;
            case 11:
                cacheMarker = readBoolean();
                return;
            case 12:
                resourceIndex = readUnsignedByte();
                frame = readShort();
                visible = readBoolean();
                palette = readByte();
                animation = readByte();
                active = readBoolean();
                altPalette = readByte();
                linkedId = readShort();
                linkedId2 = readShort();
                linkedId3 = readShort();
                alternate = readBoolean();
                selected = readBoolean();
                return;
            case 13:
                width = readUnsignedShort();
                height = readUnsignedShort();
                color = readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
                arcStart = readShort();
                arcAngle = readShort();
                visible = readBoolean();
                break;
            default:
                break;
        }
    }

    /**
     * Linear search of the layout's id table. Returns the first matching element index, or -1 when
     * no record has that id.
     */
    private static int findElement(int layout, int id) {
        for (int index = 0; index < elementIds[layout].length; index++) {
            if (elementIds[layout][index] == id) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Points the shared cursor at the start of a layout and loads its origin. Returns the byte
     * length, which callers use as the end of their record walk.
     */
    public static int selectLayout(int layout) {
        currentLayout = layout;
        data = layoutData[layout];
        position = 0;
        originX = layoutOrigins[layout << 1];
        originY = layoutOrigins[(layout << 1) + 1];
        return data.length;
    }

    /**
     * Decodes one element into the shared fields by seeking to its stored offset. The cursor is
     * saved and restored, so it can be called during another walk of the same layout. data and the
     * origin stay switched to this layout afterwards.
     */
    public static void loadElement(int layout, int index) {
        int saved = position;
        selectLayout(layout);
        if (index < 0) {
            return;
        }
        position = elementOffsets[layout][index];
        readHeader(index);
        readPayload(elementType);
        position = saved;
    }

    /**
     * Re-encodes the shared fields into the element's existing bytes, in the order readPayload
     * reads them, so the record size never changes. Type and id are read, not written. Every
     * payload field is written back, not only the one changed, so the same element must have been
     * loaded first.
     */
    public static void storeElement(int layout, int index) {
        int saved = position;
        selectLayout(layout);
        position = elementOffsets[layout][index];
        elementType = readByte();
        elementId = readUnsignedShort();
        elementIndex = index;
        // The two skips pass x and y and the step back returns to them, leaving the cursor at the
        // x field.
        skip(2);
        skip(2);
        skip(-4);
        // Positions are stored relative to the layout origin; subtracting it undoes the offset
        // readHeader added.
        writeShort(elementX - originX);
        writeShort(elementY - originY);
        switch (elementType) {
            case 0:
                writeByte(resourceIndex);
                writeShort(frame);
                writeBoolean(visible);
                writeByte(palette);
                writeByte(animation);
                break;
            case 1:
                writeShort(width);
                writeShort(height);
                break;
            case 3:
                writeByte(resourceIndex);
                writeShort(textId);
                writeBoolean(visible);
                writeBoolean(alternate);
                writeByte(alignH);
                writeByte(alignV);
                writeByte(palette);
                writeByte(altPalette);
                writeByte(textStyle);
                break;
            case 4:
                writeShort(width);
                writeShort(height);
                writeByte(lineHeight);
                writeByte(resourceIndex);
                writeShort(textId);
                writeBoolean(visible);
                writeBoolean(alternate);
                writeByte(alignH);
                writeByte(alignV);
                writeByte(palette);
                writeByte(altPalette);
                writeByte(textStyle);
                writeShort(firstLine);
                writeShort(visibleLines);
                writeShort(lineSpacing);
                break;
            case 5:
                writeBoolean(visible);
                writeShort(width);
                writeShort(height);
                writeByte(0xff & color >> 24);
                writeByte(0xff & color >> 16);
                writeByte(0xff & color >> 8);
                writeByte(0xff & color);
                writeBoolean(rounded);
                break;
            case 6:
                writeBoolean(visible);
                writeShort(width);
                writeShort(height);
                writeByte(0xff & color >> 24);
                writeByte(0xff & color >> 16);
                writeByte(0xff & color >> 8);
                writeByte(0xff & color);
                writeByte(0xff & endColor >> 24);
                writeByte(0xff & endColor >> 16);
                writeByte(0xff & endColor >> 8);
                writeByte(0xff & endColor);
                // Encodes the band count back into the one-byte form readPayload expects: 4
                // becomes 0, anything else becomes 1.
                writeByte(gradientSteps == 4 ? 0 : 1);
                writeByte(gradientFlags);
                break;
            case 7:
                writeShort(visible ? 1 : 0);
                writeShort(childLayout);
                break;
            case 8:
                writeShort(pointX1);
                writeShort(pointY1);
                writeShort(pointX2);
                writeShort(pointY2);
                writeShort(pointX3);
                writeShort(pointY3);
                writeShort(0xff & color >> 24);
                writeShort(0xff & color >> 16);
                writeShort(0xff & color >> 8);
                writeShort(0xff & color);
                writeShort(visible ? 1 : 0);
                break;
            case 9:
                writeShort(pointX1);
                writeShort(pointY1);
                writeShort(pointX2);
                writeShort(pointY2);
                writeShort(0xff & color >> 24);
                writeShort(0xff & color >> 16);
                writeShort(0xff & color >> 8);
                writeShort(0xff & color);
                writeShort(visible ? 1 : 0);
                break;
            case 10:
                writeShort(width);
                writeShort(height);
                writeBoolean(clipRelative);
                break;
            case 11:
                writeBoolean(cacheMarker);
                break;
            case 12:
                writeByte(resourceIndex);
                writeShort(frame);
                writeBoolean(visible);
                writeByte(palette);
                writeByte(animation);
                writeBoolean(active);
                writeByte(altPalette);
                writeShort(linkedId);
                writeShort(linkedId2);
                writeShort(linkedId3);
                writeBoolean(alternate);
                writeBoolean(selected);
                break;
            case 13:
                writeShort(width);
                writeShort(height);
                writeByte(0xff & color >> 16);
                writeByte(0xff & color >> 8);
                writeByte(0xff & color);
                writeShort(arcStart);
                writeShort(arcAngle);
                writeBoolean(visible);
                break;
            default:
                break;
        }
        position = saved;
    }

    /**
     * Loads the element, then, when its linkedId is set, loads the element with that id over the
     * same fields. Afterwards the shared fields describe the linked element. The method returns
     * false in every case.
     */
    public static boolean loadLinked(int layout, int index) {
        loadElement(layout, index);
        if (linkedId == -1) {
            return false;
        }
        int saved = position;
        loadElement(layout, findElement(layout, linkedId));
        position = saved;
        return false;
    }

    /**
     * Load, change one field, store: the pattern shared by all the setters below. None of them
     * invalidates the cache image.
     */
    public static void setAlternate(int layout, int index, boolean value) {
        loadElement(layout, index);
        alternate = value;
        storeElement(layout, index);
    }

    /**
     * Changes the animation of element 1 of layout 18. When the value differs, all slots of layout
     * 18 are released, so the next drawLayout rebinds them and starts the new animation.
     */
    public static void setIndicatorAnimation(int value) {
        loadElement(18, 1);
        if (animation != value) {
            releaseAnimations(18);
        }
        animation = value;
        storeElement(18, 1);
    }

    public static void setVisible(int layout, int index, boolean value) {
        loadElement(layout, index);
        visible = value;
        storeElement(layout, index);
    }

    /**
     * The range is inclusive: from 2 to 4 sets elements 2, 3 and 4.
     */
    public static void setVisibleRange(int layout, int from, int to, boolean value) {
        if (from > to) {
            return;
        }
        for (; from <= to; from++) {
            loadElement(layout, from);
            visible = value;
            storeElement(layout, from);
        }
    }

    /**
     * Marks an element selected. With an alternate palette the selection switches the palette.
     * Otherwise an animated element's slot moves to animation + 1 while selected, then the
     * layout's slots are released, so drawLayout rebinds them with the same offset. The linked
     * element is loaded after storing, and animation is left at 0.
     */
    public static void setSelected(int layout, int index, boolean value) {
        loadElement(layout, index);
        selected = value;
        if (altPalette != -1) {
            alternate = value;
        } else if (animation >= 0) {
            int slot;
            if ((slot = findAnimationSlot(layout, elementIndex)) >= 0) {
                animations[slot].play(animation + (value ? 1 : 0), -1);
            }
            releaseAnimations(layout);
        }
        storeElement(layout, index);
        loadLinked(layout, index);
        animation = 0;
    }

    public static void setX(int layout, int index, int x) {
        loadElement(layout, index);
        elementX = x;
        storeElement(layout, index);
    }

    public static void setY(int layout, int index, int y) {
        loadElement(layout, index);
        elementY = y;
        storeElement(layout, index);
    }

    public static void setWidth(int layout, int index, int value) {
        loadElement(layout, index);
        width = value;
        storeElement(layout, index);
    }

    public static void setHeight(int layout, int index, int value) {
        loadElement(layout, index);
        height = value;
        storeElement(layout, index);
    }

    public static void setFrame(int layout, int index, int value) {
        loadElement(layout, index);
        frame = value;
        storeElement(layout, index);
    }

    public static void setActive(int layout, int index, boolean value) {
        loadElement(layout, index);
        active = value;
        storeElement(layout, index);
    }

    public static void setPalette(int layout, int index, int value) {
        loadElement(layout, index);
        palette = value;
        storeElement(layout, index);
    }

    /**
     * Passes the element's rectangle, origin included, to GameUtil.clipTo, as type-10 elements do
     * while drawing.
     */
    public static void applyClip(int layout, int index) {
        loadElement(layout, index);
        GameUtil.clipTo(elementX, elementY, width, height);
    }

    /**
     * Changing the text id drops the cached string, so the next draw resolves the new id.
     */
    public static void setTextId(int layout, int index, int value) {
        loadElement(layout, index);
        textId = value;
        textCache[layout][index] = null;
        storeElement(layout, index);
    }

    /**
     * Sets the displayed string directly. It stays until setTextId clears it or another setText
     * replaces it.
     */
    public static void setText(int layout, int index, String text) {
        textCache[layout][index] = text;
    }

    public static void setLayoutOrigin(int layout, int x, int y) {
        setLayoutOriginX(layout, x);
        setLayoutOriginY(layout, y);
    }

    /**
     * Values are narrowed to short when stored.
     */
    public static void setLayoutOriginX(int layout, int x) {
        layoutOrigins[layout << 1] = (short) x;
    }

    public static void setLayoutOriginY(int layout, int y) {
        layoutOrigins[(layout << 1) + 1] = (short) y;
    }

    /**
     * Loads every layout not yet present from resource file /5: record bytes from entry layout,
     * sequence data from entry layout+64. The shared tables, the offset and id tables among
     * them, are created only on the first call. For each new layout it indexes the
     * tracks, prepares caching and child layouts, then walks the records twice to build offsets
     * and ids.
     */
    public static void loadLayouts() {
        if (layoutData == null) {
            layoutData = new byte[64][];
            layoutOrigins = new short[128];
            cachePoints = new byte[64];
            elementCounts = new int[64];
            elementOffsets = new short[64][];
            elementIds = new short[64][];
        }
        if (animations == null) {
            animations = new TileMapView[12];
            for (int slot = 0; slot < 12; slot++) {
                animations[slot] = new TileMapView();
            }
        }
        if (animationKeys == null) {
            animationKeys = new int[12];
            for (int slot = 0; slot < 12; slot++) {
                animationKeys[slot] = -1;
            }
        }
        if (sequenceIds == null) {
            sequenceCounts = new byte[64];
            sequenceIds = new short[64][];
            sequenceTrackCounts = new byte[64][];
            sequenceFlags = new int[64][];
            sequenceData = new byte[64][];
            layoutBytes = new byte[64][];
            sequenceCounters = new int[64];
            trackOffsets = new short[64][];
            trackActive = new boolean[64][];
            trackTime = new int[64][];
            trackTypes = new byte[64][];
            trackOptions = new byte[64][];
            trackPrevKey = new int[64][];
            trackKey = new int[64][];
            trackEnd = new int[64][];
            trackStartX = new int[64][];
            trackStartY = new int[64][];
            trackTarget = new int[64][];
            trackStartWidth = new int[64][];
            trackStartHeight = new int[64][];
            sequenceScratch = new short[64][];
            activeTrackCount = new short[64];
            activeSequence = new short[64];
            for (int n = 0; n < activeSequence.length; n++) {
                activeSequence[n] = -1;
            }
            activeTrackStart = new short[64];
            layoutElementOffsets = elementOffsets;
        }
        GameUtil.openResource("/5");
        for (int layout = 0; layout < 64; layout++) {
            if (layoutData[layout] == null) {
                layoutData[layout] = GameUtil.loadResource(layout);
                byte[] sequences = GameUtil.loadResource(layout + 64);
                trackTotal = 0;
                short offset = 1;
                // The sequence resource starts with a count byte, then three bytes per sequence:
                // an id short and a track count byte.
                byte sequenceCount = sequences[0];
                sequenceCounts[layout] = sequenceCount;
                if (sequenceCount != 0) {
                    sequenceIds[layout] = new short[sequenceCount];
                    sequenceTrackCounts[layout] = new byte[sequenceCount];
                    sequenceFlags[layout] = new int[sequenceCount];
                    for (int seq = 0; seq < sequenceCount; seq++) {
                        sequenceIds[layout][seq] = getShort(sequences, offset);
                        offset += 2;
                        sequenceTrackCounts[layout][seq] = sequences[offset++];
                        trackTotal += sequenceTrackCounts[layout][seq];
                        sequenceFlags[layout][seq] = 0;
                    }
                    // One extra slot, so the end of every track, including the last, can be read
                    // as the next entry.
                    trackOffsets[layout] = new short[trackTotal + 1];
                    trackActive[layout] = new boolean[trackTotal];
                    trackTime[layout] = new int[trackTotal];
                    trackTypes[layout] = new byte[trackTotal];
                    trackOptions[layout] = new byte[trackTotal];
                    trackPrevKey[layout] = new int[trackTotal];
                    trackKey[layout] = new int[trackTotal];
                    trackEnd[layout] = new int[trackTotal];
                    trackStartX[layout] = new int[trackTotal];
                    trackStartY[layout] = new int[trackTotal];
                    trackTarget[layout] = new int[trackTotal];
                    trackStartWidth[layout] = new int[trackTotal];
                    trackStartHeight[layout] = new int[trackTotal];
                    // Tracks start with no target.
                    for (int track = 0; track < trackTotal; track++) {
                        trackTarget[layout][track] = -1;
                    }
                    sequenceData[layout] = sequences;
                    int track = 0;
                    for (int seq = 0; seq < sequenceCount; seq++) {
                        for (int n = 0; n < sequenceTrackCounts[layout][seq]; n++) {
                            // Each track is only scanned here to find where it ends; no key
                            // command is applied. Its bytes are a type byte, three more bytes for
                            // type 2, a key count short, then keys of a time short, a command
                            // count byte and the commands.
                            trackOffsets[layout][track] = offset;
                            byte type = sequences[offset++];
                            trackTypes[layout][track] = type;
                            if (type == 2) {
                                trackOptions[layout][track] = sequences[offset];
                                offset += 3;
                            }
                            short keyCount = getShort(sequences, offset);
                            offset += 2;
                            for (int key = 0; key < keyCount; key++) {
                                offset += 2;
                                byte commandCount = sequences[offset++];
                                // Skip over the command arguments.
                                for (int command = 0; command < commandCount; command++) {
                                    // Argument sizes per command: 21, 23 and 24 take four bytes,
                                    // 22 and 100 take one, 101 and 102 take two. Any other command
                                    // is taken to have none.
                                    switch (sequences[offset++]) {
                                        case 21:
                                            offset += 4;
                                            break;
                                        case 22:
                                            offset++;
                                            break;
                                        case 23:
                                            offset += 4;
                                            break;
                                        case 24:
                                            offset += 4;
                                            break;
                                        case 100:
                                            offset++;
                                            break;
                                        case 101:
                                            offset += 2;
                                            break;
                                        case 102:
                                            offset += 2;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            track++;
                        }
                    }
                    // Closes the last track, so trackOffsets[t+1] is always the end of track t.
                    trackOffsets[layout][trackTotal] = offset;
                    // Sequence commands patch this same array, so their changes show through
                    // loadElement and drawing.
                    layoutBytes[layout] = layoutData[layout];
                    sequenceScratch[layout] = new short[100];
                    sequenceCounters[layout] = 0;
                }
                // Runs before indexing, so the cache point and child layouts are set up when the
                // layout first loads.
                prepareLayout(layout);
                int length = selectLayout(layout);
                int stored = 0;
                // The shared sprite scratch buffer holds the offsets while records are counted,
                // because the count is not known until the walk ends.
                if (MenuItem.pixelBuffer == null) {
                    MenuItem.pixelBuffer = new int[3127];
                }
                int index = 0;
                // First pass: record each element's start, decode it to advance the cursor, and
                // count it.
                while (position < length) {
                    MenuItem.pixelBuffer[stored++] = position;
                    readHeader(index);
                    readPayload(elementType);
                    elementCounts[layout]++;
                    index++;
                }
                textCache[layout] = new String[elementCounts[layout]];
                elementOffsets[layout] = new short[elementCounts[layout]];
                elementIds[layout] = new short[elementCounts[layout]];
                // Second pass: seek by stored offset and read each element's id into the search
                // table.
                for (int element = 0; element < elementCounts[layout]; element++) {
                    elementOffsets[layout][element] = (short) MenuItem.pixelBuffer[element];
                    loadElement(layout, element);
                    elementIds[layout][element] = (short) elementId;
                }
            }
        }
        GameUtil.endLoad();
    }

    public static int getElementCount(int layout) {
        return elementCounts[layout];
    }

    /**
     * Draws a layout's elements in stored order at offset x, y, so later elements paint over
     * earlier ones. It binds animation slots on the first draw, decides whether the cache may be
     * used, then draws or skips each record. Elements before the cache point are either rendered
     * into the cache image or replaced by one blit of it. Clip, cache and current-graphics state
     * changed during the walk is restored before returning.
     */
    public static void drawLayout(Graphics graphics, int layout, int x, int y) {
        // Clip rectangles of the target and the cache graphics, saved here and restored at the
        // end, because clip elements change them. They are kept per call, so a nested draw of a
        // child layout leaves the caller's saved clips alone. There is no cache graphics until
        // setCacheImage supplies an image.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int cacheClipX = cacheGraphics != null ? cacheGraphics.getClipX() : 0;
        int cacheClipY = cacheGraphics != null ? cacheGraphics.getClipY() : 0;
        int cacheClipWidth = cacheGraphics != null ? cacheGraphics.getClipWidth() : 0;
        int cacheClipHeight = cacheGraphics != null ? cacheGraphics.getClipHeight() : 0;
        // Slots are bound only while the layout owns none; releaseAnimations clears them to force
        // a rebind.
        if (!hasAnimations(layout)) {
            if (!hasAnimations(layout)) {
                // Bind a free animation slot to every animated sprite element.
                int length = selectLayout(layout);
                int index = 0;
                while (position < length) {
                    readHeader(index);
                    // Only sprite types 0 and 12 can be animated, so other records are skipped by
                    // size.
                    if (elementType != 0 && elementType != 12) {
                        skip(payloadSizes[elementType]);
                    } else {
                        readPayload(elementType);
                        if (animation != -1) {
                            int slot = 0;
                            int freeSlot;
                            // Picks the first free slot, or -1 when all twelve are taken; in that
                            // case the element gets no animation.
                            while (true) {
                                if (slot >= 12) {
                                    freeSlot = -1;
                                    break;
                                }
                                if (animationKeys[slot] == -1) {
                                    freeSlot = slot;
                                    break;
                                }
                                slot++;
                            }
                            if (freeSlot != -1) {
                                animationKeys[freeSlot] = layout << 16 | elementIndex;
                                animations[freeSlot].setSpriteSheet(sprites[resourceIndex]);
                                // A type-12 element starts on the next animation while selected; a
                                // type-0 element always starts on its own.
                                animations[freeSlot].play(animation + (elementType != 0 && selected ? 1 : 0), -1);
                            }
                        }
                    }
                    index++;
                }
            }
        }
        // Saved so that a nested drawLayout for a child layout leaves the caller's target
        // unchanged.
        Graphics previous = GameUtil.currentGraphics;
        int length = selectLayout(layout);
        boolean useCache = cacheEnabled;
        boolean savedCache = cacheEnabled;
        // Caching is turned off for this draw when GameScreen.currentScreen is one of GameScreen.uncachedStates;
        // savedCache restores the setting at the end.
        if (cacheEnabled) {
            for (short n = 0; n < GameScreen.uncachedStates.length; n++) {
                if (GameScreen.currentScreen == GameScreen.uncachedStates[n]) {
                    useCache = false;
                    break;
                }
            }
        }
        if (!useCache) {
            cacheEnabled = false;
        }
        int index = 0;
        while (position < length) {
            readHeader(index);
            int drawX = x + elementX;
            int drawY = y + elementY;
            GameUtil.currentGraphics = graphics;
            // Worked case with cachePoints at -5 after invalidation. Elements 0 to 4 draw into the
            // cache image. At index 5 setCacheDirty flips the value to 5, and the positive test
            // below blits the image and suppresses element 5. Later draws skip elements 0 to 4 and
            // blit again at 5. Elements after the point always draw normally.
            if (cacheEnabled) {
                if (cachePoints[layout] < 0) {
                    if (index < -cachePoints[layout]) {
                        GameUtil.currentGraphics = cacheGraphics;
                    } else {
                        setCacheDirty(layout, false);
                    }
                }
                if (cachePoints[layout] > 0 && index <= cachePoints[layout]) {
                    if (index == cachePoints[layout]) {
                        // The cache image is placed at 0,0, not at x, y.
                        GameUtil.drawImage(graphics, cacheImage, 0, 0, 20, false);
                    }
                    // A null target marks the element as skipped; its payload is passed over
                    // below.
                    GameUtil.currentGraphics = null;
                }
            }
            if (GameUtil.currentGraphics != null) {
                readPayload(elementType);
                switch (elementType) {
                    case 0:
                        if (visible) {
                            // A negative palette keeps the sprite's current palette.
                            if (palette >= 0) {
                                sprites[resourceIndex].setPalette(palette);
                            }
                            sprites[resourceIndex].resetFrame();
                            // Animated sprites draw through their bound slot at the draw position
                            // instead of drawing a fixed frame. An element that got no slot draws
                            // its fixed frame.
                            int slot;
                            if (animation >= 0 && (slot = findAnimationSlot(layout, elementIndex)) != -1) {
                                animations[slot].setOrigin(drawX, drawY);
                                animations[slot].draw();
                                break;
                            }
                            sprites[resourceIndex].drawFrame(GameUtil.currentGraphics, frame, drawX, drawY, 0);
                        }
                        break;
                    case 3:
                        {
                            String text;
                            if (visible && (text = getElementText(layout, elementIndex)) != null) {
                                fonts[resourceIndex].setPalette(alternate ? altPalette : palette);
                                // The condition reduces to layout 45, element 14, while
                                // GameScreen.skipFlag is clear; that text is not drawn.
                                if (layout == 45 && (layout != 45 || index == 14 && !GameScreen.skipFlag)) {
                                    break;
                                }
                                fonts[resourceIndex].drawText(GameUtil.currentGraphics, text, drawX, drawY, alignH | alignV);
                            }
                            break;
                        }
                    case 4:
                        {
                            String text;
                            if (visible && (text = getElementText(layout, elementIndex)) != null) {
                                // The check compares references. An unchanged element keeps
                                // returning the same cached String object, so it fires only when
                                // new text is set. With textDelay at 1, the first frame counts
                                // down to 0, and the second accepts the text and resets
                                // dialogScroll.
                                if (text != lastText && layout == 37) {
                                    dialogPending = true;
                                    if (textDelay <= 0) {
                                        textDelay = 1;
                                        lastText = text;
                                        dialogScroll = 0;
                                    } else {
                                        textDelay--;
                                    }
                                } else if (text != lastText && (layout == 59 || layout == 60)) {
                                    if (dialogPending) {
                                        if (textDelay <= 0) {
                                            textDelay = 1;
                                            lastText = text;
                                            if (resetMenuScroll) {
                                                menuScroll = 0;
                                                resetMenuScroll = false;
                                            }
                                            dialogPending = false;
                                        } else {
                                            textDelay--;
                                        }
                                    } else {
                                        lastText = text;
                                        menuScroll = 0;
                                    }
                                }
                                // A negative line height lets the font compute its own.
                                if (lineHeight >= 0) {
                                    fonts[resourceIndex].setLineGap(lineHeight);
                                } else {
                                    fonts[resourceIndex].computeLineGap();
                                }
                                fonts[resourceIndex].setPalette(alternate ? altPalette : palette);
                                if (layout == 6 && elementIndex == 22 || layout == 42 && elementIndex == 6) {
                                    fonts[resourceIndex].setPalette(1);
                                }
                                // Entry 0 of the result is the line count; the rest describes the
                                // wrapped lines.
                                short[] lines = fonts[resourceIndex].wrapText(text, width, false);
                                // Bit 8 of alignH moves the anchor to the right edge and bit 1 to
                                // the middle; bits 0x20 and 2 of alignV do the same vertically.
                                // Example: a box 100 wide with bit 1 set adds 50 to drawX.
                                if ((alignH & 8) != 0) {
                                    drawX += width;
                                } else if ((alignH & 1) != 0) {
                                    drawX += width >> 1;
                                }
                                if ((alignV & 0x20) != 0) {
                                    drawY += height;
                                } else if ((alignV & 2) != 0) {
                                    drawY += height >> 1;
                                }
                                lineCount = lines[0];
                                if (layout == 49 && elementIndex == 6) {
                                    listLines = lineCount;
                                    // Arrows show when lines lie below (scroll + 25 < total) or
                                    // above (scroll > 0) the 25-line window.
                                    if (listScroll + 25 < listLines) {
                                        GameScreen.uiSprites[33].drawFrame(GameUtil.currentGraphics, 4, 123, 190, 17);
                                    }
                                    if (listScroll > 0) {
                                        GameScreen.uiSprites[33].drawFrame(GameUtil.currentGraphics, 2, 123, 55, 17);
                                    }
                                }
                                // Paging applies only beyond nine lines. Example: pageScroll 9 and
                                // pageLines 20 give page 9/9+1 = 2 of (20-1)/9+1 = 3, drawn as
                                // 2/3.
                                if (layout == 42 && elementIndex == 7 && (pageLines = lineCount) > 9) {
                                    GameScreen.uiSprites[33].drawFrame(GameUtil.currentGraphics, 46, 143, 303, 17);
                                    String pageLabel = new StringBuffer().append(pageScroll / 9 + 1).append("/").append((pageLines - 1) / 9 + 1).toString();
                                    fonts[0].drawText(GameUtil.currentGraphics, pageLabel, 120, 306, 17);
                                    GameScreen.uiSprites[33].drawFrame(GameUtil.currentGraphics, 45, 104, 303, 17);
                                }
                                // Layout 37 shows two lines from dialogScroll when the text wraps
                                // to exactly four lines, otherwise three. Layouts 59 and 60 do the
                                // same from menuScroll.
                                if (layout == 37 && lineCount == 4) {
                                    fonts[resourceIndex].drawTextLines(GameUtil.currentGraphics, text, lines, drawX, drawY, dialogScroll, 2, alignH | alignV, lineSpacing);
                                    break;
                                }
                                if (layout == 37) {
                                    fonts[resourceIndex].drawTextLines(GameUtil.currentGraphics, text, lines, drawX, drawY, dialogScroll, 3, alignH | alignV, lineSpacing);
                                    break;
                                }
                                if (layout != 59 && layout != 60 || lineCount != 4) {
                                    if (layout != 59 && layout != 60) {
                                        if (layout == 49 && elementIndex == 6) {
                                            fonts[resourceIndex].drawTextLines(GameUtil.currentGraphics, text, lines, drawX, drawY, listScroll, 25, alignH | alignV, lineSpacing);
                                            break;
                                        }
                                        if (layout == 42 && elementIndex == 7) {
                                            fonts[resourceIndex].drawTextLines(GameUtil.currentGraphics, text, lines, drawX, drawY, pageScroll, 9, alignH | alignV, lineSpacing);
                                            break;
                                        }
                                        // Any other text box uses its stored firstLine and
                                        // visibleLines.
                                        fonts[resourceIndex].drawTextLines(GameUtil.currentGraphics, text, lines, drawX, drawY, firstLine, visibleLines, alignH | alignV, lineSpacing);
                                        break;
                                    }
                                    fonts[resourceIndex].drawTextLines(GameUtil.currentGraphics, text, lines, drawX, drawY, menuScroll, 3, alignH | alignV, lineSpacing);
                                    break;
                                }
                                fonts[resourceIndex].drawTextLines(GameUtil.currentGraphics, text, lines, drawX, drawY, menuScroll, 2, alignH | alignV, lineSpacing);
                            }
                            break;
                        }
                    case 5:
                        if (visible) {
                            // A top byte of 0xFF makes color >> 24 equal -1, and that colour takes
                            // the plain rectangle path. Other colours are filled through
                            // fillAlphaRect, unless GameScreen.lowDetail is set, in which case they take
                            // the plain path too.
                            if (color >> 24 == -1) {
                                GameUtil.setColorArgb(color);
                                if (rounded) {
                                    // Rounded rectangles are one pixel smaller in each direction
                                    // and use an arc of 10.
                                    GameUtil.drawRoundRect(drawX, drawY, width - 1, height - 1, 10);
                                    break;
                                }
                                GameUtil.drawRect(drawX, drawY, width, height);
                                break;
                            }
                            if (!GameScreen.lowDetail) {
                                GameUtil.setFillColor(color);
                                GameUtil.fillRectBlended(GameUtil.currentGraphics, drawX, drawY, width, height);
                                break;
                            }
                            GameUtil.setColorArgb(color);
                            if (rounded) {
                                GameUtil.drawRoundRect(drawX, drawY, width - 1, height - 1, 10);
                                break;
                            }
                            GameUtil.drawRect(drawX, drawY, width, height);
                        }
                        break;
                    case 6:
                        if (visible) {
                            GameUtil.fillGradient(drawX, drawY, width, height, color, endColor, gradientSteps);
                        }
                        break;
                    case 7:
                        if (visible && childLayout != -1) {
                            // The recursive call moves the shared cursor, layout and origin, so
                            // they are saved and reselected afterwards; otherwise the parent walk
                            // would continue inside the child's bytes. Caching is off for the
                            // child because the cache points belong to the parent walk.
                            int savedLayout = currentLayout;
                            int savedPosition = position;
                            boolean savedEnabled = cacheEnabled;
                            cacheEnabled = false;
                            drawLayout(GameUtil.currentGraphics, childLayout, drawX, drawY);
                            cacheEnabled = savedEnabled;
                            selectLayout(savedLayout);
                            position = savedPosition;
                        }
                        break;
                    case 8:
                        if (visible) {
                            // Points are offsets from the layout origin plus the draw offset, not
                            // from elementX and elementY.
                            int baseX = originX + x;
                            int baseY = originY + y;
                            GameUtil.setColorArgb(color);
                            GameUtil.fillTriangle(pointX1 + baseX, pointY1 + baseY, pointX2 + baseX, pointY2 + baseY, pointX3 + baseX, pointY3 + baseY);
                        }
                        break;
                    case 9:
                        if (visible) {
                            int baseX = originX + x;
                            int baseY = originY + y;
                            GameUtil.setColorArgb(color);
                            GameUtil.drawLine(pointX1 + baseX, pointY1 + baseY, pointX2 + baseX, pointY2 + baseY);
                        }
                        break;
                    case 10:
                        // Clip boxes either follow the draw position or use the stored coordinates
                        // alone, without origin or draw offset.
                        if (clipRelative) {
                            GameUtil.clipTo(drawX, drawY, width, height);
                            break;
                        }
                        GameUtil.clipTo(elementX - originX, elementY - originY, width, height);
                        break;
                    case 12:
                        if (visible) {
                            if (palette >= 0) {
                                // For type 12, a non-negative palette switches to altPalette while
                                // alternate is set.
                                sprites[resourceIndex].setPalette(alternate ? altPalette : palette);
                            }
                            sprites[resourceIndex].resetFrame();
                            int slot;
                            if (animation >= 0 && (slot = findAnimationSlot(layout, elementIndex)) != -1) {
                                animations[slot].setOrigin(drawX, drawY);
                                animations[slot].draw();
                            } else if (layout == 41) {
                                // In layout 41 the fields of element 0 replace this element's and
                                // are drawn at this element's position. A visible, active element
                                // 0 shows frame 3 unless GameScreen.lowDetail is set or GameScreen.currentScreen is 8.
                                // Otherwise it shows frame, plus one while selected.
                                loadElement(layout, 0);
                                // Frame 0 is not drawn while GameScreen.currentScreen is 12 and GameScreen.subState is
                                // 18.
                                if (GameScreen.currentScreen != 12 || GameScreen.subState != 18 || frame != 0) {
                                    if (visible && active && !GameScreen.lowDetail && GameScreen.currentScreen != 8) {
                                        sprites[resourceIndex].drawFrame(GameUtil.currentGraphics, 3, drawX, drawY, 0);
                                    } else {
                                        sprites[resourceIndex].drawFrame(GameUtil.currentGraphics, frame + (selected ? 1 : 0), drawX, drawY, 0);
                                    }
                                }
                            } else if (GameScreen.currentScreen != 12 || GameScreen.subState != 18 || frame != 0) {
                                // The selection highlight appears for resourceIndex 1 only while
                                // GameScreen.activeLayout is 18. In layout 22 it appears only for the
                                // element at GameScreen.selectedIndex, and only while that layout is
                                // active.
                                if (resourceIndex == 1 && GameScreen.activeLayout != 18) {
                                    selected = false;
                                }
                                if (layout == 22) {
                                    if (GameScreen.activeLayout != 22) {
                                        selected = false;
                                    }
                                    if (index != GameScreen.selectedIndex) {
                                        selected = false;
                                    }
                                }
                                sprites[resourceIndex].drawFrame(GameUtil.currentGraphics, frame + (selected ? 1 : 0), drawX, drawY, 0);
                            }
                            // Frames still in use are also drawn into GameScreen.frameGraphics at 0,0.
                            // Otherwise the sprite's image, mask, offsets and cache for that frame
                            // are cleared.
                            if (sprites[resourceIndex].getFrameUseCount(frame) > 0) {
                                sprites[resourceIndex].drawFrame(GameScreen.frameGraphics, frame, 0, 0, 0);
                            } else {
                                sprites[resourceIndex].clearFrameImage(frame);
                                sprites[resourceIndex].clearFramePixels(frame);
                                sprites[resourceIndex].clearFrameModules(frame);
                                sprites[resourceIndex].clearFrameCache();
                            }
                            // Loads the element and its linked element into the shared fields.
                            // Position is restored, so the walk continues at the next record.
                            loadLinked(layout, index);
                        }
                        break;
                    case 13:
                        if (visible) {
                            GameUtil.setColorArgb(color);
                            GameUtil.drawArc(drawX, drawY, width, height, arcStart, arcAngle);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // A skipped element advances by its payload size, which keeps the walk aligned
                // with the next header.
                skip(payloadSizes[elementType]);
            }
            index++;
        }
        // Restores the target and the clips, so clip elements in this layout do not affect later
        // drawing.
        GameUtil.currentGraphics = previous;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (cacheGraphics != null) {
            cacheGraphics.setClip(cacheClipX, cacheClipY, cacheClipWidth, cacheClipHeight);
        }
        cacheEnabled = savedCache;
    }

    /**
     * Returns the cached string, resolving textId through GameUtil.getText on first use and
     * caching the result. It relies on the textId field of the element just decoded. When nothing
     * is cached and textId is -1 it returns null, and the caller then skips the element.
     */
    private static String getElementText(int layout, int index) {
        String text;
        if ((text = textCache[layout][index]) == null && textId != -1) {
            text = GameUtil.getText(textId);
            textCache[layout][index] = text;
        }
        return text;
    }

    /**
     * Returns the slot owned by the key layout << 16 | index, or -1 when no slot matches or the
     * key table does not exist yet.
     */
    private static final int findAnimationSlot(int layout, int index) {
        int key = layout << 16 | index;
        if (animationKeys != null) {
            for (int slot = 0; slot < 12; slot++) {
                if (animationKeys[slot] == key) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Applies the speed to every slot owned by the layout. A free slot holds -1, whose upper half
     * 0xffff never equals a layout index below 64.
     */
    public static void setAnimationSpeed(int layout, int speed) {
        for (int slot = 0; slot < 12; slot++) {
            if ((animationKeys[slot] >> 16 & 0xffff) == layout) {
                animations[slot].setSpeed(speed);
            }
        }
    }

    /**
     * Plays the animation of every bound slot on by the time that passed.
     */
    public static void advanceAnimations(int delta) {
        for (int slot = 0; slot < 12; slot++) {
            if (animationKeys[slot] != -1) {
                animations[slot].advance(delta);
            }
        }
    }

    /**
     * Frees every slot of the layout, stopping its animation and detaching its sprite, so the next
     * drawLayout binds the layout's elements afresh.
     */
    public static void releaseAnimations(int layout) {
        if (animationKeys == null) {
            return;
        }
        for (int slot = 0; slot < 12; slot++) {
            if ((animationKeys[slot] >> 16 & 0xffff) == layout) {
                animationKeys[slot] = -1;
                animations[slot].play(-1, 1);
                animations[slot].setSpriteSheet(null);
            }
        }
    }

    /**
     * True when any slot belongs to the layout; drawLayout treats false as the signal to bind
     * slots.
     */
    private static boolean hasAnimations(int layout) {
        for (int slot = 0; slot < 12; slot++) {
            if ((animationKeys[slot] >> 16 & 0xffff) == layout) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-null image turns caching on and supplies a Graphics to draw into; null turns it off.
     */
    public static void setCacheImage(Image image) {
        cacheImage = image;
        cacheGraphics = (cacheEnabled = image != null) ? image.getGraphics() : null;
    }

    /**
     * While the layout's cache point is still 0, finds the first type-11 record whose flag is set,
     * stores its index, and flips it negative so the first draw builds the cache. Included child
     * layouts are then prepared the same way, recursively.
     */
    private static void prepareLayout(int layout) {
        if (cachePoints[layout] == 0) {
            int length = selectLayout(layout);
            int index = 0;
            while (position < length) {
                readHeader(index);
                if (elementType == 11) {
                    readPayload(11);
                    if (cacheMarker) {
                        // Example: a marker at index 5 stores 5, and setCacheDirty turns it into
                        // -5.
                        cachePoints[currentLayout] = (byte) index;
                        setCacheDirty(currentLayout, true);
                        break;
                    }
                } else {
                    skip(payloadSizes[elementType]);
                }
                index++;
            }
        }
        // Collect the included child layouts and prepare them as well.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Child ids are gathered first and recursed into afterwards, because the recursion moves
        // the shared cursor and would break this walk.
        int length = selectLayout(layout);
        int index = 0;
        while (position < length) {
            readHeader(index);
            if (elementType == 7) {
                readPayload(7);
                if (childLayout != -1) {
                    stream.write(childLayout);
                }
            } else {
                skip(payloadSizes[elementType]);
            }
            index++;
        }
        byte[] children = stream.toByteArray();
        for (int n = 0; n < children.length; n++) {
            // Child ids were written as single bytes, so the mask recovers values from 0 to 255.
            // A child that is not loaded yet is prepared when loadLayouts reaches it.
            if (layoutData[0xff & children[n]] != null) {
                prepareLayout(0xff & children[n]);
            }
        }
    }

    /**
     * Makes the next draw of the layout rebuild its cache image; needed after changing any element
     * before the cache point.
     */
    public static void invalidateCache(int layout) {
        setCacheDirty(layout, true);
    }

    /**
     * Flips the sign of the cache point: a positive value becomes negative (rebuild) when dirty, a
     * negative one becomes positive (use) when clean. Zero, meaning no cache point, never changes.
     * Example: 5 made dirty becomes -5; -5 made clean becomes 5.
     */
    private static void setCacheDirty(int layout, boolean dirty) {
        if (dirty ? cachePoints[layout] > 0 : cachePoints[layout] < 0) {
            cachePoints[layout] = (byte) -cachePoints[layout];
        }
    }

    /**
     * Stops the track and drops its target; startSequence sets times and keys again.
     */
    private static void resetTrack(int layout, int track) {
        trackActive[layout][track] = false;
        trackTarget[layout][track] = -1;
    }

    /**
     * Starts a sequence by index. Each of its tracks restarts at time -1, its end is set to the
     * next track's offset, type 2 gets a target id, and trackKey points at the first key.
     * The first update runs at once, so keys at time 0 apply before returning. An invalid index
     * sets sequenceFinished and returns false.
     */
    static boolean startSequence(int layout, int sequence, boolean loop) {
        sequenceFinished = false;
        if (isValidSequence(layout, sequence)) {
            activeSequence[layout] = (short) sequence;
            int start = 0;
            // Example: track counts 2, 3 and 1 with sequence 2 give a first track of 5.
            for (int n = 0; n < sequence; n++) {
                start += sequenceTrackCounts[layout][n];
            }
            activeTrackStart[layout] = (short) start;
            activeTrackCount[layout] = sequenceTrackCounts[layout][sequence];
            for (int n = 0; n < activeTrackCount[layout]; n++) {
                int track = activeTrackStart[layout] + n;
                resetTrack(layout, track);
                trackActive[layout][track] = true;
                trackTime[layout][track] = -1;
                trackPrevKey[layout][track] = -1;
                trackEnd[layout][track] = trackOffsets[layout][track + 1];
                trackStartX[layout][track] = 0;
                trackStartY[layout][track] = 0;
                // In a type-2 track, the target short follows the type and option bytes; other
                // tracks go straight from the type byte to the key count short, which leads to
                // the first key.
                int offset = trackOffsets[layout][track] + 1;
                switch (trackTypes[layout][track]) {
                    case 2:
                        {
                            offset++;
                            trackTarget[layout][track] = getShort(sequenceData[layout], offset);
                            offset += 2;
                            break;
                        }
                    default:
                        break;
                }
                offset += 2;
                trackKey[layout][track] = offset;
            }
            if (loop) {
                sequenceFlags[layout][sequence] |= 1;
            }
            updateSequence(layout);
            return true;
        }
        sequenceFinished = true;
        return false;
    }

    /**
     * Advances the layout's playing sequence by one frame. Each track counts up; when its time
     * equals the next key's time, it applies that key's commands to its target and moves on.
     * Between keys, a type-2 track with option bit 0 interpolates. Returns true when the sequence
     * has just finished or no valid sequence is playing, and false while it runs.
     */
    static boolean updateSequence(int layout) {
        short sequence;
        if ((sequence = activeSequence[layout]) >= 0 && isValidSequence(layout, sequence)) {
            int finished = 1;
            for (int n = 0; n < activeTrackCount[layout]; n++) {
                int track = activeTrackStart[layout] + n;
                int trackDone;
                // A track with no key left counts as finished. A track that applies its last key
                // in this frame reports finished only on the next update.
                if (track < trackKey[layout].length && trackKey[layout][track] != -1) {
                    trackTime[layout][track]++;
                    short keyTime = getShort(sequenceData[layout], trackKey[layout][track]);
                    if (trackTime[layout][track] == keyTime) {
                        // The key frame is reached: apply its commands.
                        int offset = trackKey[layout][track] + 2;
                        // Commands follow the key time and a count byte. Each case must consume
                        // exactly its argument bytes, or the next command would be read from the
                        // wrong offset.
                        int commandCount = sequenceData[layout][offset++] & 0xff;
                        for (int c = 0; c < commandCount; c++) {
                            int command = sequenceData[layout][offset++] & 0xff;
                            switch (command) {
                                case 21:
                                    {
                                        short targetX = getShort(sequenceData[layout], offset);
                                        offset += 2;
                                        short targetY = getShort(sequenceData[layout], offset);
                                        offset += 2;
                                        int target = trackTarget[layout][track];
                                        int element = findElement(layout, target);
                                        // Move: writes x and y into the record. An element of type
                                        // 14 also moves the layout origin.
                                        writePosition(layout, element, targetX, targetY);
                                        loadElement(layout, element);
                                        if (elementType == 14) {
                                            setLayoutOrigin(layout, targetX, targetY);
                                        }
                                        break;
                                    }
                                case 22:
                                    {
                                        int value = sequenceData[layout][offset++] & 0xff;
                                        int target = trackTarget[layout][track];
                                        int element = findElement(layout, target);
                                        // Only elements that currently have an animation receive
                                        // the new animation value.
                                        readElementState(layout, element);
                                        if (tweenAnimation != -1) {
                                            tweenAnimation = value;
                                            writeElementState(layout, element);
                                        }
                                        break;
                                    }
                                case 23:
                                    {
                                        int flags = getInt(sequenceData[layout], offset);
                                        offset += 4;
                                        int target = trackTarget[layout][track];
                                        int element = findElement(layout, target);
                                        readElementState(layout, element);
                                        // Command 23 shows the element when bit 0x800000 of its
                                        // argument is clear; command 24 shows it when the bit is
                                        // set.
                                        tweenVisible = (flags & 0x800000) == 0;
                                        writeElementState(layout, element);
                                        break;
                                    }
                                case 24:
                                    {
                                        int flags = getInt(sequenceData[layout], offset);
                                        offset += 4;
                                        int target = trackTarget[layout][track];
                                        int element = findElement(layout, target);
                                        readElementState(layout, element);
                                        tweenVisible = (flags & 0x800000) != 0;
                                        writeElementState(layout, element);
                                        break;
                                    }
                                case 100:
                                    {
                                        offset++;
                                        int target = trackTarget[layout][track];
                                        int element = findElement(layout, target);
                                        // The one-byte argument is passed over, and the element's
                                        // visibility and animation are written back unchanged.
                                        readElementState(layout, element);
                                        writeElementState(layout, element);
                                        break;
                                    }
                                case 101:
                                    {
                                        tweenWidth = getShort(sequenceData[layout], offset);
                                        offset += 2;
                                        int target = trackTarget[layout][track];
                                        writeWidth(layout, findElement(layout, target));
                                        break;
                                    }
                                case 102:
                                    {
                                        tweenHeight = getShort(sequenceData[layout], offset);
                                        offset += 2;
                                        int target = trackTarget[layout][track];
                                        writeHeight(layout, findElement(layout, target));
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        trackStartX[layout][track] = 0;
                        trackStartY[layout][track] = 0;
                        trackStartWidth[layout][track] = 0;
                        trackStartHeight[layout][track] = 0;
                        // The applied key starts the next span. offset now points past its
                        // commands, at the next key or at the track end.
                        trackPrevKey[layout][track] = trackKey[layout][track];
                        if (offset >= trackEnd[layout][track]) {
                            trackKey[layout][track] = -1;
                        } else {
                            trackKey[layout][track] = offset;
                            switch (trackTypes[layout][track]) {
                                case 2:
                                    {
                                        // Remember the start values for interpolating towards the next key.
                                        byte nextCount = sequenceData[layout][offset + 2];
                                        int cursor = offset + 2;
                                        for (int c = 0; c < nextCount; c++) {
                                            int command = sequenceData[layout][++cursor] & 0xff;
                                            switch (command) {
                                                case 21:
                                                    {
                                                        int target = trackTarget[layout][track];
                                                        int element = findElement(layout, target);
                                                        // Start x and y are read raw from the record,
                                                        // relative to the layout origin, matching what
                                                        // writePosition stores.
                                                        int elementOffset = layoutElementOffsets[layout][element];
                                                        elementOffset += 3;
                                                        tweenX = getShort(layoutBytes[layout], elementOffset);
                                                        elementOffset += 2;
                                                        tweenY = getShort(layoutBytes[layout], elementOffset);
                                                        trackStartX[layout][track] = tweenX;
                                                        trackStartY[layout][track] = tweenY;
                                                        cursor += 2;
                                                        cursor += 2;
                                                        break;
                                                    }
                                                case 22:
                                                    {
                                                        int value = sequenceData[layout][++cursor] & 0xff;
                                                        int target = trackTarget[layout][track];
                                                        readElementState(layout, findElement(layout, target));
                                                        tweenAnimation = value;
                                                        break;
                                                    }
                                                case 23:
                                                    {
                                                        int flags = getInt(sequenceData[layout], cursor + 1);
                                                        cursor += 4;
                                                        int target = trackTarget[layout][track];
                                                        int element = findElement(layout, target);
                                                        readElementState(layout, element);
                                                        tweenVisible = (flags & 0x800000) == 0;
                                                        writeElementState(layout, element);
                                                        break;
                                                    }
                                                case 24:
                                                    {
                                                        int flags = getInt(sequenceData[layout], cursor + 1);
                                                        cursor += 4;
                                                        int target = trackTarget[layout][track];
                                                        int element = findElement(layout, target);
                                                        readElementState(layout, element);
                                                        tweenVisible = (flags & 0x800000) != 0;
                                                        writeElementState(layout, element);
                                                        break;
                                                    }
                                                case 100:
                                                    {
                                                        cursor++;
                                                        int target = trackTarget[layout][track];
                                                        int element = findElement(layout, target);
                                                        readElementState(layout, element);
                                                        writeElementState(layout, element);
                                                        break;
                                                    }
                                                case 101:
                                                    {
                                                        int target = trackTarget[layout][track];
                                                        int element = findElement(layout, target);
                                                        // The width sits right after the seven-byte header,
                                                        // and the height two bytes further on.
                                                        int elementOffset = layoutElementOffsets[layout][element];
                                                        elementOffset++;
                                                        elementOffset += 6;
                                                        tweenWidth = getShort(layoutBytes[layout], elementOffset);
                                                        trackStartWidth[layout][track] = tweenWidth;
                                                        cursor += 2;
                                                        break;
                                                    }
                                                case 102:
                                                    {
                                                        int target = trackTarget[layout][track];
                                                        int element = findElement(layout, target);
                                                        int elementOffset = layoutElementOffsets[layout][element];
                                                        elementOffset++;
                                                        elementOffset += 6;
                                                        elementOffset += 2;
                                                        tweenHeight = getShort(layoutBytes[layout], elementOffset);
                                                        trackStartHeight[layout][track] = tweenHeight;
                                                        cursor += 2;
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    } else if ((trackOptions[layout][track] & 1) != 0 && trackTypes[layout][track] == 2 && trackPrevKey[layout][track] != -1) {
                        // Between two keys: interpolate linearly. Before the first key there is
                        // nothing to interpolate from.
                        int time = trackTime[layout][track];
                        // Example: start x 0, target 100, keys at times 10 and 20, time 15 gives 0
                        // + 100*(15-10)/(20-10) = 50. Integer division truncates toward zero.
                        short startTime = getShort(sequenceData[layout], trackPrevKey[layout][track]);
                        short endTime = getShort(sequenceData[layout], trackKey[layout][track]);
                        int cursor = trackKey[layout][track] + 2;
                        int commandCount = sequenceData[layout][cursor++] & 0xff;
                        for (int c = 0; c < commandCount; c++) {
                            int command = sequenceData[layout][cursor++] & 0xff;
                            switch (command) {
                                case 21:
                                    {
                                        // Target x and y are the two shorts after the command
                                        // byte; each command reads its arguments at the cursor
                                        // and moves it past them.
                                        short targetX = getShort(sequenceData[layout], cursor);
                                        short targetY = getShort(sequenceData[layout], cursor + 2);
                                        int currentX = trackStartX[layout][track] + (targetX - trackStartX[layout][track]) * (time - startTime) / (endTime - startTime);
                                        int currentY = trackStartY[layout][track] + (targetY - trackStartY[layout][track]) * (time - startTime) / (endTime - startTime);
                                        cursor += 4;
                                        int element = findElement(layout, trackTarget[layout][track]);
                                        writePosition(layout, element, currentX, currentY);
                                        loadElement(layout, element);
                                        if (elementType == 14) {
                                            setLayoutOrigin(layout, currentX, currentY);
                                        }
                                        break;
                                    }
                                case 101:
                                    {
                                        short targetWidth = getShort(sequenceData[layout], cursor);
                                        cursor += 2;
                                        tweenWidth = trackStartWidth[layout][track] + (targetWidth - trackStartWidth[layout][track]) * (time - startTime) / (endTime - startTime);
                                        writeWidth(layout, findElement(layout, trackTarget[layout][track]));
                                        break;
                                    }
                                case 102:
                                    {
                                        short targetHeight = getShort(sequenceData[layout], cursor);
                                        cursor += 2;
                                        tweenHeight = trackStartHeight[layout][track] + (targetHeight - trackStartHeight[layout][track]) * (time - startTime) / (endTime - startTime);
                                        writeHeight(layout, findElement(layout, trackTarget[layout][track]));
                                        break;
                                    }
                                case 22:
                                case 100:
                                    cursor++;
                                    break;
                                case 23:
                                case 24:
                                    cursor += 4;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    trackDone = 0;
                } else {
                    trackDone = 1;
                }
                // The sequence finishes only when every track reports done.
                finished &= trackDone;
            }
            if (finished != 0) {
                // A looping sequence restarts from time -1. Any other sequence clears the layout's
                // active sequence and resets its tracks.
                if ((sequenceFlags[layout][sequence] & 1) != 0) {
                    startSequence(layout, sequence, true);
                } else {
                    activeSequence[layout] = -1;
                    for (int n = 0; n < activeTrackCount[layout]; n++) {
                        resetTrack(layout, activeTrackStart[layout] + n);
                    }
                    sequenceFinished = true;
                }
                return true;
            }
        }
        // With no sequence playing, activeSequence is -1, which is invalid, so the result is true.
        if (!isValidSequence(layout, sequence)) {
            return true;
        }
        return false;
    }

    /**
     * An index is valid when it is non-negative and below the layout's sequence count, so a layout
     * without sequences has no valid index.
     */
    static boolean isValidSequence(int layout, int sequence) {
        if (sequence >= 0 && sequenceCounts[layout] > sequence) {
            return true;
        }
        return false;
    }

    /**
     * Writes at record offsets 3 and 5, the x and y shorts after the type and id, without adding
     * the layout origin.
     */
    private static void writePosition(int layout, int element, int x, int y) {
        int offset = layoutElementOffsets[layout][element];
        offset += 3;
        putShort(layoutBytes[layout], offset, (short) x);
        offset += 2;
        putShort(layoutBytes[layout], offset, (short) y);
    }

    /**
     * For a sprite record of type 0 or 12, reads payload byte 3 as the visible flag and byte 5 as
     * the animation. Any other type leaves the tween fields as they were.
     */
    private static void readElementState(int layout, int element) {
        int offset = layoutElementOffsets[layout][element];
        byte type = layoutBytes[layout][offset];
        offset++;
        offset += 6;
        switch (type) {
            case 0:
                tweenVisible = layoutBytes[layout][offset + 3] != 0;
                tweenAnimation = layoutBytes[layout][offset + 5];
                return;
            case 12:
                tweenVisible = layoutBytes[layout][offset + 3] != 0;
                tweenAnimation = layoutBytes[layout][offset + 5];
                break;
            default:
                break;
        }
    }

    /**
     * Writes tweenWidth into the first payload short, which holds the width for types 1, 4, 10 and
     * 13.
     */
    private static void writeWidth(int layout, int element) {
        int offset = layoutElementOffsets[layout][element];
        offset++;
        offset += 6;
        putShort(layoutBytes[layout], offset, (short) tweenWidth);
    }

    private static void writeHeight(int layout, int element) {
        int offset = layoutElementOffsets[layout][element];
        offset++;
        offset += 6;
        offset += 2;
        putShort(layoutBytes[layout], offset, (short) tweenHeight);
    }

    /**
     * Writes tweenVisible into payload byte 3 of a sprite record. When an animation slot is bound
     * to the element, it also switches that slot and stores tweenAnimation in byte 5.
     */
    private static void writeElementState(int layout, int element) {
        int offset = layoutElementOffsets[layout][element];
        byte type = layoutBytes[layout][offset];
        offset++;
        offset += 6;
        switch (type) {
            case 0:
                {
                    layoutBytes[layout][offset + 3] = (byte) (tweenVisible ? 1 : 0);
                    int slot;
                    if ((slot = findAnimationSlot(layout, element)) != -1) {
                        animations[slot].restartAt(tweenAnimation, -1);
                        layoutBytes[layout][offset + 5] = (byte) tweenAnimation;
                        return;
                    }
                    break;
                }
            case 12:
                {
                    layoutBytes[layout][offset + 3] = (byte) (tweenVisible ? 1 : 0);
                    int slot;
                    if ((slot = findAnimationSlot(layout, element)) != -1) {
                        animations[slot].restartAt(tweenAnimation, -1);
                        layoutBytes[layout][offset + 5] = (byte) tweenAnimation;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Writes low byte first and returns the offset just past the two bytes.
     */
    private static int putShort(byte[] bytes, int offset, short value) {
        bytes[offset++] = (byte) value;
        bytes[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static short getShort(byte[] bytes, int offset) {
        return (short) (bytes[offset++] & 0xff | (bytes[offset] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit read: bytes 01 00 80 00 give 0x800001.
     */
    private static int getInt(byte[] bytes, int offset) {
        return bytes[offset++] & 0xff | (bytes[offset++] & 0xff) << 8 | (bytes[offset++] & 0xff) << 16 | (bytes[offset] & 0xff) << 24;
    }

    /**
     * True when the layout has no sequences or none is playing; false while one runs.
     */
    public static boolean isFinished(int layout) {
        if (sequenceCounts[layout] != 0 && activeSequence.length - 1 >= layout && activeSequence[layout] != -1) {
            return false;
        }
        return true;
    }
}
