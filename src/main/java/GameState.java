/**
 * Drives the player character: each update tick applies the shared pendingMove code to the current
 * action, then steps that action (idle, walking, jumping, falling, floating, down or dying),
 * advances the animation and checks for death. Collisions are probed tile by tile through
 * Level.tiles and Level.tileTypes by isPathClear, isStanding and isOnLadder, and position changes
 * go through Sprite.moveTo, whose prevX/prevY let a blocked step be rolled back. setAction
 * switches actions together with their frame sequences and counters, while spawn and loseLife put
 * the player back at the stored start point. The bubble sprite is owned here and launched by
 * showBubble from the player's position and facing.
 */
public class GameState extends Sprite
{

  /**
   * lives, score, pendingMove, maxHold and relics are static, so every instance shares them and
   * respawns keep them.
   */
  public static byte lives = 3;
  /**
   * Index into jumpSteps. A jump starts it above the table and counts it down while rising, and a
   * fall counts it up from where it stands. Values at or past jumpSteps.length mean a pause with
   * no movement while rising and the fastest drop while falling.
   */
  public byte stepIndex = 0;
  /**
   * -1 while the animation runs. Once the dying sequence ends, it holds the ticks left before
   * loseLife, and the frame is frozen meanwhile.
   */
  public byte blinkTimer = -1;
  public static byte pendingMove = -1;
  public static short score = 0;
  public short holdTime = 0;
  public static short maxHold = 100;
  /**
   * Vertical step counts per tick, each multiplied by 4 pixels. Rising reads them from index 4
   * down to 0 (12, 8, 8, 8, 4, so 40 px in all), and falling reads them upward and then uses 5 (20
   * px) past the end.
   */
  public static byte[] jumpSteps =
      {1, 2, 2, 2, 3};

  /**
   * Horizontal orientation, 1 or -1, that picks the right- or left-hand sequences and keeps that
   * orientation while direction is 0 during straight vertical motion.
   */
  public byte facing = 1;
  /**
   * Projectile sprite owned by the player. It is created hidden, and showBubble places and shows
   * it.
   */
  public Sprite bubble = null;
  /**
   * When set, the action's normal sequence is restored as soon as the running sequence wraps.
   */
  public boolean queued = false;
  /**
   * Raises bubble damage and duration in showBubble. resetGame and loseLife set it back to 0.
   */
  public byte bubblePower = 0;
  /**
   * Landing ticks left in a fall, set to 2. Air steering also requires it to still be 2, so
   * steering stops at the first touchdown.
   */
  public byte bounces = 0;
  public static byte relics = 0;
  /**
   * Kept in the saved game by GameResources.saveGame and loadGame.
   */
  public static byte stage = 0;
  public short time = 0;
  public static byte level = 0;

  /**
   * Uses image index - 1 with a 28×28 frame, and the bubble is kind 11 on image 8 with 10×10
   * frames. Both images must already be in GameResources.sprites because the Sprite constructor
   * reads their widths.
   */
  public GameState(byte index)
  {
    super(index, (byte) (index - 1), 0, 0, (byte) 28, (byte) 28, (byte) -1,
          (byte) -1, (short) 100, (short) 0, (short) 0);
    this.bubble = new Sprite((byte) 11, (byte) 8, 0, 0, (byte) 10, (byte) 10,
                             (byte) 8, (byte) 0, (short) 0, (short) 0,
                             (short) 0);
    this.bubble.shown = false;
  }

  /**
   * Stores the given point as the respawn point for loseLife, even if moveTo rejects an
   * out-of-range coordinate, and shows the player idle facing right. The hit box is inset 3 px on
   * each side and is 3 px short of the full height, so 22×25 for the 28×28 frame.
   */
  public void spawn(int x, int y)
  {
    moveTo(x, y);
    this.startX = x;
    this.startY = y;
    shown = true;
    stepIndex = 0;
    setFrame(this, (byte) 4, true);
    direction = 1;
    facing = direction;
    setOffset(3, 0, (byte) (width - 6), (byte) (height - 3));
    setAction((byte) 0);
  }

