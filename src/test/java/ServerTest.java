/*
 * Plays Internet races against a second player whose requests the test itself sends, as plain
 * HTTP, to a local game server on port 8080. Each test starts its own server and the After method
 * stops it, so tests do not share server state. The game is started once and handed to RaceTest's
 * static fields, so RaceTest's staging, launch and results helpers drive this game's canvas.
 * Server replies are framed between 1START1 and 1END1, and the game shows its server error screen
 * when a reply lacks these markers or when no server answers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Races against a second player on the stand-in game server; the second player is plain HTTP. */
public class ServerTest {

    static DragSmall game;
    /**
     * Null when a test fails before starting a server, which stopServer checks.
     */
    HttpServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHost.startAtMainMenu();
        RaceTest.game = game;
        RaceTest.canvas = game.canvas;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** One request of the second player, as ServerLink would send it. */
    static String second(String query) throws Exception {
        // Every request carries car 0 and track 0; the reply is read to the end of the stream and
        // decoded as UTF-8.
        InputStream in = new URL("http://localhost:8080/go?car=0&track=0&" + query).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    static String waitingText() {
        // The waiting screen's first item holds the status text the tests poll.
        return ((StringItem) ((Form) game.waitForServerDisplayable).get(0)).getText();
    }

    /** Race, then Internet; the number is asked for while it is empty. */
    static void raceInternet() throws Exception {
        GameHost.select(game, game.mainMenu, 0);
        GameHost.showing(game, () -> game.opponentList, 5000);
        assertEquals("Internet", game.opponentList.getString(1));
        GameHost.select(game, game.opponentList, 1);
        // The game asks for a number only when phoneID is null or empty; 111 is then the number
        // the server pairs the second player against.
        if (game.phoneID == null || game.phoneID.length() == 0) {
            GameHost.showing(game, () -> game.enterPhoneIDDisplayable, 5000);
            ((TextField) ((Form) game.enterPhoneIDDisplayable).get(1)).setString("111");
            game.commandAction(DragSmall.okCommand, game.enterPhoneIDDisplayable);
        }
    }

    static void serverErrorThenMenu(long millis) throws Exception {
        GameHost.showing(game, () -> game.serverErrorDisplayable, millis);
        game.commandAction(DragSmall.okCommand, game.serverErrorDisplayable);
        GameHost.showing(game, () -> game.mainMenu, 5000);
    }

    @Test
    public void raceTheSecondPlayerToTheServersResults() throws Exception {
        server = GameServer.start(8080);
        int losses = game.gameData.losses;
        int score = game.gameData.score;
        raceInternet();
        // nobody waits yet: the game waits for an opponent, who then joins
        GameHost.waitFor(() -> game.waitForServerDisplayable != null
                && waitingText().contains("waiting for an opponent"), 15000);
        // The game asked first, so it is waiting; the second player's opponent request with
        // reset=true then pairs with it and receives the game's number 111.
        assertEquals("1START1 OPPONENT 111 1END1", second("msisdn=222&reset=true&action=opponent"));
        GameHost.showing(game, () -> game.confirmRaceDisplayable, 15000);
        assertEquals("You are racing against 222. Press enter to start game.",
                ((StringItem) ((Form) game.confirmRaceDisplayable).get(0)).getText());
        // The second player's start gets WAITSTART because the game has not confirmed yet.
        assertEquals("1START1 WAITSTART 1END1", second("msisdn=222&action=start"));
        game.commandAction(DragSmall.confirmCommand, game.confirmRaceDisplayable);
        GameHost.showing(game, () -> game.canvas, 15000);

        // the game's racer crashes; the second player finishes clean
        RaceTest.stage();
        RaceTest.launchOnGreen();
        // Holding LEFT makes the game's car crash, so the second player's clean 12.5 s run wins.
        game.canvas.keyPressed(game.canvas.getKeyCode(Canvas.LEFT));
        GameHost.waitFor(() -> waitingText().contains("final results"), 30000);
        // The second player reports a finish time, stats, and dq and crash flags; the reply begins
        // with its win and the same finish time.
        assertTrue(second("msisdn=222&action=results&finishtime=12500000&stats=1700000+38000000+5000000"
                + "+70000000+7800000+90000000+9900000+100000000+4000000+7000000+12500000+110000000+300000"
                + "&dq=0&crash=0").startsWith("1START1 RESULTS WIN 12500000 0 0 0 0 1 "));
        RaceTest.waitForResults();
        assertEquals("Crash", game.canvas.myResultRows[1]);
        assertEquals("222", game.canvas.opponentResultRows[0]);
        assertEquals("12.500", game.canvas.opponentResultRows[1]);
        assertEquals(1, game.canvas.winner);
        assertEquals(losses + 1, game.gameData.losses);
        // An Internet loss scores column 3 of the car's points row.
        assertEquals(score + RaceState.pointsTable[game.gameData.carIndex][3], game.gameData.score);
        RaceTest.okBackToMenu();
    }

    @Test
    public void cancelInTheNoOpponentPauseLeavesNoRacePaired() throws Exception {
        server = GameServer.start(8080);
        game.phoneID = "111";
        raceInternet();
        ServerLink link = game.multiPlayer;
        // Waits until the game has taken the no-opponent reply and is pausing before it asks
        // again.
        GameHost.waitFor(() -> link.pendingCommand == link.noOpponentCommand, 15000);
        game.commandAction(DragSmall.cancelCommand, game.waitForServerDisplayable);
        GameHost.showing(game, () -> game.mainMenu, 5000);
        // past the four-second pause and the poll that would follow it
        Thread.sleep(9000);
        assertTrue(game.display.getCurrent() == game.mainMenu);
        // A new player finds no opponent, so the cancelled game was not left waiting to be paired.
        assertEquals("1START1 NOOPPONENT 1END1", second("msisdn=333&reset=true&action=opponent"));
    }

    @Test
    public void leaderboardListsThePlayersByWins() throws Exception {
        server = GameServer.start(8080);
        game.phoneID = "111";
        // Entry 6 is the leaderboard; on this fresh server, before any race, the request ends on
        // the server error screen.
        GameHost.select(game, game.mainMenu, 6);
        serverErrorThenMenu(15000);

        // Two players pair, start and report, and 333 is faster, at 11000000 against 13000000.
        second("msisdn=333&reset=true&action=opponent");
        second("msisdn=444&reset=true&action=opponent");
        second("msisdn=333&action=start");
        second("msisdn=444&action=start");
        second("msisdn=333&action=results&finishtime=11000000&stats=0&dq=0&crash=0");
        second("msisdn=444&action=results&finishtime=13000000&stats=0&dq=0&crash=0");
        GameHost.select(game, game.mainMenu, 6);
        GameHost.waitFor(() -> game.canvas.showingResults && game.display.getCurrent() == game.canvas, 15000);
        // The leaderboard uses the canvas's results view in mode 2, listing 333 before 444 with
        // ranks 1 and 2 and scores 1 and 0.
        assertEquals(2, game.canvas.resultsMode);
        ServerLink link = game.multiPlayer;
        assertArrayEquals(new String[] {"333", "444"}, link.leaderNames);
        assertArrayEquals(new int[] {1, 2}, link.leaderRanks);
        assertArrayEquals(new int[] {1, 0}, link.leaderScores);
        RaceTest.okBackToMenu();
    }

    @Test
    public void noServerOrAReplyWithoutMarkersShowsTheServerError() throws Exception {
        game.phoneID = "111";
        raceInternet();
        // No server is listening yet, so the game ends on its error screen; up to 150 s is allowed
        // for the failed connection.
        serverErrorThenMenu(150000);

        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        // Every path answers 200 with the five bytes hello, which carry neither marker.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            OutputStream out = exchange.getResponseBody();
            out.write("hello".getBytes());
            out.close();
        });
        server.start();
        raceInternet();
        serverErrorThenMenu(15000);
        // No thread died with an uncaught exception while either failure was handled.
        assertTrue(GameHost.thrown.toString(), GameHost.thrown.isEmpty());
    }
}
