/*
 * Checks highscore submission end to end against a local HTTP server that the http.proxyHost and
 * http.proxyPort settings put between the game and its site URL. The server records each request
 * URI and answers with a text the test sets. The tests cover the parameters sent for the top
 * entry, the error text when nothing listens on the proxy port, the e-mail kept by registering,
 * and the cutting of a long answer into lines. They run in name order, and each returns to the
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubmitHighscoreTest extends MIDletTestCase {
    static HttpServer server;
    static volatile String request;
    static volatile String answer = "Thank you! Rank 1.";

    @BeforeClass
    public static void start() throws Exception {
        // the game site, reached through the proxy setting
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries the absolute URL, so this is the whole
            // address the game built.
            request = exchange.getRequestURI().toString();
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The server was bound to port 0, so the free port it took is read back here.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        startGame("en-US");
        // Ann Lee is the top entry that the menu item sends; the space exercises the encoding of
        // the name.
        seedHighscores("Ann Lee|900|Bob|800|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static Hashtable submitFromMenu() throws Exception {
        // The request is cleared so that one left from an earlier test is not parsed again.
        request = null;
        selectMenuItem(1);
        waitFor("the answer shows", () -> canvas.getStatus() == 8 && "Highscore server".equals(canvas.msgTitle));
        assertTrue(request.startsWith("http://www.gamesite.example/?lang=en&"));
        Hashtable params = new Hashtable();
        // The first pair, lang=en, comes from the configured site URL; the values are decoded as
        // UTF-8.
        String[] pairs = request.substring(request.indexOf('?') + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    @Test
    public void a_submitSendsTheTopEntryAndShowsTheAnswer() throws Exception {
        Hashtable params = submitFromMenu();
        assertEquals("Ann Lee", params.get("name"));
        assertEquals("900", params.get("score"));
        // 900 * 37 + 11 = 33311.
        assertEquals("" + (900 * 37 + 11), params.get("check"));
        // The e-mail stays empty until c_ registers one.
        assertEquals("", params.get("email"));
        assertTrue(((String) params.get("imei")).endsWith(";" + midlet.uniqueid));
        assertEquals("Examplesite", params.get("site"));
        assertEquals("Minesweeper", params.get("game"));
        assertEquals("1.5", params.get("version"));
        assertEquals("Thank you! Rank 1.", dialogText());
        backToMenu();
    }

    @Test
    public void b_withNoServerTheDialogSaysTheConnectionFailed() throws Exception {
        // Binding and closing a socket yields a free port with nothing listening, so the game's
        // connection fails and run() falls back to the error text.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        closed.close();
        try {
            selectMenuItem(3);
            waitForStatus(6);
            // This time the submission comes from the hall of fame's command.
            command("myHighscoreSubmitCommand");
            waitFor("the answer shows", () -> canvas.getStatus() == 8 && "Highscore server".equals(canvas.msgTitle));
            assertEquals("Could not reach the site. Please try again later.", dialogText());
        } finally {
            // The port is restored even on failure, so later tests reach the server again.
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        }
        backToMenu();
    }

    @Test
    public void c_registerKeepsTheEmailForTheNextSubmission() throws Exception {
        selectMenuItem(5);
        waitForStatus(8);
        command("myRegisterMemberCommand");
        waitFor("the register form shows", () -> display().getCurrent() instanceof Form);
        Form form = (Form) display().getCurrent();
        command("myRegisterSubmitCommand");
        // An empty e-mail leaves the form up with a warning title.
        assertEquals("Please enter an e-mail", form.getTitle());
        assertTrue(display().getCurrent() == form);

        ((TextField) form.get(0)).setString("ann@example.org");
        command("myRegisterSaveCommand");
        // Saving stores the e-mail as the first record of the email store, and the next submission
        // sends it.
        assertEquals("ann@example.org", record("email"));
        waitFor("the help shows again", () -> display().getCurrent() == canvas);
        command("myOkCommand");
        assertEquals("ann@example.org", submitFromMenu().get("email"));
        backToMenu();
    }

    @Test
    public void d_aWordLongerThanALineIsCutWithoutLosingText() throws Exception {
        answer = "Thank you! See www.gamesite.example/minesweeper";
        submitFromMenu();
        assertEquals("Thank you! See www.gamesite.exa mple/minesweeper", dialogText());
        backToMenu();
    }
}
