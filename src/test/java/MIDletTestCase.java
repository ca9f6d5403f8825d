import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMIDlet in MicroEmulator without a window, as the phone starts it,
// and hands it keys, taps and commands as the phone does.
public abstract class MIDletTestCase {
    static GameMIDlet midlet;
    static MyGameCanvas canvas;

    static void startGame(String locale) {
        // Must be set before the start, because the MIDlet takes its language from it: "de-DE"
        // gives the German menu.
        System.setProperty("microedition.locale", locale);
        // With the system class loader, the test and the MIDlet see the same classes, so the
        // statics read below are the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.myGameCanvas;
        waitFor("the menu is drawn", () -> MyGameCanvas.maxLettersInLine > 0);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms and fails the test after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // a key press and release; waits until the game loop has read both
    static void press(int gameAction) {
        int keyCode = canvas.getKeyCode(gameAction);
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Waiting for both the latched state and prevKeyState to clear keeps the next press from
        // merging with this one.
        waitFor("the game reads the key", () -> latchedKeys() == 0 && MyGameCanvas.prevKeyState == 0);
    }

    static void pressPound() {
        // '#' has no game action, so this waits on the flag mode changing instead.
        boolean check = canvas.myBoard.getCheck();
        display().keyPressed(Canvas.KEY_POUND);
        display().keyReleased(Canvas.KEY_POUND);
        waitFor("'#' switches flag mode", () -> canvas.myBoard.getCheck() != check);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    static void command(String name) throws Exception {
        Field field = GameMIDlet.class.getDeclaredField(name);
        field.setAccessible(true);
        // Commands are private fields of GameMIDlet. The name must match the field exactly, or
        // getDeclaredField throws.
        display().commandAction((Command) field.get(midlet), display().getCurrent());
    }

    // fire on the menu item at index
    static void selectMenuItem(int index) {
        waitForStatus(1);
        // At most 7 steps, one per menu item. If index is never reached, fire lands on whatever
        // item is selected.
        for (int i = 0; i < 7 && canvas.myGameMenu.getSelected() != index; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    static void waitForStatus(int status) {
        waitFor("status " + status, () -> canvas.getStatus() == status);
    }

    // leaves a game or a dialog through a new game that is quit at once
    static void backToMenu() throws Exception {
        // Status 2 is a game, 4 is game over, and 1 is the menu.
        command("myPlayCommand");
        waitForStatus(2);
        command("myQuitCommand");
        waitForStatus(4);
        press(Canvas.FIRE);
        waitForStatus(1);
    }

    // the first record of a record store, as text
    static String record(String store) throws Exception {
        // Passing false makes this throw when the store does not exist. Record IDs start at 1.
        return new String(RecordStore.openRecordStore(store, false).getRecord(1));
    }

    // puts the entries "name|score|..." in the record store and lets the MIDlet read them
    static void seedHighscores(String entries) throws Exception {
        byte[] bytes = entries.getBytes();
        // setRecord only replaces a record, so record 1 must already exist.
        RecordStore.openRecordStore("highScore", true).setRecord(1, bytes, 0, bytes.length);
        midlet.readHighscore();
    }

    // the lines of the dialog, joined by spaces
    static String dialogText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < MyGameCanvas.msgLines; i++) {
            assertTrue("line longer than the screen: " + MyGameCanvas.msgLine[i],
                    MyGameCanvas.msgLine[i].length() <= MyGameCanvas.maxLettersInLine + 2);
            text.append(i > 0 ? " " : "").append(MyGameCanvas.msgLine[i]);
        }
        return text.toString();
    }

    private static int latchedKeys() {
        try {
            // A private field of the emulator's GameCanvas, reached by reflection.
            Field field = GameCanvas.class.getDeclaredField("latchedKeyState");
            field.setAccessible(true);
            return field.getInt(canvas);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
