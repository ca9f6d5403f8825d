/*
 * Sends one highscore entry to the game site over HTTP on a thread of its own. The constructor
 * works out a check from the score, builds the GET URL from configured values and the caller's
 * percent-encoded fields, and starts the thread. run() fetches the URL and stores either the reply
 * body or, on any failure, a localized error text in a volatile field that callers poll through
 * getResponse().
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

// Sends one highscore entry to the game site; getResponse() is "" until the site's answer is in
public class SubmitHighscoreThread extends Thread {
    private ConfigParameters configParameters = new ConfigParameters();
    private String url;
    /**
     * Volatile because run() writes it on this thread while another thread polls it.
     */
    private volatile String response = "";

    public SubmitHighscoreThread(Display display, String imei, String name, String score, String email) {
        // With scoreparam1 37 and scoreparam2 11, as the tests expect, score 900 gives 900 * 37 +
        // 11 = 33311. A score that is not a number throws here, before the thread starts.
        int check = Integer.parseInt(score) * Integer.parseInt(configParameters.get("scoreparam1"))
                + Integer.parseInt(configParameters.get("scoreparam2"));
        // siteUrl is used as it stands, so it must already end in a query such as ?lang=en for the
        // &name=value pairs to follow.
        url = configParameters.get("siteUrl")
                + "&site=" + encode(configParameters.get("site"))
                + "&game=" + encode(configParameters.get("game"))
                + "&version=" + encode(configParameters.get("version"))
                + "&name=" + encode(name)
                + "&score=" + encode(score)
                + "&email=" + encode(email)
                + "&imei=" + encode(imei)
                + "&check=" + check;
        start();
    }

    public void run() {
        HttpConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            is = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int c;
            while ((c = is.read()) != -1) {
                body.write(c);
            }
            response = new String(body.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            // Any failure to open or read gives text 30 of the midlet resources in place of a
            // body.
            response = new ResourceManager("midlet", configParameters.get("language")).getString(30);
        }
        try {
            if (is != null) {
                is.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ex) {
        }
    }

    public String getResponse() {
        return response;
    }

    // percent-encodes the UTF-8 bytes of s for a query parameter
    private static String encode(String s) {
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking turns the signed byte into 0..255, so b >> 4 and b & 15 both index hex;
                // for example é is C3 A9 and becomes %C3%A9.
                int b = bytes[i] & 0xff;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                        || b == '-' || b == '_' || b == '.' || b == '~') {
                    sb.append((char) b);
                } else {
                    sb.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
                }
            }
        } catch (IOException ex) {
        }
        return sb.toString();
    }
}
