/*
 * Checks that the fifth title item, reached with four down presses from the first, destroys
 * GameMIDlet, sets exitRequested and clears running.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

    @Test
    public void titleItemFourDestroysTheMidlet() {
        start();
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-6);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), "the MIDlet destroyed");
        assertTrue(GameMIDlet.exitRequested);
        assertTrue(!GameMIDlet.running);
    }
}
