import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/*
 * Handles all communication with the server from the client
 */
public class ServerLink implements Runnable
{

   // Commands that report the server's response to the midlet
   Command noOpponentCommand;
   Command opponentCommand;
   Command waitStartCommand;
   Command startCommand;
   Command waitResultsCommand;
   Command resultsCommand;
   Command noLeadersCommand;
   Command leaderboardCommand;
   Command resetCommand;
   Command noneCommand;
   Command errorCommand;
   Command updateCommand;
   Command gameOverCommand;

   private int actionCode;  // The current action we wish to take
   private boolean resetRequested = false;
   private Thread serverThread;  // thread in which server command is submitted
   private DragSmall midlet;

   // responded indicates the command was processed
   // statusCode labels this response
   boolean stopped;
   boolean ignoreResponse;  // set when a late response should be dropped
   boolean responded;
   Command pendingCommand; // response to current request
   int responseCode;       // HTTP response code
   int statusCode;         // server response status

   // Data sent with the request or returned in the response
   int score;             // sent with the update action
   int wins;              // sent with the update action
   int losses;            // sent with the update action
   int ties;              // sent with the update action
   String opponentName;
   int result;    // 0 win, 1 lose, 2 tie
   long finishTime;
   long opponentTime;
   long[] stats;          // array of long values representing stats
   long[] opponentStats;     // same as stats, but for opponent

   boolean disqualified[];
   boolean crashed[];   // first is player 1, then player 2

   // Leaderboard data
   int numLeaders;
   int leaderRanks[];       // the rank of a player in the leaderboard
   String leaderNames[];    // the array of their names
   int leaderScores[];      // the array of their scores (wins)

   // allow a thread delay before starting action processing
   long delay;

   static int responseValue = 0;


   public ServerLink(DragSmall midlet)
   {
      this.midlet = midlet;
      serverThread = null;
      actionCode = 500;
      responseCode = -1;

      noOpponentCommand = new Command("No Opponent", Command.SCREEN, 0);
      opponentCommand = new Command("Opponent", Command.SCREEN, 0);
      waitStartCommand = new Command("Wait Start", Command.SCREEN, 0);
      startCommand = new Command("Start", Command.SCREEN, 0);
      waitResultsCommand = new Command("Wait Results", Command.SCREEN, 0);
      resultsCommand = new Command("Results", Command.SCREEN, 0);
      noLeadersCommand = new Command("No Leaders", Command.SCREEN, 0);
      leaderboardCommand = new Command("Leaderboard", Command.SCREEN, 0);
      resetCommand = new Command("Reset", Command.SCREEN, 0);
      noneCommand = new Command("None", Command.SCREEN, 0);
      errorCommand = new Command("Error", Command.SCREEN, 0);
      updateCommand = new Command("Update", Command.SCREEN, 0);
      gameOverCommand = new Command("Game Over", Command.SCREEN, 0);

      disqualified = new boolean[2];
      crashed = new boolean[2];
      numLeaders = 8;

      // We can initialize always 13 for each stats
      stats = new long[13];
      opponentStats = new long[13];
   }

   /**
    * Clears the previous reply so callers polling responded or pendingCommand do not see stale
    * results.
    */
   void resetState(){
      responseCode = -1;
      responded = false;
      pendingCommand = null;
      delay = 0;
   }


   /**
    * Each call starts a new thread without stopping the previous one; both share these fields, so
    * a second call overwrites state the first thread still reads.
    */
   boolean startRequest( int action, boolean resetRequested)
   {
      resetState();
      ignoreResponse = false;
      stopped = false;   // must start not in stopped state each time
      this.actionCode = action;
      this.resetRequested = resetRequested;

      // allow the thread to run
      serverThread = new Thread(this);
	  serverThread.start();
      return true;
   }


   boolean startRequestIgnoringResponse( int action, boolean resetRequested,
      boolean ignoreResponse)
   {
      resetState();
      this.ignoreResponse = ignoreResponse;
      stopped = false;   // must start not in stopped state each time
      this.actionCode = action;
      this.resetRequested = resetRequested;

      // allow the thread to run
      serverThread = new Thread(this);
      serverThread.start();
      return true;
   }

