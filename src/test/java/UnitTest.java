/*
 * Tests Unit apart from a running game, on a GameUi over an empty Canvas with mapPixelWidth set to
 * 384. Records 7 and 8 are loaded, a unit steps in four directions and is put back, and its
 * animation counts down and wraps. refreshAll frees the sprite sheets used only by units outside
 * unitCounts, until draw loads them again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class UnitTest {
    static GameUi res;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        res = new GameUi(new Canvas() { protected void paint(Graphics g) {} });
        res.mapPixelWidth = 16 * 24;
    }

    @Test
    public void loadGivesTheRecordsEnemy() {
        Unit e = Unit.load(7, res, new Image[17]);
        assertEquals("山贼", e.name);
        assertEquals(12, e.stats[6]);
        assertEquals(40, e.stats[8]);
        assertEquals(0, e.stats[11]);
        assertEquals(1, e.stats[13]);
        assertEquals(-1, e.stats[14]);
        assertEquals(1, e.spellCount);
        assertEquals(0, e.spellIds[0]);
        assertEquals(3, e.stats[0]);
        assertEquals(2, e.animation);
    }

    @Test
    public void moveStepsOneTileAndCallersCanUndoIt() {
        Unit u = new Unit(res, 0, 0, 396, 28, 1, 0, "", new Image[17]);
        // Tile change for each direction d; e.g. d = 1 from (396, 28) gives (397, 28).
        int[][] step = {{0, -1}, {1, 0}, {-1, 0}, {0, 1}};
        for (int d = 0; d < 4; d++) {
            int[] oldTile = u.tile.clone();
            int[] oldPos = u.pos.clone();
            u.move(d);
            // The direction moved is left in stats[0].
            assertEquals(d, u.stats[0]);
            assertArrayEquals(new int[] {396 + step[d][0], 28 + step[d][1]}, u.tile);
            assertArrayEquals(res.tileToPos(u.tile), u.pos);
            // Copying back into the same arrays undoes the step, after which tile and pos match
            // again.
            System.arraycopy(oldPos, 0, u.pos, 0, 2);
            System.arraycopy(oldTile, 0, u.tile, 0, 2);
            assertArrayEquals(new int[] {396, 28}, u.tile);
            assertArrayEquals(res.tileToPos(u.tile), u.pos);
        }
    }

    @Test
    public void animationCountsDownAndStartsOver() {
        Unit u = Unit.load(8, res, new Image[17]);
        u.setFrame(2); // three frames
        assertEquals(2, u.moveState);
        // From moveState 2, stepMove returns 1, then 0 with frame at 2, then wraps to 2 with frame
        // back at 0.
        assertEquals(1, u.stepMove());
        assertEquals(0, u.stepMove());
        assertEquals(2, GameHarness.get(u, "frame"));
        assertEquals(2, u.stepMove());
        assertEquals(0, GameHarness.get(u, "frame"));
        // walking on in one direction keeps its two-frame cycle going
        u.move(1);
        // A move in direction 1 sets animation 1 and restarts moveState at 0; each further move
        // flips it between 1 and 0.
        assertEquals(1, u.animation);
        assertEquals(0, u.moveState);
        u.move(1);
        assertEquals(1, u.moveState);
        u.move(1);
        assertEquals(0, u.moveState);
    }

    @Test
    public void refreshAllDropsUnusedSheetsAndDrawReloads() {
        Image[] sheets = GameCanvas.spriteSheets;
        Unit hero = new Unit(res, 0, 0, 396, 28, 1, 0, "", sheets);
        Unit bandit = Unit.load(7, res, sheets);
        // Both sheets are loaded once the units exist: 0 for the hero, 5 for the bandit.
        assertNotNull(sheets[0]);
        assertNotNull(sheets[5]);
        GameCanvas.units[0][0] = hero;
        GameCanvas.units[1][0] = bandit; // beyond unitCounts[1] = 0
        GameCanvas.unitCounts[0] = 1;
        try {
            Unit.refreshAll();
            assertNotNull(sheets[0]);
            assertNull(sheets[5]);
            bandit.draw(Image.createImage(240, 320).getGraphics(), 0, 0);
            assertNotNull(sheets[5]);
        } finally {
            GameCanvas.unitCounts[0] = 0;
            GameCanvas.units[0][0] = null;
            GameCanvas.units[1][0] = null;
        }
    }
}