  /**
   * Restores a new-game state. Health goes to 50 here, not the 100 the constructor passes.
   */
  public void resetGame()
  {
    lives = 3;
    health = 50;
    score = 0;
    super.counter = 0;
    relics = 0;
    bubblePower = 0;
  }

  public boolean isPathClear()
  {
    int pointAX = 0;
    int pointAY = 0;
    int pointBX = 0;
    int pointBY = 0;
    switch (direction) {
      case -1:
        // For a rising jump facing left, the probe is a vertical segment on the left edge from 3/4
        // to 1/2 of the height above the feet, for example posY-21 to posY-14 at height 28.
        if (action == 3) {
          pointAX = super.posX;
          pointAY = super.posY - (height >> 1) - (height >> 2);
          pointBX = pointAX;
          pointBY = super.posY - (height >> 1);
        }
        else if (action == 6 || action == 7) {
          pointAX = super.posX + 4;
          pointAY = super.posY - (height >> 1) - (height >> 2);
          pointBX = pointAX;
          pointBY = super.posY - 6;
        }
        else if (action == 5) {
          // For a leftward fall, both probes sit at the left edge on the feet line.
          pointAX = super.posX;
          pointAY = super.posY;
          pointBX = pointAX;
          pointBY = pointAY;
        }
        else {
          pointAX = super.posX;
          pointAY = super.posY - (height >> 1);
          pointBX = pointAX;
          pointBY = pointAY;
        }
        break;
      case 0:
        if (action == 3 || action == 6) {
          pointAX = super.posX + 4;
          pointAY = super.posY - height + 6;
          pointBX = super.posX + (width >> 1) + (width >> 2);
          pointBY = pointAY;
        }
        else {
          return true;
        }
        break;
      case 1:
        if (action == 3) {
          // Rightward probes sit at 3/4 of the width (posX + 21 for width 28). For falls and
          // walking they are 4 px further out, so they look just past the body.
          pointAX = super.posX + (width >> 1) + (width >> 2);
          pointAY = super.posY - (height >> 1) - (height >> 2);
          pointBX = pointAX;
          pointBY = super.posY - (height >> 1);
        }
        else if (action == 6 || action == 7) {
          pointAX = super.posX + (width >> 1) + (width >> 2);
          pointAY = super.posY - (height >> 1) - (width >> 2);
          pointBX = pointAX;
          pointBY = super.posY - 6;
        }
        else if (action == 5) {
          pointAX = super.posX + (width >> 1) + (width >> 2) + 4;
          pointAY = super.posY;
          pointBX = pointAX;
          pointBY = super.posY - (height >> 1);
        }
        else {
          pointAX = (super.posX + (width >> 1) + (width >> 2)) + 4;
          pointAY = super.posY - (height >> 1);
          pointBX = pointAX;
          pointBY = pointAY;
        }
        break;
    }

    byte obstacleA = Level.tiles[ Level.tileIndexAt(pointAX,
        pointAY)];
    byte obstacleB = Level.tiles[ Level.tileIndexAt(pointBX,
        pointBY)];
    // Tile code 0 is empty, and tileTypes is indexed by code - 1.
    if (obstacleA == 0 && obstacleB == 0) {
      return true;
    }
    else {
      if (obstacleA > 0 &&
          (Level.tileTypes[obstacleA - 1] == 0 ||
           Level.tileTypes[obstacleA - 1] == 2)) {
        return false;
      }
      if (obstacleB > 0 &&
          (Level.tileTypes[obstacleB - 1] == 0 ||
           Level.tileTypes[obstacleB - 1] == 2)) {
        return false;
      }

      return true;
    }
  }

