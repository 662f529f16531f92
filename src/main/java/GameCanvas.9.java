import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

    public byte currentSlot;
    public byte cursorIndex;
    public byte actionSlot;
    public byte cursorCol;
    public byte cursor2;
    public byte comboCounter;
    public byte selectionIndex;
    public byte lastId;
    public byte cursor3;
    public byte counter;
    public byte nextState;
    public int endTime;
    public int castProgress;
    public byte activeIndex;

    public boolean active;
    public boolean autoMode;
    public boolean blocked;
    public boolean drawHud;
    public boolean battleStarted;
    public boolean autoAttack;
    public boolean abilityReady;
    public boolean busy;
    public boolean dead;
    public boolean hasTarget;
    public boolean actionPending;
    public boolean modalOpen;

    public short[][] unitStats;
    public short[][] unitStats2;
    public short[] playerStats;
    public short[][][] animFrames2;
    public short[] slotState;

    public int[] resources;
    public byte[] equip;
    public short[][] entryStats;
    public Image[] portraits;
    public short[][][] imageCache;
    public byte[][] frameWidths;
    public byte[][] frameHeights;
    public byte[] animSeqA;
    public byte[] animSeqB;
    public byte[] animPriority;
    public byte[] animKind;
    public byte[] anchorX;
    public byte[] anchorY;

    public Random rng;

    public int goldGain;
    public int expGain;
    public int mapHeight;
    public int screenHeight;
    public byte areaId;
    public int bonusValue;

    public char[][][] dialogLines;
    public int[] soundPos;
    public byte[][] soundBuffers;
    public int[] soundRemain;
    public byte[][] animData;
    public int[] animTick;
    public int[] animOffset;
    public int[] animCount;
    public int[] animSlot;
    public short[] animParam;
    public boolean[] animLoop;
    public byte[] pointX;
    public byte[] pointY;
    public byte[] drawKind;
    public byte[] drawTarget;
    public short[] drawFlags;
    public int queueHead;

    public int drawX;
    public int drawY;
    public int dstX;
    public int dstY;

    /**
     * Reads a count byte, then that many records. Any exception stops reading silently, and the
     * records already added are kept.
     */
    private void readRecords(DataInputStream stream) {
        try {
            int count = stream.readByte();
            int dropChance = 15;
            for (int i = 0; i < count; i++) {
                short[] record = new short[11];
                readShorts(stream, record, 10);
                char[] name = new char[stream.readByte()];
                readChars(stream, name);
                int total = 1;
                if (blocked) {
                    // Only when blocked does a short repeat count follow the name; a count of 0 or
                    // less adds nothing.
                    total = stream.readShort();
                }
                // flag some low-tier records at random
                if (Math.abs(rng.nextInt() % 100) < dropChance
                        && (record[0] >> 13 & 7) < 3) {
                    // The last slot is never read from the stream, so it holds only this flag. The
                    // roll is 0..99, so about 15 in 100 eligible records get flagged.
                    record[record.length - 1] = 0x80;
                }
                for (int j = 0; j < total; j++) {
                    addItem(record, name, false);
                }
            }
        } catch (Exception e) {
        }
    }

    private void addProgress(int rank_points, int kill_score, int money) {
        // Rank points and kill score stop accruing past rank 75, but money always counts.
        if (equip[2] <= 75) {
            resources[0] += rank_points;
            resources[2] += kill_score;
        }
        resources[1] += money;
        goldGain = money;
        expGain = rank_points;
        mapHeight += money;
        if (resources[0] >= bonusValue) { // rank up
            equip[2]++;
            endTime = bonusValue;
            // This blocks any further rank-up until bonusValue is set again, so a single call
            // ranks up at most once.
            bonusValue = Integer.MAX_VALUE;
            sendPacket((short) 0x50);
            playerStats[8] = 0;
            playerStats[9] = 0;
            autoAttack = true;
            recalcStats(1);
        }
    }

    private void updateSlot(short[] item, int slot) {
        if (slot < 0) {
            return;
        }
        // 1984 is 0x7C0, so cursorPos is bits 6-10 and ranges over 0..31.
        int cursorPos = (item[0] & 1984) >> 6;
        unitStats2[slot][10] = item[0];
        // Base is the high bits of item[6] and the per-level step is its low 5 bits. For item[6] =
        // 100 and item[9] = 3 the damage is 3 + 4 * 2 = 11.
        short damage = (short) (
                (int) (
                        (item[6] >> 5)
                        + (item[6] & 31) * (item[9] - 1)
                )
        );

        if (cursorPos < 2) {
            short sfx;
            if (damage <= 10) {
                sfx = 10;
            } else {
                sfx = (short) (damage / 10);
            }
            // sfx goes in the high byte and item[7] in the low byte.
            unitStats2[slot][9] = (short) ((sfx << 8) + item[7]);
            unitStats2[slot][11] = playerStats[10 + cursorPos * 2];
            // the high bit is set at most twice in a row
            if (Math.abs(rng.nextInt() % 100) >= (item[5] & 127) && areaId < 2) {
                // This sets the sign bit of the short.
                unitStats2[slot][11] += 1 << 15;
                areaId += 1;
            } else {
                areaId = 0;
            }
        } else {
            // A strict > means a chance value of 99 or more never takes this early return.
            if (Math.abs(rng.nextInt() % 100) > (item[5] & 127)) {
                unitStats2[slot][9] = item[7];
                return;
            }

            // 63488 is 0xF800, which keeps the top five bits of item[4].
            unitStats2[slot][9] = (short) ((item[4] & 63488) + item[7]);
            if (cursorPos < 4) {
                // cursorPos values 4, 8 and 13 or above leave slot[11] unchanged.
                unitStats2[slot][11] = damage;
            } else if (cursorPos == 4) {
            } else if (cursorPos < 8) {
                unitStats2[slot][11] = damage;
            } else if (cursorPos == 8) {
            } else if (cursorPos < 13) {
                unitStats2[slot][11] = damage;
            }
        }

    }

    private void advanceTurn(byte idx) {
        if (battleStarted) {
            cursorCol = 1;
            counter = 2;
            if (autoMode) {
                if (cursorIndex > 4) {
                    cursorCol = 0;
                }
                sendPacket((short) 0xC7);
                return;
            }
            initGame();
            nextState = 11;
            return;

        }

        // turn loop
        int i;
        int j;
        // Each living unit loses from [3] an amount taken from rows 2, 5 and 6 of its type's
        // animFrames2 entry.
        for (i = 0; i < 10; i++) {
            if (unitStats2[i][4] > 0) {
                unitStats2[i][3] -= animFrames2[unitStats2[i][0]][2][1] - animFrames2[unitStats2[i][0]][5][1] + animFrames2[unitStats2[i][0]][6][1];
            }
        }
        playerStats[8] = unitStats2[idx][3];
        playerStats[9] = unitStats2[idx][5];
        // Column 0 is a countdown that stops at zero.
        for (i = 0; i < 10; i++) {
            for (j = 0; j < 14; j++) {
                if (animFrames2[i][j][0] > 0) {
                    animFrames2[i][j][0]--;
                }
            }
        }
        unitStats2[idx][1] = (short) cursor2;
        if (abilityReady) {
            // This packs ((bits 10-12) + 1) & 7 into bits 6-8, the field updateSlot reads as
            // cursorPos. Bits 10-12 equal to 3 give 4 << 6 = 256, so cursorPos is 4.
            unitStats2[idx][10] = (short) (((unitStats[currentSlot][0] >> 10) + 1 & 7) << 6);
            unitStats2[idx][9] = 20;
            unitStats2[idx][11] = unitStats[currentSlot][2];
            applyEffect(currentSlot, unitStats[currentSlot][0] >> 13 & 7);
            selectionIndex = 0;
            comboCounter = 0;
        }
        if (dead) {
            // The heal is bits 7-15 of [5] plus the low byte of [8] times [9], capped at
            // playerStats[15].
            int dmg = (entryStats[currentSlot + 5][5] >> 7 & 511) + (entryStats[currentSlot + 5][8] & 255) * entryStats[currentSlot + 5][9];
            playerStats[9] += dmg;
            if (playerStats[9] > playerStats[15]) {
                playerStats[9] = playerStats[15];
            }
            unitStats2[idx][5] = playerStats[9];
        }

        if (!autoMode) {
            for (i = 5; i < 10; i++) {
                if (unitStats2[i][0] != -1) {
                    spawnUnit((short) i);
                }
            }
        }
        actionPending = false;
        // Both branches clear abilityReady and dead. Only the first eligible unit attacks locally;
        // otherwise the turn waits in state 7.
        if (cursor3 < 0 && !autoMode) {
            for (i = 0; i < 10; i++) {
                if (unitStats2[i][0] >= 0 && unitStats2[i][9] != -1) {
                    performAttack(i);
                    break;
                }
            }
            abilityReady = false;
            dead = false;
        } else {
            sendPacket((short) 0xC5);
            abilityReady = false;
            dead = false;
            nextState = 7;
            castProgress = 100;
        }
    }

    private void performAttack(int idx) {
        if (unitStats2[idx][0] < 5) {
            int phase = 11;
            // && binds tighter than ||. activeIndex still names the previously active unit here,
            // because it is updated below.
            if (unitStats2[idx][1] < 5 || unitStats2[idx][1] > 9 && (unitStats2[activeIndex][0] & 2048) == 2048) {
                phase = 10;
            }
            queueSample(unitStats2[idx][9] & 255, slotState[unitStats2[idx][0]] >> 15 & 1,
                    slotState[unitStats2[idx][0]], 10, phase);
        } else {
            int phase = 10;
            if (unitStats2[idx][1] >= 5 && unitStats2[idx][1] < 10 || unitStats2[idx][1] > 9 && (unitStats2[activeIndex][0] & 2048) == 2048) {
                phase = 11;
            }

            // A slotState of exactly 2 sends the sample through the record-store path in
            // queueSample.
            if (slotState[unitStats2[idx][0]] == 2) {
                queueSample(unitStats2[idx][9] & 255, 2, (short) 0, 11, phase);
            } else {
                queueSample(unitStats2[idx][9] & 255, slotState[unitStats2[idx][0]] >> 15 & 1,
                        slotState[unitStats2[idx][0]], 11, phase);
            }
        }

        activeIndex = (byte) idx;
        hasTarget = true;
        actionSlot = (byte) unitStats2[activeIndex][1];
        lastId = (byte) unitStats2[activeIndex][0];
    }

    private void queueSample(int idx, int isHero, short hp, int target, int phase) {
        if (isHero < 2) {
            byte[] data = null;
            try {
                InputStream stream = openResource("a6", 6, idx);
                int size = stream.read() & 255;
                data = new byte[size];
                stream.read(data);
                stream.close();
            } catch (Exception e) {
            }
            animData[queueHead] = data;
        } else {
            animData[queueHead] = readRecord(new StringBuffer().append("a").append(idx).toString(), true);
        }
        animTick[queueHead] = 0;
        // The entry layout is a count byte n, then n pairs of (tick, event), then one count byte,
        // then 3-byte entries (tick, sound index, slot). With n = 2 the pairs sit at 1..4, the
        // count at 5 and the entries start at 6. This needs a loaded entry; a failed resource read
        // above leaves it null.
        animOffset[queueHead] = (short) (animData[queueHead][0] * 2 + 2);
        animCount[queueHead] = animData[queueHead][animOffset[queueHead] - 1]; // count of anims
        if (target < 10) {
            // Targets 0..9 map to 2 + (t % 5) * 6 + t / 5, so 0 maps to 2, 4 to 26, 5 to 3 and 9
            // to 27. Targets 10 and 11 map to 32 and 33. All of these stay inside the 36 draw
            // slots.
            animSlot[queueHead] = (short) (2 + target % 5 * 6 + target / 5);
        } else {
            animSlot[queueHead] = (short) (32 + (target & 1));
        }
        animPriority[queueHead] = (byte) phase;
        animKind[queueHead] = (byte) target;
        animParam[queueHead] = hp;
        if (isHero == 1) {
            animLoop[queueHead] = true;
        } else {
            animLoop[queueHead] = false;
        }
        // The queue is a 10-entry ring; an eleventh sample overwrites the oldest one without any
        // check.
        queueHead++;
        queueHead %= 10;
    }

    private int updateAnimations(Graphics g, DirectGraphics dg) {
        byte event = 0;

        // anims
        for (int i = 0; i < 10; i++) {
            if (animData[i] == null) {
                continue;
            }

            for (int j = 0; j < animData[i][0]; j++) {
                if (animData[i][1 + j * 2] == animTick[queueHead]) {
                    event = animData[i][1 + j * 2 + 1];
                }
            }

            if (animCount[i] > 0) {
                // Only the entry at the current offset is compared with the tick, so entries must
                // be stored in ascending tick order or later ones never fire.
                if ((animData[i][animOffset[i]] & 0xff) == animTick[i]) {
                    animCount[i] -= 1;

                    int soundIdx = animData[i][animOffset[i] + 1] & 0xff;
                    int slot = animData[i][animOffset[i] + 2];
                    if (slot >= 0) {
                        // A positive slot byte is relative to the entry's base slot, stepping by 2
                        // (1 is the base, 2 is base + 2). A negative byte -k names slot k - 1
                        // directly, so -1 is slot 0.
                        slot = animSlot[i] + (slot - 1) * 2;
                    } else {
                        slot = -1 * slot - 1;
                    }
                    drawKind[slot] = animKind[i];
                    drawTarget[slot] = animPriority[i];
                    drawFlags[slot] = animParam[i];

                    if (soundIdx >= 5) {
                        if (soundIdx < 64 && animLoop[i]) {
                            soundIdx += 64;
                        }
                        byte byte0 = 0;
                        byte[] data = null;
                        try {
                            int blockStart = 0;
                            // Each block file is named by its first index and starts with a table
                            // of 2-byte little-endian offsets. For index 75 the file is /70.cai
                            // and the skip is (75 - 70) * 2 = 10 bytes.
                            if (soundIdx < 70) {
                                blockStart = 6;
                            } else if (soundIdx < 128) {
                                blockStart = 70;
                            } else {
                                blockStart = 128;
                            }
                            InputStream stream = getClass().getResourceAsStream("/" + blockStart + ".cai");
                            stream.skip(soundIdx - blockStart << 1);
                            int blockIndex = stream.read() & 255;
                            blockIndex = blockIndex | stream.read() << 8;
                            // skip is relative, so the stored offset counts from the byte after
                            // the table entry just read.
                            stream.skip(blockIndex);
                            byte0 = (byte) stream.read();
                            int size = stream.read();
                            size = size << 8 | (stream.read() | 0xFF);
                            // data[0] holds the frame count, and the body is read from index 3,
                            // which is where soundPos starts.
                            data = new byte[size];
                            data[0] = byte0;
                            stream.read(data, 3, size - 3);
                            stream.close();
                        } catch (Exception e) {
                        }
                        soundBuffers[slot] = data;
                    } else {
                        soundBuffers[slot] = readRecord(new StringBuffer().append("cl").append(soundIdx).toString(), true);
                    }

                    // Each frame in the buffer is 3 bytes: a big-endian offset into the same
                    // buffer, then a hold count. The draw loop decrements that count in place, so
                    // a loaded buffer plays only once and is reloaded for each use.
                    soundPos[slot] = 3;
                    soundRemain[slot] = soundBuffers[slot][0];
                    animOffset[i] += 3;
                }
                animTick[i] += 1;
            }
        }

        // draw
        boolean incomplete = true;
        for (int i = 0; i < 36; i++) {
            if (soundBuffers[i] == null) {
                continue;
            }

            incomplete = false;
            int frameOffset = soundBuffers[i][soundPos[i]] << 8 | soundBuffers[i][soundPos[i] + 1] & 255;
            drawAnimation(g, dg, i, frameOffset);
            if (--soundBuffers[i][soundPos[i] + 2] > 0) {
                continue;
            }
            soundPos[i] += 3;
            if (--soundRemain[i] > 0) {
                continue;
            }
            soundBuffers[i] = null;
        }

        // This returns -1 only when no draw slot held a buffer. Otherwise it returns the last
        // matching event byte, or 0 if none matched.
        if (incomplete) {
            return -1;
        }
        return event;
    }

    private void drawAnimation(Graphics g, DirectGraphics dg, int slot, int timer) {
        int offset = timer;
        boolean dir = false;
        byte[] data = soundBuffers[slot];
        // Even slots draw unmirrored and odd slots draw mirrored.
        if ((slot & 1) == 0) {
            dir = true;
        }

        int b = data[offset++] & 0xff;
        int c = data[offset++] & 0xff;
        // src info
        drawX = pointX[drawKind[slot]];
        drawY = pointY[drawKind[slot]];
        // target info
        dstX = pointX[drawTarget[slot]];
        dstY = pointY[drawTarget[slot]];
        // src + (target - src) * progress / 256
        drawFrame(g, dg, data, offset, drawX + ((dstX - drawX) * b >> 8), drawY + ((dstY - drawY) * c >> 8), dir, drawFlags[slot]);
    }

    private void drawFrame(Graphics g, DirectGraphics dg, byte[] bitData, int bitOffset, int x, int y, boolean dir, int shader) {
        int imgLoc = shader >> 9 & 3;
        try {
            // mirrored frames flip the endpoints horizontally
            if (!dir) {
                // screenHeight is the mirror width. The shared fields are flipped in place;
                // drawAnimation reloads them before every call.
                drawX = (short) (screenHeight - drawX);
                dstX = (short) (screenHeight - dstX);
            }
            byte shapesCount = bitData[bitOffset++];
            int endX = 0, endY = 0;
            byte lastColor1 = 0, lastColor2 = 0;

            // draw shapes
            for (int i = 0; i < shapesCount; i++) {
                int sh = bitData[bitOffset++] & 0xff; // shape type
                // draw bitmap
                if (sh <= 0xFA) { // <= 250
                    byte imgIndex = bitData[bitOffset++];
                    int px = bitData[bitOffset++];
                    int py = bitData[bitOffset++];
                    // Anchor mode 0 is relative to the interpolated point, 1 to the source and 2
                    // to the target. Mode 3 leaves the coordinates absolute.
                    switch (imgIndex & 3) {
                        case 1:
                            px += drawX;
                            py += drawY;
                            break;
                        case 2: // target
                            px += dstX;
                            py += dstY;
                            break;
                        case 0:
                            px += x;
                            py += y;
                            break;
                    }
                    // Bits 2-3 give the rotation. Bits 4-5 shifted left by 9 become 8192 and
                    // 16384, DirectGraphics' horizontal and vertical flip; mirroring toggles bit
                    // 4.
                    int angle = (imgIndex >> 2 & 3) * 90;
                    if (!dir) {
                        imgIndex ^= 16;
                        if (sh == 250) {
                            px = screenHeight - px;
                        } else if (sh <= 240) { // <= 240
                            if (angle == 90 || angle == 270) {
                                // After a quarter turn, the on-screen width is the frame height.
                                px = screenHeight - px - frameHeights[imgLoc][sh];
                            } else {
                                px = screenHeight - px - frameWidths[imgLoc][sh];
                            }
                        }
                    }
                    if (sh > 240) {
                        drawImagePart(g, dg, px, py, shader, angle, (imgIndex & 48) << 9);
                        continue;
                    }
                    // Frames above 96 always come from image set 0.
                    if (sh > 96) {
                        imgLoc = 0;
                    }
                    if ((imgIndex & 252) == 0) {
                        dg.drawPixels(imageCache[imgLoc][sh], true, 0, frameWidths[imgLoc][sh], px, py, frameWidths[imgLoc][sh], frameHeights[imgLoc][sh], 0, 4444);
                        continue;
                    }

                    dg.drawPixels(imageCache[imgLoc][sh], true, 0, frameWidths[imgLoc][sh], px, py, frameWidths[imgLoc][sh], frameHeights[imgLoc][sh],
                            angle | (imgIndex & 48) << 9, 4444);
                    continue;
                }
                // draw primitive
                byte color_value2 = bitData[bitOffset++];
                byte color_value1 = bitData[bitOffset];
                // The color persists across primitives and is only reset when either byte changes.
                // Red and green are 4 bits times 17 (0..255), and blue is 3 bits times 36
                // (0..252).
                if (lastColor1 != color_value2 || lastColor2 != color_value1) {
                    lastColor1 = color_value2;
                    lastColor2 = color_value1;
                    byte r = (byte) (lastColor1 >> 4 & 0xf);
                    byte g2 = (byte) (lastColor1 & 0xf);
                    byte b = (byte) (lastColor2 >> 5 & 7);
                    g.setColor(r * 17, g2 * 17, b * 36);
                }
                // This same byte also carries the fill bit (4), the start anchor (bits 2-3) and
                // the end anchor (bits 0-1).
                byte fill = (byte) ((color_value1 = bitData[bitOffset++]) >> 4 & 1);
                int px = bitData[bitOffset++];
                int py = bitData[bitOffset++];
                switch (color_value1 & 12) {
                    case 0:
                        px += x;
                        py += y;
                        break;
                    case 4:
                        px += drawX;
                        py += drawY;
                        break;
                    case 8: // target
                        px += dstX;
                        py += dstY;
                        break;
                }
                if (sh == 254 || sh == 255) {
                    endX = bitData[bitOffset++];
                    endY = bitData[bitOffset++];
                    switch (color_value1 & 3) {
                        case 1:
                            endX += drawX;
                            endY += drawY;
                            break;
                        case 2:
                            endX += dstX;
                            endY += dstY;
                            break;
                        case 0:
                            endX += x;
                            endY += y;
                            break;
                    }
                    if (!dir) {
                        int flip = endX;
                        // Mirroring swaps the endpoints so the rectangle's width stays positive.
                        // Lines swap y too, so each x keeps its own y.
                        endX = screenHeight - px;
                        px = screenHeight - flip;
                        if (sh == 255) {
                            flip = py;
                            py = endY;
                            endY = flip;
                        }
                    }
                } else if (!dir) {
                    px = screenHeight - px;
                }
                switch (sh) {
                    default: {
                        continue;
                    }
                    case 252: {
                        byte rx = bitData[bitOffset++];
                        byte ry = bitData[bitOffset++];
                        // Angles are stored halved in one byte, giving 0..510 degrees in steps of
                        // 2.
                        int startAngle = (bitData[bitOffset++] & 0xff) << 1;
                        int extent = (bitData[bitOffset++] & 0xff) << 1;
                        if (!dir) {
                            startAngle = 180 - startAngle;
                            extent = 180 - extent;
                        }
                        if (fill == 0) {
                            // The box is grown by one pixel on every side around the radii.
                            g.drawArc(px - rx - 1, py - ry - 1, (rx << 1) + 2, (ry << 1) + 2, startAngle, extent);
                            continue;
                        }
                        g.fillArc(px - rx - 1, py - ry - 1, (rx << 1) + 2, (ry << 1) + 2, startAngle, extent);
                        continue;
                    }
                    case 253: {
                        byte rx = bitData[bitOffset++];
                        byte ry = bitData[bitOffset++];
                        if (fill == 0) {
                            g.drawArc(px - rx - 1, py - ry - 1, (rx << 1) + 2, (ry << 1) + 2, 0, 360);
                            continue;
                        }
                        g.fillArc(px - rx - 1, py - ry - 1, (rx << 1) + 2, (ry << 1) + 2, 0, 360);
                        continue;
                    }
                    case 254: {
                        if (fill == 0) {
                            g.drawRect(px, py, endX - px, endY - py);
                            continue;
                        }

                        g.fillRect(px, py, endX - px, endY - py);
                        continue;
                    }
                    case 255:
                        g.drawLine(px, py, endX, endY);
                }
            }
        }
        catch (Exception e) {
            // Malformed data abandons the remaining shapes of this frame only.
            e.printStackTrace();
        }
    }

    private void drawImagePart(Graphics g, DirectGraphics dg, int x, int y, int img, int trans,
            int dstTrans) {
        // The low 6 bits select the image, and 0 means draw nothing.
        int imgIndex = img & 63;
        if (imgIndex == 0) {
            return;
        }
        int imageSlot = imgIndex & 0xf0;
        if (portraits[imageSlot] == null) {
            return;
        }
        short dx = (short) anchorX[imageSlot];
        short dy = (short) anchorY[imageSlot];
        short anchX = (short) animSeqA[imageSlot];
        short anchY = (short) animSeqB[imageSlot];
        short tmp = anchX;
        switch (trans) {
            case 180:
                anchX = (short) (anchorX[imageSlot] - anchX);
                anchY = (short) (anchorY[imageSlot] - anchY);
                break;
            case 270:
                anchX = (short) (anchorY[imageSlot] - anchY);
                anchY = tmp;
                tmp = dx;
                dx = dy;
                dy = tmp;
                break;
            case 90:
                anchX = anchY;
                anchY = (short) (dx - tmp);
                tmp = dx;
                dx = dy;
                dy = tmp;
                break;
        }
        // A flip mirrors the anchor inside the rotated width or height.
        if ((dstTrans & 8192) != 0) {
            anchX = (short) (dx - anchX);
        }
        if ((dstTrans & 16384) != 0) {
            anchY = (short) (dy - anchY);
        }
        if (portraits[imageSlot] != null) {
            if (dstTrans == 0 && trans == 0) {
                g.drawImage(portraits[imageSlot], x - anchX, y - anchY, 0);
            } else {
                dg.drawImage(portraits[imageSlot], x - anchX, y - anchY, 0, dstTrans | trans);
            }
            return;
        }
    }

    /**
     * Takes in-memory bytes, a resource with a 2-byte big-endian length prefix, or record-store
     * entries. keepalive selects the image set. Any exception returns silently and keeps the
     * regions already cached.
     */
    private void loadImages(String imageName, String tableName, byte[] imageData, byte[] tableData, boolean fromResource,
            int keepalive) throws IOException {
        Image image = null;
        InputStream stream = null;

        try {
            if (imageData != null) {
                image = DirectUtils.createImage(imageData, 0, imageData.length);
                stream = new ByteArrayInputStream(tableData);
            } else {
                byte[] src;
                int size;
                if (fromResource) {
                    InputStream in = getClass().getResourceAsStream("/" + imageName);
                    size = in.read() << 8 | in.read() & 255;
                    src = new byte[size];
                    in.read(src);
                    image = DirectUtils.createImage(src, 0, size);
                    in.close();
                    stream = image.getClass().getResourceAsStream("/" + tableName + ".ct");
                } else {
                    if ((src = readRecord(imageName, true)) == null) {
                        return;
                    }

                    image = DirectUtils.createImage(src, 0, src.length);
                    stream = new ByteArrayInputStream(readRecord(tableName, true));
                }
            }

            int count = stream.read();
            Graphics offscreen = image.getGraphics();
            DirectGraphics dg = DirectUtils.getDirectGraphics(offscreen);

            // copy each listed region of the image into a 4444 pixel array
            for (int i = 0; i < count; ++i) {
                // Each region is 5 unsigned bytes: frame id, x, y, width and height.
                int frameId = stream.read() & 255;
                int rx = stream.read() & 255;
                int ry = stream.read() & 255;
                int rw = stream.read() & 255;
                int rh = stream.read() & 255;
                imageCache[keepalive][frameId] = new short[rw * rh];
                dg.getPixels(imageCache[keepalive][frameId], 0, rw, rx, ry, rw, rh, 4444);
                frameHeights[keepalive][frameId] = (byte) rh;
                frameWidths[keepalive][frameId] = (byte) rw;
            }

            stream.close();
        } catch (Exception e) {
            return;
        }
    }
}
