import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import server.Saved;

/**
 * The jobs on the map, one character through them in turn, against the stand-in. Its village:
 * the hero starts on tile (32,32) with a wall along row 34, the merchant stands on (24,32), the
 * skill teacher on (24,28) and the door to the second map on (40,32).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    static final String HERO = "Mo";
    static final int SWORD = 0x2501, ARMOUR = 0x2C82, HELM = 0x3203, POTION = 0x6403, GEM = 0xA001;
    static GameCanvas canvas;

    static void keys(char key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Emulator.key(key);
        }
    }

    /** From the map: opens the menu, row `row`, then its item `item`. */
    static void menu(int row, int item) throws InterruptedException {
        Emulator.key('5');
        keys('8', row);
        Emulator.key('5');
        keys('8', item);
        Emulator.key('5');
    }

    /** Once the page is written out, 5 turns it (or, on the last page, closes the text). */
    static void nextPage() throws Exception {
        Emulator.waitFor(() -> canvas.revealedChars == 100);
        Emulator.key('5');
    }

    static int bagCount(int id) {
        for (short[] row : canvas.bagItems) {
            if ((row[0] & 0xFFFF) == id) {
                return (row[0] >> 13 & 7) >= 3 ? row[10] : 1;
            }
        }
        return 0;
    }

    /** Rows with an id, as the save sends them: id and column 10 (for skills: id and level). */
    static String rows(short[][] table, boolean skills) {
        StringBuilder s = new StringBuilder();
        for (short[] r : table) {
            if (r[0] != 0) {
                s.append(Integer.toHexString((skills ? r[1] : r[0]) & 0xFFFF)).append('/')
                        .append((skills ? r[9] : r[10]) & 255).append(' ');
            }
        }
        return s.toString().trim();
    }

    static int rgb(Image frame, int x, int y) {
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void a_walk() throws Exception {
        canvas = Emulator.enterWorld("mapper", HERO);
        // The welcome text: 5 closes it once written out.
        nextPage();
        assertNull(canvas.activeScript);
        assertEquals(32 * 16, canvas.players[0][1]);
        keys('6', 3);
        assertTrue(canvas.players[0][1] > 32 * 16);
        // Down until the wall along row 34 stops the hero in row 33.
        keys('8', 10);
        assertEquals(33, canvas.players[0][2] >> 4);
        assertTrue(canvas.players[0][2] + 6 >= 34 * 16);
        // Packet 19 reports the tile the hero stands on.
        final int x = canvas.players[0][1] >> 4;
        Emulator.waitFor(() -> Saved.place(HERO)[1] == x && Saved.place(HERO)[2] == 33);
        keys('2', 5);
    }

    @Test
    public void b_viewToggles() throws Exception {
        // '1' cycles the labels: names (0), coordinates and map title (1), none (-1).
        assertEquals(0, canvas.labelMode);
        Emulator.key('1');
        assertEquals(1, canvas.labelMode);
        Emulator.paint(canvas);
        Emulator.key('1');
        assertEquals(-1, canvas.labelMode);
        Emulator.paint(canvas);
        Emulator.key('1');
        assertEquals(0, canvas.labelMode);
        // '3': the minimap takes the screen, filled with the colour of the map's corner tile. (A
        // frame painted here can race the host's own paint, which shares the canvas's fields.)
        Emulator.key('3');
        assertTrue(canvas.minimapShown);
        Emulator.waitFor(() -> rgb(Emulator.paint(canvas), 127, 159) == 0x707078);
        Emulator.key('3');
        assertFalse(canvas.minimapShown);
        Emulator.waitFor(() -> rgb(Emulator.paint(canvas), 127, 159) != 0x707078);
        // '*': the message history, and '*' again back to the map.
        Emulator.key('*');
        assertEquals(20, canvas.mode);
        Emulator.paint(canvas);
        Emulator.key('*');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void c_talkToNpc() throws Exception {
        // Walking up to the merchant starts its errand: the offer, where 7 declines.
        keys('4', 18);
        Emulator.waitFor(() -> canvas.activeScript != null);
        assertEquals(1, canvas.chapterIndex);
        Emulator.key('7');
        assertEquals(0, canvas.chapterIndex);
        nextPage();
        assertNull(canvas.activeScript);
        assertEquals(1000, canvas.resources[1]);
        assertEquals(0, canvas.progressFlags[1]);
        // Close by, NPC > talk runs it again; this time 5 accepts it.
        keys('4', 3);
        menu(1, 0);
        assertEquals(1, canvas.chapterIndex);
        nextPage();
        assertEquals(2, canvas.chapterIndex);
        nextPage();
        assertNull(canvas.activeScript);
        // Its effects: the quest flag and the quest log, two potions and 100 gold.
        assertEquals(1, canvas.progressFlags[1]);
        assertEquals("\u7ed9\u6b66\u5e08\u9001\u4fe1", new String(canvas.questText[0]));
        assertEquals(5, bagCount(POTION));
        assertEquals(1100, canvas.resources[1]);
    }

    @Test
    public void d_shopBuy() throws Exception {
        menu(1, 1);
        assertEquals(7, canvas.mode);
        Emulator.paint(canvas);
        Emulator.key('6');
        Emulator.key('5');
        Emulator.key('6');
        Emulator.key('5');
        assertEquals(1, bagCount(ARMOUR));
        assertEquals(1, bagCount(HELM));
        assertEquals(1100 - 40 - 120, canvas.resources[1]);
        // The gold armour costs 5000: the message, and nothing bought.
        Emulator.key('6');
        Emulator.key('5');
        assertEquals(4, canvas.noticeId);
        assertEquals(940, canvas.resources[1]);
        assertEquals(0, canvas.bagItems[5][0]);
        Emulator.paint(canvas);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void e_sell() throws Exception {
        menu(1, 2);
        assertEquals(9, canvas.mode);
        keys('6', 2);
        Emulator.key('5');
        assertEquals(4, bagCount(POTION));
        // A quarter of the potion's price, 65556, its two words.
        assertEquals(940 + 65556 / 4, canvas.resources[1]);
        Emulator.paint(canvas);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void f_combine() throws Exception {
        menu(0, 2);
        assertEquals(12, canvas.mode);
        // The sword (column 10 bit 7: not yet enhanced), then a gem, then 5 applies it.
        Emulator.key('5');
        Emulator.key('6');
        Emulator.key('5');
        Emulator.paint(canvas);
        Emulator.key('5');
        // Gem nibble 1: dataTable[116] (stat 1) into bits 4-6, and one level.
        assertEquals(128 + (1 << 4) + 1, canvas.bagItems[0][10]);
        assertEquals(1, bagCount(GEM));
        // Enhanced once, the sword is picked no more.
        Emulator.key('4');
        Emulator.key('5');
        assertNull(canvas.combineGear);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void g_useAndEquip() throws Exception {
        menu(0, 0);
        assertEquals(10, canvas.mode);
        Emulator.paint(canvas);
        // The sword: its attack (+5) into stat 10, its gem level (+5) into stat 11.
        Emulator.key('5');
        assertEquals(SWORD, canvas.equipment[1][0]);
        assertEquals(10, canvas.playerStats[10]);
        assertEquals(10, canvas.playerStats[11]);
        // Bag: gem, potion, armour, helm. The armour: +3 into stat 11.
        keys('6', 2);
        Emulator.key('5');
        assertEquals(ARMOUR, canvas.equipment[0][0]);
        assertEquals(13, canvas.playerStats[11]);
        // The helm needs level 5: refused with the message.
        Emulator.key('5');
        assertEquals(9, canvas.noticeId);
        assertEquals(1, bagCount(HELM));
        assertEquals(0, canvas.equipment[2][0]);
        // A potion is drunk.
        Emulator.key('4');
        Emulator.key('5');
        assertEquals(3, bagCount(POTION));
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void h_drop() throws Exception {
        menu(0, 1);
        assertEquals(11, canvas.mode);
        // Bag: gem, potion, helm.
        keys('6', 2);
        Emulator.key('5');
        assertEquals(0, bagCount(HELM));
        keys('4', 2);
        Emulator.key('5');
        assertEquals(0, bagCount(GEM));
        assertEquals(3, bagCount(POTION));
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void i_unequip() throws Exception {
        menu(2, 1);
        assertEquals(45, canvas.mode);
        Emulator.paint(canvas);
        Emulator.key('5');
        assertEquals(0, canvas.equipment[0][0]);
        assertEquals(1, bagCount(ARMOUR));
        assertEquals(10, canvas.playerStats[11]);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void j_statusPages() throws Exception {
        // The arrow keys cycle status, info, quests and friends.
        menu(2, 0);
        assertEquals(6, canvas.mode);
        Emulator.paint(canvas);
        int[] cycle = {44, 23, 13, 6};
        for (int mode : cycle) {
            Emulator.key(-4);
            assertEquals(mode, canvas.mode);
            Emulator.paint(canvas);
        }
        Emulator.key(-3);
        assertEquals(13, canvas.mode);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
        // Back on the map the arrow keys walk.
        int x = canvas.players[0][1];
        Emulator.key(-4);
        assertEquals(5, canvas.mode);
        assertTrue(canvas.players[0][1] > x);
        Emulator.key(-3);
        // The info page, then the next page is the quest log.
        menu(2, 2);
        assertEquals(44, canvas.mode);
        Emulator.key(-4);
        assertEquals(23, canvas.mode);
        Emulator.key('7');
        // After a visit to those pages, the arrows on the equipment page move its slot cursor.
        menu(2, 1);
        Emulator.key(-4);
        assertEquals(45, canvas.mode);
        assertEquals(1, canvas.cursorIndex);
        Emulator.key('7');
        // The skills page.
        menu(2, 5);
        assertEquals(18, canvas.mode);
        Emulator.paint(canvas);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void k_options() throws Exception {
        menu(5, 0);
        assertEquals(15, canvas.mode);
        // Chat speed 1..10, from 5; 4 and 6 change it and wrap.
        assertEquals(5, canvas.chatSpeed);
        Emulator.key('6');
        assertEquals(6, canvas.chatSpeed);
        keys('4', 6);
        assertEquals(10, canvas.chatSpeed);
        // Vibration, then panorama, toggled with 5.
        Emulator.key('8');
        Emulator.key('5');
        assertTrue(canvas.options[0]);
        Emulator.key('8');
        Emulator.key('5');
        assertFalse(canvas.options[1]);
        Emulator.paint(canvas);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
        // The panorama flag rides in packet 19, sent on the next tile.
        keys('4', 3);
        Emulator.waitFor(() -> Saved.place(HERO)[3] == 0);
    }

    @Test
    public void l_systemItems() throws Exception {
        // 214: the stand-in answers with -11, the info page's numbers (the third: quests logged).
        menu(5, 1);
        Emulator.waitFor(() -> canvas.scrollSpeed == 1);
        // 217: the phone number in the text box; the stand-in confirms it in a message.
        menu(5, 2);
        Emulator.waitFor(() -> MainProg.display.getCurrent() == MainProg.inputBox);
        MainProg.inputBox.setString("13800138000");
        Emulator.command(MainProg.inputBox.okCommand, MainProg.inputBox);
        Emulator.waitFor(() -> canvas.activeScript != null);
        StringBuilder text = new StringBuilder();
        for (char[][] page : canvas.activeScript) {
            for (char[] line : page) {
                text.append(line);
            }
        }
        assertTrue(text.toString().contains("13800138000"));
        while (canvas.activeScript != null) {
            nextPage();
        }
    }

    @Test
    public void m_learnSkills() throws Exception {
        // Up to the skill teacher; NPC > learn sends 210 and its reply lists two skills.
        keys('2', 11);
        menu(1, 3);
        Emulator.waitFor(() -> canvas.mode == 19);
        assertEquals(2, canvas.skillOffers.length);
        Emulator.paint(canvas);
        Emulator.key('5');
        assertEquals(0x0010, canvas.skillTable[5][1]);
        assertEquals(1, canvas.skillTable[5][9]);
        assertEquals(80, canvas.resources[2]);
        Emulator.key('6');
        Emulator.key('5');
        assertEquals(0x0111, canvas.skillTable[6][1]);
        assertEquals(40, canvas.resources[2]);
        // Raising the first needs level 0 + 5: refused at level 1.
        Emulator.key('4');
        Emulator.key('5');
        assertEquals(1, canvas.skillTable[5][9]);
        assertEquals(40, canvas.resources[2]);
        Emulator.key('7');
        assertEquals(5, canvas.mode);
    }

    @Test
    public void n_save() throws Exception {
        // The saves after the shop, the bag menus and the skills reached the stand-in, which
        // hands them back on the next entry into the world.
        final String bag = rows(canvas.bagItems, false), equipped = rows(canvas.equipment, false);
        final String skills = rows(canvas.skillTable, true);
        Emulator.waitFor(() -> bag.equals(Saved.table(HERO, 1)) && equipped.equals(Saved.table(HERO, 0))
                && skills.equals(Saved.table(HERO, 2)));
        assertEquals("2501/145", equipped);
        assertEquals(canvas.resources[1], Saved.resources(HERO)[1]);
        assertEquals(canvas.resources[2], Saved.resources(HERO)[2]);
        assertEquals(1, Saved.flags(HERO)[1]);
    }

    @Test
    public void o_doors() throws Exception {
        keys('8', 11);
        keys('6', 40);
        // On the exit tile the prompt shows; 5 goes through to the second map.
        Emulator.waitFor(() -> canvas.onExit);
        Emulator.key('5');
        // The fields outside, the hero on the exit's target tile (10,10). (Wolves roam there: a
        // fight may start as soon as the map shows.)
        Emulator.waitFor(() -> {
            short[][] actors = canvas.players; // null while the map loads
            return actors != null && actors[0][1] == 10 * 16 && actors[0][2] == 10 * 16;
        });
        assertEquals("\u57ce\u5916", new String(canvas.mapTitle));
        assertEquals(1, Saved.place(HERO)[0]);
    }
}