  /**
   * Checks the tiles at foot level under 1/4 and 3/4 of the width (posX + 7 and posX + 21 for
   * width 28). Any non-empty tile whose type isn't 3 supports the player, so type-3 tiles don't
   * hold the player up.
   */
  public boolean isStanding()
  {
    byte rightObstacle =
        Level.tiles[ Level.tileIndexAt( (super.posX + (width >>
        1)) + (width >> 2), super.posY)];
    byte leftObstacle = Level.tiles[ Level.tileIndexAt( super.posX + (width >> 2),
        super.posY)];
    if (rightObstacle == 0 && leftObstacle == 0) {
      return false;
    }
    else {
      if (rightObstacle > 0 && Level.tileTypes[rightObstacle - 1] != 3) {
        return true;
      }
      if (leftObstacle > 0 && Level.tileTypes[leftObstacle - 1] != 3) {
        return true;
      }

      return false;
    }
  }

  /**
   * Tests only the tile under the centre of the feet for type 2. update treats a hit as fatal.
   */
  public boolean isOnLadder()
  {
    byte obstacle =
        Level.tiles[ Level.tileIndexAt(super.posX + (width >> 1),
        super.posY)];
    return obstacle > 0 && Level.tileTypes[obstacle - 1] == 2;
  }

  /**
   * Action codes are 0 idle, 1/2 walk left/right, 3 jump, 5 fall, 6 float, 7 fall after float, 8
   * dying and 10 down. Codes 1 and 2 change nothing here because update sets walking directly, and
   * 9 or unknown codes are ignored.
   */
  public void setAction(byte action)
  {
    switch (action) {
      case 0:
        this.action = 0;
        this.direction = this.facing;
        this.stepIndex = 0;
        this.bounces = 0;
        if (this.direction == 1) {
          setFrame(this, (byte) 4, true);
        }
        else {
          setFrame(this, (byte) 5, true);
        }
        break;
      case 1:
      case 2:
        break;
      case 3:
        // Starts at 6, so the first two ticks (indexes 6 and 5, past the table) show sequence 6/7
        // without moving, and the rise begins at index 4.
        this.stepIndex = (byte) (jumpSteps.length + 1);
        this.bounces = 2;
        this.action = 3;
        break;
      case 5:
        this.action = 5;
        if (this.facing == 1) {
          setFrame(this, (byte) 2, true);
        }
        else {
          setFrame(this, (byte) 3, true);
        }
        this.bounces = 2;
        break;
      case 6:
        // Float lasts maxHold ticks, for example 100, before update switches to action 7.
        this.holdTime = maxHold;
        this.action = 6;
        this.bounces = 2;
        if (this.facing == 1) {
          setFrame(this, (byte) 2, true);
        }
        else {
          setFrame(this, (byte) 3, true);
        }
        break;
      case 7:
        {
          this.holdTime = 0;
          this.action = 7;
          this.bounces = 2;
          if (this.facing == 1) {
            setFrame(this, (byte) 2, true);
          }
          else {
            setFrame(this, (byte) 3, true);
          }
        }
        break;
      case 8:
        this.action = 8;
        setFrame(this, (byte) 16, true);
        break;
      case 9:
      default:
        break;
      case 10:
        if (this.direction == 1) {
          setFrame(this, (byte) 10, true);
        }
        else {
          setFrame(this, (byte) 11, true);
        }
        // Shrinks the hit box to 5 px tall. It stays that way until setOffset runs again, as it
        // does in spawn.
        setOffset(3, 0, (byte) (this.width - 6), (byte) 5);
        this.action = 10;
    }
  }

