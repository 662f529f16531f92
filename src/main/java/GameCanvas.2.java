import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主画布类
 * 扩展自Nokia的FullCanvas（全屏画布），处理用户按键输入并按当前游戏模式分发
 */
public final class GameCanvas extends FullCanvas {
    public boolean active;
    public boolean keyLocked;
    public short statusValue;
    public int[] valueTable;
    private int flashFrames = 0;
    public char[][] dialogText;
    public boolean blocked;
    public boolean active2;
    public int mapWidth;
    private int pendingKey;
    private boolean toggled;
    public byte[] menuSizes;
    public int cursor;
    public MenuRenderer dataStore;
    public char[][][] dialogLines;
    public byte dialogPos;
    public byte frameCounter;
    public boolean dirty;
    public byte[] dataTable;
    public short[] selectedItem;
    public short[] carriedRecord;
    public byte bonusFlag;
    public int bonusTimer;
    public int bonusCounter;
    public byte battleState;
    public byte currentSlot;
    public boolean active3;
    public boolean started;
    public boolean fadingIn;
    public byte mapIndex;
    public boolean busy3;
    public byte[] cardLevels;
    public int maxFrames;
    public short[][] unitStats;
    public short[][] partyStats;
    public short[][] shopItems;
    public boolean editEnabled;
    public int selectOffset;
    public char[][][] dialogTable;
    public byte levelValue;
    public Image backgroundImage;
    public boolean busy4;
    public boolean connected;
    public short[] busy;
    public short[][] unitStats2;
    public boolean hasTarget;
    public byte currentHero;
    public boolean dead;
    public boolean abilityReady;
    public boolean commandMode;
    public boolean drawHud;
    public boolean actingPhase;
    public byte cursor2;
    public boolean autoMode;
    public boolean canRun;
    public boolean confirmPending;
    public boolean hasItems;
    public boolean finished;
    public char[] labelChars;
    public byte cursor3;
    public boolean inMenu;
    public boolean cleared;
    public char[] banner;
    public boolean flagK;
    public MIDlet midlet;
    public Random rnd;
    public NetworkWorker turnData;
    public byte dirtyMask;
    public char[][] eventText;
    public char[][] areaNames;
    public char[][][] dialogs;
    public char[][][] activeScript;
    public char[][][][] chapterText;
    public byte[][] doorData;
    public byte comboCounter;
    public byte cursorIndex;
    public byte cursorRow;
    public byte columnCursor;
    public byte frame;
    public byte idx;
    public byte counter;
    public byte maxTicks;
    public short[][][] animFrames2;
    public byte activeSlot;
    public short[] playerStats;
    public int[] resources;
    public byte[] equip;
    public short[][] heroStats;
    public short[][] entryStats;
    public short[][] entries;
    public char[][] entryNames;
    public char[][] entryNames2;
    public int fadeTimer;
    public byte[][] bagEntries;
    public byte[][] attrs;
    public short[][] deckTemplates;
    public byte bagIdx;
    public boolean fading;
    public boolean flagN;
    public boolean flagO;
    public short[] pendingEvent;
    public byte flagP;
    public DataInputStream dataStream;
    public char[][] shopItemNames;
    public byte archiveIndex;
    public boolean[] enabled;
    public boolean battleStarted;
    public byte mode;
    public int lineOffset;

