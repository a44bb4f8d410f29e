/*
 * Drives ExtremeRacing through its menus, settings, help pages, garage, races and exit, checking
 * canvas fields after each step. Every test shares one static midlet and canvas, so a test that
 * changes softBrake, carType or champStage sets it back before it ends. The helpers build on each
 * other: race starts a stage and skips its intro, finish jumps the car to the last record of its
 * third lap, and placeAhead steps the game until a placed object resolves. Tests run in name
 * order, so the zz exit test, which destroys the shared midlet, runs last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ExtremeRacing in MicroEmulator without a window, then plays it by key presses. The game
 * thread is stopped once the menu is up, so that each test steps the game loop itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtremeRacingTest {
    /**
     * Set once in startMidlet from the emulator's current MIDlet; every later test reads these
     * two.
     */
    static ExtremeRacing midlet;
    static RaceCanvas canvas;

    /**
     * Headless.main can return before the MIDlet has built its canvas and menu, so this polls
     * every 100 ms, up to 100 times (about ten seconds), until all three exist.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        // Set before the emulator starts, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "ExtremeRacing"});
        for (int n = 0; n < 100 && (midlet == null || midlet.canvas == null || midlet.canvas.menu == null); n++) {
            Thread.sleep(100);
            midlet = (ExtremeRacing) MIDletBridge.getCurrentMIDlet();
        }
        canvas = midlet.canvas;
        // Ends the game thread's loop, as job13GameLoopRunsTheRace also relies on. The 200 ms
        // sleep lets that thread leave its loop, so from here on only the test thread calls tick.
        canvas.running = false;
        Thread.sleep(200);
    }

    /**
     * Whatever screen the last test left, each test starts from the main menu.
     */
    @Before
    public void mainMenu() {
        canvas.openMenu(RaceCanvas.MAIN_MENU);
    }

    /**
     * Presses and releases within one step, so no held key lingers into later ticks. Tests that
     * need a held key call keyPressed and keyReleased around tick themselves.
     */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /**
     * Steps the game on the test thread in place of the stopped loop; zero or a negative count
     * does nothing.
     */
    static void tick(int ticks) {
        for (int n = 0; n < ticks; n++) {
            canvas.tick();
        }
    }

    /**
     * Pausing and restarting must keep the same canvas on the display rather than build a new one.
     */
    @Test
    public void job01StartShowsMainMenuOnce() throws Exception {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(GameText.gameTitle, canvas.menu.title);
        assertEquals("New Game", canvas.menu.getSelectedItem());
        assertEquals(6, canvas.menu.itemCount);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(canvas, midlet.canvas);
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }

    /** Moves the selection to the item and opens it, as a player would. */
    static void open(String item) {
        // KEY_NUM8 moves down one row. The loop also stops on the last row, so a label that is not
        // in the list opens the last item.
        while (!item.equals(canvas.menu.getSelectedItem()) && canvas.menu.selectedIndex < canvas.menu.itemCount - 1) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
    }

    /**
     * Adds a space after each line, so callers search the result with indexOf or trim it before
     * comparing.
     */
    static String pageText() {
        String text = "";
        for (int n = 0; n < canvas.pageLines.size(); n++) {
            text += canvas.pageLines.elementAt(n) + " ";
        }
        return text;
    }

    /** Starts a stage past its intro. */
    static void race(int stage, int track, boolean championship) {
        // A free race clears any saved championship stage to -1.
        canvas.championship = championship;
        canvas.champStage = championship ? stage : -1;
        canvas.startRace(stage, track);
        // KEY_NUM0 ends the intro; until then the car is held at speed 0, as job08RaceDrivesByKeys
        // shows.
        press(Canvas.KEY_NUM0);
        // An empty object array of the usual size, so no flag, rival or bomb is on the road until
        // a test places one.
        canvas.objects = new RacerCar[RaceCanvas.MAX_OBJECTS];
    }

    /** Puts the car at the end of its third lap and drives until the race ends. */
    static void finish() {
        // Records are four entries long, and a first entry of -1 ends the list, so last stops on
        // the final real record.
        int last = canvas.trackStart;
        while (Car.levelData[last + 4] != -1) {
            last += 4;
        }
        // With two laps already done, passing this record ends the third lap and the race.
        canvas.lapsDone = 2;
        canvas.record = last;
        // Uses the same start position that job08LapIsCountedAtTheEndOfTheRecords completes a lap
        // from in a single tick.
        RaceCanvas.trackPosition = (Car.levelData[last] + 1) * RaceCanvas.UNIT - 1;
        canvas.car.speed = 30;
        // Objects are cleared after every tick, so nothing that spawns can slow the car or end the
        // run before the finish line. The loop stops after 200 ticks or when the race screen
        // closes.
        for (int n = 0; n < 200 && canvas.screen == RaceCanvas.RACE; n++) {
            tick(1);
            canvas.objects = new RacerCar[RaceCanvas.MAX_OBJECTS];
        }
    }

    /** Places an object in the car's line and steps until its state or the screen changes. */
    static RacerCar placeAhead(int mode) {
        // The tests then read the new object from slot 0.
        canvas.place(mode, 50);
        RacerCar o = canvas.objects[0];
        // Checking the slot ends the loop when the object is removed or replaced before it reaches
        // state 3. Zeroing cameraShake and centring trackX on each tick keeps the car in the
        // object's line after a hit.
        for (int n = 0; n < 300 && o.state != 3 && canvas.objects[0] == o && canvas.screen == RaceCanvas.RACE; n++) {
            RaceCanvas.cameraShake = 0;
            canvas.car.trackX = (short) (RaceCanvas.screenWidth / 2);
            tick(1);
        }
        return o;
    }

    @Test
    public void job02MenusMoveOpenAndGoBack() {
        // Five moves down reach the sixth and last item of the main menu.
        for (int n = 0; n < 5; n++) {
            press(Canvas.KEY_NUM8);
        }
        assertEquals(GameText.exitGameLabel, canvas.menu.getSelectedItem());
        // Each move adds a row first, so the selection keeps moving past the visible rows and the
        // list has to scroll.
        for (int n = 0; n < 20; n++) {
            canvas.menu.addItem(GameText.newGameLabel, null);
            press(Canvas.KEY_NUM8);
        }
        assertTrue("the list scrolls past its first row", canvas.menu.firstVisible > 0);
        canvas.menu.clear();
        canvas.menu.addItem(GameText.newGameLabel, null);
        assertEquals("a cleared list shows its first row", 0, canvas.menu.firstVisible);
        canvas.openMenu(RaceCanvas.MAIN_MENU);
        press(Canvas.KEY_NUM5);
        assertEquals(GameText.newGameLabel, canvas.menu.title);
        assertEquals(GameText.championshipLabel, canvas.menu.getSelectedItem());
        // Key code -7 goes back to the main menu.
        press(-7);
        assertEquals(GameText.gameTitle, canvas.menu.title);
        // With stage 3 saved, Continue starts that stage on track 3. The stage is cleared
        // afterwards so later tests see no saved championship.
        canvas.champStage = 3;
        canvas.openMenu(RaceCanvas.MAIN_MENU);
        open(GameText.continueLabel);
        assertEquals(RaceCanvas.RACE, canvas.screen);
        assertEquals(3, canvas.modeId);
        assertEquals(3, canvas.track);
        canvas.champStage = -1;
    }

    @Test
    public void job03SettingsToggleInPlace() {
        open(GameText.settingsLabel);
        // Sound is the first item and starts on, so one press turns it off and changes the label
        // in place.
        press(Canvas.KEY_NUM5);
        assertEquals(GameText.soundOffLabel, canvas.menu.getSelectedItem());
        assertFalse(RaceCanvas.settings.sound);
        press(Canvas.KEY_NUM5);
        assertEquals(GameText.soundOnLabel, canvas.menu.getSelectedItem());
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals("Difficulty: Medium", canvas.menu.getSelectedItem());
        assertEquals(1, canvas.difficulty);
        for (int n = 0; n < 3; n++) {
            press(Canvas.KEY_NUM5);
        }
        assertEquals(0, canvas.difficulty);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertTrue(RaceCanvas.settings.softBrake);
        assertEquals(GameText.softBrakeOnLabel, canvas.menu.getSelectedItem());
        // After 30 ticks to gather speed, one tick with KEY_NUM8 held lowers speed by exactly 1
        // when soft braking is on.
        race(0, 0, false);
        tick(30);
        int speed = canvas.car.speed;
        canvas.keyPressed(Canvas.KEY_NUM8);
        tick(1);
        canvas.keyReleased(Canvas.KEY_NUM8);
        assertEquals(speed - 1, canvas.car.speed);
        // The settings object is static and shared, so later tests would otherwise brake softly.
        RaceCanvas.settings.softBrake = false;
    }

    @Test
    public void job04HelpPagesWrapAndReturn() {
        open(GameText.helpLabel);
        String[] expected = {"BOMB RUN: Keep off the bomb!", "www.studio.example", "percentage", "2 : Turbo."};
        // Page n belongs to helpMenuItems[n]: NUM0 returns to the help list and NUM8 moves on to
        // the next item. The single-occurrence check also passes on pages without the name, where
        // both indexes are -1.
        for (int n = 0; n < 4; n++) {
            press(Canvas.KEY_NUM5);
            assertEquals(RaceCanvas.TEXT, canvas.screen);
            assertEquals(GameText.helpMenuItems[n], canvas.pageTitle);
            assertTrue(pageText(), pageText().indexOf(expected[n]) >= 0);
            // Each distinct mode is told once.
            assertTrue(pageText().indexOf("TEMPUS FUGIT:") == pageText().lastIndexOf("TEMPUS FUGIT:"));
            // Every wrapped line must fit within screenWidth - 16 pixels in the canvas font.
            for (int line = 0; line < canvas.pageLines.size(); line++) {
                assertTrue(canvas.font.stringWidth((String) canvas.pageLines.elementAt(line)) <= RaceCanvas.screenWidth - 16);
            }
            press(Canvas.KEY_NUM0);
            assertEquals(GameText.helpLabel, canvas.menu.title);
            press(Canvas.KEY_NUM8);
        }
    }

    @Test
    public void job05AboutShowsAboutText() {
        open(GameText.aboutLabel);
        assertTrue(pageText().indexOf("3D Racing Game") >= 0);
        press(Canvas.KEY_NUM0);
        assertEquals(GameText.gameTitle, canvas.menu.title);
    }

    @Test
    public void job06GaragePicksTheCar() {
        open(GameText.garageLabel);
        // The garage's second item sets car type 1.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertEquals(1, canvas.carType);
        race(0, 0, false);
        tick(60);
        // After 60 ticks car type 1 runs at 47; carType is set back to 0 because the canvas is
        // shared.
        assertEquals(47, canvas.car.speed);
        canvas.carType = 0;
    }

    @Test
    public void job07ExitNoReturnsToTheMenu() {
        open(GameText.exitGameLabel);
        assertEquals(RaceCanvas.DIALOG, canvas.screen);
        assertEquals(GameText.exitWarning, pageText().trim());
        // Key -7 answers No and leaves the midlet running.
        press(-7);
        assertEquals(RaceCanvas.MENU, canvas.screen);
        assertEquals(GameText.gameTitle, canvas.menu.title);
    }

    @Test
    public void job08RaceDrivesByKeys() {
        open(GameText.newGameLabel);
        open(GameText.freeRaceLabel);
        press(Canvas.KEY_NUM5);
        assertEquals(RaceCanvas.RACE, canvas.screen);
        tick(20);
        assertEquals("the intro holds the car", 0, canvas.car.speed);
        press(Canvas.KEY_NUM0);
        tick(30);
        assertEquals(30, canvas.car.speed);
        // KEY_NUM6 stays held through both waits below, so the car keeps steering right until it
        // leaves the road.
        canvas.keyPressed(Canvas.KEY_NUM6);
        tick(2);
        assertTrue(canvas.car.lateralSpeed > 0);
        for (int n = 0; n < 100 && !canvas.offRoadWarning; n++) {
            tick(1);
        }
        assertTrue(canvas.offRoadWarning);
        // Once off the road, up to 40 more ticks are allowed before the respawn count starts.
        for (int n = 0; n < 40 && canvas.respawnTicks == 0; n++) {
            tick(1);
        }
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertTrue("respawned", canvas.respawnTicks > 0);
    }

    @Test
    public void job08LapIsCountedAtTheEndOfTheRecords() {
        // One tick at speed 20 from the final record wraps record back to trackStart, counts a lap
        // and clears finishLineActive.
        race(0, 1, false);
        int last = canvas.trackStart;
        while (Car.levelData[last + 4] != -1) {
            last += 4;
        }
        canvas.record = last;
        RaceCanvas.trackPosition = (Car.levelData[last] + 1) * RaceCanvas.UNIT - 1;
        canvas.car.speed = 20;
        tick(1);
        assertEquals(1, canvas.lapsDone);
        assertEquals(canvas.trackStart, canvas.record);
        assertFalse(canvas.finishLineActive);
    }

    @Test
    public void job08LeftBendRaisesTheCapOnItsInside() {
        race(0, 0, false);
        // On each of 5 ticks the car is put a quarter of the road width in from the left edge of
        // row 59, starting at record 40. This holds it on the inside of a left bend, where
        // maxSpeed reads 49.
        canvas.record = 40;
        RaceCanvas.trackPosition = (Car.levelData[40] + 1) * RaceCanvas.UNIT - 1;
        canvas.car.speed = 39;
        for (int n = 0; n < 5; n++) {
            canvas.car.trackX = (short) (canvas.roadLeft[59] + canvas.roadWidth[59] / 4);
            tick(1);
        }
        assertTrue(canvas.curveAngle < 0);
        assertEquals(49, canvas.car.maxSpeed);
    }

    @Test
    public void job08RampLiftsAndLandsTheCar() {
        race(0, 1, false);
        // Starting at the record after trackStart, 6 ticks at speed 10 lift the car to a
        // bounceOffset of -15. By 30 ticks later it is back at 0.
        canvas.record = canvas.trackStart + 4;
        RaceCanvas.trackPosition = 0;
        canvas.car.speed = 10;
        tick(6);
        assertEquals(-15, canvas.car.bounceOffset);
        tick(30);
        assertEquals(0, canvas.car.bounceOffset);
    }

    @Test
    public void job12FreeRaceWinUnlocksTheNextTrack() {
        // Only track 0 is open. Winning it opens track 1, while track 2 still shows as not
        // available.
        canvas.unlockedTracks = 1;
        race(0, 0, false);
        finish();
        assertTrue(canvas.car.finished);
        assertEquals(GameText.winLabel, canvas.pageTitle);
        assertEquals(GameText.continueHint, canvas.pageFooter);
        press(Canvas.KEY_NUM5);
        open(GameText.newGameLabel);
        open(GameText.freeRaceLabel);
        assertEquals(GameText.trackNames[1], canvas.menu.items.elementAt(1));
        assertEquals(GameText.notAvailableLabel, canvas.menu.items.elementAt(2));
        press(Canvas.KEY_NUM8);
        // Choosing an entry that is not available keeps the track list open instead of starting a
        // race.
        open(GameText.notAvailableLabel);
        assertEquals("a track not available keeps the list", RaceCanvas.TRACK_MENU, canvas.menuId);
        assertEquals(RaceCanvas.MENU, canvas.screen);
    }

    @Test
    public void job13PauseFreezesAndResumeGoesOn() {
        race(0, 0, false);
        tick(30);
        // KEY_POUND pauses. While paused, distance does not change over 10 ticks; NUM5 resumes and
        // distance grows again.
        press(Canvas.KEY_POUND);
        assertTrue(canvas.paused);
        assertEquals(GameText.pauseLabel, canvas.menu.title);
        int distance = canvas.distance;
        tick(10);
        assertEquals(distance, canvas.distance);
        press(Canvas.KEY_NUM5);
        tick(10);
        assertTrue(canvas.distance > distance);
        // The exit command during a race pauses it instead of leaving, and so does hideNotify.
        canvas.commandAction(midlet.exitCommand, canvas);
        assertTrue(canvas.paused);
        open(GameText.giveUpLabel);
        assertEquals(GameText.gameTitle, canvas.menu.title);
        race(0, 0, false);
        canvas.hideNotify();
        assertTrue(canvas.paused);
    }

    @Test
    public void job09RivalAheadHitsTheCarAndIsShot() {
        race(0, 0, false);
        tick(40);
        // Mode 5 places a rival. A hit shows as a speed drop of more than 20 in one tick.
        canvas.place(5, 50);
        RacerCar rival = canvas.objects[0];
        boolean hit = false;
        for (int n = 0; n < 300 && !hit; n++) {
            canvas.car.trackX = (short) (RaceCanvas.screenWidth / 2);
            int speed = canvas.car.speed;
            tick(1);
            hit = canvas.car.speed < speed - 20;
        }
        assertTrue("the rival slowed the car", hit);
        // Waits until the rival is at least 10 pixels above the car on screen. The shot then
        // crashes it, sets shotY to its posY and raises missCount.
        for (int n = 0; n < 300 && rival.posY > canvas.car.screenY - 10; n++) {
            tick(1);
        }
        press(Canvas.KEY_NUM5);
        assertTrue(rival.crashed);
        assertEquals(rival.posY, canvas.shotY);
        assertTrue(canvas.missCount >= 1);
    }

    @Test
    public void job09ShotMissesWithNothingAhead() {
        race(0, 0, false);
        tick(40);
        // With nothing ahead, the car recoils to -8, the shot goes up to the horizon and missCount
        // stays 0.
        press(Canvas.KEY_NUM5);
        assertEquals(-8, canvas.car.recoil);
        assertEquals(canvas.horizonY, canvas.shotY);
        assertEquals(0, canvas.missCount);
    }

    @Test
    public void job09RivalsCrashingAndPassedScore() {
        race(2, 0, false);
        canvas.place(5, 50);
        canvas.place(5, 50);
        // One tick sets both rivals up before their fields are changed. Then, at speed 39, the one
        // at distance 10 and lanePercent 150 crashes and the one at distance 0 leaves its slot.
        // That scores 20 points and one missCount.
        tick(1);
        RacerCar crashing = canvas.objects[0], passed = canvas.objects[1];
        crashing.distance = 10;
        crashing.lanePercent = 150;
        passed.distance = 0;
        canvas.car.speed = 39;
        tick(1);
        assertTrue(crashing.crashed);
        assertNull(canvas.objects[1]);
        assertEquals(1, canvas.missCount);
        assertEquals(20, canvas.points);
        assertEquals(2, canvas.stageMode);
    }

    @Test
    public void job09FlagIsPickedUp() {
        race(0, 0, false);
        tick(40);
        // Mode 0 places a flag; picking it up gives 10 points and starts bonusTimer.
        RacerCar flag = placeAhead(0);
        assertEquals(3, flag.state);
        assertEquals(10, canvas.points);
        assertTrue(canvas.bonusTimer > 0);
    }

    @Test
    public void job10TempusFugitBonusAddsTimeAndTheClockEndsIt() {
        race(1, 1, false);
        tick(40);
        int limit = canvas.timeLimit;
        // Limits are kept in ticks: stage 1 allows 20000 ms, so at a tickInterval of 50 that is
        // 400 ticks. A mode 4 bonus adds 10000 ms more.
        assertEquals(20000 / canvas.tickInterval, limit);
        placeAhead(4);
        assertEquals(limit + 10000 / canvas.tickInterval, canvas.timeLimit);
        // One tick short of the limit, so the next tick runs out the clock and shows the stage's
        // game-over message.
        canvas.raceTicks = canvas.timeLimit - 1;
        tick(1);
        assertEquals(GameText.gameOverLabel, canvas.pageTitle);
        assertTrue(pageText().indexOf(GameText.gameOverMessages[1]) >= 0);
    }

    @Test
    public void job10CrazyRaceNeedsTenBlasts() {
        race(2, 2, false);
        // Finishing stage 2 without blasts is game over; with missCount at 10 the same finish is a
        // win.
        finish();
        assertEquals(GameText.gameOverLabel, canvas.pageTitle);
        race(2, 2, false);
        canvas.missCount = 10;
        canvas.advanceStage();
        finish();
        assertEquals(GameText.winLabel, canvas.pageTitle);
    }

    @Test
    public void job10BombEndsTheRun() {
        race(3, 3, false);
        tick(40);
        // Mode 1 places a bomb. Twenty ticks after reaching it, the run ends with the stage 3
        // message.
        placeAhead(1);
        tick(20);
        assertEquals(GameText.gameOverLabel, canvas.pageTitle);
        assertTrue(pageText().indexOf(GameText.gameOverMessages[3]) >= 0);
    }

    @Test
    public void job10TimeTrialLimits() {
        // Stage 8 allows 50 s and stage 4 allows 40 s, both converted to ticks.
        race(8, 0, false);
        assertEquals(50000 / canvas.tickInterval, canvas.timeLimit);
        race(4, 0, false);
        assertEquals(40000 / canvas.tickInterval, canvas.timeLimit);
    }

    @Test
    public void job11ChampionshipGoesOnAndIsWon() {
        open(GameText.newGameLabel);
        open(GameText.championshipLabel);
        assertEquals(0, canvas.modeId);
        // The championship opens at stage 0 on its intro. Winning it shows Completed, and NUM5
        // starts stage 1 on track 1 with that mode's name as the title.
        press(Canvas.KEY_NUM0);
        finish();
        assertEquals(GameText.completedLabel, canvas.pageTitle);
        press(Canvas.KEY_NUM5);
        assertEquals(RaceCanvas.RACE, canvas.screen);
        assertEquals(1, canvas.modeId);
        assertEquals(1, canvas.track);
        assertEquals(GameText.modeNames[1], canvas.pageTitle);
        // Finishing stage 10 ends the championship with the congratulations page and clears the
        // saved stage to -1.
        race(10, 2, true);
        finish();
        assertEquals(GameText.congratsText, canvas.pageTitle);
        assertTrue(pageText().indexOf(GameText.praiseText) >= 0);
        assertEquals(-1, canvas.champStage);
    }

    @Test
    public void job13GameLoopRunsTheRace() throws Exception {
        race(0, 0, false);
        // Runs the canvas loop on its own thread for half a second, which must be enough for more
        // than 10 frames. Clearing running and joining stop that thread, so later tests step the
        // game alone.
        canvas.running = true;
        Thread loop = new Thread(canvas);
        loop.start();
        Thread.sleep(500);
        canvas.running = false;
        loop.join();
        assertTrue(canvas.frameTotal > 10);
        assertTrue(canvas.car.speed > 0);
    }

    /**
     * The zz prefix sorts this after every job test, because it destroys the midlet they all
     * share.
     */
    @Test
    public void zz07ExitYesDestroysTheMidlet() {
        open(GameText.exitGameLabel);
        press(Canvas.KEY_NUM5);
        assertFalse(canvas.running);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
