/*
 * Checks that the star key (42) finds nothing two tiles from the drop, but one step nearer shows
 * the found-item banner, adds item 5, raises inventoryCount to 4 and empties itemDropCount.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** '*' next to a drop takes it, and only next to it. */
public class PickUpTest extends World {

    @Test
    public void starBesideTheDropFindsTheJadePendant() {
        newGame();
        step(-2, 1);
        down(42);
        sleep(400);
        up(42);
        assertEquals("two tiles away nothing is found", 0, res().menuState);
        step(-1, 1);
        keyUntil(42, () -> res().menuState == 2, "the banner");
        banner("找到物品:玉佩");
        waitFor(() -> count(5) == 1, "item 5");
        assertEquals(4, get(canvas, "inventoryCount"));
        assertEquals(0, get(canvas, "itemDropCount"));
    }
}
