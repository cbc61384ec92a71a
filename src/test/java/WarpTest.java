/*
 * Walks into the warp before the elder has spoken and checks the message, that the map stays 0 and
 * that the leader stays at (7, 28). It then goes to the field and back, checking map, tile and
 * stats[0] at each end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A blocked warp steps the leader back with the message; open warps go both ways. */
public class WarpTest extends World {

    @Test
    public void warpsAreBlockedUntilTheElderSpeaksThenGoBothWays() {
        newGame();
        keyUntil(-1, () -> res().menuState == 2, "the blocked warp's message");
        assertEquals("先去东边找村长谈谈吧。", res().message);
        assertEquals(0, canvas.currentMap);
        at(7, 28);
        close();
        step(-2, 5);
        toField();
        at(12, 28);
        assertEquals(2, leader().stats[0]);
        keyUntil(-2, () -> p() == 13, "the warp back");
        waitFor(() -> canvas.currentMap == 0 && p() == 7, "map 0");
        tick();
        at(7, 28);
        assertEquals(1, leader().stats[0]);
    }
}
