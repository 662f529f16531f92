import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类
 * 扩展自Nokia的FullCanvas（全屏画布），处理用户按键输入并按当前游戏模式分发
 * Full-screen Nokia canvas for a 128x160 display. It holds all game, map, battle and menu state in
 * public fields, which paint both reads and advances.
 */
public final class GameCanvas extends FullCanvas
{
    public boolean skillsPending;
    public boolean registerPending;
    public boolean loginPending;
    public boolean huntLocked;
    public short huntLockTicks;
    public int[] pendingStatDeltas;
    private int tickCount = 0;
    public char[][] headerLines;
    public byte[] battleSpots;
    public boolean dialogOpen;
    public boolean dialogDone;
    public byte scrollOffset;
    public char[][] altNames;
    public byte[] menuSizes;
    public int selection;
    public MenuRenderer menuRenderer;
    public byte mode;
    public char[][][] dialogs;
    public byte dialogPos;
    public byte dialogPage;
    public boolean fadingIn;
    public byte[] dataTable;
    public boolean blinkOn;
    public short[] questIds;
    public short[] eventArgs;
    public byte eventCount;
    public char[] nameChars;
    public short[] damage;
    public boolean inBattle;
    public int stallSerial;
    public int cameraY;
    public int gameTime;
    public short bossHp;
    public byte[][] npcMoveDirs;
    public byte currentHero;
    public byte targetHero;
    public int fadeTimer;
    public byte noticePage;
    public boolean bonusActive;
    public int targetX;
    public int targetY;
    public boolean awaitingStall;
    private int[] pixelBuffer;
    public boolean enteringQty;
    public boolean menuOpen;
    public short actionTarget;
    public byte attackTimer;
    public Image[] npcImages;
    public boolean shown;
    public byte activeSlot;
    public boolean inMenu;
    public byte[][][][] animFrames;
    public byte chapterIndex;
    public int timeCounter;
    public byte[] chosenActions;
    public boolean needsRedraw;
    public char[][] itemNames;
    public char[][][][] chapterText;
    public Image[] tileImages;
    public boolean flashing;
    public byte attr1;
    public byte warpTarget;
    public int drawX;
    public int drawY;
    public int nextLevelExp;
    public byte battleOutcome;
    public int labelMode;
    public int score;
    public short[][] bagItems;
    public short[][] players;
    public short[][] equipment;
    public short[][] enemyStats;
    public boolean battleDone;
    public int turnCount;
    public int selectedTarget;
    public char[][][] storyText;
    public int lineOffset;
    public Image frameImage;
    public boolean pickingTarget;
    public boolean paintPending;
    public int progressBar;
    public char[] banner;
    public boolean stallOpen;
    public boolean[] transparentTiles;
    public short[] slotState;
    public short[][] skillTable;
    public boolean autoMode;
    public byte listPage;
    public short hp;
    public byte lastId;
    public boolean enteringPrice;
    public boolean encountered;
    public byte weakStreak;
    public int flagByteIndex;
    public boolean fleeSucceeded;
    public boolean actingPhase;
    public boolean levelUpAnim;
    public byte enemyType;
    public int scrollSpeed;
    public byte damageFrame;
    public int ammo;
    public short[] dropList;
    public byte chatSpeed;
    public boolean onExit;
    public boolean commandMode;
    public boolean battleMode;
    public int purchaseTotal;
    public byte nearbyCount;
    public char[][] areaNames;
    public boolean gameActive;
    public boolean refreshing;
    public char[] targetName;
    public byte[] mapIds;
    public char[][] savedBagNames;
    public boolean paralyzed;
    public boolean waterborne;
    public boolean canSave;
    public boolean doorOpen;
    public char[] extraText;
    public byte[] saveData;
    public int tileSize;
    public int screenW;
    public int screenH;
    private static int tileRows;
    private static int tileCols;
    public int pendingX;
    public int pendingY;
    public int bgOffsetX;
    public int deltaY;
    public int dstX;
    public int dstY;
    public byte[] mapData;
    public byte[] collision;
    public byte[] savedMap;
    public int[] camera;
    public boolean cursorVisible;
    private int offX;
    private int layoutY;
    public MIDlet midlet;
    public Random rng;
    public boolean firstRun;
    public NetworkWorker engine;
    public byte eventSeq;
    public short collectedCount;
    public byte bagCount;
    public char[][] questText;
    public Thread tickThread;
    public DirectGraphics directGfx;
    public Image iconSheet;
    public char[][] statusText;
    public char[][][] bookText;
    public char[][][] helpPages;
    public char[][][][] scriptTable;
    public byte[][] messageQueue;
    public byte[][] messageHistory;
    public String statusMessage;
    public short alchemyId;
    public byte talkAnim;
    public byte currentId;
    public byte mapX;
    public byte mapY;
    public byte exitIndex;
    public byte eventFlags;
    public byte abilityFlag;
    public byte libraryMode;
    public byte[] walkFrames;
    public short[][][] statusEffects;
    public byte summonSlot;
    public byte[] sessionId;
    public int stateOpCount;
    public short[] playerStats;
    public int[] resources;
    public byte[] heroInfo;
    public byte[] progressFlags;
    public byte[][] nameColors;
    public short[][] shopStats;
    public char[][] scriptNames;
    public char[][] skillNames;
    public int battleId;
    public int bufferSize;
    public byte[][] frameWidths;
    public byte[][] frameHeights;
    public short[][] shopItems;
    public byte dropSlot;
    public boolean battleFleeing;
    public boolean loadingDone;
    public boolean transitionActive;
    public short[][] npcPos;
    public short[] npcDrops;
    public byte revealedChars;
    public int[] layoutValues;
    public int dialogId;
    public byte callIndex;
    public byte pageIndex;
    public byte dropCount;
    public DataInputStream dataStream;
    public char[][][] dialogLines;
    public int rawSize;
    public byte confirmButton;
    public char[][] shopNames;
    public boolean[] options;
    public boolean inputPending;
    public byte tileColorCode;
    public int elapsedTime;
    public boolean dirtyMap;
    public int cellX;
    public int cellY;
    public int mirrorWidth;
    public Image[] partImages;
    public short[][][] imageCache;
    public byte[] partWidths;
    public byte[] partHeights;
    public byte[] partAnchorX;
    public byte[] partAnchorY;
    public byte[][] clipData;
    public int[] clipPos;
    public int[] clipFramesLeft;
    public byte[][] animData;
    public int[] animTick;
    public int[] animOffset;
    public int[] animCount;
    public int[] animSlot;
    public byte[] animTarget;
    public byte[] animSource;
    public short[] animFlags;
    public boolean[] animAltSet;
    public byte[] pointX;
    public byte[] pointY;
    public byte[] drawSource;
    public byte[] drawTarget;
    public short[] drawFlags;
    public int cursorTimer;
    public int cx;
    public int cy;
    public int mx;
    public int my;
    public short statusValue;
    public int[] valueTable;
    private int priceFloatTimer = 0;
    public char[][] dialogText;
    public boolean autoHunting;
    public boolean statusPaging;
    public int statusPage;
    private int deleteCursor;
    private boolean confirmDelete;
    public int subMenu;
    public short[] combineGem;
    public short[] combineGear;
    public byte bonusFlag;
    public int resumeOp;
    public byte battleState;
    public byte currentSlot;
    public boolean iconGridOpen;
    public boolean fadingOut;
    public boolean fleeing;
    public int priceInput;
    public boolean canReply;
    public char[][][] dialogTable;
    public Image statusImage;
    public boolean canInvite;
    public boolean quitOnNotice;
    public short[][] battleUnits;
    public boolean hasTarget;
    public boolean skillChosen;
    public boolean itemChosen;
    public byte targetSlot;
    public byte teamRole;
    public boolean exitPending;
    public boolean minimapShown;
    public byte dirtyMask;
    public char[][][] activeScript;
    public byte cursorIndex;
    public byte gridRow;
    public byte columnCursor;
    public byte scriptPage;
    public byte idx;
    public byte noticeId;
    public byte nextMode;
    public short[][] skillOffers;
    public char[][] skillOfferNames;
    public byte[][] mapExits;
    public byte[][] mapScripts;
    public short[][] npcStats;
    public boolean mainMenuOpen;
    public boolean subMenuOpen;
    public short[] visiblePlayers;
    public byte nearbyScript;
    public boolean dirty4;
    public byte menuDirty;
    public boolean enemySideHit;
    public char[] mapTitle;
    public byte popupAnim;
    public int goldGain;
    public int expGain;
    public boolean showRewards;
    public short fadeAlpha;
    public boolean canTalk;
    public char[][] npcNames;
    public char[][][] npcLines;
    public byte titleIndex;
    public int bgOffsetY;
    public byte actionSlot;
    public int ageDays;
    public boolean blink;
    public boolean resultSent;
    public byte activeIndex;
    public int pulseTick;
    public int cursorOffset;
    public byte slotCount;
    public char[][] classNameText;
    public boolean reloadPending;
    public boolean checkBlocking;
    public byte chatCount;
    public String currentMessage;
    public short tickerStep;
    public int expFloor;
    public byte npcMoveTick;
    public byte syncTick;
    public char[][] softKeyLabels;
    public boolean cursorActive;
    public byte[] growthTable;
    public byte itemCount;
    public byte visibleCursor;
    public byte subState;
    public byte animFrame;
    public byte timer;
    public byte[] dataTable2;
    public byte[] dataTable3;
    public boolean pendingRepaint;
    public boolean inputLocked;
    public boolean overlayVisible;
    public boolean startingBattle;
    public byte maxEnemies;
    public boolean waitingReply;
    public int goldDelta;
    public byte attr4;
    public short[][] savedBagItems;
    public short battleRound;
    public byte tradeItemCount;
    public byte[] loadedCollision;
    public boolean restartNetwork;
    public byte dir;
    public int[] intData;
    public char[][] textLines;
    public int stateValue;
    public byte deathState;
    public short lastFlagIndex;
    public byte lastFlagValue;
    public byte keyAction;
    public boolean stateFlag;
    public short stateCode;
    public byte heroStatAttr;
    public int myAttr4;
    public boolean optionFlag;
    public byte layer;
    public boolean visible;
    public boolean ready;
    public boolean pending;
    public boolean refresh;
    public int bufSize;
    public int lookAhead;
    public int offY;
    public int camTileY;
    public int camTileX;
    public int mapW;
    public int mapH;
    public byte selectionIndex;
    public byte nextState;
    public boolean modalOpen;
    public int queueHead;
    public boolean outputMode;

