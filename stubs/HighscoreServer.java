// Stand-in for the game site's highscore server (www.gamesite.example), which can't be had here.
// It takes the game's GET with one entry, checks it, keeps the entries in memory and answers
// with the entry's rank among those received so far.
// Run: java stubs/HighscoreServer.java 8080
// and start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HighscoreServer {
    // the game's scoreparam1 and scoreparam2: check = score * 37 + 11
    static final int SCOREPARAM1 = 37;
    static final int SCOREPARAM2 = 11;
    static final String[] FIELDS = {"site", "game", "version", "name", "score", "email", "imei", "check"};

    static Vector scores = new Vector();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HighscoreServer::handle);
        server.start();
        System.out.println("Highscore server stand-in on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String answer = answer(exchange.getRequestURI().getRawQuery());
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static synchronized String answer(String query) throws IOException {
        Hashtable params = new Hashtable();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                }
            }
        }
        for (int i = 0; i < FIELDS.length; i++) {
            if (!params.containsKey(FIELDS[i])) {
                return "Refused: no " + FIELDS[i] + ".";
            }
        }
        String name = (String) params.get("name");
        int score;
        int check;
        try {
            score = Integer.parseInt((String) params.get("score"));
            check = Integer.parseInt((String) params.get("check"));
        } catch (NumberFormatException ex) {
            return "Refused: score and check must be numbers.";
        }
        if (name.length() == 0) {
            return "Refused: no name.";
        }
        if (check != score * SCOREPARAM1 + SCOREPARAM2) {
            return "Refused: the check does not match the score.";
        }
        System.out.println("entry: " + name + " " + score + " " + params.get("email") + " " + params.get("imei"));
        scores.addElement(Integer.valueOf(score));
        int rank = 1;
        for (int i = 0; i < scores.size(); i++) {
            if (((Integer) scores.elementAt(i)).intValue() > score) {
                rank++;
            }
        }
        return "Thank you, " + name + "! Your score " + score + " is number " + rank + " of " + scores.size() + ".";
    }
}
