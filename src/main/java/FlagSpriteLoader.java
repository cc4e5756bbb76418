import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlagSpriteLoader {
  // Cuts a horizontal strip into equally sized frames, shifting the sheet left for each frame.
  private Image[] splitImage(Image textureSheet, int startX, int count, int spriteWidth, int spriteHeight) {
    Image[] sprites = new Image[count];
    for (int i = 0; i < sprites.length; ++i) {
      sprites[i] = Image.createImage(spriteWidth, spriteHeight);
      sprites[i].getGraphics().drawImage(textureSheet, startX, 0, Graphics.TOP | Graphics.LEFT);
      startX -= spriteWidth;
    }

    return sprites;
  }

  public Image[] loadFlags() throws Exception {
    Image flagSheet = Image.createImage("/flags.png");
    return splitImage(flagSheet, 0, 16, 14, 10);
  }

  public int getScreenWidth() {
    return 96;
  }

  public int getScreenHeight() {
    return 65;
  }

  public int getIconWidth() {
    return 24;
  }

  public int getIconHeight() {
    return 16;
  }

  public int getMarginX() {
    return 4;
  }

  public int getMarginY() {
    return 4;
  }

  public int getSpacingX() {
    return 6;
  }

  public int getSpacingY() {
    return 6;
  }

  public int getCellWidth() {
    return 12;
  }

  public int getCellHeight() {
    return 12;
  }

  public int getMapWidth() {
    return 408;
  }

  public int getMapHeight() {
    return 216;
  }

  public int getTileSize() {
    return 24;
  }

  public int getMapRows() {
    return 9;
  }

  public int getFlagWidth() {
    return 14;
  }

  public int getHalfFlagWidth() {
    return 7;
  }

  public int getLabelWidth() {
    return 21;
  }

  public int getLabelHeight() {
    return 16;
  }

  public int getCursorWidth() {
    return 16;
  }

  public int getCursorHeight() {
    return 16;
  }
}
