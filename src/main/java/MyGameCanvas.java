/*
 * Runs a minesweeper-style game on a MIDP GameCanvas, drawing one of four screens picked by the
 * board status: the main menu, the high score list, a scrolling text dialog or the playing field.
 * It also turns key and touch input into board actions and screen changes. Each call to advance
 * moves the board for some statuses, repaints and may play a sound, while checkKeys polls the key
 * state and acts only when it changes. Pointer callbacks just record coordinates; the tap is
 * consumed later inside paint or advance by calling checkKeys with pointerClickKey set, so it
 * counts as a fire press. Static fields hold layout measurements and message paging state shared
 * by prepareMessage, the paint methods and checkKeys, and the sound flag is kept in the record
 * store named options.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MyGameCanvas extends GameCanvas {
  Display myDisplay;
  Board myBoard;

  public Command myHighscoreResetCommand;
  public Command myHighscoreSubmitCommand;
  public Command myHighscoreOkCommand;
  public Command myCancelCommand;
  public Command myOkCommand;
  public Command myResetOkCommand;
  public Command myExitCommand;
  public Command myPlayCommand;
  public Command myQuitCommand;
  public Command myPauseCommand;
  public Command myResumeCommand;
  public Command myAboutCommand;
  public Command myRegisterMemberCommand;
  public Command myAboutOkCommand;
  public Command myAboutBrowseCommand;
  public Command myFBFanBrowseCommand;
  GameMenu myGameMenu;

  private ConfigParameters configParameters = new ConfigParameters();
  /**
   * Localized strings are looked up by number through rm, which is built for the language named in
   * the configuration.
   */
  private ResourceManager rm = new ResourceManager("canvas",configParameters.get("language"));

  Image imageItem = null;
  Image cursorImage = null;
  Image upArrow = null;
  Image downArrow = null;
  InputStream is = null;

  /**
   * Ten high score slots, filled with placeholder entries in the constructor and later updated
   * field by field in setHighscore.
   */
  Highscore[] myHighscore = new Highscore[10];
  /**
   * Widest menu label measured so far; it only grows, and it sets both the width of the selection
   * bar and the touch hit box of every item.
   */
  static int menuWidth = 0;
  static int fontSize = Font.SIZE_MEDIUM;
  /**
   * Key state from the previous poll; checkKeys acts only when the current state differs, and the
   * start value -1 makes the first poll count as a change.
   */
  static int prevKeyState = -1;
  static int height, width;
  /**
   * Characters per wrapped text line, 0 until paintMenu measures it; prepareMessage wraps with
   * this value, so it depends on that measurement having happened.
   */
  static int maxLettersInLine = 0;
  /**
   * Wrapped lines of the current dialog message, at most 50, written by prepareMessage and read by
   * paintDialog.
   */
  static String[] msgLine;
  /**
   * Count of lines the scrolling view can page through: the wrapped message lines in a dialog, or
   * 10 for the high score list.
   */
  static int msgLines = 0;
  /**
   * Visible rows minus one, since the paint loops draw maxLinesInMessage+1 rows; the default 4
   * holds until paintMenu recomputes it from the screen height.
   */
  static int maxLinesInMessage = 4;
  /**
   * Index of the first visible line, reset to 0 whenever a new message or the high score list is
   * shown.
   */
  static int currentMsgLine = 0;
  String msgTitle = rm.getString(1);
  /**
   * Status to go back to when the high score submit result dialog is closed.
   */
  static int prevStatus = 0;
  /**
   * 1 plays sounds and 0 mutes them; it is toggled with 1-sound and persisted by saveOptions.
   */
  static int sound = 1;
  String MENUSOUND = "menu.wav";
  String BOMBSOUND = "failure.wav";

  // Pointer related stuff
  int pointerX = 0;
  int pointerY = 0;
  /**
   * True while a touch is held or dragged; paint then moves the board cursor or the menu selection
   * under the pointer.
   */
  boolean pointerDisplay = false;
  /**
   * Set on release and cleared by whichever of paint or advance consumes the tap.
   */
  boolean pointerClick = false;
  /**
   * True only while a tap is being handled, so checkKeys treats it as fire and skips its
   * unchanged-key-state check.
   */
  boolean pointerClickKey = false;

  /**
   * Starts the board in status 1 with speed 0, so the first paint shows the menu.
   */
  public MyGameCanvas(Display d) {
    super(false);
    msgLine = new String[50];
    height = getHeight();
    width = getWidth();
    myDisplay = d;
    myBoard = new Board();
    myBoard.setStatus(1);
    myBoard.setSpeed(0);

    myGameMenu = new GameMenu();
    // Must come after myGameMenu is created, because reading the options updates the menu's sound
    // item through setOptions.
    readOptions();


    // An IOException while loading leaves only that image null; the loads that follow still run.
    try {
      is = getClass().getResourceAsStream("/wapfrog.png");
      imageItem = Image.createImage(is);
    }
    catch(IOException ex) {
    }

    try {
      is = getClass().getResourceAsStream("/cursor.png");
      cursorImage = Image.createImage(is);
    }
    catch(IOException ex) {
    }

    try {
      is = getClass().getResourceAsStream("/arrow_up.png");
      upArrow = Image.createImage(is);
    }
    catch(IOException ex) {
    }

    try {
      is = getClass().getResourceAsStream("/arrow_down.png");
      downArrow = Image.createImage(is);
    }
    catch(IOException ex) {
    }

    // Fills all ten slots with the localized placeholder name and score 0, so the list can be
    // painted before any real scores arrive.
    for (int i=0;i<10;i++) {
      try {
        myHighscore[i] = new Highscore();
        myHighscore[i].setHighscore(rm.getString(2),0);
      }
      catch (Exception ex) {
      }
    }

  }

  void start() {
    myDisplay.setCurrent(this);
    repaint();
  }
  /**
   * Chooses the screen from the board status: 1 is the menu, 6 and 7 the high score list (7 with a
   * reset prompt over it), 8 the text dialog, and any other status the playing field.
   */
  public void paint(Graphics g) {
    g.setClip(0,0,width,height);
    switch (myBoard.getStatus()) {
      case 1: {
        paintMenu(g);
        break;
      }
      case 6: {
        paintHallOfFame(g);
        break;
      }
        case 7: {
        paintHallOfFame(g);
        break;
        }
        case 8: {
          paintDialog(g);
          break;
        }
      default: {
        int x=0;
        int y=0;
        int w,h,s,fontHeight;
        w=width;
        h=height;
        int maxX = myBoard.getCol();
        int maxY = myBoard.getRow();

        Font font = g.getFont();
        fontHeight = font.getHeight();
        String str = ""+myBoard.getMinesLeft();
        // Cell size s is the smaller of the width per column and the height below the status line
        // per row, which keeps cells square. Example: a 240x320 screen, a 16 px font and a 9x9
        // board give min(240/9, 304/9) = min(26, 33) = 26.
        if (((w-x) / maxX) > ((h-y-fontHeight) / maxY))
          s = (h-y-fontHeight) / maxY;
        else
          s = (w-x) / maxX;

        // Centres the board horizontally, which is (240 - 26*9)/2 = 3 in the example; vertically
        // it starts just below the one-line status bar.
        int xOffset = ((w-x) - s*maxX) / 2;
        int yOffset = fontHeight;
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0x00ffffff);
        g.fillRect(xOffset, yOffset, maxX*s, maxY*s);

        g.setColor(0x00ffffff);
        g.setFont(font);
        // Status bar: mines left on the left, the check mode toggled by # in the middle and the
        // score on the right. The first two are hidden once the game is over, so the result text
        // can take their place.
        if (!myBoard.isGameOver()) {
          g.drawString(str, xOffset, y, Graphics.LEFT|Graphics.TOP);
          str = "#:"+(myBoard.getCheck()?rm.getString(15):rm.getString(16));
          g.drawString(str, xOffset+w/2-font.stringWidth(str)/2, y, Graphics.LEFT|Graphics.TOP);
        }
        str = ""+myBoard.getScore();
        g.drawString(str, w-font.stringWidth(str)-xOffset, y, Graphics.LEFT|Graphics.TOP);

        // Check if pointer is in board area
        if (pointerDisplay==true) {
          // Hover turns the pointer into a cell index by integer division; for example x = 100
          // with offset 3 and size 26 gives column (100-3)/26 = 3.
          if (pointerX>=xOffset && pointerX<=xOffset+(s*maxX) && pointerY>=yOffset && pointerY<=yOffset+(s*maxY)) {
              myBoard.setHumanI((pointerX-xOffset) / s);
              myBoard.setHumanJ((pointerY-yOffset) / s);
          }
        }
        if (pointerClick==true) {
          // A tap inside the board moves the cursor there and is passed to checkKeys as a fire
          // press. pointerClick is cleared first, so the block below does not also treat it as a
          // tap outside the board.
          if (pointerX>=xOffset && pointerX<=xOffset+(s*maxX) && pointerY>=yOffset && pointerY<=yOffset+(s*maxY)) {
            myBoard.setHumanI((pointerX-xOffset) / s);
            myBoard.setHumanJ((pointerY-yOffset) / s);
            pointerClickKey = true;
            pointerClick = false;
            checkKeys();
            myBoard.playerWin();
            pointerClickKey = false;
          }
        }
        // A tap above or below the board area toggles check mode, the touch counterpart of the #
        // key in keyPressed.
        if (pointerClick==true) {
          if (pointerY<yOffset || pointerY>yOffset+(s*maxY)) {
            myBoard.toggleCheck();
            pointerClick = false;
          }
        }

        /*  -1 = empty square
            0 = hidden square
            1-8 = number of mines in vicinity
            9 = covered square
            10 = question mark
            11 = flag ("M")
            12 = mine
            13 = mine with red background
        */
        for (int i=0;i<maxX;i++)
          for (int j=0;j<maxY;j++) {
            // Each cell value selects a colour and sometimes a drawing; for 1 to 8 only the colour
            // is set here, and the digit is drawn after the switch.
            switch (myBoard.getXY(i,j)) {
              case -1: {
                g.setColor(0x00ffffff);
                break;
              }
              // A hidden cell is drawn as a raised tile: a white square with a green inset 2 px
              // smaller on each side, then two-pixel highlight lines along the bottom and right
              // edges.
              case 0: {
                g.setColor(0x00ffffff);
                g.fillRect(xOffset+i*s, yOffset+j*s, s, s);
                g.setColor(0x007eb428);
                g.fillRect(xOffset+i*s+2, yOffset+j*s+2, s-4, s-4);

                //  a) bottom shadow
                g.setColor(0x00fffe11);
                g.drawLine(xOffset+i*s,          yOffset+j*s+s-1,
                           xOffset+i*s+s-1,      yOffset+j*s+s-1);
                g.drawLine(xOffset+i*s+1,        yOffset+j*s+s-2,
                           xOffset+i*s+s-2,      yOffset+j*s+s-2);
                //  b) right shadow
                g.drawLine(xOffset+i*s+s-1,    yOffset+j*s,
                            xOffset+i*s+s-1,      yOffset+j*s+s-1);
                g.drawLine(xOffset+i*s+s-2,     yOffset+j*s+1,
                            xOffset+i*s+s-2,      yOffset+j*s+s-1);

                break;
              }
              case 1: {
                g.setColor(0x00228b22);
                break;
              }
              case 2: {
                g.setColor(0x000000ff);
                break;
              }
              case 3: {
                g.setColor(0x00ff8c00);
                break;
              }
              case 4: {
                g.setColor(0x00ff0000);
                break;
              }
              case 5: {
                g.setColor(0x009932cc);
                break;
              }
              case 6: {
                g.setColor(0x008b4513);
                break;
              }
              case 7: {
                g.setColor(0x00123456);
                break;
              }
              case 8: {
                g.setColor(0x00000000);
                break;
              }
              case 9: {
                g.setColor(0x00c0c0c0);
                g.fillRect(xOffset+i*s+2, yOffset+j*s+2, s-4, s-4);
                break;
              }
              case 10: {
                g.setColor(0x00c0c0c0);
                g.fillRect(xOffset+i*s+2, yOffset+j*s+2, s-4, s-4);
                g.setColor(0x00ff0000);
                str = "?";
                g.drawString(str, xOffset+i*s+(s/2)-font.stringWidth(str)/2, yOffset+j*s+2+(s/2)-(fontHeight/2), Graphics.LEFT|Graphics.TOP);
                break;
              }
              case 11: {  // Displaying a flag
                g.setColor(0x00ff0000);
                str = "M";
                g.drawString(str, xOffset+i*s+(s/2)-font.stringWidth(str)/2, yOffset+j*s+2+(s/2)-(fontHeight/2), Graphics.LEFT|Graphics.TOP);
                break;
              }
              case 12: {  // Displaying a mine
                g.setColor(0x00c0c0c0);
                g.fillRect(xOffset+i*s+2, yOffset+j*s+2, s-4, s-4);
                g.setColor(0x00000000);
                g.fillArc(xOffset+i*s+4, yOffset+j*s+4, s-8, s-8, 0, 360);
                g.drawLine(xOffset+i*s+2, yOffset+j*s+2, xOffset+i*s+2+s-4, yOffset+j*s+2+s-4);
                g.drawLine(xOffset+i*s+2, yOffset+j*s+2+s-4, xOffset+i*s+2+s-4, yOffset+j*s+2);
                g.drawLine(xOffset+i*s+s/2, yOffset+j*s+2, xOffset+i*s+s/2, yOffset+j*s+2+s-4);
                g.drawLine(xOffset+i*s+2, yOffset+j*s+s/2, xOffset+i*s+2+s-4, yOffset+j*s+s/2);
                break;
              }
              case 13: {  // Displaying a mine with red background
                g.setColor(0x00ff0000);
                g.fillRect(xOffset+i*s+2, yOffset+j*s+2, s-4, s-4);
                g.setColor(0x00000000);
                g.fillArc(xOffset+i*s+4, yOffset+j*s+4, s-8, s-8, 0, 360);
                g.drawLine(xOffset+i*s+2, yOffset+j*s+2, xOffset+i*s+2+s-4, yOffset+j*s+2+s-4);
                g.drawLine(xOffset+i*s+2, yOffset+j*s+2+s-4, xOffset+i*s+2+s-4, yOffset+j*s+2);
                g.drawLine(xOffset+i*s+s/2, yOffset+j*s+2, xOffset+i*s+s/2, yOffset+j*s+2+s-4);
                g.drawLine(xOffset+i*s+2, yOffset+j*s+s/2, xOffset+i*s+2+s-4, yOffset+j*s+s/2);
                break;
              }
              default: {
                g.setColor(0x00c0c0c0);
                g.fillRect(xOffset+i*s+2, yOffset+j*s+2, s-4, s-4);
                break;
              }
            }
            // display the number of neighbouring mines
            if (myBoard.getXY(i,j)>0 && myBoard.getXY(i,j)<myBoard.getCol()) {
              str = ""+myBoard.getXY(i,j);
              g.drawString(str, xOffset+i*s+s/2-font.stringWidth(str)/2, yOffset+j*s+2, Graphics.LEFT|Graphics.TOP);
            }
            if (myBoard.getXY(i,j)!=-1)
              g.setColor(0x000000);

          }

       // draw border of board
        g.setColor(0x00ffffff);
        g.drawRect(xOffset, yOffset, maxX*s, maxY*s);

        // The cursor image uses anchor 0, which MIDP treats as top-left, so its corner sits at the
        // centre of the selected cell.
        g.drawImage(cursorImage, xOffset+myBoard.getHumanI()*s+(s/2), yOffset+myBoard.getHumanJ()*s+(s/2), 0);

        // display smile?
        if (myBoard.isGameOver()) {
          // After the game ends, the left of the status bar shows the lose or win text, chosen by
          // getHumanFault.
          if (myBoard.getHumanFault())
            str = rm.getString(17)+" :(";
          else
            str = rm.getString(18)+" :)";
          g.drawString(str, xOffset, y, Graphics.LEFT|Graphics.TOP);
        }
      }
    }
  }

  /**
   * Draws the logo with the menu items stacked under it, highlights the selected item and handles
   * hover and tap on items; the first paint also measures the text layout used by the dialogs.
   */
  public void paintMenu(Graphics g) {
    int x=0;
    int y=0;
    int w,h,fontHeight,fontWidth;
    String str;
    w=width;
    h=height;

    Font font = g.getFont();
    fontHeight = font.getHeight();

    // Measures once by adding O characters until the string is wider than the screen less 10 px.
    // Example: on a 240 px screen at 12 px per O, 20 of them make 240 > 230, so 19 letters fit per
    // line. If 79 letters never overflow, the value stays 0 and is measured again on the next
    // paint. The visible row count is then taken from the height under the logo, e.g.
    // (320-100)/(16+2) - 1 = 11, using the font height read before the bold font was set.
    if (maxLettersInLine==0) {
      str = "";
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      font = g.getFont();
      for (int i=1;i<80;i++) {
        str += "O";
        if (font.stringWidth(str)>(width-10)) {
          maxLettersInLine = i-1;
          break;
        }
      }
      // recalculate maxlines.....
      maxLinesInMessage = (height-imageItem.getHeight())/(fontHeight+2) - 1;  // 2 is a parameter for spacing
    }

    int xOffset = ((w-x)) / 2;
    g.setColor(0x000000);
    g.fillRect(x, y, w, h);

    g.drawImage(imageItem, x+(w/2)-(imageItem.getWidth()/2), y, Graphics.LEFT|Graphics.TOP);
    int startYItem = y+imageItem.getHeight();

    // Items are spaced fontHeight+2 apart, starting under the logo; the same row rectangle serves
    // as the highlight and as the touch hit box.
    for (int i=0;i<myGameMenu.getCount();i++) {
      str = myGameMenu.getItem(i);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      fontWidth = g.getFont().stringWidth(str);
      menuWidth = (menuWidth<fontWidth)?fontWidth:menuWidth;
      // center the current item
      xOffset = (((w-x)) / 2) - fontWidth/2;
      if (myGameMenu.getSelected()==i) {
        g.setColor(0x007aaf24);
        g.fillRect(((w-x))/2-menuWidth/2-5, startYItem+i*(fontHeight+2),menuWidth+10,fontHeight);
        g.setColor(0x00ffffff);
      }
      else
        g.setColor(0x00dddddd);

      // Check if the pointer lies in any menu item
      if (pointerDisplay==true) {
        if (pointerX>=(((w-x))/2-menuWidth/2-5) && pointerX<=(((w-x))/2-menuWidth/2-5)+menuWidth+10 &&
            pointerY>=startYItem+i*(fontHeight+2) && pointerY<=startYItem+i*(fontHeight+2)+fontHeight) {
              myGameMenu.setSelected(i);
        }
      }

      // A tap on an item selects it and runs checkKeys as if fire were pressed, so the chosen menu
      // action runs from inside paint.
      if (pointerClick==true) {
        if (pointerX>=(((w-x))/2-menuWidth/2-5) && pointerX<=(((w-x))/2-menuWidth/2-5)+menuWidth+10 &&
            pointerY>=startYItem+i*(fontHeight+2) && pointerY<=startYItem+i*(fontHeight+2)+fontHeight) {
              myGameMenu.setSelected(i);
              pointerClickKey = true;
              pointerClick = false;
              checkKeys();
              pointerClickKey = false;
        }
      }

      g.drawString(str, xOffset, startYItem+i*(fontHeight+2), Graphics.LEFT|Graphics.TOP);
    }
  }
  /**
   * Shows the ten high scores in the scrolling frame shared with paintDialog; for status 7 it also
   * draws a two-line confirmation box over the list.
   */
  public void paintHallOfFame(Graphics g) {
    int x=0;
    int y=0;
    int w,h,fontHeight,fontWidth;
    String str;

    w=width;
    h=height;

    // This font is used only to measure text; drawing uses the medium bold font set on g.
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
    fontHeight = font.getHeight();
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

    int xOffset = ((w-x)) / 2;
    g.setColor(0x000000);
    g.fillRect(x, y, w, h);

    g.drawImage(imageItem, x+(w/2)-(imageItem.getWidth()/2), y, Graphics.LEFT|Graphics.TOP);
    int startYItem = y+imageItem.getHeight();

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.setColor(0x007aaf24);
    // Green panel tall enough for the title row plus maxLinesInMessage+1 entry rows.
    g.fillRect(x, startYItem, width, 1+(maxLinesInMessage+2)*fontHeight);

    if (currentMsgLine>0)
      g.drawImage(upArrow, width-upArrow.getWidth()-2, startYItem+fontHeight+2, Graphics.LEFT|Graphics.TOP);
    // The down arrow shows while rows remain below. Example: 10 entries with maxLinesInMessage 4
    // show 5 rows; the arrow stays while currentMsgLine <= 4, and at 5 the rows for ranks 6 to 10
    // are the last ones.
    if (currentMsgLine<=msgLines-maxLinesInMessage-2) // 2 is to calculate last two lines
      g.drawImage(downArrow, width-downArrow.getWidth()-2, startYItem+fontHeight*(maxLinesInMessage+2)+2-downArrow.getHeight(), Graphics.LEFT|Graphics.TOP);

    g.setColor(0x00000000);
    g.fillRect(x+1, startYItem+1, width-2, fontHeight+2);
    g.setColor(0x00ffffff);
    g.drawString(rm.getString(5), x+5, startYItem+2, Graphics.LEFT|Graphics.TOP);
    // Draws at most maxLinesInMessage+1 rows starting at currentMsgLine and stopping at msgLines;
    // the first row sits under the title bar and each next row one font height lower.
    for (int i=currentMsgLine;i<currentMsgLine+maxLinesInMessage+1 && i<msgLines;i++) {
      String numIndicator = (""+(i+1))+". ";
      String hName = myHighscore[i].getName();
      String hNumScore = " "+myHighscore[i].getScore();
      String strPadded = hName+"........."+hNumScore;
      g.setColor(0x00ffffff);

      fontWidth = font.stringWidth(hNumScore);
      // Names start after the width of "10. ", so one-digit and two-digit ranks leave the names
      // aligned.
      int sw = font.stringWidth("10. ");

      int x1Offset = sw+5;
      // Scores are right-aligned, leaving room for the scroll arrows at the right edge.
      int x2Offset = w-fontWidth-5-upArrow.getWidth()-2;
      g.drawString(numIndicator, x+5, startYItem+1+(i-currentMsgLine+1)*fontHeight, Graphics.LEFT|Graphics.TOP);
      g.drawString(hName, x1Offset, startYItem+1+(i-currentMsgLine+1)*fontHeight, Graphics.LEFT|Graphics.TOP);
      g.drawString(hNumScore, x2Offset, startYItem+1+(i-currentMsgLine+1)*fontHeight, Graphics.LEFT|Graphics.TOP);
    }

    // Paint dialog onto the Canvas
    if (myBoard.getStatus()==7) {
      str = rm.getString(7);
      fontWidth = font.stringWidth(str);
      g.setColor(0x000000);
      g.fillRect((w-x)/2-fontWidth/2-5,  (h-y)/2-fontHeight-5, fontWidth+10, fontHeight*2+10);
      g.setColor(0x00ffffff);
      g.drawString(str, (w-x)/2-fontWidth/2, (h-y)/2, Graphics.LEFT|Graphics.TOP);
      str = rm.getString(6);
      g.drawString(str, (w-x)/2-fontWidth/2, (h-y)/2-fontHeight, Graphics.LEFT|Graphics.TOP);

    }

  }

  /**
   * Uses the same frame as the high score list, but with msgTitle in the bar and the wrapped lines
   * from prepareMessage below it.
   */
  public void paintDialog(Graphics g) {
    int x=0;
    int y=0;
    int w,h,fontHeight;

    w=width;
    h=height;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
    fontHeight = font.getHeight();

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.setColor(0x000000);
    g.fillRect(x, y, w, h);

    g.drawImage(imageItem, x+(w/2)-(imageItem.getWidth()/2), y, Graphics.LEFT|Graphics.TOP);
    int startYItem = y+imageItem.getHeight();

    g.setColor(0x007aaf24);
    g.fillRect(x, startYItem, width, 1+(maxLinesInMessage+2)*fontHeight);

    if (currentMsgLine>0)
      g.drawImage(upArrow, width-upArrow.getWidth()-2, startYItem+fontHeight+2, Graphics.LEFT|Graphics.TOP);
    if (currentMsgLine<=msgLines-maxLinesInMessage-2) // 2 is to calculate last two lines
      g.drawImage(downArrow, width-downArrow.getWidth()-2, startYItem+fontHeight*(maxLinesInMessage+2)+2-downArrow.getHeight(), Graphics.LEFT|Graphics.TOP);

    g.setColor(0x00000000);
    g.fillRect(x+1, startYItem+1, width-2, fontHeight+2);
    g.setColor(0x00ffffff);
    g.drawString(msgTitle, x+5, startYItem+2, Graphics.LEFT|Graphics.TOP);
    for (int i=currentMsgLine;i<currentMsgLine+maxLinesInMessage+1 && i<msgLines;i++) {
      g.drawString(msgLine[i], x+5, startYItem+1+(i-currentMsgLine+1)*fontHeight, Graphics.LEFT|Graphics.TOP);
    }

  }

  /**
   * Per-tick step picked by status: some statuses move the board and repaint, others only repaint,
   * and statuses without a case do nothing. Statuses 14 and 15 play the menu sound on every call.
   */
  public void advance() {
    switch(myBoard.getStatus()) {
      case 1: {
        myBoard.move();
        repaint();
        break;
      }
      case 2: {
        myBoard.move();
        repaint();
        break;
      }

      case 4: {
        // In status 4 a pending tap is turned into a fire press, which checkKeys uses to return to
        // the menu.
        if (pointerClick) {
          pointerClick = false;
          pointerClickKey = true;
          checkKeys();
          pointerClickKey=false;
        }
        repaint();
        break;
      }
      case 5: {
        repaint();
        break;
      }
      case 6: {
        myBoard.move();
        repaint();
        break;
      }
      case 7: {
        repaint();
        break;
      }
      case 8: {
        repaint();
        break;
      }
      case 12: {
        myBoard.move();
        repaint();
        break;
      }
      case 13: {
        myBoard.move();
        repaint();
        break;
      }
      case 14: {
        myBoard.move();
        repaint();
        playWav(MENUSOUND);
        break;
      }
      case 15: {
        myBoard.move();
        repaint();
        playWav(MENUSOUND);
        break;
      }
    }
  }

  /**
   * The # key toggles check mode in any status, separate from the polling done in checkKeys.
   */
  public void keyPressed(int keyCode) {
    String key = getKeyName(keyCode);
    if (key.equals("POUND")) {
      myBoard.toggleCheck();
    }
  }
  /**
   * Polls key states and acts for each status. A block returns early when the state matches the
   * previous poll, so a held key acts once; a tap sets pointerClickKey to get past this and counts
   * as fire.
   */
  public void checkKeys() {
    int keyState = 0;
    if (myBoard.getStatus() == 2) {
      keyState = getKeyStates();
      if (prevKeyState == keyState && pointerClickKey==false) {
        prevKeyState = keyState;
        return;
      }
      prevKeyState = keyState;
      // Directions go to the board as codes 4 left, 2 right, 1 up and 3 down, and 10 for fire or
      // tap.
      if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
        myBoard.setHumanDirection(4);
      }
      if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
        myBoard.setHumanDirection(2);
      }
      if ((keyState & GameCanvas.UP_PRESSED) != 0) {
        myBoard.setHumanDirection(1);
      }
      if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
        myBoard.setHumanDirection(3);
      }
      if ((keyState & GameCanvas.FIRE_PRESSED) != 0 || pointerClickKey) {
        myBoard.setHumanDirection(10);
        playWav(MENUSOUND);
      }
      myBoard.playerWin();
    }
    if (myBoard.getStatus() == 12) {
      keyState = getKeyStates();
      if (prevKeyState == keyState && pointerClickKey==false) {
        prevKeyState = keyState;
        return;
      }
      prevKeyState = keyState;
      if ((keyState & GameCanvas.FIRE_PRESSED) != 0 || pointerClickKey) {
      }
    }
    if (myBoard.getStatus() == 13) {
      keyState = getKeyStates();
      if (prevKeyState == keyState && pointerClickKey == false) {
        prevKeyState = keyState;
        return;
      }
      prevKeyState = keyState;
      // Fire or tap resets the board and returns to status 2.
      if ((keyState & GameCanvas.FIRE_PRESSED) != 0 || pointerClickKey) {
        myBoard.reset();
        this.setStatus(2);
      }
    }
    if (myBoard.getStatus() == 1) {
      keyState = getKeyStates();
      if (prevKeyState == keyState && pointerClickKey==false) {
        prevKeyState = keyState;
        return;
      }
      prevKeyState = keyState;
      if ((keyState & GameCanvas.UP_PRESSED) != 0) {
        playWav(MENUSOUND);
        myGameMenu.menuUp();
      }
      if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
        playWav(MENUSOUND);
        myGameMenu.menuDown();
      }
      // Menu actions by selected index: 0 starts a new game, 1 and 2 switch to statuses 9 and 10,
      // 3 opens the high scores, 4 toggles sound, 5 shows help, and 6 sets status 3 with speed 0.
      if ((keyState & GameCanvas.FIRE_PRESSED) != 0 || pointerClickKey == true) {  // if it is key fire or a touch screen event
        playWav(MENUSOUND);
        switch (myGameMenu.getSelected()) {
          case 0: {
            removeMenu();
            myBoard.setSpeed(50);
            newGame();
            break;
          }
          case 1: {
            setStatus(9);
            break;
          }
          case 2: {
            setStatus(10);
            break;
          }
          case 3: {
            displayHallOfFame();
            break;
          }
          case 4: {
            // 1-sound flips between 1 and 0; the value is then saved and the menu label refreshed.
            sound = 1-sound;
            saveOptions();
            setOptions();
            break;
          }
          case 5: {
            displayHelp();
            break;
          }
          case 6: {
            setStatus(3);
            myBoard.setSpeed(0);
            break;
          }
        }
      }
    }
    // There is no unchanged-state check here, so a fire key still held when status 4 begins
    // returns to the menu at once.
    if (myBoard.getStatus() == 4) {
      keyState = getKeyStates();
      prevKeyState = keyState;
      if ((keyState & GameCanvas.FIRE_PRESSED) != 0 || pointerClickKey) {
        myBoard.setStatus(1);
        myBoard.setSpeed(50);
      }
    }
    // Scrolls the dialog or high score list one line per key change. When a menu choice has just
    // switched to status 6 or 8 in this same call, prevKeyState already equals the state, so that
    // fire press does not also scroll.
    if (myBoard.getStatus() == 8 || myBoard.getStatus() == 6) {
      keyState = getKeyStates();
      if (prevKeyState == keyState) {
        prevKeyState = keyState;
        return;
      }
      prevKeyState = keyState;
      if ((keyState & GameCanvas.UP_PRESSED) != 0) {
        currentMsgLine-=(currentMsgLine>0?1:0);
      }
      if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
        // Down stops at the same bound that hides the down arrow, which keeps the last rows in
        // view.
        currentMsgLine+=(currentMsgLine<=(msgLines-maxLinesInMessage-2)?1:0); // 2 important for keeping last two lines of the actual message
      }
    }
  }
  /**
   * GameCanvas.getKeyStates clears latched presses, so this discards keys pressed before the call.
   */
  public void flushKeys() {
    getKeyStates();
  }
  public void reset() {
  }


  public int getSpeed() {
    return (myBoard.getSpeed());
  }
  public boolean isGameOver() {
    return (myBoard.isGameOver());
  }

  void runMenuItem() {
  }

  public int getScore() {
    return (myBoard.getScore());
  }

  public int getStatus() {
    return myBoard.getStatus();
  }
  /**
   * Entering status 4 with a human fault plays the failure sound.
   */
  public void setStatus(int s) {
    myBoard.setStatus(s);
    if (s==4 && myBoard.getHumanFault()) {
      playWav(BOMBSOUND);
    }
  }

  public void displayMenu() {
    setStatus(1);
    addCommand(myPlayCommand);
  }
  public void removeMenu() {
    removeCommand(myPlayCommand);
  }

  /**
   * Setting msgLines to 10 lets checkKeys and paintHallOfFame page the ten entries with the same
   * logic used for messages.
   */
  public void displayHallOfFame() {
    removeMenu();
    setStatus(6);
    msgLines = 10;  // number of highscore entries
    currentMsgLine = 0;
    addCommand(myHighscoreOkCommand);
    addCommand(myHighscoreSubmitCommand);
    addCommand(myHighscoreResetCommand);
    addCommand(myAboutBrowseCommand);
    addCommand(myFBFanBrowseCommand);
  }
  /**
   * displayMenu runs first, so the status is back at 1 before the hall of fame commands are
   * removed.
   */
  public void removeHallOfFame() {
    displayMenu();
    removeCommand(myHighscoreOkCommand);
    removeCommand(myHighscoreSubmitCommand);
    removeCommand(myHighscoreResetCommand);
    removeCommand(myAboutBrowseCommand);
    removeCommand(myFBFanBrowseCommand);
  }
  public void displayResetHighscore() {
    removeMenu();
    setStatus(7);
    addCommand(myResetOkCommand);
    addCommand(myCancelCommand);
  }
  public void removeResetHighscore() {
    removeCommand(myResetOkCommand);
    removeCommand(myCancelCommand);
  }
  /**
   * Copies the name and score of each of the first ten entries of h into the existing slots, so h
   * needs at least ten non-null entries.
   */
  public void setHighscore(Highscore[] h) {
    for (int i=0;i<10;i++) {
      myHighscore[i].setName(h[i].getName());
      myHighscore[i].setScore(h[i].getScore());
    }
  }

  /**
   * Adds the quit and pause commands and sets speed 50, then resets the board before starting a
   * new game.
   */
  public void newGame() {
    addCommand(myQuitCommand);
    addCommand(myPauseCommand);
    myBoard.setSpeed(50);
    myBoard.reset();
    myBoard.newGame();
  }
  public void removeInGameCommands() {
    removeCommand(myQuitCommand);
    removeCommand(myPauseCommand);
  }

  /**
   * Wraps the help text before switching to status 8, so paintDialog has lines ready.
   */
  public void displayHelp() {
    removeMenu();
    msgTitle = rm.getString(8);
    prepareMessage(rm.getString(9));
    setStatus(8);
    addCommand(myOkCommand);
    addCommand(myRegisterMemberCommand);
    addCommand(myAboutCommand);
    addCommand(myAboutBrowseCommand);
    addCommand(myFBFanBrowseCommand);
  }
  public void removeHelp() {
    displayMenu();
    removeCommand(myOkCommand);
    removeCommand(myRegisterMemberCommand);
    removeCommand(myAboutCommand);
    removeCommand(myAboutBrowseCommand);
    removeCommand(myFBFanBrowseCommand);
  }
  /**
   * removeHelp adds the play command back through displayMenu, so removeMenu must come after it to
   * take it off again.
   */
  public void displayAbout() {
    removeHelp();
    removeMenu();
    msgTitle = rm.getString(10);
    prepareMessage(rm.getString(11));
    setStatus(8);
    addCommand(myAboutOkCommand);
    addCommand(myAboutBrowseCommand);
    addCommand(myFBFanBrowseCommand);
  }
  public void removeAbout() {
    displayMenu();
    removeCommand(myAboutOkCommand);
    removeCommand(myAboutBrowseCommand);
    removeCommand(myFBFanBrowseCommand);
  }
  /**
   * removeHallOfFame sets status 1 before prevStatus is read, so closing this dialog returns to
   * the menu.
   */
  public void displayHighscoreSubmitResults(String str) {
    removeHallOfFame();
    msgTitle = rm.getString(12);
    prepareMessage(str);
    prevStatus = getStatus();
    setStatus(8);
  }
  public void removeHighscoreSubmitResults() {
    setStatus(prevStatus);
  }

  private int lastIndexOf(String str, String source) {
    int i;
    for (i=source.length()-str.length();i>0;i--) {
      if (source.substring(i,i+str.length()).equals(str))
        return i;
    }
  return i;
  }

  // Splits msg into lines of at most maxLettersInLine characters, breaking at spaces and newlines
  private void prepareMessage(String msg) {
    int i = 0;
    int row = 0;
    int newLine = 0;
    int last = 0;

    // Scans the characters and remembers the last space or newline as a break point. A line is
    // emitted when it grows past maxLettersInLine, at a newline, or at the last character. Example
    // with maxLettersInLine 2 and "ab cd": at i=3 the line is too long, so "ab" is cut at the
    // space at 2 and the next line starts at 3; at the end last becomes 5 and "cd" is emitted,
    // giving msgLines 2.
    for (i=0;i<msg.length();i++) {
      if (msg.substring(i,i+1).equals(" "))
        last = i;
      if (msg.substring(i,i+1).equals("\n"))
        last = i;

      if ((i-newLine) > maxLettersInLine ||
           msg.substring(i,i+1).equals("\n") ||
           i==msg.length()-1) {
              if (msg.substring(i,i+1).equals("\n")) {
                i++;  // erase empty line
              }
              if (i==msg.length()-1) {
                last = i+1;
              }
              if (last <= newLine && (i-newLine) > maxLettersInLine) {  // a word longer than a line: cut it
                msgLine[row]=msg.substring(newLine,i-1);
                newLine = last = i-1;
              }
              else {
                msgLine[row]=msg.substring(newLine,last);
                // The next line starts after the break character, so the space or newline is not
                // copied into it; i is set to that point and the loop increment moves past it.
                newLine = ++last;
              }
              i = last;
              row++;
      }
      if (row>=msgLine.length)  // at maximum, row = msgLine.length-1
        break;
    }
    // A new message always opens scrolled to its first line.
    msgLines = row;
    currentMsgLine = 0;
  }

  /**
   * Plays a bundled WAV on a new thread so the caller is not blocked. The thread sleeps 5 seconds
   * before closing the player, giving the clip time to play, and I/O and media errors are ignored.
   */
  public void playWav(String fileName) {
    if (sound==0) return;
    final String fn = fileName;
    Runnable runner = new Runnable(){
      public void run(){
        Player player = null;
        try{
         InputStream is = getClass().getResourceAsStream(fn);
         player = Manager.createPlayer(is, "audio/x-wav");
         player.realize();
         player.prefetch();
         player.setLoopCount(1);
         player.start();
         try {
           Thread.sleep(5000);
         } catch (InterruptedException ex) {
           ex.printStackTrace();
         }
         is.close();
         player.close();
        }catch(IOException ioe){
        }catch(MediaException me){
        }finally{
          if (player != null) player.close();
        }
      }
    };
    Thread soundThread = new Thread(runner);
    soundThread.start();
  }
  /**
   * Creates the player from a locator string rather than a resource stream, and starts it on the
   * calling thread.
   */
  public void playFile(String fileName) {
    if (sound==0) return;
    try{
      Player p = Manager.createPlayer(fileName);
      p.setLoopCount(1);
      p.start();
    }catch(IOException ioe){
    }catch(MediaException me){
    }
  }

  /**
   * Writes the default "1" (sound on) as record 1, adding it when the store is empty, then reloads
   * the options.
   */
  public void resetOptions() {
    RecordStore recordStore;
    String options;
    options = "1";
    try {
      recordStore = RecordStore.openRecordStore("options", true);
      byte[] bytes = options.getBytes();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      else {
        recordStore.setRecord(1, bytes, 0, bytes.length);
      }
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException ex) {
    }
    readOptions();
  }
  /**
   * Reads record 1 as a decimal sound flag. If the store is missing, opening it with create set to
   * false throws, and resetOptions then writes the default and calls back here.
   */
  public void readOptions() {
    RecordStore recordStore;
    String options;
    try {
      recordStore = RecordStore.openRecordStore("options", false);
      byte[] bytes = recordStore.getRecord(1);
      recordStore.closeRecordStore();
      options = new String(bytes);
      sound = Integer.parseInt(options);
      setOptions();
    }
    catch (RecordStoreException ex) {
      resetOptions();
    }
  }
  /**
   * Stores the flag as its decimal string in record 1, adding the record on the first save.
   */
  public void saveOptions() {
    RecordStore recordStore;
    String options = ""+sound;
    try {
      recordStore = RecordStore.openRecordStore("options", true);
      byte[] bytes = options.getBytes();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      else {
        recordStore.setRecord(1, bytes, 0, bytes.length);
      }
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException ex) {
    }
  }
  /**
   * Menu item 4 shows string 13 when sound is on and string 14 when it is off.
   */
  private void setOptions() {
    myGameMenu.setItem(4,(sound==1?rm.getString(13):rm.getString(14)));
  }
  public void setGameOver() {
    myBoard.setGameOver();
  }
  /**
   * Press and drag only record the position for hover; nothing acts until the touch is released.
   */
  public void pointerPressed(int x, int y) {
    pointerX = x;
    pointerY = y;
    pointerDisplay = true;
  }
  public void pointerDragged(int x, int y) {
    pointerX = x;
    pointerY = y;
    pointerDisplay = true;
  }
  /**
   * Release marks a tap for the next paint or advance to consume.
   */
  public void pointerReleased(int x, int y) {
    pointerX = x;
    pointerY = y;
    pointerDisplay = false;
    pointerClick = true;
    pointerClickKey = false;
  }
  public boolean playerWin() {
    return myBoard.playerWin();
  }
}
