import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainProg once per test run in MicroEmulator, headless, and drives it through the host. */
final class Emulator {
    static final int TIMEOUT_MS = 20000;

    static synchronized GameCanvas start() throws Exception {
        if (MainProg.mainScreen == null) {
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] {"MainProg", "--propertiesjad", "game.jad",
                            "--appclassloader", "system", "--rms", "memory"});
                }
            };
            host.setDaemon(true);
            host.start();
            waitFor(new Condition() {
                public boolean holds() {
                    return MainProg.mainScreen != null && MainProg.display != null
                            && MainProg.display.getCurrent() == MainProg.mainScreen;
                }
            });
        }
        return MainProg.mainScreen;
    }

    /** Presses and releases a key on the current screen as the host delivers it. */
    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(60);
    }

    /** Paints one frame onto a screen-sized image; any exception in paint reaches the caller. */
    static Image paint(GameCanvas canvas) {
        Image frame = Image.createImage(128, 160);
        Graphics g = frame.getGraphics();
        canvas.paint(g);
        return frame;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
