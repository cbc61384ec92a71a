/*
 * Provides the game's UI and resource layer: modal menus, text panels and a page view drawn on a
 * shared canvas, sound from hex strings, and images, ints and strings read from packed resources.
 * Resources come either from .pak files in the jar or from records in the "down" store, which
 * downloadPack fills from a downloaded pack; some records are compressed and unpacked by
 * decompress. The show methods set menuState and repaint in a loop until handleKey moves it back
 * to 0, and paint draws whichever state is current.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GameUi
{
  private Canvas canvas = null;

  public int screenWidth;
  public int screenHeight;
  /**
   * mapPixelWidth shifts both axes of the tile transforms in posToTile and tileToPos.
   */
  public int mapPixelWidth;
  public int mapPixelHeight;
  /**
   * startApp may replace this with the JAD's Resource-URL, and downloadPack appends the pack index
   * and ".src4" to it.
   */
  public static String resourceUrl = "http://downloads.example/resources/";
  /**
   * A download shorter than this many bytes makes downloadPack return 1 and leaves the record
   * store untouched.
   */
  private static final int minPackSize = 5120;
  protected Sound sound;
  public Font font = null;

  public int fontHeight = 0;

  public int keyAction;

  /**
   * 0 shows nothing, 1 is the list menu, 2 a text panel, 3 the image menu, 4 a one-shot status box
   * and 6 the page view. State 5 has no behavior in handleKey or paint.
   */
  public int menuState;

  public Image arrowImage = null;

  public Image backgroundImage = null;

  public Image cornerImage = null;

  public int menuX = 0;
  public int menuY = 0;
  public int menuWidth = 0;
  public int menuHeight = 0;

  public Unit header = null;

  /**
   * Set by paintWrapped to how many characters of message fit in the panel, and returned by
   * showPanel.
   */
  public int textEnd = 0;

  public String message = null;

  private String[] menuItems = null;
  private int menuItemCount = 0;

  public int selectedIndex = 0;

  public boolean buttonsHidden = false;
  /**
   * When set, moving the selection in states 1 and 3 also closes the menu, so the show call
   * returns the newly highlighted index.
   */
  public boolean closeOnMove = false;

  /**
   * Keeps the key that closed a text panel (-6, which includes fire, -2 or -7) after keyAction is
   * reset.
   */
  public int pendingKey;
  public String[] pageLines = null;
  /**
   * For each resource group, the count of entries packed in the jar. openResource indexes it with
   * bits 16 to 23 of indexA, and entries at or past the count are read from the record store.
   */
  public static byte[] pakSizes = { 127, 8, 61, 16, 20, 101 };

  /**
   * openResource picks one of these with bits 8 to 15 of indexA.
   */
  private final String[] pakPaths = { "/image.pak", "/data.pak" };
  /**
   * Holds the downloaded resources: records 1 to 5 come from the pack, and record 6 holds the
   * installed pack index.
   */
  public final String storeName = "down";
  public final String saveStoreName = "rc";

  public int fileVersion = 1;

  public void playSound(String notes, int loop)
  {
    // Each pair of hex digits, in either case, becomes one byte with the first digit as the high
    // nibble, so the string must have even length. For "1F", '1' gives 16 and 'F' gives 15, making
    // byte 31.
    byte[] soundData = new byte[notes.length() / 2];
    int i = 0;
    for (int j = 0; i < notes.length(); j++) {
      char higher = notes.charAt(i + 1);
      if ((higher >= 'a') && (higher <= 'z'))
        higher = (char)(higher - ' ');
      int code;
      if ((higher >= '0') && (higher <= '9'))
        code = higher - '0';
      else
        code = higher - 'A' + 10;
      char lower = notes.charAt(i);
      if ((lower >= 'a') && (lower <= 'z'))
        lower = (char)(lower - ' ');
      if ((lower >= '0') && (lower <= '9'))
        code += (lower - '0' << 4);
      else
        code += (lower - 'A' + 10 << 4);
      soundData[j] = (byte)code;
      i += 2;
    }

    this.sound.stop();
    this.sound.init(soundData, 1);
    this.sound.play(loop);
  }

  public static void sleepMillis(int millisecond)
  {
      try {
          // An interruption ends the sleep early and is ignored.
          Thread.sleep(millisecond);
      } catch (InterruptedException e) {
      }
  }

  public byte[] downloadBytes(String address)
  {
    byte[] bytes = null;
    ContentConnection c = null;
    DataInputStream dis = null;
      try
      {
        c = (ContentConnection)Connector.open(address, Connector.READ_WRITE, true);

        dis = c.openDataInputStream();
        // getLength returns -1 when the length is unknown, and the stream is then read byte by
        // byte until it ends. Otherwise exactly that many bytes are read.
        int blockSize = (int)c.getLength();
        if (blockSize == -1) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int data;
          while ((data = dis.read()) != -1)
            baos.write(data);
          bytes = baos.toByteArray();
          baos.close();
        } else {
          bytes = new byte[blockSize];
          dis.readFully(bytes, 0, blockSize);
        }
        dis.close();
        c.close();
      }
      catch (Exception e)
      {
        // Any failure, including a stream that ends early in readFully, yields null. Errors while
        // closing are ignored.
        bytes = null;
        try {
          c.close();
          dis.close();
        } catch (Exception ignored) {
        }
      }
    return bytes;
  }

  public int readUnsigned(InputStream in, int dataLen)
  {
    byte[] bytes = new byte[dataLen];
    int read = 0;
    try
    {
      in.read(bytes, 0, dataLen);
      // Bytes are little-endian: with dataLen 2 and bytes 0x34 then 0x12, the result is 0x1234,
      // which is 4660. Any exception, such as a null stream, gives -1.
      read = bytes[0] & 0xFF;
      for (int i = 1; i < dataLen; i++) {
        read += ((bytes[i] & 0xFF) << i * 8);
      }
    } catch (Exception e) {
      return -1;
    }
    return read;
  }

  public String readUtfString(InputStream in) {
    try {
      // Returns null on any failure, including the end of the stream.
      return new DataInputStream(in).readUTF();
    } catch (Exception e) {
    }
    return null;
  }

  public void skipEntry(InputStream in, int index)
  {
    try {
      // The entry holds a table of 2-byte offsets. After skipping to the index-th offset and
      // reading it, the offset counts from the byte just past it, so for index 1 and offset 10 the
      // stream ends at byte 2 + 2 + 10 = 14.
      in.skip(index * 2);
      int pos = readUnsigned(in, 2);
      in.skip(pos);
    } catch (Exception e) {
    }
  }

  public void seekEntry(InputStream in, int index) {
    try {
      // Unlike skipEntry, this walks a list of headers, each a 1-byte key and a 2-byte size
      // followed by that many bytes of data. It stops just after the header whose key matches, so
      // the data comes next. With no match the stream is left past every entry.
      int count = readUnsigned(in, 1);
      for (int i = 0; i < count; i++) {
        int key = readUnsigned(in, 1);
        int blockSize = readUnsigned(in, 2);
        if (index == key)
          return;
        in.skip(blockSize);
      }
    }
    catch (Exception e)
    {
    }
  }

  public int[] readIntArray(int recordId, int blockId, int length, int unitSize) {
    int[] outArray = null;
    // 0x103 opens entry 3 of the pak at pakPaths[1], in group 0, and skips its 2-byte length. The
    // block numbered blockId, of length bytes, is then read as length / unitSize little-endian
    // values. With length 8 and unitSize 2, blockId 3 skips 24 bytes and returns four ints.
    InputStream in = openResource(0x103, recordId);
    readUnsigned(in, 2);
    try {
      outArray = new int[length / unitSize];
      in.skip(blockId * length);
      for (int i = 0; i < length / unitSize; i++) {
        outArray[i] = readUnsigned(in, unitSize);
      }
      in.close();
    } catch (Exception e) {
    }
    return outArray;
  }

  public String readStringAt(int recordId, int textId) {
    String outStr = null;
    InputStream in = openResource(0x103, recordId);
    readUnsigned(in, 2);
    try {
      // Strings are stored back to back, so the first textId strings are read and dropped to reach
      // the wanted one.
      for (int i = 0; i < textId; i++)
        readUtfString(in);
      outStr = readUtfString(in);
      in.close();
    } catch (Exception e) {
    }
    return outStr;
  }

  // Entries past the packaged count come from the downloaded record store; others from the jar's .pak files.
  public InputStream openResource(int indexA, int indexB) {
    // indexA packs three fields: bits 16 to 23 pick the group and, for stored entries, the record
    // number; bits 8 to 15 pick the pak file; bits 0 to 7 pick the entry within that pak.
    InputStream in = null;
    if (indexB >= pakSizes[(indexA >> 16 & 0xFF)]) {
      in = openRecord(indexA >> 16 & 0xFF);
      // 0x50102 is looked up by key with seekEntry, so its indexB stays unchanged, while other
      // stored entries are renumbered from zero. With indexA 0x40101 and indexB 105, 105 is at
      // least pakSizes[4], so record 4 is read and unpacked and entry 85 is reached.
      if (indexA != 0x50102) {
        indexB -= pakSizes[(indexA >> 16)];
      }
      if ((indexA == 0x40101) || (indexA == 0x50102)) {
        // These two records are compressed. They hold a 2-byte length, then that many bytes plus
        // 2, and decompress reads the first two of those bytes as the unpacked size. The unpacked
        // bytes replace the record stream.
        int textLen = readUnsigned(in, 2) + 2;
        byte[] serializedBytes = new byte[textLen];
        try {
          in.read(serializedBytes, 0, textLen);
          in.close();
        } catch (Exception e) {
        }
        byte[] unpacked = decompress(serializedBytes);
        serializedBytes = null;
        System.gc();

        in = new ByteArrayInputStream(unpacked);
        unpacked = null;
        System.gc();
      }
    } else {
      try {
        in = getClass().getResourceAsStream(this.pakPaths[(indexA >> 8 & 0xFF)]);
      }
      catch (Exception e) {
      }
      // In the jar, the pak's own offset table locates the group's entry, and its 2-byte length is
      // skipped before indexB is found inside it.
      skipEntry(in, indexA & 0xFF);
      readUnsigned(in, 2);
    }

    switch (indexA) {
    case 0x50102:
      seekEntry(in, indexB);
      break;
    default:
      skipEntry(in, indexB);
    }

    return in;
  }

  public Image loadImage(int indexA, int indexB) {
    Image image = null;
    InputStream in = openResource(indexA, indexB);
    // The entry is a 2-byte size followed by the encoded image, and null is returned on any
    // failure.
    int dataSize = readUnsigned(in, 2);
    byte[] bytes = new byte[dataSize];
    try {
      in.read(bytes);
      image = Image.createImage(bytes, 0, dataSize);
      in.close();
    } catch (Exception e) {
    }
    return image;
  }
  public InputStream openRecord(int index) {
    ByteArrayInputStream in = null;
    byte[] bytes = null;
    RecordStore st = null;
    int recordSize = 0;
    try {
      st = RecordStore.openRecordStore(storeName, true);
      // The group number is used directly as the record id, and any failure returns null.
      recordSize = st.getRecordSize(index);
      bytes = st.getRecord(index);
      in = new ByteArrayInputStream(bytes, 0, recordSize);
      st.closeRecordStore();
    }
    catch (Exception e) {
      try {
        st.closeRecordStore();
      } catch (Exception ignored) {
      }
    }
    return in;
  }

  protected int readDownloadState()
  {
    byte[] record = null;
    int result = 0;
    try {
      RecordStore s = RecordStore.openRecordStore(storeName, true);
      // Record 6 exists only after a completed downloadPack, so fewer records mean no pack is
      // installed and 0 is returned; a store error gives -1. The byte is signed, so indexes above
      // 127 read back negative.
      if (s.getNumRecords() < 6) {
        result = 0;
      }
      else {
        record = s.getRecord(6);
        result = record[0];
      }
      s.closeRecordStore();
    } catch (Exception e) {
      result = -1;
    }
    record = null;
    return result;
  }

  // The pack starts with five 2-byte offsets; each points to a 2-byte length followed by that record's data.
  public int downloadPack(int index)
  {
    int result = 0;
    // Return codes: 0 when the pack is already installed or was stored, -1 when the download
    // fails, 1 when it is too short and 2 when the store is full. Other failures give -(n + 1) *
    // 10 after n records were added, so failing on the third record gives -30.
    if (readDownloadState() == index) {
      result = 0;
    } else {
      showStatus("下载资源包" + index + ".......");

      byte[] record = null;
      String address = resourceUrl + index + ".src4";

      record = downloadBytes(address);
      if (record == null)
        return -1;
      if (record.length < minPackSize)
        return 1;
      address = null;

      showStatus("正在解开资源包....");

      int offset = 0;

      RecordStore s = null;
      boolean reopen = false;
      try {
        s = RecordStore.openRecordStore(storeName, true);
        // Deleting and recreating the store makes the five records take ids 1 to 5 and the state
        // record id 6, which are the ids openRecord and readDownloadState read.
        s.closeRecordStore();
        RecordStore.deleteRecordStore(storeName);
        s = RecordStore.openRecordStore(storeName, true);
        reopen = true;

        for (int i = 0; i < 5; i++) {
          // Each offset counts from the byte after its own 2-byte entry: if the first entry holds
          // 8, the length sits at byte 10 and the data starts at 12.
          offset = (i + 1) * 2 + (record[(i * 2)] & 0xFF) + ((record[(i * 2 + 1)] & 0xFF) << 8);

          int len = (record[offset] & 0xFF) + ((record[(offset + 1)] & 0xFF) << 8);

          offset += 2;

          s.addRecord(record, offset, len);
          result++;
        }

        // The offset table is no longer read at this point, so its first byte is reused to store
        // the pack index as record 6.
        record[0] = (byte)index;

        s.addRecord(record, 0, 1);
        s.closeRecordStore();
        s = null;
        reopen = false;

        result = 0;
      } catch (RecordStoreFullException e) {
        result = 2;
      } catch (Exception e) {
        // result holds how many records had been added when the failure happened.
        result = -(result + 1) * 10;
      }
      if (reopen)
        try {
          s.closeRecordStore();
        } catch (Exception e) {
        }
      record = null;
      System.gc();
    }
    return result;
  }

  public void handleKey(int keyCode)
  {
    this.keyAction = keyCode;

    // Fire is folded into -6, so either key confirms.
    if (this.canvas.getGameAction(this.keyAction) == Canvas.FIRE) {
      this.keyAction = -6;
    }

    switch (this.menuState) {
    case 2:
      // Only -6, -2 and -7 close a text panel; other keys leave it showing.
      if ((this.keyAction == -6) || (this.keyAction == -2) || (this.keyAction == -7))
      {
        this.menuState = 0;

        this.pendingKey = this.keyAction;
      }
      break;
    case 1:
    case 3:
      switch (this.keyAction)
      {
      case -2:
      case Canvas.KEY_NUM8:
        // Up and down wrap around the item list: down from the last item goes to 0, and up from 0
        // goes to the last.
        this.selectedIndex += 1;
        if (this.selectedIndex >= this.menuItemCount)
          this.selectedIndex = 0;
        if (this.closeOnMove)
          this.menuState = 0;
        break;
      case -1:
      case Canvas.KEY_NUM2:
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0)
          this.selectedIndex = (this.menuItemCount - 1);
        if (this.closeOnMove)
          this.menuState = 0;
        break;
      case -7:
        // -7 cancels and sets selectedIndex to -1, but not in the image menu or when buttons are
        // hidden; there only -6 closes.
        if ((!this.buttonsHidden) && (this.menuState != 3))
        {
          this.menuState = 0;
          this.selectedIndex = -1;
        }
        break;
      case -6:
        this.menuState = 0;
      }
      break;
    case 6:
      switch (this.keyAction)
      {
      case -7:
        this.menuState = 0;
        break;

      case -1:
      case Canvas.KEY_NUM2:
        if (this.selectedIndex > 0)
          this.selectedIndex -= 1;
        break;

      case -2:
      case Canvas.KEY_NUM8:
        if (this.selectedIndex < this.pageLines.length - 1)
          this.selectedIndex += 1;
        break;
      }
      break;
    case 4:
      break;
    case 5:
    }
  }

  public void paint(Graphics g)
  {
    if (this.menuState == 0) {
      return;
    }
    switch (this.menuState)
    {
    case 3:
      {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        // The arrows and the selected item share a row at five sixths of the screen height, and
        // the right arrow is the left one mirrored.
        int top = this.screenHeight * 5 / 6;
        if (this.backgroundImage != null)
        {
          g.drawImage(this.backgroundImage, (this.screenWidth - this.backgroundImage.getWidth()) / 2, (this.screenHeight - this.backgroundImage.getHeight()) / 2, 0);
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.drawImage(this.arrowImage, this.screenWidth / 4 - 4, top, 0, 0);

        dg.drawImage(this.arrowImage, this.screenWidth * 3 / 4 - 4, top, 0, DirectGraphics.FLIP_HORIZONTAL);

        g.setColor(0xFF0000);
        g.drawString(this.menuItems[this.selectedIndex], this.screenWidth / 2 - this.font.stringWidth(this.menuItems[this.selectedIndex]) / 2, top, 0);

        paintSoftKeys(g, "选择", null, 0);

        dg = null;

        break;
      }
    case 4:
    case 2:
      paintWrapped(g);
      break;
    case 1:
      paintFrame(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight);
      for (int i = 0; i < this.menuItemCount; i++) {
        // Items sit 14 pixels apart, the selected one in yellow and the rest in white.
        if (i == this.selectedIndex)
          g.setColor(255, 255, 0);
        else {
          g.setColor(255, 255, 255);
        }
        g.drawString(this.menuItems[i], this.menuX + 8, this.menuY + 8 + i * 14, 0);
      }

      if (this.message != null) {
        // An optional message gets its own frame across the right half of the top edge.
        paintFrame(g, this.screenWidth / 2 - 8, 0, this.screenWidth / 2 + 8, this.fontHeight + 16);

        g.setColor(255, 255, 255);
        g.drawString(this.message, this.screenWidth / 2 - 2, 5, 0);
      }

      if (this.buttonsHidden) break;
      // Soft key labels are black on the app menu screen and white elsewhere.
      if (GameCanvas.state == GameCanvas.APP_MENU)
        paintSoftKeys(g, "选择", "返回", 0);
      else {
        paintSoftKeys(g, "选择", "返回", 0xFFFFFF);
      }
      break;
    case 6:
      {
        int ox = 4;
        int oy = 4;

        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        g.setColor(0xFFFF00);
        // Drawing starts at selectedIndex, which makes it the top visible line. It stops once the
        // next line would reach 20 pixels from the bottom.
        for (int i = this.selectedIndex; i < this.pageLines.length; i++) {
          g.drawString(this.pageLines[i], ox, oy, 0);
          oy += this.fontHeight + 4;
          if (oy >= this.screenHeight - 20)
          {
            break;
          }
        }

        paintSoftKeys(g, "上/上翻 下/下翻", "返回", 0xFFFFFF);
        break;
      }
    case 5:
    }
  }

  public void paintWrapped(Graphics g) {
    // Each line takes the font height plus 4, inside 8 pixels of frame: a 40-pixel panel with a
    // 12-pixel font gives (40 - 8) / 16 = 2 lines, and text past them is not drawn.
    int lineCount = (this.menuHeight - 8) / (this.font.getHeight() + 4);
    int p = 0;
    int boundingBox = 0;
    int line = 0; int lineEnd = this.message.length();
    int ox = this.menuX + 5;
    int oy = this.menuY + 5;

    paintFrame(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight);
    if (this.header != null) {
      this.header.drawAt(g, this.menuX + 10, this.menuY + this.menuHeight - 10);
      // When a header unit is drawn near the bottom-left, the text moves 15 pixels right.
      ox += 15;
    }
    g.setColor(255, 255, 255);
    p = 0;
    for (line = 0; line < lineCount; line++) {
      boundingBox = 0;

      // Characters are added until their total width reaches the space from ox to the right edge,
      // and the character that reaches it starts the next line. With menuX 10, menuWidth 100 and
      // ox 15, that space is 95 pixels.
      for (lineEnd = 0; p + lineEnd < this.message.length(); lineEnd++) {
        boundingBox += this.font.charWidth(this.message.charAt(p + lineEnd));
        if (boundingBox >= this.menuX + this.menuWidth - ox)
        {
          break;
        }
      }

      g.drawString(this.message.substring(p, p + lineEnd), ox, oy, 0);

      p += lineEnd;
      oy += this.font.getHeight() + 4;
    }
    // textEnd tells the caller where to resume with the rest of the message.
    this.textEnd = p;
  }

  public void paintFrame(Graphics g, int x, int y, int w, int h) {
    // Drawing is clipped to the frame, and the clip is reset to the full screen at the end.
    g.setClip(x, y, w, h);

    g.setColor(0xE79E00);

    // The edge lines stop short of each corner by the corner image size. The one corner image is
    // flipped or rotated to fill the other three corners.
    int cw = this.cornerImage.getWidth();
    int ch = this.cornerImage.getHeight();
    g.drawLine(x + cw, y, x + w - cw - 1, y);
    g.drawLine(x + cw, y + h - 1, x + w - cw - 1, y + h - 1);

    g.drawLine(x, y + ch, x, y + h - ch - 1);
    g.drawLine(x + w - 1, y + ch, x + w - 1, y + h - ch - 1);

    g.setColor(0xFFFCD8);

    g.drawRect(x + 1, y + 1, w - 3, h - 3);

    g.drawRect(x + 3, y + 3, w - 7, h - 7);

    g.setColor(0x734708);

    g.fillRect(x + 4, y + 4, w - 8, h - 8);

    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    dg.drawImage(this.cornerImage, x, y, 0, 0);

    dg.drawImage(this.cornerImage, x + w - cw, y, 0, DirectGraphics.FLIP_HORIZONTAL);

    dg.drawImage(this.cornerImage, x, y + h - ch, 0, DirectGraphics.FLIP_VERTICAL);

    dg.drawImage(this.cornerImage, x + w - cw, y + h - ch, 0, DirectGraphics.ROTATE_180);
    dg = null;
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  public void paintSoftKeys(Graphics g, String bottomLeftText, String bottomRightText, int color)
  {
    g.setColor(color);
    // A null label is skipped. The right label is right-aligned, and both sit fontHeight + 3
    // pixels above the bottom.
    if (bottomLeftText != null) {
      g.drawString(bottomLeftText, 1, this.screenHeight - this.fontHeight - 3, 0);
    }
    if (bottomRightText != null)
      g.drawString(bottomRightText, this.screenWidth - this.font.stringWidth(bottomRightText), this.screenHeight - this.fontHeight - 3, 0);
  }

  public int showPanel(String message, int x, int y, int width, int height, Unit header)
  {
    this.message = message;
    this.menuX = x;
    this.menuY = y;
    this.menuWidth = width;
    this.menuHeight = height;
    this.header = header;
    this.menuState = 2;

    // Blocks the calling thread and keeps repainting until menuState leaves 2, which handleKey
    // does on -6, -2 or -7.
    while (this.menuState == 2) {
      this.canvas.repaint();
      this.canvas.serviceRepaints();
    }

    this.message = null;

    this.keyAction = 0;

    return this.textEnd;
  }

  public int showBanner(String banner) {
    // Centered horizontally at 7/8 of the screen width and three rows tall, starting a twelfth of
    // the height above the middle.
    showPanel(banner, this.screenWidth / 16, this.screenHeight / 2 - this.screenHeight / 12, this.screenWidth * 7 / 8, (this.font.getHeight() + 8) * 3, null);

    return 0;
  }

  public int showCenteredMessage(String message) {
    int bw = 106;
    // A fixed 106-pixel box one line tall, centered horizontally.
    showPanel(message, this.screenWidth / 2 - bw / 2, this.screenHeight / 2 - this.screenHeight / 12, bw, this.font.getHeight() + 12, null);

    return 0;
  }

  public int showMenu(String[] items, int x, int y, int w, int h) {
    this.menuItems = items;
    this.menuItemCount = this.menuItems.length;
    this.selectedIndex = 0;
    this.menuX = x;
    this.menuY = y;
    this.menuWidth = w;
    this.menuHeight = h;

    // A repaint in state 0 draws no overlay from this class before the menu shows.
    this.menuState = 0;
    this.canvas.repaint();
    this.canvas.serviceRepaints();
    this.menuState = 1;

    while (this.menuState == 1) {
      this.canvas.repaint();
      this.canvas.serviceRepaints();
    }

    this.menuItems = null;
    this.message = null;
    this.buttonsHidden = false;

    this.keyAction = 0;

    // Returns the chosen index, or -1 when the menu was cancelled with -7.
    return this.selectedIndex;
  }

  public int showImageMenu(String[] items, Image background, Image arrow)
  {
    this.menuItems = items;
    this.menuItemCount = this.menuItems.length;
    this.selectedIndex = 0;

    this.arrowImage = arrow;
    this.backgroundImage = background;

    // State 3 ignores -7, so this menu closes only with -6 or through closeOnMove.
    this.menuState = 3;

    while (this.menuState == 3) {
      this.canvas.repaint();
      this.canvas.serviceRepaints();
    }

    this.arrowImage = null;
    this.backgroundImage = null;

    this.menuItems = null;

    return this.selectedIndex;
  }

  public void showStatus(String message) {
    // Draws the box once and returns without waiting for a key.
    this.menuState = 4;
    this.message = message;

    this.menuX = (this.screenWidth / 12);
    this.menuY = (this.screenHeight / 2 - this.fontHeight / 2);
    this.menuWidth = (this.screenWidth * 5 / 6);
    this.menuHeight = (this.fontHeight + 12);
    this.header = null;

    this.canvas.repaint();
    this.canvas.serviceRepaints();

    this.menuState = 0;
    this.message = null;
  }

  public int showPages(String[] lines) {
    this.pageLines = lines;

    this.selectedIndex = 0;

    this.menuState = 6;

    while (this.menuState == 6) {
      this.canvas.repaint();
      this.canvas.serviceRepaints();
    }

    this.pageLines = null;

    // Returns the index of the top line when the view closed.
    return this.selectedIndex;
  }

  public void posToTile(int x, int y, int[] tile) {
    // posToTile and tileToPos are inverses for tile corners. With mapPixelWidth 10, tile (3, 5)
    // maps to x = 12 * 12 = 144 and y = 6 * -2 = -12. Going back gives (-24 - 144 + 240) / 24 = 3
    // and (-24 + 144) / 24 = 5.
    tile[0] = (((y << 1) - x + this.mapPixelWidth * 24) / 24);
    tile[1] = (((y << 1) + x) / 24);
  }

  public int[] tileToPos(int[] tile) {
    int[] pos = new int[2];
    pos[0] = (12 * (this.mapPixelWidth + tile[1] - tile[0]));
    pos[1] = (6 * (tile[0] + tile[1] - this.mapPixelWidth));
    return pos;
  }

  protected void fillPattern(Graphics g, int left, int top, int width, int height, int baseColor, int alpha)
  {
    int writeLength = width;
    short[] line = new short[writeLength];
    for (int i = 0; i < writeLength; i++) {
      // Each pixel is 4444 ARGB, with alpha in the top 4 bits and the low 12 bits of baseColor as
      // red, green and blue. Alpha 8 with baseColor 0 gives 0x8000, a partly transparent black.
      line[i] = (short)((alpha << 12) + (baseColor & 0xFFF));
    }
    for (int i = 0; i < height; i++) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      // One row is drawn per pass, reusing the same line buffer.
      directGraphics.drawPixels(line, true, 0, width, left, top + i, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    line = null;
  }

  public GameUi(Canvas canvas) {
    this.sound = new Sound(1, 100L);
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    this.fontHeight = this.font.getHeight();

    this.menuState = 0;

    this.canvas = canvas;
    this.screenWidth = this.canvas.getWidth();
    this.screenHeight = this.canvas.getHeight();

    // Loads item 0 of entry 4 in the first pak as the frame corner, which paintFrame needs before
    // any panel or menu is drawn.
    this.cornerImage = loadImage(4, 0);
  }

  protected int readBits(byte[] input, int[] p, int bits)
  {
    int x = 0;

    // Bits are read least significant first within each byte and placed from bit 0 up; p[0] is the
    // byte and p[1] the bit position, and both advance. Reading 2 bits from 0x06 starting at bit 1
    // gives 1 | 1 << 1 = 3.
    for (int i = 0; i < bits; i++) {
      byte b = input[p[0]];
      byte b2 = (byte)(b >> p[1] & 0x1);

      x |= b2 << i;
      p[1] += 1;
      if (p[1] >= 8) {
        p[0] += 1;
        p[1] = 0;
      }
    }

    return x;
  }

  // LZ-style unpacking: a 0 bit is followed by a literal byte, a 1 bit by a 4-bit length and a 12-bit back offset.
  protected byte[] decompress(byte[] input) {
    byte[] output = null;

    int[] p = new int[2];
    p[0] = 2; p[1] = 0;
    int currentOut = 0;
    int limit = 4095;
    // The first two bytes give the unpacked size, little-endian, and the bit stream starts at byte
    // 2. The 32 spare bytes hold a final copy of up to 17 bytes that runs past that size.
    int decompressBytes = input[0] & 0xFF | (input[1] & 0xFF) << 8;
    int outputLength = decompressBytes + 32;

    output = new byte[outputLength];

    while (currentOut < decompressBytes) {
      if (readBits(input, p, 1) == 0) {
        int x = readBits(input, p, 8);
        output[currentOut] = (byte)x;
        currentOut++;
      }
      else
      {
        int blockSize = readBits(input, p, 4) + 2;
        int index = readBits(input, p, 12);
        // Within the first 4095 output bytes the offset is absolute. After that it counts from the
        // start of the 4095-byte window, so at currentOut 5000 an offset of 100 reads from 1005.
        if (currentOut <= limit)
          System.arraycopy(output, index, output, currentOut, blockSize);
        else {
          System.arraycopy(output, currentOut - limit + index, output, currentOut, blockSize);
        }

        currentOut += blockSize;
      }
    }
    return output;
  }
}
