import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

  public static void update(GameCanvas ld) {
    ld.refreshScreen();
  }

  public boolean active;

  private int pendingKey;

  public int endTime;

  public boolean blocked;

  public byte mode;

  public byte counter;

  public int mapHeight;

  public boolean dirty;

  public byte cursorRow;

  public byte cursorIndex;

  public MenuRenderer dataStore;

  public DataInputStream dataStream;

  public char[][] areaNames;

  public byte deckIndex;

  public byte cardLevels[];

  public byte archiveIndex;

  public byte battleState;

  public char[][][] dialogs;

  public char[][][] activeScript;

  public char[][][][] chapterText;

  public char[] extraText;

  public byte dirtyMask;

  public int inputTimer;

  public int pendingStatDeltas[];

  public short slotState[];

  public byte bagIdx;

  public char[][] bookNames;

  public byte bitmaskBytes[];

  public char[][] helpText;

  public char[][] eventText;

  public byte dataTable[];

  public short[] dropList;

  public char[][][] dialogLines;

  public char[] banner;

  public byte slotCount;

  public Image portraits[];

  public byte anchorX[];

  public byte anchorY[];

  public int bonusValue;

  public int resources[];

  public byte equip[];

  public byte cheatCodes[];

  public short[][] deckTemplates;

  public byte cursor3;

  public byte cursor2;

  public byte currentHero;

  public short bgId;

  public short[] eventIds;

  public boolean hasItems;

  public short damage[];

  public short currentTarget[][];

  public short[][] unitStats;

  public byte activeIndex;

  public byte attr1;

  public boolean busy3;

  public boolean busy2;

  public boolean commandMode;

  public boolean fading;

  public short[][] heroStats;

  public boolean outputMode;

  public short[] playerStats;

  public Random rng;

  public boolean dialogOpen;

  public int bonusCounter;

  public int bonusTimer;

  public byte bonusFlag;

  public boolean active3;

  public boolean started;

  public boolean autoAttack;

  public boolean fadingIn;

  public boolean finished;

  public short hp;

  public byte encounterRate;

  public byte frame;

  public byte maxTicks;

  public byte idx;

  public boolean flagN;

  public byte[][] bag;

  public short[][][] animFrames2;

  public boolean autoMode;

  public short[][] unitStats2;

  public int layoutX;

  private void loadSprites() {
    // Missing images are skipped, leaving a null portrait and zero anchors. Sizes are stored as
    // bytes, so they must stay below 128.
    for (int i = 0; i < 64; i++)
      try {
        this.portraits[i] = Image.createImage("/wp" + i + ".png");
        this.anchorX[i] = (byte) this.portraits[i].getWidth();
        this.anchorY[i] = (byte) this.portraits[i].getHeight();
      } catch (Exception exception) {}
  }

  private void startBattle() {
    if (fading)
      return;
    // A battle starts only in mode 5 and when no fade, script, item or start is already in
    // progress.
    if (active3 || fadingIn || started || activeScript != null && dataStream == null || mode != 5 || hasItems || busy2)
      return;
    if (banner != null) {
      sendPacket((short) 130);
      banner = null;
    }
    cursor2 = idx = counter = 0;
    fading = false;
    dropList = new short[15];
    // dropList and the counters are already reset before this early exit.
    if (cursor3 == 0) {
      sendPacket((short) 196);
      return;
    }
    commandMode = true;
    // Slots from 5 through 5 + slotCount - 1 are marked 2. Slots 0..4 are the spawn positions.
    for (byte slot = 5; slot < 5 + slotCount; slot++)
      slotState[slot] = 2;

    slotState[0] = heroStats[0][5];
    currentHero = 0;
    // The slot table is built only once and reused by later battles.
    if (unitStats2 == null)
      initSlots();
    maxTicks = 8;
    started = true;
  }


  private void loadState(DataInputStream dataInputStream) {
    try {
      short itemId = 0;
      for (int i = bonusCounter; i < bonusTimer; i++) {
        byte op = dataInputStream.readByte();
        switch (op) {
          case 0: /* '\0' */
            byte value = 0;
            short flagIndex = dataInputStream.readShort();
            value = dataInputStream.readByte();
            // each byte packs four 2-bit flags
            bitmaskBytes[flagIndex >> 2 & 0x3fff] = (byte) (bitmaskBytes[flagIndex >> 2 & 0x3fff] & ~(3 << ((flagIndex & 3) << 1)) | value << ((flagIndex & 3) << 1));
            // State 1 stores the pending extraText in the first free event entry. State 2 removes
            // the entry with this flag index by shifting later entries down.
            if (value == 1) {
              for (int j = 0; j < eventText.length; j++)
                if (eventText[j] == null && extraText != null) {
                  eventIds[j] = flagIndex;
                  eventText[j] = extraText;
                  extraText = null;
                  sendPacket((short) 81);
                  break;
                }

            }
            if (value == 2) {
              for (int k = 0; k < eventIds.length; k++)
                if (eventIds[k] == flagIndex) {
                  for (int j1 = k; j1 < eventIds.length - 1; j1++) {
                    eventIds[j1] = eventIds[j1 + 1];
                    eventText[j1] = eventText[j1 + 1];
                  }

                  eventText[eventText.length - 1] = null;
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
            if (unitStats[29][0] != 0 && (op == 74 || op == 75)) {
              dataInputStream.skip(4L);
              counter = 6;
              currentTarget = null;
              bookNames = null;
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
            if (currentTarget != null && value > 0) {
              if (Math.abs(rng.nextInt() % 100) < 15 && (currentTarget[0][0] >> 13 & 7) < 3)
                currentTarget[0][10] = 128;
              for (byte n = 0; n < value; n++)
                addItem(currentTarget[0], bookNames[0], false);

            }
            // A negative count takes items back from every slot holding this id. A slot is removed
            // once its count reaches zero or below.
            if (value < 0) {
              for (byte slot = 0; slot < 30; slot++)
                if (itemId == unitStats[slot][0]) {
                  if (((unitStats[slot][0] > 13 ? 1 : 0) & 0) != 0)
                    removeItem(slot);
                  else {
                    unitStats[slot][10] += value;
                    if (unitStats[slot][10] <= 0)
                      removeItem(slot);
                  }
                }

            }
            currentTarget = null;
            bookNames = null;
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
            mapHeight += amount;
            break;

          case 16: /* '\020' */
            dataInputStream.readByte();
            playerStats[8] = playerStats[9] = 0;
            break;

          case 32: /* ' ' */
            equip[1] = dataInputStream.readByte();
            helpText = loadTextTable("c", 1, 3, equip[1] * 3);
            break;

          case 64: /* '@' */
            resources[0] += dataInputStream.readInt();
            break;

          case 65: /* 'A' */
            resources[2] += dataInputStream.readInt();
            break;

          case 66: /* 'B' */
            // When cursor3 >= 0, this returns before the payload is read. dataStream is left set
            // and the remaining ops are not consumed.
            if (cursor3 >= 0)
              return;
            for (int l = 0; l < cheatCodes.length; l++)
              cheatCodes[l] = dataInputStream.readByte();

            if (cursor3 >= 0)
              break;
            sendPacket((short) 211);
            sendPacket(-1);
            break;

          case 67: /* 'C' */
            if (cursor3 >= 0 || deckTemplates == null)
              break;
            deckIndex = 0;
            slotCount = battleState;
            startBattle();
            // Saves where to resume and returns without closing the stream or clearing dataStream,
            // so a later call continues after this op. The value is cast to byte, so the resume
            // index must stay below 128.
            bonusCounter = (byte) (i + 1);
            return;

          case 68: /* 'D' */
            hp = dataInputStream.readShort();
            sendPacket((short) 213);
            break;

          case 69: /* 'E' */
            cursorRow = dataInputStream.readByte();
            bagIdx = 0;
            bag[0][3] = dataInputStream.readByte();
            bag[0][4] = dataInputStream.readByte();
            // The notifications are sent only while cursor3 is negative.
            if (cursor3 >= 0)
              break;
            sendPacket((short) 24);
            sendPacket(-1);
            break;

          case 72: /* 'H' */
            attr1 = dataInputStream.readByte();
            sendPacket((short) 212);
            // ORs the byte in from bit 11 upward, so earlier bits there are never cleared here.
            heroStats[0][5] = (short) (heroStats[0][5] | attr1 << 11);
            break;
        }
      }

      // Runs only when every op was read. The next call starts from op 0 again.
      bgId = (short) (inputTimer + 1);
      encounterRate = bitmaskBytes[inputTimer];
      dirtyMask = 7;
      sendPacket((short) -6);
      dataInputStream.close();
      bonusCounter = 0;
    } catch (Exception exception) {
    }
    // Also reached after a read error. In that case the stream is dropped without being closed.
    dataStream = null;
  }

  private void drawLabel(Graphics g, int type) {
    MenuRenderer.drawPanel(g, 12, 32, 105, 29, 0, true);
    g.setColor(0, 0, 0);
    g.drawChars(dialogs[12][type], 0, dialogs[12][type].length, 64, 40, Graphics.TOP | Graphics.HCENTER);
  }

  private InputStream openResource(String chapterName, int startOffset, int targetOffset) {
    InputStream inputStream = null;
    try {
      inputStream = getClass().getResourceAsStream(chapterName + ".cai");
      // The resource starts with a table of 2-byte entries. This skips to the entry for
      // targetOffset, reads it as a little-endian 16-bit length and skips that many more bytes
      // from there. On any failure the caller may get null or a stream at an unknown position.
      inputStream.skip((targetOffset - startOffset) << 1);
      inputStream.skip(inputStream.read() & 0xff | (inputStream.read()) << 8);
    } catch (Exception e) {

    }
    return inputStream;
  }

  private void selectPage() {
    // With more than one page, page 1 is always chosen. Otherwise archiveIndex keeps its old
    // value.
    if (chapterText != null) {
      if (chapterText.length > 1)
        archiveIndex = 1;
      activeScript = chapterText[archiveIndex];
      frame = 0;
    } else {
      try {
        dataStream.close();
      } catch (Exception exception) {
      }
      dataStream = null;
    }
    flagN = false;
  }

  private void decayGold() {
    // Integer division means no decay while bonusValue - endTime is under 100. A gap of 1000
    // removes 10 per call, never going below endTime.
    resources[0] -= 1 * (bonusValue - endTime) / 100;
    if (resources[0] < endTime) {
      resources[0] = endTime;
    }
  }

  private void drawUnitSlots(Graphics g, short[] attr, short[] attackSkillData) {
    int y = -1;
    int baseImageIndex = 0;
    int slotIndex = 0;
    int Ytmp = 0;
    if (mode == 12) Ytmp = 23;
    if (attackSkillData != null) {
      byte kind = 0;
      byte step = 5;
      if ((attr[0] >> 13 & 7) == 2)
        if ((attr[0] >> 10 & 7) == 1) {
          kind = 1;
        } else {
          kind = 2;
          step = 2;
        }
      // Example: step 5 with level bits 3 gives 15. Kinds 4 and 5 multiply this by 8, giving 120.
      baseImageIndex = step * ((attackSkillData[0] & 0xf) / 4 + 1);
      y = dataTable[113 + (attackSkillData[0] & 0xf) % 4 * 3 + kind];
      if (y == 4 || y == 5)
        baseImageIndex *= 8;
    } else if ((attr[0] >> 13 & 7) <= 2 && (attr[10] & 0x7f) > 0) {
      byte step = 5;
      y = attr[10] >> 4 & 7;
      if ((attr[0] >> 13 & 7) == 2 && (attr[0] >> 10 & 7) > 1) {
        step = 2;
      }
      baseImageIndex = step * (attr[10] & 7);
      if (y == 4 || y == 5)
        baseImageIndex *= 8;
    }
    for (byte i = 1; i < 6; i++)
      if (attr[i] != 0) {
        int value;
        // values above 1000 encode negatives
        if ((value = attr[i] & 0x1fff) > 1000)
          value = -1 * (value - 1000);
        if ((attr[10] & 0x80) == 128) {
          g.setColor(178, 198, 232);
          g.fillRect(67, 128, 58, 16);
          g.setColor(220, 228, 242);
          g.drawRect(67, 128, 58, 14);
        }
        if (baseImageIndex > 0 && (attr[10] & 0x80) == 128) {
          // Kinds 7 and 8 map to sheet indexes 4 and 5. Indexes 4 and up are drawn from the
          // sheet's left column, one row lower per index.
          slotIndex = -1;
          if (y > 6 && y < 9)
            slotIndex = y - 3;
          else
          if (y > -1 && y < 7)
            slotIndex = y;
          if (slotIndex >= 0) {
            if ((attr[10] & 0x7f) != 0) {
              g.setClip(88, 142 + Ytmp, 23, 12);
              if (slotIndex >= 4)
                g.drawImage(dataStore.blueImage, 88 - 23, 142 + Ytmp - (12 + (slotIndex - 4) * 12), 0);
              else
                g.drawImage(dataStore.blueImage, 88, 142 + Ytmp - slotIndex * 12, 0);
              g.setClip(96, 132, 7, 9);
              g.drawImage(dataStore.numberImage, 19, 130, Graphics.LEFT | Graphics.TOP);
              dataStore.drawNumber(g, baseImageIndex, 103, 131, 1);
            }
            if (mode == 12 && (attr[10] & 0x7f) == 0) {
              g.setClip(70, 45, 23, 12);
              if (slotIndex >= 4)
                g.drawImage(dataStore.blueImage, 70 - 23, 45 - (12 + (slotIndex - 4) * 12), 0);
              else
                g.drawImage(dataStore.blueImage, 70, 45 - slotIndex * 12, 0);
              g.setClip(96, 47, 7, 9);
              g.drawImage(dataStore.numberImage, 19, 45, Graphics.LEFT | Graphics.TOP);
              dataStore.drawNumber(g, baseImageIndex, 103, 45, 1);
            }
          }
        }
        pendingStatDeltas[attr[i] >> 13 & 7] = value;
      }
    dataStore.drawNumber(g, attr[7], 109, 48, 1);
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
    unitStats2[slot][2] = playerStats[16];
    unitStats2[slot][3] = playerStats[8];
    unitStats2[slot][4] = playerStats[14];
    unitStats2[slot][5] = playerStats[9];
    unitStats2[slot][6] = playerStats[15];
    unitStats2[slot][7] = playerStats[11];
    unitStats2[slot][8] = playerStats[13];
  }

  private void loadHelpText(int rows, int cols) {
    try {
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("help42"));
      short nTotal = dataInputStream.readShort();
      // The page count rounds up. 100 chars at 3x10 per page gives 4 pages, and the unused cells
      // of the last page are padded with spaces.
      if (nTotal / (rows * cols) * (rows * cols) != nTotal)
        dialogLines = new char[1 + (int) (nTotal / (rows * cols))][rows][cols];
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
    } catch (Exception exception) {
    }
  }

  private void resetBattle() {
    finished = blocked = false;
    // Clears bits 13 and 14 of the hero status word before it is repacked.
    heroStats[0][5] &= 0x9fff;
    packStatusWord();
    counter = 0;
    for (byte i = 0; i < 30; i++)
      unitStats[i][13] = unitStats[i][12] = unitStats[i][11] = 0;
  }


  private void spawnUnit(short dunit) {
    if (animFrames2[dunit][8][0] > 0)
      return;
    int slotIndex;
    // At least one of slotState[0..4] must differ from -2, or this loop never ends.
    do {
      slotIndex = Math.abs(rng.nextInt() % 5);
    } while (slotState[slotIndex] == -2);
    unitStats2[dunit][1] = (short) slotIndex;
    // The multiplier is 7..14, stored in the high byte. For example, 10 becomes 0x0A00.
    // computeDamage reads it back as tenths.
    int hp = Math.abs(rng.nextInt() % 8);
    hp = (short) (7 + hp);
    unitStats2[dunit][9] = (short) (hp << 8);
    // 0x800 selects the physical damage formula in computeDamage. Bit 0x20 is copied from the
    // template's sign bit (0x8000 >> 10).
    unitStats2[dunit][10] = (short) (0x801 | (deckTemplates[deckIndex][4] & 0x8000) >> 10);
    int odds = Math.abs(rng.nextInt() % 100);
    int count = 5;
    int level = 0;
    // Template entries 10..14 are cumulative percentage weights. With weights 50, 30, 20 and odds
    // 60, the running sum reaches 80 at i = 1, giving count 6. If no weight matches, count stays
    // 5, which is level 0.
    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
      level += deckTemplates[deckIndex][i + 10];
      if (odds < level) {
        count = 5 + i;
        break;
      }
    }
    cardLevels[dunit] = (byte)(count - 5);
    unitStats2[dunit][11] = (short)(deckTemplates[deckIndex][count] & 0x3fff);
  }

  private void initUnit(short slot) {
    unitStats2[slot][0] = slot;
    unitStats2[slot][2] = deckTemplates[deckIndex][5];
    unitStats2[slot][3] = 0;
    unitStats2[slot][4] = deckTemplates[deckIndex][0];
    unitStats2[slot][5] = 0;
    unitStats2[slot][6] = 0;
    unitStats2[slot][7] = deckTemplates[deckIndex][1];
    unitStats2[slot][8] = deckTemplates[deckIndex][2];
  }

  private void drawTitle(Graphics g, DirectGraphics dg) {
    dataStore.drawOptionsScreen(g, dg, cursorIndex);

    if (cursorIndex == 0) {
      drawFrame(g, dg, 20 + layoutX, 41, 0, 0, 0, 0);
      drawFrame(g, dg, 107 + (layoutX + 10), 42, 1, 32768, 0, 0);
    } else {
      drawFrame(g, dg, 22 + layoutX - 12, 41, 0, 0, 0, 0);
      drawFrame(g, dg, 107 + (layoutX + 16 - 15), 42, 1, 32768, 0, 0);
    }
    g.setColor(0);
    for (int i = 0; i < areaNames.length; i++)
      g.drawChars(areaNames[i], 0, areaNames[i].length, 5, 62 + i * 18, Graphics.TOP | Graphics.LEFT);
  }

  private void drawHand(Graphics graphics, DirectGraphics directGraphics) {
    dataStore.drawItemList(graphics, cursorIndex, pendingKey, dropList, dialogs[0]);
    for(byte i = 0; i < 3; i++)
      if (dialogs[0][i] != null) {
        drawFrame(graphics, directGraphics, 23, 41 + i * 42, dropList[i] >> 15 & 1, dropList[i], 0, 0);
        drawOutlinedText(graphics, dialogs[0][i], 68, 37 + i * 42, -1);
      }
  }


  private void drawCenteredText(Graphics g, DirectGraphics dg, String message) {
    dataStore.drawTitledPanel(g, dg, 13, 0, 103, 160, message);
  }

  private void drawSlots(Graphics g) {
    int i = 0;
    if(mode == 12) i = 20;
    // Indexes 4 and 5 are not drawn. A zero delta shows an empty bar instead of a number.
    for(int idx = 0; idx < 9; idx++) {
      switch (idx) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 31, 55 + idx * 14 + i + 4 + 10, 30);
            break;
          }
          g.setClip(31, 55 + idx * 14 + i + 7, 7, 12);
          g.drawImage(dataStore.numberImage, 31 - 77, 55 + idx * 14 + i + 7, Graphics.LEFT | Graphics.TOP);
          dataStore.drawNumber(g, pendingStatDeltas[idx], 31 + 12, 55 + idx * 14 + i + 7, 1);
          break;

        case 6: // '\006'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 93, 83 + i + 4 + 10, 30);
            break;
          }
          g.setClip(93, 83 + i + 7, 7, 12);
          g.drawImage(dataStore.numberImage, 93 - 77, 83 + i + 7, Graphics.LEFT | Graphics.TOP);
          dataStore.drawNumber(g, pendingStatDeltas[idx], 123, 79 + i + 7, 1);
          break;

        case 7: // '\007'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 93, 55 + i + 4 + 10, 30);
            break;
          }
          g.setClip(93, 55 + i + 7, 7, 12);
          g.drawImage(dataStore.numberImage, 93 - 77, 55 + i + 7, Graphics.LEFT | Graphics.TOP);
          dataStore.drawNumber(g, pendingStatDeltas[idx], 108, 55 + i + 7, 1);
          break;

        case 8: // '\b'
          if(pendingStatDeltas[idx] == 0) {
            drawBar(g, 93, 69 + i + 4 + 10, 30);
            break;
          }
          g.setClip(93, 69 + i + 7, 7, 12);
          g.drawImage(dataStore.numberImage, 93 - 77, 69 + i + 7, Graphics.LEFT | Graphics.TOP);
          dataStore.drawNumber(g, pendingStatDeltas[idx], 108, 69 + i + 7, 1);
          break;
      }
    }
  }

  private void computeDamage(int defender, int dmgSlot, int attacker){
        // The result is scaled by the high byte of [9] over 10. For example, (20 + 5 - 8 - 2) * 10
        // / 10 = 15.
        if ((unitStats2[activeIndex][10] & 0x800) == 2048) {
          damage[defender] =
            (short) ((damage[0]
                      + animFrames2[unitStats2[activeIndex][0]][9 + dmgSlot][1]
                      - unitStats2[attacker][7 + dmgSlot]
                      - animFrames2[attacker][11 + dmgSlot][1])
                      * (unitStats2[activeIndex][9] >> 8 & 0xff)
                    / 10);
          if (unitStats2[activeIndex][11] < 0) {
            damage[defender] /= 3;
          }
          // Only negative results are raised to 4; an exact zero stays zero.
          if (damage[defender] < 0) {
            damage[defender] = 4;
          }
          if (!autoMode && cursor3 < 0) {
            // The random factor is 0.7x to 1.4x and applies only outside auto mode with cursor3
            // negative.
            damage[defender] = (short) (damage[defender] * (Math.abs(rng.nextInt() % 8) + 7) / 10);
          }
        } else {
          // Without 0x800, the scaled value of damage[0] is negated.
          damage[defender] =
            (short) (-damage[0] * (unitStats2[activeIndex][9] >> 8 & 0xff) / 10);
        }
        unitStats2[attacker][3] += damage[defender];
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
