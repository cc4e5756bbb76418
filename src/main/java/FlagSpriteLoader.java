/*
 * Loads a strip of sixteen flag images and cuts it into 14x10 frames, and reports fixed pixel
 * sizes for the view, field, tiles and sprites. loadFlags reads the sheet and passes it to
 * splitImage; none of these methods keep state, so they may be called in any order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlagSpriteLoader {
  // Cuts a horizontal strip into equally sized frames, shifting the sheet left for each frame.
  private Image[] splitImage(Image textureSheet, int startX, int count, int spriteWidth, int spriteHeight) {
    Image[] sprites = new Image[count];
    for (int i = 0; i < sprites.length; ++i) {
      sprites[i] = Image.createImage(spriteWidth, spriteHeight);
      sprites[i].getGraphics().drawImage(textureSheet, startX, 0, Graphics.TOP | Graphics.LEFT);
      // Each frame draws the sheet further left, so its own slice lands at the origin: with width
      // 14, frame 0 draws at 0, frame 1 at -14 and frame 2 at -28.
      startX -= spriteWidth;
    }

    return sprites;
  }

  public Image[] loadFlags() throws Exception {
    Image flagSheet = Image.createImage("/flags.png");
    // Sixteen frames 14 px wide need a sheet at least 224 px wide and 10 px high.
    return splitImage(flagSheet, 0, 16, 14, 10);
  }

  public int getViewWidth() {
    return 96;
  }

  public int getViewHeight() {
    return 65;
  }

  public int getGoalieSpriteHeight() {
    return 24;
  }

  public int getGoalieSpriteWidth() {
    return 16;
  }

  public int getPuckWidth() {
    return 4;
  }

  public int getPuckHeight() {
    return 4;
  }

  public int getFeetFrameWidth() {
    return 6;
  }

  public int getFeetFrameHeight() {
    return 6;
  }

  public int getTileWidth() {
    return 12;
  }

  public int getTileHeight() {
    return 12;
  }

  public int getFieldHeight() {
    return 408;
  }

  public int getFieldWidth() {
    return 216;
  }

  public int getStarSize() {
    return 24;
  }

  public int getArrowSize() {
    return 9;
  }

  public int getBodyFrameWidth() {
    return 14;
  }

  public int getBodyFrameHeight() {
    return 7;
  }

  public int getSkaterSpriteHeight() {
    return 21;
  }

  public int getSkaterSpriteWidth() {
    return 16;
  }

  public int getRefereeWidth() {
    return 16;
  }

  public int getRefereeHeight() {
    return 16;
  }
}
