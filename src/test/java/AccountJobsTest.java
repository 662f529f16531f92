import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs from the start to the map, in the order a player meets them, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    /**
     * Set once by a_startShowsHelpThenTitleMenu; every later test reads and drives this same
     * canvas.
     */
    static GameCanvas canvas;

    @Test
    public void a_startShowsHelpThenTitleMenu() throws Exception {
        canvas = Emulator.start();
        // The constructor ran to its end: the tick thread runs and the help pages are open.
        assertTrue(canvas.tickThread.isAlive());
        assertNotNull(canvas.dialogLines);
        // The resource's leading short is skipped. The next ten chars must equal the first line of
        // the first help page, so that line holds exactly ten chars.
        DataInputStream help = new DataInputStream(getClass().getResourceAsStream("/help42"));
        help.readShort();
        char[] first = new char[10];
        for (int i = 0; i < first.length; i++) {
            first[i] = help.readChar();
        }
        assertEquals(new String(first), new String(canvas.dialogLines[0][0]));
        Emulator.paint(canvas);

        // 8 turns to the second help page and 2 turns back. 5 then closes the help, leaving
        // dialogLines null and the title screen in mode 0.
        Emulator.key('8');
        assertEquals(1, canvas.dialogPos);
        Emulator.key('2');
        assertEquals(0, canvas.dialogPos);
        Emulator.key('5');
        assertNull(canvas.dialogLines);
        assertEquals(0, canvas.mode);
        Emulator.paint(canvas);

        // The title menu has three items; 8 and 2 move its cursor within them.
        assertEquals(0, canvas.cursorIndex);
        // From item 0, three presses of 8 end on item 2 rather than wrapping to 0, so the cursor
        // stops at the last item.
        Emulator.key('8');
        Emulator.key('8');
        Emulator.key('8');
        assertEquals(2, canvas.cursorIndex);
        Emulator.key('2');
        assertEquals(1, canvas.cursorIndex);
        Emulator.paint(canvas);
    }

    @Test
    public void c_register() throws Exception {
        RegisterForm form = Emulator.openForm("alice", "pw1");
        Emulator.command(form.registerCmd, form);
        Emulator.waitForMessage();
        // The registered name is kept on the device, and loadNamePair returns it first.
        assertEquals("alice", canvas.loadNamePair()[0]);
        assertEquals("注册成功，请登陆", Emulator.message());
        Emulator.paint(canvas);
        // 5 closes the message, so the next openForm finds the title screen in mode 0.
        Emulator.key('5');

        form = Emulator.openForm("bob", "pw2");
        Emulator.command(form.registerCmd, form);
        Emulator.waitForMessage();
        assertEquals("注册成功，请登陆", Emulator.message());
        Emulator.key('5');
    }

    @Test
    public void d_wapPay() throws Exception {
        RegisterForm form = Emulator.openForm("alice", "pw1");
        Emulator.command(form.wapPayCmd, form);
        // The host proxy records the URL instead of opening it, so the list holds exactly this
        // request.
        assertEquals(1, Emulator.platformRequests.size());
        assertTrue(Emulator.platformRequests.get(0).endsWith("uid=alice"));
        // The register form stays on screen after the command, so the canvas is put back for the
        // next test's keys to reach it.
        MainProg.display.setCurrent(canvas);
    }

    @Test
    public void e_logIn() throws Exception {
        RegisterForm form = Emulator.openForm("alice", "wrong");
        Emulator.command(form.loginCmd, form);
        Emulator.waitForMessage();
        assertEquals("用户名或密码错误", Emulator.message());
        // A refused login leaves the title screen in mode 0.
        assertEquals(0, canvas.mode);
        Emulator.key('5');

        form = Emulator.openForm("alice", "pw1");
        Emulator.command(form.loginCmd, form);
        Emulator.waitForMode(1);
        assertEquals(2, canvas.areaNames.length);
    }

    @Test
    public void f_chooseAreaAndServer() throws Exception {
        // The second area: its own server list.
        Emulator.key('8');
        Emulator.key('5');
        assertEquals(2, canvas.mode);
        // The server list shown in mode 2 belongs to the second area, and this is its first entry.
        assertEquals("\u5907\u7528\u670d\u52a1\u5668", new String(canvas.dialogs[canvas.activeSlot][0]).trim());
        Emulator.paint(canvas);
        Emulator.key('5');
        // Picking the server fetches the character list in mode 41, with the host taken from the
        // JAD and an empty first slot.
        Emulator.waitForMode(41);
        assertEquals("127.0.0.1:" + Emulator.PORT, canvas.engine.host);
        assertNull(canvas.dialogs[0][0]);
        Emulator.paint(canvas);
    }

    @Test
    public void g_createCharacters() throws Exception {
        Emulator.key('5');
        Emulator.waitForMode(42);
        Emulator.paint(canvas);
        // An empty name is not sent: the text box stays open.
        Emulator.typeName("");
        assertSame(MainProg.inputBox, MainProg.display.getCurrent());
        MainProg.inputBox.setString("Ann");
        Emulator.command(MainProg.inputBox.okCommand, MainProg.inputBox);
        Emulator.waitForMessage();
        Emulator.waitForMode(41);
        // Names are stored padded, hence the trim.
        assertEquals("Ann", new String(canvas.dialogs[0][0]).trim());
        Emulator.key('5');

        Emulator.key('8');
        Emulator.key('5');
        Emulator.waitForMode(42);
        // Bo lands in the second slot, next to Ann.
        Emulator.key('6');
        Emulator.typeName("Bo");
        Emulator.waitForMessage();
        Emulator.waitForMode(41);
        assertEquals("Bo", new String(canvas.dialogs[0][1]).trim());
        Emulator.key('5');
        Emulator.paint(canvas);
    }

    @Test
    public void h_deleteCharacter() throws Exception {
        Emulator.key('6');
        Emulator.key('8');
        Emulator.key('5');
        Emulator.paint(canvas);
        // The second 5 confirms and sends -4.
        Emulator.key('5');
        Emulator.waitForMessage();
        Emulator.waitForMode(41);
        // Only the second slot is cleared, and Ann keeps slot 0.
        assertNull(canvas.dialogs[0][1]);
        assertEquals("Ann", new String(canvas.dialogs[0][0]).trim());
        Emulator.key('5');
    }

    @Test
    public void i_enterTheWorld() throws Exception {
        Emulator.key('4');
        Emulator.key('5');
        // Mode 5 is the map. The hero's name sits in dialogs[4][0], and players[0] holds its pixel
        // position.
        Emulator.waitForMode(5);
        assertEquals("Ann", new String(canvas.dialogs[4][0]).trim());
        assertNotNull(canvas.mapData);
        assertTrue(canvas.players[0][1] > 0 && canvas.players[0][2] > 0);
        Emulator.paint(canvas);
    }

    @Test
    public void j_serverNotices() throws Exception {
        Emulator.notice(253, "hello");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.activeScript != null;
            }
        });
        Emulator.paint(canvas);
    }

    @Test
    public void k_noticeThatQuits() throws Exception {
        // Notice -8 shows its message and marks the game to quit. 5 on that message makes MainProg
        // ask its host to end it, which the proxy records in destroyed.
        Emulator.notice(-8, "bye");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.quitOnNotice && canvas.dialogTable != null;
            }
        });
        Emulator.paint(canvas);
        Emulator.key('5');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.destroyed;
            }
        });
    }
}
