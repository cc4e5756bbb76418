/*
 * Cuts a horizontal strip image into equal frames and supplies fixed pixel dimensions for layout;
 * every size getter returns a constant.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceSizes {
  /**
   * Each frame is a new blank w-by-h image with the strip drawn at an offset that moves left by w
   * per frame, so frame i shows strip columns i*w to i*w+w-1; with w 16, frame 2 draws at -32 and
   * shows columns 32 to 47.
   */
  private Image[] splitFrames(Image tileSet, int x, int count, int w, int h) {
    Image[] image = new Image[count];
    
    for (int i=0; i<count; i++) {
      image[i] = Image.createImage(w, h);
      image[i].getGraphics().drawImage(tileSet, x, 0, Graphics.LEFT|Graphics.TOP);
      x-=w;
    }
    
    return image;
  }
  /**
   * Any load failure propagates as an exception; frames start at the strip's left edge.
   */
  public Image[] loadFlagImages() throws Exception {
    Image flagImages=Image.createImage("/flags.png");
    
    // Frames are 16x16
    return splitFrames(flagImages, 0, 16, 16, 16);
  }

  public int getBoardSize() {
    return 128;
  }
  public int getBoardHeight() {
    return 128;
  }
  public int getPuckSize() {
    return 24;
  }
  public int getPlayerSize() {
    return 16;
  }
  public int getMarginSmall() {
    return 4;
  }
  public int getBorderWidth() {
    return 4;
  }
  public int getPaddingSize() {
    return 8;
  }
  public int getLineHeight() {
    return 7;
  }
  public int getIconSize() {
    return 12;
  }
  public int getLabelHeight() {
    return 12;
  }
  public int getRinkLength() {
    return 408;
  }
  public int getRinkWidthPx() {
    return 216;
  }
  public int getGoalWidth() {
    return 24;
  }
  public int getStepSize() {
    return 9;
  }
  public int getTickSize() {
    return 15;
  }
  public int getCursorSize() {
    return 7;
  }
  public int getBarHeight() {
    return 22;
  }
  public int getMarginSize() {
    return 16; 
  }
  public int getIndent() {
    return 18; 
  }
  public int getSlotSize() {
    return 16; 
  }
}
