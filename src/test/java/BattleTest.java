/*
 * Plays through battles with the emulated keypad and checks each one against the game's own
 * fields. Helpers read GameCanvas.state and private fields by reflection, hold keys until the game
 * reacts, and close message panels. battles walks a new game to the field, uses the command
 * diamond and the target choice, wins an encounter and checks its rewards, wins a scripted battle
 * and loses the boss battle. It then leaves battles through the exit prompt and finally flees an
 * encounter. Each step waits on state rather than on time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** An encounter won and one fled, a scripted battle that goes on, a boss battle lost. */
public class BattleTest extends World {

    static int st() { return GameCanvas.state; }
    /**
     * Reads a private canvas field by name through reflection; the field must hold an int.
     */
    static int fld(String name) { return (Integer) get(canvas, name); }
    static Unit u(int side, int i) { return GameCanvas.units[side][i]; }

    // Holds a key until the game shows that it took it (World.keyUntil).
    static void key(int k, BooleanSupplier done) {
        keyUntil(k, done, "the game to take key " + k);
    }

    // Closes every panel with -6 until end holds; returns their texts.
    static List<String> panels(BooleanSupplier end) {
        List<String> texts = new ArrayList<>();
        while (true) {
            // menuState 2 is an open panel; the method returns once no panel is open and end
            // holds.
            waitFor(() -> res().menuState == 2 || end.getAsBoolean(), "a panel or the end");
            if (res().menuState != 2) {
                return texts;
            }
            texts.add(res().message);
            // -6 closes the panel after its text was recorded.
            press(-6);
        }
    }

    // New game, the elder, back to S and through the warp to map 1.
    static void toField() {
        // -6 on the title starts a new game; its opening panels are closed until the world is in
        // phase 3 with state 0x1000.
        waitFor(() -> res().menuState == 3, "the title");
        press(-6);
        panels(() -> fld("phase") == 3 && st() == 0x1000);
        // Named with its class because this static method hides it.
        World.toField();
    }

    static void magic() {
        // Magic is cursor position 1. The first -6 opens the spell list (menuMode 3), and the
        // second -6 picks its first entry.
        key(-3, () -> fld("menuCursor") == 1);
        key(-6, () -> fld("menuMode") == 3);
        sleep(100); // showMenu opens its loop after one more repaint
        press(-6);
        waitFor(() -> st() == 0x2001, "the target choice");
    }

    // "Other" (down), then its entry pick (0 status, 1 flee or wait); returns the entry's label.
    static String other(int pick) {
        key(-2, () -> fld("menuCursor") == 2);
        key(-6, () -> res().menuState == 1);
        // menuItems is read before the down press that moves to entry 1.
        String label = ((String[]) get(res(), "menuItems"))[pick];
        if (pick == 1) {
            press(-2);
        }
        press(-6);
        return label;
    }

