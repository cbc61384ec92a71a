/*
 * Runs a role-playing game on a full-screen canvas: an isometric tile map the party walks over,
 * turn-based battles, full-screen menus, and a bytecode script interpreter that drives the story.
 * A single packed state word picks the mode and the battle turn. A separate phase decides whether
 * tick runs the script, waits on queued unit actions, or runs world and battle logic. Units live
 * in the static units table by side (party, enemies, map units) beside unitCounts, and nearly
 * every method reads or rewrites these shared arrays. Menus, dialogs, battle animations and splash
 * screens block inside tick and repaint synchronously until they finish. Saves go to one
 * record-store record, written and read field by field in the same order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The canvas is both renderer and game loop. Nothing in this class calls tick, so whoever owns the
 * canvas must call it once per frame, while key events arrive through keyPressed and keyReleased.
 */
public class GameCanvas extends FullCanvas {

    final int screenWidth = getWidth();
    final int screenHeight = getHeight();
    private GameUi res = null;
    /**
     * Packed game mode. Bits 0xf000 hold an APP_ constant. Bits 0xf00 are 0 on the party's battle
     * turn and 0x100 on the enemies' turn. The low byte is the battle sub-state: 0 is the command
     * menu, 1 is choosing a target and 2 is an action playing.
     */
    public static int state;
    /**
     * Counts ticks and doubles as the game's dice: damage variation, stat gains, enemy spell
     * choice and the calcValue fallback all take it modulo a small number.
     */
    public static int frameCounter = 0;

    // constants: state
    private final static int APP_WORLD = 0x1000; // in this mode, player moves around map
    /**
     * Each mode value uses only bits 0xf000, which leaves the lower bits of state free for the
     * battle turn and sub-state; code therefore compares (state & 0xf000) against these.
     */
    private final static int APP_BATTLE = 0x2000;
    final static int APP_MENU = 0x3000;
    private final static int APP_LOADING = 0x4000;

    // constants: phase
    private final static int PHASE_SCRIPT = 1; // a script is running
    /**
     * PHASE_BATTLE marks a battle started by script opcode 26, and updateBattle returns to
     * PHASE_SCRIPT afterwards. Map encounters leave the phase at PHASE_WORLD, so they end without
     * resuming a script.
     */
    private final static int PHASE_BATTLE = 2;
    private final static int PHASE_WORLD = 3; // moving on map
    private final static int PHASE_WAIT = 4;

    // constants: full screen menu modes
    private final static int MENU_STATUS = 1;
    /**
     * menuMode holds one of these while drawMenu paints a full-screen page, and showMenu spins
     * until handleKeyPress sets menuMode back to 0. VIDEO, SPLASH and BLANK are drawn once and
     * never wait for keys.
     */
    private final static int MENU_EQUIP = 2;
    private final static int MENU_MAGIC = 3;
    private final static int MENU_ITEM = 4;
    private final static int MENU_STAT_SHORT = 5;
    private final static int MENU_VIDEO = 6;
    private final static int MENU_SPLASH = 7;
    private final static int MENU_BLANK = 8;

    /**
     * Title artwork, loaded by showMainMenu and released when a new game starts.
     */
    private Image titleImage = null;
    private Image titleArrow = null;
    /**
     * Map size in pixels. The map file gives the width in 24-pixel units and the height in
     * 12-pixel units, and GameUi receives a copy of both.
     */
    private int mapPixelWidth;
    private int mapPixelHeight;
    /**
     * Rows of [tile x, tile y, destination map, index of the arrival warp in the destination map,
     * facing on arrival]; warpCount is the row count.
     */
    private int[][] warps = null;
    private int warpCount = 0;
    /**
     * Saved and restored together with dialogText, so a blocked warp stays blocked across a
     * reload.
     */
    private boolean warpsOpen = true;
    private String dialogText = "";
    private Image[] bgTiles = null;
    /**
     * Tile rectangle [min x, min y, max x, max y] used by drawBackground to choose between its two
     * tile images; loadMap adds one to both maxima after reading them.
     */
    private int[] mapBounds = new int[4];
    /**
     * Filled under the background tiles each frame. It is read as four bytes, and
     * Graphics.setColor uses only the low 24 bits.
     */
    private int bgColor = 0;
    /**
     * Per layer, rows of [x, y in map pixels, DirectGraphics transform, tileImages index]. It is
     * static, and null means no map is loaded, which makes drawMap draw nothing.
     */
    private static int[][][] mapTiles = null;
    /**
     * Per layer, a depth-key box [max xKey, max yKey, min xKey, min yKey] built from the layer's
     * anchor; drawUnitOnMap redraws a layer over a unit whose keys fall inside it.
     */
    private static int[][] regionBounds = null;
    /**
     * Map tile images cached by index 0 to 109. They are shared by map layers and script sprites,
     * and pruned to what the current map uses only when a map loads.
     */
    private Image[] tileImages = null;
    /**
     * Number of map units that came from the map file. They fill units[2] from index 0, and
     * saveGame writes only the units after them because loadMap recreates the presets.
     */
    private int presetCount = 0;
    private int itemDropCount = 0;
    /**
     * Rows of [tile x, tile y, item id] for items lying on the map, collected by pickupItems.
     */
    private int[][] itemDrops = null;
    /**
     * Up to 8 script-placed images, each with [0] x and [1] y in map pixels and [3] a tileImages
     * index; drawMap draws them above everything else.
     */
    private int[][] sprites = null;
    private int spriteCount = 0;
    /**
     * One byte per map cell, 1 where units may walk, unpacked from the bit mask in the map file.
     */
    private byte[] walkMask = null;
    /**
     * Map-pixel offset of the screen's top-left corner; every map draw subtracts it.
     */
    private int cameraX, cameraY;
    /**
     * Script being run. savedStream holds the caller while a script entered with opcode 101 runs.
     */
    private InputStream scriptStream = null;
    private InputStream savedStream = null;
    /**
     * PHASE_SCRIPT makes tick run the script instead of world logic. PHASE_WAIT holds the
     * script until no blocking event is left (see updateEvents).
     */
    private int phase;
    /**
     * Gate shared by paint and the long-running routines. While it is false, paint skips the map
     * and tint. saveGame, loadGame, runScript and the encounter start spin until it is true and
     * then claim it by setting it false.
     */
    boolean busy = true;
    boolean inputEnabled = true;
    /**
     * Unit sprite sheets, passed to every Unit created here; cleared on a full reset or a resource
     * pack switch.
     */
    public static Image[] spriteSheets = null;
    /**
     * Three sides: 0 is the party (8 slots), 1 the enemies (8) and 2 the map units (16).
     * unitCounts says how many slots of each are used, and live units stay packed from index 0
     * because removals shift the rest down.
     */
    public static Unit[][] units = null;
    public static int[] unitCounts = new int[3];
    /**
     * Index into units[0]. It is the member the player controls on the map, the acting member on
     * the party's battle turn, and the target of enemy actions. Menus change it temporarily and
     * then restore it.
     */
    private int selectedUnit = 0;
    /**
     * Index into units[1]: the target the player picks, or the acting enemy during the enemy turn.
     */
    private int enemyIndex = 0;
    /**
     * [side, index] of the unit positionCamera keeps centred; an index at or past that side's
     * count pins the camera at 0, 0.
     */
    private int[] cameraUnit = new int[2];
    /**
     * Four storage slots for opcodes 47 and 48. storedSpells holds the matching spell lists.
     */
    private int[][] storedStats;
    private byte[][] storedSpells;
    private int gold = 0;
    /**
     * Up to 150 rows of [item id, count]. Rows 0 to inventoryCount - 1 are live, counts stay
     * between 1 and 99, and each id appears once because addItem merges duplicates.
     */
    private byte[][] inventory = null;
    private int inventoryCount = 0;

    /**
     * Up to 5 unit actions of 8 ints. [0] holds the kind in the low byte (1 animate, 3 walk), plus
     * 0x100 if the script waits on it or 0x200 if it repeats. [1] is the side, [2] the unit index,
     * and [3], [4] the target frame or tile.
     */
    private int[][] eventQueue = null;
    private int eventCount = 0;

    /**
     * Battle command image. showMenu frees it while the spell or item lists are open, and
     * handleKeyPress reloads it when they close.
     */
    private Image hudImage = null;
    private Image pointerImage = null;
    /**
     * Highlighted battle command: 0 attack, 1 spell, 2 the status and wait-or-flee menu, 3 items.
     * drawHud outlines the matching button.
     */
    private int menuCursor = 0;
    private boolean defeatEndsGame = true;
    /**
     * Chosen battle action: 0x100 for an attack, or 0x200 with the spell id in the low byte. It is
     * set before target selection and read when the target is confirmed or the enemy acts.
     */
    private int pendingAction = 0;

    /**
     * Three overlay animations of 12 ints each, drawn by drawAnimations; [0] is the kind (0 off, 1
     * floating number, 2 effect strip). A number uses [2], [3] for screen position, [4] for the
     * value and [5] for the colour. An effect uses [2] frame count, [3], [4] frame size, [5]
     * style, [6], [7] image origin, [8], [9] clip origin and [10] pattern nibbles.
     */
    private int[][] animQueue = null;
    /**
     * Strip image for the current spell or opcode 37 effect, loaded for one effect and dropped
     * afterwards; every kind 2 overlay slot draws it.
     */
    private Image effectImage = null;

    private int menuMode = 0;

    /**
     * Result of the modal menu. For the spell and item lists it is the highlighted row, or -1 on
     * cancel. For the status and equipment pages it is the raw key code that closed the page.
     */
    private int menuSel = 0;
    private int menuItemCount = 0;
    /**
     * Per-row numbers for the open list, filled by showMenu. Spell rows are [0] single or group,
     * [1] power, [2] MP cost. Item rows are [0] count (-1 hides it), [1] kind, [2] and [3] effect
     * values, [4] price.
     */
    private int[][] menuRows = null;
    private String[] menuLabels = null;
    private Image splash = null;
    /**
     * Five script variables. Opcodes 32, 33 and 36 add to, subtract from and set them, and opcodes
     * 34, 35 and 46 test them to skip code. They are saved with the game.
     */
    private int[] counters = null;
    /**
     * Ten script triggers [script id, type, map id or 0xff, e, m], filled by opcode 17 and checked
     * by findTrigger on every world tick; type 0 means off.
     */
    private static int[][] triggers = null;
    public byte currentMap = 0;
    /**
     * Screen tint. The top byte is the strength passed to fillPattern and the low 24 bits are the
     * colour; 0 means no tint. Opcodes 42 and 41 ramp it up and back down.
     */
    private int fadeColor = 0;
    /**
     * True during a battle started by touching a map unit. It swaps the wait option for flee and
     * makes endBattle remove that unit, whose index is encounterIndex.
     */
    private boolean inEncounter = false;
    private int encounterIndex = 0;
    static boolean soundOn = true;
    private static String[] descriptionLines = null;

    /**
     * Allocates every fixed-size table up front, so these sizes are hard limits: 110 tile images,
     * 17 sprite sheets, 8 party, 8 enemy and 16 map units, 5 events, 3 animations, 10 triggers, 8
     * sprites and 150 inventory rows. It starts in APP_LOADING, so the first tick plays the splash
     * screens.
     */
    public GameCanvas() {
        res = new GameUi(this);

        // allocate instances
        tileImages = new Image[110];
        bgTiles = new Image[2];
        spriteSheets = new Image[17];
        units = new Unit[3][];
        units[0] = new Unit[8];
        units[1] = new Unit[8];
        units[2] = new Unit[16];
        selectedUnit = 0;
        eventQueue = new int[5][8];
        eventCount = 0;
        animQueue = new int[3][12];
        triggers = new int[10][5];
        sprites = new int[8][4];
        inventory = new byte[150][2];
        counters = new int[5];
        hudImage = res.loadImage(4, 1);
        pointerImage = res.loadImage(4, 2);
        storedStats = new int[4][18];
        storedSpells = new byte[4][];
        state = APP_LOADING;
    }

