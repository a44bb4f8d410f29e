/**
 * Holds every piece of player-facing text as public static fields, so any class can read a label
 * directly as GameText.someLabel. Only gameTitle and the array slots exist before construction;
 * the constructor fills in every other value, so until the first GameText is created those fields
 * and all array elements are null. Each later construction writes the same values again. Arrays
 * indexed by game mode hold 11 entries, so modeNames, modeDescriptions and gameOverMessages can be
 * read with one shared index.
 */
public class GameText {
  /**
   * gameTitle is set where it is declared rather than in the constructor, because the constructor
   * reads it to build aboutText.
   */
  public static String gameTitle = "Extreme Racing", anyKeyHint, warningTitle, exitWarning, continueLabel, continueHint;
  public static String championshipLabel, freeRaceLabel, newGameLabel, bonusLabel;
  public static String helpLabel, helpMenuItems[] = new String[4];
  public static String tipsText, menuHint, aboutText, aboutLabel;
  public static String exitGameLabel, resumeGameLabel, doneLabel, giveUpLabel;
  public static String settingsLabel, soundOnLabel, soundOffLabel;
  public static String menuLabel, selectLabel, okLabel;
  public static String loseLabel, winLabel, levelLabel, scoreLabel, rowsLabel, loadingLabel;
  public static String nextLabel, lastLabel, notAvailableLabel, keyGuideLabel;
  public static String backLabel, yesLabel, noLabel;
  public static String completedLabel;
  public static String gameOverLabel, winMessage, pauseLabel;
  public static String nameEntryPrompt;
  public static String garageLabel, newLabel;
  public static String turboHints[] = new String[2], trackNames[] = new String[4], praiseText;
  /**
   * difficultyNames has four slots, indexed 0 to 3 from Easy to Impossible, and modeNames has one
   * slot for each of the 11 mode indices 0 to 10.
   */
  public static String difficultyNames[] = new String[4], modeNames[] = new String[11];
  public static String newScoreLabel;
  public static String newHighScoreLabel;
  /**
   * Both arrays match modeNames index for index, so a mode's name, goal and game-over line share
   * one index.
   */
  public static String modeDescriptions[] = new String[11], gameOverMessages[] = new String[11];
  public static String championText, congratsText, spareTexts[] = new String[10];
  public static String difficultyLabel, softBrakeOnLabel, softBrakeOffLabel, scoringText, carNames[] = new String[2];

