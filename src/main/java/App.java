/*
 * Runs the MIDlet lifecycle and listens to the commands of every screen it builds. The first
 * startApp sets up fonts, commands and a rank per team, then a new thread shows the splash and
 * hands over to the loading screen; later calls restore sound and put the pause menu over a match
 * on screen. reset builds the match canvas and the menus into static fields, so other classes
 * reach them through App. commandAction routes each command by the screen it came from and, on
 * lists, by which row string was chosen. Small helpers cover random numbers, fixed-point distance,
 * time text and panel drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the splash and the loading screen, builds the screens and acts on every
 * command of them.
 */
public class App extends MIDlet implements CommandListener, Runnable {
    /**
     * Set by the constructor and cleared by destroyApp, so null means the MIDlet has been
     * destroyed; AppTest waits on that.
     */
    static App instance;
    static Display display;
    /**
     * Set by pauseApp and by a command from the match canvas; cleared by resume and by a later
     * startApp unless the canvas or the pause menu was showing.
     */
    static boolean paused;

    /**
     * These screens stay null until reset runs, which is why pauseApp and destroyApp test
     * seasonScreen first.
     */
    static SceneCanvas canvas;
    static ItemList mainMenu;
    static ItemList optionsMenu;
    static ItemList confirmQuitScreen;
    static ItemList homeList;
    static ItemList awayList;
    static ItemList teamsList;
    static PauseMenu pauseScreen;
    static KeyCaptureScreen keyCaptureScreen;
    static KeyBindingMenu keyMenu;
    static ScrollPanel infoScreen;
    static SettingsForm seasonScreen;

    static Command startCommand;
    static Command backCommand;
    static Command nextCommand;
    static Command okCommand;
    static Command pauseCommand;

    static final Image[] images = new Image[GameData.imageNames.length];
    static final BoneAnimation[] animations = new BoneAnimation[GameData.animationNames.length];
    /**
     * BallController checks musicTracks[1].player before calling SoundPlayer.play(1), so the order
     * of these entries matters.
     */
    static final MediaEntry[] musicTracks = {
        new MediaEntry("/music.mid", SoundPlayer.TYPE_MIDI),
        new MediaEntry("/bounce.wav", SoundPlayer.TYPE_WAV),
        new MediaEntry("/steal.wav", SoundPlayer.TYPE_WAV),
        new MediaEntry("/score.wav", SoundPlayer.TYPE_WAV),
        new MediaEntry("/win.wav", SoundPlayer.TYPE_WAV),
        new MediaEntry("/lose.wav", SoundPlayer.TYPE_WAV)
    };

    /** The landscape game area: screenWidth wide, screenHeight high. */
    static int screenWidth;
    static int screenHeight;
    static int contentCenterX;
    static int contentCenterY;
    static int contentTop;

    static Font smallFont;
    static Font mediumFont;
    static Font largeFont;
    static int smallFontHeight;
    static int mediumFontHeight;
    static int largeFontHeight;

    static final int teamCount = 29;
    static final String[] teamNames = new String[teamCount];
    /**
     * Two entries per team, copied from GameData.tipTexts in reset.
     */
    static final String[] teamSubtitles = new String[teamCount * 2];
    /**
     * Rank of each team from 1 for the best, computed once in startApp.
     */
    static final int[] teamOrder = new int[teamCount];

    private static final Random random = new Random();
    private static String[] mainItems;
    private static boolean seasonMatch;
    /**
     * Team row being edited, kept so the team list reopens on it after the settings form closes.
     */
    private static int editIndex;
    /**
     * False only until the first startApp; later calls are resumes after pauseApp.
     */
    private boolean started;

    public App() {
        instance = this;
    }

