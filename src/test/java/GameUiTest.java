/*
 * Tests GameUi on its own: it is built around an empty Canvas once the harness has started, and
 * each test sets the fields a method reads before calling it. The pure helpers are checked against
 * hand-made input: readUnsigned on little-endian bytes, decompress on a bit stream built by pack,
 * and tileToPos with posToTile as a round trip. handleKey is driven per menuState (1 and 3 lists,
 * 2 a panel, 6 pages), and paintWrapped paints into an offscreen image so that textEnd can be
 * read.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameUiTest {
    static GameUi ui;

    @BeforeClass
    public static void start() {
        GameHarness.start();
        ui = new GameUi(new Canvas() { protected void paint(Graphics g) {} });
    }

    private static int read(int width, int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        // width is the number of bytes read; the first byte is the lowest.
        return ui.readUnsigned(new ByteArrayInputStream(b), width);
    }

    @Test
    public void readUnsignedIsLittleEndian() {
        assertEquals(0xfe, read(1, 0xfe));
        assertEquals(0x1234, read(2, 0x34, 0x12));
        // Each byte counts as 0..255, so 0x80 and 0xff contribute their full values.
        assertEquals(0x80, read(2, 0x80, 0));
        assertEquals(0xfffe, read(2, 0xfe, 0xff));
        assertEquals(0x102040, read(4, 0x40, 0x20, 0x10, 0));
        // a map background colour whose lower bytes have their top bit set
        assertEquals(0x20c080, read(4, 0x80, 0xc0, 0x20, 0));
    }

    // value, bit count pairs, least significant bit first, after the 2-byte unpacked length
    private static byte[] pack(int length, int... fields) {
        // There is room for 128 bits of fields after the length; more would throw
        // ArrayIndexOutOfBoundsException.
        byte[] b = new byte[2 + 16];
        b[0] = (byte) length;
        b[1] = (byte) (length >> 8);
        int bit = 0;
        for (int f = 0; f < fields.length; f += 2) {
            for (int i = 0; i < fields[f + 1]; i++, bit++) {
                // Stream bit n lands in bit n % 8 of byte 2 + n / 8, so each byte fills from its
                // lowest bit.
                if ((fields[f] >> i & 1) != 0) b[2 + bit / 8] |= 1 << bit % 8;
            }
        }
        return b;
    }

    @Test
    public void decompressCopiesLiteralsAndBackReferences() {
        // "ABCD" as literals, then a copy of 1 + 2 bytes from index 1
        byte[] in = pack(7, 0, 1, 'A', 8, 0, 1, 'B', 8, 0, 1, 'C', 8, 0, 1, 'D', 8, 1, 1, 1, 4, 1, 12);
        assertEquals("ABCDBCD", new String(ui.decompress(in), 0, 7));
    }

    @Test
    public void posToTileInvertsTileToPos() {
        ui.mapPixelWidth = 240;
        int[] px = ui.tileToPos(new int[] {245, 15});
        assertEquals(120, px[0]);
        assertEquals(120, px[1]);
        ui.mapPixelWidth = 16 * 24;
        int[] back = new int[2];
        for (int[] t : new int[][] {{396, 28}, {384, 0}, {391, 37}}) {
            px = ui.tileToPos(t);
            ui.posToTile(px[0], px[1], back);
            assertEquals(t[0], back[0]);
            assertEquals(t[1], back[1]);
        }
    }

    private static void menu(int state, int selected) {
        ui.menuState = state;
        // menuItemCount is set through the harness; with three items, index 2 is the last row.
        GameHarness.set(ui, "menuItemCount", 3);
        ui.selectedIndex = selected;
        ui.closeOnMove = false;
        ui.buttonsHidden = false;
    }

    @Test
    public void listMenusWrapCloseAndCancel() {
        for (int state : new int[] {1, 3}) {
            menu(state, 2);
            // Down from row 2 wraps to 0 and up from 0 wraps to 2; from there, 56 wraps to 0, 56
            // gives 1 and 50 returns to 0.
            ui.handleKey(-2);
            assertEquals(0, ui.selectedIndex);
            ui.handleKey(-1);
            assertEquals(2, ui.selectedIndex);
            ui.handleKey(56);
            ui.handleKey(56);
            ui.handleKey(50);
            assertEquals(0, ui.selectedIndex);
            assertEquals(state, ui.menuState);
            // With closeOnMove set, a move still changes the row but also closes the menu to state
            // 0.
            ui.closeOnMove = true;
            ui.handleKey(-1);
            assertEquals(2, ui.selectedIndex);
            assertEquals(0, ui.menuState);

            menu(state, 1);
            // While buttonsHidden is set, -7 is ignored.
            ui.buttonsHidden = true;
            ui.handleKey(-7);
            assertEquals(state, ui.menuState);
            ui.buttonsHidden = false;
            ui.handleKey(-7);
            // -7 closes state 1 with selectedIndex -1, but state 3 stays open and keeps its row.
            assertEquals(state == 1 ? 0 : 3, ui.menuState);
            assertEquals(state == 1 ? -1 : 1, ui.selectedIndex);

            menu(state, 1);
            ui.handleKey(-5); // fire picks like the left soft key
            assertEquals(0, ui.menuState);
            assertEquals(1, ui.selectedIndex);
        }
    }

    @Test
    public void panelLinesWrapAtThePanelsOwnWidthWhereverItStands() {
        ui.message = "今天村长找我有事";
        ui.header = null;
        ui.menuWidth = 106;
        ui.menuHeight = ui.font.getHeight() + 12; // one line, as a centered message
        // The 8-character message fits on one line at both menuX values, so textEnd is 8 either
        // way.
        for (int x : new int[] {0, 35}) {
            ui.menuX = x;
            ui.paintWrapped(Image.createImage(176, 208).getGraphics());
            assertEquals(8, ui.textEnd);
        }
    }

    @Test
    public void panelClosesOnSoftKeysAndDownKeepingTheKey() {
        for (int key : new int[] {-6, -2, -7}) {
            ui.menuState = 2;
            ui.pendingKey = 0;
            // In state 2, -1 leaves the panel open, while -6, -2 and -7 each close it and are
            // stored in pendingKey for the game.
            ui.handleKey(-1);
            assertEquals(2, ui.menuState);
            ui.handleKey(key);
            assertEquals(0, ui.menuState);
            assertEquals(key, ui.pendingKey);
        }
    }

    @Test
    public void pagesScrollWithinBoundsAndCloseOnRightSoftKey() {
        ui.menuState = 6;
        ui.pageLines = new String[] {"a", "b", "c"};
        ui.selectedIndex = 0;
        // Page scrolling clamps rather than wraps: -1 at row 0 stays, and -2, 56, -2 from row 0
        // stops at row 2.
        ui.handleKey(-1);
        assertEquals(0, ui.selectedIndex);
        ui.handleKey(-2);
        ui.handleKey(56);
        ui.handleKey(-2);
        assertEquals(2, ui.selectedIndex);
        ui.handleKey(50);
        assertEquals(1, ui.selectedIndex);
        assertEquals(6, ui.menuState);
        ui.handleKey(-7);
        assertEquals(0, ui.menuState);
    }
}