  /**
   * One game tick: apply pendingMove, step the current action, then advance the animation, finish
   * the dying blink and check for death. pendingMove is only read here and is cleared only by
   * loseLife, so a held move repeats every tick. Early returns on a blocked jump or a landing skip
   * the animation and death checks for that tick, and any exception ends the tick silently.
   */
  public void update()
  {
    try {
      if (pendingMove != -1 && action != 8) {
        switch (pendingMove) {
          // move right
          case 0:
            {
              if (action != 6 && action != 7) {
                if (action == 3 || action == 5 || action == 7) {
                  // Air steering requires bounces to still be 2 and stepIndex to be below 4
                  // (jumpSteps.length - 1), or, in a fall, stepIndex to have reached 5. A jump
                  // starting at 6 can therefore first be steered on its fourth tick, when
                  // stepIndex is 3.
                  if (this.bounces == 2 &&
                      (this.stepIndex < jumpSteps.length - 1 ||
                       (this.action == 5 && this.stepIndex >= jumpSteps.length))) {
                    moveTo(super.posX + 4, super.posY);
                    this.direction = 1;
                    this.facing = this.direction;
                    if (!isPathClear()) {
                      // Undoes the 4 px step by restoring prevX, which moveTo has just set to the
                      // x before the step.
                      moveTo(this.prevX, super.posY);
                    }
                    setFrame(this, (byte) 2, false);
                  }
                }
                else {
                  // On the ground a right move only switches to walking; the step itself happens
                  // in the action switch below. The sequence restarts only when coming from
                  // another action, so a held key keeps the walk animation running.
                  if (this.action != 2) {
                    setFrame(this, (byte) 0, true);
                  }
                  else {
                    setFrame(this, (byte) 0, false);
                  }
                  this.direction = 1;
                  this.facing = this.direction;
                  this.action = 2;
                }
              }
              else {
                // While floating, the sideways step is taken unprobed, and the float step below
                // rolls it back to prevX/prevY if it is blocked.
                moveTo(super.posX + 4, super.posY);
                setFrame(this, (byte) 2, false);
                this.direction = 1;
                this.facing = this.direction;
              }
              break;
            }
            // move left
          case 1:
            {
              if (action == 6 || action == 7) {
                moveTo(super.posX - 4, super.posY);
                this.direction = -1;
                this.facing = this.direction;
                setFrame(this, (byte) 3, false);
              }
              else if (action == 3 || action == 5) {
                if (this.bounces == 2 &&
                    (this.stepIndex < jumpSteps.length - 1 ||
                     (this.action == 5 && this.stepIndex >= jumpSteps.length))) {
                  moveTo(super.posX - 4, super.posY);
                  this.direction = -1;
                  this.facing = this.direction;
                  if (!isPathClear()) {
                    moveTo(this.prevX, super.posY);
                  }
                  setFrame(this, (byte) 3, false);
                }
              }
              else {
                if (this.action != 1) {
                  setFrame(this, (byte) 1, true);
                }
                else {
                  setFrame(this, (byte) 1, false);
                }
                this.direction = -1;
                this.facing = this.direction;
                this.action = 1;
              }
              break;
            }
            // up / jump
          case 2:
            {
              if (this.action == 6) {
                moveTo(super.posX, super.posY - 8);
                if (super.posY < 0) {
                  moveTo(super.posX, 0);
                }
                this.direction = 0;
              }
              else if (this.action == 1) {
                this.facing = this.direction;
                setFrame(this, (byte) 3, false);
                setAction( (byte) 3);
              }
              else if (this.action == 2) {
                this.facing = this.direction;
                setFrame(this, (byte) 2, false);
                setAction( (byte) 3);
              }
              else if (action == 3 || action == 5 || action == 7) {
              }
              else {
                this.facing = this.direction;
                if (this.direction == 1) {
                  setFrame(this, (byte) 2, false);
                }
                else {
                  setFrame(this, (byte) 3, false);
                }
                this.direction = 0;
                setAction( (byte) 3);
              }
              break;
            }
            // down
          case 3:
            {
              // Down while floating sinks 4 px, or ends the float once the player is standing.
              if (this.action == 6) {
                if (!isStanding()) {
                  moveTo(super.posX, super.posY + 4);
                  this.direction = 0;
                }
                else {
                  setAction( (byte) 0);
                }
              }
              else if (this.action == 0 || this.action == 1 ||
                       this.action == 2) {
                setAction( (byte) 10);
              }
              break;
            }
            // jump left
          case 5:
            {
              // While floating, moves 8 px up and 4 px left, unprobed here, like the rightward
              // case below.
              if (this.action == 6) {
                moveTo(super.posX - 4, super.posY - 8);
                this.direction = -1;
                this.facing = this.direction;
                setFrame(this, (byte) 3, false);
              }
              else if (this.action == 3 || this.action == 5 ||
                       this.action == 7) {
                if (this.bounces == 2 &&
                    (this.stepIndex < jumpSteps.length - 1 ||
                     (this.action == 5 && this.stepIndex >= jumpSteps.length))) {
                  moveTo(super.posX - 4, super.posY);
                  this.direction = -1;
                  this.facing = this.direction;
                  if (!isPathClear()) {
                    moveTo(this.prevX, super.posY);
                  }
                  setFrame(this, (byte) 3, false);
                }
              }
              else {
                this.direction = -1;
                this.facing = this.direction;
                setFrame(this, (byte) 3, false);
                setAction( (byte) 3);
              }
              break;
            }
            // jump right
          case 6:
            {
              if (this.action != 6) {
                if (this.action != 3 && this.action != 5 && this.action != 7) {
                  this.direction = 1;
                  this.facing = this.direction;
                  setFrame(this, (byte) 2, false);
                  setAction( (byte) 3);
                }
                else if (this.bounces == 2 &&
                         (this.stepIndex < jumpSteps.length - 1 ||
                          (this.action == 5 &&
                           this.stepIndex >= jumpSteps.length))) {
                  moveTo(super.posX + 4, super.posY);
                  this.direction = 1;
                  this.facing = this.direction;
                  if (!isPathClear()) {
                    moveTo(this.prevX, super.posY);
                  }
                  setFrame(this, (byte) 2, false);
                }
              }
              else {
                moveTo(super.posX + 4, super.posY - 8);
                this.direction = 1;
                this.facing = this.direction;
                setFrame(this, (byte) 2, false);
              }
              break;
            }
        }
      }
      switch (action) {
        case 0:
          {
            // Re-applies the current position so prevX/prevY match it, and a later rollback to
            // prev doesn't move the player back.
            moveTo(super.posX, super.posY);
            break;
          }
          // LEFT
        case 1:
          {
            if (isPathClear()) {
              // Walking moves 8 px per tick after a clear probe. With no floor underneath, it
              // becomes a straight-down fall from stepIndex 0, whose drops run 4, 8, 8, 8, 12 and
              // then 20 px.
              moveTo(super.posX - 8, super.posY);
              if (!isStanding()) {
                this.facing = this.direction;
                this.stepIndex = 0;
                setAction( (byte) 5);
                if (this.direction == 1) {
                  setFrame(this, (byte) 2, false);
                }
                else {
                  setFrame(this, (byte) 3, false);
                }
                this.direction = 0;
              }
            }
            else {
              setAction( (byte) 0);
            }
            break;
          }
          // RIGHT
        case 2:
          {
            if (isPathClear()) {
              moveTo(super.posX + 8, super.posY);
              if (!isStanding()) {
                this.facing = this.direction;
                this.stepIndex = 0;
                setAction( (byte) 5);
                if (this.facing == 1) {
                  setFrame(this, (byte) 2, true);
                }
                else {
                  setFrame(this, (byte) 3, true);
                }
                this.direction = 0;
              }
            }
            else {
              setAction( (byte) 0);
            }
            break;
          }
          // JUMP
        case 3:
          {

            if (this.stepIndex >= jumpSteps.length) {
              if (this.facing == 1) {
                setFrame(this, (byte) 6, true);
              }
              else {
                setFrame(this, (byte) 7, true);
              }
              moveTo(super.posX, super.posY);
            }
            else {
              if (this.facing == 1) {
                setFrame(this, (byte) 2, false);
              }
              else {
                setFrame(this, (byte) 3, false);
              }
              // go up
              if (this.direction == 0) {
                // Rises by jumpSteps[stepIndex] × 4 px, plus 4 px sideways for a directional jump.
                moveTo(super.posX, super.posY - jumpSteps[this.stepIndex] * 4);
              }
              // to the right
              else if (this.direction == 1) {
                moveTo(super.posX + 4,
                       super.posY - jumpSteps[this.stepIndex] * 4);
              }
              // or to the left
              else if (this.direction == -1) {
                moveTo(super.posX - 4,
                       super.posY - jumpSteps[this.stepIndex] * 4);
              }
            }
            // A blocked probe ends the rise: the fall starts at the current stepIndex, the
            // horizontal part of the step is undone, and the drop is straight down.
            if (!isPathClear()) {
              setAction( (byte) 5);
              moveTo(this.prevX, super.posY);
              this.direction = 0;
              return;
            }
            else {
              // Once index 0 has been used, the fall starts from index 0.
              this.stepIndex--;
              if (this.stepIndex < 0) {
                this.stepIndex = 0;
                setAction( (byte) 5);
              }
            }
            break;
          }
          // FALL
        case 5:
          {
            byte stepSize;
            if (this.stepIndex < jumpSteps.length) {
              stepSize = jumpSteps[this.stepIndex];
            }
            else {
              stepSize = 5;
            }
            // A blocked probe during a sideways fall pushes the player 4 px back and makes the
            // fall vertical, leaving facing on the old direction.
            if (!isPathClear()) {
              if (this.direction == -1) {
                moveTo(super.posX + 4, super.posY);
                this.facing = this.direction;
                this.direction = 0;
              }
              else if (this.direction == 1) {
                moveTo(super.posX - 4, super.posY);
                this.facing = this.direction;
                this.direction = 0;
              }
            }
            short y = Level.tileIndexAt(super.posX + (width >> 1), super.posY);
            // Landing requires the feet to be exactly on the top edge that Level.tileTop gives for
            // the tile under the feet centre. With bounces at 2, the landing frame shows for two
            // ticks: the first drops bounces to 1, and the second drops it to 0 and switches to
            // idle.
            if (isStanding() && Level.tileTop(y) == super.posY) {
              if (this.facing == 1) {
                setFrame(this, (byte) 8, true);
              }
              else {
                setFrame(this, (byte) 9, true);
              }
              moveTo(super.posX, super.posY);
              this.bounces--;
              if (this.bounces <= 0) {
                setAction( (byte) 0);
                return;
              }
            }
            else {
              if (this.direction == 0) {
                moveTo(super.posX,
                       super.posY +
                       4 *
                       stepSize);
              }
              else if (this.direction == 1) {
                moveTo( (super.posX + 4),
                       super.posY +
                       4 *
                       stepSize);
              }
              else if (this.direction == -1) {
                moveTo( (super.posX - 4),
                       super.posY +
                       4 *
                       stepSize);
              }
              // stepIndex stops at 11. From index 5 on, the drop stays 20 px per tick.
              if (this.stepIndex <=
                  jumpSteps.length + 5) {
                this.stepIndex++;
              }
            }
            break;
          }
          // FLOAT
        case 6:
          {
            // Each tick uses one holdTime and sinks 4 px unless the player has landed. If the sink
            // runs into a blocking tile it moves up 8, a net rise of 4, and a blocked input step
            // is rolled back first.
            if (this.holdTime > 0) {
              this.holdTime--;
              if (!isPathClear()) {
                moveTo(this.prevX, this.prevY);
              }
              short y = Level.tileIndexAt(super.posX + (width >> 1), super.posY);
              if (! (isStanding() && Level.tileTop(y) == super.posY)) {
                moveTo(super.posX, super.posY + 4);
                if (!isPathClear()) {
                  moveTo(super.posX, super.posY - 8);
                }
              }
            }
            else {
              setAction( (byte) 7);
            }
            break;
          }
          // FALL AFTER FLOATING
        case 7:
          {
            // Falls 4 px per tick and goes straight to idle on landing, with no bounce ticks.
            if (!isPathClear()) {
              moveTo(this.prevX, this.prevY);
            }
            short y = Level.tileIndexAt(super.posX + (width >> 1), super.posY);
            if (isStanding() && Level.tileTop(y) == super.posY) {
              setAction( (byte) 0);
              return;
            }
            else {
              moveTo(super.posX, super.posY + 4);
              if (!isPathClear()) {
                moveTo(super.posX, super.posY - 8);
              }
            }
            break;
          }
      } // end state switch

      // Starts true so that frozen ticks during the blink count as finished.
      boolean finished = true;
      if (this.blinkTimer == -1) {
        finished = advanceFrame(this);
      }
      // The tick the dying sequence wraps sets 3 and counts down to 2 at once. The next two ticks
      // reach 0 and call loseLife, so the last frame holds for three ticks in all.
      if (finished && this.blinkTimer == -1 && action == 8) {
        this.blinkTimer = 3;
      }
      if (this.blinkTimer > 0) {
        this.blinkTimer--;
      }
      if (action == 8 && this.blinkTimer == 0) {
        this.blinkTimer = -1;
        loseLife();
      }
      if (this.queued && finished) {
        switch (action) {
          case 0:
            if (this.facing == -1) {
              setFrame(this, (byte) 5, true);
            }
            else {
              setFrame(this, (byte) 4, true);
            }
            break;
          case 1:
            setFrame(this, (byte) 1, true);
            break;
          case 2:
            setFrame(this, (byte) 0, true);
            break;
          case 3:
          case 5:
          case 6:
          case 7:
            if (this.facing == -1) {
              setFrame(this, (byte) 3, true);
            }
            else {
              setFrame(this, (byte) 2, true);
            }
            break;
          default: break;
        }
        this.queued = false;
      }
      // Dying starts when the tile under the feet centre is type 2 or the feet are within half a
      // tile width of the map bottom. moveTo clamps a drop past the bottom to mapHeight -
      // tileHeight/2, which passes this test when tileHeight >> 1 is no more than tileWidth >> 1.
      if (action != 8 &&
          (isOnLadder() ||
           super.posY >= Level.mapHeight - (Level.tileWidth >> 1))) {
        setAction( (byte) 8);
        GameResources.playSound(9);
      }
    }
    catch (Exception ex) {
    }

  }

