import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** Demo play limit: the won games left for the campaign and for the free game, kept in a record store. */
final class Settings {

    static boolean restricted = true;
    static int firstCount = 3;
    static int secondCount = 3;

    static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("demo", true);
            if (store.getNumRecords() > 0) {
                byte[] counts = store.getRecord(1);
                firstCount = counts[0];
                secondCount = counts[1];
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** True while the demo is in force; the tips already shown are then not kept. */
    static boolean isEnabled() {
        return restricted;
    }

    /** Uses up one game of the kind just won. */
    static void apply() {
        if (GameState.slot == -1) {
            secondCount = Math.max(secondCount - 1, 0);
        } else {
            firstCount = Math.max(firstCount - 1, 0);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("demo", true);
            byte[] counts = new byte[] {(byte)firstCount, (byte)secondCount};
            if (store.getNumRecords() > 0) {
                store.setRecord(1, counts, 0, 2);
            } else {
                store.addRecord(counts, 0, 2);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void paintBackground(Graphics g) {
        MenuScreen.drawBackground(g, false);
        GameUtil.drawSprite(g, GameUtil.screenWidth / 2, 0, 0);
    }
}
