import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas
{
    public boolean active;
    public boolean paused;
    public boolean busy;
    public boolean keyLocked;
    public short menuDelay;
    public int[] pendingStatDeltas;
    private int tickCount = 0;
    public char[][] headerLines;
    public byte[] stateBytes;
    public boolean dialogOpen;
    public boolean dialogDone;
    public int scrollOffset;
    private int lastKey;
    private boolean keyHeld;
    public char[][] messages;
    public byte[] sequenceLengths;
    public int selection;
    public GameData gameData;
    public byte mode;
    public char[][][] dialogs;
    public byte dialogPos;
    public byte dialogPage;
    public boolean fadingIn;
    public byte[] progressFlags;
    public boolean blinkOn;
    public short[] eventIds;
    public short[] eventArgs;
    public byte eventCount;
    public char[] nameChars;
    public short[] partyIds;
    public boolean inBattle;
    public int cameraX;
    public int cameraY;
    public int gameTime;
    public short bossHp;
    public byte[][] positions;
    public byte currentHero;
    public byte targetHero;
    public int fadeTimer;
    public byte frameCounter;
    public boolean dirty;
    public int targetX;
    public int targetY;
    public boolean hasItems;
    private int[] pixelBuffer;
    public boolean confirmPending;
    public boolean menuOpen;
    public short curSpriteId;
    public byte attackTimer;
    public Image[] images;
    public boolean shown;
    public byte activeSlot;
    public boolean inMenu;
    public byte[][][][] animData;
    public byte archiveIndex;
    public int timeCounter;
    public byte[] attackCooldown;
    public boolean needsRedraw;
    public char[][] itemNames;
    public char[][][] chapterText;
    public Image[] spriteImages;
    public boolean flashing;
    public byte levelCode;
    public byte cursorRow;
    public int drawX;
    public int drawY;
    public int bonusValue;
    public byte cursorCol;
    public byte cursorMode;
    public int score;
    public short[][] unitStats;
    public short[][] heroStats;
    public short[][] partyStats;
    public short[][] enemyStats;
    public boolean battleDone;
    public int turnCount;
    public int selectedTarget;
    public char[][][] storyText;
    public int lineOffset;
    public byte textSpeed;
    public short bgId;
    public Image frameImage;
    public boolean drawHud;
    public boolean paintPending;
    public int castProgress;
    public char[] banner;
    public boolean finished;
    public boolean[] spriteLoaded;
    public short[] pendingEvents;
    public short[][] entryStats;
    public boolean autoMode;
    public byte comboCounter;
    public short hp;
    public byte lastId;
    public boolean canRun;
    public boolean encountered;
    public byte areaId;
    public int inputTimer;
    public boolean battleStarted;
    public boolean actingPhase;
    public boolean autoAttack;
    public byte deckIndex;
    public int scrollSpeed;
    public byte attackPower;
    public byte ammo;
    public short[] dropList;
    public byte levelValue;
    public boolean fading;
    public boolean commandMode;
    public boolean battleMode;
    public int exp;
    public byte questStage;
    public char[][] areaNames;
    public boolean gameActive;
    public boolean refreshing;
    public char[] labelChars;
    public byte selectedSlot;
    public byte[] directionKeys;
    public char[][] menuText;
    public boolean paralyzed;
    public boolean waterborne;
    public boolean canSave;
    public boolean doorOpen;
    public char[] extraText;
    public byte[] saveData;
    public int fixedOne;
    public int tileSize;
    public int screenWidth;
    public int screenHeight;
    private static int tileRows;
    private static int tileCols;
    public int pendingX;
    public int pendingY;
    public int bgOffsetX;
    public int deltaY;
    public int dstX;
    public int dstY;
    public byte[] compressed;
    public byte[] collision;
    public byte[] colorMap;
    public int[] cameraPos;
    public boolean cursorVisible;
    private int layoutX;
    private int layoutY;
    public MIDlet midlet;
    public Random rng;
    public boolean firstRun;
    public AudioController audio;
    public byte eventSeq;
    public short collectedCount;
    public byte bagCount;
    public char[][] eventNames;
    public short[] eventValues;
    public Thread tickThread;
    public DirectGraphics directGfx;
    public Image backBuffer;
    public char[][] statusText;
    public char[][][] bookText;
    public char[][][] helpPages;
    public char[][][][] scriptTable;
    public byte[][] chunkData;
    public byte[][] chunkMasks;
    public byte loadedChunk;
    public String statusMessage;
    public short alchemyId;
    public byte talkAnim;
    public byte currentId;
    public byte mapX;
    public byte mapY;
    public byte bagIndex;
    public byte eventFlags;
    public byte encounterRate;
    public byte abilityFlag;
    public byte libraryMode;
    public byte[] tileFlags;
    public short[][][] animFrames;
    public byte summonSlot;
    public byte[] equipSlots;
    public int bonusTimer;
    public short[] playerStats;
    public int[] resources;
    public byte[] header;
    public byte[] dataBuffer;
    public short[][] records;
    public byte[][] recordFlags;
    public short[][] itemStats;
    public short[][] shopStats;
    public char[][] creditsText;
    public char[][] itemTexts;
    public int loadStep;
    public int bufferSize;
    public byte[][] frameWidths;
    public byte[][] frameHeights;
    public short[][] currentTarget;
    public byte dropSlot;
    public boolean battleFleeing;
    public boolean loadingDone;
    public boolean transitionActive;
    public short[][] effects;
    public short[] npcDrops;
    public byte mapIndex;
    public int[] layoutValues;
    public int dialogId;
    public byte callIndex;
    public byte pageIndex;
    public byte dropCount;
    public DataInputStream dataStream;
    public char[][] dialogLines;
    public int rawSize;
    public byte confirmButton;
    public char[][] bookNames;
    public boolean[] options;
    public boolean inputPending;
    public byte tileColorCode;
    public int elapsedTime;
    public boolean dirtyMap;
    public int cellX;
    public int cellY;
    public int viewWidth;
    public Image[] portraits;
    public short[][][] tileAnimations;
    public byte[][] tileWidths;
    public byte[][] tileHeights;
    public byte[] anchorX;
    public byte[] anchorY;
    public byte[] lookupX;
    public byte[] lookupY;
    public byte[][] spriteFrames;
    public int[] spriteFrameX;
    public int[] spriteFrameY;
    public byte[][] particleData;
    public int[] particleX;
    public int[] particleY;
    public int[] particleDx;
    public int[] particleDy;
    public byte[] particleType;
    public byte[] particleFrame;
    public short[] particleLife;
    public boolean[] particleActive;
    public byte[] animSeqA;
    public byte[] animSeqB;
    public byte[] spriteKind;
    public byte[] spriteState;
    public short[] spriteIds;
    public int cursorTimer;
    public int cx;
    public int cy;
    public int mx;
    public int my;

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
        short s = 0;
        if (partyStats[1][0] != 0) {
            // Bits 10-12 of partyStats[1][0], minus one, go to bits 4-6 of s, and its low 4 bits
            // go to bits 0-3. Example: 0x0C05 gives ((3 - 1) << 4) + 5 = 37. Field values 1 to 7
            // keep s within 0..111, and a field of 0 makes s negative.
            s = (short) (((partyStats[1][0] >> 10 & 7) - 1 << 4) + (partyStats[1][0] & 0xf));
        }
        // Bit 7 of header[5] is kept, and the high byte of s is ORed into the rest. For s within
        // 0..111 that byte is 0.
        header[5] = (byte) (header[5] & 0x80 | s >> 8);
        // The shift pair leaves the low byte unchanged, and the byte cast turns values of 128 and
        // above negative.
        header[6] = (byte) ((s & 0xff) << 8 >> 8);
        // header[6] is signed, so it ORs in without sign extension only while it is below 128,
        // which holds for s up to 111. Bit 7 of header[5] lands in bit 15.
        records[0][5] = (short) (header[5] << 8 | header[6]);
        // levelCode starts at bit 11 and the header[1] value at bit 9. Both are ORed in, so they
        // rely on those bits being clear after the assignment above.
        records[0][5] |= levelCode << 11;
        int i1 = 0;
        if (header[1] > 0) {
            // Example: header[1] = 10 gives 10 / 8 + 1 = 2. Zero or negative, which includes
            // stored bytes of 128 and above, leaves 0.
            i1 = header[1] / 8 + 1;
        }
        records[0][5] |= i1 << 9;
    }

    /**
     * Any exception in the loading below, a missing resource included, ends construction silently.
     * Later fields stay unset and the tick thread is never started.
     */
    public GameCanvas(MIDlet midlet) {
        int[] offsets = {0, 0, 0, -3, 3};
        headerLines = new char[2][];
        stateBytes = new byte[24];
        lastKey = -1;
        keyHeld = false;
        messages = new char[100][];
        sequenceLengths = new byte[7];
        gameData = new GameData();
        progressFlags = new byte[125];
        partyIds = new short[5];
        positions = new byte[20][2];
        fadeTimer = 0;
        activeSlot = 0;
        animData = new byte[6][][][];
        attackCooldown = new byte[10];
        needsRedraw = true;
        spriteImages = new Image[127];
        score = 0;
        unitStats = new short[30][14];
        partyStats = new short[6][11];
        turnCount = 0;
        selectedTarget = -1;
        lineOffset = 0;
        textSpeed = 5;
        spriteLoaded = new boolean[127];
        pendingEvents = new short[10];
        lastId = -1;
        inputTimer = 0;
        selectedSlot = -1;
        directionKeys = new byte[4];
        paralyzed = false;
        canSave = true;
        saveData = null;
        fixedOne = 4096;
        tileSize = 16;
        screenWidth = 128;
        screenHeight = 160;
        cameraPos = new int[2];
        rng = new Random();
        firstRun = true;
        audio = new AudioController();
        eventSeq = 0;
        collectedCount = 0;
        bagCount = 0;
        eventNames = new char[15][];
        eventValues = new short[15];
        chunkData = new byte[40][];
        chunkMasks = new byte[40][];
        loadedChunk = -1;
        tileFlags = new byte[120];
        animFrames = new short[10][12][2];
        equipSlots = new byte[5];
        playerStats = new short[17];
        resources = new int[3];
        header = new byte[7];
        dataBuffer = new byte[256];
        records = new short[100][6];
        recordFlags = new byte[100][3];
        itemStats = new short[30][10];
        itemTexts = new char[30][];
        loadStep = 0;
        effects = new short[20][8];
        callIndex = 0;
        options = new boolean[3];
        inputPending = false;
        viewWidth = 128;
        portraits = new Image[63];
        tileAnimations = new short[3][241][];
        tileWidths = new byte[3][241];
        tileHeights = new byte[3][241];
        anchorX = new byte[64];
        anchorY = new byte[64];
        lookupX = new byte[64];
        lookupY = new byte[64];
        spriteFrames = new byte[36][];
        spriteFrameX = new int[36];
        spriteFrameY = new int[36];
        particleData = new byte[10][];
        particleX = new int[10];
        particleY = new int[10];
        particleDx = new int[10];
        particleDy = new int[10];
        particleType = new byte[10];
        particleFrame = new byte[10];
        particleLife = new short[10];
        particleActive = new boolean[10];
        animSeqA = new byte[12];
        animSeqB = new byte[12];
        spriteKind = new byte[36];
        spriteState = new byte[36];
        spriteIds = new short[36];
        cursorTimer = 0;
        try {
            // The leading slash makes this an absolute lookup, so the class it is called on does
            // not matter.
            InputStream resourceAsStream = tileAnimations.getClass().getResourceAsStream("/wp.dat");
            // wp.dat must supply 64 interleaved x/y byte pairs. read() returns -1 past the end,
            // which is stored as -1, the same as a 0xFF byte.
            for (byte b1 = 0; b1 < 64; b1++) {
                lookupX[b1] = (byte) resourceAsStream.read();
                lookupY[b1] = (byte) resourceAsStream.read();
            }
            resourceAsStream.close();
            loadPack("sk");
            loadPack("mi");
            loadPack("up");
            sequenceLengths[0] = 5;
            sequenceLengths[1] = 4;
            sequenceLengths[2] = 6;
            sequenceLengths[3] = 6;
            sequenceLengths[4] = 7;
            sequenceLengths[5] = 3;
            sequenceLengths[6] = 2;
            loadCharacter("hero0", "hero", null, null, true, 0);
            loadCharacter("hero1", "hero", null, null, true, 1);
            loadCharacter("hero2", "hero", null, null, true, 2);
            statusText = loadText("sm0", 2, 4, 0);
            frameImage = Image.createImage("/w.png");
            initTables();
            for (byte b1 = 0; b1 < effects.length; b1++) {
                effects[b1][0] = -1;
            }
            for (int i1 = 0; i1 < records.length; i1++) {
                records[i1][0] = -100;
            }
            audio.canvas = this;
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
            tileRows = (screenHeight + 16 - 1) / 16 + 1;
            tileCols = (screenWidth + 16 - 1) / 16 + 1;
            for (byte b1 = 0; b1 < 10; b1++) {
                pendingEvents[b1] = -2;
            }
            options[1] = true;
            // The flag is copied once. Later changes to options[1] reach AudioController only if
            // copied again.
            AudioController.enabled = options[1];
            // The thread is running before midlet, pixelBuffer and pendingStatDeltas are assigned,
            // so anything a paint reaches must allow them to be null in the first frames.
            tickThread.start();
            this.midlet = midlet;
            pixelBuffer = new int[25000];
            // Semi-transparent black (ARGB)
            for (int i1 = 0; i1 < pixelBuffer.length; i1++) {
                // The constant is 0x88FF0000: alpha 0x88, red 0xFF, green and blue 0.
                pixelBuffer[i1] = -1996554240;
            }
            enterState(8, 10);
            pendingStatDeltas = new int[9];
            for (int i1 = 0; i1 < pendingStatDeltas.length; i1++) {
                pendingStatDeltas[i1] = 0;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }
}
