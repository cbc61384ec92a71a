/*
 * Drives one new game through the in-game menu by simulated key presses, with the tests running in
 * name order so that each one starts from the menu the previous one closed. The setup starts the
 * game and keeps the two party units. The tests edit those units' stats and spell count, and the
 * canvas inventory, directly before opening the menu. menu opens the menu and checks its gold
 * line; choose, mode, pick and banner from World step through the nested menus and check messages;
 * leave closes the menu with -7.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu's pages, magic lists and items, in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest extends World {
    static Unit hero, mate;

    @BeforeClass
    public static void begin() {
        newGame();
        hero = GameCanvas.units[0][0];
        mate = GameCanvas.units[0][1];
    }

    // Opens the game menu with the left soft key and picks row index.
    static void menu(int index) {
        // Holding -6 keeps the key down until menuState reaches 1, so the press is not lost
        // between ticks.
        keyUntil(-6, () -> res().menuState == 1, "the game menu");
        // The header line is built from the canvas gold field, so any change to gold shows up
        // here.
        assertEquals("金钱 " + gold(), res().message);
        choose(index);
    }

    static void leave() {
        waitFor(() -> res().menuState == 1, "the game menu");
        press(-7);
    }

    static int member() {
        return (Integer) get(canvas, "selectedUnit");
    }

    @Test
    public void a_statusAndEquipmentPagesPerMember() {
        menu(0);
        // Traced: mode 1 opens for member 0, -2 moves to member 1 on the same page, -4 switches to
        // mode 2 for that member, -3 returns to mode 1, and -1 goes back to member 0.
        mode(1);
        assertEquals(0, member());
        press(-2);
        mode(1);
        assertEquals(1, member());
        press(-4);
        mode(2);
        assertEquals(1, member());
        press(-3);
        mode(1);
        press(-1);
        mode(1);
        assertEquals(0, member());
        press(-7);
        leave();
    }

    @Test
    public void b_magicListsAndAMemberWithoutSpells() {
        String[] spells = {"火球术", "雷击术"};
        // The menu stays open across the loop, because -7 on a spell list returns to the row list
        // instead of closing it.
        keyUntil(-6, () -> res().menuState == 1, "the game menu");
        for (int m = 0; m < 2; m++) {
            choose(1);
            choose(m);
            mode(3);
            assertArrayEquals(new String[] {spells[m]}, (String[]) get(canvas, "menuLabels"));
            press(-7);
        }
        // With spellCount at 0, the mate's list is refused with a banner instead of mode 3; the
        // count is then restored so later tests see the starting party.
        mate.spellCount = 0;
        choose(1);
        choose(1);
        banner("小青未学任何仙术");
        mate.spellCount = 1;
        leave();
    }

    @Test
    public void c_itemsRestoreBoostOrCannotBeUsed() {
        // Stats 2 and 4 are lowered first so the banner's gains are visible: 100 + 30 = 120 and 0
        // + 10 = 10.
        hero.stats[2] = 100;
        hero.stats[4] = 0;
        byte[][] inv = (byte[][]) get(canvas, "inventory");
        // A fourth row holding one of item 1 is planted, so the count of 4 makes it reachable as
        // row 3.
        inv[3] = new byte[] {1, 1};
        set(canvas, "inventoryCount", 4);
        menu(2);
        choose(0);
        pick(4, 0);
        choose(0);
        banner("体力增加30 魔法增加10");
        assertEquals(120, hero.stats[2]);
        assertEquals(10, hero.stats[4]);
        assertEquals(1, count(0));
        // Row 3 is the planted item 1; using it on member 1 sets the mate's stats 6 and 8, and it
        // is used up.
        pick(4, 3);
        choose(1);
        mode(4);
        assertEquals(32, mate.stats[6]);
        assertEquals(26, mate.stats[8]);
        assertEquals(0, count(1));
        // Rows 0 to 2 are still items 0, 4 and 6, so row 2 is item 6, which is refused and keeps
        // its count of 1.
        pick(4, 2);
        choose(0);
        banner("该物品不能使用");
        assertEquals(1, count(6));
        mode(4);
        press(-7);
        leave();
    }

    @Test
    public void d_equipmentGoesIntoItsSlotAndTheOldPieceComesBack() {
        hero.stats[14] = 5; // the data hold one head piece only, so the slot gets another item
        menu(2);
        choose(1);
        // Row 1 is item 4; equipping it writes 4 into stat 14 and returns the displaced item 5 to
        // the inventory.
        pick(4, 1);
        choose(0);
        banner("装备成功");
        mode(4);
        assertEquals(4, hero.stats[14]);
        assertEquals(0, count(4));
        assertEquals(1, count(5));
        pick(4, 0);
        choose(0);
        banner("该物品不能装备");
        assertEquals(1, count(0));
        mode(4);
        press(-7);
        leave();
    }

    @Test
    public void e_anEmptyInventory() {
        set(canvas, "inventoryCount", 0);
        menu(2);
        choose(0);
        banner("现在还没有物品");
        leave();
    }
}
