import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    public boolean active;
    public boolean paused;
    public boolean busy;
    public short menuDelay;
    public boolean pendingRepaint;
    public char[][] altNames;
    public MenuRenderer dataStore;
    public boolean inputLocked;
    public boolean overlayVisible;
    public char[] mapTitle;
    public boolean busy2;
    public int tradeGold;
    public byte npcVariantCount;
    public int loadStep;
    public boolean menuOpen;
    public boolean started;
    public byte mapIndex;
    public Image[] npcImages;
    public boolean dialogOpen;
    public boolean waitingReply;
    public int mapHeight;
    public char[][] npcNames;
    public char[][][] npcLines;
    public Image[] glyphImages;
    public byte attr3;
    public byte attr4;
    public int bgOffsetX;
    public int bgOffsetY;
    public int scrollSpeed;
    public short[][] unitStats;
    public short[][] itemStats;
    public short[][] tradeItems;
    public int battleTurn;
    public char[][][] dialogTable;
    public int castProgress;
    public boolean hasNpcVariants;
    public char[] extraText;
    public boolean connected;
    public short[] slotState;
    public short[][] unitStats2;
    public short curBgId;
    public byte currentHero;
    public boolean commandMode;
    public byte cursor2;
    public byte slotCount;
    public short[] dropList;
    public boolean autoMode;
    public byte tradeItemCount;
    public char[][] menuText;
    public boolean fading;
    public char[] inviterName;
    public byte cursor3;
    public byte[] cheatCodes;
    public boolean inMenu;
    public boolean mapLoaded;
    public boolean cleared;
    public char[] banner;
    public byte[] tileData;
    public byte[] mapData;
    public byte[] layerData;
    public byte[] activeTiles;
    public Random rng;
    public boolean restartNetwork;
    public byte dirtyMask;
    public char[][] areaNames;
    public char[][][] dialogs;
    public char[][][] activeScript;
    public byte[][] chatMessages;
    public byte chatCount;
    public String currentMessage;
    public byte cursorRow;
    public byte idx;
    public byte counter;
    public byte dir;
    public byte maxTicks;
    public short[][][] animFrames2;
    public byte[] header;
    public int gameTime;
    public short[] playerStats;
    public int[] resources;
    public byte[] savedPosition;
    public short[][] heroStats;
    public byte[][] flags;
    public short[][] entries;
    public char[][] entryNames;
    public int bonusValue;
    public byte[][] mapExits;
    public byte[][] scriptData;
    public short[][] npcStats;
    public byte exitIndex;
    public boolean hasItems;
    public short[][] npcSlots;
    public int endTime;
    public char[][] tradeItemNames;
    public char[][] scriptNames;
    public boolean[] options;
    public byte mode;
    public short[][][] imageCache;

    public final void parseMessage(byte[] array) {
        int length = array.length;
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
            short chunkLength;
            // each chunk: its length, the packet type, then the packet body
            for (; length > 0; length -= chunkLength) {
                chunkLength = dataInputStream.readShort();
                switch (dataInputStream.readShort()) {
                    case -55: {
                        activeScript = readTileGrid(dataInputStream.readByte() / 2, dataInputStream, null);
                        mapIndex = 0;
                        altNames[0] = new char[dataInputStream.readByte()];
                        readChars(dataInputStream, altNames[0]);
                        dataInputStream.read(header);
                        dataInputStream.read(flags[0]);
                        loadGameData(dataInputStream);
                        if (readRecord("head" + cheatCodes[0], false) == null) {
                            sendPacket((short) 25);
                            break;
                        }
                        dir = -1;
                        cursorRow = -1;
                        sendPacket((short) 24);
                        castProgress = 12;
                        break;
                    }
                    case -11:
                        battleTurn = dataInputStream.readInt();
                        attr3 = dataInputStream.readByte();
                        attr4 = dataInputStream.readByte();
                        bgOffsetX = dataInputStream.readInt();
                        bgOffsetY = dataInputStream.readInt();
                        scrollSpeed = dataInputStream.readInt();
                        playerStats[5] = dataInputStream.readShort();
                        heroStats[0][5] |= attr3 << 11;
                        break;
                    case -8:
                        connected = true;
                        NetworkWorker.disableTimedWait();
                        dialogTable = readTileGrid(dataInputStream.readByte(), dataInputStream, null);
                        break;
                    case -4:
                        if (dataInputStream.readByte() > 0) {
                            for (byte b1 = idx; b1 < 2; b1++) {
                                dialogs[0][b1] = dialogs[0][b1 + 1];
                                dropList[b1] = dropList[b1 + 1];
                            }
                            dialogs[0][2] = null;
                        }
                        maxTicks = 41;
                        started = true;
                        dialogTable = readTileGrid(dataInputStream.readByte(), dataInputStream, null);
                        break;
                    case -3: {
                        if (dataInputStream.readByte() != 0) {
                            break;
                        }
                        byte count = dataInputStream.readByte();
                        dialogs = new char[1][3][];
                        dropList = new short[3];
                        for (int i1 = 0; i1 < count; i1++) {
                            dialogs[0][i1] = readCharString(dataInputStream, 4);
                            dataInputStream.readByte();
                            dropList[i1] = dataInputStream.readShort();
                        }
                        areaNames = loadTextTable("sm0", 4, 4, 8);
                        maxTicks = 41;
                        started = true;
                        break;
                    }
                    case -2:
                        if (dataInputStream.readByte() == 0) {
                            dialogs[0][idx] = null;
                        }
                        dialogTable = readTileGrid(dataInputStream.readByte(), dataInputStream, null);
                        areaNames = loadTextTable("sm0", 4, 4, 8);
                        setMode(41);
                        break;
                    case -1: {
                        busy = false;
                        paused = false;
                        if (mode > 3) {
                            return;
                        }
                        byte status = dataInputStream.readByte();
                        byte code = dataInputStream.readByte();
                        if (status == 2 && code == 0) {
                            gameTime = dataInputStream.readInt();
                            if (dataInputStream.readByte() == 1) {
                                // server list: per group a name and up to 10 servers with name and ip:port
                                byte groupCount = dataInputStream.readByte();
                                activeScript = new char[groupCount][][];
                                dialogs = new char[groupCount][][];
                                areaNames = new char[groupCount][4];
                                for (int i1 = 0; i1 < groupCount; i1++) {
                                    for (int i2 = 0; i2 < 4; i2++) {
                                        areaNames[i1][i2] = dataInputStream.readChar();
                                    }
                                    byte serverCount = dataInputStream.readByte();
                                    dialogs[i1] = new char[serverCount][6];
                                    activeScript[i1] = new char[serverCount][];
                                    for (int i2 = 0; i2 < serverCount; i2++) {
                                        for (int i3 = 0; i3 < 6; i3++) {
                                            dialogs[i1][i2][i3] = dataInputStream.readChar();
                                        }
                                        String address = "" + (dataInputStream.readByte() & 0xff) + "."
                                                + (dataInputStream.readByte() & 0xff) + "."
                                                + (dataInputStream.readByte() & 0xff) + "."
                                                + (dataInputStream.readByte() & 0xff) + ":"
                                                + dataInputStream.readShort();
                                        activeScript[i1][i2] = address.toCharArray();
                                        dataInputStream.readByte();
                                    }
                                    // unused server entries are padded to 19 bytes each
                                    for (int i2 = serverCount; i2 < 10; i2++) {
                                        for (int i3 = 0; i3 < 19; i3++) {
                                            dataInputStream.readByte();
                                        }
                                    }
                                }
                                setMode(1);
                                MainProg.display.setCurrent(MainProg.mainScreen);
                            }
                            break;
                        }
                        dataInputStream.readInt();
                        dataInputStream.readByte();
                        dialogTable = readTileGrid(dataInputStream.readByte(), dataInputStream, null);
                        setMode(0);
                        MainProg.display.setCurrent(MainProg.mainScreen);
                        break;
                    }
                    case 17: {
                        short added = (short) dataInputStream.readByte();
                        short removed = (short) dataInputStream.readByte();
                        if (added > 0) {
                            for (int i = 0; i < added; ++i) {
                                for (int j = 1; j < 100; ++j) {
                                    if (heroStats[j][0] == -100) {
                                        heroStats[j][0] = dataInputStream.readByte();
                                        dialogs[4][j] = readCharString(dataInputStream, 4);
                                        altNames[j] = new char[dataInputStream.readByte()];
                                        readChars(dataInputStream, altNames[j]);
                                        heroStats[j][5] = dataInputStream.readShort();
                                        heroStats[j][1] = (short) (dataInputStream.readByte() << 4);
                                        heroStats[j][2] = (short) (dataInputStream.readByte() << 4);
                                        dataInputStream.read(flags[j]);
                                        heroStats[j][3] = heroStats[j][1];
                                        heroStats[j][4] = heroStats[j][2];
                                        break;
                                    }
                                }
                            }
                        }
                        if (removed > 0) {
                            for (int k = 0; k < removed; ++k) {
                                byte id = dataInputStream.readByte();
                                for (int l = 1; l < 100; ++l) {
                                    if (heroStats[l][0] == id) {
                                        for (int index = l; index < 99; ++index) {
                                            for (int i2 = 0; i2 < heroStats[index].length; ++i2) {
                                                heroStats[index][i2] = heroStats[index + 1][i2];
                                            }
                                            dialogs[4][index] = dialogs[4][index + 1];
                                            altNames[index] = altNames[index + 1];
                                            flags[index] = flags[index + 1];
                                        }
                                        heroStats[99][0] = -100;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        byte count = dataInputStream.readByte();
                        for (int n5 = 0; n5 < count; ++n5) {
                            int n6 = -1;
                            byte id = dataInputStream.readByte();
                            byte x = dataInputStream.readByte();
                            byte y = dataInputStream.readByte();
                            for (int n8 = 1; n8 < 100; ++n8) {
                                if (heroStats[n8][0] == id) {
                                    heroStats[n8][1] = (short) (x << 4);
                                    heroStats[n8][2] = (short) (y << 4);
                                    n6 = n8;
                                    break;
                                }
                            }
                            short short1 = dataInputStream.readShort();
                            byte nameLength = dataInputStream.readByte();
                            char[] chars = null;
                            if (nameLength > 0) {
                                chars = new char[nameLength];
                                readChars(dataInputStream, chars);
                            }
                            if (n6 > 0) {
                                if (chars != null) {
                                    dialogs[4][n6] = chars;
                                }
                                heroStats[n6][5] = short1;
                            }
                        }
                        break;
                    }
                    case 24: {
                        if (mode != -1) {
                            setMode(-1);
                        }
                        deleteAllRecords();
                        for (int i1 = 0; i1 < 120; i1++) {
                            glyphImages[i1] = null;
                        }
                        byte startX = savedPosition[3];
                        byte startY = savedPosition[4];
                        if (mapExits != null) {
                            startX = dataInputStream.readByte();
                            startY = dataInputStream.readByte();
                            for (byte b3 = 1; b3 < heroStats.length; b3++) {
                                dialogs[4][b3] = null;
                            }
                            heroStats = null;
                        } else {
                            dataInputStream.readShort();
                        }
                        mapData = null;
                        activeTiles = null;
                        npcLines = null;
                        releaseCache(3);
                        npcNames = null;
                        npcStats = null;
                        scriptData = null;
                        scriptNames = null;
                        layerData = null;
                        System.gc();
                        short fontLength;
                        if ((fontLength = dataInputStream.readShort()) > 0) {
                            byte[] font = new byte[fontLength];
                            dataInputStream.read(font);
                            writeRecord("ft", font, 0, fontLength);
                        }
                        castProgress = 20;
                        byte hasSprites = (byte) dataInputStream.read();
                        mapLoaded = true;
                        if (hasSprites != 0) {
                            short size1;
                            byte[] sprites1 = new byte[size1 = dataInputStream.readShort()];
                            dataInputStream.read(sprites1);
                            short size2;
                            byte[] sprites2 = new byte[size2 = dataInputStream.readShort()];
                            dataInputStream.read(sprites2);
                            loadSprites("mo0", "mo1", sprites1, sprites2, false, 0);
                            castProgress = 30;
                            System.gc();
                            for (int i1 = 0; i1 < 3; i1++) {
                                short size;
                                byte[] data = new byte[size = dataInputStream.readShort()];
                                dataInputStream.read(data);
                                writeRecord("h2" + i1, data, 0, size);
                            }
                            castProgress = 40;
                            short size;
                            byte[] data = new byte[size = dataInputStream.readShort()];
                            dataInputStream.read(data);
                            writeRecord("s20", data, 0, size);
                            castProgress = 47;
                            byte animCount = dataInputStream.readByte();
                            for (int i1 = 0; i1 < animCount; i1++) {
                                short animSize;
                                byte[] anim = new byte[animSize = dataInputStream.readShort()];
                                dataInputStream.read(anim);
                                writeRecord("a" + i1, anim, 0, animSize);
                            }
                            castProgress = 58;
                            byte clipCount = dataInputStream.readByte();
                            for (int i1 = 0; i1 < clipCount; i1++) {
                                short clipSize;
                                byte[] clip = new byte[clipSize = dataInputStream.readShort()];
                                dataInputStream.read(clip);
                                writeRecord("cl" + i1, clip, 0, clipSize);
                            }
                        }
                        castProgress = 60;
                        System.gc();
                        byte exitCount;
                        if ((exitCount = dataInputStream.readByte()) == 0) {
                            mapExits = new byte[1][5];
                            exitIndex = 0;
                        } else {
                            mapExits = new byte[exitCount][5];
                            for (int i1 = 0; i1 < exitCount; i1++) {
                                for (int i2 = 0; i2 < 5; i2++) {
                                    mapExits[i1][i2] = dataInputStream.readByte();
                                }
                            }
                        }
                        byte npcTypes = dataInputStream.readByte();
                        castProgress = 70;
                        if (npcTypes > 0) {
                            npcStats = new short[npcTypes][24];
                            for (byte b4 = 0; b4 < npcSlots.length; b4++) {
                                npcSlots[b4][0] = -1;
                            }
                            int slotStart = 0;
                            npcLines = new char[npcTypes][5][];
                            npcNames = new char[npcTypes][];
                            for (byte b4 = 0; b4 < npcTypes; b4++) {
                                for (byte b5 = 0; b5 < 24; b5++) {
                                    npcStats[b4][b5] = dataInputStream.readShort();
                                }
                                npcNames[b4] = new char[dataInputStream.readByte()];
                                for (byte b5 = 0; b5 < npcNames[b4].length; b5++) {
                                    npcNames[b4][b5] = dataInputStream.readChar();
                                }
                                for (byte b5 = 0; b5 < 5; b5++) {
                                    byte lineLength;
                                    if ((lineLength = dataInputStream.readByte()) > 0) {
                                        npcLines[b4][b5] = new char[lineLength];
                                        for (byte b6 = 0; b6 < lineLength; b6++) {
                                            npcLines[b4][b5][b6] = dataInputStream.readChar();
                                        }
                                    }
                                }
                                // each type fills its percentage share of the 20 slots
                                int slotEnd = slotStart + 20 * (npcStats[b4][3] & 0x7f) / 100;
                                for (int i3 = slotStart; i3 < slotEnd; i3++) {
                                    npcSlots[i3][0] = (short) b4;
                                }
                                slotStart = slotEnd;
                            }
                        }
                        npcImages = null;
                        byte imageCount;
                        if ((imageCount = dataInputStream.readByte()) > 0) {
                            npcImages = new Image[imageCount];
                            for (int i1 = 0; i1 < imageCount; i1++) {
                                short size;
                                byte[] data = new byte[size = dataInputStream.readShort()];
                                dataInputStream.read(data);
                                npcImages[i1] = Image.createImage(data, 0, size);
                            }
                        }
                        byte scriptCount = dataInputStream.readByte();
                        castProgress = 76;
                        if (scriptCount > 0) {
                            scriptNames = new char[scriptCount][];
                            scriptData = new byte[scriptCount][];
                            for (byte b4 = 0; b4 < scriptData.length; b4++) {
                                byte nameLength = dataInputStream.readByte();
                                scriptNames[b4] = new char[nameLength];
                                for (byte b5 = 0; b5 < nameLength; b5++) {
                                    scriptNames[b4][b5] = dataInputStream.readChar();
                                }
                                byte[] scriptHeader = new byte[4];
                                for (byte b5 = 0; b5 < 4; b5++) {
                                    scriptHeader[b5] = dataInputStream.readByte();
                                }
                                if (scriptHeader[3] != 0) {
                                    scriptData[b4] = new byte[4 + dataInputStream.readShort()];
                                } else {
                                    scriptData[b4] = new byte[4];
                                }
                                for (byte b5 = 0; b5 < 4; b5++) {
                                    scriptData[b4][b5] = scriptHeader[b5];
                                }
                                if (scriptHeader[3] != 0) {
                                    dataInputStream.read(scriptData[b4], 4, scriptData[b4].length - 4);
                                }
                            }
                        }
                        castProgress = 85;
                        System.gc();
                        hasNpcVariants = false;
                        byte titleLength;
                        if ((titleLength = dataInputStream.readByte()) > 0) {
                            mapTitle = new char[titleLength];
                            readChars(dataInputStream, mapTitle);
                        }
                        npcVariantCount = dataInputStream.readByte();
                        if (npcVariantCount != 0) {
                            hasNpcVariants = true;
                        }
                        if (npcStats != null) {
                            for (int i1 = 0; i1 < 20; i1++) {
                                npcSlots[i1][5] = (short) Math.abs(rng.nextInt() % npcVariantCount);
                            }
                        }
                        System.gc();
                        mapData = readAll(dataInputStream);
                        activeTiles = tileData;
                        System.gc();
                        castProgress = 93;
                        prepareMap();
                        if (restartNetwork) {
                            NetworkWorker.enableTimedWait();
                            restartNetwork = false;
                        }
                        heroStats = new short[100][6];
                        for (byte b4 = 1; b4 < heroStats.length; b4++) {
                            heroStats[b4][0] = -100;
                        }
                        setPosition(heroStats[0], startX << 4, startY << 4);
                        heroStats[0][0] = 0;
                        resetView();
                        castProgress = 100;
                        maxTicks = 5;
                        started = true;
                        dialogs[12] = loadTextTable("msg1", 14, 6, 0);
                        cleared = false;
                        castProgress = 0;
                        break;
                    }
                    case 25: {
                        for (int n57 = 0; n57 < 120; ++n57) {
                            glyphImages[n57] = null;
                        }
                        for (int n58 = 240; n58 > 100; --n58) {
                            imageCache[0][n58] = null;
                        }
                        for (int n59 = 0; n59 < 9; ++n59) {
                            writeRecord("head" + n59, null, 0, 0);
                            for (int n60 = 0; n60 < 12; ++n60) {
                                writeRecord("mp" + n59 + n60, null, 0, 0);
                            }
                        }
                        writeRecord("mc", null, 0, 0);
                        writeRecord("shop", null, 0, 0);
                        deleteAllRecords();
                        byte[] array4 = new byte[384];
                        dataInputStream.read(array4);
                        writeRecord("mc", array4, 0, 384);
                        castProgress = 6;
                        short shopLength;
                        byte[] array5 = new byte[shopLength = dataInputStream.readShort()];
                        dataInputStream.read(array5);
                        writeRecord("shop", array5, 0, shopLength);
                        System.gc();
                        short n62 = dataInputStream.readShort();
                        dataInputStream.skip(n62);
                        // the following records are stored straight from the packet buffer
                        int n61 = 390 + shopLength + 2;
                        writeRecord("head" + cheatCodes[0], array, n61, n62);
                        int n63 = n61 + n62;
                        for (int i3 = 0; i3 < 12; i3++) {
                            short partLength = dataInputStream.readShort();
                            dataInputStream.skip(partLength);
                            n63 += 2;
                            writeRecord("mp" + cheatCodes[0] + i3, array, n63, partLength);
                            n63 += partLength;
                        }
                        castProgress = 12;
                        dir = -1;
                        cursorRow = -1;
                        System.gc();
                        sendPacket((short) 24);
                        return;
                    }
                    case 51: {
                        byte nameLength;
                        if ((nameLength = dataInputStream.readByte()) == 0) {
                            fading = false;
                            break;
                        }
                        extraText = new char[nameLength];
                        readChars(dataInputStream, extraText);
                        tradeGold = dataInputStream.readInt();
                        tradeItemCount = dataInputStream.readByte();
                        if (tradeItemCount <= 0) {
                            extraText = null;
                            fading = false;
                            break;
                        }
                        tradeItems = new short[tradeItemCount][15];
                        tradeItemNames = new char[tradeItemCount][];
                        itemStats = new short[30][14];
                        menuText = new char[30][];
                        // back up the own items so they can be restored afterwards
                        for (int i1 = 0; i1 < 30 && dialogs[1][i1] != null; i1++) {
                            for (int i2 = 0; i2 < 14; i2++) {
                                itemStats[i1][i2] = unitStats[i1][i2];
                            }
                            menuText[i1] = new char[dialogs[1][i1].length];
                            for (int i2 = 0; i2 < dialogs[1][i1].length; i2++) {
                                menuText[i1][i2] = dialogs[1][i1][i2];
                            }
                        }
                        setMode(21);
                        fading = false;
                        for (int i1 = 0; i1 < tradeItemCount; i1++) {
                            readShorts(dataInputStream, tradeItems[i1], 14);
                            if ((tradeItems[i1][0] >> 13 & 7) >= 3) {
                                tradeItems[i1][10] = 0;
                            }
                            tradeItemNames[i1] = new char[dataInputStream.readByte()];
                            readChars(dataInputStream, tradeItemNames[i1]);
                        }
                        break;
                    }
                    case 52:
                        if (!dataInputStream.readBoolean()) {
                            for (byte n31 = 0; n31 < 30; ++n31) {
                                for (byte n32 = 0; n32 < 14; ++n32) {
                                    unitStats[n31][n32] = itemStats[n31][n32];
                                }
                                if (menuText[n31] != null) {
                                    for (byte n33 = 0; n33 < dialogs[1][n31].length; ++n33) {
                                        dialogs[1][n31][n33] = menuText[n31][n33];
                                    }
                                }
                            }
                        }
                        counter = 0;
                        itemStats = null;
                        menuText = null;
                        resources[1] = dataInputStream.readInt();
                        mapHeight = 0;
                        fading = false;
                        dirtyMask = 15;
                        sendPacket((short) (-6));
                        setMode(5);
                        break;
                    case 53: {
                        byte count = dataInputStream.readByte();
                        for (byte n34 = 0; n34 < count; ++n34) {
                            int int2 = dataInputStream.readInt();
                            for (byte i = 0; i < unitStats.length; ++i) {
                                if (int2 == unitStats[i][0]) {
                                    int int3 = dataInputStream.readInt();
                                    if ((int2 >> 13 & 0x7) >= 3) {
                                        unitStats[i][10] = (short) (unitStats[i][10] - (unitStats[i][11] - int3));
                                        if (unitStats[i][10] == 0) {
                                            removeItem(i);
                                        }
                                    } else if (int3 == 0) {
                                        removeItem(i);
                                    } else {
                                        unitStats[i][11] = 0;
                                        unitStats[i][12] = 0;
                                        unitStats[i][13] = 0;
                                    }
                                    break;
                                }
                            }
                        }
                        resources[1] = dataInputStream.readInt();
                        mapHeight = 0;
                        resetBattle();
                        break;
                    }
                    case 55:
                    case 216:
                        if (dataInputStream.readByte() == 1) {
                            resetBattle();
                        }
                        break;
                    case 56:
                    case 200:
                        readRecords(dataInputStream);
                        resetBattle();
                        break;
                    case 80:
                        endTime = dataInputStream.readInt();
                        bonusValue = dataInputStream.readInt();
                        break;
                    case 128:
                        inviterName = new char[dataInputStream.readByte()];
                        for (byte b1 = 0; b1 < inviterName.length; b1++) {
                            inviterName[b1] = dataInputStream.readChar();
                        }
                        banner = (new String(inviterName) + "\u9080\u8bf7\u60a8\u7ec4\u961f").toCharArray();
                        break;
                    case 129:
                        cursor3 = dataInputStream.readByte();
                        if (mode == 8) {
                            initGame();
                        }
                        break;
                    case 131:
                        heroStats[0][1] = (short) ((dataInputStream.readByte() & 0x3f) << 4);
                        heroStats[0][2] = (short) ((dataInputStream.readByte() & 0x3f) << 4);
                        break;
                    case 132:
                        cursor3 = -1;
                        break;
                    case 196:
                        busy2 = true;
                        if (banner != null) {
                            sendPacket((short) 130);
                            banner = null;
                        }
                        loadStep = dataInputStream.readInt();
                        activeScript = null;
                        if (dataInputStream.readByte() == 0) {
                            if (autoMode) {
                                dataInputStream.readByte();
                                for (byte n46 = 0; n46 < 10; ++n46) {
                                    dataInputStream.readByte();
                                    dataInputStream.readShort();
                                }
                                break;
                            }
                            if (inMenu) {
                                initUnit();
                                animFrames2 = new short[10][14][2];
                            }
                            autoMode = true;
                            MainProg.display.setCurrent(MainProg.mainScreen);
                        }
                        slotCount = dataInputStream.readByte();
                        for (byte n47 = 0; n47 < 10; ++n47) {
                            byte slotType = dataInputStream.readByte();
                            if (slotType == 0) {
                                dataInputStream.readShort();
                            }
                            if (slotType == 1) {
                                dataInputStream.readShort();
                                slotState[n47] = heroStats[0][5];
                                currentHero = n47;
                            }
                            if (slotType == 2) {
                                slotState[n47] = dataInputStream.readShort();
                            }
                        }
                        if (mode != 8) {
                            maxTicks = 8;
                            started = true;
                            cleared = false;
                            hasItems = false;
                            cursor2 = currentHero;
                        }
                        commandMode = true;
                        counter = 0;
                        if (unitStats2 == null) {
                            initSlots();
                        }
                        sendPacket((short) 75);
                        busy2 = false;
                        break;
                    case 197: {
                        if (mode == 10 || mode == 18) {
                            mode = 8;
                        }
                        byte count = dataInputStream.readByte();
                        for (int n48 = 0; n48 < 10; ++n48) {
                            if (n48 < count) {
                                readShorts(dataInputStream, unitStats2[n48], 12);
                            } else {
                                for (int n49 = 0; n49 < unitStats2[n48].length; ++n49) {
                                    unitStats2[n48][n49] = -1;
                                }
                            }
                        }
                        copyUnitStats(findSlot(currentHero));
                        ++curBgId;
                        counter = 0;
                        castProgress = 0;
                        int n50;
                        for (n50 = 0; n50 < 10; ++n50) {
                            if (unitStats2[n50][9] != -1) {
                                performAttack(n50);
                                break;
                            }
                        }
                        if (n50 >= 10) {
                            commandMode = true;
                        }
                        break;
                    }
                    case 199: {
                        byte result = dataInputStream.readByte();
                        byte flag = dataInputStream.readByte();
                        if (result == 1) {
                            if (flag != 0) {
                                decayGold();
                            }
                            if (mode == 8) {
                                initGame();
                            }
                            break;
                        }
                        if (flag == 0 && cursor3 >= 0) {
                            addProgress(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
                            readRecords(dataInputStream);
                        }
                        if (mode == 8) {
                            initGame();
                        }
                        break;
                    }
                    case 210: {
                        byte count;
                        if ((count = dataInputStream.readByte()) <= 0) {
                            break;
                        }
                        entries = new short[count][9];
                        entryNames = new char[count][];
                        for (int n54 = 0; n54 < count; ++n54) {
                            readShorts(dataInputStream, entries[n54], entries[n54].length);
                            entryNames[n54] = new char[dataInputStream.readByte()];
                            readChars(dataInputStream, entryNames[n54]);
                        }
                        setMode(19);
                        active = false;
                        break;
                    }
                    case 253:
                        activeScript = readTileGrid(dataInputStream.readByte(), dataInputStream, null);
                        mapIndex = 0;
                        break;
                    case 255: {
                        if (++chatCount > 39) {
                            chatCount = 39;
                            return;
                        }
                        // 4 header bytes followed by UCS-2 text
                        byte textLength = dataInputStream.readByte();
                        chatMessages[chatCount] = new byte[textLength * 2 + 4];
                        dataInputStream.read(chatMessages[chatCount]);
                        if (!options[1] && (chatMessages[chatCount][0] & 0xff) == 255
                                && (chatMessages[chatCount][1] & 0xff) == 255
                                && (chatMessages[chatCount][2] & 0xff) == 255) {
                            chatCount--;
                            return;
                        }
                        if (chatMessages[chatCount][3] < 0 || chatMessages[chatCount][3] >= 18) {
                            chatMessages[chatCount][3] = 0;
                        }
                        currentMessage = new String(chatMessages[0], 4, chatMessages[0].length - 4, "UCS-2");
                        break;
                    }
                    default:
                        break;
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }
}
