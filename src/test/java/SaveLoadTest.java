/*
 * Plays one game through every save and load path and compares loads with snapshot, a string of
 * the state. An empty save and a two-byte record in store rc both fail to load. A good save is
 * made after script 3, and a save whose write throws keeps it. Then the map, HP and gold are
 * changed, and a load from the system menu and, after the trap's game over, a load from the title
 * must both give the saved string back.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveLoadTest extends GameHarness {

    // Map, warp block, units of sides 0 and 2 (tiles, stats, spells), items, gold, triggers,
    // counters, sprites.
    static String snapshot() {
        String b = "map " + canvas.currentMap + get(canvas, "warpsOpen");
        // s is 0 then 2, leaving side 1 out.
        for (int s = 0; s < 3; s += 2) {
            for (int i = 0; i < GameCanvas.unitCounts[s]; i++) {
                Unit u = GameCanvas.units[s][i];
                b += u.name + Arrays.toString(u.tile) + Arrays.toString(u.stats)
                        + Arrays.toString(Arrays.copyOf(u.spellIds, u.spellCount));
            }
        }
        return b + Arrays.deepToString(Arrays.copyOf((byte[][]) get(canvas, "inventory"), (int) get(canvas, "inventoryCount")))
                + get(canvas, "gold") + Arrays.deepToString((int[][]) get(GameCanvas.class, "triggers"))
                + Arrays.toString((int[]) get(canvas, "counters"))
                + Arrays.deepToString(Arrays.copyOf((int[][]) get(canvas, "sprites"), (int) get(canvas, "spriteCount")));
    }

    @Test
    public void saveAndLoadBack() throws Exception {
        start();
        on(3, -2, -6);
        on(2);
        assertEquals("      存档为空.", res().message);
        press(-6);
        // A two-byte record in store rc makes the next load fail with its message.
        RecordStore rc = RecordStore.openRecordStore("rc", true);
        rc.addRecord(new byte[] {1, 2}, 0, 2);
        rc.closeRecordStore();
        on(3, -2, -6);
        on(2);
        assertEquals("    读进度失败!", res().message);
        press(-6);
        // New game, the elder, the field and script 3 (sprites, counters, gold, items).
        on(3, -6);
        on(2, -6);
        Unit leader = GameCanvas.units[0][0];
        walk(-4, () -> res().menuState == 2);
        on(2, -6);
        walk(-3, () -> leader.tile[1] == 28);
        walk(-1, () -> canvas.currentMap == 1);
        walk(-4, () -> res().menuState == 2);
        on(2, -6);
        walk(-6, () -> res().menuState == 1);
        on(1, -2, -2, -2, -6);
        on(1, -6);
        on(2);
        assertEquals("      存储成功!", res().message);
        press(-6);
        String saved = snapshot();
        // A save whose write throws keeps the one before it.
        set(canvas, "dialogText", null);
        on(1, -6);
        on(2);
        assertEquals("      存储失败!", res().message);
        press(-6);
        // Changes: back to the village, HP and gold.
        on(1, -7);
        on(1, -7);
        walk(-3, () -> GameCanvas.units[0][0].tile[1] == 28);
        walk(-2, () -> canvas.currentMap == 0);
        walk(-6, () -> res().menuState == 1);
        // stats[2] and gold are set to values the load must overwrite; gold -1 is also what the
        // wait below watches.
        GameCanvas.units[0][0].stats[2] = 1;
        set(canvas, "gold", -1);
        on(1, -2, -2, -2, -6);
        on(1, -2, -6);
        // The load counts as done once gold is no longer -1 and the game is busy with no menu up.
        waitFor(() -> (int) get(canvas, "gold") != -1 && canvas.busy && res().menuState == 0, "the load");
        assertEquals(saved, snapshot());
        // Down into the trap: game over, then the load from the title.
        walk(-2, () -> res().menuState == 2);
        on(2, -6);
        on(3, -2, -6);
        waitFor(() -> GameCanvas.state == 0x1000 && canvas.busy, "the load");
        assertEquals(saved, snapshot());
    }
}
