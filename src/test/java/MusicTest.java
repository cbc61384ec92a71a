/*
 * Follows the music through the title, a first script, a script chain on map 1 and a battle. Each
 * time it checks that the sound object holds table 4 entry n as bytes and is playing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest extends GameHarness {

    // The stand-in got table 4 string n decoded from its hex pairs, and plays it.
    static void assertPlaying(int n) {
        // Each byte becomes two lowercase hex digits, matching the lowercased table string.
        String hex = "";
        for (byte b : (byte[]) get(res().sound, "data")) {
            hex += String.format("%02x", b);
        }
        assertEquals(res().readStringAt(4, n).toLowerCase(), hex);
        assertEquals(0, res().sound.getState());
    }

    @Test
    public void titleMapScriptAndBattleMusic() {
        start();
        assertPlaying(0);
        press(-6);
        on(2, -6);
        walk(-4, () -> res().menuState == 2);
        assertPlaying(1);
        on(2, -6);
        Unit leader = GameCanvas.units[0][0];
        walk(-3, () -> leader.tile[1] == 28);
        walk(-1, () -> canvas.currentMap == 1);
        // Script 3 ends in script 6: opcode 54 stops the music, opcode 53 plays string 3.
        walk(-4, () -> res().menuState == 2);
        on(2, -6);
        waitFor(() -> (int) get(canvas, "phase") == 3, "script 3 done");
        assertPlaying(3);
        walk(-3, () -> GameCanvas.state >= 0x2000);
        // Only the top nibble is compared, since the battle state may carry lower bits.
        assertEquals(0x2000, GameCanvas.state & 0xf000);
        assertPlaying(2);
    }
}
