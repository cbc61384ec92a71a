/*
 * Turns the music off and on from the title and from the in-game system menu, and after each
 * change checks with assertSound that the sound is stopped or plays the right string of table 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest extends GameHarness {

    // In the sound menu each pick flips soundOn and shows the entry again; cancel applies it.
    static void setSound(boolean on, int back) {
        on(1);
        if (GameCanvas.soundOn != on) {
            on(1, -6);
            on(1);
        }
        assertEquals(on, GameCanvas.soundOn);
        assertEquals(on ? "音乐开关: 开启" : "音乐开关: 关闭", ((String[]) get(res(), "menuItems"))[0]);
        press(-7);
        on(back);
    }

    // -1: stopped; else playing table 4 string n, decoded from its hex pairs.
    static void assertSound(int n) {
        String hex = "";
        for (byte b : (byte[]) get(res().sound, "data")) {
            hex += String.format("%02x", b);
        }
        // State 1 is SOUND_STOPPED and 0 is SOUND_PLAYING.
        assertEquals(n < 0 ? 1 : 0, res().sound.getState());
        // When stopped, hex is compared with itself, so the tune left in data is not checked.
        assertEquals(n < 0 ? hex : res().readStringAt(4, n).toLowerCase(), hex);
    }

    @Test
    public void soundSettingFromTheTitleAndTheSystemMenu() {
        start();
        on(3, -2, -2, -2, -6);
        setSound(false, 3);
        assertSound(-1);
        // With the music off a new game stays silent.
        on(3, -6);
        on(2);
        assertSound(-1);
        press(-6);
        waitFor(() -> (int) get(canvas, "phase") == 3, "the player walking");
        down(-6);
        on(1, -2, -2, -2, -6);
        up(-6);
        on(1, -2, -2, -2, -2, -6);
        setSound(true, 1);
        // Turned on in the game it plays string 1; on the title, string 0.
        assertSound(1);
        on(1, -2, -2, -2, -2, -6);
        setSound(false, 1);
        assertSound(-1);
        // Back to the title, silent, then on again: the title tune.
        on(1, -2, -2, -2, -6);
        on(3, -2, -2, -2, -6);
        assertSound(-1);
        setSound(true, 3);
        assertSound(0);
    }
}
