/*
 * Steps the leader one tile with each of four keys and checks each tile reached. It then walks far
 * enough that both camera coordinates change, and is stopped on a later walk, ending at (12, 25).
 * camera checks the view against the leader each time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Steps in four directions, the walk mask and a solid unit refuse, the camera follows. */
public class WalkTest extends World {

    @Test
    public void theLeaderWalksAndIsStoppedAndTheCameraFollows() {
        newGame();
        step(-1, 1);
        at(11, 28);
        step(-2, 1);
        at(12, 28);
        step(-4, 1);
        at(12, 29);
        step(-3, 1);
        at(12, 28);
        int[] before = camera();
        walk(-2);
        at(16, 28);
        int[] after = camera();
        assertTrue(before[0] != after[0] && before[1] != after[1]);
        step(-1, 4);
        walk(-3);
        at(12, 25);
    }

    // Checks that the camera centres the leader within the map, and returns it.
    static int[] camera() {
        tick();
        tick();
        int[] c = {(Integer) get(canvas, "cameraX"), (Integer) get(canvas, "cameraY")};
        int[] size = {(Integer) get(canvas, "mapPixelWidth"), (Integer) get(canvas, "mapPixelHeight")};
        int[] screen = {canvas.getWidth(), canvas.getHeight()};
        for (int i = 0; i < 2; i++) {
            // The camera centres the leader, clamped to 0..map size minus screen; e.g. x 200,
            // screen 240, map 384: 200 minus 120 is 80, under 144, so 80.
            int want = Math.max(0, Math.min(leader().pos[i] - screen[i] / 2, size[i] - screen[i]));
            assertEquals(want, c[i]);
        }
        return c;
    }
}
