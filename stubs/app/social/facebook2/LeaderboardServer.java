package app.social.facebook2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the game's leaderboard server, the SOAP 1.2 web service at the setting
 * leaderboard.url. It serves NetworkSignIn, NetworkFriendsUpdate, GetLeaderboardInRange and
 * ReportScore on 127.0.0.1 and answers from what it was sent; users, friends and scores are kept
 * in memory. Higher scores rank first.
 */
public final class LeaderboardServer {
	/** User id of each network account, keyed "network type:network user id". */
	private final Map<String, String> accounts = new HashMap<String, String>();
	/** Name of each user id. */
	private final Map<String, String> names = new HashMap<String, String>();
	/** The known friends of each user id. */
	private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	/** Best score of each user id, per leaderboard id. */
	private final Map<String, Map<String, Integer>> boards = new HashMap<String, Map<String, Integer>>();
	/** Told the name of each operation answered, if set. */
	public java.util.function.Consumer<String> listener;

	/** Serves on a free port of 127.0.0.1 and returns the service URL. */
	public String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/live/v5.asmx", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/v5.asmx";
	}

	/** Dispatches on the first element in the SOAP body; anything it cannot answer gets 500. */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS("*", "Body").item(0);
			Element call = children(body).get(0);
			String op = call.getLocalName();
			byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><"
					+ op + "Response><" + op + "Result>" + answer(op, call) + "</" + op + "Result></" + op
					+ "Response></soap12:Body></soap12:Envelope>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			if (listener != null) {
				listener.accept(op);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		}
		exchange.close();
	}

	/** The content of the operation's result element. */
	private String answer(String op, Element call) {
		Map<String, String> in = fields(call);
		String user = in.get("OsaoUserId");
		if (op.equals("NetworkSignIn")) {
			// An account keeps its id; a new one takes over a known ExistingOsaoId or gets a new id.
			String account = in.get("NetworkId") + ":" + in.get("NetworkUserId");
			String id = accounts.get(account);
			if (id == null) {
				String existing = in.get("ExistingOsaoId");
				id = names.containsKey(existing) ? existing : String.valueOf(names.size() + 1);
				accounts.put(account, id);
			}
			names.put(id, in.get("NetworkUsername"));
			return id;
		}
		if (op.equals("NetworkFriendsUpdate")) {
			// Friends are accounts that have signed in; the answer is their user ids.
			Set<String> known = new HashSet<String>();
			String ids = "";
			NodeList sent = call.getElementsByTagNameNS("*", "NetworkFriends");
			for (int i = 0; i < sent.getLength(); i++) {
				Map<String, String> friend = fields((Element) sent.item(i));
				String id = accounts.get(friend.get("NetworkIdType") + ":" + friend.get("NetworkId"));
				if (id != null && known.add(id)) {
					ids += "<int>" + id + "</int>";
				}
			}
			friends.put(user, known);
			return ids;
		}
		Map<String, Integer> board = boards.get(in.get("LeaderboardId"));
		if (board == null) {
			board = new HashMap<String, Integer>();
			boards.put(in.get("LeaderboardId"), board);
		}
		if (op.equals("ReportScore")) {
			// Keeps the user's best score and answers its rank.
			int score = Integer.parseInt(in.get("myScore"));
			Integer best = board.get(user);
			if (best == null || best < score) {
				board.put(user, score);
			}
			return String.valueOf(ranked(board, null).indexOf(user) + 1);
		}
		if (op.equals("GetLeaderboardInRange")) {
			// Ranks Start up to End, not included; with friendsOnly, ranked among the user and friends.
			Set<String> only = null;
			if ("1".equals(in.get("friendsOnly"))) {
				only = new HashSet<String>(friends.containsKey(user) ? friends.get(user) : Collections.<String>emptySet());
				only.add(user);
			}
			List<String> ranked = ranked(board, only);
			String rows = "";
			for (int rank = Math.max(1, Integer.parseInt(in.get("Start"))); rank < Integer.parseInt(in.get("End")) && rank <= ranked.size(); rank++) {
				String id = ranked.get(rank - 1);
				rows += "<LeaderboardEntry><OsaoId>" + id + "</OsaoId><Rank>" + rank + "</Rank><UserName>"
						+ escape(names.get(id)) + "</UserName><Score>" + board.get(id) + "</Score></LeaderboardEntry>";
			}
			return rows;
		}
		throw new IllegalArgumentException(op);
	}

	/** The user ids on the board, or those of them in only, best score first, ties by id. */
	private static List<String> ranked(final Map<String, Integer> board, Set<String> only) {
		List<String> ids = new ArrayList<String>(board.keySet());
		if (only != null) {
			ids.retainAll(only);
		}
		Collections.sort(ids, (a, b) -> {
			int c = Integer.compare(board.get(b), board.get(a));
			return c != 0 ? c : a.compareTo(b);
		});
		return ids;
	}

	/** The text of each child element, by local name. */
	private static Map<String, String> fields(Element e) {
		Map<String, String> map = new HashMap<String, String>();
		for (Element c : children(e)) {
			map.put(c.getLocalName(), c.getTextContent());
		}
		return map;
	}

	private static List<Element> children(Node n) {
		List<Element> list = new ArrayList<Element>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				list.add((Element) c);
			}
		}
		return list;
	}

	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
