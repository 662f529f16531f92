import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the game server stand-in and MainProg once per test run, MainProg in MicroEmulator,
 * headless, with its JAD pointing at the stand-in, and drives it through the host.
 */
final class Emulator {
    static final int TIMEOUT_MS = 20000;
    static final String PORT = System.getProperty("test.port", "18080");
    /** What MainProg asked of its host: the URLs it handed on, and whether it asked to quit. */
    static final List<String> platformRequests = new ArrayList<String>();
    static volatile boolean destroyed;

    static synchronized GameCanvas start() throws Exception {
        if (MainProg.mainScreen == null) {
            server.GameServer.main(new String[] {PORT});
            final File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            Writer out = new FileWriter(jad);
            out.write("MIDlet-1: MainProg,,MainProg\nMIDlet-Name: MainProg\nMIDlet-Vendor: MainProg\n"
                    + "MIDlet-Version: 1.0\nGame-Server: 127.0.0.1:" + PORT + "\n");
            out.close();
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] {"MainProg", "--propertiesjad", jad.getPath(),
                            "--appclassloader", "system", "--rms", "memory"});
                }
            };
            host.setDaemon(true);
            host.start();
            waitFor(new Condition() {
                public boolean holds() {
                    return MainProg.mainScreen != null && MainProg.display != null
                            && MainProg.display.getCurrent() == MainProg.mainScreen
                            && MIDletBridge.getMIDletAccess() != null;
                }
            });
            // The host records the payment URL instead of opening it, and records the request to
            // quit before it ends MainProg. Each test class runs in a JVM of its own.
            final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                    MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                            if (method.getName().equals("platformRequest")) {
                                platformRequests.add((String) args[0]);
                                return Boolean.FALSE;
                            }
                            if (method.getName().equals("notifyDestroyed")) {
                                destroyed = true;
                                return null;
                            }
                            return method.invoke(emulator, args);
                        }
                    }));
        }
        return MainProg.mainScreen;
    }

    /**
     * Presses and releases a key on the current screen as the host delivers it. The display is
     * held across both, since a key that quits may end the MIDlet before it is released.
     */
    static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(60);
    }

    /** Picks a command on a screen as the host delivers it. */
    static void command(Command command, Displayable screen) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
        Thread.sleep(60);
    }

    /** Asks the game server stand-in to push a notice to the characters in the world. */
    static void notice(int id, String text) throws Exception {
        new URL("http://127.0.0.1:" + PORT + "/notice?id=" + id + "&text=" + text).openStream().close();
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

    /** Waits for the fade into a mode to end, while which keys are ignored. */
    static void waitForMode(final int mode) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                GameCanvas canvas = MainProg.mainScreen;
                return canvas.mode == mode && !canvas.fadingIn && !canvas.fadingOut;
            }
        });
    }

    static String message() {
        return new String(MainProg.mainScreen.dialogTable[0][0]).trim();
    }

    static void waitForMessage() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return MainProg.mainScreen.dialogTable != null
                        && MainProg.display.getCurrent() == MainProg.mainScreen;
            }
        });
    }

    static RegisterForm openForm(String name, String password) throws Exception {
        waitForMode(0);
        key('2');
        key('2');
        assertEquals(0, MainProg.mainScreen.cursorIndex);
        key('5');
        RegisterForm form = MainProg.registerForm;
        waitFor(new Condition() {
            public boolean holds() {
                return MainProg.display.getCurrent() == MainProg.registerForm;
            }
        });
        form.username.setString(name);
        form.password.setString(password);
        return form;
    }

    static void typeName(final String name) throws Exception {
        key('5');
        waitFor(new Condition() {
            public boolean holds() {
                return MainProg.display.getCurrent() == MainProg.inputBox;
            }
        });
        MainProg.inputBox.setString(name);
        command(MainProg.inputBox.okCommand, MainProg.inputBox);
    }

    /** Registers an account, logs in, creates a character and enters the world with it. */
    static GameCanvas enterWorld(String account, String hero) throws Exception {
        GameCanvas canvas = start();
        key('5');
        RegisterForm form = openForm(account, "pw");
        command(form.registerCmd, form);
        waitForMessage();
        key('5');
        form = openForm(account, "pw");
        command(form.loginCmd, form);
        waitForMode(1);
        key('5');
        key('5');
        waitForMode(41);
        key('5');
        waitForMode(42);
        typeName(hero);
        waitForMessage();
        waitForMode(41);
        key('5');
        key('5');
        waitForMode(5);
        return canvas;
    }
}
