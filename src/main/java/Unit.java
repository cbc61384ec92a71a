/*
 * Holds one unit's stats, tile, animation state and drawing for the map and battles. The
 * constructor reads a unit record from res, fills the stats and the frame's reach, converts the
 * tile to pos with res.tileToPos, and loads the sprite sheet into the shared sheets array. That
 * array is indexed by sheet id and filled on demand. move and stepMove advance the frame counter,
 * and drawAt cuts the current frame from the sheet. refreshAll clears sheet slots that no unit in
 * GameCanvas.units uses, and loadSheet fills a cleared slot again on the next draw.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Unit
{
  /**
   * [0] facing 0..3, [1] 0 solid (1 also hides the unit on the map), [2]/[3] HP and max, [4]/[5]
   * MP and max, [6] attack base, [7] max-MP base, [8] max-HP and reward base, [9] defence base,
   * [10] luck, [11] dropped item id or -1, [12] exp, [13] level, [14..17] equipped item ids or -1.
   */
  public int[] stats = new int[18];
  public int[] tile = new int[2];
  public int[] pos = null;
  /**
   * How far the drawn frame reaches left, up, right and down of pos, the point of its feet.
   */
  public int[] size = new int[4];
  public String name = null;
  public int classId;
  public int animation = 0;
  public int spriteId;
  public int status = 0;
  public int spellCount = 0;
  public byte[] spellIds = new byte[32];
  /**
   * Frames left in the running animation; 0 is idle.
   */
  public int moveState = 0;
  public int savedFacing = 0;

  // Units that a script adds carry no map event.
  public int eventType = -1;
  public int[][] route = new int[4][2];
  public int routeIndex = 0;
  public int[] enemyIds = null;
  public int[] battleCamera = null;
  public String text = null;
  public byte[] shopItems = null;

  private GameUi res = null;
  private Image[] sheets = null;
  private int[] frameCounts = null;
  private int frame = 0;

  /**
   * Reads unit record "record": sheet, frame width, frame height, the frame count of each
   * animation (a row of the sheet), name, stats 6..10 (2 bytes each), level, dropped item (0xff
   * none), spell count and spell ids. A null name takes the record's name and drop.
   */
  public Unit(GameUi res, int side, int record, int tileX, int tileY, int facing, int animation, String name, Image[] sheets) {
    this.res = res;
    this.sheets = sheets;
    // Only the low 8 bits of record pick the record.
    this.classId = record & 0xFF;
    InputStream in = res.openResource(0x30100, this.classId);
    this.spriteId = res.readUnsigned(in, 1);
    int w = res.readUnsigned(in, 1);
    int h = res.readUnsigned(in, 1);
    this.frameCounts = new int[res.readUnsigned(in, 1)];
    for (int i = 0; i < this.frameCounts.length; i++) {
      this.frameCounts[i] = res.readUnsigned(in, 1);
    }
    String recordName = res.readUtfString(in);
    for (int i = 6; i <= 10; i++) {
      this.stats[i] = res.readUnsigned(in, 2);
    }
    this.stats[13] = res.readUnsigned(in, 1);
    int drop = res.readUnsigned(in, 1);
    this.spellCount = res.readUnsigned(in, 1);
    for (int i = 0; i < this.spellCount; i++) {
      // spellIds holds 32 entries, so a record lists at most 32 spells.
      this.spellIds[i] = (byte)res.readUnsigned(in, 1);
    }
    try {
      in.close();
    } catch (Exception e) {
    }
    // Drop and equipment start at -1 (none). With a given name, the record's drop is ignored and
    // stats[11] stays -1.
    this.stats[11] = -1;
    for (int i = 14; i <= 17; i++) {
      this.stats[i] = -1;
    }
    this.name = name;
    if (name == null) {
      this.name = recordName;
      if (drop != 0xFF)
        this.stats[11] = drop;
    }
    // Splits the frame around the feet: a 24 × 32 frame gives 12 left, 32 up and 12 right, and
    // size[3] stays 0, so the whole frame sits above pos.
    this.size[0] = w / 2;
    this.size[1] = h;
    this.size[2] = w - w / 2;
    this.tile[0] = tileX;
    this.tile[1] = tileY;
    this.pos = res.tileToPos(this.tile);
    this.stats[0] = facing;
    setFrame(animation);
    loadSheet();
  }

  public static Unit load(int id, GameUi res, Image[] sheets) {
    // The record's own name and drop, tile (0, 0), facing 3, animation 2.
    return new Unit(res, 1, id, 0, 0, 3, 2, null, sheets);
  }

  private void loadSheet() {
    if (this.sheets[this.spriteId] == null)
      this.sheets[this.spriteId] = res.loadImage(0x10000, this.spriteId);
  }

  public void move(int dir) {
    // The frame restarts only when the facing or the walk row changes; walking on in one direction
    // keeps stepping through the frames.
    if ((this.stats[0] != dir) || (this.animation != (dir & 1))) {
      move(dir, true);
    }
    // Directions 0 and 3 change tile[1], while 1 and 2 change tile[0]; any other value leaves the
    // tile as it is.
    switch (dir) {
    case 0:
      this.tile[1] -= 1;
      break;
    case 1:
      this.tile[0] += 1;
      break;
    case 2:
      this.tile[0] -= 1;
      break;
    case 3:
      this.tile[1] += 1;
    }
    this.pos = res.tileToPos(this.tile);
    stepMove();
  }

  public void move(int dir, boolean stand) {
    this.stats[0] = dir;
    if (stand)
      setFrame(dir & 1);
  }

  public void setFrame(int animation) {
    this.animation = animation;
    this.frame = 0;
    // Needs frameCounts[animation] of at least 1.
    this.moveState = this.frameCounts[animation] - 1;
  }

  public int stepMove() {
    // Cycles the frames. For a 2-frame walk, setFrame gives frame 0 with moveState 1, a step gives
    // frame 1 with moveState 0, and the next step wraps to frame 0 with moveState 1. The return
    // value lets callers see the last frame as 0.
    if (this.moveState == 0) {
      this.frame = 0;
      this.moveState = this.frameCounts[this.animation] - 1;
    } else {
      this.frame += 1;
      this.moveState -= 1;
    }
    return this.moveState;
  }

  public void draw(Graphics g, int cameraX, int cameraY) {
    drawAt(g, this.pos[0] - cameraX, this.pos[1] - cameraY);
  }

  // Facings 2 and 3 show the frames of 0 and 1 mirrored. The clip is opened to the whole screen
  // first, as drawUnitOnMap leaves it on the unit drawn before.
  public void drawAt(Graphics g, int x, int y) {
    loadSheet();
    g.setClip(0, 0, res.screenWidth, res.screenHeight);
    int w = this.size[0] + this.size[2];
    int h = this.size[1] + this.size[3];
    // The sheet column is frame and the row is animation, each cell w × h; the top-left corner is
    // pos less size[0] and size[1].
    g.drawRegion(this.sheets[this.spriteId], this.frame * w, this.animation * h, w, h, this.stats[0] >= 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x - this.size[0], y - this.size[1], Graphics.TOP | Graphics.LEFT);
  }

  // Drops the sheets that no unit on any side still uses.
  public static void refreshAll() {
    // Checks every sheet slot against every unit on every side; loadSheet reloads a cleared slot
    // when a unit next draws it.
    for (int i = 0; i < GameCanvas.spriteSheets.length; i++) {
      boolean used = false;
      for (int s = 0; s < GameCanvas.units.length; s++) {
        for (int j = 0; j < GameCanvas.unitCounts[s]; j++) {
          if (GameCanvas.units[s][j].spriteId == i)
            used = true;
        }
      }
      if (!used)
        GameCanvas.spriteSheets[i] = null;
    }
  }
}
