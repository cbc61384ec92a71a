/*
 * Opens the help pages from the title and from the in-game system menu. readHelp checks the
 * clamped scrolling over pageLines, closes the pages with -7 and expects the given menuState back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameHarness {

    // Up stops at the first line, down at the last; the right soft key closes the pages.
    static void readHelp(int back) {
        on(6, -1);
        assertEquals(0, res().selectedIndex);
        int last = res().pageLines.length - 1;
        for (int i = 0; i <= last; i++) {
            press(-2);
        }
        assertEquals(last, res().selectedIndex);
        press(-1);
        assertEquals(last - 1, res().selectedIndex);
        press(-7);
        on(back);
    }

    @Test
    public void helpFromTheTitleAndTheSystemMenu() {
        start();
        // The third title row opens the pages, which then return to title state 3.
        on(3, -2, -2, -6);
        readHelp(3);
        on(3, -6);
        on(2, -6);
        waitFor(() -> (int) get(canvas, "phase") == 3, "the player walking");
        down(-6);
        on(1, -2, -2, -2, -6);
        up(-6);
        on(1, -2, -2, -2, -2, -2, -6);
        readHelp(1);
    }
}
