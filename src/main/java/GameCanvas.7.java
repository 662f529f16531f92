import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    public boolean stateFlag;
    public short stateCode;
    public int[] statPreview;
    private int priceFloatTimer = 0;
    public boolean blocked;
    public DataStore dataStore;
    public boolean bonusActive;
    public short[] selectedItem;
    public short[] compareItem;
    public int bonusTimer;
    public int bonusCounter;
    public int mapHeight;
    public byte heroStatAttr;
    public int myAttr4;
    public short[][] unitStats;
    public short[][] partyStats;
    public short[][] currentTarget;
    public boolean optionFlag;
    public char[] extraText;
    public int exp;
    public boolean finished;
    public boolean inMenu;
    public Image backBuffer;
    public char[][][] dialogs;
    public char[][][][] chapterText;
    public byte combo;
    public byte handlerArg;
    public byte counter;
    public short[] playerStats;
    public int[] resources;
    public byte[] equip;
    public byte[] bitmaskBytes;
    public short[][] mapObjects;
    public short[][] entryStats;
    public short[][] entryStats2;
    public char[][] entryNames;
    public char[][] entryNames2;
    public int fadeTimer;
    public short[] counterStage;
    public byte questStage;
    public int[] camera;
    public char[][] bookNames;
    public int inputTimer;
    public byte mode;
    public short[][][] imageCache;

    private void drawItems(Graphics g, DirectGraphics dg) {
        short[][] targetSlots = null;
        char[][] targetSlotsInfo = null;
        if (this.currentTarget != null) {
            targetSlots = this.currentTarget;
            targetSlotsInfo = this.bookNames;
        } else {
            targetSlots = this.unitStats;
            targetSlotsInfo = this.dialogs[1];
        }
        if (this.mode == 45) {
            targetSlots = this.partyStats;
            targetSlotsInfo = this.dialogs[0];
        }
        if (this.mode == 18) {
            targetSlots = this.entryStats;
            targetSlotsInfo = this.entryNames2;
        }
        if (this.mode == 19) {
            targetSlots = this.entryStats2;
            targetSlotsInfo = this.entryNames;
        }
        if (this.mode == 12) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 3, this.selectedItem);
        }
        if (this.mode == 10) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 4, this.selectedItem);
        }
        if (this.mode == 11) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 5, this.selectedItem);
        }
        if (this.mode == 45) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 2, this.selectedItem);
        }
        if (this.mode == 9) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 0, this.selectedItem);
        }
        if (this.mode == 7) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 1, this.selectedItem);
        }
        if (this.mode == 40) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 6, this.selectedItem);
        }
        if (this.mode == 21) {
            this.dataStore.drawMainMenu(g, dg, this.handlerArg, 7, this.selectedItem);
        }
        if (this.mode == 18 || this.mode == 19) {
            this.dataStore.drawResultScreen(g, dg, this.handlerArg);
        }
        this.dataStore.drawNumber(g, this.combo + 1, 38, 7, 0);
        // Each page shows 6 slots, starting at combo*6. Mode 18 skips the first five rows of
        // entryStats, and the search in mode 19 also starts at row 5.
        for (byte i = 0; i < 6; ++i) {
            int it = this.combo * 6 + i;
            if (this.mode == 18) {
                it += 5;
            }
            if (this.mode == 12) {
                if (this.selectedItem != null) {
                    g.setClip(7, 43, 18, 18);
                    g.drawImage(this.backBuffer, -29, -11, 20);
                }
                if (this.compareItem != null) {
                    g.setClip(43, 43, 18, 18);
                    switch (this.compareItem[0] >> 10) {
                        case 0:
                        case 9:
                            g.drawImage(this.backBuffer, 7, 7, 20);
                            break;
                        case 1:
                        case 10:
                            g.drawImage(this.backBuffer, 25, 7, 20);
                            break;
                        case 2:
                        case 12:
                            g.drawImage(this.backBuffer, 7, 25, 20);
                            break;
                        case 3:
                        case 11:
                            g.drawImage(this.backBuffer, 43, 7, 20);
                            break;
                        case 17:
                        case 18:
                        case 19:
                            g.drawImage(this.backBuffer, 43, 25, 20);
                            break;
                        case 20:
                            g.drawImage(this.backBuffer, 25, 43, 20);
                            break;
                        case 21:
                            g.drawImage(this.backBuffer, 7, 43, 20);
                            break;
                        case 22:
                            g.drawImage(this.backBuffer, 43, 43, 20);
                            break;
                    }
                }
            }
            if (it < targetSlots.length) {
                if (targetSlots[it][0] == 0) {
                    continue;
                }
                if (this.mode == 19 || this.mode == 18) {
                    this.drawFrame(g, dg, 6 + 20 * i, 19, 3, 0, targetSlots[it][0] >> 13 & 0x7, 0);
                } else {
                    g.setClip(6 + 20 * i, 19, 18, 18);
                    // Kind 3 and up uses one icon strip: subtype 1 at offset 0, other kind-3 items
                    // at 18, and higher kinds at 36. The backBuffer is offset so that the wanted
                    // 18x18 cell falls inside the clip.
                    if ((targetSlots[it][0] >> 13 & 0x7) >= 3) {
                        int j = 36;
                        if ((targetSlots[it][0] >> 13 & 0x7) == 3) {
                            if ((targetSlots[it][0] >> 10 & 0x7) == 1) {
                                j = 0;
                            } else {
                                j = 18;
                            }
                        }
                        g.drawImage(this.backBuffer, 6 + 20 * i - j, -35, 20);
                    } else {
                        int j = 6 + 20 * i;
                        // Here >>10 gives kind*8+subtype. For example 17-19 are kind 2 with
                        // subtypes 1-3, and 9-12 are kind 1.
                        switch (targetSlots[it][0] >> 10) {
                            case 0:
                            case 9:
                                g.drawImage(this.backBuffer, j - 36, -17, 20);
                                break;
                            case 1:
                            case 10:
                                g.drawImage(this.backBuffer, j - 18, -17, 20);
                                break;
                            case 2:
                            case 12:
                                g.drawImage(this.backBuffer, j - 36, 1, 20);
                                break;
                            case 3:
                            case 11:
                                g.drawImage(this.backBuffer, j, -17, 20);
                                break;
                            case 17:
                            case 18:
                            case 19:
                                g.drawImage(this.backBuffer, j, 1, 20);
                                break;
                            case 20:
                                g.drawImage(this.backBuffer, j - 18, 19, 20);
                                break;
                            case 21:
                                g.drawImage(this.backBuffer, j - 36, 19, 20);
                                break;
                            case 22:
                                g.drawImage(this.backBuffer, j, 19, 20);
                                break;
                        }
                    }
                }
            }
            if (it < targetSlots.length && targetSlots[it].length > 11) {
                short aecd = targetSlots[it][10];
                if (this.mode == 21) {
                    aecd = targetSlots[it][11];
                }
                if (aecd > 0) {
                    this.dataStore.drawNumber(g, aecd, 6 + 20 * i + 3, 32, 0);
                }
            }
        }
        g.setClip(0, 0, 128, 160);
        if (this.mode == 10 || this.mode == 7 || this.mode == 21 || this.mode == 40 || this.mode == 9 || this.mode == 11 || this.mode == 45) {
            this.dataStore.drawNumber(g, this.resources[1], 62, 128, 1);
        }
        int selected = this.combo * 6 + this.handlerArg;
        if (this.mode == 18) {
            selected = this.combo * 6 + this.handlerArg + 5;
        }
        if (selected < targetSlots.length && targetSlots[selected][0] != 0) {
            int kk = targetSlots[selected][0] >> 13 & 0x7;
            g.setColor(255, 255, 255);
            if (this.mode != 18 && this.mode != 19) {
                // The price is a 32-bit value split over two shorts, [8] high and [9] low. The low
                // word is masked so its sign is not extended: [8]=1 and [9]=-32768 give 98304.
                int price = (targetSlots[selected][8] << 16) + (targetSlots[selected][9] & '\uffff');
                if (this.mode != 7) {
                    // Every mode except 7 shows a quarter of the price.
                    price = price / 4;
                }
                if ((targetSlots[selected][0] >> 13 & 0x7) < 3) {
                    if (targetSlots[selected][7] > this.equip[2] || (this.mode == 6 && price * 4 > this.resources[1])) {
                        g.setColor(255, 0, 0);
                    }
                    if ((targetSlots[selected][6] >> this.equip[1] & 0x1) == 0) {
                        g.setColor(180, 180, 180);
                    }
                }
                // The chosen colour is saved because drawing the black shadow overwrites it.
                int alpha = g.getColor();
                g.setColor(0);
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 5, 43, 20);
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 6, 42, 20);
                g.setColor(alpha);
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 6, 43, 20);
                if (kk < 3) {
                    this.drawUnitSlots(g, targetSlots[selected], this.selectedItem);
                }
                if (kk >= 3) {
                    if (kk == 3) {
                        // This preview only lasts one frame; statPreview is zeroed after drawSlots
                        // below. The return at 257 leaves before that reset.
                        this.statPreview[(targetSlots[selected][0] >> 10 & 0x7) + 6] = targetSlots[selected][2];
                    }
                    if (kk == 5 && this.compareItem != null) {
                        this.drawUnitSlots(g, this.compareItem, targetSlots[selected]);
                        return;
                    }
                }
                if (this.mode == 7 || this.mode == 21) {
                    if (this.mode == 21) {
                        price = (targetSlots[selected][12] << 16) + (targetSlots[selected][13] & '\uffff');
                    }
                    // The floating price rises 3 px per frame while the timer counts down by one
                    // per frame.
                    if (this.priceFloatTimer > 0) {
                        if (this.mode == 9) {
                            this.dataStore.drawNumber(g, price, 125, 64 - this.priceFloatTimer * 3, 1);
                        } else if (this.mode == 7 || this.mode == 21) {
                            this.dataStore.drawNumber(g, -price, 125, 64 - (15 - this.priceFloatTimer * 3), 1);
                        }
                        --this.priceFloatTimer;
                    }
                }
                if (this.mode == 7 || this.mode == 9 || this.mode == 21) {
                    this.dataStore.drawNumber(g, price, 73, 4, 1);
                    g.setClip(49, 4, 23, 12);
                    g.drawImage(this.dataStore.iconImage, 26, 4, 20);
                }
            }
            if ((this.mode == 18 || this.mode == 19) && targetSlots[selected][0] != 0) {
                // The [5]>>7 term plus the low byte of [8], times [9] in mode 18. For [5]=256,
                // [8]=0x0103 and [9]=4 this gives 2 + 3*4 = 14. The value turns green when it
                // would take playerStats[9] past playerStats[7].
                int hpm = (targetSlots[selected][5] >> 7) + (targetSlots[selected][8] & '\u00ff');
                if (this.mode == 18) {
                    hpm = (targetSlots[selected][5] >> 7) + (targetSlots[selected][8] & '\u00ff') * targetSlots[selected][9];
                    if (this.playerStats[9] + hpm > this.playerStats[7]) {
                        g.setColor(0, 255, 0);
                    }
                }
                int weh = 0;
                if (this.mode == 19) {
                    for (int hh = 5; hh < this.entryStats.length; ++hh) {
                        if (this.entryStats[hh][1] == this.entryStats2[selected][1]) {
                            // A matching entry raises the requirement by 5 per unit of its [9].
                            weh = this.entryStats[hh][9] * 5;
                        }
                    }
                    // Red when resources[2] is below fadeTimer, or when equip[2] is below the high
                    // byte of [1] plus that increase.
                    if (this.resources[2] < this.fadeTimer || this.equip[2] < ((this.entryStats2[selected][1] >> 8) & 0xff) + weh) {
                        g.setColor(255, 0, 0);
                    }
                }
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 5, 43, 20);
                int ewrr = (targetSlots[selected][1] >> 8) + weh;
                if (this.mode == 18) {
                    short cept = targetSlots[selected][9];
                    this.dataStore.drawNumber(g, cept, 110, 45, 1);
                } else {
                    this.dataStore.drawNumber(g, ewrr, 110, 45, 1);
                }
                if (this.mode == 19) {
                    hpm = this.fadeTimer;
                }
                this.dataStore.drawNumber(g, hpm, 71, 61, 1);
                this.dataStore.drawNumber(g, this.resources[2], 7, 84, 1);
            }
            if (this.mode != 18 && this.mode != 19) {
                this.drawSlots(g);
            }
            for (int kup = 0; kup < this.statPreview.length; ++kup) {
                this.statPreview[kup] = 0;
            }
        }
    }

    private void paintStats(Graphics g, DirectGraphics dg) {
        this.dataStore.drawTabHeader(g, 0);
        this.dataStore.drawNumber(g, this.playerStats[14], 49, 12, 0);
        this.dataStore.drawNumber(g, this.playerStats[14] - this.playerStats[8], 81, 12, 0);
        this.dataStore.drawNumber(g, this.playerStats[15], 49, 27, 0);
        this.dataStore.drawNumber(g, this.playerStats[15] - this.playerStats[9], 81, 27, 0);
        this.dataStore.drawNumber(g, this.playerStats[15], 49, 27, 0);
        for (byte i = 0; i < 4; ++i) {
            this.dataStore.drawNumber(g, this.playerStats[i + 10], 49, 57 + i * 15, 0);
        }
        this.dataStore.drawNumber(g, this.equip[2], 49, 42, 0);
        this.dataStore.drawNumber(g, this.resources[2], 49, 117, 0);
    }

    /**
     * Reads the "shop" record and keeps entries of kind `type` with [9] above 0. Each entry is 10
     * shorts, so [10] of each row stays 0, followed by length-prefixed chars.
     */
    private void loadItems(short type) {
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(this.readRecord("shop", true)));
            short size = d.readShort();
            this.bookNames = new char[size][];
            this.currentTarget = new short[size][11];
            int c = 0;
            for (byte i = 0; i < size; ++i) {
                this.readShorts(d, this.currentTarget[c], 10);
                this.bookNames[c] = new char[d.readByte()];
                this.readChars(d, this.bookNames[c]);
                // c only advances for kept entries, so a rejected entry is overwritten by the next
                // one read.
                if (this.currentTarget[c][0] >> 13 == type && this.currentTarget[c][9] > 0) {
                    ++c;
                }
                if (this.currentTarget[c][0] == type) {
                    d.close();
                    return;
                }
            }
            d.close();
            // After the loop, row c holds the last rejected entry and is cleared so it is not
            // shown.
            if ((type >= 0 && type <= 10 && this.currentTarget[c][0] >> 13 != type) || (this.currentTarget[c][0] >> 13 == type && this.currentTarget[c][9] <= 0)) {
                this.bookNames[c] = null;
                this.currentTarget[c][0] = 0;
            } else {
                this.currentTarget = null;
                this.bookNames = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Kinds 3 and up with the same id are added to the existing stack; anything else takes the
     * first empty row. counter=6 signals that no row was free.
     */
    private boolean addItem(short[] arr, char[] chars, boolean buy) {
        for (int i = 0; i < this.unitStats.length; ++i) {
            if (this.unitStats[i][0] == 0) {
                for (int j = 0; j < 11; ++j) {
                    this.unitStats[i][j] = arr[j];
                }
                this.dialogs[1][i] = chars;
                return this.applyItem(this.unitStats[i], arr, buy);
            }
            if (this.unitStats[i][0] == arr[0] && (arr[0] >> 13 & 0x7) >= 3) {
                return this.applyItem(this.unitStats[i], arr, buy);
            }
        }
        this.counter = 6;
        return false;
    }

    private boolean applyItem(short[] arr, short[] tr, boolean buy) {
        // Kinds 3 and up are stacks with their count in [10], capped at 100. At the cap the count
        // stays 100, nothing is charged and counter=6.
        if ((arr[0] >> 13 & 0x7) >= 3) {
            arr[10]++;

            if (arr[10] > 100) {
                arr[10] = 100;
                this.counter = 6;
                return false;
            }
        }
        if (buy) {
            // The purchase lowers resources[1] and mapHeight by the same amount; in mode 21 the
            // price comes from [12]/[13] and is also added to exp.
            int price = (tr[8] << 16) + (tr[9] & '\uffff');
            if (this.mode == 21) {
                price = (tr[12] << 16) + (tr[13] & '\uffff');
                this.exp += price;
            }
            this.resources[1] -= price;
            this.mapHeight -= price;
        }
        return true;
    }

    private void applyEffect(int index, int effect) {
        switch (effect) {
            case 0: {

                // The refund uses only the low word [9], divided by 4: [9]=400 returns 100.
                // resources[1] and mapHeight are changed together, as in applyItem.
                this.resources[1] += (this.unitStats[index][9] & '\uffff') / 4;
                this.mapHeight += (this.unitStats[index][9] & '\uffff') / 4;
                int sf;
                if ((sf = this.unitStats[index][0] >> 13 & 0x7) == 1 || sf == 2) {
                    this.removeItem(index);
                } else if (sf >= 3 && --this.unitStats[index][10] <= 0) {
                    this.removeItem(index);
                }
                break;
            }
            case 1:
            case 2: {
                // Bits 7-9 give the party slot: 1 maps to 0, 2 and 3 both map to 1, and 4 maps to
                // 2.
                int aecx = ((this.unitStats[index][0] & 896) >> 7) - 1;
                // Equipping needs [7] no greater than equip[2] and bit equip[1] of mask [6] set,
                // the same tests that colour the name red or grey in drawItems.
                if (this.unitStats[index][7] > this.equip[2] || (this.unitStats[index][6] >> this.equip[1] & 0x1) == 0) {
                    this.counter = 9;
                    return;
                }
                if (aecx > 1) {
                    --aecx;
                }
                short[] reed = new short[11];
                // An occupied party slot is swapped with the inventory row, and the name swaps
                // with it. The old party item is nonzero, so the move below is skipped.
                if (this.partyStats[aecx][0] > 0) {
                    for (int i = 0; i < 11; ++i) {
                        reed[i] = this.partyStats[aecx][i];
                        this.partyStats[aecx][i] = this.unitStats[index][i];
                        this.unitStats[index][i] = reed[i];
                    }
                    char[] asdf = this.dialogs[0][aecx];
                    this.dialogs[0][aecx] = this.dialogs[1][index];
                    this.dialogs[1][index] = asdf;
                }
                // Into an empty slot the item is moved, and its inventory row is closed up.
                if (this.partyStats[aecx][0] == 0) {
                    for (int i = 0; i < 11; ++i) {
                        this.partyStats[aecx][i] = this.unitStats[index][i];
                    }
                    this.dialogs[0][aecx] = this.dialogs[1][index];
                    this.removeItem(index);
                    break;
                }
                break;
            }
            case 3: {
                // Only kind-3 items with a stock above zero are used. Subtypes 1 and 2 lower
                // playerStats[8] or [9], floored at 0. In a menu the stock is still spent but the
                // stat is left alone.
                if (this.unitStats[index][10] > 0 && (this.unitStats[index][0] >> 13 & 0x7) == 3) {
                    switch (this.unitStats[index][0] >> 10 & 0x7) {
                        case 1:
                            if (!this.inMenu) {
                                this.playerStats[8] -= this.unitStats[index][2];
                                if (this.playerStats[8] < 0) {
                                    this.playerStats[8] = 0;
                                }
                            }
                            if (--this.unitStats[index][10] <= 0) {
                                this.removeItem(index);
                                break;
                            }
                            break;
                        case 2:
                            if (!this.inMenu) {
                                this.playerStats[9] -= this.unitStats[index][2];
                                if (this.playerStats[9] < 0) {
                                    this.playerStats[9] = 0;
                                }
                            }
                            if (--this.unitStats[index][10] <= 0) {
                                this.removeItem(index);
                                break;
                            }
                            break;
                    }
                }
                break;
            }
        }
        this.recalcStats(0);
    }

    /**
     * Later rows are shifted up and the last row is zeroed, keeping used rows contiguous. addItem
     * relies on this because it stops at the first empty row.
     */
    private void removeItem(int in) {
        for (int i = in; i < this.unitStats.length - 1; ++i) {
            for (int j = 0; j < this.unitStats[i].length; ++j) {
                this.unitStats[i][j] = this.unitStats[i + 1][j];
            }
            this.dialogs[1][i] = this.dialogs[1][i + 1];
        }
        for (int i = 0; i < this.unitStats[0].length; ++i) {
            this.unitStats[this.unitStats.length - 1][i] = 0;
        }
        this.dialogs[1][this.unitStats.length - 1] = null;
    }

    private void refreshVisibleItems() {
        if (!this.finished && !this.blocked) {
            // There are 24 slots, so at most 24 objects can be listed at once. Unused slots hold
            // -100.
            this.counterStage = new short[24];
            this.dialogs[14] = new char[24][];
            for (byte i = 0; i < this.counterStage.length; ++i) {
                this.counterStage[i] = -100;
            }
            this.questStage = 0;
            for (short i = 1; i < 100; ++i) {
                // Rows 1 to 99 are scanned and row 0 is never listed. -100 marks an empty object,
                // and only positions strictly inside the 128x160 screen relative to the camera
                // count.
                if (this.mapObjects[i][0] != -100 && this.mapObjects[i][3] - this.camera[0] > 0 && this.mapObjects[i][3] - this.camera[0] < 128 && this.mapObjects[i][4] - this.camera[1] > 0 && this.mapObjects[i][4] - this.camera[1] < 160) {
                    this.counterStage[this.questStage] = i;
                    this.dialogs[14][this.questStage] = this.dialogs[4][i];
                    ++this.questStage;
                }
            }
            // With nothing visible both lists become null and counter=3.
            if (this.questStage == 0) {
                this.dialogs[14] = null;
                this.counterStage = null;
                this.counter = 3;
            }
            return;
        }
    }

    private DataInputStream runScript(byte[] archimboldo) {
        try {
            DataInputStream pndsls = new DataInputStream(new ByteArrayInputStream(archimboldo));
            pndsls.readShort();
            pndsls.readByte();
            byte blocks = pndsls.readByte();
            int eee2 = 0;
            // Block layout: a short, then condition entries of (joiner byte, condition byte,
            // operand), ended by a joiner of -1, then a length short and the payload. The result
            // is null when no block passes or any read throws.
            while (eee2 < blocks) {
                pndsls.readShort();
                boolean w3 = false;
                while (true) {
                    boolean ad = false;
                    byte w2 = pndsls.readByte();
                    if (w2 == -1) {
                        // conditions failed: skip this block's payload
                        if (!w3) {
                            // The length short lets a failed block be passed over without parsing
                            // its payload, leaving the stream at the next block.
                            pndsls.skip(pndsls.readShort());
                            ++eee2;
                            break;
                        }
                        pndsls.readShort();
                        byte f1 = pndsls.readByte();
                        // A negative count both turns the bonus on and gives the count, so -2
                        // means two texts with a bonus section after them.
                        if (f1 < 0) {
                            this.bonusActive = true;
                            f1 *= -1;
                        }
                        if (f1 > 0) {
                            this.chapterText = new char[f1][][][];
                            // With more than three entries the last one is read as plain chars
                            // into extraText, so chapterText[f1 - 1] stays null.
                            if (f1 > 3) {
                                for (byte arka = 0; arka < f1 - 1; ++arka) {
                                    this.chapterText[arka] = this.readCharString(pndsls.readByte() & 0xFF, pndsls, null);
                                }
                                this.extraText = new char[pndsls.readByte() & 0xFF];
                                this.readChars(pndsls, this.extraText);
                            } else {
                                for (byte arka = 0; arka < f1; ++arka) {
                                    this.chapterText[arka] = this.readCharString(pndsls.readByte() & 0xFF, pndsls, null);
                                }
                            }
                        }
                        // bonusActive is set here and never cleared in this method, so the bonus
                        // short and byte are read whenever it is already true.
                        if (this.bonusActive) {
                            pndsls.readShort();
                            this.bonusTimer = pndsls.readByte();
                            this.bonusCounter = 0;
                        }
                        // The stream is handed back positioned just after the texts, so the caller
                        // reads the rest of the block from there.
                        return pndsls;
                    }
                    byte cond = pndsls.readByte();
                    switch (cond & 127) {
                        case 4: {
                            short stc = pndsls.readShort();
                            byte count = pndsls.readByte();

                            // Only the first 30 rows of unitStats are searched, so unitStats needs
                            // at least 30 rows. Kinds below 3 match on id alone; stackable kinds
                            // also need at least count in [10].
                            for (int i = 0; i < 30; ++i) {
                                if (stc == this.unitStats[i][0]) {
                                    if(this.unitStats[i][10] >= count || (this.unitStats[i][0] >> 13 & 7) < 3) {
                                        ad = true;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 0:
                        case 1:
                        case 2: {
                            // These three cases compare the 2-bit flag at the operand with the
                            // case number itself.
                            ad = (decodeIndex(pndsls.readShort()) == (cond & 127));
                            break;
                        }
                        case 68: {
                            ad = (pndsls.readByte() == heroStatAttr);
                            break;
                        }
                        case 67: {
                            ad = (pndsls.readInt() > this.myAttr4 - playerStats[5]);
                            break;
                        }
                        case 66: {
                            ad = (pndsls.readInt() < playerStats[5]);
                            break;
                        }
                        case 65: {
                            ad = (pndsls.readInt() < myAttr4);
                            break;
                        }
                        case 32: {
                            ad = (pndsls.readByte() == equip[1]);
                            break;
                        }
                        case 16: {
                            ad = (pndsls.readByte() <= equip[2]);
                            break;
                        }
                        case 8: {
                            ad = (resources[1] >= pndsls.readInt());
                            break;
                        }
                    }
                    // The high bit of the condition byte negates the test; the low seven bits pick
                    // it, so 0x84 means "case 4 is not met".
                    if ((cond & 0x80) != 0x0) {
                        ad = (ad == false);
                    }
                    // w3 starts false for every block, so its first condition must use joiner 1
                    // (OR) to count; with joiner 0 (AND) the block can never pass.
                    switch (w2) {
                        case 0: {
                            w3 = (ad && w3);
                            break;
                        }
                        case 1: {
                            w3 = (ad || w3);
                            break;
                        }
                    }
                }
            }
            pndsls.close();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Bits 2-15 pick a byte of bitmaskBytes and bits 0-1 pick one of its four 2-bit fields. For
     * index 6 that is byte 1 and field 2 (bits 4-5). The byte index is also left in inputTimer.
     */
    private int decodeIndex(short index) {
        int zack = 0;
        this.inputTimer = (short)(index >> 2 & 16383);
        zack = (this.bitmaskBytes[index >> 2 & 16383] >> ((index & 3) << 1) & 3);
        return zack;
    }

    /**
     * Shadows are drawn one pixel left and one pixel up, then the text in colour. Anchor 33 is
     * HCENTER|BOTTOM.
     */
    private static void drawOutlinedText(Graphics g, char[] script, int x, int y, int col) {
        g.setColor(0);
        g.drawChars(script, 0, script.length, x - 1, y, 33);
        g.drawChars(script, 0, script.length, x, y - 1, 33);
        g.setColor(col);
        g.drawChars(script, 0, script.length, x, y, 33);
    }

    private void trimCache(int level) {
        try {
            System.gc();
            switch (level) {
                case -1:
                case 0: {
                    loadSprites("h");
                    break;
                }
                case 1: {
                    loadSprites("s");
                    break;
                }
                case 3: {
                    // Clears cache entries downward from 240 and stops at the first null or at
                    // 100, so entries 0-100 are kept. Level 2 only runs gc.
                    for (int i = 240; i > 100 && this.imageCache[i] != null; --i) {
                        this.imageCache[i] = null;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }
}
