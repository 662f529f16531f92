import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas for a 128x160 display. It holds all game, map, battle and menu state in
 * public fields, which paint both reads and advances.
 */
public final class GameCanvas extends FullCanvas {
    public boolean dirty;
    public boolean keyLocked;
    public short menuDelay;
    public char[][] dialogText;
    public byte[] dataBuffer;
    public boolean active;
    public boolean dirty4;
    private int pendingKey;
    private boolean showMessage;
    public char[][] altNames;
    public byte[] heroLevels;
    public int cursor;
    public MenuRenderer dataStore;
    public byte menuDirty;
    public char[][][] dialogLines;
    public byte dialogPos;
    public byte frameCounter;
    public boolean dirty2;
    public char[] title;
    public short[] damage;
    public byte[][] npcMoveDirs;
    public byte popupAnim;
    public boolean active3;
    public int goldGain;
    public int expGain;
    public boolean showRewards;
    public boolean started;
    public boolean fading;
    public short fadeAlpha;
    public byte mapIndex;
    public Image[] images;
    public boolean autoAttack;
    public byte attackTimer;
    public boolean busy3;
    public byte deckIndex;
    public byte[] cardLevels;
    public boolean canTalk;
    public char[][] mapNames;
    public char[][][] dialogText2;
    public boolean shown;
    public byte titleIndex;
    public int bgOffsetX;
    public int bgOffsetY;
    public int scrollSpeed;
    public byte actionSlot;
    public byte lastId;
    public int maxFrames;
    public short[][] unitStats;
    public int battleTurn;
    public int cursorMode;
    public char[][][] dialogTable;
    public int castProgress;
    public byte levelValue;
    public short curSpriteId;
    public Image backgroundImage;
    public boolean blink;
    public boolean resultSent;
    public short[] slotState;
    public short[][] unitStats2;
    public boolean hasTarget;
    public byte activeIndex;
    public byte currentHero;
    public byte cursorCol;
    public int frame2;
    public boolean commandMode;
    public boolean drawHud;
    public boolean actingPhase;
    public byte attackPower;
    public int cursorOffset;
    public byte cursor2;
    public byte slotCount;
    public short[] dropList;
    public byte dropCount;
    public boolean autoMode;
    public boolean canRun;
    public boolean confirmPending;
    public boolean finished;
    public byte cursorRow;
    public char[][] helpText;
    public boolean inMenu;
    public boolean reloadPending;
    public boolean dirty3;
    public boolean cleared;
    public char[] banner;
    public boolean dialogOpen;
    public Random rng;
    public char[][] eventText;
    public DirectGraphics directGfx;
    public char[][] areaNames;
    public char[][][] dialogs;
    public char[][][] activeScript;
    public char[][][][] chapterText;
    public byte[][] messageQueue;
    public byte[][] messageHistory;
    public byte lastSave;
    public String currentMessage;
    public short cursorTile;
    public byte comboCounter;
    public byte cursorIndex;
    public byte gridRow;
    public byte frame;
    public byte idx;
    public byte shakeTimer;
    public byte maxTicks;
    public byte[] attackCooldown;
    public short[][][] animFrames2;
    public byte actIndex;
    public short[] playerStats;
    public int[] resources;
    public byte[] equip;
    public short[][] heroStats;
    public byte[][] flags;
    public int bonusValue;
    public byte[][] bag;
    public byte[][] attrs;
    public short[][] deckTemplates;
    public byte bagIdx;
    public boolean onBagTile;
    public boolean listOpen;
    public boolean listDetail;
    public short[][] npcPos;
    public short[] pendingEvent;
    public int[] camera;
    public int endTime;
    public byte npcMoveTick;
    public byte syncTick;
    public DataInputStream dataStream;
    public byte stateFlag2;
    public char[][] creditsText;
    public boolean[] enabled;
    public byte mode;

