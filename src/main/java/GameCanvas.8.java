import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas {

    public boolean   active;
    public boolean   keyLocked;
    public short     menuDelay;
    public char[][]  textLines;
    public byte[]    dataBuffer;
    public boolean   busy;
    public boolean   dirty;
    public int       counter;

    public MenuRenderer dataStore;

    public byte      layer;
    public boolean   visible;
    public boolean   paused;
    public boolean   ready;
    public boolean   pending;
    public boolean   started;

    public byte          attackTimer;
    public byte[][][][]  animFrames; // 按 动作/方向/帧 存放的动画数据
    public Image[]       glyphImages; // 图块图片

    public boolean shown;
    public boolean hasRecord;

    // 蓄力状态
    public int castProgress;

    public short curSpriteId;
    public boolean refresh;
    public boolean blink;
    public int ammo;

    public boolean[] flagTable;
    public short[]   slotState;
    public short[][] unitStats2;
    public boolean   hasTarget;
    public short     curBgId;
    public byte      currentHero;
    public byte      cursor2;
    public byte      slotCount;
    public boolean   autoMode;

    public byte[]  cheatCodes;
    public boolean inMenu;
    public byte[]  dataBuffer2;

    public int bufSize;
    public int lookAhead;
    public int screenW;
    public int screenH;

    private static int screenTilesW;
    private static int screenTilesH;

    public int layoutX;
    public int offY;
    public int targetX;
    public int targetY;
    public int camTileY;
    public int camTileX; // 镜头左上角所在的图块坐标

    // 具体图层数据
    public byte[] compressed; // 地图图块数据
    public byte[] colorMap; // 切换到 ft 图前备份的地图数据

    // 碰撞层
    public byte[] collision; // 碰撞数据

    public int[] cameraPos;
    public boolean minimapShown;

    private int pendingX;
    private int pendingY;

    public Random rng;

    public byte        dirtyMask;
    public char[][][]  dialogs;
    public byte        cursorIndex;
    public byte        maxTicks;
    public short[][][] animFrames2;
    public byte[][]    bag;
    public byte[][]    attrs;
    public boolean     battleStarted;
    public byte        mode;
    public int         lineOffset;
    public boolean     blinkOn;
    public int         mapW; // 地图宽
    public int         mapH; // 地图高
    public short[][][] resourceTable;

    public int drawX;
    public int drawY;

    private boolean drawFrame(Graphics g, DirectGraphics graphics, int x, int y, int actionIndex, int effects, int direction, int frameIndex) {
        boolean blocked = false;

        if (actionIndex == 2 && direction == 3) {
            direction = 2;
        }

        // A missing direction falls back to 0, and action 2 uses direction 2 in place of 3.
        if (animFrames[actionIndex][direction] == null) {
            direction = 0;
        }
        // This returns true from the last frame onward and for negative indexes, so callers can
        // tell the animation has ended.
        if (frameIndex >= animFrames[actionIndex][direction].length - 1 || frameIndex < 0) {
            blocked = true;
        }

        this.drawX = (short) x;
        this.drawY = (short) y;

        drawFrameData(g,
                graphics,
                this.animFrames[actionIndex][direction][frameIndex],
                0,
                x,
                y,
                true,
                effects);

        return blocked;
    }

    private void loadSprites(String spritePrefix) throws IOException {
        // 默认加载前3种动作，每种4个方向
        int tailIndex = 3;
        int actionCount = 4;
        int index5 = 0;

        if (spritePrefix.equals("sk")) {
            index5 = 3;
            tailIndex = 4;
            actionCount = 18;
        }
        if (spritePrefix.equals("mi")) {
            index5 = 4;
            tailIndex = 5;
            actionCount = 6;
        }
        if (spritePrefix.equals("up")) {
            index5 = 5;
            tailIndex = 6;
            actionCount = 1;
        }

        // By default slots 0 to 2 get 4 directions each. sk fills slot 3 with 18, mi fills slot 4
        // with 6, and up fills slot 5 with 1.
        for (int j = index5; j < tailIndex; j++) {
            this.animFrames[j] = new byte[actionCount][][];
            for (int k = 0; k < actionCount; k++) {
                InputStream is;
                if (j != 2) {
                    if (j == 3) {
                        is = openStream("sk3", 0, k);
                    } else {
                        is = resourceTable.getClass()
                                .getResourceAsStream("/" + spritePrefix + j + k + ".ac");
                    }
                    // A missing resource or record leaves that entry null, which drawFrame treats
                    // as direction 0.
                    if (is == null) {
                        continue;
                    }
                } else {
                    byte[] data = readRecord(spritePrefix + j + k, true);
                    if (data == null) {
                        continue;
                    }
                    is = new ByteArrayInputStream(data);
                }

                int frameCount = is.read();
                this.animFrames[j][k] = new byte[frameCount][];

                for (int l = 0; l < frameCount; l++) {
                    // Each frame starts with a two-byte big-endian size; for example 0x01, 0x2C is
                    // 300 bytes.
                    int frameSize = is.read() << 8 | is.read() & 255;
                    this.animFrames[j][k][l] = new byte[frameSize];
                    is.read(this.animFrames[j][k][l]);
                }
                is.close();
            }
        }
    }

    private int[] updateScroll(int newPosX, int newPosY) {
        // A negative target means there has been no earlier position, so the camera snaps straight
        // to the new one. Otherwise it follows the previous target, one call behind.
        if (this.targetX >= 0) {
            this.pendingX = this.targetX;
            this.targetX = newPosX;
        } else {
            this.targetX = newPosX;
            this.pendingX = this.targetX;
        }

        if (this.targetY >= 0) {
            this.pendingY = this.targetY;
            this.targetY = newPosY;
        } else {
            this.targetY = newPosY;
            this.pendingY = this.targetY;
        }

        return computeCamera();
    }

    private int[] computeCamera() {
        int desiredX = this.pendingX;
        int desiredY = this.pendingY;

        if (desiredX - screenW / 2 >= 0) {
            // This centres the camera on the pending point. For example, with x = 200 and screenW
            // = 128 the start is 136, which gives tile 8 and layoutX = -8.
            this.camTileX = (desiredX - screenW / 2) / 16;
            this.layoutX = -((desiredX - screenW / 2) % 16);
        } else {
            this.camTileX = 0;
            this.layoutX = 0;
        }

        // The camera is clamped to a 64-tile map whatever mapW is. Horizontally it counts
        // screenTilesH tiles, and the leftover pixels go into layoutX.
        if (this.camTileX + screenTilesH >= 64) {
            this.camTileX = 64 - screenTilesH;
            this.layoutX = -(screenTilesH * 16 - screenW);
        }

        if (desiredY - screenH / 2 >= 0) {
            this.camTileY = (desiredY - screenH / 2) / 16;
            this.offY = -((desiredY - screenH / 2) % 16);
        } else {
            this.camTileY = 0;
            this.offY = 0;
        }

        if (this.camTileY + screenTilesW >= 64) {
            this.camTileY = 64 - screenTilesW;
            this.offY = -(screenTilesW * 16 - screenH);
        }

        // This is the pixel position of the screen's top-left corner. layoutX and offY are zero or
        // negative, so subtracting them adds the remainder back.
        cameraPos[0] = this.camTileX * 16 - this.layoutX;
        cameraPos[1] = this.camTileY * 16 - this.offY;

        return this.cameraPos;
    }

    private void loadImages() {
        boolean[] renderedFlags = new boolean[128];

        for (int y = 0; y < this.mapH; y++) {
            for (int x = 0; x < this.mapW; x++) {
                for (int plane = 0; plane < 2; plane++) {
                    byte tile = compressed[plane * mapW * mapH + y * mapW + x];

                    // -1 is an empty cell; the top bit is the foreground flag, so it is masked off
                    // before indexing.
                    if (tile != -1 && !renderedFlags[tile & 127]) {
                        renderedFlags[tile & 127] = true;
                    }
                }
            }
        }

        try {
            // This table is rebuilt on every call, and only ids 0 to 119 can ever be set.
            flagTable = new boolean[127];
            byte[] pngFooter = new byte[12];
            byte[] compressedImage = new byte[1024];
            byte[] tempBuffer = new byte[1700];

            readRecordInto("head" + cheatCodes[0], tempBuffer, 0);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tempBuffer));

            int paletteSize = dis.read() & 255;
            // This extra block of 12 + paletteSize bytes goes between the prefix and IDAT only for
            // images whose stored size is not positive.
            byte[] pngData = new byte[12 + paletteSize];
            // The image prefix is 33 + paletteSize*3 + 12 bytes. For example, a paletteSize of 16
            // puts the IDAT header at byte 93.
            int pngBaseSize = paletteSize * 3 + 12;

            dis.read(pngFooter);
            dis.read(compressedImage, 0, 33 + pngBaseSize);
            dis.read(pngData);

            // There are 120 tile images, ten per record, read from records "mp" + code + 0 through
            // "mp" + code + 11.
            for (int id = 0; id < 120; id++) {
                if (id % 10 == 0) {
                    dis.close();
                    readRecordInto("mp" + cheatCodes[0] + id / 10, tempBuffer, 0);
                    dis = new DataInputStream(new ByteArrayInputStream(tempBuffer));
                }

                short thisImageSize;
                int readSize;
                // A stored size of zero or less takes the extra-block path. Masking with 32767
                // clears the sign bit, so 0x8123 becomes 0x0123 = 291.
                if ((thisImageSize = dis.readShort()) > 0) {
                    readSize = 0;
                } else {
                    // 最高位为1时附带额外的数据块
                    readSize = pngData.length;
                    System.arraycopy(pngData, 0, compressedImage, 33 + pngBaseSize, readSize);
                    thisImageSize &= 32767;
                    flagTable[id] = true;
                }

                // IDAT 块的长度与类型
                compressedImage[33 + pngBaseSize + readSize] = 0;
                compressedImage[34 + pngBaseSize + readSize] = 0;
                compressedImage[35 + pngBaseSize + readSize] = (byte) (thisImageSize >> 8);
                compressedImage[36 + pngBaseSize + readSize] = (byte) (thisImageSize & 255);
                compressedImage[37 + pngBaseSize + readSize] = 73;
                compressedImage[38 + pngBaseSize + readSize] = 68;
                compressedImage[39 + pngBaseSize + readSize] = 65;
                compressedImage[40 + pngBaseSize + readSize] = 84;
                // This reads the image data plus its 4 CRC bytes. It runs for every id, even
                // skipped ones, so the stream stays aligned on the next tile.
                dis.read(compressedImage, 41 + pngBaseSize + readSize, thisImageSize + 4);

                // Only tiles that appear on the current map and are not loaded yet become Images,
                // so earlier images stay cached.
                if (renderedFlags[id] && this.glyphImages[id] == null) {
                    System.arraycopy(pngFooter, 0, compressedImage, 45 + pngBaseSize + thisImageSize + readSize, 12);
                    // The total length is 33 + base for the prefix, 8 for the chunk header, the
                    // data, 4 for the CRC and 12 for the footer, which is 57 + base + extra +
                    // size.
                    this.glyphImages[id] = Image.createImage(compressedImage, 0, 57 + pngBaseSize + readSize + thisImageSize);
                }
            }

            dis.close();
        } catch (Exception e) {}
    }

    private void useFontMap() {
        // The current map is kept in colorMap. Calling this twice without restoreMap replaces that
        // copy with the ft map.
        this.colorMap = this.compressed;

        this.compressed = readRecord("ft", true);

        this.mapW = 8;
        this.mapH = 10;

        this.minimapShown = false;
        // This must be undone by restoreMap, which adds the tiles back. restoreMap does not reset
        // the camera.
        screenTilesW--;
        screenTilesH--;

        this.camTileX = 0;
        this.layoutX = 0;
        this.camTileY = 0;
        this.offY = 0;
    }

    /**
     * 恢复原图
     */
    private void restoreMap() {
        this.compressed = this.colorMap;

        this.mapW = 64;
        this.mapH = 64;

        screenTilesW++;
        screenTilesH++;
    }

    /**
     * 解压缩数据
     *
     * @param inputStream 输入流
     */
    private byte[] decompress(InputStream inputStream) {

        // LZ77解压缩
        // 控制字节: 1=字面量 0=匹配
        int control, distance, length;
        int writePos = 0; // 输出写入指针
        int readPos;

        // 滑动窗口 (保存解压缩历史)
        byte[] window = new byte[bufSize];
        byte[] buffer = null;

        // 初始化窗口为空格
        for (int i = 0; i < window.length; i++) {
            window[i] = ' ';
        }
        // Writing starts lookAhead bytes before the end of the window, and the window is
        // pre-filled with spaces, so early matches can copy spaces that were never in the stream.
        int bufferPos = (bufSize - lookAhead);

        try {
            // The output size is two bytes, low byte first, so it tops out at 65535; for example
            // 0x10 then 0x20 gives 0x2010 = 8208 bytes.
            final int uncompressedSize = inputStream.read() & 255 | (inputStream.read() & 255) << 8;
            buffer = new byte[uncompressedSize];

            // 读到流末尾后写出越界，由异常结束循环
            while (true) {
                control = inputStream.read();
                // c takes the values 1, 2, 4 … 128, so each control byte covers eight items,
                // lowest bit first; a clear bit means a match and a set bit means a literal.
                for (int c = 1; (c & 255) != 0; c <<= 1) {
                    if ((control & c) == 0) {
                        // 匹配: [pos_low][pos_high|len]
                        readPos = inputStream.read() & 255;
                        distance = inputStream.read() & 255;

                        // The match position is 12 bits: the first byte plus the high nibble of
                        // the second shifted up by 4. For example 0x34, 0x52 gives 0x34 + 0x500 =
                        // 1332, with length 2 + 3 = 5.
                        readPos = (readPos + ((distance & 240) << 4));
                        // Lengths run from 3 to 18. Copying one byte at a time lets a match
                        // overlap the bytes it is writing, so short runs repeat.
                        for (length = (distance & 15) + 3; length-- != 0; ) {
                            window[bufferPos] = window[readPos];

                            buffer[writePos++] = window[bufferPos];
                            readPos++;

                            readPos = (readPos % bufSize);
                            bufferPos++;

                            bufferPos = (bufferPos % bufSize);
                        }
                    } else {
                        // 字面量: 直接复制1个字节
                        window[bufferPos] = (byte) (inputStream.read() & 255);
                        buffer[writePos++] = window[bufferPos];

                        bufferPos++;
                        bufferPos %= bufSize;
                    }
                }
            }
        } catch (Exception e) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }

            System.gc();
            return buffer;
        }
    }

    private byte[] loadMapHeader(InputStream inputStream) {
        // The flag bits are always read from byte 8194, which equals 2 + 2*64*64: past the two
        // header bytes and two 64x64 tile planes. It does not change with mapW or mapH.
        int n = 8194;

        byte[] buf = null;
        try {
            buf = decompress(inputStream);

            this.mapW = buf[0];
            this.mapH = buf[1];

            // One bit per tile, rounded up to whole bytes; for example 64x64 tiles needs 512
            // bytes.
            this.dataBuffer2 = new byte[(this.mapH * this.mapW + 7) / 8];
            for (int i = 0; i < dataBuffer2.length; i++) {
                dataBuffer2[i] = buf[n++];
            }
        } catch (Exception e) {
        }

        return buf;
    }

    private void clearRecords() {
        writeRecord("ft", null, 0, 0);
        for (int i = 0; i < 5; i++) {
            writeRecord("h2" + i, null, 0, 0);
            writeRecord("a" + i, null, 0, 0);
            writeRecord("cl" + i, null, 0, 0);
        }
        writeRecord("s20", null, 0, 0);
    }

    private static boolean writeRecord(String name, byte[] data, int offset, int length) {
        try {
            // The store is deleted first so that it always holds at most one record; null data
            // only deletes. On a later failure the old data is already gone.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
        if (data == null) {
            return true;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, offset, length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readRecord(String name, boolean readData) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] data;
                if (readData) {
                    data = enumeration.nextRecord();
                } else {
                    // 只检查记录是否存在
                    data = new byte[1];
                }
                enumeration.destroy();
                store.closeRecordStore();
                return data;
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return null;
    }

    private static int readRecordInto(String name, byte[] buffer, int offset) {
        int size = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                // The buffer must hold the whole record; otherwise getRecord throws and -1 is
                // returned.
                size = store.getRecord(enumeration.nextRecordId(), buffer, offset);
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return size;
    }

    private void drawMinimap(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawChars(this.dialogs[4][0], 0, this.dialogs[4][0].length, 8, 1, 20);
        byte[] b = readRecord("mc", true);

        try {

            // The record "mc" holds 3 bytes of RGB per tile id. compressed[2], the first tile of
            // plane 0, sets the background colour, and tiles of that id are not drawn again.
            g.setColor(b[(this.compressed[2] & 127) * 3] & 255, b[(this.compressed[2] & 127) * 3 + 1] & 255, b[(this.compressed[2] & 127) * 3 + 2] & 255);
            g.fillRect(0, 0, 128, 160);

            // Rows are drawn in eight interleaved passes, each starting one row later and stepping
            // 8 rows.
            for (this.lineOffset = 0; this.lineOffset < 8; this.lineOffset++) {
                for (int y = this.lineOffset; y < this.mapH; y += 8) {
                    for (int x = 0; x < this.mapW; x++) {
                        // Plane 1 is checked first, so the upper tile's colour wins and only one
                        // 2x2 dot is drawn per cell.
                        for (int sign = 1; sign >= 0; sign--) {
                            byte tileIndex = this.compressed[sign * this.mapW * this.mapH + y * this.mapW + x + 2];
                            if (tileIndex != -1 && (tileIndex & 127) != (this.compressed[2] & 127)) {
                                g.setColor(b[(tileIndex & 127) * 3] & 255, b[(tileIndex & 127) * 3 + 1] & 255, b[(tileIndex & 127) * 3 + 2] & 255);
                                g.fillRect(x << 1, (y << 1) + 16, 2, 2);
                                break;
                            }
                        }
                    }
                }
            }

            // 主角位置
            g.setColor(0, 0, 0);
            if (this.blinkOn) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(100, 0, 0);
            }
            // Pixel coordinates are divided by 8 because each 16-pixel tile shows as 2 pixels. The
            // +16 leaves room for the title line.
            g.fillRect(this.targetX / 8 - 2, this.targetY / 8 - 2 + 16, 5, 5);

            // 怪物
            if (this.blinkOn) {
                g.setColor(0, 0, 255);
            } else {
                g.setColor(0, 0, 100);
            }
            for (int i = 0; this.attrs != null && i < this.attrs.length; i++) {
                g.fillRect((this.attrs[i][1] << 1) - 2, (this.attrs[i][2] << 1) - 2 + 16, 5, 5);
            }

            // 物品
            if (this.blinkOn) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(100, 100, 100);
            }
            for (int i = 0; i < this.bag.length; i++) {
                g.fillArc((this.bag[i][1] << 1) - 2, (this.bag[i][2] << 1) - 2 + 16, 5, 5, 0, 360);
            }

            // Flipping this each call makes the markers alternate between bright and dim colours.
            this.blinkOn = !this.blinkOn;
        } catch (Exception ignored) {
        }
    }

    public final void saveNamePair(String name, String fileName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(name);
            dos.writeUTF(fileName);
            dos.close();
        } catch (Exception ignored) {
        }
        byte[] nameFilePath = baos.toByteArray();
        writeRecord("pi", nameFilePath, 0, nameFilePath.length);
    }

    public final String[] loadNamePair() {
        String[] nameFilePath = new String[2];

        // 获取存储记录
        byte[] b = readRecord("pi", true);
        if (b == null) {
            // A missing record gives two nulls, and a cut-short record leaves the later entry
            // null.
            return nameFilePath;
        }

        // 创建输入流
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        DataInputStream dis = new DataInputStream(bais);

        try {
            nameFilePath[0] = dis.readUTF();
            nameFilePath[1] = dis.readUTF();
            dis.close();
        } catch (Exception ignored) {
        }

        return nameFilePath;
    }

    private void randomizePosition(short[] coords, int x, int y) {
        // x 为负时随机选取一个不碰撞的位置
        if (x < 0) {
            do {
                // Each coordinate falls in 0 to 1023 pixels, the size of a 64-tile map. The loop
                // retries until isBlocked reports the spot free, and never ends if there is none.
                coords[1] = (short) Math.abs(this.rng.nextInt() % 1024);
                coords[2] = (short) Math.abs(this.rng.nextInt() % 1024);
            } while (this.isBlocked(coords[1],
                    coords[2]));
        } else {
            coords[1] = (short) x;
            coords[2] = (short) y;
        }

        // Slots 3 and 4 start as a copy of the chosen position.
        coords[3] = coords[1];
        coords[4] = coords[2];
    }

    private void drawDialog(Graphics g, DirectGraphics dg, byte[][] sound, char[][] content) {
        try {
            // 绘制边框
            drawFramedBox(g,
                    dg,
                    -1342177280,
                    0,
                    0,
                    128,
                    160);

            this.drawOverlay(g,
                    dg);

            String text = null;

            // 填充内容
            if (sound != null && sound[this.cursorIndex] != null) {
                g.setColor(sound[this.cursorIndex][0] & 255,
                        sound[this.cursorIndex][1] & 255,
                        sound[this.cursorIndex][2] & 255);
                // Only pure yellow, 255/255/0, sets hasRecord. That turns on the reply prompt
                // except in mode 23.
                if ((sound[this.cursorIndex][0] & 255) == 255 && (sound[this.cursorIndex][1] & 255) == 255
                        && (sound[this.cursorIndex][2] & 255) == 0) {
                    this.hasRecord = true;
                } else {
                    this.hasRecord = false;
                }
                text = new String(sound[this.cursorIndex],
                        4,
                        sound[this.cursorIndex].length - 4,
                        "UCS-2");
            }

            // Text from content takes the place of text from sound when both are present.
            if (content != null && content[this.cursorIndex] != null) {
                g.setColor(255, 255, 255);
                text = new String(content[this.cursorIndex]);
            }

            g.setColor(0, 0, 0);
            if (text != null) {
                text.length();
                int i = 0;
                int total = text.length();
                // Text wraps every 7 characters with 15 pixels per line; for example, 16
                // characters makes three lines of 7, 7 and 2.
                int lineCount = ((total / 7 * 7) == total) ? (total
                        / 7) : (total / 7 + 1);
                for (i = 0; i < lineCount - 1; i++) {
                    g.drawString(text.substring(i * 7,
                                    (i + 1) * 7),
                            25,
                            14 + i * 15 + 7,
                            20);
                }
                g.drawString(text.substring((lineCount - 1) * 7),
                        25,
                        14 + (lineCount - 1) * 15 + 7,
                        20);

                // 黄色文字表示可以回复
                if (this.hasRecord && this.mode != 23) {
                    g.drawString("回复", 1, 133, 20);
                }

                if (sound != null && sound[this.cursorIndex][3] >= 6) {
                    drawFrame(g, dg, 9, 18, 3, 0, sound[this.cursorIndex][3], 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void drawOverlay(Graphics g,
                             DirectGraphics dg) {
        if (this.mode == 20) {
            this.dataStore.drawTabHeader(g, 2);
        }
        if (this.mode == 23) {
            this.dataStore.drawTabHeader(g, 3);
        }

    }

    private void drawTiles(Graphics g, boolean twoPass) {
        // When the minimap is shown it replaces the map, and it is drawn only on the second pass.
        if (this.minimapShown) {
            if (twoPass) {
                this.drawMinimap(g);
            }
            return;
        }
        int n = 0;
        int m = 0;
        if (this.layoutX > 0) {
            m = -1;
        }
        if (this.offY > 0) {
            n = -1;
        }
        for (int y = 0; y < screenTilesW; y++) {
            for (int x = 0; x < screenTilesH; x++) {
                for (int sign = 0; sign < 2; sign++) {
                    // The +2 skips the two header bytes in compressed; plane 1 follows plane 0,
                    // mapW*mapH bytes later.
                    byte tileIndex = this.compressed[sign * this.mapW * this.mapH + (this.camTileY + y + n) * this.mapW + this.camTileX + x + m + 2];
                    if (tileIndex == -1) {
                        continue;
                    }

                    // 最高位标记前景图块
                    if (twoPass) {
                        if ((tileIndex & 128) != 128) {
                            continue;
                        }
                    } else if ((tileIndex & 128) == 128) {
                        break;
                    }

                    try {
                        int i;
                        // Tile value 127 is never drawn, and tiles whose image was not loaded are
                        // skipped.
                        if ((i = tileIndex & 127) < 127 && this.glyphImages[i] != null) {
                            g.drawImage(this.glyphImages[i], this.layoutX + (x + m) * 16, this.offY + (y + n) * 16, 0);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private static void writeCharArray(DataOutputStream writer, char[] arr) {
        try {
            // The length is written as a single byte, so it holds only up to 255; each char then
            // takes 2 bytes, so "abc" is 7 bytes.
            writer.writeByte(arr.length);
            writer.writeChars(new String(arr));
        } catch (Exception ignored) {
        }
    }

    private void initSlots() {
        // 构造队伍
        this.unitStats2 = new short[10][12];
        // There are 10 slots, and column 0 holds the head id, with -1 marking a free slot. The
        // hero goes in the slot matching its own id.
        for (byte i = 0; i < 10; i++) {
            this.unitStats2[i][12 - 12] = -1;
        }

        if (this.currentHero >= 0) {
            this.unitStats2[this.currentHero][12 - 12] = (short) this.currentHero;
            this.copyUnitStats(this.currentHero);
        }

        if (!this.autoMode) {
            for (byte i = 5; i < 5 + this.slotCount; i++) {
                this.initUnit((short) i);
            }
        }
    }

    /**
     * 根据头像id比对队伍，获得位置
     *
     * @param headId 头像ID
     */
    private byte findSlot(int headId) {
        if (headId == -1) {
            return -1;
        }

        // Ids above 9 are already slot numbers. Ids 0 to 9 are looked up in column 0, and -1 means
        // not found.
        if (headId > 9) {
            return (byte) headId;
        }

        for (byte headId2 = 0; headId2 < this.unitStats2.length; headId2++) {
            if (this.unitStats2[headId2][12 - 12] == headId) {
                return headId2;
            }
        }

        return -1;
    }

    private void resetState() {
        this.curSpriteId = -1;
        this.blink = false;
        this.animFrames2 = (short[][][]) null;

        this.castProgress = 0;
        this.unitStats2 = (short[][]) null;
        this.curBgId = 0;
        this.ammo = 0;
        this.shown = false;
        this.attackTimer = 0;
        this.keyLocked = true;
        this.menuDelay = 0;
        for (byte i = 0; i < 10; i++) {
            // -2 marks an empty slot, and moveSelection skips it.
            this.slotState[i] = -2;
        }
        this.cursor2 = 0;
        this.hasTarget = false;
        this.battleStarted = false;
    }

    private void initGame() {
        this.resetState();

        this.inMenu = false;
        this.dirtyMask = 7;

        this.handleCommand((short) -6);
        this.autoMode = false;
        this.trimCache(0);
        this.maxTicks = 5;
        this.started = true;
    }

    private void moveSelection(int direction) {
        byte i;
        // -1 and -2 step to the previous or next filled slot. -3 and -4 jump to the first filled
        // slot in 0 to 4 or 5 to 9. If none is found, the cursor stays put.
        if (direction == -1) {
            for (i = (byte) (this.cursor2 - 1); i >= 0; i--) {
                if (this.slotState[i] != -2) {
                    this.cursor2 = i;
                    return;
                }
            }
        }

        if (direction == -2) {
            for (i = (byte) (this.cursor2 + 1); i < 10; i++) {
                if (this.slotState[i] != -2) {
                    this.cursor2 = i;
                    return;
                }
            }
        }

        if (direction == -3) {
            for (i = 0; i < 5; i++) {
                if (this.slotState[i] != -2) {
                    this.cursor2 = i;
                    return;
                }
            }
        }

        if (direction == -4) {
            for (i = 5; i < 10; i++) {
                if (this.slotState[i] != -2) {
                    this.cursor2 = i;
                    return;
                }
            }
        }
    }

    /**
     * 是否碰撞
     *
     * @param targetX 目标X(像素值)
     * @param targetY 目标Y(像素值)
     */
    private boolean isBlocked(int targetX, int targetY) {
        int blockY = targetY / 16;
        int blockX = targetX / 16;
        // Collision rows are always 64 tiles wide, one bit per tile, with the highest bit first.
        // For example, pixel (40,20) is tile (2,1), bit index 66, so byte 8 and shift 5.
        int byteIndex = (blockY * 64 + blockX) / 8;
        if (byteIndex >= 0 && byteIndex < this.collision.length) {
            // Adding 64 keeps the remainder from going negative for blockX down to -64. Indexes
            // outside the array count as free.
            if ((this.collision[byteIndex] >> 7 - (64 + blockX) % 8 & 1) == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

}
