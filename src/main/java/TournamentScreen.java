/*
 * Runs one hockey match at a time, and a 16-team tournament around it, on a MIDP canvas. update()
 * is the tick. In screenMode 1 it runs the one-shot step that setState queued, such as showing a
 * List menu, drawing groups, picking pairings or ranking; for a match it instead loads one image
 * per loading step before a centre faceoff. In screenMode 0 it advances updateGame and
 * updateTimers, and renderFrame draws whatever screen screenMode names. The puck is kept here in
 * fixed point with four fraction bits: stepPhysics moves it, bounces it off the boards and rounded
 * corners and sweeps its path against both goals, setting contactKind, which updateGame reads as a
 * goal. The two RivalAi arrays, the camera and the tournament tables are shared state;
 * attachDataSource must run first, and tournament progress goes to a one-record store after each
 * stage.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class TournamentScreen extends BaseCanvas
{
	/**
	 * Supplies every size used here, the flag images and the sprite frame sizes; read once in
	 * attachDataSource and asked again whenever flags are reloaded.
	 */
	private FlagSpriteLoader dataSource;
	/**
	 * Set together with running = false when the screen should close; both are polled from outside
	 * through isDone and isRunning.
	 */
	private boolean done = false;
    private boolean running;
    /**
     * Milliseconds gathered across update calls; the game logic runs only once at least 10 have
     * built up, and then takes the whole sum as one step.
     */
    private int frameAccumulator = 0;

    /**
     * Four RivalAi per side. Index 0 is always bounded, placed and drawn as a goalie; 1 to 3 are
     * skaters.
     */
    private RivalAi awaySkaters[];
    private RivalAi homeSkaters[];

    private int skaterWidth;
    private int skaterHeight;
    private int goalieWidth;
    private int goalieHeight;
    private boolean flagsLoaded = false;
    /**
     * Index into homeSkaters that the keys drive. It is reset to 3 at each faceoff, cycled by
     * selectNextSkater and moved to the home puck holder by updateGame.
     */
    private int activeSkater;
    /**
     * When true, updateTimers starts play by itself once elapsedTime passes 4000 ms, instead of
     * waiting for a key.
     */
    private boolean autoStart;
    /**
     * Period clock. updateGame removes elapsed/10 per tick of live play, so the starting 6000
     * lasts about 60000 ms, and drawClock shows it as 60.
     */
    private int periodTimer;
    /**
     * Starts at 1. Above 3, the next goal ends the game, and the period banner uses text 13 in
     * place of the number.
     */
    private int periodNumber;
    /**
     * Shot-request chain: 1 after key 0 while the home side holds the puck, and 2 after a
     * following fire press. updateSkaters turns 2 into a shot once the active skater has the puck.
     */
    private int lastHitFlag;
    /**
     * Milliseconds since the last gameState change; updateGame stops adding to it once it passes
     * 10000.
     */
    private int stateTimer;
    /**
     * Loading step counter used while screenMode is 1. Steps 0 to 99 each load at most one image,
     * step 100 only shows the full bar, and past 100 play begins.
     */
    private int introTimer;
    private int puckWidth;
    private int puckHeight;
    private int selectedPlayer;
    private int opponentPlayer;
    private int elapsedTime;
    /**
     * Chooses what update and renderFrame serve: 0 play, 1 transition and loading, 2 main menu, 3
     * and 4 team lists, 5 group standings, 6 team select, 7 pairings result, 8 final ranking, 9
     * tournament menu, 10 winner.
     */
    private int screenMode;
    /**
     * Target screenMode held while screenMode is 1; the value 0 means a match has to be loaded
     * first.
     */
    private int pendingState;
    /**
     * Match phase: 0 live, 1 home goal, 2 away goal, 3 faceoff waiting, 4 puck dropped but not yet
     * held, 5 break between periods, 6 game over.
     */
    private int gameState;
    private int viewWidth;
    private int viewHeight;
    private int fieldWidth;
    private int fieldHeight;
    private int tileWidth;
    private int tileSize;
    /**
     * Milliseconds since the last skater switch, capped near 10000. selectNextSkater picks by
     * distance only when this exceeds 1000.
     */
    private int sinceSelectTimer;
    /**
     * Goal counts; drawScoreboard clamps each one to 99 and writes the clamp back.
     */
    private int homeGoals;
    private int awayGoals;
    /**
     * Share of the info bars slid onto the screen, from 0 to 1000. It grows while play is stopped
     * and shrinks during live play.
     */
    private int hudSlide;
    private boolean playStopped;
    private boolean started;
    /**
     * Goal banner clock. 0 hides the banner; it rises to 1000 and holds there while a goal state
     * lasts, then runs on to 2000 and wraps back to 0.
     */
    private int bannerTimer;
    private int refereeX;
    private int refereeY;
    private int refereeHeight;
    private int refereeWidth;
    /**
     * Milliseconds the referee stays visible after the drop. drawReferee blinks him faster as this
     * runs down.
     */
    private int refereeTimer;
    /**
     * Team index of the next tournament opponent. prepareMatch, loadFlagImages and
     * reloadFlagImages copy it into opponentPlayer.
     */
    private int highlightIndex;
    private Image infoBarImage;
    private Image playerBodyImage;
    private Image playerBodyWhite;
    private Image helmetImage;
    private Image helmetImage2;
    private Image gfxHelmet;
    private Image gfxHelmet2;
    private Image stickImage;
    private Image goalieFeetImage;
    private Image skaterFeetImage;
    private Image goalieBodyImage;
    private Image goalieBodyWhite;
    private Image puckImage;
    private Image digitsImage;
    private Image refereeImage;
    private Image gfxIce;
    private Image goalImage;
    private Image winImage;
    /**
     * Cleared when /win.png fails to load, so drawWinnerScreen skips the picture.
     */
    private boolean hasWinImage = false;
    /**
     * Frame tables of 36 entries each, handed unchanged to RivalAi.drawSkater together with the
     * body and feet images.
     */
    private int skaterBodyCodes[];
    private int skaterFeetCodes[];
    /**
     * Six entries handed to drawGoalie along with the goalie images.
     */
    private int goalieHelmetIndex[];
    /**
     * Helmet colour code per side, index 0 home and 1 away. Going by the files loadStateImages
     * picks, 0 is red, 1 yellow, 2 blue and anything else black.
     */
    private int teamColors[];
    private int teamColorsAlt[];
    /**
     * Two team indices for the pairing the player is not in. They are zero during the group stage,
     * set by pickFinalPairs after the semi-final, and shown by drawResultScreen.
     */
    private int goalieBodies[];
    /**
     * Sixteen flags indexed by team number. loadStateImages nulls all but the two playing teams
     * before a match.
     */
    private Image flagImages[];
    private Image playerShadowImage;
    private Image starImage;
    private Image arrowImage;
    private Image tilesImage;
    /**
     * True when the player won or tied the semi-final, so the next match is the final.
     */
    private boolean inFinal = false;
    /**
     * Holds each team's group number, 0 to 3, during the group stage; group 0 is the player's.
     * rankFinalists later overwrites entries 0 to 3 with the team indices for places one to four.
     */
    private int lineupTeams[];
    /**
     * Points per team: 2 for a win and 1 each for a draw. After the semi-final the player's entry
     * becomes 100 (in the final) or 6, so a reload can restore inFinal.
     */
    private int skaterScores[];
    /**
     * Tournament matches the player has played: 0 to 3 in the group, 4 after the semi-final, and 5
     * once the tournament is over.
     */
    private int playCount;
    /**
     * Jersey code per side from jerseyColorFor; 2 loads the blue body images and any other value
     * the white ones.
     */
    private int bodyCodes[];
    private int teamCodes[];
    private boolean tournamentMode = false;
    /**
     * Copy of the first boolean of the saved record, which is the ongoing flag. It decides whether
     * the tournament menu offers to continue.
     */
    private boolean hasSaveRecord = false;
    /**
     * Written as the first field of each save. It is cleared when the player misses the semi-final
     * or the tournament ends.
     */
    private boolean tournamentOngoing = false;
    /**
     * Shared by every instance and reseeded from the clock in attachDataSource.
     */
    private static Random randomSource;
    private List menuList = null;
    /**
     * Back command shared by every List menu this class builds.
     */
    static Command backCommand;
    private int cameraX;
    private int cameraY;
    /**
     * cameraOffsetX and rinkOffsetY are the largest camera values allowed, fieldW - vw - 1 and
     * fieldH - vh - 1; minCameraX and minCameraY are the smallest, both 0.
     */
    private int minCameraX;
    private int minCameraY;
    private int cameraOffsetX;
    private int rinkOffsetY;
    private int tileCountX;
    private int tileCountY;
    /**
     * Field-pixel rows of the two blue lines and the two goal lines, set in setupTiles and read by
     * drawIceLines.
     */
    private int blueLines[];
    private int centerLineY;
    private int goalLines[];
    private final int dirUp = 90;
    private final int dirRight = 180;
    private final int dirDown = 270;
    private final int dirLeft = 1;
    private final int dirStop = 2;
    /**
     * Direction and strength of travel. stepPhysics scales them by puckSpeed/4096, so they keep
     * their value while the puck slows down.
     */
    private int puckVelX;
    private int puckVelY;
    /**
     * Fixed point with four fraction bits, 16 units per pixel; resetPuck stores the top-left
     * corner of the puck sprite here.
     */
    private int puckX;
    private int puckY;
    /**
     * Height above the ice. drawSpriteAt lifts the puck by airHeight/400 pixels, and isHigh is
     * true from 2000 upward.
     */
    private int airHeight;
    /**
     * Position after the previous physics step. The goal sweep runs from here to puckX/puckY, and
     * bounceOffWalls falls back to it after a corner hit.
     */
    private int puckPrevX;
    private int puckPrevY;
    /**
     * Position at the start of the current step, read by getPrevScreenX/Y and by canAct.
     */
    private int lastPuckX;
    private int lastPuckY;
    /**
     * Set for one step when the puck rebounds off a goal frame; stepPhysics plays the bounce sound
     * for it.
     */
    private boolean pushedFlag;
    /**
     * Position drawSpriteAt actually uses. Each physics step copies puckX/puckY into it, while
     * moveTo sets it from its own targets.
     */
    private int shadowX;
    private int shadowY;
    private boolean lastShotFlag;
    /**
     * 100 when the puck is free; below 6 a home holder holds it, and 6 to 11 an away holder.
     */
    private int puckOwnerState;
    /**
     * Size of the rounded board corners, in the same puck units as the rink limits.
     */
    private int cornerRadius;
    /**
     * 4096 right after a kick; stepPhysics lowers it by 1.2 per millisecond until it reaches 0.
     */
    private int puckSpeed;
    private int rinkRight;
    private int rinkBottom;
    private int rinkLeft;
    private int rinkTop;
    private int goalDepth;
    private int goalWidth;
    private int goalX;
    /**
     * Per-tick change of airHeight, chosen by kick strength: 0, 32 or 64.
     */
    private int climbRate;
    /**
     * canBeSaved stays true until markSaveTried sets this; kick and resetPuck clear it again.
     */
    private boolean saveTried;
    /**
     * Goal contact: 0 none, 1 inside the top goal, 2 inside the bottom goal, 3 rebounded off a
     * goal frame during this step.
     */
    private int contactKind;
    /**
     * Milliseconds each side must wait before canAct lets it take the puck; stepPhysics and moveTo
     * count both down to 0.
     */
    private int homePickupDelay = 0;
    private int awayPickupDelay = 0;

    /**
     * Sets up the puck playfield for a rink 18 tiles wide and 34 tall, with every limit shifted
     * left by 4 into puck units. With 10-pixel tiles and a 6-pixel puck: rinkLeft is 160, rinkTop
     * (25 px) 400, rinkRight (163 px) 2608, rinkBottom (333 px) 5328 and cornerRadius 640. The
     * goal mouth spans tiles 8 and 9.
     */
    public void setRink(int tileW, int tileH, int puckW, int puckH, int vw, int vh)
    {
        int fieldW = 18 * tileW;
        int fieldH = 34 * tileH;
        puckWidth = puckW;
        puckHeight = puckH;
        puckVelX = 0;
        puckVelY = 0;
        puckSpeed = 0;
        goalDepth = tileH / 2;
        goalWidth = tileW * 2;
        goalX = 8 * tileW;
        puckOwnerState = 100;
        cornerRadius = 4 * tileH << 4;
        viewWidth = vw;
        viewHeight = vh;
        rinkLeft = tileW << 4;
        rinkTop = 5 * tileH / 2 << 4;
        contactKind = 0;
        // Subtraction binds tighter than <<, so the whole pixel limit, including the -1, is
        // shifted.
        rinkRight = (fieldW - tileW - puckWidth) - 1 << 4;
        rinkBottom = (fieldH - puckHeight) - 1 << 4;
    }

    /**
     * Centres the puck on the given field pixel and clears all motion, contact, height and pickup
     * state. The previous and last positions are set equal to the new one, so the next goal sweep
     * starts here rather than from where the puck was before. Example: px 90 with a 6-pixel puck
     * gives puckX (90 - 3) << 4 = 1392.
     */
    public void resetPuck(int px, int py)
    {
        puckX = px - puckWidth / 2 << 4;
        puckY = py - puckHeight / 2 << 4;
        puckPrevX = puckX;
        puckPrevY = puckY;
        pushedFlag = false;
        lastPuckX = puckX;
        lastPuckY = puckY;
        lastShotFlag = false;
        saveTried = false;
        homePickupDelay = 0;
        awayPickupDelay = 0;
        climbRate = 0;
        airHeight = 0;
        shadowX = puckX;
        shadowY = puckY;
        puckVelX = 0;
        puckVelY = 0;
        contactKind = 0;
    }

    /**
     * Keeps the puck inside the rectangle. A velocity component is reflected only while it still
     * points out of the rink, so a puck already heading back in is not turned round a second time.
     */
    public void clampToRink()
    {
        if(puckX < rinkLeft)
        {
            puckX = rinkLeft;
            if(puckVelX < 0)
                puckVelX = -puckVelX;
        } else
        if(puckX > rinkRight)
        {
            puckX = rinkRight;
            if(puckVelX > 0)
                puckVelX = -puckVelX;
        }
        if(puckY < rinkTop)
        {
            puckY = rinkTop;
            if(puckVelY < 0)
                puckVelY = -puckVelY;
        } else
        if(puckY > rinkBottom)
        {
            puckY = rinkBottom;
            if(puckVelY > 0)
                puckVelY = -puckVelY;
        }
    }

    public void clearPuckOwner(int ownerState)
    {
        pushedFlag = false;
        if(puckOwnerState == ownerState)
            puckOwnerState = 100;
    }

    /**
     * Clamps to the rectangle, then handles the four rounded corners. A puck is inside a corner's
     * cut-off when relX, its distance from the side wall, is below (R - relY)^2 / R, where relY is
     * its distance from the end wall. With R 640 the limit is 640 at relY 0, 160 at relY 320 and 0
     * at relY 640. On a hit the velocity is redirected and the puck goes back to its previous
     * position.
     */
    public void bounceOffWalls()
    {
        clampToRink();
        if(puckX < rinkLeft + cornerRadius)
        {
            if(puckY < rinkTop + cornerRadius)
            {
                int relX = puckX - rinkLeft;
                int relY = puckY - rinkTop;
                if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                {
                    // Moving into the corner at roughly 45 degrees, with the integer ratio of the
                    // components below 2 both ways: swap and negate the components to reflect off
                    // the diagonal. Both components are non-zero in this branch, so neither
                    // division is by zero.
                    if(puckVelX < 0 && puckVelY < 0 && puckVelX / puckVelY < 2 && puckVelY / puckVelX < 2)
                    {
                        int swap = puckVelX;
                        puckVelX = -puckVelY;
                        puckVelY = -swap;
                    } else
                    if(puckVelX < 0)
                    {
                        // Mostly horizontal motion: part of the horizontal speed turns into
                        // vertical speed away from the end wall. The share is a quarter near the
                        // end wall and three quarters farther along the curve. Example: velX -400,
                        // velY 0 near the end gives velY 100 and velX -300.
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 1;
                        else
                            factor = 3;
                        if(puckVelY < 0)
                            puckVelY = 0;
                        puckVelY += (-factor * puckVelX) / 4;
                        puckVelX += (-factor * puckVelX) / 4;
                    } else
                    if(puckVelY < 0)
                    {
                        // Mostly vertical motion: the same transfer runs the other way, with the
                        // weights swapped (three quarters near the end wall, a quarter farther
                        // away).
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 3;
                        else
                            factor = 1;
                        if(puckVelX < 0)
                            puckVelX = 0;
                        puckVelX += (-factor * puckVelY) / 4;
                        puckVelY += (-factor * puckVelY) / 4;
                    }
                    // Undoes the move into the curve. stepPhysics sees the unchanged position and
                    // retries the step with the new velocity.
                    puckY = puckPrevY;
                    puckX = puckPrevX;
                }
            } else
            if(puckY > rinkBottom - cornerRadius)
            {
                // Bottom-left corner: relY is measured up from rinkBottom, and the signs of the
                // vertical terms are mirrored.
                int relX = puckX - rinkLeft;
                int relY = rinkBottom - puckY;
                if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                {
                    // Here the components have opposite signs, so swapping them without negation
                    // reflects off the other diagonal.
                    if(puckVelX < 0 && puckVelY > 0 && puckVelX / -puckVelY < 2 && puckVelY / -puckVelX < 2)
                    {
                        int swap = puckVelX;
                        puckVelX = puckVelY;
                        puckVelY = swap;
                    } else
                    if(puckVelX < 0)
                    {
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 1;
                        else
                            factor = 3;
                        if(puckVelY > 0)
                            puckVelY = 0;
                        puckVelY += (factor * puckVelX) / 4;
                        puckVelX += (-factor * puckVelX) / 4;
                    } else
                    if(puckVelY > 0)
                    {
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 3;
                        else
                            factor = 1;
                        if(puckVelX < 0)
                            puckVelX = 0;
                        puckVelX += (factor * puckVelY) / 4;
                        puckVelY += (-factor * puckVelY) / 4;
                    }
                    puckY = puckPrevY;
                    puckX = puckPrevX;
                }
            }
        } else
        if(puckX > rinkRight - cornerRadius)
        {
            // The right-hand corners mirror the left ones, with relX measured in from rinkRight.
            if(puckY < rinkTop + cornerRadius)
            {
                int relX = rinkRight - puckX;
                int relY = puckY - rinkTop;
                if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                {
                    if(puckVelX > 0 && puckVelY < 0 && puckVelX / -puckVelY < 2 && puckVelY / -puckVelX < 2)
                    {
                        int swap = puckVelX;
                        puckVelX = puckVelY;
                        puckVelY = swap;
                    } else
                    if(puckVelX > 0)
                    {
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 1;
                        else
                            factor = 3;
                        if(puckVelY < 0)
                            puckVelY = 0;
                        puckVelY += (factor * puckVelX) / 4;
                        puckVelX += (-factor * puckVelX) / 4;
                    } else
                    if(puckVelY < 0)
                    {
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 3;
                        else
                            factor = 1;
                        if(puckVelX > 0)
                            puckVelX = 0;
                        puckVelX += (factor * puckVelY) / 4;
                        puckVelY += (-factor * puckVelY) / 4;
                    }
                    puckY = puckPrevY;
                    puckX = puckPrevX;
                }
            } else
            if(puckY > rinkBottom - cornerRadius)
            {
                int relX = rinkRight - puckX;
                int relY = rinkBottom - puckY;
                if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                {
                    if(puckVelX > 0 && puckVelY > 0 && puckVelX / puckVelY < 2 && puckVelY / puckVelX < 2)
                    {
                        int swap = puckVelX;
                        puckVelX = -puckVelY;
                        puckVelY = -swap;
                    } else
                    if(puckVelX > 0)
                    {
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 1;
                        else
                            factor = 3;
                        if(puckVelY > 0)
                            puckVelY = 0;
                        puckVelY += (-factor * puckVelX) / 4;
                        puckVelX += (-factor * puckVelX) / 4;
                    } else
                    if(puckVelY > 0)
                    {
                        int factor;
                        if(relY < cornerRadius / 2)
                            factor = 3;
                        else
                            factor = 1;
                        if(puckVelX > 0)
                            puckVelX = 0;
                        puckVelX += (-factor * puckVelY) / 4;
                        puckVelY += (-factor * puckVelY) / 4;
                    }
                    puckY = puckPrevY;
                    puckX = puckPrevX;
                }
            }
        }
    }

    /**
     * Used when the puck is placed rather than moved. After clamping, it nudges the puck one pixel
     * (16 units) horizontally toward the middle until it lies outside every corner curve. Each
     * nudge raises relX, so the loop ends. Example: R 640, relY 320 and relX 100 take four nudges
     * to pass the limit of 160.
     */
    public void pushOutOfCorners()
    {
        boolean finished = false;
        clampToRink();
        while(!finished) 
        {
            finished = true;
            if(puckX < rinkLeft + cornerRadius)
            {
                if(puckY < rinkTop + cornerRadius)
                {
                    int relX = puckX - rinkLeft;
                    int relY = puckY - rinkTop;
                    if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                    {
                        puckX += 16;
                        finished = false;
                    }
                } else
                if(puckY > rinkBottom - cornerRadius)
                {
                    int relX = puckX - rinkLeft;
                    int relY = rinkBottom - puckY;
                    if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                    {
                        puckX += 16;
                        finished = false;
                    }
                }
            } else
            if(puckX > rinkRight - cornerRadius)
            {
                if(puckY < rinkTop + cornerRadius)
                {
                    int relX = rinkRight - puckX;
                    int relY = puckY - rinkTop;
                    if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                    {
                        puckX -= 16;
                        finished = false;
                    }
                } else
                if(puckY > rinkBottom - cornerRadius)
                {
                    int relX = rinkRight - puckX;
                    int relY = rinkBottom - puckY;
                    if(relX < ((cornerRadius - relY) * (cornerRadius - relY)) / cornerRadius)
                    {
                        puckX -= 16;
                        finished = false;
                    }
                }
            }
        }
    }

    /**
     * Places the puck directly instead of simulating it. It keeps the last position, counts down
     * both pickup delays, sets puck and shadow to the targets less half the puck size, puts the
     * puck on the ice and pushes it out of the corners. It then makes prev equal the new position,
     * so the next sweep does not cross the jump. A puck resting in a goal (contactKind 1 or 2)
     * loses its owner.
     */
    public void moveTo(int elapsed, int targetX, int targetY, int shadowTargetX, int shadowTargetY)
    {
        lastPuckX = puckX;
        lastPuckY = puckY;
        homePickupDelay -= elapsed;
        if(homePickupDelay < 0)
            homePickupDelay = 0;
        awayPickupDelay -= elapsed;
        if(awayPickupDelay < 0)
            awayPickupDelay = 0;
        puckX = targetX - puckWidth / 2;
        puckY = targetY - puckHeight / 2;
        airHeight = 0;
        climbRate = 0;
        shadowX = shadowTargetX - puckWidth / 2;
        shadowY = shadowTargetY - puckHeight / 2;
        pushOutOfCorners();
        if(contactKind != 0 && contactKind != 3)
            puckOwnerState = 100;
        puckPrevX = puckX;
        puckPrevY = puckY;
    }

    /**
     * Whether the sample's centre lies strictly inside the top goal box: across, from goalX to
     * goalX + goalWidth; down, the goalDepth pixels above other's top goal line. The centre is the
     * sample plus half the puck size, in puck units, and both sides of the comparison are compared
     * in puck units.
     */
    private boolean hitsTopGoal(TournamentScreen other, int px, int py)
    {
        int otherTop = other.getTopGoalLineY() - goalDepth;
        int halfPuckW = (puckWidth / 2) << 4;
        int halfPuckH = (puckHeight / 2) << 4;
        return px + halfPuckW > goalX << 4 && px + halfPuckW < (goalX + goalWidth) << 4 && py + halfPuckH > otherTop << 4 && py + halfPuckH < (otherTop + goalDepth) << 4;
    }

    /**
     * The same test for the bottom goal, whose box is the goalDepth pixels below other's bottom
     * goal line.
     */
    private boolean hitsBottomGoal(TournamentScreen other, int px, int py)
    {
        int otherBottom = other.getBottomGoalLineY();
        int halfPuckW = (puckWidth / 2) << 4;
        int halfPuckH = (puckHeight / 2) << 4;
        return px + halfPuckW > goalX << 4 && px + halfPuckW < (goalX + goalWidth) << 4 && py + halfPuckH > otherBottom << 4 && py + halfPuckH < (otherBottom + goalDepth) << 4;
    }

    /**
     * A stricter top-goal test. The box shrinks by 3 pixels at both posts and at the back but not
     * at the mouth, so only a puck that has come clearly between the posts counts.
     */
    private boolean insideTopGoal(TournamentScreen other, int px, int py)
    {
        int otherTop = other.getTopGoalLineY() - goalDepth;
        int halfPuckW = (puckWidth / 2) << 4;
        int halfPuckH = (puckHeight / 2) << 4;
        return px + halfPuckW > (goalX + 3) << 4 && px + halfPuckW < (goalX + goalWidth - 3) << 4 && py + halfPuckH > (otherTop + 3) << 4 && py + halfPuckH < (otherTop + goalDepth) << 4;
    }

    /**
     * Bottom counterpart: 3 pixels off each side and off the back edge, which lies goalDepth - 3
     * below the goal line.
     */
    private boolean insideBottomGoal(TournamentScreen other, int px, int py)
    {
        int otherBottom = other.getBottomGoalLineY();
        int halfPuckW = (puckWidth / 2) << 4;
        int halfPuckH = (puckHeight / 2) << 4;
        return px + halfPuckW > (goalX + 3) << 4 && px + halfPuckW < (goalX + goalWidth - 3) << 4 && py + halfPuckH > otherBottom << 4 && py + halfPuckH < (otherBottom + goalDepth - 3) << 4;
    }

    /**
     * Walks the puck back along this step's path, one sample per pass, until the test point no
     * longer touches the top goal box or four samples behind the previous position have been
     * tried. The puck ends at the last point tested. Negative steps make interpolateX/Y
     * extrapolate behind puckPrevX/Y.
     */
    private void backOutOfTopGoal(TournamentScreen other, int testX, int testY, int step, int total)
    {
        boolean finished = false;
        while(hitsTopGoal(other, testX, testY) && !finished) 
        {
            testX = interpolateX(step, total);
            testY = interpolateY(step, total);
            step--;
            if(step < -4)
                finished = true;
        }
        puckX = testX;
        puckY = testY;
    }

    /**
     * Bottom counterpart of backOutOfTopGoal, with the same limit of four samples behind the
     * start.
     */
    private void backOutOfBottomGoal(TournamentScreen other, int testX, int testY, int step, int total)
    {
        boolean finished = false;
        while(hitsBottomGoal(other, testX, testY) && !finished) 
        {
            testX = interpolateX(step, total);
            testY = interpolateY(step, total);
            step--;
            if(step < -4)
                finished = true;
        }
        puckX = testX;
        puckY = testY;
    }

    /**
     * Walks back until the test point touches the top goal box, giving up one sample behind the
     * start. updatePuckCollisions calls it with a point already in the box, so the puck is left at
     * that point.
     */
    private void slideIntoTopGoal(TournamentScreen other, int testX, int testY, int step, int total)
    {
        boolean finished = false;
        while(!hitsTopGoal(other, testX, testY) && !finished) 
        {
            testX = interpolateX(step, total);
            testY = interpolateY(step, total);
            step--;
            if(step < -1)
                finished = true;
        }
        puckX = testX;
        puckY = testY;
    }

    /**
     * The same as slideIntoTopGoal for the bottom goal; this loop ends once step reaches -1.
     */
    private void slideIntoBottomGoal(TournamentScreen other, int testX, int testY, int step, int total)
    {
        boolean finished = false;
        while(!hitsBottomGoal(other, testX, testY) && !finished) 
        {
            testX = interpolateX(step, total);
            testY = interpolateY(step, total);
            step--;
            if(step <= -1)
                finished = true;
        }
        puckX = testX;
        puckY = testY;
    }

    /**
     * Returns sample step - 1 of total along the path from puckPrevX to puckX; step is left as it
     * is when 0 or below, and negative values extrapolate behind prev. Example: step 3 with total
     * 5 gives (3 * prev + 2 * current) / 5. A held puck always returns prev.
     */
    public int interpolateX(int step, int total)
    {
        if(step > 0)
            step--;
        if(isHeld())
            return puckPrevX;
        else
            return ((total - step) * puckPrevX + step * puckX) / total;
    }

    public int interpolateY(int step, int total)
    {
        if(step > 0)
            step--;
        if(isHeld())
            return puckPrevY;
        else
            return ((total - step) * puckPrevY + step * puckY) / total;
    }

    /**
     * Sweeps the straight path from the previous to the current position against both goals, top
     * first, in samples about one pixel apart. There are n = max(|dx|, |dy|) / 16 + 1 samples, at
     * fractions 0, 1/n up to (n-1)/n, so the end point itself is not tested. A deep sample marks a
     * goal and the sweep goes on. Touching the frame while already in that goal stops the puck;
     * touching it otherwise reverses the velocity and backs the puck out. Example: dx 50, dy -20
     * gives 4 samples.
     */
    public void updatePuckCollisions(TournamentScreen other)
    {
        int dx;
        int steps;
        int px;
        int py;
        boolean finished;
        // A puck already resting in a goal is left alone.
        if((contactKind == 1 || contactKind == 2) && puckVelX == 0 && puckVelY == 0)
            return;
        dx = puckX - puckPrevX;
        int dy = puckY - puckPrevY;
        finished = false;
        // A rebound mark lasts for only one step.
        if(contactKind == 3)
            contactKind = 0;
        if(dx < 0)
            dx = -dx;
        if(dy < 0)
            dy = -dy;
        if(dx > dy)
            steps = dx / 16;
        else
            steps = dy / 16;
        steps++;
        for(int step = 0; step < steps && !finished; step++)
        {
            px = ((steps - step) * puckPrevX + step * puckX) / steps;
            py = ((steps - step) * puckPrevY + step * puckY) / steps;
            if(hitsTopGoal(other, px, py))
            {
                if(insideTopGoal(other, px, py))
                {
                    contactKind = 1;
                } else
                if(contactKind == 1)
                {
                    puckVelX = 0;
                    puckVelY = 0;
                    slideIntoTopGoal(other, px, py, step, steps);
                    finished = true;
                } else
                {
                    contactKind = 3;
                    puckVelX = -puckVelX;
                    puckVelY = -puckVelY;
                    pushedFlag = true;
                    backOutOfTopGoal(other, px, py, step, steps);
                    finished = true;
                }
            }
        }

        // Skipped entirely once the top pass has stopped or bounced the puck.
        for(int step = 0; step < steps && !finished; step++)
        {
            px = ((steps - step) * puckPrevX + step * puckX) / steps;
            py = ((steps - step) * puckPrevY + step * puckY) / steps;
            if(hitsBottomGoal(other, px, py))
            {
                if(insideBottomGoal(other, px, py))
                {
                    contactKind = 2;
                } else
                if(contactKind == 2)
                {
                    puckVelX = 0;
                    puckVelY = 0;
                    slideIntoBottomGoal(other, px, py, step, steps);
                    finished = true;
                } else
                {
                    contactKind = 3;
                    puckVelX = -puckVelX;
                    puckVelY = -puckVelY;
                    pushedFlag = true;
                    backOutOfBottomGoal(other, px, py, step, steps);
                    finished = true;
                }
            }
        }

    }

    /**
     * One physics tick for a free puck. Per axis the move is vel * elapsed * puckSpeed / 640 >>
     * 12; with vel 1024, 40 ms and full speed 4096 that is 262144 >> 12 = 64 units, or four
     * pixels. Then come speed decay and height, the goal sweep, the previous-position update, the
     * sound and the shadow, in that order, because the sweep needs the old previous position.
     */
    public void stepPhysics(int elapsed, TournamentScreen other)
    {
        pushedFlag = false;
        lastPuckX = puckX;
        lastPuckY = puckY;
        homePickupDelay -= elapsed;
        if(homePickupDelay < 0)
            homePickupDelay = 0;
        awayPickupDelay -= elapsed;
        if(awayPickupDelay < 0)
            awayPickupDelay = 0;
        puckX += ((puckVelX * elapsed * puckSpeed) / 640) >> 12;
        puckY += ((puckVelY * elapsed * puckSpeed) / 640) >> 12;
        bounceOffWalls();
        // A corner hit puts the puck back at prev. If it is still moving, the move is retried with
        // the redirected velocity, at most twice more, so the puck does not stall in the corner.
        if(puckX == puckPrevX && puckY == puckPrevY && (puckVelX != 0 || puckVelY != 0))
        {
            puckX += ((puckVelX * elapsed * puckSpeed) / 640) >> 12;
            puckY += ((puckVelY * elapsed * puckSpeed) / 640) >> 12;
            bounceOffWalls();
            if(puckX == puckPrevX && puckY == puckPrevY && (puckVelX != 0 || puckVelY != 0))
            {
                puckX += ((puckVelX * elapsed * puckSpeed) / 640) >> 12;
                puckY += ((puckVelY * elapsed * puckSpeed) / 640) >> 12;
                bounceOffWalls();
            }
        }
        if(puckSpeed > 0)
        {
            // 48 * elapsed / 40 is 1.2 per ms, so a full-speed puck stops after about 3400 ms.
            // tilt is 128 at full speed and stays above 90 while puckSpeed is at least 3149, about
            // the first 790 ms. Meanwhile a climbRate of 64 adds about 5.3 per ms, roughly 4200 or
            // ten pixels of height, before the puck sinks back.
            puckSpeed -= (48 * elapsed) / 40;
            int tilt = (160 * puckSpeed) >> 12;
            tilt -= 32;
            if(tilt < 0)
                tilt = 0;
            if(tilt > 90)
            {
                airHeight += (climbRate * elapsed) / 12;
            } else
            {
                airHeight -= (climbRate * elapsed) / 12;
                if(airHeight < 0)
                    airHeight = 0;
            }
            // The velocity is cleared only here, once the speed reaches zero; until then the
            // direction is kept and only the scale falls.
            if(puckSpeed <= 0)
            {
                puckSpeed = 0;
                puckVelX = 0;
                puckVelY = 0;
            }
        } else
        {
            airHeight = 0;
        }
        updatePuckCollisions(other);
        puckPrevX = puckX;
        puckPrevY = puckY;
        if(pushedFlag)
            Effects.playBounce();
        shadowX = puckX;
        shadowY = puckY;
    }

    /**
     * Launches the free puck at full speed. The larger velocity component picks the lift: within
     * ±1024 the puck stays on the ice and is grounded, within ±1600 climbRate is 32, otherwise 64.
     * Example: a kick of (1200, -300) lifts with 32.
     */
    public void kick(int kickVelX, int kickVelY, boolean shot)
    {
        puckOwnerState = 100;
        saveTried = false;
        lastShotFlag = shot;
        if(kickVelX <= 1024 && kickVelX >= -1024 && kickVelY >= -1024 && kickVelY <= 1024)
            climbRate = airHeight = 0;
        else
        if(kickVelX <= 1600 && kickVelX >= -1600 && kickVelY >= -1600 && kickVelY <= 1600)
            climbRate = 32;
        else
            climbRate = 64;
        puckVelX = kickVelX;
        puckVelY = kickVelY;
        puckSpeed = 4096;
    }

    /**
     * Changes the owner only when there is no goal contact, or when forced. A forced change also
     * clears the contact, so a puck in a goal or on a frame rebound can only be claimed this way.
     */
    public void setPuckState(int newState, boolean force)
    {
        if(contactKind == 0 || force)
        {
            contactKind = 0;
            puckOwnerState = newState;
        }
    }

    /**
     * Any owner other than 100 counts as held.
     */
    public boolean isHeld()
    {
        if(puckOwnerState == 100)
            return false;
        return true;
    }

    /**
     * Owners below 6 are home; 100 is neither home nor away.
     */
    public boolean isHeldByHome()
    {
        return puckOwnerState < 6;
    }

    public boolean isHeldByAway()
    {
        return puckOwnerState >= 6 && puckOwnerState < 12;
    }

    /**
     * Stays true from the deep sample until resetPuck or a forced setPuckState clears contactKind.
     */
    public boolean isInTopGoal()
    {
        if(contactKind == 1)
            return true;
        return false;
    }

    public boolean isInBottomGoal()
    {
        if(contactKind == 2)
            return true;
        return false;
    }

    public int getState()
    {
        return puckOwnerState;
    }

    public int getPuckWidth()
    {
        return puckWidth;
    }

    public int getPuckHeight()
    {
        return puckHeight;
    }

    /**
     * Whole pixels of puckX, with the fraction bits dropped.
     */
    public int getCenterX()
    {
        return puckX >> 4;
    }

    public int getCenterY()
    {
        return puckY >> 4;
    }

    public int getShadowY()
    {
        return shadowY >> 4;
    }

    public int getShadowX()
    {
        return shadowX >> 4;
    }

    /**
     * puckX in whole pixels minus half the puck width.
     */
    public int getScreenX()
    {
        return (puckX >> 4) - puckWidth / 2;
    }

    public int getScreenY()
    {
        return (puckY >> 4) - puckHeight / 2;
    }

    /**
     * The same for the position at the start of the last step.
     */
    public int getPrevScreenX()
    {
        return (lastPuckX >> 4) - puckWidth / 2;
    }

    public int getPrevScreenY()
    {
        return (lastPuckY >> 4) - puckHeight / 2;
    }

    /**
     * True only until the next sweep, since updatePuckCollisions turns a 3 back into 0 when it
     * starts.
     */
    public boolean hasBounced()
    {
        if(contactKind == 3)
            return true;
        return false;
    }

    /**
     * True once airHeight reaches 2000, since airHeight / 400 must exceed 4.
     */
    public boolean isHigh()
    {
        return airHeight / 400 > 4;
    }

    /**
     * Effective speed per axis is vel * puckSpeed / 16 >> 12, and a squared sum below 5000 counts
     * as slow. At full speed a straight (1024, 0) gives 64 on one axis, so 4096 and slow; (1024,
     * 1024) gives 8192 and is not slow.
     */
    public boolean isSlow()
    {
        int velX = (puckVelX * puckSpeed / 16) >> 12;
        int velY = (puckVelY * puckSpeed / 16) >> 12;
        return velX * velX + velY * velY < 5000;
    }

    /**
     * True only when the puck is free, still has at least a quarter of kick speed, and neither
     * velocity component points away from the target on its axis. A zero component always passes
     * its test.
     */
    public boolean isHeadingTo(int x, int y)
    {
        int screenX = getScreenX();
        int screenY = getScreenY();
        if(!isHeld() && puckSpeed >= 1024)
            if((screenX <= x && puckVelX >= 0 || screenX >= x && puckVelX <= 0) && (screenY <= y && puckVelY >= 0 || screenY >= y && puckVelY <= 0))
                return true;
            else
                return false;
        else
            return false;
    }

    /**
     * Owner 0 or 6 only, the two ids initSkaters gives the goalies as the second setRinkBounds
     * value.
     */
    public boolean isReady()
    {
        return puckOwnerState == 0 || puckOwnerState == 6;
    }

    /**
     * flag1 chooses which pickup delay applies (true means home). flag2 also accepts a puck that
     * moved this step and waives the delay. A rebounding puck (contactKind 3) is always eligible;
     * a puck lying in a goal is only eligible with flag2 and only if it moved.
     */
    public boolean canAct(boolean flag1, boolean flag2)
    {
        boolean ready;
        if(flag2)
            ready = lastPuckX != puckX || lastPuckY != puckY || contactKind == 0;
        else
            ready = contactKind == 0;
        if(flag1)
            return (ready || contactKind == 3) && (homePickupDelay == 0 || flag2);
        else
            return (ready || contactKind == 3) && (awayPickupDelay == 0 || flag2);
    }

    public boolean canBeSaved()
    {
        return !saveTried;
    }

    public boolean wasShot()
    {
        return lastShotFlag;
    }

    /**
     * 0 right after a kick, rising to 1000 at rest; a puckSpeed of 2048 gives 500.
     */
    public int getFriction()
    {
        return 1000 - (1000 * puckSpeed >> 12);
    }

    public void markSaveTried()
    {
        saveTried = true;
    }

    public void setAwayPickupDelay(int limit)
    {
        awayPickupDelay = limit;
    }

    public void setHomePickupDelay(int limit)
    {
        homePickupDelay = limit;
    }

    /**
     * The same squared sum that isSlow compares against 5000.
     */
    public int getSpeedSquared()
    {
        int velX = (puckVelX * puckSpeed / 16) >> 12;
        int velY = (puckVelY * puckSpeed / 16) >> 12;
        return velX * velX + velY * velY;
    }

    /**
     * Squared distance from getScreenX/Y, with each term divided by 8 before summing.
     * selectNextSkater compares it against 40000.
     */
    public int distanceSqTo(int x, int y)
    {
        int dx = getScreenX() - x;
        int dy = getScreenY() - y;
        return (dx * dx) / 8 + (dy * dy) / 8;
    }

    /**
     * Skips drawing when the puck sprite lies fully outside the view. The image holds two frames,
     * each puckWidth wide, and both are placed from the shadow position. In the air, the first
     * frame is drawn as the ground shadow one pixel lower, and the second frame is lifted by
     * airHeight / 400 pixels (5 pixels at 2000). On the ice only the second frame appears.
     */
    public void drawSpriteAt(Graphics g, Image sprite, int camX, int camY)
    {
        int screenX = (shadowX >> 4) - camX;
        int screenY = (shadowY >> 4) - camY;
        if(screenX + puckWidth <= 0 || screenX >= viewWidth)
            return;
        if(screenY + puckHeight <= 0 || screenY >= viewHeight)
            return;
        if(airHeight > 0)
        {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(screenX, screenY + 1, puckWidth, puckHeight);
            g.drawImage(sprite, screenX, screenY + 1, Graphics.TOP | Graphics.LEFT);
        }
        int clipY = screenY - airHeight / 400;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(screenX, clipY, puckWidth, puckHeight);
        g.drawImage(sprite, screenX - puckWidth, clipY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the camera limits and the line rows from the tile size. With 10-pixel tiles the goal
     * lines are at rows 45 and 316, the blue lines at 132 and 232, and the centre line at 180. It
     * must run before drawIceLines, which reads these arrays.
     */
    public void setupTiles(int fieldW, int fieldH, int vw, int vh, int tileW, int tileH)
    {
        cameraX = 0;
        cameraY = 0;
        minCameraX = 0;
        minCameraY = 0;
        cameraOffsetX = fieldW - vw - 1;
        rinkOffsetY = fieldH - vh - 1;
        fieldWidth = fieldW;
        fieldHeight = fieldH;
        tileWidth = tileW;
        tileSize = tileH;
        viewWidth = vw;
        viewHeight = vh;
        tileCountX = fieldWidth / tileWidth;
        tileCountY = fieldHeight / tileSize;
        goalLines = new int[2];
        blueLines = new int[2];
        goalLines[0] = 9 * tileSize / 2;
        goalLines[1] = 31 * tileSize + tileSize / 2 + 1;
        blueLines[0] = 13 * tileSize + 2;
        blueLines[1] = 23 * tileSize + 2;
        centerLineY = 18 * tileSize;
    }

    /**
     * Overlap test of a field-pixel rectangle against the current view; rectangles that only touch
     * the edge do not count.
     */
    public boolean isTileVisible(int px, int py, int pw, int ph)
    {
        return py < cameraY + viewHeight && py + ph > cameraY && px < cameraX + viewWidth && px + pw > cameraX;
    }

    /**
     * Paints whole tiles black, given in field tile coordinates, and skips them when they are off
     * view.
     */
    public void fillTile(Graphics g, int tileX, int tileY, int tilesW, int tilesH)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        int pixX = tileX * tileWidth;
        int pixY = tileY * tileSize;
        int pixW = tilesW * tileWidth;
        int pixH = tilesH * tileSize;
        if(!isTileVisible(pixX, pixY, pixW, pixH))
            return;
        g.setClip(0, 0, viewWidth, viewHeight);
        int drawX = pixX - cameraX;
        int drawY = pixY - cameraY;
        g.setColor(0, 0, 0);
        g.fillRect(drawX, drawY, pixW, pixH);
    }

    /**
     * Converts the field tile position to pixels and passes everything else through.
     */
    public void drawRotatedTile(Graphics g, DirectGraphics dg, Image tiles, int tileX, int tileY, int offsetX, int offsetY, int tilesW, int tilesH, int rotation)
    {
        drawRotatedImage(g, dg, tiles, tileX * tileWidth, tileY * tileSize, offsetX, offsetY, tilesW, tilesH, rotation);
    }

    /**
     * Draws a block of tilesW x tilesH tiles, taken at tile (offsetX, offsetY) of img, onto field
     * pixel (pixX, pixY), clipped to that block. Rotation 0 uses plain drawImage. 1 and 2 become
     * DirectGraphics horizontal and vertical flips, and 90, 180 and 270 go straight to
     * DirectGraphics, whose rotation constants have those values. Any other value keeps the plain
     * offsets and is passed on as given.
     */
    public void drawRotatedImage(Graphics g, DirectGraphics dg, Image img, int pixX, int pixY, int offsetX, int offsetY, int tilesW, int tilesH, int rotation)
    {
        int w = tilesW * tileWidth;
        int h = tilesH * tileSize;
        int srcX = offsetX * tileWidth;
        int srcY = offsetY * tileSize;
        int offPixX = srcX;
        int offPixY = srcY;
        if(!isTileVisible(pixX, pixY, w, h))
            return;
        int width = img.getWidth();
        int height = img.getHeight();
        int dstX = pixX - cameraX;
        int dstY = pixY - cameraY;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(dstX, dstY, w, h);
        if(rotation == 0)
        {
            g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            // source offset inside the transformed image
            switch(rotation)
            {
            // After a horizontal flip the block's left edge is mirrored: with an image 160 wide,
            // srcX 20 and a block 30 wide, the block starts at x 110 in the flipped image.
            case 1:
                offPixX = width - srcX - w;
                offPixY = srcY;
                break;

            case 2:
                offPixX = srcX;
                offPixY = height - srcY - h;
                break;

            // A quarter turn swaps the axes, so the source row becomes the x offset and the
            // mirrored source column becomes the y offset.
            case 90:
                offPixX = srcY;
                offPixY = width - w - srcX;
                break;

            case 180:
                offPixX = width - srcX - w;
                offPixY = height - srcY - h;
                break;

            case 270:
                offPixX = height - srcY - h;
                offPixY = srcX;
                break;

            default:
                break;
            }
            // Only after the offsets are worked out are the flip codes 1 and 2 replaced by the
            // DirectGraphics constants, so the switch above still sees 1 and 2.
            if(rotation == 2)
                rotation = DirectGraphics.FLIP_VERTICAL;
            else
            if(rotation == 1)
                rotation = DirectGraphics.FLIP_HORIZONTAL;
            dg.drawImage(img, dstX - offPixX, dstY - offPixY, Graphics.TOP | Graphics.LEFT, rotation);
        }
    }

    /**
     * Draws the goal that sits on the top goal line: two one-tile-wide halves from tile (10,6),
     * the right half flipped horizontally.
     */
    public void drawLeftGoal(Graphics g, Image img)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int tileX = 8 * tileWidth;
        int tileY = getTopGoalLineY() - 2 * tileSize;
        drawRotatedImage(g, dg, img, tileX, tileY, 10, 6, 1, 2, 0);
        drawRotatedImage(g, dg, img, tileX + tileWidth, tileY, 10, 6, 1, 2, 1);
    }

    /**
     * The goal on the bottom line, from tile (9,6), placed one tile above the bottom goal line and
     * mirrored the same way.
     */
    public void drawRightGoal(Graphics g, Image img)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int tileX = 8 * tileWidth;
        int tileY = getBottomGoalLineY() - tileSize;
        drawRotatedImage(g, dg, img, tileX, tileY, 9, 6, 1, 2, 0);
        drawRotatedImage(g, dg, img, tileX + tileWidth, tileY, 9, 6, 1, 2, 1);
    }

    /**
     * Foreground boards across the bottom end, rows 30 to 33. Each left piece at column c and
     * width w is mirrored to column 18 - c - w: width 2 at column 0 goes to 16, and width 7 at
     * column 1 goes to 10. drawGameScreen calls this after the sprites, so it covers them. The two
     * black fills close columns 0 and 17 on rows 32 and 33.
     */
    public void drawBoardTop(Graphics g, Image img)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int tileX = 0;
        int tileY = 30;
        drawRotatedTile(g, dg, img, tileX, tileY, 6, 4, 2, 2, 0);
        drawRotatedTile(g, dg, img, 16, tileY, 6, 4, 2, 2, 1);
        tileX = 2;
        tileY = 31;
        drawRotatedTile(g, dg, img, tileX, tileY, 8, 6, 1, 1, 0);
        drawRotatedTile(g, dg, img, 15, tileY, 8, 6, 1, 1, 1);
        tileX = 1;
        tileY = 32;
        drawRotatedTile(g, dg, img, tileX, tileY, 0, 6, 7, 2, 0);
        drawRotatedTile(g, dg, img, 10, tileY, 0, 6, 7, 2, 1);
        tileX = 8;
        tileY = 33;
        drawRotatedTile(g, dg, img, tileX, tileY, 7, 7, 1, 1, 0);
        drawRotatedTile(g, dg, img, 9, tileY, 7, 7, 1, 1, 1);
        fillTile(g, 0, 32, 1, 2);
        fillTile(g, 17, 32, 1, 2);
    }

    /**
     * Side boards for rows 7 to 27 on columns 0 and 17, the right column flipped. Rows 13 and 23
     * (t 6 and 16) use the piece at (8,4), and row 18 (t 11) the one at (8,5); these are the rows
     * of the blue and centre lines in setupTiles.
     */
    public void drawBoardSides(Graphics g, DirectGraphics dg, Image img)
    {
        for(int t = 0; t < 21; t++)
        {
            int tileX = 0;
            int tileY = 7 + t;
            if(t != 6 && t != 16)
            {
                if(t == 11)
                    drawRotatedTile(g, dg, img, tileX, tileY, 8, 5, 1, 1, 0);
                else
                    drawRotatedTile(g, dg, img, tileX, tileY, 0, 5, 1, 1, 0);
            } else
            {
                drawRotatedTile(g, dg, img, tileX, tileY, 8, 4, 1, 1, 0);
            }
            tileX = 17;
            if(t != 6 && t != 16)
            {
                if(t == 11)
                    drawRotatedTile(g, dg, img, tileX, tileY, 8, 5, 1, 1, 1);
                else
                    drawRotatedTile(g, dg, img, tileX, tileY, 0, 5, 1, 1, 1);
            } else
            {
                drawRotatedTile(g, dg, img, tileX, tileY, 8, 4, 1, 1, 1);
            }
        }

        // The remaining pieces cover the top end, rows 0 to 6, with their right-hand copies
        // flipped, plus side pieces on rows 28 and 29 and one piece on row 32.
        int tileX = 4;
        int tileY = 0;
        drawRotatedTile(g, dg, img, tileX, tileY, 4, 0, 5, 1, 0);
        drawRotatedTile(g, dg, img, 9, tileY, 4, 0, 5, 1, 1);
        tileX = 4;
        tileY = 1;
        drawRotatedTile(g, dg, img, tileX, tileY, 4, 1, 5, 3, 0);
        drawRotatedTile(g, dg, img, 9, tileY, 4, 1, 5, 3, 1);
        for(int t = 0; t < 4; t++)
        {
            tileX = t;
            tileY = 0;
            drawRotatedTile(g, dg, img, tileX, tileY, 8, 7, 1, 1, 0);
            drawRotatedTile(g, dg, img, 14 + t, tileY, 8, 7, 1, 1, 1);
        }

        for(int t = 0; t < 2; t++)
        {
            tileX = t;
            tileY = 1;
            drawRotatedTile(g, dg, img, tileX, tileY, 8, 7, 1, 1, 0);
            drawRotatedTile(g, dg, img, 16 + t, tileY, 8, 7, 1, 1, 1);
        }

        tileX = 0;
        tileY = 2;
        drawRotatedTile(g, dg, img, tileX, tileY, 0, 0, 2, 5, 0);
        drawRotatedTile(g, dg, img, 16, tileY, 0, 0, 2, 5, 1);
        tileX = 2;
        tileY = 1;
        drawRotatedTile(g, dg, img, tileX, tileY, 2, 0, 2, 4, 0);
        drawRotatedTile(g, dg, img, 14, tileY, 2, 0, 2, 4, 1);
        tileX = 2;
        tileY = 5;
        drawRotatedTile(g, dg, img, tileX, tileY, 1, 5, 1, 1, 0);
        drawRotatedTile(g, dg, img, 15, tileY, 1, 5, 1, 1, 1);
        tileX = 0;
        tileY = 28;
        drawRotatedTile(g, dg, img, tileX, tileY, 5, 4, 1, 2, 0);
        drawRotatedTile(g, dg, img, 17, tileY, 5, 4, 1, 2, 1);
        tileX = 8;
        tileY = 32;
        drawRotatedTile(g, dg, img, tileX, tileY, 7, 6, 1, 1, 0);
        drawRotatedTile(g, dg, img, 9, tileY, 7, 6, 1, 1, 1);
    }

    /**
     * Each marking is one 3x2-tile quadrant drawn four ways into a 6x4 block: plain, flipped
     * horizontally, turned 180 degrees and flipped vertically. Blocks start at columns 2 and 10 on
     * rows 6 and 26, plus one at (6,16). They are therefore centred on tiles (5,8), (13,8),
     * (5,28), (13,28) and (9,18), which include the three faceoff spots setUpFaceOff is given.
     */
    public void drawCornerBoards(Graphics g, DirectGraphics dg, Image img)
    {
        for(int t = 0; t < 2; t++)
        {
            for(int i = 0; i < 2; i++)
            {
                int tileY;
                if(i == 0)
                    tileY = 6;
                else
                    tileY = 26;
                int tileX;
                if(t == 0)
                    tileX = 2;
                else
                    tileX = 10;
                drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 0);
                tileX += 3;
                drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 1);
                tileY += 2;
                drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 180);
                tileX -= 3;
                drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 2);
            }

        }

        int tileY = 16;
        int tileX = 6;
        drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 0);
        tileX += 3;
        drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 1);
        tileY += 2;
        drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 180);
        tileX -= 3;
        drawRotatedTile(g, dg, img, tileX, tileY, 2, 4, 3, 2, 2);
    }

    /**
     * A 2x3-tile piece and its mirror form 4x3 blocks over columns 7 to 10, on rows 4 to 6 and 29
     * to 31, around the goal mouths at columns 8 and 9.
     */
    public void drawBenchBoards(Graphics g, DirectGraphics dg, Image img)
    {
        int tileY = 4;
        int tileX = 7;
        drawRotatedTile(g, dg, img, tileX, tileY, 9, 0, 2, 3, 0);
        tileX += 2;
        drawRotatedTile(g, dg, img, tileX, tileY, 9, 0, 2, 3, 1);
        tileY = 29;
        tileX = 7;
        drawRotatedTile(g, dg, img, tileX, tileY, 9, 3, 2, 3, 0);
        tileX += 2;
        drawRotatedTile(g, dg, img, tileX, tileY, 9, 3, 2, 3, 1);
    }

    /**
     * Each line is four pixels thick and is drawn when its rows can meet the view. The centre and
     * goal lines share one colour and the blue lines another.
     */
    public void drawIceLines(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        if(centerLineY + 3 > cameraY && centerLineY < cameraY + viewHeight)
        {
            int lineY = centerLineY - cameraY;
            g.setColor(196, 127, 138);
            g.drawLine(0, lineY, viewWidth, lineY);
            g.drawLine(0, lineY + 1, viewWidth, lineY + 1);
            g.drawLine(0, lineY + 2, viewWidth, lineY + 2);
            g.drawLine(0, lineY + 3, viewWidth, lineY + 3);
        }
        for(int t = 0; t < 2; t++)
        {
            if(goalLines[t] + 3 > cameraY && goalLines[t] < cameraY + viewHeight)
            {
                int lineY = goalLines[t] - cameraY;
                g.setColor(196, 127, 138);
                g.drawLine(0, lineY, viewWidth, lineY);
                g.drawLine(0, lineY + 1, viewWidth, lineY + 1);
                g.drawLine(0, lineY + 2, viewWidth, lineY + 2);
                g.drawLine(0, lineY + 3, viewWidth, lineY + 3);
            }
            if(blueLines[t] + 3 > cameraY && blueLines[t] < cameraY + viewHeight)
            {
                int lineY = blueLines[t] - cameraY;
                g.setColor(103, 151, 203);
                g.drawLine(0, lineY, viewWidth, lineY);
                g.drawLine(0, lineY + 1, viewWidth, lineY + 1);
                g.drawLine(0, lineY + 2, viewWidth, lineY + 2);
                g.drawLine(0, lineY + 3, viewWidth, lineY + 3);
            }
        }

    }

    /**
     * img holds four frames side by side; frame picks one, which is placed at field tile (tileX,
     * tileY) and clipped to the frame's width.
     */
    public void drawTiledImage(Graphics g, int tileX, int tileY, Image img, int frame)
    {
        int tileW = img.getWidth() / 4;
        int tileH = img.getHeight();
        int pixX = tileX * tileWidth;
        int pixY = tileY * tileSize;
        if(!isTileVisible(pixX, pixY, tileW, tileH))
        {
            return;
        } else
        {
            int drawX = pixX - cameraX;
            int drawY = pixY - cameraY;
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(drawX, drawY, tileW, tileH);
            g.drawImage(img, drawX - frame * tileW, drawY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /**
     * Seventeen fixed marks, each with its own frame number.
     */
    public void drawIceMarks(Graphics g, Image img)
    {
        drawTiledImage(g, 3, 25, img, 1);
        drawTiledImage(g, 4, 7, img, 0);
        drawTiledImage(g, 5, 20, img, 1);
        drawTiledImage(g, 7, 31, img, 3);
        drawTiledImage(g, 9, 15, img, 1);
        drawTiledImage(g, 11, 17, img, 1);
        drawTiledImage(g, 13, 27, img, 1);
        drawTiledImage(g, 14, 20, img, 1);
        drawTiledImage(g, 3, 16, img, 2);
        drawTiledImage(g, 5, 24, img, 2);
        drawTiledImage(g, 6, 17, img, 1);
        drawTiledImage(g, 8, 3, img, 1);
        drawTiledImage(g, 10, 8, img, 2);
        drawTiledImage(g, 13, 10, img, 0);
        drawTiledImage(g, 14, 4, img, 2);
        drawTiledImage(g, 14, 30, img, 3);
        drawTiledImage(g, 15, 6, img, 3);
    }

    /**
     * Background layers, each call drawn over the earlier ones. The goals and figures come next
     * from drawRink, and the bottom boards after that from drawBoardTop.
     */
    public void drawRinkScene(Graphics g, Image tiles, Image ice)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(146, 239, 253);
        g.fillRect(0, 0, viewWidth, viewHeight);
        drawIceMarks(g, ice);
        drawIceLines(g);
        drawCornerBoards(g, dg, tiles);
        drawBenchBoards(g, dg, tiles);
        drawBoardSides(g, dg, tiles);
    }

    /**
     * Centres the view on the point, then clamps it into 0 to cameraOffsetX and 0 to rinkOffsetY.
     * Example: a 128-pixel-wide view and a target at x 30 give -34, which is raised to 0.
     */
    public void centerCameraOn(int targetX, int targetY)
    {
        cameraX = targetX - viewWidth / 2;
        cameraY = targetY - viewHeight / 2;
        if(cameraX > cameraOffsetX)
            cameraX = cameraOffsetX;
        if(cameraY > rinkOffsetY)
            cameraY = rinkOffsetY;
        if(cameraX < minCameraX)
            cameraX = 0;
        if(cameraY < minCameraY)
            cameraY = 0;
    }

    /**
     * Eases the view toward centring on the point. When the point is more than a third of the view
     * away, one step closes the gap to that third, by at least 3 pixels; otherwise the view moves
     * 4 pixels. fast forces 5 on both axes. The view never overshoots and is clamped like
     * centerCameraOn. Example: in a 128-pixel view, a point 60 pixels away moves it 60 - 42 = 18.
     */
    public void followCamera(int targetX, int targetY, boolean fast)
    {
        int wantX = targetX - viewWidth / 2;
        int wantY = targetY - viewHeight / 2;
        int distX = wantX - cameraX;
        int distY = wantY - cameraY;
        if(distX < 0)
            distX = -distX;
        if(distY < 0)
            distY = -distY;
        int stepX;
        if(distX > viewWidth / 3)
        {
            stepX = distX - viewWidth / 3;
            if(stepX < 3)
                stepX = 3;
        } else
        {
            stepX = 4;
        }
        int stepY;
        if(distY > viewHeight / 3)
        {
            stepY = distY - viewHeight / 3;
            if(stepY < 3)
                stepY = 3;
        } else
        {
            stepY = 4;
        }
        if(fast)
        {
            stepX = 5;
            stepY = 5;
        }
        if(cameraX < wantX)
        {
            cameraX += stepX;
            if(cameraX > wantX)
                cameraX = wantX;
        } else
        if(cameraX > wantX)
        {
            cameraX -= stepX;
            if(cameraX < wantX)
                cameraX = wantX;
        }
        if(cameraY < wantY)
        {
            cameraY += stepY;
            if(cameraY > wantY)
                cameraY = wantY;
        } else
        if(cameraY > wantY)
        {
            cameraY -= stepY;
            if(cameraY < wantY)
                cameraY = wantY;
        }
        if(cameraX > cameraOffsetX)
            cameraX = cameraOffsetX;
        if(cameraY > rinkOffsetY)
            cameraY = rinkOffsetY;
        if(cameraX < minCameraX)
            cameraX = 0;
        if(cameraY < minCameraY)
            cameraY = 0;
    }

    /**
     * Top goal line in field pixels, 5 tiles less a sixth of a tile; 49 with 10-pixel tiles.
     */
    public int getTopGoalLineY()
    {
        return 5 * tileSize - tileSize / 6;
    }

    /**
     * 32 tiles less a third of a tile; 317 with 10-pixel tiles.
     */
    public int getBottomGoalLineY()
    {
        return 32 * tileSize - tileSize / 3;
    }

    public int getCameraX()
    {
        return cameraX;
    }

    public int getCameraY()
    {
        return cameraY;
    }


	public TournamentScreen() {
	}
	
    /**
     * Must run before any other method. It creates the eight RivalAi and reads every size. It then
     * places the skaters, which needs the tile and sprite sizes just read, and builds the tile
     * grid. The rink limits come last, after the puck size they depend on.
     */
    public void attachDataSource(Object dataSource) throws Exception
    {
        super.initialize(dataSource);
        this.dataSource = (FlagSpriteLoader)dataSource;
        awaySkaters = new RivalAi[4];
        homeSkaters = new RivalAi[4];
        for(int t = 0; t < 4; t++)
        {
            awaySkaters[t] = new RivalAi();
            homeSkaters[t] = new RivalAi();
        }

        viewWidth = this.dataSource.getViewWidth();
        viewHeight = this.dataSource.getViewHeight();
        fieldWidth = this.dataSource.getFieldWidth();
        fieldHeight = this.dataSource.getFieldHeight();
        tileWidth = this.dataSource.getTileWidth();
        tileSize = this.dataSource.getTileHeight();
        refereeWidth = this.dataSource.getRefereeWidth();
        refereeHeight = this.dataSource.getRefereeHeight();
        skaterWidth = this.dataSource.getSkaterSpriteWidth();
        skaterHeight = this.dataSource.getSkaterSpriteHeight();
        goalieWidth = this.dataSource.getGoalieSpriteWidth();
        goalieHeight = this.dataSource.getGoalieSpriteHeight();
        initSkaters();
        setupTiles(fieldWidth, fieldHeight, viewWidth, viewHeight, tileWidth, tileSize);
        puckWidth = this.dataSource.getPuckWidth();
        puckHeight = this.dataSource.getPuckHeight();
        randomSource = new Random(System.currentTimeMillis());
        backCommand = new Command(GameMIDlet.getText(12), Command.BACK, 2);
        setRink(tileWidth, tileSize, puckWidth, puckHeight, viewWidth, viewHeight);
    }

    /**
     * Key handling per screenMode. In play, the phase checks at the top end the switch with break,
     * so movement keys only reach the skater during normal play.
     */
    public void onKeyPress(int key, int action)
    {
    	switch(screenMode) {
        case 0: 
            // While a faceoff waits, the first key starts play and cancels any automatic start.
            if(gameState == 3 && !started)
            {
                started = true;
                autoStart = false;
                elapsedTime = 0;
                break;
            }
            // After a goal, a key ends the pause early once 2000 ms have passed; beyond period 3
            // that goal ends the game.
            if(gameState == 1 || gameState == 2)
            {
                if(stateTimer > 2000)
                {
                    if(periodNumber > 3)
                    {
                        if(tournamentMode)
                            advanceTournament();
                        gameState = 6;
                        stateTimer = 0;
                        break;
                    }
                    faceOffAtCentre();
                }
                break;
            }
            // Game over. After 3000 ms a friendly match closes the screen. In a tournament,
            // playCount picks the next screen: below 4 the standings, exactly 4 the pairings
            // result, 5 or more the final ranking.
            if(gameState == 6)
            {
                if(stateTimer > 3000)
                {
                    clearImages();
                    if(!tournamentMode)
                    {
                        running = false;
                        done = true;
                        break;
                    }
                    clearImages();
                    if(playCount < 4)
                        setState(5);
                    else if(playCount >= 5)
                        setState(8);
                    else
                        setState(7);
                }
                break;
            }
            if(key == KEY_NUM2 || action == UP)
                homeSkaters[activeSkater].setMoveNorth(true);
            if(key == KEY_NUM8 || action == DOWN)
                homeSkaters[activeSkater].setMoveSouth(true);
            if(key == KEY_NUM6 || action == RIGHT)
                homeSkaters[activeSkater].setMoveEast(true);
            if(key == KEY_NUM4 || action == LEFT)
                homeSkaters[activeSkater].setMoveWest(true);
            if(key == KEY_NUM1)
                homeSkaters[activeSkater].setMoveNorthWest(true);
            if(key == KEY_NUM3)
                homeSkaters[activeSkater].setMoveNorthEast(true);
            if(key == KEY_NUM7)
                homeSkaters[activeSkater].setMoveSouthWest(true);
            if(key == KEY_NUM9)
                homeSkaters[activeSkater].setMoveSouthEast(true);
            // Fire boosts the active skater. lastHitFlag is reset first while the home side holds
            // the puck, so the step from 1 to 2 that requests a shot only happens once the puck
            // has left the home side.
            if(key == KEY_NUM5 || action == FIRE)
            {
                if(isHeldByHome())
                    lastHitFlag = 0;
                homeSkaters[activeSkater].setBoostInput(true, this);
                if(lastHitFlag == 1)
                    lastHitFlag = 2;
            } else
            {
                // Any key other than fire cancels a pending shot request.
                lastHitFlag = 0;
            }
            // Key 0 switches skater when the home side lacks the puck; when it has it, key 0 gives
            // the fire input and starts the shot chain.
            if(key == KEY_NUM0)
            {
                if(!isHeldByHome())
                {
                    selectNextSkater();
                    break;
                }
                homeSkaters[activeSkater].setFireInput(true, this, homeSkaters);
                lastHitFlag = 1;
            }
            break;

        // Standings screen: group matches go on until three are played. After that the group
        // leader moves on to the semi-final screen, and anyone else leaves the tournament.
        case 5: 
            if(playCount < 3)
            {
                setState(0);
                break;
            }
            if(isGroupLeader())
            {
                setState(6);
            } else
            {
                running = false;
                done = true;
            }
            break;

        case 6: 
            setState(0);
            break;

        case 7: 
            setState(0);
            break;

        case 8: 
            running = false;
            done = true;
            break;

        // The winner screen goes straight to the final ranking, without a transition.
        case 10:
            screenMode = 8;
            break;
    	}
    }

    /**
     * Releasing any key in play drops every direction and both buttons of the active skater, not
     * only the released one.
     */
    public void onKeyRelease(int key, int action)
    {
    	switch(screenMode) {
			case 0:
				homeSkaters[activeSkater].setMoveNorth(false);
				homeSkaters[activeSkater].setMoveSouth(false);
				homeSkaters[activeSkater].setMoveEast(false);
				homeSkaters[activeSkater].setMoveWest(false);
				homeSkaters[activeSkater].setMoveNorthWest(false);
				homeSkaters[activeSkater].setMoveNorthEast(false);
				homeSkaters[activeSkater].setMoveSouthWest(false);
				homeSkaters[activeSkater].setMoveSouthEast(false);
				homeSkaters[activeSkater].setBoostInput(false, this);
				homeSkaters[activeSkater].setFireInput(false, this, homeSkaters);
				break;				
    	}
    }

	/**
	 * Handles the List menus. Each branch reads the chosen index from the List that is on the
	 * display at that moment.
	 */
	public synchronized void commandAction(Command c, Displayable dis) {
    	super.commandAction(c, dis);
        Display display = Display.getDisplay(this.midlet);
        if(dis == menuList)
        {
            // Tournament menu: 0 starts a new tournament at the team list, and 1 resumes the saved
            // one at the screen its playCount calls for. On resume, a player score of 100, the
            // marker advanceTournament sets, restores inFinal.
            if(screenMode == 9)
            {
                List ls = (List)display.getCurrent();
                if(c == backCommand)
                {
                    setState(2);
                } else
                {
                    switch(ls.getSelectedIndex())
                    {
                    case 0:
                        setState(3);
                        break;

                    case 1:
                        try
                        {
                            loadTournament();
                        }
                        catch(Exception _ex) { }
                        if(playCount < 4)
                        {
                            setState(5);
                        } else
                        if(playCount >= 5)
                            setState(8);
                        else
                        {
                            if(skaterScores[selectedPlayer] == 100)
                                inFinal = true;
                            else
                                inFinal = false;
                            setState(7);
                        }
                        display.setCurrent(this);
                        break;
                    }
                }
            } else
            if(screenMode == 2)
            {
                // Main menu: Back closes the screen, 0 plays a friendly match and 1 enters the
                // tournament, going through the tournament menu only when a save exists.
                List ls = (List)display.getCurrent();
                if(c == backCommand)
                {
                    display.setCurrent(this);
                    done = true;
                    running = false;
                } else
                {
                    switch(ls.getSelectedIndex())
                    {
                    case 0:
                        tournamentMode = false;
                        setState(3);
                        break;

                    case 1:
                        tournamentMode = true;
                        if(hasSaveRecord)
                            setState(9);
                        else
                            setState(3);
                        break;
                    }
                }
            } else
            if(screenMode == 3 || screenMode == 4)
            {
                // Team lists: Back goes up one level. The opponent list leaves out the player's
                // team, so an index at or past selectedPlayer is raised by one; with team 5
                // chosen, entry 5 means team 6.
                List ls = (List)display.getCurrent();
                if(c == backCommand)
                {
                    if(screenMode == 3)
                        setState(2);
                    else
                        setState(3);
                } else
                {
                    if(screenMode == 3)
                    {
                        selectedPlayer = ls.getSelectedIndex();
                    } else
                    {
                        opponentPlayer = ls.getSelectedIndex();
                        highlightIndex = opponentPlayer;
                        if(opponentPlayer >= selectedPlayer)
                            opponentPlayer++;
                    }
                    if(!tournamentMode)
                    {
                        if(screenMode == 3)
                        {
                            setState(4);
                        } else
                        {
                            flagsLoaded = false;
                            tournamentMode = false;
                            display.setCurrent(this);
                            setState(0);
                        }
                    } else
                    {
                        // In a tournament only the player's team is chosen; opponentPlayer -1
                        // tells prepareMatch to draw new groups.
                        display.setCurrent(this);
                        opponentPlayer = -1;
                        highlightIndex = opponentPlayer;
                        setState(5);
                    }
                }
            }
        }
    }

    /**
     * flag true builds the player's team list and reloads all flags; false builds the opponent
     * list without the selected team and reuses the flags already loaded. Entries use texts 19 to
     * 34 for the sixteen teams. A failed load leaves the list partly filled, but it is still
     * shown.
     */
    private void showTeamMenu(boolean flag)
    {
        if(flag)
        {
            menuList = new List(GameMIDlet.getText(14), List.IMPLICIT);
        } else
        {
            menuList = new List(GameMIDlet.getText(15), List.IMPLICIT);
        }
        try
        {
            if(flag)
            {
                flagImages = null;
                flagImages = dataSource.loadFlags();
            }
            for(int t = 0; t < 16; t++)
                if(flag || selectedPlayer != t)
                    menuList.append(GameMIDlet.getText(19 + t), Image.createImage(flagImages[t]));

        }
        catch(Exception _ex) { }
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(menuList);
    }

    /**
     * Empties the current List and drops the reference.
     */
    private void clearMenu()
    {
        if(menuList != null)
        {
            for(; menuList.size() > 0; menuList.delete(0));
        }
        menuList = null;
    }

    /**
     * True unless another team in the player's group has strictly more points, so a tie counts as
     * leading; drawStandings breaks ties the same way.
     */
    private boolean isGroupLeader()
    {
        boolean flag = true;
        for(int t = 0; t < 16; t++)
        {
            if(lineupTeams[t] != lineupTeams[selectedPlayer] || skaterScores[t] <= skaterScores[selectedPlayer])
                continue;
            flag = false;
        }

        return flag;
    }

    /**
     * Picks the semi-final opponent from group 1. A random position 0 to 3 is mapped to the
     * group-1 team at that position in index order. A seeded pick is accepted at once and any
     * other only on a 1-in-20 roll. With one seeded team in the group, each pass ends with a
     * chance of 1/4 + 3/4 x 1/20, about 0.29.
     */
    private void pickSemiFinalOpponent()
    {
        boolean finished = false;
        while(!finished) 
        {
            int index = 0;
            highlightIndex = randomInt(4);
            for(int t = 0; t < 16; t++)
            {
                if(lineupTeams[t] != 1)
                    continue;
                if(index == highlightIndex)
                {
                    highlightIndex = t;
                    break;
                }
                index++;
            }

            int n = randomInt(20);
            if(n == 0)
                finished = true;
            else
            if(isSeeded(highlightIndex))
                finished = true;
        }
    }

    /**
     * Reloads the flags and takes highlightIndex as the next opponent.
     */
    private void loadFlagImages()
    {
        flagImages = null;
        opponentPlayer = highlightIndex;
        try
        {
            flagImages = dataSource.loadFlags();
        }
        catch(Exception _ex) { }
    }

    /**
     * Same result as loadFlagImages, with the two steps in the other order.
     */
    private void reloadFlagImages()
    {
        try
        {
            flagImages = dataSource.loadFlags();
        }
        catch(Exception _ex) { }
        opponentPlayer = highlightIndex;
    }

    /**
     * Seven teams count as seeded: 0, 1, 3, 6, 9, 13 and 14.
     */
    private boolean isSeeded(int team)
    {
        return team < 2 || team == 3 || team == 6 || team == 9 || team == 13 || team == 14;
    }

    /**
     * Runs once the semi-final ends. inFinal records whether the player won or tied it. The other
     * pairing is drawn from groups 2 and 3 with the same seeding bias as pickSemiFinalOpponent.
     * Afterwards goalieBodies holds the player's semi-final opponent and the group-3 pick, and
     * highlightIndex holds the group-2 pick, who becomes the player's next opponent.
     */
    private void pickFinalPairs()
    {
        playCount = 4;
        if(homeGoals >= awayGoals)
            inFinal = true;
        else
            inFinal = false;
        goalieBodies = null;
        goalieBodies = new int[2];
        boolean finished = false;
        while(!finished) 
        {
            int index = 0;
            goalieBodies[0] = randomInt(4);
            for(int t = 0; t < 16; t++)
            {
                if(lineupTeams[t] != 2)
                    continue;
                if(index == goalieBodies[0])
                {
                    goalieBodies[0] = t;
                    break;
                }
                index++;
            }

            int n = randomInt(20);
            if(n == 0)
                finished = true;
            else
            if(isSeeded(goalieBodies[0]))
                finished = true;
        }
        finished = false;
        while(!finished) 
        {
            goalieBodies[1] = randomInt(4);
            int index = 0;
            for(int t = 0; t < 16; t++)
            {
                if(lineupTeams[t] != 3)
                    continue;
                if(index == goalieBodies[1])
                {
                    goalieBodies[1] = t;
                    break;
                }
                index++;
            }

            int n = randomInt(20);
            if(n == 0)
                finished = true;
            else if(isSeeded(goalieBodies[1]))
                finished = true;
        }
        int tmp = goalieBodies[0];
        goalieBodies[0] = opponentPlayer;
        highlightIndex = tmp;
    }

    /**
     * After the last match, lineupTeams[0..3] become the team indices for places one to four. The
     * player's match decides first and second (final) or third and fourth, a tie counting as a
     * player win, and a coin flip orders the other pairing. A first place brings the cheer and the
     * winner screen; setState(10) here replaces the pending 8, so the final ranking shows only
     * after a key.
     */
    private void rankFinalists()
    {
        if(inFinal)
        {
            if(homeGoals >= awayGoals)
            {
                lineupTeams[0] = selectedPlayer;
                lineupTeams[1] = opponentPlayer;
            } else
            {
                lineupTeams[1] = selectedPlayer;
                lineupTeams[0] = opponentPlayer;
            }
            if(randomInt(2) == 0)
            {
                lineupTeams[2] = goalieBodies[0];
                lineupTeams[3] = goalieBodies[1];
            } else
            {
                lineupTeams[3] = goalieBodies[0];
                lineupTeams[2] = goalieBodies[1];
            }
        } else
        {
        	if(homeGoals >= awayGoals) {
                lineupTeams[2] = selectedPlayer;
                lineupTeams[3] = opponentPlayer;
            } else {
                lineupTeams[3] = selectedPlayer;
                lineupTeams[2] = opponentPlayer;
            }
            if(randomInt(2) == 0) {
                lineupTeams[0] = goalieBodies[0];
                lineupTeams[1] = goalieBodies[1];
            } else {
                lineupTeams[1] = goalieBodies[0];
                lineupTeams[0] = goalieBodies[1];
            }
        }
        if(lineupTeams[0] == selectedPlayer) {
            Effects.playCheer();
            loadWinImage();
            setState(10);
        }
    }

    /**
     * A missing picture only clears hasWinImage.
     */
    private void loadWinImage()
    {
        winImage = null;
        hasWinImage = true;
        try
        {
            winImage = Image.createImage("/win.png");
        }
        catch(Exception _ex)
        {
            hasWinImage = false;
        }
    }

    /**
     * After a group match it scores the player's game and simulates the other two teams of group
     * 0; a new tournament, marked by opponentPlayer -1, gets a fresh group draw instead. It then
     * sets highlightIndex to the next opponent: the playCount-th other member of the player's
     * group, in index order.
     */
    private void recordGroupResult()
    {
    	int t = 0;
        int lucky[] = {
            0, 0
        };
        if(opponentPlayer == -1)
        {
            drawGroups();
        } else
        {
            playCount++;
            if(homeGoals > awayGoals) {
                skaterScores[selectedPlayer] += 2;
            }  else if(homeGoals < awayGoals) {
                skaterScores[opponentPlayer] += 2;
            } else {
                skaterScores[selectedPlayer]++;
                skaterScores[opponentPlayer]++;
            }
            int index = 0;
            for(t = 0; t < 16 && index < 2; t++)
                if(lineupTeams[t] == 0 && opponentPlayer != t && selectedPlayer != t)
                {
                    lucky[index] = t;
                    index++;
                }

            // the other pairing of the group gets a random result
            if(isSeeded(lucky[0]) == isSeeded(lucky[1]))
            {
                // With equal seeding the game is a draw 1 time in 3, otherwise a coin flip. With
                // mixed seeding it is a draw 1 time in 5; otherwise lucky[0] wins 5 times in 6
                // when it is the seeded one, and lucky[1] wins every time when it is.
                if(randomInt(3) == 0)
                {
                    skaterScores[lucky[0]]++;
                    skaterScores[lucky[1]]++;
                } else
                if(randomInt(2) == 0)
                    skaterScores[lucky[0]] += 2;
                else
                    skaterScores[lucky[1]] += 2;
            } else
            if(randomInt(5) == 0)
            {
                skaterScores[lucky[0]]++;
                skaterScores[lucky[1]]++;
            } else
            if(randomInt(6) > 0 && isSeeded(lucky[0]))
                skaterScores[lucky[0]] += 2;
            else
                skaterScores[lucky[1]] += 2;
        }
        // After the third match no member reaches playCount, so highlightIndex is left for
        // pickSemiFinalOpponent to set.
        int gmCt = 0;
        for(t = 0; t < 16; t++)
        {
            if(t == selectedPlayer || lineupTeams[t] != lineupTeams[selectedPlayer])
                continue;
            if(gmCt == playCount)
                highlightIndex = t;
            gmCt++;
        }

    }

    /**
     * Runs for the standings transition. A new tournament (opponentPlayer -1) gets its groups
     * drawn, its first opponent picked, the extra pairing zeroed and an ongoing save written. In
     * every case the next opponent then comes from highlightIndex.
     */
    private void prepareMatch()
    {
        if(opponentPlayer == -1)
        {
        	int i = 0;
            drawGroups();
            int index = 0;
            for(i = 0; i < 16; i++)
            {
                if(i == selectedPlayer || lineupTeams[i] != lineupTeams[selectedPlayer])
                    continue;
                if(index == playCount)
                    highlightIndex = i;
                index++;
            }

            goalieBodies = null;
            goalieBodies = new int[2];
            goalieBodies[0] = 0;
            goalieBodies[1] = 0;
            try
            {
                saveTournament(true);
            }
            catch(Exception _ex) { }
        }
        opponentPlayer = highlightIndex;
    }

    /**
     * Deals the sixteen teams into four groups of four, with the player always in group 0, and
     * clears points and playCount. isGoalie marks groups that already hold a seeded team, and
     * group 0 is marked from the start. A seeded team re-rolls up to four times to avoid marked
     * groups, then keeps its last roll. A full group is rolled again until a free one comes up,
     * and 16 places for 16 teams leave room every time.
     */
    private void drawGroups()
    {
    	int t = 0;
        int counts[] = new int[4];
        skaterScores = new int[16];
        lineupTeams = new int[16];
        boolean isGoalie[] = new boolean[4];
        for(t = 0; t < 4; t++)
        {
            counts[t] = 0;
            isGoalie[t] = false;
        }

        isGoalie[0] = true;
        counts[0] = 1;
        playCount = 0;
        skaterScores[selectedPlayer] = 0;
        lineupTeams[selectedPlayer] = 0;
        for(t = 0; t < 16; t++)
        {
            if(t == selectedPlayer)
                continue;
            int i = randomInt(4);
            if(isSeeded(t))
            {
                if(isGoalie[i])
                    i = randomInt(4);
                if(isGoalie[i])
                    i = randomInt(4);
                if(isGoalie[i])
                    i = randomInt(4);
                if(isGoalie[i])
                    i = randomInt(4);
            }
            skaterScores[t] = 0;
            while(counts[i] >= 4)
            {
                i = randomInt(4);
                if(isSeeded(t))
                {
                    if(isGoalie[i])
                        i = randomInt(4);
                    if(isGoalie[i])
                        i = randomInt(4);
                    if(isGoalie[i])
                        i = randomInt(4);
                    if(isGoalie[i])
                        i = randomInt(4);
                }
            }

            if(isSeeded(t))
                isGoalie[i] = true;
            counts[i]++;
            lineupTeams[t] = i;
        }

    }

    /**
     * Drops the tournament tables and the win picture.
     */
    private void clearTournamentData()
    {
        skaterScores = null;
        lineupTeams = null;
        winImage = null;
        hasWinImage = false;
    }

    /**
     * Loads the save first, so hasSaveRecord decides whether the continue entry (text 37) is
     * added. The entry order matches the indices commandAction expects in screenMode 9.
     */
    private void showTournamentMenu()
    {
        menuList = null;
        menuList = new List(GameMIDlet.getText(17), List.IMPLICIT);
        try
        {
            loadTournament();
            menuList.append(GameMIDlet.getText(36), null);
            if(hasSaveRecord)
                menuList.append(GameMIDlet.getText(37), null);
        }
        catch(Exception _ex) { }
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(menuList);
    }

    /**
     * Also loads the save, so the tournament choice in commandAction knows whether one exists.
     */
    private void showMainMenu()
    {
        menuList = null;
        menuList = new List(GameMIDlet.getText(35), List.IMPLICIT);
        try
        {
            loadTournament();
            menuList.append(GameMIDlet.getText(16), null);
            menuList.append(GameMIDlet.getText(17), null);
        }
        catch(Exception _ex) { }
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(menuList);
    }

    /**
     * Switches the controlled skater among 1 to 3; the goalie is never chosen here. More than 1000
     * ms after the last switch, it takes the skater closest to the puck by distanceSqTo under
     * 40000, and moves on by one if that skater is already active. Within 1000 ms each press just
     * moves on, so repeated presses cycle. Skater 2 then gets game type 1 when skater 1 is active,
     * else 2.
     */
    public void selectNextSkater()
    {
        homeSkaters[activeSkater].resetAll();
        if(sinceSelectTimer > 1000)
        {
            int bestDist = 40000;
            int best = activeSkater;
            for(int t = 1; t < 4; t++)
                if(distanceSqTo(homeSkaters[t].getCenterX(), homeSkaters[t].getCenterY()) < bestDist)
                {
                    best = t;
                    bestDist = distanceSqTo(homeSkaters[t].getCenterX(), homeSkaters[t].getCenterY());
                }

            if(best != activeSkater)
                activeSkater = best;
            else
                activeSkater++;
        } else
        {
            activeSkater++;
        }
        if(activeSkater >= 4)
            activeSkater = 1;
        sinceSelectTimer = 0;
        homeSkaters[activeSkater].resetAll();
        if(activeSkater == 1)
            homeSkaters[2].setGameType(1);
        else
            homeSkaters[2].setGameType(2);
    }

    /**
     * Queues a screen change: the next update runs the step for state while screenMode 1 is up.
     * The canvas is made current again, since a List may have been on screen.
     */
    public void setState(int state)
    {
        Effects.stopAll();
        pendingState = state;
        screenMode = 1;
        introTimer = 0;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Sets up both sides. Index 0 gets goalie bounds and a start centred on the goal at 9 tiles
     * across: home near row 31 and away near row 5. Indices 1 to 3 get skater bounds and start
     * values near zero, built from sprite and tile sizes. The second setRinkBounds value runs 0 to
     * 3 for home and 6 to 9 for away, the ranges isHeldByHome and isHeldByAway test.
     */
    public void initSkaters()
    {
        activeSkater = 3;
        homeSkaters[0].setRinkBounds(0, 0, goalieWidth, goalieHeight, tileWidth, tileSize, viewWidth, viewHeight);
        awaySkaters[0].setRinkBounds(0, 6, goalieWidth, goalieHeight, tileWidth, tileSize, viewWidth, viewHeight);
        homeSkaters[3].setRinkBounds(2, 3, skaterWidth, skaterHeight, tileWidth, tileSize, viewWidth, viewHeight);
        awaySkaters[3].setRinkBounds(2, 9, skaterWidth, skaterHeight, tileWidth, tileSize, viewWidth, viewHeight);
        homeSkaters[1].setRinkBounds(1, 1, skaterWidth, skaterHeight, tileWidth, tileSize, viewWidth, viewHeight);
        awaySkaters[1].setRinkBounds(1, 7, skaterWidth, skaterHeight, tileWidth, tileSize, viewWidth, viewHeight);
        homeSkaters[2].setRinkBounds(2, 2, skaterWidth, skaterHeight, tileWidth, tileSize, viewWidth, viewHeight);
        awaySkaters[2].setRinkBounds(2, 8, skaterWidth, skaterHeight, tileWidth, tileSize, viewWidth, viewHeight);
        homeSkaters[0].setStartPosition(9 * tileWidth - goalieWidth / 2, 31 * tileSize - (2 * goalieHeight) / 3 - 1, 0);
        awaySkaters[0].setStartPosition(9 * tileWidth - goalieWidth / 2, 5 * tileSize - (4 * goalieHeight) / 5 + 1, 4);
        homeSkaters[3].setStartPosition((-3 * skaterWidth) / 4, (-1 * skaterHeight) / 4, 1);
        awaySkaters[3].setStartPosition((-1 * skaterWidth) / 4, -skaterHeight, 5);
        homeSkaters[1].setStartPosition(-skaterWidth / 2 - (5 * tileWidth) / 2, (-skaterHeight) / 2 + 2 * tileSize, 1);
        awaySkaters[1].setStartPosition(-skaterWidth / 2 - (5 * tileWidth) / 2, (-skaterHeight) / 2 - 2 * tileSize, 3);
        homeSkaters[2].setStartPosition(-skaterWidth / 2 + (5 * tileWidth) / 2, (-skaterHeight) / 2 + 2 * tileSize, 7);
        awaySkaters[2].setStartPosition(-skaterWidth / 2 + (5 * tileWidth) / 2, (-skaterHeight) / 2 - 2 * tileSize, 5);
        skaterBodyCodes = new int[36];
        skaterFeetCodes = new int[36];
        skaterBodyCodes[0] = 4;
        skaterBodyCodes[1] = 6;
        skaterBodyCodes[2] = 6;
        skaterBodyCodes[3] = 5;
        skaterBodyCodes[4] = 3;
        skaterBodyCodes[5] = 3;
        skaterBodyCodes[6] = 2;
        skaterBodyCodes[7] = 2;
        skaterBodyCodes[8] = 2;
        skaterBodyCodes[9] = 4;
        skaterBodyCodes[10] = 5;
        skaterBodyCodes[11] = 4;
        skaterBodyCodes[12] = 5;
        skaterBodyCodes[13] = 3;
        skaterBodyCodes[14] = 1;
        skaterBodyCodes[15] = 2;
        skaterBodyCodes[16] = 2;
        skaterBodyCodes[17] = 5;
        skaterBodyCodes[18] = 4;
        skaterBodyCodes[19] = 5;
        skaterBodyCodes[20] = 5;
        skaterBodyCodes[21] = 3;
        skaterBodyCodes[22] = 3;
        skaterBodyCodes[23] = 2;
        skaterBodyCodes[24] = 1;
        skaterBodyCodes[25] = 4;
        skaterBodyCodes[26] = 5;
        skaterBodyCodes[27] = 5;
        skaterBodyCodes[28] = 5;
        skaterBodyCodes[29] = 2;
        skaterBodyCodes[30] = 2;
        skaterBodyCodes[31] = 2;
        skaterBodyCodes[32] = 3;
        skaterBodyCodes[33] = 2;
        skaterBodyCodes[34] = 3;
        skaterBodyCodes[35] = -1;
        skaterFeetCodes[0] = 2;
        skaterFeetCodes[1] = 1;
        skaterFeetCodes[2] = 2;
        skaterFeetCodes[3] = 3;
        skaterFeetCodes[4] = 2;
        skaterFeetCodes[5] = 2;
        skaterFeetCodes[6] = 2;
        skaterFeetCodes[7] = 1;
        skaterFeetCodes[8] = 2;
        skaterFeetCodes[9] = 1;
        skaterFeetCodes[10] = 2;
        skaterFeetCodes[11] = 2;
        skaterFeetCodes[12] = 2;
        skaterFeetCodes[13] = 2;
        skaterFeetCodes[14] = 2;
        skaterFeetCodes[15] = 1;
        skaterFeetCodes[16] = 2;
        skaterFeetCodes[17] = 1;
        skaterFeetCodes[18] = 2;
        skaterFeetCodes[19] = 3;
        skaterFeetCodes[20] = 3;
        skaterFeetCodes[21] = 4;
        skaterFeetCodes[22] = 2;
        skaterFeetCodes[23] = 2;
        skaterFeetCodes[24] = 2;
        skaterFeetCodes[25] = 1;
        skaterFeetCodes[26] = 2;
        skaterFeetCodes[27] = 2;
        skaterFeetCodes[28] = 2;
        skaterFeetCodes[29] = 2;
        skaterFeetCodes[30] = 2;
        skaterFeetCodes[31] = 1;
        skaterFeetCodes[32] = 2;
        skaterFeetCodes[33] = 2;
        skaterFeetCodes[34] = 2;
        skaterFeetCodes[35] = 0;
        goalieHelmetIndex = new int[6];
        goalieHelmetIndex[0] = 7;
        goalieHelmetIndex[1] = 5;
        goalieHelmetIndex[2] = 3;
        goalieHelmetIndex[3] = 8;
        goalieHelmetIndex[4] = 5;
        goalieHelmetIndex[5] = 3;
    }

    /**
     * Centre faceoff. It waits for a key only if started is false, which loadStateImages and the
     * period break in updateGame set; after a goal started is still true, so the drop follows on
     * its own. The camera target puts the spot at the top edge of the view before clamping.
     */
    public void faceOffAtCentre()
    {
        autoStart = false;
        setUpFaceOff(9 * tileWidth, 18 * tileSize);
        centerCameraOn(getScreenX(), getScreenY() + viewHeight / 2);
    }

    /**
     * End-zone faceoffs at tiles (5,8) and (13,28); they start on their own about 4000 ms later
     * through autoStart.
     */
    public void faceOffAtTop()
    {
        started = false;
        autoStart = true;
        setUpFaceOff(5 * tileWidth, 8 * tileSize);
        centerCameraOn(getScreenX() + viewWidth / 2, getScreenY() - viewHeight / 2);
    }

    public void faceOffAtBottom()
    {
        started = false;
        autoStart = true;
        setUpFaceOff(13 * tileWidth, 28 * tileSize);
        centerCameraOn(getScreenX() - viewWidth / 2, getScreenY() + viewHeight / 2);
    }

    /**
     * Shared faceoff setup. setPuckState is unforced and runs before resetPuck clears contactKind,
     * so the owner is reset only when the puck had no goal contact.
     */
    public void setUpFaceOff(int px, int py)
    {
        sinceSelectTimer = 0;
        gameState = 3;
        elapsedTime = 0;
        Effects.playPause();
        lastHitFlag = 0;
        stateTimer = 0;
        activeSkater = 3;
        refereeTimer = 3000;
        setPuckState(100, false);
        refereeX = px - refereeHeight;
        refereeY = py - refereeWidth;
        for(int t = 0; t < 4; t++)
        {
            homeSkaters[t].placeForFaceoff(px, py);
            awaySkaters[t].placeForFaceoff(px, py);
        }

        resetPuck(px, py);
    }

    /**
     * One loading step. Step 0 resets the match (score, period 1, clock 6000), clamps both team
     * indices into 0 to 15, assigns colours and keeps only the two playing teams' flags. Later
     * steps load one image each at fixed step numbers, and the file chosen follows the teamColors
     * and bodyCodes set at step 0. A missing image is ignored.
     */
    public void loadStateImages(int state)
    {
    	int t = 0;
        if(state == 0)
        {
            clearMenu();
            bannerTimer = 0;
            autoStart = false;
            elapsedTime = 0;
            started = false;
            periodNumber = 1;
            hudSlide = 0;
            periodTimer = 6000;
            playStopped = false;
            homeGoals = 0;
            awayGoals = 0;
            hudSlide = 1000;
            teamColors = null;
            teamColorsAlt = null;
            teamColors = new int[2];
            teamColorsAlt = new int[2];
            bodyCodes = null;
            teamCodes = null;
            bodyCodes = new int[2];
            teamCodes = new int[2];
            assignTeamColors();
            flagImages = null;
            try
            {
                flagImages = dataSource.loadFlags();
            }
            catch(Exception _ex) { }
            flagsLoaded = true;
            if(selectedPlayer < 0)
                selectedPlayer = 0;
            if(opponentPlayer < 0)
            {
                opponentPlayer = 0;
                highlightIndex = opponentPlayer;
            }
            if(selectedPlayer > 15)
                selectedPlayer = 15;
            if(opponentPlayer > 15)
            {
                opponentPlayer = 15;
                highlightIndex = opponentPlayer;
            }
            // Only the flags of the two teams in this match survive; the HUD and the loading
            // screen draw those two.
            for(t = 0; t < 16; t++)
                if(selectedPlayer != t && opponentPlayer != t)
                    flagImages[t] = null;

        }
        // each image is loaded on its own step of the loading bar
        try
        {
            switch(state)
            {
            case 2:
                if(teamColors[0] == 2)
                    gfxHelmet = Image.createImage("/goalkeeper_helmet_blue.png");
                else
                if(teamColors[0] == 0)
                    gfxHelmet = Image.createImage("/goalkeeper_helmet_red.png");
                else
                if(teamColors[0] == 1)
                	gfxHelmet = Image.createImage("/goalkeeper_helmet_yellow.png");
                else
                    gfxHelmet = Image.createImage("/goalkeeper_helmet_black.png");
                break;

            case 4:
                if(teamColors[1] == 2)
                    gfxHelmet2 = Image.createImage("/goalkeeper_helmet_blue.png");
                else
                if(teamColors[1] == 0)
                    gfxHelmet2 = Image.createImage("/goalkeeper_helmet_red.png");
                else
                if(teamColors[1] == 1)
                	gfxHelmet2 = Image.createImage("/goalkeeper_helmet_yellow.png");
                else
                    gfxHelmet2 = Image.createImage("/goalkeeper_helmet_black.png");
                break;

            case 6:
                digitsImage = Image.createImage("/numbers.png");
                break;

            case 8:
                infoBarImage = Image.createImage("/infobar.png");
                break;

            case 10:
                if(bodyCodes[0] == 2)
                    playerBodyImage = Image.createImage("/player_body_blue.png");
                else
                    playerBodyImage = Image.createImage("/player_body_white.png");
                break;

            case 12:
                if(bodyCodes[1] == 2)
                    playerBodyWhite = Image.createImage("/player_body_blue.png");
                else
                    playerBodyWhite = Image.createImage("/player_body_white.png");
                break;

            case 30:
                skaterFeetImage = Image.createImage("/feet1.png");
                break;

            case 42:
                if(bodyCodes[0] == 2)
                    goalieBodyImage = Image.createImage("/goalkeeper_body_blue.png");
                else
                    goalieBodyImage = Image.createImage("/goalkeeper_body_white.png");
                break;

            case 50:
                if(teamColors[0] == 2)
                    helmetImage = Image.createImage("/helmet_blue.png");
                else
                if(teamColors[0] == 0)
                    helmetImage = Image.createImage("/helmet_red.png");
                else
                if(teamColors[0] == 1)
                	helmetImage = Image.createImage("/helmet_yellow.png");
                else
                    helmetImage = Image.createImage("/helmet_black.png");
                break;

            case 56:
                if(teamColors[1] == 2)
                    helmetImage2 = Image.createImage("/helmet_blue.png");
                else
                if(teamColors[1] == 0)
                    helmetImage2 = Image.createImage("/helmet_red.png");
                else
                if(teamColors[1] == 1)
                	helmetImage2 = Image.createImage("/helmet_yellow.png");
                else
                    helmetImage2 = Image.createImage("/helmet_black.png");
                break;

            case 60:
                if(bodyCodes[1] == 2)
                    goalieBodyWhite = Image.createImage("/goalkeeper_body_blue.png");
                else
                    goalieBodyWhite = Image.createImage("/goalkeeper_body_white.png");
                break;

            case 68:
                goalieFeetImage = Image.createImage("/goalkeeper_feet.png");
                break;

            case 74:
                stickImage = Image.createImage("/stick.png");
                break;

            case 76:
                puckImage = Image.createImage("/hockey_shadow.png");
                break;

            case 78:
                tilesImage = Image.createImage("/tiles.png");
                break;

            case 84:
                playerShadowImage = Image.createImage("/player_shadow.png");
                break;

            case 86:
                arrowImage = Image.createImage("/arrow.png");
                break;

            case 88:
                starImage = Image.createImage("/star.png");
                break;

            case 92:
                refereeImage = Image.createImage("/referee.png");
                break;

            case 96:
                gfxIce = Image.createImage("/ice.png");
                break;

            case 98:
                goalImage = Image.createImage("/goal.png");
                break;

            default:
                break;
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Returns jersey code 2 or 3. On the first choice, teams 1, 5, 7 and 13 get 2. On the second
     * choice, teams 0 to 3, 6, 8 to 12 and 14 upward get 2, and the rest (4, 5, 7 and 13) get 3.
     */
    public int jerseyColorFor(int player, boolean isFirst)
    {
        int slot = 3;
        if(!isFirst)
        {
            if(player >= 0 && player <= 3 || player == 6 || player >= 8 && player <= 12 || player >= 14)
                slot = 2;
        } else
        if(player == 1 || player == 5 || player == 7 || player == 13)
            slot = 2;
        return slot;
    }

    /**
     * Helmet code: 2 for team 0, for team 7 on the first choice and for team 13 on the second; 1
     * for teams 1 and 5; 4 for teams 4, 11 and 15; otherwise 0.
     */
    public int helmetColorFor(int player, boolean isFirst)
    {
        if(player == 0 || isFirst && player == 7 || !isFirst && player == 13)
            return 2;
        if(player == 1 || player == 5)
            return 1;
        return player != 4 && player != 11 && player != 15 ? 0 : 4;
    }

    /**
     * Both sides start on their first choice. If the jerseys match, the opponent switches to its
     * second; if they still match, the player switches too. Example: teams 1 and 5 both get 2 at
     * first; team 5's second choice is 3, so they now differ and the player keeps 2.
     */
    public void assignTeamColors()
    {
        teamColors[0] = helmetColorFor(selectedPlayer, true);
        teamColorsAlt[0] = helmetColorFor(selectedPlayer, true);
        bodyCodes[0] = jerseyColorFor(selectedPlayer, true);
        teamCodes[0] = jerseyColorFor(selectedPlayer, true);
        teamColors[1] = helmetColorFor(opponentPlayer, true);
        teamColorsAlt[1] = helmetColorFor(opponentPlayer, true);
        bodyCodes[1] = jerseyColorFor(opponentPlayer, true);
        teamCodes[1] = jerseyColorFor(opponentPlayer, true);
        if(bodyCodes[0] != bodyCodes[1])
            return;
        teamColors[1] = helmetColorFor(opponentPlayer, false);
        teamColorsAlt[1] = helmetColorFor(opponentPlayer, false);
        bodyCodes[1] = jerseyColorFor(opponentPlayer, false);
        teamCodes[1] = jerseyColorFor(opponentPlayer, false);
        if(bodyCodes[0] != bodyCodes[1])
            return;
        teamColors[0] = helmetColorFor(selectedPlayer, false);
        teamColorsAlt[0] = helmetColorFor(selectedPlayer, false);
        bodyCodes[0] = jerseyColorFor(selectedPlayer, false);
        teamCodes[0] = jerseyColorFor(selectedPlayer, false);
    }

    /**
     * Drops every match image reference so they can be collected; winImage is left alone.
     */
    public void clearImages()
    {
        try
        {
            flagImages = null;
            digitsImage = null;
            infoBarImage = null;
            playerBodyImage = null;
            playerBodyWhite = null;
            helmetImage = null;
            helmetImage2 = null;
            gfxHelmet = null;
            gfxHelmet2 = null;
            skaterFeetImage = null;
            stickImage = null;
            goalieBodyImage = null;
            goalieBodyWhite = null;
            goalieFeetImage = null;
            puckImage = null;
            tilesImage = null;
            playerShadowImage = null;
            arrowImage = null;
            starImage = null;
            refereeImage = null;
            gfxIce = null;
            goalImage = null;
        }
        catch(Exception _ex) { }
    }

    /**
     * Per-tick skater update in fixed passes: the shot request, movement, goal avoidance, overlap
     * and blocking, and then the decision step for every skater except the one the keys drive.
     * Each side is given the goal counts from its own point of view. During live play, a goalie
     * idle for over 4000 ms forces a faceoff at its own end.
     */
    public void updateSkaters(int elapsed)
    {
        if(isHeldByAway())
            lastHitFlag = 0;
        if(lastHitFlag == 2 && homeSkaters[activeSkater].hasPuck(this))
        {
            homeSkaters[activeSkater].requestShot();
            lastHitFlag = 0;
            homeSkaters[activeSkater].setBoostInput(false, this);
        }
        for(int t = 0; t < 4; t++)
        {
            homeSkaters[t].updateFrameWithRivals(elapsed, this, homeSkaters, awaySkaters, this, t == activeSkater, gameState, selectedPlayer);
            awaySkaters[t].updateFrameWithRivals(elapsed, this, homeSkaters, awaySkaters, this, false, gameState, opponentPlayer);
        }

        for(int t = 0; t < 4; t++)
        {
            homeSkaters[t].avoidGoals(this);
            awaySkaters[t].avoidGoals(this);
        }

        for(int t = 0; t < 4; t++)
        {
            homeSkaters[t].resolveOverlaps(homeSkaters, awaySkaters, this, elapsed);
            awaySkaters[t].resolveOverlaps(homeSkaters, awaySkaters, this, elapsed);
            // Blocking is skipped for goalies and during a faceoff.
            if(gameState != 3 && t != 0)
            {
                homeSkaters[t].blockRivals(awaySkaters, this);
                awaySkaters[t].blockRivals(homeSkaters, this);
            }
        }

        for(int t = 0; t < 4; t++)
            if(t == 0)
            {
                if(activeSkater != t)
                    homeSkaters[t].updateWhenReady(homeSkaters, awaySkaters, this, gameState, homeGoals, awayGoals);
                awaySkaters[t].updateWhenReady(awaySkaters, homeSkaters, this, gameState, awayGoals, homeGoals);
            } else
            {
                if(activeSkater != t)
                    homeSkaters[t].updateWhenReady(homeSkaters, awaySkaters, this, gameState, homeGoals, awayGoals);
                awaySkaters[t].updateWhenReady(awaySkaters, homeSkaters, this, gameState, awayGoals, homeGoals);
            }

        if(gameState == 0)
            if(awaySkaters[0].getIdleTime() > 4000)
                faceOffAtTop();
            else
            if(homeSkaters[0].getIdleTime() > 4000)
                faceOffAtBottom();
    }

    /**
     * Match timers and overlays; these run every tick in play, even before started is set.
     */
    public void updateTimers(int elapsed)
    {
        if(gameState == 0)
            playStopped = false;
        else
            playStopped = true;
        if(elapsedTime < 10000)
            elapsedTime += elapsed;
        if(playStopped)
        {
            hudSlide += elapsed;
            if(hudSlide > 1000)
                hudSlide = 1000;
        } else
        {
            hudSlide -= elapsed;
            if(hudSlide < 0)
                hudSlide = 0;
        }
        // The banner grows at half speed, so it reaches 1000 after 2000 ms of a goal state. It
        // then needs another 2000 ms to run to 2000 and wrap to 0.
        if(gameState == 1 || gameState == 2)
        {
            bannerTimer += elapsed / 2;
            if(bannerTimer > 1000)
                bannerTimer = 1000;
        } else
        if(bannerTimer != 0)
        {
            bannerTimer += elapsed / 2;
            if(bannerTimer > 2000)
                bannerTimer = 0;
        }
        if(autoStart && elapsedTime > 4000)
        {
            autoStart = false;
            started = true;
        }
        // A goal pause ends on its own after 8000 ms, the same way a key ends it after 2000.
        if((gameState == 1 || gameState == 2) && stateTimer > 8000)
            if(periodNumber > 3)
            {
                if(tournamentMode)
                    advanceTournament();
                gameState = 6;
                stateTimer = 0;
            } else
            {
                faceOffAtCentre();
            }
    }

    /**
     * Returns a value from 0 to max - 1. nextInt can be negative and % keeps the sign (-7 % 4 is
     * -3), so negative results are rolled again. max must be positive.
     */
    public int randomInt(int max)
    {
        int val = -1;
        while(val < 0) 
            val = randomSource.nextInt() % max;
        return val;
    }

    /**
     * Runs once per finished tournament match, just before gameState 6. In the group stage it
     * records the result; after the third match it sets the ongoing flag from isGroupLeader and
     * picks the semi-final opponent. After the semi-final it picks the final pairings and stores
     * the 100 or 6 marker. After the final it sets playCount to 5 and clears ongoing. Every case
     * ends with a save.
     */
    public void advanceTournament()
    {
        if(tournamentMode)
        {
            tournamentOngoing = true;
            if(playCount < 3)
            {
                recordGroupResult();
                if(playCount == 3)
                {
                    if(!isGroupLeader())
                        tournamentOngoing = false;
                    pickSemiFinalOpponent();
                }
                goalieBodies = null;
                goalieBodies = new int[2];
                goalieBodies[0] = 0;
                goalieBodies[1] = 0;
            } else
            if(playCount == 3)
            {
                pickFinalPairs();
                if(inFinal)
                    skaterScores[selectedPlayer] = 100;
                else
                    skaterScores[selectedPlayer] = 6;
            } else
            {
                playCount = 5;
                tournamentOngoing = false;
            }
            try
            {
                saveTournament(tournamentOngoing);
            }
            catch(Exception _ex) { }
        }
    }

    /**
     * One tick of started play. Puck physics run only while nobody holds the puck.
     */
    public void updateGame(int elapsed)
    {
        if(!isHeld())
            stepPhysics(elapsed, this);
        updateSkaters(elapsed);
        if(gameState != 3)
        {
            refereeTimer -= elapsed;
            if(refereeTimer < 0)
                refereeTimer = 0;
        }
        if(sinceSelectTimer < 10000)
            sinceSelectTimer += elapsed;
        if(stateTimer < 10000)
            stateTimer += elapsed;
        // The clock counts in 10 ms units, and only during live play.
        if(gameState == 0 && periodTimer > 0)
            periodTimer -= elapsed / 10;
        // When the clock reaches zero in a knockout match (playCount above 2), the game ends only
        // from period 3 onward and only with a winner; otherwise another period follows, with no
        // limit. In other matches it ends after a decided period 3 or after any later period, and
        // otherwise goes to a break.
        if(periodTimer <= 0 && gameState != 5 && gameState != 6)
        {
            periodTimer = 0;
            Effects.playPeriodEnd();
            if(tournamentMode && playCount > 2)
            {
                if(periodNumber >= 3 && homeGoals != awayGoals)
                {
                    if(tournamentMode)
                        advanceTournament();
                    gameState = 6;
                } else
                {
                    gameState = 5;
                }
            } else
            if(periodNumber == 3 && awayGoals != homeGoals || periodNumber > 3)
            {
                if(tournamentMode)
                    advanceTournament();
                gameState = 6;
            } else
            {
                gameState = 5;
            }
            stateTimer = 0;
        }
        // Goals only count during live play, and the top goal scores for home.
        if(gameState == 0)
        {
        	InputHandler.lightsOn();
            if(isInTopGoal())
            {
                homeGoals++;
                gameState = 1;
                stateTimer = 0;
                Effects.playCheer();
            } else
            if(isInBottomGoal())
            {
                Effects.playCheer();
                awayGoals++;
                gameState = 2;
                stateTimer = 0;
            }
        }
        // After 3000 ms of faceoff the puck drops with a 1-in-6 chance per tick; nextInt() % 6 is
        // 0 for one remainder in six.
        if(gameState == 3 && stateTimer > 3000 && randomSource.nextInt() % 6 == 0)
        {
            gameState = 4;
            stateTimer = 0;
            Effects.stopAll();
        }
        // Play goes live once someone holds the dropped puck.
        if(isHeld() && gameState == 4)
        {
            Effects.stopAll();
            gameState = 0;
            refereeTimer = 3000;
            stateTimer = 0;
        }
        // The home player holding the puck becomes the controlled one.
        if(isHeldByHome() && getState() != activeSkater)
        {
            homeSkaters[activeSkater].resetAll();
            activeSkater = getState();
            homeSkaters[activeSkater].resetAll();
            if(activeSkater == 1)
                homeSkaters[2].setGameType(1);
            else
                homeSkaters[2].setGameType(2);
        }
        followCamera(getScreenX(), getScreenY(), isHeld());
        // After 3000 ms of break the next period starts at a centre faceoff that waits for a key.
        if(gameState == 5 && stateTimer > 3000)
        {
            periodNumber++;
            periodTimer = 6000;
            started = false;
            faceOffAtCentre();
        }
    }

    /**
     * Each show restarts at the main menu.
     */
    public void onShow()
    {
        Effects.stopAll();
        done = false;
        running = true;
        setState(2);
        super.onShow();
    }

    /**
     * Drops only the tile sheet; resume reloads it when a match is on.
     */
    public void onHide()
    {
        tilesImage = null;
    }

    public void resume()
    {
        if(screenMode == 0)
            try
            {
                tilesImage = Image.createImage("/tiles.png");
            }
            catch(Exception _ex) { }
        super.resume();
    }

    public void cleanup()
    {
        Effects.stopAll();
        clearImages();
        clearMenu();
        clearTournamentData();
        super.cleanup();
    }

    public void releaseAll()
    {
        Effects.stopAll();
        clearMenu();
        clearImages();
        clearTournamentData();
    }

    /**
     * Host tick. update runs the logic once at least 10 ms have gathered, taking the whole sum as
     * one step, and then serves screenMode.
     */
    public void update(int elapsed, int frameNum)
    {
        // a short sleep per frame, so the host's frame time never rounds down to 0 ms
        try
        {
            Thread.sleep(10L);
        }
        catch(InterruptedException _ex) { }
        frameAccumulator += elapsed;
        if(frameAccumulator < 10)
            return;
        // ticks carries all the time since the last run, so a slow frame runs as one longer step.
        int ticks = frameAccumulator;
        frameAccumulator = 0;
        switch(screenMode)
        {
        case 0: 
            if(started)
                updateGame(ticks);
            updateTimers(ticks);
            break;

        case 1:
            // A queued state other than a match runs its one-shot step and becomes the screen at
            // once. Every state not listed, 5 among them, runs prepareMatch. rankFinalists may
            // queue 10 itself, and that value then wins.
            if(pendingState != 0)
            {
                if(pendingState == 2)
                    showMainMenu();
                else
                if(pendingState == 9)
                    showTournamentMenu();
                else
                if(pendingState == 3)
                    showTeamMenu(true);
                else
                if(pendingState == 4)
                    showTeamMenu(false);
                else
                if(pendingState == 6)
                    loadFlagImages();
                else
                if(pendingState == 7)
                    reloadFlagImages();
                else
                if(pendingState == 8)
                    rankFinalists();
                else
                if(pendingState != 10)
                    prepareMatch();
                screenMode = pendingState;
                break;
            }
            // Steps 0 to 99 load one image each, step 100 only shows the full bar, and past it
            // play begins.
            if(introTimer < 100)
            {
                loadStateImages(introTimer);
                introTimer++;
                break;
            }
            if(introTimer > 100)
            {
                screenMode = 0;
                faceOffAtCentre();
            }
            introTimer++;
            break;
        }
	}

    /**
     * Draws goals, figures, puck and referee in depth order. Each slot in order counts the items
     * it should follow: figures farther down the field, and goals by the cutoff rows. Pass t draws
     * every slot whose count equals t. The puck's row is its shadow less two thirds of a skater
     * height, or the holder's row when held.
     */
    public void drawRink(Graphics g)
    {
        boolean flag = isHeld();
        boolean flag2 = isInBottomGoal();
        int sortKeyY = getShadowY() - (2 * skaterHeight) / 3;
        int cutoffA = getTopGoalLineY() - skaterHeight;
        int cutoffB = getBottomGoalLineY() - skaterHeight;
        if(flag)
            for(int t = 0; t < 4; t++)
            {
                if(homeSkaters[t].hasPuck(this))
                    sortKeyY = homeSkaters[t].getPosY();
                if(awaySkaters[t].hasPuck(this))
                    sortKeyY = awaySkaters[t].getPosY();
            }

        // draw order: skaters 0..7, puck shadow 8, far goal 9, near goal 10
        int order[] = new int[11];
        for(int t = 0; t < 11; t++)
            order[t] = 0;

        // Fixed biases before any comparison: the bottom goal 3, the home goalie 2 and the away
        // goalie 1.
        order[10] += 3;
        order[0] += 2;
        order[4]++;
        if(cutoffA >= sortKeyY)
            order[9]++;
        else
            order[8]++;
        if(cutoffB >= sortKeyY)
            order[10]++;
        else
            order[8]++;
        // For each skater, being above a goal's cutoff row adds to that goal's slot, and being
        // below adds to the skater's own. Every figure is then ranked against the puck row and
        // against every other figure, so lower figures count higher and draw later.
        for(int a = 0; a < 4; a++)
        {
            if(a != 0)
            {
                if(homeSkaters[a].getPosY() <= cutoffA)
                    order[9]++;
                else
                    order[a]++;
                if(awaySkaters[a].getPosY() <= cutoffA)
                    order[9]++;
                else
                    order[a + 4]++;
                if(homeSkaters[a].getPosY() <= cutoffB)
                    order[10]++;
                else
                    order[a]++;
                if(awaySkaters[a].getPosY() <= cutoffB)
                    order[10]++;
                else
                    order[a + 4]++;
            }
            if(homeSkaters[a].getPosY() >= sortKeyY)
                order[a]++;
            else
                order[8]++;
            if(awaySkaters[a].getPosY() >= sortKeyY)
                order[a + 4]++;
            else
                order[8]++;
            for(int j = 0; j < 4; j++)
            {
                if(a == 0 && j == 0)
                    continue;
                if(a != j && homeSkaters[a].getPosY() >= homeSkaters[j].getPosY())
                    order[a]++;
                if(homeSkaters[a].getPosY() >= awaySkaters[j].getPosY())
                    order[a]++;
                if(a != j && awaySkaters[a].getPosY() >= awaySkaters[j].getPosY())
                    order[a + 4]++;
                if(awaySkaters[a].getPosY() >= homeSkaters[j].getPosY())
                    order[a + 4]++;
            }

        }

        // flag5 stops this rule from drawing the free puck more than once. A puck lying in the
        // bottom goal goes with the bottom goal's slot.
        boolean flag5 = false;
        // Leaves the home goalie's count no higher than the bottom goal's.
        if(order[0] >= order[10])
        {
            int swap = order[0];
            order[0] = order[10];
            order[10] = swap;
        }
        for(int t = 0; t < 11; t++)
        {
            if(!flag5 && (!flag && order[8] == t || order[10] == t && flag2 && !flag))
            {
                drawSpriteAt(g, puckImage, getCameraX(), getCameraY());
                flag5 = true;
            }
            if(order[9] == t)
                drawLeftGoal(g, tilesImage);
            for(int k = 0; k < 4; k++)
            {
                if(order[k] == t)
                {
                    // RivalAi can also ask for the puck to be drawn just before or just after its
                    // figure.
                    if(homeSkaters[k].isAheadOfPlayer(this))
                        drawSpriteAt(g, puckImage, getCameraX(), getCameraY());
                    if(k == 0)
                    {
                        if(activeSkater == 0)
                            homeSkaters[0].drawStar(g, starImage, dataSource.getStarSize(), getCameraX(), getCameraY(), this);
                        homeSkaters[0].drawGoalie(g, goalieBodyImage, gfxHelmet, goalieHelmetIndex, goalieFeetImage, playerShadowImage, getCameraX(), getCameraY());
                    } else
                    {
                        if(activeSkater == k)
                            homeSkaters[k].drawStar(g, starImage, dataSource.getStarSize(), getCameraX(), getCameraY(), this);
                        homeSkaters[k].drawSkater(g, playerBodyImage, skaterBodyCodes, skaterFeetCodes, helmetImage, skaterFeetImage, stickImage, playerShadowImage, getCameraX(), getCameraY(), dataSource.getBodyFrameWidth(), dataSource.getBodyFrameHeight(), dataSource.getFeetFrameWidth(), dataSource.getFeetFrameHeight(), 
                                gameState == 1 || gameState == 6 && homeGoals > awayGoals);
                    }
                    if(homeSkaters[k].isPassing(this))
                        drawSpriteAt(g, puckImage, getCameraX(), getCameraY());
                }
                if(order[k + 4] == t)
                {
                    if(awaySkaters[k].isAheadOfPlayer(this))
                        drawSpriteAt(g, puckImage, getCameraX(), getCameraY());
                    if(k == 0)
                    {
                        if(awaySkaters[k].hasPuck(this))
                            awaySkaters[k].drawStar(g, starImage, dataSource.getStarSize(), getCameraX(), getCameraY(), this);
                        awaySkaters[0].drawGoalie(g, goalieBodyWhite, gfxHelmet2, goalieHelmetIndex, goalieFeetImage, playerShadowImage, getCameraX(), getCameraY());
                    } else
                    {
                        if(awaySkaters[k].hasPuck(this))
                            awaySkaters[k].drawStar(g, starImage, dataSource.getStarSize(), getCameraX(), getCameraY(), this);
                        awaySkaters[k].drawSkater(g, playerBodyWhite, skaterBodyCodes, skaterFeetCodes, helmetImage2, skaterFeetImage, stickImage, playerShadowImage, getCameraX(), getCameraY(), dataSource.getBodyFrameWidth(), dataSource.getBodyFrameHeight(), dataSource.getFeetFrameWidth(), dataSource.getFeetFrameHeight(), 
                                gameState == 2 || gameState == 6 && homeGoals < awayGoals);
                    }
                    if(awaySkaters[k].isPassing(this))
                        drawSpriteAt(g, puckImage, getCameraX(), getCameraY());
                }
            }

            for(int k = 0; k < 4; k++)
                if(activeSkater == k)
                    homeSkaters[k].drawOffscreenMarker(g, arrowImage, dataSource.getArrowSize(), getCameraX(), getCameraY(), this);

            if(order[10] == t)
                drawRightGoal(g, tilesImage);
            // The referee shares away skater 3's slot and shows during a faceoff or while
            // refereeTimer runs.
            if(order[7] == t && (gameState == 3 || gameState == 4 || refereeTimer > 0))
                drawReferee(g);
        }

    }

    /**
     * Draws val right to left from a strip of 12 frames: frames 0 to 8 are the digits 1 to 9, and
     * frame 9 is 0. isFirst or second adds one more cell on the left, with frame 11 or 10.
     * Example: val 7 with isFirst draws frame 6 at x plus one cell and frame 11 at x.
     */
    private void drawNumber(Graphics g, int x2, int y2, int val, boolean isFirst, boolean second)
    {
        int digitW = digitsImage.getWidth() / 12;
        int numDigits;
        if(val >= 10)
            numDigits = 2;
        else
            numDigits = 1;
        if(isFirst || second)
            numDigits++;
        int startX = x2 + (numDigits - 1) * digitW;
        for(int i = 0; i < numDigits; i++)
        {
            int digitIndex = val % 10;
            val /= 10;
            if(digitIndex > 0)
                digitIndex--;
            else
                digitIndex = 9;
            if(isFirst && i == numDigits - 1)
                digitIndex = 11;
            else
	            if(second && i == numDigits - 1)
	                digitIndex = 10;
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(startX, y2, digitW, digitsImage.getHeight());
            g.drawImage(digitsImage, startX - digitIndex * digitW, y2, Graphics.TOP | Graphics.LEFT);
            startX -= digitW;
        }

    }

    /**
     * Period clock rounded up to whole units, drawn at the bottom right: 6000 shows 60, 1 shows 1
     * and 0 shows 0.
     */
    public void drawClock(Graphics g)
    {
        int digitW = digitsImage.getWidth() / 12;
        int digitH = digitsImage.getHeight();
        int seconds = (periodTimer + 99) / 100;
        int textLen;
        if(seconds < 10)
            textLen = digitW;
        else
            textLen = digitW * 2;
        int startX = (viewWidth - 1) - textLen;
        int startY = (viewHeight - 1) - digitH;
        drawNumber(g, startX, startY, seconds, false, false);
    }

    /**
     * Referee blink. The gap shrinks from 500 to 300, 150 and 100 ms as refereeTimer falls, and
     * below 1500 he is hidden while refereeTimer % interval is 50 or less. In faceoff state 3 he
     * is always shown, with frame 0; otherwise with frame 1.
     */
    public void drawReferee(Graphics g)
    {
        int interval = 500;
        if(refereeTimer < 500)
            interval = 100;
        else
        if(refereeTimer < 1000)
            interval = 150;
        else
        if(refereeTimer < 1500)
            interval = 300;
        if((gameState == 0 || gameState == 4) && (refereeTimer > 1500 || refereeTimer % interval > 50) || gameState == 3)
        {
            int markX = refereeX - getCameraX();
            int markY = refereeY - getCameraY();
            int colOffset = 0;
            if(gameState != 3)
                colOffset = 1;
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(markX, markY, refereeWidth, refereeHeight);
            g.drawImage(refereeImage, markX - colOffset * refereeWidth, markY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Centres the home score, the extra frame-11 cell and the away score on centerX2. A score of
     * 10 or more takes two cells.
     */
    public void drawScoreboard(Graphics g, int centerX2, int y2)
    {
        int digitW = digitsImage.getWidth() / 12;
        int scoreW = digitW;
        if(homeGoals > 99)
            homeGoals = 99;
        if(awayGoals > 99)
            awayGoals = 99;
        if(homeGoals >= 10)
            scoreW += digitW * 2;
        else
            scoreW += digitW;
        if(awayGoals >= 10)
            scoreW += digitW * 2;
        else
            scoreW += digitW;
        int startX = centerX2 - scoreW / 2;
        drawNumber(g, startX, y2, homeGoals, false, false);
        startX = homeGoals >= 10 ? startX + digitW * 2 : startX + digitW;
        drawNumber(g, startX, y2, awayGoals, true, false);
    }

    public void drawImageAt(Graphics g, int playerIndex, int x2, int y2)
    {
        g.drawImage(flagImages[playerIndex], x2, y2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * goalImage holds four frames side by side, and each moves as its own piece, the pieces
     * starting 250 ms apart. A piece slides in over 250 ms from one slot off the left edge to its
     * rest slot. It leaves to the right over 250 ms, starting 1000 ms after it began. Slots are
     * frame width - 4 apart, so neighbours overlap by 4 pixels, and the row is centred. Example:
     * the frame-3 piece enters during 0 to 250, rests at bannerX + 3 slots and leaves during 1000
     * to 1250.
     */
    public void drawBanner(Graphics g)
    {
        int bannerSlice = goalImage.getWidth() / 4 - 4;
        int bannerW = goalImage.getWidth() / 4;
        int bannerH = goalImage.getHeight();
        int bannerY = (viewHeight - bannerH) / 2;
        int bannerX = (viewWidth - bannerSlice * 4) / 2;
        if(bannerTimer > 0 && bannerTimer < 1250)
        {
            int segStart;
            int segEnd;
            if(bannerTimer <= 250)
                segStart = bannerTimer;
            else
            if(bannerTimer > 1000 && bannerTimer < 1250)
                segStart = bannerTimer - 1000;
            else
                segStart = 250;
            if(bannerTimer <= 1000)
                segEnd = (segStart * (bannerX + bannerSlice * 4)) / 250 - bannerSlice;
            else
                segEnd = (bannerX + bannerSlice * 3 + (segStart * (viewWidth - bannerX)) / 250);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(segEnd, bannerY, bannerW, bannerH);
            g.drawImage(goalImage, segEnd - 3 * bannerW, bannerY, Graphics.TOP | Graphics.LEFT);
        }
        if(bannerTimer > 250 && bannerTimer < 1500)
        {
            int segStart;
            int segEnd;
            if(bannerTimer > 250 && bannerTimer <= 500)
                segStart = bannerTimer - 250;
            else
            if(bannerTimer > 1250 && bannerTimer < 1500)
                segStart = bannerTimer - 1250;
            else
                segStart = 250;
            if(bannerTimer <= 1250)
                segEnd = (segStart * (bannerX + bannerSlice * 3)) / 250 - bannerSlice;
            else
                segEnd = (bannerX + bannerSlice * 2 + (segStart * (viewWidth - bannerX)) / 250);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(segEnd, bannerY, bannerW, bannerH);
            g.drawImage(goalImage, segEnd - 2 * bannerW, bannerY, Graphics.TOP | Graphics.LEFT);
        }
        if(bannerTimer > 500 && bannerTimer < 1750)
        {
            int segStart;
            int segEnd;
            if(bannerTimer > 500 && bannerTimer <= 750)
                segStart = bannerTimer - 500;
            else
            if(bannerTimer > 1500 && bannerTimer < 1750)
                segStart = bannerTimer - 1500;
            else
                segStart = 250;
            if(bannerTimer <= 1500)
                segEnd = (segStart * (bannerX + bannerSlice * 2)) / 250 - bannerSlice;
            else
                segEnd = (bannerX + bannerSlice * 1 + (segStart * (viewWidth - bannerX)) / 250);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(segEnd, bannerY, bannerW, bannerH);
            g.drawImage(goalImage, segEnd - bannerW, bannerY, Graphics.TOP | Graphics.LEFT);
        }
        if(bannerTimer > 750 && bannerTimer < 2000)
        {
            int segStart;
            int segEnd;
            if(bannerTimer > 750 && bannerTimer < 1000)
                segStart = bannerTimer - 750;
            else
            if(bannerTimer >= 1750 && bannerTimer < 2000)
                segStart = bannerTimer - 1750;
            else
                segStart = 250;
            if(bannerTimer <= 1750)
                segEnd = (segStart * (bannerX + bannerSlice)) / 250 - bannerSlice;
            else
                segEnd = (bannerX + (segStart * (viewWidth - bannerX)) / 250);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.clipRect(segEnd, bannerY, bannerW, bannerH);
            g.drawImage(goalImage, segEnd, bannerY, Graphics.TOP | Graphics.LEFT);
        }
    }

    
    /**
     * Centred string with a one-pixel black drop shadow.
     */
    private void drawCenteredText(Graphics g, String str, int y2, int r2, int g2, int b2) {
        int x2 = (viewWidth - g.getFont().stringWidth(str)) / 2;
        g.setColor(0, 0, 0);
        g.drawString(str, x2 + 1, y2 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(r2, g2, b2);
        g.drawString(str, x2, y2, Graphics.TOP | Graphics.LEFT);
    }
    
    private void drawShadowText(Graphics g, String str, int x2, int y2, int r2, int g2, int b2) {
        g.setColor(0, 0, 0);
        g.drawString(str, x2 + 1, y2 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(r2, g2, b2);
        g.drawString(str, x2, y2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the HUD on top of play: speed bar, sliding info bars with both flags and the score,
     * clock and goal banner. Last comes a centred message chosen by text id, where 100 means none.
     */
    public void drawHud(Graphics g)
    {
        int bannerTextY = 100;
        int bannerTextY2 = 100;
        int bannerTextY3 = 100;
        int hudY = 0;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        homeSkaters[activeSkater].drawSpeedBar(g);
        if(hudSlide > 0)
        {
            // At hudSlide 1000 the left bar sits fully on screen; at 0 it is one bar width off the
            // left edge.
            int hudX = (infoBarImage.getWidth() * hudSlide) / 1000 - infoBarImage.getWidth();
            g.setClip(0, 0, viewWidth, viewHeight);
            dg.drawImage(infoBarImage, hudX, 3, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            drawImageAt(g, selectedPlayer, hudX + 1, 1);
            g.setClip(0, 0, viewWidth, viewHeight);
            hudX = viewWidth - (infoBarImage.getWidth() * hudSlide) / 1000;
            g.drawImage(infoBarImage, hudX, 3, Graphics.TOP | Graphics.LEFT);
            // The 14 is the same value the select screens use as playerW for placing a flag.
            drawImageAt(g, opponentPlayer, hudX + infoBarImage.getWidth() - 14 - 1, 1);
            g.setClip(0, 0, viewWidth, viewHeight);
            hudY = (infoBarImage.getHeight() * hudSlide) / 1000 - infoBarImage.getHeight();
            hudX = viewWidth / 2 - infoBarImage.getWidth();
            g.drawImage(infoBarImage, hudX, hudY, Graphics.TOP | Graphics.LEFT);
            hudX += infoBarImage.getWidth();
            dg.drawImage(infoBarImage, hudX, hudY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            drawScoreboard(g, hudX, hudY + 1);
        }
        drawClock(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int height = g.getFont().getHeight();
        if(bannerTimer != 0)
            drawBanner(g);
        g.setClip(0, 0, viewWidth, viewHeight);
        // The period intro shows only before the first key of a period: the text id is the period
        // number (13 beyond period 3), followed by ids 4 and 5 on the next lines.
        if(gameState == 3 && !started && periodTimer == 6000)
        {
            bannerTextY = periodNumber;
            if(periodNumber > 3)
                bannerTextY = 13;
            bannerTextY2 = 4;
            bannerTextY3 = 5;
            hudY = (viewHeight - height) / 2 - height / 2;
        } else
        if(autoStart && gameState == 3)
        {
            hudY = (viewHeight - height) / 2;
            bannerTextY = 11;
        } else
        if(gameState == 5)
        {
            bannerTextY = 6;
            hudY = (viewHeight - height) / 2;
        } else
        if(gameState == 6)
        {
            if(homeGoals > awayGoals)
                bannerTextY = 7;
            else
            if(homeGoals < awayGoals)
                bannerTextY = 8;
            else
                bannerTextY = 10;
            hudY = (viewHeight - height) / 2 - height / 2;
        }
        if(bannerTextY != 100)
        {
            String str2 = GameMIDlet.getText(bannerTextY);
            drawCenteredText(g, str2, hudY, 63, 127, 255);
            if(bannerTextY2 != 100)
            {
                str2 = GameMIDlet.getText(bannerTextY2);
                drawCenteredText(g, str2, hudY + height, 63, 127, 255);
                if(bannerTextY3 != 100)
                {
                    str2 = GameMIDlet.getText(bannerTextY3);
                    drawCenteredText(g, str2, hudY + 2 * height, 63, 127, 255);
                }
            }
        }
    }

    /**
     * Draw order: ice and markings first, then goals and figures, then the bottom boards over
     * them, and the HUD last.
     */
    public void drawGameScreen(Graphics g)
    {
        drawRinkScene(g, tilesImage, gfxIce);
        drawRink(g);
        drawBoardTop(g, tilesImage);
        drawHud(g);
    }

    /**
     * Pre-match card with texts 38 to 42 and both teams' flags in the corners.
     */
    public void drawTeamSelectScreen(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int height = g.getFont().getHeight();
        String text = null;
        int padding = 2;
        int textY = padding;
        text = GameMIDlet.getText(38);
        drawCenteredText(g, text, textY, 64, 128, 255);
        textY += padding + height;
        text = GameMIDlet.getText(39);
        drawShadowText(g, text, padding, textY, 255, 64, 255);
        text = GameMIDlet.getText(40);
        int textW = g.getFont().stringWidth(text);
        drawShadowText(g, text, (viewWidth - padding) - textW, textY, 64, 128, 255);
        textY += padding + height;
        text = GameMIDlet.getText(41);
        drawShadowText(g, text, padding, textY, 255, 64, 255);
        textW = g.getFont().stringWidth(text);
        drawShadowText(g, text, (viewWidth - padding) - textW, textY, 64, 128, 255);
        textY += padding + height;
        text = GameMIDlet.getText(42);
        drawCenteredText(g, text, textY, 64, 128, 255);
        drawImageAt(g, selectedPlayer, padding, textY);
        int playerW = 14;
        drawImageAt(g, opponentPlayer, (viewWidth - padding) - playerW, textY);
    }

    /**
     * Reads lineupTeams[0..3] as team indices, so it is only meaningful after rankFinalists; the
     * player's team gets the highlight colour.
     */
    public void drawFinalStandings(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int height = g.getFont().getHeight();
        String text = null;
        int padding = 2;
        int textX = padding;
        int textY = padding;
        text = GameMIDlet.getText(43);
        drawCenteredText(g, text, textY, 64, 128, 255);
        for(int i = 0; i < 4; i++)
        {
            String text2 = (i + 1) + ". " + GameMIDlet.getText(19 + lineupTeams[i]);
            textY = 4 + (i + 1) * (height + 2);
            textX = padding;
            g.setClip(0, 0, viewWidth - 20, viewHeight);
            if(lineupTeams[i] == selectedPlayer)
                drawShadowText(g, text2, textX, textY, 255, 64, 255);
            else
                drawShadowText(g, text2, textX, textY, 64, 128, 255);
        }
    }

    /**
     * Shows the player's pairing and the other pairing. inFinal decides which of texts 44 and 45
     * heads each one.
     */
    public void drawResultScreen(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int height = g.getFont().getHeight();
        String text = null;
        int padding = 2;
        int textX = padding;
        if(inFinal)
            text = GameMIDlet.getText(44);
        else
            text = GameMIDlet.getText(45);
        drawCenteredText(g, text, padding, 64, 128, 255);
        int textY = 4 + height;
        text = GameMIDlet.getText(42);
        drawCenteredText(g, text, textY, 64, 128, 255);
        drawImageAt(g, selectedPlayer, textX, textY);
        int playerW = 14;
        drawImageAt(g, opponentPlayer, (viewWidth - padding) - playerW, textY);
        if(inFinal)
            text = GameMIDlet.getText(45);
        else
            text = GameMIDlet.getText(44);
        drawCenteredText(g, text, 8 + 2 * height, 64, 128, 255);
        textX = padding;
        textY = 10 + 3 * height;
        text = GameMIDlet.getText(42);
        drawCenteredText(g, text, textY, 64, 128, 255);
        drawImageAt(g, goalieBodies[0], textX, textY);
        drawImageAt(g, goalieBodies[1], (viewWidth - padding) - playerW, textY);
    }

    /**
     * Standings of the player's group. The first four teams with group 0 are sorted by points
     * using three compare-and-swap rounds done twice, which fully orders four items. A tie puts
     * the player's team higher, as in isGroupLeader. A dotted rule separates first place from the
     * rest.
     */
    public void drawStandings(Graphics g)
    {
        int t = 0;
        int index[] = new int[4];
        int found = 0;
        // Relies on drawGroups having put exactly four teams in group 0.
        while(found < 4)
        {
            if(lineupTeams[t] == 0)
            {
                index[found] = t;
                found++;
            }
            t++;
        }

        if(skaterScores[index[0]] < skaterScores[index[1]] || index[1] == selectedPlayer && skaterScores[index[0]] == skaterScores[index[1]])
        {
            int swap = index[0];
            index[0] = index[1];
            index[1] = swap;
        }
        if(skaterScores[index[2]] < skaterScores[index[3]] || index[3] == selectedPlayer && skaterScores[index[2]] == skaterScores[index[3]])
        {
            int swap = index[2];
            index[2] = index[3];
            index[3] = swap;
        }
        if(skaterScores[index[1]] < skaterScores[index[2]] || index[2] == selectedPlayer && skaterScores[index[1]] == skaterScores[index[2]])
        {
            int swap = index[1];
            index[1] = index[2];
            index[2] = swap;
        }
        if(skaterScores[index[0]] < skaterScores[index[1]] || index[1] == selectedPlayer && skaterScores[index[0]] == skaterScores[index[1]])
        {
            int swap = index[0];
            index[0] = index[1];
            index[1] = swap;
        }
        if(skaterScores[index[2]] < skaterScores[index[3]] || index[3] == selectedPlayer && skaterScores[index[2]] == skaterScores[index[3]])
        {
            int swap = index[2];
            index[2] = index[3];
            index[3] = swap;
        }
        if(skaterScores[index[1]] < skaterScores[index[2]] || index[2] == selectedPlayer && skaterScores[index[1]] == skaterScores[index[2]])
        {
            int swap = index[1];
            index[1] = index[2];
            index[2] = swap;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int height = g.getFont().getHeight();
        String text = null;
        int padding = 2;
        int textX = padding;
        int textY = padding;
        text = GameMIDlet.getText(39);
        drawCenteredText(g, text, textY, 64, 128, 255);
        for(int i = 0; i < 4; i++)
        {
            String text2 = (i + 1) + ". " + GameMIDlet.getText(19 + index[i]);
            textY = 4 + (i + 1) * (height + 2);
            if(i == 1)
            {
                for(int x = 0; x < viewWidth; x += 4)
                {
                    g.setColor(64, 128, 255);
                    g.drawLine(x, textY, x + 2, textY);
                }

            }
            if(i > 0)
                textY += 2;
            textX = padding;
            g.setClip(0, 0, viewWidth - 18, viewHeight);
            if(index[i] == selectedPlayer)
                drawShadowText(g, text2, textX, textY, 255, 64, 255);
            else
                drawShadowText(g, text2, textX, textY, 64, 128, 255);
            text2 = " " + skaterScores[index[i]];
            int textW = g.getFont().stringWidth(text2);
            g.setClip(0, 0, viewWidth, viewHeight);
            textX = (viewWidth - textW) - padding;
            if(index[i] == selectedPlayer)
                drawShadowText(g, text2, textX, textY, 255, 64, 255);
            else
                drawShadowText(g, text2, textX, textY, 64, 128, 255);
            // After the group, a non-leader sees text 46 in a black box at the top; it is redrawn
            // on each of the four rows.
            if(!isGroupLeader() && playCount == 3)
            {
                text2 = GameMIDlet.getText(46);
		        g.setClip(0, 0, viewWidth, viewHeight);
                int noticeY = padding;
				textW = g.getFont().stringWidth(text2);
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0, 0, 0);
                g.fillRect((viewWidth - textW) / 2 - 1, noticeY - 1, textW + 2, height + 2);
                drawCenteredText(g, text2, noticeY, 255, 0, 0);
            }
        }

    }

    /**
     * Winner card: the optional picture at the top, then texts 47 to 49 centred below it.
     */
    public void drawWinnerScreen(Graphics g)
    {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if(hasWinImage)
            g.drawImage(winImage, (viewWidth - winImage.getWidth()) / 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int height = g.getFont().getHeight();
        String theText = null;
        int padding = 2;
        int textY = 25;
        theText = GameMIDlet.getText(47);
        drawCenteredText(g, theText, textY, 64, 128, 255);
        textY += height + padding;
        theText = GameMIDlet.getText(48);
        drawCenteredText(g, theText, textY, 64, 128, 255);
        textY += height + padding;
        theText = GameMIDlet.getText(49);
        drawCenteredText(g, theText, textY, 64, 128, 255);
    }

    /**
     * Loading screen, where progress is introTimer. The bar is half the view wide and fills in
     * proportion: step 50 in a 128-pixel view fills 32 columns. Both teams' flags appear once step
     * 0 has loaded them.
     */
    public void drawLoadingScreen(Graphics g, int progress)
    {
        int text_ofs = 14;
        int center_screen = viewWidth / 2;
        // while loading, the screen is only redrawn on even steps
        if(pendingState == 0 && progress % 2 != 0)
            return;
        int barWidth = center_screen;
        if(progress > 100)
            progress = 100;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int height = g.getFont().getHeight();
        g.setClip(0, 0, viewWidth, viewHeight);
        int barY = (viewHeight - height) / 2 - height / 2;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if(pendingState == 0 && flagsLoaded)
        {
            int playerY = 4;
            int playerLeftX = center_screen - 10 - text_ofs;
            drawImageAt(g, selectedPlayer, playerLeftX, playerY);
            g.setClip(0, 0, viewWidth, viewHeight);
            drawCenteredText(g, GameMIDlet.getText(42), playerY, 64, 128, 255);
            int playerRightX = center_screen + 10;
            drawImageAt(g, opponentPlayer, playerRightX, playerY);
        }
        String str2 = GameMIDlet.getText(0);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(64, 128, 255);
        drawCenteredText(g, str2, barY, 64, 128, 255);
        // Only match loading draws the bar.
        if(pendingState != 0)
            return;
        int barOutlineY = barY + height + 1;
        int barOutlineX = (viewWidth - barWidth) / 2;
        g.setColor(0, 0, 0);
        g.drawLine(barOutlineX + barWidth + 1, barOutlineY + 1, barOutlineX + barWidth + 1, barOutlineY + 7);
        g.drawLine(barOutlineX + 1, barOutlineY + 7, barOutlineX + barWidth + 1, barOutlineY + 7);
        g.setColor(64, 128, 255);
        g.drawLine(barOutlineX, barOutlineY, barOutlineX, barOutlineY + 6);
        g.drawLine(barOutlineX + barWidth, barOutlineY, barOutlineX + barWidth, barOutlineY + 6);
        g.drawLine(barOutlineX, barOutlineY, barOutlineX + barWidth, barOutlineY);
        g.drawLine(barOutlineX, barOutlineY + 6, barOutlineX + barWidth, barOutlineY + 6);
        if(progress > 0)
        {
            for(int barFilled = 0; barFilled < (barWidth * progress) / 100; barFilled++)
                g.drawLine(barOutlineX + barFilled, barOutlineY, barOutlineX + barFilled, barOutlineY + 6);

        }
    }

    /**
     * Menu modes 2, 3, 4 and 9 draw nothing here because a List is on screen. In screenMode 1 only
     * match loading draws.
     */
    public void renderFrame(Graphics g)
    {
        switch(screenMode)
        {
        case 0: 
            drawGameScreen(g);
            break;

        case 1: 
            if(pendingState == 0)
                drawLoadingScreen(g, introTimer);
            break;

        case 5: 
            drawStandings(g);
            break;

        case 6: 
            drawTeamSelectScreen(g);
            break;

        case 7: 
            drawResultScreen(g);
            break;

        case 8: 
            drawFinalStandings(g);
            break;

        case 10: 
            drawWinnerScreen(g);
            break;
        }
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isDone()
    {
        return done;
    }

    /**
     * Writes the whole tournament as the store's single record.
     */
    public void saveTournament(boolean ongoing)
        throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore("TournamentSave", true);
        byte stream[] = serializeTournament(ongoing);
        // a store emptied by a discarded corrupt save gets its record 1 back
        if(recordStore.getNumRecords() == 0)
            recordStore.addRecord(stream, 0, stream.length);
        else
            recordStore.setRecord(1, stream, 0, stream.length);
        recordStore.closeRecordStore();
    }

    /**
     * A fixed layout that loadTournament reads back in the same order: the ongoing flag,
     * highlightIndex, selectedPlayer, playCount and both goalieBodies, then group and points for
     * each of the 16 teams. That is 1 + 5 x 4 + 16 x 8 = 149 bytes.
     */
    private byte[] serializeTournament(boolean ongoing)
        throws Exception
    {
        ByteArrayOutputStream stream = null;
        byte aByte0[];
        try
        {
            stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeBoolean(ongoing);
            dataStream.writeInt(highlightIndex);
            dataStream.writeInt(selectedPlayer);
            dataStream.writeInt(playCount);
            dataStream.writeInt(goalieBodies[0]);
            dataStream.writeInt(goalieBodies[1]);
            for(int t = 0; t < 16; t++)
            {
                dataStream.writeInt(lineupTeams[t]);
                dataStream.writeInt(skaterScores[t]);
            }

            aByte0 = stream.toByteArray();
        }
        finally
        {
            if(stream != null)
                stream.close();
        }
        return aByte0;
    }

    /**
     * Reads the saved tournament and sets hasSaveRecord from its ongoing flag. The saved
     * highlightIndex comes back as both opponentPlayer and highlightIndex. A store that cannot be
     * opened, a negative playCount or a read error makes the store be deleted and recreated empty.
     * A store that opens empty gets a default record with ongoing false, which leaves
     * hasSaveRecord false.
     */
    public void loadTournament()
        throws Exception
    {
        String storeName = "TournamentSave";
        RecordStore recordStore;
        int creating = 0;
        hasSaveRecord = false;
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        catch(Exception x)
        {
            RecordStore.deleteRecordStore(storeName);
            recordStore = RecordStore.openRecordStore(storeName, true);
            creating = 1;
        }
        if(recordStore.getNumRecords() != 0)
        {
            byte aData[] = recordStore.getRecord(1);
            DataInputStream dataStream = null;
            try
            {
                try
                {
                    goalieBodies = new int[2];
                    dataStream = new DataInputStream(new ByteArrayInputStream(aData));
                    hasSaveRecord = dataStream.readBoolean();
                    opponentPlayer = dataStream.readInt();
                    highlightIndex = opponentPlayer;
                    selectedPlayer = dataStream.readInt();
                    playCount = dataStream.readInt();
                    goalieBodies[0] = dataStream.readInt();
                    goalieBodies[1] = dataStream.readInt();
                    // A negative playCount is taken as corruption, and the group and points tables
                    // are then not read.
                    if(playCount >= 0)
                    {
                        lineupTeams = null;
                        skaterScores = null;
                        lineupTeams = new int[16];
                        skaterScores = new int[16];
                        for(int t = 0; t < 16; t++)
                        {
                            lineupTeams[t] = dataStream.readInt();
                            skaterScores[t] = dataStream.readInt();
                        }

                        dataStream.close();
                        dataStream = null;
                    } else
                    {
                        // a corrupt save is discarded
                        dataStream.close();
                        hasSaveRecord = false;
                        dataStream = null;
                        recordStore.closeRecordStore();
                        RecordStore.deleteRecordStore(storeName);
                        recordStore = RecordStore.openRecordStore(storeName, true);
                    }
                }
                catch(Exception exception1)
                {
                    hasSaveRecord = false;
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    recordStore = RecordStore.openRecordStore(storeName, true);
                }
            }
            finally
            {
                if(dataStream != null)
                    dataStream.close();
                dataStream = null;
            }
        } else
        if(recordStore.getNumRecords() == 0 || creating != 0)
        {
            // Reached only when the store has no record. The default gives identity groups, zero
            // points, highlightIndex -1 and goalieBodies 0 and 1.
            lineupTeams = null;
            skaterScores = null;
            lineupTeams = new int[16];
            skaterScores = new int[16];
            goalieBodies = new int[2];
            playCount = 0;
            selectedPlayer = 0;
            highlightIndex = -1;
            goalieBodies[0] = 0;
            goalieBodies[1] = 1;
            for(int t = 0; t < 16; t++)
            {
                lineupTeams[t] = t;
                skaterScores[t] = 0;
            }
            byte aData[] = serializeTournament(false);
            recordStore.addRecord(aData, 0, aData.length);
        }
        recordStore.closeRecordStore();
    }


	/**
	 * pauseOnHide is decided before onHide runs; pausing happens only during play.
	 */
	public void hideNotify() {
		boolean pauseOnHide = active && !isPaused() && screenMode == 0;
		if (active && !isPaused())
			onHide();
		if (pauseOnHide)
			pause();
	}

}
