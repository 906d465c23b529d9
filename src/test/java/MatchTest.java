import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MatchTest {
    /** At a break the pass key opens the in-match menu, which goes on to the next quarter. */
    private static void nextQuarter(SceneCanvas match) throws Exception {
        int quarter = match.quarter;
        Emulator.press(Canvas.GAME_A);
        Emulator.choose(App.pauseScreen, Messages.messages[23]);
        Emulator.waitFor(() -> App.display.getCurrent() == match);
        assertEquals(quarter + 1, match.quarter);
    }

    @Test
    public void aMatchPlaysWithTheKeysToAScoreAQuarterBreakAndThePauseMenu() throws Exception {
        Emulator.start();
        String[] m = Messages.messages;
        SettingsForm.savedCount = 1;
        SceneCanvas match = Emulator.startMatch(m[9], 3, 5);
        assertEquals(0, match.difficulty);
        assertEquals(App.teamSubtitles[6], match.players[0].playerName);
        assertEquals(App.teamSubtitles[11], match.players[3].playerName);
        // Once a player holds the ball, the user's player runs while a direction key is held.
        Emulator.waitFor(() -> match.state == 0 && match.ball.mode >= 0 && match.ball.mode <= 3);
        int x = match.players[0].position.x;
        int y = match.players[0].position.y;
        Emulator.press(Canvas.LEFT);
        Thread.sleep(3000);
        Emulator.release(Canvas.LEFT);
        assertTrue(App.distanceSquared(match.players[0].position, new IntVector3(x, y, 0)) > 65536);

        // The computer plays on until a basket; a quarter that ends first leads to the next one.
        while (match.playerScore + match.opponentScore == 0) {
            Emulator.waitFor(() -> match.playerScore + match.opponentScore > 0 || match.state == 7, 120);
            if (match.state == 7) {
                nextQuarter(match);
            }
        }
        Emulator.endQuarter(match);
        nextQuarter(match);

        // The pause command opens the menu; leaving keeps the match to continue.
        Emulator.waitFor(() -> match.state == 0, 120);
        Emulator.command(App.pauseCommand);
        assertTrue(App.paused);
        Emulator.choose(App.pauseScreen, m[22]);
        Emulator.waitShown(App.mainMenu);
        assertSame(m[11], App.mainMenu.items[2]);
        Emulator.choose(App.mainMenu, m[11]);
        Emulator.waitFor(() -> App.display.getCurrent() == match && !App.paused);
    }
}
