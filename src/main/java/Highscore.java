/*
 * Holds one hall-of-fame entry, a name and a score, plus a StringItem showing them; setHighscore
 * keeps all three in step, while setName and setScore change only the fields.
 */
import javax.microedition.lcdui.StringItem;

public class Highscore {
    String name;
    int score;
    /**
     * Stays blank after the no-argument constructor until setHighscore runs.
     */
    StringItem stringItem = new StringItem("", "");

    Highscore() {
        name = "";
        score = 0;
    }

    Highscore(String newName, int newScore) {
        name = newName;
        score = newScore;
        stringItem.setLabel(newName);
        stringItem.setText("" + score);
    }

    public int getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    public void setScore(int s) {
        score = s;
    }

    public void setName(String n) {
        name = n;
    }

    public StringItem getStringItem() {
        return stringItem;
    }

    public void setHighscore(String newName, int newScore) {
        name = newName;
        score = newScore;
        stringItem.setLabel(newName);
        stringItem.setText("" + newScore);
    }

}
