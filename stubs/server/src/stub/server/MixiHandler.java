/*
 * Stand-in for mixi: the sign-in page at mixi.jp (/connect_authorize.pl, which MixiLoginActivity
 * loads), the token end point at secure.mixi-platform.com (POST /2/token) and the Graph API at
 * api.mixi-platform.com (/2/people/@me/@self, /2/photo/albums/@me/@self[/<album>],
 * /2/photo/mediaItems/@me/@self/<album>, /2/voice/statuses), as MixiConnection calls them and
 * MixiParser reads them; a test reads the albums (GET /2/photo/albums/@me/@self) and the posted
 * voices (GET /2/voice/statuses/@me/user_timeline).
 * One user, signed in already: the sign-in page approves at once, redirecting (302) to redirect_uri,
 * or to the app's registered http://www.photomovie.example/connect/login_success.html when the page
 * is not given one, with ?code=<code>. A code buys one access token, once, for the client it was
 * given to. The API takes the token as "Authorization: OAuth <token>" or as ?oauth_token=.
 * Albums, photos and voices are the ones the run made, uploaded and posted, kept in memory; the
 * pictures are served at mixi.jp/photo/<id>.jpg and, 160 on the longest side, /photo/<id>_s.jpg.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * handle routes by Host, with any port stripped, and by path: the sign-in page mints codes, token
 * trades a code for a token, and api checks the token before serving the profile, albums, voices
 * and uploads. Albums, voices and photos all take their ids from the one counter, ids, which
 * starts at 100000001.
 */
class MixiHandler implements HttpHandler {
	private static final String REDIRECT_URI = "http://www.photomovie.example/connect/login_success.html";
	private static final String PICTURES = "https://mixi.jp/photo/";
	private static final String API = "/2";
	private static final String USER_ID = "pmc7x2k9q";
	private static final String USER_NAME = "Photo Movie User";
	private static final int THUMBNAIL = 160;

	private static class Album {
		String id;
		String title;
		List<String> photoIds = Collections.synchronizedList(new ArrayList<String>());
	}

	private static class Photo {
		String id;
		byte[] jpeg;
		byte[] thumbnail;
	}

	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();  // code -> client_id
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Album> albums = new ConcurrentHashMap<String, Album>();
	private final Map<String, Photo> photos = new ConcurrentHashMap<String, Photo>();
	private final List<Object> voices = Collections.synchronizedList(new ArrayList<Object>());
	private final AtomicLong ids = new AtomicLong(100000001L);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (host.equals("mixi.jp") && path.equals("/connect_authorize.pl")) {
			String code = UUID.randomUUID().toString().replace("-", "");
			codes.put(code, params.getOrDefault("client_id", ""));
			exchange.getResponseHeaders().set("Location", params.getOrDefault("redirect_uri", REDIRECT_URI)
					+ "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		} else if (host.equals("mixi.jp") && path.startsWith("/photo/")) {
			String name = path.substring("/photo/".length());
			Photo photo = photos.get(name.replaceFirst("(_s)?\\.jpg$", ""));
			if (photo == null) {
				StubServer.send(exchange, 404, "text/plain", "Not Found");
			} else {
				StubServer.send(exchange, 200, "image/jpeg", name.endsWith("_s.jpg") ? thumbnail(photo) : photo.jpeg);
			}
		} else if (host.equals("secure.mixi-platform.com") && path.equals(API + "/token") && post) {
			token(exchange, params);
		} else if (host.equals("api.mixi-platform.com") && path.startsWith(API + "/")) {
			api(exchange, path.substring(API.length()), post, params);
		} else {
			StubServer.send(exchange, 404, "text/plain", "Not Found");
		}
	}

	/** POST /2/token: an authorization code, good once, for an access token. */
	private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
		String code = params.getOrDefault("code", "");
		// OAuth 2.0 token requests also carry client_secret and redirect_uri, which this stub
		// ignores; only the code, its client_id and grant_type are checked.
		String client = codes.remove(code);
		if (!"authorization_code".equals(params.get("grant_type")) || client == null
				|| !client.equals(params.get("client_id"))) {
			StubServer.send(exchange, 400, "application/json", StubServer.json(StubServer.object("error", "invalid_grant")));
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		// OAuth 2.0 requires token_type in a successful token response; this stub sends only
		// access_token, and its tokens never expire.
		StubServer.send(exchange, 200, "application/json", StubServer.json(StubServer.object("access_token", token)));
	}

