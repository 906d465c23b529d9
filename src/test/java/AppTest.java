/*
 * Starts the game headless through Emulator and checks the main menu: the cursor begins on row 0,
 * steps down to 1, wraps to the last row after two presses up, and choosing the row holding
 * Messages.messages[2] destroys the MIDlet, which clears App.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AppTest {
    @Test
    public void startsToTheMainMenuWhichMovesWithTheKeysAndExitEndsIt() throws Exception {
        Emulator.start();
        assertSame(App.mainMenu, App.display.getCurrent());
        assertEquals(0, App.mainMenu.getSelected());
        Emulator.press(Canvas.DOWN);
        assertEquals(1, App.mainMenu.getSelected());
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.UP);
        assertEquals(App.mainMenu.count - 1, App.mainMenu.getSelected());

        Emulator.choose(App.mainMenu, Messages.messages[2]);
        Emulator.waitFor(() -> App.instance == null);
        assertNull(App.instance);
    }
}
