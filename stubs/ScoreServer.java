import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server, which is not rebuilt: a small HTTP server on a loopback
 * port that keeps its data in memory and answers the three scripts ScoreCanvas calls under
 * /game_score/. The game reaches it through the JVM's proxy settings (http.proxyHost and
 * http.proxyPort), since the code names its own host.
 * <ul>
 * <li>alta.php?n=NAME registers the name and answers a new player number.</li>
 * <li>score.php?p=..&amp;g=..&amp;nf=N&amp;f0=LIST&amp;t0=SCORE.. keeps each player's best score per
 * game and list, and answers N, the number of lists taken, or -1 for a request it cannot read.</li>
 * <li>view.php?p=..&amp;g=..&amp;n=..&amp;f=LIST&amp;np=ROWS answers the row count, then per row
 * rank&amp;number&amp;name&amp;score&amp;, best first, at most ROWS rows.</li>
 * </ul>
 * Usage: java -cp target/classes ScoreServer [port], 8080 by default.
 */
public final class ScoreServer implements HttpHandler {

    private final List<String> names = new ArrayList<String>();

    /** Best score per "game list" key, then per player number. */
    private final Map<String, Map<Integer, Integer>> best = new HashMap<String, Map<Integer, Integer>>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/game_score/", new ScoreServer());
        server.start();
        System.out.println("Score server stand-in on 127.0.0.1:" + port);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String answer;
        try {
            if (path.endsWith("/alta.php")) {
                names.add(query.get("n"));
                answer = String.valueOf(names.size());
            } else if (path.endsWith("/score.php")) {
                answer = score(query);
            } else if (path.endsWith("/view.php")) {
                answer = view(query);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (RuntimeException e) {
            answer = "-1";
        }
        byte[] body = answer.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String score(Map<String, String> query) {
        Integer player = Integer.valueOf(query.get("p"));
        int count = Integer.parseInt(query.get("nf"));
        for (int i = 0; i < count; i++) {
            String key = query.get("g") + " " + Integer.parseInt(query.get("f" + i));
            int score = Integer.parseInt(query.get("t" + i));
            Map<Integer, Integer> list = best.get(key);
            if (list == null) {
                list = new HashMap<Integer, Integer>();
                best.put(key, list);
            }
            Integer old = list.get(player);
            if (old == null || old.intValue() < score) {
                list.put(player, Integer.valueOf(score));
            }
        }
        return String.valueOf(count);
    }

    private String view(Map<String, String> query) {
        Map<Integer, Integer> list = best.get(query.get("g") + " " + Integer.parseInt(query.get("f")));
        final List<Map.Entry<Integer, Integer>> rows = new ArrayList<Map.Entry<Integer, Integer>>();
        if (list != null) {
            rows.addAll(list.entrySet());
        }
        Collections.sort(rows, new Comparator<Map.Entry<Integer, Integer>>() {
            public int compare(Map.Entry<Integer, Integer> a, Map.Entry<Integer, Integer> b) {
                int byScore = b.getValue().compareTo(a.getValue());
                return byScore != 0 ? byScore : a.getKey().compareTo(b.getKey());
            }
        });
        int shown = Math.min(rows.size(), Integer.parseInt(query.get("np")));
        StringBuffer answer = new StringBuffer().append(shown).append('&');
        for (int i = 0; i < shown; i++) {
            Integer player = rows.get(i).getKey();
            String name = player.intValue() >= 1 && player.intValue() <= names.size() ? names.get(player.intValue() - 1) : "";
            answer.append(i + 1).append('&').append(player).append('&').append(name).append('&')
                    .append(rows.get(i).getValue()).append('&');
        }
        return answer.toString();
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            String[] pairs = rawQuery.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int equals = pairs[i].indexOf('=');
                if (equals > 0) {
                    query.put(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
