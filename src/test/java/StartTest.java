import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.Test;

public class StartTest {
    @Test
    public void helpPagesThenTitleMenu() throws Exception {
        GameCanvas canvas = Emulator.start();
        // The constructor ran to its end: the tick thread runs and the help pages are open.
        assertTrue(canvas.tickThread.isAlive());
        assertNotNull(canvas.dataStore);
        assertNotNull(canvas.dialogLines);
        DataInputStream help = new DataInputStream(getClass().getResourceAsStream("/help42"));
        help.readShort();
        char[] first = new char[10];
        for (int i = 0; i < first.length; i++) {
            first[i] = help.readChar();
        }
        assertEquals(new String(first), new String(canvas.dialogLines[0][0]));
        Emulator.paint(canvas);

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
        Emulator.key('8');
        Emulator.key('8');
        Emulator.key('8');
        assertEquals(2, canvas.cursorIndex);
        Emulator.key('2');
        assertEquals(1, canvas.cursorIndex);
        Emulator.paint(canvas);
    }
}
