// Stand-in for the game's HTTP server, which no registry serves: pairs the players who ask for an
// opponent, starts their race once both have confirmed, compares the results they post and keeps
// a leaderboard of wins. State is in memory only. Start: java -cp target/dragsmall.jar GameServer [port]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    /** One player's current race, as ServerLink reports it. */
    static class Player {
        String id;
        Player opponent;
        boolean started;
        boolean posted;
        String time;
        String stats;
        String dq;
        String crash;

        Player(String id) {
            this.id = id;
        }

        boolean failed() {
            return "1".equals(dq) || "1".equals(crash);
        }
    }

    final Map<String, Player> players = new HashMap<String, Player>();
    final Map<String, Integer> wins = new LinkedHashMap<String, Integer>();
    Player waiting;

    public static HttpServer start(int port) throws Exception {
        final GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = ("1START1 " + game.answer(query == null ? "" : query) + " 1END1").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Game server stand-in on http://localhost:" + port + "/go?");
    }

    /** The tokens that answer one request; the values come unencoded, as ServerLink sends them. */
    synchronized String answer(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String id = params.containsKey("msisdn") ? params.get("msisdn") : "";
        String action = params.containsKey("action") ? params.get("action") : "";
        if ("true".equals(params.get("reset"))) {
            quit(id);
        }
        Player me = players.get(id);
        if (action.equals("opponent")) {
            if (me != null && me.opponent != null) {
                return "OPPONENT " + me.opponent.id;
            }
            if (waiting != null && waiting != me) {
                me = new Player(id);
                me.opponent = waiting;
                waiting.opponent = me;
                players.put(id, me);
                waiting = null;
                return "OPPONENT " + me.opponent.id;
            }
            if (me == null) {
                me = new Player(id);
                players.put(id, me);
            }
            waiting = me;
            return "NOOPPONENT";
        } else if (action.equals("quit")) {
            quit(id);
            return "QUIT";
        } else if (action.equals("leaderboard")) {
            return leaderboard(Integer.parseInt(params.get("numleaders")));
        } else if (me == null || me.opponent == null) {
            return "NOACTION";
        } else if (action.equals("start")) {
            me.started = true;
            return me.opponent.started ? "START" : "WAITSTART";
        } else if (action.equals("results")) {
            boolean first = !me.posted;
            me.posted = true;
            me.time = params.get("finishtime");
            me.stats = params.get("stats");
            me.dq = params.get("dq");
            me.crash = params.get("crash");
            Player other = me.opponent;
            if (!other.posted) {
                return "WAITRESULTS";
            }
            String result = result(me, other);
            if (first) {
                count(me.id, result.equals("WIN"));
                count(other.id, result.equals("LOSE"));
            }
            return "RESULTS " + result + " " + me.time + " " + other.time + " " + me.dq + " " + other.dq
                    + " " + me.crash + " " + other.crash + " " + other.stats.replace('+', ' ');
        }
        return "NOACTION";
    }

    static String result(Player me, Player other) {
        if (me.failed() || other.failed()) {
            return me.failed() == other.failed() ? "TIE" : me.failed() ? "LOSE" : "WIN";
        }
        long mine = Long.parseLong(me.time);
        long theirs = Long.parseLong(other.time);
        return mine < theirs ? "WIN" : mine > theirs ? "LOSE" : "TIE";
    }

    void count(String id, boolean won) {
        Integer sofar = wins.get(id);
        wins.put(id, (sofar == null ? 0 : sofar) + (won ? 1 : 0));
    }

    /** Drops the player's pairing, so the opponent is told there is no race any more. */
    void quit(String id) {
        Player me = players.remove(id);
        if (me != null && me.opponent != null && me.opponent.opponent == me) {
            me.opponent.opponent = null;
        }
        if (waiting == me) {
            waiting = null;
        }
    }

    String leaderboard(int most) {
        if (wins.isEmpty()) {
            return "NOLEADERS";
        }
        List<String> ranked = new ArrayList<String>(wins.keySet());
        ranked.sort((a, b) -> wins.get(b) - wins.get(a));
        int n = Math.min(most, ranked.size());
        StringBuilder out = new StringBuilder("LEADERBOARD " + n);
        for (int i = 0; i < n; i++) {
            String id = ranked.get(i);
            out.append(' ').append(i + 1).append(" 2STARTNAME2 ").append(id).append(" 2ENDNAME2 ").append(wins.get(id));
        }
        return out.toString();
    }
}
