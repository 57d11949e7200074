/*
 * Runs one round of a grid puzzle on a 6x6 board of cells: it builds lanes from a level record,
 * moves linked chains of items along each lane every frame, lets the player pick two items to
 * combine, and carries each finished item up a scroll bar to a waiting kid for points. The owner
 * calls update and paint once per frame; update dispatches on state, and setState pushes the state
 * it leaves onto a two-entry stack that setPaused(false) and updateFinish pop. A new screen goes
 * from state 1 (sprite loading) to 2 (resetGame and buildLevel) to 3 (play), with 4 for pause, 6
 * and 7 for the lane clear-out and finish animation, and 5 for the end-of-level script. Both
 * update and paint read the same public fields, and AlbeVio.accumulatedTime serves as the
 * millisecond clock for every deadline.
 */
package unnamed;

import AlbeVio.AlbeVio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Scene, FrameGroups
{
    /**
     * The last three pressed key codes, oldest first; handleKey shifts them left on each press,
     * and only the three-key sequence check reads them.
     */
    public int recentKeys[];
    /**
     * The state number update dispatches on: 1 load sprites, 2 start play, 3 play, 4 pause, 5
     * end-of-level script, 6 clear a stuck lane, 7 finish animation.
     */
    public int state;
    /**
     * Set on every state change so each state handler can run its one-time setup on its first call
     * and skip it afterwards.
     */
    public boolean firstFrame;
    public boolean paused;
    /**
     * Frames left in the finish animation; updateFinish sets it to 125 on its first frame.
     */
    public int countdown;
    /**
     * X of each of the three kid slots, and the x the scroll bar slides toward when delivering to
     * that kid.
     */
    public static int kidX[] = {
        18, 48, 74
    };
    /**
     * Y where each kid stops walking; a delivery lands once the bar passes this value minus 38.
     */
    public static int kidY[] = {
        192, 192, 192
    };
    /**
     * The 36 cell type bytes of the level record, row by row, which buildLevel turns into cells.
     */
    public byte levelData[];
    /**
     * Per lane, the milliseconds one lane step takes; updatePlaying recomputes it every frame.
     */
    public int tickDelays[];
    /**
     * Per lane, milliseconds not yet spent on whole steps, carried from frame to frame.
     */
    public long tickAccumulators[];
    /**
     * The 36 board cells; index is row * 6 + column, so +6 and -6 move down and up a row, +1 and
     * -1 right and left.
     */
    public Cell cells[];
    /**
     * Lanes found by buildLevel, one per start cell of type 7, 8 or 9; the per-lane arrays hold
     * three entries.
     */
    public int laneCount;
    /**
     * The front item of each lane; following prev from it walks back toward the tail.
     */
    public Item laneHeads[];
    /**
     * The last item of each lane; following next from it walks forward to the head.
     */
    public Item laneTails[];
    /**
     * Per lane, a bit set of item types the lane takes: type t may be dealt there only when bit t
     * is set.
     */
    public byte laneMasks[];
    /**
     * The first track cell of each lane, as returned by getSpawnCell.
     */
    public Cell laneStarts[];
    /**
     * Direction each lane leaves its start cell in, coded as in nextDirection: 0 down, 1 up, 2
     * left, 3 right.
     */
    public int laneStartDirs[];
    /**
     * Speed level from 0 to 99; higher values shorten the lane tick delays. Endless mode derives
     * it from delivered.
     */
    public int levelProgress;
    /**
     * Cell index under the cursor, 0 to 35; 8 is row 1, column 2.
     */
    public int cursorIndex;
    /**
     * Scratch list of indices shuffled by spawnItems and resetGame; its 34 entries match laneTotal
     * 5 times 6 plus 4.
     */
    public int orderBuffer[];
    /**
     * Types waiting to be dealt by spawnItems, -1 marking an empty slot.
     */
    public byte typeBuffer[];
    /**
     * For each waiting entry in typeBuffer, the laneOpen index of the group it came from, passed
     * as the first Item argument.
     */
    public int laneBuffer[];
    /**
     * Five counters from the level record: an entry at 0 adds its group of six items every spawn
     * round, other entries count down by the groups spawned, and 255 never counts down.
     */
    public int laneOpen[];
    /**
     * Lane whose front item failed to step; state 6 clears out its items.
     */
    public int stuckLane;
    public Sprite hudLabel;
    public Sprite timerLabel;
    /**
     * Six level record bytes; only whether each is zero matters, a nonzero entry i enabling
     * special kind 101 + i.
     */
    public int specialWeights[];
    /**
     * The enabled special kinds, valid in the first specialCount entries.
     */
    public int specialKinds[];
    /**
     * Items delivered this level; updateScoreText ends a career level when it reaches
     * deliveriesNeeded.
     */
    public int delivered;
    public int deliveriesNeeded;
    /**
     * The two most recent states left by setState, popped by setPaused(false) and updateFinish.
     */
    public int stateStack[];
    /**
     * Index of the top of stateStack, -1 when empty and never above 1.
     */
    public int stackTop;
    /**
     * Spawn groups between bonus pickups: deliveriesNeeded / 6, but at least 1.
     */
    public int pickupInterval;
    /**
     * Groups spawned since the last pickup batch.
     */
    public int pickupCounter;
    /**
     * Per lane end, the index of its end piece cell, in the order buildLevel meets them row by
     * row.
     */
    public int laneEndIdx[];
    /**
     * Per lane end, the index of the neighbouring track cell that the end piece marks as the
     * lane's end.
     */
    public int laneLastIdx[];
    /**
     * One sprite per lane, shown and animated only while the lane's front item sits on the end
     * cell.
     */
    public Sprite laneEffects[];
    public static final int thresholdTable[] = {
        100, 0, 150, 1, 200, 2, 250, 3
    };
    public Animation laneEffectAnims[];
    /**
     * The item under the cursor, or null; updatePlaying refills a null from the cursor cell.
     */
    public Item selectedItem;
    /**
     * The first item chosen with the pick key; it blinks while held.
     */
    public Item heldItem;
    /**
     * The second chosen item, combined with heldItem by updatePlaying on its next frame.
     */
    public Item targetItem;
    /**
     * How many laneOpen entries spawnItems scans; resetGame sets it to 5.
     */
    public int laneTotal;
    /**
     * Number of spawnItems calls so far; spawnKid compares laneOpen entries with it.
     */
    public int refreshCount;
    /**
     * Item groups spawned so far, one per open laneOpen entry per round.
     */
    public int spawnCount;
    public int specialCount;
    /**
     * Set when a pickup of kind 107 is lifted out of its lane; the bonus flag is only awarded with
     * it.
     */
    public boolean bonusCollected;
    /**
     * The six type values from Item.SLOT_INDEX in random order, one per pickup.
     */
    public int shuffleOrder[];
    /**
     * Next shuffleOrder entry to place; it stops at six pickups per level.
     */
    public int nextPickupSlot;
    /**
     * Per kid slot, a deadline on the AlbeVio.accumulatedTime clock in milliseconds.
     */
    public long kidTimers[];
    /**
     * Per kid slot, the item type the kid waits for, or -1 when the slot is free.
     */
    public int kidKind[];
    public Sprite kidSprites[];
    public Sprite kidBubbles[];
    public Sprite kidIcons[];
    /**
     * Per kid slot, the mode updateKids runs, from 0 to 4.
     */
    public int kidMode[];
    /**
     * Active kids; they sit in slots 0 to kidCount - 1.
     */
    public int kidCount;
    /**
     * Earliest time another kid may arrive.
     */
    public long nextSpawnTime;
    /**
     * Incremented per kid so consecutive kids use sprite frames 0 and 1 in turn.
     */
    public int spawnToggle;
    /**
     * Height in pixels of the blue bar drawn in a waiting kid's bubble; it grows by one each time
     * more than 3157 ms of waiting has built up.
     */
    public int kidBarLength[];
    public int kidBarTimer[];
    /**
     * Round-robin position in laneOpen from which spawnKid picks the next kid's wanted type.
     */
    public int spawnScanIndex;
    /**
     * Kids that received their item, copied into GameState by the end-of-level script.
     */
    public int happyKids;
    /**
     * Kids whose wait ran out, copied into GameState the same way.
     */
    public int angryKids;
    /**
     * Per kid slot, true until updateKids has run the entry actions of a newly set mode.
     */
    public boolean kidModeChanged[];
    public static final int HAPPY_TABLE[] = {
        100, 0, 200, 1, 300, 2
    };
    public static final int ANGRY_TABLE[] = {
        100, 0, 200, 1, 300, 2
    };
    public Animation happyAnims[];
    public Animation angryAnims[];
    public Sprite happyBadges[];
    public Sprite angryBadges[];
    /**
     * The finished item lifted out of its lane and carried by the scroll bar; lanes give up
     * another only while it is null.
     */
    public Item grabbedItem;
    /**
     * Slot of the kid the bar is heading to, or -1.
     */
    public int targetKid;
    /**
     * Whether the current delivery found a waiting kid; once true, the item stays where the kid
     * took it while the bar climbs back.
     */
    public boolean kidFound;
    /**
     * True while a delivery is under way.
     */
    public boolean levelActive;
    /**
     * Whether the scroll bar has been placed for the current delivery.
     */
    public boolean scrollStarted;
    /**
     * The y the scroll bar is moving toward.
     */
    public int scrollTarget;
    /**
     * False while the bar moves down to the item, true once it has reached it.
     */
    public boolean scrollLocked;
    public int score;
    /**
     * Time at which the last item was finished; setResultText measures the kid's time left from
     * it.
     */
    public long comboStart;
    /**
     * Bonus computed by setResultText for the next delivery and cleared by addScore.
     */
    public int comboCount;
    /**
     * While the clock is below this, every lane uses the slow tick delay.
     */
    public long slowUntil;
    /**
     * When the level is won, the end-of-level script waits until this time.
     */
    public long saveDelayUntil;
    /**
     * Marks that the level is ending and guards the single hand-off at the end of the lane
     * clear-out.
     */
    public boolean ending;
    /**
     * Current step of stepSequence; 6 and above leave the screen.
     */
    public int scriptStep;
    /**
     * Whether the level ended as won; it picks the result screen and gates the bonus flag.
     */
    public boolean levelWon;
    public Sprite board;
    /**
     * Head of a list of on-board items in ascending y, linked by sortedNext and rebuilt by every
     * paintField call.
     */
    public Item sortedHead;
    /**
     * maxDepth of the item most recently merged into.
     */
    public int combo;
    /**
     * The merge popup stays visible until this time while popupX and popupY drift one pixel per
     * paint.
     */
    public long popupUntil;
    public int popupX;
    public int popupY;
    /**
     * The kid result text stays visible until this time.
     */
    public long comboTextUntil;
    public int comboTextX;
    public int comboTextY;
    /**
     * One effect sprite per item removed by the lane clear-out.
     */
    public Sprite messageSprites[];
    /**
     * Whether any clear-out effect is still running.
     */
    public boolean anyMessageAlive;
    public Animation messageAnim;
    public static final int BONUS_TABLE[] = {
        0, 0, 10, 1, 20, 2, 30, 3
    };
    /**
     * Entries of messageSprites filled so far.
     */
    public int messageCount;
    /**
     * Bonus bits from the level record, cleared at load when GameState.badgeFlags already has any
     * of them.
     */
    public int bonusMask;
    /**
     * The bar that descends to a finished item and carries it away.
     */
    public Sprite scrollBar;
    /**
     * Tiles stacked above the scroll bar; only the first visibleCount are placed and drawn.
     */
    public Sprite scrollTiles[] = {
        null, null, null, null, null, null, null, null, null, null, 
        null, null, null, null, null, null
    };
    /**
     * How many scrollTiles currently fill the space above the bar.
     */
    public int visibleCount;
    /**
     * HUD strings read by paintHud; being static, they keep their last values between screens.
     */
    public static String popupText = "";
    public static String timeText = "";
    public static String comboText = "";
    public static String scoreText = "";
    public static String clockText = "";

    // Each method does nothing unless its key matches the entry in SplashScreen.lookupTable.
    public static int integrityKey0 = 53639;
    public static int integrityKey1 = 10962;
    public static int integrityKey2 = 57402;
    public static int integrityKey3 = 26942;
    public static int integrityKey4 = 53895;
    public static int integrityKey5 = 10009;
    public static int integrityKey6 = 21778;
    public static int integrityKey7 = 63440;

    /**
     * Leaves every array unallocated and enters state 1, so the first update only lets one loading
     * frame draw; loadSprites and resetGame size the arrays later.
     */
    public GameScreen()
    {
        recentKeys = (new int[] {
            0, 0, 0
        });
        state = 0;
        firstFrame = true;
        paused = false;
        levelData = null;
        tickDelays = null;
        tickAccumulators = null;
        cells = null;
        laneStarts = null;
        laneStartDirs = null;
        levelProgress = 0;
        cursorIndex = 8;
        hudLabel = null;
        timerLabel = null;
        laneEndIdx = new int[3];
        laneLastIdx = new int[3];
        laneEffects = null;
        laneEffectAnims = null;
        selectedItem = null;
        heldItem = null;
        targetItem = null;
        laneTotal = 1;
        refreshCount = 0;
        spawnCount = 0;
        shuffleOrder = null;
        nextPickupSlot = 0;
        specialKinds = null;
        grabbedItem = null;
        scrollStarted = false;
        scrollLocked = false;
        visibleCount = 0;
        scrollBar = null;
        laneHeads = null;
        laneTails = null;
        laneMasks = null;
        orderBuffer = null;
        typeBuffer = null;
        laneBuffer = null;
        laneOpen = null;
        stuckLane = 0;
        specialWeights = null;
        stateStack = (new int[] {
            -1, -1
        });
        stackTop = -1;
        specialCount = 0;
        bonusCollected = false;
        kidTimers = null;
        kidKind = null;
        kidSprites = null;
        kidBubbles = null;
        kidIcons = null;
        kidMode = null;
        kidCount = 0;
        nextSpawnTime = 0L;
        spawnToggle = 0;
        kidBarLength = null;
        kidBarTimer = null;
        spawnScanIndex = 0;
        happyKids = 0;
        angryKids = 0;
        kidModeChanged = null;
        happyAnims = null;
        angryAnims = null;
        happyBadges = null;
        angryBadges = null;
        targetKid = -1;
        kidFound = false;
        levelActive = false;
        scrollTarget = 0;
        score = 0;
        comboStart = 0L;
        comboCount = 0;
        slowUntil = 0L;
        saveDelayUntil = 0L;
        ending = false;
        scriptStep = 0;
        levelWon = false;
        sortedHead = null;
        combo = 0;
        popupUntil = 0L;
        popupX = 0;
        popupY = 0;
        comboTextUntil = 0L;
        comboTextX = 0;
        comboTextY = 0;
        messageSprites = null;
        anyMessageAlive = false;
        messageAnim = null;
        messageCount = 0;
        board = null;
        // The last game may have left the field showing: until play begins only the loading
        // view is drawn.
        GameState.playing = false;
        setState(1);
    }

    /**
     * Moves to state 2, pushing the current state, so the next update runs startPlay and the level
     * is reset and rebuilt.
     */
    public final void advance()
    {
        if(integrityKey7 != SplashScreen.lookupTable[7])
            return;
        setState(2);
    }

    /**
     * Turns a single input flag into the code handleKey reads: 1 gives 64 (up a row), 2 gives 4096
     * (down a row), 4 gives 256 (left), 8 gives 1024 (right), and 512 or 2097152 give 0x10000, the
     * code that picks the selected item. Any other value comes back unchanged.
     */
    public final int mapKey(int flags)
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return 0;
        switch(flags)
        {
        case 1:
            flags = 64;
            break;

        case 2:
            flags = 4096;
            break;

        case 4:
            flags = 256;
            break;

        case 8:
            flags = 1024;
            break;

        case 512: 
        case 2097152: 
            flags = 0x10000;
            break;
        }
        return flags;
    }

    /**
     * Acts only on presses; releases and the two axis arguments are ignored. Horizontal movement
     * is checked before vertical, so codes 32, 128, 2048 and 8192 move the cursor both ways in one
     * press: from cell 8, code 32 goes left to 7 and then up to 1.
     */
    public final void handleKey(int keyCode, boolean pressed, int axisY, int axisX)
    {
        if(integrityKey1 != SplashScreen.lookupTable[1])
            return;
        if(pressed)
        {
            recentKeys[0] = recentKeys[1];
            recentKeys[1] = recentKeys[2];
            recentKeys[2] = keyCode;
            // The first pick holds the selected item, a pick on a different item names it as the
            // target for updatePlaying, and a pick on the held item itself drops it.
            if(keyCode == 0x10000 && selectedItem != null)
            {
                if(heldItem == null)
                {
                    heldItem = selectedItem;
                    GameState.playEffect(13);
                } else
                if(heldItem != selectedItem)
                {
                    targetItem = selectedItem;
                    // The held item is swapped for the new selection unless the two can merge and
                    // the target accepts the held item's mask.
                    if(!targetItem.canMerge(heldItem) || targetItem.canMerge(heldItem) && !targetItem.canAccept(heldItem.mask))
                    {
                        GameState.playEffect(13);
                        heldItem.resetDepth();
                        heldItem.blinking = false;
                        heldItem = selectedItem;
                        targetItem = null;
                    }
                } else
                {
                    heldItem = null;
                    targetItem = null;
                }
            }
            if(keyCode == 0x100 || keyCode == 32 || keyCode == 2048)
            {
                // Column 0 stops a move left, since index % 6 is the column.
                if(cursorIndex % 6 != 0)
                {
                    cursorIndex--;
                    selectedItem = cells[cursorIndex].item;
                }
            } else
            if((keyCode == 1024 || keyCode == 128 || keyCode == 8192) && cursorIndex % 6 != 5)
            {
                cursorIndex++;
                selectedItem = cells[cursorIndex].item;
            }
            // Vertical moves and the pause key share one chain, so a press that moves vertically
            // never pauses, and the pause key works only while GameState.playing is set.
            if(keyCode == 64 || keyCode == 32 || keyCode == 128)
            {
                if(cursorIndex >= 6)
                {
                    cursorIndex -= 6;
                    selectedItem = cells[cursorIndex].item;
                }
            } else
            if(keyCode == 4096 || keyCode == 2048 || keyCode == 8192)
            {
                // Only rows 0 to 4 may move down, so adding 6 stays within 0 to 35.
                if(cursorIndex < 30)
                {
                    cursorIndex += 6;
                    selectedItem = cells[cursorIndex].item;
                }
            } else
            if(keyCode == 4194304 && GameState.playing)
                setPaused(true);
            // Pressing 0x8000 right after 32 and then 128 ends the level at once with levelWon set,
            // sending the screen to the end-of-level script.
            if(keyCode == 0x8000 && recentKeys[0] == 32 && recentKeys[1] == 128)
            {
                levelWon = true;
                setState(5);
            }
        }
    }

    /**
     * State 5 handler: each frame advances the end-of-level script by at most one step.
     */
    private final void updateEnding()
    {
        if(integrityKey1 != SplashScreen.lookupTable[1])
            return;
        stepSequence();
    }

    /**
     * If any lane still has an item at lanePos above -5, the finish animation runs first. All
     * active kids are sent to mode 4 so they walk off.
     */
    private final void finishLevel()
    {
        if(integrityKey0 != SplashScreen.lookupTable[0])
            return;
        boolean hasItems = false;
        for(int lane = 0; lane < laneCount; lane++)
            hasItems |= laneHeads[lane].lanePos > -5;

        // setState pushes the script state 5, so when updateFinish pops it the script goes on;
        // since 5 is not 3, the loading view is drawn from then on.
        if(hasItems)
            setState(7);
        // Step 1 of stepSequence waits for this one-second delay when the level was won.
        saveDelayUntil = AlbeVio.accumulatedTime + 1000L;
        ending = true;
        for(int kid = 0; kid < kidCount; kid++)
            setKidMode(kid, 4);

    }

    /**
     * State 1: the first call only clears firstFrame so a loading frame can show before the
     * sprites load; the second call loads them and moves to state 2.
     */
    private void startLevel()
    {
        if(integrityKey2 != SplashScreen.lookupTable[2])
            return;
        if(firstFrame)
        {
            firstFrame = false;
            return;
        } else
        {
            loadSprites();
            setState(2);
            return;
        }
    }

    /**
     * State 2: resets and builds the level and fills the HUD text, then sets GameState.playing so
     * paint switches to the field, and moves to play.
     */
    private void startPlay()
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return;
        GameState.levelMusic = true;
        resetGame();
        refreshText();
        if(GameState.soundEnabled && GameState.musicMode)
            GameState.playEffect(8);
        GameState.playing = true;
        setState(3);
    }

    /**
     * One step of the end-of-level script per call, returning true only when it leaves the screen;
     * kids keep updating so they can walk off. For a won level, step 0 calls finishLevel, step 1
     * waits out saveDelayUntil without advancing, steps 1 to 3 copy the score and kid counts to
     * GameState, step 4 sets the bonus flag, step 5 clears the lanes, and the next call leaves.
     */
    private final boolean stepSequence()
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return false;
        updateKids();
        switch(scriptStep)
        {
        default:
            if(GameState.soundEnabled && GameState.musicMode)
                GameState.playEffect(9);
            System.gc();
            // Career levels go to screen 17 when won and 18 otherwise; endless play goes to 19.
            if(GameState.careerMode)
                goToScreen(levelWon ? 17 : 18);
            else
                goToScreen(19);
            return true;

        case 0:
            if(levelWon)
                finishLevel();
            break;

        case 1:
            // Returning before scriptStep++ repeats this step on the next frame.
            if(levelWon && AlbeVio.accumulatedTime < saveDelayUntil)
                return false;
            GameState.currentScore = score;
            break;

        case 2:
            GameState.happyKids = happyKids;
            break;

        case 3:
            GameState.angryKids = angryKids;
            break;

        case 4:
            // A lost level never earns the bonus; a won one earns it only when the level had bonus
            // bits and the kind 107 pickup was lifted.
            if(!levelWon)
                GameState.bonusFlag = 0;
            else
                if(bonusMask != 0 && bonusCollected)
                    GameState.bonusFlag = (byte)bonusMask;
            break;

        case 5:
            resetLevel();
            break;
        }
        scriptStep++;
        return false;
    }

    /**
     * Runs once per frame: only the current state's handler runs, and an unknown state does
     * nothing.
     */
    public final void update()
    {
        if(integrityKey1 != SplashScreen.lookupTable[1])
            return;
        switch(state)
        {
        case 3:
            updatePlaying();
            break;

        case 1:
            startLevel();
            break;

        case 6:
            clearStuckLane();
            break;

        case 5:
            updateEnding();
            break;

        case 7:
            updateFinish();
            break;

        case 2:
            startPlay();
            break;

        case 4:
            updatePause();
            break;

        default:
            break;
        }
    }

    /**
     * Called when the game is interrupted: music stops, and the screen pauses unless it already
     * is.
     */
    public final void onPause()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        GameState.stopMusic();
        if(!paused)
            setPaused(true);
    }

    /**
     * Called when leaving the screen: memory is collected and music stops.
     */
    public final void release()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        System.gc();
        GameState.stopMusic();
        // Leaving from the pause menu: the frame timing that the pause held runs again.
        AlbeVio.timingReset = false;
    }

    /**
     * Pausing pushes the current state and enters 4 unless already there; unpausing pops the stack
     * back. Pausing during play pushes 3, and resume returns to 3 with firstFrame set, so
     * updatePlaying skips that first frame.
     */
    private void setPaused(boolean p)
    {
        if(integrityKey7 != SplashScreen.lookupTable[7])
            return;
        GameState.gamePaused = p;
        if(p)
        {
            paused = true;
            AlbeVio.timingReset = true;
            if(state != 4)
                setState(4);
        } else
        {
            paused = false;
            AlbeVio.timingReset = false;
            state = stateStack[stackTop];
            firstFrame = true;
            stackTop--;
        }
    }

    /**
     * Until play begins it fills the 176 by 208 screen with one colour and draws the loading view;
     * afterwards it draws the field, the HUD once its sprites exist, and the cursor unless paused.
     */
    public final void paint(Graphics g)
    {
        if(integrityKey5 != SplashScreen.lookupTable[5])
            return;
        if(!GameState.playing)
        {
            g.setColor(43775);
            g.fillRect(0, 0, 176, 208);
            GameCanvas.drawLoading(g);
            return;
        }
        paintField(g);
        if(timerLabel != null)
            paintHud(g);
        if(!GameState.gamePaused && GameCanvas.cursor != null)
            GameCanvas.cursor.paint(g, Draw.clipRect);
    }

    /**
     * Keeps only the last two states, dropping the older one when both slots are used: stack 2,3
     * with state 7 and a call for 5 gives stack 3,7 and state 5.
     */
    private final void setState(int next)
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return;
        if(stackTop >= 1)
            stateStack[stackTop - 1] = stateStack[stackTop];
        else
            stackTop++;
        stateStack[stackTop] = state;
        state = next;
        firstFrame = true;
    }

    /**
     * On the first frame of state 4 it hands the display to GameCanvas screen 23 and makes it the
     * current scene; later frames do nothing until resume pops the stack.
     */
    private final void updatePause()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        if(firstFrame)
        {
            firstFrame = false;
            GameState.gamePaused = true;
            GameState.gameCanvas.setScreen(23);
            Draw.setScene(GameState.gameCanvas);
        } else
        {
            return;
        }
    }

    /**
     * Called with the time to add; the loop covers all three slots, not only the active kids.
     */
    public final void addTime(long t)
    {
        if(integrityKey3 != SplashScreen.lookupTable[3])
            return;
        // Pushes kid deadlines and the next kid forward by t so time spent away does not count
        // against them.
        for(int kid = 0; kid < 3; kid++)
        {
            kidTimers[kid] += t;
        }
        nextSpawnTime += t;

    }

    /**
     * Unlinks an item from its lane chain, where prev points toward the tail and next toward the
     * head. The item's own prev and next are left as they were, which lets callers keep walking
     * from a removed item. Only selectedItem is cleared here; heldItem, targetItem and grabbedItem
     * are reset by the callers.
     */
    private final void removeItem(Item item)
    {
        if(integrityKey0 != SplashScreen.lookupTable[0])
            return;
        Item cur = item.next;
        Item prev = item.prev;
        Item.instanceCount--;
        // A removed head is replaced by the item behind it.
        for(int lane = 0; lane < laneCount; lane++)
            if(laneHeads[lane] == item)
            {
                laneHeads[lane] = prev;
                break;
            }

        // If it was a lane tail, the item ahead of it becomes the tail.
        for(int lane = 0; lane < laneCount; lane++)
            if(laneTails[lane] == item)
                laneTails[lane] = cur;

        if(cur != null)
            cur.prev = prev;
        if(prev != null)
            prev.next = cur;
        // Frees the cell so cursor lookups there find no item.
        item.track.item = null;
        // A removed piece can no longer be selected, so a special is used only once.
        if(selectedItem == item)
            selectedItem = null;
        System.gc();
    }

    /**
     * Removes every on-board item of the given type from all lanes, walking each lane from its
     * head until the first item still waiting off board.
     */
    private final void removeItemsOfType(int kind)
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        for(int lane = 0; lane < laneCount; lane++)
        {
            Item item = laneHeads[lane];
            do
            {
                if(item == null || item.lanePos < 0)
                    break;
                if(item.type == kind)
                    removeItem(item);
                // Still valid after removeItem, which does not clear the removed item's prev.
                item = item.prev;
            } while(true);
        }

        System.gc();
    }

    /**
     * One frame of play, in order: clock, lane speeds, combining the held and target items,
     * stepping every lane and lifting finished items, moving a delivery, placing the cursor,
     * spawning kids and refilling lanes. A stuck lane returns early into state 6 and skips the
     * rest of the frame.
     */
    private final void updatePlaying()
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return;
        // The frame after entering play does nothing, as in the other state handlers.
        if(firstFrame)
        {
            firstFrame = false;
            return;
        }
        updateClock();
        // Later rules override earlier ones: base delay, then the career end-of-lane delay, then
        // 20 ms while the head is below lanePos 100, then the slow effect. At levelProgress 40
        // these give 54, 310, 20 and 210 ms.
        for(int lane = 0; lane < laneCount; lane++)
        {
            // Tick delay in milliseconds per lane position shrinks with progress: at levelProgress
            // 0 it is 90, at 50 it is 45, at 99 (the most) it is 1.
            tickDelays[lane] = 90 - (90 * levelProgress) / 100;
            // When a lane's front item reaches the end cell, the lane slows down, its end effect
            // shows and runs and a warning sound plays each frame.
            if(laneHeads[lane].track.isEnd)
            {
                if(GameState.careerMode)
                    tickDelays[lane] = 350 - levelProgress;
                laneEffects[lane].setVisible(true);
                laneEffects[lane].resumeAnimation();
                GameState.playEffect(14);
            } else
            if(laneEffects[lane].isVisible())
            {
                laneEffects[lane].resetAnimation();
                laneEffects[lane].pauseAnimation();
                laneEffects[lane].setVisible(false);
            }
            // New items roll in fast until the front item has gone 100 positions.
            if(laneHeads[lane].lanePos < 100)
                tickDelays[lane] = 20;
            if(AlbeVio.accumulatedTime < slowUntil)
                tickDelays[lane] = 350 - (350 * levelProgress) / 100;
        }

        // Kinds 103, 105 and 106 act on a normal item (type below 100) whichever of the pair they
        // are; paired with another special they just end the hold. A normal pair merges only when
        // the target accepts the held item's mask, and otherwise both stay chosen.
        if(heldItem != null)
        {
            heldItem.blinking = true;
            if(targetItem != null)
            {
                if(heldItem.canMerge(targetItem))
                {
                    // Read before any merge changes the held item.
                    byte tempFlavor = heldItem.mask;
                    // Kind 103 adds a part to the normal item and is removed.
                    if(targetItem.type == 103)
                    {
                        if(heldItem.type < 100)
                        {
                            heldItem.addPart();
                            removeItem(targetItem);
                            targetItem = null;
                        } else
                        {
                            heldItem = null;
                            targetItem = null;
                        }
                    } else
                    if(heldItem.type == 103)
                    {
                        if(targetItem.type < 100)
                        {
                            targetItem.addPart();
                            removeItem(heldItem);
                            // The grown item stays held so the player can keep building on it.
                            heldItem = targetItem;
                            targetItem = null;
                        } else
                        {
                            heldItem = null;
                            targetItem = null;
                        }
                    } else
                    if(heldItem.type == 105)
                    {
                        // Kind 105 pulls every matching on-board item into the normal one through
                        // mergeItem.
                        if(targetItem.type < 100)
                        {
                            mergeItem(targetItem);
                            removeItem(heldItem);
                        }
                        heldItem = null;
                        targetItem = null;
                    } else
                    if(targetItem.type == 105)
                    {
                        if(heldItem.type < 100)
                        {
                            mergeItem(heldItem);
                            removeItem(targetItem);
                        }
                        heldItem = null;
                        targetItem = null;
                    } else
                    if(heldItem.type == 106)
                    {
                        // Kind 106 removes every on-board item of the normal item's type.
                        if(targetItem.type < 100)
                        {
                            removeItemsOfType(targetItem.type);
                            removeItem(heldItem);
                        }
                        heldItem = null;
                        targetItem = null;
                    } else
                    if(targetItem.type == 106)
                    {
                        if(heldItem.type < 100)
                        {
                            removeItemsOfType(heldItem.type);
                            removeItem(targetItem);
                        }
                        heldItem = null;
                        targetItem = null;
                        System.gc();
                    } else
                    if(targetItem.canAccept(tempFlavor))
                    {
                        targetItem.merge(heldItem);
                        removeItem(heldItem);
                        // A depth above 2 shows a popup such as "x3" at the item for 1.5 seconds.
                        combo = targetItem.maxDepth;
                        if(combo > 2)
                        {
                            popupUntil = AlbeVio.accumulatedTime + 1500L;
                            popupX = targetItem.x;
                            popupY = targetItem.y;
                            popupText = (new StringBuffer()).append('x').append(Integer.toString(combo)).toString();
                        }
                        // A finished item is released and its finish time kept for the kid's
                        // bonus; otherwise it stays held for more merges.
                        if(targetItem.isFinished())
                        {
                            heldItem = null;
                            comboStart = AlbeVio.accumulatedTime;
                        } else
                        {
                            heldItem = targetItem;
                        }
                        targetItem = null;
                        GameState.playEffect(13);
                        System.gc();
                    }
                } else
                {
                    // Items that cannot merge are both released.
                    heldItem.blinking = false;
                    heldItem = null;
                    targetItem = null;
                }
            }
        }
        boolean hasSpawn = false;
        int tmp = 0;
        // Whole steps come from the stored time and the rest is kept: with a 54 ms delay and 130
        // ms stored, the lane moves 2 steps and keeps 22 ms.
        for(int lane = 0; lane < laneCount; lane++)
        {
            tickAccumulators[lane] += AlbeVio.frameDelta;
            tmp = (int)(tickAccumulators[lane] / (long)tickDelays[lane]);
            tickAccumulators[lane] %= tickDelays[lane];
            // Once a lane's tail has reached the board, a refill runs at the end of the frame.
            if(laneTails[lane].lanePos >= 0)
                hasSpawn = true;
            Item ref = laneHeads[lane];
            do
            {
                if(ref == null)
                    break;
                int posStep = 0;
                int itemStep = tmp;
                // The item in front waits while the one behind trails by more than 29, so gaps
                // left by removals close up.
                if(ref.lanePos >= 0 && ref.prev != null)
                    posStep = ref.lanePos - ref.prev.lanePos;
                if(posStep > 29)
                    itemStep = 0;
                // Only one delivery runs at a time. Kind 101 turns on the slow delay for 15
                // seconds and kind 102 starts the finish animation; other specials except 104 and
                // 107 stay in the lane, while normal items, 104 and 107 are lifted for delivery.
                if(grabbedItem == null && ref.isFinished())
                {
                    int tmpKind;
                    if((tmpKind = ref.type) >= 100 && tmpKind != 104 && tmpKind != 107)
                    {
                        if(tmpKind == 101)
                        {
                            slowUntil = AlbeVio.accumulatedTime + 15000L;
                            removeItem(ref);
                        } else
                        if(tmpKind == 102)
                        {
                            setState(7);
                            removeItem(ref);
                        }
                    } else
                    {
                        grabbedItem = ref;
                        removeItem(ref);
                        System.gc();
                        grabbedItem.blinking = false;
                        if(tmpKind == 107)
                            bonusCollected = true;
                        // The cursor jumps to the cell the lifted item left.
                        cursorIndex = grabbedItem.track.index;
                    }
                }
                // An item that cannot step means its lane is blocked; play stops here and the
                // clear-out state 6 removes that lane's items.
                if(!ref.step(itemStep))
                {
                    stuckLane = lane;
                    setState(6);
                    return;
                }
                // Without a held item, no item blinks.
                if(heldItem == null)
                    ref.blinking = false;
                ref = ref.prev;
            } while(true);
        }

        // Starting a delivery drops the selection.
        if(grabbedItem != null && !levelActive)
        {
            selectedItem = null;
            levelActive = true;
        }
        if(levelActive)
        {
            // The bar starts at the item's x at the top and heads for 26 pixels above the item.
            if(!scrollStarted)
            {
                scrollBar.setPosition(grabbedItem.x, 0);
                scrollStarted = true;
                scrollLocked = false;
                targetKid = -1;
                kidFound = false;
                scrollTarget = grabbedItem.y - 26;
            }
            int scrollY = scrollBar.getScreenY();
            int scrollX = scrollBar.getScreenX();
            // Halves the remaining distance and pushes a nonzero result one further from zero: 20
            // becomes 11, -3 becomes -2, and 1 becomes 0.
            int targetDiff = scrollTarget - scrollY;
            targetDiff /= 2;
            if(targetDiff > 0)
                targetDiff++;
            else
            if(targetDiff < 0)
                targetDiff--;
            // The bar first descends to the item; when close it snaps to it, locks, and looks for
            // the first waiting kid (mode 1) wanting this type, then heads for that kid or for the
            // top.
            if(!scrollLocked && targetDiff > 1)
            {
                scrollY += targetDiff;
            } else
            if(!scrollLocked && targetDiff <= 1)
            {
                scrollY = grabbedItem.y;
                scrollLocked = true;
                for(int kid = 0; kid < kidCount; kid++)
                    if(kidKind[kid] == grabbedItem.type && kidMode[kid] == 1)
                    {
                        targetKid = kid;
                        kidFound = true;
                        break;
                    }

                if(targetKid == -1)
                    scrollTarget = 0;
                else
                    scrollTarget = kidY[targetKid];
            } else
            if(scrollLocked)
                if(targetKid != -1)
                {
                    // Toward a kid the bar closes half the x distance each frame and drags the
                    // item below it; past kidY - 38 the kid gets the result text and turns happy,
                    // and the bar heads for the top.
                    scrollX += (kidX[targetKid] - scrollX) / 2;
                    scrollY += targetDiff;
                    // Keeps the item 26 pixels below the bar.
                    grabbedItem.setPosition(scrollX, scrollY + 26);
                    if(scrollY > kidY[targetKid] - 38)
                    {
                        setResultText(targetKid, grabbedItem.maxDepth);
                        setKidMode(targetKid, 3);
                        targetKid = -1;
                        scrollTarget = 0;
                    }
                } else
                {
                    // Back at the top (y below 10) the delivery ends and the item is scored even
                    // when no kid took it, in which case comboCount is still 0 and only depth
                    // counts.
                    scrollY += targetDiff;
                    if(!kidFound)
                        grabbedItem.setPosition(grabbedItem.x, scrollY + 26);
                    if(scrollY < 10)
                    {
                        scrollStarted = false;
                        scrollLocked = false;
                        kidFound = false;
                        levelActive = false;
                        addScore(grabbedItem.maxDepth);
                        targetKid = -1;
                        grabbedItem = null;
                        delivered++;
                        updateScoreText();
                        GameState.playEffect(6);
                    }
                }
            scrollBar.moveBy(5, 5);
            scrollBar.setPosition(scrollX, scrollY);
            scrollBar.setVisible(true);
            // Tiles needed to fill from the bar up to the top: at scrollY 65 with 20-pixel tiles,
            // (65 - 5) / 20 + 1 = 4.
            visibleCount = (scrollY - 5) / scrollTiles[0].getHeight() + 1;
            for(int lane = 0; lane < visibleCount; lane++)
            {
                int tmpY = (scrollY - 5) - (lane + 1) * scrollTiles[lane].getHeight();
                scrollTiles[lane].moveBy(5, 0);
                scrollTiles[lane].setPosition(scrollX, tmpY);
                scrollTiles[lane].setVisible(true);
            }

        } else
        {
            visibleCount = 0;
        }
        // Items in state 6 cannot be selected; the cursor follows a selected on-board item and
        // otherwise sits on its cell.
        if(selectedItem == null)
            selectedItem = cells[cursorIndex].item;
        if(selectedItem != null && selectedItem.state == 6)
            selectedItem = null;
        if(selectedItem != null && selectedItem.lanePos >= 0 && grabbedItem == null)
        {
            GameCanvas.cursor.setPosition(selectedItem.x, selectedItem.y);
            cursorIndex = selectedItem.track.index;
        } else
        {
            GameCanvas.cursor.setPosition(cells[cursorIndex].posX + 14, cells[cursorIndex].posY + 7);
        }
        // Career kids come every 15 seconds while fewer than three wait, or at once when none
        // waits, but never more than deliveries still needed: with 10 needed, 8 delivered and 2
        // kids waiting, no kid comes.
        if(GameState.careerMode)
        {
            if((AlbeVio.accumulatedTime >= nextSpawnTime && kidCount < 3 || kidCount == 0) && kidCount < deliveriesNeeded - delivered)
            {
                spawnKid();
                nextSpawnTime = AlbeVio.accumulatedTime + 15000L;
            }
            // Kids pause during a delivery.
            if(!levelActive)
                updateKids();
        }
        if(hasSpawn)
            spawnItems();
    }

    /**
     * Merges into item every other on-board item of the same type that it accepts, across all
     * lanes, removing each; removeItem keeps prev valid, so the walk goes on past removed items.
     */
    private final void mergeItem(Item item)
    {
        if(integrityKey5 != SplashScreen.lookupTable[5])
            return;
        for(int lane = 0; lane < laneCount; lane++)
        {
            Item cur = laneHeads[lane];
            do
            {
                // Only items already on the board (lanePos 0 or more) are merged; the walk stops
                // at the first item still waiting off-board, or at the lane's end.
                if(cur == null || cur.lanePos < 0)
                    break;
                if(cur != item && cur.type == item.type && item.canAccept(cur.mask))
                {
                    item.merge(cur);
                    removeItem(cur);
                }
                cur = cur.prev;
            } while(true);
        }

    }

    /**
     * Builds the delivery count text and checks the career goal; called after each delivery.
     */
    private final void updateScoreText()
    {
        if(integrityKey2 != SplashScreen.lookupTable[2])
            return;
        String text;
        if(GameState.careerMode)
        {
            // Pads the delivery count for display: " 7" in career mode, and "007" or
            // "042" in the endless mode.
            text = delivered < 10 ? (new StringBuffer()).append(" ").append(delivered).toString() : Integer.toString(delivered);
        } else
        {
            if(delivered < 100)
                text = delivered < 10 ? (new StringBuffer()).append("00").append(delivered).toString() : (new StringBuffer()).append("0").append(delivered).toString();
            else
                text = Integer.toString(delivered);
        }
        timeText = text;
        // Delivering deliveriesNeeded items ends the level with levelWon set.
        if(GameState.careerMode && delivered == deliveriesNeeded)
        {
            levelWon = true;
            setState(5);
            GameState.playEffect(5);
        }
        // Endless speed: 50 deliveries give 32, and from 155 on it stays at 99.
        if(!GameState.careerMode)
            levelProgress = Math.min(delivered * 64 / 100, 99);
    }

    /**
     * Shows the kid's bonus and the item's depth as text such as "50x3" over the kid for 1.5
     * seconds; the bonus stays in comboCount for the addScore that follows.
     */
    private final void setResultText(int kid, int factor)
    {
        if(integrityKey7 != SplashScreen.lookupTable[7])
            return;
        // kidTimers holds the kid's deadline, so this is the time left when the combo started, as
        // a share of the 60 second wait. For example 30000 ms gives comboCount 50.
        comboCount = (int)(kidTimers[kid] - comboStart) * 100 / 60000;
        comboTextX = kidX[kid];
        comboTextY = kidY[kid];
        comboText = (new StringBuffer()).append(Integer.toString(comboCount)).append("x").append(factor).toString();
        comboTextUntil = AlbeVio.accumulatedTime + 1500L;
    }

    /**
     * Adds 50 per depth level plus the kid bonus for each level above the first, then spends the
     * bonus: depth 3 with comboCount 50 adds 150 + 100 = 250. An angry kid calls it with -1, which
     * takes 50 plus twice any pending bonus.
     */
    private final void addScore(int points)
    {
        if(integrityKey7 != SplashScreen.lookupTable[7])
            return;
        score += 50 * points;
        score += comboCount * (points - 1);
        scoreText = Integer.toString(score);
        comboCount = 0;
    }

    /**
     * Formats the clock as minutes and seconds with two digits each: 125000 ms gives "02:05".
     * Minutes do not wrap, so 100 minutes show three digits.
     */
    private static void updateClock()
    {
        if(integrityKey3 != SplashScreen.lookupTable[3])
            return;
        int second = AlbeVio.accumulatedTime / 1000;
        second %= 60;
        int minute = (AlbeVio.accumulatedTime / 1000) / 60;
        clockText = "";
        if(minute < 10)
            clockText = (new StringBuffer()).append(clockText).append('0').toString();
        clockText = (new StringBuffer()).append(clockText).append(minute).toString();
        clockText = (new StringBuffer()).append(clockText).append(":").toString();
        if(second < 10)
            clockText = (new StringBuffer()).append(clockText).append('0').toString();
        clockText = (new StringBuffer()).append(clockText).append(second).toString();
    }

    /**
     * State 7: each frame every head and every item within 29 of the item ahead calls fallBy(15);
     * a lane whose head reaches lanePos -10 or below is reset to its start. It ends after 125
     * frames or once every lane is out.
     */
    private final void updateFinish()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        if(firstFrame)
        {
            firstFrame = false;
            countdown = 125;
            return;
        }
        for(int lane = 0; lane < laneCount; lane++)
        {
            Item ref = laneHeads[lane];
            do
            {
                if(ref == null)
                    break;
                int posStep = 0;
                if(ref.next != null)
                    posStep = ref.next.lanePos - ref.lanePos;
                // A head has no next, so its gap is 0 and it always falls.
                if(posStep < 29)
                    ref.fallBy(15);
                ref = ref.prev;
            } while(true);
        }

        countdown--;
        int outsideCount = 0;
        for(int lane = 0; lane < laneCount; lane++)
            if(laneHeads[lane].lanePos <= -10)
            {
                outsideCount++;
                Cell startCell;
                // Follows entry links back to the lane's start cell.
                for(startCell = laneHeads[lane].track; !startCell.isStart;)
                    startCell = startCell.entryCell;

                Item it = laneHeads[lane];
                // Reset items are queued off board 29 apart: -29, -58 and so on.
                int it_pos = -29;
                for(; it != null; it = it.prev)
                {
                    it.track = startCell;
                    it.lanePos = it_pos;
                    it.pos = 0;
                    it_pos -= 29;
                }

            }

        if(countdown <= 0 || outsideCount == laneCount)
        {
            // Pops the state saved when the finish animation began; the field shows again
            // only when returning to the playing state 3.
            GameState.playing = stateStack[stackTop] == 3;
            state = stateStack[stackTop];
            firstFrame = true;
            stackTop--;
        }
    }

    /**
     * Clears every lane from its tail forward, resets delivered and all cells, and forgets the
     * lane starts; the end-of-level script calls it last.
     */
    public final void resetLevel()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        for(int lane = 0; lane < laneCount; lane++)
        {
            Item ref = laneTails[lane];
            do
            {
                if(ref == null)
                    break;
                removeItem(ref);
                // removeItem leaves next in place, so the walk continues.
                ref = ref.next;
            } while(true);
            laneTails[lane] = null;
        }

        delivered = 0;
        if(cells != null)
        {
            for(int i = 0; i < cells.length; i++)
                if(cells != null)
                    cells[i].reset();

        }
        for(int i = 0; i < laneStarts.length; i++)
            laneStarts[i] = null;

    }

    /**
     * State 6: after sizing the effect list on its first frame, each frame removes the front
     * on-board item of the stuck lane with an effect and sound, then waits for all effects to
     * finish.
     */
    private final void clearStuckLane()
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return;
        if(firstFrame)
        {
            firstFrame = false;
            ending = true;
            Item xf = laneHeads[stuckLane];
            int t = 0;
            do
            {
                if(xf == null || xf.lanePos < 0)
                    break;
                t++;
                xf = xf.prev;
            } while(true);
            // One slot per on-board item, plus one.
            messageSprites = new Sprite[t + 1];
            messageCount = 0;
            return;
        }
        Item rf = laneHeads[stuckLane];
        // An off-board head means all on-board items are gone.
        if(rf != null && rf.lanePos < 0)
            rf = null;
        if(rf != null)
        {
            messageSprites[messageCount] = new Sprite(30);
            messageSprites[messageCount].moveBy(26, 30);
            messageSprites[messageCount].setPosition(rf.x, rf.y);
            messageSprites[messageCount].setSequence(messageAnim, 1);
            messageSprites[messageCount].setVisible(true);
            GameState.playEffect(7);
            messageCount++;
            removeItem(rf);
            return;
        }
        anyMessageAlive = false;
        for(int i = 0; i < messageCount; i++)
            if(!messageSprites[i].isFrameComplete())
                anyMessageAlive = true;

        // Once all effects have finished, play goes on to the end-of-level script with levelWon
        // cleared.
        if(!anyMessageAlive && ending)
        {
            ending = false;
            levelWon = false;
            setState(5);
        }
    }

    /**
     * Hands the display to another GameCanvas screen and turns level music off.
     */
    private static void goToScreen(int screen)
    {
        if(integrityKey7 != SplashScreen.lookupTable[7])
            return;
        GameState.levelMusic = false;
        GameState.gameCanvas.setScreen(screen);
        Draw.setScene(GameState.gameCanvas);
    }

    /**
     * Returns the lane's first track cell, or null after resetLevel.
     */
    public final Cell getSpawnCell(int index)
    {
        if(integrityKey3 != SplashScreen.lookupTable[3])
            return null;
        return laneStarts[index];
    }

    /**
     * Creates this screen's sprites and the cell array; resetGame uses them, so this must run
     * first.
     */
    private final void loadSprites()
    {
        if(integrityKey5 != SplashScreen.lookupTable[5])
            return;
        board = new Sprite(55);
        kidSprites = new Sprite[3];
        kidBubbles = new Sprite[3];
        kidIcons = new Sprite[3];
        happyBadges = new Sprite[3];
        angryBadges = new Sprite[3];
        happyAnims = new Animation[3];
        angryAnims = new Animation[3];
        for(int i = 0; i < 3; i++)
        {
            kidIcons[i] = new Sprite(25);
            kidSprites[i] = new Sprite(64);
            kidBubbles[i] = new Sprite(65);
            happyBadges[i] = new Sprite(66);
            happyAnims[i] = Sprite.createSequence(HAPPY_TABLE);
            angryBadges[i] = new Sprite(67);
            angryAnims[i] = Sprite.createSequence(ANGRY_TABLE);
        }

        allocateCells();
        scrollBar = new Sprite(57);
        for(int i = 0; i < 15; i++)
            scrollTiles[i] = new Sprite(56);

        timerLabel = new Sprite(58);
        hudLabel = new Sprite(63);
        messageAnim = Sprite.createSequence(BONUS_TABLE);
    }

    /**
     * Sets up a new round: clears scores and state, allocates the per-round arrays, reads the
     * slot's level record, builds the board, plans pickups and specials, spawns the first items
     * and zeroes the clock. Endless play always uses slot 31 and then replaces the record's lane
     * data.
     */
    private final void resetGame()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        score = 0;
        comboStart = 0L;
        comboCount = 0;
        slowUntil = 0L;
        saveDelayUntil = 0L;
        ending = false;
        scriptStep = 0;
        levelWon = false;
        laneOpen = new int[5];
        specialWeights = new int[6];
        specialKinds = new int[6];
        levelData = new byte[36];
        kidKind = new int[3];
        kidMode = new int[3];
        kidBarLength = new int[3];
        kidBarTimer = new int[3];
        kidTimers = new long[3];
        kidModeChanged = new boolean[3];
        laneMasks = new byte[3];
        tickDelays = new int[3];
        tickAccumulators = new long[3];
        laneHeads = new Item[3];
        laneTails = new Item[3];
        orderBuffer = new int[34];
        typeBuffer = new byte[34];
        laneBuffer = new int[34];
        for(int i = 0; i < typeBuffer.length; i++)
            typeBuffer[i] = -1;

        shuffleOrder = new int[6];
        GameState.gamePaused = false;
        scriptStep = 0;
        laneTotal = 5;
        delivered = 0;
        heldItem = null;
        grabbedItem = null;
        levelActive = false;
        board.setPosition(0, 0);
        targetKid = -1;
        popupUntil = 0L;
        comboTextUntil = 0L;
        kidCount = 0;
        paused = false;
        for(int i = 0; i < kidKind.length; i++)
        {
            kidKind[i] = -1;
            kidTimers[i] = 0L;
            kidMode[i] = 0;
            kidBarLength[i] = 0;
            kidModeChanged[i] = false;
            happyBadges[i].setVisible(false);
            happyBadges[i].setPosition(kidX[i] - 11, kidY[i] - 10);
            angryBadges[i].setVisible(false);
            angryBadges[i].setPosition(kidX[i] - 16, kidY[i] - 10);
        }

        nextSpawnTime = AlbeVio.accumulatedTime + 15000L;
        // Each slot record is 52 bytes: 1 deliveries needed, 5 laneOpen, 3 lane masks, 1 bonus mask, 6
        // special weights and 36 cell types. Slots start at 1, so slot 3 starts at byte 104.
        try
        {
            InputStream in = Resources.readStream(102);
            if(!GameState.careerMode)
            {
                GameState.selectedSlot = 31;
                levelProgress = 0;
                score = 0;
            } else
            {
                // A career level starts from GameState.slotScores at index highestSlot - 1 when
                // hasNewRecord is set and that index is 0 to 29.
                int lv = GameState.highestSlot - 1;
                if(GameState.hasNewRecord && lv >= 0 && lv < 30)
                    score = GameState.slotScores[lv];
                else
                    score = 0;
            }
            angryKids = 0;
            happyKids = 0;
            in.skip(52 * (GameState.selectedSlot - 1));
            deliveriesNeeded = in.read();
            for(int i = 0; i < 5; i++)
                laneOpen[i] = in.read();

            // Bits 6 and 7 are forced on, so every lane takes types 6 and 7.
            for(int i = 0; i < 3; i++)
                laneMasks[i] = (byte)(0xc0 | (byte)in.read());

            bonusMask = in.read();
            if((GameState.badgeFlags & bonusMask) != 0)
                bonusMask = 0;
            for(int i = 0; i < specialWeights.length; i++)
                specialWeights[i] = in.read();

            for(int i = 0; i < 36; i++)
                levelData[i] = (byte)in.read();

            in.close();
        }
        catch(IOException e) { }
        catch(Throwable throwable) { }
        // A failed read leaves the arrays at their zero defaults before the board is built.
        buildLevel();
        for(int i = 0; i < typeBuffer.length; i++)
            typeBuffer[i] = -1;

        // The six item kinds are shuffled into the order in which bonus pickups appear, one about
        // every deliveriesNeeded / 6 spawns and at least every spawn.
        if(bonusMask != 0)
        {
            for(int i = 0; i < shuffleOrder.length; i++)
                orderBuffer[i] = i;

            shuffle(orderBuffer, shuffleOrder.length);
            for(int i = 0; i < shuffleOrder.length; i++)
                shuffleOrder[i] = Item.SLOT_INDEX[orderBuffer[i]];

            nextPickupSlot = 0;
            // For example 20 deliveries give 3; 4 deliveries give 0, raised to 1.
            pickupInterval = deliveriesNeeded / shuffleOrder.length;
            if(pickupInterval == 0)
                pickupInterval = 1;
            pickupCounter = 0;
        }
        if(!GameState.careerMode)
        {
            // Endless lanes: groups 0 and 1 open at once, the others after their counters run
            // down; lane 0 takes every type, lanes 1 and 2 only types 6 and 7.
            laneOpen[0] = 0;
            laneOpen[1] = 0;
            laneOpen[2] = 5;
            laneOpen[3] = 12;
            laneOpen[4] = 20;
            laneMasks[0] = -1;
            laneMasks[1] = -64;
            laneMasks[2] = -64;
            deliveriesNeeded = 0;
        }
        specialCount = 0;
        // For example weights 0,1,0,0,1,0 enable kinds 102 and 105.
        for(int i = 0; i < specialWeights.length; i++)
            if(specialWeights[i] != 0)
            {
                specialKinds[specialCount] = 100 + i + 1;
                specialCount++;
            }

        System.gc();
        spawnItems();
        scrollStarted = false;
        scrollLocked = false;
        visibleCount = 0;
        timerLabel.setPosition(176 - timerLabel.getWidth(), 208 - timerLabel.getHeight());
        hudLabel.setPosition(0, 0);
        messageCount = 0;
        messageSprites = null;
        messageAnim = Sprite.createSequence(BONUS_TABLE);
        cursorIndex = 8;
        if(GameCanvas.cursor != null)
            GameCanvas.cursor.setPosition(cells[cursorIndex].posX + 14, cells[cursorIndex].posY + 14);
        // The round clock starts from zero.
        AlbeVio.accumulatedTime = 0;
    }

    /**
     * Returns the lane's front item.
     */
    private Item getItemAt(int lane)
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return null;
        return laneHeads[lane];
    }

    /**
     * Inserts into the sortedNext list in ascending y, after any items with equal y: with items at
     * y 10 and 30, an item at 20 goes between them, one at 5 becomes the head and one at 40 the
     * end.
     */
    private final void insertSorted(Item item)
    {
        if(integrityKey3 != SplashScreen.lookupTable[3])
            return;
        Item prev = null;
        Item node;
        Item next;
        if(sortedHead != null)
        {
            Item cur;
            for(cur = sortedHead; cur != null && item.y >= cur.y;)
            {
                prev = cur;
                cur = cur.sortedNext;
            }

            if(cur == sortedHead)
            {
                item.sortedNext = cur;
                sortedHead = item;
                return;
            }
            if(cur == null)
            {
                prev.sortedNext = item;
                node = item;
                next = null;
            } else
            {
                item.sortedNext = cur;
                node = prev;
                next = item;
            }
        } else
        {
            sortedHead = item;
            node = item;
            next = null;
        }
        node.sortedNext = next;
    }

    /**
     * Draws back to front: board, cells, on-board items in y order, grabbed item, lane effects,
     * scroll bar, kids and clear-out effects. Each lane end's back layer is painted once, before
     * the first item lower than its edge, so lower items cover it; a lane's front item on its end
     * cell gets the end piece's front layer painted over it.
     */
    private final void paintField(Graphics g)
    {
        if(integrityKey0 != SplashScreen.lookupTable[0])
            return;
        board.paint(g, Draw.clipRect);
        if(cells != null)
        {
            for(int c = 0; c < 36; c++)
                if(cells[c] != null && cells[c].sprite != null)
                    cells[c].sprite.paint(g, Draw.clipRect);

        }
        // Rebuilt on every paint, since items move.
        sortedHead = null;
        for(int lane = 0; lane < laneCount; lane++)
        {
            for(Item it = laneTails[lane]; it != null; it = it.next)
                if(it != grabbedItem && it.lanePos >= 0)
                    insertSorted(it);

        }

        boolean sent[] = new boolean[laneCount];
        for(int i = 0; i < sent.length; i++)
            sent[i] = false;

        for(Item cur = sortedHead; cur != null;)
        {
            int targetLane = -1;
            for(int lane = 0; lane < laneCount; lane++)
            {
                if(!sent[lane])
                {
                    // The edge is the end sprite's y, or for type 11 the y of the track cell it
                    // covers.
                    int boundaryY = cells[laneEndIdx[lane]].sprite.getScreenY();
                    if(cells[laneEndIdx[lane]].type == 11)
                        boundaryY = cells[laneLastIdx[lane]].posY;
                    if(cur.y > boundaryY)
                    {
                        paintLane(g, lane, (byte)0);
                        sent[lane] = true;
                    }
                }
                Item item = getItemAt(lane);
                if(item == null || cur != item)
                    continue;
                int tgtCell = item.track.index;
                // Finds the lane whose end or last cell holds this front item, so that lane's
                // front layer is drawn over it.
                for(int k = 0; k < laneCount; k++)
                    if(tgtCell == laneLastIdx[k] || tgtCell == laneEndIdx[k])
                        targetLane = k;

            }

            cur.draw(g);
            cur = cur.sortedNext;
            if(targetLane >= 0)
                paintLane(g, targetLane, (byte)1);
        }

        // Ends with no lower item get their back layer after all items.
        for(int lane = 0; lane < laneCount; lane++)
            if(!sent[lane])
                paintLane(g, lane, (byte)0);

        if(grabbedItem != null)
            grabbedItem.draw(g);
        for(int i = 0; i < laneCount; i++)
            if(laneEffects[i] != null && laneEffects[i].isVisible())
                laneEffects[i].paint(g, Draw.clipRect);

        if(scrollStarted)
        {
            scrollBar.paint(g, Draw.clipRect);
            for(int i = 0; i < visibleCount; i++)
                scrollTiles[i].paint(g, Draw.clipRect);

        }
        // Waiting kids show a bubble with the blue wait bar and the wanted type's icon; happy and
        // angry kids show their badge.
        for(int i = 0; i < kidCount; i++)
            if(kidKind[i] != -1)
            {
                kidSprites[i].paint(g, Draw.clipRect);
                if(kidMode[i] == 1)
                {
                    kidBubbles[i].paint(g, Draw.clipRect);
                    g.setColor(0, 0, 255);
                    g.fillRect(kidBubbles[i].getScreenX() + 1, kidBubbles[i].getScreenY() + 1, 24, kidBarLength[i]);
                    kidIcons[i].paint(g, Draw.clipRect);
                } else
                if(kidMode[i] == 3)
                    happyBadges[i].paint(g, Draw.clipRect);
                else
                if(kidMode[i] == 2)
                    angryBadges[i].paint(g, Draw.clipRect);
            }

        // Each clear-out effect is drawn until its frame sequence completes.
        if(messageCount > 0)
        {
            for(int i = 0; i < messageCount; i++)
                if(!messageSprites[i].isFrameComplete())
                    messageSprites[i].paint(g, Draw.clipRect);

        }
    }

    /**
     * Draws a lane-end piece in one of two layers: state 0 is the back (frame 0, plus frame 1 for
     * side ends 13 and 14, plus the covered cell for type 11); state 1 is the front drawn over an
     * item (frame 0 for type 12, frame 1 otherwise, nothing for type 11).
     */
    private final void paintLane(Graphics g, int lane, byte state)
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return;
        int cellIdx = laneEndIdx[lane];
        if(state == 0)
        {
            cells[cellIdx].sprite.setFrame(0);
            cells[cellIdx].sprite.paint(g, Draw.clipRect);
            if(cells[cellIdx].type == 14 || cells[cellIdx].type == 13)
            {
                cells[cellIdx].sprite.setFrame(1);
                cells[cellIdx].sprite.paint(g, Draw.clipRect);
            }
            if(cells[cellIdx].type == 11)
            {
                cells[laneLastIdx[lane]].sprite.paint(g, Draw.clipRect);
                return;
            }
        } else
        if(cells[cellIdx].type != 11)
        {
            if(cells[cellIdx].type == 12)
                cells[cellIdx].sprite.setFrame(0);
            else
                cells[cellIdx].sprite.setFrame(1);
            cells[cellIdx].sprite.paint(g, Draw.clipRect);
            return;
        }
    }

    /**
     * Draws the HUD labels and, at y 3, the score at x 1, the clock at x 87 and the delivery count
     * at x 136, which in career reads like "7/10". The merge popup drifts up and right, and the
     * kid text up, one pixel per paint.
     */
    private void paintHud(Graphics g)
    {
        if(integrityKey3 != SplashScreen.lookupTable[3])
            return;
        Draw.selectFont(1);
        hudLabel.paint(g, Draw.clipRect);
        timerLabel.paint(g, Draw.clipRect);
        if(GameState.careerMode)
            Draw.drawString(g, (new StringBuffer()).append(timeText).append("/").append(deliveriesNeeded).toString(), 136, 3, 0);
        else
            Draw.drawString(g, timeText, 136, 3, 0);
        Draw.drawString(g, (new StringBuffer()).append(Resources.strings[116]).append(" ").append(scoreText).toString(), 1, 3, 0);
        Draw.drawString(g, clockText, 87, 3, 0);
        // In career mode, a message is shown in the middle of the screen once all
        // deliveries are done.
        if(GameState.careerMode && delivered >= deliveriesNeeded)
        {
            // Centred on the 176-pixel width: (176 - w) / 2.
            int w = Draw.stringWidthWithFont(Resources.strings[117], 1, true);
            Draw.drawString(g, Resources.strings[117], (176 - w) / 2, 104, 0);
        }
        if(popupUntil > AlbeVio.accumulatedTime)
        {
            Draw.drawString(g, popupText, popupX, popupY, 0);
            popupX++;
            popupY--;
        }
        if(comboTextUntil > AlbeVio.accumulatedTime)
        {
            Draw.drawString(g, comboText, comboTextX, comboTextY, 0);
            comboTextY--;
        }
    }

    /**
     * Fills the HUD text at the start of play, with a zero count in the width each mode uses.
     */
    private final void refreshText()
    {
        if(integrityKey1 != SplashScreen.lookupTable[1])
            return;
        scoreText = Integer.toString(score);
        updateClock();
        timeText = GameState.careerMode ? " 0 " : "000";
    }

    /**
     * Allocates the cells and per-lane arrays once; later calls keep them, and buildLevel refills
     * their contents.
     */
    private final void allocateCells()
    {
        if(integrityKey2 != SplashScreen.lookupTable[2])
            return;
        if(cells != null)
            return;
        cells = new Cell[36];
        for(int i = 0; i < 36; i++)
            cells[i] = new Cell();

        laneStarts = new Cell[3];
        laneStartDirs = new int[3];
        laneEffects = new Sprite[3];
        laneEffectAnims = new Animation[3];
    }

    /**
     * Turns levelData into the board and lanes. Cells sit on a 28-pixel grid from (4, 20), so
     * index 15 (row 2, column 3) is at (88, 76). Type 0 is empty, 1 to 6 are track using frame
     * type - 1, 7 to 9 start a lane and 11 to 14 end one; then each lane is walked from its start
     * cell to set entry and exit links.
     */
    private final void buildLevel()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        if(cells == null)
            allocateCells();
        laneCount = 0;
        int dataIndex = 0;
        int cellIndex = 0;
        int endCount = 0;
        for(int y = 0; y < 6; y++)
        {
            for(int x = 0; x < 6; x++)
            {
                Cell cell = cells[cellIndex];
                cell.index = cellIndex;
                byte type = levelData[dataIndex++];
                if(type == 0)
                {
                    cell.setPosition(4 + x * 28, 20 + y * 28);
                    cell.sprite = null;
                } else
                if(type > 6)
                {
                    switch(type)
                    {
                    // Type 7 starts the lane in the cell below, moving down; type 8 starts it in
                    // the cell to the right, moving right.
                    case 7:
                        cell.sprite = new Sprite(21);
                        cell.sprite.moveBy(1, 11);
                        cell.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setFrame(0);
                        cell.type = 7;
                        cell.entryCell = null;
                        cell.exitCell = null;
                        laneStarts[laneCount] = cells[cellIndex + 6];
                        laneStarts[laneCount].markStart();
                        laneStartDirs[laneCount] = 0;
                        laneCount++;
                        break;

                    case 8:
                        cell.sprite = new Sprite(21);
                        cell.sprite.moveBy(1, 11);
                        cell.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setFrame(2);
                        cell.type = 8;
                        cell.entryCell = null;
                        cell.exitCell = null;
                        laneStarts[laneCount] = cells[cellIndex + 1];
                        laneStarts[laneCount].markStart();
                        laneStartDirs[laneCount] = 3;
                        laneCount++;
                        break;

                    case 9:
                        cell.sprite = new Sprite(21);
                        cell.sprite.moveBy(1, 11);
                        cell.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setFrame(1);
                        cell.type = 9;
                        cell.entryCell = null;
                        cell.exitCell = null;
                        // Type 9 turns its own cell into type 2 track and starts the lane there,
                        // moving left.
                        cells[cellIndex].type = 2;
                        laneStarts[laneCount] = cells[cellIndex];
                        laneStarts[laneCount].markStart();
                        laneStartDirs[laneCount] = 2;
                        laneCount++;
                        break;

                    case 10:
                    default:
                        break;

                    // Types 11 to 14 are lane ends; each marks as an end the neighbour it covers, recorded
                    // in laneLastIdx.
                    case 11:
                        cell.sprite = new Sprite(23);
                        cell.sprite.moveBy(0, 0);
                        cell.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setFrame(0);
                        cell.type = 11;
                        cell.entryCell = null;
                        cell.exitCell = null;
                        cells[cellIndex + 6].markEnd();
                        laneEndIdx[endCount] = cellIndex;
                        laneLastIdx[endCount] = cellIndex + 6;
                        endCount++;
                        break;

                    case 12:
                        cell.sprite = new Sprite(23);
                        cell.sprite.moveBy(0, 15);
                        cell.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setFrame(0);
                        cell.type = 12;
                        cell.entryCell = null;
                        cell.exitCell = null;
                        cells[cellIndex - 6].markEnd();
                        laneEndIdx[endCount] = cellIndex;
                        laneLastIdx[endCount] = cellIndex - 6;
                        endCount++;
                        break;

                    case 13:
                        cell.sprite = new Sprite(22);
                        cell.sprite.moveBy(0, 15);
                        cell.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setFrame(0);
                        cell.type = 13;
                        cell.entryCell = null;
                        cell.exitCell = null;
                        cells[cellIndex - 1].markEnd();
                        laneEndIdx[endCount] = cellIndex;
                        laneLastIdx[endCount] = cellIndex - 1;
                        endCount++;
                        break;

                    case 14:
                        cell.sprite = new Sprite(22);
                        cell.sprite.moveBy(-25, 15);
                        cell.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setPosition(4 + x * 28 + 0, 20 + y * 28 + 0);
                        cell.sprite.setFrame(0);
                        cell.type = 14;
                        cell.entryCell = null;
                        cell.exitCell = null;
                        cells[cellIndex + 1].markEnd();
                        laneEndIdx[endCount] = cellIndex;
                        laneLastIdx[endCount] = cellIndex + 1;
                        endCount++;
                        break;
                    }
                } else
                {
                    cell.type = type;
                    cell.sprite = new Sprite(31);
                    cell.sprite.moveBy(0, 0);
                    cell.setPosition(4 + x * 28, 20 + y * 28);
                    cell.sprite.setPosition(4 + x * 28, 20 + y * 28);
                    cell.sprite.setFrame(type - 1);
                }
                cellIndex++;
            }

        }

        // Walk each lane from its start cell, linking cells until the end cell is passed.
        for(int lane = 0; lane < laneCount; lane++)
        {
            // Assumes each lane's track reaches a marked end cell inside the grid.
            Cell cell = laneStarts[lane];
            int startDir = laneStartDirs[lane];
            boolean done = false;
            int dir = nextDirection(startDir, cell.type);
            while(!done)
            {
                // The marked end cell is still linked to the piece past it, and that piece's type
                // decides where the lane effect sprite goes.
                if(cell.isEnd)
                    done = true;
                cell.direction = cell.computeDirection();
                Cell nextCell;
                switch(dir)
                {
                // Directions 0, 1, 2 and 3 step by +6, -6, -1 and +1; whether the cell is reversed
                // depends on the direction and the piece type.
                case 0:
                    if(cell.type == 3)
                        cell.reverse();
                    nextCell = cells[cell.index + 6];
                    cell.exitCell = nextCell;
                    nextCell.entryCell = cell;
                    break;

                case 1:
                    if(cell.type != 6)
                        cell.reverse();
                    nextCell = cells[cell.index - 6];
                    cell.exitCell = nextCell;
                    nextCell.entryCell = cell;
                    break;

                case 2:
                    cell.reverse();
                    nextCell = cells[cell.index - 1];
                    cell.exitCell = nextCell;
                    nextCell.entryCell = cell;
                    break;

                case 3:
                    nextCell = cells[cell.index + 1];
                    cell.exitCell = nextCell;
                    nextCell.entryCell = cell;
                    break;

                default:
                    nextCell = null;
                    break;
                }
                dir = nextDirection(dir, nextCell.type);
                cell = nextCell;
                if(done)
                {
                    switch(cell.type)
                    {
                    case 11:
                        laneEffects[lane] = new Sprite(33);
                        laneEffects[lane].setPosition(cell.posX - 7, cell.posY - 8);
                        break;

                    case 12:
                        laneEffects[lane] = new Sprite(33);
                        laneEffects[lane].setPosition(cell.posX - 7, cell.posY - 23);
                        break;

                    case 13:
                        laneEffects[lane] = new Sprite(32);
                        laneEffects[lane].setPosition(cell.posX - 7, cell.posY - 23);
                        break;

                    case 14:
                        laneEffects[lane] = new Sprite(32);
                        laneEffects[lane].setPosition(cell.posX + 18, cell.posY - 22);
                        break;

                    default:
                        break;
                    }
                    laneEffectAnims[lane] = Sprite.createSequence(thresholdTable);
                    laneEffects[lane].setSequence(laneEffectAnims[lane], 2);
                    laneEffects[lane].pauseAnimation();
                    laneEffects[lane].setVisible(false);
                }
            }
        }

    }

    /**
     * Corner pieces 3 to 6 turn the direction and other types keep it: type 3 turns direction 1
     * into 3 and any other into 0.
     */
    private static int nextDirection(int dir, int type)
    {
        if(integrityKey2 != SplashScreen.lookupTable[2])
            return 0;
        switch(type)
        {
        case 3:
            dir = dir != 1 ? 0 : 3;
            break;

        case 4:
            dir = dir != 3 ? 2 : 0;
            break;

        case 5:
            dir = dir != 0 ? 1 : 3;
            break;

        case 6:
            dir = dir != 0 ? 1 : 2;
            break;
        }
        return dir;
    }

    /**
     * Swaps each of the first count entries with a randomly chosen one in the same range.
     */
    private static void shuffle(int buffer[], int count)
    {
        if(integrityKey5 != SplashScreen.lookupTable[5])
            return;
        for(int i = 0; i < count; i++)
        {
            int j = Math.abs(Draw.rand.nextInt()) % count;
            int t = buffer[i];
            buffer[i] = buffer[j];
            buffer[j] = t;
        }

    }

    /**
     * One refill round: open groups queue their six types into slots, the other counters count
     * down, and the slots are dealt in shuffled order, each going to the first lane whose mask has
     * its type bit. In career play it then adds bonus pickups and specials.
     */
    private final void spawnItems()
    {
        if(integrityKey7 != SplashScreen.lookupTable[7])
            return;
        System.gc();
        refreshCount++;
        int oldCount = spawnCount;
        // With laneTotal 5 this is 34, the size of the buffers.
        int maxCount = laneTotal * 6 + 4;
        for(int lane = 0; lane < maxCount; lane++)
            orderBuffer[lane] = lane;

        shuffle(orderBuffer, maxCount);
        int index = 0;
        // Every laneOpen entry at 0 queues its group of six types, tagged with its index, and
        // counts one spawned group.
        for(int lane = 0; lane < laneTotal; lane++)
            if(laneOpen[lane] != 255 && laneOpen[lane] == 0)
            {
                typeBuffer[index] = 4;
                laneBuffer[index++] = lane;
                typeBuffer[index] = 3;
                laneBuffer[index++] = lane;
                typeBuffer[index] = 5;
                laneBuffer[index++] = lane;
                typeBuffer[index] = 2;
                laneBuffer[index++] = lane;
                typeBuffer[index] = 1;
                laneBuffer[index++] = lane;
                typeBuffer[index] = 0;
                laneBuffer[index++] = lane;
                spawnCount++;
            }

        // Endless example: counters 0,0,5,12,20 spawn two groups per round and become 0,0,3,10,18,
        // then 0,0,1,8,16, then 0,0,0,6,14; the fourth round spawns three groups.
        int count = spawnCount - oldCount;
        for(int lane = 0; lane < laneOpen.length; lane++)
        {
            // Each new open lane counts down the wait of the others by one round, never below 0;
            // 255 (never) stays.
            if(laneOpen[lane] != 255)
                laneOpen[lane] -= count;
            if(laneOpen[lane] < 0)
                laneOpen[lane] = 0;
        }

        int hi = 0;
        for(int pos = 0; pos < maxCount; pos++)
        {
            for(int lane = 0; lane < laneCount; lane++)
            {
                index = orderBuffer[hi];
                byte mask = typeBuffer[index];
                byte orderMask = laneMasks[lane];
                if(mask != -1 && (orderMask & 1 << mask) != 0)
                {
                    // Appended at the tail, which becomes the new tail.
                    if(laneTails[lane] != null)
                        laneTails[lane] = laneTails[lane].spawnAfter(laneBuffer[index], typeBuffer[index], 0, lane);
                    else
                    {
                        laneHeads[lane] = new Item(laneBuffer[index], typeBuffer[index], 0, lane);
                        laneTails[lane] = laneHeads[lane];
                    }
                    typeBuffer[orderBuffer[hi]] = -1;
                }
            }

            hi++;
        }

        if(GameState.careerMode)
        {
            if(bonusMask != 0)
            {
                pickupCounter += count;
                // Near the end of the level (within 3 of deliveriesNeeded) pickups are placed even
                // before the interval is reached.
                if(pickupCounter >= pickupInterval || spawnCount > deliveriesNeeded - 3)
                {
                    // A batch places one more pickup than the full intervals counted, up to six
                    // per level, each of kind 107 a random 1 to count * 6 / laneCount - 1 items
                    // forward from the tail of the first lane taking its type: with 2 groups and 2
                    // lanes that is 1 to 5.
                    int amount = pickupCounter / pickupInterval;
                    pickupCounter %= pickupInterval;
                    for(int i = 0; i < amount + 1; i++)
                        if(nextPickupSlot < 6)
                        {
                            int lane = 0;
                            if(laneCount > 1)
                            {
                                for(; (laneMasks[lane] & 1 << shuffleOrder[nextPickupSlot]) == 0; lane++) { }
                            }
                            int step = Math.abs(Draw.rand.nextInt()) % (count * 6 / laneCount - 1) + 1;
                            Item scan = laneTails[lane];
                            for(int s = 0; s < step; s++)
                                scan = scan.next;

                            scan.insertAfter(107, (byte)shuffleOrder[nextPickupSlot++], 0, lane);
                        }

                }
            }
            if(specialCount == 0)
                return;
            // Half as many specials as groups spawned this round.
            int size = count / 2;
            for(int i = 0; i < size; i++)
            {
                int lane = 0;
                int specIdx = Math.abs(Draw.rand.nextInt()) % specialCount;
                byte msk;
                // Kind 104 gets a random type and the first lane taking it.
                if(specialKinds[specIdx] == 104)
                {
                    byte itemIdx = (byte)(Math.abs(Draw.rand.nextInt()) % 6);
                    msk = Item.SLOT_INDEX[itemIdx];
                    if(laneCount > 1)
                    {
                        for(; (laneMasks[lane] & 1 << msk) == 0; lane++) { }
                    }
                } else
                if(specialKinds[specIdx] == 102 || specialKinds[specIdx] == 101)
                {
                    // Kinds 101 and 102 get one copy with mask -1 in a random lane, then a second
                    // random lane and mask 64 for the placement below.
                    lane = Math.abs(Draw.rand.nextInt()) % laneCount;
                    msk = -1;
                    Item ref = laneTails[lane];
                    if(ref != null)
                    {
                        int lp = Math.abs(Draw.rand.nextInt()) % (count * 6 / laneCount);
                        for(int l = 0; l < lp && ref.next != null; l++)
                            ref = ref.next;

                        ref.insertAfter(specialKinds[specIdx], (byte)-1, 0, lane);
                        // A piece put behind the tail is the new tail.
                        if(laneTails[lane] == ref)
                            laneTails[lane] = ref.prev;
                        lane = Math.abs(Draw.rand.nextInt()) % laneCount;
                        msk = 64;
                    }
                } else
                {
                    // Other kinds go to a random lane with the first Item.SLOT_INDEX entry as
                    // mask.
                    lane = Math.abs(Draw.rand.nextInt()) % laneCount;
                    msk = Item.SLOT_INDEX[0];
                }
                Item ref = laneTails[lane];
                // A lane with no items yet gets no special.
                if(ref == null)
                    continue;
                int posStep = Math.abs(Draw.rand.nextInt()) % (count * 6 / laneCount);
                for(int p = 0; p < posStep && ref.next != null; p++)
                    ref = ref.next;

                ref.insertAfter(specialKinds[specIdx], msk, 0, lane);
                if(laneTails[lane] == ref)
                    laneTails[lane] = ref.prev;
            }

        }
    }

    /**
     * Leaves the pause menu: the field is drawn again and the state before the pause is restored.
     */
    public final void resume()
    {
        if(integrityKey6 != SplashScreen.lookupTable[6])
            return;
        GameState.playing = true;
        setPaused(false);
    }

    /**
     * Adds a kid in the next free slot wanting the next laneOpen index, round robin, whose value
     * is neither 255 nor at least refreshCount; the scan repeats until one qualifies. The kid
     * starts at the bottom edge, y 208, with a 60-second deadline.
     */
    private final void spawnKid()
    {
        if(integrityKey5 != SplashScreen.lookupTable[5])
            return;
        if(kidCount >= 3)
            return;
        int kind = -1;
        do
        {
            if(kind != -1)
                break;
            kind = spawnScanIndex;
            if(laneOpen[spawnScanIndex] == 255 || laneOpen[spawnScanIndex] >= refreshCount)
                kind = -1;
            spawnScanIndex++;
            if(spawnScanIndex >= laneOpen.length)
                spawnScanIndex = 0;
        } while(true);
        kidKind[kidCount] = kind;
        kidMode[kidCount] = 0;
        kidTimers[kidCount] = AlbeVio.accumulatedTime + 60000L;
        kidSprites[kidCount].setFrame(spawnToggle++ % 2);
        kidSprites[kidCount].setPosition(kidX[kidCount], 208);
        kidIcons[kidCount].setFrame(kind);
        kidBarLength[kidCount] = 0;
        kidBarTimer[kidCount] = 0;
        kidCount++;
    }

    /**
     * Frees a kid slot and moves later slots down so active kids stay in slots 0 to kidCount -
     * 1. Sprites are swapped rather than copied, so each slot keeps its own sprite objects.
     */
    private final void removeKid(int kid)
    {
        if(integrityKey7 != SplashScreen.lookupTable[7])
            return;
        kidKind[kid] = -1;
        kidTimers[kid] = 0L;
        // The next kid cannot come for 15 seconds.
        nextSpawnTime = AlbeVio.accumulatedTime + 15000L;
        Sprite sp = null;
        // Two passes each pull the next slot down into a free one: with kids in slots 0 to 2 and
        // slot 0 freed, pass 0 moves slot 1 down and pass 1 moves slot 2 down.
        for(int i = 0; i < 2; i++)
            if(kidKind[i] == -1)
            {
                kidKind[i] = kidKind[i + 1];
                kidTimers[i] = kidTimers[i + 1];
                kidMode[i] = kidMode[i + 1];
                kidBarLength[i] = kidBarLength[i + 1];
                kidBarTimer[i] = kidBarTimer[i + 1];
                sp = kidIcons[i];
                Sprite sp2 = kidSprites[i];
                kidSprites[i] = kidSprites[i + 1];
                kidSprites[i + 1] = sp2;
                sp2 = kidBubbles[i];
                kidBubbles[i] = kidBubbles[i + 1];
                kidIcons[i] = kidIcons[i + 1];
                kidModeChanged[i] = kidModeChanged[i + 1];
                kidKind[i + 1] = -1;
                kidTimers[i + 1] = 0L;
                kidBubbles[i + 1] = sp2;
                kidIcons[i + 1] = sp;
            }

        kidCount--;
    }

    /**
     * The new mode's entry actions run on the next updateKids call.
     */
    private final void setKidMode(int kid, int mode)
    {
        if(integrityKey0 != SplashScreen.lookupTable[0])
            return;
        kidModeChanged[kid] = true;
        kidMode[kid] = mode;
    }

    /**
     * Modes: 0 walks up 3 pixels a frame, 1 waits up to 60 seconds, 2 is angry for 1 second, 3 is
     * happy for 1 second, and 4 walks down and leaves. kidModeChanged marks the first frame in a new
     * mode.
     */
    private final void updateKids()
    {
        if(integrityKey4 != SplashScreen.lookupTable[4])
            return;
        for(int kid = 0; kid < kidCount; kid++)
        {
            int x = kidSprites[kid].getScreenX();
            int y = kidSprites[kid].getScreenY();
            switch(kidMode[kid])
            {
            case 0:
                if(kidModeChanged[kid])
                    kidModeChanged[kid] = false;
                // Moves up 3 pixels a frame without passing kidY, carrying the bubble and icon
                // along.
                if(y > kidY[kid])
                {
                    y -= 3;
                    if(y < kidY[kid])
                        y = kidY[kid];
                    kidSprites[kid].setPosition(x, y);
                    kidBubbles[kid].setPosition(x + 12, y - 20);
                    kidIcons[kid].setPosition(x + 12 + 4, (y - 20) + 4);
                } else
                {
                    setKidMode(kid, 1);
                    GameState.playEffect(11);
                }
                break;

            case 1:
                if(kidModeChanged[kid])
                {
                    kidModeChanged[kid] = false;
                    // The wait deadline restarts when waiting begins.
                    kidTimers[kid] = AlbeVio.accumulatedTime + 60000L;
                    kidBarTimer[kid] = 0;
                    kidBarLength[kid] = 0;
                }
                if(x > kidX[kid])
                {
                    x -= 3;
                    if(x < kidX[kid])
                        x = kidX[kid];
                    kidSprites[kid].setPosition(x, y);
                    kidBubbles[kid].setPosition(x + 12, y - 20);
                    kidIcons[kid].setPosition(x + 12 + 4, (y - 20) + 4);
                }
                kidBarTimer[kid] += AlbeVio.frameDelta;
                // The leftover time is dropped at each step, so the bar reaches at most 18 pixels
                // within the 60-second wait.
                if(kidBarTimer[kid] > 3157)
                {
                    kidBarLength[kid]++;
                    kidBarTimer[kid] = 0;
                }
                if(AlbeVio.accumulatedTime >= kidTimers[kid])
                    setKidMode(kid, 2);
                break;

            case 2:
                if(kidModeChanged[kid])
                {
                    // Counted once per kid, on the mode's first frame.
                    angryKids++;
                    kidModeChanged[kid] = false;
                    kidTimers[kid] = AlbeVio.accumulatedTime + 1000L;
                    GameState.playEffect(10);
                    angryBadges[kid].setVisible(true);
                    angryBadges[kid].setSequence(angryAnims[kid], 2);
                }
                if(AlbeVio.accumulatedTime >= kidTimers[kid])
                {
                    // The penalty applies only from 100 points; with no pending bonus it takes 50.
                    if(score >= 100)
                        addScore(-1);
                    angryBadges[kid].setVisible(false);
                    setKidMode(kid, 4);
                }
                break;

            case 3:
                if(kidModeChanged[kid])
                {
                    kidModeChanged[kid] = false;
                    happyKids++;
                    System.out.println((new StringBuffer()).append("mNbHappyKids:").append(happyKids).toString());
                    GameState.playEffect(12);
                    kidTimers[kid] = AlbeVio.accumulatedTime + 1000L;
                    happyBadges[kid].setVisible(true);
                    happyBadges[kid].setSequence(happyAnims[kid], 2);
                }
                if(AlbeVio.accumulatedTime >= kidTimers[kid])
                {
                    happyBadges[kid].setVisible(false);
                    setKidMode(kid, 4);
                }
                break;

            case 4:
                // Once off the bottom the slot is freed.
                if(y >= 208)
                {
                    removeKid(kid);
                    // Stops the loop after a removal, since removeKid has moved later kids down
                    // into this slot.
                    return;
                }
                y += 3;
                kidSprites[kid].setPosition(x, y);
                kidBubbles[kid].setPosition(x + 12, y - 20);
                kidIcons[kid].setPosition(x + 12 + 4, (y - 20) + 4);
                break;
            }
        }

    }
}
