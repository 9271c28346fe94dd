/*
 * Stand-in for Facebook: the Graph API at graph.facebook.com (the sign-in dialog, the user, albums
 * and photos, as FacebookConnection calls them and FaceBookParser reads them) and the old REST API
 * at api.facebook.com (restserver.php, called by FacebookConnection.logout).
 * One user. The sign-in dialog (GET /oauth/authorize) gives out the access tokens, redirecting to
 * redirect_uri#access_token=...&expires_in=0 as the real dialog ends. Albums and photos are the ones
 * the run made and uploaded, kept in memory; the pictures are served in the sizes a photo's images
 * list names. An object that does not exist reads as "false", as the old Graph API answered.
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
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

class FacebookHandler implements HttpHandler {
	private static final String GRAPH = "https://graph.facebook.com/";
	private static final String USER_ID = "100000000000001";
	private static final String USER_NAME = "Photo Movie User";
	private static final String USER_EMAIL = "user@photomovie.example";
	// longest sides of the renditions in a photo's images list, largest first (the app takes [0] and [3])
	private static final int[] SIZES = {2048, 960, 720, 600, 480, 320, 180, 130};
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	private static class Album {
		String id;
		String name;
		String created;
		String updated;
		List<String> photoIds = Collections.synchronizedList(new ArrayList<String>());
	}

	private static class Photo {
		String id;
		byte[] jpeg;
		int width;
		int height;
		String created;
		Map<String, byte[]> scaled = new ConcurrentHashMap<String, byte[]>();
	}

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Album> albums = new ConcurrentHashMap<String, Album>();
	private final Map<String, Photo> photos = new ConcurrentHashMap<String, Photo>();
	private final AtomicLong ids = new AtomicLong(10150000000000001L);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		String path = exchange.getRequestURI().getPath();
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (exchange.getRequestHeaders().getFirst("Host").startsWith("api.")) {
			rest(exchange, path, params);
			return;
		}
		if (path.equals("/oauth/authorize")) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			exchange.getResponseHeaders().set("Location",
					params.get("redirect_uri") + "#access_token=" + token + "&expires_in=0");
			// The dialog shows no login or permission page and checks no client_id: each request
			// redirects at once with a new token, whereas Facebook's dialog first asks the user to
			// sign in and approve the app.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		String[] parts = path.substring(1).split("/");
		String id = parts[0].equals("me") ? USER_ID : parts[0];
		String edge = parts.length > 1 ? parts[1] : "";
		// Only the access_token parameter is read, so a token sent in an Authorization header,
		// which the Graph API also accepts, counts as signed out here.
		boolean signedIn = tokens.contains(params.getOrDefault("access_token", ""));

		if (edge.equals("picture") && photos.containsKey(id)) {
			picture(exchange, photos.get(id), params);
		} else if (id.equals(USER_ID) && edge.isEmpty() && (signedIn || !parts[0].equals("me"))) {
			// without a token only the public fields
			StubServer.send(exchange, 200, "text/javascript", StubServer.json(signedIn
					? StubServer.object("id", USER_ID, "name", USER_NAME, "email", USER_EMAIL)
					: StubServer.object("id", USER_ID, "name", USER_NAME)));
		} else if (!signedIn) {
			error(exchange, "Invalid OAuth access token.");
		} else if (id.equals(USER_ID) && edge.equals("albums") && post) {
			Album album = new Album();
			album.id = String.valueOf(ids.getAndIncrement());
			album.name = params.getOrDefault("name", "");
			album.created = now();
			album.updated = album.created;
			albums.put(album.id, album);
			StubServer.send(exchange, 200, "text/javascript", StubServer.json(StubServer.object("id", album.id)));
		} else if (id.equals(USER_ID) && edge.equals("albums")) {
			List<String> albumIds = new ArrayList<String>(albums.keySet());
			albumIds.sort(Collections.reverseOrder());  // newest first
			List<Object> data = new ArrayList<Object>();
			for (String albumId : albumIds) {
				data.add(album(albums.get(albumId)));
			}
			StubServer.send(exchange, 200, "text/javascript", StubServer.json(StubServer.object("data", data)));
		} else if (albums.containsKey(id) && edge.equals("photos") && post) {
			upload(exchange, albums.get(id));
		} else if (albums.containsKey(id) && edge.equals("photos")) {
			List<Object> data = new ArrayList<Object>();
			for (String photoId : new ArrayList<String>(albums.get(id).photoIds)) {
				data.add(photo(photos.get(photoId)));
			}
			StubServer.send(exchange, 200, "text/javascript", StubServer.json(StubServer.object("data", data)));
		} else if (albums.containsKey(id) && edge.isEmpty()) {
			StubServer.send(exchange, 200, "text/javascript", StubServer.json(album(albums.get(id))));
		} else if (photos.containsKey(id) && edge.isEmpty()) {
			StubServer.send(exchange, 200, "text/javascript", StubServer.json(photo(photos.get(id))));
		} else {
			StubServer.send(exchange, 200, "text/javascript", "false");
		}
	}

	/** restserver.php: auth.expireSession ends the token's session. */
	private void rest(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		if (path.equals("/restserver.php") && "auth.expireSession".equals(params.get("method"))) {
			tokens.remove(params.getOrDefault("access_token", ""));
			xml += "<auth_expireSession_response xmlns=\"http://api.facebook.com/1.0/\">1</auth_expireSession_response>";
		} else {
			xml += "<error_response xmlns=\"http://api.facebook.com/1.0/\"><error_code>3</error_code>"
					+ "<error_msg>Unknown method</error_msg></error_response>";
		}
		StubServer.send(exchange, 200, "text/xml", xml);
	}

	/** POST /<album>/photos: the multipart body's file part is the photo. */
	private void upload(HttpExchange exchange, Album album) throws IOException {
		// Only a multipart file part becomes the picture; the Graph API can also take the picture
		// from a url parameter, and caption fields such as message are ignored here.
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] file = type == null || !type.contains("boundary=") ? null
				: filePart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
		BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
		if (image == null) {
			error(exchange, "(#324) Requires upload file");
			return;
		}
		Photo photo = new Photo();
		photo.id = String.valueOf(ids.getAndIncrement());
		photo.jpeg = file;
		photo.width = image.getWidth();
		photo.height = image.getHeight();
		photo.created = now();
		photos.put(photo.id, photo);
		album.photoIds.add(photo.id);
		album.updated = photo.created;
		StubServer.send(exchange, 200, "text/javascript", StubServer.json(StubServer.object("id", photo.id)));
	}

	private static byte[] filePart(byte[] body, String boundary) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] text = new byte[body.length + 2];  // a leading CRLF makes the first delimiter like the others
		text[0] = '\r';
		text[1] = '\n';
		System.arraycopy(body, 0, text, 2, body.length);
		int at = indexOf(text, delimiter, 0);
		while (at >= 0) {
			int headStart = at + delimiter.length + 2;
			int headEnd = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = headEnd < 0 ? -1 : indexOf(text, delimiter, headEnd);
			if (next < 0) {
				return null;
			}
			if (new String(text, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1).contains("filename=")) {
				return Arrays.copyOfRange(text, headEnd + 4, next);
			}
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] sought, int from) {
		for (int i = from; i <= data.length - sought.length; i++) {
			int j = 0;
			while (j < sought.length && data[i + j] == sought[j]) {
				j++;
			}
			if (j == sought.length) {
				return i;
			}
		}
		return -1;
	}

	/** GET /<photo>/picture?width=&height=: the photo scaled to fit, never enlarged. */
	private void picture(HttpExchange exchange, Photo photo, Map<String, String> params) throws IOException {
		int width = Integer.parseInt(params.getOrDefault("width", String.valueOf(photo.width)));
		int height = Integer.parseInt(params.getOrDefault("height", String.valueOf(photo.height)));
		double scale = Math.min(1.0, Math.min((double) width / photo.width, (double) height / photo.height));
		int w = Math.max(1, (int) Math.round(photo.width * scale));
		int h = Math.max(1, (int) Math.round(photo.height * scale));
		byte[] jpeg = scale == 1.0 ? photo.jpeg : photo.scaled.get(w + "x" + h);
		if (jpeg == null) {
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(ImageIO.read(new ByteArrayInputStream(photo.jpeg)), 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "jpg", out);
			jpeg = out.toByteArray();
			photo.scaled.put(w + "x" + h, jpeg);
		}
		StubServer.send(exchange, 200, "image/jpeg", jpeg);
	}

	private static Map<String, Object> album(Album album) {
		return StubServer.object("id", album.id, "from", StubServer.object("name", USER_NAME, "id", USER_ID),
				"name", album.name, "count", album.photoIds.size(), "type", "normal",
				"created_time", album.created, "updated_time", album.updated);
	}

	private static Map<String, Object> photo(Photo photo) {
		List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
		for (int size : SIZES) {
			double scale = Math.min(1.0, (double) size / Math.max(photo.width, photo.height));
			int w = Math.max(1, (int) Math.round(photo.width * scale));
			int h = Math.max(1, (int) Math.round(photo.height * scale));
			images.add(StubServer.object("height", h, "width", w,
					"source", GRAPH + photo.id + "/picture?width=" + w + "&height=" + h));
		}
		Map<String, Object> first = images.get(0);
		Map<String, Object> last = images.get(images.size() - 1);
		return StubServer.object("id", photo.id, "from", StubServer.object("name", USER_NAME, "id", USER_ID),
				"picture", last.get("source"), "source", first.get("source"),
				"height", first.get("height"), "width", first.get("width"), "images", images,
				"created_time", photo.created, "updated_time", photo.created);
	}

	private static void error(HttpExchange exchange, String message) throws IOException {
		StubServer.send(exchange, 400, "text/javascript", StubServer.json(StubServer.object("error",
				StubServer.object("message", message, "type", "OAuthException"))));
	}

	private static String now() {
		return ZonedDateTime.now(ZoneOffset.UTC).format(TIME);
	}
}
