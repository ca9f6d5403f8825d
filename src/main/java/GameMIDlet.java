/*
 * Runs the game's application lifecycle and every menu command, and keeps a ten-entry hall of
 * fame, an e-mail address and a per-install id in the device record store. The constructor puts
 * its commands on the canvas, builds the name and registration forms, loads the scores and
 * assembles a device string. startApp then hands the canvas to a GameThread. Commands arrive in
 * commandAction, which passes them to the canvas, the thread or the score and e-mail helpers. The
 * highscore array is kept sorted from highest to lowest, and insertHighscore writes each new entry
 * back as one record and pushes the array to the canvas.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMIDlet extends MIDlet implements CommandListener {
    /**
     * Declared first because the resource manager below is built from its language setting, and
     * field initializers run in textual order.
     */
    private ConfigParameters configParameters = new ConfigParameters();
    /**
     * Every command and form label below is looked up here by index, so this must be initialized
     * before any of them.
     */
    private ResourceManager rm = new ResourceManager("midlet", configParameters.get("language"));

    /**
     * Commands are matched by identity in commandAction, so several share one label (the OK and
     * submit labels are each reused) yet trigger different actions.
     */
    private Command myExitCommand = new Command(rm.getString(1), Command.EXIT, 99);
    private Command myPlayCommand = new Command(rm.getString(2), Command.SCREEN, 1);
    private Command myPauseCommand = new Command(rm.getString(3), Command.SCREEN, 1);
    private Command myQuitCommand = new Command(rm.getString(4), Command.EXIT, 99);
    private Command myResumeCommand = new Command(rm.getString(5), Command.SCREEN, 1);
    private Command myAboutCommand = new Command(rm.getString(6), Command.SCREEN, 5);
    private Command myHighscoreSaveCommand = new Command(rm.getString(7), Command.EXIT, 99);
    private Command myHighscoreSaveSubmitCommand = new Command(rm.getString(8), Command.EXIT, 99);
    private Command myHighscoreResetCommand = new Command(rm.getString(9), Command.OK, 2);
    private Command myHighscoreSubmitCommand = new Command(rm.getString(8), Command.OK, 1);
    private Command myHighscoreOkCommand = new Command(rm.getString(10), Command.EXIT, 99);
    private Command myCancelCommand = new Command(rm.getString(11), Command.CANCEL, 99);
    private Command myOkCommand = new Command(rm.getString(10), Command.EXIT, 99);
    private Command myResetOkCommand = new Command(rm.getString(10), Command.CANCEL, 99);
    public Command myAboutOkCommand = new Command(rm.getString(10), Command.EXIT, 99);
    public Command myAboutBrowseCommand = new Command(rm.getString(12), Command.OK, 1);
    public Command myFBFanBrowseCommand = new Command(rm.getString(13), Command.OK, 2);
    public Command myRegisterSubmitCommand = new Command(rm.getString(14), Command.OK, 1);
    public Command myRegisterSaveCommand = new Command(rm.getString(7), Command.OK, 2);
    public Command myRegisterMemberCommand = new Command(rm.getString(15), Command.OK, 2);

    InputStream is = null;
    Image imageItem = null;
    /**
     * Filled by setUniqueID in the constructor and appended to the device string; stays empty if
     * the record store fails.
     */
    String uniqueid = "";
    /**
     * Semicolon-separated device string built in the constructor and passed with each score
     * submission.
     */
    String imei = null;
    /**
     * Loaded from the record store during field initialization, before the text fields below read
     * it as their starting value; empty when nothing has been saved.
     */
    String email = getEmail();
    /**
     * Set by submitHighscore and cleared by the game thread once it has shown the submission
     * result.
     */
    private boolean submitHighscoreFlag = false;

    private Form optionForm;
    private Form highscoreForm;
    private Form howToPlayForm;
    private Form aboutForm;
    private Form newHighscoreForm;
    private Form registerForm;
    private Form resetForm;

    private SubmitHighscoreThread submitHighscoreThread;

    private TextField textFieldName = new TextField(rm.getString(16), "", 32, TextField.ANY);
    /**
     * Pre-filled with the stored address, which is why email must be initialized above this line.
     */
    private TextField textFieldEmail = new TextField(rm.getString(17), email, 128, TextField.ANY);
    private TextField textFieldNameReg = new TextField(rm.getString(16), "", 32, TextField.ANY);
    private TextField textFieldEmailReg = new TextField(rm.getString(17), email, 128, TextField.ANY);

    private String highscoreString;
    /**
     * Kept sorted from the highest score at index 0 to the lowest at index 9; the objects are
     * reused and only their contents change.
     */
    private Highscore highscore[] = new Highscore[10];
    /**
     * Score of the game that just ended, remembered by setHighscoreForm(int) until the player
     * saves the name form.
     */
    private int currentScore = 0;

    MyGameCanvas myGameCanvas;
    GameThread myGameThread;
    /**
     * Resolved during field initialization so the canvas built in the constructor can use it.
     */
    Display myDisplay = Display.getDisplay(this);

    public GameMIDlet() {
        // Created first because readHighscore, called later in this constructor, pushes the scores
        // to the canvas.
        myGameCanvas = new MyGameCanvas(myDisplay);

        myGameCanvas.addCommand(myPlayCommand);

        // Share the commands across MyGamecanvas and GameMidlet
        myGameCanvas.myHighscoreResetCommand = this.myHighscoreResetCommand;
        myGameCanvas.myHighscoreSubmitCommand = this.myHighscoreSubmitCommand;
        myGameCanvas.myHighscoreOkCommand = this.myHighscoreOkCommand;
        myGameCanvas.myCancelCommand = this.myCancelCommand;
        myGameCanvas.myResetOkCommand = this.myResetOkCommand;
        myGameCanvas.myOkCommand = this.myOkCommand;
        myGameCanvas.myExitCommand = this.myExitCommand;
        myGameCanvas.myPlayCommand = this.myPlayCommand;
        myGameCanvas.myQuitCommand = this.myQuitCommand;
        myGameCanvas.myPauseCommand = this.myPauseCommand;
        myGameCanvas.myResumeCommand = this.myResumeCommand;
        myGameCanvas.myAboutCommand = this.myAboutCommand;
        myGameCanvas.myRegisterMemberCommand = this.myRegisterMemberCommand;
        myGameCanvas.myAboutOkCommand = this.myAboutOkCommand;
        myGameCanvas.myAboutBrowseCommand = this.myAboutBrowseCommand;
        myGameCanvas.myFBFanBrowseCommand = this.myFBFanBrowseCommand;

        // The canvas reports its commands, including the shared ones above, back to commandAction.
        myGameCanvas.setCommandListener(this);

        // Logo image shown in the forms
        try {
            is = this.getClass().getResourceAsStream("/wapfrog.png");
            imageItem = Image.createImage(is);
            is.close();
        } catch (IOException ex) {
        }

        newHighscoreForm = new Form(rm.getString(18));
        newHighscoreForm.append(textFieldName);
        // The address field and its note appear only when no address was stored, so a returning
        // player is asked just for a name.
        if (email.length() == 0) {
            newHighscoreForm.append(textFieldEmail);
            newHighscoreForm.append(rm.getString(19));
        }
        newHighscoreForm.append(rm.getString(20));
        newHighscoreForm.append(rm.getString(21));
        newHighscoreForm.append(imageItem);
        newHighscoreForm.addCommand(myHighscoreSaveCommand);
        newHighscoreForm.addCommand(myHighscoreSaveSubmitCommand);
        newHighscoreForm.setCommandListener(this);

        registerForm = new Form(rm.getString(15));
        registerForm.append(textFieldEmailReg);
        registerForm.append(rm.getString(22));
        registerForm.append(rm.getString(23));
        registerForm.append(rm.getString(24));
        registerForm.append(imageItem);
        registerForm.addCommand(myRegisterSubmitCommand);
        registerForm.addCommand(myRegisterSaveCommand);
        registerForm.setCommandListener(this);

        // Placeholder entries give readHighscore and insertHighscore ten objects to fill, even
        // when no record exists yet.
        for (int i = 0; i < 10; i++) {
            try {
                highscore[i] = new Highscore();
                highscore[i].setHighscore(rm.getString(25), 0);
            } catch (Exception ex) {
            }
        }

        // Must run before the device string is built, since that string ends with uniqueid.
        setUniqueID();
        readHighscore();

        // get IMEI
        imei = System.getProperty("microedition.platform");
        // Tries the property names in order and keeps the first non-null value, falling back to
        // Unknown.
        if (imei == null) {
            imei = System.getProperty("com.siemens.imei");
        }
        if (imei == null) {
            imei = System.getProperty("com.samsung.imei");
        }
        if (imei == null) {
            imei = System.getProperty("IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("com.motorola.IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("com.sonyericsson.imei");
        }
        if (imei == null) {
            imei = System.getProperty("com.nokia.IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("phone.imei");
        }
        if (imei == null) {
            imei = "Unknown";
        }

        // Get Cell ID and IMSI if available
        if (System.getProperty("CellID") != null) {
            // Optional parts are appended with semicolons; if every property above is null and
            // uniqueid is uid42, the string ends up as Unknown;uid42.
            imei += (";" + System.getProperty("CellID"));
        }
        if (System.getProperty("IMSI") != null) {
            imei += (";" + System.getProperty("IMSI"));
        }
        // Get unique ID
        imei += (";" + uniqueid);
    }

    /**
     * Swaps Resume for Pause on the canvas; used when play continues.
     */
    void setPauseCommand() {
        myGameCanvas.removeCommand(myResumeCommand);
        myGameCanvas.addCommand(myPauseCommand);
    }

    /**
     * Swaps Pause for Resume on the canvas; used when play is paused.
     */
    void setPlayCommand() {
        myGameCanvas.removeCommand(myPauseCommand);
        myGameCanvas.addCommand(myResumeCommand);
    }

    public void startApp() throws MIDletStateChangeException {
        // A new thread is made on each start; go() on a fresh thread starts it rather than
        // toggling pause.
        myGameThread = new GameThread(myGameCanvas, this);
        myGameThread.go();
        myGameCanvas.start();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // requestStop resets the canvas to a new game and pauses the loop before the references
        // are dropped.
        myGameThread.requestStop();
        myGameThread = null;
        myGameCanvas = null;
        System.gc();
    }

    /**
     * Lets the game thread end the application once its loop exits. If destroyApp throws,
     * notifyDestroyed is not reached.
     */
    public void closeMidlet() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
        }
    }

    public void pauseApp() {
        myGameThread.pause();
    }

    /**
     * Two separate chains: the first handles game, menu and browsing commands, the second handles
     * form saves and dialog dismissal; no command appears in both.
     */
    public void commandAction(Command c, Displayable displayable) {
        if (c == myPlayCommand) {
            myGameCanvas.removeMenu();
            myGameCanvas.newGame();
        } else if (c == myPauseCommand) {
            setPlayCommand();
            // pause() sets the thread's flag directly; resume then relies on go() toggling that
            // flag back to false.
            myGameThread.pause();
        } else if (c == myResumeCommand) {
            setPauseCommand();
            // The thread is already started, so go() toggles myShouldPause, which pause left true.
            myGameThread.go();
        } else if (c == myExitCommand) {
            try {
                destroyApp(false);
                notifyDestroyed();
            } catch (MIDletStateChangeException ex) {
            }
        } else if (c == myQuitCommand) {
            // Only marks the game over; the game thread notices and moves on to the name form or
            // the menu.
            myGameThread.setGameOver();
        } else if (c == myHighscoreSubmitCommand) {
            submitHighscore();
        } else if (c == myHighscoreResetCommand) {
            myGameCanvas.removeHallOfFame();
            myGameCanvas.displayResetHighscore();
        } else if (c == myResetOkCommand) {
            // resetHighscore rewrites only the record store, so readHighscore reloads the array
            // and refreshes the canvas from it.
            resetHighscore();
            readHighscore();
            myGameCanvas.removeResetHighscore();
            myGameCanvas.displayHallOfFame();
        } else if (c == myCancelCommand) {
            myGameCanvas.removeResetHighscore();
            myGameCanvas.displayHallOfFame();
        } else if (c == myAboutCommand) {
            myGameCanvas.displayAbout();
        } else if (c == myAboutOkCommand) {
            myGameCanvas.removeAbout();
        } else if (c == myAboutBrowseCommand) {
            // open the site URL
            try {
                platformRequest(configParameters.get("siteUrl"));
            } catch (IOException ex) {
                System.out.println(ex.toString());
            }
        } else if (c == myFBFanBrowseCommand) {
            // open the sharing page
            try {
                platformRequest(configParameters.get("shareUrl"));
            } catch (IOException ex) {
                System.out.println(ex.toString());
            }
        }

        if (c == myHighscoreSaveCommand) {
            // A typed address is stored before the name check, so it is kept even when the name is
            // missing and the form stays open.
            if (textFieldEmail.getString().length() > 0) {
                saveEmail(textFieldEmail.getString());
            }
            if (textFieldName.getString().length() > 0) {
                insertHighscore(textFieldName.getString(), currentScore);
                myDisplay.setCurrent(myGameCanvas);
                myGameCanvas.displayHallOfFame();
            } else {
                // An empty name keeps the form on screen with a prompt title instead of saving.
                newHighscoreForm.setTitle(rm.getString(26));
            }
        } else if (c == myRegisterMemberCommand) {
            myDisplay.setCurrent(registerForm);
        } else if (c == myHighscoreSaveSubmitCommand) {
            if (textFieldEmail.getString().length() > 0) {
                saveEmail(textFieldEmail.getString());
            }
            if (textFieldName.getString().length() > 0) {
                insertHighscore(textFieldName.getString(), currentScore);
                myDisplay.setCurrent(myGameCanvas);
                // submitHighscore sends the entry now at index 0, which is the player's only if
                // the new score ranks first.
                submitHighscore();
            } else {
                newHighscoreForm.setTitle(rm.getString(26));
            }
        } else if (c == myRegisterSaveCommand) {
            if (textFieldEmailReg.getString().length() > 0) {
                saveEmail(textFieldEmailReg.getString());
                myDisplay.setCurrent(myGameCanvas);
            } else {
                registerForm.setTitle(rm.getString(27));
            }
        } else if (c == myRegisterSubmitCommand) {
            if (textFieldEmailReg.getString().length() > 0) {
                // saveEmail runs first so the submission below picks up the new address.
                saveEmail(textFieldEmailReg.getString());
                myDisplay.setCurrent(myGameCanvas);
                submitHighscore();
            } else {
                registerForm.setTitle(rm.getString(27));
            }
        } else if (c == myOkCommand) {
            myGameCanvas.removeHelp();
        } else if (c == myHighscoreOkCommand) {
            myGameCanvas.removeHallOfFame();
        }
    }

    public Form setHighscoreForm(Form highscoreForm) {
        return highscoreForm;
    }

    // for high score
    public void setHighScore(int highScore) {
        try {
            // Stores the bare number in record 1 of the same highScore store that saveHighscore
            // uses for the whole list.
            RecordStore recordStore = RecordStore.openRecordStore("highScore", true);
            String highScoreString = "" + highScore;
            byte[] bytes = highScoreString.getBytes();
            // In a new store the first added record gets id 1, so later writes target record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Highscore writing exception
        }
    }

    public int getHighScore() {
        try {
            // Opening with create set to false throws if the store was never made, which gives 0.
            RecordStore recordStore = RecordStore.openRecordStore("highScore", false);
            byte[] bytes = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            String highScoreString = new String(bytes);

            return Integer.parseInt(highScoreString);
        } catch (RecordStoreException e) {
            // Highscore reading exception
            return 0;
        }
    }

    /**
     * Serializes all ten entries as name|score| pairs, for example Ann|120|Bob|80| and so on, and
     * overwrites record 1 with them; write failures are ignored and the array is left as is.
     */
    public void saveHighscore() {
        highscoreString = "";
        for (int i = 0; i < 10; i++) {
            highscoreString += (highscore[i].getName() + "|" + highscore[i].getScore() + "|");
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("highScore", true);
            byte[] bytes = highscoreString.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Highscore writing exception
        }
    }

    public void resetHighscore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("highScore", true);
            // Ten placeholder-name|0| pairs, in the same format saveHighscore writes, without
            // touching the in-memory array.
            highscoreString = rm.getString(25) + "|0|" + rm.getString(25) + "|0|" + rm.getString(25) + "|" + "0|"
                    + rm.getString(25) + "|0|" + rm.getString(25) + "|0|" + rm.getString(25) + "|0|"
                    + rm.getString(25) + "|0|" + rm.getString(25) + "|0|" + rm.getString(25) + "|0|" + rm.getString(25) + "|0|";
            byte[] bytes = highscoreString.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Highscore writing exception
        }
    }

    /**
     * Parses record 1 back into the array pair by pair: for Ann|120|, the first bar at 3 gives
     * name Ann, index moves to 4, the next bar at 7 gives score 120, and index 8 starts the next
     * pair.
     */
    public void readHighscore() {
        int score = 0;
        String name = "";
        int index = 0;
        int nextDelimiterIndex = 0;
        try {
            // With create set to false a missing store throws; the handler then creates it with
            // placeholder values while the array keeps what it already holds.
            RecordStore recordStore = RecordStore.openRecordStore("highScore", false);
            byte[] bytes = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            String highScoreString = new String(bytes);
            int i = 0;
            try {
                // A missing bar makes indexOf return -1 and substring throw, and a non-numeric
                // score makes parseInt throw; both land in the handler below.
                for (i = 0; i < 10; i++) {
                    nextDelimiterIndex = highScoreString.indexOf('|', index);
                    name = highScoreString.substring(index, nextDelimiterIndex);
                    index = nextDelimiterIndex + 1;

                    nextDelimiterIndex = highScoreString.indexOf('|', index);
                    score = Integer.parseInt(highScoreString.substring(index, nextDelimiterIndex));
                    index = nextDelimiterIndex + 1;
                    highscore[i].setHighscore(name, score);
                }
            } catch (Exception ex) {
                // parsing error
                // Reset the highscore
                resetHighscore();
                // Entries parsed before the failure are overwritten too, so no partly parsed data
                // remains.
                for (i = 0; i < 10; i++) {
                    highscore[i].setHighscore(rm.getString(25), 0);
                }
            }
        } catch (RecordStoreException e) {
            // Highscore reading exception
            // Reset the highscore
            resetHighscore();
        }
        // for displaying highscore in GameCanvas
        myGameCanvas.setHighscore(highscore);
    }

    /**
     * Index 9 holds the lowest score because insertHighscore keeps the array sorted; the game
     * thread compares a finished score against it.
     */
    public int getMinimumHighscore() {
        return highscore[9].getScore();
    }

    public void insertHighscore(String name, int score) {
        // Bars would break the stored name|score| format, so they become dashes; names are also
        // cut to 20 characters.
        name = name.replace('|', '-');
        if (name.length() > 20) {
            name = name.substring(0, 20);
        }
        // Put the new entry last and bubble it up to its place
        highscore[9].setHighscore(name, score);
        // The new entry replaces the lowest one and moves up while strictly greater than its
        // neighbour, so ties stay below older entries. With 50, 40, 30 at the end, inserting 45
        // gives 50, 40, 45, then 50, 45, 40, and 30 is dropped.
        int i = 9;
        while (i >= 1 && highscore[i].getScore() > highscore[i - 1].getScore()) {
            highscore[i].setHighscore(highscore[i - 1].getName(), highscore[i - 1].getScore());
            highscore[i - 1].setHighscore(name, score);
            i--;
        }
        // Written out right away so the list survives a restart.
        saveHighscore();
        // for displaying highscore in GameCanvas
        myGameCanvas.setHighscore(highscore);
    }

    public void setHighscoreForm(int score) {
        // Kept for the save commands, which read it after the player types a name.
        currentScore = score;
        newHighscoreForm.setTitle(rm.getString(28) + " " + score);
        myDisplay.setCurrent(newHighscoreForm);
    }

    public void submitHighscore() {
        // Only the top entry, the device string and the stored address are passed; the game thread
        // polls the result through the methods below.
        submitHighscoreThread = new SubmitHighscoreThread(myDisplay, imei, highscore[0].getName(), "" + highscore[0].getScore(), email);
        submitHighscoreFlag = true;
    }

    // set UniqueID
    public void setUniqueID() {
        try {
            // The first run stores uid followed by the current time in milliseconds; later runs
            // reuse that record, so the id stays fixed per installation. On a store error uniqueid
            // stays empty.
            RecordStore recordStore = RecordStore.openRecordStore("uniqueid", true);
            String id = "uid" + System.currentTimeMillis();
            byte[] bytes = id.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
                uniqueid = id;
            } else {
                uniqueid = new String(recordStore.getRecord(1));
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // UniqueID writing exception
        }
    }

    public boolean isSubmitHighscoreThreadOn() {
        return submitHighscoreFlag;
    }

    public void setSubmitHighscoreThreadOff() {
        submitHighscoreFlag = false;
    }

    /**
     * Returns an empty string while no submission is pending; the game thread keeps polling until
     * something else comes back.
     */
    public String getSubmitHighscoreThreadResult() {
        if (submitHighscoreFlag) {
            return submitHighscoreThread.getResponse();
        } else {
            return "";
        }
    }

    public void showMsg(String s) {
        // Text longer than 1024 characters makes the TextBox constructor throw.
        TextBox t = new TextBox(rm.getString(29), s, 1024, TextField.ANY);
        myDisplay.setCurrent(t);
    }

    public void browseWapfrog() {
        // open the site URL
        try {
            platformRequest(configParameters.get("siteUrl"));
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    public String getEmail() {
        try {
            // Called from a field initializer before the constructor runs; a missing store or an
            // empty record yields an empty string.
            RecordStore recordStore = RecordStore.openRecordStore("email", false);
            byte[] bytes = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (bytes == null) {
                return "";
            }
            return new String(bytes);
        } catch (RecordStoreException e) {
            // Registration reading exception
            return "";
        }
    }

    public void saveEmail(String emailString) {
        // The in-memory copy changes even if the write below fails, so the running session still
        // uses the new address.
        email = emailString;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("email", true);
            byte[] bytes = emailString.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Email writing exception
        }
    }

}