    /**
     * 键盘按键处理方法 - 根据当前游戏模式和状态分发按键事件
     *
     * @param k 按键代码，来自Canvas的标准按键常量
     */
    public final void keyPressed(int k) {
        // While in the battle menu, all keys are ignored if the current hero's busy entry is -2.
        if (inMenu && busy[currentHero] == -2) {
            return;
        }

        // 左右方向键在各个列表页之间循环切换
        if (active2 && (k == -3 || k == -4)) {
            if (k == -3) {
                mapWidth--;
                if (mapWidth < 0) mapWidth = 3;
            }
            if (k == -4) {
                mapWidth++;
                if (mapWidth > 3) mapWidth = 0;
            }

            switch (mapWidth) {
                case 0:
                    setMode(6);
                    break;
                case 1:
                    setMode(44);
                    break;
                case 2:
                    setMode(23);
                    break;
                case 3:
                    setMode(13);
                    break;
                default:
                    break;
            }
        }

        // An open dialog in mode 0 takes every key. Up and down scroll, clamped to the first and
        // last line. Select or right soft key closes it.
        if (mode == 0 && dialogLines != null) {
            if (k == 50 || k == -1) {
                if (dialogPos > 0) {
                    dialogPos--;
                }
                return;
            } else if (k == 56 || k == -2) {
                if (dialogPos < dialogLines.length - 1) {
                    dialogPos++;
                }
                return;
            } else if (k == 53 || k == -7) {
                dialogLines = null;
                return;
            }
            if (dialogLines != null) {
                return;
            }
        }

        // Outside mode 40 the digit keys are remapped to navigation codes: 7 to -7, 5 to -6, 2 up,
        // 8 down, 4 left, 6 right. Mode 40 keeps raw digits for number entry. In every other mode
        // the later digit comparisons are therefore reached through the remapped codes.
        if (mode != 40) {
            if (k == 55) {
                k = -7;
            }

            if (k == 53) {
                k = -6;
            }

            if (k == 50) {
                k = -1;
            }

            if (k == 56) {
                k = -2;
            }

            if (k == 52) {
                k = -3;
            }

            if (k == 54) {
                k = -4;
            }
        }


        // Soft keys reset the slide offset to 50 before any mode handling, even when the key is
        // consumed later.
        if (k == -6 || k == -7) {
            dataStore.slideOffset = 50;
            dataStore.setOffsetMode(k);
        }

        // Any key clears a pending counter, except in mode 8 or while fading.
        if (counter != 0 && mode != 8) {
            if (!fading) {
                counter = 0;
            }
        }

        // Each key advances one page of dialogTable. Past the last page the table is cleared, and
        // when connected the MIDlet exits.
        if (dialogTable != null) {
            frameCounter++;

            if (frameCounter >= dialogTable.length) {
                dialogTable = null;
                frameCounter = 0;

                if (connected) {
                    midlet.notifyDestroyed();
                }
            }

            return;
        }

        // The banner takes every key. -6 sends 129 only when cursor3 is negative and sets it to 1.
        // -7 sends 130. Both close the banner.
        if (banner != null) {
            if (k == -6) {
                if (cursor3 < 0) {
                    cursor3 = 1;
                    sendPacket((short) 129);
                }

                banner = null;
            }

            if (k == -7) {
                sendPacket((short) 130);
                banner = null;
            }

            return;
        }

        // '1' cycles selectOffset through -1, 0 and 1.
        if (k == '1' && mode == 5) {
            selectOffset++;
            if (selectOffset > 1) {
                selectOffset = -1;
            }
        }

        // '0' opens submenu 5 directly.
        if (k == '0' && mode == 5) {
            cursor = 5;
            cursorRow = 0;
            columnCursor = 0;
            cursorIndex = 0;
            flagO = true;
            flagN = true;
            return;
        }

        // In the finished state only -7 acts. Counter 5 keeps 53 from being sent twice.
        if (finished && mode == 5) {
            if (!flagN && !active3) {
                if (counter == 5) {
                    return;
                }

                if (k == -7) {
                    counter = 5;
                    sendPacket((short) 53);
                }

                return;
            }
        }

        if (blocked && mode == 5) {
            if (!flagN && !active3) {
                if (k == -7) {
                    sendPacket((short) 56);
                    counter = 14;
                }

                return;
            }
        }

        // hasItems swallows every later key. It is set at 825 and 1042.
        if (hasItems) {
            return;
        }

        // '#' sends 132 while cursor3 is 0 or above, and moves 0 to -1.
        if (cursor3 >= 0 && k == '#' && mode == 5) {
            sendPacket((short) 132);

            if (cursor3 == 0) {
                cursor3 = -1;
            }
        }

        if (cursor3 > 0 && mode == 5 && !active3 && !flagN && !flagO) {
            activeScript = null;
            return;
        }

        if (cursor3 > 0 && counter > 0) {
            return;
        }

        // The handlers below run only when no target, acting phase, start or fade-in is pending.
        if (!hasTarget && !actingPhase && !started && !fadingIn) {
            if (drawHud) {
                handleTargetKey(k);

                if (k == -6) {
                    advanceTurn(findSlot(currentHero));
                }

                if (k == -7) {
                    drawHud = false;
                    commandMode = true;
                    abilityReady = false;
                    dead = false;
                }

                return;
            }

            if (cleared) {
                return;
            }

            if (mode == -1) {
                return;
            }

            if (mode == 5 && k == '*') {
                if (!finished) {
                    setMode(20);
                }

                return;
            }

            if (!flagN && mode == 5 && k == 51) {
                flagK = !flagK;
                lineOffset = 0;
                return;
            }

            if (!flagN && mode == 5 && k == '9') {
                refreshVisibleItems();
                return;
            }

            // While fading, -6 keeps the current bag entry's first byte in cursorRow, sends 24 and
            // enters mode -1.
            if (mode == 5 && activeScript == null && fading) {
                if (k == -6) {
                    cleared = true;
                    counter = 0;
                    cursorRow = bagEntries[bagIdx][0];
                    sendPacket((short) 24);
                    setMode(-1);
                    return;
                }
            }

            if (mode == 0) {
                scrollMenu(k, 3);

                if (k == -6) {
                    if (cursorIndex == 0) {
                        MainProg.display.setCurrent(MainProg.registerForm);
                    }

                    if (cursorIndex == 1) {
                        openPage(8, 10);
                    }

                    if (cursorIndex == 2) {
                        midlet.notifyDestroyed();
                    }
                }
            }

            if (mode == 1) {
                scrollMenu(k, areaNames.length);

                if (k == -6) {
                    activeSlot = 0;
                    setMode(2);
                }

                return;
            }

            if (mode == 2) {
                scrollMenu(k, dialogs[activeSlot].length);

                if (k == -6) {
                    // The host is set before packet 16 is sent. dialogs is then replaced by a
                    // 1-by-3 array before stage 0 starts.
                    turnData.host = new String(activeScript[activeSlot][cursorIndex]);
                    sendPacket((short) 16);
                    setMode(-1);
                    dialogs = new char[1][3][];
                    beginStage(0);
                }

                if (k == -7) {
                    activeSlot = 0;
                    setMode(1);
                }

                return;
            }

            if (mode == 42) {
                if (k == -3 || k == 52) {
                    cursorIndex = 0;
                    areaNames = loadTextTable("sm0", 4, 11, 0);
                }

                if (k == -4 || k == 54) {
                    cursorIndex = 1;
                    areaNames = loadTextTable("sm0", 4, 11, 0);
                }

                if (k == -6 && k == -6) {
                    MainProg.inputBox.inputMode = 1;
                    ((TextBox) MainProg.inputBox).setMaxSize(4);
                    MainProg.display.setCurrent(MainProg.inputBox);
                }

                if (k == -7) {
                    maxTicks = 41;
                    started = true;
                }
            }

            if (mode == 41) {
                if (k == -3) {
                    pendingKey = -1;
                    cursorIndex = 0;
                }

                if (k == -4 && dialogs[0][0] != null) {
                    pendingKey = 0;
                }

                // pendingKey -1 means the left column, where cursorIndex is 0..2. Otherwise it
                // indexes dialogs[0] and moves only onto non-null entries, at most index 2.
                if (k == -1 || k == 52) {
                    if (pendingKey == -1) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 0;
                        }
                    } else {
                        if (pendingKey > 0 && dialogs[0][pendingKey - 1] != null) {
                            pendingKey--;
                        }
                    }
                }

                if (k == -2 || k == 54) {
                    if (pendingKey == -1) {
                        cursorIndex++;
                        if (cursorIndex > 2) {
                            cursorIndex--;
                        }
                    } else {
                        if (pendingKey != -1 && pendingKey < 2 && dialogs[0][pendingKey + 1] != null) {
                            pendingKey++;
                        }
                    }
                }

                if (mode == 41) {
                    if (pendingKey == -1) {
                        if (k == -6) {
                            if (dialogs[0][cursorIndex] != null) {
                                idx = cursorIndex;
                                sendPacket((short) -55);
                                MainProg.registerForm = null;
                                char[] type = dialogs[0][cursorIndex];
                                // dialogs is rebuilt with 18 rows. Row 4 holds 100 slots, with the
                                // chosen entry at 0.
                                dialogs = new char[18][][];
                                dialogs[4] = new char[100][];
                                dialogs[4][0] = type;
                                areaNames = null;
                                setMode(-1);
                                backgroundImage = null;
                                beginStage(3);
                            } else {
                                maxTicks = 42;
                                areaNames = loadTextTable("sm0", 4, 11, 0);
                                started = true;
                            }
                        }
                    } else {
                        // Deleting needs two -6 presses. The first arms toggled, the second sends
                        // -4 for the entry in idx. Stepping below 0 returns to the left column.
                        if (k == -6) {
                            if (toggled) {
                                idx = (byte) pendingKey;
                                sendPacket((short) -4);
                                pendingKey--;
                                if (pendingKey < 0) {
                                    cursorIndex = 0;
                                }

                                toggled = false;
                            } else {
                                toggled = true;
                            }
                        }

                        if (k == -7) {
                            toggled = false;
                            maxTicks = 41;
                        }
                    }
                }
            }

