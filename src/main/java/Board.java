/*
 * Keeps a 9×9 minesweeper game in two flat arrays: mineField holds 1 for each mine, and board
 * holds what each cell shows. In board, 0 is unopened, 1–8 is a neighbour count, 9 is an opened
 * cell with no mines around it, 11 is the mark counted against minesLeft, 10 is a second mark, 12
 * is a revealed mine and 13 is the mine that was hit. setHumanDirection stores one pending action,
 * and each move() call carries it out and then clears it. Opening a cell goes through markPoint,
 * which recurses across blank areas.
 */
import java.util.Random;

public class Board {

  static int ROW = 9;
  static int COL = 9;
  static int MINES = 10;
  static int COLORS = 3;
  int[] board;
  int[] mineField;
  boolean[] checkedFlag;
  int humanI;
  int humanJ;
  int humanDirection;
  boolean humanFault;
  boolean checked = false;
  Random rand;
  boolean gameOver = false;
  boolean notStarted = true;
  int score = 999;
  int time = 0;
  int minesLeft = 0;
  int scoreCheck = 0;
  int faults = 0;
  int level = 1;
  int speed = 50;
  private int status = 1;
  
  public Board() {
    rand = new Random();
    board = new int[ROW*COL];
    mineField = new int[ROW*COL];
    checkedFlag= new boolean[ROW*COL];
    reset();
  }
  
  public void reset() {
    int m;
    int n;
    int j;
    for (int i = 0; i < COL; i++) {
      for (j = 0; j < ROW; j++) {
        board[i+ROW*j] = 0;
        mineField[i+ROW*j] = 0;
      }
    }

    j = 0;
    do {
      // The remainder of nextInt() lies between -80 and 80, and the negation brings it into 0..80;
      // for example, r = 40 gives m = 4 and n = 4.
      int r = rand.nextInt() % (ROW*COL);
      if (r < 0) r *= -1;
      m = r / ROW;
      n = r % COL;
      // A cell that was drawn before does not advance j, so the loop ends with exactly MINES
      // distinct mines.
      if (mineField[n+ROW*m] == 0) {
        mineField[n+ROW*m] = 1;
        j++;
      }
    } while (j < MINES);
    
    humanI = COL/2;
    humanJ = ROW/2;
    humanDirection = 2;
    humanFault = false;
    checked = false;
    scoreCheck = 0;
    time = 0;
    minesLeft = MINES;
    score = 999;
  }
  
  public void newGame() {
    gameOver = false;
    score = 999;
    faults = 4;
    level = 1;
    speed = 50;
    setStatus(2);
  }

  public void move() {    
    notStarted = false;
    if (!gameOver) {
      time++;
      // time counts calls from 1 to 5 and then resets, so the score drops by one every fifth move.
      if (time>4) {
        time = 0;
        score--;
      }
    }

    switch (humanDirection) {
      case 1:
        humanJ--;
        break;
      case 2:
        humanI++;
        break;
      case 3:
        humanJ++;
        break;
      case 4:
        humanI--;
        break;
      case 10:
        // With check mode off, the visited flags are cleared so each open starts fresh. With check
        // mode on, the cell's mark cycles 0 → 11 → 10 → 0, and minesLeft follows the 11 mark;
        // opened cells are left unchanged.
        if (!getCheck()) {
          resetChecked();
          markPoint(humanI, humanJ);
          break;        
        } else if (getXY(humanI, humanJ) == 11) {
          setXY(humanI, humanJ, 10);
          minesLeft++;
        } else if (getXY(humanI, humanJ) == 10) {
          setXY(humanI, humanJ, 0);
        } else if (getXY(humanI, humanJ) == 0) {
          setXY(humanI, humanJ, 11);
          minesLeft--;
        }
    }

    // Clearing the direction means each setHumanDirection call acts only once.
    humanDirection = 0;

    if (humanJ < 0) {
      humanJ = 0;
    }

    if (humanJ >= COL) {
      humanJ = COL-1;
    }

    if (humanI < 0) {
      humanI = 0;
    }

    if (humanI >= ROW) {
      humanI = ROW-1;
    }

  }
    
  public boolean getHumanFault() {
    return humanFault;
  }
     
  public int getCol() {
    return COL;
  }
  
  public int getRow() {
    return ROW;
  }
    
  public void setHumanDirection(int d) {
    humanDirection = d;
  }    
  
  public int getXY(int x, int y) {
      if (!(x<0 || x>=COL || y<0 || y>=ROW))
        return board[x+y*COL];
      else
        return -1;
  }
  
  public void setXY(int x, int y, int c) {
      if (!(x<0 || x>=COL || y<0 || y>=ROW))
        board[x+y*COL] = c;
  }
  
