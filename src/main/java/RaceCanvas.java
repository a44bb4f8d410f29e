/*
 * Runs the whole game on one Canvas. A thread calls tick, repaint and serviceRepaints every
 * tickInterval milliseconds, and tick advances the race only while screen is RACE and not paused.
 * The screen field picks a menu (OptionList), a scrolling text page, the exit dialog or the race,
 * and key events and commands move between them; they are synchronized with tick. startRace finds
 * the track's first record in Car.levelData, resets the race and builds the road. Each tick,
 * updateRace moves the car through the records counting laps, rebuilds the per-row road and
 * updates the RacerCar objects. endRace turns the result into a page whose action leads to the
 * main menu or the next championship stage.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's only screen: the menus, the text pages, the exit dialog and the race, run by its own
 * thread. A track of Car.levelData is a list of records {kind, value, surface, rival} ended by -1.
 * kind is the terrainType (10 a ramp, 100 a walled road) and a record lasts (kind + 1) * UNIT of
 * track; value is the curveAngle; surface is the surfaceType. A kind from 0 to 6 also places a
 * RacerCar of that mode at lane offset value, and a rival above 0 places a car at that offset.
 */
public class RaceCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Values of screen, which paint, keyPressed and commandAction switch on; DIALOG reuses the
     * page fields filled by showPage.
     */
    static final int MENU = 0, TEXT = 1, DIALOG = 2, RACE = 3;
    /**
     * Menu ids index the titles array in openMenu, so their order must match it; any id past
     * TRACK_MENU builds the pause menu.
     */
    static final int MAIN_MENU = 0, NEW_GAME_MENU = 1, SETTINGS_MENU = 2, HELP_MENU = 3, GARAGE_MENU = 4, TRACK_MENU = 5, PAUSE_MENU = 6;
    /**
     * What pageDone does when a page is dismissed: TO_MENU goes back to the list still held in
     * menu, TO_MAIN rebuilds the main menu, TO_NEXT_STAGE starts the next championship stage.
     */
    static final int TO_MENU = 0, TO_MAIN = 1, TO_NEXT_STAGE = 2;
    /**
     * horizonY puts CAR_ROW 12 pixels above the bottom, so the last of the ROWS rows is the
     * screen's bottom line. UNIT scales a record's kind into its length, FINISH_LENGTH is the
     * terminator's length, and CURVE_DIV turns the summed curve into pixels.
     */
    static final int ROWS = 71, CAR_ROW = 59, LAPS = 3, UNIT = 25, FINISH_LENGTH = 400, CURVE_DIV = 20000;
    /**
     * TURBO_TICKS and TURBO_RECHARGE count ticks: 100 ticks of turbo, then 500 before it can start
     * again.
     */
    static final int MAX_OBJECTS = 8, BLASTS = 10, TURBO_TICKS = 100, TURBO_RECHARGE = 500;
    /** The rule of each stage: 0 laps in time, 1 time bonuses, 2 blasts, 3 bombs, 4 time trial. */
    static final int[] stageRules = {0, 1, 2, 3, 4, 1, 2, 3, 4, 2, 0};
    /** The clock of each stage in seconds; 0 is none, and the clock counts up. */
    static final int[] stageSeconds = {60, 20, 0, 0, 40, 20, 0, 0, 50, 0, 60};
    /** Sprite widths by RacerCar.distanceLevel, from near to far. */
    static final int[] sizes = {22, 16, 11, 7, 4};

    public static int screenWidth, screenHeight;
    public static Settings settings = new Settings();
    /**
     * Reset to 1 by startRace; paintRace darkens the road while it is 2.
     */
    public static short playerLane;
    public static boolean turboActive;
    public static int cameraShake;
    public static int trackPosition;

    public ExtremeRacing midlet;
    /**
     * startRace and hitThing divide by this to turn seconds into ticks, so it must be above 0
     * before a race starts.
     */
    public int tickInterval;
    public Car car;
    public Rival rival = new Rival();
    public int difficulty, carType;
    /**
     * Each is 1 while its key is held; keyPressed sets them, and keyReleased and pause clear them.
     */
    public int leftPressed, rightPressed, pedal;
    public boolean controlsEnabled, paused, dialogOpen;
    /** Per road row, from the horizon (0) down; the car drives on CAR_ROW. */
    public int[] roadLeft = new int[ROWS], roadWidth = new int[ROWS], rowLength = new int[ROWS], laneEdges = new int[ROWS];
    /**
     * These name the same arrays as roadLeft and roadWidth, so a write through one is seen through
     * the other.
     */
    public int[] laneLeft = roadLeft, laneWidth = roadWidth;
    /**
     * depth[i] is twice the distance ahead at row i: 0 on CAR_ROW and below zero under it. rowKind
     * is the record kind buildRoad found for the row.
     */
    int[] depth = new int[ROWS], rowKind = new int[ROWS];
    /** sideMargin 19 puts the base of RacerCar's sprites on their row. */
    public int roadBottom, sideMargin = 19, scrollOffset, minDepth, horizonY;
    /**
     * curveAngle and surfaceType come from the current record in enterRecord; terrainType is its
     * kind only while the car moves.
     */
    public int curveAngle, terrainType, surfaceType, laneCooldown, warningTimer;
    public boolean walledTrack, finishLineActive, offRoadWarning, collision;
    /**
     * maxPoints grows by 10 for each scoring object placed, and endRace scales points against it
     * when the car did not finish. missCount counts blasted rival cars.
     */
    public int points, maxPoints, missCount, stageMode, modeId, zoneStart, bonusTimer, frameTotal;
    /**
     * Explosion radii in pixels, indexed by a crashed object's crashFrame; they grow to 12 and
     * shrink back.
     */
    public int[] animFrames = {3, 6, 9, 12, 9, 6};
    /**
     * Fixed pool of objects on the track; a null slot is free.
     */
    RacerCar[] objects = new RacerCar[MAX_OBJECTS];

    int screen, menuId, pageAction, pageTop;
    OptionList menu;
    String pageTitle, pageFooter;
    Vector pageLines;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boolean running = true, racing, championship;
    /**
     * champStage is -1 when there is no championship to continue. record is the index in
     * Car.levelData of the current record's kind, a step of 4 from trackStart.
     */
    int champStage = -1, unlockedTracks = 1, track, trackStart, record, lapsDone;
    /**
     * timeLimit is in ticks, and 0 means no limit. turboTicks is positive while turbo runs,
     * negative while it recharges and 0 when it is ready.
     */
    int raceTicks, timeLimit, distance, turboTicks, respawnTicks, shotY;

    public RaceCanvas(ExtremeRacing midlet) {
        this.midlet = midlet;
    }

    public void initGame() {
        addCommand(midlet.exitCommand);
        setCommandListener(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        roadBottom = screenHeight;
        scrollOffset = roadBottom;
        horizonY = screenHeight - 12 - CAR_ROW;
        // zoneStart is distanceAt(CAR_ROW), 17, so depth is measured from the car: depth[0] is 2 *
        // (788 - 17) = 1542 and depth[70] is 2 * (1 - 17) = -32.
        zoneStart = distanceAt(CAR_ROW);
        for (int i = 0; i < ROWS; i++) {
            // With sideMargin 19 this is horizonY + i, the screen line of row i.
            laneEdges[i] = horizonY + i - 19 + sideMargin;
            depth[i] = 2 * (distanceAt(i) - zoneStart);
        }
        car = new Car(this);
        openMenu(MAIN_MENU);
    }

    /** The RacerCar distance ahead that RacerCar draws on road row i. */
    private int distanceAt(int row) {
        // Falls from 788 at row 0 to 17 at CAR_ROW and 1 at row 70, so each row near the horizon
        // covers far more distance than one near the bottom.
        return 100 * (ROWS + 9) / (row + 9) - 100;
    }

    /** The road row drawn at screen y. */
    public int laneAt(int y) {
        // Undoes laneEdges, so with sideMargin 19 this is y - horizonY, clamped to 0 to ROWS - 1.
        int row = y - laneEdges[0] - (19 - sideMargin);
        return row < 0 ? 0 : row >= ROWS ? ROWS - 1 : row;
    }

    public void run() {
        // Each pass waits for paint to finish before sleeping tickInterval ms, so a slow paint
        // lengthens the tick. An interrupt ends the thread even while running is still true.
        while (running) {
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(tickInterval);
            } catch (InterruptedException exc) {
                return;
            }
        }
    }

    /**
     * Shares the canvas lock with the key handlers and commandAction, so input never changes race
     * state in the middle of updateRace.
     */
    synchronized void tick() {
        if (screen == RACE && !paused) {
            updateRace();
        }
    }

    void openMenu(int id) {
        String[] titles = {GameText.gameTitle, GameText.newGameLabel, GameText.settingsLabel, GameText.helpLabel,
            GameText.garageLabel, GameText.freeRaceLabel, GameText.pauseLabel};
        // A fresh list each time, so the selection starts at its default everywhere except the
        // garage.
        menu = new OptionList(titles[id], this);
        menu.leftLabel = GameText.selectLabel;
        menu.rightLabel = GameText.backLabel;
        // select matches main menu items by label, because Continue appears only when champStage
        // is 0 or more and shifts the indices.
        if (id == MAIN_MENU) {
            if (champStage >= 0) {
                menu.addItem(GameText.continueLabel, null);
            }
            menu.addItem(GameText.newGameLabel, null);
            menu.addItem(GameText.settingsLabel, null);
            menu.addItem(GameText.helpLabel, null);
            menu.addItem(GameText.aboutLabel, null);
            menu.addItem(GameText.garageLabel, null);
            menu.addItem(GameText.exitGameLabel, null);
        } else if (id == NEW_GAME_MENU) {
            menu.addItem(GameText.championshipLabel, null);
            menu.addItem(GameText.freeRaceLabel, null);
        } else if (id == SETTINGS_MENU) {
            for (int n = 0; n < 3; n++) {
                menu.addItem(settingsItem(n), null);
            }
        } else if (id == HELP_MENU) {
            for (int n = 0; n < 4; n++) {
                menu.addItem(GameText.helpMenuItems[n], null);
            }
        } else if (id == GARAGE_MENU) {
            menu.addItem(GameText.carNames[0], null);
            menu.addItem(GameText.carNames[1], null);
            menu.selectedIndex = carType;
        } else if (id == TRACK_MENU) {
            for (int n = 0; n < 4; n++) {
                // A locked track still takes a row, with the not-available label, so each row's
                // index stays its track number.
                menu.addItem(n < unlockedTracks ? GameText.trackNames[n] : GameText.notAvailableLabel, null);
            }
        } else {
            menu.addItem(GameText.resumeGameLabel, null);
            menu.addItem(GameText.giveUpLabel, null);
        }
        menuId = id;
        screen = MENU;
    }

    /**
     * Label for settings row 0 sound, 1 difficulty or 2 soft brake; select calls it again after a
     * toggle to rewrite that row.
     */
    private String settingsItem(int index) {
        if (index == 0) {
            return settings.sound ? GameText.soundOnLabel : GameText.soundOffLabel;
        }
        if (index == 1) {
            return GameText.difficultyLabel + GameText.difficultyNames[difficulty];
        }
        return settings.softBrake ? GameText.softBrakeOnLabel : GameText.softBrakeOffLabel;
    }

    private void select() {
        int index = menu.getSelectedIndex();
        String item = menu.getSelectedItem();
        if (menuId == MAIN_MENU) {
            if (item.equals(GameText.continueLabel)) {
                championship = true;
                // Continue restarts the saved stage from its beginning, on track champStage % 4.
                startRace(champStage, champStage % 4);
            } else if (item.equals(GameText.newGameLabel)) {
                openMenu(NEW_GAME_MENU);
            } else if (item.equals(GameText.settingsLabel)) {
                openMenu(SETTINGS_MENU);
            } else if (item.equals(GameText.helpLabel)) {
                openMenu(HELP_MENU);
            } else if (item.equals(GameText.aboutLabel)) {
                showPage(GameText.aboutLabel, GameText.aboutText, TO_MENU);
            } else if (item.equals(GameText.garageLabel)) {
                openMenu(GARAGE_MENU);
            } else {
                // The exit item is shown as a page and then screen is overridden, so it is drawn
                // with yes and no labels and keyPressed handles it as the dialog.
                showPage(GameText.warningTitle, GameText.exitWarning, TO_MAIN);
                screen = DIALOG;
            }
        } else if (menuId == NEW_GAME_MENU) {
            if (index == 0) {
                champStage = 0;
                championship = true;
                startRace(0, 0);
            } else {
                openMenu(TRACK_MENU);
            }
        } else if (menuId == SETTINGS_MENU) {
            if (index == 0) {
                settings.sound = !settings.sound;
            } else if (index == 1) {
                // Steps through the difficulty names and wraps to 0 after the last.
                difficulty = (difficulty + 1) % GameText.difficultyNames.length;
            } else {
                settings.softBrake = !settings.softBrake;
            }
            // Only the toggled row is rewritten, so the selection stays put.
            menu.setItemAt(settingsItem(index), index);
        } else if (menuId == HELP_MENU) {
            showPage(GameText.helpMenuItems[index], helpText(index), TO_MENU);
        } else if (menuId == GARAGE_MENU) {
            carType = index;
            openMenu(MAIN_MENU);
        } else if (menuId == TRACK_MENU) {
            // A track that is not available keeps the list.
            if (index < unlockedTracks) {
                championship = false;
                // A free race always runs stage 0, so it takes that stage's rule and clock.
                startRace(0, index);
            }
        } else if (index == 0) {
            resume();
        } else {
            // Giving up leaves champStage as it was, so Continue still offers the stage.
            paused = false;
            openMenu(MAIN_MENU);
        }
    }

    private void back() {
        // On the main menu nothing happens; the pause menu resumes the race and the track list
        // goes back one level.
        if (menuId == PAUSE_MENU) {
            resume();
        } else if (menuId == TRACK_MENU) {
            openMenu(NEW_GAME_MENU);
        } else if (menuId != MAIN_MENU) {
            openMenu(MAIN_MENU);
        }
    }

    private String helpText(int index) {
        if (index == 0) {
            String text = "";
            for (int n = 0; n < GameText.modeNames.length; n++) {
                // A mode whose name already appears with a colon is skipped, so stages that share
                // a name are listed once.
                if (text.indexOf(GameText.modeNames[n] + ":") < 0) {
                    text += GameText.modeNames[n] + ": " + GameText.modeDescriptions[n] + "\n";
                }
            }
            return text;
        }
        if (index == 1) {
            return GameText.aboutText;
        }
        if (index == 2) {
            return GameText.scoringText;
        }
        return GameText.tipsText + "\n" + GameText.turboHints[0] + "\n" + GameText.turboHints[1] + "\n" + GameText.menuHint;
    }

    /**
     * Callers that want another footer or the dialog change the fields after this call.
     */
    void showPage(String title, String text, int action) {
        pageTitle = title;
        pageLines = wrap(text);
        pageFooter = GameText.anyKeyHint;
        pageAction = action;
        pageTop = 0;
        screen = TEXT;
    }

    /**
     * Breaks text at spaces and newlines into lines no wider than screenWidth - 16 pixels in font;
     * a word wider than that still gets a line of its own.
     */
    private Vector wrap(String text) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // The <= lets the final word be handled; an empty text gives one empty line, and a
        // trailing newline adds an empty last line.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always taken, so a long word never leaves an empty line
            // behind.
            if (line.length() > 0 && font.stringWidth(joined) > screenWidth - 16) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            // A newline or the end of the text closes the line even when it is short.
            if (end == text.length() || text.charAt(end) == '\n') {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        return lines;
    }

    /** The number of text lines a page shows at once. */
    private int pageRows() {
        // For a 208 pixel screen and a 15 pixel font this is 192 / 15 - 2 = 10 lines.
        return (screenHeight - 16) / font.getHeight() - 2;
    }

    private void pageDone() {
        // Stage and track advance together, so stage 4 runs on track 0 again.
        if (pageAction == TO_NEXT_STAGE) {
            champStage++;
            startRace(champStage, champStage % 4);
        } else if (pageAction == TO_MAIN) {
            openMenu(MAIN_MENU);
        } else {
            // TO_MENU leaves menu untouched, so a help or about page returns to the list it came
            // from.
            screen = MENU;
        }
    }

    void startRace(int stage, int trackIndex) {
        modeId = stage;
        track = trackIndex;
        stageMode = stageRules[stage];
        // Seconds become ticks: 60 s at a 50 ms tick gives 1200. A stage of 0 seconds gives 0,
        // which means no limit.
        timeLimit = stageSeconds[stage] * 1000 / tickInterval;
        trackStart = 0;
        // Each track ends in a four-value record of kind -1, so skipping a track walks to its -1
        // and steps over that record; for track 2 the loop passes two terminators.
        for (int n = 0; n < trackIndex; n++) {
            while (Car.levelData[trackStart] != -1) {
                trackStart += 4;
            }
            trackStart += 4;
        }
        record = trackStart;
        trackPosition = lapsDone = 0;
        points = maxPoints = missCount = raceTicks = frameTotal = distance = 0;
        bonusTimer = turboTicks = respawnTicks = warningTimer = laneCooldown = cameraShake = 0;
        leftPressed = rightPressed = pedal = 0;
        finishLineActive = walledTrack = offRoadWarning = turboActive = paused = racing = false;
        playerLane = 1;
        objects = new RacerCar[MAX_OBJECTS];
        car.state = 0;
        car.update();
        // Places the first record's objects; buildRoad then fills the row tables for the first
        // frame.
        enterRecord();
        buildRoad();
        // The intro page is stored without leaving RACE: paint draws it over the race while racing
        // is false, and the first key press starts the race.
        pageTitle = GameText.modeNames[stage];
        pageLines = wrap(GameText.modeDescriptions[stage] + "\n" + GameText.trackNames[trackIndex] + ", " +
            GameText.carNames[carType] + "\n" + GameText.menuHint);
        pageFooter = GameText.anyKeyHint;
        pageTop = 0;
        screen = RACE;
    }

    private int lengthOf(int r) {
        // A record lasts (kind + 1) * UNIT, so kind 10 gives 275 and kind 100 gives 2525; the
        // terminator counts FINISH_LENGTH.
        return Car.levelData[r] == -1 ? FINISH_LENGTH : (Car.levelData[r] + 1) * UNIT;
    }

    void updateRace() {
        frameTotal++;
        controlsEnabled = racing;
        dialogOpen = !racing;
        // A ramp does not lift a car that stands still, so a car stopped on one can land.
        terrainType = car.speed > 0 ? Car.levelData[record] : 0;
        car.update();
        // car.update can end the race through endRace, which changes screen; the rest of the tick
        // must then not run.
        if (screen != RACE) {
            return;
        }
        // raceTicks counts only while racing, since && stops before the increment. With a limit,
        // running out while car.state is 1 ends the race as not finished.
        if (racing && ++raceTicks >= timeLimit && timeLimit > 0 && car.state == 1) {
            car.finished = false;
            endRace();
            return;
        }
        trackPosition += car.speed;
        distance += car.speed;
        // One tick can cross several records. At 270 of a 275 record with speed 10, the position
        // becomes 5 in the next record.
        while (!finishLineActive && trackPosition >= lengthOf(record)) {
            trackPosition -= lengthOf(record);
            record += 4;
            // Passing the end of the records is a lap; after the last one the end is the finish.
            if (Car.levelData[record] == -1 && ++lapsDone < LAPS) {
                record = trackStart;
            }
            finishLineActive = lapsDone == LAPS;
            // The terminator is entered too; its kind -1 places nothing and clears walledTrack.
            enterRecord();
        }
        if (laneCooldown > 0) {
            laneCooldown--;
        }
        buildRoad();
        updateObjects();
        // The rival keeps the car's road y and stays at least 8 pixels inside the road's left edge
        // on the car row.
        rival.y = car.roadY;
        if (rival.x < roadLeft[CAR_ROW] + 8) {
            rival.x = roadLeft[CAR_ROW] + 8;
        }
        // After TURBO_TICKS the counter jumps to -TURBO_RECHARGE and climbs back; keyPressed
        // starts turbo only at 0.
        if (turboTicks > 0 && --turboTicks == 0) {
            turboActive = false;
            turboTicks = -TURBO_RECHARGE;
        } else if (turboTicks < 0) {
            turboTicks++;
        }
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        if (offRoadWarning) {
            warningTimer++;
        }
        // Held at 40 while the car spins out, then counts down. paintRace hides the car while bit
        // 4 is set, so it blinks 4 ticks off, 4 on.
        respawnTicks = car.spinOut ? 40 : respawnTicks > 0 ? respawnTicks - 1 : 0;
        // The shake eases back toward 0 by one a tick, but only while the car has no bounce.
        if (car.bounceOffset == 0 && cameraShake != 0) {
            cameraShake -= cameraShake > 0 ? 1 : -1;
        }
    }

    private void enterRecord() {
        int kind = Car.levelData[record];
        int value = Car.levelData[record + 1];
        curveAngle = value;
        surfaceType = Car.levelData[record + 2];
        // Moving from open road onto a walled record puts the rival at the road's left edge; this
        // must run before walledTrack is updated.
        if (kind == 100 && !walledTrack) {
            rival.x = roadLeft[CAR_ROW] + 8;
        }
        walledTrack = kind == 100;
        // Flags and targets are in every stage, bombs in BOMB RUN and time bonuses in TEMPUS FUGIT.
        if (kind == 0 || kind == 3 || kind == 1 && stageMode == 3 || kind == 4 && stageMode == 1) {
            place(kind, value);
        }
        // The kind test keeps the terminator's fourth value from placing a car.
        if (Car.levelData[record + 3] > 0 && kind != -1) {
            place(5, Car.levelData[record + 3]);
        }
    }

    /** Rival cars leave the last two slots to the things the stage needs. */
    void place(int mode, int offset) {
        // Mode 5 cars may use only slots 0 to 5, keeping 6 and 7 for other objects. An object
        // finding no free slot in its range is not placed.
        for (int n = 0; n < (mode == 5 ? MAX_OBJECTS - 2 : MAX_OBJECTS); n++) {
            if (objects[n] == null) {
                RacerCar o = new RacerCar(this);
                o.mode = (short) mode;
                o.targetOffset = offset;
                o.maxDistance = 500;
                // RacerCar tests posX against the screen before it first works it out.
                o.posX = screenWidth / 2;
                o.state = 0;
                // Modes 0, 3 and 5 are the ones that score 10 each, so maxPoints grows to match:
                // three flags and two cars give 50.
                if (mode == 0 || mode == 3 || mode == 5) {
                    maxPoints += 10;
                }
                objects[n] = o;
                return;
            }
        }
    }

    /** Works out where the road of every row lies, walking the records ahead of the car. */
    private void buildRoad() {
        // start is where record r begins relative to the car, -trackPosition for the current one.
        // r and laps are copies, so the walk leaves the race state alone.
        int r = record, laps = lapsDone, start = -trackPosition, dx = 0, x = 0;
        int fullWidth = screenWidth * 3 / 4;
        minDepth = depth[0];
        // Rows go from the bottom up, so the distance ahead only grows and the record walk only
        // moves forward.
        for (int i = ROWS - 1; i >= 0; i--) {
            // Rows on and below the car row all use the car's record.
            int ahead = i < CAR_ROW ? depth[i] : 0;
            // Advances r until the row's distance lies inside record r. It never walks past a
            // terminator on the last lap, so every row beyond the finish gets that record.
            while (Car.levelData[r] != -1 && ahead - start >= lengthOf(r)) {
                start += lengthOf(r);
                r += 4;
                if (Car.levelData[r] == -1 && ++laps < LAPS) {
                    r = trackStart;
                }
            }
            if (i < CAR_ROW) {
                // The curve is summed twice, dx as the bend and x as the offset. A constant curve
                // of 100 over the 59 rows above the car gives x = 100 * 1770 = 177000, 8 pixels
                // after CURVE_DIV.
                dx += Car.levelData[r + 1];
                x += dx;
            }
            rowKind[i] = Car.levelData[r];
            rowLength[i] = lengthOf(r);
            // Three quarters of the screen on CAR_ROW and 9 / 68 of that at the horizon, e.g. 132
            // and 17 pixels on a 176 pixel screen; rows below the car are wider still.
            roadWidth[i] = fullWidth * (i + 9) / (CAR_ROW + 9);
            roadLeft[i] = (screenWidth - roadWidth[i]) / 2 + x / CURVE_DIV;
            // The road ends at the finish line, half way along the finish record.
            if (rowKind[i] == -1 && ahead - start >= FINISH_LENGTH / 2) {
                roadWidth[i] = 0;
                minDepth = Math.min(minDepth, ahead);
            }
        }
    }

    private void updateObjects() {
        for (int n = 0; n < MAX_OBJECTS; n++) {
            RacerCar o = objects[n];
            if (o == null) {
                continue;
            }
            // collision holds this object's contact while its updateState runs and is cleared
            // after the loop. Contact needs state 1, rows within 8 pixels, and centres closer than
            // 12 plus half the sprite width, e.g. under 23 for a near object.
            collision = o.state == 1 && Math.abs(o.posY - car.screenY) <= 8 &&
                Math.abs(o.posX - screenWidth / 2) < 12 + sizes[o.distanceLevel] / 2;
            // Touching a rival car is left to updateState; any other object that is touched is
            // hit.
            if (collision && o.mode != 5) {
                hitThing(o, true);
            }
            o.updateState();
            // A time bonus in state 3 keeps its slot; other objects are freed once hit, gone or
            // off the road.
            if (o.state == 2 || o.outOfRoad || o.state == 3 && o.mode != 4) {
                // A car that fell behind uncrashed has been passed.
                if (o.mode == 5 && o.distance == 0 && o.crashFrame == 0) {
                    score(10);
                }
                objects[n] = null;
            }
        }
        collision = false;
    }

    /** A thing the player runs into (touched) or shoots: a bomb crashes the car, others pay out. */
    private void hitThing(RacerCar o, boolean touched) {
        o.state = 3;
        if (o.mode == 1) {
            // A shot bomb is only removed; a touched one sets the car to state 2 and scores
            // nothing.
            if (touched) {
                car.state = 2;
                play(AlertType.ERROR);
            }
            return;
        }
        bonusTimer = 40;
        if (o.mode == 4) {
            // Ten seconds more in ticks, e.g. 200 at 50 ms.
            timeLimit += 10000 / tickInterval;
        } else {
            score(10);
        }
    }

    /** FIRE: hits the nearest object ahead in the car's line. */
    void shoot() {
        // recoil is set to -8 below, and another shot waits until it is back to 0.
        if (car.recoil != 0) {
            return;
        }
        car.recoil = -8;
        RacerCar target = null;
        // Among live, uncrashed objects above the car and within 8 plus half their width of the
        // centre line, the nearest is lowest on screen, so the largest posY wins.
        for (int n = 0; n < MAX_OBJECTS; n++) {
            RacerCar o = objects[n];
            if (o != null && o.state == 1 && !o.crashed && o.posY < car.screenY &&
                Math.abs(o.posX - screenWidth / 2) < 8 + sizes[o.distanceLevel] / 2 && (target == null || o.posY > target.posY)) {
                target = o;
            }
        }
        // paintRace ends the tracer here: at the target, or at the horizon on a miss.
        shotY = target == null ? horizonY : target.posY;
        if (target == null) {
            return;
        }
        // A blasted rival car starts its explosion at frame 0, scores 10 through addPenalty and
        // counts toward BLASTS.
        if (target.mode == 5) {
            target.crashed = true;
            target.crashFrame = 0;
            addPenalty(1);
            missCount++;
            if (stageMode == 2) {
                advanceStage();
            }
        } else {
            hitThing(target, false);
        }
    }

    private void score(int amount) {
        // Points count only while car.state is 1.
        if (car.state == 1) {
            points += amount;
        }
    }

    /** A car crashed: the crash wins its points and sounds. */
    public void addPenalty(int crashes) {
        score(10 * crashes);
        play(AlertType.ERROR);
    }

    /** Counts a blasted car; once BLASTS have crashed, CRAZY RACE needs only its laps. */
    public void advanceStage() {
        // Setting stageMode to 0 lets endRace count a finish as a win in a blasts stage;
        // stageRules[modeId] is left alone for the HUD.
        if (missCount >= BLASTS) {
            stageMode = 0;
        }
    }

    private void play(AlertType type) {
        if (settings.sound) {
            type.playSound(midlet.display);
        }
    }

    /** Car calls this once the finish or a crash has ended the race. */
    public void endRace() {
        // A blasts stage that has not reached BLASTS keeps stageMode 2, so even a finish is a
        // loss.
        boolean won = car.finished && stageMode != 2;
        if (!car.finished) {
            // An unfinished race reports a percentage: 30 of 50 possible points becomes 60. A
            // maxPoints of 0 gives 0 and avoids dividing by zero.
            points = maxPoints == 0 ? 0 : 100 * points / maxPoints;
        }
        play(AlertType.ALARM);
        if (!won) {
            showPage(GameText.gameOverLabel, GameText.loseLabel + "\n" + GameText.gameOverMessages[modeId] + "\n" +
                GameText.scoreLabel + " " + points, TO_MAIN);
        } else if (!championship) {
            // A free-race win on track n opens tracks up to n + 1, at most all four: a win on
            // track 0 makes unlockedTracks 2.
            unlockedTracks = Math.max(unlockedTracks, Math.min(track + 2, 4));
            showPage(GameText.winLabel, GameText.winMessage + points, TO_MAIN);
        } else if (champStage == GameText.modeNames.length - 1) {
            // The championship is over, and -1 removes Continue from the main menu.
            champStage = -1;
            showPage(GameText.congratsText, GameText.championText + "\n" + GameText.praiseText + "\n" +
                GameText.winMessage + points, TO_MAIN);
        } else {
            showPage(GameText.completedLabel, GameText.winMessage + points, TO_NEXT_STAGE);
        }
        // Set after showPage, which puts anyKeyHint there.
        pageFooter = GameText.continueHint;
    }

    void pause() {
        if (screen == RACE) {
            paused = true;
            // Held keys are released so the car does not keep steering when the race resumes.
            leftPressed = rightPressed = pedal = 0;
            openMenu(PAUSE_MENU);
        }
    }

    private void resume() {
        // No new intro page; racing keeps its value.
        paused = false;
        screen = RACE;
    }

    protected synchronized void hideNotify() {
        // A hidden canvas pauses a running race.
        pause();
    }

    public synchronized void commandAction(Command c, Displayable d) {
        // The exit command pauses a race, steps back in a menu, and takes a page or the dialog to
        // the main menu.
        if (screen == RACE) {
            pause();
        } else if (screen == MENU) {
            back();
        } else {
            openMenu(MAIN_MENU);
        }
    }

    private int actionOf(int keyCode) {
        // Number keys 2, 8, 4, 6 and 5 map to directions and fire before the device's own mapping;
        // a code with no game action gives 0.
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM5:
                return FIRE;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException exc) {
            return 0;
        }
    }

    /** -6 and -7 are the left and right soft keys, -8 the clear key. */
    protected synchronized void keyPressed(int keyCode) {
        int action = actionOf(keyCode);
        if (screen == MENU) {
            if (action == UP) {
                menu.moveSelection(0);
            } else if (action == DOWN) {
                menu.moveSelection(1);
            } else if (action == FIRE || keyCode == -6) {
                select();
            } else if (keyCode == -7 || keyCode == -8) {
                back();
            }
        } else if (screen == DIALOG) {
            if (action == FIRE || keyCode == -6) {
                // Confirming exit ends the loop in run and destroys the MIDlet.
                running = false;
                midlet.destroyApp(true);
            } else if (keyCode == -7 || keyCode == -8) {
                openMenu(MAIN_MENU);
            }
        } else if (screen == TEXT) {
            // Up at the top, down at the end and any other key close the page through pageDone.
            if (action == UP && pageTop > 0) {
                pageTop--;
            } else if (action == DOWN && pageTop + pageRows() < pageLines.size()) {
                pageTop++;
            } else {
                pageDone();
            }
        } else if (keyCode == KEY_POUND) {
            pause();
        } else if (!racing) {
            racing = true;
        } else if (action == LEFT) {
            leftPressed = 1;
        } else if (action == RIGHT) {
            rightPressed = 1;
        } else if (action == DOWN) {
            pedal = 1;
        } else if (action == UP && turboTicks == 0) {
            turboActive = true;
            turboTicks = TURBO_TICKS;
        } else if (action == FIRE) {
            shoot();
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        // Releases are handled on every screen, so a flag set in the race is cleared even if the
        // key is let go after it ends.
        int action = actionOf(keyCode);
        if (action == LEFT) {
            leftPressed = 0;
        } else if (action == RIGHT) {
            rightPressed = 0;
        } else if (action == DOWN) {
            pedal = 0;
        }
    }

    protected void paint(Graphics g) {
        // The MIDlet shows the canvas before initGame has built the menu.
        if (menu == null) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if (screen == RACE) {
            paintRace(g);
            // The intro page stays over the race until racing starts.
            if (!racing) {
                paintPage(g);
            }
        } else if (screen == MENU) {
            menu.paint(g);
        } else {
            paintPage(g);
        }
    }

    private void paintPage(Graphics g) {
        int lineHeight = font.getHeight();
        // Near the end of a long page fewer than pageRows lines remain, so the box shrinks to fit
        // them.
        int rows = Math.min(pageRows(), pageLines.size() - pageTop);
        int bottom = 8 + (rows + 1) * lineHeight + 4;
        g.setColor(0);
        g.fillRect(4, 4, screenWidth - 8, bottom - 4);
        g.setColor(0xFFFF00);
        g.drawRect(4, 4, screenWidth - 9, bottom - 4);
        g.drawString(pageTitle, screenWidth / 2, 6, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        for (int n = 0; n < rows; n++) {
            g.drawString((String) pageLines.elementAt(pageTop + n), 8, 8 + (n + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (screen == DIALOG) {
            g.drawString(GameText.yesLabel, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(GameText.noLabel, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawString(pageFooter, screenWidth / 2, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void paintRace(Graphics g) {
        // The car is always drawn at the screen centre, and the road and rival move by shift
        // instead.
        int shift = screenWidth / 2 - car.trackX;
        int lineHeight = font.getHeight();
        // The sky and the hills follow heading and cameraShake.
        g.setColor(0x4878D8);
        g.fillRect(0, 0, screenWidth, horizonY);
        g.setColor(0x2C5C2C);
        int hills = horizonY + cameraShake / 2;
        // Hills repeat every 40 pixels, offset by heading / 4 modulo 40; a negative heading gives
        // a negative remainder, so the first hill can start up to 79 pixels left of the screen.
        for (int x = car.heading / 4 % 40 - 40; x < screenWidth; x += 40) {
            g.fillTriangle(x, hills, x + 20, hills - 14, x + 40, hills);
        }
        for (int i = 0; i < ROWS; i++) {
            int y = horizonY + i, w = roadWidth[i], left = roadLeft[i] + shift;
            // Bands of 120 track units alternate grass, kerb and centre line shading, and adding
            // distance makes them slide toward the car as it moves.
            boolean stripe = ((distance + depth[i]) / 120 & 1) == 0;
            g.setColor(stripe ? 0x30A030 : 0x289028);
            g.drawLine(0, y, screenWidth, y);
            if (w == 0) {
                continue;
            }
            int kerb = w / 12 + 1;
            g.setColor(stripe ? 0xFFFFFF : 0xD02020);
            g.fillRect(left - kerb, y, w + 2 * kerb, 1);
            // A ramp is sand coloured; the road of lane 2 is darker.
            g.setColor(rowKind[i] == 10 ? 0xC8A050 : playerLane == 2 ? 0x504848 : 0x707070);
            g.fillRect(left, y, w, 1);
            if (stripe) {
                g.setColor(0xFFFFFF);
                g.fillRect(left + w / 2 - w / 60, y, w / 30 + 1, 1);
            }
            // Walled records get grey blocks outside both kerbs, w / 10 pixels high.
            if (rowKind[i] == 100) {
                g.setColor(0xA0A0A0);
                g.fillRect(left - kerb - w / 16, y - w / 10, w / 16 + 1, w / 10 + 1);
                g.fillRect(left + w + kerb, y - w / 10, w / 16 + 1, w / 10 + 1);
            }
            // The first row below the end of the road gets a chequered line of 6 pixel squares.
            if (i > 0 && roadWidth[i - 1] == 0) {
                for (int x = 0; x < w; x += 6) {
                    g.setColor((x / 6 & 1) == 0 ? 0 : 0xFFFFFF);
                    g.fillRect(left + x, y - 2, 6, 3);
                }
            }
        }
        for (int n = 0; n < MAX_OBJECTS; n++) {
            RacerCar o = objects[n];
            // Objects in state 0 or 2 are not drawn; crashed ones show an explosion instead of
            // their sprite.
            if (o == null || o.state == 2 || o.state == 0) {
                continue;
            }
            int s = sizes[o.distanceLevel];
            if (o.crashed) {
                int r = animFrames[o.crashFrame];
                g.setColor(0xFF8000);
                g.fillArc(o.posX - r, o.posY - r, 2 * r, 2 * r, 0, 360);
            } else if (o.mode == 5) {
                drawCar(g, o.posX, o.posY, s, 0xE0E000, 2);
            } else if (o.mode == 1) {
                g.setColor(0x101010);
                g.fillArc(o.posX - s / 2, o.posY - s, s, s, 0, 360);
                g.setColor(0xFF3000);
                g.fillRect(o.posX, o.posY - s - 2, 2, 3);
            } else if (o.mode == 4) {
                g.setColor(0xFFE000);
                g.fillArc(o.posX - s / 2, o.posY - s, s, s, 0, 360);
                g.setColor(0);
                g.drawLine(o.posX, o.posY - s / 2, o.posX, o.posY - s + 2);
            } else {
                g.setColor(0xFFFFFF);
                g.drawLine(o.posX, o.posY, o.posX, o.posY - s);
                g.setColor(o.mode == 3 ? 0xE02020 : 0x20E020);
                g.fillRect(o.posX + 1, o.posY - s, s / 2 + 1, s / 3 + 1);
            }
        }
        // The rival shows only on walled records.
        if (walledTrack) {
            drawCar(g, rival.x + shift, rival.y, 22, 0x20C0C0, 2);
        }
        int cx = screenWidth / 2;
        if (car.recoil < 0) {
            g.setColor(0xFFFF80);
            g.drawLine(cx, car.screenY - 8, cx, shotY);
        }
        // During respawn the shadow and car blink with bit 4 of respawnTicks.
        if ((respawnTicks & 4) == 0) {
            g.setColor(0x204020);
            g.fillArc(cx - 12, car.shadowY - 3, 24, 5, 0, 360);
            drawCar(g, cx, car.screenY, 24, carType == 0 ? 0xE02020 : 0x2050F0, car.facing);
            if (car.accelerating) {
                g.setColor(0xB0B0B0);
                // Exhaust puffs move out by frameTotal & 3, cycling every four frames.
                g.fillArc(cx - 9 - (frameTotal & 3), car.screenY - 2, 4, 4, 0, 360);
                g.fillArc(cx + 5 + (frameTotal & 3), car.screenY - 2, 4, 4, 0, 360);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawString(GameText.levelLabel + (modeId + 1), 2, 0, Graphics.TOP | Graphics.LEFT);
        // The lap shown is capped at LAPS, since lapsDone reaches LAPS at the finish line.
        g.drawString(Math.min(lapsDone + 1, LAPS) + "/" + LAPS, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // Counts down with a limit and up without one, in seconds: 900 ticks left at 50 ms shows
        // 45.
        int clock = timeLimit > 0 ? timeLimit - raceTicks : raceTicks;
        g.drawString(clock * tickInterval / 1000 + "", screenWidth - 2, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawString(GameText.scoreLabel + " " + points, 2, lineHeight, Graphics.TOP | Graphics.LEFT);
        // Reads stageRules, not stageMode, so the blast count stays up after advanceStage changes
        // stageMode.
        if (stageRules[modeId] == 2) {
            g.drawString(missCount + "/" + BLASTS, screenWidth - 2, lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
        if (bonusTimer > 0) {
            g.drawString(GameText.bonusLabel + 10, cx, 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // Flashes in steps of 8 ticks.
        if (offRoadWarning && (warningTimer & 8) == 0) {
            g.setColor(0xFF4040);
            g.drawString(GameText.warningTitle, cx, 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (racing && turboTicks == 0) {
            g.setColor(0xFFFF00);
            // Shown while turbo is ready; the two hints alternate every 150 race ticks.
            g.drawString(GameText.turboHints[raceTicks / 150 % 2], cx, horizonY - 16, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** A car seen from behind, its base centred at (cx, bottom); facing 0 to 4 turns its roof. */
    private void drawCar(Graphics g, int cx, int bottom, int w, int color, int facing) {
        // For the player's width 24, h is 13 and lean runs from -4 at facing 0 to 4 at facing 4.
        // Wheels, body, roof and window stack up from bottom, and only the roof and window lean.
        int h = w / 2 + 1, lean = (facing - 2) * w / 10;
        g.setColor(0);
        g.fillRect(cx - w / 2, bottom - h / 3, w / 5 + 1, h / 3 + 1);
        g.fillRect(cx + w / 2 - w / 5, bottom - h / 3, w / 5 + 1, h / 3 + 1);
        g.setColor(color);
        g.fillRect(cx - w / 2, bottom - h * 2 / 3, w, h / 2);
        g.fillRect(cx - w / 3 + lean, bottom - h, w * 2 / 3, h / 3 + 1);
        g.setColor(0x203050);
        g.fillRect(cx - w / 4 + lean, bottom - h + 1, w / 2, h / 4);
    }
}
