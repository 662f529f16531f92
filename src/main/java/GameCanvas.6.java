import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class GameCanvas extends FullCanvas {
    public boolean active;
    public boolean paused;
    public boolean busy;
    public int[] intData;
    public char[][] textLines;
    public int stateValue;
    public GameScreen screen;
    public byte mode;
    public byte encounterRate;
    public int cameraX;
    public short hp;
    public int loadStep;
    public byte deathState;
    public int mapHeight;
    public byte attr1;
    public byte attr2;
    public short[][] unitStats;
    public short[][] playerStats;
    public short[][] currentTarget;
    public int ammo;
    public char[] extraText;
    public short[] slotState;
    public short[][] unitStats2;
    public short curBgId;
    public byte currentHero;
    public byte actionBufIdx;
    public byte playerHp;
    public short[] tiles;
    public byte fgTileType;
    public boolean autoMode;
    public int exp;
    public byte itemCount;
    public char[] labelChars;
    public byte turn;
    public byte[] cheatCodes;
    public boolean flagI;
    public NetworkWorker engine;
    public byte move;
    public short pendingStatShort;
    public byte pendingStatByte;
    public char[][] eventText;
    public short[] eventIds;
    public char[][][] dialogs;
    public byte idx;
    public byte keyAction;
    public byte charIndex;
    public byte keyMapping;
    public byte[] header;
    public int gameTime;
    public short[] statValues;
    public int[] resources;
    public byte[] equip;
    public short[][] deckTemplates;
    public short[][] monsters;
    public int bonusValue;
    public byte[][] inventory;
    public short[][] items;
    public byte typeCategory;
    public int[] checkpointState;
    public int endTime;
    public char[][] bookNames;

    // Serializes the packet with the given id and hands it to the network worker.
    public final void sendPacket(short packetId) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos       = new DataOutputStream(baos);
            // Ids 1, 2 and 101 go out as a one-byte opcode and every other id as a two-byte short,
            // so the reader must know the id to know the header width.
            if (packetId == 1 || packetId == 2 || packetId == 101) {
                byte op = (byte) packetId;
                dos.writeByte(op);
            } else {
                dos.writeShort(packetId);
            }

            switch (packetId) {
                case 1:
                case 2:
                case (short) 101: {
                    // Returning here skips the dispatch at the end, so a login-type packet is
                    // silently dropped while paused or busy, or when no stored name exists.
                    if (paused || busy) {
                        return;
                    }

                    String[] creds = loadNamePair();
                    if (creds[0] == null) {
                        return;
                    }
                    // Each name is UTF-16, padded with zero chars up to 10. "abc" gives 3 chars
                    // plus 7 zeros, 20 bytes. A name longer than 10 is written in full with no
                    // padding.
                    dos.writeChars(creds[0]);
                    int padLen = creds[0].length();
                    while (padLen < 10) {
                        dos.writeChar(0);
                        padLen++;
                    }
                    dos.writeChars(creds[1]);
                    padLen = creds[1].length();
                    while (padLen < 10) {
                        dos.writeChar(0);
                        padLen++;
                    }
                    dos.writeByte(1);
                    dos.writeShort(164);
                    break;
                }
                case 16: {
                    dos.writeInt(-1);
                    dos.writeInt(gameTime);

                    String[] nm = loadNamePair();
                    dos.writeChars(nm[0]);
                    int pl = nm[0].length();
                    while (pl < 10) {
                        dos.writeChar(0);
                        pl++;
                    }
                    break;
                }
                // Fall-through: -2 writes idx, then -4 and -2 both drop into the -55 body, whose
                // own prefix (gameTime, byte 2, idx) is written only for -55. All three end with
                // the account name and the character name.
                case -4:
                case -2: {
                    if (packetId == -2) {
                        dos.writeByte(idx);
                    }
                }
                case -55: {
                    if (packetId == -55) {
                        dos.writeInt(gameTime);
                        dos.writeByte(2);
                        dos.writeByte(idx);
                    }

                    String[] accName = loadNamePair();
                    writeCharArray(dos, accName[0].toCharArray());

                    char[] charName = dialogs[0][charIndex];
                    writeCharArray(dos, charName);
                    break;
                }

                case 20:
                case 50:
                case 106:
                case 128:
                case 129:
                case 130: {
                    dos.write(header);

                    char[] key = dialogs[4][0];
                    writeCharArray(dos, key);

                    writeCharArray(dos, labelChars);
                    break;
                }

                case -6:
                case 218: {
                    dos.write(header);
                    char[] key = dialogs[4][0];
                    writeCharArray(dos, key);

                    if (packetId == 218) {
                        dos.writeByte(encounterRate);
                    }
                    // Bits of move choose the sections that follow: 1 stats, 2 playerStats, 4
                    // unitStats, 8 monsters, always in that order. Zeroing move afterwards means a
                    // section is sent again only when its bit is set again.
                    dos.writeByte(move);
                    if ((move & 1) != 0) {
                        writeStats(dos);
                    }
                    if ((move & 2) != 0) {
                        writeShortTable(dos, playerStats);
                    }
                    if ((move & 4) != 0) {
                        writeShortTable(dos, unitStats);
                    }
                    if ((move & 8) != 0) {
                        writeShortTable(dos, monsters);
                    }
                    dos.writeInt(mapHeight);
                    move = 0;
                    break;
                }

                case -10:
                case 25:
                case 51:
                case 53:
                case 54:
                case 55:
                case 56:
                case 75:
                case 80:
                case 81:
                case 132:
                case 196:
                case 197:
                case 198:
                case 199:
                case 210:
                case 211:
                case 213:
                case 214: {
                    dos.write(header);
                    char[] nm = dialogs[4][0];
                    writeCharArray(dos, nm);

                    if (packetId == 213) {
                        short v = hp;
                        dos.writeShort(v);
                    }

                    if (packetId == 198) {
                        int in = loadStep;
                        dos.writeInt(in);
                    }

                    if (packetId == 211) {
                        for (byte j = 0; j < 4; j = (byte) (j + 1)) {
                            dos.writeByte(cheatCodes[j]);
                        }
                    }

                    if (packetId == 80) {
                        dos.writeByte(equip[2]);
                    }

                    if (packetId == 81) {
                        byte cnt = 0;
                        // Only the first cnt entries are sent, so non-null eventText entries must
                        // sit together at the front with no null before them. The same holds for
                        // dialogs[2] below.
                        for (byte k = 0; k < eventText.length; k = (byte) (k + 1)) {
                            if (eventText[k] != null) {
                                cnt = (byte) (cnt + 1);
                            }
                        }
                        dos.writeByte(cnt);
                        for (byte k = 0; k < cnt; k = (byte) (k + 1)) {
                            dos.writeShort(eventIds[k]);
                            char[] state = eventText[k];
                            writeCharArray(dos, state);
                        }
                    }

                    if (packetId == 210) {
                        dos.writeByte(equip[1]);
                    }

                    if (packetId == -10) {
                        byte cnt = 0;
                        for (byte k = 0; k < 10; k = (byte) (k + 1)) {
                            if (dialogs[2][k] != null) {
                                cnt = (byte) (cnt + 1);
                            }
                        }
                        dos.writeByte(cnt);
                        for (byte k = 0; k < cnt; k = (byte) (k + 1)) {
                            char[] state = dialogs[2][k];
                            writeCharArray(dos, state);
                        }
                    }

                    if (packetId == 75) {
                        // A difference of 60000 between bonusValue and endTime is sent as 300.
                        dos.writeInt((bonusValue - endTime) * 5 / 1000);

                        dos.writeShort(ammo);
                    }

                    if (packetId == 54) {
                        writeCharArray(dos, extraText);
                        int in = cameraX;
                        dos.writeInt(in);
                        dos.writeByte(itemCount);
                        for (byte k = 0; k < itemCount; k = (byte) (k + 1)) {
                            dos.writeInt(currentTarget[k][0]);
                            dos.writeInt(currentTarget[k][14]);
                        }
                        dos.writeInt(exp);
                        // Cleared once sent, so the next 54 packet needs fresh target and book
                        // data.
                        currentTarget = null;
                        bookNames = null;
                    }

                    if (packetId == 51) {
                        int cnt = 0;
                        // The count checks only column 11, but a record is written only when
                        // column 0 is also nonzero. The count matches the records only if every
                        // row with a nonzero column 11 has a nonzero column 0.
                        for (byte k = 0; k < unitStats.length; k = (byte) (k + 1)) {
                            if (unitStats[k][11] != 0) {
                                cnt++;
                            }
                        }

                        dos.writeByte(cnt);
                        for (byte i = 0; i < unitStats.length; i = (byte) (i + 1)) {
                            if ((unitStats[i][0] != 0) && (unitStats[i][11] != 0)) {
                                for (byte k = 0; k < unitStats[i].length; k = (byte) (k + 1)) {
                                    dos.writeShort(unitStats[i][k]);
                                }
                                char[] state = dialogs[1][i];
                                writeCharArray(dos, state);
                            }
                        }
                    }

                    if (packetId == 199) {
                        int in = loadStep;
                        dos.writeInt(in);
                        short s = curBgId;
                        dos.writeShort(s);
                        // Exactly one mode byte is written: 1 in auto mode, 0 in manual mode with
                        // turn >= 0, 2 in manual mode with turn < 0.
                        if (autoMode) {
                            dos.writeByte(1);
                        }
                        if ((turn >= 0) && (!autoMode)) {
                            dos.writeByte(0);
                        }
                        if ((turn < 0) && (!autoMode)) {
                            dos.writeByte(2);
                        }
                        dos.writeByte(actionBufIdx);
                        // Must precede the write, so auto mode with no items reports deathState 3.
                        if ((autoMode) && (items == null)) {
                            deathState = 3;
                        }
                        dos.writeByte(deathState);
                        // Only in manual mode with actionBufIdx 0. The three values are items[0]
                        // columns 15, 17, 16 in that order, each times playerHp. Column 15 = 10
                        // with playerHp 3 sends 30.
                        if ((!autoMode) && (actionBufIdx == 0)) {
                            if (turn >= 0) {
                                dos.writeInt(items[0][15] * playerHp);
                                dos.writeInt(items[0][17] * playerHp);
                                dos.writeInt(items[0][16] * playerHp);
                            }
                            if (turn >= 0) {
                                dos.writeByte(0);
                            } else {
                                dos.writeByte(fgTileType);
                                for (byte k = 0; k < fgTileType; k = (byte) (k + 1)) {
                                    dos.writeShort(tiles[k]);
                                }
                                tiles = null;
                            }
                            // Reset on both branches, so the tile list is sent at most once.
                            fgTileType = 0;
                        }
                    }

                    if (packetId == 197) {
                        int in = loadStep;
                        dos.writeInt(in);
                        short s = curBgId;
                        dos.writeShort(s);
                        // Layout: count of slots 5..9 not equal to -2, then the hero's 12-short
                        // row, then one row per counted slot. If no row matches currentHero, the
                        // hero row is missing but the count is unchanged.
                        int cnt = 0;
                        if (!autoMode) {
                            for (byte k = 5; k < 10; k = (byte) (k + 1)) {
                                if (slotState[k] != -2) {
                                    cnt++;
                                }
                            }
                        }
                        dos.writeByte(cnt);
                        for (byte j = 0; j < 10; j = (byte) (j + 1)) {
                            if (unitStats2[j][0] == currentHero) {
                                writeShortArray(dos, unitStats2[j], 12);
                                break;
                            }
                        }
                        if (!autoMode) {
                            for (byte j = 5; j < 10; j = (byte) (j + 1)) {
                                if (slotState[j] != -2) {
                                    int l = findSlot(j);
                                    // A slot with no existing row gets a unit created at index j,
                                    // and row j is sent for it.
                                    if (l == -1) {
                                        initUnit((short) j);
                                        spawnUnit((short) j);
                                        l = j;
                                    }
                                    writeShortArray(dos, unitStats2[l], 12);
                                }
                            }
                        }
                    }

                    if (packetId == 196) {
                        dos.writeByte(playerHp);
                        for (byte k = 0; k < playerHp; k = (byte) (k + 1)) {
                            dos.writeByte(2);
                        }
                    }
                    break;
                }

                case 19:
                    dos.write(header);
                    // The byte keeps 8 bits of x >> 4. x = 100 sends 6, and x above 2047 arrives
                    // as a negative byte.
                    dos.writeByte((byte) (deckTemplates[0][1] >> 4));
                    dos.writeByte((byte) (deckTemplates[0][2] >> 4));
                    dos.writeBoolean(NetworkWorker.sendFlag);
                    break;
                case 24: {
                    dos.write(header);
                    dos.writeByte(keyMapping);
                    dos.writeByte(keyAction);
                    // Missing inventory or a typeCategory past the end sends two zero bytes, which
                    // keeps the packet length fixed.
                    if ((inventory == null) || (typeCategory >= inventory.length)) {
                        dos.writeByte(0);
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(inventory[typeCategory][3]);
                        dos.writeByte(inventory[typeCategory][4]);
                    }
                    break;
                }

                case 212: {
                    dos.write(header);
                    char[] nm = dialogs[4][0];
                    writeCharArray(dos, nm);
                    dos.writeByte(attr1);
                    dos.writeByte(attr2);
                    break;
                }
                case 217:
                case 249:
                case 250:
                case 251:
                case 252:
                case 253:
                case 254:
                case 255: {
                    dos.write(header);
                    if (packetId == 217) {
                        char[] nm = dialogs[4][0];
                        writeCharArray(dos, nm);
                    }

                    if (packetId == 254) {
                        char[] nm = dialogs[4][0];
                        writeCharArray(dos, nm);
                        writeCharArray(dos, labelChars);
                    }

                    char[] state = MainProg.inputBox.enteredText;
                    writeCharArray(dos, state);

                    // Packet 251 is the only one in this group without the idx byte.
                    if (packetId != 251) {
                        dos.writeByte(idx);
                    }
                    ((TextBox) MainProg.inputBox).setString("");
                    idx = 0;
                    keyAction = 0;
                    break;
                }
                default:
                    break;
            }

            // close flushes the stream. Any exception above skips the dispatch, and the packet is
            // dropped with no error.
            dos.close();

            byte[] outBuff = baos.toByteArray();
            engine.dispatchPacket(outBuff);
        } catch (Exception e) {
        }
    }

    /**
     * Layout: equip as bytes, resources as ints, the first 10 statValues as shorts, then the
     * pending short and byte. The pending pair is zeroed after writing, so each value is sent
     * once.
     */
    private void writeStats(DataOutputStream dos) {
        try {
            for (byte n = 0; n < equip.length; n = (byte) (n + 1)) {
                dos.writeByte(equip[n]);
            }
            for (byte m = 0; m < resources.length; m = (byte) (m + 1)) {
                dos.writeInt(resources[m]);
            }
            for (byte k = 0; k < 10; k = (byte) (k + 1)) {
                dos.writeShort(statValues[k]);
            }

            short v = pendingStatShort;
            dos.writeShort(v);

            byte b = pendingStatByte;
            dos.writeByte(b);

            pendingStatShort = 0;
            pendingStatByte = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Writes a one-byte count of rows with a nonzero column 0, then one record per such row. For
     * monsters a record is column 1 as a short, column 9 as a byte and a zero short (5 bytes). For
     * other tables it is column 0 and column 10 (3 bytes).
     */
    private void writeShortTable(DataOutputStream dos, short[][] data) {
        try {
            byte cnt = 0;
            if (data != null) {
                for (byte p = 0; p < data.length; p = (byte) (p + 1)) {
                    if (data[p][0] != 0) {
                        cnt = (byte) (cnt + 1);
                    }
                }
            }
            dos.writeByte(cnt);
            for (byte j = 0; j < data.length; j = (byte) (j + 1)) {
                if (data[j][0] != 0) {
                    // Compared by reference, so only the monsters array itself gets the monster
                    // layout, not a copy of it.
                    if (data == monsters) {
                        dos.writeShort(data[j][1]);
                        dos.writeByte(data[j][9]);
                        dos.writeShort(0);
                    } else {
                        dos.writeShort(data[j][0]);
                        dos.writeByte(data[j][10]);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * pos[3], pos[4] is the current position and pos[1], pos[2] the target. Each axis steps by
     * lbl_y while more than 3 away. When both axes move, the horizontal direction overrides the
     * vertical one.
     */
    private boolean drawActor(Graphics g, DirectGraphics dg, short[] pos, char[] label, byte lbl_x, byte lbl_y, int enemyId, int item, byte itemAttr, byte item2, int msgColor) {
        int dir = 0;

        if (Math.abs(pos[4] - pos[2]) > 3) {
            if (pos[4] > pos[2]) {
                dir = 3;
                // With flagI set, a step onto a blocked cell is skipped and the actor waits.
                // Without it, movement ignores blocking.
                if (flagI) {
                    if (!isBlocked(pos[3], pos[4] - lbl_y)) {
                        pos[4] = (short) (pos[4] - lbl_y);
                    }
                } else {
                    pos[4] = (short) (pos[4] - lbl_y);
                }
            } else {
                dir = 2;
                if (flagI) {
                    if ((!isBlocked(pos[3], pos[4] + lbl_y)) && (flagI)) {
                        pos[4] = (short) (pos[4] + lbl_y);
                    }
                } else {
                    pos[4] = (short) (pos[4] + lbl_y);
                }
            }
        }

        if (Math.abs(pos[3] - pos[1]) > 3) {
            if (pos[3] > pos[1]) {
                dir = 2;
                if (flagI) {
                    if ((!isBlocked(pos[3] - lbl_y, pos[4])) && (flagI)) {
                        pos[3] = (short) (pos[3] - lbl_y);
                    }
                } else {
                    pos[3] = (short) (pos[3] - lbl_y);
                }
            } else {
                dir = 1;
                if (flagI) {
                    if (!isBlocked(pos[3] + lbl_y, pos[4])) {
                        pos[3] = (short) (pos[3] + lbl_y);
                    }
                } else {
                    pos[3] = (short) (pos[3] + lbl_y);
                }
            }
        }

        // Culled, with true returned, when pos[0] is -100 or the actor lies outside -14..149 of
        // checkpointState on either axis.
        if ((pos[0] == -100) || (pos[3] - checkpointState[0] <= -15) || (pos[3] - checkpointState[0] >= 150) || (pos[4] - checkpointState[1] <= -15) || (pos[4] - checkpointState[1] >= 150)) {
            return true;
        }

        if (label != null) {
            // The label is drawn 35 pixels above the actor's anchor.
            drawOutlinedText(g, label, pos[3] - checkpointState[0], pos[4] - checkpointState[1] - 35, msgColor);
        }

        // An actor within 3 of its target on both axes gets the still frame (dir 0, offset 0) and
        // always reports true.
        if (dir == 0) {
            drawFrame(g, dg, pos[3] - checkpointState[0], pos[4] - checkpointState[1], enemyId, item, 0, 0);
            return true;
        }

        boolean b = drawFrame(g, dg, pos[3] - checkpointState[0], pos[4] - checkpointState[1], enemyId, item, dir, lbl_x);
        // Type 2 draws pos[5] extra copies, copy k shifted by k*itemAttr horizontally and k*item2
        // vertically. Only the first frame's result is returned.
        if (enemyId == 2) {
            for (int k = 1; k <= pos[5]; k++) {
                drawFrame(g, dg, pos[3] - checkpointState[0] + k * itemAttr, pos[4] - checkpointState[1] + item2 * k, enemyId, item, dir, lbl_x);
            }
        }
        return b;
    }

    /**
     * Ignored while active. -3/52 and -4/54 change x, -1/50 and -2/56 change y, and each move
     * needs the target cell unblocked.
     */
    private void movePlayer(int key, byte step) {
        if (active) {
            return;
        }

        // Only a value above 0 can decrease, but a step larger than the value still goes negative:
        // x = 2 with step 4 gives -2. Increases have no bound besides isBlocked.
        if (((key == -3) || (key == 52)) && (deckTemplates[0][1] > 0) && (!isBlocked(deckTemplates[0][1] - step, deckTemplates[0][2]))) {
            deckTemplates[0][1] = (short) (deckTemplates[0][1] - step);
        }

        if (((key == -4) || (key == 54)) && (!isBlocked(deckTemplates[0][1] + step, deckTemplates[0][2]))) {
            deckTemplates[0][1] = (short) (deckTemplates[0][1] + step);
        }

        if (((key == -1) || (key == 50)) && (deckTemplates[0][2] > 0) && (!isBlocked(deckTemplates[0][1], deckTemplates[0][2] - step))) {
            deckTemplates[0][2] = (short) (deckTemplates[0][2] - step);
        }

        if (((key == -2) || (key == 56)) && (!isBlocked(deckTemplates[0][1], deckTemplates[0][2] + step))) {
            deckTemplates[0][2] = (short) (deckTemplates[0][2] + step);
        }
    }

    // Splits text into pages of 3 lines of 8 chars, padded with spaces; reads from the stream when text is null.
    private static char[][][] readTileGrid(int size, DataInputStream dis, char[] text) {
        try {
            char[][][] out;
            // The page count rounds up. A size of 30 gives 2 pages, and the second holds 6 chars
            // and 18 spaces.
            if (size / 24 * 24 != size) {
                out = new char[size / 24 + 1][3][8];
            } else {
                out = new char[size / 24][3][8];
            }

            for (byte n = 0; n < out.length; n = (byte) (n + 1)) {
                for (byte i = 0; i < 3; i = (byte) (i + 1)) {
                    for (byte j = 0; j < 8; j = (byte) (j + 1)) {
                        out[n][i][j] = ' ';
                        // Only size chars are taken from the stream, so it is left just past the
                        // text. A short stream or text array makes the method return null.
                        if (n * 24 + i * 8 + j < size) {
                            if (text == null) {
                                out[n][i][j] = dis.readChar();
                            } else {
                                out[n][i][j] = text[n * 24 + i * 8 + j];
                            }
                        }
                    }
                }
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
