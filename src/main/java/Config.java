/*
 * Holds build switches and screen, font and language settings; gameAreaHeight is 320 less the
 * height of the system small plain font, measured when the class loads.
 */
import javax.microedition.lcdui.Font;

class Config {

    static final boolean DEBUG = false;
    static final boolean DEBUG_DRAW = false;
    static final boolean DEBUG_SOUND = false;
    static final boolean DEMO = false;
    static final boolean TRIAL = false;
    static final boolean USE_3D = true;
    static final boolean CHEATS = false;
    static int screenWidth = 240;
    static int screenHeight = 320;
    public static final String SCENE_PATH = "/scene.m3g";
    static final Font font = Font.getFont(0, 0, 8);
    static boolean isChinese = false;
    static final int fontHeight = font.getHeight();
    static int gameAreaWidth = 240;
    static int gameAreaHeight = 320 - fontHeight;
    static String emptyText = "";
    static String languageOverride = "";

    static final void noop(String s) {
    }

    /**
     * With languageOverride "asia", only the exact, case-sensitive "zh-CN" passes and every other
     * code becomes "en"; otherwise the input comes back unchanged.
     */
    static String mapLanguage(String language) {
        if (languageOverride.equals("asia")) {
            if (language.equals("zh-CN")) {
                return language;
            }
            return "en";
        }
        return language;
    }

    /**
     * Messages.init must have set a language first; the comparison ignores case.
     */
    static void updateChineseFlag() {
        isChinese = Messages.getLanguage().toLowerCase().equals(new String("zh-CN").toLowerCase());
    }
}
