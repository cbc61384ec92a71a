/*
 * Runs the game against a local HTTP server, whose port is written into a temporary copy of
 * game.jad as the Resource-URL, and drives it to the pack switch. The tests run in name order and
 * each goes on from the state the one before it left. In a, the download meets no server, then a
 * body one byte short, then a page that is no pack, and the player gives up to the title. In b,
 * loading the save made at the switch downloads the pack, c empties store down and plays to the
 * switch again, and d spoils record 6 and loads the save while the body arrives in two pieces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pack switch (script 9, opcode 188), its failures, and its save loaded back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcePackTest extends GameHarness {
    /**
     * Picked before the game starts so the jad can name it. serve binds the same port later, so
     * until then a download is refused.
     */
    static int port;
    static HttpServer server;
    static volatile boolean small; // a body one byte short of 5120
    static volatile byte[] page; // a body that is no pack
    /**
     * Makes the handler send 64 bytes, wait 300 ms, then send the rest.
     */
    static volatile boolean inPieces;
    /**
     * Path of the last request. Tests set it to null before a download so they can wait for or
     * check the next one. It is volatile, like the fields above, because the handler runs on the
     * server's thread, not the test's.
     */
    static volatile String asked;

    @BeforeClass
    public static void startWithJad() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so serve can take that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort(); // no server listens here until serve()
        }
        // Every Resource-URL line is pointed at the local port; the rest of the jad is kept as it
        // is.
        String jad = new String(Files.readAllBytes(Paths.get("game.jad")), StandardCharsets.UTF_8)
                .replaceAll("Resource-URL: .*", "Resource-URL: http://127.0.0.1:" + port + "/");
        File f = File.createTempFile("pack", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        // Run once for the class, so each test starts where the one before it left the game.
        start("--propertiesjad", f.getPath());
    }

    static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            asked = ex.getRequestURI().getPath();
            // page goes before small; otherwise the request path picks a file, e.g. /2.src4 is
            // read from target/packs/2.src4.
            byte[] out = page != null ? page : small ? new byte[5119] : Files.readAllBytes(Paths.get("target/packs" + asked));
            // The full length is announced even when the body comes in pieces, so both writes form
            // one response.
            ex.sendResponseHeaders(200, out.length);
            int first = inPieces ? 64 : out.length; // as a slow network delivers it
            ex.getResponseBody().write(out, 0, first);
            ex.getResponseBody().flush();
            sleep(inPieces ? 300 : 0);
            // The rest of the body; zero bytes when it was sent whole.
            ex.getResponseBody().write(out, first, out.length - first);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Waits until the one-page panel is painted: a key before that ends it with a stale textEnd.
    static void panel(String text) {
        waitFor(() -> res().menuState == 2 && text.equals(res().message)
                && res().textEnd == text.length(), text);
    }

    static void menu(String first) {
        waitFor(() -> {
            String[] m = (String[]) get(res(), "menuItems");
            return res().menuState == 1 && m != null && first.equals(m[0]);
        }, first);
    }

    static int phase() {
        return (Integer) get(canvas, "phase");
    }

    // New game, the elder, the warp to map 1, then left (encounter removed) to trigger row 5.
    static void toSwitch() {
        waitFor(() -> res().menuState == 3, "the title");
        press(-6);
        panel("阿远: 今天村长找我，不知道有什么事，先去看看吧。");
        press(-6);
        waitFor(() -> phase() == 3, "the world");
        hold(-4, 1500);
        panel("村长: 西边的原野上出现了妖怪，你去看看吧。路上小心！");
        // The right leg stops at (12, 31); no leg leads back to S, so the leader is put on the warp.
        Unit leader = GameCanvas.units[0][0];
        leader.tile = new int[] {384 + 6, 28};
        leader.pos = res().tileToPos(leader.tile);
        press(-6);
        waitFor(() -> canvas.currentMap == 1 && phase() == 3 && canvas.busy
                && (Integer) get(canvas, "presetCount") == 1, "map 1");
        GameCanvas.unitCounts[2] = 0; // the encounter unit
        set(canvas, "presetCount", 0);
        hold(-3, 2500);
        // The save made here is the one loadSave reads back in b and d.
        menu("保存当前进度");
        press(-6);
        panel("存档成功");
        press(-6);
    }

    // Script 101 from the pack: map 20, the leader at (245, 15), the pack's unit, sheet and tile.
    static void arrival() {
        panel("阿远: 这里就是仙岛吗？");
        assertEquals("/2.src4", asked);
        assertEquals(2, res().readDownloadState());
        assertEquals(20, canvas.currentMap);
        assertArrayEquals(new int[] {245, 15}, GameCanvas.units[0][0].tile);
        Unit sage = GameCanvas.units[2][0]; // record 16 names sheet 8
        assertEquals("仙人: 欢迎来到仙岛。往南走可以回到村子。", sage.text);
        assertEquals(8, sage.spriteId);
        assertNotNull(GameCanvas.spriteSheets[8]);
        assertNotNull(((Image[]) get(canvas, "tileImages"))[61]);
        press(-6);
        waitFor(() -> phase() == 3, "the world on map 20");
    }

    static void toTitle() {
        hold(-7, 300);
        menu("返回游戏");
        press(-2);
        press(-6);
        waitFor(() -> GameCanvas.state == 0x3000 && res().menuState == 3, "the title");
    }

    // Title item 1 with the save made at the switch: the pack again, then script 101.
    static void loadSave() {
        // Cleared so that arrival's check of asked shows a new request, not one left from an
        // earlier test.
        asked = null;
        press(-2);
        press(-6);
        panel("存档的资源包和当前资源包不同，需要下载更新资源包");
        press(-6);
        arrival();
    }

    @Test
    public void a_failedDownloadsOfferRetryOrExit() throws Exception {
        toSwitch();
        // No server is bound yet, so the first download fails to connect.
        panel("GPRS网络连接服务器失败！请多试几次");
        press(-6);
        menu("再下载一次");
        // A 5119-byte body gets the no-new-pack panel instead of a pack.
        small = true;
        serve();
        press(-6);
        panel("没有新的资源包了，正在更新中.");
        press(-6);
        menu("再下载一次");
        // A page that is no pack, such as a gateway's, fails on the pack's first record.
        page = new byte[6000];
        System.arraycopy("<html>".getBytes(StandardCharsets.UTF_8), 0, page, 0, 6);
        asked = null;
        press(-6);
        // Waiting for the request first stops the retry menu, still on screen from the last
        // failure, from passing the menu check at once.
        waitFor(() -> asked != null, "the download");
        menu("再下载一次");
        page = null;
        // The second item of the retry menu gives up and goes back to the title.
        press(-2);
        press(-6);
        waitFor(() -> GameCanvas.state == 0x3000 && res().menuState == 3, "the title");
        assertEquals(0, res().readDownloadState());
    }

    @Test
    public void b_loadingTheSwitchSaveDownloadsItsPackAgain() {
        small = false; // the store holds no pack yet
        loadSave();
    }

    @Test
    public void c_switchSavesAndDownloadsThePack() throws Exception {
        toTitle();
        // An empty store makes the 6 records counted below come from this download alone.
        RecordStore.deleteRecordStore("down");
        asked = null;
        toSwitch();
        arrival();
        RecordStore down = RecordStore.openRecordStore("down", false);
        assertEquals(6, down.getNumRecords());
        down.closeRecordStore();
    }

    // The store holds another pack; this time the pack arrives in two pieces.
    @Test
    public void d_packArrivingInPiecesIsStoredWhole() throws Exception {
        RecordStore down = RecordStore.openRecordStore("down", false);
        // This one-byte record is what makes the stored pack differ from the save's, so loadSave
        // meets the download panel.
        down.setRecord(6, new byte[] {3}, 0, 1);
        down.closeRecordStore();
        toTitle();
        inPieces = true;
        loadSave();
    }
}
