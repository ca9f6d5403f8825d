/*
 * Drives the English menu of the running game through the emulator: the item labels, the sound
 * switch and its stored option, the help and about dialogs with their scrolling, the site link,
 * and the hall of fame with its reset. The tests share one MIDlet and run in name order, each
 * leaving the menu (status 1) for the next. Status 8 is the message dialog and 6 the hall of fame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MIDletTestCase {
    static ResourceManager texts;
    static Vector messages = new Vector();

    @BeforeClass
    public static void start() {
        // what the emulator is asked to do for the MIDlet, such as opening a URL
        Message.addListener((level, title, text, throwable) -> messages.addElement(text));
        // The game starts only after the listener is in place, so no message from the start is
        // missed; d_ searches these texts for the opened URL.
        startGame("en-US");
        texts = new ResourceManager("canvas", "en");
    }

    @Test
    public void a_startShowsTheMenuInEnglish() {
        assertEquals(1, canvas.getStatus());
        String[] items = {"New game", "Submit highscore", "Visit site", "Hall of fame", "Sound: on", "Help", "Exit"};
        assertEquals(items.length, canvas.myGameMenu.getCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], canvas.myGameMenu.getItem(i));
        }
    }

    @Test
    public void b_soundSwitchesAndIsKept() throws Exception {
        selectMenuItem(4);
        assertEquals("Sound: off", canvas.myGameMenu.getItem(4));
        // The setting is stored at once as the first record of the options store: 0 for off, 1 for
        // on.
        assertEquals("0", record("options"));
        // The selection stays on item 4 after firing, so a plain fire switches sound back and
        // leaves it on for later tests.
        press(Canvas.FIRE);
        assertEquals("Sound: on", canvas.myGameMenu.getItem(4));
        assertEquals("1", record("options"));
    }

    @Test
    public void c_helpAndAboutShowTheirTextsInLines() throws Exception {
        selectMenuItem(5);
        waitForStatus(8);
        assertEquals("Help", canvas.msgTitle);
        // dialogText joins the wrapped lines with spaces, so the resource's line breaks are
        // replaced before the whole text is compared.
        assertEquals(texts.getString(9).replace('\n', ' '), dialogText());
        // The help must be taller than the dialog, or the scroll steps below would not move.
        assertTrue(MyGameCanvas.msgLines > MyGameCanvas.maxLinesInMessage);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(2, MyGameCanvas.currentMsgLine);
        press(Canvas.UP);
        assertEquals(1, MyGameCanvas.currentMsgLine);
        command("myAboutCommand");
        assertEquals("About", canvas.msgTitle);
        assertEquals(texts.getString(11).replace('\n', ' '), dialogText());
        command("myAboutOkCommand");
        assertEquals(1, canvas.getStatus());

        selectMenuItem(5);
        waitForStatus(8);
        command("myOkCommand");
        assertEquals(1, canvas.getStatus());
    }

    @Test
    public void d_visitSiteShowsAboutAndOpensTheSite() throws Exception {
        selectMenuItem(2);
        waitFor("the about text shows", () -> canvas.getStatus() == 8 && "About".equals(canvas.msgTitle));
        // The emulator's message for the opened site carries the URL with the phone's language.
        waitFor("the site is opened", () -> messages.toString().indexOf("http://www.gamesite.example/?lang=en") >= 0);
        command("myAboutOkCommand");
        assertEquals(1, canvas.getStatus());
    }

    @Test
    public void e_hallOfFameShowsTenEntriesAndResets() throws Exception {
        StringBuffer entries = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // The entries run from P0|100| to P9|91|, already in rank order.
            entries.append("P" + i + "|" + (100 - i) + "|");
        }
        seedHighscores(entries.toString());
        selectMenuItem(3);
        waitForStatus(6);
        for (int i = 0; i < 10; i++) {
            assertEquals("P" + i, canvas.myHighscore[i].getName());
            assertEquals(100 - i, canvas.myHighscore[i].getScore());
        }
        // scrolling down brings the tenth entry into view
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        // This holds once scroll offset plus page height plus one reaches ten; for example, offset
        // 4 with 5 lines per page gives 10.
        assertTrue(MyGameCanvas.currentMsgLine + MyGameCanvas.maxLinesInMessage + 1 >= 10);

        command("myHighscoreResetCommand");
        // 7 is the confirm-reset status; cancelling returns to the list with both memory and the
        // record store unchanged.
        assertEquals(7, canvas.getStatus());
        command("myCancelCommand");
        assertEquals(6, canvas.getStatus());
        assertEquals("P9", canvas.myHighscore[9].getName());
        assertEquals(entries.toString(), record("highScore"));

        command("myHighscoreResetCommand");
        command("myResetOkCommand");
        assertEquals(6, canvas.getStatus());
        for (int i = 0; i < 10; i++) {
            assertEquals("Nobody", canvas.myHighscore[i].getName());
            assertEquals(0, canvas.myHighscore[i].getScore());
        }
        assertTrue(record("highScore").startsWith("Nobody|0|Nobody|0|"));
        command("myHighscoreOkCommand");
        assertEquals(1, canvas.getStatus());
    }
}
