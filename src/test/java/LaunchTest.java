/*
 * Launches through the harness and checks the title: state 0x3000, its background and arrow images
 * loaded, music playing, and the launching thread finishing while the game keeps running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void launchShowsTheTitleWithItsArtAndMusic() {
        GameHarness.start();
        assertEquals(0x3000, GameCanvas.state);
        GameUi res = GameHarness.res();
        assertNotNull(res.backgroundImage);
        assertNotNull(res.arrowImage);
        assertEquals(0, res.sound.getState());
        // startApp returns to the phone while the game goes on.
        GameHarness.waitFor(() -> !GameHarness.host.isAlive(), "startApp to return");
    }
}
