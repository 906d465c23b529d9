/*
 * Plays a full match through the emulator and checks its effect on the settings stats. The test
 * opens the options menu from the main menu and leaves it, then starts a match at difficulty 1. It
 * ends the first three quarters from the pause screen and gives the player a two-point lead before
 * the fourth ends. It expects stats[0] to drop by one, stats[2] to read 1, and the new rank to
 * survive a reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SeasonTest {
    @Test
    public void aSeasonWinRaisesTheRankAndKeepsIt() throws Exception {
        Emulator.start();
        String[] m = Messages.messages;
        Emulator.choose(App.mainMenu, m[12]);
        Emulator.choose(App.optionsMenu, m[18]);
        Emulator.waitShown(App.optionsMenu);
        Emulator.command(App.backCommand);
        int rank = SettingsForm.stats[0];
        assertEquals(App.teamCount, rank);
        SceneCanvas match = Emulator.startMatch(m[10], 0, 1);
        assertEquals(1, match.difficulty);
        for (int quarter = 1; quarter < 4; quarter++) {
            Emulator.endQuarter(match);
            Emulator.command(App.pauseCommand);
            Emulator.choose(App.pauseScreen, m[23]);
        }
        Emulator.waitFor(() -> match.state == 0, 120);
        // The lead is set just before the last quarter ends, so the final score is decided here.
        Emulator.onHost(() -> match.playerScore = match.opponentScore + 2);
        Emulator.endQuarter(match);
        assertEquals(4, match.quarter);
        Emulator.command(App.pauseCommand);
        Emulator.choose(App.pauseScreen, m[24]);
        Emulator.waitShown(App.mainMenu);
        assertEquals(rank - 1, SettingsForm.stats[0]);
        assertEquals(1, SettingsForm.stats[2]);

        // Zeroing the in-memory rank first means the next check passes only if loadSettings reads
        // the saved value back.
        SettingsForm.stats[0] = 0;
        assertTrue(SettingsForm.loadSettings());
        assertEquals(rank - 1, SettingsForm.stats[0]);
    }
}