   boolean startRequestAfterDelay(int action,
                                boolean resetRequested, long delayTime){
      resetState();
      this.delay = delayTime;
      ignoreResponse = false;
      stopped = false;   // must start not in stopped state each time
      this.actionCode = action;
      this.resetRequested = resetRequested;

      // allow the thread to run
      serverThread = new Thread(this);
      serverThread.start();
      return true;

   }


   /**
    * Runs the thread to execute the pending action code that is set
    * before invoking the thread
    */
   public void run(){

      System.out.println("Server command thread run method");
      if (delay > 0){
         try
         {
            Thread.sleep(delay);
         } catch (Exception e)
         {
         }
      }

      // stopped is checked only once, after the delay, so setting it later does not cancel a
      // request already sent.
      if (stopped){
         return;
      }

      System.out.println("Server command thread starting!");

      String baseURL = getBaseUrl();
      String query_value = "";
      System.out.println("Here 1");

      // The phone id goes first only when present; otherwise the car parameter opens the query and
      // gets no leading ampersand.
      if ((midlet.phoneID != null) && (midlet.phoneID.length() > 0))
         query_value = appendParam(query_value, "msisdn", midlet.phoneID);

      System.out.println("Here 2");
      query_value = appendParam(query_value, "car", midlet.gameData.carIndex);

      System.out.println("Here 3");
      query_value = appendParam(query_value, "track", midlet.gameData.raceType);

      System.out.println("Here 4");
      // The reset flag is cleared once sent, so it is added to only this one request.
      if ( resetRequested){
         query_value = appendParam(query_value, "reset", "true");
         resetRequested = false;
      }

      Command responseCommand = null;

      // Build the query string to send based on action code
      // and any appropriate auxiliary data
      boolean ok = true;
      switch (actionCode)
      {

         case 500:   // uninitialized
            break;  // no op

         case 510:   // opponent

            query_value = appendParam(query_value, "action", "opponent");
            break;

         case 520:   // start
            query_value = appendParam(query_value, "action", "start");
            break;

         case 530:   // send results

            query_value = appendParam(query_value, "action", "results");

            query_value = appendParam(query_value, "finishtime", finishTime);

            query_value = appendParam(query_value, "stats", stats);

            // The dq value comes from disqualified[0] and the crash value from disqualified[1];
            // the crashed array is not sent.
            if (disqualified[0])
               query_value = appendParam(query_value, "dq", 1);
               else
                  query_value = appendParam(query_value, "dq", 0);

               if (disqualified[1])
                  query_value = appendParam(query_value, "crash", 1);
                  else
                     query_value = appendParam(query_value, "crash", 0);
          break;


         case 540:   // quit
            query_value = appendParam(query_value, "action", "quit");
            break;

         case 550:   // request leaders
            System.out.println("Requesting leaderboard");

            query_value = appendParam(query_value, "action", "leaderboard");

            query_value = appendParam(query_value, "numleaders", numLeaders);

            break;

         case 600:   // update

            query_value = appendParam(query_value, "action", "update");
            query_value = appendParam(query_value, "score", score);
            query_value = appendParam(query_value, "wins", wins);
            query_value = appendParam(query_value, "losses", losses);
            query_value = appendParam(query_value, "ties", ties);
                break;

         case 700:   // reset
         query_value = appendParam(query_value, "action", "reset");

         break;

         // Any action code not listed here skips the network and reports errorCommand with status
         // 9999.
         default:
            ok = false;
            break;

      }

      if (ok)
      {
         System.out.println("Issuing server command, url is " + baseURL);
         System.out.println("         and post query is " + query_value);
         // The parameters are appended to the base URL as a GET query, so the base URL must
         // already end with a question mark or other separator.
         String response = fetchResponse( baseURL + query_value);
         responseCommand = processResponse( response);
         System.out.println("Got server response");
      }
      else {
         System.out.println("action not ok, show error screen");
         statusCode = 9999;
         responseCommand = errorCommand;
      }

      // Unless told to ignore it, record the response so the midlet
      // can pick it up and pass it on to the midlet now
      if ( !ignoreResponse){
         responded = true;
         pendingCommand = responseCommand;

      Displayable nextDisplayable = midlet.waitForServerDisplayable;
      System.out.println("Calling commandAction from multiPlayer, cmd = " + responseCommand.getLabel());
      midlet.commandAction(responseCommand, nextDisplayable);
      }
      else {
         System.out.println("We received a server response but we are ignoring it since we already timed out!");
      }

      // pause before the thread ends
      DragSmall.sleep(5000);

   }


/**
    * Process the response text returned by the server request.
    */
   private Command processResponse( String response)
   {
      if (response == null)
      {
         // catch fatal connection problem here
         statusCode = 9999;
         return errorCommand;

      }
      else
      {
         // parse the server response, which will be of format:
         //   1START1string tokens here1END1
         String responseToken = parseResponseString( response);

         String[] tokens = FixedMath.splitWords( responseToken == null ? "" : responseToken);

         // if the token is empty, this is an error (server not returning properly)
         if ((tokens == null) || (tokens.length == 0)){
            statusCode = 9999;
            return errorCommand;
         }


         // Log all tokens
         for (int i = 0; i < tokens.length; i++)
         {
            System.out.println("in processServerResponse: ss[" + i +
               "] = " + tokens[i]);
         }



         // response results in a command object drawn from these choices
         Command responseCommand = null;

         // switch on the first token in the string
         String token = tokens[0];
         int numTokens = tokens.length;
         // Every branch sets statusCode: 1000 to 1100 in steps of 10 for known replies, 9999 for
         // any failure or unknown token.
         if (token.equals("RESET"))
         {
            statusCode = 1000;
            responseCommand = resetCommand;

         }
         else if (token.equals("NOOPPONENT"))
         {
            statusCode = 1010;
            responseCommand = noOpponentCommand;
         }
         else if (token.equals("OPPONENT"))
         {
            statusCode = 1020;

            // The name could be multiple tokens
            opponentName = tokens[1];
            if (tokens.length > 2)
            {
               for (int i = 2; i < tokens.length; i++)
               {
                  opponentName += " " + tokens[i];
               }
            }
            responseCommand = opponentCommand;
         }
         else if (token.equals("WAITSTART"))
         {
            statusCode = 1030;
            responseCommand = waitStartCommand;
         }
         else if (token.equals("START"))
         {
            statusCode = 1040;
            responseCommand = startCommand;
         }
         else if (token.equals("WAITRESULTS"))
         {
            statusCode = 1050;
            responseCommand = waitResultsCommand;
         }
         else if (token.equals("RESULTS"))
         {
            System.out.println("Found MP_SERVER_RESPONSE_RESULTS");
            statusCode = 1060;

            // A bare RESULTS token throws here before the try block.
            String token1 = tokens[1];
            System.out.println("token 1 = " + token1);

            // result info comes back from the posting
            // WIN, LOSE, TIE are the results
            // myTime and yourTime are numbers
            // flags are 0 or 1 corresponding to:
            // myDQ, yourDQ, myCrash, yourCrash,
            // followed by up to 13 opponent stats values

            if (token1.equals("WIN")) result = 0;
            else if (token1.equals("LOSE")) result = 1;
            else if (token1.equals("TIE")) result = 2;
            else
            {
               statusCode = 9999;
            }

            if (statusCode != 9999){
               System.out.println("Still going ");
               try
               {
                  // Parse the remaining data
                  System.out.println("before myTime, ss[2]=" + tokens[2]);
                  finishTime = Long.parseLong(tokens[2]);
                  System.out.println("before yourTime, ss[3]=" + tokens[3]);
                  opponentTime = Long.parseLong(tokens[3]);

                  // Token layout after RESULTS: [2] my time, [3] opponent time, [4..5] the two DQ
                  // flags, [6..7] the two crash flags, [8..20] up to 13 opponent stats. Any value
                  // other than 1 counts as false.
                  for (int k = 0; k < 2; k++)
                  {
                     System.out.println("parsing flags, ss[4+k]=" +
                        tokens[4 + k]);

                     if (Integer.parseInt(tokens[4 + k]) == 1)
                        disqualified[k] = true;
                     else
                        disqualified[k] = false;
                  }

                  for (int k = 0; k < 2; k++)
                  {
                     System.out.println("parsing flags, ss[6+k]=" +
                        tokens[6 + k]);

                     if (Integer.parseInt(tokens[6 + k]) == 1)
                        crashed[k] = true;
                     else
                        crashed[k] = false;
                  }

                  // Check for stats, if not supplied we'll just set to 0
                  for (int i = 0; i < 13; i++)
                  {

                     // If they included stats
                     if ((8 + i) < tokens.length)
                     {
                        opponentStats[i] = Long.parseLong(tokens[8 + i]);
                     }
                     else
                     {
                        opponentStats[i] = 0;
                     }

                  }

               }
               catch (Exception th)
               {
                  System.out.println("Exception thrown when parsing results");
                  System.out.println(th);
                  statusCode = 9999;
               }
            }
            if (statusCode != 9999){
                System.out.println("ISSUING SHOW RESULTS COMMAND!!!");
                responseCommand = resultsCommand;
            }
            else {
               responseCommand =  errorCommand;
            }
         }
         else if (token.equals("NOLEADERS"))
         {
            statusCode = 1070;
            responseCommand = noLeadersCommand;
         }
         else if (token.equals("LEADERBOARD"))
         {
            statusCode = 1080;
            System.out.println("Found leaderboard response");
            try
            {
               // The server's count replaces numLeaders, so the next leaderboard request asks for
               // that many. A negative count makes the array allocation throw, which ends in the
               // error command.
               numLeaders = Integer.parseInt(tokens[1]);

               System.out.println("num leaders=" + numLeaders);
               leaderRanks = new int[numLeaders];
               leaderNames = new String[numLeaders];
               leaderScores = new int[numLeaders];

               // Each leader is: rank, a start delimiter token that is skipped, one or more name
               // tokens, then 2ENDNAME2, then the score.
               int index = 2;

               // Read all the leader info
               for (int i = 0; i < numLeaders; i++)
               {
                  System.out.println("In reading leaders loop: i=" + i);

                  leaderRanks[i] = Integer.parseInt(tokens[index++]);
                  System.out.println("rank = " + leaderRanks[i]);

                  // Skip the start delimiter
                  index++;

                  leaderNames[i] = tokens[index++];
                  System.out.println("Name starts as " + leaderNames[i]);

                  // Get the full name
                  String enddelimiter = "2ENDNAME2";
                  // Stops at the end delimiter or the end of tokens; a missing delimiter makes the
                  // following score lookup fail and report an error.
                  while ((index < numTokens) && !tokens[index].equals(enddelimiter))
                  {
                     leaderNames[i] += (" " + tokens[index++]);

                     System.out.println("new name = " + leaderNames[i]);

                  }
                  // Skip the 2ENDNAME2 delimeter
                  index++;

                  // At this point, the index points to score
                  System.out.println("index= " + index);

                  String score = tokens[index++];
                  leaderScores[i] = Integer.parseInt(score);

                  System.out.println("scores= " + leaderScores[i]);

               }   // done looping over all leaders

            }
            catch (Exception th)
            {
            statusCode = 9999;
            }

            if (statusCode != 9999)
            {
               // So far so good
               System.out.println("issuing show leaderboard command");
               responseCommand = leaderboardCommand;

            }
            else
            {
               responseCommand = errorCommand;
            }
         }
         else if (token.equals("UPDATED"))
         {
            statusCode = 1090;
            responseCommand = updateCommand;
         }
         else if (token.equals("GAMEOVER"))
         {
            statusCode = 1100;
            responseCommand = gameOverCommand;
         }
         else if (token.equals("NOACTION"))
         {
            statusCode = 9999;
            responseCommand = errorCommand;
         }
         else if (token.equals("UNKNOWNERROR"))
         {
            statusCode = 9999;
            responseCommand = errorCommand;
         }
         else if (token.equals("GAMEERROR"))
         {
            statusCode = 9999;
            responseCommand = errorCommand;
         }
         else
         {
            statusCode = 9999;
            responseCommand = errorCommand;
         }
         return responseCommand;

      }
   }


