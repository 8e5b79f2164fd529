import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Emulator emulator;

    @After
    public void stop() {
        if (null != emulator) {
            emulator.stop();
        }
    }

    @Test
    public void gameBehindTheGateReachesTheFirstSplash() throws Exception {
        emulator = Emulator.start("Realio", null);
        emulator.waitScreen(1, 5000);
        assertEquals(3, Emulator.field(Emulator.field(emulator.canvas(), "currentScreen"), "backgroundId"));
    }
}
