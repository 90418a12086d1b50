/*
 * Holds four static glyph tables, a lookup index and three arrays, shared package-wide.
 */
import java.util.Hashtable;

public final class FontData {
   static Hashtable glyphIndex;
   static byte[] glyphWidths;
   static byte[] glyphStrokes;
   static int[] glyphOffsets;

}
