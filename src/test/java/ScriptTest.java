/*
 * Goes to the field with BattleTest's helpers, lets trigger row 1 run and checks its effects.
 * These are the passer-by's one panel, 40 more gold, the item counts, one sprite at (250, 180),
 * counter 0 at 3, no side 1 units, row 1 spent and a tune loaded and playing. Then the trap on row
 * 4 ends the game and the title returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Trigger row 1 runs script 3 (and 5, 6) on map 1, row 4 runs script 8 (game over). */
public class ScriptTest extends GameHarness {

    @Test
    public void fieldScripts() {
        start();
        BattleTest.toField();
        int gold = BattleTest.fld("gold");
        BattleTest.key(-4, () -> BattleTest.fld("phase") == 1);
        List<String> texts = BattleTest.panels(() -> BattleTest.fld("phase") == 3);
        assertEquals("[路人: 小心前面的妖怪！]", texts.toString());
        assertEquals(gold + 40, BattleTest.fld("gold"));
        assertEquals(1, BattleTest.count(1));
        assertEquals(0, BattleTest.count(6));
        assertEquals(1, BattleTest.fld("spriteCount"));
        // The effect (opcode 37) on its field tile was drawn on the screen, less the camera.
        int[] effect = ((int[][]) get(canvas, "animQueue"))[0];
        // Entries 8 and 9 of the queued effect are taken as its screen position and must fall
        // inside the canvas.
        assertTrue(effect[8] >= 0 && effect[8] < canvas.getWidth() && effect[9] >= 0 && effect[9] < canvas.getHeight());
        int[] sprite = ((int[][]) get(canvas, "sprites"))[0];
        assertArrayEquals(new int[] {250, 180, 3}, new int[] {sprite[0], sprite[1], sprite[3]});
        assertEquals(3, ((int[]) get(canvas, "counters"))[0]);
        assertEquals(0, GameCanvas.unitCounts[1]);
        assertEquals(0, ((int[][]) get(GameCanvas.class, "triggers"))[1][1]);
        // 0 is SOUND_PLAYING.
        assertEquals(0, res().sound.getState());
        assertArrayEquals(new byte[] {0x02, 0x48, 0x26, 0x4a, 0x1a, 0x00}, (byte[]) get(res().sound, "data"));

        BattleTest.key(-2, () -> res().menuState == 2);
        assertEquals("掉进陷阱,游戏结束", res().message);
        press(-6);
        waitFor(() -> GameCanvas.state == 0x3000 && res().menuState == 3, "the title");
    }
}
