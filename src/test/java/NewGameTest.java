/*
 * Checks a fresh game: script 0's intro dialogue, the party, stats, spells, gold and items it sets
 * up, and the leader walking once the dialogue ends. The World class below gives the world tests
 * their shared moves and checks on top of GameHarness: reading canvas fields by name, holding keys
 * until a condition holds, stepping tile by tile, paging dialogue and driving menus. Its helpers
 * rely on the game thread advancing frameCounter, and every wait goes through waitFor with a
 * description.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Title item 0 runs script 0, then the player walks. */
public class NewGameTest extends World {

    @Test
    public void newGameRunsScriptZeroThenThePlayerWalks() {
        start();
        press(-6);
        waitFor(() -> res().menuState == 2, "the intro dialogue");
        // Phase 1 is a script running; phase 3, which talk waits for, is the player walking.
        assertEquals(1, phase());
        assertEquals(0x1000, GameCanvas.state);
        assertEquals(0, canvas.currentMap);
        assertEquals(2, GameCanvas.unitCounts[0]);
        Unit hero = leader(), mate = GameCanvas.units[0][1];
        assertSame(hero, res().header);
        assertTrue(res().message.startsWith("阿远:"));
        assertEquals("阿远", hero.name);
        assertEquals("小青", mate.name);
        at(12, 28);
        assertArrayEquals(new int[] {384 + 12, 28}, mate.tile);
        // The mate has stats[1] = 1, which canStandAt treats as hidden, so the two can share the
        // start tile.
        assertEquals(1, mate.stats[1]);
        assertEquals(120, hero.stats[2]);
        assertEquals(120, hero.stats[3]);
        assertEquals(24, hero.stats[4]);
        assertEquals(100, mate.stats[2]);
        assertEquals(0, hero.spellIds[0]);
        assertEquals(1, mate.spellIds[0]);
        assertEquals(100, gold());
        assertEquals(2, count(0));
        assertEquals(1, count(4));
        assertEquals(1, count(6));
        assertEquals("村长", GameCanvas.units[2][3].name);
        talk();
        assertEquals(0x1000, GameCanvas.state);
        // One step with -4 takes the leader from (12, 28) to (12, 29).
        step(-4, 1);
        at(12, 29);
    }
}

/** Moves and checks that the world tests share. Tiles are (p, q) = (a - 384, b). */
class World extends GameHarness {

    static Unit leader() {
        return GameCanvas.units[0][0];
    }

    static void at(int p, int q) {
        assertEquals(p + "," + q, (leader().tile[0] - 384) + "," + leader().tile[1]);
        // pos must equal the pixel position of the tile, so a leader still moving between tiles
        // fails this check.
        assertArrayEquals("drawn where it stands", res().tileToPos(leader().tile), leader().pos);
    }

    static int p() {
        return leader().tile[0] - 384;
    }

    static int phase() {
        return (Integer) get(canvas, "phase");
    }

    static int gold() {
        return (Integer) get(canvas, "gold");
    }

    static int count(int item) {
        byte[][] inv = (byte[][]) get(canvas, "inventory");
        // Only the first inventoryCount rows are live; an item not among them counts as 0.
        for (int i = 0; i < (Integer) get(canvas, "inventoryCount"); i++) {
            if (inv[i][0] == item) {
                return inv[i][1];
            }
        }
        return 0;
    }

    // Holds a key in the world until the game gets where it should. A tick passes first: a panel
    // that has just been closed clears keyAction on its way out.
    static void keyUntil(int key, BooleanSupplier done, String what) {
        tick();
        down(key);
        // up runs even when waitFor fails, so no key stays held into the next test.
        try {
            waitFor(done, what);
        } finally {
            up(key);
        }
    }

    // Walks until something stops the leader.
    static void walk(int key) {
        tick();
        hold(key, 1500);
    }

    static void tick() {
        // frameCounter is copied first; waitFor returns once the game loop has moved it on.
        int f = GameCanvas.frameCounter;
        waitFor(() -> GameCanvas.frameCounter != f, "a tick");
    }

    static void step(int key, int n) {
        for (int i = 0; i < n; i++) {
            // Each step waits for either tile coordinate to change, then one more tick before the
            // next key.
            int a = leader().tile[0], b = leader().tile[1];
            keyUntil(key, () -> leader().tile[0] != a || leader().tile[1] != b, "a step");
            tick();
        }
    }

    // Pages through a script's dialogue until the player walks again.
    static void talk() {
        while (true) {
            // The loop ends when no panel is open and phase is 3; each page that appears is closed
            // and the wait repeats.
            waitFor(() -> res().menuState == 2 || phase() == 3, "a dialogue or the world");
            if (res().menuState != 2) {
                return;
            }
            close();
        }
    }

    static void newGame() {
        start();
        press(-6);
        waitFor(() -> res().menuState == 2, "the intro dialogue");
        talk();
    }

    // From (12, q <= 31): right to the elder (script 2 opens the warps), then up through the warp.
    static void toField() {
        keyUntil(-4, () -> phase() == 1, "the elder's trigger");
        talk();
        step(-3, 3);
        // -1 is held until p reaches 6; the warp then puts the leader on map 1 at p 12.
        keyUntil(-1, () -> p() == 6, "the warp");
        waitFor(() -> canvas.currentMap == 1 && p() == 12, "map 1");
        tick();
    }

    static void banner(String text) {
        waitFor(() -> res().menuState == 2, text);
        assertEquals(text, res().message);
        close();
    }

    // Closes a panel once it has been painted: its paging reads textEnd, which paint sets.
    static void close() {
        sleep(100);
        press(-6);
    }

    // A GameUi menu: moves down index rows and picks.
    static void choose(int index) {
        // Lists wrap, so index must be below the row count to mean that row.
        waitFor(() -> res().menuState == 1, "a menu");
        for (int i = 0; i < index; i++) {
            press(-2);
        }
        press(-6);
    }

    // A full-screen menu: showMenu sets menuMode, clears it for one paint and sets it again.
    static void mode(int m) {
        // Seeing m twice, with a pause between, gets past the paint where it is cleared.
        for (int i = 0; i < 2; i++) {
            waitFor(() -> (Integer) get(canvas, "menuMode") == m, "menuMode " + m);
            sleep(150);
        }
    }

    static void pick(int m, int index) {
        mode(m);
        for (int i = 0; i < index; i++) {
            press(-2);
        }
        press(-6);
    }
}