   /**
    * Takes in server response text and gets the data string inside
    *
    * @param res String
    * @return String
    */
   private String parseResponseString( String res)
   {

      System.out.println("Made it to parseServerResponseString");

		if (res == null) return "";

		// expected format will be:
		// 1START1string of data here1END1

		int indexstart = 0;
		int indexend = 0;

		indexstart = res.indexOf("1START1");
System.out.println("first index is " + indexstart);
		if (indexstart < 0) return null;
		indexstart = res.indexOf(' ',indexstart);
System.out.println("indexstart is " + indexstart);
		if (indexstart < 0) return null;
		indexend = res.indexOf("1END1",indexstart);
// The data runs from the first space after the start marker up to the end marker; trim drops that
// leading space. Returns null when either marker or the space is absent, which processResponse
// treats as an empty token list and so an error.
System.out.println("indexend is " + indexend);

		if (indexend < 0) return null;

		String subres = res.substring(indexstart,indexend);

System.out.println("res is " + subres);
		return subres.trim();
   }

   /**
    * Takes in http url text and gets the data string inside
    *
    * @param url String
    * @return String
    */
   private String fetchResponse( String url)
   {
      byte[] data = getUrlBytes(url);
      if (data == null){
         System.out.println("WARNING: null data in issueServerCommand");
         return null;
     }

    String str = new String(data);
    System.out.println("RECEIVED THIS DATA STRING FROM SERVER:");
    System.out.println(str);
    return str;
   }