	private void api(HttpExchange exchange, String path, boolean post, Map<String, String> params) throws IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String token = authorization.startsWith("OAuth ") ? authorization.substring("OAuth ".length())
				: params.getOrDefault("oauth_token", "");
		String albumsPath = "/photo/albums/@me/@self";
		String photosPath = "/photo/mediaItems/@me/@self/";
		if (!tokens.contains(token)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "OAuth error='invalid_token'");
			StubServer.send(exchange, 401, "application/json", StubServer.json(StubServer.object("error", "invalid_token")));
		} else if (path.equals("/people/@me/@self") && !post) {
			StubServer.send(exchange, 200, "application/json", StubServer.json(StubServer.object("entry",
					StubServer.object("id", USER_ID, "displayName", USER_NAME))));
		} else if (path.equals(albumsPath) && !post) {
			List<Object> entry = new ArrayList<Object>();
			for (Album album : albums.values()) {
				entry.add(StubServer.object("id", album.id, "title", album.title, "numMediaItems", album.photoIds.size()));
			}
			StubServer.send(exchange, 200, "application/json", StubServer.json(StubServer.object("entry", entry)));
		} else if (path.equals("/voice/statuses") && post && !params.getOrDefault("status", "").isEmpty()) {
			Map<String, Object> voice = StubServer.object("id", String.valueOf(ids.getAndIncrement()),
					"text", params.get("status"), "user", StubServer.object("id", USER_ID, "screen_name", USER_NAME));
			voices.add(voice);
			StubServer.send(exchange, 200, "application/json", StubServer.json(voice));
		} else if (path.equals("/voice/statuses/@me/user_timeline") && !post) {
			StubServer.send(exchange, 200, "application/json", StubServer.json(voices));
		} else if (path.equals(albumsPath) && post) {
			Album album = new Album();
			album.id = String.valueOf(ids.getAndIncrement());
			album.title = params.getOrDefault("title", "");
			albums.put(album.id, album);
			StubServer.send(exchange, 201, "application/json", StubServer.json(StubServer.object("id", album.id)));
		} else if (path.startsWith(albumsPath + "/") && !post && albums.containsKey(path.substring(albumsPath.length() + 1))) {
			Album album = albums.get(path.substring(albumsPath.length() + 1));
			StubServer.send(exchange, 200, "application/json", StubServer.json(StubServer.object("entry",
					StubServer.object("id", album.id, "title", album.title, "numMediaItems", album.photoIds.size()))));
		} else if (path.startsWith(photosPath) && post && albums.containsKey(path.substring(photosPath.length()))) {
			upload(exchange, albums.get(path.substring(photosPath.length())));
		} else {
			StubServer.send(exchange, 404, "application/json", StubServer.json(StubServer.object("error", "not_found")));
		}
	}

	/** POST /2/photo/mediaItems/@me/@self/<album>: the body is the JPEG. */
	private void upload(HttpExchange exchange, Album album) throws IOException {
		byte[] jpeg = exchange.getRequestBody().readAllBytes();
		if (ImageIO.read(new ByteArrayInputStream(jpeg)) == null) {
			StubServer.send(exchange, 400, "application/json", StubServer.json(StubServer.object("error", "invalid_request")));
			return;
		}
		Photo photo = new Photo();
		photo.id = String.valueOf(ids.getAndIncrement());
		photo.jpeg = jpeg;
		photos.put(photo.id, photo);
		album.photoIds.add(photo.id);
		List<Object> entry = new ArrayList<Object>();
		entry.add(StubServer.object("id", photo.id, "url", PICTURES + photo.id + ".jpg",
				"thumbnailUrl", PICTURES + photo.id + "_s.jpg"));
		StubServer.send(exchange, 201, "application/json", StubServer.json(StubServer.object("entry", entry)));
	}

	/** The photo scaled to fit THUMBNAIL on its longest side, never enlarged. */
	private static byte[] thumbnail(Photo photo) throws IOException {
		if (photo.thumbnail == null) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo.jpeg));
			double scale = Math.min(1.0, (double) THUMBNAIL / Math.max(image.getWidth(), image.getHeight()));
			int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "jpg", out);
			photo.thumbnail = out.toByteArray();
		}
		return photo.thumbnail;
	}
}
