import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SettingsForm extends GameCanvas {

    private static final String headerStore = "SDB_rec0";
    private static final String statsStore = "SDB_rec1";
    private static final String entryStore = "SDB_rec2";
    public static final int MAX_STRING_LENGTH = 15;
    private final String[] labels = new String[]{
        Messages.messages[0xdd], Messages.messages[0xde], Messages.messages[0xdf]
    };
    static int savedMode = 0;
    private final String[] modeLabels = new String[]{
        Messages.messages[0xe0], Messages.messages[0xe1], Messages.messages[0xe2]
    };
    static boolean soundEnabled = true;
    static int savedCount = 3;
    static int savedTotal = 3;
    static int savedFirst = 0;
    static int savedSecond = 0;
    static int mode = 0;
    static boolean flag = false;
    static int hour = 0;
    static final int[] stats = new int[]{
        0, 0, 0, 0, 0, 0, 0
    };
    final Form form;
    private final TextField nameField;
    private final TextField valueField;
    private final TextField extraField;
    int cursor;
    private final int labelCount = labels.length;

    SettingsForm() {
        super.title = Messages.messages[7];
        cursor = 0;
        nameField = new TextField(Messages.messages[0xe3], "", 12, 0);
        valueField = new TextField(Messages.messages[0xe4], "", 12, 0);
        extraField = new TextField(Messages.messages[0xe5], "", 12, 0);
        form = new Form(Messages.messages[0xe6]);
        form.append(nameField);
        form.append(valueField);
        form.append(extraField);
        form.addCommand(App.backCommand);
        form.addCommand(App.nextCommand);
        form.setCommandListener(App.instance);

        try {
            if (!loadSettings()) {
                saveHeader();
                saveStats();
                saveEntries();
            }
        } catch (Exception err) {
        }
    }

    public final void enter() {
        mode = savedMode;
        flag = soundEnabled;
        hour = savedCount;
        App.display.setCurrent(this);
    }

    public final void exit() {
        boolean changed = savedCount != hour;
        savedMode = mode;
        soundEnabled = flag;
        savedCount = hour;
        if (!soundEnabled) {
            SoundPlayer.closeAll();
        }
        try {
            saveHeader();
        } catch (Exception err) {
        }
        if (changed) {
            App.infoScreen.show(Messages.messages[7],
                    ScrollPanel.wrapText(Messages.messages[0xe7], App.mediumFont, GameData.courtWidth - GameData.iconSize, true),
                    false, App.optionsMenu);
        } else {
            App.display.setCurrent(App.optionsMenu);
        }
        if (soundEnabled) {
            boolean playing = false;
            if (App.musicTracks[0].player != null
                    && App.musicTracks[0].player.getState() == 400) {
                playing = true;
            }
            if (!playing) {
                SoundPlayer.prefetch(0);
                if (App.musicTracks[0].player != null) {
                    App.musicTracks[0].player.setLoopCount(-1);
                }
                SoundPlayer.play(0);
            }
        }
    }

    public static final void returnFromEdit() {
        if (savedMode == mode && soundEnabled == flag && savedCount == hour) {
            App.display.setCurrent(App.optionsMenu);
        } else {
            App.display.setCurrent(App.confirmQuitScreen);
        }
    }

    public final void saveAll() {
        try {
            saveHeader();
            saveEntries();
        } catch (Exception err) {
        }
    }

    public final void onPause() {
        try {
            saveHeader();
        } catch (Exception err) {
        }
    }

    public final void drawContent(Graphics g) {
        int labelX = GameData.iconSize + 13;
        int valueX = GameData.courtWidth - 10;
        int startY = GameData.scoreBoardHeight + (ItemList.visibleRows - labelCount + 1) * ItemList.rowHeight / 2;
        if (super.state == 2) {
            ScrollPanel.drawScrollbar(g, cursor, labelCount);
            g.drawImage(App.images[0], labelX + super.slide, startY + cursor * ItemList.rowHeight, Graphics.VCENTER | Graphics.RIGHT);
        }
        int y = startY - App.mediumFontHeight / 2;
        g.setFont(App.mediumFont);
        for (int i = 0; i < labelCount; i++) {
            g.setColor(i == cursor ? 2254489 : 6728396);
            g.drawString(labels[i], labelX + super.slide, y, Graphics.TOP | Graphics.LEFT);
            switch (i) {
                case 0:
                    g.drawString(modeLabels[mode], valueX + super.slide, y, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    g.drawString(flag ? Messages.messages[0xe8] : Messages.messages[0xe9], valueX + super.slide, y, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 2:
                    g.drawString(hour + ":00", valueX + super.slide, y, Graphics.TOP | Graphics.RIGHT);
                    break;
            }
            y += ItemList.rowHeight;
        }
    }

    public final void adjustValue(boolean increase) {
        switch (cursor) {
            case 0:
                if (increase) {
                    mode++;
                    if (mode > 2) {
                        mode = 0;
                    }
                } else {
                    mode--;
                    if (mode < 0) {
                        mode = 2;
                    }
                }
                break;
            case 1:
                flag = !flag;
                break;
            case 2:
                if (increase) {
                    hour++;
                    if (hour > 5) {
                        hour = 1;
                    }
                } else {
                    hour--;
                    if (hour < 1) {
                        hour = 5;
                    }
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        if (super.state != 2) {
            return;
        }
        boolean repaint = true;
        if (ScreenUtil.mappedGameAction(this, keyCode) == Canvas.UP
                || keyCode == Canvas.KEY_NUM2) {
            cursor--;
            if (cursor < 0) {
                cursor = labelCount - 1;
            }
        } else if (ScreenUtil.mappedGameAction(this, keyCode) == Canvas.DOWN
                || keyCode == Canvas.KEY_NUM8) {
            cursor++;
            if (cursor >= labelCount) {
                cursor = 0;
            }
        } else if (ScreenUtil.mappedGameAction(this, keyCode) == Canvas.RIGHT
                || keyCode == Canvas.KEY_NUM6) {
            adjustValue(true);
        } else if (ScreenUtil.mappedGameAction(this, keyCode) == Canvas.LEFT
                || keyCode == Canvas.KEY_NUM4) {
            adjustValue(false);
        } else {
            super.handleGameKey(keyCode);
            repaint = false;
        }
        if (repaint) {
            repaint();
        }
    }

    public final void editEntry(int index) {
        nameField.setString(App.teamNames[index]);
        valueField.setString(App.teamSubtitles[index * 2]);
        extraField.setString(App.teamSubtitles[index * 2 + 1]);
        App.display.setCurrent(form);
    }

    public final void commitEntry(int index) {
        if (nameField.getString().replace('\n', ' ').trim().length() == 0) {
            App.teamNames[index] = GameData.positionNames[index];
        } else {
            App.teamNames[index] = nameField.getString();
        }
        if (valueField.getString().replace('\n', ' ').trim().length() == 0) {
            App.teamSubtitles[index * 2] = GameData.tipTexts[index * 2];
        } else {
            App.teamSubtitles[index * 2] = valueField.getString();
        }
        if (extraField.getString().replace('\n', ' ').trim().length() == 0) {
            App.teamSubtitles[index * 2 + 1] = GameData.tipTexts[index * 2 + 1];
        } else {
            App.teamSubtitles[index * 2 + 1] = extraField.getString();
        }
    }

    public final void resetEntries() {
        int i;
        for (i = 0; i < App.teamCount; i++) {
            App.teamNames[i] = GameData.positionNames[i];
        }
        for (i = 0; i < App.teamCount * 2; i++) {
            App.teamSubtitles[i] = GameData.tipTexts[i];
        }
        try {
            saveEntries();
        } catch (Exception err) {
        }
    }

    public static final void resetStats() {
        if (App.canvas.resumable && App.canvas.difficulty == 1) {
            App.canvas.resumable = false;
        }
        savedTotal = savedCount;
        stats[0] = App.teamCount;
        for (int i = 1; i < stats.length; i++) {
            stats[i] = 0;
        }
        try {
            saveStats();
        } catch (Exception err) {
        }
    }

    public final void recordStats() {
        stats[1]++;
        if (App.canvas.playerScore > App.canvas.opponentScore) {
            if (stats[0] > 1) {
                stats[0]--;
            }
            stats[2]++;
        }
        stats[3] += App.canvas.playerScore;
        if (stats[4] < App.canvas.playerScore) {
            stats[4] = App.canvas.playerScore;
        }
        int playerPower = App.canvas.players[0].twoPointers * 2
                + App.canvas.players[0].threePointers * 3;
        stats[5] += playerPower;
        if (stats[6] < playerPower) {
            stats[6] = playerPower;
        }
        try {
            saveStats();
        } catch (Exception err) {
        }
    }

    private static String readFixedString(DataInputStream dis) throws IOException {
        char[] buf = new char[MAX_STRING_LENGTH];
        for (int i = 0; i < MAX_STRING_LENGTH; i++) {
            buf[i] = dis.readChar();
        }
        int length = 0;
        while (length < MAX_STRING_LENGTH && buf[length] != 0) {
            length++;
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = buf[i];
        }
        return new String(chars);
    }

    static final boolean loadSettings() {
        int count = 0;
        int savedLanguageHash = -1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(headerStore, false);
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    savedLanguageHash = dis.readInt();
                    savedMode = dis.readInt();
                    soundEnabled = dis.readBoolean();
                    savedCount = dis.readInt();
                    savedTotal = dis.readInt();
                    savedFirst = dis.readInt();
                    savedSecond = dis.readInt();
                    for (int i = 0; i < KeyBindingMenu.savedKeys.length; i++) {
                        KeyBindingMenu.savedKeys[i] = dis.readInt();
                    }
                    count++;
                }
            }
            store.closeRecordStore();
            store = RecordStore.openRecordStore(statsStore, false);
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    for (int i = 0; i < stats.length; i++) {
                        stats[i] = dis.readInt();
                    }
                    count++;
                }
            }
            store.closeRecordStore();
            // stored names are only used when saved under the current language
            if (savedLanguageHash == Messages.getLanguage().hashCode()) {
                store = RecordStore.openRecordStore(entryStore, false);
                if (store.getNumRecords() != 0) {
                    byte[] data = store.getRecord(1);
                    if (data != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        for (int i = 0; i < App.teamCount; i++) {
                            App.teamNames[i] = readFixedString(dis);
                            App.teamSubtitles[i * 2 + 0] = readFixedString(dis);
                            App.teamSubtitles[i * 2 + 1] = readFixedString(dis);
                        }
                        count++;
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception err) {
            try {
                store.closeRecordStore();
            } catch (Exception closed) {
            }
            return false;
        }
        System.gc();
        return count == 3;
    }

    private static void writeFixedString(DataOutputStream dos, String s) throws IOException {
        int length = s.length();
        if (length > MAX_STRING_LENGTH) {
            length = MAX_STRING_LENGTH;
        }
        for (int i = 0; i < length; i++) {
            dos.writeChar(s.charAt(i));
        }
        for (int i = length; i < MAX_STRING_LENGTH; i++) {
            dos.writeChar('\u0000');
        }
    }

    static final void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            System.gc();
        } catch (RecordStoreException err) {
            try {
                store.closeRecordStore();
            } catch (Exception closed) {
            }
        }
    }

    final void saveHeader() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int languageHash = Messages.getLanguage().hashCode();
        try {
            dos.writeInt(languageHash);
            dos.writeInt(savedMode);
            dos.writeBoolean(soundEnabled);
            dos.writeInt(savedCount);
            dos.writeInt(savedTotal);
            dos.writeInt(savedFirst);
            dos.writeInt(savedSecond);
            for (int i = 0; i < KeyBindingMenu.savedKeys.length; i++) {
                dos.writeInt(KeyBindingMenu.savedKeys[i]);
            }
        } catch (IOException err) {
        }
        writeRecord(headerStore, baos.toByteArray());
    }

    static final void saveStats() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < stats.length; i++) {
                dos.writeInt(stats[i]);
            }
        } catch (IOException err) {
        }
        writeRecord(statsStore, baos.toByteArray());
    }

    final void saveEntries() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < App.teamCount; i++) {
                writeFixedString(dos, App.teamNames[i]);
                writeFixedString(dos, App.teamSubtitles[i * 2 + 0]);
                writeFixedString(dos, App.teamSubtitles[i * 2 + 1]);
            }
        } catch (IOException err) {
        }
        writeRecord(entryStore, baos.toByteArray());
    }
}