    @Test
    public void battles() {
        start();
        toField();
        key(-3, () -> st() == 0x2000);
        // Side 0 is the party and side 1 the enemies.
        Unit hero = u(0, 0), mate = u(0, 1), e0 = u(1, 0), e1 = u(1, 1);
        // the command diamond, then the target choice
        key(-4, () -> fld("menuCursor") == 3);
        key(-3, () -> fld("menuCursor") == 1);
        key(-2, () -> fld("menuCursor") == 2);
        key(-1, () -> fld("menuCursor") == 0);
        key(-6, () -> st() == 0x2001);
        assertEquals(0, fld("enemyIndex"));
        key(-3, () -> fld("enemyIndex") == 1);
        key(-4, () -> fld("enemyIndex") == 0);
        // -7 backs out of the target choice to the command menu.
        key(-7, () -> st() == 0x2000);
        // a spell beyond the caster's MP keeps the turn
        hero.stats[4] = 0;
        magic();
        key(-6, () -> res().menuState == 2);
        assertEquals("魔法值不够,不能使用该魔法", res().message);
        press(-6);
        waitFor(() -> st() == 0x2000 && res().menuState == 0, "the command menu");
        assertEquals(0, fld("selectedUnit"));
        hero.stats[4] = hero.stats[5];
        assertEquals("状态", other(0));
        waitFor(() -> fld("menuMode") == 5, "the status view");
        sleep(100);
        press(-6);
        waitFor(() -> fld("menuMode") == 0 && st() == 0x2000, "the command menu");
        // attack, then a whole-side spell, then the enemies' turns
        int hp0 = e0.stats[2];
        key(-1, () -> fld("menuCursor") == 0);
        key(-6, () -> st() == 0x2001);
        key(-6, () -> fld("selectedUnit") == 1);
        // A confirmed attack lowers e0's HP and passes the turn to member 1.
        assertTrue(e0.stats[2] < hp0);
        hp0 = e0.stats[2];
        int hp1 = e1.stats[2], heroHp = hero.stats[2];
        magic();
        key(-6, () -> (st() & 0x100) != 0);
        // One cast lowers the HP of both enemies.
        assertTrue(e0.stats[2] < hp0 && e1.stats[2] < hp1);
        waitFor(() -> st() == 0x2000, "the party's turn");
        // The enemies' turns hurt the hero before the party's turn returns.
        assertTrue(hero.stats[2] < heroHp);
        // both enemies down to 1 HP: the second target choice skips the fallen one
        e0.stats[2] = 1;
        e1.stats[2] = 1;
        key(-6, () -> st() == 0x2001);
        key(-6, () -> fld("selectedUnit") == 1);
        // At 1 HP the attack fells e0, and 256 is the status the test expects it to carry.
        assertEquals(256, e0.status);
        key(-6, () -> st() == 0x2001);
        assertEquals(1, fld("enemyIndex"));
        int f = GameCanvas.frameCounter;
        // Pressing right for more than two ticks leaves the choice on enemy 1, since e0 has
        // fallen.
        key(-4, () -> GameCanvas.frameCounter > f + 2);
        assertEquals(1, fld("enemyIndex"));
        int gold = fld("gold"), potions = count(0);
        key(-6, () -> res().menuState == 2);
        List<String> b = panels(() -> st() == 0x1000);
        // One panel each for the experience, the two level-ups, the gold and the item, in that
        // order.
        assertEquals("战斗胜利 每人获得15经验值", b.get(0));
        assertEquals("阿远 升级到 2", b.get(1));
        assertEquals("小青 升级到 2", b.get(2));
        assertEquals("获得金钱 37", b.get(3));
        assertTrue(b.get(4), b.get(4).startsWith(" 获得物品:") && b.get(4).contains("金创药"));
        assertEquals(gold + 37, fld("gold"));
        assertEquals(potions + 1, count(0));

        // row 2 at (8, 25): wait passes the turn; after the win the script goes on
        key(-1, () -> st() == 0x2000);
        // Waiting hands the turn to member 1 at cursor position 0.
        assertEquals("待命", other(1));
        waitFor(() -> fld("selectedUnit") == 1 && fld("menuCursor") == 0, "the next member");
        // Enemies at 1 HP and 8 MP for the companion let its one spell end the battle.
        u(1, 0).stats[2] = 1;
        u(1, 1).stats[2] = 1;
        mate.stats[2] = 10;
        mate.stats[4] = 8;
        magic();
        key(-6, () -> res().menuState == 2);
        b = panels(() -> fld("phase") == 3 && st() == 0x1000);
        assertEquals("阿远: 总算打完了，休息一下。", b.get(b.size() - 1));
        // After the battle, HP rises by a tenth of max HP and MP ends at a tenth of max MP.
        assertEquals(10 + mate.stats[3] / 10, mate.stats[2]);
        assertEquals(mate.stats[5] / 10, mate.stats[4]);

        // row 3 at (8, 31): the boss battle lost sends the game to the title
        key(-4, () -> st() == 0x2000);
        // With both members at 1 HP and every turn passed, the boss wins.
        hero.stats[2] = 1;
        mate.stats[2] = 1;
        while (true) {
            waitFor(() -> res().menuState == 2 || st() == 0x2000 && res().menuState == 0, "a turn");
            if (res().menuState == 2) {
                break;
            }
            other(1);
            waitFor(() -> fld("menuCursor") == 0, "the turn to pass");
        }
        assertEquals("战斗失败,重新开始游戏", res().message);
        press(-6);
        waitFor(() -> st() == 0x3000 && res().menuState == 3, "the title");

        // an encounter left by the exit prompt: the next game's scripted battle is no encounter
        toField();
        key(-3, () -> st() == 0x2000);
        key(-7, () -> res().menuState == 1);
        LeaveTest.exitPrompt(1);
        LeaveTest.assertTitle();
        toField();
        // With side 2 emptied and presetCount 0, the battle reached after step(-3, 3) is the
        // scripted one, which the exit prompt must also leave.
        GameCanvas.unitCounts[2] = 0; // the encounter unit
        set(canvas, "presetCount", 0);
        step(-3, 3);
        key(-1, () -> st() == 0x2000);
        assertEquals("待命", other(1));
        key(-7, () -> res().menuState == 1);
        LeaveTest.exitPrompt(1);
        LeaveTest.assertTitle();

        // another game: flee from the encounter
        toField();
        key(-3, () -> st() == 0x2000);
        gold = fld("gold");
        assertEquals("逃跑", other(1));
        waitFor(() -> st() == 0x1000, "the end of the battle");
        // Fleeing removes the encounter unit and leaves gold unchanged.
        assertEquals(0, GameCanvas.unitCounts[2]);
        assertEquals(gold, fld("gold"));
    }
}
