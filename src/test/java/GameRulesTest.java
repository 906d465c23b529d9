/*
 * Drives the game's rule methods directly on the running canvas: each helper sets player, ball and
 * match fields by hand on the host thread through Emulator.onHost, calls one step, pass, shot or
 * score method, and copies the result out. The @Before method returns to the main menu if one
 * already exists and then starts the emulator. As a result, all tests share one App and its
 * canvas, and scores and counters carry over, so assertions compare against values read before the
 * action. Positions and speeds are 16.16 fixed point, 65536 being one unit, and a few private
 * members are reached by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules under the jobs, through the classes as the running game joins them. */
public class GameRulesTest {
    /**
     * Taken from App.canvas after each start; helpers write player and ball fields into it and
     * read the outcome back from it.
     */
    private SceneCanvas match;

    /**
     * Before each test: if a main menu exists from an earlier test, the display is first put back
     * on it, then the emulator is started and the canvas captured.
     */
    @Before
    public void atTheMainMenu() throws Exception {
        if (App.mainMenu != null) {
            back();
        }
        Emulator.start();
        match = App.canvas;
    }

    /**
     * Writes the three coordinates in place, so the vector the object already holds is changed
     * rather than replaced.
     */
    private static void set(IntVector3 v, int x, int y, int z) {
        v.x = x;
        v.y = y;
        v.z = z;
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * so name must be declared there.
     */
    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /**
     * Shows the main menu on the host thread and blocks until it is displayed, so the next step
     * starts from a known screen.
     */
    private static void back() throws Exception {
        Emulator.onHost(() -> App.display.setCurrent(App.mainMenu));
        Emulator.waitShown(App.mainMenu);
    }

    /** Player 0 holds the ball in play; the other three stand far behind it. */
    private void holdAt(int x, int heading) {
        // Puts the match into state 0, the state MatchTest waits for during live play, before
        // anything acts.
        match.state = 0;
        match.ball.setMode(0);
        // Players 1 to 3 go to x = -655360 (ten units back) with y of -393216, 0 and 393216 for i
        // = 1, 2, 3, so none is near player 0 unless a test moves it.
        for (int i = 1; i < 4; i++) {
            set(match.players[i].position, -655360, (i - 2) * 393216, 0);
        }
        AiAgent player = match.players[0];
        // Passing through state 0 first means state 1 is always entered from the same state,
        // whatever the previous test left.
        player.setState(0);
        player.setState(1);
        set(player.position, x, 0, 0);
        player.heading.left = heading;
    }

    /**
     * Holds the ball at x with the given facing, raises the static menuKey flag, runs exactly one
     * step of player 0, and returns the state that step chose. The one-element array carries the
     * result out because a lambda can only capture effectively final locals.
     */
    private int shootFrom(int x, int heading) throws Exception {
        int[] state = new int[1];
        Emulator.onHost(() -> {
            holdAt(x, heading);
            SceneCanvas.menuKey = true;
            match.players[0].step();
            state[0] = match.players[0].state;
        });
        return state[0];
    }

    /**
     * With the basket at GameData.rightOffset.x and facing 102943: two units short gives a state
     * from 9 to 11, four units gives 6, and eight units gives 4. One unit also gives 4, so being
     * too close and too far end in the same state. Turning by PI at two units gives 17 instead.
     */
    @Test
    public void theShotIsChosenByTheBandOfDistanceToTheBasketAndTheFacing() throws Exception {
        int goal = GameData.rightOffset.x;
        int facing = 102943;
        int dunk = shootFrom(goal - 2 * 65536, facing);
        assertTrue(dunk >= 9 && dunk <= 11);
        assertEquals(6, shootFrom(goal - 4 * 65536, facing));
        assertEquals(4, shootFrom(goal - 8 * 65536, facing));
        assertEquals(4, shootFrom(goal - 65536, facing));
        assertEquals(17, shootFrom(goal - 2 * 65536, facing + FixedMath.PI));
        // wrapAngle maps 300000 to -111774 and -300000 to 111774: each is moved by 411774 and
        // comes out with the opposite sign.
        assertEquals(-111774, AiAgent.wrapAngle(300000));
        assertEquals(111774, AiAgent.wrapAngle(-300000));
    }

    /**
     * Player 0 holds the ball at the origin, optionally in running state 2, and receiver player 1
     * stands at (dx, dy). attackTarget(1) is called, and the helper returns player 0's resulting
     * state.
     */
    private int passTo(int dx, int dy, boolean running) throws Exception {
        int[] state = new int[1];
        Emulator.onHost(() -> {
            holdAt(0, 102943);
            if (running) {
                match.players[0].setState(2);
            }
            set(match.players[1].position, dx, dy, 0);
            match.players[0].attackTarget(1);
            state[0] = match.players[0].state;
        });
        return state[0];
    }

    /**
     * Receivers three units away: along +x gives 8 standing and 18 running, along +y gives 14,
     * along -y gives 15, and along -x gives 13.
     */
    @Test
    public void aPassIsChosenByWhereTheReceiverStands() throws Exception {
        assertEquals(8, passTo(196608, 0, false));
        assertEquals(18, passTo(196608, 0, true));
        assertEquals(14, passTo(0, 196608, false));
        assertEquals(15, passTo(0, -196608, false));
        assertEquals(13, passTo(-196608, 0, false));
    }

    /** Player 0 holds the ball facing heading, player 2 stands one unit behind it, and player 0 runs to target. */
    private int rally(int heading, int target) throws Exception {
        // rallyTo is private, so it is looked up and opened by reflection on each call.
        Method rallyTo = AiAgent.class.getDeclaredMethod("rallyTo", int.class);
        rallyTo.setAccessible(true);
        int[] state = new int[1];
        Emulator.onHost(() -> {
            holdAt(0, heading);
            set(match.players[2].position, 65536, 0, 0);
            // Method.invoke throws checked exceptions that the host-thread lambda cannot declare,
            // so they are rethrown unchecked.
            try {
                rallyTo.invoke(match.players[0], target);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            state[0] = match.players[0].state;
        });
        return state[0];
    }

    /**
     * Heading 300000 with player 2 one unit along +x: running toward 102943 gives state 24, while
     * running toward -100000 gives 2, the running state passTo sets.
     */
    @Test
    public void aLeaderBacksOffOnlyWhenTurningRoundWithADefenderBehind() throws Exception {
        assertEquals(24, rally(300000, 102943));
        assertEquals(2, rally(300000, -100000));
    }

    /** Player 2 tries a steal on player 0 as its animation goes from one tick to the next. */
    private boolean steal(int fromTick, int toTick) throws Exception {
        boolean[] stolen = new boolean[1];
        Emulator.onHost(() -> {
            holdAt(0, 102943);
            // The ball's cooldown is cleared so that it cannot block the steal being tested.
            match.ball.cooldown = 0;
            set(match.ball.position, 0, 0, 0);
            AiAgent thief = match.players[2];
            set(thief.position, 32768, 0, 0);
            // State 3 is the steal. tick and activeLanes.seek set the span the single step covers,
            // from fromTick to toTick.
            thief.setState(3);
            thief.tick = fromTick;
            thief.activeLanes.seek(toTick);
            thief.step();
            // Ball mode 2 is read as the ball having been taken.
            stolen[0] = match.ball.mode == 2;
        });
        return stolen[0];
    }

    /**
     * Only a step whose span holds the steal's mark takes the ball: 30000 to 40000 does, while
     * 10000 to 30000 and 36000 to 40000 do not.
     */
    @Test
    public void aStealTakesTheBallOnlyAsItsAnimationCrossesItsMark() throws Exception {
        assertFalse(steal(10000, 30000));
        assertFalse(steal(36000, 40000));
        // stealCount persists across calls and tests, so it is read just before the successful
        // try.
        int steals = match.players[2].stealCount;
        assertTrue(steal(30000, 40000));
        assertEquals(steals + 1, match.players[2].stealCount);
    }

    /** Player 1 jumps at player 2's shot while the ball rises or falls. */
    private void jumpAtShot(int ballSpeedZ) throws Exception {
        Emulator.onHost(() -> {
            match.state = 0;
            // Mode 4 with targetIndex 2 and distance 65536 makes this a close shot by player 2. A
            // falling ball scores 2 from it.
            match.ball.setMode(4);
            match.ball.targetIndex = 2;
            match.ball.distance = 65536;
            AiAgent defender = match.players[1];
            set(defender.position, 0, 0, 0);
            set(match.ball.position, 32768, 0, 196608);
            // Only the vertical speed differs between the two calls; its sign decides whether the
            // ball is rising or falling.
            match.ball.velocity.z = ballSpeedZ;
            defender.setState(0);
            // State 5 is the jump, stepped over ticks 30000 to 40000, the same span that lets a
            // steal succeed.
            defender.setState(5);
            defender.tick = 30000;
            defender.activeLanes.seek(40000);
            defender.step();
        });
    }

    /**
     * A rising ball is blocked: clearanceCount rises, no points are added and the ball mode
     * becomes 1. A falling ball counts, adding 2 to the baseline, which the block left unchanged.
     */
    @Test
    public void aRisingShotIsBlockedAndAFallingOneCounts() throws Exception {
        int blocks = match.players[1].clearanceCount;
        int points = match.opponentScore;
        jumpAtShot(4000);
        assertEquals(blocks + 1, match.players[1].clearanceCount);
        assertEquals(points, match.opponentScore);
        assertEquals(1, match.ball.mode);
        jumpAtShot(-4000);
        assertEquals(points + 2, match.opponentScore);
    }

    /** One frame of the ball's flight from the given point and speed. */
    private static void fly(BallController ball, int mode, int x, int z, int speedX, int speedZ) {
        ball.setMode(mode);
        set(ball.position, x, 0, z);
        set(ball.velocity, speedX, 0, speedZ);
        ball.updatePhysics();
    }

    /** Player 0's shot from beyond the arc drops through the rim, going in at the given chance. */
    private static void dropThroughRim(BallController ball, int chance) {
        // targetIndex 0 and distance 500000 make this player 0's shot from far out, which scores
        // 3. threshold carries the chance, and only 100 and -1 are used here.
        ball.targetIndex = 0;
        ball.distance = 500000;
        ball.threshold = chance;
        // Starts 1000 above the rim point with no speed, so one update drops the ball through.
        fly(ball, 4, GameData.rightOffset.x, GameData.rightOffset.z + 1000, 0, 0);
    }

    /**
     * Traced values: from 1000 short of x = 917504 at speed 5000, the ball stops at 917504 with
     * its x speed reversed to -5000, and one frame takes its z speed from 0 to -1536. Hitting the
     * floor at -20000 keeps mode 5 and leaves it rising at 15075, while -3000 ends the flight with
     * mode -1. A chance of 100 adds 3 points, and -1 leaves mode 6.
     */
    @Test
    public void theBallFallsBouncesOffTheWallsAndTheFloorAndTheRimDecides() throws Exception {
        BallController ball = match.ball;
        int[] seen = new int[8];
        Emulator.onHost(() -> {
            match.state = 0;
            fly(ball, 4, 917504 - 1000, 65536, 5000, 0);
            seen[0] = ball.position.x;
            seen[1] = ball.velocity.x;
            seen[2] = ball.velocity.z;
            // A fast fall keeps a rebound alive; a slow one ends the flight.
            fly(ball, 5, 0, 1000, 0, -20000);
            seen[3] = ball.mode;
            seen[4] = ball.velocity.z;
            fly(ball, 4, 0, 1000, 0, -3000);
            seen[5] = ball.mode;
            // Through the rim: a sure shot from far scores 3, a hopeless one bounces out.
            seen[6] = match.playerScore;
            dropThroughRim(ball, 100);
            seen[6] = match.playerScore - seen[6];
            dropThroughRim(ball, -1);
            seen[7] = ball.mode;
        });
        assertArrayEquals(new int[] {917504, -5000, -1536, 5, 15075, -1, 3, 6}, seen);
        // After the missed shot, the ball is moving toward negative x.
        assertTrue(ball.velocity.x < 0);
    }

    /**
     * The false call at distance 0 counts a two-pointer and a dunk for player 0. Player 2 at
     * 500000 counts a three and at 300000 a two, so opponentScore gains 5. Scoring leaves the
     * match in state 2. lookupTable is pinned at four sample points, and a second argument of 0
     * gives 0.
     */
    @Test
    public void basketsScoreTwoThreeOrADunk() throws Exception {
        AiAgent home = match.players[0];
        AiAgent away = match.players[2];
        int[] before = {match.playerScore, match.opponentScore, home.twoPointers, home.dunks, away.threePointers, away.twoPointers};
        Emulator.onHost(() -> {
            match.ball.targetIndex = 0;
            match.ball.distance = 0;
            match.scoreBasket(false);
            match.ball.targetIndex = 2;
            match.ball.distance = 500000;
            match.scoreBasket(true);
            match.ball.targetIndex = 2;
            match.ball.distance = 300000;
            match.scoreBasket(true);
        });
        assertEquals(before[0] + 2, match.playerScore);
        assertEquals(before[1] + 5, match.opponentScore);
        assertEquals(before[2] + 1, home.twoPointers);
        assertEquals(before[3] + 1, home.dunks);
        assertEquals(before[4] + 1, away.threePointers);
        assertEquals(before[5] + 1, away.twoPointers);
        assertEquals(2, match.state);
        assertEquals(80, SceneCanvas.lookupTable(100000, 1));
        assertEquals(70, SceneCanvas.lookupTable(200000, 2));
        assertEquals(5, SceneCanvas.lookupTable(2000000, 4));
        assertEquals(0, SceneCanvas.lookupTable(100000, 0));
    }

    /**
     * With savedCount 2 and savedTotal 4, the timer starts at 120000 and is still 120000 after
     * four state-1 changes. The fifth, an extra period, gives 60000, half of that. startMatch(1)
     * gives 240000. In state 7 after quarter 4, a tie keeps m[23], the row MatchTest picks to go
     * on, as the first item, and a lead shows m[24]. After quarter 3, m[23] shows whatever the
     * score.
     */
    @Test
    public void quartersTakeTheSetLengthExtraPeriodsHalfAndTheEndNeedsAWinner() throws Exception {
        String[] m = Messages.messages;
        int[] timers = new int[4];
        Emulator.onHost(() -> {
            SettingsForm.savedCount = 2;
            SettingsForm.savedTotal = 4;
            match.startMatch(0);
            timers[0] = match.quarterTimer;
            match.setMatchState(1);
            match.setMatchState(1);
            match.setMatchState(1);
            match.setMatchState(1);
            timers[1] = match.quarterTimer;
            match.setMatchState(1);
            timers[2] = match.quarterTimer;
            match.startMatch(1);
            timers[3] = match.quarterTimer;
        });
        assertArrayEquals(new int[] {120000, 120000, 60000, 240000}, timers);
        String[][] rows = new String[3][];
        Emulator.onHost(() -> {
            match.state = 7;
            match.quarter = 4;
            match.playerScore = match.opponentScore = 10;
            App.pauseScreen.refresh();
            rows[0] = App.pauseScreen.items;
            match.playerScore = 12;
            App.pauseScreen.refresh();
            rows[1] = App.pauseScreen.items;
            match.quarter = 3;
            App.pauseScreen.refresh();
            rows[2] = App.pauseScreen.items;
        });
        // assertSame requires the very string objects from Messages.messages, not equal copies.
        assertSame(m[23], rows[0][0]);
        assertSame(m[24], rows[1][0]);
        assertSame(m[23], rows[2][0]);
        back();
    }

    /**
     * leftHold is private and is set to 23800, just short of the limit the test name gives. Once
     * the canvas is shown and unpaused, the running game must reach state 3 within the wait of 5.
     */
    @Test
    public void holdingTheBall24SecondsGivesItToTheOtherSide() throws Exception {
        Emulator.onHost(() -> {
            // Each player gets its lane set up before the match starts.
            for (int i = 0; i < 4; i++) {
                match.players[i].initLane(i);
            }
            match.startMatch(0);
            match.setMatchState(0);
            match.quarterTimer = 60000;
            match.ball.setMode(0);
            try {
                Field hold = SceneCanvas.class.getDeclaredField("leftHold");
                hold.setAccessible(true);
                hold.setInt(match, 23800);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The canvas only advances the hold while it is current and the app is not paused.
            App.paused = false;
            App.display.setCurrent(match);
        });
        Emulator.waitFor(() -> match.state == 3, 5);
        back();
    }

    /**
     * Giving action 0 the key of action 1 leaves action 1 at 1000, and applyKeys then saves
     * nothing, so savedKeys[0] keeps left. Giving action 1 the key left completes a swap, which is
     * applied and read back through keyToActionIndex. A key with no game action brings up the info
     * screen and leaves keys[1] as it was.
     */
    @Test
    public void twoUnassignedActionsAreRefusedAndASwapIsApplied() throws Exception {
        KeyBindingMenu menu = App.keyMenu;
        int left = KeyBindingMenu.savedKeys[0];
        int right = KeyBindingMenu.savedKeys[1];
        Emulator.onHost(() -> {
            menu.cancelEdits();
            menu.cursor = 0;
            menu.assignKey(right);
            menu.applyKeys();
        });
        assertEquals(1000, KeyBindingMenu.keys[1]);
        assertEquals(left, KeyBindingMenu.savedKeys[0]);
        Emulator.onHost(() -> {
            menu.cursor = 1;
            menu.assignKey(left);
            menu.applyKeys();
        });
        assertEquals(right, KeyBindingMenu.savedKeys[0]);
        assertEquals(left, KeyBindingMenu.savedKeys[1]);
        assertEquals(1, KeyBindingMenu.keyToActionIndex(match, Emulator.keyFor(match, left)));
        // A key with no game action is refused with a message and binds nothing.
        Emulator.onHost(() -> menu.assignKey(0));
        Emulator.waitShown(App.infoScreen);
        assertEquals(left, KeyBindingMenu.keys[1]);
        back();
    }

    /**
     * Settings, stats and team names written by saveAll and saveStats come back after the statics
     * are overwritten. If the file was saved while another language was loaded, loadSettings
     * returns false and leaves the names untouched. The 241-line message file is the count
     * RulesTest shows Messages accepts.
     */
    @Test
    public void settingsStatsAndNamesRoundTripAndNamesNeedTheSameLanguage() throws Exception {
        SettingsForm.savedMode = 2;
        SettingsForm.stats[3] = 77;
        App.teamNames[5] = "Round Trip";
        App.seasonScreen.saveAll();
        SettingsForm.saveStats();
        SettingsForm.savedMode = 0;
        SettingsForm.stats[3] = 0;
        App.teamNames[5] = "x";
        assertTrue(SettingsForm.loadSettings());
        assertEquals(2, SettingsForm.savedMode);
        assertEquals(77, SettingsForm.stats[3]);
        assertEquals("Round Trip", App.teamNames[5]);

        RulesTest.write("lang/messages-zz.txt", RulesTest.messages("L", 241));
        Messages.init("zz");
        App.seasonScreen.onPause();
        Messages.init("en");
        App.teamNames[5] = "x";
        assertFalse(SettingsForm.loadSettings());
        assertEquals("x", App.teamNames[5]);
    }

    /**
     * A width that fits "one two " splits before "three". CRLF and LF both end lines, and an empty
     * line stays as "". mapGameKey turns the four directions a quarter, UP to RIGHT to DOWN to
     * LEFT to UP. FIRE is unchanged, and KEY_NUM1 becomes KEY_NUM7.
     */
    @Test
    public void textWrapsAtSpacesAndBreaksAndKeysTurnAQuarter() throws Exception {
        javax.microedition.lcdui.Font font = App.smallFont;
        assertArrayEquals(new String[] {"one two", "three"},
                ScreenUtil.wrapText("one two three", font, font.stringWidth("one two ")));
        assertArrayEquals(new String[] {"a", "b", "", "c"}, ScreenUtil.wrapText("a\r\nb\n\nc", font, 500));
        assertEquals(Canvas.RIGHT, ScreenUtil.mapGameKey(Canvas.UP));
        assertEquals(Canvas.UP, ScreenUtil.mapGameKey(Canvas.LEFT));
        assertEquals(Canvas.DOWN, ScreenUtil.mapGameKey(Canvas.RIGHT));
        assertEquals(Canvas.LEFT, ScreenUtil.mapGameKey(Canvas.DOWN));
        assertEquals(Canvas.FIRE, ScreenUtil.mapGameKey(Canvas.FIRE));
        assertEquals(Canvas.KEY_NUM7, ScreenUtil.mapGameKey(Canvas.KEY_NUM1));
    }

    /**
     * UP on the first row wraps to the last row and scrolls to the last full page, and DOWN wraps
     * back to 0. setSelected centres the row, capped at the last full page. Removing the selected
     * last item moves the selection up, and a list shorter than one page never scrolls. The scroll
     * panel stays at minPos on UP, stops at maxPos while DOWN is held, and stays on screen there.
     */
    @Test
    public void listsWrapAndKeepTheCursorInViewAndTextStopsAtItsEnds() throws Exception {
        ItemList list = App.teamsList;
        Emulator.onHost(() -> App.display.setCurrent(list));
        Emulator.waitShown(list);
        Emulator.press(Canvas.UP);
        assertEquals(App.teamCount - 1, list.getSelected());
        assertEquals(App.teamCount - ItemList.visibleRows, list.topIndex);
        Emulator.press(Canvas.DOWN);
        assertEquals(0, list.getSelected());
        assertEquals(0, list.topIndex);
        list.setSelected(20);
        assertEquals(Math.min(20 - ItemList.visibleRows / 2 + 1, App.teamCount - ItemList.visibleRows), list.topIndex);
        ItemList few = new ItemList("", new String[] {"a", "b"});
        few.setSelected(1);
        few.removeItem(few.items[1]);
        assertEquals(1, few.visibleCount);
        assertEquals(0, few.getSelected());
        String[] rows = new String[ItemList.visibleRows - 1];
        Arrays.fill(rows, "a");
        few.setItems(rows);
        few.setSelected(rows.length - 1);
        assertEquals(0, few.topIndex);

        ScrollPanel panel = App.infoScreen;
        Emulator.onHost(() -> panel.show("", ScrollPanel.wrapText(GameData.helpText, App.smallFont, 100, false), false, App.mainMenu));
        Emulator.waitShown(panel);
        int min = field(panel, "minPos");
        int max = field(panel, "maxPos");
        Emulator.press(Canvas.UP);
        // The pause gives a held key time to move the panel if it were going to.
        Thread.sleep(300);
        assertEquals(min, field(panel, "scrollPos"));
        Emulator.press(Canvas.DOWN);
        Emulator.waitFor(() -> field(panel, "scrollPos") == max, 30);
        Thread.sleep(300);
        assertEquals(max, field(panel, "scrollPos"));
        assertSame(panel, App.display.getCurrent());
        Emulator.release(Canvas.DOWN);
        back();
    }
}
