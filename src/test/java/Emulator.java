import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Starts the game the way the host does, in MicroEmulator without a window, and drives it as a
 * user would: keys and commands go through the host's event thread.
 */
final class Emulator {
    private static final int[] GAME_ACTIONS = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN,
        Canvas.FIRE, Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D};

    /** Starts the game once per test process and waits for the main menu. */
    static void start() throws Exception {
        if (App.mainMenu != null) {
            waitShown(App.mainMenu);
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> {
            try {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "App"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(() -> App.mainMenu != null && App.display.getCurrent() == App.mainMenu);
        waitShown(App.mainMenu);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 60);
    }

    static void waitFor(Condition condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the screen is current and has slid in, so it takes keys. */
    static void waitShown(Displayable d) throws Exception {
        waitFor(() -> App.display.getCurrent() == d && (!(d instanceof GameCanvas) || ((GameCanvas) d).state == GameCanvas.STATE_SHOWN));
    }

    static void onHost(Runnable r) throws Exception {
        final boolean[] done = {false};
        App.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** The key code of the current canvas that the game reads as the given turned action. */
    static int keyFor(Canvas canvas, int action) {
        for (int i = 0; i < GAME_ACTIONS.length; i++) {
            if (ScreenUtil.mapGameKey(GAME_ACTIONS[i]) == action) {
                return canvas.getKeyCode(GAME_ACTIONS[i]);
            }
        }
        throw new IllegalArgumentException("no key for " + action);
    }

    static void press(int action) throws Exception {
        key("keyPressed", action);
    }

    static void release(int action) throws Exception {
        key("keyReleased", action);
    }

    /** Calls the current canvas's key handler with a key code that maps to the turned action. */
    static void key(String handler, int action) throws Exception {
        Canvas canvas = (Canvas) App.display.getCurrent();
        Integer code = new Integer(keyFor(canvas, action));
        java.lang.reflect.Method m = null;
        for (Class c = canvas.getClass(); m == null; c = c.getSuperclass()) {
            try {
                m = c.getDeclaredMethod(handler, new Class[] {int.class});
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        m.setAccessible(true);
        java.lang.reflect.Method handle = m;
        onHost(() -> {
            try {
                handle.invoke(canvas, new Object[] {code});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static void command(Command c) throws Exception {
        Displayable d = App.display.getCurrent();
        onHost(() -> App.instance.commandAction(c, d));
    }

    /** Picks the two teams from the lists, after the match row of the main menu. */
    static SceneCanvas startMatch(String row, int home, int away) throws Exception {
        choose(App.mainMenu, row);
        choose(App.homeList, App.teamNames[home]);
        choose(App.awayList, App.teamNames[away]);
        waitFor(() -> App.display.getCurrent() == App.canvas);
        return App.canvas;
    }

    /** Cuts the running quarter short and waits for its break. */
    static void endQuarter(SceneCanvas match) throws Exception {
        waitFor(() -> match.state == 0, 120);
        onHost(() -> match.quarterTimer = 100);
        waitFor(() -> match.state == 7);
    }

    /** Moves the list's cursor to the row and fires, as the keys do. */
    static void choose(ItemList list, String row) throws Exception {
        waitShown(list);
        while (list.items[list.getSelected()] != row) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }
}
