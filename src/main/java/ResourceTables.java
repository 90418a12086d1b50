import java.util.Hashtable;

public final class ResourceTables {
   static Hashtable cache;
   static byte[] rawData;
   static byte[] packedData;
   static int[] offsets;

}
