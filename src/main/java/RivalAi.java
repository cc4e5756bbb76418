/*
 * Simulates one rink player, skater or goalie, on an 8-way direction grid: 0 is north, 2 east, 4
 * south and 6 west, with odd values for the diagonals between them. The decision methods
 * (chooseAction when gameType is 0, applyAction otherwise, both gated by updateWhenReady) only set
 * move flags and the boost or shot inputs. updateFrameWithRivals then runs the timers, calls
 * stepPhysics to turn those flags into velocity and a fixed-point position, and handles shots and
 * puck pickups. The collision helpers undo moves with the lastX/lastY pair that stepPhysics saves
 * first, and the draw methods render sprite sheets at the position minus a camera offset.
 * setRinkBounds must run first, and the instance given index 0 creates the static Random that
 * every instance draws from.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Methods take the rivals and mates arrays with at least four entries; most loops read only
 * indices 1 to 3, and "other" tests compare getTeam() with this instance's index rather than a
 * team number.
 */
public class RivalAi {

	// positions are kept in 1/16 pixel units
	private int posX;
	private int posY;
	/**
	 * Position at the start of the current stepPhysics call, in the same 1/16 pixel units;
	 * collision code copies it back into posX/posY to undo a move on one axis.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Velocity in 1/16 pixels per 1/40 of a step unit: stepPhysics adds velX * dt / 640, so velX
	 * 256 with dt 40 moves 16 units, one pixel.
	 */
	private int velX;
	private int velY;
	/**
	 * Target velocity from the move flags; velX/velY ramp toward it. It keeps its last value while
	 * no flag is set, so outside gameType 0 a player keeps gliding.
	 */
	private int steerX;
	private int steerY;
	/**
	 * Direction the flags ask for; direction follows it one 45 degree step each time turnAccum
	 * reaches plus or minus 256.
	 */
	private int targetDir;
	private int direction;
	/**
	 * 1 means knocked down: steering is zeroed, turning and pickups stop, and
	 * updateFrameWithRivals returns it to 0 after 2000 ms of timer.
	 */
	private int mode;
	private int timer;
	/**
	 * Skating animation clock, kept in 0 to 1199; getFrameBase picks one frame set below 600 and
	 * the other from 600.
	 */
	private int phase;
	/**
	 * Goalie look state: 0 to 3 from updateHeading, 4 as the neutral pose that returns once
	 * headingTime exceeds 500 ms.
	 */
	private int heading;
	private int headingTime;
	/**
	 * Grows with dt up to 10000 and drives the celebration frame switch in getFrameIndex.
	 */
	private int waitTime;
	/**
	 * 0 selects chooseAction, snap-back movement, stand-still on no input and the 0-only shot and
	 * save rules; any other value uses applyAction and the rink clamping.
	 */
	private int gameType;
	/**
	 * Index passed to setRinkBounds; below 6 counts as the left team, 6 to 11 as the second team,
	 * and hasPuck compares it with the puck's state.
	 */
	private int team;
	/**
	 * Width of the rounded-corner zone in 1/16 pixels, 4 * unit shifted left by 4; with unit 8 it
	 * is 512 units, 32 pixels.
	 */
	private int sideMargin;
	/**
	 * Signed turn progress; 256 turns direction one step clockwise, -256 one step
	 * counter-clockwise.
	 */
	private int turnAccum;
	/**
	 * Set to 4 by each kick; counted down one per frame only while the puck is out of reach, so a
	 * pickup needs four such frames first.
	 */
	private int cooldown;
	/**
	 * Milliseconds left before updateWhenReady lets the next decision run; steerToward and
	 * flankTarget set it, updateFrameWithRivals counts it down to 0.
	 */
	private int actionDelay;
	/**
	 * Delay steerToward sets after each decision: 200 in gameType 0, otherwise recomputed each
	 * frame from the speed skill.
	 */
	private int reactDelay = 300;
	private int screenWidth;
	private int screenHeight;
	private int width;
	private int height;
	/**
	 * Movement bounds in 1/16 pixels; code that works in pixels shifts them right by 4 first.
	 */
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int halfSize;
	/**
	 * Shot charge: 0 when idle, otherwise 32 to 64 while charging with the puck; it also picks the
	 * charging frames and the speed bar height.
	 */
	private int speed;
	/**
	 * Boost clock: setBoostInput starts it at 1001, the next frame resets it to 600, then it drops
	 * by dt; blockRivals acts only while it is at least 600.
	 */
	private int boostTimer;
	private boolean hidden;
	/**
	 * Direction inputs combined by stepPhysics; opposite flags cancel each other there.
	 */
	private boolean moveNorth;
	private boolean moveSouth;
	private boolean moveEast;
	private boolean moveWest;
	private boolean moveNorthEast;
	private boolean moveNorthWest;
	private boolean moveSouthEast;
	private boolean moveSouthWest;
	/**
	 * One-frame shot request, cleared at the end of every updateFrameWithRivals call whether or
	 * not a shot was fired.
	 */
	private boolean shotRequested;
	/**
	 * True while the shot is being charged with the puck; releasing it with speed above 0 fires
	 * the shot.
	 */
	private boolean boostHeld;
	/**
	 * Set when fire is pressed while holding the puck; the release in setFireInput turns it into a
	 * pass.
	 */
	private boolean pendingOpposite;
	private boolean pendingBoost;
	private boolean boostActive;
	private int startX;
	private int startY;
	private int startDir;
	/**
	 * Left edge in pixels of the goal span, trackWidth wide, used by the goal-line checks and
	 * aiming.
	 */
	private int trackX;
	/**
	 * Pixel y of the top goal line; bottomLimit is the bottom one. The left team attacks topLimit
	 * and the second team bottomLimit.
	 */
	private int topLimit;
	private int bottomLimit;

	private int trackWidth;

	/**
	 * Milliseconds this player has held the puck, reset to 0 whenever it does not.
	 */
	private int idleTime;
	/**
	 * Shared by every instance and created by the index 0 call to setRinkBounds.
	 */
	private static Random random;
	private int spare;

	/**
	 * Decision for gameType 0: the player holds a spot near its start point and shifts sideways
	 * toward the puck. headDirection is north for the left team and south for the second team.
	 */
	public void chooseAction(RivalAi[] rivals, RivalAi[] mates, TournamentScreen puck) {
		int puckX = puck.getScreenX();
		int puckY = puck.getScreenY();
		int centerX = getCenterX();
		int goalX = startX + width / 2;
		int goalY = startY + height / 2;
		int headDirection = (isLeftTeam() ? 0 : 4);
		if (hasPuck(puck)) {
			clearMoves();
			// Only the second team passes here, and only when a rival entry is nearer ahead within
			// score 2000 than any mate entry; randomBelow(3) == 0 holds about one time in three.
			if (!isLeftTeam() && racesForLead(rivals, mates, headDirection, 2000) && randomBelow(3) == 0) {
				passToNearest(puck, rivals);
			}
		} else if (!(puck.isInTopGoal()) && !(puck.isInBottomGoal())) {
			// The puck is in the forward sector, so the player returns to its start point, using
			// the sprite's top-left plus half its width and height.
			if (isInDirection(puckX, puckY, headDirection)) {
				steerToward(goalX, goalY);
			} else {
				// Shifts at most a third of trackWidth left or right of the start point; with
				// trackWidth 32 that is 10 pixels.
				if (puckX < centerX && centerX > goalX - trackWidth / 3) {
					steerToward(goalX - trackWidth / 3, goalY);
				}
				if (puckX > centerX && centerX < goalX + trackWidth / 3) {
					steerToward(goalX + trackWidth / 3, goalY);
				}
			}
		} else {
			clearMoves();
		}
	}

	/**
	 * Decision for gameType other than 0. action is the caller's game state and spawn is true when
	 * this side leads in goals. For the left team action 1 sets stuck and 2 sets behind; the
	 * second team swaps them. Actions 3 and 5 stop all movement.
	 */
	public void applyAction(RivalAi[] rivals, RivalAi[] mates, TournamentScreen puck, int action, boolean spawn) {
		int drive = distanceToGoal();
		boolean ahead = isFacingGoal();
		boolean stuck = false;
		boolean behind = false;
		boolean blocked = false;
		// blocked marks that the puck is held by this player's own index range.
		if (puck.isHeldByHome() && isLeftTeam()) {
			blocked = true;
		}
		if (puck.isHeldByAway() && isSecondTeam()) {
			blocked = true;
		}
		if (isLeftTeam()) {
			if (action == 1) {
				stuck = true;
			} else if (action == 2) {
				behind = true;
			}
		} else if (!isLeftTeam()) {
			if (action == 2) {
				stuck = true;
			} else if (action == 1) {
				behind = true;
			}
		}
		if (action == 6) {
			// randomBelow(20) ranges from -19 to 19, so the target scatters around the puck on
			// both sides.
			if (spawn && randomBelow(3) == 0) {
				steerToward(puck.getCenterX() + randomBelow(20), puck.getCenterY() + randomBelow(20));
			} else {
				clearMoves();
			}
		} else if (action != 3 && action != 5) {
			if (action == 4) {
				// Boost only when no entry 1 to 3 of rivals is closer to the puck; randomBelow(3)
				// > 0 holds about one time in three.
				if (isLeading(rivals, puck) && randomBelow(3) > 0) {
					startBoost(puck);
				}
			} else if (behind || stuck && gameType == 1) {
				clearMoves();
			} else if (stuck) {
				if (randomBelow(3) == 0) {
					steerToward(puck.getCenterX() + randomBelow(20), puck.getCenterY() + randomBelow(20));
				} else {
					clearMoves();
				}
			} else if (isLeftTeam() && !(puck.isHeadingTo(getCenterX(), getCenterY())) && isLeading(rivals, puck)
					&& !(puck.isHeld())) {
				moveToPuck(puck, rivals, mates);
			} else if (hasPuck(puck)) {
				guardGoal(rivals, mates);
				if (boostHeld) {
					// Releases the charge: near the goal with speed above 48, or about three times
					// in four above 51 since randomBelow(2) >= 0 allows -1 out of -1, 0 and 1, or
					// at full charge 64.
					if (drive < 500 && speed > 48 || randomBelow(2) >= 0 && speed > 51 || speed == 64) {
						setBoostInput(false, puck);
					}
				} else if (ahead && drive < 3000 && (randomBelow(drive / 150) == 0 || drive < 700)) {
					setBoostInput(true, puck);
				} else if ((racesForLead(rivals, mates, targetDir, 3000) && randomBelow(3) == 0)
						|| randomBelow(1000) == 0) {
					passToNearest(puck, rivals);
				} else if (drive < 200) {
					if (randomBelow(2) >= 0) {
						passToNearest(puck, rivals);
					} else {
						// minX + maxX >> 4 shifts the sum, so this is the rink middle in pixels;
						// minX 128 and maxX 3200 give 3328 >> 4 = 208, halved to 104.
						steerToward((minX + maxX >> 4) / 2, (minY + maxY >> 4) / 2);
					}
				}
			} else {
				// Chases the puck when the second team is nearest to it, or about one time in four
				// for anyone.
				if ((!(isLeftTeam()) && isLeading(rivals, puck)) || randomBelow(4) == 0) {
					if (isOnOwnSide(puck)) {
						moveToPuck(puck, rivals, mates);
						if (isNearRival(mates, puck) && randomBelow(2) == 0) {
							startBoost(puck);
						}
					} else {
						moveToPuck(puck, rivals, mates);
					}
				} else if (!blocked && (puck.isHeld() || !puck.isHeadingTo(getCenterX(), getCenterY()))
						|| gameType != 2 || drive <= 400) {
					flankTarget();
				} else if (randomBelow(5) == 0) {
					guardGoal(rivals, mates);
				} else {
					// Lane approach: move straight until within 20 pixels of the goal line, then
					// steer to a spot 40 pixels inside it near the goal's middle.
					if (isLeftTeam()) {
						if (topLimit + 20 < getCenterY()) {
							moveDirection(0);
						} else {
							steerToward(trackX + trackWidth / 2 + randomBelow(20), topLimit + 40 + randomBelow(20));
						}
					} else if (bottomLimit - 20 > getCenterY()) {
						moveDirection(4);
					} else {
						steerToward(trackX + trackWidth / 2 + randomBelow(20), bottomLimit - 40 + randomBelow(20));
					}
				}
			}
		} else {
			clearMoves();
		}
	}

