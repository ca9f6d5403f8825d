/*
 * Starts the game with a German locale and checks the German menu, that Exit stops the game loop
 * thread and destroys the MIDlet, and that ConfigParameters falls back to English for a missing or
 * one-letter locale. b_ must run after a_ because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndExitTest extends MIDletTestCase {
    @BeforeClass
    public static void start() {
        startGame("de-DE");
    }

    @Test
    public void a_startShowsTheMenuInThePhonesLanguage() {
        assertEquals(1, canvas.getStatus());
        String[] items = {"Neues Spiel", "Rekord senden", "Website", "Bestenliste", "Ton: an", "Hilfe", "Beenden"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], canvas.myGameMenu.getItem(i));
        }
    }

    @Test
    public void b_exitEndsTheGameLoopAndTheMIDlet() {
        GameThread loop = midlet.myGameThread;
        while (canvas.myGameMenu.getSelected() != 6) {
            press(Canvas.UP);
        }
        // The keys are sent directly because press() waits for the game loop to read them, which
        // it cannot do once Exit ends it.
        int fire = canvas.getKeyCode(Canvas.FIRE);
        display().keyPressed(fire);
        display().keyReleased(fire);
        waitFor("the game loop ends", () -> !loop.isAlive());
        waitFor("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void c_aPhoneWithNoLocaleGetsEnglish() {
        System.clearProperty("microedition.locale");
        assertEquals("en", new ConfigParameters().get("language"));
        System.setProperty("microedition.locale", "e");
        assertEquals("en", new ConfigParameters().get("language"));
    }
}