  public boolean isGameOver() {
    return gameOver;
  }
  
  public int getFaults() {
    return faults;
  }
  
  public int getScore() {
    return score;
  }
  
  /**
   * Counts the cells that show 2 and multiplies the count by the level; for example, three such
   * cells at level 2 give 6.
   */
  int  getLevelScore() {
    int levelScore = 0;
    for (int i=0; i<COL; i++) {
      for (int j=0; j<ROW; j++) {
        levelScore += (getXY(i, j) == 2 ? 1 : 0);
      }
    }
    return levelScore*level;
  }
  
  public int getSpeed() {
    return speed;
  }
  
  public boolean isNotStarted() {
    return notStarted; 
  }
  
  public int getHumanI() {
    return humanI;
  }
  
  public int getHumanJ() {
    return humanJ;
  }
  
  public void setHumanI(int i) {
    if (i >= 0 && i < COL) {
      humanI = i;
    }
  }
  
  public void setHumanJ(int j) {
    if (j >= 0 && j < ROW) {
      humanJ = j;
    }
  }
   
  public void toggleCheck() {
    checked = !checked;
  }
  
  public boolean getCheck() {
    return checked;
  }
  
  public void setStatus(int s) {
    status = s;
  }
  
  public int getStatus() {
    return status;
  }
  
  public void setSpeed(int s) {
    speed = s;
  }
    
  /**
   * Every mine is shown as 12, and other cells keep their state.
   */
  public void setGameOver() {
    int i;
    int j;
    gameOver = true;
    humanFault = true;
    for (i = 0; i < COL; i++) {
      for (j = 0; j < ROW; j++) {
        if (mineField[i+j*COL] == 1) {
          setXY(i, j, 12);
        }
      }
    }
  }
  
  public int getMinesLeft() {
    return minesLeft;
  }
  
  public int getTime() {
    return time;
  }
  
   private void markPoint(int i, int j) {
    // This checks the cursor cell, not (i, j): opening an unmarked mine ends the game and shows
    // that cell as 13.
    if (isMine(humanI, humanJ) && getXY(humanI, humanJ) != 11) {
      setGameOver();
      setXY(humanI, humanJ, 13);
      humanFault = true;
      return;
    } else if (isMine(i, j)) {
      return;
    } else if ((getXY(i, j) > 0 && getXY(i, j) < 10) || getXY(i, j) == 11) {
      return;
    } else if (checkedFlag[i+j*COL]) {
      return;
    }
    // The count starts from 0 over the 3×3 block; the centre cell adds nothing because a mine
    // would have returned earlier.
    setXY(i, j, 0);
    checkedFlag[i+j*COL] = true;
    int k;
    // count the mines around this cell
    for (k = -1; k <= 1; k++) {
      for (int l = -1; l <= 1; l++) {
        if (i+k < 0 || i+k >= COL || j+l < 0 || j+l >= ROW) {
          continue;
        }
        if (isMine(i+k,j+l)) {
          setXY(i, j, getXY(i, j)+1);
        }
      }
    }
    // no mines around: open the neighbours as well
    if (getXY(i, j) == 0) {
      // A zero count becomes 9 so the cell can be told apart from an unopened one. The up to eight
      // neighbours are then opened, and checkedFlag stops revisits.
      setXY(i, j, 9);
      for (k = -1; k <= 1; k++) {
        for (int l = -1; l <= 1; l++) {
          if (i+k < 0 || i+k >= COL || j+l < 0 || j+l >= ROW || (k==0 && l==0)) {
            continue;
          }
          markPoint(i+k,j+l);
        }
      }
    }
  }
  
  private boolean isMine(int x, int y) {
    if (mineField[x+y*ROW] == 1) {
      return true;
    } else {
      return false;
    }
  }
  
  private void resetChecked() {
    for (int i=0; i<COL; i++) {
      for (int j=0; j<ROW; j++) {
        checkedFlag[i+j*COL] = false;
      }
    }
  }

  public boolean playerWin() {
    boolean w = true;
    int c = 0;
    for (int i=0; i<COL; i++) {
      for (int j=0; j<ROW; j++) {
        if (getXY(i, j) > 0 && getXY(i, j) < 10) {
          c++;
        }
      }
    }
    // A win needs 81 − 10 = 71 cells showing 1–9, which means every cell without a mine has been
    // opened. The win then reveals the mines and clears the fault that setGameOver sets.
    if (c != COL*ROW-MINES) {
      w = false;
    } else {
      setGameOver();
      humanFault = false;
      minesLeft = 0;
    }
    return w;
  }  

}
