/*
 * Walks a new game to the elder's type 2 trigger and checks that his dialogue has side 2's fourth
 * unit as header and spends row 0. It then takes the warp to map 1, where row 1 brings the
 * passer-by's dialogue, is spent, and leaves 140 gold once script 3 ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A type 2 trigger beside the elder and a type 1 trigger on a tile of map 1. */
public class TriggerTest extends World {

    @Test
    public void triggersRunTheirScripts() {
        newGame();
        keyUntil(-4, () -> phase() == 1, "the elder's trigger");
        at(12, 31);
        waitFor(() -> res().menuState == 2, "the elder's dialogue");
        assertSame(GameCanvas.units[2][3], res().header);
        assertTrue(res().message.startsWith("村长:"));
        talk();
        int[][] rows = (int[][]) get(GameCanvas.class, "triggers");
        assertEquals("row 0 is spent", 0, rows[0][1]);
        step(-3, 3);
        keyUntil(-1, () -> p() == 6, "the warp");
        waitFor(() -> canvas.currentMap == 1 && p() == 12, "map 1");
        keyUntil(-4, () -> phase() == 1, "trigger row 1");
        at(12, 31);
        waitFor(() -> res().menuState == 2, "the passer-by");
        assertEquals("路人", res().header.name);
        talk();
        assertEquals(0, rows[1][1]);
        assertEquals("script 3 ran to its end", 140, gold());
    }
}
