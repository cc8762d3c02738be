// Keys and commands for the dialog on screen (HG hands them over while MapController shows a dialog).
public final class DialogInput {
    // commands of the dialog panel's keys: next dialog, skip the skippable ones
    static final int NEXT = 16;
    static final int SKIP = 17;

    private DialogInput() {
    }

    public static void notifyCanvasKey(int command) {
        switch (command) {
        case NEXT:
            MapController.nextDialog();
            break;

        case SKIP:
            MapController.skipDialogs();
            break;
        }
    }

    // keys while a dialog without text (a camera move) is on screen: it takes them all
    public static boolean handleCanvasKey(int action) {
        switch (action) {
        case 6:
        case 7:
            MapController.nextDialog();
            break;

        case 8:
            if (MapController.getCurrentDialog().isSkippable())
                MapController.skipDialogs();
            break;
        }
        return true;
    }
}
