/*
 * Calls GameCanvas's battle and script rules directly on the title canvas, using units built by
 * hand, so each result can be checked against numbers worked out here. unit places a fresh unit in
 * the static units table, and counts sets how many party, enemy and map units the rules scan.
 * Because units, unitCounts, frameCounter and state are static and never restored, each test sets
 * everything it reads before calling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle and script rules, called on the canvas while the title menu holds the game thread
 * (no tick runs then), with units set up here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest extends GameHarness {

    static GameCanvas c;

    @BeforeClass
    public static void title() {
        start();
        c = canvas;
    }

    static Unit unit(int side, int i, int p, int q) {
        // All units are built alike except for side and tile; p is offset by 384 because tiles are
        // stored as (384 + p, q).
        Unit u = new Unit(res(), side, 0, 384 + p, q, 1, 0, "u", GameCanvas.spriteSheets);
        GameCanvas.units[side][i] = u;
        return u;
    }

    static void counts(int party, int enemies, int map) {
        GameCanvas.unitCounts[0] = party;
        GameCanvas.unitCounts[1] = enemies;
        GameCanvas.unitCounts[2] = map;
    }

    @Test
    public void calcValue() {
        Unit a = unit(0, 0, 0, 0), t = unit(1, 0, 0, 0);
        a.stats[6] = 20;
        a.stats[16] = 2; // 铁剑: attack + 5
        t.stats[9] = 10;
        t.stats[15] = 3; // 布衣: defence + 3
        GameCanvas.frameCounter = 1; // scale 100 %
        // Traced: attack 20 + 5 = 25 against defence 10 + 3 = 13 gives (50 - 13) / 2 = 18 at
        // frameCounter 1.
        assertEquals((25 * 2 - 13) / 2, c.calcValue(17, a, t, 256));
        // With the last argument 0, case 18 expects the attack term scaled by 15/10 first: 25 * 30
        // / 10 = 75, then (75 - 13) / 2 = 31.
        assertEquals((25 * 15 * 2 / 10 - 13) / 2, c.calcValue(18, a, t, 0));
        GameCanvas.frameCounter = 2; // scale 110 %
        // frameCounter 2 raises the same 18 by a tenth, truncated: 18 * 11 / 10 = 19.
        assertEquals(18 * 11 / 10, c.calcValue(17, a, t, 256));
        a.stats[8] = 40;
        // Cases 33 and 34 take no target and, with stat 8 at 40, are expected to return 8 and 20.
        assertEquals(8, c.calcValue(33, a, null, 0));
        assertEquals(20, c.calcValue(34, a, null, 0));
        assertEquals(29, c.calcValue(50, null, null, 3));
        a.stats[13] = 6;
        // Case 83 changes the caster as well as returning 6, so a copy taken beforehand checks
        // that stats 6 to 10 each rose by 4.
        int[] before = a.stats.clone();
        GameCanvas.frameCounter = 1; // odd: one more
        assertEquals(6, c.calcValue(83, a, null, 0));
        for (int i = 6; i <= 10; i++) {
            assertEquals(before[i] + 4, a.stats[i]);
        }
        // a result <= 0 becomes 1..3
        a.stats[6] = 1;
        a.stats[16] = -1;
        t.stats[9] = 100;
        // Attack 1 - 1 = 0 against defence 100 is non-positive for both cases; frameCounter f
        // picks the result, so f = 0 gives 1 and f = 2 gives 3.
        for (int f = 0; f < 3; f++) {
            GameCanvas.frameCounter = f;
            assertEquals(f + 1, c.calcValue(17, a, t, 256));
            assertEquals(f + 1, c.calcValue(18, a, t, 0));
        }
        a.stats[8] = 1;
        // frameCounter is still 2 after the loop, so case 34 with stat 8 at 1 is also floored, to
        // 3.
        assertEquals(3, c.calcValue(34, a, null, 0));
    }

    @Test
    public void battleResultAndTurns() {
        Unit[] all = {unit(0, 0, 0, 0), unit(0, 1, 0, 0), unit(1, 0, 0, 0), unit(1, 1, 0, 0)};
        counts(2, 2, 0);
        // Status 256 marks a fallen unit: the result is 1 once both enemies fall, and 2 once the
        // party falls, even though an enemy stands again.
        assertEquals(0, c.battleResult());
        all[2].status = all[3].status = 256;
        assertEquals(1, c.battleResult());
        all[0].status = all[1].status = 256;
        assertEquals(2, c.battleResult());
        all[2].status = 0;
        assertEquals(2, c.battleResult());

        // title mode bits (so that no battle is drawn) with the turn bits
        all[0].status = 0; // party: 0 stands, 1 fallen; enemies: 0 stands, 1 fallen
        set(c, "selectedUnit", 0);
        // Traced: advanceTurn takes 0x3001 to 0x3100, with enemyIndex at the first standing enemy
        // and menuCursor reset, and then back to 0x3000 with the same member selected.
        GameCanvas.state = 0x3001;
        set(c, "menuCursor", 2);
        c.advanceTurn();
        assertEquals(0x3100, GameCanvas.state);
        assertEquals(0, get(c, "enemyIndex"));
        assertEquals(0, get(c, "menuCursor"));
        c.advanceTurn();
        assertEquals(0x3000, GameCanvas.state);
        assertEquals(0, get(c, "selectedUnit"));
        // With enemy 0 fallen, advanceTurn skips it to enemyIndex 1, and the return to 0x3000
        // keeps selectedUnit at 1.
        all[0].status = 256;
        all[1].status = 0;
        all[2].status = 256;
        all[3].status = 0;
        set(c, "selectedUnit", 1);
        c.advanceTurn();
        assertEquals(1, get(c, "enemyIndex"));
        c.advanceTurn();
        assertEquals(0x3000, GameCanvas.state);
        assertEquals(1, get(c, "selectedUnit"));
        set(c, "selectedUnit", 0);
    }

    @Test
    public void canStandAt() {
        // Every byte is walkable except the one cleared below, which makes canStandAt refuse tile
        // (12, 28).
        byte[] mask = new byte[1336]; // 16 columns, 40 rows
        Arrays.fill(mask, (byte) 1);
        mask[41 * 16 + 28] = 0; // tile (12, 28)
        set(c, "walkMask", mask);
        set(c, "mapPixelWidth", 384);
        // The party unit with stats[1] = 1 and the map unit at (12, 30) are the tiles the checks
        // below step onto; counts lets canStandAt see both.
        unit(0, 0, 12, 27);
        unit(0, 1, 12, 31).stats[1] = 1; // hidden
        unit(2, 0, 12, 30);
        counts(2, 0, 1);
        assertTrue(c.canStandAt(new int[] {396, 29}, 0, 0));
        assertFalse(c.canStandAt(new int[] {396, 28}, 0, 0));
        assertFalse(c.canStandAt(new int[] {300, 5}, 0, 0)); // row < 0
        assertFalse(c.canStandAt(new int[] {396, 10}, 0, 0)); // left of its row
        assertFalse(c.canStandAt(new int[] {396, 700}, 0, 0)); // past the end
        assertFalse(c.canStandAt(new int[] {396, 30}, 0, 0)); // a solid unit
        assertTrue(c.canStandAt(new int[] {396, 31}, 0, 0)); // a hidden unit
        assertTrue(c.canStandAt(new int[] {396, 28}, 0, 1)); // a hidden mover
    }

    @Test
    public void items() {
        byte[][] inv = (byte[][]) get(c, "inventory");
        set(c, "inventoryCount", 0);
        // addItem merges into an existing row: 1 + 97 = 98, plus 5 caps at 99. New items take the
        // next row, giving three rows.
        c.addItem(0, 1);
        c.addItem(0, 97);
        c.addItem(4, 2);
        c.addItem(0, 5);
        c.addItem(6, 1);
        assertEquals(3, get(c, "inventoryCount"));
        assertEquals("[[0, 99], [4, 2], [6, 1]]", Arrays.deepToString(Arrays.copyOf(inv, 3)));
        // removeItem lowers a count and drops a row that reaches 0, closing the gap: item 4 goes
        // from 2 to 0 and item 6 moves up to row 1.
        c.removeItem(0, 1);
        c.removeItem(4, 2);
        assertEquals(2, get(c, "inventoryCount"));
        assertEquals("[[0, 98], [6, 1]]", Arrays.deepToString(Arrays.copyOf(inv, 2)));
    }

    @Test
    public void findTrigger() {
        // The static rows are zeroed so that only the rows written here can match.
        int[][] rows = (int[][]) get(GameCanvas.class, "triggers");
        for (int[] r : rows) {
            Arrays.fill(r, 0);
        }
        unit(0, 0, 12, 28);
        Unit elder = unit(2, 0, 13, 29);
        counts(1, 0, 1);
        set(c, "selectedUnit", 0);
        c.currentMap = 0;
        // As the results show, column 0 is returned, column 1 is the type and 0 turns a row off,
        // column 2 must fit currentMap (0xff matched map 0), and for type 1 columns 3 and 4 are
        // the leader's tile.
        rows[0] = new int[] {11, 1, 1, 396, 28};
        assertEquals(-1, c.findTrigger()); // another map
        rows[0][2] = 0xff;
        assertEquals(11, c.findTrigger());
        rows[0][4] = 29;
        assertEquals(-1, c.findTrigger());
        // Row 3 (type 2) matches while the elder, map unit 0, is diagonally adjacent, and row 5
        // matches the leader's tile; 13 comes back, from the earlier row.
        rows[3] = new int[] {13, 2, 0, 2, 0};
        rows[5] = new int[] {15, 1, 0, 396, 28};
        assertEquals(13, c.findTrigger()); // next to the elder, diagonally
        elder.tile[1] = 30;
        assertEquals(15, c.findTrigger()); // two away
        rows[3][1] = 0;
        elder.tile[1] = 29;
        assertEquals(15, c.findTrigger()); // row 3 off
    }
}