    protected void startApp() {
        if (started) {
            // Resume after pauseApp: sound state comes back, then a match on screen is covered by
            // the pause menu, whose refresh makes itself current.
            SoundPlayer.restoreState();
            SoundPlayer.resumeAll();
            if (display.getCurrent() == canvas) {
                pauseScreen.refresh();
            } else if (display.getCurrent() != pauseScreen) {
                paused = false;
            }
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        String locale = System.getProperty("microedition.locale");
        // Messages must load before the commands below, whose labels come from Messages.messages;
        // a null locale falls back to en.
        Messages.init(Config.mapLanguage(locale == null ? "en" : locale));
        Config.updateChineseFlag();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFontHeight = smallFont.getHeight();
        mediumFontHeight = mediumFont.getHeight();
        largeFontHeight = largeFont.getHeight();
        startCommand = new Command(Messages.messages[2], Command.EXIT, 1);
        backCommand = new Command(Messages.messages[3], Command.BACK, 1);
        okCommand = new Command(Messages.messages[4], Command.OK, 1);
        nextCommand = new Command(Messages.messages[5], Command.OK, 2);
        pauseCommand = new Command(Messages.messages[6], Command.SCREEN, 1);
        // A team ranks by the summed ratings of its two players.
        int[] rating = new int[teamCount];
        for (int i = 0; i < teamCount; i++) {
            rating[i] = GameData.laneData[i * 8] + GameData.laneData[i * 8 + 4];
        }
        // Rank is 1 plus the teams rated higher, with ties broken by lower index, so ranks run 1
        // to 29 without repeats; ratings 5, 7, 5 give ranks 2, 1, 3.
        for (int i = 0; i < teamCount; i++) {
            teamOrder[i] = 1;
            for (int j = 0; j < teamCount; j++) {
                if (rating[j] > rating[i] || (rating[j] == rating[i] && j < i)) {
                    teamOrder[i]++;
                }
            }
        }
        SoundPlayer.init(musicTracks, musicTracks.length);
        // The splash and loading screen run on their own thread, so startApp returns without
        // waiting for them.
        new Thread(this).start();
    }

    /** Shows the splash, then hands over to the loading screen. */
    public void run() {
        SplashCanvas splash = new SplashCanvas();
        display.setCurrent(splash);
        splash.animateLogo();
        new LoadingCanvas();
    }

    protected void pauseApp() {
        paused = true;
        SoundPlayer.saveState();
        if (seasonScreen != null) {
            seasonScreen.onPause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (seasonScreen != null) {
            seasonScreen.onPause();
        }
        SoundPlayer.closeAll();
        instance = null;
    }

    final void finish(boolean unconditional) {
        destroyApp(unconditional);
        notifyDestroyed();
    }

    /** Builds the match canvas and every screen sized by it. */
    final void reset() {
        canvas = new SceneCanvas();
        canvas.initScene();
        screenWidth = Config.gameAreaHeight;
        screenHeight = Config.gameAreaWidth;
        contentCenterX = screenWidth / 2;
        contentCenterY = screenHeight / 2;
        contentTop = screenHeight;
        GameData.initStrings();
        // The default names, which the settings store then overwrites with the saved ones.
        System.arraycopy(GameData.positionNames, 0, teamNames, 0, teamCount);
        System.arraycopy(GameData.tipTexts, 0, teamSubtitles, 0, teamSubtitles.length);
        ItemList.computeLayout();
        KeyBindingMenu.initLabels();
        keyMenu = new KeyBindingMenu();
        seasonScreen = new SettingsForm();
        String[] m = Messages.messages;
        mainItems = new String[] {m[9], m[10], m[11], m[12], m[13], m[14], m[2]};
        // The menu is built with all seven rows, then loses the row that returns to a paused
        // match; showMainMenu adds it back only while canvas.resumable is true.
        mainMenu = list(m[1], mainItems, startCommand);
        mainMenu.removeItem(m[11]);
        optionsMenu = list(m[12], new String[] {m[7], m[8], m[16], m[17], m[18]}, backCommand);
        confirmQuitScreen = list(m[28], new String[] {m[26], m[27]}, backCommand);
        // The three team lists are given the same teamNames array, and showList sets it again each
        // time one opens.
        homeList = list(m[19], teamNames, backCommand);
        awayList = list(m[20], teamNames, backCommand);
        awayList.showDetail = true;
        teamsList = list(m[16], teamNames, backCommand);
        pauseScreen = new PauseMenu(m[29]);
        pauseScreen.addCommand(okCommand);
        pauseScreen.setCommandListener(this);
        keyCaptureScreen = new KeyCaptureScreen();
        keyCaptureScreen.addCommand(backCommand);
        keyCaptureScreen.setCommandListener(this);
        infoScreen = new ScrollPanel();
        infoScreen.addCommand(backCommand);
        infoScreen.setCommandListener(this);
        keyMenu.addCommand(backCommand);
        keyMenu.addCommand(okCommand);
        keyMenu.setCommandListener(this);
        seasonScreen.addCommand(backCommand);
        seasonScreen.addCommand(nextCommand);
        seasonScreen.setCommandListener(this);
        canvas.addCommand(pauseCommand);
        canvas.setCommandListener(this);
        mainMenu.activeIndex = 0;
        homeList.activeIndex = 1;
        teamsList.activeIndex = 1;
        awayList.activeIndex = 2;
    }

    private ItemList list(String title, String[] items, Command left) {
        ItemList list = new ItemList(title, items);
        list.addCommand(left);
        list.addCommand(okCommand);
        list.setCommandListener(this);
        return list;
    }

    private static void showMainMenu() {
        mainMenu.setItems(mainItems);
        // Row index 2 is m[11], the row that resumes the match.
        if (!canvas.resumable) {
            mainMenu.removeItem(mainItems[2]);
        }
        display.setCurrent(mainMenu);
    }

    private static void showList(ItemList list, int selected) {
        list.setItems(teamNames);
        list.setSelected(selected);
        display.setCurrent(list);
    }

    private static void resume() {
        paused = false;
        display.setCurrent(canvas);
    }

    public void commandAction(Command c, Displayable d) {
        // A GameCanvas may consume a command first; when handleCommand returns false nothing else
        // happens.
        if (d instanceof GameCanvas && !((GameCanvas) d).handleCommand(c)) {
            return;
        }
        // Rows are compared with ==, so they must be the very String objects from
        // Messages.messages; an equal copy would fall through to the last branch of its list.
        String[] m = Messages.messages;
        if (c == startCommand) {
            finish(true);
        } else if (d == canvas) {
            paused = true;
            pauseScreen.refresh();
        } else if (d == infoScreen) {
            infoScreen.returnToPrevious();
        } else if (d == keyCaptureScreen) {
            display.setCurrent(keyMenu);
        } else if (d == keyMenu) {
            if (c == backCommand) {
                display.setCurrent(optionsMenu);
            } else if (keyMenu.cursor == KeyBindingMenu.keys.length) {
                keyMenu.applyKeys();
            } else {
                keyMenu.editSelected();
            }
        } else if (d == seasonScreen) {
            if (c == backCommand) {
                SettingsForm.returnFromEdit();
            } else {
                seasonScreen.exit();
            }
        } else if (d == seasonScreen.form) {
            if (c == nextCommand) {
                seasonScreen.commitEntry(editIndex);
                seasonScreen.saveAll();
            }
            showList(teamsList, editIndex);
        } else if (c == backCommand) {
            // Back from the home list or options goes to the main menu, from the away list to the
            // home list, and from any other list to the options menu.
            display.setCurrent(d == homeList || d == optionsMenu ? mainMenu
                    : d == awayList ? homeList : optionsMenu);
        } else {
            ItemList list = (ItemList) d;
            int selected = list.getSelected();
            String row = list.items[selected];
            if (d == homeList) {
                canvas.homeIndex = selected;
                // The away cursor starts on a team other than home: home 0 gives 1, any other home
                // gives 0.
                showList(awayList, selected == 0 ? 1 : 0);
            } else if (d == awayList) {
                startMatch(selected);
            } else if (d == teamsList) {
                editIndex = selected;
                seasonScreen.editEntry(selected);
            } else if (d == pauseScreen) {
                // PauseMenu.refresh offers m[21] and m[22] during play, m[23] at a break and m[24]
                // when the match ends.
                if (row == m[21]) {
                    resume();
                } else if (row == m[23]) {
                    canvas.setMatchState(1);
                    resume();
                } else {
                    if (row == m[24] && canvas.difficulty == 1) {
                        seasonScreen.recordStats();
                    }
                    // Only m[22] leaves the match resumable, which decides whether showMainMenu
                    // keeps the resume row.
                    canvas.resumable = row == m[22];
                    showMainMenu();
                }
            } else if (d == confirmQuitScreen) {
                if (row == m[26]) {
                    seasonScreen.exit();
                } else {
                    display.setCurrent(optionsMenu);
                }
            } else if (d == optionsMenu) {
                if (row == m[7]) {
                    seasonScreen.enter();
                } else if (row == m[8]) {
                    keyMenu.cancelEdits();
                } else if (row == m[16]) {
                    showList(teamsList, 0);
                } else {
                    if (row == m[17]) {
                        seasonScreen.resetEntries();
                    } else {
                        SettingsForm.resetStats();
                    }
                    // The list stays current, so it slides in again by itself.
                    optionsMenu.showNotify();
                }
            } else if (row == m[9] || row == m[10]) {
                // m[9] and m[10] both lead to team choice; seasonMatch records which, and
                // startMatch passes it on as 1 or 0.
                seasonMatch = row == m[10];
                showList(homeList, canvas.homeIndex);
            } else if (row == m[11]) {
                canvas.resumable = false;
                resume();
            } else if (row == m[12]) {
                display.setCurrent(optionsMenu);
            } else if (row == m[13]) {
                // Help and credits differ only in their text and the flag passed third to show.
                infoScreen.show(m[13], ScrollPanel.wrapText(GameData.helpText, smallFont,
                        GameData.courtWidth - GameData.iconSize, false), false, mainMenu);
            } else if (row == m[14]) {
                infoScreen.show(m[14], ScrollPanel.wrapText(GameData.creditsText, smallFont,
                        GameData.courtWidth - GameData.iconSize, false), true, mainMenu);
            } else {
                // Any other row, which is the last one, m[2], ends the MIDlet.
                finish(true);
            }
        }
    }

    /** Puts the two players of each chosen team on court and starts the match. */
    private static void startMatch(int away) {
        canvas.awayIndex = away;
        int home = canvas.homeIndex;
        // Each team owns two consecutive lanes, team × 2 and team × 2 + 1; home team 3 fills slots
        // 0 and 1 from lanes 6 and 7.
        canvas.players[0].initLane(home * 2);
        canvas.players[1].initLane(home * 2 + 1);
        canvas.players[2].initLane(away * 2);
        canvas.players[3].initLane(away * 2 + 1);
        canvas.startMatch(seasonMatch ? 1 : 0);
        resume();
    }

    /** The menu player wears the texture of the given model. */
    static void setMenuPlayerKit(int index) {
        canvas.playerAppearances[4].setTexture(canvas.kits[index]);
    }

    static int randomInt(int bound) {
        // bound must be positive, or Random.nextInt throws IllegalArgumentException; all callers
        // share one generator.
        return random.nextInt(bound);
    }

    /** Squared distance of x and y, all in 16.16. */
    static int distanceSquared(IntVector3 a, IntVector3 b) {
        // z is ignored, so this is the distance on the ground plane.
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        return FixedMath.mulInt(dx, dx) + FixedMath.mulInt(dy, dy);
    }

    static int distance(IntVector3 a, IntVector3 b) {
        return FixedMath.sqrtFixedInt(distanceSquared(a, b));
    }

    static void fromPolar(IntVector3 out, int length, int angle) {
        // z is always cleared, so the result lies flat; length scales the cosine and sine from
        // FixedMath.
        out.x = FixedMath.mulInt(length, FixedMath.cosDeg(angle));
        out.y = FixedMath.mulInt(length, FixedMath.sinDeg(angle));
        out.z = 0;
    }

    /** Minutes and seconds, such as 2:05. */
    static String formatTime(int ms) {
        // Integer division drops the milliseconds and minutes are not padded: 1999 gives 0:01 and
        // 600000 gives 10:00.
        int seconds = ms / 1000;
        return seconds / 60 + ":" + padTwoDigits(seconds % 60);
    }

    static String padTwoDigits(int n) {
        // Pads only below 10: 7 gives 07, 123 stays 123.
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        // The panel extends 4 pixels left and right and 2 above and below the content; drawRect
        // covers one pixel more than its size, so the border ends one pixel past the fill on the
        // right and bottom.
        g.fillRect(x - 4, y - 2, w + 8, h + 4);
        g.setColor(0x226699);
        g.drawRect(x - 4, y - 2, w + 8, h + 4);
    }
}