  public GameText() {
    modeNames[0] = "ARCADE";
    modeNames[1] = "TEMPUS FUGIT";
    modeNames[2] = "CRAZY RACE";
    modeNames[3] = "BOMB RUN";
    modeNames[4] = "TIME TRIAL";

    // Indices 5 to 8 repeat the names at 1 to 4 but have their own descriptions, for example a 40s
    // limit at index 4 against 50s at index 8.
    modeNames[5] = "TEMPUS FUGIT";
    modeNames[6] = "CRAZY RACE";
    modeNames[7] = "BOMB RUN";
    modeNames[8] = "TIME TRIAL";

    modeNames[9] = "CRAZY RACE";
    modeNames[10] = "ARCADE RACE";

    trackNames[0] = "Countryside";
    trackNames[1] = "Sydny";
    trackNames[2] = "London";
    trackNames[3] = "Alps";

    modeDescriptions[0] = "Finish 3 laps to unlock next level!";
    modeDescriptions[1] = "Get time to finish race!!";
    modeDescriptions[2] = "Run 3 laps and blast 10 cars";
    modeDescriptions[3] = "Keep off the bomb!";
    modeDescriptions[4] = "You have 40s to escape!";

    modeDescriptions[5] = "Get time bonus to finish race!";
    modeDescriptions[6] = "Run 3 laps and blast 10 cars";
    modeDescriptions[7] = "Keep off the bomb!";
    modeDescriptions[8] = "You have got only 50s!";

    modeDescriptions[9] = "Run 3 laps and blast 10 cars";
    modeDescriptions[10] = "Run 3 laps to finish Arcade Mode.";

    praiseText = "What can I say ... You are the best";
    gameOverMessages[0] = "Time over... Better luck next time!";
    gameOverMessages[1] = "Babies should be kept off the roads!";
    gameOverMessages[2] = "I don't think you'll need your driving licence!";
    gameOverMessages[3] = "See you in hell!";
    gameOverMessages[4] = "It is time for retirement.";

    gameOverMessages[5] = "Where had you learned this aweful driving!";
    gameOverMessages[6] = "Go home boy!";
    gameOverMessages[7] = "You, fast and furious?! No way!!";
    gameOverMessages[8] = "Once again B.Wyllis saved the world...";
    gameOverMessages[9] = "Tonight you'll sleep with the fishes...";
    gameOverMessages[10] = "You're on a highway to hell!";

    difficultyNames[0] = "Easy";
    difficultyNames[1] = "Medium";
    difficultyNames[2] = "Hard";
    difficultyNames[3] = "Impossible";

    // The key numbers in this tip are plain text, so they must be edited by hand if the controls
    // change.
    tipsText = "TIPS: Take bends in the inside to gain speed. 4,5 : Left. 6 : Right. 5 : Fire. 2 : Turbo. 8 : Brake.";
    championText = "We all have to admit it : You are the world champion...";
    congratsText = "Congratulations!";

    turboHints[0] = "Up for turbo!";
    turboHints[1] = "5 to shoot";

    // aboutText is built by string concatenation from gameTitle, so a new title assigned before
    // construction appears in both places.
    aboutText = " Name: " + gameTitle + " MIDlet.";
    aboutText += gameTitle +
        " is a 3D Racing Game." + " This MIDlet is copyrighted to Sample Studio 2005." +
        " Web: www.studio.example. Email: support@studio.example. ";

    menuHint = "(#) Menu";

    // The order here sets each help entry's index, from 0 for Objective to 3 for Key Guide.
    helpMenuItems[0] = "Objective";
    helpMenuItems[1] = "About";
    helpMenuItems[2] = "Scoring";
    helpMenuItems[3] = "Key Guide";

    soundOnLabel = "Sounds: On";
    soundOffLabel = "Sounds: Off";

    winMessage = "Bravo!!\nYou Won: ";
    loseLabel = "You Lose";
    winLabel = "You Win";
    bonusLabel = "Bonus: ";
    levelLabel = "Level: ";
    completedLabel = "Completed";
    scoreLabel = "Score:";
    rowsLabel = "Rows:";
    anyKeyHint = "Press any key";
    loadingLabel = "Loading ...";
    nameEntryPrompt = "Your name (max. 3 char):";
    newScoreLabel = "New Score";
    newHighScoreLabel = "New High Score(";
    okLabel = "Ok";
    selectLabel = "Select";
    keyGuideLabel = "Keyguide";
    aboutLabel = "About. .";
    newGameLabel = "New Game";
    championshipLabel = "Championship";
    freeRaceLabel = "Free Race";
    // A later assignment in this constructor replaces this value, so continueLabel ends as
    // "Continue. .".
    continueLabel = "Continue";
    newLabel = "New...";
    exitGameLabel = "Exit Game";
    resumeGameLabel = "Resume Game";
    doneLabel = "Done";
    giveUpLabel = "Give up";
    helpLabel = "Help. .";
    settingsLabel = "Settings. .";
    backLabel = "Back";
    menuLabel = "Menu";
    yesLabel = "Yes";
    noLabel = "No";
    warningTitle = "Warning!";
    exitWarning = "You are about to exit the program! Are you sure?";
    continueLabel = "Continue. .";
    notAvailableLabel = "Not Available";
    continueHint = "Press 5 to Continue";
    // This replaces the earlier "Level: ", so the final levelLabel has no trailing space after the
    // colon.
    levelLabel = "Level:";
    lastLabel = "Last";
    scoreLabel = "Score:";
    nextLabel = "Next";
    pauseLabel = "PAUSE";
    gameOverLabel = "GAME OVER";
    garageLabel = "Garage...";
    difficultyLabel = "Difficulty: ";
    softBrakeOnLabel = "Soft brake: On";
    softBrakeOffLabel = "Soft brake: Off";
    scoringText = "Pass a car, crash or blast it, or grab a flag or a target: 10 points. Your score is the points you won as a percentage of the points on offer.";
    // carNames has exactly two slots, so only indices 0 and 1 are valid.
    carNames[0] = "Roadster";
    carNames[1] = "Turbo GT";
  }
}
