import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
{
	public boolean active;
	public char[][] softKeyLabels;
	public byte[] dataTable;
	public boolean cursorActive;
	public MenuRenderer renderer;
	public byte[] growthTable;
	public short[][] inventory;
	public short[][] equipment;
	public Image statusImage;
	public byte[] savedFlags;
	public char[][] classNameText;
	public boolean gridMode;
	public char[][] messageTexts;
	public short[] messageIds;
	public Image panelImage;
	public char[][] menuTexts;
	public char[][][] textTables;
	public byte itemCount;
	public byte cursorIndex;
	public byte visibleCursor;
	public byte scrollOffset;
	public byte subState;
	public byte animFrame;
	public byte timer;
	public short[][][] gridCells;
	public short[] stats;
	public int[] savedValues;
	public byte[] heroInfo;
	public byte[] heroFlags;
	public short[][] skillData;
	public char[][] skillNames;
	public int gold;
	public short[][] enemyData;
	public short[][] enemyPositions;
	public int experience;
	public byte mode;
	public byte[] dataTable2;
	public byte[] dataTable3;

	public final void setMode(int newMode)
	{
		this.mode = ((byte)newMode);
		// Every screen change restarts cursor, scroll and timers at zero.
		this.timer = (this.animFrame = this.subState = this.itemCount = this.scrollOffset = this.visibleCursor = this.cursorIndex = 0);
		try
		{
			if (this.mode == 3)
				this.menuTexts = loadTextTable("sm0", 4, 4, 8);
			if (this.mode == 5)
			{
				this.gridMode = this.cursorActive = false;
				if (this.enemyData != null)
					for (int i = 0; i < 20; i++)
						randomizePosition(this.enemyPositions[i], -1, -1);
			}
			if ((this.mode == 45) || (this.mode == 40) || (this.mode == 6) || (this.mode == 7) || (this.mode == 9) || (this.mode == 10) || (this.mode == 11) || (this.mode == 12) || (this.mode == 16) || (this.mode == 21))
				this.panelImage = Image.createImage("/p.png");
			if (this.mode == 8)
			{
				this.gridMode = true;
				this.gridCells = new short[10][14][2];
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
		if ((key == -1) || (key == 50))
		{
			if (this.cursorIndex > 0)
				this.cursorIndex = (byte)(this.cursorIndex - 1);
			if (this.visibleCursor > 0)
				this.visibleCursor = (byte)(this.visibleCursor - 1);
			else if (this.scrollOffset > 0)
				this.scrollOffset = (byte)(this.scrollOffset - 1);
		}
		if ((key == -2) || (key == 56))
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
				this.renderer.drawCornerMarks(graphics, x + 4, y - 2, width - 8, 16);
			if (items[(this.scrollOffset + row)] != null)
				graphics.drawChars(items[(this.scrollOffset + row)], 0, items[(this.scrollOffset + row)].length, 64, y + 3, 17);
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
				this.savedValues[i] = stream.readInt();
			readShorts(stream, this.stats, 10);
			stream.read(this.heroFlags);
			this.textTables[0] = new char[6][];
			this.textTables[1] = new char[30][];
			this.menuTexts = loadTextTable("m", 6, 4, 0);
			this.softKeyLabels = loadTextTable("c", 2, 4, 45);
			this.textTables[5] = loadTextTable("m", 5, 3, 24);
			this.textTables[6] = loadTextTable("m", 5, 3, 39);
			this.textTables[7] = loadTextTable("m", 6, 3, 54);
			this.textTables[8] = loadTextTable("m", 5, 3, 102);
			this.textTables[9] = loadTextTable("m", 7, 3, 72);
			this.textTables[10] = loadTextTable("m", 3, 3, 93);
			this.textTables[16] = loadTextTable("m", 3, 4, 117);
			this.textTables[17] = loadTextTable("m", 2, 4, 129);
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
					this.textTables[0][slot] = readFixedString(stream, 5);
				}
			this.itemCount = stream.readByte();
			// textTables[1] holds only 30 names.
			if (this.itemCount > 30)
				this.itemCount = 30;
			if (this.itemCount > 0)
				for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
				{
					readShorts(stream, this.inventory[n], 11);
					this.textTables[1][n] = readFixedString(stream, 5);
				}
			this.itemCount = stream.readByte();
			if (this.itemCount > 0)
				for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
				{
					readShorts(stream, this.skillData[n], 10);
					this.skillNames[n] = readFixedString(stream, 10);
				}
			this.itemCount = stream.readByte();
			this.textTables[2] = new char[10][];
			if (this.itemCount > 0)
				for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
					this.textTables[2][n] = readFixedString(stream, 4);
			this.itemCount = stream.readByte();
			for (byte n = 0; n < this.itemCount; n = (byte)(n + 1))
			{
				this.messageIds[n] = stream.readShort();
				this.messageTexts[n] = new char[stream.readByte()];
				readChars(stream, this.messageTexts[n]);
			}
			this.experience = stream.readInt();
			this.gold = stream.readInt();
			this.savedFlags[0] = stream.readByte();
			recalcStats(0);
			this.classNameText = loadTextTable("c", 1, 3, this.heroInfo[1] * 3);
			this.textTables[12] = loadTextTable("msg1", 14, 6, 0);
			GameData.loaded = true;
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
				this.stats[i] = ((short)(this.stats[i] + levelDelta * this.growthTable[(offset + i)]));
			this.stats[4] = ((short)baseValues[this.heroInfo[1]]);
			this.stats[6] = ((short)(this.stats[6] + levelDelta * this.growthTable[(offset + 4)]));
			this.stats[7] = ((short)(this.stats[7] + levelDelta * this.growthTable[(offset + 5)]));
			this.stats[8] = 0;
			this.stats[9] = 0;
		}
		for (int i = 0; i < 7; i++)
			this.stats[(10 + i)] = 0;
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
							this.stats[(10 + (this.equipment[i][j] >> 13 & 0x7))] = ((short)(this.stats[(10 + (this.equipment[i][j] >> 13 & 0x7))] - ((this.equipment[i][j] & 0x1FFF) - 1000)));
						else
							this.stats[(10 + (this.equipment[i][j] >> 13 & 0x7))] = ((short)(this.stats[(10 + (this.equipment[i][j] >> 13 & 0x7))] + (this.equipment[i][j] & 0x1FFF)));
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
					this.stats[(10 + (this.equipment[i][10] >> 4 & 0x7))] = ((short)(this.stats[(10 + (this.equipment[i][10] >> 4 & 0x7))] + bonus));
				}
			}
		for (int i = 0; i < 4; i++)
			this.stats[(10 + i)] = ((short)(this.stats[(10 + i)] + this.stats[i]));
		this.stats[16] = ((short)(this.stats[16] + this.stats[4]));
		this.stats[14] = ((short)(this.stats[14] + this.stats[6]));
		this.stats[15] = ((short)(this.stats[15] + this.stats[7]));
		// Penalties may push a total below zero, so every stat is floored at 0.
		for (int i = 0; i < this.stats.length; i++)
			if (this.stats[i] < 0)
				this.stats[i] = 0;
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
}