            if (mode == 5) {
                if (active3) {
                    if (k == -3 || k == 52) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 0;
                        }
                    }

                    if (k == -4 || k == 54) {
                        cursorIndex++;
                        if (cursorIndex > 3) {
                            cursorIndex = 3;
                        }
                    }

                    if (k == -1 || k == 50) {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        }
                    }

                    if (k == -2 || k == 56) {
                        cursorRow++;
                        if (cursorRow > 2) {
                            cursorRow = 2;
                        }
                    }

                    if (k == -6 || k == 53) {
                        active3 = false;
                        // The grid is 4 columns by 3 rows. The chosen cell becomes row * 4 +
                        // column + 6, giving 6..17. For example, row 2, column 3 gives 17, which
                        // stays in cursorIndex for the input box.
                        cursorIndex = (byte) (cursorRow * 4 + cursorIndex + 6);
                        MainProg.display.setCurrent(MainProg.inputBox);
                    }

                    if (k == -7) {
                        active3 = false;
                        MainProg.display.setCurrent(MainProg.inputBox);
                    }

                    return;
                }

                if (pendingEvent != null) {
                    scrollMenu(k, dialogs[14].length);
                    if (k == -6) {
                        if (pendingEvent[comboCounter * columnCursor + cursorIndex] >= 0) {
                            labelChars = dialogs[4][pendingEvent[cursorIndex]];
                            cursor = 4;
                            cursorRow = 0;
                            columnCursor = 0;
                            cursorIndex = 0;
                            flagO = true;
                            flagN = true;
                            pendingEvent = null;
                            dialogs[14] = null;
                        }
                    }

                    if (k == -7) {
                        cursorRow = 0;
                        columnCursor = 0;
                        cursorIndex = 0;
                        pendingEvent = null;
                        dialogs[14] = null;
                    }

                    return;
                }

                if (activeScript != null) {
                    try {
                        if (k == -6) {
                            // The first -6 only sets mapIndex to 100. The next one moves to the
                            // following frame. Past the last frame, the script either ends or
                            // moves on to the next chapter.
                            if (mapIndex < 100) {
                                mapIndex = 100;
                                return;
                            }

                            mapIndex = 0;
                            frame++;
                            if (frame >= activeScript.length) {
                                if (chapterText == null || archiveIndex == 0 || archiveIndex == chapterText.length - 2) {
                                    activeScript = null;
                                    chapterText = null;
                                    if (dirty) {
                                        loadState(dataStream);
                                    } else if (dataStream != null) {
                                        dataStream.close();
                                        dataStream = null;
                                    }

                                    dirty = false;
                                    archiveIndex = 0;
                                } else {
                                    // Reaching the third-to-last chapter consumes a short and the
                                    // bonus timer byte from the stream before loadState reads the
                                    // rest. This order must match the stream layout.
                                    if (archiveIndex == chapterText.length - 3 && dataStream != null) {
                                        dataStream.readShort();
                                        bonusTimer = dataStream.readByte();
                                        bonusCounter = 0;
                                        loadState(dataStream);
                                    }

                                    archiveIndex++;
                                    activeScript = chapterText[archiveIndex];
                                }

                                frame = 0;
                            }
                        }

                        if (k == -7) {
                            if (chapterText != null && archiveIndex == chapterText.length - 3 && dataStream != null) {
                                archiveIndex = 0;
                                if (dirty) {
                                    loadState(dataStream);
                                }

                                if (dataStream != null && !dirty) {
                                    // Skipping from the third-to-last chapter jumps past a
                                    // length-prefixed block. It only reads the timer and state
                                    // when that length is positive.
                                    short length = dataStream.readShort();
                                    if (length > 0) {
                                        dataStream.skip(length);
                                        bonusTimer = dataStream.readByte();
                                        bonusCounter = 0;
                                        loadState(dataStream);
                                    }
                                }

                                activeScript = chapterText[archiveIndex];
                            } else {
                                activeScript = null;
                                chapterText = null;
                                if (dataStream != null) {
                                    dataStream.close();
                                    dataStream = null;
                                }

                                archiveIndex = 0;
                            }

                            frame = 0;
                            dirty = false;
                        }

                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }

                // No script is running here, so the stream reference is released.
                dataStream = null;
                if (flagN) {
                    if (flagO) {
                        // Submenu rows wrap within menuSizes[cursor - 1], so cursor must be 1..7,
                        // matching switch cases 0..6.
                        if (k == -1) {
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = (byte) (menuSizes[cursor - 1] - 1);
                            }
                        }

                        if (k == -2) {
                            cursorIndex++;
                            if (cursorIndex >= menuSizes[cursor - 1]) {
                                cursorIndex = 0;
                            }
                        }

                        if (k == -6) {
                            switch (cursor - 1) {
                                case 0:
                                    if (finished) {
                                        break;
                                    }
                                    if (cursorIndex == 0) {
                                        setMode(10);
                                    }

                                    if (cursorIndex == 1) {
                                        setMode(11);
                                    }

                                    if (cursorIndex == 2) {
                                        setMode(12);
                                    }

                                    if (cursorIndex == 3) {
                                        // Entry 3 needs battleState 0 and equip[2] above 10.
                                        if (battleState != 0 || equip[2] <= 10) {
                                            return;
                                        }
                                        setMode(40);
                                    }

                                    if (cursorIndex == 4) {
                                        if (keyLocked) {
                                            return;
                                        }
                                        // With deckTemplates loaded, entry 4 marks the player
                                        // blocked, sends 55 and sets bit 0x2000 on the hero.
                                        // Otherwise it only sets counter 13.
                                        if (deckTemplates != null) {
                                            blocked = true;
                                            sendPacket((short) 55);
                                            heroStats[0][5] |= 0x2000;
                                            break;
                                        }
                                        counter = 13;
                                    }
                                    break;

                                case 1:
                                    if (cursorIndex == 0 && cursor3 == -1) {
                                        dataStream = runScript(attrs[flagP]);
                                        if (dataStream != null) {
                                            selectPage();
                                        }
                                    }

                                    if (cursorIndex == 1) {
                                        // The low 3 bits of the object's first byte give its
                                        // level. Levels 0..2 open the item list with level + 1, so
                                        // 2 loads 3. Higher levels set counter 10.
                                        if ((attrs[flagP][0] & 7) < 3) {
                                            loadItems((short) ((attrs[flagP][0] & 7) + 1));
                                            setMode(7);
                                        } else {
                                            counter = 10;
                                        }
                                    }

                                    if (cursorIndex == 2) {
                                        if ((attrs[flagP][0] & 7) < 3) {
                                            setMode(9);
                                        } else {
                                            counter = 10;
                                        }
                                    }

                                    if (cursorIndex == 3) {
                                        active = true;
                                        // Entry 3 checks the low 4 bits. Only value 6 sends 210.
                                        if ((attrs[flagP][0] & 0xf) == 6) {
                                            sendPacket((short) 210);
                                            break;
                                        }
                                        counter = 10;
                                    }
                                    break;

                                case 2:
                                    // Case 2 returns directly, so the shared resets at 912 do not
                                    // run for it.
                                    if (cursorIndex < 5 && cursorIndex != 1) {
                                        active2 = true;
                                        mapWidth = cursorIndex;
                                    }

                                    if (cursorIndex == 0) {
                                        setMode(6);
                                    }

                                    if (cursorIndex == 1) {
                                        setMode(45);
                                    }

                                    if (cursorIndex == 2) {
                                        setMode(44);
                                    }

                                    if (cursorIndex == 3) {
                                        setMode(23);
                                    }

                                    if (cursorIndex == 4) {
                                        setMode(13);
                                    }

                                    if (cursorIndex == 5) {
                                        setMode(18);
                                    }

                                    cursorIndex = 0;
                                    flagN = false;
                                    flagO = false;
                                    return;

                                case 3:
                                    if (cursorIndex == 5) {
                                        sendPacket((short) 106);
                                    }

                                    if (cursorIndex == 4) {
                                        // The label goes into the first free slot of ten in
                                        // dialogs[2]. If all ten are taken, nothing is stored or
                                        // sent.
                                        for (int i = 0; i < 10; i++) {
                                            if (dialogs[2][i] == null) {
                                                dialogs[2][i] = labelChars;
                                                sendPacket((short) -10);
                                                if (cursorIndex == 5) {
                                                    sendPacket((short) 106);
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    if (cursorIndex == 2 && !autoMode && busy4) {
                                        sendPacket((short) 20);
                                    }

                                    if (cursorIndex == 1) {
                                        sendPacket((short) 50);
                                        hasItems = true;
                                    }

                                    if (cursorIndex == 0) {
                                        MainProg.inputBox.inputMode = 2;
                                        cursorRow = 0;
                                        cursorIndex = 0;
                                        active3 = true;
                                    }
                                    break;

                                case 4:
                                    if (cursorIndex == 5) {
                                        if (dialogs[2][0] != null) {
                                            setMode(13);
                                        }
                                        return;
                                    }

                                    if (cursorIndex == 0) {
                                        MainProg.inputBox.inputMode = 255;
                                    }

                                    if (cursorIndex == 4) {
                                        MainProg.inputBox.inputMode = 252;
                                    }

                                    if (cursorIndex == 1) {
                                        MainProg.inputBox.inputMode = 253;
                                    }

                                    if (cursorIndex == 2) {
                                        MainProg.inputBox.inputMode = 250;
                                    }

                                    if (cursorIndex == 3) {
                                        MainProg.inputBox.inputMode = 251;
                                    }

                                    if (cursorIndex == 6) {
                                        MainProg.inputBox.inputMode = 249;
                                    }

                                    active3 = true;
                                    cursorIndex = 0;
                                    cursorRow = 0;
                                    break;

                                case 5:
                                    if (cursorIndex == 0) {
                                        setMode(15);
                                    }

                                    if (cursorIndex == 1) {
                                        sendPacket((short) 214);
                                    }

                                    if (cursorIndex == 2) {
                                        MainProg.inputBox.inputMode = 217;
                                        ((TextBox) MainProg.inputBox).setString("对方手机号");
                                        MainProg.display.setCurrent(MainProg.inputBox);
                                    }
                                    break;

                                case 6:
                                    if (cursorIndex == 1) {
                                        // Removing slot activeSlot shifts the later entries up and
                                        // clears slot 9, so activeSlot must be 0..9.
                                        for (int i = activeSlot; i < 9; i++) {
                                            dialogs[2][i] = dialogs[2][i + 1];
                                        }

                                        dialogs[2][9] = null;
                                        sendPacket((short) -10);
                                    }

                                    if (cursorIndex == 0) {
                                        MainProg.inputBox.inputMode = 3;
                                        labelChars = dialogs[2][activeSlot];
                                        cursorRow = 0;
                                        cursorIndex = 0;
                                        active3 = true;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            flagN = false;
                            flagO = false;
                            active2 = false;
                            cursorIndex = 0;
                        }

                        if (k == -7) {
                            flagN = false;
                            setMode(5);
                            flagO = false;
                            active2 = false;
                        }

                        return;
                    }

                    if (k == -1) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 5;
                        }
                    }

                    if (k == -2) {
                        cursorIndex++;
                        if (cursorIndex > 5) {
                            cursorIndex = 0;
                        }
                    }

                    if (k == -6) {
                        // An object counts as nearby when its grid coordinates times 16 are within
                        // 24 of the hero on both axes. For example, attrs x 10 gives 160 and
                        // accepts hero x from 136 to 184. The last match wins flagP.
                        boolean nearby = false;
                        if (attrs != null) {
                            for (byte i = 0; i < attrs.length; i++) {
                                if (Math.abs((attrs[i][1] << 4) - heroStats[0][1]) < 25
                                        && Math.abs((attrs[i][2] << 4) - heroStats[0][2]) < 25) {
                                    nearby = true;
                                    flagP = i;
                                }
                            }
                        }

                        // Entry 3 refreshes the visible items instead of opening a submenu.
                        if (cursorIndex == 3) {
                            refreshVisibleItems();
                            columnCursor = 0;
                            cursorRow = 0;
                            cursorIndex = 0;
                            flagN = false;
                            return;
                        }

                        // Menu 2 is allowed only when something is nearby. Every other menu opens
                        // freely, and a refusal sets counter 1.
                        if (cursorIndex == 1 && nearby || cursorIndex != 1) {
                            cursor = cursorIndex + 1;
                            cursorIndex = 0;
                            flagO = true;
                        } else {
                            counter = 1;
                        }
                    }

                    if (k == -7) {
                        flagN = false;
                        cursorIndex = 0;
                    }

                    return;
                }

                if (k == -6) {
                    flagN = true;
                    return;
                }

                // Any other key is kept in idx for map movement and is cleared on release.
                idx = (byte) k;
                handleMapKey(k, (byte) 6);
            }

            if ((mode == 6 || mode == 44) && k == -7) {
                setMode(5);
            }

            if (mode == 45) {
                navigate(k, 0);
                // addItem with false must succeed before the member's five stats and name are
                // cleared.
                if (k == -6 && addItem(partyStats[cursorIndex], dialogs[0][cursorIndex], false)) {
                    for (int item = 0; item < 5; item++) {
                        partyStats[cursorIndex][item] = 0;
                    }

                    dialogs[0][cursorIndex] = null;
                    recalcStats(0);
                    packStatusWord();
                    // dirtyMask 15 sets all four low bits before -6 is sent.
                    dirtyMask = 15;
                    sendPacket((short) -6);
                }

                if (k == -7) {
                    setMode(5);
                }
            }

            if (mode == 7 || mode == 21) {
                // Lists hold six items per page, so 14 items give 3 pages. index is page * 6 +
                // column.
                navigate(k, shopItems.length / 6 + 1);
                byte index = (byte) (comboCounter * 6 + cursorIndex);
                if (k == -6 && index < shopItems.length && shopItems[index][0] != 0) {
                    if (mode == 7) {
                        // Mode 7 prices sit in column 9 and are paid from resources[1]. A
                        // shortfall sets counter 4 instead.
                        if (shopItems[index][9] <= resources[1]) {
                            flashFrames = 5;
                            addItem(shopItems[index], shopItemNames[index], true);
                        } else {
                            counter = 4;
                        }
                    }

                    if (mode == 21 && shopItems[index][11] > 0) {
                        // Mode 21 prices are 32-bit: column 12 is the high half and column 13 the
                        // low half, masked to unsigned. For example, 1 and -32768 give 98304.
                        // Stock in column 11 drops, and column 14 rises, only when addItem
                        // succeeds.
                        if ((shopItems[index][12] << 16) + (shopItems[index][13] & 0xffff) <= resources[1]) {
                            flashFrames = 5;
                            if (addItem(shopItems[index], shopItemNames[index], true)) {
                                shopItems[index][14]++;
                                shopItems[index][11]--;
                            }
                        } else {
                            counter = 4;
                        }
                    }
                }

                if (k == -7) {
                    // Leaving mode 21 sends 54 and locks input through hasItems.
                    if (mode == 21) {
                        sendPacket((short) 54);
                        counter = 5;
                        hasItems = true;
                        setMode(5);
                        return;
                    }

                    shopItems = null;
                    shopItemNames = null;
                    dirtyMask = 15;
                    sendPacket((short) -6);
                    setMode(5);
                }

                return;
            }

            if (mode == 9 || mode == 10 || mode == 11 || mode == 12) {
                navigate(k, 5);
                byte index = (byte) (comboCounter * 6 + cursorIndex);
                if (index >= unitStats.length) {
                    return;
                }

                // Bits 13..15 of column 0 give the item type 0..7, e.g. 0x4000 gives 2. Masking
                // with 7 keeps it in range even when the short is negative.
                int slot = unitStats[index][0] >> 13 & 7;
                if (k == -6) {
                    if (mode == 9) {
                        flashFrames = 5;
                        applyEffect(index, 0);
                    }

                    if (mode == 10) {
                        // Mode 10 accepts only the first 30 rows, and only those with a positive
                        // column 0.
                        if (index >= 30 || unitStats[index][0] <= 0) {
                            return;
                        }

                        // In the battle menu, types below 3 set counter 9. Otherwise the item is
                        // queued and the turn advances.
                        if (inMenu) {
                            if (slot < 3) {
                                counter = 9;
                                return;
                            }

                            setMode(8);
                            cursorIndex = 1;
                            commandMode = false;
                            currentSlot = index;
                            cursor2 = currentHero;
                            abilityReady = true;
                            advanceTurn(findSlot(currentHero));
                        } else {
                            applyEffect(index, slot);
                        }
                    }

                    if (mode == 11) {
                        removeItem((int) index);
                    }

                    if (mode == 12) {
                        // The first -6 presses only pick the two parts. carriedRecord needs type
                        // below 3, bit 7 of column 10 set and its low 7 bits zero. selectedItem
                        // needs type 5. Only once both are held does the next -6 apply the
                        // combine.
                        if (carriedRecord == null || selectedItem == null) {
                            if (slot < 3 && (unitStats[index][10] & 128) == 128 && (unitStats[index][10] & 127) == 0) {
                                carriedRecord = unitStats[index];
                            }

                            if (slot == 5) {
                                selectedItem = unitStats[index];
                                bonusFlag = index;
                            }

                            return;
                        }

                        if ((carriedRecord[0] >> 13 & 7) == 1) {
                            // Two-step combine result. The bonus comes from dataTable at 113 +
                            // (selected low nibble % 4) * 3, plus 0, 1 or 2 picked by the carried
                            // record's type bits. It is shifted left 4 so it lands above the low
                            // nibble of column 10. For example, nibble 6 reads dataTable[119 +
                            // offset].
                            carriedRecord[10] += dataTable[113 + (selectedItem[0] & 15) % 4 * 3] << 4;
                        }

                        if ((carriedRecord[0] >> 13 & 7) == 2 && (carriedRecord[0] >> 10 & 7) == 1) {
                            carriedRecord[10] += dataTable[113 + (selectedItem[0] & 15) % 4 * 3 + 1] << 4;
                        }

                        if ((carriedRecord[0] >> 13 & 7) == 2 && (carriedRecord[0] >> 10 & 7) > 1) {
                            carriedRecord[10] += dataTable[113 + (selectedItem[0] & 15) % 4 * 3 + 2] << 4;
                        }

                        // The low part grows by (nibble / 4) + 1, so nibble 6 adds 2. Both picks
                        // are then cleared, one charge of the selected item is used up, and the
                        // item is removed when its column 10 reaches zero.
                        carriedRecord[10] += (selectedItem[0] & 15) / 4 + 1;
                        carriedRecord = null;
                        selectedItem = null;
                        if (--unitStats[bonusFlag][10] <= 0) {
                            removeItem((int) bonusFlag);
                        }

                        return;
                    }
                }

                if (k == -7) {
                    if (carriedRecord != null || selectedItem != null) {
                        carriedRecord = null;
                        selectedItem = null;
                        return;
                    }

                    if (!inMenu) {
                        setMode(5);
                    } else {
                        setMode(8);
                        cursorIndex = 1;
                        commandMode = true;
                    }

                    dirtyMask = 15;
                    packStatusWord();
                    sendPacket((short) -6);
                    if (finished) {
                        sendPacket((short) 51);
                        heroStats[0][5] |= 0x4000;
                    }
                }

                return;
            }

            if (mode == 40) {
                if (canRun) {
                    if (k >= 48 && k < 58) {
                        // Price entry in mode 40 appends a digit per key, capped at 29999999. The
                        // value is written to every key, not only digits, split over two shorts.
                        // For example, 100000 stores 1 in column 12 and 34464 in column 13.
                        maxFrames = maxFrames * 10 + k - 48;
                    }

                    if (maxFrames > 29999999) {
                        maxFrames = 29999999;
                    }

                    unitStats[comboCounter * 6 + cursorIndex][12] = (short) (maxFrames >> 16);
                    unitStats[comboCounter * 6 + cursorIndex][13] = (short) (maxFrames & 0xffff);
                    if (k == -6) {
                        canRun = false;
                        confirmPending = false;
                        finished = true;
                        maxFrames = 0;
                    }

                    if (k == -7) {
                        canRun = false;
                        confirmPending = false;

                        // Cancelling price entry clears columns 11 to 13, dropping the listing's
                        // quantity and both price halves.
                        for (int i = 11; i < 14; i++) {
                            unitStats[comboCounter * 6 + cursorIndex][i] = 0;
                        }

                        maxFrames = 0;
                    }

                    return;
                }

                if (confirmPending) {
                    if (k >= 48 && k < 58) {
                        // Quantity entry appends digits to column 11 and is clamped to the count
                        // held in column 10.
                        unitStats[comboCounter * 6 + cursorIndex][11] = (short) (unitStats[comboCounter * 6 + cursorIndex][11] * 10
                                + k - 48);
                    }

                    if (unitStats[comboCounter * 6 + cursorIndex][11] > unitStats[comboCounter * 6 + cursorIndex][10]) {
                        unitStats[comboCounter * 6 + cursorIndex][11] = unitStats[comboCounter * 6 + cursorIndex][10];
                    }

                    if (k == -6) {
                        if (unitStats[comboCounter * 6 + cursorIndex][11] == 0) {
                            k = 7;
                        } else {
                            canRun = true;
                            maxFrames = 0;
                        }
                    }

                    if (k == -7) {
                        confirmPending = false;
                        unitStats[comboCounter * 6 + cursorIndex][11] = 0;
                        maxFrames = 0;
                    }

                    return;
                }

                navigate(k, 5);
                byte index = (byte) (comboCounter * 6 + cursorIndex);
                if (k == -6) {
                    // Listing is refused while cursor3 is 0 or above.
                    if (cursor3 >= 0) {
                        return;
                    }

                    // A row can be listed only if it is non-empty, not already listed (column 11
                    // is 0) and of type 1 or higher. Types 3 and up ask for a quantity first.
                    // Lower types are fixed at quantity 1 and go straight to price entry.
                    if (unitStats[index][0] != 0 && unitStats[index][11] == 0
                            && (unitStats[index][0] >> 13 & 7) >= 1) {
                        if ((unitStats[index][0] >> 13 & 7) >= 3) {
                            confirmPending = true;
                            return;
                        }

                        canRun = true;
                        unitStats[index][11] = 1;
                    }

                    return;
                }

                if (k == -7) {
                    if (finished) {
                        sendPacket((short) 51);
                        heroStats[0][5] |= 0x4000;
                    }

                    setMode(5);
                }
            }

            if (mode == 8) {
                if (k == -3 || k == 52) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                }

                if (k == -4 || k == 54) {
                    cursorIndex++;
                    if (cursorIndex > 3) {
                        cursorIndex = 3;
                    }
                }

                if (k == -6 || k == 53) {
                    byte slot = findSlot(currentHero);
                    busy3 = false;
                    if (commandMode) {
                        if (cursorIndex == 0) {
                            // Bits 10..12 of partyStats[1][0] select the entryStats row for the
                            // basic action. For example, 0x0C00 selects row 3.
                            updateSlot(entryStats[(partyStats[1][0] & 7168) >> 10], slot);
                            drawHud = true;
                        }

                        if (cursorIndex == 1) {
                            inMenu = true;
                            setMode(10);
                            return;
                        }

                        if (cursorIndex == 2) {
                            if (animFrames2[currentHero][7][0] > 0) {
                                return;
                            }

                            setMode(18);
                        }

                        if (cursorIndex == 3) {
                            // abs(nextInt() % 10) lies in 0..9, so values 5..9 set battleStarted,
                            // i.e. half the time.
                            if (Math.abs(rnd.nextInt() % 10) > 4) {
                                battleStarted = true;
                            }

                            unitStats2[slot][9] = -1;
                            unitStats2[slot][11] = 0;
                            unitStats2[slot][10] = 0;
                            advanceTurn(slot);
                            commandMode = false;
                            busy3 = true;
                            return;
                        }

                        commandMode = false;
                        // Control passes to the first unit of the opposite side whose busy entry
                        // is not -2. Units 0..4 and 5..9 form the two sides. If all are busy,
                        // cursor2 stays unchanged.
                        int first = 5;
                        if (currentHero >= 5) {
                            first = 0;
                        }

                        for (byte i = (byte) first; i < first + 5; i++) {
                            if (busy[i] != -2) {
                                cursor2 = i;
                                return;
                            }
                        }
                    }
                }

                return;
            }

            if (mode == 13) {
                scrollMenu(k, 10);
                if ((k == -6 || k == 53) && dialogs[2][cursorIndex] != null) {
                    activeSlot = cursorIndex;
                    flagO = true;
                    flagN = true;
                    setMode(5);
                    cursor = 7;
                }

                if (k == -7) {
                    setMode(5);
                    flagO = false;
                    flagN = false;
                }
            }

            if (mode == 15) {
                scrollMenu(k, 3);
                if (cursorIndex == 0) {
                    if (k == -4 || k == 54) {
                        levelValue++;
                        if (levelValue > 10) {
                            levelValue = 1;
                        }
                    }

                    if (k == -3 || k == 52) {
                        levelValue--;
                        if (levelValue < 1) {
                            levelValue = 10;
                        }
                    }
                }

                if (k == -6 || k == 53) {
                    if (cursorIndex == 0) {
                        return;
                    }

                    enabled[cursorIndex - 1] = !enabled[cursorIndex - 1];
                    NetworkWorker.sendFlag = enabled[1];
                }

                if (k == -7 || k == 55) {
                    setMode(5);
                    flagN = false;
                }
            }

            if (mode == 18) {
                navigate(k, entryStats.length / 6);
                byte index = (byte) (comboCounter * 6 + cursorIndex);
                if ((k == -6 || k == 53) && inMenu) {
                    // List row 0 maps to entryStats row 5, so the first five rows are never
                    // offered here.
                    int entry = index + 5;
                    if (entryStats[entry][0] == 0) {
                        return;
                    }

                    int partyType = (partyStats[1][0] & 7168) >> 10;
                    int entryType = entryStats[entry][0] >> 13 & 7;
                    // The entry's type must match the party type, unless the entry is of type 5,
                    // which any party may use.
                    if (partyType != entryType && entryType != 5) {
                        counter = 9;
                        return;
                    }

                    // Casting is refused when playerStats[9] plus the 9-bit field at bits 7..15 of
                    // column 5 plus (low byte of column 8 × level in column 9) exceeds
                    // playerStats[15].
                    if (playerStats[9] + (entryStats[entry][5] >> 7 & 511)
                            + (entryStats[entry][8] & 255) * entryStats[entry][9] > playerStats[15]) {
                        counter = 9;
                        return;
                    }

                    byte slot = findSlot(currentHero);
                    dead = true;
                    updateSlot(entryStats[entry], slot);
                    // A low 3-bit value above 1 ends the turn straight away, and value 2 targets
                    // 10. Lower values switch to target selection through drawHud.
                    if ((entryStats[entry][0] & 7) > 1) {
                        cursor2 = currentHero;
                        if ((entryStats[entry][0] & 7) == 2) {
                            cursor2 = 10;
                        }

                        advanceTurn(slot);
                    } else {
                        drawHud = true;
                        currentSlot = index;
                    }

                    // The original row index is recorded before the swap below moves the entry.
                    cardLevels[slot] = (byte) entry;
                    // 把选中的条目换到第5格
                    if (entry != 5) {
                        short[] sv = entryStats[entry];
                        char[] name = entryNames2[entry];
                        entryStats[entry] = entryStats[5];
                        entryNames2[entry] = entryNames2[5];
                        entryStats[5] = sv;
                        entryNames2[5] = name;
                    }

                    setMode(8);
                    cursorIndex = 2;
                }

                if (k == -7 || k == 55) {
                    if (inMenu) {
                        mode = 8;
                        setMode(8);
                        cursorIndex = 2;
                        commandMode = true;
                    } else {
                        setMode(5);
                    }
                }
            }

            if (mode == 19) {
                navigate(k, entries.length / 6 + 1);
                byte index = (byte) (comboCounter * 6 + cursorIndex);
                if (index >= entries.length) {
                    return;
                }

                // Upgrade cost starts from entries[index][3] and is multiplied by (high byte of
                // column 8) / 10 once per owned level in column 9. Each step truncates: base 100,
                // factor 12, level 2 gives 120, then 144.
                fadeTimer = entries[index][3];
                int level = 0;

                while (level < entryStats.length) {
                    if (entryStats[level][1] != entries[index][1]) {
                        level++;
                        continue;
                    }

                    for (int i = 1; i <= entryStats[level][9]; i++) {
                        fadeTimer = fadeTimer * (entryStats[level][8] >> 8 & 255) / 10;
                    }
                    break;
                }

                if (k == -6) {
                    int required = 0;

                    for (int i = 0; i < entryStats.length; i++) {
                        if (entryStats[i][1] == entries[index][1]) {
                            // Required rank is the high byte of the entry id in column 1 plus 5
                            // per owned level. It is checked against equip[2] together with the
                            // cost against resources[2].
                            required = (entries[index][1] >> 8 & 255) + entryStats[i][9] * 5;
                        }
                    }

                    if (resources[2] < fadeTimer || equip[2] < required) {
                        return;
                    }

                    // The search starts at row 5, matching the reserved rows used in mode 18. An
                    // owned entry levels up to a cap of 10. Otherwise the first empty row receives
                    // columns 0 to 8, one level, and its own copy of the name, so the shop lists
                    // can be dropped at 1502.
                    for (int i = 5; i < entryStats.length; i++) {
                        if (entryStats[i][1] == entries[index][1]) {
                            if (entryStats[i][9] < 10) {
                                entryStats[i][9]++;
                                resources[2] -= fadeTimer;
                            }

                            return;
                        }

                        if (entryStats[i][0] == 0) {
                            for (int j = 0; j < 9; j++) {
                                entryStats[i][j] = entries[index][j];
                            }

                            entryStats[i][9]++;
                            resources[2] -= fadeTimer;
                            entryNames2[i] = new char[entryNames[index].length];

                            for (int j = 0; j < entryNames[index].length; j++) {
                                entryNames2[i][j] = entryNames[index][j];
                            }

                            return;
                        }
                    }
                }

                if (k == -7) {
                    entries = null;
                    entryNames = null;
                    dirtyMask = 15;
                    sendPacket((short) -6);
                    setMode(5);
                }
            }

            if (mode == 20 || mode == 23) {
                if (k == -1 || k == 50) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                }

                if (k == -2 || k == 56) {
                    if (mode == 20) {
                        cursorIndex++;
                        // Mode 20 scrolls through at most 40 doors and stops at the first null.
                        // Mode 23 stops at the end of eventText or at a null.
                        if (cursorIndex > 39 || doorData[cursorIndex] == null) {
                            cursorIndex--;
                        }
                    } else {
                        cursorIndex++;
                        if (cursorIndex >= eventText.length || eventText[cursorIndex] == null) {
                            cursorIndex--;
                        }
                    }
                }

                // Any exception while filling or showing the input box is swallowed.
                if (k == -6 && mode == 20 && editEnabled) {
                    try {
                        MainProg.inputBox.inputMode = 250;
                        ((TextBox) MainProg.inputBox).setString(new String(doorData[cursorIndex]));
                        MainProg.display.setCurrent(MainProg.inputBox);
                    } catch (Exception ex) {
                    }
                }

                if ((k == -7 || k == 42) && mode == 20) {
                    setMode(5);
                }

                if (k == -7 && mode == 23) {
                    setMode(5);
                }
            }
        }
    }

    /**
     * 松开按键时清除地图界面记录的按键
     */
    public final void keyReleased(int k) {
        if (mode == 5) {
            idx = 0;
        }
    }

    /**
     * 在每页六项的列表中移动光标：左右在页内移动，上下翻页
     *
     * @param k 按键代码
     * @param pageCount 页数
     */
    private void navigate(int k, int pageCount) {
        // While both combine parts are picked, the cursor and page are frozen so the held
        // references stay valid.
        if (selectedItem != null && carriedRecord != null) {
            return;
        }

        // A negative page count is treated as 0, so paging down always returns to page 0.
        if (pageCount < 0) {
            pageCount = 0;
        }

        // Left and right wrap over 0..5 whatever the page holds. Callers check the index against
        // the list length.
        if (k == -3 || k == 52) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 5;
            }
        }

        if (k == -4 || k == 54) {
            cursorIndex++;
            if (cursorIndex > 5) {
                cursorIndex = 0;
            }
        }

        // Paging resets the column. Up stops at page 0, and down wraps to page 0 after the last
        // page.
        if (k == -1 || k == 50) {
            cursorIndex = 0;
            comboCounter--;
            if (comboCounter < 0) {
                comboCounter = 0;
            }
        }

        if (k == -2 || k == 56) {
            cursorIndex = 0;
            comboCounter++;
            if (comboCounter >= pageCount) {
                comboCounter = 0;
            }
        }
    }
}