    /**
     * paint advances the game as well as drawing it. Counters, NPC wandering, battle resolution,
     * the message ticker and screen transitions each move one step per call, so an extra or missed
     * repaint speeds play up or stalls it.
     */
    public final void paint(Graphics g) {
        directGfx = DirectUtils.getDirectGraphics(g);
        g.setFont(Font.getFont(0, 0, 8));
        // While dialogLines is set, only the current page is drawn, with 19 px between lines.
        // Everything else, including fades and counters, is skipped.
        if (dialogLines != null) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xFFFF00);
            for (byte i = 0; i < dialogLines[dialogPos].length; ++i) {
                g.drawChars(dialogLines[dialogPos][i], 0, dialogLines[dialogPos][i].length,
                        4, 10 + (i * 19), 20);
            }
            return;
        }
        switch (mode) {
            case -4:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0xFFFF00);
                g.drawString("请输入四字符以内昵称", 64, 30, 17);
                g.drawString("如：1234", 64, 45, 17);
                g.drawString("ABCD", 64, 60, 17);
                g.drawString("abcd", 64, 75, 17);
                g.drawString("汉武大帝", 64, 90, 17);
                g.drawString("$%&@", 64, 105, 17);
                g.drawString("+-*/", 64, 120, 17);
                this.dataStore.drawSlidePanels(g);
                // falls through to the fade-in
            case -1:
                // The overlay gets one step more opaque per frame and stays at most 254, so the
                // value shifted into the alpha byte remains a valid alpha.
                if (++fadeAlpha > 254) {
                    fadeAlpha--;
                }
                directGfx.setARGBColor(fadeAlpha << 24);
                g.fillRect(0, 0, 128, 160);
                break;
            case 0:
                this.dataStore.drawMainScreen(g, cursorIndex);
                g.setColor(255, 255, 255);
                g.drawString("按5键或确定键进入", 64, 142, 17);
                break;
            case 1:
                drawCenteredText(g, directGfx, "选择区域");
                drawMenuList(g, areaNames, 20, 88);
                g.drawString("按5键或确定键进入", 64, 142, 17);
                break;
            case 2:
                drawCenteredText(g, directGfx, "选择服务器");
                drawMenuList(g, dialogs[actIndex], 20, 88);
                g.drawString("按5键或确定键进入", 64, 142, 17);
                break;
            case 20:
            case 19:
            case 18:
            case 5:
            case 6:
            case 7:
            case 14:
            case 10:
            case 11:
            case 12:
            case 9:
            case 21:
            case 15:
            case 13:
            case 40:
            case 44:
            case 30:
            case 23:
            case 45:
                if (cleared || inMenu) {
                    break;
                }
                if (keyLocked) {
                    // Keys stay locked for 301 frames after keyLocked is set.
                    if (++menuDelay > 300) {
                        menuDelay = 0;
                        keyLocked = false;
                    }
                }
                // With a dialog open only the top tile layer is drawn. Everything else on the map,
                // including movement and syncing, is paused.
                if (dialogOpen) {
                    drawTiles(g, true);
                    return;
                }

                // The camera follows the hero's draw position, raised 20 px so the view sits above
                // the feet.
                camera = updateScroll(heroStats[0][3], heroStats[0][4] - 20);

                drawTiles(g, false);

                byte i;
                if (attrs != null) {
                    boolean z = true;
                    for (i = 0; i < attrs.length; ++i) {
                        // NPC tile coordinates times 16 give pixels; tile 5 is 80 px. An NPC
                        // counts as on screen only inside (0,130) x (0,165) after the camera
                        // offset.
                        if (((attrs[i][1] << 4) - camera[0]) > 0 && ((attrs[i][1] << 4) - camera[0]) < 130
                                && ((attrs[i][2] << 4) - camera[1]) > 0 && ((attrs[i][2] << 4) - camera[1]) < 165) {

                            int NpcX = (attrs[i][1] << 4);
                            int NpcY = (attrs[i][2] << 4);
                            z = false;

                            // attrs[i][0] bits: 0x80 hides the sprite, bits 4-6 pick one of 8
                            // images, the low bits pick the marker and 0x08 marks a talkable NPC.
                            if ((attrs[i][0] & 0x80) == 0) {
                                g.drawImage(images[(attrs[i][0] >> 4) & 7], NpcX - camera[0], NpcY - camera[1], Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            if (cursorMode == 0) {
                                drawOutlinedText(g, creditsText[i], NpcX - camera[0], NpcY - camera[1] - 35, 0xFFFF00);
                            }

                            if ((attrs[i][0] & 7) < 2) {
                                drawFrame(g, directGfx, NpcX - camera[0], NpcY - camera[1] - 15, 4, 0, 0, 0);
                            }
                            if ((attrs[i][0] & 7) == 2) {
                                drawFrame(g, directGfx, NpcX - camera[0], NpcY - camera[1] - 15, 4, 0, 1, 0);
                            }
                            if ((attrs[i][0] & 15) == 6) {
                                drawFrame(g, directGfx, NpcX - camera[0], NpcY - camera[1] - 15, 4, 0, 2, 0);
                            }

                            // Talking starts within 40 px on both axes, only when no other cursor
                            // row is active.
                            if (Math.abs(NpcX - heroStats[0][1]) < 40
                                    && Math.abs(NpcY - heroStats[0][2]) < 40 && (attrs[i][0] & 8) == 8 && canTalk) {
                                if (cursorRow == -1) {
                                    dataStream = runScript(attrs[i]);
                                    if (dataStream != null) {
                                        selectPage();
                                    }
                                    // canTalk is cleared so the same NPC does not start the script
                                    // again on every frame.
                                    canTalk = false;
                                }
                            }
                        }
                    }
                    // talking is allowed again once no NPC is on screen
                    if (z) {
                        canTalk = true;
                    }
                }

                // Rows 0-99 of heroStats are player characters, and null rows are skipped. Their
                // cooldowns use attackCooldown[0..99]; the encounter NPCs below use 100..119.
                for (i = 0; i < 100; ++i) {
                    if (i > 0 || cursorRow > 0) {
                        dirty3 = false;
                    }
                    if (heroStats[i] != null) {
                        if (reloadPending) {
                            if (deckTemplates != null) {
                                trimCache(0);
                            } else {
                                trimCache(-1);
                            }
                            reloadPending = false;
                            if (isBlocked(heroStats[0][1], heroStats[0][2]) || equip[4] < 0) {
                                randomizePosition(heroStats[0], -1, -1);
                            }
                        }
                        char[] z = null;
                        if (cursorMode == 0) {
                            z = dialogs[4][i];
                        }
                        if (cursorMode == 1) {
                            z = altNames[i];
                        }
                        // drawActor returning true ends the animation cycle and restarts the
                        // cooldown. The last argument packs the name colour as 0xRRGGBB from
                        // flags[i].
                        if (drawActor(g, directGfx, heroStats[i], z, attackCooldown[i], (byte) 6,
                                (heroStats[i][5] >> 15) & 1, heroStats[i][5], (byte) 0, (byte) 0,
                                (flags[i][0] << 16) + (flags[i][1] << 8) + (flags[i][2] & 0xFF))) {
                            attackCooldown[i] = 0;
                        } else {
                            attackCooldown[i]++;
                        }

                        // Bit 14 overlays a 15x13 part of the background on the actor and bit 13 a
                        // 40x14 part. The clip is reset to the full screen afterwards, so later
                        // drawing is not cut off.
                        if ((heroStats[i][5] & 16384) == 16384) {
                            g.setClip(heroStats[i][3] - camera[0] - 11, heroStats[i][4] - camera[1] - 14, 15, 13);
                            g.drawImage(backgroundImage, heroStats[i][3] - camera[0] - 11, heroStats[i][4] - camera[1] - 14, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 128, 160);
                        }

                        if ((heroStats[i][5] & 8192) == 8192) {
                            g.setClip(heroStats[i][3] - camera[0] - 21, heroStats[i][4] - camera[1] - 13, 40, 14);
                            g.drawImage(backgroundImage, heroStats[i][3] - camera[0] - 36, heroStats[i][4] - camera[1] - 13, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 128, 160);
                        }
                    }
                }

                if (autoAttack && !fading && !showRewards && shakeTimer == 0) {
                    if (drawFrame(g, directGfx, heroStats[0][3] - camera[0], heroStats[0][4] - camera[1], 5, 0, 0, attackTimer)) {
                        autoAttack = false;
                        attackTimer = 0;
                    } else {
                        attackTimer++;
                    }
                }
                if (deckTemplates != null) {
                    dirty3 = true;
                    for (i = 0; i < 20; ++i) {
                        if (npcPos[i][0] == -1) {
                            break;
                        }
                        char[] z = null;
                        if (cursorMode == 0) {
                            z = mapNames[npcPos[i][0]];
                        }
                        if (drawActor(g, directGfx, npcPos[i], z, attackCooldown[100 + i], (byte) 3, 2, 0, npcMoveDirs[i][0], npcMoveDirs[i][1], 0xFFFFFF)) {
                            attackCooldown[100 + i] = 0;
                        } else {
                            attackCooldown[100 + i]++;
                        }

                        // Coming within 16 px of an encounter NPC starts a battle against 1 +
                        // npcPos[i][5] enemies. The break stops a second battle starting in the
                        // same frame.
                        if (activeScript == null && !finished && !active && cursorRow <= 0
                                && Math.abs(npcPos[i][3] - heroStats[0][1]) <= 16
                                && Math.abs(npcPos[i][4] - heroStats[0][2]) <= 16 && !autoMode && !listOpen) {
                            deckIndex = (byte) npcPos[i][0];
                            slotCount = (byte) (1 + npcPos[i][5]);
                            startBattle();
                            break;
                        }
                    }
                    // Encounter NPCs pick new moves every 21 frames. The random value (0..1023)
                    // only sets the sign of the 16 px step on one axis. The target is then set to
                    // the hero when within 64 px, otherwise to the NPC's own position.
                    if (++npcMoveTick > 20) {
                        for (i = 0; i < 20; ++i) {
                            short n = (short) Math.abs(rng.nextInt() % 1024);
                            int bb = Math.abs(rng.nextInt() % 2);

                            if (n > npcPos[i][1 + bb]) {
                                npcMoveDirs[i][bb] = 16;
                            } else {
                                npcMoveDirs[i][bb] = -16;
                            }
                            npcPos[i][1 + bb] = n;

                            if (Math.abs(npcPos[i][3] - heroStats[0][1]) <= 64
                                    && Math.abs(npcPos[i][4] - heroStats[0][2]) <= 64) {
                                npcPos[i][1] = heroStats[0][1];
                                npcPos[i][2] = heroStats[0][2];
                            } else {
                                npcPos[i][2] = npcPos[i][4];
                                npcPos[i][1] = npcPos[i][3];
                            }
                        }
                        npcMoveTick = 0;
                    }
                }

                drawTiles(g, true);

                if (cursorMode == 0) {
                    // battleTurn counts days: 800 shows as 2 years and 70 days.
                    int y = battleTurn / 365;
                    int z = battleTurn % 365;
                    drawOutlinedText(g, new String("" + y + " 岁 " + z + " 天").toCharArray(), 35, 15, 0xFFFF00);
                }

                if (pendingEvent != null) {
                    MenuRenderer.drawPanel(g, 20, 0, 88, 160, 0, true);
                    drawMenuList(g, dialogs[14], 20, 88);
                }

                // The break skips the rest of the map overlays but still runs the shared overlays
                // after the switch.
                if (mode == 13) {
                    this.dataStore.drawTabHeader(g, 4);
                    g.setClip(0, 0, 128, 160);
                    drawMenuList(g, dialogs[2], 32, 68);
                    break;
                }
                if (mode == 15) {
                    this.dataStore.drawModeLabels(g, cursorIndex);
                    g.setColor(0, 0, 0);
                    for (i = 0; i < 2; ++i) {
                        if (enabled[i]) {
                            g.drawString("开", 85, 54 + (i * 18) - 12, 20);
                        } else {
                            g.drawString("关", 85, 54 + (i * 18) - 12, 20);
                        }
                    }
                    g.drawString("" + levelValue, 85, 26, 20);
                    // This return also skips the ticker, cast bar and fades for this frame.
                    return;
                }

                if (cursorMode == 1) {
                    drawOutlinedText(g, new String("x:" + (heroStats[0][1] >> 4) + " y:" + (heroStats[0][2] >> 4)).toCharArray(), 100, 14, 0xFFFF00);
                    drawOutlinedText(g, title, 37, 14, 0xFFFF00);
                }

                if (banner != null) {
                    MenuRenderer.drawPanel(g, 0, 0, 128, 18, 0, false);
                    drawFramedBox(g, directGfx, 0xB0000000, 0, 0, 128, 18);
                    g.drawChars(banner, 0, banner.length, 5, 3, 20);
                    this.dataStore.drawSlidePanels(g);
                }

                if (listOpen) {
                    if (!listDetail) {
                        this.dataStore.drawListScreen(g, directGfx, 0, cursorIndex, 6);
                    } else {
                        this.dataStore.drawListScreen(g, directGfx, cursor, cursorIndex, heroLevels[cursor - 1]);
                    }
                }

                // onBagTile ends true only for a bag within 25 px. With an empty bag list it keeps
                // its last value.
                for (i = 0; i < bag.length; ++i) {
                    int x = bag[i][1];
                    int y = bag[i][2];
                    if (Math.abs(heroStats[0][1] - (x * 16)) < 25 && Math.abs(heroStats[0][2] - (y * 16)) < 25) {
                        drawLabel(g, 1);
                        bagIdx = i;
                        onBagTile = true;
                        break;
                    }
                    onBagTile = false;
                }

                movePlayer(idx, (byte) 6);
                if (!onBagTile && cursorRow <= 0) {
                    // Every 6 frames the hero's tile is sent with packet 19, but only if it
                    // changed. It is never sent while on a bag tile or while a cursor row is
                    // active.
                    if (++syncTick >= 6) {
                        if (equip[3] != (heroStats[0][1] >> 4) || equip[4] != (heroStats[0][2] >> 4)) {
                            equip[3] = (byte) (heroStats[0][1] >> 4);
                            equip[4] = (byte) (heroStats[0][2] >> 4);
                            sendPacket((short) 19);
                        }
                        syncTick = 0;
                    }
                }

                if (activeScript != null) {
                    MenuRenderer.drawPanel(g, 7, 28, 105, 65, cursorIndex, true);
                    MenuRenderer.drawPanel(g, 99, 79, 16, 16, cursorIndex, true);
                    MenuRenderer.drawArrow(g, 104, 85, 1);
                    g.setColor(0, 0, 0);

                    if (mapIndex < (activeScript[frame].length * activeScript[frame][0].length) - 1) {
                        mapIndex++;
                    } else {
                        mapIndex = 100;
                    }
                    if (mapIndex < 100) {
                        for (i = 0; i < (mapIndex / 8); ++i) {
                            g.drawChars(activeScript[frame][i], 0, 8, 13, 36 + (i * 17), 20);
                        }
                        g.drawChars(activeScript[frame][mapIndex / 8], 0, mapIndex % 8, 13, 36 + ((mapIndex / 8) * 17), 20);
                    } else {
                        for (i = 0; i < 3; ++i) {
                            g.drawChars(activeScript[frame][i], 0, 8, 13, 36 + (i * 17), 20);
                        }
                    }

                    if (chapterText != null && stateFlag2 != 0 && stateFlag2 < chapterText.length - 1) {
                        this.dataStore.drawSlidePanels(g);
                    }
                }

                if (mode == 6) {
                    paintStats(g, directGfx);
                }
                if (mode == 20) {
                    drawDialog2(g, directGfx, messageHistory, (char[][]) null);
                }
                if (mode == 23) {
                    drawDialog2(g, directGfx, (byte[][]) null, eventText);
                }
                if (mode == 40) {
                    paintItems(g, directGfx);
                    g.setColor(0xFFFFFF);
                    if (confirmPending || canRun) {
                        int a = 0;
                        int b = 72;
                        int c = unitStats[comboCounter * 6 + cursorIndex][11];
                        if (canRun) {
                            a = 23;
                            b = 0;
                            c = maxFrames;
                        }
                        g.setClip(0, 0, 128, 160);
                        MenuRenderer.drawPanel(g, -2, 52, 132, 33, 0, true);
                        // The 23x12 clip picks one icon out of blueImage: offset (0,72) for the
                        // confirm box, (23,0) for the run box.
                        g.setClip(28, 62, 23, 12);
                        g.drawImage(this.dataStore.blueImage, 28 - a, 62 - b, Graphics.TOP | Graphics.LEFT);
                        MenuRenderer.drawArrow(g, 118, 76, 1);
                        this.dataStore.drawNumber(g, c, 60, 63, 0);
                        g.setClip(0, 0, 128, 160);
                    }
                }

                if (mode == 44) {
                    this.dataStore.drawTabHeader(g, 1);

                    if (titleIndex > 0) {
                        g.drawString(new String(dialogText[titleIndex - 1]), 45, 22, 20);
                    }

                    this.dataStore.drawNumber(g, playerStats[5], 38, 118, 0);
                    this.dataStore.drawNumber(g, bgOffsetX, 38, 102, 0);
                    this.dataStore.drawNumber(g, bgOffsetY, 38, 74, 0);
                    this.dataStore.drawNumber(g, scrollSpeed, 38, 87, 0);

                    g.drawString(new String(helpText[0]), 45, 39, 0);

                    g.drawString("", 45, 22, 0);
                    g.drawString("", 45, 38, 0);

                    g.setColor(0x00FF9B);
                    // bonusValue must differ from endTime. For example, endTime 100, bonusValue
                    // 200 and resources[0] 150 gives a 37 px bar.
                    g.fillRect(39, 136, (74 * (resources[0] - endTime)) / (bonusValue - endTime), 6);
                }

                if ((mode == 19 || mode == 10) && !inMenu) {
                    paintItems(g, directGfx);
                }

                if (mode == 45 || mode == 7 || mode == 12 || mode == 18 || mode == 9
                        || mode == 21 || mode == 10 || mode == 11) {
                    paintItems(g, directGfx);
                }

                if (showRewards) {
                    MenuRenderer.drawPanel(g, 5, 80 - (popupAnim * 8), 80, 20, 0, false);
                    g.drawString("金钱+　" + goldGain, 9, 84 - (popupAnim * 8), 20);
                    MenuRenderer.drawPanel(g, 5, 102 - (popupAnim * 8), 80, 20, 0, false);
                    g.drawString("经验+　" + expGain, 9, 106 - (popupAnim * 8), 20);
                    // The reward popup rises 8 px per frame and closes after 17 frames.
                    if (++popupAnim > 16) {
                        popupAnim = 0;
                        showRewards = false;
                    }
                }

                if (active3) {
                    drawFramedBox(g, directGfx, 0x70000000, 0, 0, 128, 160);
                    this.dataStore.drawSlidePanels(g);
                    for (int y = 0; y < 3; ++y) {
                        for (int x = 0; x < 4; ++x) {
                            directGfx.setARGBColor(0xC0000000);
                            g.drawRect(28 + (x * 18), 37 + (y * 18), 18, 18);
                            // A 4x3 grid of 18 px cells shows icons 6 to 17, row by row.
                            drawFrame(g, directGfx, 31 + (x * 18), 40 + (y * 18), 3, 0, 6 + (y * 4) + x, 0);
                        }
                    }
                    this.dataStore.drawCornerMarks(g, 28 + (cursorIndex * 18), 37 + (gridRow * 18), 18, 18);
                }
                break;

            case 41:
                drawHand(g, directGfx);
                g.drawString("按确定键或5键继续", 64, 53, 17);
                g.drawString("删除角色选右边的叉", 64, 95, 17);
                if (showMessage) {
                    g.setColor(0xFFFF00);
                    MenuRenderer.drawPanel(g, -2, 67, 180, 43, 0, true);
                    g.drawString(new String(this.dialogs[0][pendingKey]) + "将告老还乡。", 10, 80, 0);
                }
                break;

            case 42:
                drawTitle(g, directGfx);
                break;
            default:
                break;
        }

        if (inMenu && (mode == 8 || mode == 10 || mode == 18)) {
            if (castProgress > 0) {
                castProgress--;
            }

            drawTiles(g, false);
            for (int i = 0; i < 10; ++i) {
                // Battle slots 0-9 take screen positions from dataBuffer: x at [i], y at [i + 12].
                // A slot state of -2 means the unit is gone.
                if (slotState[i] != -2) {
                    byte flipFlag2 = 2;
                    byte slotFlag = 1;
                    if (slotState[i] != 2 || autoMode || i < 5) {
                        flipFlag2 = (byte) ((slotState[i] >> 15) & 1);
                    }
                    if (i >= 5) {
                        slotFlag = 0;
                    }
                    if (!hasTarget || (hasTarget && actionSlot > 9 && i != lastId)) {
                        drawFrame(g, directGfx, dataBuffer[i], dataBuffer[i + 12], flipFlag2, slotState[i], slotFlag, 0);
                    }

                    if ((hasTarget && i == unitStats2[activeIndex][1]) || (actingPhase && hasTarget && (i == actionSlot || i == lastId))) {
                        int sel = 11;
                        // Entries 10 and 11 of dataBuffer are the striking spots for the two
                        // sides: 10 for a unit in slots 0-4, 11 for slots 5-9.
                        if (i < 5) {
                            sel = 10;
                        }
                        drawFrame(g, directGfx, dataBuffer[sel], dataBuffer[sel + 12], flipFlag2, slotState[i], slotFlag, 0);
                    }
                    if (i == currentHero && autoMode) {
                        drawOutlinedText(g, dialogs[4][0], dataBuffer[i], dataBuffer[i + 12] - 35, 16777215);
                    }
                }
            }
            if (commandMode && mode == 8) {
                for (int i = 0; i < 4; ++i) {
                    drawFrame(g, directGfx, 24 + (i * 20), 92, 4, 0, i, 0);
                    g.setColor(0xFFFF00);
                    if (cursorIndex == i) {
                        g.drawRect(24 + (i * 20), 92, 16, 16);
                    }
                }
            }

            if (drawHud) {
                // The target box pulses. Green falls 50 per frame (255, 205 ... 5) while the box
                // shrinks 4 px per frame over 6 frames, then restarts.
                g.setColor(0xFF, 0xFF - (frame2 * 50), 0x00);
                if (++frame2 > 5) {
                    frame2 = 0;
                }
                g.drawRect(dataBuffer[cursor2] - 12 + (frame2 * 2), dataBuffer[cursor2 + 12] - cursorOffset - 7 + (frame2 * 2), 24 - (frame2 * 4), 25 - (frame2 * 4));
            }

            if (shown && !actingPhase) {
                // Poison and paralysis marks float up 10 px per frame for 11 frames.
                if (++frame2 > 10) {
                    frame2 = 0;
                    shown = false;
                    // Once the status text has floated for 11 frames, a paralysed slot 0 loses its
                    // turn. Otherwise the command bar opens.
                    if (animFrames2[0][8][0] > 0) {
                        advanceTurn((byte) -1);
                        return;
                    } else {
                        commandMode = true;
                        return;
                    }
                } else {
                    for (int i = 0; i < 10; ++i) {
                        if (animFrames2[i][2][1] > 0) {
                            drawOutlinedText(g, new String("毒 -" + animFrames2[i][2][1]).toCharArray(), dataBuffer[i], dataBuffer[i + 12] - (frame2 * 10), 0xFF00);
                        }
                        if (animFrames2[i][8][0] > 0) {
                            drawOutlinedText(g, new String("麻").toCharArray(), dataBuffer[i], dataBuffer[i + 12] - (frame2 * 10) - 14, 0xB4B4B4);
                        }
                    }
                }
                return;
            }

            if (hasTarget && !actingPhase && updateAnimations(g, directGfx) == -1) {
                curSpriteId = unitStats2[activeIndex][1];

                if ((unitStats2[activeIndex][11] & 32767) >= 0 && curSpriteId > -1) {
                    // The effect type is bits 6-10 of column 10 (0..31). Types 0 and 1 go through
                    // computeDamage; any other type is stored as a timed effect in
                    // animFrames2[target][type].
                    int a = (unitStats2[activeIndex][10] & 1984) >> 6;
                    int b = 1;

                    damage[0] = (short) (unitStats2[activeIndex][11] & 32767);

                    if (a == 0 || a == 1) {
                        // A target above 9 means the whole opposing side. The side is slot / 5, so
                        // slots 0-4 face slots 5-9.
                        if (curSpriteId > 9) {
                            byte i = 0;
                            for (byte j = 0; j < 10; ++j) {
                                if (unitStats2[j][0] == -1) {
                                    continue;
                                }
                                if (unitStats2[j][0] / 5 == unitStats2[activeIndex][0] / 5) {
                                    continue;
                                }
                                computeDamage(i, a, j);

                                if (j >= 5 || cursorRow >= 0) {
                                    dirty2 = true;
                                }
                                ++i;
                            }
                        } else {
                            byte slot = findSlot(curSpriteId);
                            computeDamage((byte) 0, a, slot);
                        }
                    } else {
                        // Bit 11 set makes the sign -1: the effect lands on the opposing side as
                        // harm. Clear, it lands on the caster's own side as a positive amount.
                        if ((unitStats2[activeIndex][10] & 2048) == 2048) {
                            b = -1;
                        }

                        if (curSpriteId > 9) {
                            for (int j = 0; j < 10; ++j) {
                                int i = 0;
                                if (unitStats2[j][0] == -1) {
                                    continue;
                                }
                                if (b == -1) {
                                    if ((unitStats2[j][0] / 5) != (unitStats2[activeIndex][0] / 5)) {
                                        i = 1;
                                    }
                                }
                                if (b == 1) {
                                    if ((unitStats2[j][0] / 5) == (unitStats2[activeIndex][0] / 5)) {
                                        i = 1;
                                    }
                                }
                                if (i != 0) {
                                    // The effect lasts for the turn count in the top five bits of
                                    // column 9. For example, 0x1800 >> 11 gives 3 turns.
                                    animFrames2[unitStats2[j][0]][a][0] = (short) (unitStats2[activeIndex][9] >> 11);
                                    animFrames2[unitStats2[j][0]][a][1] = (short) (damage[0] * b);
                                    if (unitStats2[j][0] >= 5) {
                                        dirty2 = true;
                                    }
                                }
                            }
                        } else {
                            animFrames2[unitStats2[activeIndex][1]][a][0] = (short) (unitStats2[activeIndex][9] >> 11);
                            animFrames2[unitStats2[activeIndex][1]][a][1] = (short) (damage[0] * b);
                        }
                    }
                }
                ++activeIndex;
                // activeIndex stops at 8 here.
                if (activeIndex > 8) {
                    --activeIndex;
                }

                actingPhase = true;
                hasTarget = false;
            }

            if (actingPhase) {
                if (actionSlot < 5 && !busy3) {
                    drawOutlinedText(g, new String("" + Math.abs(damage[0])).toCharArray(),
                            dataBuffer[10], dataBuffer[22] - (attackPower * 15), 0xFF0000);
                }
                if (actionSlot >= 5 && actionSlot < 10) {
                    drawOutlinedText(g, new String("" + Math.abs(damage[0])).toCharArray(),
                            dataBuffer[11], dataBuffer[23] - (attackPower * 15), 0xFF0000);
                }
                if (actionSlot > 9) {
                    int i = 0;
                    if (dirty2) {
                        i = 5;
                    }
                    for (int j = i; j < i + 5; ++j) {
                        if (slotState[j] != -2) {
                            drawOutlinedText(g, new String("" + Math.abs(damage[0])).toCharArray(),
                                    dataBuffer[j], dataBuffer[j + 12] - (attackPower * 15), 0xFF0000);
                        }
                    }
                }
                // Damage numbers rise 15 px per frame. The results are applied once attackPower
                // passes 6, so on the 7th frame.
                if (++attackPower > 6) {
                    actingPhase = false;
                    attackPower = 0;
                    dirty2 = false;

                    for (int i = 0; i < 10; ++i) {
                        if (unitStats2[i][11] == -2) {
                            slotState[unitStats2[i][0]] = -2;
                        }

                        if (unitStats2[i][4] > 0) {
                            // Over-time amounts are subtracted from damage taken. A harmful effect
                            // stores a negative amount and raises the damage; a helpful one stores
                            // a positive amount and lowers it. The clamp keeps healing from going
                            // below zero damage.
                            unitStats2[i][3] -= animFrames2[unitStats2[i][0]][2][1];
                            if (unitStats2[i][3] < 0) {
                                unitStats2[i][3] = 0;
                            }

                            unitStats2[i][5] -= animFrames2[unitStats2[i][0]][3][1];
                            if (unitStats2[i][5] < 0) {
                                unitStats2[i][5] = 0;
                            }

                            // Column 3 holds damage taken and column 4 the maximum, so a unit
                            // falls only once damage exceeds the maximum. The HP bars below read
                            // the same pair as remaining = maximum - taken.
                            if (unitStats2[i][3] > unitStats2[i][4]) {
                                if (!autoMode && ((slotState[unitStats2[i][0]]) == 2)) {
                                    for (byte j = 0; j < 3; ++j) {
                                        int z;
                                        // Each of the three drop rolls compares a value in
                                        // 0..65534 against the chance in template column 19, 21 or
                                        // 23, read unsigned. A chance of 6553 gives the item in
                                        // column 18, 20 or 22 about one time in ten. Only non-auto
                                        // fights against slots in state 2 roll drops.
                                        if ((z = Math.abs(rng.nextInt() % 65535)) < (deckTemplates[deckIndex][19 + (j * 2)] & 0xFFFF)) {
                                            dropList[dropCount] = deckTemplates[deckIndex][18 + (j * 2)];
                                            ++dropCount;
                                        }
                                    }
                                }
                                slotState[unitStats2[i][0]] = -2;
                            }
                        }
                    }

                    byte heroIndex = findSlot(currentHero);
                    if (slotState[currentHero] != -2) {
                        playerStats[8] = unitStats2[heroIndex][3];
                        playerStats[9] = unitStats2[heroIndex][5];

                        // Effects with no turns left have their amount cleared, so they stop
                        // applying.
                        for (int i = 0; i < 10; ++i) {
                            for (byte j = 0; j < 14; ++j) {
                                if (animFrames2[i][j][0] <= 0) {
                                    animFrames2[i][j][1] = 0;
                                }
                            }
                        }
                    } else {
                        if (cursorRow >= 0 || autoMode) {
                            // Packet 198 goes out once per fight; resultSent stops a repeat on
                            // later frames.
                            if (!resultSent) {
                                sendPacket((short) 198);
                                resultSent = true;
                            }
                        }
                        // A fallen hero is left with one point: damage set to maximum - 1.
                        playerStats[8] = (short) (playerStats[14] - 1);
                        playerStats[9] = (unitStats2[heroIndex][5]);
                    }

                    byte alive1 = 0, alive2 = 0;
                    for (int i = 0; i < 5; ++i) {
                        if (slotState[i] != -2) {
                            alive1++;
                        }
                        if (slotState[i + 5] != -2) {
                            alive2++;
                        }
                    }

                    if (alive1 != 0 && alive2 != 0) {
                        // The next actor is the first row from activeIndex whose unit is alive,
                        // has an action (column 9 not -1) and is not paralysed. That actor starts
                        // at once; if there is none, the turn-end status display runs.
                        for (int i = activeIndex; i < 10; ++i) {
                            if (unitStats2[i][0] < 0) {
                                continue;
                            }
                            // Skips units whose slot is already gone (-2).
                            if (!(unitStats2[i][0] < 0 || slotState[unitStats2[i][0]] != -2)) {
                                continue;
                            }
                            if (!(unitStats2[i][9] != -1 && animFrames2[i][8][0] <= 0)) {
                                continue;
                            }

                            performAttack(i);
                            return;
                        }
                        if (!resultSent) {
                            shown = true;
                        }
                        return;
                    } else {
                        // cursorCol records the outcome: 1 when slots 0-4 are wiped out, 0 when
                        // slots 5-9 are. Label 7 or 11 is then shown through shakeTimer - 1.
                        if (alive1 == 0) {
                            cursorCol = 1;
                            if (!autoMode && cursorRow < 0) {
                                shakeTimer = 8;
                            }
                        }
                        if (alive2 == 0) {
                            cursorCol = 0;
                            if (!autoMode && cursorRow < 0) {
                                shakeTimer = 12;
                            }
                        }
                    }

                    // Packet 199 goes in auto mode, when a cursor row is active, or after a win
                    // with drops.
                    if (autoMode || cursorRow >= 0 || ((cursorCol == 0) && (dropCount > 0))) {
                        attackTimer = 1;
                        shown = false;
                        sendPacket((short) 199);
                    }

                    if (!autoMode && cursorRow < 0) {
                        if (cursorCol == 0) {
                            // Rewards scale with the enemy count set at the encounter (slotCount).
                            // Template columns 15, 17 and 16 are passed in that order.
                            addProgress(deckTemplates[deckIndex][15] * slotCount,
                                    deckTemplates[deckIndex][17] * slotCount, deckTemplates[deckIndex][16] * slotCount);
                            showRewards = true;
                        }
                    }

                    if (cursorCol == 1) {
                        if (!autoMode) {
                            decayGold();
                        }
                    }

                    if (!autoMode && cursorRow < 0) {
                        initGame();
                    }
                    return;
                }
            }

            drawTiles(g, true);

            if (hasTarget || actingPhase) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 30);
                g.fillRect(0, 130, 128, 30);
                g.setColor(0xFFFFFF);

                if (!autoMode && hasTarget) {
                    if (activeIndex >= 5 && cardLevels[activeIndex] < 5) {
                        g.drawString(new String(dialogText2[deckIndex][cardLevels[activeIndex]]), 70, 5, 20);
                    }
                    g.drawChars(mapNames[deckIndex], 0, mapNames[deckIndex].length, 48, 131, 20);
                }
            }

            g.setColor(200, 200, 200);
            for (int i = 0; i < 2; ++i) {
                g.drawRect(3, 3 + (i * 5), 45, 5);
            }
            g.setColor(0xFF0000);
            if (playerStats[14] > 0) {
                // The bar width is 43 * (maximum - taken) / maximum. For example, maximum 200 and
                // taken 50 gives 32 px. Both guards avoid dividing by zero and filling a zero or
                // negative width.
                if (43 * (playerStats[14] - playerStats[8]) / playerStats[14] > 0) {
                    g.fillRect(4, 4, 43 * (playerStats[14] - playerStats[8]) / playerStats[14], 4);
                }
            }
            g.setColor(0x0000FF);
            if (playerStats[15] > 0) {
                if (43 * (playerStats[15] - playerStats[9]) / playerStats[15] > 0) {
                    g.fillRect(4, 9, 43 * (playerStats[15] - playerStats[9]) / playerStats[15], 4);
                }
            }

            // Small bars go over the current hero's side only. currentHero 7 gives slots 5-9.
            int base = 5 * (currentHero / 5);
            for (int i = base; i < 5 + base; ++i) {
                int x = dataBuffer[i] - 8, y = dataBuffer[i + 12] - 40;
                if (i != currentHero && slotState[i] != -2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(x, y, 16, 5);
                    g.setColor(0xe2d8ff);
                    g.drawLine(x + 1, y + 1, x + 14, y + 1);
                    g.drawLine(x + 1, y + 3, x + 14, y + 3);
                    g.setColor(0xFF0000);
                    byte heroIdx;
                    if ((heroIdx = findSlot(actIndex)) != -1) {
                        if ((unitStats2[heroIdx][4]) >= (unitStats2[heroIdx][3])) {
                            // Drawn only while damage does not exceed the maximum, so the line
                            // never runs backwards.
                            g.drawLine(x + 1, y + 1, x + 14 * (unitStats2[heroIdx][4] - unitStats2[heroIdx][3]) / unitStats2[heroIdx][4], y + 1);
                        }
                        g.setColor(0x0000FF);
                        g.drawLine(x + 1, y + 3, x + 14 * (unitStats2[heroIdx][6] - unitStats2[heroIdx][5]) / unitStats2[heroIdx][6], y + 3);
                    }
                }
            }

            if ((mode == 10 || mode == 18) && inMenu) {
                paintItems(g, directGfx);
            }
        }

        if (dialogTable != null) {
            drawFramedBox(g, directGfx, 0xB0000000, 0, 0, 128, 160);
            MenuRenderer.drawPanel(g, 0, 0, 128, 160, 0, true);
            for (byte i = 0; i < dialogTable[frameCounter].length; ++i) {
                g.drawChars(dialogTable[frameCounter][i], 0, dialogTable[frameCounter][i].length, 64, 50 + (16 * i), 17);
            }
        }

        if (castProgress > 0) {
            drawFramedBox(g, directGfx, 0xA0FFFFFF, 13, 100, 102, 5);
            g.setColor(0, 0, 255);
            g.fillRect(14, 101, castProgress, 3);
        }
        if (shakeTimer != 0) {
            drawLabel(g, shakeTimer - 1);
        }

        if (lastSave >= 0) {
            // The ticker only shows on the map modes 5 and 8 with no list or target open.
            if ((currentMessage != null) && (mode == 5 || mode == 8) && !listOpen && !listDetail && !hasTarget) {
                int i = 0;
                // a white message is shown at the bottom of the screen
                if (((messageQueue[0][0] & 255) == 255) && ((messageQueue[0][1] & 255) == 255) && ((messageQueue[0][2] & 255) == 255)) {
                    i = 140;
                }

                drawFramedBox(g, directGfx, 0xB0000000, 0, i, 128, 20);
                g.setColor(messageQueue[0][0] & 255, messageQueue[0][1] & 255, messageQueue[0][2] & 255);
                g.drawString(currentMessage, 148 - (cursorTile * (5 + (levelValue * 3))), i + 2, 20);

                if (messageQueue[0][3] >= 6) {
                    drawFrame(g, directGfx, 128 - (cursorTile * (5 + (levelValue * 3))), i + 3, 3, 0, messageQueue[0][3], 0);
                }
                // The ticker enters at x = 148 and moves 5 + 3 * levelValue px per frame until the
                // whole string has left the screen. With levelValue 1 (8 px per frame) and 10
                // characters, that takes 29 frames.
                if (++cursorTile * (5 + (levelValue * 3)) > 148 + (currentMessage.length() * (5 + (levelValue * 3)))) {
                    cursorTile = 0;
                    lastSave--;

                    // The history keeps the last 40 messages. Once full, the oldest is dropped and
                    // the rest move down one place.
                    if (messageHistory[39] == null) {
                        for (i = 0; i < 40; ++i) {
                            if (messageHistory[i] == null) {
                                messageHistory[i] = new byte[messageQueue[0].length];
                                for (int j = 0; j < messageHistory[i].length; ++j) {
                                    messageHistory[i][j] = messageQueue[0][j];
                                }
                                break;
                            }
                        }
                    } else {
                        for (i = 0; i < 39; ++i) {
                            messageHistory[i] = messageHistory[i + 1];
                        }
                        messageHistory[39] = new byte[messageQueue[0].length];
                        for (int j = 0; j < messageHistory[39].length; ++j) {
                            messageHistory[39][j] = messageQueue[0][j];
                        }
                    }

                    for (i = 0; i < 39; ++i) {
                        messageQueue[i] = messageQueue[i + 1];
                    }
                    messageQueue[39] = null;
                    try {
                        // Message layout is bytes 0-2 for RGB colour, byte 3 for an icon (drawn
                        // only from 6 up) and UCS-2 text from byte 4. If the decode fails, the
                        // previous text stays. lastSave counts the messages still queued, and the
                        // ticker only runs while it is 0 or more.
                        this.currentMessage = new String(messageQueue[0], 4, messageQueue[0].length - 4, "UCS-2");
                    } catch (Exception ex) {
                    }
                }
            }
        }

        if (fading) {
            // Lightens 45 alpha per frame. From 240 that is 195, 150, 105, 60, 15, then the
            // overlay stops.
            if (fadeAlpha > 45) {
                fadeAlpha -= 45;
                directGfx.setARGBColor(fadeAlpha << 24);
                g.fillRect(0, 0, 128, 160);
            } else {
                fading = false;
                fadeAlpha = 0;
            }
        }

        // The screen darkens 30 alpha per frame from 0. At 240 (9 frames) it switches to the mode
        // held in maxTicks, then fading lightens it again.
        if (started) {
            // The cast bar is cleared so it does not show through a transition.
            castProgress = 0;
            directGfx.setARGBColor(fadeAlpha << 24);
            g.fillRect(0, 0, 128, 160);
            if (fadeAlpha < 225) {
                fadeAlpha += 30;
            } else {
                if (mode == 8) {
                    if (maxTicks == 5) {
                        restoreMap();
                        // A saved state is only loaded after a won fight (cursorCol 0). The stream
                        // is dropped either way, so it is never loaded twice.
                        if (cursorCol == 0 && dataStream != null) {
                            loadState(dataStream);
                        }
                        if (dataStream != null) {
                            dataStream = null;
                        }
                        maxTicks = 5;
                    }
                }

                if (mode == 5 || mode == -1) {
                    if (maxTicks == 8) {
                        trimCache(1);
                        useFontMap();
                    }
                }

                setMode(maxTicks);
                if (mode == 3) {
                    // If the first save slot is empty, the cursor starts on the second entry.
                    if (dialogs[0][0] == null) {
                        cursorIndex = 1;
                    }
                }

                started = false;
                fading = true;
            }
        }
    }
}
