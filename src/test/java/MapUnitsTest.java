/*
 * Plays one new game through four map encounters in name order, each test starting from where the
 * previous one left the leader. The shop checks buying against gold, refusals and selling; the
 * talker checks a dialogue header; the patrol is sampled over time for its route; and the last
 * test walks to map 1 and triggers a battle.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop, the talker, the patrol and the encounter, in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapUnitsTest extends World {

    @BeforeClass
    public static void begin() {
        newGame();
    }

    @Test
    public void a_shopBuysWithGoldAndSellsAtHalfPrice() {
        walk(-3);
        at(12, 25);
        // Holding 42 beside the shopkeeper opens the buy and sell menu.
        keyUntil(42, () -> res().menuState == 1, "the shop menu");
        assertArrayEquals(new String[] {"买", "卖"}, (String[]) get(res(), "menuItems"));
        choose(0);
        mode(4);
        assertArrayEquals(new String[] {"金创药", "铁剑", "布衣"}, (String[]) get(canvas, "menuLabels"));
        pick(4, 1);
        banner("获得物品 铁剑");
        // Row 1 costs 80 of the starting 100 gold, so a second purchase is refused and gold stays
        // at 20.
        assertEquals(20, gold());
        assertEquals(1, count(2));
        pick(4, 1);
        banner("对不起，钱不够！");
        assertEquals(20, gold());
        mode(4);
        press(-7);
        keyUntil(42, () -> res().menuState == 1, "the shop menu");
        choose(1);
        pick(4, 0);
        mode(4);
        // Selling item 0 adds 10 gold and leaves one of the two.
        assertEquals(30, gold());
        assertEquals(1, count(0));
        press(-7);
        set(canvas, "inventoryCount", 0);
        keyUntil(42, () -> res().menuState == 1, "the shop menu");
        choose(1);
        banner("现在没有任何物品可以卖");
    }

    @Test
    public void b_starBesideTheTalkerShowsItsText() {
        walk(-2);
        at(16, 25);
        keyUntil(42, () -> res().menuState == 2, "the villager's text");
        assertSame(GameCanvas.units[2][0], res().header);
        banner("村民: 村长就在东边，他有话对你说。");
    }

    @Test
    public void c_thePatrolWalksTheEdgeOfItsRectangle() {
        Unit u = GameCanvas.units[2][2];
        boolean[] corners = new boolean[4];
        for (int i = 0; i < 40; i++) {
            // Over 40 samples, 40 ms apart, the patrol must stay within p 20..22 and q 36..38,
            // never enter the centre tile, and reach all four corners.
            int p = u.tile[0] - 384, q = u.tile[1];
            String at = p + "," + q;
            assertTrue(at, p >= 20 && p <= 22 && q >= 36 && q <= 38);
            assertTrue(at, p != 21 || q != 37);
            if ((p == 20 || p == 22) && (q == 36 || q == 38)) {
                // Corners (20,36), (22,36), (20,38) and (22,38) map to indices 0, 2, 1 and 3.
                corners[(p - 20) + (q - 36) / 2] = true;
            }
            sleep(40);
        }
        assertArrayEquals(new boolean[] {true, true, true, true}, corners);
    }

    @Test
    public void d_theEncounterUnitStartsABattle() {
        step(-1, 4);
        toField();
        keyUntil(-3, () -> GameCanvas.state != 0x1000, "the battle");
        assertEquals(0x2000, GameCanvas.state);
        // The leader stays on (12, 25) when the battle starts, with two named enemies loaded.
        assertArrayEquals(new int[] {384 + 12, 25}, leader().tile);
        assertEquals(2, GameCanvas.unitCounts[1]);
        assertEquals("山贼", GameCanvas.units[1][0].name);
        assertEquals("小妖", GameCanvas.units[1][1].name);
    }
}
