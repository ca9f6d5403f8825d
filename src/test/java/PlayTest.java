/*
 * Plays the 9 x 9 minefield through the emulator with mines laid by the test, so every outcome is
 * known in advance: opening by fire and by tap, cursor moves, flag mode, losing, winning with and
 * without a highscore, and pause, resume and quit. The tests run in name order on one MIDlet, each
 * back on the menu for the next newGame. Cell values read here are 0 shut, 9 open and empty, a
 * count such as 2 or 3, 10 question mark, 11 flag, 12 shown mine and 13 the mine that was hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MIDletTestCase {
    // mines in column 7 and in the bottom-right corner
    static final int[] COLUMN_MINES = {7, 16, 25, 34, 43, 52, 61, 70, 79, 80};
    // mines in the bottom row and above its right end: one fire in the middle opens all the rest
    static final int[] BOTTOM_MINES = {72, 73, 74, 75, 76, 77, 78, 79, 80, 71};

    static Board board;

    @BeforeClass
    public static void start() {
        startGame("en-US");
        board = canvas.myBoard;
    }

    static void newGame(int[] mines) {
        selectMenuItem(0);
        waitForStatus(2);
        // Mines are replaced after the game has started but before any cell opens; cell (x, y) is
        // index x + 9 * y, so 43 is (7, 4).
        for (int i = 0; i < board.mineField.length; i++) {
            board.mineField[i] = 0;
        }
        for (int i = 0; i < mines.length; i++) {
            board.mineField[mines[i]] = 1;
        }
        // a new board starts with one step to the right
        waitFor("the cursor takes its first step", () -> board.humanDirection == 0);
    }

    static int cell(int x, int y) {
        return board.getXY(x, y);
    }

    // the board's geometry, as MyGameCanvas.paint works it out
    static int cellSize() {
        int fontHeight = Font.getDefaultFont().getHeight();
        // Square cells fit nine across the width and nine down the height left under one font
        // line; for example, 240 x 320 with a 16-pixel font gives min(26, 33) = 26.
        return Math.min(MyGameCanvas.width / 9, (MyGameCanvas.height - fontHeight) / 9);
    }

    static void tapCell(int x, int y) {
        int s = cellSize();
        // The board is centred across and starts below the font line; with the numbers above, cell
        // (8, 0) is tapped at x = 3 + 208 + 13 = 224, y = 16 + 13 = 29.
        tap((MyGameCanvas.width - 9 * s) / 2 + x * s + s / 2, Font.getDefaultFont().getHeight() + y * s + s / 2);
    }

    static void quitToMenu() throws Exception {
        command("myQuitCommand");
        waitForStatus(4);
        press(Canvas.FIRE);
        waitForStatus(1);
    }

    @Test
    public void a_fireOpensCellsArrowsMoveTheCursorAndATapOpensACell() throws Exception {
        newGame(COLUMN_MINES);
        // After its first step the cursor stands one cell right of (4, 4).
        assertEquals(5, board.getHumanI());
        assertEquals(4, board.getHumanJ());
        // (5, 4) touches no mine, so columns 0 to 5 open empty (9) and column 6 shows counts: (6,
        // 0) touches two mines and (6, 4) three. The mine column stops the opening, so column 8
        // stays shut.
        press(Canvas.FIRE);
        // the empty cells left of the mines open, the edge shows the mines it touches
        assertEquals(9, cell(0, 0));
        assertEquals(9, cell(5, 8));
        assertEquals(2, cell(6, 0));
        assertEquals(3, cell(6, 4));
        assertEquals(0, cell(7, 4));
        assertEquals(0, cell(8, 4));
        assertEquals(10, board.getMinesLeft());

        for (int i = 0; i < 6; i++) {
            press(Canvas.LEFT);
            press(Canvas.UP);
        }
        // Five lefts and four ups reach the corner; the extra presses do not move the cursor past
        // the edge.
        assertEquals(0, board.getHumanI());
        assertEquals(0, board.getHumanJ());
        press(Canvas.RIGHT);
        press(Canvas.DOWN);
        assertEquals(1, board.getHumanI());
        assertEquals(1, board.getHumanJ());
        for (int i = 0; i < 9; i++) {
            press(Canvas.RIGHT);
            press(Canvas.DOWN);
        }
        // Nine more steps from (1, 1) stop at 8 rather than wrapping.
        assertEquals(8, board.getHumanI());
        assertEquals(8, board.getHumanJ());

        tapCell(8, 0);
        waitFor("the tapped cell opens", () -> cell(8, 0) == 2);
        // A tap moves the cursor to the tapped cell as well as opening it.
        assertEquals(8, board.getHumanI());
        assertEquals(0, board.getHumanJ());
        assertEquals(2, canvas.getStatus());
        quitToMenu();
    }

    @Test
    public void b_flagModeCyclesFlagQuestionMarkAndClear() throws Exception {
        newGame(COLUMN_MINES);
        pressPound();
        assertTrue(board.getCheck());
        press(Canvas.FIRE);
        // In flag mode each fire cycles the cell: flag (11, one mine fewer left), then question
        // mark (10, count back), then cleared (0).
        assertEquals(11, cell(5, 4));
        assertEquals(9, board.getMinesLeft());
        press(Canvas.FIRE);
        assertEquals(10, cell(5, 4));
        assertEquals(10, board.getMinesLeft());
        press(Canvas.FIRE);
        assertEquals(0, cell(5, 4));
        assertEquals(10, board.getMinesLeft());

        // a tap above the board switches flag mode off, and fire opens again
        tap(MyGameCanvas.width / 2, 2);
        waitFor("the tap switches flag mode off", () -> !board.getCheck());
        press(Canvas.FIRE);
        assertEquals(9, cell(5, 4));
        quitToMenu();
    }

    @Test
    public void c_openingAMineLosesAndShowsAllMines() throws Exception {
        newGame(COLUMN_MINES);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        // Two rights from (5, 4) put the cursor on the mine at (7, 4).
        press(Canvas.FIRE);
        waitForStatus(4);
        assertTrue(board.isGameOver());
        assertTrue(board.getHumanFault());
        // The hit mine shows as 13 and every other mine as 12.
        assertEquals(13, cell(7, 4));
        for (int i = 0; i < COLUMN_MINES.length; i++) {
            if (COLUMN_MINES[i] != 7 + 4 * 9) {
                assertEquals(12, board.board[COLUMN_MINES[i]]);
            }
        }
        press(Canvas.FIRE);
        waitForStatus(1);
    }

    @Test
    public void d_winningWithAHighscoreAsksForTheNameAndKeepsIt() throws Exception {
        seedHighscores("Bea|800|Cid|300|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|");
        // With the bottom row and (8, 7) mined, the single fire at (5, 4) opens all 71 other cells
        // and wins.
        newGame(BOTTOM_MINES);
        // The score is set before the win so the final score lands between Bea's 800 and Cid's
        // 300, where the expected order puts Ann.
        board.score = 500;
        press(Canvas.FIRE);
        waitForStatus(5);
        assertTrue(board.playerWin());
        int score = canvas.getScore();
        waitFor("the new-highscore form shows", () -> display().getCurrent() instanceof Form);
        Form form = (Form) display().getCurrent();
        assertEquals("Score: " + score, form.getTitle());

        command("myHighscoreSaveCommand");
        // An empty name keeps the same form and only changes its title.
        assertEquals("Please enter a name", form.getTitle());
        assertSame(form, display().getCurrent());

        ((TextField) form.get(0)).setString("Ann");
        command("myHighscoreSaveCommand");
        waitForStatus(6);
        waitFor("the hall of fame shows", () -> display().getCurrent() == canvas);
        assertEquals("Bea", canvas.myHighscore[0].getName());
        assertEquals("Ann", canvas.myHighscore[1].getName());
        assertEquals(score, canvas.myHighscore[1].getScore());
        assertEquals("Cid", canvas.myHighscore[2].getName());
        assertTrue(record("highScore").startsWith("Bea|800|Ann|" + score + "|Cid|300|Nobody|0|"));
        command("myHighscoreOkCommand");
        waitForStatus(1);
    }

    @Test
    public void e_winningBelowTheLastEntryGoesBackToTheMenu() throws Exception {
        StringBuffer entries = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            entries.append("Top|990|");
        }
        seedHighscores(entries.toString());
        newGame(BOTTOM_MINES);
        board.score = 500;
        press(Canvas.FIRE);
        // Below all ten entries of 990 no name form appears: the canvas stays current in status 4.
        waitForStatus(4);
        assertTrue(board.playerWin());
        assertSame(canvas, display().getCurrent());
        press(Canvas.FIRE);
        waitForStatus(1);
    }

    @Test
    public void f_pauseStopsTheGameResumeGoesOnQuitEndsIt() throws Exception {
        newGame(COLUMN_MINES);
        command("myPauseCommand");
        waitFor("the game pauses", () -> midlet.myGameThread.myShouldPause);
        Thread.sleep(100); // a step begun before the pause may still end
        // score * 5 - time serves as the test's measure of elapsed game steps; while paused it
        // must not change over 300 ms.
        int ticks = board.getScore() * 5 - board.getTime();
        Thread.sleep(300);
        assertEquals(ticks, board.getScore() * 5 - board.getTime());

        command("myResumeCommand");
        waitFor("the score counts down again", () -> board.getScore() * 5 - board.getTime() != ticks);

        command("myQuitCommand");
        waitForStatus(4);
        assertTrue(board.isGameOver());
        press(Canvas.FIRE);
        waitForStatus(1);
    }
}