  /**
   * Costs a life and respawns at the stored start point with health 50 and bubblePower 0.
   * pendingMove is cleared so that a move from before the death isn't replayed on the new life.
   */
  public void loseLife()
  {
    lives--;
    health = 50;
    this.bubblePower = 0;
    setAction( (byte) 0);
    super.counter = 0;
    spawn(this.startX, this.startY);
    pendingMove = -1;
  }

  /**
   * bubblePower picks the bubble's frame sequence, so frames[10] needs one sequence per value.
   */
  public void showBubble()
  {
    bubble.state = 8;
    // Damage is (bubblePower + 1) × 10 passed through a byte: 10 at power 0 and 120 at power 11,
    // while power 12 wraps to -126.
    bubble.damage = (short) (byte) ((bubblePower + 1) * 10);
    bubble.direction = this.facing;
    // Starts at the player's horizontal centre (posX + 14 for width 28), 5 px further left when
    // facing left, and a quarter of the height (7 px) above the feet.
    bubble.startX = bubble.posX = super.posX + (width >> 1);
    if (bubble.direction == -1) {
      bubble.startX = bubble.posX = bubble.startX - 5;
    }
    bubble.startY = bubble.posY = super.posY - (height >> 2);
    setFrame(bubble, bubblePower, true);
    // Lifetime is 60 at power 0, plus 20 per level.
    bubble.duration = (short) (40 + (bubblePower + 1) * 20);
    bubble.shown = true;
    // The player switches to a firing sequence: 12 right and 13 left on the ground, 14 right and
    // 15 left in the air. Other actions keep their sequence.
    switch (action) {
      case 0:
        if (facing == -1) {
          setFrame(this, (byte) 13, true);
        }
        else {
          setFrame(this, (byte) 12, true);
        }
        break;
      case 1:
        setFrame(this, (byte) 13, true);
        break;
      case 2:
        setFrame(this, (byte) 12, true);
        break;
      case 3:
      case 5:
      case 6:
      case 7:
        if (facing == -1) {
          setFrame(this, (byte) 15, true);
        }
        else {
          setFrame(this, (byte) 14, true);
        }
        break;
      default: break;
    }
  }

}
