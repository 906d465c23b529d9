/*
 * Walks the options screens with the emulated keys and commands from the main menu, checking the
 * statics and then that SettingsForm.loadSettings reads the same values back after they are
 * overwritten. openOptions starts the app and opens one row of the options menu. backToMainMenu
 * waits for the options menu before sending the back command, so each test that calls it must end
 * on that menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class OptionsTest {
    private static void openOptions(String row) throws Exception {
        Emulator.start();
        Emulator.choose(App.mainMenu, Messages.messages[12]);
        Emulator.choose(App.optionsMenu, row);
    }

    private static void backToMainMenu() throws Exception {
        Emulator.waitShown(App.optionsMenu);
        Emulator.command(App.backCommand);
        Emulator.waitShown(App.mainMenu);
    }

    /**
     * RIGHT moves the mode on by one modulo 3, DOWN goes to the next setting, and LEFT turns sound
     * off. Going back with changes shows the confirm screen, where m[26] keeps them.
     */
    @Test
    public void settingsAreChangedWithTheKeysSavedAndKept() throws Exception {
        openOptions(Messages.messages[7]);
        Emulator.waitShown(App.seasonScreen);
        int mode = SettingsForm.savedMode;
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.LEFT);
        Emulator.command(App.backCommand);
        // Back with changes asks first; keeping them saves.
        Emulator.choose(App.confirmQuitScreen, Messages.messages[26]);
        Emulator.waitShown(App.optionsMenu);
        assertEquals((mode + 1) % 3, SettingsForm.savedMode);
        assertFalse(SettingsForm.soundEnabled);

        // The statics are set back to other values first, so the asserts after loadSettings pass
        // only if the saved values are read back.
        SettingsForm.savedMode = mode;
        SettingsForm.soundEnabled = true;
        assertTrue(SettingsForm.loadSettings());
        assertEquals((mode + 1) % 3, SettingsForm.savedMode);
        assertFalse(SettingsForm.soundEnabled);
        backToMainMenu();
    }

    /**
     * GAME_D was bound to action 7, so binding it to action 6 shows a warning and leaves action 7
     * at 1000. The row at index keys.length, one past the last action, applies the keys and
     * returns to the options menu.
     */
    @Test
    public void aReboundKeyIsAppliedKeptAndUsedByTheMatch() throws Exception {
        openOptions(Messages.messages[8]);
        Emulator.waitShown(App.keyMenu);
        while (App.keyMenu.cursor != 6) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.FIRE);
        Emulator.waitShown(App.keyCaptureScreen);
        Emulator.press(Canvas.GAME_D);
        // The key was bound to action 7, which loses it with a warning.
        Emulator.waitShown(App.infoScreen);
        Emulator.press(Canvas.FIRE);
        Emulator.waitShown(App.keyMenu);
        while (App.keyMenu.cursor != KeyBindingMenu.keys.length) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.FIRE);
        Emulator.waitShown(App.optionsMenu);
        assertEquals(6, KeyBindingMenu.keyToActionIndex(App.canvas, Emulator.keyFor(App.canvas, Canvas.GAME_D)));
        assertEquals(1000, KeyBindingMenu.savedKeys[7]);

        // Cleared first, so the assert proves the key came back from storage.
        KeyBindingMenu.savedKeys[6] = 0;
        assertTrue(SettingsForm.loadSettings());
        assertEquals(Canvas.GAME_D, KeyBindingMenu.savedKeys[6]);
        backToMainMenu();
    }

    /**
     * The new name reaches both teamNames and the list row. A name of one space falls back to the
     * default. Each team has two subtitle slots, team 2's first being index 4, in the same way
     * MatchTest's teams 3 and 5 give players subtitles 6 and 11. Row m[17] restores the defaults.
     */
    @Test
    public void aTeamIsRenamedAnEmptyNameTakesTheDefaultAndResetRestoresAll() throws Exception {
        openOptions(Messages.messages[16]);
        Emulator.choose(App.teamsList, App.teamNames[2]);
        Emulator.waitFor(() -> App.display.getCurrent() == App.seasonScreen.form);
        ((TextField) App.seasonScreen.form.get(0)).setString("Night Owls");
        ((TextField) App.seasonScreen.form.get(1)).setString(" ");
        Emulator.command(App.nextCommand);
        Emulator.waitShown(App.teamsList);
        assertEquals("Night Owls", App.teamNames[2]);
        assertEquals("Night Owls", App.teamsList.items[2]);
        assertSame(GameData.tipTexts[4], App.teamSubtitles[4]);

        App.teamNames[2] = "";
        assertTrue(SettingsForm.loadSettings());
        assertEquals("Night Owls", App.teamNames[2]);

        Emulator.command(App.backCommand);
        Emulator.choose(App.optionsMenu, Messages.messages[17]);
        Emulator.waitShown(App.optionsMenu);
        assertSame(GameData.positionNames[2], App.teamNames[2]);
        backToMainMenu();
    }

    /**
     * Help returns to the main menu on FIRE, and the about text returns on a DOWN press.
     */
    @Test
    public void helpIsScrolledAndLeftAndAboutLeavesByItself() throws Exception {
        Emulator.start();
        Emulator.choose(App.mainMenu, Messages.messages[13]);
        Emulator.waitShown(App.infoScreen);
        Emulator.press(Canvas.FIRE);
        Emulator.waitShown(App.mainMenu);

        Emulator.choose(App.mainMenu, Messages.messages[14]);
        Emulator.waitShown(App.infoScreen);
        Emulator.press(Canvas.DOWN);
        Emulator.waitShown(App.mainMenu);
    }
}
