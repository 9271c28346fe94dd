/*
 * Stand-in for the app's own movie sharing back end at cloud.photomovie.example (/api/movies, as
 * AzureConnection documents and calls it). Keeps the uploaded movies (their fields and .pctx timeline)
 * in memory, each with an id and the edit id that overwrite and delete must give; answers the public
 * movies of a share type most viewed first (ranking) or newest first (new arrivals), and one movie,
 * counting a view. An overwrite replaces the parts it sends; owner and share type stay the upload's.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

class AzureHandler implements HttpHandler {
	private static final String MOVIES = "/api/movies";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	// the multipart parts a movie keeps, as the upload names them
	private static final String[] FIELDS = {"title", "description", "thumbnail", "privacyType", "publicLevel",
			"templateId", "thumbnailFrame", "bgm", "timeline"};

	private static class Movie {
		String id;
		String editId;
		String serviceType;
		String userId;
		String userName;
		String publishDate;
		String updateDate;
		int views;
		Map<String, String> fields = new HashMap<String, String>();
	}

	private final Map<String, Movie> movies = new LinkedHashMap<String, Movie>();
	private long nextId = 1;

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		String[] parts = path.startsWith(MOVIES + "/") ? path.substring(MOVIES.length() + 1).split("/") : new String[0];
		Movie movie = parts.length > 0 ? movies.get(parts[0]) : null;

		if (path.equals(MOVIES) && post) {
			Map<String, String> form = multipart(exchange);
			movie = new Movie();
			movie.id = String.valueOf(nextId++);
			movie.editId = UUID.randomUUID().toString().replace("-", "");
			movie.serviceType = form.getOrDefault("serviceType", "0");
			movie.userId = form.getOrDefault("userId", "");
			movie.userName = form.getOrDefault("userName", "");
			movie.publishDate = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
			movie.updateDate = movie.publishDate;
			store(movie, form);
			movies.put(movie.id, movie);
			answer(exchange, movie.id, movie.editId);
		} else if (path.equals(MOVIES)) {
			list(exchange, StubServer.params(exchange));
		} else if (movie == null) {
			error(exchange, 404, "The movie does not exist.");
		} else if (parts.length == 1 && !post) {
			movie.views++;
			StubServer.send(exchange, 200, "application/json", StubServer.json(json(movie, true)));
		} else if (parts.length == 1) {
			Map<String, String> form = multipart(exchange);
			if (!movie.editId.equals(form.get("editId"))) {
				error(exchange, 403, "The edit key of the movie is wrong.");
				return;
			}
			store(movie, form);
			movie.updateDate = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
			answer(exchange, movie.id, movie.editId);
		} else if (parts.length == 2 && parts[1].equals("delete") && post) {
			if (!movie.editId.equals(StubServer.params(exchange).get("editId"))) {
				error(exchange, 403, "The edit key of the movie is wrong.");
				return;
			}
			movies.remove(movie.id);
			StubServer.send(exchange, 200, "application/json", StubServer.json(StubServer.object("id", movie.id)));
		} else {
			error(exchange, 404, "Unknown request " + path);
		}
	}

	/** GET /api/movies: the public movies of the share type, ranking (criteria 0) or new arrivals (1). */
	private void list(HttpExchange exchange, Map<String, String> params) throws IOException {
		List<Movie> found = new ArrayList<Movie>();
		for (Movie movie : movies.values()) {
			if ("2".equals(movie.fields.get("privacyType"))
					&& (!params.containsKey("serviceType") || params.get("serviceType").equals(movie.serviceType))) {
				found.add(movie);
			}
		}
		// newest first: the later upload has the larger id
		Comparator<Movie> newest = Comparator.comparing((Movie movie) -> movie.publishDate)
				.thenComparing(movie -> Long.parseLong(movie.id)).reversed();
		found.sort("0".equals(params.get("criteria"))
				? Comparator.comparing((Movie movie) -> movie.views).reversed().thenComparing(newest) : newest);
		int start = Math.min(found.size(), Integer.parseInt(params.getOrDefault("startIndex", "0")));
		int end = Math.min(found.size(), start + Integer.parseInt(params.getOrDefault("maxResults", "20")));
		List<Object> entries = new ArrayList<Object>();
		for (Movie movie : found.subList(start, end)) {
			entries.add(json(movie, false));
		}
		StubServer.send(exchange, 200, "application/json", StubServer.json(StubServer.object("movies", entries)));
	}

	private static void store(Movie movie, Map<String, String> form) {
		for (String field : FIELDS) {
			if (form.containsKey(field)) {
				movie.fields.put(field, form.get(field));
			}
		}
	}

	private static Map<String, Object> json(Movie movie, boolean withTimeline) {
		String publicLevel = movie.fields.getOrDefault("publicLevel", "");
		if (publicLevel.isEmpty()) {
			publicLevel = "2".equals(movie.fields.get("privacyType")) ? "public" : "private";
		}
		Map<String, Object> json = StubServer.object("id", movie.id,
				"title", movie.fields.getOrDefault("title", ""),
				"description", movie.fields.getOrDefault("description", ""),
				"thumbnail", movie.fields.getOrDefault("thumbnail", ""),
				"privacyType", movie.fields.getOrDefault("privacyType", ""),
				"publicLevel", publicLevel,
				"publishDate", movie.publishDate, "updateDate", movie.updateDate, "viewingNum", movie.views,
				"owner", StubServer.object("id", movie.userId, "name", movie.userName, "thumbnail", ""),
				"template", StubServer.object("id", movie.fields.getOrDefault("templateId", ""),
						"thumbnailFrame", movie.fields.getOrDefault("thumbnailFrame", ""),
						"bgm", movie.fields.getOrDefault("bgm", "")));
		if (withTimeline) {
			json.put("timeLineContent", movie.fields.getOrDefault("timeline", ""));
		}
		return json;
	}

	/** The parts of a multipart/form-data body, by name, as UTF-8 text. */
	private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!type.contains("boundary=")) {
			return form;
		}
		String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps every byte as one char, so the parts can be cut as text
		String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(delimiter))) {
			int headEnd = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (headEnd < 0 || name < 0 || name > headEnd) {
				continue;  // the preamble and the closing "--"
			}
			form.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(
					part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String id, String editId) throws IOException {
		StubServer.send(exchange, 200, "application/json", StubServer.json(StubServer.object("id", id, "editId", editId)));
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		StubServer.send(exchange, status, "application/json", StubServer.json(StubServer.object("error", message)));
	}
}
