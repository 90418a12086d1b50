import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test helper: layouts and sequence tables of the test's own, put into the layout pack /5 in place
 * of the shipped entries and loaded by GameBase.loadLayouts, as the game loads the pack.
 */
final class LayoutPack {
    /** Loads the pack with the given entries (pairs of entry index and hex bytes) replaced. */
    static void load(Object... replaced) throws Exception {
        Path file = Paths.get(GameUtil.class.getResource("/5").toURI());
        byte[] shipped = Files.readAllBytes(file);
        // the 64 layouts and their 64 sequence tables, read by the game's own pack reader
        byte[][] entries = new byte[128][];
        GameUtil.openResource("/5");
        for (int i = 0; i < entries.length; i++) {
            entries[i] = GameUtil.loadResource(i);
        }
        GameUtil.endLoad();
        for (int i = 0; i < replaced.length; i += 2) {
            String hex = ((String) replaced[i + 1]).replace(" ", "");
            entries[(Integer) replaced[i]] = new byte[hex.length() / 2];
            for (int b = 0; b < hex.length() / 2; b++) {
                entries[(Integer) replaced[i]][b] = (byte) Integer.parseInt(hex.substring(2 * b, 2 * b + 2), 16);
            }
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        out.writeShort(entries.length);
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
            out.write(entry);
        }
        // every layout and sequence table is loaded again, from the changed pack
        for (String table : new String[] {"layoutData", "sequenceIds"}) {
            Field field = GameBase.class.getDeclaredField(table);
            field.setAccessible(true);
            field.set(null, null);
        }
        Files.write(file, pack.toByteArray());
        try {
            GameBase.loadLayouts();
        } finally {
            Files.write(file, shipped);
        }
    }
}
