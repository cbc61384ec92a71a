/*
 * Checks that leaving a game through the system menu's exit prompt returns to a title that starts
 * a fully reset game. exitPrompt opens the two-item prompt and picks return (0) or exit (1);
 * assertTitle waits for title state and an empty party. The test first makes world changes that a
 * new game must undo, then checks the new game, and finally exits from a dialogue and from the
 * world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LeaveTest extends GameHarness {

    static void exitPrompt(int choice) {
        on(1);
        assertEquals("返回游戏 退出游戏", String.join(" ", (String[]) get(res(), "menuItems")));
        if (choice == 1) {
            press(-2);
        }
        press(-6);
    }

    static void assertTitle() {
        waitFor(() -> GameCanvas.state == 0x3000 && res().menuState == 3, "the title");
        assertEquals(0, GameCanvas.unitCounts[0]);
    }

    @Test
    public void leaveByMenuAndRightSoftKey() {
        start();
        on(3, -6);
        on(2);
        String page = res().message;
        // -7 during the opening dialogue brings up the prompt, and choosing return must leave the
        // same page showing.
        press(-7);
        exitPrompt(0);
        on(2);
        assertEquals(page, res().message);
        press(-6);
        // Changes that a new game must undo: the drop picked up, the elder talked to.
        walk(42, () -> res().menuState == 2);
        on(2, -6);
        walk(-4, () -> res().menuState == 2);
        on(2, -6);
        walk(-6, () -> res().menuState == 1);
        set(canvas, "fadeColor", 0xf000000); // a tint left on
        on(1, -2, -2, -2, -6);
        on(1, -2, -2, -6);
        on(2);
        // Party size, leader tile, item rows, trigger row 0 type, warps blocked by script 0, no
        // tint: as new.
        assertEquals("2 [396, 28] 3 2 false 0", GameCanvas.unitCounts[0] + " "
                + java.util.Arrays.toString(GameCanvas.units[0][0].tile) + " " + get(canvas, "inventoryCount") + " "
                + ((int[][]) get(GameCanvas.class, "triggers"))[0][1] + " " + get(canvas, "warpsOpen") + " "
                + get(canvas, "fadeColor"));
        // Taking the prompt during a dialogue abandons the script.
        press(-7);
        exitPrompt(1);
        assertTitle();
        // Exiting mid-dialogue clears the script stream, so no script resumes in the next game.
        assertNull(get(canvas, "scriptStream"));
        on(3, -6);
        on(2, -6);
        walk(-7, () -> res().menuState == 1);
        exitPrompt(0);
        walk(-7, () -> res().menuState == 1);
        // Returning from the prompt leaves the game in the world state 0x1000.
        assertEquals(0x1000, GameCanvas.state);
        exitPrompt(1);
        assertTitle();
        on(3, -6);
        on(2, -6);
        walk(-6, () -> res().menuState == 1);
        on(1, -2, -2, -2, -6);
        on(1, -2, -2, -2, -6);
        assertTitle();
    }
}