    /**
     * serviceRepaints blocks until the pending paint has run. Each pass of the tick loop therefore
     * lasts 20 ms plus the paint time, and paints never pile up.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    // Packs the first party member's class and level info into the summary word of record 0.
    private void updateRecordSummary() {
        short weaponCode = 0;
        if (equipment[1][0] != 0) {
            // Bits 10-12 of equipment[1][0], minus one, go to bits 4-6 of weaponCode, and its low 4 bits
            // go to bits 0-3. Example: 0x0C05 gives ((3 - 1) << 4) + 5 = 37. Field values 1 to 7
            // keep weaponCode within 0..111, and a field of 0 makes it negative.
            weaponCode = (short) (((equipment[1][0] >> 10 & 7) - 1 << 4) + (equipment[1][0] & 0xf));
        }
        // Bit 7 of heroInfo[5] is kept, and the high byte of weaponCode is ORed into the rest. For
        // weaponCode within 0..111 that byte is 0.
        heroInfo[5] = (byte) (heroInfo[5] & 0x80 | weaponCode >> 8);
        // The shift pair leaves the low byte unchanged, and the byte cast turns values of 128 and
        // above negative.
        heroInfo[6] = (byte) ((weaponCode & 0xff) << 8 >> 8);
        // heroInfo[6] is signed, so it ORs in without sign extension only while it is below 128,
        // which holds for weaponCode up to 111. Bit 7 of heroInfo[5] lands in bit 15.
        players[0][5] = (short) (heroInfo[5] << 8 | heroInfo[6]);
        // attr1 starts at bit 11 and the heroInfo[1] value at bit 9. Both are ORed in, so they
        // rely on those bits being clear after the assignment above.
        players[0][5] |= attr1 << 11;
        int imageSet = 0;
        if (heroInfo[1] > 0) {
            // Example: heroInfo[1] = 10 gives 10 / 8 + 1 = 2. Zero or negative, which includes
            // stored bytes of 128 and above, leaves 0.
            imageSet = heroInfo[1] / 8 + 1;
        }
        players[0][5] |= imageSet << 9;
    }

    /**
     * Any exception in the loading below, a missing resource included, ends construction silently.
     * Later fields stay unset and the tick thread is never started.
     */
    public GameCanvas(MIDlet midlet) {
        int[] offsets = {0, 0, 0, -3, 3};
        headerLines = new char[2][];
        battleSpots = new byte[24];
        deleteCursor = -1;
        confirmDelete = false;
        altNames = new char[100][];
        menuSizes = new byte[7];
        menuRenderer = new MenuRenderer();
        // The /m loader reads dataTable, dataTable2, dataTable3 and growthTable back to back:
        // 125, 0, 0 and 113 bytes (six growth bytes for each of 15 classes from index 23).
        dataTable = new byte[125];
        dataTable2 = new byte[0];
        dataTable3 = new byte[0];
        growthTable = new byte[113];
        damage = new short[5];
        npcMoveDirs = new byte[20][2];
        fadeTimer = 0;
        activeSlot = 0;
        animFrames = new byte[6][][][];
        chosenActions = new byte[10];
        needsRedraw = true;
        tileImages = new Image[127];
        score = 0;
        bagItems = new short[30][14];
        equipment = new short[6][11];
        turnCount = 0;
        selectedTarget = -1;
        lineOffset = 0;
        chatSpeed = 5;
        transparentTiles = new boolean[127];
        slotState = new short[10];
        lastId = -1;
        flagByteIndex = 0;
        teamRole = -1;
        mapIds = new byte[4];
        paralyzed = false;
        canSave = true;
        saveData = null;
        // The map decompressor's window: 12-bit match positions, match lengths up to 18.
        bufSize = 4096;
        lookAhead = 18;
        tileSize = 16;
        screenW = 128;
        screenH = 160;
        camera = new int[2];
        rng = new Random();
        firstRun = true;
        engine = new NetworkWorker();
        eventSeq = 0;
        collectedCount = 0;
        bagCount = 0;
        questText = new char[15][];
        questIds = new short[15];
        messageQueue = new byte[40][];
        messageHistory = new byte[40][];
        chatCount = -1;
        walkFrames = new byte[120];
        statusEffects = new short[10][14][2];
        sessionId = new byte[5];
        playerStats = new short[17];
        resources = new int[3];
        heroInfo = new byte[7];
        progressFlags = new byte[256];
        players = new short[100][6];
        nameColors = new byte[100][3];
        skillTable = new short[30][10];
        skillNames = new char[30][];
        battleId = 0;
        npcPos = new short[20][8];
        callIndex = 0;
        options = new boolean[3];
        inputPending = false;
        mirrorWidth = 128;
        partImages = new Image[64];
        imageCache = new short[3][241][];
        frameWidths = new byte[3][241];
        frameHeights = new byte[3][241];
        partWidths = new byte[64];
        partHeights = new byte[64];
        partAnchorX = new byte[64];
        partAnchorY = new byte[64];
        clipData = new byte[36][];
        clipPos = new int[36];
        clipFramesLeft = new int[36];
        animData = new byte[10][];
        animTick = new int[10];
        animOffset = new int[10];
        animCount = new int[10];
        animSlot = new int[10];
        animTarget = new byte[10];
        animSource = new byte[10];
        animFlags = new short[10];
        animAltSet = new boolean[10];
        pointX = new byte[12];
        pointY = new byte[12];
        // Battle spots, x in battleSpots[i] and pointX[i], y in battleSpots[i + 12] and pointY[i]:
        // slots 0-4 stand on the left facing right, slots 5-9 mirror them on the right (the
        // mirror width of drawFrame is 128), and 10 and 11 are where a unit of each side strikes.
        for (int i = 0; i < 12; i++) {
            int x = i < 10 ? 18 + (i % 5 & 1) * 18 : 46;
            pointX[i] = battleSpots[i] = (byte) (i < 5 || i == 10 ? x : 128 - x);
            pointY[i] = battleSpots[i + 12] = (byte) (i < 10 ? 48 + i % 5 * 10 : 84);
        }
        drawSource = new byte[36];
        drawTarget = new byte[36];
        drawFlags = new short[36];
        cursorTimer = 0;
        try {
            // The leading slash makes this an absolute lookup. It is made through this class, since
            // an array class cannot see the application's resources on newer hosts.
            InputStream resourceAsStream = getClass().getResourceAsStream("/wp.dat");
            // wp.dat must supply 64 interleaved x/y byte pairs. read() returns -1 past the end,
            // which is stored as -1, the same as a 0xFF byte.
            for (byte i = 0; i < 64; i++) {
                partAnchorX[i] = (byte) resourceAsStream.read();
                partAnchorY[i] = (byte) resourceAsStream.read();
            }
            resourceAsStream.close();
            loadSprites("sk");
            loadSprites("mi");
            loadSprites("up");
            menuSizes[0] = 5;
            menuSizes[1] = 4;
            menuSizes[2] = 6;
            menuSizes[3] = 6;
            menuSizes[4] = 7;
            menuSizes[5] = 3;
            menuSizes[6] = 2;
            loadImages("hero0", "hero", null, null, true, 0);
            loadImages("hero1", "hero", null, null, true, 1);
            loadImages("hero2", "hero", null, null, true, 2);
            statusText = loadTextTable("sm0", 2, 4, 0);
            frameImage = Image.createImage("/w.png");
            loadPartImages();
            for (byte i = 0; i < npcPos.length; i++) {
                npcPos[i][0] = -1;
            }
            for (int i = 0; i < players.length; i++) {
                players[i][0] = -100;
            }
            engine.screen = this;
            // Redraws the canvas every 20 ms
            tickThread = new Thread() {
                public final void run() {
                    // The outer loop restarts the inner one after any exception,
                    // InterruptedException included, so this thread never ends.
                    while (true) {
                        try {
                            while (true) {
                                Thread.sleep(20L);
                                repaintNow();
                            }
                        } catch (Exception e1) {}
                    }
                }
            };
            // Number of 16-pixel tiles needed to cover the screen, plus one
            tileRows = (screenH + 16 - 1) / 16 + 1;
            tileCols = (screenW + 16 - 1) / 16 + 1;
            for (byte i = 0; i < 10; i++) {
                slotState[i] = -2;
            }
            options[1] = true;
            // The flag is copied once. Later changes to options[1] reach NetworkWorker only if
            // copied again.
            NetworkWorker.panoramaFlag = options[1];
            // The thread is running before midlet, pixelBuffer and pendingStatDeltas are assigned,
            // so anything a paint reaches must allow them to be null in the first frames.
            tickThread.start();
            this.midlet = midlet;
            pixelBuffer = new int[25000];
            // Semi-transparent red (ARGB): alpha 0x88, red 0xFF, green and blue 0.
            for (int i = 0; i < pixelBuffer.length; i++) {
                pixelBuffer[i] = 0x88FF0000;
            }
            loadHelpText(8, 10);
            pendingStatDeltas = new int[9];
            for (int i = 0; i < pendingStatDeltas.length; i++) {
                pendingStatDeltas[i] = 0;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * 键盘按键处理方法 - 根据当前游戏模式和状态分发按键事件
     *
     * @param k 按键代码，来自Canvas的标准按键常量
     */
    public final void keyPressed(int k) {
        // While in the battle menu, all keys are ignored if the current hero's slotState entry is -2.
        if (inMenu && slotState[currentHero] == -2) {
            return;
        }

        // 左右方向键在各个列表页之间循环切换
        if (statusPaging && (k == -3 || k == -4)) {
            if (k == -3) {
                statusPage--;
                if (statusPage < 0) statusPage = 3;
            }
            if (k == -4) {
                statusPage++;
                if (statusPage > 3) statusPage = 0;
            }

            switch (statusPage) {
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
            if (k == KEY_NUM2 || k == -1) {
                if (dialogPos > 0) {
                    dialogPos--;
                }
                return;
            } else if (k == KEY_NUM8 || k == -2) {
                if (dialogPos < dialogLines.length - 1) {
                    dialogPos++;
                }
                return;
            } else if (k == KEY_NUM5 || k == -7) {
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
            if (k == KEY_NUM7) {
                k = -7;
            }

            if (k == KEY_NUM5) {
                k = -6;
            }

            if (k == KEY_NUM2) {
                k = -1;
            }

            if (k == KEY_NUM8) {
                k = -2;
            }

            if (k == KEY_NUM4) {
                k = -3;
            }

            if (k == KEY_NUM6) {
                k = -4;
            }
        }


        // Soft keys reset the slide offset to 50 before any mode handling, even when the key is
        // consumed later.
        if (k == -6 || k == -7) {
            menuRenderer.slideOffset = 50;
            menuRenderer.applyShake(k);
        }

        // Any key clears a pending noticeId, except in mode 8 or while onExit.
        if (noticeId != 0 && mode != 8) {
            if (!onExit) {
                noticeId = 0;
            }
        }

        // Each key advances one page of dialogTable. Past the last page the table is cleared, and
        // when quitOnNotice is set the MIDlet exits.
        if (dialogTable != null) {
            noticePage++;

            if (noticePage >= dialogTable.length) {
                dialogTable = null;
                noticePage = 0;

                if (quitOnNotice) {
                    midlet.notifyDestroyed();
                }
            }

            return;
        }

        // The banner takes every key. -6 sends 129 only when teamRole is negative and sets it to 1.
        // -7 sends 130. Both close the banner.
        if (banner != null) {
            if (k == -6) {
                if (teamRole < 0) {
                    teamRole = 1;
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

        // '1' cycles labelMode through -1, 0 and 1.
        if (k == '1' && mode == 5) {
            labelMode++;
            if (labelMode > 1) {
                labelMode = -1;
            }
        }

        // '0' opens submenu 5 directly.
        if (k == '0' && mode == 5) {
            subMenu = 5;
            gridRow = 0;
            columnCursor = 0;
            cursorIndex = 0;
            subMenuOpen = true;
            mainMenuOpen = true;
            return;
        }

        // While stallOpen only -7 acts. Counter 5 keeps 53 from being sent twice.
        if (stallOpen && mode == 5) {
            if (!mainMenuOpen && !iconGridOpen) {
                if (noticeId == 5) {
                    return;
                }

                if (k == -7) {
                    noticeId = 5;
                    sendPacket((short) 53);
                }

                return;
            }
        }

        if (autoHunting && mode == 5) {
            if (!mainMenuOpen && !iconGridOpen) {
                if (k == -7) {
                    sendPacket((short) 56);
                    noticeId = 14;
                }

                return;
            }
        }

        // awaitingStall swallows every later key. It is set at 825 and 1042.
        if (awaitingStall) {
            return;
        }

        // '#' sends 132 while teamRole is 0 or above, and moves 0 to -1.
        if (teamRole >= 0 && k == '#' && mode == 5) {
            sendPacket((short) 132);

            if (teamRole == 0) {
                teamRole = -1;
            }
        }

        if (teamRole > 0 && mode == 5 && !iconGridOpen && !mainMenuOpen && !subMenuOpen) {
            activeScript = null;
            return;
        }

        if (teamRole > 0 && noticeId > 0) {
            return;
        }

        // The handlers below run only when no target, acting phase, start or fade-in is pending.
        if (!hasTarget && !actingPhase && !fadingOut && !fadingIn) {
            if (pickingTarget) {
                moveSelection(k);

                if (k == -6) {
                    advanceTurn(findSlot(currentHero));
                }

                if (k == -7) {
                    pickingTarget = false;
                    commandMode = true;
                    itemChosen = false;
                    skillChosen = false;
                }

                return;
            }

            if (exitPending) {
                return;
            }

            if (mode == -1) {
                return;
            }

            if (mode == 5 && k == '*') {
                if (!stallOpen) {
                    setMode(20);
                }

                return;
            }

            if (!mainMenuOpen && mode == 5 && k == KEY_NUM3) {
                minimapShown = !minimapShown;
                lineOffset = 0;
                return;
            }

            if (!mainMenuOpen && mode == 5 && k == '9') {
                listVisiblePlayers();
                return;
            }

            // While onExit, -6 keeps the current mapExits entry's first byte in warpTarget, sends 24 and
            // enters mode -1.
            if (mode == 5 && activeScript == null && onExit) {
                if (k == -6) {
                    exitPending = true;
                    noticeId = 0;
                    warpTarget = mapExits[exitIndex][0];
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
                        loadHelpText(8, 10);
                    }

                    if (cursorIndex == 2) {
                        midlet.notifyDestroyed();
                    }
                }
            }

            if (mode == 1) {
                scrollMenu(k, areaNames.length);

                if (k == -6) {
                    activeSlot = cursorIndex;
                    setMode(2);
                }

                return;
            }

            if (mode == 2) {
                scrollMenu(k, dialogs[activeSlot].length);

                if (k == -6) {
                    // The host is set before packet 16 is sent. dialogs is then replaced by a
                    // 1-by-3 array before stage 0 starts.
                    engine.host = new String(activeScript[activeSlot][cursorIndex]);
                    sendPacket((short) 16);
                    setMode(-1);
                    dialogs = new char[1][3][];
                    trimCache(0);
                }

                if (k == -7) {
                    activeSlot = 0;
                    setMode(1);
                }

                return;
            }

            if (mode == 42) {
                if (k == -3 || k == KEY_NUM4) {
                    cursorIndex = 0;
                    areaNames = loadTextTable("sm0", 4, 11, 0);
                }

                if (k == -4 || k == KEY_NUM6) {
                    cursorIndex = 1;
                    areaNames = loadTextTable("sm0", 4, 11, 0);
                }

                if (k == -6 && k == -6) {
                    MainProg.inputBox.inputMode = 1;
                    ((TextBox) MainProg.inputBox).setMaxSize(4);
                    MainProg.display.setCurrent(MainProg.inputBox);
                }

                if (k == -7) {
                    nextMode = 41;
                    fadingOut = true;
                }
            }

            if (mode == 41) {
                if (k == -3) {
                    deleteCursor = -1;
                    cursorIndex = 0;
                }

                if (k == -4 && dialogs[0][0] != null) {
                    deleteCursor = 0;
                }

                // deleteCursor -1 means the left column, where cursorIndex is 0..2. Otherwise it
                // indexes dialogs[0] and moves only onto non-null entries, at most index 2.
                if (k == -1 || k == KEY_NUM4) {
                    if (deleteCursor == -1) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 0;
                        }
                    } else {
                        if (deleteCursor > 0 && dialogs[0][deleteCursor - 1] != null) {
                            deleteCursor--;
                        }
                    }
                }

                if (k == -2 || k == KEY_NUM6) {
                    if (deleteCursor == -1) {
                        cursorIndex++;
                        if (cursorIndex > 2) {
                            cursorIndex--;
                        }
                    } else {
                        if (deleteCursor != -1 && deleteCursor < 2 && dialogs[0][deleteCursor + 1] != null) {
                            deleteCursor++;
                        }
                    }
                }

                if (mode == 41) {
                    if (deleteCursor == -1) {
                        if (k == -6) {
                            if (dialogs[0][cursorIndex] != null) {
                                idx = cursorIndex;
                                sendPacket((short) -55);
                                MainProg.registerForm = null;
                                char[] heroName = dialogs[0][cursorIndex];
                                // dialogs is rebuilt with 18 rows. Row 4 holds 100 slots, with the
                                // chosen entry at 0.
                                dialogs = new char[18][][];
                                dialogs[4] = new char[100][];
                                dialogs[4][0] = heroName;
                                areaNames = null;
                                setMode(-1);
                                statusImage = null;
                                trimCache(3);
                            } else {
                                nextMode = 42;
                                areaNames = loadTextTable("sm0", 4, 11, 0);
                                fadingOut = true;
                            }
                        }
                    } else {
                        // Deleting needs two -6 presses. The first arms confirmDelete, the second sends
                        // -4 for the entry in idx. Stepping below 0 returns to the left column.
                        if (k == -6) {
                            if (confirmDelete) {
                                idx = (byte) deleteCursor;
                                sendPacket((short) -4);
                                deleteCursor--;
                                if (deleteCursor < 0) {
                                    cursorIndex = 0;
                                }

                                confirmDelete = false;
                            } else {
                                confirmDelete = true;
                            }
                        }

                        if (k == -7) {
                            confirmDelete = false;
                            nextMode = 41;
                        }
                    }
                }
            }

            if (mode == 5) {
                if (iconGridOpen) {
                    if (k == -3 || k == KEY_NUM4) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 0;
                        }
                    }

                    if (k == -4 || k == KEY_NUM6) {
                        cursorIndex++;
                        if (cursorIndex > 3) {
                            cursorIndex = 3;
                        }
                    }

                    if (k == -1 || k == KEY_NUM2) {
                        gridRow--;
                        if (gridRow < 0) {
                            gridRow = 0;
                        }
                    }

                    if (k == -2 || k == KEY_NUM8) {
                        gridRow++;
                        if (gridRow > 2) {
                            gridRow = 2;
                        }
                    }

                    if (k == -6 || k == KEY_NUM5) {
                        iconGridOpen = false;
                        // The grid is 4 columns by 3 rows. The chosen cell becomes row * 4 +
                        // column + 6, giving 6..17. For example, row 2, column 3 gives 17, which
                        // stays in cursorIndex for the input box.
                        cursorIndex = (byte) (gridRow * 4 + cursorIndex + 6);
                        MainProg.display.setCurrent(MainProg.inputBox);
                    }

                    if (k == -7) {
                        iconGridOpen = false;
                        MainProg.display.setCurrent(MainProg.inputBox);
                    }

                    return;
                }

                if (visiblePlayers != null) {
                    scrollMenu(k, dialogs[14].length);
                    if (k == -6) {
                        if (visiblePlayers[listPage * columnCursor + cursorIndex] >= 0) {
                            targetName = dialogs[4][visiblePlayers[cursorIndex]];
                            subMenu = 4;
                            gridRow = 0;
                            columnCursor = 0;
                            cursorIndex = 0;
                            subMenuOpen = true;
                            mainMenuOpen = true;
                            visiblePlayers = null;
                            dialogs[14] = null;
                        }
                    }

                    if (k == -7) {
                        gridRow = 0;
                        columnCursor = 0;
                        cursorIndex = 0;
                        visiblePlayers = null;
                        dialogs[14] = null;
                    }

                    return;
                }

                if (activeScript != null) {
                    try {
                        if (k == -6) {
                            // The first -6 only sets revealedChars to 100. The next one moves to the
                            // following frame. Past the last frame, the script either ends or
                            // moves on to the next chapter.
                            if (revealedChars < 100) {
                                revealedChars = 100;
                                return;
                            }

                            revealedChars = 0;
                            scriptPage++;
                            if (scriptPage >= activeScript.length) {
                                if (chapterText == null || chapterIndex == 0 || chapterIndex == chapterText.length - 2) {
                                    activeScript = null;
                                    chapterText = null;
                                    if (bonusActive) {
                                        runScriptActions(dataStream);
                                    } else if (dataStream != null) {
                                        dataStream.close();
                                        dataStream = null;
                                    }

                                    bonusActive = false;
                                    chapterIndex = 0;
                                } else {
                                    // Reaching the third-to-last chapter consumes a short and the
                                    // stateOpCount byte from the stream before runScriptActions reads the
                                    // rest. This order must match the stream layout.
                                    if (chapterIndex == chapterText.length - 3 && dataStream != null) {
                                        dataStream.readShort();
                                        stateOpCount = dataStream.readByte();
                                        resumeOp = 0;
                                        runScriptActions(dataStream);
                                    }

                                    chapterIndex++;
                                    activeScript = chapterText[chapterIndex];
                                }

                                scriptPage = 0;
                            }
                        }

                        if (k == -7) {
                            if (chapterText != null && chapterIndex == chapterText.length - 3 && dataStream != null) {
                                chapterIndex = 0;
                                if (bonusActive) {
                                    runScriptActions(dataStream);
                                }

                                if (dataStream != null && !bonusActive) {
                                    // Skipping from the third-to-last chapter jumps past a
                                    // length-prefixed block. It only reads the timer and state
                                    // when that length is positive.
                                    short length = dataStream.readShort();
                                    if (length > 0) {
                                        dataStream.skip(length);
                                        stateOpCount = dataStream.readByte();
                                        resumeOp = 0;
                                        runScriptActions(dataStream);
                                    }
                                }

                                activeScript = chapterText[chapterIndex];
                            } else {
                                activeScript = null;
                                chapterText = null;
                                if (dataStream != null) {
                                    dataStream.close();
                                    dataStream = null;
                                }

                                chapterIndex = 0;
                            }

                            scriptPage = 0;
                            bonusActive = false;
                        }

                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }

                // No script is running here, so the stream reference is released.
                dataStream = null;
                if (mainMenuOpen) {
                    if (subMenuOpen) {
                        // Submenu rows wrap within menuSizes[subMenu - 1], so subMenu must be 1..7,
                        // matching switch cases 0..6.
                        if (k == -1) {
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = (byte) (menuSizes[subMenu - 1] - 1);
                            }
                        }

                        if (k == -2) {
                            cursorIndex++;
                            if (cursorIndex >= menuSizes[subMenu - 1]) {
                                cursorIndex = 0;
                            }
                        }

                        if (k == -6) {
                            switch (subMenu - 1) {
                                case 0:
                                    if (stallOpen) {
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
                                        // Entry 3 needs battleState 0 and heroInfo[2] above 10.
                                        if (battleState != 0 || heroInfo[2] <= 10) {
                                            return;
                                        }
                                        setMode(40);
                                    }

                                    if (cursorIndex == 4) {
                                        if (huntLocked) {
                                            return;
                                        }
                                        // With npcStats loaded, entry 4 marks the player
                                        // autoHunting, sends 55 and sets bit 0x2000 on the hero.
                                        // Otherwise it only sets noticeId 13.
                                        if (npcStats != null) {
                                            autoHunting = true;
                                            sendPacket((short) 55);
                                            players[0][5] |= 0x2000;
                                            break;
                                        }
                                        noticeId = 13;
                                    }
                                    break;

                                case 1:
                                    if (cursorIndex == 0 && teamRole == -1) {
                                        dataStream = findScriptBlock(mapScripts[nearbyScript]);
                                        if (dataStream != null) {
                                            selectPage();
                                        }
                                    }

                                    if (cursorIndex == 1) {
                                        // The low 3 bits of the object's first byte give its
                                        // level. Levels 0..2 open the item list with level + 1, so
                                        // 2 loads 3. Higher levels set noticeId 10.
                                        if ((mapScripts[nearbyScript][0] & 7) < 3) {
                                            loadItems((short) ((mapScripts[nearbyScript][0] & 7) + 1));
                                            setMode(7);
                                        } else {
                                            noticeId = 10;
                                        }
                                    }

                                    if (cursorIndex == 2) {
                                        if ((mapScripts[nearbyScript][0] & 7) < 3) {
                                            setMode(9);
                                        } else {
                                            noticeId = 10;
                                        }
                                    }

                                    if (cursorIndex == 3) {
                                        skillsPending = true;
                                        // Entry 3 checks the low 4 bits. Only value 6 sends 210.
                                        if ((mapScripts[nearbyScript][0] & 0xf) == 6) {
                                            sendPacket((short) 210);
                                            break;
                                        }
                                        noticeId = 10;
                                    }
                                    break;

                                case 2:
                                    // Case 2 returns directly, so the shared resets at 912 do not
                                    // run for it. Rows 0, 2, 3 and 4 are the cycled pages 0..3.
                                    if (cursorIndex < 5 && cursorIndex != 1) {
                                        statusPaging = true;
                                        statusPage = cursorIndex > 1 ? cursorIndex - 1 : cursorIndex;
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
                                    mainMenuOpen = false;
                                    subMenuOpen = false;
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
                                                dialogs[2][i] = targetName;
                                                sendPacket((short) -10);
                                                if (cursorIndex == 5) {
                                                    sendPacket((short) 106);
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    if (cursorIndex == 2 && !autoMode && canInvite) {
                                        sendPacket((short) 20);
                                    }

                                    if (cursorIndex == 1) {
                                        sendPacket((short) 50);
                                        awaitingStall = true;
                                    }

                                    if (cursorIndex == 0) {
                                        MainProg.inputBox.inputMode = 2;
                                        gridRow = 0;
                                        cursorIndex = 0;
                                        iconGridOpen = true;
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

                                    iconGridOpen = true;
                                    cursorIndex = 0;
                                    gridRow = 0;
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
                                        targetName = dialogs[2][activeSlot];
                                        gridRow = 0;
                                        cursorIndex = 0;
                                        iconGridOpen = true;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            mainMenuOpen = false;
                            subMenuOpen = false;
                            statusPaging = false;
                            cursorIndex = 0;
                        }

                        if (k == -7) {
                            mainMenuOpen = false;
                            setMode(5);
                            subMenuOpen = false;
                            statusPaging = false;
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
                        // accepts hero x from 136 to 184. The last match wins nearbyScript.
                        boolean nearby = false;
                        if (mapScripts != null) {
                            for (byte i = 0; i < mapScripts.length; i++) {
                                if (Math.abs((mapScripts[i][1] << 4) - players[0][1]) < 25
                                        && Math.abs((mapScripts[i][2] << 4) - players[0][2]) < 25) {
                                    nearby = true;
                                    nearbyScript = i;
                                }
                            }
                        }

                        // Entry 3 refreshes the visible items instead of opening a submenu.
                        if (cursorIndex == 3) {
                            listVisiblePlayers();
                            columnCursor = 0;
                            gridRow = 0;
                            cursorIndex = 0;
                            mainMenuOpen = false;
                            return;
                        }

                        // Menu 2 is allowed only when something is nearby. Every other menu opens
                        // freely, and a refusal sets noticeId 1.
                        if (cursorIndex == 1 && nearby || cursorIndex != 1) {
                            subMenu = cursorIndex + 1;
                            cursorIndex = 0;
                            subMenuOpen = true;
                        } else {
                            noticeId = 1;
                        }
                    }

                    if (k == -7) {
                        mainMenuOpen = false;
                        cursorIndex = 0;
                    }

                    return;
                }

                if (k == -6) {
                    mainMenuOpen = true;
                    return;
                }

                // Any other key is kept in idx for map movement and is cleared on release.
                idx = (byte) k;
                movePlayer(k, (byte) 6);
            }

            if ((mode == 6 || mode == 44) && k == -7) {
                setMode(5);
            }

            if (mode == 45) {
                navigate(k, 0);
                // addItem with false must succeed before the member's five stats and name are
                // cleared.
                if (k == -6 && addItem(equipment[cursorIndex], dialogs[0][cursorIndex], false)) {
                    for (int item = 0; item < 5; item++) {
                        equipment[cursorIndex][item] = 0;
                    }

                    dialogs[0][cursorIndex] = null;
                    recalcStats(0);
                    updateRecordSummary();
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
                byte index = (byte) (listPage * 6 + cursorIndex);
                if (k == -6 && index < shopItems.length && shopItems[index][0] != 0) {
                    if (mode == 7) {
                        // Mode 7 prices sit in column 9 and are paid from resources[1]. A
                        // shortfall sets noticeId 4 instead.
                        if (shopItems[index][9] <= resources[1]) {
                            priceFloatTimer = 5;
                            addItem(shopItems[index], shopNames[index], true);
                        } else {
                            noticeId = 4;
                        }
                    }

                    if (mode == 21 && shopItems[index][11] > 0) {
                        // Mode 21 prices are 32-bit: column 12 is the high half and column 13 the
                        // low half, masked to unsigned. For example, 1 and -32768 give 98304.
                        // Stock in column 11 drops, and column 14 rises, only when addItem
                        // succeeds.
                        if ((shopItems[index][12] << 16) + (shopItems[index][13] & 0xffff) <= resources[1]) {
                            priceFloatTimer = 5;
                            if (addItem(shopItems[index], shopNames[index], true)) {
                                shopItems[index][14]++;
                                shopItems[index][11]--;
                            }
                        } else {
                            noticeId = 4;
                        }
                    }
                }

                if (k == -7) {
                    // Leaving mode 21 sends 54 and locks input through awaitingStall.
                    if (mode == 21) {
                        sendPacket((short) 54);
                        noticeId = 5;
                        awaitingStall = true;
                        setMode(5);
                        return;
                    }

                    shopItems = null;
                    shopNames = null;
                    dirtyMask = 15;
                    sendPacket((short) -6);
                    setMode(5);
                }

                return;
            }

            if (mode == 9 || mode == 10 || mode == 11 || mode == 12) {
                navigate(k, 5);
                byte index = (byte) (listPage * 6 + cursorIndex);
                if (index >= bagItems.length) {
                    return;
                }

                // Bits 13..15 of column 0 give the item type 0..7, e.g. 0x4000 gives 2. Masking
                // with 7 keeps it in range even when the short is negative.
                int itemType = bagItems[index][0] >> 13 & 7;
                if (k == -6) {
                    if (mode == 9) {
                        priceFloatTimer = 5;
                        useItem(index, 0);
                    }

                    if (mode == 10) {
                        // Mode 10 accepts only the first 30 rows, and only those with a positive
                        // column 0.
                        if (index >= 30 || bagItems[index][0] <= 0) {
                            return;
                        }

                        // In the battle menu, types below 3 set noticeId 9. Otherwise the item is
                        // queued and the turn advances.
                        if (inMenu) {
                            if (itemType < 3) {
                                noticeId = 9;
                                return;
                            }

                            setMode(8);
                            cursorIndex = 1;
                            commandMode = false;
                            currentSlot = index;
                            targetSlot = currentHero;
                            itemChosen = true;
                            advanceTurn(findSlot(currentHero));
                        } else {
                            useItem(index, itemType);
                        }
                    }

                    if (mode == 11) {
                        removeItem((int) index);
                    }

                    if (mode == 12) {
                        // The first -6 presses only pick the two parts. combineGear needs type
                        // below 3, bit 7 of column 10 set and its low 7 bits zero. combineGem
                        // needs type 5. Only once both are held does the next -6 apply the
                        // combine.
                        if (combineGear == null || combineGem == null) {
                            if (itemType < 3 && (bagItems[index][10] & 128) == 128 && (bagItems[index][10] & 127) == 0) {
                                combineGear = bagItems[index];
                            }

                            if (itemType == 5) {
                                combineGem = bagItems[index];
                                bonusFlag = index;
                            }

                            return;
                        }

                        if ((combineGear[0] >> 13 & 7) == 1) {
                            // Two-step combine result. The bonus comes from dataTable at 113 +
                            // (selected low nibble % 4) * 3, plus 0, 1 or 2 picked by the carried
                            // record's type bits. It is shifted left 4 so it lands above the low
                            // nibble of column 10. For example, nibble 6 reads dataTable[119 +
                            // offset].
                            combineGear[10] += dataTable[113 + (combineGem[0] & 15) % 4 * 3] << 4;
                        }

                        if ((combineGear[0] >> 13 & 7) == 2 && (combineGear[0] >> 10 & 7) == 1) {
                            combineGear[10] += dataTable[113 + (combineGem[0] & 15) % 4 * 3 + 1] << 4;
                        }

                        if ((combineGear[0] >> 13 & 7) == 2 && (combineGear[0] >> 10 & 7) > 1) {
                            combineGear[10] += dataTable[113 + (combineGem[0] & 15) % 4 * 3 + 2] << 4;
                        }

                        // The low part grows by (nibble / 4) + 1, so nibble 6 adds 2. Both picks
                        // are then cleared, one charge of the selected item is used up, and the
                        // item is removed when its column 10 reaches zero.
                        combineGear[10] += (combineGem[0] & 15) / 4 + 1;
                        combineGear = null;
                        combineGem = null;
                        if (--bagItems[bonusFlag][10] <= 0) {
                            removeItem((int) bonusFlag);
                        }

                        return;
                    }
                }

                if (k == -7) {
                    if (combineGear != null || combineGem != null) {
                        combineGear = null;
                        combineGem = null;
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
                    updateRecordSummary();
                    sendPacket((short) -6);
                    if (stallOpen) {
                        sendPacket((short) 51);
                        players[0][5] |= 0x4000;
                    }
                }

                return;
            }

            if (mode == 40) {
                if (enteringPrice) {
                    if (k >= KEY_NUM0 && k <= KEY_NUM9) {
                        // Price entry in mode 40 appends a digit per key, capped at 29999999. The
                        // value is written to every key, not only digits, split over two shorts.
                        // For example, 100000 stores 1 in column 12 and 34464 in column 13.
                        priceInput = priceInput * 10 + k - KEY_NUM0;
                    }

                    if (priceInput > 29999999) {
                        priceInput = 29999999;
                    }

                    bagItems[listPage * 6 + cursorIndex][12] = (short) (priceInput >> 16);
                    bagItems[listPage * 6 + cursorIndex][13] = (short) (priceInput & 0xffff);
                    if (k == -6) {
                        enteringPrice = false;
                        enteringQty = false;
                        stallOpen = true;
                        priceInput = 0;
                    }

                    if (k == -7) {
                        enteringPrice = false;
                        enteringQty = false;

                        // Cancelling price entry clears columns 11 to 13, dropping the listing's
                        // quantity and both price halves.
                        for (int i = 11; i < 14; i++) {
                            bagItems[listPage * 6 + cursorIndex][i] = 0;
                        }

                        priceInput = 0;
                    }

                    return;
                }

                if (enteringQty) {
                    if (k >= KEY_NUM0 && k <= KEY_NUM9) {
                        // Quantity entry appends digits to column 11 and is clamped to the count
                        // held in column 10.
                        bagItems[listPage * 6 + cursorIndex][11] = (short) (bagItems[listPage * 6 + cursorIndex][11] * 10
                                + k - KEY_NUM0);
                    }

                    if (bagItems[listPage * 6 + cursorIndex][11] > bagItems[listPage * 6 + cursorIndex][10]) {
                        bagItems[listPage * 6 + cursorIndex][11] = bagItems[listPage * 6 + cursorIndex][10];
                    }

                    if (k == -6) {
                        if (bagItems[listPage * 6 + cursorIndex][11] == 0) {
                            k = 7;
                        } else {
                            enteringPrice = true;
                            priceInput = 0;
                        }
                    }

                    if (k == -7) {
                        enteringQty = false;
                        bagItems[listPage * 6 + cursorIndex][11] = 0;
                        priceInput = 0;
                    }

                    return;
                }

                navigate(k, 5);
                byte index = (byte) (listPage * 6 + cursorIndex);
                if (k == -6) {
                    // Listing is refused while teamRole is 0 or above.
                    if (teamRole >= 0) {
                        return;
                    }

                    // A row can be listed only if it is non-empty, not already listed (column 11
                    // is 0) and of type 1 or higher. Types 3 and up ask for a quantity first.
                    // Lower types are fixed at quantity 1 and go straight to price entry.
                    if (bagItems[index][0] != 0 && bagItems[index][11] == 0
                            && (bagItems[index][0] >> 13 & 7) >= 1) {
                        if ((bagItems[index][0] >> 13 & 7) >= 3) {
                            enteringQty = true;
                            return;
                        }

                        enteringPrice = true;
                        bagItems[index][11] = 1;
                    }

                    return;
                }

                if (k == -7) {
                    if (stallOpen) {
                        sendPacket((short) 51);
                        players[0][5] |= 0x4000;
                    }

                    setMode(5);
                }
            }

            if (mode == 8) {
                if (k == -3 || k == KEY_NUM4) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                }

                if (k == -4 || k == KEY_NUM6) {
                    cursorIndex++;
                    if (cursorIndex > 3) {
                        cursorIndex = 3;
                    }
                }

                if (k == -6 || k == KEY_NUM5) {
                    byte slot = findSlot(currentHero);
                    fleeing = false;
                    if (commandMode) {
                        if (cursorIndex == 0) {
                            // Bits 10..12 of equipment[1][0] select the skillTable row for the
                            // basic action. For example, 0x0C00 selects row 3.
                            updateSlot(skillTable[(equipment[1][0] & 7168) >> 10], slot);
                            pickingTarget = true;
                        }

                        if (cursorIndex == 1) {
                            inMenu = true;
                            setMode(10);
                            return;
                        }

                        if (cursorIndex == 2) {
                            if (statusEffects[currentHero][7][0] > 0) {
                                return;
                            }

                            setMode(18);
                        }

                        if (cursorIndex == 3) {
                            // abs(nextInt() % 10) lies in 0..9, so values 5..9 set fleeSucceeded,
                            // i.e. half the time.
                            if (Math.abs(rng.nextInt() % 10) > 4) {
                                fleeSucceeded = true;
                            }

                            battleUnits[slot][9] = -1;
                            battleUnits[slot][11] = 0;
                            battleUnits[slot][10] = 0;
                            advanceTurn(slot);
                            commandMode = false;
                            fleeing = true;
                            return;
                        }

                        commandMode = false;
                        // Control passes to the first unit of the opposite side whose slotState entry
                        // is not -2. Units 0..4 and 5..9 form the two sides. If all are busy,
                        // targetSlot stays unchanged.
                        int first = 5;
                        if (currentHero >= 5) {
                            first = 0;
                        }

                        for (byte i = (byte) first; i < first + 5; i++) {
                            if (slotState[i] != -2) {
                                targetSlot = i;
                                return;
                            }
                        }
                    }
                }

                return;
            }

            if (mode == 13) {
                scrollMenu(k, 10);
                if ((k == -6 || k == KEY_NUM5) && dialogs[2][cursorIndex] != null) {
                    activeSlot = cursorIndex;
                    subMenuOpen = true;
                    mainMenuOpen = true;
                    setMode(5);
                    subMenu = 7;
                }

                if (k == -7) {
                    setMode(5);
                    subMenuOpen = false;
                    mainMenuOpen = false;
                }
            }

            if (mode == 15) {
                scrollMenu(k, 3);
                if (cursorIndex == 0) {
                    if (k == -4 || k == KEY_NUM6) {
                        chatSpeed++;
                        if (chatSpeed > 10) {
                            chatSpeed = 1;
                        }
                    }

                    if (k == -3 || k == KEY_NUM4) {
                        chatSpeed--;
                        if (chatSpeed < 1) {
                            chatSpeed = 10;
                        }
                    }
                }

                if (k == -6 || k == KEY_NUM5) {
                    if (cursorIndex == 0) {
                        return;
                    }

                    options[cursorIndex - 1] = !options[cursorIndex - 1];
                    NetworkWorker.panoramaFlag = options[1];
                }

                if (k == -7 || k == KEY_NUM7) {
                    setMode(5);
                    mainMenuOpen = false;
                }
            }

            if (mode == 18) {
                navigate(k, skillTable.length / 6);
                byte index = (byte) (listPage * 6 + cursorIndex);
                if ((k == -6 || k == KEY_NUM5) && inMenu) {
                    // List row 0 maps to skillTable row 5, so the first five rows are never
                    // offered here.
                    int entry = index + 5;
                    if (entry >= skillTable.length || skillTable[entry][0] == 0) {
                        return;
                    }

                    int weaponType = (equipment[1][0] & 7168) >> 10;
                    int entryType = skillTable[entry][0] >> 13 & 7;
                    // The entry's type must match the party type, unless the entry is of type 5,
                    // which any party may use.
                    if (weaponType != entryType && entryType != 5) {
                        noticeId = 9;
                        return;
                    }

                    // Casting is refused when playerStats[9] plus the 9-bit field at bits 7..15 of
                    // column 5 plus (low byte of column 8 × level in column 9) exceeds
                    // playerStats[15].
                    if (playerStats[9] + (skillTable[entry][5] >> 7 & 511)
                            + (skillTable[entry][8] & 255) * skillTable[entry][9] > playerStats[15]) {
                        noticeId = 9;
                        return;
                    }

                    byte slot = findSlot(currentHero);
                    skillChosen = true;
                    updateSlot(skillTable[entry], slot);
                    // A low 3-bit value above 1 ends the turn straight away, and value 2 targets
                    // 10. Lower values switch to target selection through pickingTarget.
                    if ((skillTable[entry][0] & 7) > 1) {
                        targetSlot = currentHero;
                        if ((skillTable[entry][0] & 7) == 2) {
                            targetSlot = 10;
                        }

                        advanceTurn(slot);
                    } else {
                        pickingTarget = true;
                        currentSlot = index;
                    }

                    // The original row index is recorded before the swap below moves the entry.
                    chosenActions[slot] = (byte) entry;
                    // 把选中的条目换到第5格
                    if (entry != 5) {
                        short[] swapStats = skillTable[entry];
                        char[] name = skillNames[entry];
                        skillTable[entry] = skillTable[5];
                        skillNames[entry] = skillNames[5];
                        skillTable[5] = swapStats;
                        skillNames[5] = name;
                    }

                    setMode(8);
                    cursorIndex = 2;
                }

                if (k == -7 || k == KEY_NUM7) {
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
                navigate(k, skillOffers.length / 6 + 1);
                byte index = (byte) (listPage * 6 + cursorIndex);
                if (index >= skillOffers.length) {
                    return;
                }

                // Upgrade cost starts from skillOffers[index][3] and is multiplied by (high byte of
                // column 8) / 10 once per owned level in column 9. Each step truncates: base 100,
                // factor 12, level 2 gives 120, then 144.
                fadeTimer = skillOffers[index][3];
                int ownedRow = 0;

                while (ownedRow < skillTable.length) {
                    if (skillTable[ownedRow][1] != skillOffers[index][1]) {
                        ownedRow++;
                        continue;
                    }

                    for (int i = 1; i <= skillTable[ownedRow][9]; i++) {
                        fadeTimer = fadeTimer * (skillTable[ownedRow][8] >> 8 & 255) / 10;
                    }
                    break;
                }

                if (k == -6) {
                    int required = 0;

                    for (int i = 0; i < skillTable.length; i++) {
                        if (skillTable[i][1] == skillOffers[index][1]) {
                            // Required rank is the high byte of the entry id in column 1 plus 5
                            // per owned level. It is checked against heroInfo[2] together with the
                            // cost against resources[2].
                            required = (skillOffers[index][1] >> 8 & 255) + skillTable[i][9] * 5;
                        }
                    }

                    if (resources[2] < fadeTimer || heroInfo[2] < required) {
                        return;
                    }

                    // The search starts at row 5, matching the reserved rows used in mode 18. An
                    // owned entry levels up to a cap of 10. Otherwise the first empty row receives
                    // columns 0 to 8, one level, and its own copy of the name, so the shop lists
                    // can be dropped at 1502.
                    for (int i = 5; i < skillTable.length; i++) {
                        if (skillTable[i][1] == skillOffers[index][1]) {
                            if (skillTable[i][9] < 10) {
                                skillTable[i][9]++;
                                resources[2] -= fadeTimer;
                            }

                            return;
                        }

                        if (skillTable[i][0] == 0) {
                            for (int j = 0; j < 9; j++) {
                                skillTable[i][j] = skillOffers[index][j];
                            }

                            skillTable[i][9]++;
                            resources[2] -= fadeTimer;
                            skillNames[i] = new char[skillOfferNames[index].length];

                            for (int j = 0; j < skillOfferNames[index].length; j++) {
                                skillNames[i][j] = skillOfferNames[index][j];
                            }

                            return;
                        }
                    }
                }

                if (k == -7) {
                    skillOffers = null;
                    skillOfferNames = null;
                    dirtyMask = 15;
                    sendPacket((short) -6);
                    setMode(5);
                }
            }

            if (mode == 20 || mode == 23) {
                if (k == -1 || k == KEY_NUM2) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                }

                if (k == -2 || k == KEY_NUM8) {
                    if (mode == 20) {
                        cursorIndex++;
                        // Mode 20 scrolls through at most 40 doors and stops at the first null.
                        // Mode 23 stops at the end of questText or at a null.
                        if (cursorIndex > 39 || messageHistory[cursorIndex] == null) {
                            cursorIndex--;
                        }
                    } else {
                        cursorIndex++;
                        if (cursorIndex >= questText.length || questText[cursorIndex] == null) {
                            cursorIndex--;
                        }
                    }
                }

                // Any exception while filling or showing the input box is swallowed.
                if (k == -6 && mode == 20 && canReply) {
                    try {
                        MainProg.inputBox.inputMode = 250;
                        ((TextBox) MainProg.inputBox).setString(new String(messageHistory[cursorIndex], 4, messageHistory[cursorIndex].length - 4, "UCS-2"));
                        MainProg.display.setCurrent(MainProg.inputBox);
                    } catch (Exception ex) {
                    }
                }

                if ((k == -7 || k == KEY_STAR) && mode == 20) {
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
        if (combineGem != null && combineGear != null) {
            return;
        }

        // A negative page count is treated as 0, so paging down always returns to page 0.
        if (pageCount < 0) {
            pageCount = 0;
        }

        // Left and right wrap over 0..5 whatever the page holds. Callers check the index against
        // the list length.
        if (k == -3 || k == KEY_NUM4) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 5;
            }
        }

        if (k == -4 || k == KEY_NUM6) {
            cursorIndex++;
            if (cursorIndex > 5) {
                cursorIndex = 0;
            }
        }

        // Paging resets the column. Up stops at page 0, and down wraps to page 0 after the last
        // page.
        if (k == -1 || k == KEY_NUM2) {
            cursorIndex = 0;
            listPage--;
            if (listPage < 0) {
                listPage = 0;
            }
        }

        if (k == -2 || k == KEY_NUM8) {
            cursorIndex = 0;
            listPage++;
            if (listPage >= pageCount) {
                listPage = 0;
            }
        }
    }

    /**
     * paint advances the game as well as drawing it. Counters, NPC wandering, battle resolution,
     * the message ticker and screen transitions each move one step per call, so an extra or missed
     * repaint speeds play up or stalls it.
     */
    public final void paint(Graphics g) {
        directGfx = DirectUtils.getDirectGraphics(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // While dialogLines is set, only the current page is drawn, with 19 px between lines.
        // Everything else, including fades and counters, is skipped.
        if (dialogLines != null) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xFFFF00);
            for (byte i = 0; i < dialogLines[dialogPos].length; ++i) {
                g.drawChars(dialogLines[dialogPos][i], 0, dialogLines[dialogPos][i].length,
                        4, 10 + (i * 19), Graphics.LEFT | Graphics.TOP);
            }
            return;
        }
        switch (mode) {
            case -4:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0xFFFF00);
                g.drawString("请输入四字符以内昵称", 64, 30, Graphics.HCENTER | Graphics.TOP);
                g.drawString("如：1234", 64, 45, Graphics.HCENTER | Graphics.TOP);
                g.drawString("ABCD", 64, 60, Graphics.HCENTER | Graphics.TOP);
                g.drawString("abcd", 64, 75, Graphics.HCENTER | Graphics.TOP);
                g.drawString("汉武大帝", 64, 90, Graphics.HCENTER | Graphics.TOP);
                g.drawString("$%&@", 64, 105, Graphics.HCENTER | Graphics.TOP);
                g.drawString("+-*/", 64, 120, Graphics.HCENTER | Graphics.TOP);
                this.menuRenderer.drawSlidingButtons(g);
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
                this.menuRenderer.drawStartScreen(g, cursorIndex);
                g.setColor(255, 255, 255);
                g.drawString("按5键或确定键进入", 64, 142, Graphics.HCENTER | Graphics.TOP);
                break;
            case 1:
                drawCenteredText(g, directGfx, "选择区域");
                drawMenuList(g, areaNames, 20, 88);
                g.drawString("按5键或确定键进入", 64, 142, Graphics.HCENTER | Graphics.TOP);
                break;
            case 2:
                drawCenteredText(g, directGfx, "选择服务器");
                drawMenuList(g, dialogs[activeSlot], 20, 88);
                g.drawString("按5键或确定键进入", 64, 142, Graphics.HCENTER | Graphics.TOP);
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
                if (exitPending || inMenu) {
                    break;
                }
                if (huntLocked) {
                    // Keys stay locked for 301 frames after huntLocked is set.
                    if (++huntLockTicks > 300) {
                        huntLockTicks = 0;
                        huntLocked = false;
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
                camera = updateScroll(players[0][3], players[0][4] - 20);

                drawTiles(g, false);

                byte i;
                if (mapScripts != null) {
                    boolean noNpcVisible = true;
                    for (i = 0; i < mapScripts.length; ++i) {
                        // NPC tile coordinates times 16 give pixels; tile 5 is 80 px. An NPC
                        // counts as on screen only inside (0,130) x (0,165) after the camera
                        // offset.
                        if (((mapScripts[i][1] << 4) - camera[0]) > 0 && ((mapScripts[i][1] << 4) - camera[0]) < 130
                                && ((mapScripts[i][2] << 4) - camera[1]) > 0 && ((mapScripts[i][2] << 4) - camera[1]) < 165) {

                            int NpcX = (mapScripts[i][1] << 4);
                            int NpcY = (mapScripts[i][2] << 4);
                            noNpcVisible = false;

                            // mapScripts[i][0] bits: 0x80 hides the sprite, bits 4-6 pick one of 8
                            // images, the low bits pick the marker and 0x08 marks a talkable NPC.
                            if ((mapScripts[i][0] & 0x80) == 0) {
                                g.drawImage(npcImages[(mapScripts[i][0] >> 4) & 7], NpcX - camera[0], NpcY - camera[1], Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            if (labelMode == 0) {
                                drawOutlinedText(g, scriptNames[i], NpcX - camera[0], NpcY - camera[1] - 35, 0xFFFF00);
                            }

                            if ((mapScripts[i][0] & 7) < 2) {
                                drawFrame(g, directGfx, NpcX - camera[0], NpcY - camera[1] - 15, 4, 0, 0, 0);
                            }
                            if ((mapScripts[i][0] & 7) == 2) {
                                drawFrame(g, directGfx, NpcX - camera[0], NpcY - camera[1] - 15, 4, 0, 1, 0);
                            }
                            if ((mapScripts[i][0] & 15) == 6) {
                                drawFrame(g, directGfx, NpcX - camera[0], NpcY - camera[1] - 15, 4, 0, 2, 0);
                            }

                            // Talking starts within 40 px on both axes, only outside a team.
                            if (Math.abs(NpcX - players[0][1]) < 40
                                    && Math.abs(NpcY - players[0][2]) < 40 && (mapScripts[i][0] & 8) == 8 && canTalk) {
                                if (teamRole == -1) {
                                    dataStream = findScriptBlock(mapScripts[i]);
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
                    if (noNpcVisible) {
                        canTalk = true;
                    }
                }

                // Rows 0-99 of players are player characters, and null rows are skipped. Their
                // walk frames use walkFrames[0..99]; the encounter NPCs below use 100..119.
                for (i = 0; i < 100; ++i) {
                    if (i > 0 || teamRole > 0) {
                        checkBlocking = false;
                    }
                    if (players[i] != null) {
                        if (reloadPending) {
                            if (npcStats != null) {
                                trimCache(0);
                            } else {
                                trimCache(-1);
                            }
                            reloadPending = false;
                            if (isBlocked(players[0][1], players[0][2]) || heroInfo[4] < 0) {
                                randomizePosition(players[0], -1, -1);
                            }
                        }
                        char[] actorName = null;
                        if (labelMode == 0) {
                            actorName = dialogs[4][i];
                        }
                        if (labelMode == 1) {
                            actorName = altNames[i];
                        }
                        // drawActor returning true ends the animation cycle and restarts the
                        // walk frame. The last argument packs the name colour as 0xRRGGBB from
                        // nameColors[i].
                        if (drawActor(g, directGfx, players[i], actorName, walkFrames[i], (byte) 6,
                                (players[i][5] >> 15) & 1, players[i][5], (byte) 0, (byte) 0,
                                ((nameColors[i][0] & 0xFF) << 16) + ((nameColors[i][1] & 0xFF) << 8) + (nameColors[i][2] & 0xFF))) {
                            walkFrames[i] = 0;
                        } else {
                            walkFrames[i]++;
                        }

                        // Bit 14 overlays a 15x13 part of statusImage on the actor and bit 13 a
                        // 40x14 part. The clip is reset to the full screen afterwards, so later
                        // drawing is not cut off.
                        if ((players[i][5] & 16384) == 16384) {
                            g.setClip(players[i][3] - camera[0] - 11, players[i][4] - camera[1] - 14, 15, 13);
                            g.drawImage(statusImage, players[i][3] - camera[0] - 11, players[i][4] - camera[1] - 14, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 128, 160);
                        }

                        if ((players[i][5] & 8192) == 8192) {
                            g.setClip(players[i][3] - camera[0] - 21, players[i][4] - camera[1] - 13, 40, 14);
                            g.drawImage(statusImage, players[i][3] - camera[0] - 36, players[i][4] - camera[1] - 13, Graphics.TOP | Graphics.LEFT);
                            g.setClip(0, 0, 128, 160);
                        }
                    }
                }

                if (levelUpAnim && !fadingIn && !showRewards && noticeId == 0) {
                    if (drawFrame(g, directGfx, players[0][3] - camera[0], players[0][4] - camera[1], 5, 0, 0, attackTimer)) {
                        levelUpAnim = false;
                        attackTimer = 0;
                    } else {
                        attackTimer++;
                    }
                }
                if (npcStats != null) {
                    checkBlocking = true;
                    for (i = 0; i < 20; ++i) {
                        if (npcPos[i][0] == -1) {
                            break;
                        }
                        char[] npcName = null;
                        if (labelMode == 0) {
                            npcName = npcNames[npcPos[i][0]];
                        }
                        if (drawActor(g, directGfx, npcPos[i], npcName, walkFrames[100 + i], (byte) 3, 2, 0, npcMoveDirs[i][0], npcMoveDirs[i][1], 0xFFFFFF)) {
                            walkFrames[100 + i] = 0;
                        } else {
                            walkFrames[100 + i]++;
                        }

                        // Coming within 16 px of an encounter NPC starts a battle against 1 +
                        // npcPos[i][5] enemies. The break stops a second battle starting in the
                        // same frame.
                        if (activeScript == null && !stallOpen && !skillsPending && teamRole <= 0
                                && Math.abs(npcPos[i][3] - players[0][1]) <= 16
                                && Math.abs(npcPos[i][4] - players[0][2]) <= 16 && !autoMode && !mainMenuOpen) {
                            enemyType = (byte) npcPos[i][0];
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
                            short targetCoord = (short) Math.abs(rng.nextInt() % 1024);
                            int axis = Math.abs(rng.nextInt() % 2);

                            if (targetCoord > npcPos[i][1 + axis]) {
                                npcMoveDirs[i][axis] = 16;
                            } else {
                                npcMoveDirs[i][axis] = -16;
                            }
                            npcPos[i][1 + axis] = targetCoord;

                            if (Math.abs(npcPos[i][3] - players[0][1]) <= 64
                                    && Math.abs(npcPos[i][4] - players[0][2]) <= 64) {
                                npcPos[i][1] = players[0][1];
                                npcPos[i][2] = players[0][2];
                            } else {
                                npcPos[i][2] = npcPos[i][4];
                                npcPos[i][1] = npcPos[i][3];
                            }
                        }
                        npcMoveTick = 0;
                    }
                }

                drawTiles(g, true);

                if (labelMode == 0) {
                    // ageDays counts days: 800 shows as 2 years and 70 days.
                    int years = ageDays / 365;
                    int days = ageDays % 365;
                    drawOutlinedText(g, new String("" + years + " 岁 " + days + " 天").toCharArray(), 35, 15, 0xFFFF00);
                }

                if (visiblePlayers != null) {
                    MenuRenderer.drawPanel(g, 20, 0, 88, 160, MenuRenderer.WHITE, true);
                    drawMenuList(g, dialogs[14], 20, 88);
                }

                // The break skips the rest of the map overlays but still runs the shared overlays
                // after the switch.
                if (mode == 13) {
                    this.menuRenderer.drawTabPage(g, directGfx, 4);
                    g.setClip(0, 0, 128, 160);
                    drawMenuList(g, dialogs[2], 32, 68);
                    break;
                }
                if (mode == 15) {
                    this.menuRenderer.drawOptionsPage(g, cursorIndex);
                    g.setColor(0, 0, 0);
                    for (i = 0; i < 2; ++i) {
                        if (options[i]) {
                            g.drawString("开", 85, 54 + (i * 18) - 12, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawString("关", 85, 54 + (i * 18) - 12, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    g.drawString("" + chatSpeed, 85, 26, Graphics.LEFT | Graphics.TOP);
                    // This return also skips the ticker, progress bar and fades for this frame.
                    return;
                }

                if (labelMode == 1) {
                    drawOutlinedText(g, new String("x:" + (players[0][1] >> 4) + " y:" + (players[0][2] >> 4)).toCharArray(), 100, 14, 0xFFFF00);
                    drawOutlinedText(g, mapTitle, 37, 14, 0xFFFF00);
                }

                if (banner != null) {
                    MenuRenderer.drawPanel(g, 0, 0, 128, 18, MenuRenderer.WHITE, false);
                    drawFramedBox(g, directGfx, 0xB0000000, 0, 0, 128, 18);
                    g.drawChars(banner, 0, banner.length, 5, 3, Graphics.LEFT | Graphics.TOP);
                    this.menuRenderer.drawSlidingButtons(g);
                }

                if (mainMenuOpen) {
                    if (!subMenuOpen) {
                        this.menuRenderer.drawListPage(g, directGfx, 0, cursorIndex, 6);
                    } else {
                        this.menuRenderer.drawListPage(g, directGfx, subMenu, cursorIndex, menuSizes[subMenu - 1]);
                    }
                }

                // onExit ends true only for an exit within 25 px. With an empty exit list it keeps
                // its last value.
                for (i = 0; i < mapExits.length; ++i) {
                    int x = mapExits[i][1];
                    int y = mapExits[i][2];
                    if (Math.abs(players[0][1] - (x * 16)) < 25 && Math.abs(players[0][2] - (y * 16)) < 25) {
                        drawLabel(g, 1);
                        exitIndex = i;
                        onExit = true;
                        break;
                    }
                    onExit = false;
                }

                movePlayer(idx, (byte) 6);
                if (!onExit && teamRole <= 0) {
                    // Every 6 frames the hero's tile is sent with packet 19, but only if it
                    // changed. It is never sent while on an exit tile or by a team member, whom the
                    // leader leads.
                    if (++syncTick >= 6) {
                        if (heroInfo[3] != (players[0][1] >> 4) || heroInfo[4] != (players[0][2] >> 4)) {
                            heroInfo[3] = (byte) (players[0][1] >> 4);
                            heroInfo[4] = (byte) (players[0][2] >> 4);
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

                    if (revealedChars < (activeScript[scriptPage].length * activeScript[scriptPage][0].length) - 1) {
                        revealedChars++;
                    } else {
                        revealedChars = 100;
                    }
                    if (revealedChars < 100) {
                        for (i = 0; i < (revealedChars / 8); ++i) {
                            g.drawChars(activeScript[scriptPage][i], 0, 8, 13, 36 + (i * 17), Graphics.LEFT | Graphics.TOP);
                        }
                        g.drawChars(activeScript[scriptPage][revealedChars / 8], 0, revealedChars % 8, 13, 36 + ((revealedChars / 8) * 17), Graphics.LEFT | Graphics.TOP);
                    } else {
                        for (i = 0; i < 3; ++i) {
                            g.drawChars(activeScript[scriptPage][i], 0, 8, 13, 36 + (i * 17), Graphics.LEFT | Graphics.TOP);
                        }
                    }

                    if (chapterText != null && chapterIndex != 0 && chapterIndex < chapterText.length - 1) {
                        this.menuRenderer.drawSlidingButtons(g);
                    }
                }

                if (mode == 6) {
                    paintStats(g, directGfx);
                }
                if (mode == 20) {
                    drawDialog(g, directGfx, messageHistory, (char[][]) null);
                }
                if (mode == 23) {
                    drawDialog(g, directGfx, (byte[][]) null, questText);
                }
                if (mode == 40) {
                    drawItems(g, directGfx);
                    g.setColor(0xFFFFFF);
                    if (enteringQty || enteringPrice) {
                        int iconX = 0;
                        int iconY = 72;
                        int enteredValue = bagItems[listPage * 6 + cursorIndex][11];
                        if (enteringPrice) {
                            iconX = 23;
                            iconY = 0;
                            enteredValue = priceInput;
                        }
                        g.setClip(0, 0, 128, 160);
                        MenuRenderer.drawPanel(g, -2, 52, 132, 33, MenuRenderer.WHITE, true);
                        // The 23x12 clip picks one icon out of blueImage: offset (0,72) for the
                        // confirm box, (23,0) for the run box.
                        g.setClip(28, 62, 23, 12);
                        g.drawImage(this.menuRenderer.blueImage, 28 - iconX, 62 - iconY, Graphics.TOP | Graphics.LEFT);
                        MenuRenderer.drawArrow(g, 118, 76, 1);
                        this.menuRenderer.drawNumber(g, enteredValue, 60, 63, 0);
                        g.setClip(0, 0, 128, 160);
                    }
                }

                if (mode == 44) {
                    this.menuRenderer.drawTabPage(g, directGfx, 1);

                    if (titleIndex > 0) {
                        g.drawString(new String(dialogText[titleIndex - 1]), 45, 22, Graphics.LEFT | Graphics.TOP);
                    }

                    this.menuRenderer.drawNumber(g, playerStats[5], 38, 118, 0);
                    this.menuRenderer.drawNumber(g, bgOffsetX, 38, 102, 0);
                    this.menuRenderer.drawNumber(g, bgOffsetY, 38, 74, 0);
                    this.menuRenderer.drawNumber(g, scrollSpeed, 38, 87, 0);

                    g.drawString(new String(classNameText[0]), 45, 39, 0);

                    g.drawString("", 45, 22, 0);
                    g.drawString("", 45, 38, 0);

                    g.setColor(0x00FF9B);
                    // nextLevelExp must differ from expFloor. For example, expFloor 100, nextLevelExp
                    // 200 and resources[0] 150 gives a 37 px bar.
                    g.fillRect(39, 136, (74 * (resources[0] - expFloor)) / (nextLevelExp - expFloor), 6);
                }

                if ((mode == 19 || mode == 10) && !inMenu) {
                    drawItems(g, directGfx);
                }

                if (mode == 45 || mode == 7 || mode == 12 || mode == 18 || mode == 9
                        || mode == 21 || mode == 10 || mode == 11) {
                    drawItems(g, directGfx);
                }

                if (showRewards) {
                    MenuRenderer.drawPanel(g, 5, 80 - (popupAnim * 8), 80, 20, MenuRenderer.WHITE, false);
                    g.drawString("金钱+　" + goldGain, 9, 84 - (popupAnim * 8), Graphics.LEFT | Graphics.TOP);
                    MenuRenderer.drawPanel(g, 5, 102 - (popupAnim * 8), 80, 20, MenuRenderer.WHITE, false);
                    g.drawString("经验+　" + expGain, 9, 106 - (popupAnim * 8), Graphics.LEFT | Graphics.TOP);
                    // The reward popup rises 8 px per frame and closes after 17 frames.
                    if (++popupAnim > 16) {
                        popupAnim = 0;
                        showRewards = false;
                    }
                }

                if (iconGridOpen) {
                    drawFramedBox(g, directGfx, 0x70000000, 0, 0, 128, 160);
                    this.menuRenderer.drawSlidingButtons(g);
                    for (int y = 0; y < 3; ++y) {
                        for (int x = 0; x < 4; ++x) {
                            directGfx.setARGBColor(0xC0000000);
                            g.drawRect(28 + (x * 18), 37 + (y * 18), 18, 18);
                            // A 4x3 grid of 18 px cells shows icons 6 to 17, row by row.
                            drawFrame(g, directGfx, 31 + (x * 18), 40 + (y * 18), 3, 0, 6 + (y * 4) + x, 0);
                        }
                    }
                    this.menuRenderer.drawCornerMarks(g, 28 + (cursorIndex * 18), 37 + (gridRow * 18), 18, 18);
                }
                break;

            case 41:
                drawCharacterList(g, directGfx);
                g.drawString("按确定键或5键继续", 64, 53, Graphics.HCENTER | Graphics.TOP);
                g.drawString("删除角色选右边的叉", 64, 95, Graphics.HCENTER | Graphics.TOP);
                if (confirmDelete) {
                    g.setColor(0xFFFF00);
                    MenuRenderer.drawPanel(g, -2, 67, 180, 43, MenuRenderer.WHITE, true);
                    g.drawString(new String(this.dialogs[0][deleteCursor]) + "将告老还乡。", 10, 80, 0);
                }
                break;

            case 42:
                drawTitle(g, directGfx);
                break;
            default:
                break;
        }

        if (inMenu && (mode == 8 || mode == 10 || mode == 18)) {
            if (progressBar > 0) {
                progressBar--;
            }

            drawTiles(g, false);
            for (int i = 0; i < 10; ++i) {
                // Battle slots 0-9 take screen positions from battleSpots: x at [i], y at [i + 12].
                // A slot state of -2 means the unit is gone.
                if (slotState[i] != -2) {
                    byte spriteSet = 2;
                    byte animDir = 1;
                    if (slotState[i] != 2 || autoMode || i < 5) {
                        spriteSet = (byte) ((slotState[i] >> 15) & 1);
                    }
                    if (i >= 5) {
                        animDir = 0;
                    }
                    if (!hasTarget || (hasTarget && actionSlot > 9 && i != lastId)) {
                        drawFrame(g, directGfx, battleSpots[i], battleSpots[i + 12], spriteSet, slotState[i], animDir, 0);
                    }

                    if ((hasTarget && i == battleUnits[activeIndex][1]) || (actingPhase && hasTarget && (i == actionSlot || i == lastId))) {
                        int strikeSpot = 11;
                        // Entries 10 and 11 of battleSpots are the striking spots for the two
                        // sides: 10 for a unit in slots 0-4, 11 for slots 5-9.
                        if (i < 5) {
                            strikeSpot = 10;
                        }
                        drawFrame(g, directGfx, battleSpots[strikeSpot], battleSpots[strikeSpot + 12], spriteSet, slotState[i], animDir, 0);
                    }
                    if (i == currentHero && autoMode) {
                        drawOutlinedText(g, dialogs[4][0], battleSpots[i], battleSpots[i + 12] - 35, 16777215);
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

            if (pickingTarget) {
                // The target box pulses. Green falls 50 per frame (255, 205 ... 5) while the box
                // shrinks 4 px per frame over 6 frames, then restarts.
                g.setColor(0xFF, 0xFF - (pulseTick * 50), 0x00);
                if (++pulseTick > 5) {
                    pulseTick = 0;
                }
                g.drawRect(battleSpots[targetSlot] - 12 + (pulseTick * 2), battleSpots[targetSlot + 12] - cursorOffset - 7 + (pulseTick * 2), 24 - (pulseTick * 4), 25 - (pulseTick * 4));
            }

            if (shown && !actingPhase) {
                // Poison and paralysis marks float up 10 px per frame for 11 frames.
                if (++pulseTick > 10) {
                    pulseTick = 0;
                    shown = false;
                    // Once the status text has floated for 11 frames, a paralysed slot 0 loses its
                    // turn. Otherwise the command bar opens.
                    if (statusEffects[0][8][0] > 0) {
                        advanceTurn((byte) -1);
                        return;
                    } else {
                        commandMode = true;
                        return;
                    }
                } else {
                    for (int i = 0; i < 10; ++i) {
                        if (statusEffects[i][2][1] > 0) {
                            drawOutlinedText(g, new String("毒 -" + statusEffects[i][2][1]).toCharArray(), battleSpots[i], battleSpots[i + 12] - (pulseTick * 10), 0xFF00);
                        }
                        if (statusEffects[i][8][0] > 0) {
                            drawOutlinedText(g, new String("麻").toCharArray(), battleSpots[i], battleSpots[i + 12] - (pulseTick * 10) - 14, 0xB4B4B4);
                        }
                    }
                }
                return;
            }

            if (hasTarget && !actingPhase && updateAnimations(g, directGfx) == -1) {
                actionTarget = battleUnits[activeIndex][1];

                if ((battleUnits[activeIndex][11] & 32767) >= 0 && actionTarget > -1) {
                    // The effect type is bits 6-10 of column 10 (0..31). Types 0 and 1 go through
                    // computeDamage; any other type is stored as a timed effect in
                    // statusEffects[target][type].
                    int effectType = (battleUnits[activeIndex][10] & 1984) >> 6;
                    int sign = 1;

                    damage[0] = (short) (battleUnits[activeIndex][11] & 32767);

                    if (effectType == 0 || effectType == 1) {
                        // A target above 9 means the whole opposing side. The side is slot / 5, so
                        // slots 0-4 face slots 5-9.
                        if (actionTarget > 9) {
                            byte hitIndex = 0;
                            for (byte j = 0; j < 10; ++j) {
                                if (battleUnits[j][0] == -1) {
                                    continue;
                                }
                                if (battleUnits[j][0] / 5 == battleUnits[activeIndex][0] / 5) {
                                    continue;
                                }
                                computeDamage(hitIndex, effectType, j);

                                if (j >= 5 || teamRole >= 0) {
                                    enemySideHit = true;
                                }
                                ++hitIndex;
                            }
                        } else {
                            byte slot = findSlot(actionTarget);
                            computeDamage((byte) 0, effectType, slot);
                        }
                    } else {
                        // Bit 11 set makes the sign -1: the effect lands on the opposing side as
                        // harm. Clear, it lands on the caster's own side as a positive amount.
                        if ((battleUnits[activeIndex][10] & 2048) == 2048) {
                            sign = -1;
                        }

                        if (actionTarget > 9) {
                            for (int j = 0; j < 10; ++j) {
                                int affected = 0;
                                if (battleUnits[j][0] == -1) {
                                    continue;
                                }
                                if (sign == -1) {
                                    if ((battleUnits[j][0] / 5) != (battleUnits[activeIndex][0] / 5)) {
                                        affected = 1;
                                    }
                                }
                                if (sign == 1) {
                                    if ((battleUnits[j][0] / 5) == (battleUnits[activeIndex][0] / 5)) {
                                        affected = 1;
                                    }
                                }
                                if (affected != 0) {
                                    // The effect lasts for the turn count in the top five bits of
                                    // column 9. For example, 0x1800 >> 11 gives 3 turns.
                                    statusEffects[battleUnits[j][0]][effectType][0] = (short) (battleUnits[activeIndex][9] >> 11);
                                    statusEffects[battleUnits[j][0]][effectType][1] = (short) (damage[0] * sign);
                                    if (battleUnits[j][0] >= 5) {
                                        enemySideHit = true;
                                    }
                                }
                            }
                        } else {
                            statusEffects[battleUnits[activeIndex][1]][effectType][0] = (short) (battleUnits[activeIndex][9] >> 11);
                            statusEffects[battleUnits[activeIndex][1]][effectType][1] = (short) (damage[0] * sign);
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
                if (actionSlot < 5 && !fleeing) {
                    drawOutlinedText(g, new String("" + Math.abs(damage[0])).toCharArray(),
                            battleSpots[10], battleSpots[22] - (damageFrame * 15), 0xFF0000);
                }
                if (actionSlot >= 5 && actionSlot < 10) {
                    drawOutlinedText(g, new String("" + Math.abs(damage[0])).toCharArray(),
                            battleSpots[11], battleSpots[23] - (damageFrame * 15), 0xFF0000);
                }
                if (actionSlot > 9) {
                    int firstSlot = 0;
                    if (enemySideHit) {
                        firstSlot = 5;
                    }
                    for (int j = firstSlot; j < firstSlot + 5; ++j) {
                        if (slotState[j] != -2) {
                            drawOutlinedText(g, new String("" + Math.abs(damage[0])).toCharArray(),
                                    battleSpots[j], battleSpots[j + 12] - (damageFrame * 15), 0xFF0000);
                        }
                    }
                }
                // Damage numbers rise 15 px per frame. The results are applied once damageFrame
                // passes 6, so on the 7th frame.
                if (++damageFrame > 6) {
                    actingPhase = false;
                    damageFrame = 0;
                    enemySideHit = false;

                    for (int i = 0; i < 10; ++i) {
                        if (battleUnits[i][11] == -2) {
                            slotState[battleUnits[i][0]] = -2;
                        }

                        if (battleUnits[i][4] > 0) {
                            // Over-time amounts are subtracted from damage taken. A harmful effect
                            // stores a negative amount and raises the damage; a helpful one stores
                            // a positive amount and lowers it. The clamp keeps healing from going
                            // below zero damage.
                            battleUnits[i][3] -= statusEffects[battleUnits[i][0]][2][1];
                            if (battleUnits[i][3] < 0) {
                                battleUnits[i][3] = 0;
                            }

                            battleUnits[i][5] -= statusEffects[battleUnits[i][0]][3][1];
                            if (battleUnits[i][5] < 0) {
                                battleUnits[i][5] = 0;
                            }

                            // Column 3 holds damage taken and column 4 the maximum, so a unit
                            // falls only once damage exceeds the maximum. The HP bars below read
                            // the same pair as remaining = maximum - taken.
                            if (battleUnits[i][3] > battleUnits[i][4]) {
                                if (!autoMode && ((slotState[battleUnits[i][0]]) == 2)) {
                                    for (byte j = 0; j < 3; ++j) {
                                        int dropRoll;
                                        // Each of the three drop rolls compares a value in
                                        // 0..65534 against the chance in template column 19, 21 or
                                        // 23, read unsigned. A chance of 6553 gives the item in
                                        // column 18, 20 or 22 about one time in ten. Only non-auto
                                        // fights against slots in state 2 roll drops.
                                        if ((dropRoll = Math.abs(rng.nextInt() % 65535)) < (npcStats[enemyType][19 + (j * 2)] & 0xFFFF)) {
                                            dropList[dropCount] = npcStats[enemyType][18 + (j * 2)];
                                            ++dropCount;
                                        }
                                    }
                                }
                                slotState[battleUnits[i][0]] = -2;
                            }
                        }
                    }

                    byte heroIndex = findSlot(currentHero);
                    if (slotState[currentHero] != -2) {
                        playerStats[8] = battleUnits[heroIndex][3];
                        playerStats[9] = battleUnits[heroIndex][5];

                        // Effects with no turns left have their amount cleared, so they stop
                        // applying.
                        for (int i = 0; i < 10; ++i) {
                            for (byte j = 0; j < 14; ++j) {
                                if (statusEffects[i][j][0] <= 0) {
                                    statusEffects[i][j][1] = 0;
                                }
                            }
                        }
                    } else {
                        if (teamRole >= 0 || autoMode) {
                            // Packet 198 goes out once per fight; resultSent stops a repeat on
                            // later frames.
                            if (!resultSent) {
                                sendPacket((short) 198);
                                resultSent = true;
                            }
                        }
                        // A fallen hero is left with one point: damage set to maximum - 1.
                        playerStats[8] = (short) (playerStats[14] - 1);
                        playerStats[9] = (battleUnits[heroIndex][5]);
                    }

                    byte leftAlive = 0, rightAlive = 0;
                    for (int i = 0; i < 5; ++i) {
                        if (slotState[i] != -2) {
                            leftAlive++;
                        }
                        if (slotState[i + 5] != -2) {
                            rightAlive++;
                        }
                    }

                    if (leftAlive != 0 && rightAlive != 0) {
                        // The next actor is the first row from activeIndex whose unit is alive,
                        // has an action (column 9 not -1) and is not paralysed. That actor starts
                        // at once; if there is none, the turn-end status display runs.
                        for (int i = activeIndex; i < 10; ++i) {
                            if (battleUnits[i][0] < 0) {
                                continue;
                            }
                            // Skips units whose slot is already gone (-2).
                            if (!(battleUnits[i][0] < 0 || slotState[battleUnits[i][0]] != -2)) {
                                continue;
                            }
                            if (!(battleUnits[i][9] != -1 && statusEffects[battleUnits[i][0]][8][0] <= 0)) {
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
                        // battleOutcome records the outcome: 1 when slots 0-4 are wiped out, 0 when
                        // slots 5-9 are. Label 7 or 11 is then shown through noticeId - 1.
                        if (leftAlive == 0) {
                            battleOutcome = 1;
                            if (!autoMode && teamRole < 0) {
                                noticeId = 8;
                            }
                        }
                        if (rightAlive == 0) {
                            battleOutcome = 0;
                            if (!autoMode && teamRole < 0) {
                                noticeId = 12;
                            }
                        }
                    }

                    // Packet 199 goes in auto mode, in a team, or after a win with drops.
                    if (autoMode || teamRole >= 0 || ((battleOutcome == 0) && (dropCount > 0))) {
                        attackTimer = 1;
                        shown = false;
                        sendPacket((short) 199);
                    }

                    if (!autoMode && teamRole < 0) {
                        if (battleOutcome == 0) {
                            // Rewards scale with the enemy count set at the encounter (slotCount).
                            // Template columns 15, 17 and 16 are passed in that order.
                            addProgress(npcStats[enemyType][15] * slotCount,
                                    npcStats[enemyType][17] * slotCount, npcStats[enemyType][16] * slotCount);
                            showRewards = true;
                        }
                    }

                    if (battleOutcome == 1) {
                        if (!autoMode) {
                            decayExp();
                        }
                    }

                    if (!autoMode && teamRole < 0) {
                        endBattle();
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
                    if (activeIndex >= 5 && chosenActions[activeIndex] < 5) {
                        g.drawString(new String(npcLines[enemyType][chosenActions[activeIndex]]), 70, 5, Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawChars(npcNames[enemyType], 0, npcNames[enemyType].length, 48, 131, Graphics.LEFT | Graphics.TOP);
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
                int x = battleSpots[i] - 8, y = battleSpots[i + 12] - 40;
                if (i != currentHero && slotState[i] != -2) {
                    g.setColor(0, 0, 0);
                    g.fillRect(x, y, 16, 5);
                    g.setColor(0xe2d8ff);
                    g.drawLine(x + 1, y + 1, x + 14, y + 1);
                    g.drawLine(x + 1, y + 3, x + 14, y + 3);
                    g.setColor(0xFF0000);
                    byte unitRow;
                    if ((unitRow = findSlot(i)) != -1) {
                        if ((battleUnits[unitRow][4]) >= (battleUnits[unitRow][3])) {
                            // Drawn only while damage does not exceed the maximum, so the line
                            // never runs backwards.
                            g.drawLine(x + 1, y + 1, x + 14 * (battleUnits[unitRow][4] - battleUnits[unitRow][3]) / battleUnits[unitRow][4], y + 1);
                        }
                        g.setColor(0x0000FF);
                        g.drawLine(x + 1, y + 3, x + 14 * (battleUnits[unitRow][6] - battleUnits[unitRow][5]) / battleUnits[unitRow][6], y + 3);
                    }
                }
            }

            if ((mode == 10 || mode == 18) && inMenu) {
                drawItems(g, directGfx);
            }
        }

        if (dialogTable != null) {
            drawFramedBox(g, directGfx, 0xB0000000, 0, 0, 128, 160);
            MenuRenderer.drawPanel(g, 0, 0, 128, 160, MenuRenderer.WHITE, true);
            for (byte i = 0; i < dialogTable[noticePage].length; ++i) {
                g.drawChars(dialogTable[noticePage][i], 0, dialogTable[noticePage][i].length, 64, 50 + (16 * i), Graphics.HCENTER | Graphics.TOP);
            }
        }

        if (progressBar > 0) {
            drawFramedBox(g, directGfx, 0xA0FFFFFF, 13, 100, 102, 5);
            g.setColor(0, 0, 255);
            g.fillRect(14, 101, progressBar, 3);
        }
        if (noticeId != 0) {
            drawLabel(g, noticeId - 1);
        }

        if (chatCount >= 0) {
            // The ticker only shows on the map modes 5 and 8 with no list or target open.
            if ((currentMessage != null) && (mode == 5 || mode == 8) && !mainMenuOpen && !subMenuOpen && !hasTarget) {
                int i = 0;
                // a white message is shown at the bottom of the screen
                if (((messageQueue[0][0] & 255) == 255) && ((messageQueue[0][1] & 255) == 255) && ((messageQueue[0][2] & 255) == 255)) {
                    i = 140;
                }

                drawFramedBox(g, directGfx, 0xB0000000, 0, i, 128, 20);
                g.setColor(messageQueue[0][0] & 255, messageQueue[0][1] & 255, messageQueue[0][2] & 255);
                g.drawString(currentMessage, 148 - (tickerStep * (5 + (chatSpeed * 3))), i + 2, Graphics.LEFT | Graphics.TOP);

                if (messageQueue[0][3] >= 6) {
                    drawFrame(g, directGfx, 128 - (tickerStep * (5 + (chatSpeed * 3))), i + 3, 3, 0, messageQueue[0][3], 0);
                }
                // The ticker enters at x = 148 and moves 5 + 3 * chatSpeed px per frame until the
                // whole string has left the screen. With chatSpeed 1 (8 px per frame) and 10
                // characters, that takes 29 frames.
                if (++tickerStep * (5 + (chatSpeed * 3)) > 148 + (currentMessage.length() * (5 + (chatSpeed * 3)))) {
                    tickerStep = 0;
                    chatCount--;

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
                        // previous text stays. chatCount counts the messages still queued, and the
                        // ticker only runs while it is 0 or more.
                        this.currentMessage = new String(messageQueue[0], 4, messageQueue[0].length - 4, "UCS-2");
                    } catch (Exception ex) {
                    }
                }
            }
        }

        if (fadingIn) {
            // Lightens 45 alpha per frame. From 240 that is 195, 150, 105, 60, 15, then the
            // overlay stops.
            if (fadeAlpha > 45) {
                fadeAlpha -= 45;
                directGfx.setARGBColor(fadeAlpha << 24);
                g.fillRect(0, 0, 128, 160);
            } else {
                fadingIn = false;
                fadeAlpha = 0;
            }
        }

        // The screen darkens 30 alpha per frame from 0. At 240 (9 frames) it switches to the mode
        // held in nextMode, then fading lightens it again.
        if (fadingOut) {
            // The progress bar is cleared so it does not show through a transition.
            progressBar = 0;
            directGfx.setARGBColor(fadeAlpha << 24);
            g.fillRect(0, 0, 128, 160);
            if (fadeAlpha < 225) {
                fadeAlpha += 30;
            } else {
                if (mode == 8) {
                    if (nextMode == 5) {
                        restoreMap();
                        // A saved state is only loaded after a won fight (battleOutcome 0). The stream
                        // is dropped either way, so it is never loaded twice.
                        if (battleOutcome == 0 && dataStream != null) {
                            runScriptActions(dataStream);
                        }
                        if (dataStream != null) {
                            dataStream = null;
                        }
                        nextMode = 5;
                    }
                }

                if (mode == 5 || mode == -1) {
                    if (nextMode == 8) {
                        trimCache(1);
                        useBattleMap();
                    }
                }

                setMode(nextMode);
                if (mode == 3) {
                    // If the first save slot is empty, the cursor starts on the second entry.
                    if (dialogs[0][0] == null) {
                        cursorIndex = 1;
                    }
                }

                fadingOut = false;
                fadingIn = true;
            }
        }
    }

	public final void setMode(int newMode)
	{
		this.mode = ((byte)newMode);
		// Every screen change restarts cursor, scroll and timers at zero.
		this.timer = (this.animFrame = this.subState = this.itemCount = this.scrollOffset = this.visibleCursor = this.cursorIndex = 0);
		try
		{
			if (this.mode == 3)
				this.areaNames = loadTextTable("sm0", 4, 4, 8);
			if (this.mode == 5)
			{
				this.inMenu = this.cursorActive = this.statusPaging = false;
				if (this.npcStats != null)
					for (int i = 0; i < 20; i++)
						randomizePosition(this.npcPos[i], -1, -1);
			}
			if ((this.mode == 45) || (this.mode == 40) || (this.mode == 6) || (this.mode == 7) || (this.mode == 9) || (this.mode == 10) || (this.mode == 11) || (this.mode == 12) || (this.mode == 16) || (this.mode == 21))
				this.iconSheet = Image.createImage("/p.png");
			if (this.mode == 8)
			{
				this.inMenu = true;
				this.statusEffects = new short[10][14][2];
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Keys -1 or 50 move up and -2 or 56 move down. visibleCursor stays within 0..5 and
	 * scrollOffset within 0..itemTotal-6, so 10 items scroll at most 4 rows.
	 */
	private void scrollMenu(int key, int itemTotal)
	{
		if ((key == -1) || (key == KEY_NUM2))
		{
			if (this.cursorIndex > 0)
				this.cursorIndex = (byte)(this.cursorIndex - 1);
			if (this.visibleCursor > 0)
				this.visibleCursor = (byte)(this.visibleCursor - 1);
			else if (this.scrollOffset > 0)
				this.scrollOffset = (byte)(this.scrollOffset - 1);
		}
		if ((key == -2) || (key == KEY_NUM8))
		{
			this.cursorIndex = (byte)(this.cursorIndex + 1);
			if (this.cursorIndex > itemTotal - 1)
				this.cursorIndex = (byte)(this.cursorIndex - 1);
			this.visibleCursor = (byte)(this.visibleCursor + 1);
			if ((this.visibleCursor > 5) || (this.visibleCursor > itemTotal - 1))
			{
				this.visibleCursor = (byte)(this.visibleCursor - 1);
				if ((itemTotal > 6) && (this.scrollOffset < itemTotal - 6))
					this.scrollOffset = (byte)(this.scrollOffset + 1);
			}
		}
	}

	private void drawMenuList(Graphics graphics, char[][] items, int x, int width)
	{
		int count = items.length;
		if (count > 6)
			count = 6;
		for (byte row = 0; row < count; row = (byte)(row + 1))
		{
			graphics.setColor(0, 0, 0);
			// Rows are 18 pixels apart, centred on y = 80. A full page of 6 runs from y = 26 to y
			// = 116.
			int y = 80 - count * 9 + row * 18;
			if (this.cursorIndex == row + this.scrollOffset)
				this.menuRenderer.drawCornerMarks(graphics, x + 4, y - 2, width - 8, 16);
			if (items[(this.scrollOffset + row)] != null)
				graphics.drawChars(items[(this.scrollOffset + row)], 0, items[(this.scrollOffset + row)].length, 64, y + 3, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawFramedBox(Graphics graphics, DirectGraphics directGraphics, int argbColor, int x, int y, int width, int height)
	{
		directGraphics.setARGBColor(argbColor);
		graphics.fillRect(x, y, width, height);
		directGraphics.setARGBColor(-788529153);
		graphics.drawLine(x, y, x + width, y);
		graphics.drawLine(x, y, x, y + height);
		directGraphics.setARGBColor(-805306368);
		graphics.drawLine(x, y + height, x + width, y + height);
		graphics.drawLine(x + width, y, x + width, y + height);
		// Leaves yellow selected for the text drawn after the box.
		graphics.setColor(255, 255, 0);
	}

	private char[][] loadTextTable(String resource, int rows, int rowLength, int skipChars)
	{
		try
		{
			// skipChars counts 2-byte chars. Any failure returns null.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));
			for (int i = 0; i < skipChars; i++)
				stream.readChar();
			char[][] table = new char[rows][rowLength];
			for (byte row = 0; row < rows; row = (byte)(row + 1))
				readChars(stream, table[row]);
			// the table at offset 173 is followed by the raw data tables
			if (skipChars == 173)
			{
				stream.read(this.dataTable);
				stream.read(this.dataTable2);
				stream.read(this.dataTable3);
				stream.read(this.growthTable);
			}
			stream.close();
			return table;
		}
		catch (Exception e)
		{
		}
		return (char[][])null;
	}

	/**
	 * Reads must follow the save layout exactly. Any exception stops the load silently, leaving
	 * fields partly filled.
	 */
	private void loadGame(DataInputStream stream)
	{
		try
		{
			this.statusImage = Image.createImage("/s.png");
			stream.read(this.heroInfo);
			for (byte i = 0; i < 3; i = (byte)(i + 1))
				this.resources[i] = stream.readInt();
			readShorts(stream, this.playerStats, 10);
			stream.read(this.progressFlags);
			this.dialogs[0] = new char[6][];
			this.dialogs[1] = new char[30][];
			this.areaNames = loadTextTable("m", 6, 4, 0);
			this.softKeyLabels = loadTextTable("c", 2, 4, 45);
			this.dialogs[5] = loadTextTable("m", 5, 3, 24);
			this.dialogs[6] = loadTextTable("m", 5, 3, 39);
			this.dialogs[7] = loadTextTable("m", 6, 3, 54);
			this.dialogs[8] = loadTextTable("m", 5, 3, 102);
			this.dialogs[9] = loadTextTable("m", 7, 3, 72);
			this.dialogs[10] = loadTextTable("m", 3, 3, 93);
			this.dialogs[16] = loadTextTable("m", 3, 4, 117);
			this.dialogs[17] = loadTextTable("m", 2, 4, 129);
			// Both results are discarded. The offset 173 call is kept for filling the data tables
			// and growthTable.
			loadTextTable("m", 12, 3, 137);
			loadTextTable("m", 10, 3, 173);
			this.itemCount = stream.readByte();
			if (this.itemCount > 0)
				for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
				{
					short header = stream.readShort();
					// the equipment slot is encoded in bits 7..9 of the header
					int slot = ((header & 0x380) >> 7) - 1;
					if (slot > 1)
						slot--;
					this.equipment[slot][0] = header;
					for (byte j = 1; j < 11; j = (byte)(j + 1))
						this.equipment[slot][j] = stream.readShort();
					this.dialogs[0][slot] = readFixedString(stream, 5);
				}
			this.itemCount = stream.readByte();
			// dialogs[1] holds only 30 names.
			if (this.itemCount > 30)
				this.itemCount = 30;
			if (this.itemCount > 0)
				for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
				{
					readShorts(stream, this.bagItems[n], 11);
					this.dialogs[1][n] = readFixedString(stream, 5);
				}
			this.itemCount = stream.readByte();
			if (this.itemCount > 0)
				for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
				{
					readShorts(stream, this.skillTable[n], 10);
					this.skillNames[n] = readFixedString(stream, 10);
				}
			this.itemCount = stream.readByte();
			this.dialogs[2] = new char[10][];
			if (this.itemCount > 0)
				for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
					this.dialogs[2][n] = readFixedString(stream, 4);
			this.itemCount = stream.readByte();
			for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
			{
				this.questIds[n] = stream.readShort();
				this.questText[n] = new char[stream.readByte()];
				readChars(stream, this.questText[n]);
			}
			this.expFloor = stream.readInt();
			this.nextLevelExp = stream.readInt();
			this.mapIds[0] = stream.readByte();
			recalcStats(0);
			this.classNameText = loadTextTable("c", 1, 3, this.heroInfo[1] * 3);
			this.dialogs[12] = loadTextTable("msg1", 14, 6, 0);
			NetworkWorker.polling = true;
			return;
		}
		catch (Exception e)
		{
		}
	}

	private void recalcStats(int levelDelta)
	{
		byte[] baseValues = { 5, 6, 5, 5, 5, 7, 7, 7, 5, 5, 5, 5, 6, 6, 6 };
		if (levelDelta != 0)
		{
			// Six growth bytes per class from index 23, so class 2 uses growthTable[35..40].
			int offset = 23 + this.heroInfo[1] * 6;
			for (byte i = 0; i < 4; i = (byte)(i + 1))
				this.playerStats[i] = ((short)(this.playerStats[i] + levelDelta * this.growthTable[(offset + i)]));
			this.playerStats[4] = ((short)baseValues[this.heroInfo[1]]);
			this.playerStats[6] = ((short)(this.playerStats[6] + levelDelta * this.growthTable[(offset + 4)]));
			this.playerStats[7] = ((short)(this.playerStats[7] + levelDelta * this.growthTable[(offset + 5)]));
			this.playerStats[8] = 0;
			this.playerStats[9] = 0;
		}
		for (int i = 0; i < 7; i++)
			this.playerStats[(10 + i)] = 0;
		// add bonuses of every equipped item usable by this hero
		for (int i = 0; i < 6; i++)
			if ((this.equipment[i][0] != 0) && (this.equipment[i][7] <= this.heroInfo[2]) && ((this.equipment[i][6] >> this.heroInfo[1] & 0x1) != 0))
			{
				// Each bonus word packs a target in bits 13..15, used as stats[10 + target], and a
				// 13-bit amount; target 7 is skipped. Amounts above 1000 subtract (amount - 1000),
				// so 0x2000 | 1005 takes 5 from stats[11].
				for (int j = 1; j < 6; j++)
					if ((this.equipment[i][j] != 0) && ((this.equipment[i][j] >> 13 & 0x7) < 7))
						if ((this.equipment[i][j] & 0x1FFF) > 1000)
							this.playerStats[(10 + (this.equipment[i][j] >> 13 & 0x7))] = ((short)(this.playerStats[(10 + (this.equipment[i][j] >> 13 & 0x7))] - ((this.equipment[i][j] & 0x1FFF) - 1000)));
						else
							this.playerStats[(10 + (this.equipment[i][j] >> 13 & 0x7))] = ((short)(this.playerStats[(10 + (this.equipment[i][j] >> 13 & 0x7))] + (this.equipment[i][j] & 0x1FFF)));
				int bonus;
				// Gives 5 per level in the low 3 bits of word 10, or 2 for type 2 items with
				// subtype above 1, times 8 for targets 4 and 5. Level 3 with target 4 adds 120 to
				// stats[14].
				if ((this.equipment[i][10] & 0x7F) > 0)
				{
					bonus = 5;
					if (((this.equipment[i][0] >> 13 & 0x7) == 2) && ((this.equipment[i][0] >> 10 & 0x7) > 1))
						bonus = 2;
					bonus *= (this.equipment[i][10] & 0x7);
					if (((this.equipment[i][10] >> 4 & 0x7) == 4) || ((this.equipment[i][10] >> 4 & 0x7) == 5))
						bonus *= 8;
					this.playerStats[(10 + (this.equipment[i][10] >> 4 & 0x7))] = ((short)(this.playerStats[(10 + (this.equipment[i][10] >> 4 & 0x7))] + bonus));
				}
			}
		for (int i = 0; i < 4; i++)
			this.playerStats[(10 + i)] = ((short)(this.playerStats[(10 + i)] + this.playerStats[i]));
		this.playerStats[16] = ((short)(this.playerStats[16] + this.playerStats[4]));
		this.playerStats[14] = ((short)(this.playerStats[14] + this.playerStats[6]));
		this.playerStats[15] = ((short)(this.playerStats[15] + this.playerStats[7]));
		// Penalties may push a total below zero, so every stat is floored at 0.
		for (int i = 0; i < this.playerStats.length; i++)
			if (this.playerStats[i] < 0)
				this.playerStats[i] = 0;
	}

	private static char[] readFixedString(DataInputStream stream, int length)
	{
		try
		{
			StringBuffer buffer = new StringBuffer(length);
			// reads a fixed number of chars, skipping zero padding
			for (int i = 0; i < length; i++)
			{
				char ch;
				if ((ch = stream.readChar()) != 0)
					buffer.append(ch);
			}
			return buffer.toString().toCharArray();
		}
		catch (Exception e)
		{
		}
		return (char[])null;
	}

    public final void parseMessage(byte[] message) {
        int length = message.length;
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(message));
            short chunkLength;
            // each chunk: its length, the packet type, then the packet body
            for (; length > 0; length -= chunkLength) {
                chunkLength = dataInputStream.readShort();
                switch (dataInputStream.readShort()) {
                    case -55: {
                        activeScript = readTextPages(dataInputStream.readByte() / 2, dataInputStream, null);
                        revealedChars = 0;
                        altNames[0] = new char[dataInputStream.readByte()];
                        readChars(dataInputStream, altNames[0]);
                        dataInputStream.read(sessionId);
                        dataInputStream.read(nameColors[0]);
                        loadGame(dataInputStream);
                        if (readRecord("head" + mapIds[0], false) == null) {
                            sendPacket((short) 25);
                            break;
                        }
                        dir = -1;
                        warpTarget = -1;
                        sendPacket((short) 24);
                        progressBar = 12;
                        break;
                    }
                    case -11:
                        ageDays = dataInputStream.readInt();
                        attr1 = dataInputStream.readByte();
                        attr4 = dataInputStream.readByte();
                        bgOffsetX = dataInputStream.readInt();
                        bgOffsetY = dataInputStream.readInt();
                        scrollSpeed = dataInputStream.readInt();
                        playerStats[5] = dataInputStream.readShort();
                        players[0][5] |= attr1 << 11;
                        break;
                    case -8:
                        quitOnNotice = true;
                        NetworkWorker.stopPolling();
                        dialogTable = readTextPages(dataInputStream.readByte(), dataInputStream, null);
                        break;
                    case -4:
                        if (dataInputStream.readByte() > 0) {
                            for (byte i = idx; i < 2; i++) {
                                dialogs[0][i] = dialogs[0][i + 1];
                                dropList[i] = dropList[i + 1];
                            }
                            dialogs[0][2] = null;
                        }
                        nextMode = 41;
                        fadingOut = true;
                        dialogTable = readTextPages(dataInputStream.readByte(), dataInputStream, null);
                        break;
                    case -3: {
                        if (dataInputStream.readByte() != 0) {
                            break;
                        }
                        byte count = dataInputStream.readByte();
                        dialogs = new char[1][3][];
                        dropList = new short[3];
                        for (int i = 0; i < count; i++) {
                            dialogs[0][i] = readFixedString(dataInputStream, 4);
                            dataInputStream.readByte();
                            dropList[i] = dataInputStream.readShort();
                        }
                        areaNames = loadTextTable("sm0", 4, 4, 8);
                        nextMode = 41;
                        fadingOut = true;
                        break;
                    }
                    case -2:
                        if (dataInputStream.readByte() == 0) {
                            dialogs[0][idx] = null;
                        }
                        dialogTable = readTextPages(dataInputStream.readByte(), dataInputStream, null);
                        areaNames = loadTextTable("sm0", 4, 4, 8);
                        setMode(41);
                        break;
                    case -1: {
                        loginPending = false;
                        registerPending = false;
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
                                for (int i = 0; i < groupCount; i++) {
                                    for (int j = 0; j < 4; j++) {
                                        areaNames[i][j] = dataInputStream.readChar();
                                    }
                                    byte serverCount = dataInputStream.readByte();
                                    dialogs[i] = new char[serverCount][6];
                                    activeScript[i] = new char[serverCount][];
                                    for (int j = 0; j < serverCount; j++) {
                                        for (int k = 0; k < 6; k++) {
                                            dialogs[i][j][k] = dataInputStream.readChar();
                                        }
                                        String address = "" + (dataInputStream.readByte() & 0xff) + "."
                                                + (dataInputStream.readByte() & 0xff) + "."
                                                + (dataInputStream.readByte() & 0xff) + "."
                                                + (dataInputStream.readByte() & 0xff) + ":"
                                                + dataInputStream.readShort();
                                        activeScript[i][j] = address.toCharArray();
                                        dataInputStream.readByte();
                                    }
                                    // unused server entries are padded to 19 bytes each
                                    for (int j = serverCount; j < 10; j++) {
                                        for (int k = 0; k < 19; k++) {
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
                        dialogTable = readTextPages(dataInputStream.readByte(), dataInputStream, null);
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
                                    if (players[j][0] == -100) {
                                        players[j][0] = dataInputStream.readByte();
                                        dialogs[4][j] = readFixedString(dataInputStream, 4);
                                        altNames[j] = new char[dataInputStream.readByte()];
                                        readChars(dataInputStream, altNames[j]);
                                        players[j][5] = dataInputStream.readShort();
                                        players[j][1] = (short) (dataInputStream.readByte() << 4);
                                        players[j][2] = (short) (dataInputStream.readByte() << 4);
                                        dataInputStream.read(nameColors[j]);
                                        players[j][3] = players[j][1];
                                        players[j][4] = players[j][2];
                                        break;
                                    }
                                }
                            }
                        }
                        if (removed > 0) {
                            for (int k = 0; k < removed; ++k) {
                                byte id = dataInputStream.readByte();
                                for (int l = 1; l < 100; ++l) {
                                    if (players[l][0] == id) {
                                        for (int index = l; index < 99; ++index) {
                                            for (int i = 0; i < players[index].length; ++i) {
                                                players[index][i] = players[index + 1][i];
                                            }
                                            dialogs[4][index] = dialogs[4][index + 1];
                                            altNames[index] = altNames[index + 1];
                                            nameColors[index] = nameColors[index + 1];
                                        }
                                        players[99][0] = -100;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        byte count = dataInputStream.readByte();
                        for (int i = 0; i < count; ++i) {
                            int playerRow = -1;
                            byte id = dataInputStream.readByte();
                            byte x = dataInputStream.readByte();
                            byte y = dataInputStream.readByte();
                            for (int j = 1; j < 100; ++j) {
                                if (players[j][0] == id) {
                                    players[j][1] = (short) (x << 4);
                                    players[j][2] = (short) (y << 4);
                                    playerRow = j;
                                    break;
                                }
                            }
                            short look = dataInputStream.readShort();
                            byte nameLength = dataInputStream.readByte();
                            char[] chars = null;
                            if (nameLength > 0) {
                                chars = new char[nameLength];
                                readChars(dataInputStream, chars);
                            }
                            if (playerRow > 0) {
                                if (chars != null) {
                                    dialogs[4][playerRow] = chars;
                                }
                                players[playerRow][5] = look;
                            }
                        }
                        break;
                    }
                    case 24: {
                        if (mode != -1) {
                            setMode(-1);
                        }
                        clearRecords();
                        for (int i = 0; i < 120; i++) {
                            tileImages[i] = null;
                        }
                        byte startX = heroInfo[3];
                        byte startY = heroInfo[4];
                        if (mapExits != null) {
                            startX = dataInputStream.readByte();
                            startY = dataInputStream.readByte();
                            for (byte i = 1; i < players.length; i++) {
                                dialogs[4][i] = null;
                            }
                            players = null;
                        } else {
                            dataInputStream.readShort();
                        }
                        mapData = null;
                        collision = null;
                        npcLines = null;
                        trimCache(3);
                        npcNames = null;
                        npcStats = null;
                        mapScripts = null;
                        scriptNames = null;
                        savedMap = null;
                        System.gc();
                        short battleMapLength;
                        if ((battleMapLength = dataInputStream.readShort()) > 0) {
                            byte[] battleMap = new byte[battleMapLength];
                            dataInputStream.read(battleMap);
                            writeRecord("ft", battleMap, 0, battleMapLength);
                        }
                        progressBar = 20;
                        byte hasSprites = (byte) dataInputStream.read();
                        reloadPending = true;
                        if (hasSprites != 0) {
                            short imageSize;
                            byte[] spriteImage = new byte[imageSize = dataInputStream.readShort()];
                            dataInputStream.read(spriteImage);
                            short tableSize;
                            byte[] spriteTable = new byte[tableSize = dataInputStream.readShort()];
                            dataInputStream.read(spriteTable);
                            loadImages("mo0", "mo1", spriteImage, spriteTable, false, 0);
                            progressBar = 30;
                            System.gc();
                            for (int i = 0; i < 3; i++) {
                                short size;
                                byte[] data = new byte[size = dataInputStream.readShort()];
                                dataInputStream.read(data);
                                writeRecord("h2" + i, data, 0, size);
                            }
                            progressBar = 40;
                            short size;
                            byte[] data = new byte[size = dataInputStream.readShort()];
                            dataInputStream.read(data);
                            writeRecord("s20", data, 0, size);
                            progressBar = 47;
                            byte animCount = dataInputStream.readByte();
                            for (int i = 0; i < animCount; i++) {
                                short animSize;
                                byte[] anim = new byte[animSize = dataInputStream.readShort()];
                                dataInputStream.read(anim);
                                writeRecord("a" + i, anim, 0, animSize);
                            }
                            progressBar = 58;
                            byte clipCount = dataInputStream.readByte();
                            for (int i = 0; i < clipCount; i++) {
                                short clipSize;
                                byte[] clip = new byte[clipSize = dataInputStream.readShort()];
                                dataInputStream.read(clip);
                                writeRecord("cl" + i, clip, 0, clipSize);
                            }
                        }
                        progressBar = 60;
                        System.gc();
                        byte exitCount;
                        if ((exitCount = dataInputStream.readByte()) == 0) {
                            mapExits = new byte[1][5];
                            exitIndex = 0;
                        } else {
                            mapExits = new byte[exitCount][5];
                            for (int i = 0; i < exitCount; i++) {
                                for (int j = 0; j < 5; j++) {
                                    mapExits[i][j] = dataInputStream.readByte();
                                }
                            }
                        }
                        byte npcTypes = dataInputStream.readByte();
                        progressBar = 70;
                        if (npcTypes > 0) {
                            npcStats = new short[npcTypes][24];
                            for (byte i = 0; i < npcPos.length; i++) {
                                npcPos[i][0] = -1;
                            }
                            int slotStart = 0;
                            npcLines = new char[npcTypes][5][];
                            npcNames = new char[npcTypes][];
                            for (byte i = 0; i < npcTypes; i++) {
                                for (byte j = 0; j < 24; j++) {
                                    npcStats[i][j] = dataInputStream.readShort();
                                }
                                npcNames[i] = new char[dataInputStream.readByte()];
                                for (byte j = 0; j < npcNames[i].length; j++) {
                                    npcNames[i][j] = dataInputStream.readChar();
                                }
                                for (byte j = 0; j < 5; j++) {
                                    byte lineLength;
                                    if ((lineLength = dataInputStream.readByte()) > 0) {
                                        npcLines[i][j] = new char[lineLength];
                                        for (byte k = 0; k < lineLength; k++) {
                                            npcLines[i][j][k] = dataInputStream.readChar();
                                        }
                                    }
                                }
                                // each type fills its percentage share of the 20 slots
                                int slotEnd = slotStart + 20 * (npcStats[i][3] & 0x7f) / 100;
                                for (int j = slotStart; j < slotEnd; j++) {
                                    npcPos[j][0] = (short) i;
                                }
                                slotStart = slotEnd;
                            }
                        }
                        npcImages = null;
                        byte imageCount;
                        if ((imageCount = dataInputStream.readByte()) > 0) {
                            npcImages = new Image[imageCount];
                            for (int i = 0; i < imageCount; i++) {
                                short size;
                                byte[] data = new byte[size = dataInputStream.readShort()];
                                dataInputStream.read(data);
                                npcImages[i] = Image.createImage(data, 0, size);
                            }
                        }
                        byte scriptCount = dataInputStream.readByte();
                        progressBar = 76;
                        if (scriptCount > 0) {
                            scriptNames = new char[scriptCount][];
                            mapScripts = new byte[scriptCount][];
                            for (byte i = 0; i < mapScripts.length; i++) {
                                byte nameLength = dataInputStream.readByte();
                                scriptNames[i] = new char[nameLength];
                                for (byte j = 0; j < nameLength; j++) {
                                    scriptNames[i][j] = dataInputStream.readChar();
                                }
                                byte[] scriptHeader = new byte[4];
                                for (byte j = 0; j < 4; j++) {
                                    scriptHeader[j] = dataInputStream.readByte();
                                }
                                if (scriptHeader[3] != 0) {
                                    mapScripts[i] = new byte[4 + dataInputStream.readShort()];
                                } else {
                                    mapScripts[i] = new byte[4];
                                }
                                for (byte j = 0; j < 4; j++) {
                                    mapScripts[i][j] = scriptHeader[j];
                                }
                                if (scriptHeader[3] != 0) {
                                    dataInputStream.read(mapScripts[i], 4, mapScripts[i].length - 4);
                                }
                            }
                        }
                        progressBar = 85;
                        System.gc();
                        canInvite = false;
                        byte titleLength;
                        if ((titleLength = dataInputStream.readByte()) > 0) {
                            mapTitle = new char[titleLength];
                            readChars(dataInputStream, mapTitle);
                        }
                        maxEnemies = dataInputStream.readByte();
                        if (maxEnemies != 0) {
                            canInvite = true;
                        }
                        if (npcStats != null) {
                            for (int i = 0; i < 20; i++) {
                                npcPos[i][5] = (short) (maxEnemies == 0 ? 0 : Math.abs(rng.nextInt() % maxEnemies));
                            }
                        }
                        System.gc();
                        mapData = loadMap(dataInputStream);
                        collision = loadedCollision;
                        System.gc();
                        progressBar = 93;
                        loadTileImages();
                        if (restartNetwork) {
                            NetworkWorker.startPolling();
                            restartNetwork = false;
                        }
                        players = new short[100][6];
                        for (byte i = 1; i < players.length; i++) {
                            players[i][0] = -100;
                        }
                        randomizePosition(players[0], startX << 4, startY << 4);
                        players[0][0] = 0;
                        resetView();
                        progressBar = 100;
                        nextMode = 5;
                        fadingOut = true;
                        dialogs[12] = loadTextTable("msg1", 14, 6, 0);
                        exitPending = false;
                        progressBar = 0;
                        break;
                    }
                    case 25: {
                        for (int i = 0; i < 120; ++i) {
                            tileImages[i] = null;
                        }
                        for (int i = 240; i > 100; --i) {
                            imageCache[0][i] = null;
                        }
                        for (int i = 0; i < 9; ++i) {
                            writeRecord("head" + i, null, 0, 0);
                            for (int j = 0; j < 12; ++j) {
                                writeRecord("mp" + i + j, null, 0, 0);
                            }
                        }
                        writeRecord("mc", null, 0, 0);
                        writeRecord("shop", null, 0, 0);
                        clearRecords();
                        byte[] tileColors = new byte[384];
                        dataInputStream.read(tileColors);
                        writeRecord("mc", tileColors, 0, 384);
                        progressBar = 6;
                        short shopLength;
                        byte[] shopData = new byte[shopLength = dataInputStream.readShort()];
                        dataInputStream.read(shopData);
                        writeRecord("shop", shopData, 0, shopLength);
                        System.gc();
                        short headLength = dataInputStream.readShort();
                        dataInputStream.skip(headLength);
                        // the following records are stored straight from the packet buffer
                        int headOffset = 390 + shopLength + 2;
                        writeRecord("head" + mapIds[0], message, headOffset, headLength);
                        int partOffset = headOffset + headLength;
                        for (int i = 0; i < 12; i++) {
                            short partLength = dataInputStream.readShort();
                            dataInputStream.skip(partLength);
                            partOffset += 2;
                            writeRecord("mp" + mapIds[0] + i, message, partOffset, partLength);
                            partOffset += partLength;
                        }
                        progressBar = 12;
                        dir = -1;
                        warpTarget = -1;
                        System.gc();
                        sendPacket((short) 24);
                        return;
                    }
                    case 51: {
                        byte nameLength;
                        if ((nameLength = dataInputStream.readByte()) == 0) {
                            awaitingStall = false;
                            break;
                        }
                        extraText = new char[nameLength];
                        readChars(dataInputStream, extraText);
                        stallSerial = dataInputStream.readInt();
                        tradeItemCount = dataInputStream.readByte();
                        if (tradeItemCount <= 0) {
                            extraText = null;
                            awaitingStall = false;
                            break;
                        }
                        shopItems = new short[tradeItemCount][15];
                        shopNames = new char[tradeItemCount][];
                        savedBagItems = new short[30][14];
                        savedBagNames = new char[30][];
                        // back up the own items so they can be restored afterwards
                        for (int i = 0; i < 30 && dialogs[1][i] != null; i++) {
                            for (int j = 0; j < 14; j++) {
                                savedBagItems[i][j] = bagItems[i][j];
                            }
                            savedBagNames[i] = new char[dialogs[1][i].length];
                            for (int j = 0; j < dialogs[1][i].length; j++) {
                                savedBagNames[i][j] = dialogs[1][i][j];
                            }
                        }
                        setMode(21);
                        awaitingStall = false;
                        for (int i = 0; i < tradeItemCount; i++) {
                            readShorts(dataInputStream, shopItems[i], 14);
                            if ((shopItems[i][0] >> 13 & 7) >= 3) {
                                shopItems[i][10] = 0;
                            }
                            shopNames[i] = new char[dataInputStream.readByte()];
                            readChars(dataInputStream, shopNames[i]);
                        }
                        break;
                    }
                    case 52:
                        if (!dataInputStream.readBoolean()) {
                            for (byte i = 0; i < 30; ++i) {
                                for (byte j = 0; j < 14; ++j) {
                                    bagItems[i][j] = savedBagItems[i][j];
                                }
                                if (savedBagNames[i] != null) {
                                    for (byte j = 0; j < dialogs[1][i].length; ++j) {
                                        dialogs[1][i][j] = savedBagNames[i][j];
                                    }
                                }
                            }
                        }
                        noticeId = 0;
                        savedBagItems = null;
                        savedBagNames = null;
                        resources[1] = dataInputStream.readInt();
                        goldDelta = 0;
                        awaitingStall = false;
                        dirtyMask = 15;
                        sendPacket((short) (-6));
                        setMode(5);
                        break;
                    case 53: {
                        byte count = dataInputStream.readByte();
                        for (byte j = 0; j < count; ++j) {
                            int itemId = dataInputStream.readInt();
                            for (byte i = 0; i < bagItems.length; ++i) {
                                if (itemId == bagItems[i][0]) {
                                    int unsold = dataInputStream.readInt();
                                    if ((itemId >> 13 & 0x7) >= 3) {
                                        bagItems[i][10] = (short) (bagItems[i][10] - (bagItems[i][11] - unsold));
                                        if (bagItems[i][10] == 0) {
                                            removeItem(i);
                                        }
                                    } else if (unsold == 0) {
                                        removeItem(i);
                                    } else {
                                        bagItems[i][11] = 0;
                                        bagItems[i][12] = 0;
                                        bagItems[i][13] = 0;
                                    }
                                    break;
                                }
                            }
                        }
                        resources[1] = dataInputStream.readInt();
                        goldDelta = 0;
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
                        readItems(dataInputStream);
                        resetBattle();
                        break;
                    case 80:
                        expFloor = dataInputStream.readInt();
                        nextLevelExp = dataInputStream.readInt();
                        break;
                    case 128:
                        targetName = new char[dataInputStream.readByte()];
                        for (byte i = 0; i < targetName.length; i++) {
                            targetName[i] = dataInputStream.readChar();
                        }
                        banner = (new String(targetName) + "\u9080\u8bf7\u60a8\u7ec4\u961f").toCharArray();
                        break;
                    case 129:
                        teamRole = dataInputStream.readByte();
                        if (mode == 8) {
                            endBattle();
                        }
                        break;
                    case 131:
                        players[0][1] = (short) ((dataInputStream.readByte() & 0x3f) << 4);
                        players[0][2] = (short) ((dataInputStream.readByte() & 0x3f) << 4);
                        break;
                    case 132:
                        teamRole = -1;
                        break;
                    case 196:
                        startingBattle = true;
                        if (banner != null) {
                            sendPacket((short) 130);
                            banner = null;
                        }
                        battleId = dataInputStream.readInt();
                        activeScript = null;
                        if (dataInputStream.readByte() == 0) {
                            if (autoMode) {
                                dataInputStream.readByte();
                                for (byte i = 0; i < 10; ++i) {
                                    dataInputStream.readByte();
                                    dataInputStream.readShort();
                                }
                                break;
                            }
                            if (inMenu) {
                                resetState();
                                statusEffects = new short[10][14][2];
                            }
                            autoMode = true;
                            MainProg.display.setCurrent(MainProg.mainScreen);
                        }
                        slotCount = dataInputStream.readByte();
                        for (byte i = 0; i < 10; ++i) {
                            byte slotType = dataInputStream.readByte();
                            if (slotType == 0) {
                                dataInputStream.readShort();
                            }
                            if (slotType == 1) {
                                dataInputStream.readShort();
                                slotState[i] = players[0][5];
                                currentHero = i;
                            }
                            if (slotType == 2) {
                                slotState[i] = dataInputStream.readShort();
                            }
                        }
                        if (mode != 8) {
                            dropList = new short[15];
                            nextMode = 8;
                            fadingOut = true;
                            exitPending = false;
                            awaitingStall = false;
                            targetSlot = currentHero;
                        }
                        commandMode = true;
                        noticeId = 0;
                        if (battleUnits == null) {
                            initSlots();
                        }
                        sendPacket((short) 75);
                        startingBattle = false;
                        break;
                    case 197: {
                        if (mode == 10 || mode == 18) {
                            mode = 8;
                        }
                        byte count = dataInputStream.readByte();
                        for (int i = 0; i < 10; ++i) {
                            if (i < count) {
                                readShorts(dataInputStream, battleUnits[i], 12);
                            } else {
                                for (int j = 0; j < battleUnits[i].length; ++j) {
                                    battleUnits[i][j] = -1;
                                }
                            }
                        }
                        copyUnitStats(findSlot(currentHero));
                        ++battleRound;
                        noticeId = 0;
                        progressBar = 0;
                        int actor;
                        for (actor = 0; actor < 10; ++actor) {
                            if (battleUnits[actor][9] != -1) {
                                performAttack(actor);
                                break;
                            }
                        }
                        if (actor >= 10) {
                            commandMode = true;
                        }
                        break;
                    }
                    case 199: {
                        byte result = dataInputStream.readByte();
                        byte flag = dataInputStream.readByte();
                        if (result == 1) {
                            if (flag != 0) {
                                decayExp();
                            }
                            if (mode == 8) {
                                endBattle();
                            }
                            break;
                        }
                        if (flag == 0 && teamRole >= 0) {
                            addProgress(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
                            readItems(dataInputStream);
                        }
                        if (mode == 8) {
                            endBattle();
                        }
                        break;
                    }
                    case 210: {
                        byte count;
                        if ((count = dataInputStream.readByte()) <= 0) {
                            break;
                        }
                        skillOffers = new short[count][9];
                        skillOfferNames = new char[count][];
                        for (int i = 0; i < count; ++i) {
                            readShorts(dataInputStream, skillOffers[i], skillOffers[i].length);
                            skillOfferNames[i] = new char[dataInputStream.readByte()];
                            readChars(dataInputStream, skillOfferNames[i]);
                        }
                        setMode(19);
                        skillsPending = false;
                        break;
                    }
                    case 253:
                        activeScript = readTextPages(dataInputStream.readByte(), dataInputStream, null);
                        revealedChars = 0;
                        break;
                    case 255: {
                        if (++chatCount > 39) {
                            // A full queue drops the line; the chunks after it are still read.
                            chatCount = 39;
                            dataInputStream.skip(dataInputStream.readByte() * 2 + 4);
                            break;
                        }
                        // 4 header bytes followed by UCS-2 text
                        byte textLength = dataInputStream.readByte();
                        messageQueue[chatCount] = new byte[textLength * 2 + 4];
                        dataInputStream.read(messageQueue[chatCount]);
                        if (!options[1] && (messageQueue[chatCount][0] & 0xff) == 255
                                && (messageQueue[chatCount][1] & 0xff) == 255
                                && (messageQueue[chatCount][2] & 0xff) == 255) {
                            chatCount--;
                            break;
                        }
                        if (messageQueue[chatCount][3] < 0 || messageQueue[chatCount][3] >= 18) {
                            messageQueue[chatCount][3] = 0;
                        }
                        currentMessage = new String(messageQueue[0], 4, messageQueue[0].length - 4, "UCS-2");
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
                    // silently dropped while registerPending or loginPending, or when no stored name exists.
                    if (registerPending || loginPending) {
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

                    String[] creds = loadNamePair();
                    dos.writeChars(creds[0]);
                    int padLen = creds[0].length();
                    while (padLen < 10) {
                        dos.writeChar(0);
                        padLen++;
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

                    char[] charName = dialogs[0][idx];
                    writeCharArray(dos, charName);
                    break;
                }

                case 20:
                case 50:
                case 106:
                case 128:
                case 129:
                case 130: {
                    dos.write(sessionId);

                    char[] ownName = dialogs[4][0];
                    writeCharArray(dos, ownName);

                    writeCharArray(dos, targetName);
                    break;
                }

                case -6:
                case 218: {
                    dos.write(sessionId);
                    char[] ownName = dialogs[4][0];
                    writeCharArray(dos, ownName);

                    if (packetId == 218) {
                        dos.writeByte(bonusFlag);
                    }
                    // Bits of move choose the sections that follow: 1 stats, 2 playerStats, 4
                    // bagItems, 8 monsters, always in that order. Zeroing move afterwards means a
                    // section is sent again only when its bit is set again.
                    dos.writeByte(dirtyMask);
                    if ((dirtyMask & 1) != 0) {
                        writeStats(dos);
                    }
                    if ((dirtyMask & 2) != 0) {
                        writeShortTable(dos, equipment);
                    }
                    if ((dirtyMask & 4) != 0) {
                        writeShortTable(dos, bagItems);
                    }
                    if ((dirtyMask & 8) != 0) {
                        writeShortTable(dos, skillTable);
                    }
                    dos.writeInt(goldDelta);
                    dirtyMask = 0;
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
                    dos.write(sessionId);
                    char[] ownName = dialogs[4][0];
                    writeCharArray(dos, ownName);

                    if (packetId == 213) {
                        short v = hp;
                        dos.writeShort(v);
                    }

                    if (packetId == 198) {
                        dos.writeInt(battleId);
                    }

                    if (packetId == 211) {
                        for (byte j = 0; j < 4; j++) {
                            dos.writeByte(mapIds[j]);
                        }
                    }

                    if (packetId == 80) {
                        dos.writeByte(heroInfo[2]);
                    }

                    if (packetId == 81) {
                        byte cnt = 0;
                        // Only the first cnt entries are sent, so non-null questText entries must
                        // sit together at the front with no null before them. The same holds for
                        // dialogs[2] below.
                        for (byte k = 0; k < questText.length; k++) {
                            if (questText[k] != null) {
                                cnt++;
                            }
                        }
                        dos.writeByte(cnt);
                        for (byte k = 0; k < cnt; k++) {
                            dos.writeShort(questIds[k]);
                            char[] entryText = questText[k];
                            writeCharArray(dos, entryText);
                        }
                    }

                    if (packetId == 210) {
                        dos.writeByte(heroInfo[1]);
                    }

                    if (packetId == -10) {
                        byte cnt = 0;
                        for (byte k = 0; k < 10; k++) {
                            if (dialogs[2][k] != null) {
                                cnt++;
                            }
                        }
                        dos.writeByte(cnt);
                        for (byte k = 0; k < cnt; k++) {
                            char[] friendName = dialogs[2][k];
                            writeCharArray(dos, friendName);
                        }
                    }

                    if (packetId == 75) {
                        // A difference of 60000 between nextLevelExp and expFloor is sent as 300.
                        dos.writeInt((nextLevelExp - expFloor) * 5 / 1000);

                        dos.writeShort(ammo);
                    }

                    if (packetId == 54) {
                        writeCharArray(dos, extraText);
                        dos.writeInt(stallSerial);
                        dos.writeByte(tradeItemCount);
                        for (byte k = 0; k < tradeItemCount; k++) {
                            dos.writeInt(shopItems[k][0]);
                            dos.writeInt(shopItems[k][14]);
                        }
                        dos.writeInt(purchaseTotal);
                        // Cleared once sent, so the next 54 packet needs fresh shopItems and shopNames
                        // data.
                        shopItems = null;
                        shopNames = null;
                    }

                    if (packetId == 51) {
                        int cnt = 0;
                        // A record is counted and written for each row with nonzero columns 0
                        // and 11.
                        for (byte k = 0; k < bagItems.length; k++) {
                            if ((bagItems[k][0] != 0) && (bagItems[k][11] != 0)) {
                                cnt++;
                            }
                        }

                        dos.writeByte(cnt);
                        for (byte i = 0; i < bagItems.length; i++) {
                            if ((bagItems[i][0] != 0) && (bagItems[i][11] != 0)) {
                                for (byte k = 0; k < bagItems[i].length; k++) {
                                    dos.writeShort(bagItems[i][k]);
                                }
                                char[] itemName = dialogs[1][i];
                                writeCharArray(dos, itemName);
                            }
                        }
                    }

                    if (packetId == 199) {
                        dos.writeInt(battleId);
                        dos.writeShort(battleRound);
                        // Exactly one mode byte is written: 1 in auto mode, 0 in a team (teamRole >=
                        // 0), 2 alone.
                        if (autoMode) {
                            dos.writeByte(1);
                        }
                        if ((teamRole >= 0) && (!autoMode)) {
                            dos.writeByte(0);
                        }
                        if ((teamRole < 0) && (!autoMode)) {
                            dos.writeByte(2);
                        }
                        dos.writeByte(battleOutcome);
                        // Must precede the write, so auto mode with no items reports deathState 3.
                        if ((autoMode) && (npcStats == null)) {
                            deathState = 3;
                        }
                        dos.writeByte(deathState);
                        // Only in manual mode with battleOutcome 0. The three values are npcStats[0]
                        // columns 15, 17, 16 in that order, each times slotCount. Column 15 = 10
                        // with slotCount 3 sends 30.
                        if ((!autoMode) && (battleOutcome == 0)) {
                            if (teamRole >= 0) {
                                dos.writeInt(npcStats[0][15] * slotCount);
                                dos.writeInt(npcStats[0][17] * slotCount);
                                dos.writeInt(npcStats[0][16] * slotCount);
                            }
                            if (teamRole >= 0) {
                                dos.writeByte(0);
                            } else {
                                dos.writeByte(dropCount);
                                for (byte k = 0; k < dropCount; k++) {
                                    dos.writeShort(dropList[k]);
                                }
                                dropList = null;
                            }
                            // Reset on both branches, so the tile list is sent at most once.
                            dropCount = 0;
                        }
                    }

                    if (packetId == 197) {
                        dos.writeInt(battleId);
                        dos.writeShort(battleRound);
                        // Layout: count of slots 5..9 not equal to -2, then the hero's 12-short
                        // row, then one row per counted slot. If no row matches currentHero, the
                        // hero row is missing but the count is unchanged.
                        int cnt = 0;
                        if (!autoMode) {
                            for (byte k = 5; k < 10; k++) {
                                if (slotState[k] != -2) {
                                    cnt++;
                                }
                            }
                        }
                        dos.writeByte(cnt);
                        for (byte j = 0; j < 10; j++) {
                            if (battleUnits[j][0] == currentHero) {
                                writeShorts(dos, battleUnits[j], 12);
                                break;
                            }
                        }
                        if (!autoMode) {
                            for (byte j = 5; j < 10; j++) {
                                if (slotState[j] != -2) {
                                    int unitRow = findSlot(j);
                                    // A slot with no existing row gets a unit created at index j,
                                    // and row j is sent for it.
                                    if (unitRow == -1) {
                                        initUnit((short) j);
                                        chooseEnemyAttack((short) j);
                                        unitRow = j;
                                    }
                                    writeShorts(dos, battleUnits[unitRow], 12);
                                }
                            }
                        }
                    }

                    if (packetId == 196) {
                        dos.writeByte(slotCount);
                        for (byte k = 0; k < slotCount; k++) {
                            dos.writeByte(2);
                        }
                    }
                    break;
                }

                case 19:
                    dos.write(sessionId);
                    // The byte keeps 8 bits of x >> 4. x = 100 sends 6, and x above 2047 arrives
                    // as a negative byte.
                    dos.writeByte((byte) (players[0][1] >> 4));
                    dos.writeByte((byte) (players[0][2] >> 4));
                    dos.writeBoolean(NetworkWorker.panoramaFlag);
                    break;
                case 24: {
                    dos.write(sessionId);
                    dos.writeByte(dir);
                    dos.writeByte(warpTarget);
                    // Missing inventory or an exitIndex past the end sends two zero bytes, which
                    // keeps the packet length fixed.
                    if ((mapExits == null) || (exitIndex >= mapExits.length)) {
                        dos.writeByte(0);
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(mapExits[exitIndex][3]);
                        dos.writeByte(mapExits[exitIndex][4]);
                    }
                    break;
                }

                case 212: {
                    dos.write(sessionId);
                    char[] ownName = dialogs[4][0];
                    writeCharArray(dos, ownName);
                    dos.writeByte(attr1);
                    dos.writeByte(attr4);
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
                    dos.write(sessionId);
                    if (packetId == 217) {
                        char[] ownName = dialogs[4][0];
                        writeCharArray(dos, ownName);
                    }

                    if (packetId == 254) {
                        char[] ownName = dialogs[4][0];
                        writeCharArray(dos, ownName);
                        writeCharArray(dos, targetName);
                    }

                    writeCharArray(dos, MainProg.inputBox.messageText);

                    // Packet 251 is the only one in this group without the emoticon byte (6..17
                    // from the grid, 0 for none).
                    if (packetId != 251) {
                        dos.writeByte(cursorIndex);
                    }
                    ((TextBox) MainProg.inputBox).setString("");
                    cursorIndex = 0;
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
            engine.send(outBuff);
        } catch (Exception e) {
        }
    }

    /**
     * Layout: heroInfo as bytes, resources as ints, the first 10 playerStats as shorts, then the
     * pending short and byte. The pending pair is zeroed after writing, so each value is sent
     * once.
     */
    private void writeStats(DataOutputStream dos) {
        try {
            for (byte n = 0; n < heroInfo.length; n++) {
                dos.writeByte(heroInfo[n]);
            }
            for (byte m = 0; m < resources.length; m++) {
                dos.writeInt(resources[m]);
            }
            for (byte k = 0; k < 10; k++) {
                dos.writeShort(playerStats[k]);
            }

            short flagNumber = lastFlagIndex;
            dos.writeShort(flagNumber);

            byte flagValue = lastFlagValue;
            dos.writeByte(flagValue);

            lastFlagIndex = 0;
            lastFlagValue = 0;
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
                for (byte p = 0; p < data.length; p++) {
                    if (data[p][0] != 0) {
                        cnt++;
                    }
                }
            }
            dos.writeByte(cnt);
            for (byte j = 0; j < data.length; j++) {
                if (data[j][0] != 0) {
                    // Compared by reference, so only the monsters array itself gets the monster
                    // layout, not a copy of it.
                    if (data == skillTable) {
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
     * speed while more than 3 away. When both axes move, the horizontal direction overrides the
     * vertical one.
     */
    private boolean drawActor(Graphics g, DirectGraphics dg, short[] pos, char[] label, byte frameIndex, byte speed, int spriteSet, int look, byte copyDx, byte copyDy, int msgColor) {
        int dir = 0;

        if (Math.abs(pos[4] - pos[2]) > 3) {
            if (pos[4] > pos[2]) {
                dir = 3;
                // With checkBlocking set, a step onto a blocked cell is skipped and the actor waits.
                // Without it, movement ignores blocking.
                if (checkBlocking) {
                    if (!isBlocked(pos[3], pos[4] - speed)) {
                        pos[4] = (short) (pos[4] - speed);
                    }
                } else {
                    pos[4] = (short) (pos[4] - speed);
                }
            } else {
                dir = 2;
                if (checkBlocking) {
                    if ((!isBlocked(pos[3], pos[4] + speed)) && (checkBlocking)) {
                        pos[4] = (short) (pos[4] + speed);
                    }
                } else {
                    pos[4] = (short) (pos[4] + speed);
                }
            }
        }

        if (Math.abs(pos[3] - pos[1]) > 3) {
            if (pos[3] > pos[1]) {
                dir = 2;
                if (checkBlocking) {
                    if ((!isBlocked(pos[3] - speed, pos[4])) && (checkBlocking)) {
                        pos[3] = (short) (pos[3] - speed);
                    }
                } else {
                    pos[3] = (short) (pos[3] - speed);
                }
            } else {
                dir = 1;
                if (checkBlocking) {
                    if (!isBlocked(pos[3] + speed, pos[4])) {
                        pos[3] = (short) (pos[3] + speed);
                    }
                } else {
                    pos[3] = (short) (pos[3] + speed);
                }
            }
        }

        // Culled, with true returned, when pos[0] is -100 or the actor lies outside -14..149 of
        // camera on either axis.
        if ((pos[0] == -100) || (pos[3] - camera[0] <= -15) || (pos[3] - camera[0] >= 150) || (pos[4] - camera[1] <= -15) || (pos[4] - camera[1] >= 150)) {
            return true;
        }

        if (label != null) {
            // The label is drawn 35 pixels above the actor's anchor.
            drawOutlinedText(g, label, pos[3] - camera[0], pos[4] - camera[1] - 35, msgColor);
        }

        // An actor within 3 of its target on both axes gets the still frame (dir 0, offset 0) and
        // always reports true.
        if (dir == 0) {
            drawFrame(g, dg, pos[3] - camera[0], pos[4] - camera[1], spriteSet, look, 0, 0);
            return true;
        }

        boolean animEnded = drawFrame(g, dg, pos[3] - camera[0], pos[4] - camera[1], spriteSet, look, dir, frameIndex);
        // Type 2 draws pos[5] extra copies, copy k shifted by k*copyDx horizontally and k*copyDy
        // vertically. Only the first frame's result is returned.
        if (spriteSet == 2) {
            for (int k = 1; k <= pos[5]; k++) {
                drawFrame(g, dg, pos[3] - camera[0] + k * copyDx, pos[4] - camera[1] + copyDy * k, spriteSet, look, dir, frameIndex);
            }
        }
        return animEnded;
    }

    /**
     * Ignored while skillsPending. -3/52 and -4/54 change x, -1/50 and -2/56 change y, and each move
     * needs the target cell unblocked.
     */
    private void movePlayer(int key, byte step) {
        if (skillsPending) {
            return;
        }

        // Only a value above 0 can decrease, but a step larger than the value still goes negative:
        // x = 2 with step 4 gives -2. Increases have no bound besides isBlocked.
        if (((key == -3) || (key == KEY_NUM4)) && (players[0][1] > 0) && (!isBlocked(players[0][1] - step, players[0][2]))) {
            players[0][1] = (short) (players[0][1] - step);
        }

        if (((key == -4) || (key == KEY_NUM6)) && (!isBlocked(players[0][1] + step, players[0][2]))) {
            players[0][1] = (short) (players[0][1] + step);
        }

        if (((key == -1) || (key == KEY_NUM2)) && (players[0][2] > 0) && (!isBlocked(players[0][1], players[0][2] - step))) {
            players[0][2] = (short) (players[0][2] - step);
        }

        if (((key == -2) || (key == KEY_NUM8)) && (!isBlocked(players[0][1], players[0][2] + step))) {
            players[0][2] = (short) (players[0][2] + step);
        }
    }

    // Splits text into pages of 3 lines of 8 chars, padded with spaces; reads from the stream when text is null.
    private static char[][][] readTextPages(int size, DataInputStream dis, char[] text) {
        try {
            char[][][] out;
            // The page count rounds up. A size of 30 gives 2 pages, and the second holds 6 chars
            // and 18 spaces.
            if (size / 24 * 24 != size) {
                out = new char[size / 24 + 1][3][8];
            } else {
                out = new char[size / 24][3][8];
            }

            for (byte n = 0; n < out.length; n++) {
                for (byte i = 0; i < 3; i++) {
                    for (byte j = 0; j < 8; j++) {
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

    private void drawItems(Graphics g, DirectGraphics dg) {
        short[][] targetSlots = null;
        char[][] targetSlotsInfo = null;
        if (this.shopItems != null) {
            targetSlots = this.shopItems;
            targetSlotsInfo = this.shopNames;
        } else {
            targetSlots = this.bagItems;
            targetSlotsInfo = this.dialogs[1];
        }
        if (this.mode == 45) {
            targetSlots = this.equipment;
            targetSlotsInfo = this.dialogs[0];
        }
        if (this.mode == 18) {
            targetSlots = this.skillTable;
            targetSlotsInfo = this.skillNames;
        }
        if (this.mode == 19) {
            targetSlots = this.skillOffers;
            targetSlotsInfo = this.skillOfferNames;
        }
        if (this.mode == 12) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 3, this.combineGem);
        }
        if (this.mode == 10) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 4, this.combineGem);
        }
        if (this.mode == 11) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 5, this.combineGem);
        }
        if (this.mode == 45) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 2, this.combineGem);
        }
        if (this.mode == 9) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 0, this.combineGem);
        }
        if (this.mode == 7) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 1, this.combineGem);
        }
        if (this.mode == 40) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 6, this.combineGem);
        }
        if (this.mode == 21) {
            this.menuRenderer.drawStatusPage(g, dg, this.cursorIndex, 7, this.combineGem);
        }
        if (this.mode == 18 || this.mode == 19) {
            this.menuRenderer.drawSkillPage(g, dg, this.cursorIndex);
        }
        this.menuRenderer.drawNumber(g, this.listPage + 1, 38, 7, 0);
        // Each page shows 6 slots, starting at combo*6. Mode 18 skips the first five rows of
        // skillTable, and the search in mode 19 also starts at row 5.
        for (byte i = 0; i < 6; ++i) {
            int row = this.listPage * 6 + i;
            if (this.mode == 18) {
                row += 5;
            }
            if (this.mode == 12) {
                if (this.combineGem != null) {
                    g.setClip(7, 43, 18, 18);
                    g.drawImage(this.iconSheet, -29, -11, Graphics.LEFT | Graphics.TOP);
                }
                if (this.combineGear != null) {
                    g.setClip(43, 43, 18, 18);
                    switch (this.combineGear[0] >> 10) {
                        case 0:
                        case 9:
                            g.drawImage(this.iconSheet, 7, 7, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 1:
                        case 10:
                            g.drawImage(this.iconSheet, 25, 7, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 2:
                        case 12:
                            g.drawImage(this.iconSheet, 7, 25, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                        case 11:
                            g.drawImage(this.iconSheet, 43, 7, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 17:
                        case 18:
                        case 19:
                            g.drawImage(this.iconSheet, 43, 25, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 20:
                            g.drawImage(this.iconSheet, 25, 43, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 21:
                            g.drawImage(this.iconSheet, 7, 43, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 22:
                            g.drawImage(this.iconSheet, 43, 43, Graphics.LEFT | Graphics.TOP);
                            break;
                    }
                }
            }
            if (row < targetSlots.length) {
                if (targetSlots[row][0] == 0) {
                    continue;
                }
                if (this.mode == 19 || this.mode == 18) {
                    this.drawFrame(g, dg, 6 + 20 * i, 19, 3, 0, targetSlots[row][0] >> 13 & 0x7, 0);
                } else {
                    g.setClip(6 + 20 * i, 19, 18, 18);
                    // Kind 3 and up uses one icon strip: subtype 1 at offset 0, other kind-3 items
                    // at 18, and higher kinds at 36. The iconSheet is offset so that the wanted
                    // 18x18 cell falls inside the clip.
                    if ((targetSlots[row][0] >> 13 & 0x7) >= 3) {
                        int iconOffset = 36;
                        if ((targetSlots[row][0] >> 13 & 0x7) == 3) {
                            if ((targetSlots[row][0] >> 10 & 0x7) == 1) {
                                iconOffset = 0;
                            } else {
                                iconOffset = 18;
                            }
                        }
                        g.drawImage(this.iconSheet, 6 + 20 * i - iconOffset, -35, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int iconX = 6 + 20 * i;
                        // Here >>10 gives kind*8+subtype. For example 17-19 are kind 2 with
                        // subtypes 1-3, and 9-12 are kind 1.
                        switch (targetSlots[row][0] >> 10) {
                            case 0:
                            case 9:
                                g.drawImage(this.iconSheet, iconX - 36, -17, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 1:
                            case 10:
                                g.drawImage(this.iconSheet, iconX - 18, -17, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 2:
                            case 12:
                                g.drawImage(this.iconSheet, iconX - 36, 1, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 3:
                            case 11:
                                g.drawImage(this.iconSheet, iconX, -17, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 17:
                            case 18:
                            case 19:
                                g.drawImage(this.iconSheet, iconX, 1, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 20:
                                g.drawImage(this.iconSheet, iconX - 18, 19, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 21:
                                g.drawImage(this.iconSheet, iconX - 36, 19, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 22:
                                g.drawImage(this.iconSheet, iconX, 19, Graphics.LEFT | Graphics.TOP);
                                break;
                        }
                    }
                }
            }
            if (row < targetSlots.length && targetSlots[row].length > 11) {
                short stackCount = targetSlots[row][10];
                if (this.mode == 21) {
                    stackCount = targetSlots[row][11];
                }
                if (stackCount > 0) {
                    this.menuRenderer.drawNumber(g, stackCount, 6 + 20 * i + 3, 32, 0);
                }
            }
        }
        g.setClip(0, 0, 128, 160);
        if (this.mode == 10 || this.mode == 7 || this.mode == 21 || this.mode == 40 || this.mode == 9 || this.mode == 11 || this.mode == 45) {
            this.menuRenderer.drawNumber(g, this.resources[1], 62, 128, 1);
        }
        int selected = this.listPage * 6 + this.cursorIndex;
        if (this.mode == 18) {
            selected = this.listPage * 6 + this.cursorIndex + 5;
        }
        if (selected < targetSlots.length && targetSlots[selected][0] != 0) {
            int kind = targetSlots[selected][0] >> 13 & 0x7;
            g.setColor(255, 255, 255);
            if (this.mode != 18 && this.mode != 19) {
                // The price is a 32-bit value split over two shorts, [8] high and [9] low. The low
                // word is masked so its sign is not extended: [8]=1 and [9]=-32768 give 98304.
                int price = (targetSlots[selected][8] << 16) + (targetSlots[selected][9] & 0xffff);
                if (this.mode != 7) {
                    // Every mode except 7 shows a quarter of the price.
                    price = price / 4;
                }
                if ((targetSlots[selected][0] >> 13 & 0x7) < 3) {
                    if (targetSlots[selected][7] > this.heroInfo[2] || (this.mode == 6 && price * 4 > this.resources[1])) {
                        g.setColor(255, 0, 0);
                    }
                    if ((targetSlots[selected][6] >> this.heroInfo[1] & 0x1) == 0) {
                        g.setColor(180, 180, 180);
                    }
                }
                // The chosen colour is saved because drawing the black shadow overwrites it.
                int nameColor = g.getColor();
                g.setColor(0);
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 5, 43, Graphics.LEFT | Graphics.TOP);
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 6, 42, Graphics.LEFT | Graphics.TOP);
                g.setColor(nameColor);
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 6, 43, Graphics.LEFT | Graphics.TOP);
                if (kind < 3) {
                    this.drawItemBonuses(g, targetSlots[selected], this.combineGem);
                }
                if (kind >= 3) {
                    if (kind == 3) {
                        // This preview only lasts one frame; pendingStatDeltas is zeroed after drawStatDeltas
                        // below. The return at 257 leaves before that reset.
                        this.pendingStatDeltas[(targetSlots[selected][0] >> 10 & 0x7) + 6] = targetSlots[selected][2];
                    }
                    if (kind == 5 && this.combineGear != null) {
                        this.drawItemBonuses(g, this.combineGear, targetSlots[selected]);
                        return;
                    }
                }
                if (this.mode == 7 || this.mode == 21) {
                    if (this.mode == 21) {
                        price = (targetSlots[selected][12] << 16) + (targetSlots[selected][13] & 0xffff);
                    }
                    // The floating price rises 3 px per frame while the timer counts down by one
                    // per frame.
                    if (this.priceFloatTimer > 0) {
                        if (this.mode == 9) {
                            this.menuRenderer.drawNumber(g, price, 125, 64 - this.priceFloatTimer * 3, 1);
                        } else if (this.mode == 7 || this.mode == 21) {
                            this.menuRenderer.drawNumber(g, -price, 125, 64 - (15 - this.priceFloatTimer * 3), 1);
                        }
                        --this.priceFloatTimer;
                    }
                }
                if (this.mode == 7 || this.mode == 9 || this.mode == 21) {
                    this.menuRenderer.drawNumber(g, price, 73, 4, 1);
                    g.setClip(49, 4, 23, 12);
                    g.drawImage(this.menuRenderer.blueImage, 26, 4, Graphics.LEFT | Graphics.TOP);
                }
            }
            if ((this.mode == 18 || this.mode == 19) && targetSlots[selected][0] != 0) {
                // The [5]>>7 term plus the low byte of [8], times [9] in mode 18. For [5]=256,
                // [8]=0x0103 and [9]=4 this gives 2 + 3*4 = 14. The value turns green when it
                // would take playerStats[9] past playerStats[7].
                int hpm = (targetSlots[selected][5] >> 7) + (targetSlots[selected][8] & 0xff);
                if (this.mode == 18) {
                    hpm = (targetSlots[selected][5] >> 7) + (targetSlots[selected][8] & 0xff) * targetSlots[selected][9];
                    if (this.playerStats[9] + hpm > this.playerStats[7]) {
                        g.setColor(0, 255, 0);
                    }
                }
                int extraLevel = 0;
                if (this.mode == 19) {
                    for (int i = 5; i < this.skillTable.length; ++i) {
                        if (this.skillTable[i][1] == this.skillOffers[selected][1]) {
                            // A matching entry raises the requirement by 5 per unit of its [9].
                            extraLevel = this.skillTable[i][9] * 5;
                        }
                    }
                    // Red when resources[2] is below fadeTimer, or when heroInfo[2] is below the high
                    // byte of [1] plus that increase.
                    if (this.resources[2] < this.fadeTimer || this.heroInfo[2] < ((this.skillOffers[selected][1] >> 8) & 0xff) + extraLevel) {
                        g.setColor(255, 0, 0);
                    }
                }
                g.drawChars(targetSlotsInfo[selected], 0, targetSlotsInfo[selected].length, 5, 43, Graphics.LEFT | Graphics.TOP);
                int requiredLevel = (targetSlots[selected][1] >> 8) + extraLevel;
                if (this.mode == 18) {
                    short level = targetSlots[selected][9];
                    this.menuRenderer.drawNumber(g, level, 110, 45, 1);
                } else {
                    this.menuRenderer.drawNumber(g, requiredLevel, 110, 45, 1);
                }
                if (this.mode == 19) {
                    hpm = this.fadeTimer;
                }
                this.menuRenderer.drawNumber(g, hpm, 71, 61, 1);
                this.menuRenderer.drawNumber(g, this.resources[2], 7, 84, 1);
            }
            if (this.mode != 18 && this.mode != 19) {
                this.drawStatDeltas(g);
            }
            for (int i = 0; i < this.pendingStatDeltas.length; ++i) {
                this.pendingStatDeltas[i] = 0;
            }
        }
    }

    private void paintStats(Graphics g, DirectGraphics dg) {
        this.menuRenderer.drawTabPage(g, dg, 0);
        this.menuRenderer.drawNumber(g, this.playerStats[14], 49, 12, 0);
        this.menuRenderer.drawNumber(g, this.playerStats[14] - this.playerStats[8], 81, 12, 0);
        this.menuRenderer.drawNumber(g, this.playerStats[15], 49, 27, 0);
        this.menuRenderer.drawNumber(g, this.playerStats[15] - this.playerStats[9], 81, 27, 0);
        this.menuRenderer.drawNumber(g, this.playerStats[15], 49, 27, 0);
        for (byte i = 0; i < 4; ++i) {
            this.menuRenderer.drawNumber(g, this.playerStats[i + 10], 49, 57 + i * 15, 0);
        }
        this.menuRenderer.drawNumber(g, this.heroInfo[2], 49, 42, 0);
        this.menuRenderer.drawNumber(g, this.resources[2], 49, 117, 0);
    }

    /**
     * Reads the "shop" record and keeps entries of kind `type` with [9] above 0. Each entry is 10
     * shorts, so [10] of each row stays 0, followed by length-prefixed chars.
     */
    private void loadItems(short type) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.readRecord("shop", true)));
            short size = dis.readShort();
            this.shopNames = new char[size][];
            this.shopItems = new short[size][11];
            int kept = 0;
            for (byte i = 0; i < size; ++i) {
                this.readShorts(dis, this.shopItems[kept], 10);
                this.shopNames[kept] = new char[dis.readByte()];
                this.readChars(dis, this.shopNames[kept]);
                // kept only advances for kept entries, so a rejected entry is overwritten by the next
                // one read.
                if (this.shopItems[kept][0] >> 13 == type && this.shopItems[kept][9] > 0) {
                    ++kept;
                }
                if (this.shopItems[kept][0] == type) {
                    dis.close();
                    return;
                }
            }
            dis.close();
            // After the loop, row kept holds the last rejected entry and is cleared so it is not
            // shown.
            if ((type >= 0 && type <= 10 && this.shopItems[kept][0] >> 13 != type) || (this.shopItems[kept][0] >> 13 == type && this.shopItems[kept][9] <= 0)) {
                this.shopNames[kept] = null;
                this.shopItems[kept][0] = 0;
            } else {
                this.shopItems = null;
                this.shopNames = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Kinds 3 and up with the same id are added to the existing stack; anything else takes the
     * first empty row. noticeId=6 signals that no row was free.
     */
    private boolean addItem(short[] item, char[] name, boolean buy) {
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i][0] == 0) {
                for (int j = 0; j < 11; ++j) {
                    this.bagItems[i][j] = item[j];
                }
                this.dialogs[1][i] = name;
                return this.applyItem(this.bagItems[i], item, buy);
            }
            if (this.bagItems[i][0] == item[0] && (item[0] >> 13 & 0x7) >= 3) {
                return this.applyItem(this.bagItems[i], item, buy);
            }
        }
        this.noticeId = 6;
        return false;
    }

    private boolean applyItem(short[] row, short[] source, boolean buy) {
        // Kinds 3 and up are stacks with their count in [10], capped at 100. At the cap the count
        // stays 100, nothing is charged and noticeId=6.
        if ((row[0] >> 13 & 0x7) >= 3) {
            row[10]++;

            if (row[10] > 100) {
                row[10] = 100;
                this.noticeId = 6;
                return false;
            }
        }
        if (buy) {
            // The purchase lowers resources[1] and goldDelta by the same amount; in mode 21 the
            // price comes from [12]/[13] and is also added to purchaseTotal.
            int price = (source[8] << 16) + (source[9] & 0xffff);
            if (this.mode == 21) {
                price = (source[12] << 16) + (source[13] & 0xffff);
                this.purchaseTotal += price;
            }
            this.resources[1] -= price;
            this.goldDelta -= price;
        }
        return true;
    }

    private void useItem(int index, int action) {
        switch (action) {
            case 0: {

                // The refund is a quarter of the price, [8] high and [9] low: 400 returns 100.
                // resources[1] and goldDelta are changed together, as in applyItem.
                int refund = ((this.bagItems[index][8] << 16) + (this.bagItems[index][9] & 0xffff)) / 4;
                this.resources[1] += refund;
                this.goldDelta += refund;
                int kind;
                if ((kind = this.bagItems[index][0] >> 13 & 0x7) == 1 || kind == 2) {
                    this.removeItem(index);
                } else if (kind >= 3 && --this.bagItems[index][10] <= 0) {
                    this.removeItem(index);
                }
                break;
            }
            case 1:
            case 2: {
                // Bits 7-9 give the party slot: 1 maps to 0, 2 and 3 both map to 1, and 4 maps to
                // 2.
                int equipSlot = ((this.bagItems[index][0] & 896) >> 7) - 1;
                // Equipping needs [7] no greater than heroInfo[2] and bit heroInfo[1] of mask [6] set,
                // the same tests that colour the name red or grey in drawItems.
                if (this.bagItems[index][7] > this.heroInfo[2] || (this.bagItems[index][6] >> this.heroInfo[1] & 0x1) == 0) {
                    this.noticeId = 9;
                    return;
                }
                if (equipSlot > 1) {
                    --equipSlot;
                }
                short[] swapRow = new short[11];
                // An occupied party slot is swapped with the inventory row, and the name swaps
                // with it. The old party item is nonzero, so the move below is skipped.
                if (this.equipment[equipSlot][0] > 0) {
                    for (int i = 0; i < 11; ++i) {
                        swapRow[i] = this.equipment[equipSlot][i];
                        this.equipment[equipSlot][i] = this.bagItems[index][i];
                        this.bagItems[index][i] = swapRow[i];
                    }
                    char[] swapName = this.dialogs[0][equipSlot];
                    this.dialogs[0][equipSlot] = this.dialogs[1][index];
                    this.dialogs[1][index] = swapName;
                }
                // Into an empty slot the item is moved, and its inventory row is closed up.
                if (this.equipment[equipSlot][0] == 0) {
                    for (int i = 0; i < 11; ++i) {
                        this.equipment[equipSlot][i] = this.bagItems[index][i];
                    }
                    this.dialogs[0][equipSlot] = this.dialogs[1][index];
                    this.removeItem(index);
                    break;
                }
                break;
            }
            case 3: {
                // Only kind-3 items with a stock above zero are used. Subtypes 1 and 2 lower
                // playerStats[8] or [9], floored at 0. In a menu the stock is still spent but the
                // stat is left alone.
                if (this.bagItems[index][10] > 0 && (this.bagItems[index][0] >> 13 & 0x7) == 3) {
                    switch (this.bagItems[index][0] >> 10 & 0x7) {
                        case 1:
                            if (!this.inMenu) {
                                this.playerStats[8] -= this.bagItems[index][2];
                                if (this.playerStats[8] < 0) {
                                    this.playerStats[8] = 0;
                                }
                            }
                            if (--this.bagItems[index][10] <= 0) {
                                this.removeItem(index);
                                break;
                            }
                            break;
                        case 2:
                            if (!this.inMenu) {
                                this.playerStats[9] -= this.bagItems[index][2];
                                if (this.playerStats[9] < 0) {
                                    this.playerStats[9] = 0;
                                }
                            }
                            if (--this.bagItems[index][10] <= 0) {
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
    private void removeItem(int index) {
        for (int i = index; i < this.bagItems.length - 1; ++i) {
            for (int j = 0; j < this.bagItems[i].length; ++j) {
                this.bagItems[i][j] = this.bagItems[i + 1][j];
            }
            this.dialogs[1][i] = this.dialogs[1][i + 1];
        }
        for (int i = 0; i < this.bagItems[0].length; ++i) {
            this.bagItems[this.bagItems.length - 1][i] = 0;
        }
        this.dialogs[1][this.bagItems.length - 1] = null;
    }

    private void listVisiblePlayers() {
        if (!this.stallOpen && !this.autoHunting) {
            // There are 24 slots, so at most 24 objects can be listed at once. Unused slots hold
            // -100.
            this.visiblePlayers = new short[24];
            this.dialogs[14] = new char[24][];
            for (byte i = 0; i < this.visiblePlayers.length; ++i) {
                this.visiblePlayers[i] = -100;
            }
            this.nearbyCount = 0;
            for (short i = 1; i < 100 && this.nearbyCount < 24; ++i) {
                // Rows 1 to 99 are scanned and row 0 is never listed. -100 marks an empty object,
                // and only positions strictly inside the 128x160 screen relative to the camera
                // count.
                if (this.players[i][0] != -100 && this.players[i][3] - this.camera[0] > 0 && this.players[i][3] - this.camera[0] < 128 && this.players[i][4] - this.camera[1] > 0 && this.players[i][4] - this.camera[1] < 160) {
                    this.visiblePlayers[this.nearbyCount] = i;
                    this.dialogs[14][this.nearbyCount] = this.dialogs[4][i];
                    ++this.nearbyCount;
                }
            }
            // With nothing visible both lists become null and noticeId=3.
            if (this.nearbyCount == 0) {
                this.dialogs[14] = null;
                this.visiblePlayers = null;
                this.noticeId = 3;
            }
            return;
        }
    }

    private DataInputStream findScriptBlock(byte[] script) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(script));
            dis.readShort();
            dis.readByte();
            byte blocks = dis.readByte();
            int blockIndex = 0;
            // Block layout: a short, then condition entries of (joiner byte, condition byte,
            // operand), ended by a joiner of -1, then a length short and the payload. The result
            // is null when no block passes or any read throws.
            while (blockIndex < blocks) {
                dis.readShort();
                boolean passed = false;
                while (true) {
                    boolean condMet = false;
                    byte joiner = dis.readByte();
                    if (joiner == -1) {
                        // conditions failed: skip this block's payload
                        if (!passed) {
                            // The length short lets a failed block be passed over without parsing
                            // its payload, leaving the stream at the next block.
                            dis.skip(dis.readShort());
                            ++blockIndex;
                            break;
                        }
                        dis.readShort();
                        byte textCount = dis.readByte();
                        // A negative count both turns the bonus on and gives the count, so -2
                        // means two texts with a bonus section after them.
                        if (textCount < 0) {
                            this.bonusActive = true;
                            textCount *= -1;
                        }
                        if (textCount > 0) {
                            this.chapterText = new char[textCount][][][];
                            // With more than three entries the last one is read as plain chars
                            // into extraText, so chapterText[textCount - 1] stays null.
                            if (textCount > 3) {
                                for (byte i = 0; i < textCount - 1; ++i) {
                                    this.chapterText[i] = this.readTextPages(dis.readByte() & 0xFF, dis, null);
                                }
                                this.extraText = new char[dis.readByte() & 0xFF];
                                this.readChars(dis, this.extraText);
                            } else {
                                for (byte i = 0; i < textCount; ++i) {
                                    this.chapterText[i] = this.readTextPages(dis.readByte() & 0xFF, dis, null);
                                }
                            }
                        }
                        // bonusActive is set here and never cleared in this method, so the bonus
                        // short and byte are read whenever it is already true.
                        if (this.bonusActive) {
                            dis.readShort();
                            this.stateOpCount = dis.readByte();
                            this.resumeOp = 0;
                        }
                        // The stream is handed back positioned just after the texts, so the caller
                        // reads the rest of the block from there.
                        return dis;
                    }
                    byte cond = dis.readByte();
                    switch (cond & 127) {
                        case 4: {
                            short itemId = dis.readShort();
                            byte count = dis.readByte();

                            // Only the first 30 rows of bagItems are searched, so bagItems needs
                            // at least 30 rows. Kinds below 3 match on id alone; stackable kinds
                            // also need at least count in [10].
                            for (int i = 0; i < 30; ++i) {
                                if (itemId == this.bagItems[i][0]) {
                                    if(this.bagItems[i][10] >= count || (this.bagItems[i][0] >> 13 & 7) < 3) {
                                        condMet = true;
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
                            condMet = (readFlag(dis.readShort()) == (cond & 127));
                            break;
                        }
                        case 68: {
                            condMet = (dis.readByte() == heroStatAttr);
                            break;
                        }
                        case 67: {
                            condMet = (dis.readInt() > this.myAttr4 - playerStats[5]);
                            break;
                        }
                        case 66: {
                            condMet = (dis.readInt() < playerStats[5]);
                            break;
                        }
                        case 65: {
                            condMet = (dis.readInt() < myAttr4);
                            break;
                        }
                        case 32: {
                            condMet = (dis.readByte() == heroInfo[1]);
                            break;
                        }
                        case 16: {
                            condMet = (dis.readByte() <= heroInfo[2]);
                            break;
                        }
                        case 8: {
                            condMet = (resources[1] >= dis.readInt());
                            break;
                        }
                    }
                    // The high bit of the condition byte negates the test; the low seven bits pick
                    // it, so 0x84 means "case 4 is not met".
                    if ((cond & 0x80) != 0x0) {
                        condMet = (condMet == false);
                    }
                    // passed starts false for every block, so its first condition must use joiner 1
                    // (OR) to count; with joiner 0 (AND) the block can never pass.
                    switch (joiner) {
                        case 0: {
                            passed = (condMet && passed);
                            break;
                        }
                        case 1: {
                            passed = (condMet || passed);
                            break;
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Bits 2-15 pick a byte of progressFlags and bits 0-1 pick one of its four 2-bit fields. For
     * index 6 that is byte 1 and field 2 (bits 4-5). The byte index is also left in flagByteIndex.
     */
    private int readFlag(short index) {
        int value = 0;
        this.flagByteIndex = (short)(index >> 2 & 16383);
        value = (this.progressFlags[index >> 2 & 16383] >> ((index & 3) << 1) & 3);
        return value;
    }

    /**
     * Shadows are drawn one pixel left and one pixel up, then the text in colour.
     */
    private static void drawOutlinedText(Graphics g, char[] text, int x, int y, int color) {
        g.setColor(0);
        g.drawChars(text, 0, text.length, x - 1, y, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawChars(text, 0, text.length, x, y - 1, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(color);
        g.drawChars(text, 0, text.length, x, y, Graphics.HCENTER | Graphics.BOTTOM);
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

    // 蓄力状态







    // 具体图层数据

    // 碰撞层






    private boolean drawFrame(Graphics g, DirectGraphics dg, int x, int y, int spriteSet, int look, int direction, int frameIndex) {
        boolean blocked = false;

        if (spriteSet == 2 && direction == 3) {
            direction = 2;
        }

        // A missing direction falls back to 0, and action 2 uses direction 2 in place of 3.
        if (animFrames[spriteSet][direction] == null) {
            direction = 0;
        }
        // This returns true from the last frame onward and for negative indexes, so callers can
        // tell the animation has ended.
        if (frameIndex >= animFrames[spriteSet][direction].length - 1 || frameIndex < 0) {
            blocked = true;
        }
        if (frameIndex < 0) {
            return true;
        }

        this.drawX = (short) x;
        this.drawY = (short) y;

        drawFrame(g,
                dg,
                this.animFrames[spriteSet][direction][frameIndex],
                0,
                x,
                y,
                true,
                look);

        return blocked;
    }

    private void loadSprites(String spritePrefix) throws IOException {
        // 默认加载前3种动作，每种4个方向
        int tailIndex = 3;
        int actionCount = 4;
        int firstSlot = 0;

        if (spritePrefix.equals("sk")) {
            firstSlot = 3;
            tailIndex = 4;
            actionCount = 18;
        }
        if (spritePrefix.equals("mi")) {
            firstSlot = 4;
            tailIndex = 5;
            actionCount = 6;
        }
        if (spritePrefix.equals("up")) {
            firstSlot = 5;
            tailIndex = 6;
            actionCount = 1;
        }

        // By default slots 0 to 2 get 4 directions each. sk fills slot 3 with 18, mi fills slot 4
        // with 6, and up fills slot 5 with 1.
        for (int j = firstSlot; j < tailIndex; j++) {
            this.animFrames[j] = new byte[actionCount][][];
            for (int k = 0; k < actionCount; k++) {
                InputStream is;
                if (j != 2) {
                    if (j == 3) {
                        is = openResource("sk3", 0, k);
                    } else {
                        is = getClass()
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

    // A negative target makes the next updateScroll snap the camera to the hero on the new map.
    private void resetView() {
        this.targetX = -1;
        this.targetY = -1;
    }

    private int[] computeCamera() {
        int desiredX = this.pendingX;
        int desiredY = this.pendingY;

        if (desiredX - screenW / 2 >= 0) {
            // This centres the camera on the pending point. For example, with x = 200 and screenW
            // = 128 the start is 136, which gives tile 8 and offX = -8.
            this.camTileX = (desiredX - screenW / 2) / 16;
            this.offX = -((desiredX - screenW / 2) % 16);
        } else {
            this.camTileX = 0;
            this.offX = 0;
        }

        // The camera is clamped to a 64-tile map whatever mapW is. Horizontally it counts
        // tileCols tiles, and the leftover pixels go into offX.
        if (this.camTileX + tileCols >= 64) {
            this.camTileX = 64 - tileCols;
            this.offX = -(tileCols * 16 - screenW);
        }

        if (desiredY - screenH / 2 >= 0) {
            this.camTileY = (desiredY - screenH / 2) / 16;
            this.offY = -((desiredY - screenH / 2) % 16);
        } else {
            this.camTileY = 0;
            this.offY = 0;
        }

        if (this.camTileY + tileRows >= 64) {
            this.camTileY = 64 - tileRows;
            this.offY = -(tileRows * 16 - screenH);
        }

        // This is the pixel position of the screen's top-left corner. offX and offY are zero or
        // negative, so subtracting them adds the remainder back.
        camera[0] = this.camTileX * 16 - this.offX;
        camera[1] = this.camTileY * 16 - this.offY;

        return this.camera;
    }

    private void loadTileImages() {
        boolean[] renderedFlags = new boolean[128];

        for (int y = 0; y < this.mapH; y++) {
            for (int x = 0; x < this.mapW; x++) {
                for (int plane = 0; plane < 2; plane++) {
                    byte tile = mapData[plane * mapW * mapH + y * mapW + x + 2];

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
            transparentTiles = new boolean[127];
            byte[] pngFooter = new byte[12];
            byte[] compressedImage = new byte[1024];
            byte[] tempBuffer = new byte[1700];

            readRecordInto("head" + mapIds[0], tempBuffer, 0);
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
                    readRecordInto("mp" + mapIds[0] + id / 10, tempBuffer, 0);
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
                    transparentTiles[id] = true;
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
                if (renderedFlags[id] && this.tileImages[id] == null) {
                    System.arraycopy(pngFooter, 0, compressedImage, 45 + pngBaseSize + thisImageSize + readSize, 12);
                    // The total length is 33 + base for the prefix, 8 for the chunk header, the
                    // data, 4 for the CRC and 12 for the footer, which is 57 + base + extra +
                    // size.
                    this.tileImages[id] = Image.createImage(compressedImage, 0, 57 + pngBaseSize + readSize + thisImageSize);
                }
            }

            dis.close();
        } catch (Exception e) {}
    }

    private void useBattleMap() {
        // The current map is kept in savedMap. Calling this twice without restoreMap replaces that
        // copy with the ft map.
        this.savedMap = this.mapData;

        this.mapData = readRecord("ft", true);

        this.mapW = 8;
        this.mapH = 10;

        this.minimapShown = false;
        // This must be undone by restoreMap, which adds the tiles back. restoreMap does not reset
        // the camera.
        tileRows--;
        tileCols--;

        this.camTileX = 0;
        this.offX = 0;
        this.camTileY = 0;
        this.offY = 0;
    }

    /**
     * 恢复原图
     */
    private void restoreMap() {
        this.mapData = this.savedMap;

        this.mapW = 64;
        this.mapH = 64;

        tileRows++;
        tileCols++;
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

    private byte[] loadMap(InputStream inputStream) {
        // The flag bits are always read from byte 8194, which equals 2 + 2*64*64: past the two
        // header bytes and two 64x64 tile planes. It does not change with mapW or mapH.
        int flagPos = 8194;

        byte[] buf = null;
        try {
            buf = decompress(inputStream);

            this.mapW = buf[0];
            this.mapH = buf[1];

            // One bit per tile, rounded up to whole bytes; for example 64x64 tiles needs 512
            // bytes.
            this.loadedCollision = new byte[(this.mapH * this.mapW + 7) / 8];
            for (int i = 0; i < loadedCollision.length; i++) {
                loadedCollision[i] = buf[flagPos++];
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
        g.drawChars(this.dialogs[4][0], 0, this.dialogs[4][0].length, 8, 1, Graphics.LEFT | Graphics.TOP);
        byte[] tileColors = readRecord("mc", true);

        try {

            // The record "mc" holds 3 bytes of RGB per tile id. mapData[2], the first tile of
            // plane 0, sets the background colour, and tiles of that id are not drawn again.
            g.setColor(tileColors[(this.mapData[2] & 127) * 3] & 255, tileColors[(this.mapData[2] & 127) * 3 + 1] & 255, tileColors[(this.mapData[2] & 127) * 3 + 2] & 255);
            g.fillRect(0, 0, 128, 160);

            // Rows are drawn in eight interleaved passes, each starting one row later and stepping
            // 8 rows.
            for (this.lineOffset = 0; this.lineOffset < 8; this.lineOffset++) {
                for (int y = this.lineOffset; y < this.mapH; y += 8) {
                    for (int x = 0; x < this.mapW; x++) {
                        // Plane 1 is checked first, so the upper tile's colour wins and only one
                        // 2x2 dot is drawn per cell.
                        for (int sign = 1; sign >= 0; sign--) {
                            byte tileIndex = this.mapData[sign * this.mapW * this.mapH + y * this.mapW + x + 2];
                            if (tileIndex != -1 && (tileIndex & 127) != (this.mapData[2] & 127)) {
                                g.setColor(tileColors[(tileIndex & 127) * 3] & 255, tileColors[(tileIndex & 127) * 3 + 1] & 255, tileColors[(tileIndex & 127) * 3 + 2] & 255);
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
            for (int i = 0; this.mapScripts != null && i < this.mapScripts.length; i++) {
                g.fillRect((this.mapScripts[i][1] << 1) - 2, (this.mapScripts[i][2] << 1) - 2 + 16, 5, 5);
            }

            // 物品
            if (this.blinkOn) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(100, 100, 100);
            }
            for (int i = 0; i < this.mapExits.length; i++) {
                g.fillArc((this.mapExits[i][1] << 1) - 2, (this.mapExits[i][2] << 1) - 2 + 16, 5, 5, 0, 360);
            }

            // Flipping this each call makes the markers alternate between bright and dim colours.
            this.blinkOn = !this.blinkOn;
        } catch (Exception ignored) {
        }
    }

    public final void saveNamePair(String name, String password) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(name);
            dos.writeUTF(password);
            dos.close();
        } catch (Exception ignored) {
        }
        byte[] record = baos.toByteArray();
        writeRecord("pi", record, 0, record.length);
    }

    public final String[] loadNamePair() {
        String[] creds = new String[2];

        // 获取存储记录
        byte[] record = readRecord("pi", true);
        if (record == null) {
            // A missing record gives two nulls, and a cut-short record leaves the later entry
            // null.
            return creds;
        }

        // 创建输入流
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);

        try {
            creds[0] = dis.readUTF();
            creds[1] = dis.readUTF();
            dis.close();
        } catch (Exception ignored) {
        }

        return creds;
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

    private void drawDialog(Graphics g, DirectGraphics dg, byte[][] messages, char[][] content) {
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
            if (messages != null && messages[this.cursorIndex] != null) {
                g.setColor(messages[this.cursorIndex][0] & 255,
                        messages[this.cursorIndex][1] & 255,
                        messages[this.cursorIndex][2] & 255);
                // Only pure yellow, 255/255/0, sets canReply. That turns on the reply prompt
                // except in mode 23.
                if ((messages[this.cursorIndex][0] & 255) == 255 && (messages[this.cursorIndex][1] & 255) == 255
                        && (messages[this.cursorIndex][2] & 255) == 0) {
                    this.canReply = true;
                } else {
                    this.canReply = false;
                }
                text = new String(messages[this.cursorIndex],
                        4,
                        messages[this.cursorIndex].length - 4,
                        "UCS-2");
            }

            // Text from content takes the place of text from messages when both are present.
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
                            Graphics.LEFT | Graphics.TOP);
                }
                g.drawString(text.substring((lineCount - 1) * 7),
                        25,
                        14 + (lineCount - 1) * 15 + 7,
                        Graphics.LEFT | Graphics.TOP);

                // 黄色文字表示可以回复
                if (this.canReply && this.mode != 23) {
                    g.drawString("回复", 1, 133, Graphics.LEFT | Graphics.TOP);
                }

                if (messages != null && messages[this.cursorIndex][3] >= 6) {
                    drawFrame(g, dg, 9, 18, 3, 0, messages[this.cursorIndex][3], 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void drawOverlay(Graphics g,
                             DirectGraphics dg) {
        if (this.mode == 20) {
            this.menuRenderer.drawTabPage(g, dg, 2);
        }
        if (this.mode == 23) {
            this.menuRenderer.drawTabPage(g, dg, 3);
        }

    }

    private void drawTiles(Graphics g, boolean foreground) {
        // When the minimap is shown it replaces the map, and it is drawn only on the second pass.
        if (this.minimapShown) {
            if (foreground) {
                this.drawMinimap(g);
            }
            return;
        }
        int rowShift = 0;
        int colShift = 0;
        if (this.offX > 0) {
            colShift = -1;
        }
        if (this.offY > 0) {
            rowShift = -1;
        }
        for (int y = 0; y < tileRows; y++) {
            for (int x = 0; x < tileCols; x++) {
                for (int sign = 0; sign < 2; sign++) {
                    // The +2 skips the two header bytes in mapData; plane 1 follows plane 0,
                    // mapW*mapH bytes later.
                    byte tileIndex = this.mapData[sign * this.mapW * this.mapH + (this.camTileY + y + rowShift) * this.mapW + this.camTileX + x + colShift + 2];
                    if (tileIndex == -1) {
                        continue;
                    }

                    // 最高位标记前景图块
                    if (foreground) {
                        if ((tileIndex & 128) != 128) {
                            continue;
                        }
                    } else if ((tileIndex & 128) == 128) {
                        break;
                    }

                    try {
                        int tileId;
                        // Tile value 127 is never drawn, and tiles whose image was not loaded are
                        // skipped.
                        if ((tileId = tileIndex & 127) < 127 && this.tileImages[tileId] != null) {
                            g.drawImage(this.tileImages[tileId], this.offX + (x + colShift) * 16, this.offY + (y + rowShift) * 16, 0);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    private static void writeCharArray(DataOutputStream writer, char[] chars) {
        try {
            // The length is written as a single byte, so it holds only up to 255; each char then
            // takes 2 bytes, so "abc" is 7 bytes.
            writer.writeByte(chars.length);
            writer.writeChars(new String(chars));
        } catch (Exception ignored) {
        }
    }

    private void initSlots() {
        // 构造队伍
        this.battleUnits = new short[10][12];
        // There are 10 slots, and column 0 holds the head id, with -1 marking a free slot. The
        // hero goes in the slot matching its own id.
        for (byte i = 0; i < 10; i++) {
            this.battleUnits[i][0] = -1;
        }

        if (this.currentHero >= 0) {
            this.battleUnits[this.currentHero][0] = (short) this.currentHero;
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

        for (byte i = 0; i < this.battleUnits.length; i++) {
            if (this.battleUnits[i][0] == headId) {
                return i;
            }
        }

        return -1;
    }

    private void resetState() {
        this.actionTarget = -1;
        this.resultSent = false;
        this.statusEffects = (short[][][]) null;

        this.progressBar = 0;
        this.battleUnits = (short[][]) null;
        this.battleRound = 0;
        this.ammo = 0;
        this.shown = false;
        this.attackTimer = 0;
        this.huntLocked = true;
        this.huntLockTicks = 0;
        for (byte i = 0; i < 10; i++) {
            // -2 marks an empty slot, and moveSelection skips it.
            this.slotState[i] = -2;
        }
        this.targetSlot = 0;
        this.hasTarget = false;
        this.fleeSucceeded = false;
    }

    private void endBattle() {
        this.resetState();

        this.inMenu = false;
        this.dirtyMask = 7;

        this.sendPacket((short) -6);
        this.autoMode = false;
        this.trimCache(0);
        this.nextMode = 5;
        this.fadingOut = true;
    }

    private void moveSelection(int direction) {
        byte i;
        // -1 and -2 step to the previous or next filled slot. -3 and -4 jump to the first filled
        // slot in 0 to 4 or 5 to 9. If none is found, the cursor stays put.
        if (direction == -1) {
            for (i = (byte) (this.targetSlot - 1); i >= 0; i--) {
                if (this.slotState[i] != -2) {
                    this.targetSlot = i;
                    return;
                }
            }
        }

        if (direction == -2) {
            for (i = (byte) (this.targetSlot + 1); i < 10; i++) {
                if (this.slotState[i] != -2) {
                    this.targetSlot = i;
                    return;
                }
            }
        }

        if (direction == -3) {
            for (i = 0; i < 5; i++) {
                if (this.slotState[i] != -2) {
                    this.targetSlot = i;
                    return;
                }
            }
        }

        if (direction == -4) {
            for (i = 5; i < 10; i++) {
                if (this.slotState[i] != -2) {
                    this.targetSlot = i;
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

    /**
     * Reads a count byte, then that many records. Any exception stops reading silently, and the
     * records already added are kept.
     */
    private void readItems(DataInputStream stream) {
        try {
            int count = stream.readByte();
            int dropChance = 15;
            for (int i = 0; i < count; i++) {
                short[] record = new short[11];
                readShorts(stream, record, 10);
                char[] name = new char[stream.readByte()];
                readChars(stream, name);
                int total = 1;
                if (autoHunting) {
                    // Only when autoHunting does a short repeat count follow the name; a count of 0 or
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

    private void addProgress(int expPoints, int skillPoints, int money) {
        // Rank points and kill score stop accruing past rank 75, but money always counts.
        if (heroInfo[2] <= 75) {
            resources[0] += expPoints;
            resources[2] += skillPoints;
        }
        resources[1] += money;
        goldGain = money;
        expGain = expPoints;
        goldDelta += money;
        if (resources[0] >= nextLevelExp) { // rank up
            heroInfo[2]++;
            expFloor = nextLevelExp;
            // This blocks any further rank-up until nextLevelExp is set again, so a single call
            // ranks up at most once.
            nextLevelExp = Integer.MAX_VALUE;
            sendPacket((short) 80);
            playerStats[8] = 0;
            playerStats[9] = 0;
            levelUpAnim = true;
            recalcStats(1);
        }
    }

    private void updateSlot(short[] skill, int slot) {
        if (slot < 0) {
            return;
        }
        // effectType is bits 6-10 and ranges over 0..31.
        int effectType = (skill[0] & 0x7C0) >> 6;
        battleUnits[slot][10] = skill[0];
        // Base is the high bits of skill[6] and the per-level step is its low 5 bits. For skill[6] =
        // 100 and skill[9] = 3 the damage is 3 + 4 * 2 = 11.
        short damage = (short) ((skill[6] >> 5) + (skill[6] & 31) * (skill[9] - 1));

        if (effectType < 2) {
            short scale;
            if (damage <= 10) {
                scale = 10;
            } else {
                scale = (short) (damage / 10);
            }
            // scale goes in the high byte and skill[7] in the low byte.
            battleUnits[slot][9] = (short) ((scale << 8) + skill[7]);
            battleUnits[slot][11] = playerStats[10 + effectType * 2];
            // the high bit is set at most twice in a row
            if (Math.abs(rng.nextInt() % 100) >= (skill[5] & 127) && weakStreak < 2) {
                // This sets the sign bit of the short.
                battleUnits[slot][11] += 1 << 15;
                weakStreak += 1;
            } else {
                weakStreak = 0;
            }
        } else {
            // A strict > means a chance value of 99 or more never takes this early return.
            if (Math.abs(rng.nextInt() % 100) > (skill[5] & 127)) {
                battleUnits[slot][9] = skill[7];
                return;
            }

            // The mask keeps the top five bits of skill[4].
            battleUnits[slot][9] = (short) ((skill[4] & 0xF800) + skill[7]);
            if (effectType < 4) {
                // effectType values 4, 8 and 13 or above leave slot[11] unchanged.
                battleUnits[slot][11] = damage;
            } else if (effectType == 4) {
            } else if (effectType < 8) {
                battleUnits[slot][11] = damage;
            } else if (effectType == 8) {
            } else if (effectType < 13) {
                battleUnits[slot][11] = damage;
            }
        }

    }

    private void advanceTurn(byte heroSlot) {
        if (fleeSucceeded) {
            battleOutcome = 1;
            noticeId = 2;
            if (autoMode) {
                if (cursorIndex > 4) {
                    battleOutcome = 0;
                }
                sendPacket((short) 199);
                return;
            }
            endBattle();
            nextState = 11;
            return;

        }

        // turn loop
        int i;
        int j;
        // Each living unit loses from [3] an amount taken from rows 2, 5 and 6 of its type's
        // statusEffects entry.
        for (i = 0; i < 10; i++) {
            if (battleUnits[i][4] > 0) {
                battleUnits[i][3] -= statusEffects[battleUnits[i][0]][2][1] - statusEffects[battleUnits[i][0]][5][1] + statusEffects[battleUnits[i][0]][6][1];
            }
        }
        playerStats[8] = battleUnits[heroSlot][3];
        playerStats[9] = battleUnits[heroSlot][5];
        // Column 0 is a countdown that stops at zero.
        for (i = 0; i < 10; i++) {
            for (j = 0; j < 14; j++) {
                if (statusEffects[i][j][0] > 0) {
                    statusEffects[i][j][0]--;
                }
            }
        }
        battleUnits[heroSlot][1] = (short) targetSlot;
        if (itemChosen) {
            // This packs ((bits 10-12) + 1) & 7 into bits 6-8, the field updateSlot reads as
            // cursorPos. Bits 10-12 equal to 3 give 4 << 6 = 256, so cursorPos is 4.
            battleUnits[heroSlot][10] = (short) (((bagItems[currentSlot][0] >> 10) + 1 & 7) << 6);
            battleUnits[heroSlot][9] = 20;
            battleUnits[heroSlot][11] = bagItems[currentSlot][2];
            useItem(currentSlot, bagItems[currentSlot][0] >> 13 & 7);
            selectionIndex = 0;
            listPage = 0;
        }
        if (skillChosen) {
            // The heal is bits 7-15 of [5] plus the low byte of [8] times [9], capped at
            // playerStats[15].
            int heal = (skillTable[currentSlot + 5][5] >> 7 & 511) + (skillTable[currentSlot + 5][8] & 255) * skillTable[currentSlot + 5][9];
            playerStats[9] += heal;
            if (playerStats[9] > playerStats[15]) {
                playerStats[9] = playerStats[15];
            }
            battleUnits[heroSlot][5] = playerStats[9];
        }

        if (!autoMode) {
            for (i = 5; i < 10; i++) {
                if (battleUnits[i][0] != -1) {
                    chooseEnemyAttack((short) i);
                }
            }
        }
        pickingTarget = false;
        // Both branches clear itemChosen and dead. Only the first eligible unit attacks locally;
        // otherwise the turn waits in state 7.
        if (teamRole < 0 && !autoMode) {
            for (i = 0; i < 10; i++) {
                if (battleUnits[i][0] >= 0 && battleUnits[i][9] != -1) {
                    performAttack(i);
                    break;
                }
            }
            itemChosen = false;
            skillChosen = false;
        } else {
            sendPacket((short) 197);
            itemChosen = false;
            skillChosen = false;
            nextState = 7;
            progressBar = 100;
        }
    }

    private void performAttack(int idx) {
        if (battleUnits[idx][0] < 5) {
            int phase = 11;
            // && binds tighter than ||. activeIndex still names the previously active unit here,
            // because it is updated below.
            if (battleUnits[idx][1] < 5 || battleUnits[idx][1] > 9 && (battleUnits[activeIndex][0] & 2048) == 2048) {
                phase = 10;
            }
            queueAnimation(battleUnits[idx][9] & 255, slotState[battleUnits[idx][0]] >> 15 & 1,
                    slotState[battleUnits[idx][0]], 10, phase);
        } else {
            int phase = 10;
            if (battleUnits[idx][1] >= 5 && battleUnits[idx][1] < 10 || battleUnits[idx][1] > 9 && (battleUnits[activeIndex][0] & 2048) == 2048) {
                phase = 11;
            }

            // A slotState of exactly 2 sends the animation through the record-store path in
            // queueAnimation.
            if (slotState[battleUnits[idx][0]] == 2) {
                queueAnimation(battleUnits[idx][9] & 255, 2, (short) 0, 11, phase);
            } else {
                queueAnimation(battleUnits[idx][9] & 255, slotState[battleUnits[idx][0]] >> 15 & 1,
                        slotState[battleUnits[idx][0]], 11, phase);
            }
        }

        activeIndex = (byte) idx;
        hasTarget = true;
        actionSlot = (byte) battleUnits[activeIndex][1];
        lastId = (byte) battleUnits[activeIndex][0];
    }

    private void queueAnimation(int animId, int spriteSet, short look, int fromSpot, int toSpot) {
        if (spriteSet < 2) {
            byte[] data = null;
            try {
                InputStream stream = openResource("a6", 6, animId);
                int size = stream.read() & 255;
                data = new byte[size];
                stream.read(data);
                stream.close();
            } catch (Exception e) {
            }
            animData[queueHead] = data;
        } else {
            animData[queueHead] = readRecord("a" + animId, true);
        }
        animTick[queueHead] = 0;
        // The entry layout is a count byte n, then n pairs of (tick, event), then one count byte,
        // then 3-byte entries (tick, clip index, slot). With n = 2 the pairs sit at 1..4, the
        // count at 5 and the entries start at 6. This needs a loaded entry; a failed resource read
        // above leaves it null.
        animOffset[queueHead] = (short) (animData[queueHead][0] * 2 + 2);
        animCount[queueHead] = animData[queueHead][animOffset[queueHead] - 1]; // count of anims
        if (fromSpot < 10) {
            // Targets 0..9 map to 2 + (t % 5) * 6 + t / 5, so 0 maps to 2, 4 to 26, 5 to 3 and 9
            // to 27. Targets 10 and 11 map to 32 and 33. All of these stay inside the 36 draw
            // slots.
            animSlot[queueHead] = (short) (2 + fromSpot % 5 * 6 + fromSpot / 5);
        } else {
            animSlot[queueHead] = (short) (32 + (fromSpot & 1));
        }
        animTarget[queueHead] = (byte) toSpot;
        animSource[queueHead] = (byte) fromSpot;
        animFlags[queueHead] = look;
        if (spriteSet == 1) {
            animAltSet[queueHead] = true;
        } else {
            animAltSet[queueHead] = false;
        }
        // The queue is a 10-entry ring; an eleventh animation overwrites the oldest one without any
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
                if (animData[i][1 + j * 2] == animTick[i]) {
                    event = animData[i][1 + j * 2 + 1];
                }
            }

            if (animCount[i] > 0) {
                // Only the entry at the current offset is compared with the tick, so entries must
                // be stored in ascending tick order or later ones never fire.
                if ((animData[i][animOffset[i]] & 0xff) == animTick[i]) {
                    animCount[i] -= 1;

                    int clipIndex = animData[i][animOffset[i] + 1] & 0xff;
                    int slot = animData[i][animOffset[i] + 2];
                    if (slot >= 0) {
                        // A positive slot byte is relative to the entry's base slot, stepping by 2
                        // (1 is the base, 2 is base + 2). A negative byte -k names slot k - 1
                        // directly, so -1 is slot 0.
                        slot = animSlot[i] + (slot - 1) * 2;
                    } else {
                        slot = -1 * slot - 1;
                    }
                    drawSource[slot] = animSource[i];
                    drawTarget[slot] = animTarget[i];
                    drawFlags[slot] = animFlags[i];

                    if (clipIndex >= 5) {
                        if (clipIndex < 64 && animAltSet[i]) {
                            clipIndex += 64;
                        }
                        byte frameCount = 0;
                        byte[] data = null;
                        try {
                            int blockStart = 0;
                            // Each block file is named by its first index and starts with a table
                            // of 2-byte little-endian offsets. For index 75 the file is /70.cai
                            // and the skip is (75 - 70) * 2 = 10 bytes.
                            if (clipIndex < 70) {
                                blockStart = 6;
                            } else if (clipIndex < 128) {
                                blockStart = 70;
                            } else {
                                blockStart = 128;
                            }
                            InputStream stream = getClass().getResourceAsStream("/" + blockStart + ".cai");
                            stream.skip(clipIndex - blockStart << 1);
                            int entryOffset = stream.read() & 255;
                            entryOffset = entryOffset | stream.read() << 8;
                            // skip is relative, so the stored offset counts from the byte after
                            // the table entry just read.
                            stream.skip(entryOffset);
                            frameCount = (byte) stream.read();
                            int size = stream.read();
                            size = size << 8 | (stream.read() & 0xFF);
                            // data[0] holds the frame count, and the body is read from index 3,
                            // which is where clipPos starts.
                            data = new byte[size];
                            data[0] = frameCount;
                            stream.read(data, 3, size - 3);
                            stream.close();
                        } catch (Exception e) {
                        }
                        clipData[slot] = data;
                    } else {
                        clipData[slot] = readRecord("cl" + clipIndex, true);
                    }

                    // Each frame in the buffer is 3 bytes: a big-endian offset into the same
                    // buffer, then a hold count. The draw loop decrements that count in place, so
                    // a loaded buffer plays only once and is reloaded for each use.
                    clipPos[slot] = 3;
                    clipFramesLeft[slot] = clipData[slot][0];
                    animOffset[i] += 3;
                }
                animTick[i] += 1;
            }
        }

        // draw
        boolean nothingDrawn = true;
        for (int i = 0; i < 36; i++) {
            if (clipData[i] == null) {
                continue;
            }

            nothingDrawn = false;
            int frameOffset = clipData[i][clipPos[i]] << 8 | clipData[i][clipPos[i] + 1] & 255;
            drawAnimation(g, dg, i, frameOffset);
            if (--clipData[i][clipPos[i] + 2] > 0) {
                continue;
            }
            clipPos[i] += 3;
            if (--clipFramesLeft[i] > 0) {
                continue;
            }
            clipData[i] = null;
        }

        // This returns -1 only when no draw slot held a buffer. Otherwise it returns the last
        // matching event byte, or 0 if none matched.
        if (nothingDrawn) {
            return -1;
        }
        return event;
    }

    private void drawAnimation(Graphics g, DirectGraphics dg, int slot, int frameOffset) {
        int offset = frameOffset;
        boolean dir = false;
        byte[] data = clipData[slot];
        // Even slots draw unmirrored and odd slots draw mirrored.
        if ((slot & 1) == 0) {
            dir = true;
        }

        int progressX = data[offset++] & 0xff;
        int progressY = data[offset++] & 0xff;
        // src info
        drawX = pointX[drawSource[slot]];
        drawY = pointY[drawSource[slot]];
        // target info
        dstX = pointX[drawTarget[slot]];
        dstY = pointY[drawTarget[slot]];
        // src + (target - src) * progress / 256
        drawFrame(g, dg, data, offset, drawX + ((dstX - drawX) * progressX >> 8), drawY + ((dstY - drawY) * progressY >> 8), dir, drawFlags[slot]);
    }

    private void drawFrame(Graphics g, DirectGraphics dg, byte[] frameData, int offset, int x, int y, boolean dir, int look) {
        int imgLoc = look >> 9 & 3;
        try {
            // mirrored frames flip the endpoints horizontally
            if (!dir) {
                // mirrorWidth is the mirror width. The shared fields are flipped in place;
                // drawAnimation reloads them before every call.
                drawX = (short) (mirrorWidth - drawX);
                dstX = (short) (mirrorWidth - dstX);
            }
            byte shapesCount = frameData[offset++];
            int endX = 0, endY = 0;
            byte lastRedGreen = 0, lastBlueFlags = 0;

            // draw shapes
            for (int i = 0; i < shapesCount; i++) {
                int shape = frameData[offset++] & 0xff; // shape type
                // draw bitmap
                if (shape <= 0xFA) { // <= 250
                    byte imgFlags = frameData[offset++];
                    int px = frameData[offset++];
                    int py = frameData[offset++];
                    // Anchor mode 0 is relative to the interpolated point, 1 to the source and 2
                    // to the target. Mode 3 leaves the coordinates absolute.
                    switch (imgFlags & 3) {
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
                    int angle = (imgFlags >> 2 & 3) * 90;
                    if (!dir) {
                        imgFlags ^= 16;
                        if (shape == 250) {
                            px = mirrorWidth - px;
                        } else if (shape <= 240) { // <= 240
                            if (angle == 90 || angle == 270) {
                                // After a quarter turn, the on-screen width is the frame height.
                                px = mirrorWidth - px - frameHeights[imgLoc][shape];
                            } else {
                                px = mirrorWidth - px - frameWidths[imgLoc][shape];
                            }
                        }
                    }
                    if (shape > 240) {
                        drawImagePart(g, dg, px, py, look, angle, (imgFlags & 48) << 9);
                        continue;
                    }
                    // Frames above 96 always come from image set 0.
                    if (shape > 96) {
                        imgLoc = 0;
                    }
                    if ((imgFlags & 252) == 0) {
                        dg.drawPixels(imageCache[imgLoc][shape], true, 0, frameWidths[imgLoc][shape], px, py, frameWidths[imgLoc][shape], frameHeights[imgLoc][shape], 0, 4444);
                        continue;
                    }

                    dg.drawPixels(imageCache[imgLoc][shape], true, 0, frameWidths[imgLoc][shape], px, py, frameWidths[imgLoc][shape], frameHeights[imgLoc][shape],
                            angle | (imgFlags & 48) << 9, 4444);
                    continue;
                }
                // draw primitive
                byte redGreen = frameData[offset++];
                byte blueFlags = frameData[offset];
                // The color persists across primitives and is only reset when either byte changes.
                // Red and green are 4 bits times 17 (0..255), and blue is 3 bits times 36
                // (0..252).
                if (lastRedGreen != redGreen || lastBlueFlags != blueFlags) {
                    lastRedGreen = redGreen;
                    lastBlueFlags = blueFlags;
                    byte r = (byte) (lastRedGreen >> 4 & 0xf);
                    byte g2 = (byte) (lastRedGreen & 0xf);
                    byte b = (byte) (lastBlueFlags >> 5 & 7);
                    g.setColor(r * 17, g2 * 17, b * 36);
                }
                // This same byte also carries the fill bit (4), the start anchor (bits 2-3) and
                // the end anchor (bits 0-1).
                byte fill = (byte) ((blueFlags = frameData[offset++]) >> 4 & 1);
                int px = frameData[offset++];
                int py = frameData[offset++];
                switch (blueFlags & 12) {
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
                if (shape == 254 || shape == 255) {
                    endX = frameData[offset++];
                    endY = frameData[offset++];
                    switch (blueFlags & 3) {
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
                        endX = mirrorWidth - px;
                        px = mirrorWidth - flip;
                        if (shape == 255) {
                            flip = py;
                            py = endY;
                            endY = flip;
                        }
                    }
                } else if (!dir) {
                    px = mirrorWidth - px;
                }
                switch (shape) {
                    default: {
                        continue;
                    }
                    case 252: {
                        byte rx = frameData[offset++];
                        byte ry = frameData[offset++];
                        // Angles are stored halved in one byte, giving 0..510 degrees in steps of
                        // 2.
                        int startAngle = (frameData[offset++] & 0xff) << 1;
                        int extent = (frameData[offset++] & 0xff) << 1;
                        if (!dir) {
                            startAngle = 180 - startAngle;
                            extent = -extent;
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
                        byte rx = frameData[offset++];
                        byte ry = frameData[offset++];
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
        int imageSlot = img & 63;
        if (imageSlot == 0) {
            return;
        }
        if (partImages[imageSlot] == null) {
            return;
        }
        short dx = (short) partWidths[imageSlot];
        short dy = (short) partHeights[imageSlot];
        short anchX = (short) partAnchorX[imageSlot];
        short anchY = (short) partAnchorY[imageSlot];
        short tmp = anchX;
        switch (trans) {
            case DirectGraphics.ROTATE_180:
                anchX = (short) (partWidths[imageSlot] - anchX);
                anchY = (short) (partHeights[imageSlot] - anchY);
                break;
            case DirectGraphics.ROTATE_270:
                anchX = (short) (partHeights[imageSlot] - anchY);
                anchY = tmp;
                tmp = dx;
                dx = dy;
                dy = tmp;
                break;
            case DirectGraphics.ROTATE_90:
                anchX = anchY;
                anchY = (short) (dx - tmp);
                tmp = dx;
                dx = dy;
                dy = tmp;
                break;
        }
        // A flip mirrors the anchor inside the rotated width or height.
        if ((dstTrans & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            anchX = (short) (dx - anchX);
        }
        if ((dstTrans & DirectGraphics.FLIP_VERTICAL) != 0) {
            anchY = (short) (dy - anchY);
        }
        if (partImages[imageSlot] != null) {
            if (dstTrans == 0 && trans == 0) {
                g.drawImage(partImages[imageSlot], x - anchX, y - anchY, 0);
            } else {
                dg.drawImage(partImages[imageSlot], x - anchX, y - anchY, 0, dstTrans | trans);
            }
            return;
        }
    }

    /**
     * Takes in-memory bytes, a resource with a 2-byte big-endian length prefix, or record-store
     * entries. imageSet selects the image set. Any exception returns silently and keeps the
     * regions already cached.
     */
    private void loadImages(String imageName, String tableName, byte[] imageData, byte[] tableData, boolean fromResource,
            int imageSet) throws IOException {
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
                imageCache[imageSet][frameId] = new short[rw * rh];
                dg.getPixels(imageCache[imageSet][frameId], 0, rw, rx, ry, rw, rh, 4444);
                frameHeights[imageSet][frameId] = (byte) rh;
                frameWidths[imageSet][frameId] = (byte) rw;
            }

            stream.close();
        } catch (Exception e) {
            return;
        }
    }

  public static void update(GameCanvas canvas) {
    canvas.repaintNow();
  }



















































































  private void loadPartImages() {
    // Missing images are skipped, leaving a null part image and zero sizes. Sizes are stored as
    // bytes, so they must stay below 128.
    for (int i = 0; i < 64; i++)
      try {
        this.partImages[i] = Image.createImage("/wp" + i + ".png");
        this.partWidths[i] = (byte) this.partImages[i].getWidth();
        this.partHeights[i] = (byte) this.partImages[i].getHeight();
      } catch (Exception exception) {}
  }

  private void startBattle() {
    if (onExit)
      return;
    // A battle starts only in mode 5 and when no fade, script, item or start is already in
    // progress.
    if (iconGridOpen || fadingIn || fadingOut || activeScript != null && dataStream == null || mode != 5 || awaitingStall || startingBattle)
      return;
    if (banner != null) {
      sendPacket((short) 130);
      banner = null;
    }
    targetSlot = idx = noticeId = 0;
    onExit = false;
    dropList = new short[15];
    // dropList and the counters are already reset before this early exit.
    if (teamRole == 0) {
      sendPacket((short) 196);
      return;
    }
    commandMode = true;
    // Slots from 5 through 5 + slotCount - 1 are marked 2. Slots 0..4 are the spawn positions.
    for (byte slot = 5; slot < 5 + slotCount; slot++)
      slotState[slot] = 2;

    slotState[0] = players[0][5];
    currentHero = 0;
    // The slot table is built only once and reused by later battles.
    if (battleUnits == null)
      initSlots();
    nextMode = 8;
    fadingOut = true;
  }


  private void runScriptActions(DataInputStream dataInputStream) {
    try {
      short itemId = 0;
      for (int i = resumeOp; i < stateOpCount; i++) {
        byte op = dataInputStream.readByte();
        switch (op) {
          case 0: /* '\0' */
            byte value = 0;
            short flagIndex = dataInputStream.readShort();
            value = dataInputStream.readByte();
            // each byte packs four 2-bit flags
            progressFlags[flagIndex >> 2 & 0x3fff] = (byte) (progressFlags[flagIndex >> 2 & 0x3fff] & ~(3 << ((flagIndex & 3) << 1)) | value << ((flagIndex & 3) << 1));
            // State 1 stores the pending extraText in the first free quest entry. State 2 removes
            // the entry with this flag index by shifting later entries down.
            if (value == 1) {
              for (int j = 0; j < questText.length; j++)
                if (questText[j] == null && extraText != null) {
                  questIds[j] = flagIndex;
                  questText[j] = extraText;
                  extraText = null;
                  sendPacket((short) 81);
                  break;
                }

            }
            if (value == 2) {
              for (int k = 0; k < questIds.length; k++)
                if (questIds[k] == flagIndex) {
                  for (int j = k; j < questIds.length - 1; j++) {
                    questIds[j] = questIds[j + 1];
                    questText[j] = questText[j + 1];
                  }

                  questText[questText.length - 1] = null;
                  sendPacket((short) 81);
                  break;
                }

            }
            break;

          case 4: /* '\004' */
          case 74: /* 'J' */
          case 75: /* 'K' */
            // Once the last of the 30 slots is occupied, ops 74/75 are dropped. The 4 skipped
            // bytes are their whole payload: a short id, a byte count and a byte chance.
            if (bagItems[29][0] != 0 && (op == 74 || op == 75)) {
              dataInputStream.skip(4L);
              noticeId = 6;
              shopItems = null;
              shopNames = null;
              break;
            }
            itemId = dataInputStream.readShort();
            value = dataInputStream.readByte();
            dirtyMask = 7;
            if (op == 74 || op == 75) {
              // The roll is 0..99, so the chance byte is a success percentage. Chance 30 succeeds
              // on rolls 0..30. Op 74 reports failure through bonusFlag 0 and success through
              // bonusFlag 1.
              if (Math.abs(rng.nextInt() % 100) > dataInputStream.readByte()) {
                if (op == 74) {
                  bonusFlag = 0;
                  sendPacket((short) 218);
                }
                break;
              }
            }
            loadItems(itemId);
            if (shopItems != null && value > 0) {
              if (Math.abs(rng.nextInt() % 100) < 15 && (shopItems[0][0] >> 13 & 7) < 3)
                shopItems[0][10] = 128;
              for (byte n = 0; n < value; n++)
                addItem(shopItems[0], shopNames[0], false);

            }
            // A negative count takes items back from every slot holding this id. A slot is removed
            // once its count reaches zero or below.
            if (value < 0) {
              for (byte slot = 0; slot < 30; slot++)
                if (itemId == bagItems[slot][0]) {
                  if (((bagItems[slot][0] > 13 ? 1 : 0) & 0) != 0)
                    removeItem(slot);
                  else {
                    bagItems[slot][10] += value;
                    if (bagItems[slot][10] <= 0)
                      removeItem(slot);
                  }
                }

            }
            shopItems = null;
            shopNames = null;
            if (op == 74) {
              bonusFlag = 1;
              sendPacket((short) 218);
            } else {
              sendPacket((short) -6);
            }
            break;

          case 8: /* '\b' */
            int amount = dataInputStream.readInt();
            resources[1] += amount;
            goldDelta += amount;
            break;

          case 16: /* '\020' */
            dataInputStream.readByte();
            playerStats[8] = playerStats[9] = 0;
            break;

          case 32: /* ' ' */
            heroInfo[1] = dataInputStream.readByte();
            classNameText = loadTextTable("c", 1, 3, heroInfo[1] * 3);
            break;

          case 64: /* '@' */
            resources[0] += dataInputStream.readInt();
            break;

          case 65: /* 'A' */
            resources[2] += dataInputStream.readInt();
            break;

          case 66: /* 'B' */
            // The notifications are sent only while teamRole is negative.
            for (int l = 0; l < mapIds.length; l++)
              mapIds[l] = dataInputStream.readByte();

            if (teamRole >= 0)
              break;
            sendPacket((short) 211);
            sendPacket((short) -1);
            break;

          case 67: /* 'C' */
            if (teamRole >= 0 || npcStats == null)
              break;
            enemyType = 0;
            slotCount = battleState;
            startBattle();
            // Saves where to resume and returns without closing the stream or clearing dataStream,
            // so a later call continues after this op. The value is cast to byte, so the resume
            // index must stay below 128.
            resumeOp = (byte) (i + 1);
            return;

          case 68: /* 'D' */
            hp = dataInputStream.readShort();
            sendPacket((short) 213);
            break;

          case 69: /* 'E' */
            warpTarget = dataInputStream.readByte();
            exitIndex = 0;
            mapExits[0][3] = dataInputStream.readByte();
            mapExits[0][4] = dataInputStream.readByte();
            // The notifications are sent only while teamRole is negative.
            if (teamRole >= 0)
              break;
            sendPacket((short) 24);
            sendPacket((short) -1);
            break;

          case 72: /* 'H' */
            attr1 = dataInputStream.readByte();
            sendPacket((short) 212);
            // ORs the byte in from bit 11 upward, so earlier bits there are never cleared here.
            players[0][5] = (short) (players[0][5] | attr1 << 11);
            break;
        }
      }

      // Runs only when every op was read. The next call starts from op 0 again. The flag byte last
      // tested (its index + 1) and its value go out with the save's stats.
      lastFlagIndex = (short) (flagByteIndex + 1);
      lastFlagValue = progressFlags[flagByteIndex];
      dirtyMask = 7;
      sendPacket((short) -6);
      dataInputStream.close();
      resumeOp = 0;
    } catch (Exception exception) {
    }
    // Also reached after a read error. In that case the stream is dropped without being closed.
    dataStream = null;
  }

  private void drawLabel(Graphics g, int type) {
    MenuRenderer.drawPanel(g, 12, 32, 105, 29, MenuRenderer.WHITE, true);
    g.setColor(0, 0, 0);
    g.drawChars(dialogs[12][type], 0, dialogs[12][type].length, 64, 40, Graphics.TOP | Graphics.HCENTER);
  }

  private InputStream openResource(String resourceName, int firstIndex, int index) {
    InputStream inputStream = null;
    try {
      inputStream = getClass().getResourceAsStream(resourceName + ".cai");
      // The resource starts with a table of 2-byte entries. This skips to the entry for
      // index, reads it as a little-endian 16-bit length and skips that many more bytes
      // from there. On any failure the caller may get null or a stream at an unknown position.
      inputStream.skip((index - firstIndex) << 1);
      inputStream.skip(inputStream.read() & 0xff | (inputStream.read()) << 8);
    } catch (Exception e) {

    }
    return inputStream;
  }

  private void selectPage() {
    // With more than one page, page 1 is always chosen. Otherwise chapterIndex keeps its old
    // value.
    if (chapterText != null) {
      if (chapterText.length > 1)
        chapterIndex = 1;
      activeScript = chapterText[chapterIndex];
      scriptPage = 0;
    } else {
      try {
        dataStream.close();
      } catch (Exception exception) {
      }
      dataStream = null;
    }
    mainMenuOpen = false;
  }

  private void decayExp() {
    // Integer division means no decay while nextLevelExp - expFloor is under 100. A gap of 1000
    // removes 10 per call, never going below expFloor.
    resources[0] -= 1 * (nextLevelExp - expFloor) / 100;
    if (resources[0] < expFloor) {
      resources[0] = expFloor;
    }
  }

  private void drawItemBonuses(Graphics g, short[] item, short[] material) {
    int bonusKind = -1;
    int bonus = 0;
    int slotIndex = 0;
    int offsetY = 0;
    if (mode == 12) offsetY = 23;
    if (material != null) {
      byte kind = 0;
      byte step = 5;
      if ((item[0] >> 13 & 7) == 2)
        if ((item[0] >> 10 & 7) == 1) {
          kind = 1;
        } else {
          kind = 2;
          step = 2;
        }
      // Example: step 5 with level bits 3 gives 15. Kinds 4 and 5 multiply this by 8, giving 120.
      bonus = step * ((material[0] & 0xf) / 4 + 1);
      bonusKind = dataTable[113 + (material[0] & 0xf) % 4 * 3 + kind];
      if (bonusKind == 4 || bonusKind == 5)
        bonus *= 8;
    } else if ((item[0] >> 13 & 7) <= 2 && (item[10] & 0x7f) > 0) {
      byte step = 5;
      bonusKind = item[10] >> 4 & 7;
      if ((item[0] >> 13 & 7) == 2 && (item[0] >> 10 & 7) > 1) {
        step = 2;
      }
      bonus = step * (item[10] & 7);
      if (bonusKind == 4 || bonusKind == 5)
        bonus *= 8;
    }
    for (byte i = 1; i < 6; i++)
      if (item[i] != 0) {
        int value;
        // values above 1000 encode negatives
        if ((value = item[i] & 0x1fff) > 1000)
          value = -1 * (value - 1000);
        if ((item[10] & 0x80) == 128) {
          g.setColor(178, 198, 232);
          g.fillRect(67, 128, 58, 16);
          g.setColor(220, 228, 242);
          g.drawRect(67, 128, 58, 14);
        }
        if (bonus > 0 && (item[10] & 0x80) == 128) {
          // Kinds 7 and 8 map to sheet indexes 4 and 5. Indexes 4 and up are drawn from the
          // sheet's left column, one row lower per index.
          slotIndex = -1;
          if (bonusKind > 6 && bonusKind < 9)
            slotIndex = bonusKind - 3;
          else
          if (bonusKind > -1 && bonusKind < 7)
            slotIndex = bonusKind;
          if (slotIndex >= 0) {
            if ((item[10] & 0x7f) != 0) {
              g.setClip(88, 142 + offsetY, 23, 12);
              if (slotIndex >= 4)
                g.drawImage(menuRenderer.blueImage, 88 - 23, 142 + offsetY - (12 + (slotIndex - 4) * 12), 0);
              else
                g.drawImage(menuRenderer.blueImage, 88, 142 + offsetY - slotIndex * 12, 0);
              g.setClip(96, 132, 7, 9);
              g.drawImage(menuRenderer.digitImage, 19, 130, Graphics.LEFT | Graphics.TOP);
              menuRenderer.drawNumber(g, bonus, 103, 131, 1);
            }
            if (mode == 12 && (item[10] & 0x7f) == 0) {
              g.setClip(70, 45, 23, 12);
              if (slotIndex >= 4)
                g.drawImage(menuRenderer.blueImage, 70 - 23, 45 - (12 + (slotIndex - 4) * 12), 0);
              else
                g.drawImage(menuRenderer.blueImage, 70, 45 - slotIndex * 12, 0);
              g.setClip(96, 47, 7, 9);
              g.drawImage(menuRenderer.digitImage, 19, 45, Graphics.LEFT | Graphics.TOP);
              menuRenderer.drawNumber(g, bonus, 103, 45, 1);
            }
          }
        }
        pendingStatDeltas[item[i] >> 13 & 7] = value;
      }
    menuRenderer.drawNumber(g, item[7], 109, 48, 1);
  }


  private static void readChars(DataInputStream dataInputStream, char buffer[]) {
    try {
      // Read errors, including end of stream, are swallowed and leave the rest of the buffer as it
      // was.
      for (byte i = 0; i < buffer.length; i++)
        buffer[i] = dataInputStream.readChar();

    } catch (Exception exception) {
    }
  }

  private static void readShorts(DataInputStream dataInputStream, short buffer[], int length) {
    try {
      for (byte i = 0; i < length; i++)
        buffer[i] = dataInputStream.readShort();

    } catch (Exception exception) {
    }
  }

  private static void writeShorts(DataOutputStream dataOutputStream, short buffer[], int length) {
    try {
      for (byte i = 0; i < length; i++)
        dataOutputStream.writeShort(buffer[i]);

    } catch (Exception exception) {
    }
  }

  private void copyUnitStats(int slot) {
    // A negative slot means no target, so nothing is copied.
    if (slot < 0)
      return;
    battleUnits[slot][2] = playerStats[16];
    battleUnits[slot][3] = playerStats[8];
    battleUnits[slot][4] = playerStats[14];
    battleUnits[slot][5] = playerStats[9];
    battleUnits[slot][6] = playerStats[15];
    battleUnits[slot][7] = playerStats[11];
    battleUnits[slot][8] = playerStats[13];
  }

  private void loadHelpText(int rows, int cols) {
    try {
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("help42"));
      short nTotal = dataInputStream.readShort();
      // The page count rounds up. 100 chars at 3x10 per page gives 4 pages, and the unused cells
      // of the last page are padded with spaces.
      if (nTotal / (rows * cols) * (rows * cols) != nTotal)
        dialogLines = new char[1 + nTotal / (rows * cols)][rows][cols];
      else
        dialogLines = new char[nTotal / (rows * cols)][rows][cols];
      for (byte page = 0; page < dialogLines.length; page++) {
        for (byte nRow = 0; nRow < rows; nRow++) {
          for (byte nCol = 0; nCol < cols; nCol++) {
            dialogLines[page][nRow][nCol] = ' ';
            if (page * rows * cols + nRow * cols + nCol < nTotal)
              dialogLines[page][nRow][nCol] = dataInputStream.readChar();
          }
        }
      }
      dataInputStream.close();
    } catch (Exception exception) {
    }
  }

  private void resetBattle() {
    stallOpen = autoHunting = false;
    // Clears bits 13 and 14 of the hero status word before it is repacked.
    players[0][5] &= 0x9fff;
    updateRecordSummary();
    noticeId = 0;
    for (byte i = 0; i < 30; i++)
      bagItems[i][13] = bagItems[i][12] = bagItems[i][11] = 0;
  }


  private void chooseEnemyAttack(short slot) {
    if (statusEffects[slot][8][0] > 0)
      return;
    int slotIndex;
    // At least one of slotState[0..4] must differ from -2, or this loop never ends.
    do {
      slotIndex = Math.abs(rng.nextInt() % 5);
    } while (slotState[slotIndex] == -2);
    battleUnits[slot][1] = (short) slotIndex;
    // The multiplier is 7..14, stored in the high byte. For example, 10 becomes 0x0A00.
    // computeDamage reads it back as tenths.
    int multiplier = Math.abs(rng.nextInt() % 8);
    multiplier = (short) (7 + multiplier);
    battleUnits[slot][9] = (short) (multiplier << 8);
    // 0x800 selects the physical damage formula in computeDamage. Bit 0x20 is copied from the
    // template's sign bit (0x8000 >> 10).
    battleUnits[slot][10] = (short) (0x801 | (npcStats[enemyType][4] & 0x8000) >> 10);
    int odds = Math.abs(rng.nextInt() % 100);
    int entryCol = 5;
    int weightSum = 0;
    // Template entries 10..14 are cumulative percentage weights. With weights 50, 30, 20 and odds
    // 60, the running sum reaches 80 at i = 1, giving entryCol 6. If no weight matches, entryCol
    // stays 5, which is level 0.
    for (byte i = 0; i < 5; i++) {
      weightSum += npcStats[enemyType][i + 10];
      if (odds < weightSum) {
        entryCol = 5 + i;
        break;
      }
    }
    chosenActions[slot] = (byte)(entryCol - 5);
    battleUnits[slot][11] = (short)(npcStats[enemyType][entryCol] & 0x3fff);
  }

  private void initUnit(short slot) {
    battleUnits[slot][0] = slot;
    battleUnits[slot][2] = npcStats[enemyType][5];
    battleUnits[slot][3] = 0;
    battleUnits[slot][4] = npcStats[enemyType][0];
    battleUnits[slot][5] = 0;
    battleUnits[slot][6] = 0;
    battleUnits[slot][7] = npcStats[enemyType][1];
    battleUnits[slot][8] = npcStats[enemyType][2];
  }

  private void drawTitle(Graphics g, DirectGraphics dg) {
    menuRenderer.drawMainMenu(g, dg, cursorIndex);

    if (cursorIndex == 0) {
      drawFrame(g, dg, 20 + offX, 41, 0, 0, 0, 0);
      drawFrame(g, dg, 107 + (offX + 10), 42, 1, 32768, 0, 0);
    } else {
      drawFrame(g, dg, 22 + offX - 12, 41, 0, 0, 0, 0);
      drawFrame(g, dg, 107 + (offX + 16 - 15), 42, 1, 32768, 0, 0);
    }
    g.setColor(0);
    for (int i = 0; i < areaNames.length; i++)
      g.drawChars(areaNames[i], 0, areaNames[i].length, 5, 62 + i * 18, Graphics.TOP | Graphics.LEFT);
  }

  private void drawCharacterList(Graphics graphics, DirectGraphics directGraphics) {
    menuRenderer.drawSlotList(graphics, cursorIndex, deleteCursor, dropList, dialogs[0]);
    for(byte i = 0; i < 3; i++)
      if (dialogs[0][i] != null) {
        drawFrame(graphics, directGraphics, 23, 41 + i * 42, dropList[i] >> 15 & 1, dropList[i], 0, 0);
        drawOutlinedText(graphics, dialogs[0][i], 68, 37 + i * 42, -1);
      }
  }


  private void drawCenteredText(Graphics g, DirectGraphics dg, String message) {
    menuRenderer.drawTitledPanel(g, dg, 13, 0, 103, 160, message);
  }

  private void drawStatDeltas(Graphics g) {
    int offsetY = 0;
    if(mode == 12) offsetY = 20;
    // Indexes 4 and 5 are not drawn. A zero delta shows an empty bar instead of a number.
    for(int idx = 0; idx < 9; idx++) {
      switch (idx) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 31, 55 + idx * 14 + offsetY + 4 + 10, 30);
            break;
          }
          g.setClip(31, 55 + idx * 14 + offsetY + 7, 7, 12);
          g.drawImage(menuRenderer.digitImage, 31 - 77, 55 + idx * 14 + offsetY + 7, Graphics.LEFT | Graphics.TOP);
          menuRenderer.drawNumber(g, pendingStatDeltas[idx], 31 + 12, 55 + idx * 14 + offsetY + 7, 1);
          break;

        case 6: // '\006'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 93, 83 + offsetY + 4 + 10, 30);
            break;
          }
          g.setClip(93, 83 + offsetY + 7, 7, 12);
          g.drawImage(menuRenderer.digitImage, 93 - 77, 83 + offsetY + 7, Graphics.LEFT | Graphics.TOP);
          menuRenderer.drawNumber(g, pendingStatDeltas[idx], 123, 79 + offsetY + 7, 1);
          break;

        case 7: // '\007'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 93, 55 + offsetY + 4 + 10, 30);
            break;
          }
          g.setClip(93, 55 + offsetY + 7, 7, 12);
          g.drawImage(menuRenderer.digitImage, 93 - 77, 55 + offsetY + 7, Graphics.LEFT | Graphics.TOP);
          menuRenderer.drawNumber(g, pendingStatDeltas[idx], 108, 55 + offsetY + 7, 1);
          break;

        case 8: // '\b'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 93, 69 + offsetY + 4 + 10, 30);
            break;
          }
          g.setClip(93, 69 + offsetY + 7, 7, 12);
          g.drawImage(menuRenderer.digitImage, 93 - 77, 69 + offsetY + 7, Graphics.LEFT | Graphics.TOP);
          menuRenderer.drawNumber(g, pendingStatDeltas[idx], 108, 69 + offsetY + 7, 1);
          break;
      }
    }
  }

  private void computeDamage(int hitIndex, int damageType, int target){
        // The result is scaled by the high byte of [9] over 10. For example, (20 + 5 - 8 - 2) * 10
        // / 10 = 15.
        if ((battleUnits[activeIndex][10] & 0x800) == 2048) {
          damage[hitIndex] =
            (short) ((damage[0]
                      + statusEffects[battleUnits[activeIndex][0]][9 + damageType][1]
                      - battleUnits[target][7 + damageType]
                      - statusEffects[target][11 + damageType][1])
                      * (battleUnits[activeIndex][9] >> 8 & 0xff)
                    / 10);
          if (battleUnits[activeIndex][11] < 0) {
            damage[hitIndex] /= 3;
          }
          // Only negative results are raised to 4; an exact zero stays zero.
          if (damage[hitIndex] < 0) {
            damage[hitIndex] = 4;
          }
          if (!autoMode && teamRole < 0) {
            // The random factor is 0.7x to 1.4x and applies only outside auto mode with teamRole
            // negative.
            damage[hitIndex] = (short) (damage[hitIndex] * (Math.abs(rng.nextInt() % 8) + 7) / 10);
          }
        } else {
          // Without 0x800, the scaled value of damage[0] is negated.
          damage[hitIndex] =
            (short) (-damage[0] * (battleUnits[activeIndex][9] >> 8 & 0xff) / 10);
        }
        battleUnits[target][3] += damage[hitIndex];
  }

  /**
   * val is the bar width. The bar is 3 pixels tall with a one-pixel highlight inset from each end.
   */
  private static void drawBar(Graphics g, int x, int y, int val) {
    // 外枠（黒）
    g.setColor(0, 0, 0);
    g.fillRect(x, y, val, 3);
    // 内部（255,222,99）
    g.setColor(255, 222, 99);
    g.drawLine(x + 1, y + 1, x + val - 2, y + 1);
  }
}