   /**
    * Requests the url, retrying up to 4 times, and returns the
    * response body or null on failure.
    */
   byte[] getUrlBytes(String url)
   {
      System.out.println("Start of getURLBytes, url is " + url);

      HttpConnection httpcon = null;
      InputStream instream = null;
      int len = 0;
      byte[] buffer = null;
      HttpTask httpTask = null;

      int timeoutLimit = 30000;      // 30 seconds allowed for reading

      System.out.println("Start of getURLBytes");
      try
      {
         // Waiting X seconds until timeout and try again
         int step = 1000;
         boolean waitForTimeout = true;
         int tryCount =0;
         while (waitForTimeout)
         {
            System.gc();
            Timer timer = new Timer(); // Timer is used to run background task.
            httpTask =
               new HttpTask(url) // Connects and reads the response code in the background.
            {
               public void run()
               {
                  try
                  {
                     // Runs on the timer thread; done is set once a response code arrives or the
                     // connection fails, which leaves code at -1 and ends the wait as a bad response.
                     connection = (HttpConnection)
                        Connector.open(url,
                           Connector.READ_WRITE, true);

                     connection.setRequestMethod( HttpConnection.GET);
                     connection.setRequestProperty( "User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                     connection.setRequestProperty( "Connection", "Close");

                     System.out.println("Getting response code");
                     code = connection.getResponseCode();

                     done = true;

                  }
                  catch (Exception ie)
                  {
                     done = true;
                  }
               }
            };
            timer.schedule(httpTask, 0); // Timer takes the task and delay.

            // Now need to wait for completion to get result
            // This will wait 30 seconds at most
            long startTime = System.currentTimeMillis();
            long currentTime =startTime;

            // Set the done flag within the run method
            while ((!httpTask.done)&&((currentTime-startTime)<timeoutLimit))
            {	try
            {
               // Sleep one step, then check again
               Thread.sleep(step);

            }
            catch (Exception e) {
            }

               currentTime = System.currentTimeMillis();
               long timeSoFar = (currentTime-startTime)/1000;
               System.out.println("Waiting: "+timeSoFar+" seconds");
            }

            // Cancelling the timer only stops future scheduling; a connect already running in the
            // background is not interrupted and may still set done after a retry has begun.
            timer.cancel();
            if (httpTask.done)
            {
               waitForTimeout = false;
               break;
            }
            // Timed out, see if give up or retry
            tryCount++;
            // tryCount reaches 4 after the fourth timed-out attempt, so at most four connections
            // are tried.
            if (tryCount> 3) {
               waitForTimeout = false;
               break;
            }

         }

         // After the loop, done is false only when all four attempts timed out; the throw lands in
         // the catch below, which returns null.
         if (!httpTask.done)
         {
            // the waiting period timed out without success
            throw new Exception("Error: no data from URL after 4 tries");
         }

         // No timeout, continue
         responseCode = httpTask.code;
         httpcon = httpTask.connection;
         System.out.println("Reading url = " + url);
         // This logs the static responseValue, which is only ever 0 here, not the HTTP code just
         // stored in responseCode.
         System.out.println("Response code is " + responseValue);

         if (responseCode == 200)
         {
            instream = httpcon.openInputStream();
            // getLength can be -1 when the server sends no length; readBytes then reads until end
            // of stream instead.
            len = (int) httpcon.getLength();
            buffer = readBytes(len, instream);
         }
         else
         {
            System.out.println("Bad response: response code is: " +
               responseValue);
            buffer = null;
         }

      }
      catch (Throwable th)
      {
         System.out.println(
            "Exception in sgetURLBytes, no data, th = " +
            th);
         buffer = null; // allow no data via errors
      }
      finally
      {
         if (instream != null)
         {
            try
            {
               instream.close();
            }
            catch (Exception ignore)
            {
            }
         }
         instream = null;
         if (httpcon != null)
         {
            try
            {
               httpcon.close();
            }
            catch (Exception ignore)
            {
            }
         }
         httpcon = null;
      }
      System.out.println("End of getURLBytes, found this number of bytes " + len);
      // return the bytes since already an array
      return buffer;
   }


   // helpers to combine all the URL parameters for the query string
   private static String appendParam( String query_value, String key,
      String value)
   {
      // The first parameter gets no ampersand, e.g. "" then car=a then track=b gives
      // "car=a&track=b". Values are not URL-encoded, so spaces or ampersands in them alter the
      // query.
      if (query_value.trim().length() == 0)
         query_value = query_value + key + "=" + value;
      else
         query_value = query_value + "&" + key + "=" + value;
      return query_value;
   }

   private static String appendParam( String query_value, String key,
      int value)
   {
      if (query_value.trim().length() == 0)
         query_value = query_value + key + "=" + value;
      else
         query_value = query_value + "&" + key + "=" + value;
      return query_value;
   }

   private static String appendParam( String query_value, String key,
      long value) {
       if (query_value.trim().length() == 0)
          query_value = query_value + key + "=" + value;
       else
          query_value = query_value + "&" + key + "=" + value;
       return query_value;
    }


   private static String appendParam( String query_value, String key,
      long[] values)
   {
      if (query_value.trim().length() == 0)
         query_value = query_value + key + "=" + joinLongs(values);
      else
         query_value = query_value + "&" + key + "=" + joinLongs(values);
      return query_value;
   }


   /**
    * Joins values with plus signs, e.g. {3, 0, 7} gives "3+0+7". An empty array throws here, so
    * stats must have at least one element.
    */
   private static String joinLongs( long[] array)
   {
      // Join with + signs
      String joined = "" + array[0];
      int numToks = array.length;
      for (int j = 1; j < numToks; j++)
      {
         joined += "+" + array[j];
      }
      return joined;

   }


   // Utility function to read bytes array
   static byte[] readBytes( int len, InputStream instream) throws Exception
   {
      // A known length is read in a loop because one read may return fewer bytes. If the stream
      // ends early the array keeps trailing zero bytes.
      if (len > 0)
      {
         byte[] b = new byte[len];
         // a single read may return fewer bytes than requested
         int offset = 0;
         while (offset < len)
         {
            int count = instream.read(b, offset, len - offset);
            if (count < 0)
               break;
            offset += count;
         }
         return b;
      }
      // If the length was not received, then
      // we have to read it in as a variable length
      // and generate the array from the ByteOutputStream
      ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
      int ch;
      // Length unknown or zero: read byte by byte until -1. A zero-length body gives an empty
      // array, not null.
      while ((ch = instream.read()) != -1)
      {
         bytestream.write(ch);
      }
      return bytestream.toByteArray();

   }

   private String getBaseUrl(){

      // With no application property the local default below is used.
      String baseurl = midlet.getAppProperty("Pluto-Server-URL");

      if (baseurl == null){
         // use localhost for debugging
         baseurl = "http://localhost:8080/mlet/IHRAServer/go?";

      }

      System.out.println("baseURL is "+baseurl);
      return baseurl;

   }

}   // end of ServerLink

/**
 * Timer task that holds an HTTP connection, its response code
 * and whether the request has completed.
 */
abstract class HttpTask
   extends TimerTask {
boolean done;
String url;
HttpConnection connection;
int code;

HttpTask(String url) {
   this.url = url;
   done = false;
   code = -1;
}

};
