import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The program's own loaders read every resource they need: the constructor and the login data. */
public class ResourcesTest {
    @Test
    public void constructorAndLoginDataFillWhatTheyLoad() throws Exception {
        GameCanvas canvas = Emulator.start();
        // The constructor: wp.dat, the sk/mi/up packs, the three hero image sets, sm0, w.png,
        // the portraits, MenuRenderer's images and the help pages.
        assertEquals(8, canvas.partAnchorX[0]);
        assertEquals(18, canvas.animFrames[3].length);
        assertEquals(6, canvas.animFrames[4].length);
        assertEquals(1, canvas.animFrames[5].length);
        for (int set = 0; set < 3; set++) {
            assertNotNull(canvas.imageCache[set][0]);
        }
        assertNotNull(canvas.statusText);
        assertNotNull(canvas.frameImage);
        assertNotNull(canvas.partImages[0]);
        assertNotNull(canvas.menuRenderer.digitImage);
        assertNotNull(canvas.dialogLines);

        // The -55 login data: s.png, the m, c and msg1 text tables and m's data tables.
        Emulator.enterWorld("ann", "Ann");
        assertNotNull(canvas.statusImage);
        assertNotNull(canvas.areaNames);
        assertNotNull(canvas.dialogs[10]);
        assertNotNull(canvas.dialogs[17]);
        assertNotNull(canvas.softKeyLabels);
        assertNotNull(canvas.classNameText);
        assertNotNull(canvas.dialogs[12]);
        assertEquals(3, canvas.dataTable[124]);
        Emulator.paint(canvas);
    }
}
