import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.app.Headless;

/** The MIDlet started the way the emulator starts it, without the licence data /_bb. */
public class StartTest {
    @Test
    public void theStartEndsAtTheLicenceCheckBeforeTheGameIsCreated() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftCIVI"});
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("notifyDestroyed"));
        assertNull(GloftCIVI.engine);
        // the splash never finished, so the engine's clock never started
        assertEquals(0L, MenuItem.getTimeMillis());
    }
}
