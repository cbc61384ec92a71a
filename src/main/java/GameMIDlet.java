/*
 * Runs the game as a MIDlet. On the first start it checks a launch-count trial and reads an
 * optional resource URL from the JAD. It then drives a GameCanvas by ticking it every 80 ms on a
 * thread of its own. The static running flag is shared by all of these methods: pauseApp,
 * destroyApp and requestExit clear it, which ends the loop after the current tick. Only
 * requestExit sets exitRequested, so only then does the loop end by destroying the MIDlet.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet
  extends MIDlet
  implements Runnable
{
  private static boolean isMasTrialStarted = false;
  static boolean exitRequested = false;
  public static volatile boolean running = false;
  GameCanvas canvas = null;
  Thread loop = null;

  protected void startApp()
    throws MIDletStateChangeException
  {
    // The trial check runs only on the first startApp, because the flag stays set after a pause.
    // When expirationOnLaunches reports true, startApp returns before the loop starts.
    if (!this.isMasTrialStarted)
    {
      this.isMasTrialStarted = true;
      if (TrialOnLaunches.expirationOnLaunches(this)) {
        return;
      }
      TrialOnLaunches.setIsCheckedExpiration();
    }
    // The JAD's Resource-URL, when given, points resource pack downloads at another server.
    if (getAppProperty("Resource-URL") != null) {
      GameUi.resourceUrl = getAppProperty("Resource-URL");
    }
    // The loop runs on a thread of its own, so startApp returns and pause and destroy reach the
    // MIDlet. After a pause, a loop that is still in its tick goes on instead of a second one.
    running = true;
    if (this.loop == null || !this.loop.isAlive()) {
      this.loop = new Thread(this);
      this.loop.start();
    }
  }

  public void run() {
    runGameLoop();
  }

  public static void requestExit() {
    running = false;
    exitRequested = true;
  }

  public void destroyApp(boolean unconditional) {
    running = false;
  }

  public void pauseApp() {
    running = false;
  }

  public void runGameLoop()
  {
    running = true;

    Display.getDisplay(this).setCurrent(this.canvas);
    while (running) {
      this.canvas.tick();
      // A tick is a frame: a held key walks one tile a frame, as on the phone.
      GameUi.sleepMillis(80);
    }

    if (exitRequested) {
      destroyApp(true);
      notifyDestroyed();
    }
  }

  public GameMIDlet() {
    this.canvas = new GameCanvas();
    running = true;
  }
}
