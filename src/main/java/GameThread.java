/**
 * Drives the game in a background loop that sleeps 10 ms per pass. Each pass checks for a finished
 * score submission, moves a finished game to the name form or the menu, and, unless paused,
 * advances the canvas once enough ticks have built up; statuses 9 and 10 trigger extra canvas and
 * midlet calls. When the canvas reports status 3 the loop ends and closes the midlet.
 */
public class GameThread extends Thread {
    /**
     * Written from the UI thread through pause and go, so volatile lets the loop see the latest
     * value.
     */
    volatile boolean myShouldPause;
    static boolean myShouldStop;
    boolean myAlreadyStarted;
    MyGameCanvas myGameCanvas;
    static GameMIDlet myMIDlet;

    // Game Physics
    int gameTick = 0;
    int pauseBetweenGameTicks = 10; // ms

    GameThread(MyGameCanvas gameCanvas, GameMIDlet midLet) {
        myGameCanvas = gameCanvas;
        myMIDlet = midLet;
    }

    /**
     * The first call starts the thread; any later call flips the pause flag, resuming after
     * pause() but pausing a running game.
     */
    void go() {
        if (!myAlreadyStarted) {
            myAlreadyStarted = true;
            this.start();
        } else {
            // Toggle pause if the game has already started
            myShouldPause = !myShouldPause;
        }
    }

    void pause() {
        myShouldPause = true;
    }

    void requestStop() {
        myGameCanvas.newGame();
        pause();
    }

    public void run() {
        myGameCanvas.flushKeys();
        myShouldStop = false;
        myShouldPause = false;
        do {
            // Submit highscore
            if (myMIDlet.isSubmitHighscoreThreadOn()) {
                String str = myMIDlet.getSubmitHighscoreThreadResult();
                if (str != "") {
                    myMIDlet.setSubmitHighscoreThreadOff();
                    myGameCanvas.displayHighscoreSubmitResults(str);
                }
            }
            // Is the game over? => name highscore or display menu
            if (myGameCanvas.isGameOver() && myGameCanvas.getStatus() == 2) {
                myGameCanvas.removeInGameCommands();
                if (myMIDlet.getMinimumHighscore() < myGameCanvas.getScore() && myGameCanvas.playerWin()) {
                    myGameCanvas.setStatus(5);
                    myMIDlet.setHighscoreForm(myGameCanvas.getScore());
                } else {
                    myGameCanvas.displayMenu();
                    myGameCanvas.setStatus(4);
                }
            }
            if (myShouldStop) {
                return;
            }
            if (!myShouldPause) {
                // Game PHYSICS turn here
                gameTick++;
                // Ticks add up until their time passes the canvas speed; with speed 100 the
                // eleventh tick (110 ms) advances the game and restarts the count.
                if (myGameCanvas.getSpeed() < gameTick * pauseBetweenGameTicks) {
                    myGameCanvas.checkKeys();
                    myGameCanvas.advance();
                    gameTick = 0;
                }
                // End of game PHYSICS turn
                try {
                    Thread.sleep(pauseBetweenGameTicks);
                } catch (InterruptedException ex) {
                }
            }
            if (myGameCanvas.getStatus() == 9) {
                try {
                    myGameCanvas.displayHallOfFame();
                    myMIDlet.submitHighscore();
                } catch (Exception ex) {
                }
            }
            if (myGameCanvas.getStatus() == 10) {
                try {
                    myGameCanvas.displayHelp();
                    myGameCanvas.displayAbout();
                    myMIDlet.browseWapfrog();
                } catch (Exception ex) {
                }
            }
        } while (myGameCanvas.getStatus() != 3);
        myMIDlet.closeMidlet();
    }

    public void setGameOver() {
        myGameCanvas.setGameOver();
    }
}