    /**
     * Draws in layers: first the map or battle scene and the tint, then the overlay animations,
     * the full-screen menu, and last whatever GameUi paints on top. The scene and tint are drawn
     * only while busy is true and no full-screen menu is open, so they are skipped while maps load
     * or saves run.
     */
    public void paint(Graphics g) {
        g.setFont(res.font);
        if (busy && menuMode == 0) {
            switch (state & 0xf000) {
                case APP_WORLD:
                    drawBackground(g);
                    drawMap(g, true);
                    if (res.menuState == 0 && menuMode == 0 && phase == PHASE_WORLD) {
                        // Soft-key labels appear only when the player is free to walk: no GameUi
                        // menu, no full-screen menu, and PHASE_WORLD.
                        res.paintSoftKeys(g, "菜单", "退出", 0xffff00);
                    }
                    break;
                case APP_BATTLE:
                    drawBackground(g);
                    drawMap(g, false);
                    drawUnits(g);
                    break;
            }
            // Drawing units narrows the clip to each unit's box, so the clip is widened again
            // before the tint covers the whole screen.
            g.setClip(0, 0, screenWidth, screenHeight);

            // fade
            int alpha = (fadeColor >> 24) & 0xff;
            if (alpha > 0) {
                int rgb = fadeColor & 0xffffff | 0xff000000;
                res.fillPattern(g, 0, 0, screenWidth, screenHeight, rgb, alpha);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawAnimations(g);
        drawMenu(g);
        res.paint(g);
    }

    /**
     * GameUi sees the key first, then handleKeyPress uses it to drive any open full-screen menu.
     * Movement and battle commands instead read res.keyAction on each tick, and keyReleased clears
     * it, so a held key acts on every tick until release.
     */
    protected void keyPressed(int keyCode) {
        res.handleKey(keyCode);
        handleKeyPress(keyCode);
    }

    protected void keyReleased(int keyCode) {
        res.keyAction = 0;
    }

    /**
     * One frame. While a script runs, only the camera and the interpreter advance; otherwise the
     * current mode's logic runs, followed by input when no battle turn bits are set. Every path
     * ends with a synchronous repaint, so the frame is drawn before tick returns. Menus, splashes,
     * shops and dialogs block inside this call until the player finishes.
     */
    public void tick() {

        if (phase == PHASE_SCRIPT) {
            positionCamera();
            runScript();
        } else {
            switch (state & 0xf000) {
                case APP_WORLD:
                    // A trigger is checked before warps, so a trigger on a warp tile starts its
                    // script instead of changing map.
                    int triggerScript = findTrigger();
                    if (triggerScript >= 0) {
                        openScript(triggerScript);
                    } else {
                        moveOrTrigger();
                    }
                    // Queued unit actions advance even on the tick a trigger opens a script, and
                    // the camera is placed last so it follows this tick's moves.
                    updateEvents();
                    updateMapUnits();
                    pickupItems();
                    positionCamera();
                    break;

                case APP_BATTLE:
                    updateBattle();
                    break;

                case APP_MENU:
                    showMainMenu();
                    break;

                case APP_LOADING:
                    showSplashes();
                    break;
            }

            // (state & 0xf00) is 0 on the map and on the party's battle turn, so input is ignored
            // during the enemy turn.
            if (inputEnabled && (state & 0xf00) == 0) {
                handleInput();
            }
        }
        repaint();
        serviceRepaints();
        frameCounter++;
    }

    /**
     * On the map the party moves only in PHASE_WORLD, which keeps the player still while a script
     * waits on queued actions in PHASE_WAIT.
     */
    protected void handleInput() {
        switch (state & 0xf000) {
            case APP_BATTLE:
                battleInput();
                break;

            case APP_WORLD:
                if (phase == PHASE_WORLD) {
                    movePartyUnit();
                }
                break;
        }
    }

    /**
     * Acts for the enemy at enemyIndex against the first living party member, whose index it
     * stores in selectedUnit. On even frames an enemy with spells casts spell frameCounter %
     * spellCount, so frame 14 with 3 spells picks spell 2, and it attacks instead if it lacks MP.
     * On odd frames it attacks. advanceTurn then moves on to the next enemy or back to the party.
     */
    protected void enemyTurn() {
        if ((state & 0xf000) != APP_BATTLE) {
            return;
        }
        for (int i = 0; i < unitCounts[0]; i++) {
            if (units[0][i].status != 256) {
                selectedUnit = i;
                break;
            }
        }
        Unit enemy = units[1][enemyIndex];
        if (enemy.spellCount > 0 && frameCounter % 2 == 0) {
            pendingAction = 0x200;
            int idx = frameCounter % enemy.spellCount;
            pendingAction |= (enemy.spellIds[idx]);
            if (performSpell(false) == 1) {
                pendingAction = 0x100;
                performAttack(false);
            }
        } else {
            pendingAction = 0x100;
            performAttack(false);
        }
        advanceTurn();
    }

    /**
     * Returns 2 when no party member is standing, 1 when no enemy is, else 0; status 256 marks a
     * fallen unit. The party is checked first, so a double knockout counts as a defeat and a side
     * with zero units counts as wiped out.
     */
    protected int battleResult() {
        int i = 0;
        while (i < unitCounts[0] && units[0][i].status == 256) {
            i++;
        }
        if (i == unitCounts[0]) {
            return 2;
        }
        int j = 0;
        while (j < unitCounts[1] && units[1][j].status == 256) {
            j++;
        }
        if (j == unitCounts[1]) {
            return 1;
        }
        return 0;
    }

    /**
     * Scans the ten triggers in order and returns the script id of the first one that matches the
     * selected party member, or -1. A row applies only on its own map unless its map is 0xff. Type
     * 1 needs the member on tile (e, m). Type 2 needs it within one tile of units[e][m] on both
     * axes, diagonals included. Any other type, including 0, never matches.
     */
    protected int findTrigger() {
        if (selectedUnit < unitCounts[0]) {
            Unit actor = units[0][selectedUnit];
            for (int i = 0; i < 10; i++) {
                int[] trigger = triggers[i];
                if (trigger[2] != 0xff && currentMap != trigger[2]) {
                    continue;
                }
                switch (trigger[1]) {
                    case 1:
                        if (actor.tile[0] == trigger[3] && actor.tile[1] == trigger[4]) {
                            return trigger[0];
                        }
                        break;

                    case 2:
                        Unit target = units[trigger[3]][trigger[4]];
                        int dx = Math.abs(actor.tile[0] - target.tile[0]);
                        int dy = Math.abs(actor.tile[1] - target.tile[1]);
                        if (dx > 1 || dy > 1) {
                            continue;
                        }
                        return trigger[0];
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Blocks for about 3.3 seconds, showing two images and a credits screen through the one-shot
     * menu modes. It then frees the image and switches to APP_MENU so the next tick opens the
     * title.
     */
    protected void showSplashes() {
        GameUi.sleepMillis(5);
        splash = res.loadImage(4, 5);
        showMenu(MENU_VIDEO, null, 0);
        GameUi.sleepMillis(1100);
        splash = res.loadImage(4, 6);
        showMenu(MENU_SPLASH, null, 0);
        GameUi.sleepMillis(1100);
        showMenu(MENU_BLANK, null, 0);
        GameUi.sleepMillis(1100);
        splash = null;
        System.gc();
        state = APP_MENU;
    }

    /**
     * Resets world fields, then blocks in the title menu. Only three choices leave the loop: a new
     * game, which opens script 0; a successful load; and exit. Failed or empty loads, help and
     * sound settings bring the menu back.
     */
    protected void showMainMenu() {
        titleImage = res.loadImage(4, 3);
        titleArrow = res.loadImage(4, 4);
        if (soundOn) {
            res.playSound(res.readStringAt(4, 0), 0);
        }
        String[] items = { "新的历程", "旧的回忆", "游戏帮助", "声音设置", "退出游戏" };
        warpsOpen = true;
        warpCount = 0;
        warps = null;
        fadeColor = 0;
        selectedUnit = 0;
        enemyIndex = 0;
        eventCount = 0;
        phase = PHASE_WORLD;
        cameraX = cameraY = 0;
        unitCounts[0] = unitCounts[1] = unitCounts[2] = 0;
        cameraUnit[0] = cameraUnit[1] = 0;
        int menuResult = res.showImageMenu(items, titleImage, titleArrow);
        do {
            switch (menuResult) {
                case 0:
                    titleImage = null;
                    titleArrow = null;
                    System.gc();
                    openScript(0);
                    res.sound.stop();
                    return;
                case 1:
                    // loadGame returns 0 on success, 1 when no save exists and -1 on error; on
                    // success it has already set the state or opened a script, so returning is
                    // enough.
                    int loadSt = loadGame();
                    switch (loadSt) {
                        case -1:
                            res.showCenteredMessage("    读进度失败!");
                            break;
                        case 1:
                            res.showCenteredMessage("      存档为空.");
                            break;
                        case 0:
                            return;
                    }
                    break;
                case 2:
                    showIntro();
                    break;
                case 3:
                    toggleMusic();
                    break;
                case 4:
                    GameMIDlet.requestExit();
                    return;
            }
            menuResult = res.showImageMenu(items, titleImage, titleArrow);
        } while (true);
    }

    /**
     * Frees the battle HUD image while GameUi pages through the long help text, then reloads it;
     * descriptionLines exists only for that call.
     */
    protected void showIntro() {
        hudImage = null;
        System.gc();
        descriptionLines = new String[] {"游戏描述：", "国产情景类游戏不灭的", "神话《仙剑奇侠传》，", "惊现手机平台，让你重", "温当年的感动和激情。", " ", "游戏规则：", "根据剧情，完成任务，", "战胜怪物。", " ", "操作指南：",
                                         "向右上移动     3/上", "向左上移动     1/左", "向左下移动     7/下", "向右下移动     9/右", "菜单           左软键", "返回/退出      右软键", "确认           左软键/5",
                                         "对话/查询：      *", " ", "示例网络信息技", "术服务有限公司", "客服电话：         ", "(000)12345678", "EMAIL：           ", "support@company",
                                         ".example", "资费标准：本游戏除了", "包月需要15元/月,", "每次下载需要收取移动", "信息费", "退定方法:通过手机", "访问百宝箱业务门", "户,在首页'取消服务",
                                         "'栏目中查询并退订"};
        res.showPages(descriptionLines);
        descriptionLines = null;
        System.gc();
        hudImage = res.loadImage(4, 1);
    }

    /**
     * Shows one line with the current setting. Each confirm flips soundOn and redraws the line,
     * and only cancel (-1) closes. On close the setting takes effect: the music stops, or it
     * restarts with the title track when state is APP_MENU and the map track otherwise.
     */
    protected void toggleMusic() {
        do {
            String[] tar = { "" };
            if (soundOn) {
                tar[0] = "音乐开关: 开启";
            } else {
                tar[0] = "音乐开关: 关闭";
            }
            res.closeOnMove = true;
            int res1 = res.showMenu(tar, screenWidth / 8, screenHeight / 2, screenWidth * 3 / 4, res.fontHeight + 12 * 2);
            res.closeOnMove = false;
            if (res1 == -1) {
                if (!soundOn) {
                    res.sound.stop();
                } else {
                    if ((state & 0xff00) == APP_MENU) {
                        res.playSound(res.readStringAt(4, 0), 0);
                    } else {
                        res.playSound(res.readStringAt(4, 1), 0);
                    }
                }
                return;
            }
            soundOn = !soundOn;
        } while (true);
    }

    /**
     * Runs one enemy action during the enemy turn, then settles the battle. A victory gives every
     * party member, standing or fallen, the full experience total, then adds gold, item drops and
     * a tenth of max HP and MP. A defeat either returns to the title or lets the script continue.
     */
    protected void updateBattle() {
        if ((state & 0xf00) == 0x100) {
            enemyTurn();
        }
        switch (battleResult()) {
            case 1:
                int exp = 0;
                int i = 0;
                for (i = 0; i < unitCounts[1]; i++) {
                    // Experience is stats[8] / 5 per enemy and gold is stats[8] / 2, each at least
                    // 1 because calcValue replaces results of 0 or less. Two enemies with stats[8]
                    // of 30 give 12 experience and 30 gold.
                    exp += calcValue(33, units[1][i], null, 0);
                }
                // The whole sum goes to each member; it is not divided among them.
                int singleExp = exp;
                res.showBanner("战斗胜利 每人获得" + singleExp + "经验值");

                for (i = 0; i < unitCounts[0]; i++) {
                    units[0][i].stats[12] += singleExp;
                    // A level needs 8 + 7 * level experience, so 29 at level 3. At most one level
                    // is gained per battle, and the counter drops to 0, discarding any excess.
                    if (units[0][i].stats[12] >= calcValue(50, null, null, units[0][i].stats[13])) {
                        // level up
                        units[0][i].stats[13]++;
                        // calcValue 83 raises stats 6 to 10 using the new level, and initUnitStats
                        // then recomputes max HP and MP from them and refills both.
                        calcValue(83, units[0][i], null, 0);
                        res.showBanner(units[0][i].name + " 升级到 "
                                       + units[0][i].stats[13]);
                        units[0][i].stats[12] = 0;
                        initUnitStats(0, i);
                    }
                }
                exp = 0;
                String tmp = "";
                boolean itemFound = false;
                for (i = 0; i < unitCounts[1]; i++) {
                    exp += calcValue(34, units[1][i], null, 0);
                }
                res.showBanner("获得金钱 " + exp);
                tmp = " 获得物品:    ";
                for (i = 0; i < unitCounts[1]; i++) {
                    // stats[11] is the enemy's drop item id; a negative value means no drop.
                    if (units[1][i].stats[11] >= 0) {
                        addItem(units[1][i].stats[11], 1);
                        tmp += res.readStringAt(3, units[1][i].stats[11]) + "  ";
                        itemFound = true;
                    }
                }
                if (!itemFound) {
                    tmp += "无";
                }
                res.showBanner(tmp);
                gold += exp;
                for (i = 0; i < unitCounts[0]; i++) {
                    Unit u = units[0][i];
                    // Recovery after a win is a tenth of each maximum, capped at the maximum; max
                    // HP 95 gives 9.
                    int valHp = u.stats[3] / 10;
                    int valMa = u.stats[5] / 10;
                    u.stats[2] += valHp;
                    u.stats[4] += valMa;
                    if (u.stats[2] > u.stats[3]) {
                        u.stats[2] = u.stats[3];
                    }
                    if (u.stats[4] > u.stats[5]) {
                        u.stats[4] = u.stats[5];
                    }
                }
                endBattle();
                // Only a script-started battle (PHASE_BATTLE) hands control back to its script; a
                // map encounter keeps PHASE_WORLD.
                if (phase == PHASE_BATTLE) {
                    phase = PHASE_SCRIPT;
                }
                break;

            case 2:
                endBattle();
                // Opcode 26 with c == 1 sets defeatEndsGame, which makes a defeat send the player to
                // the title. Otherwise the script continues just as after a win.
                if (defeatEndsGame) {
                    res.showBanner("战斗失败,重新开始游戏");
                    returnToTitle();
                } else {
                    if (phase == PHASE_BATTLE) {
                        phase = PHASE_SCRIPT;
                    }
                }
                break;

            case 0:
                return;
        }
    }

    /**
     * Moves the selected party member one step for the polled key. The codes -1 to -4 and keypad
     * 3, 1, 7 and 9 give Unit.move directions 2, 0, 1 and 3. The soft keys open the game menu or
     * the exit prompt instead of moving.
     */
    protected void movePartyUnit() {
        if (unitCounts[0] < 1) {
            return;
        }
        Unit u = units[0][selectedUnit];
        int[] oldPos = new int[2];
        int[] oldTile = new int[2];
        System.arraycopy(u.pos, 0, oldPos, 0, 2);
        System.arraycopy(u.tile, 0, oldTile, 0, 2);
        switch (res.keyAction) {
            case -4:
            case KEY_NUM9:
                u.move(3);
                break;
            case -3:
            case KEY_NUM1:
                u.move(0);
                break;
            case -2:
            case KEY_NUM7:
                u.move(1);
                break;
            case -1:
            case KEY_NUM3:
                u.move(2);
                break;
            case -6:
                showGameMenu();
                return;
            case -7:
                confirmExit();
                return;
            default:
                return;
        }
        // The step is applied first, then undone by copying the old position and tile back if the
        // new tile is blocked or occupied.
        if (!canStandAt(u.tile, 0, selectedUnit)) {
            System.arraycopy(oldPos, 0, u.pos, 0, 2);
            System.arraycopy(oldTile, 0, u.tile, 0, 2);
        }
    }

    /**
     * Blocking in-game menu with the gold shown above it, looping until cancel or the last item.
     * Status pages and spell lists restore selectedUnit afterwards. Loading a save or leaving for
     * the title returns out of the whole menu.
     */
    protected void showGameMenu() {
        String[] items = { "状态", "仙术", "物品", "系统", "返回" };
        do {
            res.message = "金钱 " + gold;
            int sel = res.showMenu(items, 0, 0, 48, (res.fontHeight + 8) *
                                   items.length);
            if (sel == -1 || sel == 4) {
                break;
            }
            switch (sel) {
                case 0:
                    int i = 0;
                    int oi = selectedUnit;
                    int page = 1;
                    // handleKeyPress stores the closing key in menuSel, which showMenu returns.
                    // The -1 and -2 keys cycle through the party, -3 and -4 flip between the
                    // status and equipment pages, and a soft key leaves. i starts at 0, so the
                    // first pass always shows a page.
                    do {
                        if (i == -7 || i == -6) {
                            break;
                        }
                        if (page != 0) {
                            i = showMenu(MENU_STATUS, null, 0);
                        } else {
                            i = showMenu(MENU_EQUIP, null, 0);
                        }
                        switch (i) {
                            case -2:
                            case -1:
                                selectedUnit++;
                                if (selectedUnit >= unitCounts[0]) {
                                    selectedUnit = 0;
                                }
                                break;

                            case -4:
                            case -3:
                                page = (page == 0) ? 1 : 0;
                                break;
                        }
                    } while (true);
                    selectedUnit = oi;
                    break;

                case 1:
                    String[] nl = new String[unitCounts[0]];
                    oi = selectedUnit;
                    for (int ii = 0; ii < unitCounts[0]; ii++) {
                        nl[ii] = units[0][ii].name;
                    }
                    int ui = res.showMenu(nl, screenWidth / 16, screenHeight / 16, screenWidth / 2, 12 + (res.fontHeight + 8) * nl.length);
                    // Picking a member without spells only shows a banner; otherwise the spell
                    // list is shown for browsing, and nothing is cast from here.
                    if (ui >= 0) {
                        selectedUnit = ui;
                        if (units[0][ui].spellCount <= 0) {
                            res.showBanner(units[0][ui].name + "未学任何仙术");
                        } else {
                            res.showStatus("请稍后...");
                            showMenu(MENU_MAGIC, null, 0);
                        }
                    }
                    selectedUnit = oi;
                    break;

                case 2:
                    useItem();
                    break;

                case 3:
                    String[] miscItems = { "存储进度", "读取进度", "新游戏", "离开游戏", "声音设置", "游戏帮助" };
                    do {
                        int j = res.showMenu(miscItems, 0, 0, screenWidth / 2, (res.fontHeight + 5) * miscItems.length);
                        if (j == -1 || j == 6) {
                            break;
                        }
                        switch (j) {
                            case 0:
                                int retVal;
                                res.showStatus("正在存储...");
                                // saveGame(-1) marks a normal save, which loadGame restores by
                                // reloading the saved map and entering APP_WORLD directly.
                                retVal = saveGame(-1);
                                switch (retVal) {
                                    case -1:
                                        res.showCenteredMessage("      存储失败!");
                                        break;

                                    case 1:
                                        res.showCenteredMessage("存档空间已经满！");
                                        break;

                                    case 0:
                                        res.showCenteredMessage("      存储成功!");
                                        break;
                                }
                                break;
                            case 1:
                                int msg = loadGame();
                                if (msg == 0) {
                                    return;
                                } else
                                    switch (msg) {
                                        case -1:
                                            res.showCenteredMessage("读进度失败!");
                                            break;

                                        case 1:
                                            res.showCenteredMessage("      存档为空.");
                                            break;
                                    }

                                break;

                            case 2:
                                // New game: reset everything, then start script 0 at once instead
                                // of going through the title.
                                returnToTitle();
                                openScript(0);
                                return;

                            case 3:
                                returnToTitle();
                                return;

                            case 4:
                                toggleMusic();
                                break;

                            case 5:
                                showIntro();
                                break;
                        }
                    } while (true);

            }
        } while (true);
    }

    /**
     * Asks whether to leave and returns true only when the second option was chosen and the game
     * has been reset to the title; buttonsHidden is set on GameUi before the prompt.
     */
    protected boolean confirmExit() {
        String[] tar = { "返回游戏", "退出游戏" };
        res.buttonsHidden = true;
        switch (res.showMenu(tar, screenWidth / 16, screenHeight / 16, screenWidth / 2, 8 + (res.fontHeight + 8) *
                             tar.length)) {

            case 1:
                returnToTitle();
                return true;
        }
        return false;
    }

    /**
     * Item menu shared by the map and battles. The player picks use or equip, then an item and a
     * standing party member, and useItemOn applies it. Item records give [0] kind, [1] price, and
     * [2], [3] effect values. Kind 1 restores HP and MP, kind 2 raises stats 6 and 8, and kinds 14
     * to 17 are equipment whose kind is also the stats slot it fills.
     */
    protected void useItem() {
        String[] actions = { "使用", "装备" };
        int selection = res.showMenu(actions, screenWidth / 4, screenHeight / 4, 48, 48);
        if (selection == -1) {
            return;
        }
        int nonDeadCount = 0;
        // Fallen members are left out of the target list, and aliveIndices maps a list row back to
        // the real party index.
        int[] aliveIndices = new int[unitCounts[0]];
        for (int i = 0; i < unitCounts[0]; i++) {
            if (units[0][i].status != 256) {
                aliveIndices[nonDeadCount] = i;
                nonDeadCount++;
            }
        }
        String[] labels = new String[nonDeadCount];
        for (int i = 0; i < nonDeadCount; i++) {
            labels[i] = units[0][aliveIndices[i]].name;
        }
        // The loop ends only on cancelling the item list or when the inventory is empty;
        // cancelling the member list goes back to the item list.
        do {
            if (inventoryCount <= 0) {
                res.showBanner("现在还没有物品");
                return;
            }
            res.showStatus("请稍后...");
            int itemIdx = showMenu(MENU_ITEM, inventory, inventoryCount);
            if (itemIdx == -1) {
                return;
            }
            int actorPick = res.showMenu(labels, 16, 16, screenWidth / 2, 8 + labels.length *
                                         (res.fontHeight + 8));
            if (actorPick == -1) {
                continue;
            }
            int targetIdx = aliveIndices[actorPick];
            int[] itemInfo = res.readIntArray(2, inventory[itemIdx][0], 8, 2);
            int itemKind = itemInfo[0];
            if (selection == 0) {
                switch (itemKind) {
                    case 2:
                        useItemOn(targetIdx, inventory[itemIdx][0]);
                        break;
                    case 1:
                        useItemOn(targetIdx, inventory[itemIdx][0]);
                        res.showBanner("体力增加" + itemInfo[2] + " 魔法增加" + itemInfo[3]);
                        break;
                    default:
                        res.showBanner("该物品不能使用");
                }
            } else {
                if (itemKind >= 14 && itemKind <= 17) {
                    res.showBanner("装备成功");
                    useItemOn(targetIdx, inventory[itemIdx][0]);
                } else {
                    res.showBanner("该物品不能装备");
                }
            }
        } while (true);
    }

    /**
     * Handles the party's turn from the polled key. In sub-state 0 the arrow codes pick one of
     * four commands and the left soft key (-6) runs it; attack and spell move on to sub-state 1
     * with the first standing enemy targeted. In sub-state 1 the arrow codes move the target, -7
     * goes back to the commands, and -6 performs the pending action and ends the turn.
     */
    protected void battleInput() {
        switch (state & 0xff) {
            case 0:
                switch (res.keyAction) {
                    case -4:
                        menuCursor = 3;
                        break;
                    case -3:
                        menuCursor = 1;
                        break;
                    case -2:
                        menuCursor = 2;
                        break;
                    case -1:
                        menuCursor = 0;
                        break;
                    case -7:
                        confirmExit();
                        break;
                    case -6:

                        switch (menuCursor) {
                            case 0:
                                // state &= 0xff00 keeps the mode and turn bits and clears the
                                // sub-state, so OR-ing in 1 enters target selection.
                                state &= 0xff00;
                                state |= 1;
                                for (int i = 0; i < unitCounts[1]; i++) {
                                    if (units[1][i].status != 256) {
                                        enemyIndex = i;
                                        break;
                                    }
                                }
                                pendingAction = 0x100;
                                break;
                            case 1:
                                if (units[0][selectedUnit].spellCount <= 0) {
                                    res.showBanner(units[0][selectedUnit].name +
                                                   "还未学任何仙术");
                                    break;
                                }
                                res.showStatus("请稍后...");
                                int magicIdx = showMenu(MENU_MAGIC, null, 0);
                                if (magicIdx == -1) {
                                    break;
                                }
                                byte spellId = units[0][selectedUnit].spellIds[magicIdx];
                                state &= 0xff00;
                                state |= 1;
                                for (int i = 0; i < unitCounts[1]; i++) {
                                    if (units[1][i].status != 256) {
                                        enemyIndex = i;
                                        break;
                                    }
                                }
                                pendingAction = 0x200 | spellId;
                                break;
                            case 2:
                                String[] options;
                                // In a map encounter (inEncounter) the second option flees. In a
                                // scripted battle it passes the turn.
                                if (!inEncounter) {
                                    options = new String[] {"状态", "待命"};
                                } else {
                                    options = new String[] {"状态", "逃跑"};
                                }
                                int nSel = res.showMenu(options, screenWidth / 64, screenHeight / 32, screenWidth / 3, screenHeight / 2);
                                switch (nSel) {
                                    case 0:
                                        showMenu(MENU_STAT_SHORT, null, 0);
                                        break;
                                    case 1:
                                        if (!inEncounter) {
                                            advanceTurn();
                                        } else {
                                            endBattle();
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                useItem();
                                break;
                        }
                        // Clears the key so the command does not run again on the next tick.
                        res.keyAction = 0;
                        break;
                }
                break;
            case 1: {
                int tmpEnemyIndex = enemyIndex;
                switch (res.keyAction) {
                    case -3:
                        // Target moves follow the layout from setupBattle, where slot 1 sits left
                        // of slot 0 and slot 2 right of it. Moving left from slot 2 goes to 0, or
                        // to 1 if slot 0 has fallen. Fallen or missing slots are never chosen.
                        switch (enemyIndex) {
                            case 2:
                                if (units[1][0].status != 256) {
                                    enemyIndex = 0;
                                } else {
                                    if (unitCounts[1] >= 2 && units[1][1].status != 256) {
                                        enemyIndex = 1;
                                    }
                                }
                                break;
                            case 0:
                                if (unitCounts[1] >= 2 && units[1][1].status != 256) {
                                    enemyIndex = 1;
                                }
                                break;
                        }
                        break;
                    case -4:
                        switch (enemyIndex) {
                            case 0:
                                if (unitCounts[1] >= 3 && units[1][2].status != 256) {
                                    enemyIndex = 2;
                                }
                                break;
                            case 1:
                                if (units[1][0].status != 256) {
                                    enemyIndex = 0;
                                } else {
                                    if (unitCounts[1] >= 3 && units[1][2].status != 256) {
                                        enemyIndex = 2;
                                    }
                                }
                                break;
                        }
                        break;
                    case -7:
                        state &= 0xff00;
                        menuCursor = 0;
                        break;
                    case -6:
                        int i = 0;
                        switch (pendingAction & 0xff00) {
                            case 0x100:
                                i = performAttack(true);
                                break;

                            case 0x200:
                                i = performSpell(true);
                                // Without enough MP the spell is refused and the command menu
                                // returns without using the turn.
                                if (i == 1) {
                                    res.showBanner("魔法值不够,不能使用该魔法");
                                    state &= 0xff00;
                                    menuCursor = 0;
                                    return;
                                }
                                break;
                        }
                        advanceTurn();
                }
                // Keeps the previous target if a move pointed past the last enemy.
                if (enemyIndex >= unitCounts[1]) {
                    enemyIndex = tmpEnemyIndex;
                }
            }
            break;
        }
    }

    /**
     * byParty true means the party member at selectedUnit hits the enemy at enemyIndex; false
     * reverses the roles. Sub-state 2 is set during the animation so drawUnits shows neither HUD
     * nor pointer. Always returns 0.
     */
    protected int performAttack(boolean byParty) {
        int result = 0;

        // Sub-state 2 hides the HUD and pointer during the animation, and oldState restores the
        // exact state afterwards.
        int oldState = state;
        state &= 0xff00;
        state |= 2;
        Unit attacker;
        Unit target;
        if (byParty) {
            attacker = units[0][selectedUnit];
            target = units[1][enemyIndex];
        } else {
            attacker = units[1][enemyIndex];
            target = units[0][selectedUnit];
        }
        int oldAttackerX = attacker.pos[0];
        int oldAttackerY = attacker.pos[1];
        int k;
        // The attacker is placed just past the target's edge, to the right and below for the party
        // or to the left and above for an enemy. stepMove then plays its motion until it returns
        // 0, and the attacker goes back to where it stood.
        if (byParty) {
            attacker.pos[0] = target.pos[0] + target.size[2] + 16;
            attacker.pos[1] = target.pos[1] + 16;
        } else {
            attacker.pos[0] = target.pos[0] - target.size[0] - 16;
            attacker.pos[1] = target.pos[1] - 16;
        }
        repaint();
        serviceRepaints();
        GameUi.sleepMillis(50);
        do {
            k = attacker.stepMove();
            if (k == 0) {
                break;
            }
            repaint();
            serviceRepaints();
            GameUi.sleepMillis(50);
        } while (true);
        attacker.pos[0] = oldAttackerX;
        attacker.pos[1] = oldAttackerY;
        int damage = calcValue(17, attacker, target, 256);
        shakeUnit(target);
        showDamage(target, damage, 0x90ff);
        target.stats[2] -= damage;
        // A unit brought to 0 HP or below keeps 1 HP and is marked fallen (status 256). endBattle
        // later sets every status back to 0, so fallen members rejoin with 1 HP.
        if (target.stats[2] <= 0) {
            target.stats[2] = 1;
            target.status = 256;
        }
        state = oldState;
        return result;
    }

    /**
     * Swings the x position 3 pixels left and right four times, repainting each swing, then puts
     * it back where it was.
     */
    protected void shakeUnit(Unit t) {
        int dir = -1;
        int amp = 3;
        int orig = t.pos[0];
        for (int ii = 0; ii < 4; ii++) {
            t.pos[0] = orig + amp * dir;
            dir = -dir;
            repaint();
            serviceRepaints();
        }
        t.pos[0] = orig;
    }

    /**
     * Shows value above the target in overlay slot 0, rising one pixel per frame for 8 frames of
     * about 10 ms, then switches the slot off; this also ends any spell effect that was using slot
     * 0.
     */
    protected void showDamage(Unit target, int value, int color) {
        int[] anim = animQueue[0];
        anim[0] = 1;
        anim[1] = 0;
        anim[2] = target.pos[0];
        anim[3] = target.pos[1] - target.size[1] - 6;
        anim[4] = value;
        anim[5] = color;
        for (int t = 0; t < 8; t++) {
            repaint();
            serviceRepaints();
            anim[3]--;
            GameUi.sleepMillis(10);
        }
        anim[0] = 0;
    }

    /**
     * byParty plays the same role as in performAttack. Returns 1 without spending MP when
     * the caster cannot pay, leaving sub-state 2 for the caller to reset. Otherwise returns 0.
     */
    protected int performSpell(boolean byParty) {
        int result = 0;
        // The spell id is the low byte of pendingAction, so ids run from 0 to 255.
        int spellId = pendingAction & 0xff;

        int oldState = state;
        state &= 0xff00;
        state |= 2;
        Unit attacker;
        Unit target;
        // side is the team being hit; the group branch walks that side's units.
        int side = 0;
        if (byParty) {
            attacker = units[0][selectedUnit];
            target = units[1][enemyIndex];
            side = 1;
        } else {
            attacker = units[1][enemyIndex];
            target = units[0][selectedUnit];
            side = 0;
        }
        // Spell record: [0] effect image, [1] motion style, [2] pattern nibbles,
        // [3] 0 for one target or any other value for the whole side, [4] frame count, [5] power,
        // [6] MP cost.
        int[] spell = res.readIntArray(0, spellId, 7, 1);
        if (attacker.stats[4] < spell[6]) {
            return 1;
        }
        attacker.stats[4] -= spell[6];
        System.gc();
        effectImage = res.loadImage(3, spell[0]);
        // The caster gets one animation step before the effect, and after the damage it is stepped
        // until stepMove returns 0.
        attacker.stepMove();
        repaint();
        serviceRepaints();
        if (spell[3] == 0) { // single
            int[] anim = animQueue[0];
            anim[0] = 2;
            anim[1] = 0;
            anim[2] = spell[4];
            // Frame width: the effect image holds spell[4] frames side by side, so a
            // 240-pixel-wide image with 5 frames gives 48-pixel frames.
            anim[3] = effectImage.getWidth() / spell[4];
            anim[4] = effectImage.getHeight();
            anim[5] = spell[1];
            anim[10] = spell[2];
            int t;
            switch (spell[1] & 0xff) {
                default:
                    break;

                case 0:
                    // Style 0 keeps the clip at (anim[8], anim[9]) over the target and slides the
                    // image left by one frame width per step, so each repaint shows the next frame
                    // through the fixed window.
                    anim[6] = target.pos[0] - anim[3] / 2;
                    anim[7] = target.pos[1] - target.size[1];
                    anim[8] = anim[6];
                    anim[9] = anim[7];
                    for (t = 0; t < spell[4]; t++) {
                        repaint();
                        serviceRepaints();
                        anim[6] -= anim[3];
                        GameUi.sleepMillis(2);
                    }

                    break;

                case 1:
                    int d;
                    // Style 1 moves image and clip together 4 pixels per step along the diagonal
                    // for 8 steps. A party caster's effect moves up and left from the target; an
                    // enemy's starts 48 pixels up and left of the target and moves down and right.
                    if (byParty) {
                        anim[6] = target.pos[0];
                        anim[7] = target.pos[1];
                        d = -1;
                    } else {
                        anim[6] = target.pos[0] - 48;
                        anim[7] = target.pos[1] - 48;
                        d = 1;
                    }
                    anim[8] = anim[6];
                    anim[9] = anim[7];
                    for (t = 0; t < 8; t++) {
                        repaint();
                        serviceRepaints();
                        anim[6] += (d * 4);
                        anim[7] += (d * 4);
                        anim[8] += (d * 4);
                        anim[9] += (d * 4);
                    }

                    break;

                case 2:
                    // Style 2 starts 24 pixels above the target and drops 4 pixels per step for 8
                    // steps, moving the image and the clip together.
                    anim[6] = target.pos[0] - anim[3] / 2;
                    anim[7] = target.pos[1] - 24;
                    anim[8] = anim[6];
                    anim[9] = anim[7];
                    for (t = 0; t < 8; t++) {
                        repaint();
                        serviceRepaints();
                        anim[7] += 4;
                        anim[9] += 4;
                    }
                    break;
            }
            // Damage lands after the effect. showDamage reuses slot 0 and clears it, which also
            // stops the single-target effect from being drawn.
            int damage = calcValue(18, attacker, target, spellId);
            shakeUnit(target);
            showDamage(target, damage, 0x90ff);
            target.stats[2] -= damage;
            if (target.stats[2] <= 0) {
                target.stats[2] = 1;
                target.status = 256;
            }
        } else {
            // Group spells set up one overlay slot per standing unit on the hit side, using the
            // unit's index as the slot number.
            for (int i = 0; i < unitCounts[side]; i++) {
                if (units[side][i].status == 256) {
                    continue;
                }
                int[] anim = animQueue[i];
                anim[0] = 2;
                anim[1] = 0;
                anim[2] = spell[4];
                anim[3] = effectImage.getWidth() / spell[4];
                anim[4] = effectImage.getHeight();
                anim[5] = spell[1];
                anim[10] = spell[2];
            }
            int d;
            int t;
            switch (spell[1] & 0xff) {
                default:
                    break;

                case 0:
                    for (int ii = 0; ii < unitCounts[side]; ii++) {
                        int anim[] = animQueue[ii];
                        Unit u = units[side][ii];
                        anim[6] = u.pos[0] - anim[3] / 2;
                        anim[7] = u.pos[1] - u.size[1];
                        anim[8] = anim[6];
                        anim[9] = anim[7];
                    }

                    for (t = 0; t < spell[4]; t++) {
                        repaint();
                        serviceRepaints();
                        for (int ii = 0; ii < unitCounts[side]; ii++) {
                            int anim[] = animQueue[ii];
                            anim[6] -= anim[3];
                        }
                        GameUi.sleepMillis(2);
                    }
                    break;

                case 1:
                    d = -1;
                    for (int ii = 0; ii < unitCounts[side]; ii++) {
                        int anim[] = animQueue[ii];
                        Unit u = units[side][ii];
                        if (byParty) {
                            anim[6] = u.pos[0];
                            anim[7] = u.pos[1];
                            d = -1;
                        } else {
                            anim[6] = u.pos[0] - 48;
                            anim[7] = u.pos[1] - 48;
                            d = 1;
                        }
                        anim[8] = anim[6];
                        anim[9] = anim[7];
                    }

                    for (t = 0; t < 8; t++) {
                        repaint();
                        serviceRepaints();
                        for (int ii = 0; ii < unitCounts[side]; ii++) {
                            int anim[] = animQueue[ii];
                            anim[6] += (d * 4);
                            anim[7] += (d * 4);
                            anim[8] += (d * 4);
                            anim[9] += (d * 4);
                        }
                    }
                    break;

                case 2:
                    for (int ii = 0; ii < unitCounts[side]; ii++) {
                        int anim[] = animQueue[ii];
                        Unit u = units[side][ii];
                        anim[6] = u.pos[0] - anim[3] / 2;
                        anim[7] = u.pos[1] - 24;
                        anim[8] = anim[6];
                        anim[9] = anim[7];
                    }
                    for (t = 0; t < 8; t++) {
                        repaint();
                        serviceRepaints();
                        for (int ii = 0; ii < unitCounts[side]; ii++) {
                            int anim[] = animQueue[ii];
                            anim[7] += 4;
                            anim[9] += 4;
                        }
                    }
                    break;
            }
            // All three slots are switched off before the per-target numbers appear, so the
            // numbers are shown one target at a time without the effect.
            for (int i = 0; i < 3; i++) {
                animQueue[i][0] = 0;
            }
            for (int i = 0; i < unitCounts[side]; i++) {
                Unit u = units[side][i];
                if (u.status == 256) {
                    continue;
                }
                int damage = calcValue(18, attacker, u, spellId);
                shakeUnit(u);
                showDamage(u, damage, 0x90ff);
                u.stats[2] -= damage;
                if (u.stats[2] <= 0) {
                    u.stats[2] = 1;
                    u.status = 256;
                }
            }
        }
        // stepMove is called until it returns 0, with no repaint between the calls.
        while (true) {
            int stepVal = attacker.stepMove();
            if (stepVal == 0) {
                break;
            }
        }
        state = oldState;
        effectImage = null;
        return result;
    }

    /**
     * Formula table keyed by which. Cases 1 and 2 give max HP and MP, 3 and 4 attack and defence
     * with equipment, 17 and 18 attack and spell damage, 33 and 34 experience and gold from an
     * enemy, 50 experience for the next level, and 83 applies a level-up. Any result of 0 or less
     * becomes 1 to 3 from frameCounter. u and t are used only by the cases that need them.
     */
    protected int calcValue(int which, Unit u, Unit t, int extra) {
        int v = 0;
        switch (which) {
            case 50:
                v = 8 + extra * 7;
                break;

            case 1:
                // Max HP is stats[8] * 4 and max MP is stats[7] * 3, so values 25 and 10 give 100
                // and 30.
                v = u.stats[8] * 4;
                break;

            case 2:
                v = u.stats[7] * 3;
                break;

            case 3:
                v = u.stats[6];
                // Slots 14 to 17 hold equipped item ids, with -1 for empty; field 2 of each
                // equipped item adds to attack.
                for (int i = 14; i <= 17; i++) {
                    if (u.stats[i] != -1) {
                        int v3[] = res.readIntArray(2, u.stats[i], 8, 2);
                        v += v3[2];
                    }
                }
                break;

            case 4:
                v = u.stats[9];
                for (int i = 14; i <= 17; i++) {
                    if (u.stats[i] != -1) {
                        int v3[] = res.readIntArray(2, u.stats[i], 8, 2);
                        v += v3[3];
                    }
                }
                break;

            case 17:
                // Attack damage is (2 * attack - defence) / 2, scaled by 9, 10 or 11 tenths
                // depending on the frame. Attack 20 and defence 10 with frameCounter % 3 == 2 give
                // (40 - 10) / 2 = 15, then 15 * 11 / 10 = 16.
                v = calcValue(3, u, null, 0) * 2 - calcValue(4, t, null, 0);
                v /= 2;
                v = v * (9 + frameCounter % 3) / 10;
                break;

            case 18:
                // Spell damage multiplies attack by power (spell[5]) / 5 before subtracting
                // defence. Attack 20, power 15 and defence 10 give 60 - 10 = 50, halved to 25,
                // then 22 when frameCounter % 3 == 0.
                int[] spell = res.readIntArray(0, extra, 7, 1);
                v = calcValue(3, u, null, 0) * spell[5] * 2 / 10 -
                    calcValue(4, t, null, 0);
                v /= 2;
                v = v * (9 + frameCounter % 3) / 10;
                break;

            case 33:
                v = u.stats[8] / 5;
                break;

            case 34:
                v = u.stats[8] / 2;
                break;

            case 83:
                // Each of stats 6 to 10 gains 1 + level / 3, plus 1 on odd frames; at new level 4
                // on an odd frame that is 1 + 1 + 1 = 3 each.
                int lv = u.stats[13];
                for (int i = 6; i <= 10; i++) {
                    u.stats[i] += 1 + lv / 3 + frameCounter % 2;
                }
                v = lv;
                break;
        }
        if (v <= 0) {
            v = frameCounter % 3 + 1;
        }
        return v;
    }

    /**
     * Recomputes max HP and MP from the unit's stats and fills both to the maximum. It is used for
     * new enemies, after level-ups and by opcode 40.
     */
    protected void initUnitStats(int side, int i) {
        Unit u = units[side][i];
        u.stats[3] = calcValue(1, u, null, 0);
        u.stats[5] = calcValue(2, u, null, 0);
        u.stats[2] = u.stats[3];
        u.stats[4] = u.stats[5];
    }

    /**
     * Draws each side's first three units in the order slot 2, 0, 1, which setupBattle places from
     * top to bottom, so lower units overlap higher ones; fallen units are hidden. The HUD appears
     * only in the party's command sub-state, and the target pointer blinks on even frames in
     * sub-state 1.
     */
    protected void drawUnits(Graphics g) {
        for (int i = 0; i <= 1; i++) {
            if (unitCounts[i] >= 3) {
                if (units[i][2].status != 256) {
                    units[i][2].draw(g, 0, 0);
                }
            }
            if (unitCounts[i] >= 1) {
                if (units[i][0].status != 256) {
                    units[i][0].draw(g, 0, 0);
                }
            }
            if (unitCounts[i] >= 2) {
                if (units[i][1].status != 256) {
                    units[i][1].draw(g, 0, 0);
                }
            }
        }
        if ((state & 0xf00) == 0) {
            switch (state & 0xff) {
                case 0:
                    drawHud(g);
                    break;

                case 1:
                    Unit enemy = units[1][enemyIndex];
                    if (frameCounter % 2 == 0) {
                        g.drawImage(pointerImage, enemy.pos[0],
                                    enemy.pos[1] - enemy.size[1] - pointerImage.getHeight() - 3, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Draws the pointer over the acting member, the command image in the lower left with an
     * octagon around the chosen command, and a panel with the member's portrait, HP and MP.
     */
    protected void drawHud(Graphics g) {
        Unit u = units[0][selectedUnit];
        g.drawImage(pointerImage, u.pos[0], u.pos[1] - u.size[1] - pointerImage.getHeight() - 3, 0);

        // buttons
        int hx = screenWidth / 20;
        int hy = screenHeight * 5 / 7;
        if (hudImage != null) {
            g.drawImage(hudImage, hx, hy, 0);
        }
        int ax = 16;
        int ay = 0;
        // Offsets of the four buttons inside hudImage: attack at the top, spell on the left, the
        // status menu at the bottom and items on the right. They match the keys -1, -3, -2 and -4
        // in battleInput.
        switch (menuCursor) {
            case 0:
                ax = 16;
                ay = 0;
                break;

            case 1:
                ax = 0;
                ay = 8;
                break;

            case 2:
                ax = 15;
                ay = 17;
                break;

            case 3:
                ax = 31;
                ay = 8;
                break;
        }
        int px = ax + hx;
        int py = ay + hy;
        g.setColor(0xffffff);
        // Nine points close a 16 by 16 octagon, and the loop joins each point to the next, giving
        // eight lines.
        int[] outline = new int[] {
                                       px + 4, py, px + 11, py, px + 15, py + 4, px + 15, py + 12, px + 11,
                                       py + 16, px + 4, py + 16, px + 0, py + 12, px + 0, py + 4, px + 4, py
                                   };
        for (int j = 0; j < outline.length - 2; j += 2) {
            g.drawLine(outline[j], outline[j + 1], outline[j + 2], outline[j + 3]);
        }

        // panel
        g.setColor(0x9c825c);
        int rx = screenWidth / 2 - 8;
        int ry = screenHeight * 5 / 6 - 3;
        int rw = screenWidth / 2 + 6;
        int rh = 28;
        g.drawRect(rx, ry, rw, rh);
        g.setColor(0x24160c);
        g.fillRect(rx + 1, ry + 1, rw - 2, rh - 2);

        // unit image
        u.drawAt(g, rx + 7, ry + rh - 4);

        // HP, MP
        g.setColor(0xffffff);
        g.drawString(u.stats[2] + "/" + u.stats[3], rx + 16, ry + 2, 0);
        g.setColor(0x00ffff);
        g.drawString(u.stats[4] + "/" + u.stats[5], rx + 16, ry + 2 + res.fontHeight, 0);
    }

    /**
     * Covers the screen with bgColor, then tiles it with 48 by 24 diamonds laid in half-height
     * rows 12 pixels apart, every other row shifted by 24. The top and bottom points of each
     * diamond are turned into tiles. When both fall inside mapBounds, bgTiles[0] is drawn;
     * otherwise bgTiles[1] is.
     */
    protected void drawBackground(Graphics g) {
        if (bgTiles == null) {
            return;
        }
        int rowcount = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int[] p1 = new int[2];
        int[] p2 = new int[2];
        // The start offsets use the camera modulo the tile size so the pattern scrolls with the
        // map; cameraY 30 gives a first row at -30 % 24 - 12 = -18.
        for (int y = -cameraY % 24 - 12; y < screenHeight + 24; y += 12) {
            for (int x = -cameraX % 48 - rowcount % 2 * 48 / 2; x < screenWidth + 48; x += 48) {
                res.posToTile((x + 24) + cameraX, y + cameraY, p1);
                res.posToTile((x + 24) + cameraX, y + 24 + cameraY, p2);
                if (p1[0] >= mapBounds[0] && p1[1] >= mapBounds[1] &&
                        p2[0] <= mapBounds[2] && p2[1] <= mapBounds[3]) {
                    if (bgTiles[0] != null) {
                        g.drawImage(bgTiles[0], x, y, 0);
                    }
                } else if (bgTiles[1] != null) {
                    g.drawImage(bgTiles[1], x, y, 0);
                }
            }
            rowcount++;
        }
    }

    /**
     * resetMap(false) drops only the current map: walk mask, layers, sprites, item drops, map
     * units and the event queue. resetMap(true) also clears the party, enemies, tile images,
     * sprite sheets, inventory, counters and gold, and switches off every trigger; returnToTitle
     * uses it for a full reset.
     */
    protected void resetMap(boolean resetUnits) {
        walkMask = null;
        mapTiles = null;
        spriteCount = 0;
        presetCount = 0;
        itemDropCount = 0;
        itemDrops = null;
        if (resetUnits) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
        }
        for (int i = 0; i < unitCounts[2]; i++) {
            units[2][i] = null;
        }
        unitCounts[2] = 0;
        for (int i = 0; i < 5; i++) {
            eventQueue[i][0] = 0;
        }
        eventCount = 0;
        if (resetUnits) {
            for (int i = 0; i < unitCounts[0]; i++) {
                units[0][i] = null;
            }
            unitCounts[0] = 0;
            for (int i = 0; i < unitCounts[1]; i++) {
                units[1][i] = null;
            }
            unitCounts[1] = 0;
            for (int i = 0; i < spriteSheets.length; i++) {
                spriteSheets[i] = null;
            }
            inventoryCount = 0;
            for (int i = 0; i < 5; i++) {
                counters[i] = 0;
            }
            for (int i = 0; i < 10; i++) {
                triggers[i][1] = 0;
            }
            gold = 0;
        }
        System.gc();
    }

    /**
     * Reads map id from its resource and rebuilds the map data in file order: size, warps, bounds,
     * background, tile layers, walk mask, preset map units and item drops. The party and enemies
     * are kept, and only the map units are replaced. Progress text is shown between stages, and
     * the stream is closed at the end.
     */
    protected void loadMap(int id) {
        res.showStatus("装载地图中1% ");

        currentMap = (byte) id;
        resetMap(false);

        InputStream in = res.openResource(0x40101, id);
        System.gc();
        // The first two bytes are read and ignored.
        res.readUnsigned(in, 2);
        // A width of 20 units and a height of 40 units give a 480 by 480 pixel map.
        mapPixelWidth = res.readUnsigned(in, 2) * 24;
        mapPixelHeight = res.readUnsigned(in, 2) * 12;
        res.mapPixelWidth = mapPixelWidth;
        res.mapPixelHeight = mapPixelHeight;
        warpCount = res.readUnsigned(in, 1);
        warps = new int[warpCount][5];
        for (int i = 0; i < warpCount; i++) {
            warps[i][0] = res.readUnsigned(in, 2);
            warps[i][1] = res.readUnsigned(in, 2);
            warps[i][2] = res.readUnsigned(in, 1);
            warps[i][3] = res.readUnsigned(in, 1);
            warps[i][4] = res.readUnsigned(in, 1);
        }
        for (int i = 0; i < mapBounds.length; i++) {
            mapBounds[i] = res.readUnsigned(in, 2);
        }
        mapBounds[2]++;
        mapBounds[3]++;
        bgColor = res.readUnsigned(in, 4);
        // 0xff means no image for that slot. Slot 0 fills cells inside the map bounds and slot 1
        // fills cells outside them.
        for (int i = 0; i < bgTiles.length; i++) {
            int b = res.readUnsigned(in, 1);
            if (b == 0xff) {
                bgTiles[i] = null;
            } else {
                bgTiles[i] = res.loadImage(2, b);
            }
        }
        res.showStatus("装载地图中10%");
        int layerCount = res.readUnsigned(in, 1);
        mapTiles = new int[layerCount][][];
        regionBounds = new int[layerCount][4];
        byte[] imgUsed = new byte[110];
        for (int i = 0; i < layerCount; i++) {
            int xThr = res.readUnsigned(in, 2);
            int yThr = res.readUnsigned(in, 2);
            // The layer anchor's depth keys, computed the same way as drawMap's unit keys.
            // Subtracting the dx and dy extents gives the lower corners of the box that
            // drawUnitOnMap tests.
            regionBounds[i][0] = (yThr * 2 - xThr) / 2;
            regionBounds[i][1] = (yThr * 2 + xThr) / 2;

            int dx = res.readUnsigned(in, 1);
            int dy = res.readUnsigned(in, 1);
            if (dx < 0) {
                dx += 256;
            }
            if (dy < 0) {
                dy += 256;
            }
            regionBounds[i][2] = regionBounds[i][0] - dx;
            regionBounds[i][3] = regionBounds[i][1] - dy;

            int tileCount = res.readUnsigned(in, 1);
            mapTiles[i] = new int[tileCount][4];
            for (int j = 0; j < tileCount; j++) {
                int sx = res.readUnsigned(in, 1);
                int sy = res.readUnsigned(in, 1);
                // Tile offsets are signed bytes read as unsigned, so 250 becomes -6.
                if (sx > 127) {
                    sx -= 256;
                }
                if (sy > 127) {
                    sy -= 256;
                }
                mapTiles[i][j][0] = xThr + sx;
                mapTiles[i][j][1] = yThr + sy;
                int type = res.readUnsigned(in, 1);
                int idx = res.readUnsigned(in, 1);
                mapTiles[i][j][3] = idx;
                // imgUsed records every image index the layers reference, for the pruning below.
                imgUsed[idx] = 1;
                switch (type) {
                        // flip or rotation applied when the tile is drawn
                    case 0:
                        mapTiles[i][j][2] = 0;
                        break;
                    case 5:
                        mapTiles[i][j][2] = DirectGraphics.ROTATE_270;
                        break;
                    case 3:
                        mapTiles[i][j][2] = DirectGraphics.ROTATE_90;
                        break;
                    case 1:
                        mapTiles[i][j][2] = DirectGraphics.FLIP_HORIZONTAL;
                        break;
                    case 2:
                        mapTiles[i][j][2] = DirectGraphics.FLIP_VERTICAL;
                        break;
                    case 4:
                        mapTiles[i][j][2] = DirectGraphics.ROTATE_180;
                        break;
                }
            }
        }
        // Unused images are released and garbage collected before missing ones load, which keeps
        // peak memory lower; images already cached are kept.
        for (int i = 0; i < 110; i++) {
            if (imgUsed[i] == 0) {
                tileImages[i] = null;
            }
        }
        System.gc();
        for (int i = 0; i < 110; i++) {
            if (imgUsed[i] == 1) {
                if (tileImages[i] == null) {
                    tileImages[i] = res.loadImage(0x20001, i);
                }
            }
        }
        byte[] bytes;
        imgUsed = null;
        System.gc();
        res.showStatus("装载地图中60%");
        // One mask cell per tile position: height / 12 rows of width / 12 + 1 cells, plus width /
        // 24. A 480 by 480 map gives 40 * 41 + 20 = 1660 cells packed in 208 bytes, with the
        // partial last byte rounded up.
        int maskSize = mapPixelHeight / 12 * (mapPixelWidth / 12 + 1) + mapPixelWidth / 24;
        int cnt;
        if (maskSize % 8 == 0) {
            cnt = maskSize >> 3;
        } else {
            cnt = (maskSize >> 3) + 1;
        }
        walkMask = new byte[maskSize];
        bytes = new byte[cnt];
        try {
            // Bits are read least significant first: cell k is bit k % 8 of byte k / 8.
            in.read(bytes, 0, cnt);
            for (int k = 0; k < maskSize; k++) {
                walkMask[k] = (byte) ((bytes[k >> 3] >> k % 8 & 1) == 1 ?
                                      1 : 0);
            }
            bytes = null;
            System.gc();
        } catch (IOException e) {
        }
        System.gc();
        res.showStatus("装载地图中78%");
        unitCounts[2] = 0;
        Unit.refreshAll();
        int presetUnits = res.readUnsigned(in, 1);
        presetCount = presetUnits;
        // A preset's route is the rectangle spanned by two corners from the file: route[0] (x0,
        // y0) is the start, then [1] (x0, y2), [2] (x2, y2) and [3] (x2, y0). Equal corners leave
        // the unit standing still in updateMapUnits.
        int[][] ep = new int[4][2];
        unitCounts[2] = presetUnits;
        for (int i = 0; i < presetUnits; i++) {
            // Each preset gives an event type, two route corners, a facing and a unit class,
            // followed by data that depends on the event.
            int event = res.readUnsigned(in, 1);
            ep[0][0] = res.readUnsigned(in, 2);
            ep[0][1] = res.readUnsigned(in, 2);
            ep[2][0] = res.readUnsigned(in, 2);
            ep[2][1] = res.readUnsigned(in, 2);
            ep[1][0] = ep[0][0];
            ep[1][1] = ep[2][1];
            ep[3][0] = ep[2][0];
            ep[3][1] = ep[0][1];
            int dir = res.readUnsigned(in, 1);
            int cls = res.readUnsigned(in, 1);

            Unit u = new Unit(res, 2, cls, ep[0][0], ep[0][1], dir, 0, "", spriteSheets);
            u.eventType = event;
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 2; k++) {
                    u.route[j][k] = ep[j][k];
                }
            }
            // Type 0 starts a battle with up to three enemy ids and a battle camera, type 1 holds
            // text shown on the star key, and type 2 holds a shop item list; updateMapUnits acts
            // on them.
            switch (event) {
                    // event cases
                case 0:
                    u.enemyIds = new int[3];
                    for (int j = 0; j < 3; j++) {
                        u.enemyIds[j] = res.readUnsigned(in, 1);
                    }
                    u.battleCamera = new int[2];
                    u.battleCamera[0] = res.readUnsigned(in, 2);
                    u.battleCamera[1] = res.readUnsigned(in, 2);
                    break;
                case 1:
                    u.text = res.readUtfString(in);
                    break;
                case 2:
                    int itemCount = res.readUnsigned(in, 1);
                    u.shopItems = new byte[itemCount];
                    for (int j = 0; j < itemCount; j++) {
                        u.shopItems[j] = (byte) res.readUnsigned(in, 1);
                    }
                    break;
            }
            units[2][i] = u;
        }
        System.gc();
        res.showStatus("装载地图中90%");
        // Each item drop is a tile x, a tile y and an item id.
        itemDropCount = res.readUnsigned(in, 1);
        itemDrops = new int[itemDropCount][3];
        for (int i = 0; i < itemDropCount; i++) {
            itemDrops[i][0] = res.readUnsigned(in, 2);
            itemDrops[i][1] = res.readUnsigned(in, 2);
            itemDrops[i][2] = res.readUnsigned(in, 1);
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        bytes = null;
        System.gc();
    }

    /**
     * Draws all layers, then, when sort is true, every unit of all three sides in depth order,
     * then the script sprites on top. Battle scenes pass false and draw their units with
     * drawUnits.
     */
    protected void drawMap(Graphics g, boolean sort) {
        if (mapTiles == null) {
            return;
        }
        for (int i = 0; i < mapTiles.length; i++) {
            drawMapLayer(i, g);
        }
        if (sort) {
            int unitCount = unitCounts[0] + unitCounts[1] + unitCounts[2];
            int[] xKey = new int[unitCount];
            int[] yKey = new int[unitCount];
            int[] unitType = new int[unitCount];
            int[] unitIndex = new int[unitCount];
            int index = 0;
            for (int i = 0; i < units.length; i++) {
                for (int j = 0; j < unitCounts[i]; j++) {
                    // Shift binds more loosely than minus, so this is ((2 * y) - x) >> 1. A unit
                    // at (100, 60) gets xKey 10 and yKey 110, and units are drawn in rising xKey.
                    xKey[index] = (units[i][j].pos[1] << 1) -
                                  units[i][j].pos[0] >> 1;
                    yKey[index] = (units[i][j].pos[1] << 1) +
                                  units[i][j].pos[0] >> 1;
                    unitType[index] = i;
                    unitIndex[index] = j;
                    index++;
                }
            }

            // sort
            int tmpInt = 0;
            // Bubble sort that moves smaller keys forward, swapping all four parallel arrays
            // together; equal keys keep their order.
            for (int i = 0; i < unitCount; i++) {
                for (int j = unitCount - 2; j >= i; j--) {
                    if (xKey[j + 1] < xKey[j]) {
                        tmpInt = xKey[j + 1];
                        xKey[j + 1] = xKey[j];
                        xKey[j] = tmpInt;

                        tmpInt = yKey[j + 1];
                        yKey[j + 1] = yKey[j];
                        yKey[j] = tmpInt;

                        tmpInt = unitType[j + 1];
                        unitType[j + 1] = unitType[j];
                        unitType[j] = tmpInt;

                        tmpInt = unitIndex[j + 1];
                        unitIndex[j + 1] = unitIndex[j];
                        unitIndex[j] = tmpInt;
                    }
                }
            }

            for (int sortInt = 0; sortInt < unitCount; sortInt++) {
                drawUnitOnMap(g, units[unitType[sortInt]][unitIndex[sortInt]], xKey[sortInt], yKey[sortInt]);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int s = 0; s < spriteCount; s++) {
            int[] spr = sprites[s];
            if (isOnScreen(spr)) {
                g.drawImage(tileImages[spr[3]],
                            spr[0] - cameraX, spr[1] - cameraY, 0);
            }
        }
    }

    /**
     * Draws a unit unless stats[1] is 1. It then clips to the unit's box and redraws every layer
     * whose key box contains the unit's keys, so tiles in front of the unit cover it. The clip
     * stays narrowed, and drawMap resets it after its loop.
     */
    protected void drawUnitOnMap(Graphics g, Unit instance, int x, int y) {
        if (instance.stats[1] == 1) {
            return;
        }
        instance.draw(g, cameraX, cameraY);
        int sx = instance.pos[0] - cameraX;
        int sy = instance.pos[1] - cameraY;
        g.setClip(sx - instance.size[0], sy - instance.size[1],
                  instance.size[0] + instance.size[2],
                  instance.size[1] + instance.size[3]);
        for (int k = 0; k < mapTiles.length; k++) {
            if (x < regionBounds[k][0] + 1 &&
                    y < regionBounds[k][1] + 1 &&
                    x > regionBounds[k][2] - 1 &&
                    y > regionBounds[k][3] - 1) {
                drawMapLayer(k, g);
            }
        }
    }

    /**
     * Draws the on-screen tiles of one layer through DirectGraphics, which applies each tile's
     * stored flip or rotation.
     */
    protected void drawMapLayer(int layerIndex, Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[][] layer = mapTiles[layerIndex];
        for (int i = 0; i < mapTiles[layerIndex].length; i++) {
            if (isOnScreen(layer[i])) {
                dg.drawImage(tileImages[layer[i][3]], layer[i][0] -
                             cameraX, layer[i][1] - cameraY, 0, layer[i][2]);
            }
        }
    }

    /**
     * True when the image at sprite[3] overlaps the screen at all. The tileImages entry supplies
     * the size, so that entry must be loaded.
     */
    protected boolean isOnScreen(int[] sprite) {
        if (sprite[0] - cameraX >= -tileImages[sprite[3]].getWidth() &&
                sprite[0] - cameraX <= screenWidth &&
                sprite[1] - cameraY >= -tileImages[sprite[3]].getHeight() &&
                sprite[1] - cameraY <= screenHeight) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a tile to a walkMask cell and rejects cells before the start, on a negative row or past
     * the end of the mask. A walkable cell with no other visible unit on it is allowed, and a unit
     * whose stats[1] is not 0 passes any cell inside the mask. With mapPixelWidth 480 and tile
     * (300, 200): idx is 21, y is 190, and the cell is 21 * 20 + 10 + 190 = 620.
     */
    protected boolean canStandAt(int[] tpos, int side, int myidx) {
        int idx = tpos[0] + tpos[1] + 1 - mapPixelWidth;
        int y = tpos[1] - (idx >> 1);
        int maskIdx = idx * (mapPixelWidth / 24) + (idx >> 1) + y;
        if (idx < 0) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (maskIdx >= walkMask.length) {
            return false;
        }
        boolean hasWalkMask = walkMask[maskIdx] == 1;
        int[] loc = findUnitAt(tpos, side, myidx);
        if (hasWalkMask && loc == null) {
            return true;
        }
        if (units[side][myidx].stats[1] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns [side, index] of the first visible unit (stats[1] == 0) other than the caller on the
     * tile, or null.
     */
    protected int[] findUnitAt(int[] tpos, int side, int myidx) {
        for (int s = 0; s < units.length; s++) {
            for (int index = 0; index < unitCounts[s]; index++) {
                if (s != side || index != myidx) {
                    if (units[s][index].stats[1] == 0 && units[s][index].tile[0] == tpos[0] && units[s][index].tile[1] == tpos[1]) {
                        return new int[]{s, index};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Centres the camera unit, clamped to the map. A map no larger than the screen pins the camera
     * to 0. With a 176 px screen and a 480 px map, a unit at x 100 gives 12 and a unit at x 450
     * gives 304.
     */
    protected void positionCamera() {
        if (cameraUnit[1] >= unitCounts[cameraUnit[0]]) {
            cameraX = cameraY = 0;
            return;
        }
        Unit u = units[cameraUnit[0]][cameraUnit[1]];
        cameraX = u.pos[0] - screenWidth / 2;
        cameraY = u.pos[1] - screenHeight / 2;
        if (cameraX < 0 || mapPixelWidth <= screenWidth) {
            cameraX = 0;
        } else if (cameraX > mapPixelWidth - screenWidth) {
            cameraX = mapPixelWidth - screenWidth;
        }
        if (cameraY < 0 || mapPixelHeight <= screenHeight) {
            cameraY = 0;
        } else if (cameraY > mapPixelHeight - screenHeight) {
            cameraY = mapPixelHeight - screenHeight;
        }
    }

    /**
     * Advances queued unit actions once per tick. Kind 1 steps a unit's animation and, unless it
     * repeats (0x200), is removed once the unit's moveState returns to 0, resetting its frame to
     * stats[0] & 1. Kind 3 moves one tile toward its target, x before y, and is removed on
     * arrival. When no waited-on (0x100) event is left, a script paused by opcode 23 resumes.
     */
    protected void updateEvents() {
        Unit u = null;
        boolean more = false;
        for (int ai = 0; ai < eventCount; ai++) {
            int[] event = eventQueue[ai];
            u = units[event[1]][event[2]];
            if (u == null) {
                continue;
            }
            boolean remove = false;
            switch (event[0] & 0xff) {
                case 1:
                    if (u.moveState == 0 && (event[0] & 0xff00) != 0x200) {
                        u.setFrame(u.stats[0] & 1);
                        remove = true;
                    } else {
                        u.stepMove();
                    }
                    break;

                case 3:
                    int dir = 0;
                    if (u.tile[0] < event[3]) {
                        dir = 1;
                    } else if (u.tile[0] > event[3]) {
                        dir = 2;
                    } else if (u.tile[1] < event[4]) {
                        dir = 3;
                    } else if (u.tile[1] > event[4]) {
                        dir = 0;
                    } else {
                        remove = true;
                        break;
                    }
                    u.move(dir);
                    break;
            }
            if (remove) {
                // Removal shifts later rows down and repeats the same index, so the row moved into
                // it is not skipped.
                for (int ii = ai; ii < eventCount - 1; ii++) {
                    System.arraycopy(eventQueue[ii + 1], 0, eventQueue[ii], 0, 8);
                }
                eventCount--;
                ai--;
                continue;
            }
            if ((event[0] & 0xff00) == 0x100) {
                more = true;
            }
        }
        if (!more && phase == PHASE_WAIT) {
            phase = PHASE_SCRIPT;
        }
    }

    /**
     * Drives the modal full-screen menus that showMenu waits on; FIRE counts as the left soft key
     * (-6). The list menus keep menuSel within 0 to menuItemCount - 1, close on confirm or on
     * cancel (which sets -1), and reload hudImage, which showMenu freed. The status and equipment
     * pages close on any arrow or soft key and leave the key code in menuSel.
     */
    protected void handleKeyPress(int keyCode) {
        int keyAction = getGameAction(keyCode);
        if (keyAction == FIRE) {
            keyCode = -6;
        }
        switch (menuMode) {
            case MENU_MAGIC:
            case MENU_ITEM:
                switch (keyCode) {
                    case -2:
                    case KEY_NUM8:
                        menuSel++;
                        if (menuSel >= menuItemCount) {
                            menuSel = menuItemCount - 1;
                        }
                        break;

                    case -1:
                    case KEY_NUM2:
                        menuSel--;
                        if (menuSel < 0) {
                            menuSel = 0;
                        }
                        break;

                    case -7:
                        menuMode = 0;
                        menuSel = -1;
                        hudImage = res.loadImage(4, 1);
                        break;
                    case -6:
                        menuMode = 0;
                        hudImage = res.loadImage(4, 1);
                        break;
                }
                break;

            case MENU_STATUS:
            case MENU_EQUIP:
                if (keyCode == -6 || keyCode == -7 || keyCode == -3 ||
                        keyCode == -4 || keyCode == -1 || keyCode == -2) {
                    menuMode = 0;
                }
                menuSel = keyCode;
                break;

            case MENU_STAT_SHORT:
                if (keyCode == -6 || keyCode == -7) {
                    menuMode = 0;
                }
                break;
        }
    }

    /**
     * Paints the current menuMode page. The status and short-status pages show the member's stats,
     * and the equipment page shows slots 14 to 17 by item name. The spell and item lists show a
     * scrolling list above a detail panel for menuSel. The splash modes draw the loading screens.
     */
    protected void drawMenu(Graphics g) {
        int offX = 0;
        int offY = 0;
        // units[0][selectedUnit] is read here for every mode, including 0.
        Unit u = units[0][selectedUnit];
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (menuMode) {
            case MENU_STATUS:
            case MENU_STAT_SHORT: {
                res.paintFrame(g, 0, 0, screenWidth, screenHeight); // border

                g.setColor(0xffffff);
                g.drawString(u.name, 6, 6, Graphics.TOP | Graphics.LEFT);
                String st = "";
                switch (u.status) {
                    case 0:
                        st = "正常";
                        break;

                    case 256:
                        st = "死亡";
                        break;
                }
                g.drawString(st, screenWidth - 32, 6, Graphics.TOP | Graphics.LEFT);
                u.drawAt(g, 12 + u.size[0], res.fontHeight + 10 + u.size[1]);
                offX = screenWidth / 3 - 10;
                offY = res.fontHeight + 6;
                g.drawString("经验 " + u.stats[12] + "/" + calcValue(50, null, null, units[0][selectedUnit].stats[13]), offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 4;
                g.drawString("体力 " + u.stats[2] + "/" + u.stats[3], offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 3;
                g.drawString("真气 " + u.stats[4] + "/" + u.stats[5], offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 3;
                g.drawString("武术 " + u.stats[6], 6, offY,
                             Graphics.TOP | Graphics.LEFT);
                offX = screenWidth / 2;
                g.drawString("体质 " + u.stats[8], offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 3;
                g.drawString("灵力 " + u.stats[7], 6, offY,
                             Graphics.TOP | Graphics.LEFT);
                offX = screenWidth / 2;
                g.drawString("吉运 " + u.stats[10], offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 3;
                g.drawString("身法 " + u.stats[9], 6, offY,
                             Graphics.TOP | Graphics.LEFT);
                offX = screenWidth / 2;
                g.drawString("等级 " + u.stats[13], offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                if (menuMode == MENU_STATUS) {
                    int fx = 6;
                    int fy = screenHeight - res.fontHeight - 6;
                    g.drawString("左右:装备", fx, fy, Graphics.TOP | Graphics.LEFT);
                    final String tmp = "上下:角色";
                    g.drawString(tmp, screenWidth - res.font.stringWidth(tmp) -
                                 6, fy, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }

            case MENU_EQUIP: {
                res.paintFrame(g, 0, 0, screenWidth, screenHeight);

                g.setColor(0xffffff);
                g.drawString(u.name, 6, 6, Graphics.TOP | Graphics.LEFT);
                u.drawAt(g, 12 + u.size[0], res.fontHeight + 10 + u.size[1]);
                offX = screenWidth / 3 - 6;
                offY = 20;
                int v = u.stats[14];
                String l = "空";
                if (v >= 0) {
                    l = res.readStringAt(3, v);
                }
                g.drawString("头戴 " + l, offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 5;
                v = u.stats[15];
                l = "空";
                if (v >= 0) {
                    l = res.readStringAt(3, v);
                }
                g.drawString("身穿 " + l, offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 5;
                v = u.stats[16];
                l = "空";
                if (v >= 0) {
                    l = res.readStringAt(3, v);
                }
                g.drawString("手持 " + l, offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                offY += res.fontHeight + 5;
                v = u.stats[17];
                l = "空";
                if (v >= 0) {
                    l = res.readStringAt(3, v);
                }
                g.drawString("佩戴 " + l, offX, offY,
                             Graphics.TOP | Graphics.LEFT);
                int fx = 6;
                int fy = screenHeight - res.fontHeight - 6;
                g.drawString("左右:状态", fx, fy, Graphics.TOP | Graphics.LEFT);
                final String tmp = "上下:角色";
                g.drawString(tmp, screenWidth - res.font.stringWidth(tmp) -
                             6, fy, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case MENU_MAGIC: {
                // list shows mh / 14 rows at a time
                int mw = screenWidth;
                int mh = screenHeight / 2;
                int si = 0;
                int ei = 0;
                // The list shows mh / 14 rows and scrolls so the selection stays on the last
                // visible row. A 208-pixel screen gives 104 / 14 = 7 rows, and menuSel 9 shows
                // rows 3 to 9.
                if (menuSel >= mh / 14 - 1) {
                    si = menuSel - (mh / 14 - 1);
                } else {
                    si = 0;
                }
                if (si + mh / 14 >= menuItemCount) {
                    ei = menuItemCount;
                } else {
                    ei = si + mh / 14;
                }
                res.paintFrame(g, offX, offY, mw, mh);
                for (int i = si; i < ei; i++) {
                    if (i == menuSel) {
                        g.setColor(0xffff00);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.drawString(menuLabels[i], offX + 16,
                                 offY + 4 + (i - si) * 14,
                                 Graphics.TOP | Graphics.LEFT);
                }
                offY = screenHeight * 2 / 3;
                mw = screenWidth;
                mh = screenHeight / 3;
                res.paintFrame(g, offX, offY, mw, mh);
                g.setColor(0xffffff);
                g.drawString("攻: " + menuRows[menuSel][1] + "  消耗: " +
                             menuRows[menuSel][2], offX + 16, offY + 6, Graphics.TOP | Graphics.LEFT);
                // This flag is spell field 3: 0 hits one target, and anything else hits the whole
                // side.
                if (menuRows[menuSel][0] == 0) {
                    g.drawString("单体攻击", offX + 16,
                                 offY + 20, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("全体攻击", offX + 16,
                                 offY + 20, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case MENU_ITEM: {
                int mx = 0;
                int my = 0;
                int mw = screenWidth;
                int mh = screenHeight / 2;
                int si = 0;
                int ei = 0;
                if (menuSel >= mh / 14 - 1) {
                    si = menuSel - (mh / 14 - 1);
                } else {
                    si = 0;
                }
                if (si + mh / 14 >= menuItemCount) {
                    ei = menuItemCount;
                } else {
                    ei = si + mh / 14;
                }
                res.paintFrame(g, mx, my, mw, mh);
                for (int i = si; i < ei; i++) {
                    if (i == menuSel) {
                        g.setColor(0xffff00);
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.drawString(menuLabels[i], mx + 8, my + 4 +
                                 (i - si) * 14, Graphics.TOP | Graphics.LEFT);
                    // A count of -1, which shop lists use, hides the count column.
                    if (menuRows[i][0] >= 0) {
                        g.drawString("" + menuRows[i][0], screenWidth / 2 + mx + 16, my + 4 + (i - si) * 14,
                                     Graphics.TOP | Graphics.LEFT);
                    }
                }
                offY = screenHeight * 2 / 3;
                mw = screenWidth;
                mh = screenHeight / 3;
                res.paintFrame(g, offX, offY, mw, mh);
                g.setColor(0xffffff);
                String tmp = "";
                // The detail line depends on the item kind: kind 1 shows HP and MP gains, and
                // kinds 14 to 17 show attack and defence bonuses. Other kinds show only the price.
                switch (menuRows[menuSel][1]) {
                    case 1:
                        tmp = "体力:+" + menuRows[menuSel][2] + "魔法:+" +
                              menuRows[menuSel][3];
                        break;

                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        tmp = "攻击:+" + menuRows[menuSel][2] + "防御:+" +
                              menuRows[menuSel][3];
                        break;
                }
                g.drawString(tmp, offX + 4, offY + 6, Graphics.TOP | Graphics.LEFT);
                g.drawString("价格:" + menuRows[menuSel][4], offX + 4,
                             offY + 20, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case MENU_VIDEO:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splash, 13, 26, 0);
                g.setColor(0xff0000);
                g.drawString("移动互连 无限可能", 12, 84, Graphics.TOP | Graphics.LEFT);
                break;
            case MENU_SPLASH:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splash, 0, 0, 0);
                break;
            case MENU_BLANK:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splash, 0, 0, 0);
                g.fillRect(0, 0, 35, 35);
                res.fillPattern(g, 0, 0, screenWidth, screenHeight, 0xffffff, 8);
                g.setColor(0x0);
                g.drawString("示例版权方", 3, 15,
                             Graphics.TOP | Graphics.LEFT);
                g.drawString("授权", 50, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString("www.game.example", 6, 75,
                             Graphics.TOP | Graphics.LEFT);
                g.drawString("示例网络代理发行", 12, 102,
                             Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    // returns index selected from menu
    protected int showMenu(int mode, byte[][] labels, int rows) {
        // Splash modes are drawn once and return at once. List and page modes build their rows,
        // repaint once with menuMode 0 so the scene behind is drawn, then spin repainting until
        // handleKeyPress changes menuMode. The call therefore blocks until a key closes the menu,
        // then returns menuSel and drops the rows.
        menuSel = 0;
        menuMode = mode;
        switch (mode) {
            case MENU_BLANK:
            case MENU_SPLASH:
            case MENU_VIDEO:
                repaint();
                serviceRepaints();
                menuMode = 0;
                break;
            default:
                switch (mode) {
                    case MENU_MAGIC:
                        hudImage = null;
                        System.gc();
                        // Spell rows take the name from string table 1 and spell fields 3, 5 and
                        // 6: target kind, power and MP cost.
                        Unit u = units[0][selectedUnit];
                        menuRows = new int[u.spellCount][3];
                        menuItemCount = u.spellCount;
                        menuLabels = new String[menuItemCount];
                        for (int ii = 0; ii < menuItemCount; ii++) {
                            menuLabels[ii] = res.readStringAt(1, u.spellIds[ii]);
                            int[] tmp = res.readIntArray(0, u.spellIds[ii], 7, 1);
                            menuRows[ii][0] = tmp[3];
                            menuRows[ii][1] = tmp[5];
                            menuRows[ii][2] = tmp[6];
                        }
                        break;
                    case MENU_ITEM:
                        hudImage = null;
                        System.gc();
                        menuItemCount = rows;
                        menuRows = new int[menuItemCount][5];
                        menuLabels = new String[menuItemCount];
                        for (int i = 0; i < menuItemCount; i++) {
                            // Each labels row is [item id, count]; the item record's fields 0, 2,
                            // 3 and 1 become the kind, the effect values and the price.
                            menuLabels[i] = res.readStringAt(3, labels[i][0]);
                            int[] tmp = res.readIntArray(2, labels[i][0], 8, 2);
                            menuRows[i][0] = labels[i][1];
                            menuRows[i][1] = tmp[0];
                            menuRows[i][2] = tmp[2];
                            menuRows[i][3] = tmp[3];
                            menuRows[i][4] = tmp[1];
                        }
                        break;
                }
                menuMode = 0;
                repaint();
                serviceRepaints();
                menuMode = mode;
                res.keyAction = 0;
                while (menuMode == mode) {
                    repaint();
                    serviceRepaints();
                }
                menuRows = null;
                menuLabels = null;
                System.gc();
                break;
        }
        res.keyAction = 0;
        return menuSel;
    }

    /**
     * Writes the game into one record and returns 0 on success, 1 when the store lacks room and -1
     * on any other error. type is -1 for a normal save or a pack number from opcode 188, and
     * loadGame uses it to decide how to resume. Positions and stats are written as shorts and
     * counts as bytes, so values must fit those widths.
     */
    protected int saveGame(int type) {
        int result = 0;
        String recordName = res.saveStoreName;
        DataOutputStream dataOutputStream = null;
        RecordStore store = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        int i;
        byte[] buf;
        // Waits for busy and holds it false while writing, so paint skips the map until busy is
        // set again at the end.
        do {
            ;
        } while (!busy);
        busy = false;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(type);
            dataOutputStream.writeByte((byte) res.readDownloadState());
            dataOutputStream.writeByte(currentMap);

            for (int s = 0; s < 10; s++) {
                for (int v2 = 0; v2 < 5; v2++) {
                    dataOutputStream.writeInt(triggers[s][v2]);
                }
            }
            dataOutputStream.writeBoolean(warpsOpen);
            dataOutputStream.writeUTF(dialogText);

            dataOutputStream.writeByte((byte) spriteCount);
            for (i = 0; i < spriteCount; i++) {
                dataOutputStream.writeShort((short) sprites[i][0]);
                dataOutputStream.writeShort((short) sprites[i][1]);
                dataOutputStream.writeByte((byte) sprites[i][3]);
            }

            for (i = 0; i < 5; i++) {
                dataOutputStream.writeInt(counters[i]);
            }

            int start;
            for (i = 0; i <= 2; i++) {
                if (i == 2) { // only units added after map load
                    dataOutputStream.writeByte((byte) (unitCounts[i] - presetCount));
                    start = presetCount;
                } else {
                    dataOutputStream.writeByte((byte) unitCounts[i]);
                    start = 0;
                }
                for (int v3 = start; v3 < unitCounts[i]; v3++) {
                    Unit u = units[i][v3];
                    // Per unit: class, animation, name, tile, status, the 18 stats and the spell
                    // list, in the order loadGame reads them.
                    dataOutputStream.writeByte(u.classId);
                    dataOutputStream.writeByte(u.animation);
                    dataOutputStream.writeUTF(u.name);
                    dataOutputStream.writeShort((short) u.tile[0]);
                    dataOutputStream.writeShort((short) u.tile[1]);
                    dataOutputStream.writeInt(u.status);
                    for (int m = 0; m < 18; m++) {
                        dataOutputStream.writeShort((short) u.stats[m]);
                    }
                    dataOutputStream.writeByte((byte) u.spellCount);
                    for (int j = 0; j < u.spellCount; j++) {
                        dataOutputStream.writeByte(u.spellIds[j]);
                    }
                }
            }
            for (i = 0; i < 4; i++) {
                for (int k2 = 0; k2 < 18; k2++) {
                    dataOutputStream.writeShort((short) storedStats[i][k2]);
                }
                if (storedSpells[i] != null) {
                    dataOutputStream.writeByte((byte) storedSpells[i].length);
                    for (int j = 0; j < storedSpells[i].length; j++) {
                        dataOutputStream.writeByte(storedSpells[i][j]);
                    }
                } else {
                    dataOutputStream.writeByte(0);
                }
            }
            dataOutputStream.writeByte((byte) cameraUnit[0]);
            dataOutputStream.writeByte((byte) cameraUnit[1]);

            dataOutputStream.writeInt(inventoryCount);
            for (i = 0; i < inventoryCount; i++) {
                dataOutputStream.writeByte(inventory[i][0]);
                dataOutputStream.writeByte(inventory[i][1]);
            }
            dataOutputStream.writeInt(gold);
            buf = byteArrayOutputStream.toByteArray();
            // The old save's room counts, as it is deleted before the new one is added.
            int oldSize = store.getNumRecords() > 0 ? store.getRecordSize(1) : 0;
            if (buf.length < store.getSizeAvailable() + oldSize) {
                // The store is deleted and recreated so the save is always record 1, which is the
                // record loadGame reads. That happens only once the new save is written and fits,
                // so a failed save keeps the old one.
                if (store.getNumRecords() > 0) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(recordName);
                    store = RecordStore.openRecordStore(recordName, true);
                }
                store.addRecord(buf, 0, buf.length);
                result = 0;
            } else {
                result = 1;
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (RecordStoreFullException e) {
            result = 1;
        } catch (Exception e) {
            result = -1;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        store = null;
        buf = null;
        System.gc();
        busy = true;
        return result;
    }

    /**
     * Reads record 1 in saveGame's field order. It returns 0 on success, 1 when the store is
     * empty, or -1 on an error or a failed pack download. A normal save (type -1) reloads its map
     * and returns to APP_WORLD. A save made at a pack switch keeps the current map and opens
     * script 101 instead.
     */
    protected int loadGame() {
        int result = 0;
        String recordName = res.saveStoreName;
        RecordStore store = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dis = null;
        int i;
        byte[] buf;
        do {
            ;
        } while (!busy);
        busy = false;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() <= 0) {
                result = 1;
                store.closeRecordStore();
            } else {
                buf = new byte[store.getRecordSize(1)];
                store.getRecord(1, buf, 0);
                byteArrayInputStream = new ByteArrayInputStream(buf);
                dis = new DataInputStream(byteArrayInputStream);
                store.closeRecordStore();

                int saveType = dis.readInt();
                int pack = dis.readByte();
                // A pack-switch save carries its pack number in the type, and a normal save uses
                // the stored pack byte. If it differs from the installed pack, that pack is
                // downloaded, and cached images past the base pack's counts are dropped.
                if (saveType > 0) {
                    pack = saveType;
                }
                if (pack >= 1) {
                    if (pack != res.readDownloadState()) {
                        res.showBanner("存档的资源包和当前资源包不同，需要下载更新资源包");
                        int st = res.downloadPack(pack);
                        if (st != 0) {
                            res.showBanner("无法下载以前的资源包,请再测一次.");
                            busy = true;
                            return -1;
                        } else {
                            for (int m = GameUi.pakSizes[2]; m < tileImages.length; m++) {
                                tileImages[m] = null;
                            }
                            mapTiles = null;
                            for (int m = GameUi.pakSizes[1]; m < spriteSheets.length; m++) {
                                spriteSheets[m] = null;
                            }
                            warpsOpen = true;
                        }
                    }
                }
                currentMap = dis.readByte();
                if (saveType == -1) {
                    // Loading the map first recreates the preset map units, so the saved extra map
                    // units are placed after presetCount below.
                    loadMap(currentMap);
                }

                for (int i2 = 0; i2 < 10; i2++) {
                    for (int m = 0; m < 5; m++) {
                        triggers[i2][m] = dis.readInt();
                    }
                }
                warpsOpen = dis.readBoolean();
                dialogText = dis.readUTF();
                spriteCount = dis.readByte();
                for (i = 0; i < spriteCount; i++) {
                    sprites[i][0] = dis.readShort();
                    sprites[i][1] = dis.readShort();
                    sprites[i][3] = dis.readByte();
                    // Sprite images are loaded on demand because the cache may have been pruned.
                    if (tileImages[sprites[i][3]] == null) {
                        tileImages[sprites[i][3]] = res.loadImage(0x20001,
                                                    sprites[i][3]);
                    }
                }

                for (i = 0; i < 5; i++) {
                    counters[i] = dis.readInt();
                }

                int[] ep = new int[2];
                for (i = 0; i <= 2; i++) {
                    unitCounts[i] = dis.readByte();
                    for (int j = 0; j < unitCounts[i]; j++) {
                        byte cls = dis.readByte();
                        byte animation = dis.readByte();
                        String nm = dis.readUTF();
                        ep[0] = dis.readShort();
                        ep[1] = dis.readShort();
                        Unit u = new Unit(res, i, cls, ep[0], ep[1], 1, 0, nm, spriteSheets);
                        u.status = dis.readInt();
                        for (int m = 0; m < 18; m++) {
                            u.stats[m] = dis.readShort();
                        }
                        byte sc = dis.readByte();
                        u.spellCount = sc;
                        for (int k = 0; k < sc; k++) {
                            u.spellIds[k] = dis.readByte();
                        }
                        // Units come back facing 1, and the saved animation value selects their frame.
                        u.setFrame(animation);
                        if (i == 2) {
                            // Saved map units were only the ones after the presets, so they go
                            // back in after presetCount and the count is raised to match.
                            units[i][presetCount + j] = u;
                        } else {
                            units[i][j] = u;
                        }
                    }
                    if (i == 2) {
                        unitCounts[2] += presetCount;
                    }
                }

                for (i = 0; i < 4; i++) {
                    for (int j = 0; j < 18; j++) {
                        storedStats[i][j] = dis.readShort();
                    }
                    byte eqCount = dis.readByte();
                    if (eqCount > 0) {
                        storedSpells[i] = new byte[eqCount];
                        for (int j = 0; j < storedSpells[i].length; j++) {
                            storedSpells[i][j] = dis.readByte();
                        }
                    } else {
                        storedSpells[i] = null;
                    }
                }
                cameraUnit[0] = dis.readByte();
                cameraUnit[1] = dis.readByte();

                inventoryCount = dis.readInt();
                for (i = 0; i < inventoryCount; i++) {
                    inventory[i][0] = dis.readByte();
                    inventory[i][1] = dis.readByte();
                }
                gold = dis.readInt();
                if (saveType == -1) {
                    state = APP_WORLD;
                } else {
                    openScript(101);
                }
                result = 0;
            }
        } catch (Exception e) {
            result = -1;
        }
        store = null;
        byteArrayInputStream = null;
        dis = null;
        buf = null;
        System.gc();
        busy = true;
        return result;
    }

    /**
     * Adds amount to an existing row for id, capped at 99 (95 + 10 gives 99), or appends a new row
     * when id is absent. When all 150 rows are in use, a new id is dropped.
     */
    protected void addItem(int id, int amount) {
        int i;
        for (i = 0; i < inventoryCount; i++) {
            if (inventory[i][0] == id) {
                if (inventory[i][1] + amount <= 99) {
                    inventory[i][1] += amount;
                } else {
                    inventory[i][1] = 99;
                }
                break;
            }
        }
        if (i == inventoryCount && inventoryCount < 150) {
            inventory[inventoryCount][0] = (byte) id;
            inventory[inventoryCount][1] = (byte) amount;
            inventoryCount++;
        }
    }

    /**
     * Applies item id to party member i according to its kind. Kind 1 restores HP and MP up to the
     * maxima, kind 2 raises stats 6 and 8, and kinds 14 to 17 equip the item into that stats slot
     * after returning the old item to the inventory. One of the item is consumed in every case,
     * including kinds not listed here.
     */
    protected void useItemOn(int i, int id) {
        Unit u = units[0][i];
        int[] it = res.readIntArray(2, id, 8, 2);
        switch (it[0]) {
            case 1:
                u.stats[2] += it[2];
                u.stats[4] += it[3];
                if (u.stats[2] > u.stats[3]) {
                    u.stats[2] = u.stats[3];
                }
                if (u.stats[4] > u.stats[5]) {
                    u.stats[4] = u.stats[5];
                }
                break;
            case 2:
                u.stats[6] += it[2];
                u.stats[8] += it[3];
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                if (u.stats[it[0]] >= 0) {
                    addItem(u.stats[it[0]], 1);
                }
                u.stats[it[0]] = id;
                break;
        }
        removeItem(id, 1);
    }

    /**
     * Subtracts from the first row holding id; a row that reaches 0 is removed by shifting the
     * later rows up. An id not held is ignored.
     */
    protected void removeItem(int id, int amount) {
        int i;
        for (i = 0; i < inventoryCount; i++) {
            if (inventory[i][0] == id) {
                inventory[i][1] -= amount;
                if (inventory[i][1] <= 0) {
                    inventory[i][1] = 0;
                    for (int ii = i; ii < inventoryCount - 1; ii++) {
                        inventory[ii][0] = inventory[ii + 1][0];
                        inventory[ii][1] = inventory[ii + 1][1];
                    }
                    i--;
                    inventoryCount--;
                }
                break;
            }
        }
    }

    /**
     * Starts script id on the next tick by switching to PHASE_SCRIPT and drops any saved caller.
     * If opening the resource throws, nothing is changed.
     */
    protected void openScript(int id) {
        try {
            scriptStream = res.openResource(0x50102, id);
            savedStream = null;
            phase = PHASE_SCRIPT;
        } catch (Exception e) {
        }
    }

    /**
     * Interprets the script stream one opcode at a time; each opcode is a byte followed by
     * unsigned 1- or 2-byte operands. Opcodes that set looping run the next opcode at once; the
     * others end the call, so the frame is drawn and the next tick continues. busy is held false
     * throughout, except around the interpreter's own repaints.
     */
    protected void runScript() {
        int jumpOffset = 0;
        boolean looping = true;
        do {
            ;
        } while (!busy);
        busy = false;
        done:
        while (looping) {
            looping = false;
            switch (res.readUnsigned(scriptStream, 1)) {
                case 1:
                    // Opcode 1 stores a byte count for the conditional opcodes 34, 35 and 46,
                    // which skip that many bytes forward when their test holds.
                    jumpOffset = res.readUnsigned(scriptStream, 2);
                    looping = true;
                    break;

                case 16:
                    // Opcode 16 loads a map and switches to APP_WORLD. It does not loop, so the
                    // map is drawn before the next opcode runs.
                    loadMap(res.readUnsigned(scriptStream, 1));
                    state = APP_WORLD;
                    break;

                // Fills trigger row a. b is the trigger type: 0 off, 1 stand on tile (e, m), 2
                // stand next to unit units[e][m]. c is the script findTrigger returns, and d is the
                // map id, or 0xff for any map.
                case 17: {
                    int a = res.readUnsigned(scriptStream, 1);
                    int b = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 1);
                    int d = res.readUnsigned(scriptStream, 1);
                    int e = res.readUnsigned(scriptStream, 2);
                    int m = res.readUnsigned(scriptStream, 2);
                    int[] s = triggers[a];
                    s[1] = b;
                    s[0] = c;
                    s[2] = d;
                    s[3] = e;
                    s[4] = m;
                    looping = true;
                    break;
                }

                case 18: {
                    // Opcode 18 appends a unit to side b with class i at (x, y), facing c, name t
                    // and extra value u.
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    int x = res.readUnsigned(scriptStream, 2);
                    int y = res.readUnsigned(scriptStream, 2);
                    int c = res.readUnsigned(scriptStream, 1);
                    String t = res.readUtfString(scriptStream);
                    int u = res.readUnsigned(scriptStream, 1);
                    units[b][unitCounts[b]] = new Unit(res, b, i, x, y, c, u, t, spriteSheets);
                    unitCounts[b]++;
                    break;
                }
                case 19: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 1);
                    int r = res.readUnsigned(scriptStream, 2);
                    units[b][i].stats[c] = r;
                    // stats[0] is the facing, so changing it also turns the unit.
                    if (c == 0) {
                        units[b][i].move(units[b][i].stats[0], true);
                    }
                    break;
                }
                // Ends the current script and closes its stream. A script entered by opcode 101
                // returns to its caller; otherwise control goes back to the player. Only one
                // caller is kept, so calls do not nest.
                case 20:
                    try {
                        scriptStream.close();
                    } catch (Exception e) {
                    }
                    if (savedStream != null) {
                        scriptStream = savedStream;
                        savedStream = null;
                    } else {
                        scriptStream = null;
                        phase = PHASE_WORLD;
                    }
                    break;

                case 21: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    String str = res.readUtfString(scriptStream);
                    Unit u2;
                    // 0xff as the side or the index shows the text without a speaker.
                    if (b == 0xff || i == 0xff) {
                        u2 = null;
                    } else {
                        u2 = units[b][i];
                    }
                    int shown = 0;
                    int prevShown = 0;
                    String prevStr = null;
                    // showPanel returns how many characters fit, and the loop pages through the
                    // rest. The right soft key offers to quit, and declining shows the same page
                    // again.
                    do {
                        prevShown = shown;
                        prevStr = str;
                        str = str.substring(shown);
                        shown = res.showPanel(str, 2, screenHeight - 40, screenWidth - 4, 40, u2);
                        if (res.pendingKey == -7) {
                            if (confirmExit()) {
                                break;
                            }
                            shown = prevShown;
                            str = prevStr;
                        }
                        // busy is raised only around this repaint so paint may draw the map behind
                        // the panel area.
                        busy = true;
                        repaint(res.menuX, res.menuY, res.menuWidth,
                                res.menuHeight);
                        serviceRepaints();
                        busy = false;
                    } while (shown < str.length());

                    break;
                }

                case 22: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    int x = res.readUnsigned(scriptStream, 2);
                    int y = res.readUnsigned(scriptStream, 2);
                    // 0x103 is a blocking walk. updateEvents moves the unit one axis at a time
                    // toward tile (x, y), and opcode 23 waits for it.
                    int[] event = eventQueue[eventCount];
                    event[0] = 0x103;
                    event[1] = b;
                    event[2] = i;
                    event[3] = x;
                    event[4] = y;
                    eventCount++;
                    break;
                }

                // Suspends the script. updateEvents switches phase back to PHASE_SCRIPT once no
                // blocking (0x100) event is left in the queue.
                case 23:
                    phase = PHASE_WAIT;
                    break;

                case 24: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    int v = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 1);
                    int[] event = eventQueue[eventCount];
                    // c == 0 queues a waited-on animation (0x101) that is removed once it
                    // finishes; otherwise it repeats (0x201) until opcode 44 clears it.
                    if (c == 0) {
                        event[0] = 0x101;
                    } else {
                        event[0] = 0x201;
                    }
                    event[1] = b;
                    event[2] = i;
                    event[3] = v;
                    units[b][i].setFrame(v);
                    eventCount++;
                    break;
                }

                case 25:
                    cameraUnit[0] = res.readUnsigned(scriptStream, 1);
                    cameraUnit[1] = res.readUnsigned(scriptStream, 1);
                    positionCamera();
                    break;

                case 26: {
                    int c = res.readUnsigned(scriptStream, 1);
                    int d = res.readUnsigned(scriptStream, 2);
                    int e = res.readUnsigned(scriptStream, 2);
                    if (c == 1) {
                        defeatEndsGame = true;
                    } else {
                        defeatEndsGame = false;
                    }
                    // Opcode 26 fights the enemies already placed in units[1], for example by
                    // opcode 18, with the camera fixed at (d, e). PHASE_BATTLE stops the
                    // interpreter until updateBattle hands control back.
                    setupBattle();
                    cameraX = d;
                    cameraY = e;
                    phase = PHASE_BATTLE;
                    break;
                }

                case 27: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    int sp = res.readUnsigned(scriptStream, 1);
                    Unit u2 = units[b][i];
                    // The spell is appended to the unit's list, so a later index is a
                    // later-learned spell.
                    u2.spellIds[u2.spellCount] = (byte) sp;
                    u2.spellCount++;
                    looping = true;
                    break;
                }

                case 28: {
                    int a = res.readUnsigned(scriptStream, 1);
                    int b = res.readUnsigned(scriptStream, 1);
                    addItem(a, b);
                    looping = true;
                    break;
                }

                case 29: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    // Opcode 29 removes one unit and shifts the later ones down, so indices above
                    // i drop by one.
                    for (int ii = i; ii < unitCounts[b] - 1; ii++) {
                        units[b][ii] = units[b][ii + 1];
                    }
                    units[b][unitCounts[b] - 1] = null;
                    unitCounts[b]--;
                    Unit.refreshAll();
                    break;
                }

                case 30: {
                    int a = res.readUnsigned(scriptStream, 1);
                    int b = res.readUnsigned(scriptStream, 1);
                    removeItem(a, b);
                    looping = true;
                    break;
                }

                case 31: {
                    int b = res.readUnsigned(scriptStream, 1);
                    for (int ui = 0; ui < unitCounts[b]; ui++) {
                        units[b][ui] = null;
                    }
                    unitCounts[b] = 0;
                    Unit.refreshAll();
                    break;
                }

                case 32: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 2);
                    counters[b] += c;
                    looping = true;
                    break;
                }

                case 33: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 2);
                    counters[b] -= c;
                    looping = true;
                    break;
                }

                case 34: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 2);
                    // Skips forward when counters[b] <= c, so the code that follows runs only
                    // while the counter exceeds c; a counter of 5 with c 5 skips.
                    if (counters[b] <= c) {
                        try {
                            scriptStream.skip(jumpOffset);
                        } catch (Exception ee) {
                        }
                    }
                    looping = true;
                    break;
                }

                case 35: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 2);
                    // Skips when counters[b] >= c, so the code that follows runs only while the
                    // counter is below c.
                    if (counters[b] >= c) {
                        try {
                            scriptStream.skip(jumpOffset);
                        } catch (Exception ee) {
                        }
                    }
                    looping = true;
                    break;
                }

                case 36: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 2);
                    counters[b] = c;
                    looping = true;
                    break;
                }

                case 37: {
                    int ei = res.readUnsigned(scriptStream, 1);
                    int ef = res.readUnsigned(scriptStream, 1);
                    int x = res.readUnsigned(scriptStream, 2);
                    int y = res.readUnsigned(scriptStream, 2);
                    // Opcode 37 plays an effect strip of ef frames once at a tile converted to
                    // screen coordinates. Pattern 0x12 means one row of one pair, drawn as two
                    // copies at the same place.
                    int[] ep = res.tileToPos(new int[] {x, y});
                    effectImage = res.loadImage(3, ei);
                    int[] anim = animQueue[0];
                    anim[0] = 2;
                    anim[1] = 0;
                    anim[2] = ef;
                    anim[3] = effectImage.getWidth() / ef; // frame width
                    anim[4] = effectImage.getHeight();
                    anim[5] = 0;
                    anim[10] = 0x12;
                    anim[6] = ep[0] - 6 - cameraX;
                    anim[7] = ep[1] + 6 - anim[4] - cameraY;
                    anim[8] = anim[6];
                    anim[9] = anim[7];
                    busy = true;
                    for (int k = 0; k < ef; k++) {
                        repaint();
                        serviceRepaints();
                        anim[6] -= anim[3];
                    }
                    busy = false;
                    anim[0] = 0;
                    effectImage = null;
                    break;
                }

                case 38: {
                    int x = res.readUnsigned(scriptStream, 2);
                    int y = res.readUnsigned(scriptStream, 2);
                    int ti = res.readUnsigned(scriptStream, 1);
                    // Opcode 38 appends a script sprite at map pixel (x, y), loading its tile
                    // image if the cache lacks it.
                    int[] sprite = sprites[spriteCount];
                    sprite[0] = x;
                    sprite[1] = y;
                    sprite[3] = ti;
                    if (tileImages[ti] == null) {
                        tileImages[ti] = res.loadImage(0x20001, ti);
                    }
                    spriteCount++;
                    break;
                }

                case 39: {
                    int ti = res.readUnsigned(scriptStream, 1);
                    // Opcode 39 removes sprite ti and shifts later sprites down, so their indices
                    // drop by one.
                    for (int ii = ti; ii < spriteCount - 1; ii++) {
                        System.arraycopy(sprites[ii + 1], 0, sprites[ii], 0, 4);
                    }
                    spriteCount--;
                    break;
                }

                case 40: {
                    int a = res.readUnsigned(scriptStream, 1);
                    int b = res.readUnsigned(scriptStream, 1);
                    initUnitStats(a, b);
                    looping = true;
                    break;
                }

                case 41: {
                    // Opcode 41 lowers the tint from its current strength by 3 per frame, through
                    // 15, 12, 9, 6 and 3, then clears it.
                    int color = fadeColor & 0xffffff;
                    int fadeAlpha = fadeColor >> 24;
                    busy = true;
                    while (fadeAlpha > 1) {
                        fadeColor = fadeAlpha << 24 | color;
                        fadeAlpha -= 3;
                        repaint();
                        serviceRepaints();
                    }
                    busy = false;
                    fadeColor = 0;
                    break;
                }

                case 42: {
                    int color = res.readUnsigned(scriptStream, 1);
                    // Opcode 42 raises a tint of colour choice 0, 1 or 2 in steps of 3 from 0 to
                    // 15 and leaves it at 15 until opcode 41 runs.
                    int rgb = 0;
                    int fadeAlpha = 0;
                    switch (color) {
                        case 0:
                            rgb = 0x000;
                            break;
                        case 1:
                            rgb = 0xffffff;
                            break;
                        case 2:
                            rgb = 0xf00;
                            break;
                    }
                    fadeColor = rgb;
                    busy = true;
                    while (fadeAlpha <= 15) {
                        fadeColor = fadeAlpha << 24 | rgb;
                        fadeAlpha += 3;
                        repaint();
                        serviceRepaints();
                    }
                    busy = false;
                    looping = true;
                    break;
                }

                case 43: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    int x = res.readUnsigned(scriptStream, 2);
                    int y = res.readUnsigned(scriptStream, 2);
                    Unit u2 = units[b][i];
                    // Opcode 43 places the unit directly on a tile with no walk animation; pos is
                    // recomputed from the tile.
                    u2.tile[0] = x;
                    u2.tile[1] = y;
                    u2.pos = res.tileToPos(u2.tile);
                    break;
                }

                case 44: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    Unit u2 = units[b][i];
                    // Opcode 44 turns the unit to its own facing and drops all of its queued
                    // actions, which is how a repeating animation stops.
                    u2.move(u2.stats[0], true);
                    for (int ii = 0; ii < eventCount; ii++) {
                        int[] event = eventQueue[ii];
                        if (event[1] == b && event[2] == i) {
                            for (int il = ii; il < eventCount - 1; il++) {
                                System.arraycopy(eventQueue[il + 1], 0, eventQueue[il], 0, 8);
                            }
                            ii--;
                            eventCount--;
                        }
                    }
                    break;
                }

                case 45: {
                    int b = res.readUnsigned(scriptStream, 1);
                    // 0xff switches off all ten triggers.
                    if (b == 0xff) {
                        for (int j = 0; j < 10; j++) {
                            triggers[j][1] = 0;
                        }
                    } else {
                        triggers[b][1] = 0;
                    }
                    break;
                }

                case 46: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int c = res.readUnsigned(scriptStream, 2);
                    if (counters[b] != c) {
                        try {
                            scriptStream.skip(jumpOffset);
                        } catch (Exception ee) {
                        }
                    }
                    looping = true;
                    break;
                }

                case 47: {
                    int c = res.readUnsigned(scriptStream, 1);
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    Unit u2 = units[c][b];
                    // Copies stats 2..17 (HP onward; facing and stats[1] stay with the unit) and
                    // the spell list into slot i. Opcode 48 copies them back.
                    System.arraycopy(u2.stats, 2, storedStats[i], 2, 16);
                    storedSpells[i] = null;
                    if (u2.spellCount > 0) {
                        storedSpells[i] = new byte[u2.spellCount];
                        System.arraycopy(u2.spellIds, 0, storedSpells[i], 0, u2.spellCount);
                    }
                    looping = true;
                    break;
                }

                case 48: {
                    int c = res.readUnsigned(scriptStream, 1);
                    int b = res.readUnsigned(scriptStream, 1);
                    int i = res.readUnsigned(scriptStream, 1);
                    Unit u2 = units[c][b];
                    System.arraycopy(storedStats[i], 2, u2.stats, 2, 16);
                    if (storedSpells[i] != null) {
                        u2.spellCount = storedSpells[i].length;
                        System.arraycopy(storedSpells[i], 0, u2.spellIds, 0, u2.spellCount);
                    } else {
                        u2.spellCount = 0;
                    }
                    looping = true;
                    break;
                }

                case 49: {
                    int c = res.readUnsigned(scriptStream, 2);
                    gold += c;
                    looping = true;
                    break;
                }

                // While warpsOpen is false every warp is blocked, and moveOrTrigger shows
                // dialogText instead of loading the map.
                case 50:
                    dialogText = res.readUtfString(scriptStream);
                    warpsOpen = false;
                    looping = true;
                    break;

                case 51:
                    warpsOpen = true;
                    dialogText = "";
                    looping = true;
                    break;

                case 52: {
                    int b = res.readUnsigned(scriptStream, 1);
                    int x = res.readUnsigned(scriptStream, 2);
                    int y = res.readUnsigned(scriptStream, 2);
                    int[] sprite = sprites[b];
                    sprite[0] = x;
                    sprite[1] = y;
                    break;
                }

                case 53: {
                    int b = res.readUnsigned(scriptStream, 1);
                    if (soundOn) {
                        res.playSound(res.readStringAt(4, b), 0);
                    }
                    break;
                }

                case 54:
                    if (soundOn) {
                        res.sound.stop();
                    }
                    break;

                case 55: {
                    String reason = res.readUtfString(scriptStream);
                    res.showCenteredMessage(reason);
                    returnToTitle();
                    break done;
                }

                case 100: {
                    // Opcode 100 replaces the running script, and any caller saved by opcode 101
                    // is kept.
                    int b = res.readUnsigned(scriptStream, 1);
                    try {
                        scriptStream.close();
                    } catch (Exception e) {
                    }
                    scriptStream = res.openResource(0x50102, b);
                    looping = true;
                    break;
                }

                case 101: {
                    // Opcode 101 calls another script; its opcode 20 returns here.
                    int b = res.readUnsigned(scriptStream, 1);
                    InputStream tmp = res.openResource(0x50102, b);
                    savedStream = scriptStream;
                    scriptStream = tmp;
                    looping = true;
                    break;
                }

                case 188: { // switch to another resource pack
                    int c = res.readUnsigned(scriptStream, 1);
                    // A pack number of 2 or more offers to save first, writing a save typed with
                    // the new pack number.
                    if (c >= 2) {
                        String[] l = {"保存当前进度", "不保存当前进度"};
                        if (res.showMenu(l, screenWidth / 8, screenHeight / 2, screenWidth * 3 / 4, (res.fontHeight + 6) *
                                         2 + 4) == 0) {
                            busy = true;
                            int st = saveGame(c);
                            if (st != 0) {
                                res.showBanner("存档失败");
                            } else {
                                res.showBanner("存档成功");
                            }
                            busy = false;
                        }
                    }
                    for (int ii = 0; ii < tileImages.length; ii++) {
                        tileImages[ii] = null;
                    }
                    mapTiles = null;
                    for (int ii = 0; ii < spriteSheets.length; ii++) {
                        spriteSheets[ii] = null;
                    }

                    warpsOpen = true;
                    System.gc();
                    // Retries the download until it succeeds or the player quits to the title. On
                    // success, continue done re-tests looping, which is false here, so the call
                    // ends and the script goes on next tick.
                    while (true) {
                        int status = res.downloadPack(c);
                        if (status == 0) {
                            continue done;
                        }
                        switch (status) {
                            case 1:
                                res.showBanner("没有新的资源包了，正在更新中.");
                                break;
                            case 2:
                                res.showBanner("您的手机剩余存储空间小于20K,无法保存资源包,请预留20K空间.");
                                break;
                            case -1:
                                res.showBanner("GPRS网络连接服务器失败！请多试几次");
                                break;
                        }
                        String[] l = {"再下载一次", "退出游戏"};
                        switch (res.showMenu(l, screenWidth / 6, screenHeight / 6, screenWidth * 2 / 3, screenHeight * 2 / 3)) {
                            case -1:
                            case 1:
                                returnToTitle();
                                break done;
                        }
                    }
                }
            }
        }
        busy = true;
    }

    /**
     * Switches to APP_BATTLE with the party's turn and sub-state 0. It turns enemies to facing 3
     * and the party to facing 0 with frame 2, saving each facing for endBattle, and places both
     * sides at fixed screen spots. Party slot 0 sits at 5/7 of the screen and enemies at 5/14,
     * with slots 1 and 2 one column and row to either side. On a 176 by 208 screen the party
     * leader is at (125, 148) and its slot 1 at (103, 165).
     */
    protected void setupBattle() {
        state = APP_BATTLE;
        int i;
        for (i = 0; i < unitCounts[1]; i++) {
            units[1][i].savedFacing = units[1][i].stats[0];
            units[1][i].move(3, false);
            units[1][i].setFrame(2);
        }
        for (i = 0; i < unitCounts[0]; i++) {
            units[0][i].savedFacing = units[0][i].stats[0];
            units[0][i].move(0, false);
            units[0][i].setFrame(2);
        }
        int h = screenHeight / 12;
        int w = screenWidth / 8;
        int xNum = 0;
        int yNum = 0;
        int divisor = 7;
        for (int j = 0; j <= 1; j++) {
            for (i = 0; i < unitCounts[j]; i++) {
                switch (i) {
                    case 0:
                        xNum = 0;
                        yNum = 0;
                        break;
                    case 1:
                        xNum = -1;
                        yNum = 1;
                        break;
                    case 2:
                        xNum = 1;
                        yNum = -1;
                        break;
                }
                units[j][i].pos[0] = screenWidth * 5 / divisor + xNum * w;
                units[j][i].pos[1] = screenHeight * 5 / divisor + yNum * h;
            }
            divisor = divisor + divisor;
        }
        cameraX = 0;
        cameraY = 0;
        if (soundOn) {
            res.playSound(res.readStringAt(4, 2), 0);
        }
    }

    /**
     * Returns to APP_WORLD. Both sides get their map positions back from their tiles, status 0 and
     * their saved facing, and then the enemies are removed. After a map encounter, the touched map
     * unit is also removed and presetCount is lowered, since that unit came from the map file. Map
     * music then resumes.
     */
    protected void endBattle() {
        state = APP_WORLD;
        for (int t = 0; t <= 1; t++) {
            for (int i = 0; i < unitCounts[t]; i++) {
                Unit u = units[t][i];
                u.pos = res.tileToPos(u.tile);
                u.status = 0;
                u.stats[0] = u.savedFacing;
                u.setFrame(u.stats[0] & 1);
            }
        }

        for (int i = 0; i < unitCounts[1]; i++) {
            units[1][i] = null;
        }
        unitCounts[1] = 0;
        Unit.refreshAll();

        if (inEncounter) {
            for (int i = encounterIndex; i < unitCounts[2] - 1; i++) {
                units[2][i] = units[2][i + 1];
            }
            units[2][unitCounts[2] - 1] = null;
            unitCounts[2]--;
            presetCount--;
            Unit.refreshAll();
        }
        inEncounter = false;

        positionCamera();
        selectedUnit = 0;
        res.sound.stop();

        if (soundOn) {
            res.playSound(res.readStringAt(4, 1), 0);
        }
        res.keyAction = 0;
        System.gc();
    }

    /**
     * Moves to the next actor and clears the sub-state and cursor. After the last party member the
     * enemy turn starts at enemy 0, and after the last enemy the party's turn starts at member 0.
     * Fallen units are skipped by calling again, so with two party members and one enemy the order
     * is member 0, member 1, enemy 0, member 0.
     */
    protected void advanceTurn() {
        int side = 0;
        int index = 0;
        state &= 0xff00;
        menuCursor = 0;
        switch (state & 0xf00) {
            case 0:
                selectedUnit++;
                side = 0;
                index = selectedUnit;
                if (selectedUnit >= unitCounts[0]) {
                    enemyIndex = 0;
                    state &= 0xf0ff;
                    state |= 0x100;
                    side = 1;
                    index = enemyIndex;
                }
                break;
            case 0x100:
                enemyIndex++;
                side = 1;
                index = enemyIndex;
                if (enemyIndex >= unitCounts[1]) {
                    selectedUnit = 0;
                    state &= 0xf000;
                    side = 0;
                    index = selectedUnit;
                }
                break;
        }
        int status = units[side][index].status;
        if (status == 256) {
            advanceTurn();
        }
    }

    /**
     * Full reset: the script is closed, all map and party data, the encounter flag, the warp
     * block, tint and camera unit are cleared, and the title opens on the next tick. A new game
     * from the system menu starts from here without the title.
     */
    protected void returnToTitle() {
        if (scriptStream != null) {
            try {
                scriptStream.close();
            } catch (Exception e) {
            }
        }
        scriptStream = null;
        phase = PHASE_WORLD;
        inEncounter = false;
        warpsOpen = true;
        dialogText = "";
        fadeColor = 0;
        cameraUnit[0] = cameraUnit[1] = 0;
        res.showStatus("返回开始菜单...");
        resetMap(true);
        state = APP_MENU;
        busy = true;
    }

    /**
     * Checks whether the selected member stands on a warp. An open warp loads the destination map
     * and puts the member one tile beside that map's arrival warp in the warp's facing, so it does
     * not land on the warp itself; facing 1 adds one to x. A blocked warp turns the member round,
     * steps it back one tile and pages through dialogText.
     */
    protected void moveOrTrigger() {
        if (selectedUnit >= unitCounts[0]) {
            return;
        }
        Unit u = units[0][selectedUnit];
        for (int i = 0; i < warpCount; i++) {
            int warp[] = warps[i];
            if (warp[0] == u.tile[0] && warp[1] == u.tile[1]) {
                if (warpsOpen) {
                    int mapId = warp[2];
                    int wi = warp[3];
                    int f = warp[4];
                    // busy is lowered while the map loads, so paint skips map drawing during the
                    // load.
                    busy = false;
                    loadMap(mapId);
                    u.tile[0] = warps[wi][0];
                    u.tile[1] = warps[wi][1];
                    switch (f) {
                        case 0:
                            u.tile[1]--;
                            break;
                        case 1:
                            u.tile[0]++;
                            break;
                        case 2:
                            u.tile[0]--;
                            break;
                        case 3:
                            u.tile[1]++;
                            break;
                    }
                    u.pos = res.tileToPos(u.tile);
                    u.move(f, true);
                    busy = true;
                    return;
                }
                // warp is blocked: step back and show the message
                int d = 0;
                switch (u.stats[0]) {
                    case 0:
                        d = 3;
                        u.tile[1]++;
                        break;
                    case 1:
                        d = 2;
                        u.tile[0]--;
                        break;
                    case 2:
                        d = 1;
                        u.tile[0]++;
                        break;
                    case 3:
                        d = 0;
                        u.tile[1]--;
                        break;
                }
                u.move(d, true);
                u.pos = res.tileToPos(u.tile);
                String tmp = dialogText;
                int shown = 0;
                do {
                    tmp = tmp.substring(shown);
                    shown = res.showPanel(tmp, 2, screenHeight - 40, screenWidth - 4, 40, null);
                } while (shown < tmp.length());
                return;
            }
        }
    }

    /**
     * Draws the active overlay slots. A number (kind 1) is drawn at its position. An effect (kind
     * 2) draws frame-sized windows of effectImage in a pattern: the low nibble of anim[10] is the
     * copy count, drawn as mirrored pairs, and the high nibble is the number of rows, 8 pixels
     * apart. Styles 0 and 2 spread the pairs sideways by 8 pixels, and style 1 spreads them along
     * the diagonals by 5.
     */
    protected void drawAnimations(Graphics g) {
        for (int ai = 0; ai < 3; ai++) {
            int[] anim = animQueue[ai];
            if (anim[0] == 0) {
                continue;
            }
            switch (anim[0]) {
                case 2: {
                    int style = anim[5];
                    int copies = anim[10] & 0xf;
                    int rows = anim[10] >> 4;

                    int imageX = anim[6];
                    int imageY = anim[7];
                    int clipX = anim[8];
                    int clipY = anim[9];
                    int dw = anim[3];
                    int dh = anim[4];

                    switch (style & 0xff) {
                        case 0:
                        case 2:
                            for (int y1 = 0; y1 < rows; y1++) {
                                for (int x = 0; x < copies / 2; x++) {
                                    g.setClip(clipX - y1 % 2 * 2 + x * 8, clipY -
                                              y1 * 8, dw, dh);
                                    g.drawImage(effectImage, imageX - y1 % 2 * 2 +
                                                x * 8, imageY - y1 * 8, 0);
                                    g.setClip(clipX + y1 % 2 * 2 - x * 8, clipY -
                                              y1 * 8, dw, dh);
                                    g.drawImage(effectImage, imageX + y1 % 2 * 2 -
                                                x * 8, imageY - y1 * 8, 0);
                                }
                            }
                            break;

                        case 1:
                            for (int y1 = 0; y1 < rows; y1++) {
                                for (int x = 0; x < copies / 2; x++) {
                                    g.setClip(clipX + x * 5 + y1 * 8, clipY - x * 5 +
                                              y1 * 8, dw, dh);
                                    g.drawImage(effectImage, imageX + x * 5 + y1 * 8,
                                                imageY - x * 5 + y1 * 8, 0);
                                    g.setClip(clipX - x * 5 + y1 * 8, clipY + x * 5 +
                                              y1 * 8, dw, dh);
                                    g.drawImage(effectImage, imageX - x * 5 + y1 * 8,
                                                imageY + x * 5 + y1 * 8, 0);
                                }
                            }
                            break;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                break;
                case 1:
                    int x = anim[2];
                    int y = anim[3];
                    int value = anim[4];
                    g.setColor(anim[5]);
                    g.drawString("" + value, x, y, Graphics.TOP |
                                 Graphics.LEFT);
                    break;
            }
            anim[1]++;
        }
    }

    /**
     * For each map unit within one tile of the selected member along an axis, handles its event.
     * Type 0 starts a battle and ends the pass, type 1 shows its text and type 2 opens its shop,
     * the last two only while the star key is held. Units with a route then walk one tile toward
     * their current corner, x before y, move on to the next of four corners on arrival, and undo a
     * blocked step.
     */
    protected void updateMapUnits() {
        int dir = 0;
        int[] oldPos = new int[2];
        int[] oldTile = new int[2];
        Unit u = null;
        if (selectedUnit >= unitCounts[0]) {
            return;
        }
        Unit player = units[0][selectedUnit];
        for (int oi = 0; oi < unitCounts[2]; oi++) {
            u = units[2][oi];
            // Map units act when the player is one tile away along an axis (Manhattan distance 1).
            // Triggers in findTrigger also accept diagonals.
            if (Math.abs(player.tile[0] - u.tile[0]) +
                    Math.abs(player.tile[1] - u.tile[1]) <= 1) {
                switch (u.eventType) {
                    case 0:
                        if (u.enemyIds[0] >= 0) {
                            Unit m = null;
                            int z = 0;
                            // Waits for busy and keeps it false while the enemies load and the
                            // battle is set up.
                            while (!busy) {
                                ;
                            }
                            busy = false;
                            unitCounts[1] = 0;
                            for (z = 0; z < 3; z++) {
                                int id = u.enemyIds[z];
                                // An enemy list ends early at id -1 or 0xff, and each enemy loaded
                                // gets full HP and MP.
                                if (id == -1 || id == 0xff) {
                                    break;
                                }
                                m = Unit.load(id, res, spriteSheets);
                                units[1][z] = m;
                                unitCounts[1]++;
                                initUnitStats(1, z);
                            }
                            inEncounter = true;
                            encounterIndex = oi;
                            setupBattle();
                            cameraX = u.battleCamera[0];
                            cameraY = u.battleCamera[1];
                            busy = true;
                            return;
                        }
                        break;
                    case 1:
                        if (res.keyAction == Canvas.KEY_STAR) {
                            String tmp = u.text;
                            int shown = 0;
                            do {
                                tmp = tmp.substring(shown);
                                shown = res.showPanel(tmp, 2, screenHeight - 40, screenWidth - 4, 40, u);
                            } while (shown < tmp.length());
                        }
                        break;
                    case 2:
                        if (res.keyAction == Canvas.KEY_STAR) {
                            String[] opt = {"买", "卖"};
                            int choice = res.showMenu(opt, screenWidth / 3, screenHeight / 3, 32, 48);
                            if (choice == -1) {
                                break;
                            }
                            if (choice == 0) {
                                byte[][] shopRows = new byte[u.shopItems.length][2];
                                for (int ii = 0; ii < u.shopItems.length; ii++) {
                                    shopRows[ii][0] = u.shopItems[ii];
                                    shopRows[ii][1] = -1;
                                }
                                // The buy loop ends only by cancelling, which also leaves
                                // updateMapUnits.
                                while (true) {
                                    res.showStatus("请稍后...");
                                    int pick = showMenu(MENU_ITEM, shopRows,
                                                      u.shopItems.length);
                                    if (pick == -1) {
                                        return;
                                    }
                                    int[] item = res.readIntArray(2,
                                                                  shopRows[pick][0], 8, 2);
                                    if (gold < item[1]) {
                                        res.showBanner("对不起，钱不够！");
                                        continue;
                                    }
                                    gold -= item[1];
                                    addItem(shopRows[pick][0], 1);
                                    res.showBanner("获得物品 " +
                                                   res.readStringAt(3, shopRows[pick][0]));
                                }
                            }
                            while (true) {
                                if (inventoryCount <= 0) {
                                    res.showBanner("现在没有任何物品可以卖");
                                    return;
                                }
                                res.showStatus("请稍后...");
                                int pick = showMenu(MENU_ITEM, inventory,
                                                  inventoryCount);
                                if (pick == -1) {
                                    break;
                                }
                                int[] item = res.readIntArray(2,
                                                              inventory[pick][0], 8, 2);
                                // Selling pays half the price, rounded down, for each item sold.
                                gold += item[1] / 2;
                                removeItem(inventory[pick][0], 1);
                            }
                            return;
                        }
                        break;
                }
            }
            if (u.route[0][0] != u.route[2][0] ||
                    u.route[0][1] != u.route[2][1]) {
                int[] corner = u.route[u.routeIndex];
                if (u.tile[0] < corner[0]) {
                    dir = 1;
                } else if (u.tile[0] > corner[0]) {
                    dir = 2;
                } else if (u.tile[1] < corner[1]) {
                    dir = 3;
                } else if (u.tile[1] > corner[1]) {
                    dir = 0;
                } else {
                    u.routeIndex++;
                    if (u.routeIndex >= 4) {
                        u.routeIndex = 0;
                    }
                    continue;
                }
                System.arraycopy(u.pos, 0, oldPos, 0, 2);
                System.arraycopy(u.tile, 0, oldTile, 0, 2);
                u.move(dir);
                if (!canStandAt(u.tile, 2, oi)) {
                    System.arraycopy(oldPos, 0, u.pos, 0, 2);
                    System.arraycopy(oldTile, 0, u.tile, 0, 2);
                }
            }
        }
    }

    /**
     * While the star key is held, collects every item drop within one tile along an axis of the
     * selected member, announcing each one and removing it from the list.
     */
    protected void pickupItems() {
        if (res.keyAction != Canvas.KEY_STAR) {
            return;
        }
        if (selectedUnit >= unitCounts[0]) {
            return;
        }
        Unit u = units[0][selectedUnit];
        for (int i = 0; i < itemDropCount; i++) {
            int[] drop = itemDrops[i];
            if (Math.abs(u.tile[0] - drop[0]) + Math.abs(u.tile[1] - drop[1]) <= 1) {
                if (drop[2] >= 0) {
                    res.showBanner("找到物品:" + res.readStringAt(3, drop[2]));
                    addItem(drop[2], 1);
                    for (int ii = i; ii < itemDropCount - 1; ii++) {
                        System.arraycopy(itemDrops[ii + 1], 0, itemDrops[ii], 0, 3);
                    }
                    itemDrops[itemDropCount - 1] = null;
                    itemDropCount--;
                }
            }
        }
    }
}
