import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ngame.midlet.RegisteredMIDlet;

public class DragSmall extends RegisteredMIDlet
                            implements Runnable, CommandListener
{
    // Commands:
    static Command okCommand = new Command("Ok", Command.OK, 1);
    static Command selectCommand = new Command("Select", Command.OK, 1);
    static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    static Command confirmCommand = new Command("Confirm", Command.OK, 1);
    static Command backCommand = new Command("Back", Command.BACK, 1);
    static Command exitCommand = new Command("Exit", Command.EXIT, 1);

    Display display = null;
    int displayState;	// tells which stage we're in

    RaceState gameData = null;

    // Our game-play surface, including background, stats, cars, etc.
    GameCanvas canvas;

    // Splash screen image
    static Image  splashImage;

    // Flag to see if initialization was successful
    static int helperThreadState = 1;

    // Error screen
    Form errorForm;
    StringItem errItem;

    // Menus and related displays:
    List mainMenu, carsList, difficultyList, opponentList, settingsList;
    Form statusForm, showCarForm, namesForm, phoneIDForm;

    // Single-page screens
    Form aboutForm, helpForm, exitForm;

    // Phone ID for multiplayer server
    String phoneID = getAppProperty("Mserver-User-Id");
    boolean dispID;

    // multiplayer sequence:
    Displayable enterPhoneIDDisplayable, enterPhoneIDLeaderDisplayable, waitForServerDisplayable, 
		confirmRaceDisplayable, serverErrorDisplayable;
    
	// Race cars and their graphical images
    Simulation raceCar, computerRacer;
	Sprite raceCarSprite, raceCarExplosionSprite, raceCarSmoke, wallsAndRoad;

    // Server link for multiplayer game
    ServerLink multiPlayer;

    Image carrierLogoImage, vir2lLogoImage;
    int splashState;

    public DragSmall()		// constructor
    {
	// set up application parameters
	String displaySaveID = getAppProperty("Display-Mserver-User-Id");
	// Only the exact string "true" enables phone ID display; a missing or other value leaves it
	// off.
	if (displaySaveID != null)
	{
	    if (displaySaveID.equals("true"))
	    {
		dispID = true;
	    }
	    else
	    {
		dispID = false;
	    }
	}
	else
	{
	    dispID = false;
	}
	appName = "IHRA Drag Racing";
	splashState = 1;
    }

    public void startRegisteredApp()
    {
		// starts or restarts the app
		if (display == null)
		{
		    // Any failure while creating the canvas or starting the splash falls back to the error
		    // form, whose only action is exit.
		    try
		    {
			createErrorForm();

			// Prepare to display initial splash screen while our helper thread
			// is doing initialization:
			display = Display.getDisplay(this);

			// Create our canvas from GameCanvas
			canvas = new GameCanvas(this);

			initSplash();
		    }
		    catch (Throwable t)
		    {
			// If an error occurs here, setup an error message
			// instead of going directly to the stack.
			display.setCurrent(errorForm);
		    }
		}

		// Rendering is restarted on every call, including a resume after pauseApp.
		if (canvas != null)
		{
		    canvas.startGame();
		}
	}   

    // These get called by the MIDP framework, not by this application
    public void pauseApp()
	{
		// Pausing stops drawing and lets the canvas drop its memory.
		canvas.endRace();
		canvas.releaseMemory();
	}

    public void destroyApp(boolean unconditional)
	{
		// terminates the application; after a failed start the server link or the game state
		// may not exist yet
		if (canvas != null && multiPlayer != null)
		    canvas.endRace();
		// Game state is saved on every destroy that has it; gameData is only created by the
		// helper thread.
		if (gameData != null)
		    gameData.saveState();
	}

    public void exit()
    {
		destroyApp(false);
		notifyDestroyed();
	}

    /**
     * Logos and the splash image are loaded before the helper thread starts, because run() shows
     * them straight away.
     */
    private void initSplash()
    {
	try
	{
	    Thread t = new Thread(this);

	    // First start loading the logo images:
	    carrierLogoImage = createImage("/mformaLogo.png");
	    vir2lLogoImage = createImage("/vir2lLogo.png");

	    splashImage = createImage("/intro_splash_128x128.png");

	    System.out.println("Creating splash image");

	    helperThreadState = 1;

	    System.out.println("starting appload thread");

	    // displayState is set before the thread starts so the canvas sees the splash stage from
	    // its first frame.
	    displayState = 101;
	    t.start();

	    canvas.showingResults = false;
	    canvas.removeOkCommand();
	    display.setCurrent(canvas);
	}
	catch (Exception e)
	{
	    System.out.println("Barfed in initSplash");
	    // let the error screen show
	    display.setCurrent(errorForm);
	}
    }

    private void repaintLoop(long nMilliSec)
    {
	// Repaint the canvas every 250 ms for the given time
	long startTime = System.currentTimeMillis();
	// Repaints about four times a second until the given time has passed; the last pass can
	// overrun by up to 250 ms.
	while (System.currentTimeMillis() - startTime <= nMilliSec)
	{
	    canvas.repaint();
	    canvas.serviceRepaints();
	    try
	    {
		Thread.sleep(250);
	    }
	    catch (Exception ex)
	    {
	    }
	}
    }
    
    /**
     * Runs on the helper thread started by initSplash: two logo phases of about two seconds each,
     * then the game screens are built while the canvas shows progress; the main menu appears only
     * once everything is built.
     */
    public void run()
    {
		// create server link to manage play against internet opponent
		multiPlayer = new ServerLink(this);

		// Display splash screen
		// Section 1 - Show first logo
		splashState = 1;
		repaintLoop(2000);

		// Section 2 - Show second logo
		splashState = 2;
		repaintLoop(2000);

		// The logo images are released before the heavy loading starts so the garbage collector
		// can reclaim their memory.
		carrierLogoImage = null;
		vir2lLogoImage = null;
		System.gc();

		splashState = 3;

		// Section 3 - Show Splash Screen while the game screens are prepared
		displayState = 102;

		splashImage = null;
		System.gc();
		printMemory("After nulling out splash image");

		// Let the game canvas display the progress bar
		canvas.setLoadProgress(0);

		System.out.println("In DragSmall run method, helperThreadState is "+helperThreadState);

		// helperThreadState is set to 1 by initSplash just before this thread starts and becomes 0
		// only after loading ends, so this block runs once per start.
		if (helperThreadState == 1)
		{
		    System.out.println("here 1");

		    // create game storage manager
		    // set game default values, and prepare "about" "help" and "exit" screens
		    gameData = new RaceState(this);

		    aboutForm = createInfoForm("About", gameData.creditsText);
		    helpForm  = createInfoForm("Instructions", gameData.helpText);

		    exitForm  = createInfoForm("Exiting", gameData.copyrightText);

		    // The exit screen swaps Ok for Exit; any command on it quits the application.
		    exitForm.removeCommand(okCommand);
		    exitForm.addCommand(exitCommand);


		    // Create race and its list of opponents
		    initRaceData();

		    // Prepare menus and their contents 
		    String[] mainMenuText = new String[]
				{
				"Race",
				"Cars",
				"Status",
				"Settings",
				"Help",
				"About",
				"Leaderboard",
				"Exit Game"
				};

		    // create main game menu
		    mainMenu = new List("Main Menu", List.IMPLICIT, mainMenuText, null);
		    mainMenu.addCommand(selectCommand);
		    mainMenu.setCommandListener(this);

		    // Report 80% loading progress
		    canvas.setLoadProgress(80);

		    // create car menu with car names
		    carsList = new List("Cars", List.IMPLICIT, RaceState.carNames, null);
		    carsList.addCommand(selectCommand);
		    carsList.addCommand(cancelCommand);
		    carsList.setCommandListener(this);

		    System.out.println("here 2");

		    // The Phone ID entry is offered only when the app is set to display it
		    if (!dispID)
		    {
			String[] settingsMenuText = new String[]
			    {
				"Names",
				"Difficulty"
			    };
			settingsList = new List("Settings", List.IMPLICIT, settingsMenuText, null);
		    }
		    else
		    {
			String[] settingsMenuText = new String[]
			    {
				"Names",
				"Difficulty",
				"Phone ID"
			    };
			settingsList = new List("Settings", List.IMPLICIT, settingsMenuText, null);
		    }
		    settingsList.addCommand(selectCommand);
		    settingsList.addCommand(cancelCommand);
		    settingsList.setCommandListener(this);

		    String[] difficultyText = new String[]
			{
			"Easy",
			"Medium",
			"Hard"
			};
		
		    difficultyList = new List("Difficulty", List.IMPLICIT, difficultyText, null);
		    difficultyList.addCommand(selectCommand);
		    difficultyList.addCommand(cancelCommand);
		    difficultyList.setCommandListener(this);

		    // Report 90% loading progress
		    canvas.setLoadProgress(90);

		    String[] opponentText = new String[]
			{
			"Computer",
			"Internet"
			};

		    opponentList = new List("Opponent", List.IMPLICIT, opponentText, null);
		    opponentList.addCommand(selectCommand);
		    opponentList.addCommand(cancelCommand);
		    opponentList.setCommandListener(this);

		    System.out.println("here 3");

		    // Loading is complete after this step
		    canvas.setLoadProgress(100);

		    try
			{
			    Thread.sleep(1000);
			}
		    catch (Exception e)
			{
			}

		    // draw the loading tracker one last time, maintain
		    // full load state
		    canvas.setLoadProgress(100);

		    // Marks loading as finished; until then the menus and gameData may still be null.
		    helperThreadState = 0;

		    displayState = 111;
		    if (display.getCurrent() != errorForm)
			display.setCurrent(mainMenu);
		}
	}

    /**
     * The old status form is dropped and collected first so two copies never hold memory together;
     * the score text is read fresh each time.
     */
    Form newStatusForm()
    {
	statusForm = null;
	System.gc();
	Form sForm = new Form("Status");
	StringItem scoreArea = new StringItem(null, gameData.getScoreText());

	sForm.append(scoreArea);
	sForm.addCommand(okCommand);
	sForm.setCommandListener(this);
	return sForm;
    }

    Form newShowCarForm(int carnum)
    {
	Form cForm = new Form("Car Details");

	// Car images are named by index, for example car 3 gives "/racecarsback_3.png".
	String carImageFilename = "/racecarsback_"+carnum+".png";

	System.gc();
	try
	    {
		Image image = createImage(carImageFilename);
		    
		ImageItem imageItem = new ImageItem("You chose:", image, ImageItem.LAYOUT_CENTER,"alt text");
		cForm.append(imageItem);
	    }
	catch (Exception e) {}

	StringItem carInfo = new StringItem(null, gameData.getCarDescription(carnum));

	cForm.append(carInfo);
	cForm.addCommand(okCommand);
	cForm.addCommand(cancelCommand);
	cForm.setCommandListener(this);
	return cForm;
    }

    private Form createInfoForm(String title, String text)
    {
	Form form = new Form(title);
	form.append(new StringItem(null, text));
	form.addCommand(okCommand);
	form.setCommandListener(this);
	return form;
    }

    private Form createWaitForm(String title, String text)
    {
	Form form = new Form(title);
	
	form.append(new StringItem(null, text));
	form.addCommand(cancelCommand);
	form.setCommandListener(this);
	return form;
    }

    private Form createConfirmationForm(String title, String message, Image carImage)
    {
	Form form = new Form(title);

	System.out.println("In createConfirmationForm");

	ImageItem imgItem = null;

	if (carImage != null)
	    {
		imgItem = new ImageItem("", carImage, ImageItem.LAYOUT_CENTER,"");

		System.out.println("nonnull imgItem");
		form.append(imgItem);
		System.out.println("appended the imgItem");
	    }
	form.append(new StringItem(null, message));
	form.addCommand(confirmCommand);
	form.addCommand(cancelCommand);
	form.setCommandListener(this);
	return form;
    }

    public void displayRace()
    {
	// Instruct multiPlayer thread to stop monitoring network
	multiPlayer.stopped = true;
	multiPlayer.ignoreResponse = true;

	System.out.println("In displayRace: reseting canvas");
	gameData.applyCarStats();
	canvas.player.reset();
	canvas.resetRace();
	canvas.showingResults = false;
	canvas.removeOkCommand();
	canvas.raceState = 0;
	canvas.blinkCounter = 0;
	displayState = 112;
	display.setCurrent(canvas);
	canvas.resumeGame();
    }

    private Form displayChangeNames()
    {
	Form namesForm = new Form("Change Names");

	TextField playerArea =
	    new TextField("Player", gameData.playerName, 8, TextField.ANY);

	namesForm.append(playerArea);

	TextField computerArea =
	    new TextField("Computer", gameData.computerName, 8, TextField.ANY);

	namesForm.append(computerArea);
	namesForm.addCommand(okCommand);
	namesForm.addCommand(cancelCommand);
	namesForm.setCommandListener(this);

	return namesForm;
    }

    private Form displayPhoneIDForm()
    {
	Form phoneIDForm = new Form("Phone Number");

	StringItem phoneIDLabel = new StringItem(null, "The multiplayer server uses this phone"+
											" number to recognize you:");

	// Create and display form
	if (phoneID == null) phoneID = "";

	phoneIDForm.append(phoneIDLabel);

	phoneIDForm.append(new TextField("Phone Number", phoneID, 11, TextField.PHONENUMBER));
	phoneIDForm.addCommand(okCommand);
	phoneIDForm.addCommand(cancelCommand);
	phoneIDForm.setCommandListener(this);

	return phoneIDForm;
    }
    
    public void displayResults()
    {
		System.out.println("In displayResults");

		canvas.showResultsTable();

		if (gameData.raceMode == 0)
		{
			canvas.buildResults(gameData.playerName, getOpponentName(),
					canvas.player.milestones, 
					canvas.opponent.milestones,
					canvas.player.failureFlags,
					canvas.opponent.failureFlags);
		}
		else
		{
			// The sixteen entries start at zero and only the opponent time is placed, at index 10
			// or 4 depending on raceType; note that setResults is passed opponentStats rather than
			// this array.
			long[] resultValues = new long[16];
			for (int i = 0; i < 16; i++)
			{
				resultValues[i] = 0;
			}
			if (gameData.raceType == 0)
			{
				resultValues[10] = multiPlayer.opponentTime;
			}
			else
			{
				resultValues[4] = multiPlayer.opponentTime;
			}
			canvas.buildResults(gameData.playerName, getOpponentName(),
					canvas.player.milestones, 
					multiPlayer.opponentStats,
					new boolean[] {multiPlayer.disqualified[0], multiPlayer.crashed[0]},
					new boolean[] {multiPlayer.disqualified[1], multiPlayer.crashed[1]});
		}

		System.out.println("before saveResultPoints");
		gameData.saveResultPoints(canvas.winner);
		System.out.println("after saveResultPoints");

		canvas.removeOkCommand();
		canvas.addCommand(okCommand);
	
		System.out.println("before setting current to resultsDisplayable");
		canvas.showingResults = true;
		display.setCurrent(canvas);
		canvas.repaint();
		canvas.serviceRepaints();
    }

	/**
	 * Form id 1 leads on to the multiplayer race and any other value to the leaderboard; the form
	 * is stored in the matching field so commandAction can route its commands.
	 */
	void displayEnterPhoneID(int formID)
    {
		Form enterPhoneIDForm = new Form("Phone ID");
		enterPhoneIDForm.append(new StringItem(null,
									"Please enter your phone number so the server " +
									"can identify you. You only need to do this once."));
		enterPhoneIDForm.append(new TextField("", "", 11, TextField.PHONENUMBER));
		if (cancelCommand == null) cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		if (okCommand == null) okCommand = new Command("Ok", Command.OK, 1);
		enterPhoneIDForm.addCommand(okCommand);
		enterPhoneIDForm.addCommand(cancelCommand);
        enterPhoneIDForm.setCommandListener(this);
        display.setCurrent(enterPhoneIDForm);
		// 1 leads on to the multiplayer race, anything else to the leaderboard
		if (formID == 1)
		{
			enterPhoneIDDisplayable = enterPhoneIDForm;
		}
		else
		{
			enterPhoneIDLeaderDisplayable = enterPhoneIDForm;
		}
	}
	    
    /** Handle commands for each Displayable */
    public void commandAction(Command c, Displayable d)
    {
		// Screens are matched by identity against the current fields, so each rebuilt form
		// (status, car details, names, phone ID, waiting screens) must be stored back into its
		// field before it is shown, or its commands fall through every branch.
		if (d == mainMenu)
	    {
			if (c == selectCommand)
		    {
				switch (mainMenu.getSelectedIndex()) 
			    {
					case 0:
				    	System.out.println("You selected race!");   
				    	displayState = 112;
			    		display.setCurrent(opponentList);
				    	break; 
					case 1:
					    carsList.setSelectedIndex(gameData.carIndex, true);
					    display.setCurrent(carsList);
			    		break;
					case 2:
				    	statusForm = newStatusForm();
			    		display.setCurrent(statusForm);
			    		break;
					case 3:
			    		display.setCurrent(settingsList);
			    		break;
					case 4:
				    	display.setCurrent(helpForm);
				    	break;
					case 5:
				    	display.setCurrent(aboutForm);
				    	break;
					case 6:
				    	requestLeaderboard();
				    	break;
					case 7:
				    	display.setCurrent(exitForm);
				    	break;
			    }
		    }
	    }
		else if (d == exitForm)
	    {
			// the only way out of that screen is by quitting the application:
			exit();
	    }
		else if (d == opponentList)
	    {
			if (c == selectCommand)
		    {
			int opponentInd = opponentList.getSelectedIndex();

			gameData.raceMode = opponentInd;
			// Index 1 of the opponent list, "Internet", is the multiplayer path; any other index
			// races the computer locally.
			if (gameData.raceMode == 1)
			{
					// Connect to the server and traverse the multiplayer path
				if (dispID && (phoneID == null || phoneID.trim().length() == 0))
				{
					displayEnterPhoneID(1);
				}
				else
				{
					System.out.println("before doServerCommand");
					multiPlayer.startRequest(510, true);
					System.out.println("After doServerCommand");
					displayWaitForServer();
				}
			}
			else
				displayRace();
		    }
			else if (c == cancelCommand)
		    {
			// canceling opponent selection returns user to main menu
			display.setCurrent(mainMenu);
		    }
	    }
		else if (d == carsList)
	    {
			if (c == selectCommand || c == List.SELECT_COMMAND)
		    {
			showCarForm =
			    newShowCarForm(carsList.getSelectedIndex());
			display.setCurrent(showCarForm);
		    }
			else
		    {
			// canceling car selection returns user to main menu
			display.setCurrent(mainMenu);
		    }
	    }
		else if (d == settingsList)
	    {
			if (c == selectCommand || c == List.SELECT_COMMAND)
		    {
			int settingsIndex = settingsList.getSelectedIndex();

			if (settingsIndex == 0)	// names
			    {
				namesForm = displayChangeNames();
				display.setCurrent(namesForm);
			    }
			else if (settingsIndex == 1)	// difficulty
			    {
				// select the row that contains the current value of the setting
				difficultyList.setSelectedIndex(gameData.difficultyLevel, true);
				display.setCurrent(difficultyList);
			    }
			else if (settingsIndex == 2)	// Phone ID
			    {
				phoneIDForm = displayPhoneIDForm();
				display.setCurrent(phoneIDForm);
			    }
		    }
			else
		    {
			// canceling settings menu returns user to main menu
			display.setCurrent(mainMenu);
		    }
	    }
		else if (d == namesForm)
	    {
			if (c == okCommand)
		    {
			// Save game settings here:
			TextField playerNameArea = (TextField)namesForm.get(0);

			gameData.playerName = playerNameArea.getString();

			TextField compNameArea = (TextField)namesForm.get(1);
			gameData.computerName = compNameArea.getString();
		    }
			// Either okCommand, or cancelCommand return to options menu
			display.setCurrent(settingsList);
	    }
		else if (d == difficultyList)
	    {
			if (c == selectCommand || c == List.SELECT_COMMAND)
		    {
			// Change difficulty setting here
			gameData.difficultyLevel = difficultyList.getSelectedIndex();
		    }
			// Either okCommand, or cancelCommand return to options menu
			display.setCurrent(settingsList);
	    }
		else if (d == showCarForm)
	    {
			if (c == okCommand)
			{
				gameData.carIndex = carsList.getSelectedIndex();
				display.setCurrent(mainMenu);
			}
			else if (c == cancelCommand)
			{
				display.setCurrent(carsList);
		    }
	    }
		else if (d == statusForm)
	    {
			// Just return to main menu
			display.setCurrent(mainMenu);
	    }
		else if (d == aboutForm)
	    {
			// Just return to main menu
			display.setCurrent(mainMenu);
	    }
		else if (d == helpForm)
	    {
			// Just return to main menu
			display.setCurrent(mainMenu);
	    }
		else if (d == canvas)
	    {
			canvas.endRace();
			// abort from any race stage and return to main menu
			System.out.println("Going to main menu");
			display.setCurrent(mainMenu);
	    }
		else if (d == phoneIDForm)
	    {
			if (c == okCommand)
		    {
			// displayPhoneIDForm appends the label first and the field second, so the entered
			// number sits at index 1.
			TextField phoneIDField = (TextField)phoneIDForm.get(1);
			phoneID = phoneIDField.getString();
			System.out.println("New phone number is: "+phoneID);
		    }
			// Return to settings menu
			display.setCurrent(settingsList);
	    }
		else if (d == waitForServerDisplayable)
	    {
			// Every waiting screen is stored in this one field, so whichever one was shown last is
			// the one whose commands reach the multiplayer handler.
			System.out.println("Found waitForServerDisplayable, calling commandActionMultiplayer");
			// Multiplayer mode in progress
			commandActionMultiplayer(c);
	    }
		else if (d == confirmRaceDisplayable)
	    {
			System.out.println("found confirmRaceDisplayable command");
			if (c == confirmCommand)
		    {
				System.out.println("Accepting multiplayer game");			
				multiPlayer.startRequest(520, false);

				// Wait until multiPlayer says race is about to start
				displayWaitForStart();
		    }
			else if (c == cancelCommand)
		    {
				System.out.println("Cancelling multiplayer game");			
				multiPlayer.startRequestIgnoringResponse(540, false, true);
				// abort, don't wait for response
				display.setCurrent(mainMenu);
		    }
	    }
		else if (d == serverErrorDisplayable)
	    {
			display.setCurrent(mainMenu);
	    }
		else if (d == enterPhoneIDDisplayable)
	    {
			if (c == okCommand)
		    {
			// The form built by displayEnterPhoneID holds the instruction text at index 0 and the
			// text field at index 1, so the field is read from get(1); adding items ahead of the
			// field would shift this index.
			TextField phoneIDField = (TextField)((Form)enterPhoneIDDisplayable).get(1);
			phoneID = phoneIDField.getString();
			System.out.println("before doServerCommand");
			multiPlayer.startRequest(510, true);
			System.out.println("After doServerCommand");
			displayWaitForServer();
		    }
			else if (c == cancelCommand)
		    {
				display.setCurrent(opponentList);
		    }
	    }
		else if (d == enterPhoneIDLeaderDisplayable)
	    {
			if (c == okCommand)
		    {
				// Same layout as the race variant: index 0 is the instruction text and index 1 the
				// phone number field.
				TextField phoneIDField = (TextField)((Form)enterPhoneIDLeaderDisplayable).get(1);
				phoneID = phoneIDField.getString();
				requestLeaderboard();
		    }
			else if (c == cancelCommand)
		    {
				display.setCurrent(mainMenu);
		    }
	    }
		else if (d == errorForm)
	    {
			// The only choice is exit
			exit();
	    }
    }
    
    /**
     * The server link delivers its replies as its own Command objects, matched here by identity
     * against the commands it exposes; a Cancel from a waiting screen sends request 540 and leaves
     * without waiting for its reply.
     */
    private void commandActionMultiplayer(Command c)
    {
		// Multiplayer mode processing here
		if (c == cancelCommand)
	    {
			multiPlayer.startRequestIgnoringResponse(540, false, true);
			// abort, don't wait for response
			display.setCurrent(mainMenu);
	    }
		else if (c == multiPlayer.noOpponentCommand)
	    {
			System.out.println("NO OPPONENT YET, WAIT FOR OPPONENT");
			// Blocks the calling thread for four seconds before re-polling; displayWaitForRace
			// then schedules another request 510 four seconds later, so each poll round takes
			// about eight seconds. A Cancel during the pause leaves this screen, and ends the polling.
			Displayable waiting = waitForServerDisplayable;
			sleep(4000);
			if (display.getCurrent() == waiting)
				displayWaitForRace();
	    }
		else if (c == multiPlayer.opponentCommand)
	    {
			// Ask the user to confirm the race against the opponent
			String confirmText = 
				RaceState.replaceSubstring("You are racing against <TAG>. Press enter to start game.", "<TAG>", multiPlayer.opponentName);
			confirmRaceDisplayable = createConfirmationForm("Confirm", confirmText, null);
			display.setCurrent(confirmRaceDisplayable);
	    }
		else if (c == multiPlayer.waitStartCommand)
	    {
			// wait for the race to start
			displayWaitForStart();
	    }
		else if (c == multiPlayer.startCommand)
	    {
			displayRace();
	    }
		else if (c == multiPlayer.waitResultsCommand)
	    {
			displayWaitForResults();
	    }
		else if (c == multiPlayer.resultsCommand)
	    {
			displayResults();
	    }
		else if (c == multiPlayer.noLeadersCommand)
	    {
			displayServerError();
	    }
		else if (c == multiPlayer.leaderboardCommand)
	    {
			// run leaderboard
			displayLeaderboard();
	    }
		else if (c == multiPlayer.errorCommand)
	    {
			displayServerError();
	    }
	}
    
    void displayWaitForServer()
    {
		waitForServerDisplayable = 
			createWaitForm("Waiting", "Waiting for server response...");
		display.setCurrent(waitForServerDisplayable);
	}
	
    /**
     * Results are requested four seconds after this screen is shown, giving the opponent time to
     * finish.
     */
    void displayWaitForResults()
    {
		waitForServerDisplayable = 
			createWaitForm("Waiting", "Waiting for final results...");
		display.setCurrent(waitForServerDisplayable);
		// ask for the results in four seconds
		multiPlayer.startRequestAfterDelay(530, false, 4000);
    }
	
    void displayWaitForRace()
    {
	    waitForServerDisplayable = 
			createWaitForm("Waiting", "Connected to Server.\nNow waiting for an opponent...");
		display.setCurrent(waitForServerDisplayable);
		// try again in four seconds
		multiPlayer.startRequestAfterDelay(510, false, 4000);
	}
	
    void displayWaitForStart()
    {
		waitForServerDisplayable = 
			createWaitForm("Waiting", "Waiting for opponent to confirm...");
		display.setCurrent(waitForServerDisplayable);
		// try again in four seconds
		multiPlayer.startRequestAfterDelay(520, false, 4000);
    }
		
    void displayServerError()
    {
		serverErrorDisplayable = 
			createInfoForm("Server Error", "Server not available now. Please try later.");
		display.setCurrent(serverErrorDisplayable);
	}

    private void displayLeaderboard()
    {
		System.out.println("In displayLeaderboard");

		// switch the canvas to the leaderboard list screen
		canvas.setResultsMode(2);
		// prepare display state so it doesn't draw multiple test strings
		canvas.removeOkCommand();
		// ensure back/quit command is present
		canvas.addCommand(okCommand);
		canvas.showingResults = true;
		// When the canvas is already showing, setCurrent would do nothing new, so it is repainted
		// directly instead.
		if (display.getCurrent() != canvas)
		{
			display.setCurrent(canvas);
		}
		else
		{
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}
        
    /*
     * Load the race cars, their sprites and the track images
     */
    void initRaceData()
    {
		try
		{
		    raceCar = new Simulation(gameData);
		    computerRacer = new Simulation(gameData);

		    // The player's car image is loaded once here and its index recorded, so
		    // setRaceCarSprite reloads only when the chosen car changes.
		    String raceCarFilename = "/racecarsback_"+gameData.carIndex+".png";

		    gameData.raceCarImage = createImage(raceCarFilename);	
		    gameData.raceCarImageIndex = gameData.carIndex;	
			System.gc();

		    // Create sprite for drag racer and set its location
		    raceCarSprite = new Sprite(canvas); 
		    raceCarSmoke = new Sprite(canvas); 


		    // Initialize the sprits with the "template" images.
		    setRaceCarSprite(raceCarSprite);	
		    setRaceCarSmoke(raceCarSprite, raceCarSmoke);	

		    // Initialize the road - a long strip that will scroll left 
		    wallsAndRoad = new Sprite(canvas); 

			Image[] trackImages = new Image[12];
			int[] frameWidths = new int[12];
			int[] frameHeights = new int[12];
			int[] trackFrameColumns = new int[12];
			int[] trackFrameRows = new int[12];
			int[] frameCount = new int[12];

		    // Roadway is a 12-frame strip
		    canvas.setLoadProgress(20);

			String logoImageFilename = "/Bigred_template.png";
			Image logo = createImage(logoImageFilename);

			// All twelve road frames share one image; at 2 columns by 6 rows of 120 by 28 pixels
			// each, that image is at least 240 by 168.
			for (int i = 0; i < trackImages.length; i++)
			{
				trackImages[i] = logo;
				frameWidths[i] = 120;
				frameHeights[i] = 28;
				trackFrameColumns[i] = 2;
				trackFrameRows[i] = 6;
				frameCount[i] = 12;
				System.gc();
			}
			wallsAndRoad.setFrames(trackImages,
					   frameWidths,
					   frameHeights,
					   trackFrameColumns,
					   trackFrameRows,
					   frameCount);


			// set sprite to cover a portion of canvas, less then screen height
			wallsAndRoad.posX = 0;
			wallsAndRoad.posY = 28;

			int[] wallAndRoadFrames =  {
				0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
			};

			wallsAndRoad.playSequence(wallAndRoadFrames, 1);
			wallsAndRoad.frameStep = 0;

		    String chuteImageFilename = "/roundchute_rot.png";
		    Image chuteImage = createImage(chuteImageFilename);
		    canvas.setLoadProgress(30);
			printMemory("Before fullsky load");

			canvas.treeLevel = 0;
			System.out.println("Before load vista");
			canvas.loadTreeImage();
			System.out.println("After load vista");

		    canvas.dashboardImage = createImage("/dash01b.png");		
		    canvas.chuteLiteImage = createImage("/chutelite.png");		

		    canvas.setLoadProgress(40);

		    // Update canvas with game objects
		    // Add race cars
		    canvas.player = raceCar;
		    canvas.opponent = computerRacer;

		    // Add in sprites as well
		    canvas.raceCarSprite = raceCarSprite;
			canvas.smokeSprite = raceCarSmoke;
		    canvas.roadSprite = wallsAndRoad;
		    canvas.chuteImage = chuteImage;
		    canvas.setLoadProgress(55);

		    // Add start tree images
			System.out.println("here a");
		    canvas.xmasTreeImage = createImage("/xmastree.png");
			System.out.println("here b");
		    canvas.doubleStageImage = createImage("/doublestagelite.png");	
			System.out.println("here c");
		    canvas.doubleYellowImage = createImage("/doubleyellow.png");
			System.out.println("here d");
			System.out.println("here e");
			System.out.println("here f");
			canvas.treeGoImage = createImage("/treego1.png");
			System.out.println("here g");
		    canvas.treeRedImage = createImage("/treered.png");		
			System.out.println("here h");
		    canvas.setLoadProgress(70);

	   
		}
		catch (Throwable t)
		{
		    System.out.println("Error: cannot load game");
		    System.out.println(t);
		    t.printStackTrace();
		    // no race can run without its cars and images: the error form takes the menu's place
		    display.setCurrent(errorForm);
		}
    }

    void setRaceCarSprite(Sprite aSprite) throws Exception
    {
	// Creates two-frame sprite
	System.out.println("In setRaceCarSprite");
	System.out.println("  raceCarImageIndex = "+gameData.raceCarImageIndex);
	System.out.println("  raceCarImageCol = "+gameData.raceCarImageCol);

	// A new image is loaded only when the chosen car differs from the one already loaded; the old
	// one is released first so both are never held together.
	if (gameData.raceCarImageIndex != gameData.carIndex)
	    {
		System.out.println("changing the image");

		System.gc();
		printMemory("after GC in setRaceCarSprite");

		// release the old image before loading the new one
		gameData.raceCarImage = null;
		System.gc();
		String raceCarFilename = "/racecarsback_"+gameData.carIndex+".png";
		gameData.raceCarImage = createImage(raceCarFilename);
	
		System.gc();
		System.out.println("loaded this image");
		printMemory("setRaceCarSprite");
		
		gameData.raceCarImageIndex = gameData.carIndex;
		gameData.raceCarImageCol = 0;

		gameData.logoImage = gameData.raceCarImage;
		System.out.println("loaded this image");
		gameData.selectedIndexA = gameData.carIndex;
		gameData.selectedIndexB = 0;
	    }
	if (gameData.raceCarImageCol != gameData.carIndex)
	    {
		gameData.raceCarImageCol = gameData.carIndex;
		gameData.selectedIndexB = gameData.carIndex;
	    }

	System.out.println("reinitializing the sprite");

	int numImageColumns = 1;

	Image[] raceCarImages = new Image[2];
	raceCarImages[0] = gameData.raceCarImage;
	raceCarImages[1] = gameData.raceCarImage;

	int[] slideWidth = new int[2];
	// With one column each frame is the full image width, and both frames show the same image.
	slideWidth[0] = raceCarImages[0].getWidth()/numImageColumns;
	slideWidth[1] = raceCarImages[1].getWidth()/numImageColumns;

	int[] slideHeight = new int[2];
	slideHeight[0] = raceCarImages[0].getHeight();
	slideHeight[1] = raceCarImages[1].getHeight();

	System.out.println("before init");

	int[] imgFrameColumns = new int[] {1, 1};
	int[] imgFrameRows = new int[] {numImageColumns, numImageColumns};
	aSprite.setFrames(raceCarImages, slideWidth, slideHeight, imgFrameColumns, imgFrameRows, imgFrameRows);
	System.out.println("after init");

	aSprite.frameIndex = 0;

	// center the car horizontally
	aSprite.posX = (canvas.getWidth() - slideWidth[0])/2;
	aSprite.posY = 40;

	int[] carSpriteFrames = {0, 0};
	aSprite.playSequence(carSpriteFrames, 1);
	aSprite.frameStep = 0;
    }    

    void setRaceCarSmoke(Sprite aSprite, Sprite bSprite) throws Exception
    {
		// Create a smoke sprite that appears a the rear
		// wheels of the large car sprite	
		String smokeImageFilename = "/smoke1.png";
		Image smokeImage = createImage(smokeImageFilename);
	
		int numImageColumns = 1;

		bSprite.setImage(smokeImage, (smokeImage.getWidth()/numImageColumns), smokeImage.getHeight(), 1, numImageColumns, numImageColumns);

		// center the smoke sprite on the car sprite
		bSprite.posX = aSprite.posX + ((aSprite.getWidth() - bSprite.getWidth())	/ 2);
		bSprite.posY = aSprite.posY + ((aSprite.getHeight() - bSprite.getHeight()) / 2);

		int[] smokeFrames = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL};
		bSprite.flipEnabled = true;
		bSprite.flipFlags = smokeFrames;
		bSprite.flipPos = 2;
    }

    private void createErrorForm()
    {
		errorForm = new Form("Error");
		errItem = new StringItem("Error: ", "Cannot load game");
		errorForm.append(errItem);
		errorForm.addCommand(okCommand);
		errorForm.setCommandListener(this);
    }

    private void setErrorText(String errorText)
    {
		errItem.setText(memoryString(errorText));
    }

    public static void printMemory(String memoryMsg)
    {
		if (memoryMsg == null) memoryMsg = "";

		Runtime rs = Runtime.getRuntime();
		long freeMemory = rs.freeMemory();
		long totalMemory = rs.totalMemory();

		System.out.println(">>> MEMORY: " + memoryMsg + ": Free memory is " + freeMemory + ", Total memory is " + totalMemory);
    }

    static String memoryString(String memoryMsg)
    {
		if (memoryMsg == null) memoryMsg = "";

		Runtime rs = Runtime.getRuntime();
		long freeMemory = rs.freeMemory();
		long totalMemory = rs.totalMemory();

		return(">>> MEMORY: " + memoryMsg + ": Free memory is " + freeMemory + ", Total memory is " + totalMemory);
    }

    static void sleep(long milliSec)
    {
		try
		    {
			Thread.sleep(milliSec);
		    }
		catch (Exception ex) { }
    }

    static Image createImage(String name) throws Exception
    {
	    System.out.println("Opening image: "+name);	
	    printMemory("Before image "+name);

	    // Resource names must start with a slash.
	    if (!name.startsWith("/"))
		{
		    return (Image.createImage("/"+name));
		}

		Image theImage = Image.createImage(name);

		printMemory("After image "+name);

		return theImage;
    }

    String getOpponentName()
    {
		// Mode 0 races the computer, whose shown name is the player title; any other mode uses the
		// server's opponent name.
		if (gameData.raceMode == 0) 
		    return gameData.computerName;
		else
		    return multiPlayer.opponentName;
    }

    private void requestLeaderboard()
    {
	// The same phone number rule as the race path; form id 2 makes the entered number lead on to
	// the leaderboard instead of the race.
	if (dispID && (phoneID == null || phoneID.trim().length() == 0))
	    {
		displayEnterPhoneID(2);
	    }
	else
	    {
		System.out.println("before doServerCommand");
		// The leader count is set on the link before the request is started so the request can use
		// it.
		multiPlayer.numLeaders = 8;
		multiPlayer.startRequest(550, true);
		System.out.println("After doServerCommand");
		displayWaitForServer();
	    }
    }
}
