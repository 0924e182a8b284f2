import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Canvas Class which encapsulates the drawing, input, and state of the game */
public class GameCanvas extends FullCanvas implements Runnable {

    // fonts
    private final static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final static Font headlineFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final static Font italicFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_ITALIC, Font.SIZE_LARGE);
    private final static Font boldBodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    private final static Font italicAltFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_ITALIC, Font.SIZE_LARGE);
    private final static Font plainBodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private final static Font plainLargeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private final static Font boldSmallFont = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Dial hand sin/cos table
    private static final long sinTable[] = {707107, 923880, 1000000, 923880,
            707107, 382683, 0, -382683, -707017, -923880, -1000000, -923880,
            -707107};

    /**
     * This table is indexed in step with sinTable. Both hold 13 entries scaled by 1,000,000, and
     * drawDashboard reads entries m and m+1 of each. Entry 6 (sine 0, cosine 1000000) points the
     * needle straight up.
     */
    private static final long cosTable[] = {-707107, -382683, 0, 382683,
            707107, 923880, 1000000, 923880, 707107, 382683, 0, -382683,
            -707017};

    // Thresholds for interpolating the positions of the track lines
    private static final long distanceThresholds[] = {

    FixedMath.mulFixed(-1000000L, 52500000L),
            FixedMath.mulFixed(-300000L, 52500000L),
            FixedMath.mulFixed(-100000L, 52500000L),
            FixedMath.mulFixed(-20000L, 52500000L),
            FixedMath.mulFixed(-5000L, 52500000L),
            FixedMath.mulFixed(0L, 52500000L),
            FixedMath.mulFixed(400000L, 52500000L),
    };

    /**
     * The rows run parallel to distanceThresholds, giving {x1, x2, y} of the line at each
     * threshold. drawCurve uses all 7 rows; drawMarker uses only the first 4.
     */
    private static final int curvePoints[][] = {{47, 76, 33},
            {36, 86, 38}, {23, 98, 44}, {11, 110, 50},
            {5, 116, 53}, {0, 120, 55}, {-36, 154, 160}};

    // Fixed labels and messages
    private final static char mphLabel[] = {'M', 'P', 'H'};

    private final static char rpmLabel[] = {'R', 'P', 'M'};

    private final static char disqualifiedText[] = {'D', 'I', 'S', 'Q', 'U',
            'A', 'L', 'I', 'F', 'I', 'E', 'D', '!'};

    private final static char crashedText[] = {'C', 'R', 'A', 'S', 'H', 'E',
            'D', '!'};

    private final static char stagingText[] = {'S', 'T', 'A', 'R', 'T', ' ',
            'S', 'T', 'A', 'G', 'I', 'N', 'G', '!'};

    /**
     * One frame is 115000 microseconds, i.e. 115 ms. The same value is the physics step passed to
     * player.step() and, divided by 1000, the frame budget in milliseconds that the race loop
     * sleeps out.
     */
    private static long timeStep = 115000L; // frame time in seconds scaled by 1e6

    /**
     * Road shapes for 12 frames, 16 records per frame, 5 signed bytes per record: type, x1, y1,
     * x2, y2. Type 1 is a filled rectangle, 2, 3 and 4 are coloured lines, and 0 ends the frame.
     * The bytes are signed, so coordinates run from -128 to 127.
     */
    private byte roadData[][][];

    // our parent midlet so we can switch screens
    private DragSmall gameMidlet;

    // Current and previous actions from an input device
    private int currAction;
    private int prevAction;

    boolean menuPending;

    // thread fields
    private Thread gameThread = new Thread(this);

    // Sprites drawn on the track
    public Sprite raceCarSprite;
    public Sprite smokeSprite;
    public Sprite roadSprite;

    // Graphics data
    public Image treeImage;
    public int treeLevel;
    public Image dashboardImage;
    boolean indicatorFlags[];
    boolean leftWarning;
    boolean rightWarning;
    Image xmasTreeImage;
    Image doubleStageImage;
    Image doubleYellowImage;
    Image treeGoImage;
    Image treeRedImage;
    Image chuteLiteImage;

    // State tracking fields
    private boolean paused;
    private boolean running;
    private boolean awaitingResults;
    private boolean resultsReady;
    private boolean raceFinished;
    boolean restartRequested;
    private boolean pendingStart;

    // Command reference
    public Command menuCommand;

    // instances of car simulations
    public Simulation player;
    public Simulation opponent;

    // The chute: one quarter of it, drawn mirrored four ways
    Image chuteImage;

    // Time keeping and race progression variables
    private long timeOffset;
    private boolean stageActive;
    private long lastStageTick;
    private long stageDelay;
    private long stageInterval;
    private int countdownStage;
    private boolean launched;
    private long accelStartTime;
    private long greenTime;
    private long lastCheckTime;

    // Race progression variables
    int raceState;
    int blinkCounter;
    long startPressTime;
    long releaseTime;
    boolean drawCurve;
    long finishTime;

    // rendering state for smoke animation
    int segmentCoords[];
    long elapsedTime;
    int smokeLevel;

    // flag to trigger smoke animation loop
    boolean smokeOn;

    // Tracking for input processing and timing metrics
    long idleTime;
    long gapTime;
    long lastResetTime;
    long frameTime;
    long splitTime;
    int gameACount;
    int gameBCount;
    char speedDigits[];
    char rpmDigits[];
    private boolean pendingExit;

    static int loadProgress = 0;

    public GameCanvas(DragSmall midlet) throws Exception {

        // set the parent midlet
        this.gameMidlet = midlet;

        //set initial actions
        this.prevAction = 0;
        this.currAction = 0;

        //set initial state
        this.raceFinished = false;
        this.running = false;
        this.paused = false;
        this.restartRequested = false;
        this.pendingStart = false;
        this.menuPending = true;
        this.indicatorFlags = new boolean[14];
        this.clearTimeOffset();

        segmentCoords = new int[6];
        elapsedTime = 0;
        splitTime = 0;
        frameTime = 0;
        gapTime = 0;
        idleTime = 0;
        lastResetTime = 0;
        speedDigits = new char[3];
        rpmDigits = new char[5];
        pendingExit = false;

        showingResults = false;

        commandList = new Vector(5);

        // set the canvas command listener
        setCommandListener(gameMidlet);

        // read the road segment data
        InputStream is = getClass().getResourceAsStream("/roadin.dat");
        // The bytes are read straight through, 12*16*5 = 960 of them, with no check for end of
        // file. A short file yields -1 from read(), which becomes the byte -1, instead of
        // throwing.
        roadData = new byte[12][16][5];
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 16; j++) {
                for (int n = 0; n < 5; n++) {
                    roadData[i][j][n] = (byte) is.read();
                }
            }
        }
        is.close();
    }

    /** Called by the Graphic Engine everytime a frame needs to be drawn 
     @param g Graphics context used for rendering the next frame
     */
    public void paint(Graphics g) {

        // draw the current results screen
        if (showingResults) {
            drawResults(g);
            return;
        }

        // 101 is the splash, 102 loading, and 112 the race. Any other state paints nothing.
        if (gameMidlet.displayState == 101) {

            drawSplash(g);

        } else if (gameMidlet.displayState == 102) {

            drawLoading(g);

        } else if (gameMidlet.displayState == 112) {

            if (!raceFinished) {

                // Either we are starting the race or updating the display
                drawRace(g);

            } else {

                if (awaitingResults) {

                    // Display compiling results
                    drawCompiling(g);
                } else if (resultsReady) {

                    // Tell gameMidlet to display results
                    gameMidlet.displayResults();
                } else {

                    // Draw a blank screen
                    drawBlank(g);
                }
            }
        }
    }

    // METHOD drawSplash
    // draw the splash screen 
    private void drawSplash(Graphics g) {

        // Set the font 
        g.setFont(smallFont);

        // paint the background orange        
        g.setColor(0xFF9900);
        g.fillRect(0, 0, getWidth(), getHeight());

        // draw the appropriate splash screen
        if (gameMidlet.splashState == 2) {

            // draw the developer screen
            // draw logo
            g.drawImage(gameMidlet.vir2lLogoImage, getWidth() / 2, 10, Graphics.HCENTER | Graphics.TOP);

            // display copyright info and distribution company
            g.setColor(0xffffff);
            g.setFont(smallFont);
            g.drawString("(c)2003 Acme", getWidth() / 2, 45, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Games, a Sample", getWidth() / 2, 57, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Group Co.", getWidth() / 2, 69, Graphics.HCENTER | Graphics.TOP);

            g.drawString("Distributed by:", getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP);

            // draw carrier logo
            g.drawImage(gameMidlet.carrierLogoImage, getWidth() / 2, 105, Graphics.HCENTER | Graphics.TOP);

            // the splash screen is available so we want to draw it
        } else if (gameMidlet.splashState == 1) {
            
            g.drawImage(DragSmall.splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        }


    }

    // METHOD drawLoading
    // draw the loading screen
    private void drawLoading(Graphics g) {

        // set the font 
        g.setFont(smallFont);

        // paint the background orange
        g.setColor(0xFF9900);
        g.fillRect(0, 0, getWidth(), getHeight());

        // display the "LOADING" message
        g.setColor(0xffffff);
        g.drawString("LOADING", getWidth() / 2, 80, Graphics.HCENTER | Graphics.BASELINE);

        // display a rectangle to fill with the loading progress
        // draw white rectangle to outline loading rectangle
        g.setColor(0xffffff);
        g.fillRect(13, 90, 102, 22);
        // Draw RED progress rectangle
        g.setColor(0xA00000);
        // The fill is inset 1 px from the top and bottom of the white outline.
        g.fillRect(14, 90 + 1, loadProgress, 22 - 2);

    }

    // METHOD drawCompiling
    // draw the compiling results screen
    private void drawCompiling(Graphics g) {

        // set the font 
        g.setFont(headlineFont);

        // paint the background
        g.setColor(0x7CA4CC);
        g.fillRect(0, 0, getWidth(), getHeight());

        // display the "COMPILING RESULTS" message
        g.setColor(0x000000);
        g.drawString("Compiling Results", getWidth() / 2, 60, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Please Wait...", getWidth() / 2, 80, Graphics.HCENTER | Graphics.BASELINE);

    }

    // METHOD drawRace
    // actually draw the race        
    private void drawRace(Graphics g) {

        int valC;
        int valT;
        int valX;
        byte road[][];
        int treesY;

        g.setColor(0xffffff);

        // TIMER BAR
        g.fillRect(0, 0, getWidth(), 15);

        valX = 15 + treeImage.getHeight();

        g.setColor(0x444444);

        // this whole area is about TERRAIN DRAWING
        g.fillRect(0, valX, getWidth(), getHeight() - valX);

        // TREES
        if (raceState < 4) {
            g.drawImage(treeImage, 0, 15, Graphics.LEFT | Graphics.TOP);
            gameBCount = 1;
        }
        // Before launch (raceState < 4), gameBCount is held at 1 and the trees are drawn every
        // frame. After launch they are drawn for one more frame, which moves gameBCount to 2, and
        // from then on only while chuteState > 0.
        if (player.chuteState > 0 || (launched && player.started && gameBCount == 1)) {
            g.drawImage(treeImage, 0, 15, Graphics.LEFT | Graphics.TOP);
            gameBCount = 2;
        }

        // track strip
        treesY = roadSprite.posY;
        g.setColor(0xECECEC);
        g.fillRect(0, treesY, getWidth(), 16);

        // ROAD outline
        road = roadData[roadSprite.frameIndex];
        // valC caches the current colour so setColor is only called when a line's type changes. It
        // starts equal to the rectangle colour, so type-4 lines right after the fill need no call.
        valC = 0xCC4535;
        g.setColor(valC);
        // All type-1 rectangles must come first in a frame. This loop stops at the first non-1
        // record, and the line loop below skips type 1.
        for (valT = 0; valT < 16; valT++) {
            if (road[valT][0] != 1) {
                break;
            }
            g.fillRect(road[valT][1], treesY + road[valT][2],
                    road[valT][3] - road[valT][1] + 1,
                    road[valT][4] - road[valT][2] + 1);
        }

        // This sprite is painted between the road fill and the road lines, so the lines lie over
        // it.
        roadSprite.paintSimple(g);

        // ROAD lines, color depends on the line type
        for (valT = 0; valT < 16; valT++) {
            if (road[valT][0] != 1) {
                if (road[valT][0] == 4) {
                    if (valC != 0xCC4535) {
                        valC = 0xCC4535;
                        g.setColor(0xCC4535);
                    }
                } else if (road[valT][0] == 3) {
                    if (valC != 0xB4B4B4) {
                        valC = 0xB4B4B4;
                        g.setColor(0xB4B4B4);
                    }
                } else if (road[valT][0] == 2) {
                    if (valC != 0x454545) {
                        valC = 0x454545;
                        g.setColor(0x454545);
                    }
                } else if (road[valT][0] == 0) {
                    // no more road data
                    break;
                } else {
                    continue;
                }
                g.drawLine(road[valT][1], treesY + road[valT][2],
                        road[valT][3], treesY + road[valT][4]);
            }
        }

        // finish lines
        if (drawCurve) {
            drawCurve(g);
        }

        // track markers
        drawTrackMarkers(g);

        // CAR
        if (!player.failureFlags[1]) {

            if (smokeOn) {
                raceCarSprite.frameIndex = 1;
                // The smoke frame is taller than frame 0, so it is raised to keep both bottoms on
                // the same line. For example, heights 20 and 26 put it at y 34.
                raceCarSprite.posY = 40 - (raceCarSprite.frames[1].getHeight() - raceCarSprite.frames[0].getHeight());
            } else {
                raceCarSprite.frameIndex = 0;
                raceCarSprite.posY = 40;
            }

            raceCarSprite.paint(g);

        }

        // SMOKE
        if (smokeLevel > 0) {
            smokeSprite.paint(g);
        }

        // starting lights
        if (gameACount >= 8 && (!launched || !player.started)) {
            // The start lights stay on screen until the car is both launched and started.
            drawIndicators(g, 104, 6);
        }

        // DASHBOARD
        drawDashboard(g, getWidth() / 2, 74 + 41);

        if (player.chuteState > 0) {

            drawChute(g, raceCarSprite, player);

        }

        g.setColor(0xffffff);
        if (player.failureFlags[0]) {
            if (blinkCounter <= 5) {

                g.drawChars(disqualifiedText, 0, disqualifiedText.length, getWidth() / 2, 35 + 15, Graphics.HCENTER | Graphics.TOP);

            }
        } else if (player.failureFlags[1]) {
            if (blinkCounter <= 5) {

                g.drawChars(crashedText, 0, crashedText.length, getWidth() / 2, 35 + 15, Graphics.HCENTER | Graphics.TOP);

            }
        } else if (raceState == 0) {
            if (blinkCounter <= 5) {

                g.drawChars(stagingText, 0, stagingText.length, getWidth() / 2, 35 + 15, Graphics.HCENTER | Graphics.TOP);

            }
        }
    }

    // METHOD drawBlank
    // draw a blank screen
    private void drawBlank(Graphics g) {

        // set the font 
        g.setFont(smallFont);

        // paint the background white       
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());


    }

    /** Called by the system when a key action occurs
     * @param keyCode The key that was just pressed
     */
    public void keyPressed(int keyCode) {


        // if results are showing then send to the results key event handler
        if (showingResults) {
            handleResultsKey(keyCode);
            return;
        }

        // either soft key leaves the race
        if (keyCode == -7 || keyCode == -6) {
            pendingExit = true;
            return;
        }

        // Find current and previous actions     
        prevAction = currAction;
        currAction = getGameAction(keyCode);

        // Perform an action in response to pressing the key
        switch (currAction) {
            // raceState runs 0 (waiting to stage), 1 (stage key held), 2 (released, running the
            // release animation), 3 (countdown lights), 4 (launched and driving). Only UP moves
            // 0→1 and 3→4.
            case UP:
                if (raceState == 0) {
                    startPressTime = System.currentTimeMillis();
                    raceState = 1;

                } else if (raceState == 3) {
                    launched = true;
                    greenTime = System.currentTimeMillis();
                    // The reaction time is the milliseconds from green to the press, times 1000,
                    // on the 1,000,000-per-second scale. For example, 350 ms becomes 350000. A
                    // press before green (started still false) launches with reaction time 0.
                    if (player.started) {
                        player.reactionTime = ((greenTime - accelStartTime) * 1000000L / 1000L);
                    } else {
                        player.reactionTime = 0L;
                    }
                    raceState = 4;
                }
                break;
            case GAME_A:
                gameACount++;
                System.out.println("game_a_counter= " + gameACount);
                break;
            case GAME_B:
                gameBCount++;
                System.out.println("game_b_counter= " + gameBCount);
                break;
            case LEFT:
                if (raceState == 4) {
                    player.steering = 50000L;
                    System.out.println("Steering left");
                }
                break;
            case RIGHT:
                if (raceState == 4) {
                    player.steering = -50000L;
                    System.out.println("Steering right");
                }
                break;
            case FIRE:
                // we should shift gears
                if (raceState == 4) {
                    player.nextGear();
                    System.out.println("Shifted gear!");
                }


                break;
            default:
                break;
        }
    }

    /** Called by the system when a key is released
     * @param keyCode The key that was just released */
    public void keyReleased(int keyCode) {

        // if pending results are showing then send events to the results
        // releasing key event handler
        if (showingResults) {
            releaseResultsKey(keyCode);
            return;
        }

        int gameAction = getGameAction(keyCode);

        prevAction = currAction;
        currAction = 0;

        // The hold time from press to release, in ms, is handed to applyBurnout before the release
        // animation starts.
        if (raceState == 1) {
            // Let go of the staging key

            releaseTime = System.currentTimeMillis();
            player.applyBurnout(releaseTime - startPressTime);
            raceState = 2;

        } else if (raceState == 4) {
            // Either arrow's release centres the steering, whichever arrow was pressed.
            if (gameAction == LEFT) {
                player.steering = 0L;
            } else if (gameAction == RIGHT) {
                player.steering = 0L;
            } 
        }

    }

    /** 
     * Called after the canvas has been created to start the thread
     *running the game
     */
    public void startGame() {
        // startGame only enters the race loop when displayState is 112, which is why
        // enterRaceState sets it before calling here. In state 101 the thread's run() returns at
        // once.
        if (gameMidlet.displayState == 101) {
          startThread();
        }
        else
        {
          startGameThread();
        }
    }

    public void startThread() {
        Thread t = new Thread(this);
        t.start();
    }

    public void startGameThread() {

        System.out.println("In start() in GameCanvas: starting gameThread");
        try {

            // running is set before the join so the new thread's loop runs. The old thread leaves
            // its loop by seeing restartRequested and clears that flag itself.
            running = true;
            if (gameThread.isAlive()) {

                restartRequested = true;
                try {
                    gameThread.join();
                } catch (Exception e) {
                }
            }
            // The old Thread is dropped and collected before the new one is allocated.
            gameThread = null;
            System.gc();
            gameThread = new Thread(this);
            gameThread.start();
            DragSmall.printMemory("after starting game thread");
        } catch (Throwable t) {
            System.out.println(" start error:");
            t.printStackTrace();
            repaint();
            serviceRepaints();

        }
    }

    /** Method which executes the actual game play and makes the execution
     *thread run */
    public void run() {
        System.out.println("Running:" + " displayState = " + gameMidlet.displayState);
        // Threads started outside state 112 exit here without doing anything.
        if (gameMidlet.displayState == 112) {
            runRaceLoop();
        }
    }

    private void runRaceLoop() {

        long currentTime;

        long raceStartTime = System.currentTimeMillis();
        int iterationCount = 0;

        try {
            // add the menu command once
            if (menuPending) {
                menuCommand = new Command("Menu", Command.SCREEN, 1);
                addCommand(menuCommand);
                setCommandListener(gameMidlet);
                menuPending = false;
            }

            // Running is used to exit the game loop
            while (running == true) {

                // The soft-key exit is handled here on the race thread rather than in keyPressed.
                if (pendingExit) {
                    pendingExit = false;

                    // leaving an unfinished multiplayer race disqualifies the player
                    if (gameMidlet.gameData.raceMode == 1 && !player.finished) {
                        player.failureFlags[0] = true;

                        gameMidlet.multiPlayer.startRequestIgnoringResponse(540, false, true);
                    }
                    gameMidlet.display.setCurrent(gameMidlet.mainMenu);
                    return;
                }

                // do not do anything if we are paused

                if (paused) {
                    continue;
                }

                currentTime = System.currentTimeMillis();

                // a disqualified or crashed player ends the race after 2 seconds
                if ((player.failureFlags[0] || player.failureFlags[1]) && currentTime
                        - lastCheckTime > 2000) {
                    // lastCheckTime is stamped when the failure or crash is recorded, so the
                    // frames drawn in these 2 s show the blinking message.
                    running = false;
                    awaitingResults = true;
                    raceFinished = true;
                    break;
                }

                // if the player has not started yet we need
                // to check for time outs or stepping timers
                if (!player.started) {
                    // check to see if too much time has gone by before the launch
                    if (raceState < 3 && !player.failureFlags[0] && currentTime
                            - raceStartTime > 120000) {
                        player.onFailure();

                        // reset the last checked time
                        lastCheckTime = currentTime;

                    }

                    // Update race state and time
                    if (raceState != 0) {
                        if (raceState == 1) {

                            emitSmoke();

                            // A state of 1 represents pressing and holding, so we adjust the rpm
                            player.adjustRpm(currentTime - startPressTime, 1);
                        } else if (raceState == 2) {

                            dissipateSmoke(currentTime);

                            // A state of 2 represents letting go, so we need to simulate the
                            // slowing of the timing indicator and the car
                            iterationCount++;
                            if (stepSimulation(currentTime, iterationCount)) {
                                raceState = 3;
                                startCountdown();
                                player.resetState();
                            }
                        } else if (raceState >= 3) {

                            // We are in some stage of launch sequencing
                            long sinceLast = (System.currentTimeMillis() - lastStageTick);
                            // The next stage fires once stageInterval ms have passed since
                            // lastStageTick. Adding the elapsed time moves the tick to roughly
                            // now, so any lateness is not caught up.
                            if ((sinceLast) >= stageInterval) {
                                advanceCountdown();
                                lastStageTick += sinceLast;
                            }
                        }

                    }

                }

                // once launched, we need to advance the car
                if (launched) {
                    // Smoke shows for the first 1000 ms after the launch press.
                    if (!(currentTime < (greenTime + 1000))) {
                        smokeLevel = 0;
                        smokeOn = false;
                    } else {
                        smokeLevel = 1;
                        smokeOn = true;
                    }

                    player.step(timeStep);

                    // check for end of race conditions
                    if (!player.hasFinished() && !player.failureFlags[1]
                            && raceCarSprite.posX < -10) {
                        player.onCrash();

                        // reset the last checked time
                        lastCheckTime = currentTime;

                    } else if (!player.hasFinished() && !player.failureFlags[0]
                            && raceCarSprite.posX + raceCarSprite.getWidth() > getWidth() + 10) {

                        player.onFailure();

                        // reset the last checked time
                        lastCheckTime = currentTime;


                    } else {
                        // we have not yet crashed
                        int relativeDistance = (int) FixedMath.mulFixed(6L,
                                player.getLateralPosition() - player.prevLateralPosition);
                        // The car moves 6 px per unit of altitude change. A rise moves it left,
                        // toward the crash edge at -10.
                        raceCarSprite.posX -= relativeDistance;

                        // advance time on the game
                        advanceTime();
                    }
                }

                // Draw the current state of the game

                repaint();
                serviceRepaints();

                // process the actual race
                if (!player.finished) {
                    if (player.hasFinished()) {
                        // finished latches the finish, so the reaction time is added to resultTime
                        // once only. finishTime starts the 5-second wind-down below.
                        finishTime = System.currentTimeMillis();
                        player.finished = true;

                        // compute the finish time and add the reaction time to it
                        player.computeResultTime(timeStep);
                        player.resultTime += player.reactionTime;

                        rightWarning = true;
                    }
                }

                long checkTime = System.currentTimeMillis();

                // after finishing, give 5 seconds or until the car leaves the screen
                if (player.finished && ((checkTime - finishTime) > 5000 || isOffscreenLeft() || isOffscreenRight())) {

                    running = false;
                    awaitingResults = true;
                    raceFinished = true;

                    break;
                }


                // blinkCounter cycles from 0 to 9. The messages show while it is 5 or less, i.e. 6
                // frames out of 10.
                if (raceState == 0 || player.failureFlags[0] || player.failureFlags[1]) {
                    blinkCounter++;
                    if (blinkCounter >= 10) {
                        blinkCounter = 0;
                    }
                }
                
                // This is the exit for a restart from startGameThread. It returns before any
                // results are computed.
                if (restartRequested) {
                    restartRequested = false;
                    return;
                }

                frameTime = System.currentTimeMillis() - currentTime;

                try {

                    // The sleep covers the rest of the 115 ms budget. For example, a 40 ms frame
                    // sleeps 75 ms; a frame over budget does not sleep.
                    if (frameTime < timeStep / 1000) {
                        gameThread.sleep(timeStep / 1000 - (frameTime));
                    }

                } catch (Exception e) {
                }

            }
            System.out.println("end of running loop in game canvas");
            if (restartRequested) {
                restartRequested = false;
                return;
            }
            // When not network game, do AI calculations next
            if (gameMidlet.gameData.raceMode == 0) {

                // If we are waiting on the results compute the opponents times
                if (awaitingResults) {

                    // before we calculate results make sure we have drawn screen
                    // at least once, it might still be drawing 
                    System.out.println("In wait for results, asking for repaint");

                    // Five repaints 200 ms apart, about 1 s, let "Compiling Results" reach the
                    // screen before the opponent simulation runs.
                    for (int i = 0; i < 5; i++) {
                        repaint();
                        serviceRepaints();
                        try {
                            gameThread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                    System.out.println("Done sleeping, now computing AI results");
                    opponent.runSimulation();

                    resultsReady = true;
                    awaitingResults = false;
                    System.out.println("Done computing AI results");

                }

                // If results have been calculated then show the results
                if (resultsReady) {
                    System.out.println("Now showing results");
                    System.out.println("Your time is: " + player.resultTime);
                    System.out.println("opponent time is: " + opponent.resultTime);
                    player.updateReactions();

                    gameMidlet.displayResults();
                }

            } // When network game, send state updates over network and wait for results
            else {

                System.out.println("Handling multiplayer results");
               
                // before we send results make sure we have drawn screen
                // at least once, it might still be drawing 
                for (int i = 0; i < 5; i++) {
                    repaint();
                    serviceRepaints();
                    try {
                        gameThread.sleep(200);
                    } catch (Exception e) {
                    }
                }

                player.updateReactions();

                // copy data for transmission
                gameMidlet.multiPlayer.stats = player.milestones;
                // The final time is milestone 10 when raceDistance is 0, and milestone 4
                // otherwise. buildResults and fillResultRows use the same rule.
                if (gameMidlet.gameData.raceType == 0) {
                    gameMidlet.multiPlayer.finishTime = player.milestones[10];
                } else {
                    gameMidlet.multiPlayer.finishTime = player.milestones[4];
                }
                gameMidlet.multiPlayer.disqualified = player.failureFlags;

                gameMidlet.multiPlayer.startRequestIgnoringResponse(530, false, resultsReady);

                if (resultsReady) {
                    gameMidlet.displayWaitForResults();
                }
            }
        } // end of try loop
        catch (Throwable t) {

            // On any error, whatever can be painted is shown for 10 s, then the midlet exits.
            repaint();
            serviceRepaints();
            try {
                gameThread.sleep(10000);
            } catch (Throwable t1) {
            }

            // exit the game
            gameMidlet.exit();

        }
    }

    /** Resets the race canvas in preparation for a new race */
    public void resetRace() {

        // resumeGame must come before enterRaceState so the new loop does not start paused. The
        // sprite is set before the simulation is reset.
        System.out.println("In GameCanvas: Resetting canvas and raceCar");

        // set the correct sprite for the race car
        try {
            gameMidlet.setRaceCarSprite(raceCarSprite);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ERROR: Cannot set racecar sprite!");
        }

        player.reset();

        player.setDistance(52500000L);

        drawCurve = true;

        // Set indicator lights to be off
        for (int i = 0; i < 14; i++) {
            indicatorFlags[i] = false;
        }

        // clear the warnings
        leftWarning = false;
        rightWarning = false;

        countdownStage = 0;
        raceState = 0;
        launched = false;

        // Reset the road scroll offset
        roadSprite.frameStep = 0;

        startPressTime = 0;
        releaseTime = 0;
        finishTime = 0;
        lastCheckTime = 0;

        smokeLevel = 0;
        smokeOn = false;

        // gameACount gates the dashboard pieces: lights at 8 and above, needle maths at 18, needle
        // line at 19, gear digit at 20. Starting it at 30 shows everything from the first frame.
        // Each GAME_A press only adds to it.
        gameACount = 30;
        gameBCount = 0;

        pendingExit = false;


        // unpause
        resumeGame();

        // set the game state to be racing
        enterRaceState();
    }

    // METHOD startCountdown()
    private void startCountdown() {
        // Lamps 0/7 and 1/8 are the first two rows. The road scroll restarts from 0 for the
        // countdown.
        clearTimeOffset();
        stageActive = true;
        lastStageTick = System.currentTimeMillis();
        indicatorFlags[0] = true;
        indicatorFlags[7] = true;
        indicatorFlags[1] = true;
        indicatorFlags[8] = true;
        countdownStage = 0;
        stageDelay = 3000;
        stageInterval = 500;

        // Reset the road scroll offset to 0
        roadSprite.frameStep = 0;
    }

    // METHOD pauseGame
    // pause the game
    public void pauseGame() {

        paused = true;
    }

    // METHOD resumeGame
    // resume game play after a pause        
    public void resumeGame() {

        paused = false;
    }

    // METHOD enterRaceState
    // enter the state representing the game being played
    public void enterRaceState() {

        // go to the game state
        gameMidlet.displayState = 112;

        // start the game
        startGame();

    }

    public void showNotify() {
        System.out.println("Canvas showNotify");
        System.out.println("End of showNotify");
    }

    public void hideNotify() {
        System.out.println("Canvas hideNotify");
    }

    // METHOD endRace
    // end the current game and the thread that runs it
    void endRace() {

        // With all three flags cleared, the race thread, once out of its loop, finds no results to
        // show in single player. In multiplayer it still sends its times, with resultsReady false.
        running = false;

        raceFinished = false;
        awaitingResults = false;
        resultsReady = false;
        
        gameMidlet.multiPlayer.stopped = true;

    }

    // METHOD releaseMemory
    // ask for a collection while paused; the images a resumed race draws are kept
    void releaseMemory() {

        System.gc();
    }

    // METHOD advanceTime
    // advance the game time (calls methods that compute the offset amount
    // and then add it to the timeOffset value)
    private void advanceTime() {
        long offset;

        offset = computeClampedTime();

        updateTimeOffset(offset);

    }

    // METHOD computeTimeSlice
    // Computes the unmodified offset change based on the current speed of the player
    private long computeTimeSlice() {

        long speed;
        long interm;


        // The offset curve is continuous: speed 100 gives 200 from both sides, and speed 200 gives
        // 250. For example, speed 150 gives 200 + 25 = 225.
        speed = FixedMath.fixedToWhole(player.getSpeed());

        if (speed < 100L) {
            interm = 2L * speed;
        } else if (speed < 200L) {
            interm = 200L + ((speed - 100L) / 2L);
        } else {
            interm = 250L + ((speed - 200L) / 2L);
        }

        return FixedMath.toFixed(interm);
    }

    // METHOD computeClampedTime
    // Scales the value of computeTimeSlice and clamps negative values to 0
    private long computeClampedTime() {

        long offset;

        offset = computeTimeSlice();
        // This multiplies by 6/300, i.e. divides by 50, on the 1,000,000 scale. For example, 225
        // becomes 4.5.
        offset = FixedMath.mulFixed(6000000L, FixedMath.divFixed(offset, 300000000L));

        if (offset < 0) {
            offset = 0;
        }
        return offset;
    }

    // METHOD updateTimeOffset
    // Adds the value of the last frame's time offset to the clamped value
    private void updateTimeOffset(long clampValue) {

        long offset, i;

        // Only the whole part goes to scrollOffset; the fraction carries into the next call. For
        // example, 4.5 gives 4 now, and 0.5 + 4.5 = 5.0 gives 5 next time. clearTimeOffset drops
        // the carry.
        offset = timeOffset + clampValue;
        i = FixedMath.fixedToWhole(offset);
        timeOffset = FixedMath.fixedFraction(offset);

        roadSprite.frameStep = (int) i;

    }

    // METHOD drawIndicators
    // Draw the lights marking the timing indicator
    private void drawIndicators(Graphics g, int pixelX, int pixelY) {

        int x;

        // Draw main board
        g.drawImage(xmasTreeImage, pixelX, pixelY, Graphics.HCENTER
                | Graphics.TOP);

        // Draw active indicators starting from upper left
        x = pixelX - (xmasTreeImage.getWidth() / 2);

        // first row
        if (indicatorFlags[0]) {
            g.drawImage(doubleStageImage,
                    x + 6,
                    pixelY + (9),
                    Graphics.LEFT | Graphics.TOP);
        }

        // second row
        if (indicatorFlags[1]) {
            g.drawImage(doubleStageImage,
                    x + 6,
                    pixelY + (24),
                    Graphics.LEFT | Graphics.TOP);
        }


        // Stages 1 to 4 stack that many images downward from pixelY+30. Stage 4 caps the stack
        // with treeGoImage.
        if (countdownStage == 1) {
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30),
                    Graphics.LEFT | Graphics.TOP);
        } else if (countdownStage == 2) {
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30),
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30) + doubleYellowImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        } else if (countdownStage == 3) {
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30),
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30) + doubleYellowImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30) + doubleYellowImage.getHeight() * 2,
                    Graphics.LEFT | Graphics.TOP);
        } else if (countdownStage == 4) {
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30),
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30) + doubleYellowImage.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(doubleYellowImage,
                    x + 6,
                    pixelY + (30) + doubleYellowImage.getHeight() * 2,
                    Graphics.LEFT | Graphics.TOP);
            g.drawImage(treeGoImage,
                    x + 6,
                    pixelY + (30) + doubleYellowImage.getHeight() * 3,
                    Graphics.LEFT | Graphics.TOP);
        } else if (countdownStage == 5) {
            // Stage 5 is reached only by a foul start, and shows the red light, not the stack.
            g.drawImage(treeRedImage,
                    x + 6,
                    pixelY + (30 + 36),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    // METHOD drawDashboard
    // Draw the forground/dashboard display
    private void drawDashboard(Graphics g, int pixelX, int pixelY) {

        int pixelW;
        int pixelH;
        int k = 0, l = 0, m = 0;
        int p = 0;
        long q = 0;
        long speed;
        long rpm;
        long sine = 0, cosine = 0;
        int pixelX2 = 0;
        int pixelY2 = 0;

        // Actual drawing begin
        g.drawImage(dashboardImage, pixelX, pixelY, Graphics.HCENTER | Graphics.BOTTOM);

        if (leftWarning) {

            g.drawImage(chuteLiteImage, pixelX - 36, pixelY - 17, Graphics.LEFT | Graphics.TOP);

        }

        if (rightWarning) {

            g.drawImage(chuteLiteImage, pixelX + 30, pixelY - 17, Graphics.LEFT | Graphics.TOP);

        }

        // Draw running values
        g.setColor(0xffffff);

        g.setFont(smallFont);
        g.drawChars(mphLabel, 0, 3, 2, 74 + 41 + 2, Graphics.LEFT | Graphics.TOP);

        speed = player.getSpeed();
        FixedMath.writeFixedPadded(speed, speedDigits, 3, true);

        g.drawChars(speedDigits, 0, 3, getWidth() / 2 - 4, 74 + 41 + 2, Graphics.RIGHT | Graphics.TOP);

        g.drawChars(rpmLabel, 0, 3, getWidth() / 2 + 2, 74 + 41 + 2, Graphics.LEFT | Graphics.TOP);

        rpm = player.getRpm();
        FixedMath.writeFixedPadded(rpm, rpmDigits, 5, false);

        g.drawChars(rpmDigits, 0, 5, getWidth() - 4, 74 + 41 + 2, Graphics.RIGHT | Graphics.TOP);

        rpm = FixedMath.fixedToWhole(rpm);

        // interpolate the needle direction from the sin/cos tables
        if (gameACount >= 18) {
            // The needle angle is interpolated between table entries m and m+1, chosen by
            // rpm/1000, with k = rpm%1000 as the blend. For example, rpm 2500 gives m=2,
            // p=3, k=500, halfway between 1000000 and 923880. Past the table end, the last pair is
            // used.
            l = sinTable.length;
            m = ((int) rpm) / 1000;
            if (m < 0) {
                m = 0;
            }
            p = m + 1;
            if (p >= l) {
                p = l - 1;
                m = p - 1;
            }
            k = (int) (rpm % 1000L);
            q = FixedMath.ratioFixed(k, 1000L);
            sine = sinTable[m];
            sine += FixedMath.mulFixed(q, sinTable[p] - sinTable[m]);
            cosine = cosTable[m];
            cosine += FixedMath.mulFixed(q, cosTable[p] - cosTable[m]);
        }


        pixelW = pixelX - 0;

        // The needle pivots 11 px above the dashboard's bottom anchor.
        pixelH = (pixelY - 11);

        if (gameACount >= 18) {


            // Scaling by 20 gives a needle about 20 px long. At rpm 0, sine and cosine are
            // ±707107, so the tip sits 14 px left of and 14 px below the pivot.
            sine *= 20;
            pixelX2 = (int) (pixelW - FixedMath.fixedToWhole(sine));

            cosine *= 20;

            pixelY2 = (int) (pixelH - FixedMath.fixedToWhole(cosine));
        }

        // Draw the needle
        if (gameACount >= 19) {
            g.drawLine(pixelW, pixelH, pixelX2, pixelY2);
        }

        // Drawing the gear number, check if its going to be too fast
        k = 0;
        if (gameACount >= 20) {
            k = player.gear + 1;
            // The displayed gear is gear+1. The left warning lights above 9000 rpm in displayed
            // gears 1 and 2. The right warning, set at the finish, is cleared when the chute opens.
            if (rpm > 9000 && k < 3) {
                leftWarning = true;
            } else {
                leftWarning = false;
            }
            if (rightWarning && player.chuteState > 0) {
                rightWarning = false;
            }
        }

        // Until gameACount reaches 20, the gear digit shows 0.
        g.drawString("" + k, pixelX - 56, pixelY - (10 + 8), Graphics.LEFT | Graphics.TOP);

    }

    // METHOD advanceCountdown
    // Increment the indicator number to a maximum of 5
    private void advanceCountdown() {
        // Check the countdown stage and then increment after
        switch (countdownStage) {
            // Lamps are lit in pairs, i and i+7, one per column of the 14-lamp board. Stages 4 and
            // 5 have no case, so the countdown stops advancing once it reaches them.
            case 0:
                countdownStage++;
                indicatorFlags[2] = true;
                indicatorFlags[9] = true;
                break;
            case 1:
                indicatorFlags[3] = true;
                indicatorFlags[10] = true;
                countdownStage++;
                break;
            case 2:
                countdownStage++;
                indicatorFlags[4] = true;
                indicatorFlags[11] = true;
                break;
            case 3:
                // The green light comes only if the car is not moving when this fourth tick fires.
                // With a 500 ms interval, that is about 2 s after startCountdown. A moving car is
                // a foul start and goes straight to stage 5.
                if (player.getDistance() <= 0) {
                    countdownStage++;
                    indicatorFlags[5] = true;
                    indicatorFlags[12] = true;

                    player.started = true;
                    accelStartTime = System.currentTimeMillis();
                } else {

                    // foul start, car is moving before the light goes green
                    countdownStage = 5;
                    // All 14 lamps are cleared so the board shows only lamp 6.
                    for (int i = 0; i < 14; i++) {
                        indicatorFlags[i] = false;
                    }

                    indicatorFlags[6] = true;
                    indicatorFlags[13] = false;

                    player.onFailure();

                    // reset the last checked time
                    lastCheckTime = System.currentTimeMillis();
                }
                break;
        }
    }

    void emitSmoke() {
        System.out.println("Making some smoke");
        smokeLevel = 1;
    }

    void dissipateSmoke(long elapsedTime) {
        // Two-second dissipate time
        if (elapsedTime < (releaseTime + 2000)) {
            smokeLevel = 1;
            System.out.println("Two smokes in dissipate");
        } else {
            smokeLevel = 0;
        }

    }

    // METHOD stepSimulation
    // Handle an iteration step of simulating the throttle release portion
    boolean stepSimulation(long elapsedTime, int iterationCount) {

        long loadLimit;
        long[] state;

        // Test for the end of the release animation
        if (iterationCount > 40) {
            // After 40 iterations the release animation ends. Lamps 0 and 7 are lit, and the
            // caller moves to raceState 3.
            clearTimeOffset();
            roadSprite.frameStep = 0;
            indicatorFlags[0] = true;
            indicatorFlags[7] = true;
            return true;
        }

        player.reactionStage = 1;

        state = player.state;

        // rise for the first 20 steps, then fall
        if (iterationCount <= 20) {
            state[2] += 1000000L;
        } else if (iterationCount > 21) {
            state[2] -= 1000000L;
        }
        // Iteration 21 leaves state[2] unchanged, which is the peak. The arithmetic shift adds one
        // eighth of state[2], keeping its sign.
        state[0] += state[2] >> 3;

        // Clamp the value to its maximum
        if (state[0] > 52500000L) {
            state[0] = 52500000L;
        }
        // The limit falls by 3.0 per ms since release, with a floor of 1000. For example, 500 ms
        // after release gives peakRpm - 1500.
        loadLimit = (player.peakRpm - (elapsedTime - releaseTime) * 3000000L);
        if (loadLimit < 1000000000L) {
            loadLimit = 1000000000L;
        }
        state[4] = loadLimit;
        advanceTime();

        return false;
    }

    // METHOD drawCurve
    private void drawCurve(Graphics g) {

        long distance;
        long fraction;
        int k, p, i, x1, x2, y;

        // Get some common variables
        distance = player.getDistance();

        k = 0;
        // k is the lower bracket: the count of thresholds 1..6 that distance has reached. It is
        // capped at 5 so that i = k+1 stays inside the 7-entry tables.
        for (p = 1; p < 7; p++) {
            if (distance < distanceThresholds[p]) {
                break;
            }

            k++;
        }
        if (k == 6) {
            k--;
        }

        i = k + 1;
        fraction = FixedMath.divFixed(distance - distanceThresholds[k],
                distanceThresholds[i] - distanceThresholds[k]);
        // This is a linear blend of rows k and i, with fraction between 0 and 1,000,000 inside the
        // bracket. Distances below the first threshold extrapolate.
        x1 = (int) FixedMath.fixedToWhole((1000000 - fraction) * curvePoints[k][0]
                + fraction * curvePoints[i][0]);
        x2 = (int) FixedMath.fixedToWhole((1000000 - fraction) * curvePoints[k][1]
                + fraction * curvePoints[i][1]);
        y = (int) FixedMath.fixedToWhole((1000000 - fraction) * curvePoints[k][2]
                + fraction * curvePoints[i][2]);

        // The line is below the bounds
        if (y > 160) {
            // Once the line passes y 160 it is not drawn again until resetRace sets drawCurve back
            // to true.
            drawCurve = false;
        } else {


            g.setColor(0xffffff);
            g.drawLine(x1, y, x2, y);
            // The second stroke, 1 px higher and 2 px shorter at each end, thickens the line.
            g.drawLine(x1 + 2, y - 1, x2 - 2, y - 1);
        }
    }

    // METHOD inLaneWindow
    private boolean inLaneWindow(int lane) {
        long distance = 0L;

        distance = player.getDistance();
        distance -= gameMidlet.gameData.getRaceDistance();
        if (lane == 1) {
            distance -= 3000000L;
        }
        // A marker is drawn only within ±29063220 of the track offset. Lane 1 is tested 3000000
        // further back.
        if (distance > -29063220L && distance < 29063220L) {
            return true;
        }

        return false;
    }

    // METHOD drawTrackMarkers
    private void drawTrackMarkers(Graphics g) {
        boolean firstLane;
        boolean sixtyLane;

        firstLane = inLaneWindow(0);
        sixtyLane = inLaneWindow(1);

        // Draw only when the first marker is inside the draw window
        if (firstLane) {

            // both markers are inside the window
            if (sixtyLane) {
                long distance = player.getDistance();
                distance -= gameMidlet.gameData.getRaceDistance();
                drawMarker(g, distance, 0); // first marker

                drawMarker(g, distance - 3000000L, 1); // second marker

                // This runs only when both markers are in the window, so segmentCoords holds this
                // frame's values for both lanes.
                drawFinishLines(g);

            } else {

                drawMarker(g, player.getDistance() - gameMidlet.gameData.getRaceDistance(), 0);
            }
        }
    }

    // METHOD drawMarker
    private void drawMarker(Graphics g, long distance, int lane) {
        long fraction;
        int k, p, i, x1, x2, y;

        k = 0;
        for (p = 1; p < 4; p++) {
            if (distance < distanceThresholds[p]) {
                break;
            }

            k++;
        }
        // Only thresholds 0..3 are used here, so k is capped at 2 and i at 3.
        if (k == 3) {
            k--;
        }

        i = k + 1;
        fraction = FixedMath.divFixed(distance - distanceThresholds[k],
                distanceThresholds[i] - distanceThresholds[k]);
        x1 = (int) FixedMath.fixedToWhole((1000000 - fraction) * curvePoints[k][0]
                + fraction * curvePoints[i][0]);
        x2 = (int) FixedMath.fixedToWhole((1000000 - fraction) * curvePoints[k][1]
                + fraction * curvePoints[i][1]);
        y = (int) FixedMath.fixedToWhole((1000000 - fraction) * curvePoints[k][2]
                + fraction * curvePoints[i][2]);
        g.setColor(0xFFFFFF);
        g.drawLine(x1, y, x2, y);

        p = 0;
        // Lane 0 stores its line in slots 3..5 and lane 1 in slots 0..2. drawFinishLines joins the
        // two, so both markers must be drawn first.
        if (lane == 0) {
            p = 3;
        }
        segmentCoords[p + 0] = x1;
        segmentCoords[p + 1] = x2;
        segmentCoords[p + 2] = y;

    }

    // METHOD drawFinishLines()
    private void drawFinishLines(Graphics g) {

        // Draw 2 white lines joining the ends of the two markers
        g.setColor(0xffffff);
        // Each line joins an end of the lane-1 marker to the opposite end of the lane-0 marker.
        g.drawLine(segmentCoords[0], segmentCoords[2], segmentCoords[4],
                segmentCoords[5]);
        g.drawLine(segmentCoords[1], segmentCoords[2], segmentCoords[3],
                segmentCoords[5]);
    }

    // METHOD clearTimeOffset()
    // Sets the offset to zero
    private void clearTimeOffset() {
        timeOffset = 0L;
    }

    // METHOD drawChute()
    void drawChute(Graphics g, Sprite carSprite, Simulation sim) {

        DirectGraphics dg;
        int carX = 0;
        int carY = 0;

        dg = DirectUtils.getDirectGraphics(g);

        carX = carSprite.posX + (carSprite.getWidth() / 2); // middle of the car
        carY = carSprite.posY;

        // The chute is out and swings from side to side
        if (sim.chuteState == 1) {

            // The chute sits 8 px above or below the car, on the side given by toggleSide().
            int carYOffset = (8 * sim.toggleSide());

            // With a RIGHT|BOTTOM anchor, carX is the right edge of this tile. The mirrored tile
            // drawn at carX + width sits flush beside it.
            dg.drawImage(chuteImage,
                    carX,
                    carY + carYOffset,
                    Graphics.RIGHT | Graphics.BOTTOM,
                    0);

            dg.drawImage(chuteImage,
                    carX + chuteImage.getWidth(),
                    carY + carYOffset,
                    Graphics.RIGHT | Graphics.BOTTOM,
                    DirectGraphics.FLIP_HORIZONTAL);

            // The flip flags are separate bits, so adding them applies both flips. The lower pair
            // overlaps the upper by 3 px.
            dg.drawImage(chuteImage,
                    carX + chuteImage.getWidth(),
                    carY + carYOffset + chuteImage.getHeight() - 3,
                    Graphics.RIGHT | Graphics.BOTTOM,
                    DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.FLIP_VERTICAL);

            dg.drawImage(chuteImage,
                    carX,
                    carY + carYOffset + chuteImage.getHeight() - 3,
                    Graphics.RIGHT | Graphics.BOTTOM,
                    DirectGraphics.FLIP_VERTICAL);



            // The chute has dropped below the car
        } else {

            // Top
            dg.drawImage(chuteImage,
                    carX,
                    carY + 30,
                    Graphics.RIGHT | Graphics.BOTTOM,
                    0);

            dg.drawImage(chuteImage,
                    carX + chuteImage.getWidth(),
                    carY + 30,
                    Graphics.RIGHT | Graphics.BOTTOM,
                    DirectGraphics.FLIP_HORIZONTAL);

            dg.drawImage(chuteImage,
                    carX + chuteImage.getWidth(),
                    carY + 30 + chuteImage.getHeight(),
                    Graphics.RIGHT | Graphics.BOTTOM,
                    DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.FLIP_VERTICAL);

            dg.drawImage(chuteImage,
                    carX,
                    carY + 30 + chuteImage.getHeight(),
                    Graphics.RIGHT | Graphics.BOTTOM,
                    DirectGraphics.FLIP_VERTICAL);


        }
    }

    // METHOD loadTreeImage
    // Load an appropriate tree sprite based on the tree level
    void loadTreeImage() throws Exception {

        // The old image is released and collected before the new one is loaded, so both are never
        // held at once. Levels other than 0 leave treeImage null.
        treeImage = null;

        System.gc();

        // only level 0 has an image
        if (treeLevel == 0) {

            treeImage = DragSmall.createImage("/trees.png");

        }
    }

    // METHOD setLoadProgress
    // sets the loading progress bar
    void setLoadProgress(int percentage) {

        // The value is a width in pixels. The bar's inner area is 100 px (x 14 to 113), so 0..100
        // fills it in step with a percentage.
        loadProgress = percentage;

        repaint();
        serviceRepaints();

    }

    // RESULTS DRAWING CODE /////////////////////////////////////////////////////

    boolean showingResults;
    /**
     * The row order must match the indices fillResultRows writes. Rows 0 and 10 hold the racer
     * names under the "Times" and "Speeds" headings, and row 9 is a blank spacer.
     */
    private static final String resultLabels[] = {"Times", "Finish", "React",
        "60ft", "1/16mi", "1/8mi", "1000ft", "0-60", "0-100", "", "Speeds",
        "Finish", "60ft", "1/16mi", "1/8mi", "1000ft",};
    Vector commandList;
    CommandListener commandListener;
    static final Font fontCommand = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    int resultsMode;
    int winner;
    String myName;
    String opponentName;
    String myResultRows[];
    String opponentResultRows[];
    long myResult;
    long opponentResult;
    int rowCount;
    int scrollStart;
    int scrollEnd;
    int lineHeight;
    int lineGap;
    int maxLines;

    void showResultsTable() {

        setResultsMode(1);

    }

    // set up the results display; mode 1 shows the race summary, 2 the leaderboard
    void setResultsMode(int mode) {

        // set the results mode
        resultsMode = mode;

        prevAction = 0;
        currAction = 0;

        // 38 px are kept clear for the title line and the soft-key bar.
        computeLines(smallFont, 38);

        rowCount = resultLabels.length;
        scrollStart = 0;
        // The visible window is rows scrollStart..scrollEnd inclusive, never more than fit on
        // screen.
        int s = Math.min(rowCount, maxLines);
        scrollEnd = scrollStart + s - 1;

        // The leaderboard shows at most 5 rows. With no players, scrollEnd is -1 and nothing is
        // drawn.
        if (mode == 2) {
            scrollStart = 0;
            rowCount = gameMidlet.multiPlayer.leaderNames.length;
            s = Math.min(rowCount, 5);
            scrollEnd = scrollStart + s - 1;
        }
    }

    // compute how many lines of the font fit above the reserved area
    void computeLines(Font font, int avoid) {
        lineHeight = font.getHeight();
        lineGap = 0;
        int lineSpace = lineHeight + lineGap + 3;
        // Each line is budgeted at font height + 3 px. For example, a 128 px screen with a 12 px
        // font gives (128-38)/15 = 6 lines.
        maxLines = (getHeight() - avoid) / lineSpace;
        System.out.println("maxLines=" + maxLines);
    }

    void buildResults(
            String myName,
            String opponentName,
            long[] myTimes,
            long[] opponentTimes,
            boolean[] myFlags,
            boolean[] opponentFlags) {

        this.myName = myName;
        this.opponentName = opponentName;
        myResultRows = new String[resultLabels.length];
        opponentResultRows = new String[resultLabels.length];

        fillResultRows(this.myName, myTimes, myFlags, myResultRows);
        fillResultRows(opponentName, opponentTimes, opponentFlags,
                opponentResultRows);


        // Determine winner
        if (myFlags[0] && opponentFlags[0]) {
            // winner is 0 for the player, 1 for the opponent, 2 for a tie. A disqualification
            // outranks a crash, and a crash outranks time.
            winner = 2;
        } // Tie due to both disqualified
        else if (myFlags[0]) {
            winner = 1;
        } // Opponent won due to player disqualification
        else if (opponentFlags[0]) {
            winner = 0;
        } // Player won due to opponent disqualification
        else if (myFlags[1] && opponentFlags[1]) {
            winner = 2;
        } // Tie due to both crashed
        else if (myFlags[1]) {
            winner = 1;
        } // Opponent won due to player crash
        else if (opponentFlags[1]) {
            winner = 0;
        } else { // Actual comparison between data is necessary

            if (gameMidlet.gameData.raceType == 0) {
                this.myResult = myTimes[10];
                this.opponentResult = opponentTimes[10];
            } else {
                this.myResult = myTimes[4];
                this.opponentResult = opponentTimes[4];
            }

            // The lower time wins.
            if (this.myResult < this.opponentResult) {
                winner = 0;
            } // Player wins on better time
            else if (this.myResult > this.opponentResult) {
                winner = 1;
            } // Opponent wins on better time
            else {
                winner = 2;
            } // Exact equality
        }
    }

    private void fillResultRows(
            String racerName,
            long[] times,
            boolean[] flags,
            String results[]) {

        results[0] = racerName;
        if (flags[0]) {
            results[1] = "DQ";
        } else if (flags[1]) {
            results[1] = "Crash";
        } else {

            if (gameMidlet.gameData.raceType == 0) {
                results[1] = formatValue(times[10], 3, 0L, "");
            } else {
                results[1] = formatValue(times[4], 3, 0L, "");
            }
        }

        // Times are shown to 3 decimals and speeds to 2. Even milestones are times, odd ones
        // speeds, and 12 is the reaction time.
        results[2] = formatValue(times[12], 3, 0L, "");
        results[3] = formatValue(times[0], 3, 0L, "");
        results[4] = formatValue(times[2], 3, 0L, "");
        results[5] = formatValue(times[4], 3, 0L, "");
        results[6] = formatValue(times[6], 3, 0L, "");
        results[7] = formatValue(times[8], 3, 0L, "");
        results[8] = formatValue(times[9], 3, 0L, "");

        results[9] = "";

        results[10] = racerName;
        if (flags[0]) {
            results[11] = "DQ";
        } else if (flags[1]) {
            results[11] = "Crash";
        } else {
            // Didn't DQ
            if (gameMidlet.gameData.raceType == 0) {
                results[11] = formatValue(times[11], 2, 0L, "");
            } else {
                results[11] = formatValue(times[5], 2, 0L, "");
            }
        }

        results[12] = formatValue(times[1], 2, 0L, "");
        results[13] = formatValue(times[3], 2, 0L, "");
        results[14] = formatValue(times[5], 2, 0L, "");
        results[15] = formatValue(times[7], 2, 0L, "");
    }

    private String formatValue(
            long time,
            int precisionNum,
            long noDataVal,
            String noDataString) {

        String s = null;

        // A value exactly equal to noDataVal (0 in every call here) shows as the empty string.
        if (time == noDataVal) {
            s = noDataString;
        } else {
            s = FixedMath.formatFixed(time, precisionNum);
        }

        return s;
    }

    private void drawResults(Graphics g) {

        try {

            // if not a leaderboard draw static single player results
            if (resultsMode == 1) {
                drawResultSummary(g);
            } else {
                drawLeaderboard(g);
            }
            // invariant, draw soft keys
            drawSoftKeys(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawResultSummary(Graphics g) {

        g.setFont(plainBodyFont);
        g.setColor(0x7CA4CC);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);
        if (winner == 0) {
            g.drawString("You Win!", getWidth() / 2, 20, Graphics.HCENTER | Graphics.BASELINE);
        } else if (winner == 1) {
            g.drawString("You Lose.", getWidth() / 2, 20, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            g.drawString("Race is a Tie.",
                    getWidth() / 2,
                    20,
                    Graphics.HCENTER | Graphics.BASELINE);
        }

        int y = 20 + 15;

        g.drawLine(0, y, getWidth(), y);

        g.setFont(smallFont);

        y += 3;
        // Print results of time comparison data

        for (int i = scrollStart; i <= scrollEnd; i++) {
            System.out.println("i = " + i);

            g.drawString(resultLabels[i], 2, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(myResultRows[i], 44, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(opponentResultRows[i], 85, y, Graphics.LEFT | Graphics.TOP);

            y += lineHeight;
        }

        if (scrollStart > 0) {
            drawScrollArrow(g, 110, 110, 1);
        }

        if (scrollEnd + 1 < rowCount) {
            drawScrollArrow(g, 120, 110, 2);
        }

    }

    public void drawLeaderboard(Graphics g) {

        g.setFont(plainLargeFont);
        g.setColor(0x7CA4CC);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x000000);

        g.drawString("LEADERBOARD", getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP);

        int y = 2 + 18;
        int k = 0;

        g.setFont(smallFont);

        k = 2;
        for (int i = scrollStart; i <= scrollEnd; i++) {
            int left;
            int g_k = gameMidlet.multiPlayer.leaderRanks[i];
            g.drawString("" + g_k, k, y, Graphics.LEFT | Graphics.TOP);
            g.drawString(gameMidlet.multiPlayer.leaderNames[i], k + 17, y, Graphics.LEFT | Graphics.TOP);

            left = getWidth();
            g.drawString("" + gameMidlet.multiPlayer.leaderScores[i], left, y, Graphics.RIGHT | Graphics.TOP);
            k = 2;

            y += 15;
        }

        if (scrollStart > 0) {
            drawScrollArrow(g, 110, 110, 1);
        }

        if (scrollEnd + 1 < rowCount) {
            drawScrollArrow(g, 120, 110, 2);
        }


    }

    // METHOD draw arrow showing scroll is available
    private void drawScrollArrow(Graphics g, int x, int y, int dir) {

        g.setColor(0x000000);

        int length = 5;

        // dir 1 widens downward from its apex, an up arrow. Any other value narrows downward, a
        // down arrow.
        if (dir == 1) {
            for (int i = 0; i < length; i++) {
                g.drawLine((x - i), (y + i), (x + i), (y + i));
            }
        } else {
            for (int i = 0; i < length; i++) {
                g.drawLine(x - (length - i), y + i, x + (length - i), y + i);
            }
        }

    }

    void removeOkCommand() {
        removeCommand(DragSmall.okCommand);
    }

    private void handleResultsKey(int keyCode) {
        // Check for soft key messages
        final int SOFTKEY1 = -6;
        final int SOFTKEY2 = -7;

        if (keyCode == SOFTKEY1) {
            Command cmd = leftSoftCommand();
            if (cmd != null) {
                commandListener.commandAction(cmd, this);
                return;
            }
        } else if (keyCode == SOFTKEY2) {
            System.out.println("Right softkey");
            Command cmd = rightSoftCommand();
            if (cmd != null) {
                System.out.println("found right command");
                commandListener.commandAction(cmd, this);
                return;
            }
        }

        // A soft key with no command mapped falls through to the scroll handling.
        prevAction = currAction;
        currAction = getGameAction(keyCode);

        switch (currAction) {
            case UP:
                // Scrolling moves both ends together, so the window size never changes.
                if (scrollStart > 0) {
                    scrollStart--;
                    scrollEnd--;
                    repaint();
                }
                break;
            case DOWN:
                if (scrollEnd < rowCount - 1) {
                    scrollStart++;
                    scrollEnd++;
                    repaint();
                }
                break;
        }
    }

    private void releaseResultsKey(int keyCode) {
        getGameAction(keyCode);
        prevAction = currAction;
        currAction = 0;
    }

    /**
     * FullCanvas has no command bar, so commands are kept in commandList. The soft keys are drawn
     * and dispatched by hand. commandList must exist before the first addCommand.
     */
    public void addCommand(Command cmd) {
        commandList.addElement(cmd);
    }

    public void removeCommand(Command cmd) {
        commandList.removeElement(cmd);
    }

    public void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    private Command rightSoftCommand() {

        Command result = null, candidate;

        int size = commandList.size();

        // A lone command goes on the right soft key. With two, OK or Select goes right. With three
        // or more, neither key gets one.
        if (size == 1) {
            result = (Command) commandList.elementAt(0);
        } else if (size == 2) {

            for (int i = 0; i < 2; i++) {
                candidate = (Command) commandList.elementAt(i);
                if (candidate == DragSmall.okCommand) {
                    result = candidate;
                    break;
                }
                if (candidate == DragSmall.selectCommand) {
                    result = candidate;
                    break;
                }
            }
        }

        return result;
    }

    private Command leftSoftCommand() {

        Command result = null, candidate;

        int size = commandList.size();

        // Only a two-command list puts Back or Cancel on the left.
        if (size == 2) {
            for (int i = 0; i < 2; i++) {
                candidate = (Command) commandList.elementAt(i);
                if (candidate == DragSmall.backCommand) {
                    result = candidate;
                    break;
                }
                if (candidate == DragSmall.cancelCommand) {
                    result = candidate;
                    break;
                }
            }
        }

        return result;
    }

    // FUNCTION drawSoftKeys( Graphics g )
    // draw the soft keys
    private void drawSoftKeys(Graphics g) {
        int size = commandList.size();
        if (size == 0) {
            return;
        }

        g.setColor(0xffffff);
        // The soft-key bar covers y 115 to 129, on the results screens only.
        g.fillRect(0, 115, getWidth(),
                15);

        size = commandList.size();

        g.setColor(0x000000);
        g.setFont(fontCommand);

        Command cmd;

        if ((cmd = leftSoftCommand()) != null) {
            g.drawString(cmd.getLabel(), 5,
                    115 + 1, Graphics.LEFT | Graphics.TOP);
        }

        if ((cmd = rightSoftCommand()) != null) {
            g.drawString(cmd.getLabel(), getWidth() - 5,
                    115 +
                    1, Graphics.RIGHT | Graphics.TOP);
        }


    }

    private boolean isOffscreenLeft() {

        if (raceCarSprite.posX < -10) {
            return true;
        }

        return false;
    }

    private boolean isOffscreenRight() {

        if (raceCarSprite.posX + raceCarSprite.getWidth() > getWidth() + 10) {
            return true;
        }

        return false;
    }
}
