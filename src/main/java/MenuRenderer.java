/*
 * Draws the menu screens of a 128x160 display from images loaded once in the constructor. Nearly
 * every picture is cut from a larger image: the code sets a clip rectangle, then draws the whole
 * image shifted so the wanted cell lands inside it. The source cell is the clip origin minus the
 * draw origin. Most methods reset the clip to the full screen when they finish. Two pieces of
 * state carry over between frames: the offsets table and slideOffset, which animate the two bottom
 * buttons each time drawSlidingButtons runs. applyShake restarts their bounce.
 */
import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuRenderer
{
  // entries 0 and 1 hold indices into this table; they pick the vertical bounce of the two soft-key buttons
  private int[] offsets={0, 0, 0, -3, 3};
  /**
   * Horizontal distance the bottom buttons still have to slide in. It drops by 5 per frame, so
   * from 50 it reaches 0 after ten frames.
   */
  public byte slideOffset = 50;
  /**
   * Screen size, used for layout and for the full-screen clip resets.
   */
  public short height = 160;
  public Image background;
  public Image markerImage;
  /**
   * Static so that the static helpers drawArrow, drawPanel and drawFrameEdges can crop from it. It
   * is set only by the constructor, so an instance must exist before those helpers draw anything.
   */
  public static Image spriteSheet;
  public Image okButton,labelImage,blueImage,whiteImage,redImage;
  public Image digitImage;
  public short width = 128;
  /**
   * Panel style for the middle panel on status pages 0, 1 and 4 to 7. The value 2 selects green in
   * drawPanel.
   */
  public int frameStyle = 2;

  public MenuRenderer()
  {
    // Loading stops at the first image that fails, and the exception is swallowed, so that image
    // and every later field stay null.
    try
    {
      background = Image.createImage("/back.png");
      Image.createImage("/logo.png");
      markerImage = Image.createImage("/bm.png");
      spriteSheet = Image.createImage("/src.png");
      labelImage = Image.createImage("/y.png");
      okButton = Image.createImage("/ok.png");
      blueImage = Image.createImage("/b.png");
      whiteImage = Image.createImage("/w.png");
      redImage = Image.createImage("/r.png");
      digitImage= Image.createImage("/num.png");
    }catch(Exception e){}
  }
  public final void drawStartScreen(Graphics g, int type)
  {
    // Any type of 1 or more becomes 3. This moves the marker image up 33 px, so the 47x10 clip
    // shows marker rows 33 to 42 instead of rows 0 to 9.
    if (type>=1) type=3;
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setClip(40, 127, 47, 10);
    g.drawImage(markerImage, 40, 127-type*11, Graphics.TOP | Graphics.LEFT);

    g.setClip(19, 127, 18, 12);
    g.drawImage(spriteSheet, 19, 127, Graphics.LEFT | Graphics.TOP);

    g.setClip(89, 127, 18, 12);
    // The clip sits at x 89 but the sheet is drawn at x 71, so this shows the sheet cell 18 px to
    // the right of the one drawn at x 19.
    g.drawImage(spriteSheet, 71, 127, Graphics.LEFT | Graphics.TOP);

    drawArrow(g, 61, 121, 4);
    drawArrow(g, 61, 140, 5);

    g.setClip(0,0,width,height);
  }
  public static void drawArrow(Graphics g, int x,int y,int type)
  {
    // Source cells by type: 0 is sheet (71,30), 1 is (67,38), 2 is (67,30), 3 is (74,38), 4 is
    // (0,13) and 5 is (0,17). An unknown type draws nothing, but the clip is still reset.
    switch(type)
    {
      case 0: g.setClip(x,y,7,4);
        g.drawImage(spriteSheet, x-71, y-30, Graphics.LEFT | Graphics.TOP);
      break;
      case 1: g.setClip(x,y,7,4);
        g.drawImage(spriteSheet, x-67, y-38, Graphics.LEFT | Graphics.TOP);
      break;
      case 2: g.setClip(x,y,4,7);
        g.drawImage(spriteSheet, x-67, y-30, Graphics.LEFT | Graphics.TOP);
      break;
      case 3: g.setClip(x,y,4,7);
        g.drawImage(spriteSheet, x-74, y-38, Graphics.LEFT | Graphics.TOP);
      break;
      case 4: g.setClip(x,y,8,4);
        g.drawImage(spriteSheet, x, y-13, Graphics.LEFT | Graphics.TOP);
      break;
      case 5: g.setClip(x,y,8,5);
        g.drawImage(spriteSheet, x, y-17, Graphics.LEFT | Graphics.TOP);
      break;
    }
    g.setClip(0,0,128,160);
  }
  public final void drawSlidingButtons(Graphics g)
  {
    // offsets[1] drives the left button and offsets[0] the right one. Each holds an index, 2 to 4,
    // into the same table, which gives a vertical shift of 0, -3 or +3.
    g.setClip(-10,height-18+offsets[offsets[1]]+2,49,17);
    g.drawImage(okButton,-10-slideOffset,height-18+offsets[offsets[1]]+2,Graphics.LEFT | Graphics.TOP);
    g.setClip(width-47+8,height-18+offsets[offsets[0]]+2,49,17);
    // The right button is drawn 17 px higher than its clip, so it shows the second 17-px row of
    // okButton while the left button shows the first.
    g.drawImage(okButton,width-47+8+slideOffset,height-35+offsets[offsets[0]]+2,Graphics.LEFT | Graphics.TOP);
    // An index above 2 steps down once per frame. After applyShake sets an index to 4, the button
    // is shifted +3, then -3, then 0 and stays at rest.
    if (offsets[0]>2) offsets[0]--;
    if (offsets[1]>2) offsets[1]--;
    if (slideOffset>0) slideOffset-=5;
    else slideOffset=0;
    g.setClip(0,0,width,height);
  }
  public static void drawPanel(Graphics g, int x,int y,int width,int height, int style, boolean striped)
  {
    final int white=0, yellow=1, green=2;
    // A style other than 0, 1 or 2 leaves the colour set before the call, so the fill uses
    // whatever colour the caller had set.
    switch(style)
    {
      case white: g.setColor(0xffffff);break;
      case yellow: g.setColor(0xffcd00);break;
      case green: g.setColor(0xbfffbf);break;
    }
    g.fillRect(x,y,width,height);
    switch(style)
    {
      case white: g.setColor(0x949494);break;
      case yellow: g.setColor(0x947700);break;
      case green: g.setColor(0x6f946f);break;
    }
    g.drawRect(x+1,y+1,width-2,height-2);
    switch(style)
    {
      case white: g.setColor(0xe4e4e4);break;
      case yellow: g.setColor(0xe4b700);break;
      case green: g.setColor(0xabe4ab);break;
    }
    // Stripes run every second row from y+3 down. They are drawn only when striped is true.
    if (striped) for (int i=3;i<=height-2;i+=2) g.drawLine(x+2,y+i,x+width-2,y+i);
    // The black lines form a 1-px shadow just outside the right and bottom edges, starting 2 px in
    // from the corner.
    g.setColor(0x000000);
    g.drawLine(x+width,y+2,x+width,y+height+1);
    g.drawLine(x+2,y+height,x+width,y+height);
  }
  public final void drawTitledPanel(Graphics g, DirectGraphics dg,int x,int y, int width, int height, String title)
  {
    // The background is drawn first, so this call replaces the whole screen.
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawPanel(g,x,y,width,height,WHITE,true);
    g.setColor(0x000000);
    g.drawString(title,x+width/2,y+6, Graphics.HCENTER | Graphics.TOP);

    // The left half comes straight from the sheet. The right half goes through dg, each clipped to
    // 37x10 beside the centre.
    g.setClip(x+width/2-40, 21, 37,10);
    // The title ornament rows are fixed at y 21 and do not follow the y parameter. The left clip
    // shows sheet columns 37 to 73.
    g.drawImage(spriteSheet, x + width / 2 - 40 - 37, 21, Graphics.LEFT | Graphics.TOP);
    g.setClip(x+width/2, 21, 37,10);
    dg.drawImage(spriteSheet, x + width / 2 - 8, 21, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
    g.setClip(0,0,128,160);
  }
  public final void drawCornerMarks(Graphics g, int x, int y, int width, int height)
  {
    // Each corner gets a 6x6 mark centred on it. Sheet (54,30) gives top-left, (60,30) top-right,
    // (54,36) bottom-left and (60,36) bottom-right.
    g.setClip(x-3,y-3,6,6);g.drawImage(spriteSheet, x - 3 - 54, y - 3 - 30, Graphics.LEFT | Graphics.TOP);
    g.setClip(x+width-3,y-3,6,6);g.drawImage(spriteSheet, x + width - 3 - 60, y - 3 - 30, Graphics.LEFT | Graphics.TOP);
    g.setClip(x-3,y+height-3,6,6);g.drawImage(spriteSheet, x - 3 - 54, y + height - 3 - 36, Graphics.LEFT | Graphics.TOP);
    g.setClip(x+width-3,y+height-3,6,6);g.drawImage(spriteSheet, x + width - 3 - 60, y + height - 3 - 36, Graphics.LEFT | Graphics.TOP);
    // The parameters hide the fields, so the full-screen reset needs this.width and this.height.
    g.setClip(0,0,this.width,this.height);
  }
  private static void drawFrameEdges(Graphics g, int x, int y, int width, int height, int style)
  {
    int hpos;
    // Each style owns a 6-px column group in the sheet starting at 16+style*6. The middle column
    // is repeated once per pixel to stretch the frame. For example, style 1 uses columns 22-23 for
    // the left cap, 24 for the body and 25-26 for the right cap.
    for (hpos=0; hpos < width - 4; hpos++)
    {
      g.setClip(x + 2+hpos,y,1,height);
      g.drawImage(spriteSheet, x + 2 + hpos - (18 + style * 6), y - 29, Graphics.LEFT | Graphics.TOP);
    }
    // The clip is left on the right cap, so callers reset it.
    g.setClip(x,y,2,height);
    g.drawImage(spriteSheet, x - (16 + style * 6), y - 29, Graphics.LEFT | Graphics.TOP);
    g.setClip(x + width - 2,y,2,height);
    g.drawImage(spriteSheet, x + width - 2 - (19 + style * 6), y - 29, Graphics.LEFT | Graphics.TOP);
  }
  private void drawGridBackground(Graphics g)
  {
    int hpos,vpos;
    // Tiles the 8x8 sheet cell at (45,30). The +1 covers a partial last tile, so a 128x160 screen
    // needs 17 by 21 tiles.
    for (hpos=0; hpos < width / 8 + 1; hpos++)
      for (vpos=0; vpos < height / 8 + 1; vpos++)
      {
        g.setClip(hpos*8,vpos*8,8,8);
        g.drawImage(spriteSheet, hpos * 8 - 45, vpos * 8 - 30, Graphics.LEFT | Graphics.TOP);
      }
    g.setColor(0x000000);
    g.drawRect(0,0,width,height);
    g.drawRect(1,1,width-2,height-2);
  }
  private void drawLabelBox(Graphics g,int x,int y,int width,int height,int labelRow)
  {
    drawFrameEdges(g, x, y, width, height, 0);
    g.setClip(x+8,y+2,48,12);
    // The label is the 48x12 markerImage cell at row labelRow*12+43. Row 1 therefore reads rows 55
    // to 66.
    g.drawImage(markerImage, x + 8, y + 2 - (labelRow * 12 + 43), Graphics.LEFT | Graphics.TOP);
  }
  public final void drawMainMenu(Graphics g,DirectGraphics dg,int selectedItem)
  {
    drawGridBackground(g);
    drawLabelBox(g,32,8,64,16,1);
    // Selecting item 0 puts both side frames 8 px further right than any other selection. Both
    // frames hang partly off the screen edges.
    int xOffset = selectedItem == 0 ? -3 : -11;
    drawFrameEdges(g, xOffset, 31, 35, 16, 1);
    drawFrameEdges(g, xOffset + 107, 31, 35, 16, 2);
    g.setClip(46, 31, 16, 17);
    // Shows the 16x17 sheet cell at (0,29).
    g.drawImage(spriteSheet, 46, 2, Graphics.LEFT | Graphics.TOP);
    g.setClip(66, 31, 16, 17);
    dg.drawImage(spriteSheet, 0, 2, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
    g.setClip(0,0,width,height);
    drawPanel(g,0,55,128,81,WHITE,true);drawSlidingButtons(g);g.setClip(0,0,width,height);
  }
  public final void drawSlotList(Graphics g,int selectedItem,int selectedOption,short[] slotFlags,char[][] slotNames)
  {
    drawGridBackground(g);

    // There are three slots, 42 px apart. A null slot name shows an empty box instead of a filled
    // slot.
    for (byte i=0;i<3;i++)
    if (slotNames[i]!=null)
    {
      // the top bit of the slot value selects the alternate frame and label
      if ((slotFlags[i]>>15&1)==0)
      {
        // Slots sit at y 32, 74 and 116. The slot label is the 48x10 sheet cell at (34,10) for the
        // plain frame and (34,20) for the alternate one.
        drawFrameEdges(g,9,32+i*42,98,16,1);
        g.setClip(50,35+i*42,48,10);
        g.drawImage(spriteSheet,16,35+i*42-10,Graphics.LEFT | Graphics.TOP);
      }else
      {
        drawFrameEdges(g,9,32+i*42,98,16,2);
        g.setClip(50,35+i*42,48,10);
        g.drawImage(spriteSheet,16,35+i*42-20,Graphics.LEFT | Graphics.TOP);
      }
      // Each filled slot also gets an 11x11 icon from sheet (34,30) to the right of its frame.
      g.setClip(110,38+i*42,11,11);
      g.drawImage(spriteSheet, 76, 8+i*42, Graphics.LEFT | Graphics.TOP);
      // With selectedOption at -1, the corner marks go around the whole frame of selectedItem.
      // Otherwise they go around the icon of the slot equal to selectedOption, and selectedItem is
      // ignored.
      if (selectedOption==-1) {if (selectedItem==i) drawCornerMarks(g,9,32+i*42,98,16);}
      else {if (selectedOption==i) drawCornerMarks(g,110,38+i*42,11,11);}
    }else
    {
      drawLabelBox(g,33,32+i*42,64,16,1);
      // Empty slots ignore selectedOption and can be marked only through selectedItem.
      if (selectedItem==i) drawCornerMarks(g,33,32+i*42,64,16);
    }
    drawSlidingButtons(g);g.setClip(0,0,width,height);
  }
  public final void drawStatusPage(Graphics g,DirectGraphics dg,int selectedIcon,int page,short[] selectedItem)
  {
    boolean highlight=false;
    drawPanel(g,0,0,width,39,WHITE,true);
    // Page 3 splits the lower area into a 23-px strip and a larger panel. Pages 2, 0, 1 and 4 to 7
    // use an 84-px panel above a 37-px one. Any other page value gets only the top panel.
    if (page==3)
    {
      drawPanel(g,0,40,width,23,WHITE,true);
      drawPanel(g,0,62,width,98,WHITE,true);
    }
    if (page==2)
    {
      // selectedItem is only tested for null, to decide the highlight rectangle on page 2.
      if (selectedItem!=null) highlight=true;
      drawPanel(g,0,39,width,84,WHITE,true);
      drawPanel(g,0,123,width,37,WHITE,true);
    }
    if (page==0||page==1||page==4||page==5||page==6||page==7)
    {
      drawPanel(g,0,39,width,84,frameStyle,true);
      drawPanel(g,0,123,width,37,WHITE,true);
    }
    // Six grey icon boxes 20 px apart. selectedIcon picks the one that gets the corner marks at
    // the end.
    for (int i=0;i<6;i++)
    {
      g.setColor(200,200,200);
      g.fillRect(6+20*i,19,18,18);
    }
    switch(page)
    {
      // Each case crops the page title from a different cell. For example, page 0 uses the
      // labelImage cell at (0,12), and page 3 the redImage cell at (45,24).
      case 0:
        g.setClip(4,4,23,12);
        g.drawImage(labelImage, 4, -8, Graphics.LEFT | Graphics.TOP);
      break;
      case 1:
        g.setClip(4,4,23,12);
        g.drawImage(labelImage, 4, 4, Graphics.LEFT | Graphics.TOP);
        g.setClip(49,4,23,12);
        g.drawImage(blueImage, 26, 4, Graphics.LEFT | Graphics.TOP);
        g.setClip(0,0,128,160);
      break;
      case 2:
        if (highlight)
        {
          g.setColor(178,198,232);
          g.drawRect(67,105,58,16);
        }
        g.setClip(4,4,23,12);
        g.drawImage(labelImage, 4, -32, Graphics.LEFT | Graphics.TOP);
      break;
      case 3:
        g.setColor(200,200,200);
        g.fillRect(8,43,16,17);
        g.fillRect(43,43,16,17);
        g.setClip(3,4,23,12);
        g.drawImage(redImage, -42, -20, Graphics.LEFT | Graphics.TOP);
        g.setClip(0,0,128,160);
      break;
      case 4:
        g.setClip(5,4,22,12);
        g.drawImage(redImage, -41, 4, Graphics.LEFT | Graphics.TOP);
        g.setClip(0,0,128,160);
      break;
      case 5:
        g.setClip(5,4,23,12);
        g.drawImage(redImage, -40, -8, Graphics.LEFT | Graphics.TOP);
        g.setClip(0,0,128,160);
      break;
      case 6:
        g.setClip(5,4,23,12);
        g.drawImage(redImage, -40, -32, Graphics.LEFT | Graphics.TOP);
        g.setClip(0,0,128,160);
      break;
      case 7:
        g.setClip(5,4,23,12);
        g.drawImage(redImage, -18, -104, Graphics.LEFT | Graphics.TOP);
        g.setClip(0,0,128,160);
      break;
    }
    drawArrow(g,29,5,0);
    drawArrow(g,29,12,1);
    if (page==3)
    {
      g.setClip(100,3,25,6);
      dg.drawImage(spriteSheet, 51, -25, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
    }
    if (page==2)
    {
      g.setClip(3,126,25,6);
      dg.drawImage(spriteSheet, -46, 114, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
    }
    if (page==0||page==1)
    {
      g.setClip(100,114,25,6);
      dg.drawImage(spriteSheet, 51, 102, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
    }
    // Page 3 draws the same list cells as the other pages, with both clip and image moved 23 px
    // down to clear its extra strip.
    if (page==3)
    {
      g.setClip(30,46,7,9);
      g.drawImage(digitImage, -47, 44, Graphics.LEFT | Graphics.TOP);
      g.setClip(93,72,14,10);
      g.drawImage(blueImage, 70, 10, Graphics.LEFT | Graphics.TOP);
      for (int i=0;i<4;i++)
      {
        g.setClip(6,62+i*15+23,23,12);
        g.drawImage(blueImage, 6, 62+i*15-i*12+23, Graphics.LEFT | Graphics.TOP);
      }
      for (int i=0;i<3;i++)
      {
        g.setClip(70,62+i*15+23,23,12);
        g.drawImage(blueImage, 47, 62+i*15-(12+i*12)+23, Graphics.LEFT | Graphics.TOP);
      }
      g.setClip(0,0,128,160);
    }
    if (page!=3)
    {
      g.setClip(93,49,14,10);
      g.drawImage(blueImage, 70, -13, Graphics.LEFT | Graphics.TOP);
      // Left entries come from blueImage column 0 at rows 12*i. Right entries come from column 23
      // at rows 12+12*i. Each entry sits 15 px below the one before.
      for (int i=0;i<4;i++)
      {
        g.setClip(6,62+i*15,23,12);
        g.drawImage(blueImage, 6, 62+i*15-i*12, Graphics.LEFT | Graphics.TOP);
      }
      for (int i=0;i<3;i++)
      {
        g.setClip(70,62+i*15,23,12);
        g.drawImage(blueImage, 47, 62+i*15-(12+i*12), Graphics.LEFT | Graphics.TOP);
      }
      g.setClip(33,128,23,12);
      g.drawImage(labelImage, 33, 104, Graphics.LEFT | Graphics.TOP);
      g.setClip(3,126,25,6);
      g.drawImage(spriteSheet, -5, 114, Graphics.LEFT | Graphics.TOP);
      g.setClip(0,0,128,160);
    }
    g.setClip(0,0,128,160);
    drawCornerMarks(g,6+selectedIcon*20,19,16,16);
    drawSlidingButtons(g);
  }
  /**
   * Draws times panels, each inset 3 px per side from the one before. Panel raisedIndex is then
   * redrawn on top with stripes. If raisedIndex is outside 0..times-1, nothing is redrawn.
   */
  private void drawRepeatedRow(Graphics g, int xPos,int yPos, int raisedWidth,int panelHeight,int times,int raisedIndex)
  {
    // The base panels ignore xPos and always start at i*3. Only the raised panel uses xPos and a
    // fixed raisedWidth.
    for (int i=0;i<times;i++) drawPanel(g,0+i*3,yPos,width-i*6,panelHeight,WHITE,false);
    for (int i=times-1;i>=0;i--) if (i==raisedIndex) drawPanel(g,xPos+i*3,yPos,raisedWidth,panelHeight,WHITE,true);
  }
  public final void drawTabPage(Graphics g,DirectGraphics dg,int page)
  {
    // The raised tab sits at x page*3 with width 113. Its rotated marker at 85+page*3 follows it.
    drawRepeatedRow(g,0,0, 113, height,6,page);
    g.setClip(85+page*3,3,25,6);
    dg.drawImage(spriteSheet, 85 + page * 3 - 49,0-25,Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
    // Pages 0 to 4 have their own content. Other values draw only the tabs, the marker and the
    // buttons.
    if (page==0)
    {
      g.setClip(7,10,12,24);
      g.drawImage(labelImage, -16, -26, Graphics.LEFT | Graphics.TOP);
      for (byte i=0;i<2;i++)
      {
        g.setClip(74,10+i*15,7,12);
        g.drawImage(digitImage, -10, 10+i*15, Graphics.LEFT | Graphics.TOP);
      }
      for (byte i=0;i<3;i++)
      {
        g.setClip(24,10+i*15,23,12);
        g.drawImage(blueImage, -22, 10+i*15-i*12, Graphics.LEFT | Graphics.TOP);
      }
      // Continues the list below the first three rows. Rows k = 3 to 6 take blueImage column 0 at
      // rows 12*i.
      for (byte i=0,k=3;i<4;i++,k++)
      {
        g.setClip(24,10+k*15,23,12);
        g.drawImage(blueImage, 24, 10+k*15-i*12, Graphics.LEFT | Graphics.TOP);
      }
      g.setClip(13,115,35,12);
      g.drawImage(blueImage, 2, 67, Graphics.LEFT | Graphics.TOP);
      g.setClip(0,0,width,height);
    }
    if (page==1)
    {
      g.setClip(11,6,23,12);
      g.drawImage(labelImage, 11, -42, Graphics.LEFT | Graphics.TOP);
      for (byte i=0;i<4;i++)
      {
        g.setClip(11,22+i*17,23,12);
        g.drawImage(blueImage, -58, 22+i*17-i*12, Graphics.LEFT | Graphics.TOP);
      }
      for (byte i=0;i<2;i++)
      {
        g.setClip(96,72+i*13,22,12);
        g.drawImage(blueImage, 50, 72+i*13-i*12-36, Graphics.LEFT | Graphics.TOP);
      }
      for (byte i=0;i<3;i++)
      {
        g.setClip(11,100+i*15-3,23,12);
        g.drawImage(blueImage, -58, 100+i*15-i*12-51, Graphics.LEFT | Graphics.TOP);
      }
      g.setClip(0,0,width,height);
      g.setColor(0);
      // The bar outline and fill have fixed sizes, so the bar is always drawn full.
      g.drawRect(38,135,76,8);
      g.setColor(0,51,102);
      g.fillRect(39,136,74,6);
    }
    if (page==2)
    {
      g.setClip(13,6,48,12);
      g.drawImage(labelImage, 13, -54, Graphics.LEFT | Graphics.TOP);
      drawArrow(g,61,5,0);
      drawArrow(g,61,12,1);
    }
    if (page==3)
    {
      g.setClip(17-2,6,23,12);
      g.drawImage(labelImage, -8, 6, Graphics.LEFT | Graphics.TOP);
      drawArrow(g,41,7,0);
      drawArrow(g,41,14,1);
    }
    if (page==4)
    {
      g.setClip(20-2,6,23,12);
      g.drawImage(labelImage, -5, -6, Graphics.LEFT | Graphics.TOP);
      drawArrow(g,45,7,0);
      drawArrow(g,45,14,1);
    }
    g.setClip(0,0,width,height);drawSlidingButtons(g);
  }

  public final void drawListPage(Graphics g,DirectGraphics dg,int type,int item,int options)
  {
    // Type 0 lists six rows numbered 0 to 5 in a fixed 85x100 panel. The selected row shifts 12 px
    // right and uses redImage instead of whiteImage, and both images share the same cell layout.
    if (type==0)
    {
      drawPanel(g,0,0, 85, 100, WHITE, true);
      for (int i=0; i<6; i++)
      {
        int indent=0;
        Image icon=whiteImage;
        if (i==item){indent=12;icon=redImage;}
        drawNumber(g,i,14+indent,7+i*16,0);

        g.setClip(22+indent,4+i*16,45,12);g.drawImage(icon, 22+indent, 4+i*16-i*12, Graphics.LEFT | Graphics.TOP);
      }
    }else
    {
      // The panel grows 16 px per option plus a header row. For example, 5 options give (5+1)*16+4
      // = 100 px, the same height as type 0.
      drawPanel(g,0,0, 67, (options + 1) * 16 + 4, WHITE, true);

      for (int i=0; i<options; i++)
      {
        int indent=0;
        Image icon=whiteImage;
        if (i==item){indent=12;icon=redImage;}
        drawNumber(g,i,14+indent,23+i*16,0);

      // The header is drawn inside the item loop, so options at 0 shows no header.
      if (type<7)
      {
        g.setClip(17,4,45,12);
        // Types 1 to 6 take their header from the redImage row (type-1)*12.
        g.drawImage(redImage, 17, 4-(type-1)*12,Graphics.LEFT | Graphics.TOP);
        if (type==1) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-69+24, 20+i*16-i*12, Graphics.LEFT | Graphics.TOP);}
        if (type==2) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-69, 20+i*16-i*12, Graphics.LEFT | Graphics.TOP);}
        if (type==3)
        {
          if (i<4) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent, 20+i*16-i*12-72, Graphics.LEFT | Graphics.TOP);}
          if (i==4) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-23, 20+i*16-72, Graphics.LEFT | Graphics.TOP);}
          if (i==5) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-46, 20+i*16-12-72, Graphics.LEFT | Graphics.TOP);}
        }
        if (type==4)
        {
          if (i==0) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-69, 20+i*16-72, Graphics.LEFT | Graphics.TOP);}
          else if (i==5)
          {
            if (i==item) {g.setClip(34,100,23,12);g.drawImage(icon, 12-1, -20, Graphics.LEFT | Graphics.TOP);}
            else {g.setClip(22,100,23,12);g.drawImage(icon, 22, -20, Graphics.LEFT | Graphics.TOP);}
          }
          else {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-23, 20+i*16-(4-i)*12-72, Graphics.LEFT | Graphics.TOP);}
        }

        if (type==5)
        {
          if (i<5) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-69, 20+i*16-i*12-48, Graphics.LEFT | Graphics.TOP);}
          if (i==5) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-23, 20+i*16-72, Graphics.LEFT | Graphics.TOP);}
          if (i==6) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-69, 20+i*16-108, Graphics.LEFT | Graphics.TOP);}
        }
        if (type==6)
        {
            if (i<2) {g.setClip(22+indent,20+i*16,23,12);g.drawImage(icon, 22+indent-46, 20+i*16-i*12-60, Graphics.LEFT | Graphics.TOP);}
            else
            {
              g.setClip(22+indent,20+i*16,23,12);
              g.drawImage(icon, 22+indent-46, 20+i*16-96, Graphics.LEFT | Graphics.TOP);
            }
          }
        }else
        {
          // Types 7 and above use a fixed labelImage header. Only items 0 and 1 get an icon.
          g.setClip(17,4,23,12);
          g.drawImage(labelImage, -6, -8, Graphics.LEFT | Graphics.TOP);

          g.setClip(22+indent,20+i*16,23,12);
          if (i==0) g.drawImage(icon, 22+indent-69, 20+i*16-72, Graphics.LEFT | Graphics.TOP);
          if (i==1) g.drawImage(icon, 22+indent-46, 20+i*16-108, Graphics.LEFT | Graphics.TOP);
        }
      }
    }

    g.setClip(3,3,6,25);dg.drawImage(spriteSheet,-25,0-5,Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);

    if (type==0)
    {
      g.setClip(77,72,6,25);
      // The quarter turn makes the 25x6 sheet region 6x25, which matches the clip.
      g.drawRegion(spriteSheet, 8, 12, 25, 6,Sprite.TRANS_ROT270, 77, 72, 0);
    }else
    {
      // The rotated piece sits in the bottom-right corner of the panel, 28 px above its bottom
      // edge. With 5 options that gives y 72, matching the type 0 position.
      g.setClip(59,(options + 1)*16+4-25-3,6,25);
      g.drawRegion(spriteSheet, 8, 12, 25, 6,Sprite.TRANS_ROT270, 59,(options + 1)*16+4-25-3, 0);
    }
    g.setClip(0,0,width,height);
  }
  /**
   * Each digit d sits d cells across in digitImage. digitSize 0 uses 6x10 cells from the row 12 px
   * down, and any other value uses 7x12 cells from the top.
   */
  public final void drawNumber(Graphics g, int num, int x, int y, int digitSize)
  {
    // 1000000000 is the largest power of ten that fits in an int, so any non-negative int is
    // covered.
    int digitPos=0,base=10,div = 1000000000;
    // find the highest power of ten not above the number
    for (;;)
    {
      // For 0, div falls to 1 and only the final single digit is drawn.
      if (div < base) break;
      if (num / div > 0) break;
      div /= base;
    }
    if (digitSize==0)
    {
      // Takes off the leading digit at each power of ten. For 305 with div 100, this draws 3,
      // leaves 5 with div 10, draws 0, then leaves div 1. The final step below then draws 5 at
      // position 2.
      while (div >= base)
      {
        g.setClip(x+digitPos*6, y, 6, 10);
        g.drawImage(digitImage, x + digitPos * 6 - num / div * 6, y - 12, Graphics.LEFT | Graphics.TOP);
        digitPos++;
        num %= div;
        div /= base;
      }
      g.setClip(x+digitPos*6, y, 6, 10);
      g.drawImage(digitImage, x + digitPos * 6 - num * 6, y - 12, Graphics.LEFT | Graphics.TOP);
    }else
    {
      while (div >= base)
      {
        g.setClip(x + digitPos * 7, y, 7, 12);
        g.drawImage(digitImage, x + digitPos * 7 - num / div * 7, y, Graphics.LEFT | Graphics.TOP);
        digitPos++;
        num %= div;
        div /= base;
      }
      g.setClip(x + digitPos * 7, y, 7, 12);
      g.drawImage(digitImage, x + digitPos * 7 - num * 7, y, Graphics.LEFT | Graphics.TOP);
    }
    g.setClip(0,0,width,height);
  }
  public final void drawOptionsPage(Graphics g, int selectedRow)
  {
    drawPanel(g,21,0,87,160,WHITE,true);
    // The rotated sheet piece marks the top-right corner of the 87-px panel.
    g.drawRegion(spriteSheet, 8, 12, 25, 6, Sprite.TRANS_ROT180, 21+58, 3, 0);

    g.setClip(27,6,22,12);
    // The page title is the redImage cell at (23,60).
    g.drawImage(redImage, 4, -54, Graphics.LEFT | Graphics.TOP);
    g.setClip(0,0,128,160);
    // The entry selected by selectedRow is drawn 12 px further right. Only entry 0 gets the left
    // and right arrows.
    if (selectedRow == 0)
    {
      g.drawString("\u804a\u901f", 45, 30, Graphics.LEFT | Graphics.TOP);
      drawArrow(g,78,33,2);
      drawArrow(g,96,33,3);

      g.drawString("\u9707\u52a8", 33, 51, Graphics.LEFT | Graphics.TOP);
      g.drawString("\u5168\u666f", 33, 72, Graphics.LEFT | Graphics.TOP);
    } else if (selectedRow == 1) {
      g.drawString("\u9707\u52a8", 45, 51, Graphics.LEFT | Graphics.TOP);
      g.drawString("\u804a\u901f", 33, 30, Graphics.LEFT | Graphics.TOP);
      g.drawString("\u5168\u666f", 33, 72, Graphics.LEFT | Graphics.TOP);
    } else {
      g.drawString("\u5168\u666f", 45, 72, Graphics.LEFT | Graphics.TOP);
      g.drawString("\u804a\u901f", 33, 30, Graphics.LEFT | Graphics.TOP);
      g.drawString("\u9707\u52a8", 33, 51, Graphics.LEFT | Graphics.TOP);
    }
  }
  public final void drawSkillPage(Graphics g,DirectGraphics dg,int selectedIcon)
  {
    drawPanel(g,0,0,width,39,WHITE, true);
    g.setClip(5,4,23,12);
    g.drawImage(labelImage, -18, -20, Graphics.LEFT | Graphics.TOP);
    drawArrow(g,29,5,0);
    drawArrow(g,29,12,1);

    g.setClip(59+41,3,25,6);
    dg.drawImage(spriteSheet,51,0-25,Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
    g.setClip(0,0,128,160);
    // The middle panel is always style 2 here and does not use frameStyle.
    drawPanel(g,0,39,width,39,2, true);
    g.setClip(97,47,14,10);
    g.drawImage(blueImage, 74, -15, Graphics.LEFT | Graphics.TOP);
    g.setClip(22,61,45,12);
    g.drawImage(blueImage, 22, 13, Graphics.LEFT | Graphics.TOP);
    g.setClip(0,0,128,160);
    drawPanel(g,0,78,width,82,WHITE, true);
    // selectedIcon uses the same 20 px icon spacing as drawStatusPage.
    drawCornerMarks(g,6+(selectedIcon*20),19,16,16);

    drawSlidingButtons(g);
  }
  /**
   * Only the two FOCUS_SHIFT values have an effect. PREV bounces the right button and NEXT the
   * left, and each one puts the other button back at rest.
   */
  public final void applyShake(int type)
  {
    if (type==FOCUS_SHIFT_PREV)
    {
      offsets[0]=4;
      offsets[1]=2;
    }
    if (type==FOCUS_SHIFT_NEXT)
    {
      offsets[1]=4;
      offsets[0]=2;
    }
  }
  /**
   * The two values accepted by applyShake.
   */
  public static final int FOCUS_SHIFT_PREV=-6,FOCUS_SHIFT_NEXT=-7;
  /**
   * Style 0 in drawPanel, the white colour set.
   */
  public static final int WHITE = 0;
}
