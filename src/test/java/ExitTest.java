/*
 * Closes the help with 5, then moves down twice to the third title item and confirms that picking
 * it asks the host to end MainProg.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void titleItemThreeQuits() throws Exception {
        Emulator.start();
        Emulator.key('5');
        Emulator.key('8');
        Emulator.key('8');
        Emulator.key('5');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.destroyed;
            }
        });
    }
}