	/**
	 * True when the sprite overlaps the goal span widened by 5 pixels on each side and its bottom
	 * edge is above topLimit or below bottomLimit.
	 */
	public boolean isInGridZone() {
		boolean hit = false;
		if (getPosX() + width + 5 > trackX && getPosX() < trackX + 5 + trackWidth) {
			if (getPosY() + height < topLimit || getPosY() + height > bottomLimit) {
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Picks a support spot: rink middle in gameType 1, otherwise 4 widths left of it when startX
	 * is negative and 4 widths right of it otherwise, at a team-dependent distance from the rink's
	 * centre line.
	 */
	public void flankTarget() {
		int centerX = ((minX + maxX >> 4) / 2);
		int targetX;
		if (gameType == 1) {
			targetX = centerX;
		} else if (startX < 0) {
			targetX = centerX - (4 * width);
		} else {
			targetX = centerX + (4 * width);
		}
		int targetY;
		if (isLeftTeam()) {
			if (gameType == 1) {
				targetY = bottomLimit - (5 * height / 2);
			} else {
				targetY = (bottomLimit + topLimit) / 2 + (height * 3);
			}
		} else if (gameType == 1) {
			targetY = topLimit + (3 * height);
		} else {
			targetY = (topLimit + bottomLimit) / 2 - (height * 3);
		}
		// randomBelow(40) gives -39 to 39; in gameType 1 the left team's offset becomes -39 to 10
		// and the second team's -10 to 39.
		int spawnOffsetY = randomBelow(40);
		if (gameType == 1) {
			if (isLeftTeam()) {
				if (spawnOffsetY > 10) {
					spawnOffsetY = (-spawnOffsetY);
				}
			} else if (spawnOffsetY < -10) {
				spawnOffsetY = (-spawnOffsetY);
			}
		}
		steerToward(targetX + randomBelow(40), targetY + spawnOffsetY);
		// Holds the spot for about three reaction delays, for example 900 ms give or take 1 when
		// reactDelay is 300.
		actionDelay = reactDelay * 3 + randomBelow(2);
	}

	public void startBoost(TournamentScreen puck) {
		setBoostInput(true, puck);
	}

	/**
	 * Runs one decision only when actionDelay has counted down to 0; gameState is handed to
	 * applyAction as its action.
	 */
	public void updateWhenReady(RivalAi[] rivals, RivalAi[] mates, TournamentScreen puck, int gameState, int ownGoals,
			int rivalGoals) {
		if (actionDelay == 0) {
			if (gameType == 0) {
				chooseAction(rivals, mates, puck);
			} else {
				applyAction(rivals, mates, puck, gameState, (ownGoals > rivalGoals));
			}
		}
	}

	public void clearMoves() {
		moveWest = false;
		moveEast = false;
		moveNorth = false;
		moveSouth = false;
		moveNorthWest = false;
		moveNorthEast = false;
		moveSouthWest = false;
		moveSouthEast = false;
	}

	/**
	 * Steers straight at the puck's current screen point; the two arrays go unused here.
	 */
	public void moveToPuck(TournamentScreen puck, RivalAi[] rivals, RivalAi[] mates) {
		steerToward(puck.getScreenX(), puck.getScreenY());
	}

	/**
	 * Steers 6 pixels inside the top goal line for the left team or the bottom one for the second
	 * team, then about one time in four runs avoidCollision.
	 */
	public void guardGoal(RivalAi[] rivals, RivalAi[] mates) {
		if (isLeftTeam()) {
			steerToward(trackX + trackWidth / 2, topLimit + 6);
		} else {
			steerToward(trackX + trackWidth / 2, bottomLimit - 6);
		}
		if (randomBelow(4) == 0) {
			avoidCollision(rivals, mates, true, true);
		}
	}

	/**
	 * When another entry lies within score 100 in targetDir, tries one step clockwise, then one
	 * step counter-clockwise; both go through moveDirection, which clears the flags, so the second
	 * free side wins if both are open.
	 */
	public void avoidCollision(RivalAi[] rivals, RivalAi[] mates, boolean rivalsGoal, boolean matesGoal) {
		if ((matesGoal && hasRivalInDirection(mates, targetDir, 100))
				|| (rivalsGoal && hasRivalInDirection(rivals, targetDir, 100))) {
			int dir = (targetDir + 1) % 8;
			if ((matesGoal && !hasRivalInDirection(mates, dir, 100))
					|| (rivalsGoal && !hasRivalInDirection(rivals, dir, 100))) {
				moveDirection(dir);
			}
			dir = (targetDir + 7) % 8;
			if ((matesGoal && !hasRivalInDirection(mates, dir, 100))
					|| (rivalsGoal && !hasRivalInDirection(rivals, dir, 100))) {
				moveDirection(dir);
			}
		}
	}

	/**
	 * Sets exactly one move flag for dir, but only when at least two sprite widths or heights
	 * remain to the bounds that way; otherwise the current flags stay as they are.
	 */
	public void moveDirection(int dir) {
		int minMoveX = (minX >> 4);
		int minMoveY = (minY >> 4);
		int maxMoveX = (maxX >> 4);
		int maxMoveY = (maxY >> 4);
		int moveMargin = 2 * width;
		int verticalMargin = 2 * height;
		switch (dir) {
		case 0:
			if (getPosY() - minMoveY > verticalMargin) {
				clearMoves();
				setMoveNorth(true);
			}
			break;
		case 2:
			if (maxMoveX - getPosX() > moveMargin) {
				clearMoves();
				setMoveEast(true);
			}
			break;
		case 4:
			if (maxMoveY - getPosY() > verticalMargin) {
				clearMoves();
				setMoveSouth(true);
			}
			break;
		case 6:
			if (getPosX() - minMoveX > moveMargin) {
				clearMoves();
				setMoveWest(true);
			}
			break;
		case 7:
			if (getPosX() - minMoveX > moveMargin && getPosY() - minMoveY > verticalMargin) {
				clearMoves();
				setMoveNorthWest(true);
			}
			break;
		case 1:
			if (maxMoveX - getPosX() > moveMargin && getPosY() - minMoveY > verticalMargin) {
				clearMoves();
				setMoveNorthEast(true);
			}
			break;
		case 3:
			if (maxMoveX - getPosX() > moveMargin && maxMoveY - getPosY() > verticalMargin) {
				clearMoves();
				setMoveSouthEast(true);
			}
			break;
		case 5:
			if (getPosX() - minMoveX > moveMargin && maxMoveY - getPosY() > verticalMargin) {
				clearMoves();
				setMoveSouthWest(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets flags toward a pixel target with a 2 pixel dead zone on each axis. When already moving
	 * toward the target, the zone grows to allow for braking, for example velX 256 gives 2 + 6 *
	 * 256 / 256 = 8 pixels. Any flag set also resets actionDelay to reactDelay.
	 */
	public void steerToward(int targetX, int targetY) {
		int hitRadiusSkater = targetX - getCenterX();
		int hitRadiusRival = targetY - getCenterY();
		int moveThreshold = 2;
		int delta = 2;
		if ((velX > 0 && hitRadiusSkater > 0) || (velX < 0 && hitRadiusSkater < 0)) {
			moveThreshold = moveThreshold + (velX / 40) * velX / 256;
		}
		if ((velY > 0 && hitRadiusRival > 0) || (velY < 0 && hitRadiusRival < 0)) {
			delta = delta + (velY / 40) * velY / 256;
		}
		// Flags are cleared first, so a target inside the dead zone on both axes stops all input.
		clearMoves();
		if (targetX < getCenterX() - moveThreshold) {
			setMoveWest(true);
			actionDelay = reactDelay;
		} else if (targetX > getCenterX() + moveThreshold) {
			setMoveEast(true);
			actionDelay = reactDelay;
		}
		if (targetY < getCenterY() - delta) {
			setMoveNorth(true);
			actionDelay = reactDelay;
		} else if (targetY > getCenterY() + delta) {
			setMoveSouth(true);
			actionDelay = reactDelay;
		}
		// crossing a goal line inside the goal area: sidestep towards the open side
		if (gameType != 0
				&& (targetY < topLimit && getCenterY() > topLimit || targetY > topLimit && getCenterY() < topLimit
						|| targetY < bottomLimit && getCenterY() > bottomLimit
						|| targetY > bottomLimit && getCenterY() < bottomLimit)
				&& getPosX() + width + 10 > trackX && getPosX() < trackX + 10 + trackWidth) {
			if ((minX + maxX) / 2 > posX) {
				setMoveWest(true);
				setMoveEast(false);
			} else {
				setMoveEast(true);
				setMoveWest(false);
			}
		}
	}

	/**
	 * True when some rival entry lies in the given direction within maxDistance and is closer than
	 * the nearest mate entry there. A mate count of none reads as maxDistance. Score 2000 is about
	 * 126 pixels, since distanceSq divides by 8.
	 */
	public boolean racesForLead(RivalAi[] rivals, RivalAi[] mates, int direction, int maxDistance) {
		boolean lead = false;
		if (hasRivalInDirection(rivals, direction, maxDistance) && nearestRivalDist(rivals, direction,
				maxDistance) < nearestRivalDist(mates, direction, maxDistance))
			lead = true;

		return lead;
	}

	/**
	 * Scans entries 1 to 3 for the nearest one in the direction sector under maxDistance, skipping
	 * this player's index; 100 is the not-found marker.
	 */
	public boolean hasRivalInDirection(RivalAi[] rivals, int direction, int maxDistance) {
		int nearest = 100;
		int score = maxDistance;
		int rivalIndex;
		for (rivalIndex = 1; rivalIndex < 4; rivalIndex++) {
			if (isInDirection(rivals[rivalIndex].getCenterX(), rivals[rivalIndex].getCenterY(), direction)
					&& distanceSq(rivals[rivalIndex].getCenterX(), rivals[rivalIndex].getCenterY()) < score
					&& rivals[rivalIndex].getTeam() != team) {
				nearest = rivalIndex;
				score = distanceSq(rivals[rivalIndex].getCenterX(), rivals[rivalIndex].getCenterY());
			}
		}
		return nearest != 100;
	}

	/**
	 * Same scan as hasRivalInDirection, but returns the best score, which stays maxDistance when
	 * nothing qualifies.
	 */
	public int nearestRivalDist(RivalAi[] rivals, int direction, int maxDistance) {
		int nearest = 100;
		int score = maxDistance;
		int rivalIndex;
		for (rivalIndex = 1; rivalIndex < 4; rivalIndex++) {
			if (isInDirection(rivals[rivalIndex].getCenterX(), rivals[rivalIndex].getCenterY(), direction)
					&& distanceSq(rivals[rivalIndex].getCenterX(), rivals[rivalIndex].getCenterY()) < score
					&& rivals[rivalIndex].getTeam() != team) {
				nearest = rivalIndex;
				score = distanceSq(rivals[rivalIndex].getCenterX(), rivals[rivalIndex].getCenterY());
			}
		}
		return score;
	}

	/**
	 * True unless one of entries 1 to 3 is strictly closer to the puck; a tie still counts as
	 * leading.
	 */
	public boolean isLeading(RivalAi[] rivals, TournamentScreen puck) {
		boolean leading = true;
		int myDistance = distanceSq(puck.getScreenX(), puck.getScreenY());
		for (int i = 1; i < 4 && leading; i++) {
			if (rivals[i].distanceSq(puck.getScreenX(), puck.getScreenY()) < myDistance) {
				leading = false;
			}
		}
		return leading;
	}

	/**
	 * Sets up geometry from tile and unit sizes. For example tileSize 16 and unit 8 give a goal
	 * span from x 128, 32 pixels wide, goal lines at y 39 and 254, and minX (8 << 4) = 128. Each
	 * bound is computed in pixels and shifted left by 4, since << binds looser than + and -. The
	 * width and height parameters shadow the fields.
	 */
	public void setRinkBounds(int mode, int index, int width, int height, int tileSize, int unit, int screenWidth,
			int screenHeight) {
		int boardWidth = (18 * tileSize);
		int boardHeight = (34 * unit);
		// Only index 0 reseeds the shared Random, so that instance must be set up before any
		// instance calls randomBelow.
		if (index == 0)
			random = new Random(System.currentTimeMillis());
		gameType = mode;
		team = index;
		if (gameType == 0)
			reactDelay = 200;
		this.width = width;
		this.height = height;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		sideMargin = ((4 * unit << 4));
		velX = 0;
		velY = 0;
		speed = 0;
		halfSize = unit / 2;
		trackWidth = (tileSize * 2);
		trackX = (8 * tileSize);
		topLimit = (5 * unit) - unit / 6;
		bottomLimit = (32 * unit) - (unit / 3);
		turnAccum = 0;
		cooldown = 0;
		resetAll();
		phase = 0;
		minX = ((tileSize / 2 << 4));
		minY = ((5 * unit / 2 - (2 * height / 3) << 4));
		maxX = (boardWidth - (tileSize / 2) - width - 1 << 4);
		maxY = (boardHeight - height - 3 - 1 << 4);
		hidden = false;
	}

	/**
	 * Stores the spawn point and facing and stops motion; the player is placed there only by
	 * placeForFaceoff.
	 */
	public void setStartPosition(int x, int y, int direction) {
		startX = x;
		startY = y;
		startDir = direction;
		mode = 0;
		heading = 4;
		headingTime = 0;
		timer = 0;
		velX = 0;
		velY = 0;
		speed = 0;
	}

	/**
	 * Resets timers and inputs and places the player at its start point plus the offset; gameType
	 * 0 ignores the offset.
	 */
	public void placeForFaceoff(int offsetX, int offsetY) {
		waitTime = 0;
		velX = 0;
		velY = 0;
		steerX = 0;
		shotRequested = false;
		steerY = 0;
		// Staggers first decisions by index, for example reactDelay 300 and team 6 give 150 ms.
		actionDelay = reactDelay * team / 12;
		cooldown = 0;
		boostTimer = 0;
		idleTime = 0;
		if (gameType == 0) {
			posX = (startX << 4);
			posY = (startY << 4);
		} else {
			posX = (offsetX + startX << 4);
			posY = (offsetY + startY << 4);
		}
		// Matching lastX/lastY keeps the first collision check from undoing the placement.
		lastX = posX;
		lastY = posY;
		resetAll();
		direction = startDir;
		targetDir = startDir;
		mode = 0;
		heading = 4;
		headingTime = 0;
	}

	/**
	 * gameType 0 leash: undoes the horizontal move when the sprite's left edge is more than a
	 * third of trackWidth from startX, for example 10 pixels when trackWidth is 32.
	 */
	public void snapBackX(int dt) {
		int baseX = startX;
		int offset = getPosX() - baseX;
		if (offset < 0)
			offset = -offset;
		if (offset > trackWidth / 3) {
			posX = lastX;
		}
	}

	/**
	 * Vertical leash, a quarter of trackWidth, for example 8 pixels when trackWidth is 32.
	 */
	public void snapBackY(int dt) {
		int baseY = startY;
		int offset = getPosY() - baseY;
		if (offset < 0)
			offset = -offset;
		if (offset > trackWidth / 4) {
			posY = lastY;
		}
	}

	/**
	 * Runs once per axis right after that axis moves: clamps it to the bounds, then treats the
	 * corners as rounded. Inside a corner zone, with distX and distY as the distances to the two
	 * walls, the move is undone when distX < (sideMargin - distY)^2 / sideMargin. With sideMargin
	 * 512, distY 256 gives a limit of 128 units.
	 */
	public void clampAndSteer(int dt, boolean isHorizontal) {
		int distX = 0;
		int distY = 0;
		int force = 0;
		boolean needSteer = false;
		if (isHorizontal) {
			if (posX < minX)
				posX = minX;
			if (posX > maxX)
				posX = maxX;
		} else {
			if (posY < minY)
				posY = minY;
			if (posY > maxY)
				posY = maxY;
		}
		// A corner needs both an x wall and a y wall within sideMargin; force points away from the
		// wall of the other axis.
		if (posX < minX + sideMargin) {
			needSteer = true;
			distX = posX - minX;
			if (!isHorizontal)
				force = 1;
		} else if (posX > maxX - sideMargin) {
			needSteer = true;
			distX = maxX - posX;
			if (!isHorizontal)
				force = -1;
		}
		if (needSteer) {
			if (posY < minY + sideMargin) {
				distY = posY - minY;
				if (isHorizontal)
					force = 1;
			} else if (posY > maxY - sideMargin) {
				distY = maxY - posY;
				if (isHorizontal)
					force = -1;
			} else {
				needSteer = false;
			}
		}

		// rounded corners: slide along the curve instead of moving into it
		if (needSteer) {
			if (distX < 0)
				distX = -distX;
			if (distY < 0)
				distY = -distY;
			int threshold = (sideMargin - distY) * (sideMargin - distY) / sideMargin;
			if (distX < threshold) {
				// Undoes this axis and, if the other axis is not moving, nudges along it by 4 * dt
				// / 40 units, for example a quarter pixel when dt is 40, so the player slides
				// round the curve.
				if (isHorizontal) {
					if (velY == 0)
						posY += (force * 4 * dt / 40);
					posX = lastX;
				} else {
					if (velX == 0)
						posX += (force * 4 * dt / 40);
					posY = lastY;
				}
			}
		}
	}

	/**
	 * Treats a strip halfSize tall just above each goal line as solid for the lower body box. Only
	 * the axis along which the box newly entered, compared with before the step, is undone, so
	 * sliding along the other axis goes on.
	 */
	public void avoidGoals(TournamentScreen puck) {
		int bodyY = (getCenterY() + height / 4);
		int prevX = getPrevCenterX();
		int prevBodyY = (getPrevCenterY() + height / 4);
		int inner = (height / 4);
		int bodyX = (getPosX() + width / 4);
		int bodyWidth = width - width / 2;
		int left = trackX;
		int topY = (puck.getTopGoalLineY() - halfSize);
		boolean inX = left <= bodyX + bodyWidth && left + trackWidth >= bodyX;
		boolean inTopY = topY <= bodyY + inner && topY + halfSize >= bodyY;
		boolean wasInX = left <= prevX + bodyWidth && left + trackWidth >= prevX;
		boolean wasInTopY = topY <= prevBodyY + inner && topY + halfSize >= prevBodyY;
		if (inX && inTopY) {
			if (!wasInX) {
				posX = lastX;
			}
			if (!wasInTopY) {
				posY = lastY;
			}
		} else {
			int bottomY = puck.getBottomGoalLineY();
			boolean inBottomY = bottomY <= bodyY + inner && bottomY + halfSize >= bodyY;
			boolean wasInBottomY = bottomY <= prevBodyY + inner && bottomY + halfSize >= prevBodyY;
			if (inX && inBottomY) {
				if (!wasInX) {
					posX = lastX;
				}
				if (!wasInBottomY) {
					posY = lastY;
				}
			}
		}
	}

	/**
	 * Boost check: a hand point half a sprite ahead on cardinal facings or a third on diagonals.
	 * Any entry 1 to 3 within a third of width and height of it is knocked down about one time in
	 * two, or else the phone vibrates. It can also take the puck.
	 */
	public void blockRivals(RivalAi[] rivals, TournamentScreen puck) {
		int effectX = 0;
		int effectY = 0;
		if (boostTimer < 600 || !boostActive || hasPuck(puck)) {
			return;
		}
		int handX = getCenterX();
		int handY = getCenterY();
		switch (direction) {
		case 0:
			handY = (handY - (height / 2));
			break;
		case 6:
			handX = (handX - (width / 2));
			break;
		case 2:
			handX = (handX + (width / 2));
			break;
		case 4:
			handY = (handY + (height / 2));
			break;
		case 1:
			handY = (handY - (height / 3));
			handX = (handX + (width / 3));
			break;
		case 7:
			handX = (handX - (width / 3));
			handY = (handY - (height / 3));
			break;
		case 3:
			handX = (handX + (width / 3));
			handY = (handY + (height / 3));
			break;
		case 5:
			handX = (handX - (width / 3));
			handY = (handY + (height / 3));
			break;
		default:
			break;
		}
		for (int i = 1; i < 4; i++) {
			effectX = (handX - rivals[i].getCenterX());
			effectY = (handY - rivals[i].getCenterY());
			if (effectX < 0) {
				effectX = (-effectX);
			}
			if (effectY < 0) {
				effectY = (-effectY);
			}
			if (effectX < width / 3 && effectY < height / 3) {

				if (randomBelow(2) == 0) {
					rivals[i].knockDown(puck);
				} else {
					InputHandler.vibrate(100, 30);
				}
			}
		}
		effectX = (handX - puck.getScreenX());
		effectY = (handY - puck.getScreenY());
		if (effectX < 0) {
			effectX = (-effectX);
		}
		if (effectY < 0) {
			effectY = (-effectY);
		}
		boolean auto = false;
		// The left team always tries for a held puck and the second team about half the time; a
		// loose puck needs canAct.
		if ((puck.isHeld()) && (randomBelow(2) == 0 || isLeftTeam())) {
			auto = true;
		} else if (!(puck.isHeld()) && puck.canAct(isLeftTeam(), false)) {
			auto = true;
		}
		// Reach is 2 * width / hitbox, for example width 12 gives 8 pixels for the left team and 4
		// for the second.
		int hitbox = 6;
		if (isLeftTeam()) {
			hitbox = 3;
		}
		if (auto && effectX <= (2 * width / hitbox) && effectY <= (2 * height / hitbox) && !(puck.hasBounced())) {
			puck.setPuckState(team, gameType == 0);
			// After a steal the other team's pickup delay is set: 2000 against the second team,
			// 500 against the left team.
			if (isLeftTeam()) {
				puck.setAwayPickupDelay(2000);
			} else {
				puck.setHomePickupDelay(500);
			}
		}
	}

	/**
	 * Puts the player down for 2000 ms of timer. A carried puck is kicked away with the player's
	 * own velocity.
	 */
	public void knockDown(TournamentScreen puck) {
		InputHandler.stopVibration();
		InputHandler.vibrate(100, 100);
		Effects.playFall();
		mode = 1;
		timer = 0;
		if (hasPuck(puck)) {
			puck.kick(velX, velY, false);
		}
	}

	/**
	 * For each index 0 to 3 of both arrays other than its own, tests centre x within width/2 and
	 * lower-body y within height/4. On overlap both players get the average velocity, pushed only
	 * on the axes along which they were not overlapping before the step.
	 */
	public void resolveOverlaps(RivalAi[] rivals, RivalAi[] mates, TournamentScreen puck, int dt) {
		int selfX = getCenterX();
		int selfY = getCenterY() + (height / 4);
		int selfPrevX = getPrevCenterX();
		int selfPrevY = getPrevCenterY() + (height / 4);
		int inner = (height / 4);
		int span = (width / 2);
		for (int i = 0; i < 4; i++) {
			if (team != (rivals[i].getTeam())) {
				int otherX = rivals[i].getCenterX();
				int otherY = rivals[i].getCenterY() + height / 4;
				int otherPrevX = rivals[i].getPrevCenterX();
				int otherPrevY = rivals[i].getPrevCenterY() + height / 4;
				boolean overlapX = otherX < selfX + span && otherX + span > selfX;
				boolean overlapY = otherY < selfY + inner && otherY + inner > selfY;
				boolean lastOverlapX = otherPrevX < selfPrevX + span && otherPrevX + span > selfPrevX;
				boolean lastOverlapY = otherPrevY < selfPrevY + inner && otherPrevY + inner > selfPrevY;
				if (overlapX && overlapY) {
					int pushX = (velX + rivals[i].getVelX()) / 2;
					int pushY = (velY + rivals[i].getVelY()) / 2;
					applyPush(pushX, pushY, rivals[i].getCenterX(), rivals[i].getCenterY(), !lastOverlapX,
							!lastOverlapY);
					rivals[i].applyPush(pushX, pushY, getCenterX(), getCenterY(), !lastOverlapX, !lastOverlapY);
				}
			}
			if (team != (mates[i].getTeam())) {
				int mateX = mates[i].getCenterX();
				int mateY = mates[i].getCenterY() + (height / 4);
				int prevMateX = mates[i].getPrevCenterX();
				int prevMateY = mates[i].getPrevCenterY() + (height / 4);
				boolean overlapMateX = mateX < selfX + span && mateX + span > selfX;
				boolean overlapMateY = mateY < selfY + inner && mateY + inner > selfY;
				boolean lastOverlapMateX = prevMateX < selfPrevX + span && prevMateX + span > selfPrevX;
				boolean lastOverlapMateY = prevMateY < selfPrevY + inner && prevMateY + inner > selfPrevY;
				if (overlapMateX && overlapMateY) {
					int pushX = (velX + mates[i].getVelX()) / 2;
					int pushY = (velY + mates[i].getVelY()) / 2;
					applyPush(pushX, pushY, mates[i].getCenterX(), mates[i].getCenterY(), !lastOverlapMateX,
							!lastOverlapMateY);
					mates[i].applyPush(pushX, pushY, getCenterX(), getCenterY(), !lastOverlapMateX,
							!lastOverlapMateY);
				}
			}
		}
		// Carrying: in gameType 0 the puck sits height/3 above the centre for the left team or
		// below it for the second team; otherwise it is placed at the stick point from
		// getFrontCenterX/Y.
		if (hasPuck(puck)) {
			if (gameType == 0) {
				if (isLeftTeam())
					puck.moveTo(dt, (getCenterX() << 4), (-(height / 3) + getCenterY() << 4), (getCenterX() << 4),
							(-(height / 3) + getCenterY() << 4));
				else
					puck.moveTo(dt, (getCenterX() << 4), (height / 3 + getCenterY() << 4), (getCenterX() << 4),
							(height / 3 + getCenterY() << 4));
			} else {
				puck.moveTo(dt, (getCenterX() << 4), (getCenterY() << 4), (getFrontCenterX() << 4),
						(getFrontCenterY() << 4));
			}
			int difX = getCenterX() - puck.getScreenX();
			int difY = (getCenterY() + height / 5) - puck.getScreenY();
			if (difX < 0)
				difX = -difX;
			if (difY < 0)
				difY = -difY;
			// Drops ownership when the puck ends up more than a sprite width or height from a
			// point height/5 below the centre.
			if (difX > width || difY > height) {
				puck.clearPuckOwner(team);
			}
		}
	}

	/**
	 * One movement step: saves lastX/lastY, maps flags to targetDir, accumulates turning, ramps
	 * velocity toward the scaled steering, then moves and corrects x before y. x is corrected
	 * while y still holds its old value.
	 */
	public void stepPhysics(int dt, boolean controlledWithPuck, int skillIndex) {
		boolean goNorth;
		boolean goSouth;
		boolean goWest;
		boolean goEast;
		lastX = posX;
		lastY = posY;
		goNorth = ((moveNorth || moveNorthEast || moveNorthWest));
		goSouth = ((moveSouth || moveSouthWest || moveSouthEast));
		goWest = ((moveWest || moveNorthWest || moveSouthWest));
		goEast = ((moveEast || moveNorthEast || moveSouthEast));
		if (goNorth && goSouth) {
			goNorth = false;
			goSouth = false;
		}
		if (goWest && goEast) {
			goWest = false;
			goEast = false;
		}
		if (goNorth) {
			if (goEast) {
				targetDir = 1;
			} else if (goWest) {
				targetDir = 7;
			} else {
				targetDir = 0;
			}
		} else if (goSouth) {
			if (goEast) {
				targetDir = 3;
			} else if (goWest) {
				targetDir = 5;
			} else {
				targetDir = 4;
			}
		} else if (goEast) {
			targetDir = 2;
		} else if (goWest) {
			targetDir = 6;
		}
		// Turns the shorter way round, for example direction 7 to target 0 gives -7 < -4 so
		// turnAccum grows and 7 wraps to 0. At dt 40 it gains 42 a frame, so one step takes 7
		// frames.
		if (targetDir - direction < 0) {
			if (targetDir - direction < -4) {
				turnAccum = (turnAccum + (dt * 32 / 30));
			} else {
				turnAccum = (turnAccum - (dt * 32 / 30));
			}
		} else if (direction - targetDir < 0) {
			if (direction - targetDir < -4) {
				turnAccum = (turnAccum - (dt * 32 / 30));
			} else {
				turnAccum = (turnAccum + (dt * 32 / 30));
			}
		} else {
			turnAccum = 0;
		}
		if (goNorth || goSouth || goEast || goWest) {
			switch (targetDir) {
			case 0:
				steerX = 0;
				steerY = -256;
				break;
			case 6:
				steerX = -256;
				steerY = 0;
				break;
			case 2:
				steerX = 256;
				steerY = 0;
				break;
			case 4:
				steerX = 0;
				steerY = 256;
				break;
			case 1:
				// 182 is about 256 divided by the square root of 2, so diagonal steering has the
				// same length as cardinal steering.
				steerX = 182;
				steerY = -182;
				break;
			case 7:
				steerX = -182;
				steerY = -182;
				break;
			case 3:
				steerX = 182;
				steerY = 182;
				break;
			case 5:
				steerX = -182;
				steerY = 182;
				break;
			default:
				steerX = 0;
				steerY = 0;
				break;
			}
		}
		if (mode == 1) {
			steerX = 0;
			steerY = 0;
		}
		// Speed percent from the skill: 9 gives 105 and 5 gives 85, plus 10 when boosting or
		// carrying the puck as the controlled player. It is scaled up only from 100 upward, but
		// always capped, so skill 7 (95) caps 256 at 243.
		int speedPct = 100 + (speedSkillFor(skillIndex) - 8) * 5;
		if (controlledWithPuck || boostActive) {
			speedPct = speedPct + 10;
		}
		if (speedPct >= 100) {
			steerX = (speedPct * steerX / 100);
			steerY = (speedPct * steerY / 100);
		}
		if (steerX > (speedPct * 256 / 100)) {
			steerX = (speedPct * 256 / 100);
		}
		if (steerX < -(speedPct * 256 / 100)) {
			steerX = -(speedPct * 256 / 100);
		}
		if (steerY > (speedPct * 256 / 100)) {
			steerY = (speedPct * 256 / 100);
		}
		if (steerY < -(speedPct * 256 / 100)) {
			steerY = -(speedPct * 256 / 100);
		}
		// In gameType 0 no input, or inputs that cancel, stop the player at once instead of
		// gliding.
		if (gameType == 0 && goEast == goWest && goNorth == goSouth) {
			steerX = 0;
			steerY = 0;
		}
		// Acceleration is 20 * dt / 40 per step, for example 20 units at dt 40, so reaching 256
		// from rest takes 13 steps.
		if (velX < steerX) {
			velX = (velX + (20 * dt / 40));
			if (velX > steerX) {
				velX = steerX;
			}
		} else if (velX > steerX) {
			velX = (velX - (20 * dt / 40));
			if (velX < steerX) {
				velX = steerX;
			}
		}
		if (velY < steerY) {
			velY = (velY + (20 * dt / 40));
			if (velY > steerY) {
				velY = steerY;
			}
		} else if (velY > steerY) {
			velY = (velY - (20 * dt / 40));
			if (velY < steerY) {
				velY = steerY;
			}
		}
		posX = (posX + velX * dt / 640);
		if (gameType == 0) {
			snapBackX(dt);
		} else {
			clampAndSteer(dt, true);
		}
		posY = (posY + velY * dt / 640);
		if (gameType == 0) {
			snapBackY(dt);
		} else {
			clampAndSteer(dt, false);
		}
		// A knocked-down player still slides but keeps its facing.
		if (mode == 1) {
			return;
		}
		if (turnAccum >= 256) {
			if (direction == targetDir) {
				targetDir = ((direction + 1) % 8);
			}
			direction = ((direction + 1) % 8);
			turnAccum = (turnAccum - 256);
		}
		if (turnAccum <= -256) {

			if (direction == targetDir) {
				targetDir = ((direction + 7) % 8);
			}
			direction = ((direction + 7) % 8);
			turnAccum = (turnAccum + 256);
		}
	}

	/**
	 * Java % keeps the sign of the dividend, so the result runs from -(limit - 1) to limit - 1;
	 * randomBelow(2) gives -1, 0 or 1, and "== 0" tests come out near one in limit. A limit of 0
	 * or less returns 0.
	 */
	public int randomBelow(int limit) {
		if (limit <= 0) {
			return 0;
		} else {
			return (random.nextInt() % limit);
		}
	}

	/**
	 * True when the player is on the field side of the goal line it attacks and the goal mouth's
	 * centre is in targetDir's sector.
	 */
	public boolean isFacingGoal() {
		int targetX = trackX + trackWidth / 2;
		int targetY = 0;
		boolean ahead = true;
		if (isLeftTeam()) {
			targetY = topLimit;
			if (getPosY() < targetY)
				ahead = false;
		} else {
			targetY = bottomLimit;

			if (getPosY() + height > targetY) {
				ahead = false;
			}
		}
		if (ahead && isInDirection(targetX, targetY, targetDir))
			return true;
		else
			return false;
	}

	/**
	 * Squared-distance score to the middle of the goal line this player attacks.
	 */
	public int distanceToGoal() {
		int dist = 0;
		if (isLeftTeam()) {
			dist = distanceSq(trackX + trackWidth / 2, topLimit);
		} else {
			dist = distanceSq(trackX + trackWidth / 2, bottomLimit);
		}
		return dist;
	}

	/**
	 * Each squared term is divided by 8 separately, for example dx 30 and dy 40 give 112 + 200 =
	 * 312.
	 */
	public int distanceSq(int x, int y) {
		int distX = getCenterX() - x;
		int distY = getCenterY() - y;
		return (distX * distX) / 8 + (distY * distY) / 8;
	}

	/**
	 * Cardinal sectors need the major-axis offset to be at least the minor one, using integer
	 * division, so exact diagonals count. Diagonal sectors are whole quadrants. For example dx 3
	 * and dy -5 lie in north and northeast but not east. A zero offset passes every sector.
	 */
	public boolean isInDirection(int targetX, int targetY, int direction) {
		boolean result = false;
		int dx = targetX - getCenterX();
		int dy = targetY - getCenterY();
		int adx = dx;
		int ady = dy;

		if (adx < 0)
			adx = (-adx);
		if (ady < 0)
			ady = (-ady);
		switch (direction) {
		case 0:
			if (dy <= 0) {
				if (adx == 0) {
					result = true;
					break;
				}
				if (ady / adx >= 1)
					result = true;
			}
			break;
		case 6:
			if (dx <= 0) {
				if (ady == 0) {
					result = true;
					break;
				}
				if (adx / ady >= 1)
					result = true;
			}
			break;
		case 2:
			if (dx >= 0) {
				if (ady == 0) {
					result = true;
					break;
				}
				if (adx / ady >= 1)
					result = true;
			}
			break;
		case 4:
			if (dy >= 0) {
				if (adx == 0) {
					result = true;
					break;
				}
				if (ady / adx >= 1)
					result = true;
			}
			break;
		case 3:
			if (dy >= 0 && dx >= 0)
				result = true;
			break;
		case 5:
			if (dy >= 0 && dx <= 0)
				result = true;
			break;
		case 7:
			if (dy <= 0 && dx <= 0)
				result = true;
			break;
		case 1:
			if (dy <= 0 && dx >= 0)
				result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Shot spread grows with charge: power = 16 * (speed - 32) / 32, at least 1, so speed 64 gives
	 * 16. The scatter is on the goal's width when the goal is more vertical than horizontal from
	 * the player, otherwise on its depth.
	 */
	public void aimAtGoal(TournamentScreen puck, TournamentScreen other) {
		int power = 16 * (speed - 32) / 32;
		if (power <= 0)
			power = 1;
		int cx = trackX + trackWidth / 2;
		int cy;
		if (isLeftTeam()) {
			cy = other.getTopGoalLineY();
		} else {
			cy = other.getBottomGoalLineY();
		}
		int dx = getCenterX() - cx;
		int dy = getCenterY() - cy;
		if (dx < 0)
			dx = (-dx);
		if (dy < 0)
			dy = (-dy);
		int sx;
		int sy;
		if (dy > dx) {
			sx = power * dy / 90;
			if (sx == 0)
				sx = 1;
			sy = 1;
		} else {
			sy = power * dx / 50;
			if (sy == 0)
				sy = 1;
			sx = 1;
		}
		// random.nextInt() % sx runs from -(sx - 1) to sx - 1; with sx 16 and trackWidth 32 the
		// aim shifts up to 15 * 32 / 24 = 20 pixels.
		launch(puck, cx + (random.nextInt() % sx) * trackWidth / 24,
				cy + (random.nextInt() % sy) * halfSize / 24, speed);
	}

	/**
	 * Both components start at 32 * power; the minor one drops by 64 until major / minor exceeds
	 * the target's ratio in 1/16 steps, stopping at 1. For example power 32 toward dx 100, dy 50
	 * needs a ratio above 32 and stops at 1024 by 448.
	 */
	public void launch(TournamentScreen puck, int targetX, int targetY, int power) {
		boolean found = false;
		int dx = targetX - getCenterX();
		int dy = targetY - getCenterY();
		int adx = dx;
		int ady = dy;
		if (adx < 0)
			adx = (-adx);
		if (ady < 0)
			ady = (-ady);
		int sx = 32 * power;
		int sy = 32 * power;
		if (adx > ady) {
			if (ady == 0) {
				sy = 0;
			} else {
				while (sy != 0 && 16 * sx / sy <= 16 * adx / ady && found == false) {
					sy = (sy - 64);
					if (sy < 1) {
						sy = 1;
						found = true;
					}
				}
			}
		} else if (adx == 0) {
			sx = 0;
		} else {
			while (sx != 0 && 16 * sy / sx <= 16 * ady / adx && found == false) {
				sx = (sx - 64);
				if (sx < 1) {
					sx = 1;
					found = true;
				}
			}
		}
		if (dx < 0)
			sx = (-sx);
		if (dy < 0)
			sy = (-sy);
		// After the kick the player cannot pick up again until cooldown runs out, and the charge
		// is cleared.
		puck.kick(sx, sy, shotRequested);
		cooldown = 4;
		boostHeld = false;
		speed = 0;
	}

	/**
	 * Locks both teams out of pickup for 600, fixes the facing in gameType 0, then sets the power:
	 * a requested shot is full 64, otherwise at least 32.
	 */
	public void shootAtGoal(TournamentScreen puck, TournamentScreen other, int skillIndex) {
		puck.setAwayPickupDelay(600);
		puck.setHomePickupDelay(600);
		if (gameType == 0) {
			if (isLeftTeam()) {
				targetDir = 0;
			} else {
				targetDir = 4;
			}
		}
		if (shotRequested) {
			speed = 64;
		} else {
			if (speed < 32)
				speed = 32;
		}
		// The two 8s cancel, so this is speed * shotPower / 8, for example 64 * 9 / 8 = 72 or 64 *
		// 6 / 8 = 48.
		speed = speed * (8 + shotPowerFor(skillIndex) - 8) / 8;
		Effects.playShot();
		aimAtGoal(puck, other);
	}

	/**
	 * Kicks the puck along targetDir at 32 * scale on a cardinal axis or 24 * scale on each
	 * diagonal component.
	 */
	public void pushByDirection(TournamentScreen puck, int scale) {
		int sx = 0;
		int sy = 0;
		switch (targetDir) {
		case 0:
			sx = 0;
			sy = -32 * scale;
			break;
		case 1:
			sx = 24 * scale;
			sy = -24 * scale;
			break;
		case 2:
			sx = 32 * scale;
			sy = 0;
			break;
		case 3:
			sx = 24 * scale;
			sy = 24 * scale;
			break;
		case 4:
			sx = 0;
			sy = 32 * scale;
			break;
		case 5:
			sx = -24 * scale;
			sy = 24 * scale;
			break;
		case 6:
			sx = -32 * scale;
			sy = 0;
			break;
		case 7:
			sx = -24 * scale;
			sy = -24 * scale;
			break;
		default:
			break;
		}
		speed = 0;
		puck.kick(sx, sy, false);
		cooldown = 4;
		speed = 0;
	}

	/**
	 * Chooses a receiver among entries 1 to 3: first the nearest in targetDir under score 8000,
	 * else the nearest anywhere under 3000; if neither exists, the puck is pushed straight ahead.
	 */
	public void passToNearest(TournamentScreen puck, RivalAi[] rivals) {
		int nearest = 100;
		int score = 40000;
		if (isLeftTeam())
			puck.setAwayPickupDelay(1000);
		else
			puck.setHomePickupDelay(1000);
		if (gameType == 0) {
			if (isLeftTeam()) {
				targetDir = 0;
			} else {
				targetDir = 4;
			}
		}
		for (int i = 1; i < 4; i++) {
			if (rivals[i].getTeam() != team) {
				int d = distanceSq(rivals[i].getCenterX(), rivals[i].getCenterY());
				if (isInDirection(rivals[i].getCenterX(), rivals[i].getCenterY(), targetDir) && d < score
						&& d < 8000) {
					nearest = i;
					score = d;
				}
			}
		}
		if (nearest == 100) {
			for (int i = 1; i < 4; i++) {
				if (rivals[i].getTeam() != team) {
					int d = distanceSq(rivals[i].getCenterX(), rivals[i].getCenterY());
					if (d < score && d < 3000) {
						nearest = i;
						score = d;
					}
				}
			}
		}
		if (nearest == 100) {
			pushByDirection(puck, 32);
		} else {
			int dx = rivals[nearest].getCenterX() - getCenterX();
			int dy = rivals[nearest].getCenterY() - getCenterY();
			if (dx < 0)
				dx = (-dx);
			if (dy < 0)
				dy = (-dy);
			// Lead time from an octagonal distance, for example dx 100 and dy 30 give (100 + 10) /
			// 5 = 22, which predictX turns into 22 * 256 / 200 = 28 pixels of lead at velX 256.
			int t = 0;
			if (dx > dy)
				t = dx + dy / 3;
			else
				t = dy + dx / 3;
			t = t / 5;
			launch(puck, rivals[nearest].predictX(t), rivals[nearest].predictY(t), 32);
		}
	}

	/**
	 * A pickup needs the puck to allow this team, to be in reach and the kick cooldown to be over.
	 */
	public boolean canReach(TournamentScreen puck) {
		return (puck.canAct(isLeftTeam(), gameType == 0) && isClearPath(puck) && this.cooldown <= 0);
	}

	/**
	 * In reach when the puck, or a point it passed since the last frame, falls in the reach box.
	 * Each axis keeps the offset closest to zero on the same side, and the axes may come from
	 * different sample points.
	 */
	public boolean isClearPath(TournamentScreen puck) {
		int difX = puck.getScreenX() - getCenterX();
		int difY = puck.getScreenY() - getCenterY();
		int moveX = puck.getScreenX() - puck.getPrevScreenX();
		int moveY = puck.getScreenY() - puck.getPrevScreenY();
		if (moveX < 0)
			moveX = (-moveX);
		if (moveY < 0)
			moveY = (-moveY);
		// One sample per 4 pixels of the longer move, for example a 12 pixel move samples 0, 1/3
		// and 2/3 of the way from the previous point.
		int stepCount;
		if (moveY < moveX)
			stepCount = moveX / 4;
		else
			stepCount = moveY / 4;
		// also test the points the puck passed since the last frame
		if (stepCount > 0) {
			for (int i = 0; i < stepCount; i++) {
				int pointX = i * puck.getScreenX() + (stepCount - i) * puck.getPrevScreenX();
				int pointY = i * puck.getScreenY() + (stepCount - i) * puck.getPrevScreenY();
				int stepX = pointX / stepCount - getCenterX();
				int stepY = pointY / stepCount - getCenterY();
				if (stepX >= 0 && stepX < difX) {
					difX = stepX;
				} else if (stepX <= 0 && stepX > difX) {
					difX = stepX;
				}
				if (stepY >= 0 && stepY < difY) {
					difY = stepY;
				} else if (stepY <= 0 && stepY > difY) {
					difY = stepY;
				}
			}
		}
		// In gameType 0 the left team ignores a puck more than 4 pixels below its centre and the
		// second team one more than 4 pixels above.
		if (gameType == 0) {
			if (!isLeftTeam() && difY < -4) {
				difY = 100;
			}
			if (isLeftTeam() && difY > 4) {
				difY = 100;
			}
		}
		if (difX < 0)
			difX = (-difX);
		if (difY < 0)
			difY = (-difY);
		if (gameType == 0) {
			return difX <= 2 * width / 3 && difY <= height / 2;
		} else {
			return difX < width / 2 && difY < height / 2;
		}
	}

	/**
	 * Tests whether this player is within a sprite width and height of whichever entry 1 to 3
	 * holds the puck; the later entry wins if several match, and the starting 1000 means false
	 * when none does.
	 */
	public boolean isNearRival(RivalAi[] rivals, TournamentScreen puck) {
		boolean result = false;
		int difX = 1000;
		int difY = 1000;
		for (int i = 1; i < 4; i++) {
			if (rivals[i].hasPuck(puck)) {
				difX = (getCenterX() - rivals[i].getCenterX());
				difY = (getCenterY() - rivals[i].getCenterY());
				if (difX < 0)
					difX = (-difX);
				if (difY < 0)
					difY = (-difY);
			}
		}
		if (difX < width && difY < height)
			result = true;
		return result;
	}

	/**
	 * Advances the skate cycle by 60 per 40 ms while speeding up or slowing down and 40 at steady
	 * speed, wrapping at 1200; stopped with no steering parks it at 599.
	 */
	public void updatePhase(int dt) {
		if (velX == 0 && velY == 0) {
			if (steerX == 0 && steerY == 0) {
				phase = 599;
			}
		} else {
			int delta = 60;
			if (steerX == velX && steerY == velY) {
				delta = 40;
			}
			phase = ((phase + delta * dt / 40) % 1200);
		}
	}

	/**
	 * Looks right (2 or 3) or left (0 or 1) by the puck's side, picking the pair member from
	 * isHigh; a puck straight above or below keeps the heading. A change restarts headingTime.
	 */
	public void updateHeading(TournamentScreen puck) {
		int previousHeading = heading;
		int dx = puck.getScreenX() - getCenterX();
		if (dx > 0) {
			if (puck.isHigh()) {
				heading = 2;
			} else {
				heading = 3;
			}
		} else if (dx < 0) {
			if (puck.isHigh()) {
				heading = 0;
			} else {
				heading = 1;
			}
		}
		if (heading != previousHeading) {
			headingTime = 0;
		}
	}

	/**
	 * Per-frame update in a fixed order: timers, physics, knockdown and boost clocks, shot
	 * charging and firing, then pickup or save. gameState 3 and 4 freeze movement and pickups.
	 */
	public void updateFrameWithRivals(int dt, TournamentScreen puck, RivalAi[] rivals, RivalAi[] mates,
			TournamentScreen other, boolean controlled, int gameState, int skillIndex) {
		if (gameType != 0) {
			// Skill 9 gives 200 ms between decisions, skill 5 gives 600.
			reactDelay = 300 - (speedSkillFor(skillIndex) - 8) * 100;
		}
		if (hasPuck(puck)) {
			idleTime = (idleTime + dt);
		} else {
			idleTime = 0;
		}
		if (waitTime < 10000)
			waitTime = (waitTime + dt);
		if (actionDelay > 0) {
			actionDelay = (actionDelay - dt);
			if (actionDelay < 0)
				actionDelay = 0;
		}
		if (gameState != 3 && gameState != 4) {
			stepPhysics(dt, (controlled && (hasPuck(puck))), skillIndex);
		}
		if (headingTime < 10000)
			headingTime = (headingTime + dt);
		if (headingTime > 500)
			heading = 4;
		if (timer < 20000)
			timer = (timer + dt);
		if (mode == 1 && timer > 2000) {
			timer = 0;
			mode = 0;
		}
		// The 1001 start value is turned into 600 on the next frame, ending blockRivals' window at
		// the first decrement after it.
		if (boostTimer > 0) {
			if (boostTimer > 1000) {
				boostTimer = 600;
			} else {
				boostTimer = (boostTimer - dt);
			}
			if (boostTimer < 0) {
				boostTimer = 0;
				boostActive = false;
			}
		} else {
			boostActive = false;
		}
		if (velX != 0 || velY != 0) {
			updatePhase(dt);
		}
		if (cooldown > 0 && !(isClearPath(puck)))
			cooldown--;
		if (!(hasPuck(puck))) {
			speed = 0;
		}
		// Charge grows faster on longer frames so its rate stays near one per 20 ms, for example
		// dt 45 adds 3 and 32 to 64 takes 11 frames.
		if (boostHeld && (hasPuck(puck)) && speed < 64) {
			if (speed < 32)
				speed = 32;
			if (dt > 100) {
				speed = speed + 6;
			} else if (dt > 80) {
				speed = speed + 5;
			} else if (dt > 60) {
				speed = speed + 4;
			} else if (dt > 40) {
				speed = speed + 3;
			} else if (dt > 20) {
				speed = speed + 2;
			} else {
				speed++;
			}
			if (speed > 64)
				speed = 64;
		}
		if ((hasPuck(puck)) && (shotRequested || speed > 0 && !boostHeld)) {
			if (gameType == 0 && speed > 42)
				speed = 42;
			shootAtGoal(puck, other, skillIndex);
			speed = 0;
			shotRequested = false;
		} else {
			shotRequested = false;
		}
		if (isClearPath(puck) && !(puck.isHeld()) && this.mode != 1 && cooldown <= 0) {
			// Goalie save: chance = |randomBelow(puck speed squared / 80)|, plus 14 for a shot,
			// minus 10 per goalie skill point above 8, minus 10 for the left team. High friction
			// zeroes the random part about three times in four. The save happens when chance < 65
			// and about five times in six.
			if (gameType == 0 && puck.canBeSaved()) {
				puck.markSaveTried();
				int threshold = puck.getSpeedSquared();
				if (headingTime > 500) {
					updateHeading(puck);
				}
				int biasResult = randomBelow(threshold / 80);
				if (puck.getFriction() > 300 && randomBelow(2) >= 0) {
					biasResult = 0;
				}
				if (biasResult < 0)
					biasResult = -biasResult;
				if (puck.wasShot())
					biasResult = biasResult + 14;
				int chance = biasResult - (goalieSkillFor(skillIndex) - 8) * 10;
				if (isLeftTeam()) {
					chance -= 10;
				}
				if (chance < 65 && randomBelow(6) != 0) {
					puck.setPuckState(team, true);
					Effects.playBlock();
				}
			} else if ((gameType != 0) && canReach(puck) && (puck.isSlow() || randomBelow(8) == 0)
					&& gameState != 3 && gameState != 4) {
				if (!controlled && isLeftTeam()) {
					targetDir = 0;
					steerX = 0;
					steerY = -256;
				}
				puck.setPuckState(team, gameType == 0);
			}
		}
	}

	/**
	 * Goalie skill by index: 6 for 2, 4, 8, 12 and 15; 7 for 5, 7 and 11; 9 for 9; 8 for the rest.
	 */
	public int goalieSkillFor(int skillIndex) {
		int value = 8;
		if (skillIndex != 2 && skillIndex != 4 && skillIndex != 8 && skillIndex != 12 && skillIndex != 15) {
			if (skillIndex != 11 && skillIndex != 5 && skillIndex != 7) {
				if (skillIndex == 9) {
					value = 9;
				}
			} else {
				value = 7;
			}
		} else {
			value = 6;
		}
		return value;
	}

	/**
	 * Shot power by index: 8 below 2 and for 9, 10 and 11; 6 for 2; 9 for 3 and 13; 7 for the
	 * rest.
	 */
	public int shotPowerFor(int skillIndex) {
		int value = 7;
		if (skillIndex >= 2 && skillIndex != 9 && skillIndex != 10 && skillIndex != 11) {
			if (skillIndex == 2) {
				value = 6;
			} else if (skillIndex == 3 || skillIndex == 13) {
				value = 9;
			}
		} else {
			value = 8;
		}
		return value;
	}

	/**
	 * Speed skill by index: 9 below 2 and for 3, 9 and 14; 5 for 2; 8 for 6, 7 and 13; 7 for the
	 * rest.
	 */
	public int speedSkillFor(int skillIndex) {
		int value = 7;
		if (skillIndex >= 2 && skillIndex != 9 && skillIndex != 14 && skillIndex != 3) {
			if (skillIndex == 2) {
				value = 5;
			} else if (skillIndex == 6 || skillIndex == 7 || skillIndex == 13) {
				value = 8;
			}
		} else {
			value = 9;
		}
		return value;
	}

	public int getFrameBase() {
		int paletteIndex;
		if (gameType == 0) {
			paletteIndex = 0;
		} else if (phase < 600) {
			paletteIndex = 1;
		} else {
			paletteIndex = 0;
		}
		return paletteIndex;
	}

	/**
	 * True when the puck's state lies in the other team's index range: 6 to 11 for the left team,
	 * below 6 for the second team.
	 */
	public boolean isOnOwnSide(TournamentScreen puck) {
		int state = puck.getState();
		return isLeftTeam() && state >= 6 && state < 12 || !isLeftTeam() && state < 6;
	}

	/**
	 * Frame index into the sprite sheets. gameType 0 uses goalie poses 0 to 5, mirrored per team.
	 * Otherwise: knocked-down frames, celebration frames 32 and 33, charging frames 16 +
	 * direction, boosting frames 24 + direction, or skating frames 0 to 15 from getFrameBase.
	 */
	public int getFrameIndex(boolean celebrating) {
		int paletteIndex = 0;
		if (gameType == 0) {
			if (heading == 4) {
				paletteIndex = 1;
			} else if (heading == 3 || heading == 2) {
				if (isLeftTeam()) {
					paletteIndex = 2;
				} else {
					paletteIndex = 0;
				}
			} else if (heading == 1 || heading == 0) {
				if (isLeftTeam()) {
					paletteIndex = 0;
				} else {
					paletteIndex = 2;
				}
			}
			if (isLeftTeam()) {
				paletteIndex = paletteIndex + 3;
			}
		} else if (mode == 1) {

			// The four ifs run in sequence and can move direction more than once per call; the
			// result is stored back into direction, so the fall pose shifts across calls.
			if (direction < 6 && direction > 4) {
				direction--;
			}
			if (direction < 4 && direction >= 2) {
				direction++;
			}
			if (direction >= 6 && direction < 7) {
				direction++;
			}
			if (direction <= 4 && direction >= 0) {
				direction--;
			}
			if (direction == -1)
				direction = 7;
			if (direction == 8)
				direction = 0;
			if (timer < 300) {

				paletteIndex = direction;
			} else {
				boolean flag;

				// After 300 ms the lying pose is 34 when facing 2 to 5 and 35 otherwise.
				if (direction >= 2 && direction < 6) {
					flag = false;
				} else {
					flag = true;
				}

				paletteIndex = 34 + (flag ? 1 : 0);
			}
		} else if (celebrating) {
			paletteIndex = 33;

			// After 2 seconds it switches to frame 32; past 2.5 seconds about one call in twenty
			// restarts waitTime and the cycle.
			if (waitTime > 2000) {
				paletteIndex = 32;
				if (randomBelow(20) == 0 && waitTime > 2500)
					waitTime = 0;
			}
		} else if (speed > 0) {

			paletteIndex = 16 + direction;
		} else if (boostActive) {

			paletteIndex = 24 + direction;
		} else {

			paletteIndex = getFrameBase() * 8 + direction;
		}
		return paletteIndex;

	}

	/**
	 * Draws a symmetric image centred under the player from two clipped halves: the left shows
	 * strip dir of the image and the right a horizontally flipped copy. dir is 0 for a left-team
	 * puck carrier, 1 for other left-team players and 2 for the second team.
	 */
	public void drawStar(Graphics g, Image starImage, int half, int offsetX, int offsetY, TournamentScreen puck) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int drawX = (posX >> 4) - offsetX - (half - width) / 2;
		int starHeight = starImage.getHeight();
		int drawY = (posY >> 4) - offsetY + height - starHeight / 2;
		if (drawX + width > 0 && drawX < screenWidth && drawY + starHeight > 0 && drawY < screenHeight) {
			int secondHalfWidth = half / 2;
			int dir;
			if (hasPuck(puck) && isLeftTeam()) {
				dir = 0;
			} else if (isLeftTeam()) {
				dir = 1;
			} else {
				dir = 2;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(drawX, drawY, secondHalfWidth, starHeight);
			int anchorX = drawX - dir * secondHalfWidth;
			g.drawImage(starImage, anchorX, drawY, Graphics.TOP | Graphics.LEFT);
			int secondHalfX = anchorX + dir * secondHalfWidth + secondHalfWidth;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(secondHalfX, drawY, secondHalfWidth, starHeight);
			dg.drawImage(starImage, secondHalfX - (2 - dir) * secondHalfWidth, drawY, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	/**
	 * Clamps the marker to the screen with a 1 pixel border. The corner or edge it lands on picks
	 * side 0 to 7, using the same compass numbering as direction, and one image rotated by 0, 90,
	 * 180 or 270 degrees with a shifted source covers all eight.
	 */
	public void drawOffscreenMarker(Graphics g, Image markerImage, int markerSize, int offsetX, int offsetY,
			TournamentScreen puck) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int markerX = (posX >> 4) - offsetX + (width / 2);
		int markerY = (posY >> 4) - offsetY + (2 * height / 3);
		int imgH = markerImage.getHeight();
		int edgeMinY = 1;
		int edgeMinX = 1;
		int edgeMaxY = screenHeight - 2 - imgH;
		int edgeMaxX = screenWidth - 2 - markerSize;
		int clipX = markerX - markerSize / 2;
		int clipY = markerY - imgH / 2;
		if (clipX < edgeMinX)
			clipX = edgeMinX;
		if (clipX > edgeMaxX)
			clipX = edgeMaxX;
		if (clipY < edgeMinY)
			clipY = edgeMinY;
		if (clipY > edgeMaxY)
			clipY = edgeMaxY;
		// the marker is only shown when the player is pinned to a screen edge
		if (clipY <= edgeMinY || clipY >= edgeMaxY || clipX <= edgeMinX || clipX >= edgeMaxX) {
			int side;
			if (clipX == edgeMinX) {
				if (clipY == edgeMinY) {
					side = 7;
				} else if (clipY == edgeMaxY) {
					side = 5;
				} else {
					side = 6;
				}
			} else if (clipX == edgeMaxX) {
				if (clipY == edgeMinY) {
					side = 1;
				} else if (clipY == edgeMaxY) {
					side = 3;
				} else {
					side = 2;
				}
			} else if (clipY == edgeMinY) {
				side = 0;
			} else {
				side = 4;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(clipX, clipY, markerSize, markerSize);
			switch (side) {
			case 0:
				g.drawImage(markerImage, clipX, clipY, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				g.drawImage(markerImage, clipX - markerSize, clipY, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				dg.drawImage(markerImage, clipX, clipY, Graphics.TOP | Graphics.LEFT, 270);
				break;
			case 3:
				dg.drawImage(markerImage, clipX, clipY - markerSize, Graphics.TOP | Graphics.LEFT, 270);
				break;
			case 4:
				dg.drawImage(markerImage, clipX - markerSize, clipY, Graphics.TOP | Graphics.LEFT, 180);
				break;
			case 5:
				dg.drawImage(markerImage, clipX, clipY, Graphics.TOP | Graphics.LEFT, 180);
				break;
			case 6:
				dg.drawImage(markerImage, clipX, clipY - markerSize, Graphics.TOP | Graphics.LEFT, 90);
				break;
			case 7:
				dg.drawImage(markerImage, clipX, clipY, Graphics.TOP | Graphics.LEFT, 90);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sheets are read row-major: offset = frame * width, so with a 96 pixel sheet and width 12,
	 * frame 19 is at column 36 of row 2. Body, legs, face, stick and shadow are each drawn through
	 * their own clip rectangle.
	 */
	public void drawSkater(Graphics g, Image bodySheet, int[] xOffsets, int[] yOffsets, Image faceSheet,
			Image legSheet, Image stickSheet, Image shadowImage, int offsetX, int offsetY, int bodyHeight,
			int legHeight, int stickWidth, int stickHeight, boolean celebrating) {
		int frameIndex = getFrameIndex(celebrating);
		int drawX = (posX >> 4) - offsetX;
		int drawY = (posY >> 4) - offsetY;
		if (drawX + width > 0 && drawX < screenWidth && drawY + height > 0 && drawY < screenHeight) {
			int shadowHeight = shadowImage.getHeight();
			// knocked-down frames are drawn lower
			if (frameIndex > 33) {
				drawY += shadowHeight;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(drawX, drawY, width, bodyHeight);
			int bodyOffset = frameIndex * width;
			g.drawImage(bodySheet, drawX - bodyOffset % bodySheet.getWidth(),
					drawY - bodyOffset / bodySheet.getWidth() * bodyHeight, Graphics.TOP | Graphics.LEFT);
			int legX = (posX >> 4) - offsetX;
			int legY = (posY >> 4) - offsetY + bodyHeight;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(legX, legY, width, legHeight);
			// Celebration frames 32 and 33 reuse leg frame 24; frames above 33 draw no legs.
			if (frameIndex >= 32 && frameIndex < 34) {
				int legOffset = 24 * width;
				g.drawImage(legSheet, legX - legOffset % legSheet.getWidth(),
						legY - legOffset / legSheet.getWidth() * legHeight, Graphics.TOP | Graphics.LEFT);
			} else if (frameIndex < 32) {
				int legOffset = frameIndex * width;
				g.drawImage(legSheet, legX - legOffset % legSheet.getWidth(),
						legY - legOffset / legSheet.getWidth() * legHeight, Graphics.TOP | Graphics.LEFT);
			}
			int faceWidth = 7;
			int faceHeight = 6;
			int faceX = (posX >> 4) - offsetX;
			int faceY = (posY >> 4) - offsetY;
			if (frameIndex > 33) {
				faceY += shadowHeight;
			}
			faceX += xOffsets[frameIndex];
			faceY += yOffsets[frameIndex];
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(faceX, faceY, faceWidth, faceHeight);
			g.drawImage(faceSheet, faceX - frameIndex * faceWidth, faceY, Graphics.TOP | Graphics.LEFT);
			// The stick is drawn for boosting frames except when facing east or west, and for
			// frame 32.
			if (frameIndex >= 24 && frameIndex < 32 && direction != 2 && direction != 6 || frameIndex == 32) {
				int stickX = (posX >> 4) - offsetX;
				int stickY = (posY >> 4) - offsetY;
				if (frameIndex == 32) {
					stickX += 7;
					stickY += -stickHeight + 1;
				} else {
					switch (direction) {
					case 0:
						stickX += 7;
						stickY += -stickHeight + 1;
						break;
					case 1:
						stickX += width;
						stickY--;
						break;
					case 3:
						stickX += width - 3;
						stickY += height;
						break;
					case 4:
						stickX += 6;
						stickY += height;
						break;
					case 5:
						stickX -= 2;
						stickY += height;
						break;
					case 7:
						stickX += -stickWidth;
						stickY -= 2;
						break;
					default:
						break;
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.clipRect(stickX, stickY, stickWidth, stickHeight);
				int sheetX;
				if (frameIndex == 32) {
					sheetX = stickX - stickWidth * 6;
				} else {
					// The stick sheet has no columns for east and west, so directions above 2 and
					// above 6 each step back one column, for example 7 uses column 5; frame 32
					// uses column 6.
					sheetX = stickX - direction * stickWidth;
					if (direction > 2) {
						sheetX += stickWidth;
					}
					if (direction > 6) {
						sheetX += stickWidth;
					}
				}
				g.drawImage(stickSheet, sheetX, stickY, Graphics.TOP | Graphics.LEFT);
			}
			int shadowX = (posX >> 4) - offsetX;
			int shadowY = (posY >> 4) - offsetY + height - legHeight / 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(shadowX, shadowY, width, shadowHeight);
			g.drawImage(shadowImage, shadowX, shadowY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws face, body, legs and a shadow picked by direction from its own sheet, all with
	 * row-major frame offsets; the size comes from the sheet heights.
	 */
	public void drawGoalie(Graphics g, Image bodySheet, Image faceSheet, int[] xAdjust, Image legSheet,
			Image shadowSheet, int offsetX, int offsetY) {
		int frameIndex = getFrameIndex(false);
		int bodyHeight = bodySheet.getHeight();
		int legHeight = legSheet.getHeight();
		int drawX = (posX >> 4) - offsetX;
		int drawY = (posY >> 4) - offsetY;
		if (drawX + width > 0 && drawX < screenWidth && drawY + height > 0 && drawY < screenHeight) {
			int faceWidth = 6;
			int faceHeight = 7;
			int faceX = drawX + xAdjust[frameIndex];
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(faceX, drawY, faceWidth, faceHeight);
			g.drawImage(faceSheet, faceX - frameIndex * faceWidth, drawY, Graphics.TOP | Graphics.LEFT);
			int bodyX = (posX >> 4) - offsetX;
			int bodyY = (posY >> 4) - offsetY;
			int shadowHeight = shadowSheet.getHeight();
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(bodyX, bodyY, width, bodyHeight);
			int bodyOffset = frameIndex * width;
			g.drawImage(bodySheet, bodyX - bodyOffset % bodySheet.getWidth(),
					bodyY - bodyOffset / bodySheet.getWidth() * bodyHeight, Graphics.TOP | Graphics.LEFT);
			int legX = (posX >> 4) - offsetX;
			int legY = (posY >> 4) - offsetY + bodyHeight;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(legX, legY, width, legHeight);
			int legOffset = frameIndex * width;
			g.drawImage(legSheet, legX - legOffset % legSheet.getWidth(),
					legY - legOffset / legSheet.getWidth() * legHeight, Graphics.TOP | Graphics.LEFT);
			int shadowX = (posX >> 4) - offsetX;
			int shadowY = (posY >> 4) - offsetY + height - legHeight / 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(shadowX, shadowY, width, shadowHeight);
			int shadowOffset = direction * width;
			g.drawImage(shadowSheet, shadowX - shadowOffset % shadowSheet.getWidth(),
					shadowY - shadowOffset / shadowSheet.getWidth() * shadowHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Bar height is screenHeight * (speed - 32) / 64, so full charge fills half the screen, for
	 * example 52 pixels at speed 48 on a 208 pixel screen. It is drawn in 3 pixel bands every 4
	 * pixels, tapering and shading from red to yellow.
	 */
	public void drawSpeedBar(Graphics g) {
		int norm = screenHeight * (speed - 32) / 2 / 32;
		int maxValue = screenHeight / 2;
		if (norm <= 0)
			return;
		for (int y = 0; y < norm; y = y + 4) {
			int thickness = screenWidth / 12 - screenWidth * y / maxValue / 12;
			thickness++;
			int c = 255 * y / norm;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(255, c, 0);
			g.drawLine(1, screenHeight - 2 - y, 1 + thickness, screenHeight - 2 - y);
			g.drawLine(1, screenHeight - 3 - y, 1 + thickness, screenHeight - 3 - y);
			g.drawLine(1, screenHeight - 4 - y, 1 + thickness, screenHeight - 4 - y);
		}
	}

	/**
	 * Pressing while holding the puck charges a shot. Without the puck it starts a boost, but only
	 * when the last one has run out. A release, or any press while knocked down, ends the charge.
	 */
	public void setBoostInput(boolean pressed, TournamentScreen puck) {
		if (pressed && mode != 1) {
			if (hasPuck(puck)) {
				boostHeld = pressed;
			} else if (boostTimer <= 0) {
				boostActive = pressed;
				boostHeld = false;
				boostTimer = 1001;
			}
		} else {
			boostHeld = false;
		}
	}

	public void requestShot() {
		shotRequested = true;
	}

	/**
	 * Press is stored and acted on at release: a release while still holding the puck passes it.
	 * Every release also ends a running boost.
	 */
	public void setFireInput(boolean pressed, TournamentScreen puck, RivalAi[] rivals) {
		if (pressed && mode != 1) {
			if (hasPuck(puck)) {
				pendingOpposite = pressed;
			} else {
				pendingBoost = pressed;
			}
		} else {
			if (pendingOpposite && (hasPuck(puck))) {
				passToNearest(puck, rivals);
			}
			pendingOpposite = false;
			boostActive = false;
		}
	}

	public void setGameType(int mode) {
		gameType = mode;
	}

	public void resetFlags() {
		moveNorth = false;
		moveSouth = false;
		moveEast = false;
		moveWest = false;
		moveNorthEast = false;
		moveNorthWest = false;
		moveSouthEast = false;
		moveSouthWest = false;
	}

	/**
	 * Clears the inputs and flags but not boostTimer, so a running boost clock keeps counting.
	 */
	public void resetAll() {
		boostActive = false;
		boostHeld = false;
		pendingOpposite = false;
		pendingBoost = false;
		resetFlags();
	}

	public void setMoveNorth(boolean value) {
		this.moveNorth = value;
	}

	public void setMoveSouth(boolean value) {
		this.moveSouth = value;
	}

	public void setMoveEast(boolean value) {
		this.moveEast = value;
	}

	public void setMoveWest(boolean value) {
		this.moveWest = value;
	}

	public void setMoveNorthEast(boolean value) {
		this.moveNorthEast = value;
	}

	public int getIdleTime() {
		return idleTime;
	}

	public void setMoveNorthWest(boolean value) {
		this.moveNorthWest = value;
	}

	public void setMoveSouthEast(boolean value) {
		this.moveSouthEast = value;
	}

	public void setMoveSouthWest(boolean value) {
		this.moveSouthWest = value;
	}

	/**
	 * Ownership is the puck's state equal to this player's index.
	 */
	public boolean hasPuck(TournamentScreen puck) {
		if (puck.getState() == team) {
			return true;
		} else
			return false;
	}

	public int getVelX() {
		return velX;
	}

	public int getVelY() {
		return velY;
	}

	/**
	 * The velocity change is twice the gap to the shared push, plus 40 away from the other
	 * player's centre on each axis, applied only on flagged axes and clamped to 256. For example
	 * velX 100, push 0 and the other on the right give 100 - 240 = -140.
	 */
	public void applyPush(int pushX, int pushY, int otherX, int otherY, boolean pushHorizontal,
			boolean pushVertical) {
		int dvx = 2 * (pushX - velX);
		int dvy = 2 * (pushY - velY);
		if (otherX < getCenterX()) {
			dvx = dvx + 40;
		} else if (otherX > getCenterX()) {
			dvx = dvx - 40;
		}
		if (otherY < getCenterY()) {
			dvy = dvy + 40;
		} else if (otherY > getCenterY()) {
			dvy = dvy - 40;
		}
		if (pushHorizontal) {
			velX = velX + dvx;
		}
		if (pushVertical) {
			velY = velY + dvy;
		}
		// Clamped after the change, so a push can never leave velocity beyond 256 either way.
		if (velX < -256)
			velX = -256;
		if (velX > 256)
			velX = 256;
		if (velY < -256)
			velY = -256;
		if (velY > 256)
			velY = 256;
		if (pushHorizontal) {
			posX = lastX;
		}
		if (pushVertical) {
			posY = lastY;
		}
	}

	public boolean isLeftTeam() {
		if (team < 6)
			return true;
		else
			return false;
	}

	public boolean isSecondTeam() {
		if (team >= 6 && team < 12)
			return true;
		else
			return false;
	}

	public int getTeam() {
		return team;
	}

	/**
	 * With the puck in gameType 0 the answer is fixed by team; otherwise it is true when facing 2
	 * to 6, the south half, and isAheadOfPlayer covers 7, 0 and 1.
	 */
	public boolean isPassing(TournamentScreen puck) {
		boolean result = false;
		if (hasPuck(puck) && gameType == 0) {
			if (isLeftTeam()) {
				result = false;
			} else {
				result = true;
			}
		} else if (hasPuck(puck) && (direction < 7 && direction > 1)) {
			result = true;
		}
		return result;
	}

	public boolean isAheadOfPlayer(TournamentScreen puck) {
		boolean result = false;
		if (hasPuck(puck) && gameType == 0) {
			if (isLeftTeam()) {
				result = true;
			} else {
				result = false;
			}
		} else if (hasPuck(puck) && (direction >= 7 || direction <= 1)) {
			result = true;
		}
		return result;
	}

	public int getCenterX() {
		return (posX >> 4) + width / 2;
	}

	public int getCenterY() {
		return (posY >> 4) + height / 2;
	}

	public int getPrevCenterX() {
		return (lastX >> 4) + width / 2;
	}

	public int getPrevCenterY() {
		return (lastY >> 4) + height / 2;
	}

	/**
	 * Centre after dt at current velocity, for example dt 22 and velX 256 add 28 pixels, clamped
	 * to the movement bounds in pixels.
	 */
	public int predictX(int dt) {
		int predicted = getCenterX() + dt * velX / 200;
		if (minX >> 4 > predicted)
			predicted = minX >> 4;
		if (maxX >> 4 < predicted)
			predicted = maxX >> 4;
		return predicted;
	}

	public int predictY(int dt) {
		int predicted = getCenterY() + dt * velY / 200;
		if (minY >> 4 > predicted)
			predicted = minY >> 4;
		if (maxY >> 4 < predicted)
			predicted = maxY >> 4;
		return predicted;
	}

	/**
	 * Stick point used to carry the puck: a quarter or a third of the width ahead of the centre by
	 * facing; getFrontCenterY gives the matching vertical shift.
	 */
	public int getFrontCenterX() {
		int x = getCenterX();
		switch (direction) {
		case 0:
			x = x + width / 4;
			break;
		case 6:
			x = x - width / 3;
			break;
		case 2:
			x = x + width / 3;
			break;
		case 4:
			x = x - width / 4;
			break;
		case 1:
			x = x + width / 4;
			break;
		case 7:
			x = x - width / 4;
			break;
		case 3:
			x = x + width / 4;
			break;
		case 5:
			x = x - width / 4;
			break;
		default:
			break;
		}
		return x;
	}

	public int getFrontCenterY() {
		int y = getCenterY();
		switch (direction) {
		case 0:
			y = y - height / 8;
			break;
		case 6:
			y = y + height / 5;
			break;
		case 2:
			y = y + height / 6;
			break;
		case 4:
			y = y + height / 3;
			break;
		case 1:
			y = y - height / 8;
			break;
		case 7:
			y = y - height / 8;
			break;
		case 3:
			y = y + height / 5;
			break;
		case 5:
			y = y + height / 5;
			break;
		default:
			break;
		}
		return y;
	}

	public void setHidden(boolean value) {
		this.hidden = value;
	}

	/**
	 * Top-left corner in whole pixels.
	 */
	public int getPosX() {
		return posX >> 4;
	}

	public int getPosY() {
		return posY >> 4;
	}

}
