import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs that involve other players and fights, played with keys as a player plays them. Ann is
 * MainProg; Bob and Cid are other clients of the stand-in, plain HTTP clients sending the game's
 * packets (notes/protocol.md).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerJobsTest {
    static final int SWORD = 0x2501, POTION = 0x6403; // the stand-in's wooden sword and potion
    static final int WOLF = 0, BEAR = 1; // the stand-in's monster types
    static GameCanvas canvas;
    static Peer bob, cid;
    static boolean fighting;

    /** Ann enters the world with the save of an earlier session; Bob and Cid stand beside her. */
    @BeforeClass
    public static void enter() throws Exception {
        canvas = Emulator.start();
        Emulator.key('5');
        RegisterForm form = Emulator.openForm("ann", "pw");
        Emulator.command(form.registerCmd, form);
        Emulator.waitForMessage();
        Emulator.key('5');
        form = Emulator.openForm("ann", "pw");
        Emulator.command(form.loginCmd, form);
        Emulator.waitForMode(1);
        Emulator.key('5');
        Emulator.key('5');
        Emulator.waitForMode(41);
        Emulator.key('5');
        Emulator.waitForMode(42);
        Emulator.typeName("Ann");
        Emulator.waitForMessage();
        Emulator.waitForMode(41);
        // The save Ann's last session sent (-6 with stats, bag and skills): level 11, one rank
        // point short of level 12 (100 * 12 * 11 / 2 points), a sword, 3 potions, a heavy strike.
        Out save = new Out().raw(new byte[5]).ca("Ann").b(1 | 4 | 8);
        save.raw(new byte[] {0, 0, 11, 32, 32, 0, 0}).i(6599).i(1000).i(100);
        for (int v : new int[] {5, 5, 5, 5, 5, 0, 100, 50, 0, 0}) {
            save.s(v);
        }
        save.s(0).b(0).b(2).s(SWORD).b(1).s(POTION).b(3).b(6);
        for (int skill : new int[] {1, 2, 3, 4, 5, 0x0010}) {
            save.s(skill).b(1).s(0);
        }
        new Peer("Ann").send(-6, save.i(0).bytes());
        Emulator.key('5');
        Emulator.key('5');
        Emulator.waitForMode(5);
        Emulator.key('5');
        Emulator.key('5');
        assertEquals(11, canvas.heroInfo[2]);
        bob = new Peer("bob", "Bob", 34, 32);
        cid = new Peer("cid", "Cid", 30, 32);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return row("Bob") > 0 && row("Cid") > 0;
            }
        });
    }

    @Test
    public void a_chatOnEachChannel() throws Exception {
        // '0' opens the chat menu; row 0 is the world channel. The emoticon grid comes first:
        // right and down pick icon 1 * 4 + 1 + 6.
        key('0', '5', '6', '8', '5');
        assertSame(MainProg.inputBox, MainProg.display.getCurrent());
        // An empty line is not sent: the text box stays.
        type("");
        assertSame(MainProg.inputBox, MainProg.display.getCurrent());
        type("hello all");
        byte[] line = bob.await(255, "Ann:hello all");
        assertEquals(11, line[4]);
        assertEquals(-1, line[3]); // white: the world channel
        waitHeard("Ann:hello all");
        // Row 1, the map channel, without an emoticon (7 on the grid).
        key('0', '8', '5', '7');
        type("on this map");
        assertEquals(0, cid.await(255, "Ann:on this map")[4]);
        // Row 3 (251) carries no emoticon; row 4 (252) is the team's, and Ann has none.
        key('0', '8', '8', '8', '5', '6', '5');
        type("anyone selling?");
        assertEquals(0, cid.await(255, "Ann:anyone selling?")[4]);
        key('0', '8', '8', '8', '8', '5', '7');
        type("team line");
        waitHeard("Ann:team line");
        bob.send(1, new Out().raw(bob.session).b(1).s(11).bytes());
        assertNull(bob.line("Ann:team line"));
        // A line from Bob rides on Ann's next exchange and scrolls through the ticker.
        bob.send(255, new Out().raw(bob.session).ca("Bob:hi Ann").b(6).bytes());
        waitHeard("Bob:hi Ann");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "Bob:hi Ann".equals(canvas.currentMessage);
            }
        });
        Emulator.paint(canvas);

        // The panorama option (System > options, row 2) hides the white world lines.
        menu(5, 0);
        assertEquals(15, canvas.mode);
        key('8', '8', '5', '7');
        assertFalse(canvas.options[1]);
        bob.send(255, new Out().raw(bob.session).ca("Bob:world line").b(0).bytes());
        bob.send(253, new Out().raw(bob.session).ca("Bob:map line").b(0).bytes());
        waitHeard("Bob:map line");
        assertFalse(heard("Bob:world line"));
        menu(5, 0);
        key('8', '8', '5', '7');
        assertTrue(canvas.options[1]);
    }

    @Test
    public void b_friends() throws Exception {
        // '9' lists the players on screen; row 4 of a player's menu adds a friend (-10).
        pick("Bob", 4);
        pick("Cid", 4);
        assertEquals("Bob", new String(canvas.dialogs[2][0]));
        assertEquals("Cid", new String(canvas.dialogs[2][1]));
        // Status > friends lists them; 5 on Cid, then row 1 deletes (-10 again).
        menu(2, 4);
        assertEquals(13, canvas.mode);
        key('8', '5', '8', '5');
        assertEquals("Bob", new String(canvas.dialogs[2][0]));
        assertNull(canvas.dialogs[2][1]);
        // The stand-in keeps the list: the friends channel (chat row 6) reaches Bob, not Cid.
        key('0', '2', '5', '7');
        type("friends only");
        bob.await(255, "Ann:friends only");
        cid.send(1, new Out().raw(cid.session).b(1).s(11).bytes());
        assertNull(cid.line("Ann:friends only"));
    }

    @Test
    public void c_privateMessages() throws Exception {
        // To a player nearby: row 0 of the player's menu, emoticon grid, text (254).
        pick("Cid", 0);
        key('7');
        type("psst");
        assertEquals(0, cid.await(255, "Ann\uff1apsst")[3]); // yellow
        // To a friend: friends tab, 5 on Bob, row 0.
        menu(2, 4);
        key('5', '5', '7');
        type("hi friend");
        bob.await(255, "Ann\uff1ahi friend");
        // Bob answers; '*' opens the message history, where 5 on his yellow line replies (250).
        bob.send(254, new Out().raw(bob.session).ca("Bob").ca("Ann").ca("Bob\uff1asee you").b(0).bytes());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return history("Bob\uff1asee you") >= 0;
            }
        });
        key('*');
        assertEquals(20, canvas.mode);
        for (int i = history("Bob\uff1asee you"); i > 0; i--) {
            key('8');
        }
        Emulator.paint(canvas);
        key('5');
        assertEquals("Bob\uff1asee you", MainProg.inputBox.getString());
        MainProg.inputBox.setString("Bob\uff1athanks");
        Emulator.command(MainProg.inputBox.okCommand, MainProg.inputBox);
        bob.await(255, "Ann\uff1athanks");
        key('7');
    }

    @Test
    public void d_runStall() throws Exception {
        int gold = canvas.resources[1];
        // Items > stall; digits stay digits here, so the soft keys select and go back.
        menu(0, 3);
        assertEquals(40, canvas.mode);
        int potions = bagRow(POTION);
        assertEquals(1, potions);
        key('6', -6, '9');
        // A quantity over the 3 held is cut to 3; RSK clears it, then 2 at 15 each.
        assertEquals(3, canvas.bagItems[potions][11]);
        key(-7, -6, '2', -6, '1', '5', -6);
        assertEquals(2, canvas.bagItems[potions][11]);
        assertEquals(15, canvas.bagItems[potions][13]);
        // The sword, not stackable, goes straight to its price.
        key('4', -6, '4', '0', -6, -7);
        assertEquals(5, canvas.mode);
        assertTrue(canvas.stallOpen);
        assertEquals(0x4000, canvas.players[0][5] & 0x4000);
        // Bob looks (50 -> 51) and buys one potion (54 -> 52).
        bob.send(50, bob.me().ca("Ann").bytes());
        DataInputStream stall = bob.body(51);
        assertEquals("Ann", bob.ca(stall));
        int serial = stall.readInt();
        assertEquals(2, stall.readUnsignedByte());
        bob.send(54, bob.me().ca("Ann").i(serial).b(1).i(POTION).i(1).i(15).bytes());
        assertEquals(1, bob.body(52).readUnsignedByte());
        // 7 closes the stall (53); the reply takes the sold potion and pays for it.
        key('7');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !canvas.stallOpen;
            }
        });
        assertEquals(gold + 15, canvas.resources[1]);
        assertEquals(2, canvas.bagItems[bagRow(POTION)][10]);
        assertEquals(0, canvas.bagItems[bagRow(SWORD)][11]);
        assertEquals(0, canvas.players[0][5] & 0x4000);
    }

    @Test
    public void e_buyFromStall() throws Exception {
        int gold = canvas.resources[1];
        Out rows = bob.me().b(2);
        stallRow(rows, POTION, 1, 20, "\u836f\u6c34");
        stallRow(rows, SWORD, 1, 60, "\u6728\u5251");
        bob.send(51, rows.bytes());
        // Others see the stall sign on Bob.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return (canvas.players[row("Bob")][5] & 0x4000) != 0;
            }
        });
        // Row 1 of Bob's menu views the stall (50 -> 51); 5 buys, 7 leaves (54 -> 52).
        pick("Bob", 1);
        waitTrade();
        key('5', '7');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !canvas.awaitingStall && canvas.mode == 5;
            }
        });
        assertEquals(gold - 20, canvas.resources[1]);
        assertEquals(3, canvas.bagItems[bagRow(POTION)][10]);
        // The sword is paid for in the stall, but Bob closes it first: 52 rolls the bag back.
        pick("Bob", 1);
        waitTrade();
        key('6', '5');
        assertEquals(gold - 80, canvas.resources[1]);
        bob.send(53, bob.me().bytes());
        key('7');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !canvas.awaitingStall && canvas.mode == 5;
            }
        });
        assertEquals(gold - 20, canvas.resources[1]);
        assertEquals(-1, bagRow(SWORD, bagRow(SWORD) + 1));
    }

    @Test
    public void f_autoHunt() throws Exception {
        // Items > auto-hunt where no monster roams (the village) only says so.
        menu(0, 4);
        assertEquals(13, canvas.noticeId);
        assertFalse(canvas.autoHunting);
        Emulator.paint(canvas);
        outside();
        settle();
        final int potions = canvas.bagItems[bagRow(POTION)][10];
        // Keys to it are locked for 300 frames after a fight.
        for (int i = 0; canvas.huntLocked && i < 400; i++) {
            Thread.sleep(100);
        }
        // Items > auto-hunt (55) signs the hero and freezes the map; 7 stops it (56).
        menu(0, 4);
        assertTrue(canvas.autoHunting);
        assertEquals(0x2000, canvas.players[0][5] & 0x2000);
        Thread.sleep(1500);
        key('7');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !canvas.autoHunting;
            }
        });
        assertTrue(canvas.bagItems[bagRow(POTION)][10] > potions);
        assertEquals(0, canvas.players[0][5] & 0x2000);
    }

    @Test
    public void g_soloBattle() throws Exception {
        // A wolf: flee (command 3) until it works, half the time; nothing is won or lost.
        int points = canvas.resources[0];
        int gold = canvas.resources[1];
        fighting = true;
        assertEquals(WOLF, meet(WOLF));
        assertEquals(-1, canvas.teamRole); // a solo fight, played in the client
        while (canvas.mode == 8) {
            turn('6', '6', '6', '5');
            idle();
        }
        assertEquals(points, canvas.resources[0]);
        assertEquals(gold, canvas.resources[1]);
        int potions = canvas.bagItems[bagRow(POTION)][10];
        assertEquals(WOLF, meet(WOLF));
        int wolves = canvas.slotCount;
        Emulator.paint(canvas);
        // Item (command 1): a potion from the bag.
        turn('6', '5');
        int at = bagRow(POTION);
        for (int i = 0; i < at; i++) {
            key('6');
        }
        key('5');
        idle();
        assertEquals(potions - 1, canvas.bagItems[bagRow(POTION)][10]);
        // Skill (command 2): 5 on the last column of the last page, past the list, picks
        // nothing; then the heavy strike, on a target picked with 5.
        turn('6', '6', '5', '8', '8', '8', '8', '4', '5');
        assertEquals(18, canvas.mode);
        key('2', '2', '2', '2', '5', '5');
        idle();
        assertTrue(canvas.playerStats[9] > 0);
        // Attack (command 0) until the wolves fall.
        while (canvas.mode == 8) {
            turn('5', '5');
            idle();
        }
        Emulator.waitForMode(5);
        fighting = false;
        // Won: money, rank points and a level (80 -> the points of levels 12 and 13).
        assertEquals(gold + 8 * wolves, canvas.resources[1]);
        assertEquals(12, canvas.heroInfo[2]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.nextLevelExp == 7800;
            }
        });
        assertEquals(6600, canvas.expFloor);
        // Each wolf left a potion (199 -> 200).
        final int left = potions - 1 + wolves;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.bagItems[bagRow(POTION)][10] == left;
            }
        });
    }

    @Test
    public void h_team() throws Exception {
        // Bob invites Ann (106): her banner (128); 5 accepts (129): Bob leads, Ann is a member and
        // follows him (131).
        settle();
        bob.send(106, bob.me().ca("Ann").bytes());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.banner != null;
            }
        });
        assertEquals("Bob", new String(canvas.targetName));
        Emulator.paint(canvas);
        key('5');
        assertEquals(0, bob.await(129).readByte());
        assertEquals(1, canvas.teamRole);
        bob.send(19, new Out().raw(bob.session).b(35).b(33).b(1).bytes());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.players[0][1] == 35 * 16 && canvas.players[0][2] == 33 * 16;
            }
        });
        key('5');
        assertFalse(canvas.mainMenuOpen); // a member does not act on the map
        // Bob meets a wolf (196): Ann, whose last fight was a solo win, fights as a member; the
        // client plays each turn once Bob's rows are in, the wolf's with them (197). Her heavy
        // strike takes more HP than her plain attack; the wolf falls and leaves its drop.
        fighting = true;
        bob.send(196, bob.me().b(1).bytes());
        Emulator.waitForMode(8);
        assertEquals(1, canvas.currentHero);
        int skill = -1, attack = -1;
        while (skill < 0) {
            skill = hit('6', '6', '5', '5', '5');
        }
        while (attack < 0) {
            attack = hit('5', '5');
        }
        assertTrue(skill > attack);
        while (canvas.slotState[5] != -2) {
            hit('5', '5');
        }
        Emulator.waitForMode(5); // 199: the team's win
        fighting = false;
        bob.send(199, bob.me().i(0).s(0).b(0).b(0).b(0).i(0).i(0).i(0).b(0).bytes());
        bob.body(199);
        // '#' leaves (132).
        key('#');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.teamRole == -1;
            }
        });
        bob.await(132);
        // Invited again, 7 declines (130).
        settle();
        bob.send(106, bob.me().ca("Ann").bytes());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.banner != null;
            }
        });
        key('7');
        assertNull(canvas.banner);
        bob.await(253); // told of the refusal
        // Ann invites Bob (row 5 of his menu); he accepts and the reply makes her the leader.
        bob.beside();
        pick("Bob", 5);
        assertEquals("Ann", bob.ca(bob.await(128)));
        bob.send(129, bob.me().ca("Ann").bytes());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.teamRole == 0;
            }
        });
        // The leader meets wolves (196): the fight is the team's, each turn goes through the
        // stand-in once Bob's row is in too (197), and the end shares the reward (199).
        int gold = canvas.resources[1];
        fighting = true;
        assertEquals(WOLF, meet(WOLF));
        int wolves = canvas.slotCount;
        assertEquals(0, canvas.currentHero);
        assertTrue(canvas.slotState[1] != -2); // Bob fights beside her
        // The small bars over Bob show his row, which his first turn brings: none before it.
        idle();
        assertNull(unitAt(1));
        Image frame = Emulator.paint(canvas);
        int x = canvas.battleSpots[1] - 8, y = canvas.battleSpots[13] - 40;
        for (int i = x + 1; i <= x + 14; i++) {
            assertTrue(MapJobsTest.rgb(frame, i, y + 1) != 0xFF0000);
        }
        while (canvas.mode == 8) {
            bob.send(197, bob.me().i(0).s(0).b(0).raw(unit(1, 0, 0, 100, -1)).bytes());
            turn('5', '5');
            idle();
        }
        fighting = false;
        assertEquals(gold + 8 * wolves / 2, canvas.resources[1]);
        bob.send(199, bob.me().i(0).s(0).b(0).b(0).b(0).i(0).i(0).i(0).b(0).bytes());
        bob.body(199);
        // The leader leaving ends the team.
        key('#');
        assertEquals(-1, canvas.teamRole);
        bob.await(132);
    }

    @Test
    public void i_battleLost() throws Exception {
        int points = canvas.resources[0];
        fighting = true;
        assertEquals(BEAR, meet(BEAR));
        while (canvas.mode == 8) {
            turn('5', '5');
            idle();
        }
        fighting = false;
        // Lost: one HP left and rank points lost.
        assertEquals(canvas.playerStats[14] - 1, canvas.playerStats[8]);
        assertTrue(canvas.resources[0] < points);
    }

    @Test
    public void j_challenge() throws Exception {
        // Bob challenges Ann (20): the stand-in starts the fight of the two (196, kind 0), each
        // on slots 0-4 of its own view, and plays each turn once both rows are in (197).
        settle();
        int points = canvas.resources[0];
        // If a monster met Ann while she still led, as h_team ended, the stand-in started a
        // fight for Bob too, which he never entered: he reports any fight of his over.
        bob.send(199, bob.me().i(0).s(0).b(0).b(0).b(0).i(0).i(0).i(0).b(0).bytes());
        bob.body(199);
        bob.beside();
        fighting = true;
        bob.send(20, bob.me().ca("Ann").bytes());
        Emulator.waitForMode(8);
        assertTrue(canvas.autoMode);
        assertEquals(0, canvas.currentHero);
        // Bob, on slot 0 of his view, strikes Ann, on slot 5 of it: she falls (198) and has lost
        // (199), and he is told he won.
        shared(unit(0, 5, 0, 100, 1000), '5', '5');
        Emulator.waitForMode(5);
        assertFalse(canvas.autoMode);
        assertTrue(canvas.resources[0] < points);
        assertEquals(0, bob.await(199).readByte());
        // He challenges again and only stands: after her fall the command bar still comes back
        // each turn, until he falls. She has won, and he is told he lost.
        settle();
        points = canvas.resources[0];
        bob.send(20, bob.me().ca("Ann").bytes());
        Emulator.waitForMode(8);
        while (canvas.slotState[5] != -2) {
            shared(unit(0, 5, taken(5), 6, -1), '5', '5');
        }
        bob.send(199, bob.me().i(0).s(0).b(1).b(1).b(0).bytes());
        assertEquals(1, bob.body(199).readByte());
        Emulator.waitForMode(5);
        fighting = false;
        assertEquals(points, canvas.resources[0]);
    }

    @Test
    public void k_crowdOnScreen() throws Exception {
        // 24 more players come round Ann in the fields, 25 on her screen with Bob: '9' lists the
        // first 24, and 5 on the last of them opens that player's menu.
        settle();
        bob.beside();
        final int cx = canvas.camera[0] >> 4, cy = canvas.camera[1] >> 4;
        for (int n = 0; n < 24; n++) {
            Peer p = new Peer("crowd" + n, "P" + n, 32, 32);
            p.send(24, new Out().raw(p.session).b(0).b(-1).b(10).b(10).bytes());
            p.send(19, new Out().raw(p.session).b(cx + 1 + n % 4).b(cy + 1 + n / 4).b(1).bytes());
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (int n = 0; n < 24; n++) {
                    int i = row("P" + n);
                    if (i < 0 || Math.abs(canvas.players[i][3] - (cx + 1 + n % 4) * 16) > 8
                            || Math.abs(canvas.players[i][4] - (cy + 1 + n / 4) * 16) > 8) {
                        return false;
                    }
                }
                return true;
            }
        });
        settle(); // a monster near would be sent off by keys in the list
        Emulator.key('9');
        assertEquals(24, canvas.dialogs[14].length);
        String last = new String(canvas.dialogs[14][23]);
        for (int i = 0; i < 23; i++) {
            Emulator.key('8');
        }
        Emulator.key('5');
        assertEquals(last, new String(canvas.targetName));
    }

    // ------------------------------------------------------------------ helpers

    /** Presses keys on the game; a fight that starts by chance on the way is fled first. */
    static void key(int... keys) throws Exception {
        for (int k : keys) {
            if (!fighting && fightOn()) {
                flee();
            }
            Emulator.key(k);
            if (!fighting) {
                calm();
            }
        }
    }

    /**
     * Monsters stand still until Ann comes within 64 px, and take new places each time the map
     * comes back. With one that near, a look at the status page moves them on, as a player walks
     * off; not on a door, which 5 would take.
     */
    static void calm() throws Exception {
        while (canvas.mode == 5 && !canvas.mainMenuOpen && canvas.visiblePlayers == null && !canvas.iconGridOpen
                && canvas.activeScript == null && canvas.banner == null && !canvas.stallOpen && !canvas.autoHunting
                && canvas.teamRole <= 0 && !canvas.fadingOut && !canvas.onExit && MainProg.display.getCurrent() == canvas
                && near()) {
            for (int k : new int[] {'5', '8', '8', '5', '5', '7'}) {
                Emulator.key(k);
            }
        }
    }

    /**
     * Before a fight that others start: a fight a monster started by chance is fled, and the
     * monsters near are sent off, so that none comes to her while she waits.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 5 && (fightOn() || near()); i++) {
            if (fightOn()) {
                flee();
            }
            calm();
        }
    }

    /** Whether a fight is on, or the screen is fading into one. */
    static boolean fightOn() {
        return canvas.mode == 8 || canvas.fadingOut && canvas.nextMode == 8;
    }

    static boolean near() {
        for (int i = 0; canvas.npcStats != null && i < 20 && canvas.npcPos[i][0] != -1; i++) {
            if (Math.abs(canvas.npcPos[i][3] - canvas.players[0][1]) <= 80
                    && Math.abs(canvas.npcPos[i][4] - canvas.players[0][2]) <= 80) {
                return true;
            }
        }
        return false;
    }

    /** Types a line into the text box and confirms it. */
    static void type(String text) throws Exception {
        MainProg.inputBox.setString(text);
        Emulator.command(MainProg.inputBox.okCommand, MainProg.inputBox);
    }

    /** 5 on the map opens the menu: row, 5, submenu row, 5. */
    static void menu(int row, int item) throws Exception {
        key('5');
        for (int i = 0; i < row; i++) {
            key('8');
        }
        key('5');
        for (int i = 0; i < item; i++) {
            key('8');
        }
        key('5');
    }

    /** '9' lists the players on screen; 5 on one opens their menu, then the row picked. */
    static void pick(String name, int item) throws Exception {
        key('9');
        assertNotNull(canvas.dialogs[14]);
        int i = 0;
        while (!name.equals(new String(canvas.dialogs[14][i]))) {
            i++;
        }
        for (int j = 0; j < i; j++) {
            key('8');
        }
        key('5');
        assertEquals(name, new String(canvas.targetName));
        for (int j = 0; j < item; j++) {
            key('8');
        }
        key('5');
    }

    /** Waits for the reply 51 to open the stall of another player and unlock the keys. */
    static void waitTrade() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.mode == 21 && !canvas.awaitingStall;
            }
        });
    }

    /** Row of a player in the client's table of the players around, or -1. */
    static int row(String name) {
        for (int i = 1; i < 100; i++) {
            if (canvas.players[i][0] != -100 && canvas.dialogs[4][i] != null && name.equals(new String(canvas.dialogs[4][i]))) {
                return i;
            }
        }
        return -1;
    }

    static int bagRow(int id) {
        return bagRow(id, 0);
    }

    static int bagRow(int id, int from) {
        for (int i = from; i < canvas.bagItems.length; i++) {
            if (canvas.bagItems[i][0] == (short) id) {
                return i;
            }
        }
        return -1;
    }

    static String text(byte[] line) throws IOException {
        return line == null ? null : new String(line, 4, line.length - 4, "UTF-16BE");
    }

    /** Whether a chat line is queued for the ticker or already in the message history. */
    static boolean heard(String text) throws IOException {
        for (int i = 0; i < 40; i++) {
            if (text.equals(text(canvas.messageQueue[i])) || text.equals(text(canvas.messageHistory[i]))) {
                return true;
            }
        }
        return false;
    }

    static void waitHeard(final String text) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return heard(text);
            }
        });
    }

    static int history(String text) throws IOException {
        for (int i = 0; i < 40; i++) {
            if (text.equals(text(canvas.messageHistory[i]))) {
                return i;
            }
        }
        return -1;
    }

    static void stallRow(Out rows, int id, int stock, int price, String name) throws IOException {
        for (int v : new int[] {id, 0, 0, 0, 0, 0, 0x7FFF, 0, 0, price, 1, stock, 0, price}) {
            rows.s(v);
        }
        rows.ca(name);
    }

    /**
     * A unit's row for a turn: slot, target, HP taken of the most, and its action: with a power
     * of -1 none, else a plain hit of that power.
     */
    static byte[] unit(int slot, int target, int taken, int hp, int power) throws IOException {
        Out row = new Out();
        for (int v : new int[] {slot, target, 5, taken, hp, 0, 50, 0, 0, power < 0 ? -1 : 10 << 8 | 6,
                power < 0 ? 0 : 0x801, Math.max(power, 0)}) {
            row.s(v);
        }
        return row.bytes();
    }

    /** The row of the unit on a slot in Ann's fight, as her client holds it. */
    static short[] unitAt(int slot) {
        for (short[] row : canvas.battleUnits) {
            if (row[0] == slot) {
                return row;
            }
        }
        return null;
    }

    /** The HP taken by the unit on a slot in Ann's fight, as her client counts it (none before its first row). */
    static int taken(int slot) {
        short[] row = unitAt(slot);
        return row == null ? 0 : row[3];
    }

    /**
     * One turn of a fight shared with Bob: Ann's keys, then Bob's rows (197); waits until the
     * turn is played and the next one waits for her, or a side has fallen.
     */
    static void shared(byte[] rows, int... keys) throws Exception {
        turn(keys);
        bob.send(197, bob.me().i(0).s(0).b(0).raw(rows).bytes());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.mode == 8 && canvas.commandMode || canvas.slotState[0] == -2 || canvas.slotState[5] == -2;
            }
        });
    }

    /**
     * One turn of Ann's fight as a member of Bob's team against a wolf of 30 HP: the HP her keys
     * took from it, or -1 when her client marked her hit as missed (a third of it).
     */
    static int hit(int... keys) throws Exception {
        int before = taken(5);
        shared(new Out().raw(unit(0, 5, 0, 100, -1)).raw(unit(5, 0, before, 30, -1)).bytes(), keys);
        return unitAt(canvas.currentHero)[11] < 0 ? -1 : taken(5) - before;
    }

    /**
     * Walks to the nearest monster of a type, around walls, until a fight with one starts; fights
     * with others met on the way are fled (alone). The type of the monsters fought.
     */
    static int meet(int type) throws Exception {
        boolean stuck = false;
        long end = System.currentTimeMillis() + 6 * Emulator.TIMEOUT_MS;
        for (int step = 0; ; step++) {
            if (fightOn()) {
                Emulator.waitForMode(8);
                if (canvas.enemyType == type || canvas.teamRole >= 0) {
                    return canvas.enemyType;
                }
                flee();
            }
            assertTrue("no fight", System.currentTimeMillis() < end);
            if (canvas.activeScript != null) { // an NPC on the way talks: read on
                Emulator.key('5');
                continue;
            }
            int best = -1, distance = Integer.MAX_VALUE;
            for (int i = 0; i < 20 && canvas.npcPos[i][0] != -1; i++) {
                int d = Math.abs(canvas.npcPos[i][3] - canvas.players[0][1]) + Math.abs(canvas.npcPos[i][4] - canvas.players[0][2]);
                if (canvas.npcPos[i][0] == type && d < distance) {
                    best = i;
                    distance = d;
                }
            }
            int dx = canvas.npcPos[best][3] - canvas.players[0][1], dy = canvas.npcPos[best][4] - canvas.players[0][2];
            boolean across = Math.abs(dx) > Math.abs(dy) != (stuck && step % 6 >= 3);
            int k = across ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            int x = canvas.players[0][1], y = canvas.players[0][2];
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
            Thread.sleep(100);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
            stuck = x == canvas.players[0][1] && y == canvas.players[0][2] || stuck && step % 6 != 5;
        }
    }

    /** Waits for the command bar of the next turn, then presses keys on it. */
    static void turn(int... keys) throws Exception {
        idle();
        // A player takes a while to choose: the packets queued so far (at most 4) are out.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.engine.queueCount == 0;
            }
        });
        Emulator.key(-3);
        Emulator.key(-3);
        Emulator.key(-3);
        for (int k : keys) {
            Emulator.key(k);
        }
    }

    /** Waits until the fight waits for a command again, or is over. */
    static void idle() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.mode == 8 && canvas.commandMode && !canvas.fadingOut && !canvas.fadingIn
                        || canvas.mode == 5 && !canvas.fadingOut && !canvas.fadingIn;
            }
        });
    }

    /** Ann walks through the village's door (40,32) to the fields, where monsters roam; Bob follows to her side. */
    static void outside() throws Exception {
        while (!canvas.onExit) {
            int x = canvas.players[0][1] >> 4, y = canvas.players[0][2] >> 4;
            Emulator.key(x < 40 ? '6' : x > 40 ? '4' : y < 32 ? '8' : '2');
        }
        Emulator.key('5');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                short[][] actors = canvas.players; // null while the map loads
                return actors != null && actors[0][1] == 10 * 16 && actors[0][2] == 10 * 16;
            }
        });
        bob.send(24, new Out().raw(bob.session).b(0).b(-1).b(10).b(10).bytes());
        bob.beside();
    }

    static void flee() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.mode == 8 && !canvas.fadingOut && !canvas.fadingIn;
            }
        });
        while (canvas.mode == 8) {
            idle();
            if (canvas.mode == 8) {
                Emulator.key('6');
                Emulator.key('6');
                Emulator.key('6');
                Emulator.key('5');
                Thread.sleep(200);
            }
        }
        Emulator.waitForMode(5);
    }

    /** Big-endian packet writer with the game's string forms. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        Out b(int v) throws IOException {
            writeByte(v);
            return this;
        }

        Out s(int v) throws IOException {
            writeShort(v);
            return this;
        }

        Out i(int v) throws IOException {
            writeInt(v);
            return this;
        }

        Out raw(byte[] v) throws IOException {
            write(v);
            return this;
        }

        Out ca(String v) throws IOException {
            writeByte(v.length());
            writeChars(v);
            return this;
        }

        Out f10(String v) throws IOException {
            writeChars(v);
            for (int i = v.length(); i < 10; i++) {
                writeChar(0);
            }
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** Another player: a plain HTTP client of the stand-in. */
    static final class Peer {
        final String name;
        final byte[] session = new byte[5];
        final List<byte[]> got = new ArrayList<byte[]>(); // chunks received: s16 id, body
        int sequence = 1;

        /** A client with no session of its own, as after a restart. */
        Peer(String name) {
            this.name = name;
        }

        /** Registers, logs in, creates the character and enters the world at tile x, y. */
        Peer(String account, String name, int x, int y) throws Exception {
            this(name);
            byte[] login = new Out().f10(account).f10("pw").b(1).s(164).bytes();
            send(1, true, login);
            body(-1);
            send(2, true, login);
            DataInputStream list = body(-1);
            list.readShort();
            int token = list.readInt();
            send(-2, new Out().b(0).ca(account).ca(name).bytes());
            send(-55, new Out().i(token).b(2).b(0).ca(account).ca(name).bytes());
            DataInputStream entered = body(-55);
            entered.skipBytes(entered.readUnsignedByte());
            entered.skipBytes(entered.readUnsignedByte() * 2);
            entered.readFully(session);
            send(24, new Out().raw(session).b(-1).b(-1).b(0).b(0).bytes());
            send(19, new Out().raw(session).b(x).b(y).b(1).bytes());
        }

        /** Walks next to Ann (19) and waits until her screen shows it. */
        void beside() throws Exception {
            send(19, new Out().raw(session).b((canvas.players[0][3] >> 4) + 1).b(canvas.players[0][4] >> 4).b(1).bytes());
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    int i = row(name);
                    return i > 0 && Math.abs(canvas.players[i][3] - canvas.players[0][3]) < 40
                            && Math.abs(canvas.players[i][4] - canvas.players[0][4]) < 40;
                }
            });
        }

        /** Session and own name, the start of most packets. */
        Out me() throws IOException {
            return new Out().raw(session).ca(name);
        }

        void send(int id, byte[] body) throws Exception {
            send(id, false, body);
        }

        /** One POST with one packet; the chunks of the reply are kept. */
        void send(int id, boolean op, byte[] body) throws Exception {
            Out packet = op ? new Out().b(id) : new Out().s(id);
            byte[] p = packet.raw(body).bytes();
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Emulator.PORT).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(new Out().b(2).i(sequence++).s(2 + p.length).raw(p).bytes());
            DataInputStream in = new DataInputStream(c.getInputStream());
            for (int n = in.readUnsignedShort(); n > 0; ) {
                int length = in.readShort();
                byte[] chunk = new byte[length - 2];
                in.readFully(chunk);
                got.add(chunk);
                n -= length;
            }
            in.close();
        }

        /** The body of the first chunk received with an id, taken off the list; null if none. */
        DataInputStream take(int id) {
            for (byte[] chunk : got) {
                if ((short) ((chunk[0] << 8) | (chunk[1] & 255)) == id) {
                    got.remove(chunk);
                    return new DataInputStream(new ByteArrayInputStream(chunk, 2, chunk.length - 2));
                }
            }
            return null;
        }

        DataInputStream body(int id) throws Exception {
            DataInputStream body = take(id);
            assertNotNull("no reply " + id, body);
            return body;
        }

        /** Polls the stand-in (heartbeats) until a chunk with the id comes. */
        DataInputStream await(int id) throws Exception {
            long end = System.currentTimeMillis() + Emulator.TIMEOUT_MS;
            for (DataInputStream body; ; Thread.sleep(200)) {
                if ((body = take(id)) != null) {
                    return body;
                }
                assertTrue("no push " + id, System.currentTimeMillis() < end);
                send(1, new Out().raw(session).b(1).s(11).bytes());
            }
        }

        String ca(DataInputStream in) throws IOException {
            char[] s = new char[in.readUnsignedByte()];
            for (int i = 0; i < s.length; i++) {
                s[i] = in.readChar();
            }
            return new String(s);
        }

        /** A chat line received (255: u8 n, R, G, B, face, n chars), or null. */
        byte[] line(String text) throws IOException {
            for (byte[] chunk : got) {
                if (chunk[1] == (byte) 255 && chunk[0] == 0
                        && text.equals(new String(chunk, 7, chunk.length - 7, "UTF-16BE"))) {
                    return java.util.Arrays.copyOfRange(chunk, 2, chunk.length);
                }
            }
            return null;
        }

        /** Polls until a chat line comes: n, R, G, B, face, text. */
        byte[] await(int id, String text) throws Exception {
            long end = System.currentTimeMillis() + Emulator.TIMEOUT_MS;
            for (byte[] line; ; Thread.sleep(200)) {
                if ((line = line(text)) != null) {
                    return line;
                }
                assertTrue("no line " + text, System.currentTimeMillis() < end);
                send(1, new Out().raw(session).b(1).s(11).bytes());
            }
        }
    }
}
