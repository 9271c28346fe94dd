/*
 * Stand-in for Google: ClientLogin at www.google.com (POST /accounts/ClientLogin, as
 * PicasaConnection.login signs in) and the Picasa Web Albums Data API (GData 2) at
 * picasaweb.google.com: the album feed /data/feed/api/user/<e-mail> and the photo feeds
 * .../albumid/<id> of the signed-in user, in the Atom, gphoto, media and georss elements that
 * PicasaParser's handlers read, and the pictures the feeds name, under /images/ (served without
 * sign-in, as the real image servers did).
 * One account: e-mail user@photomovie.example, password "secret"; any other pair gets
 * 403 Error=BadAuthentication. A sign-in's token lives in memory until the server ends; a feed
 * asked without one of them gets 403.
 * The albums are the folders of stubs/server/picasa (read from the project root) and their photos
 * the JPEGs in them; albums.properties there gives each album's title and access and each photo's
 * taken time and place. Thumbnails (72, 144 and 288 on the longest side) are scaled on demand.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Loads every album folder and its JPEGs once, in the constructor, into albums (sorted by earliest
 * taken time, newest first) and pictures. handle then routes each request by Host and path to
 * clientLogin, picture or one of the two feed builders, which write the Atom XML by hand from that
 * in-memory data. Scaled pictures are made on first request and cached in scaled, keyed by folder,
 * file and size.
 */
class GoogleHandler implements HttpHandler {
	private static final String FOLDER = "stubs/server/picasa";
	private static final String PICASA = "https://picasaweb.google.com";
	private static final String FEED = "/data/feed/api/user/";
	private static final String EMAIL = "user@photomovie.example";
	private static final String PASSWORD = "secret";
	private static final String USER_NAME = "Photo Movie User";
	// longest sides of a photo's thumbnails, smallest first: the app takes the 72 one and the last one
	private static final int[] THUMBNAILS = {72, 144, 288};
	private static final int ALBUM_THUMBNAIL = 160;
	private static final DateTimeFormatter TIME =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom'"
			+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
			+ " xmlns:gphoto='http://schemas.google.com/photos/2007'"
			+ " xmlns:media='http://search.yahoo.com/mrss/'"
			+ " xmlns:georss='http://www.georss.org/georss'"
			+ " xmlns:gml='http://www.opengis.net/gml'";

	private static class Album {
		String id;
		String folder;
		String title;
		String access;
		List<Photo> photos = new ArrayList<Photo>();
	}

	private static class Photo {
		String id;
		String file;
		byte[] jpeg;
		int width;
		int height;
		long taken;
		String place;
	}

	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();  // token -> e-mail
	private final List<Album> albums = new ArrayList<Album>();  // newest first
	private final Map<String, Photo> pictures = new ConcurrentHashMap<String, Photo>();  // by <folder>/<file>
	private final Map<String, byte[]> scaled = new ConcurrentHashMap<String, byte[]>();

	GoogleHandler() throws IOException {
		Properties about = new Properties();
		try (Reader in = Files.newBufferedReader(new File(FOLDER, "albums.properties").toPath(), StandardCharsets.UTF_8)) {
			about.load(in);
		}
		for (File folder : new File(FOLDER).listFiles(File::isDirectory)) {
			Album album = new Album();
			album.folder = folder.getName();
			album.id = id(album.folder);
			album.title = about.getProperty(album.folder + ".title", album.folder);
			album.access = about.getProperty(album.folder + ".access", "public");
			File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
			Arrays.sort(files);
			for (File file : files) {
				Photo photo = new Photo();
				photo.file = file.getName();
				photo.id = id(album.folder + "/" + photo.file);
				photo.jpeg = Files.readAllBytes(file.toPath());
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo.jpeg));
				photo.width = image.getWidth();
				photo.height = image.getHeight();
				String[] takenAndPlace = about.getProperty(album.folder + "/" + photo.file).split(",");
				photo.taken = OffsetDateTime.parse(takenAndPlace[0].trim()).toInstant().toEpochMilli();
				photo.place = takenAndPlace.length > 1 ? takenAndPlace[1].trim() : null;
				album.photos.add(photo);
				pictures.put(album.folder + "/" + photo.file, photo);
			}
			albums.add(album);
		}
		albums.sort(Comparator.comparingLong((Album album) -> first(album)).reversed());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.params(exchange);
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestHeaders().getFirst("Host").startsWith("www.")) {
			if (path.equals("/accounts/ClientLogin") && "POST".equals(exchange.getRequestMethod())) {
				clientLogin(exchange, params);
			} else {
				StubServer.send(exchange, 404, "text/plain", "Not Found");
			}
			return;
		}
		if (path.startsWith("/images/")) {
			picture(exchange, path.substring("/images/".length()).split("/"));
			return;
		}
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String email = authorization.startsWith("GoogleLogin auth=")
				? tokens.get(authorization.substring("GoogleLogin auth=".length())) : null;
		String[] parts = path.startsWith(FEED) ? path.substring(FEED.length()).split("/") : new String[0];
		if (parts.length == 0) {
			StubServer.send(exchange, 404, "text/plain", "Not Found");
		} else if (email == null) {
			StubServer.send(exchange, 403, "text/plain", "Token invalid - Invalid token: Token not found");
		} else if (!parts[0].equalsIgnoreCase(email)) {
			StubServer.send(exchange, 404, "text/plain", "Unknown user.");
		} else if (parts.length == 1) {
			StubServer.send(exchange, 200, "application/atom+xml; charset=UTF-8", albumFeed());
		} else if (parts.length == 3 && parts[1].equals("albumid") && album(parts[2]) != null) {
			StubServer.send(exchange, 200, "application/atom+xml; charset=UTF-8", photoFeed(album(parts[2])));
		} else {
			StubServer.send(exchange, 404, "text/plain", "No album found.");
		}
	}

	/** ClientLogin: lines of key=value, Auth=<token> for the built-in account. */
	private void clientLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
		// Only Email and Passwd are checked; the real ClientLogin also required a service
		// parameter, which this stub ignores, and it answered with SID, LSID and Auth lines, where
		// this one sends only Auth.
		if (EMAIL.equalsIgnoreCase(params.get("Email")) && PASSWORD.equals(params.get("Passwd"))) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, EMAIL);
			StubServer.send(exchange, 200, "text/plain", "Auth=" + token + "\n");
		} else {
			StubServer.send(exchange, 403, "text/plain", "Error=BadAuthentication\n");
		}
	}

	/** /images/<folder>/<file>, or /images/<folder>/s<longest side>/<file> scaled to fit, never enlarged. */
	private void picture(HttpExchange exchange, String[] parts) throws IOException {
		Photo photo = pictures.get(parts[0] + "/" + parts[parts.length - 1]);
		if (photo == null || parts.length > 3 || parts.length == 3 && !parts[1].matches("s\\d+")) {
			StubServer.send(exchange, 404, "text/plain", "Not Found");
			return;
		}
		if (parts.length == 2) {
			StubServer.send(exchange, 200, "image/jpeg", photo.jpeg);
			return;
		}
		int[] size = fit(photo, Integer.parseInt(parts[1].substring(1)));
		String key = parts[0] + "/" + photo.file + "/" + size[0] + "x" + size[1];
		byte[] jpeg = scaled.get(key);
		if (jpeg == null) {
			BufferedImage small = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(ImageIO.read(new ByteArrayInputStream(photo.jpeg)), 0, 0, size[0], size[1], null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "jpg", out);
			jpeg = out.toByteArray();
			scaled.put(key, jpeg);
		}
		StubServer.send(exchange, 200, "image/jpeg", jpeg);
	}

	private String albumFeed() {
		String user = EMAIL.replace("@", "%40");
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed" + NAMESPACES + ">\n");
		xml.append(" <id>").append(PICASA).append(FEED).append(user).append("</id>\n");
		long updated = 0;
		for (Album album : albums) {
			updated = Math.max(updated, last(album));
		}
		xml.append(" <updated>").append(TIME.format(Instant.ofEpochMilli(updated))).append("</updated>\n");
		xml.append(" <category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#user'/>\n");
		xml.append(" <title type='text'>").append(escape(USER_NAME)).append("</title>\n");
		xml.append(" <author><name>").append(escape(USER_NAME)).append("</name></author>\n");
		// The real feeds paged with the start-index and max-results query parameters; this stub
		// ignores them and always sends every album in one page with start index 1, as photoFeed
		// does with photos.
		xml.append(" <openSearch:totalResults>").append(albums.size()).append("</openSearch:totalResults>\n");
		xml.append(" <openSearch:startIndex>1</openSearch:startIndex>\n");
		xml.append(" <openSearch:itemsPerPage>1000</openSearch:itemsPerPage>\n");
		xml.append(" <gphoto:user>").append(escape(EMAIL)).append("</gphoto:user>\n");
		xml.append(" <gphoto:nickname>").append(escape(USER_NAME)).append("</gphoto:nickname>\n");
		for (Album album : albums) {
			xml.append(" <entry>\n");
			xml.append("  <id>").append(PICASA).append("/data/entry/api/user/").append(user)
					.append("/albumid/").append(album.id).append("</id>\n");
			xml.append("  <published>").append(TIME.format(Instant.ofEpochMilli(first(album)))).append("</published>\n");
			xml.append("  <updated>").append(TIME.format(Instant.ofEpochMilli(last(album)))).append("</updated>\n");
			xml.append("  <category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'/>\n");
			xml.append("  <title type='text'>").append(escape(album.title)).append("</title>\n");
			xml.append("  <rights type='text'>").append(album.access).append("</rights>\n");
			xml.append("  <gphoto:id>").append(album.id).append("</gphoto:id>\n");
			xml.append("  <gphoto:name>").append(escape(album.folder)).append("</gphoto:name>\n");
			xml.append("  <gphoto:access>").append(album.access).append("</gphoto:access>\n");
			xml.append("  <gphoto:timestamp>").append(first(album)).append("</gphoto:timestamp>\n");
			xml.append("  <gphoto:numphotos>").append(album.photos.size()).append("</gphoto:numphotos>\n");
			xml.append("  <media:group>\n");
			xml.append("   <media:title type='plain'>").append(escape(album.title)).append("</media:title>\n");
			if (!album.photos.isEmpty()) {
				Photo cover = album.photos.get(0);
				int[] size = fit(cover, ALBUM_THUMBNAIL);
				xml.append("   <media:thumbnail url='").append(image(album, cover, ALBUM_THUMBNAIL))
						.append("' height='").append(size[1]).append("' width='").append(size[0]).append("'/>\n");
			}
			xml.append("  </media:group>\n");
			xml.append(" </entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private String photoFeed(Album album) {
		String user = EMAIL.replace("@", "%40");
		String albumUrl = PICASA + "/data/entry/api/user/" + user + "/albumid/" + album.id;
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed" + NAMESPACES + ">\n");
		xml.append(" <id>").append(PICASA).append(FEED).append(user).append("/albumid/").append(album.id).append("</id>\n");
		xml.append(" <updated>").append(TIME.format(Instant.ofEpochMilli(last(album)))).append("</updated>\n");
		xml.append(" <category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'/>\n");
		xml.append(" <title type='text'>").append(escape(album.title)).append("</title>\n");
		xml.append(" <author><name>").append(escape(USER_NAME)).append("</name></author>\n");
		xml.append(" <openSearch:totalResults>").append(album.photos.size()).append("</openSearch:totalResults>\n");
		xml.append(" <openSearch:startIndex>1</openSearch:startIndex>\n");
		xml.append(" <openSearch:itemsPerPage>1000</openSearch:itemsPerPage>\n");
		xml.append(" <gphoto:id>").append(album.id).append("</gphoto:id>\n");
		xml.append(" <gphoto:name>").append(escape(album.folder)).append("</gphoto:name>\n");
		xml.append(" <gphoto:access>").append(album.access).append("</gphoto:access>\n");
		xml.append(" <gphoto:timestamp>").append(first(album)).append("</gphoto:timestamp>\n");
		xml.append(" <gphoto:numphotos>").append(album.photos.size()).append("</gphoto:numphotos>\n");
		for (Photo photo : album.photos) {
			String time = TIME.format(Instant.ofEpochMilli(photo.taken));
			xml.append(" <entry>\n");
			xml.append("  <id>").append(albumUrl).append("/photoid/").append(photo.id).append("</id>\n");
			xml.append("  <published>").append(time).append("</published>\n");
			xml.append("  <updated>").append(time).append("</updated>\n");
			xml.append("  <category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#photo'/>\n");
			xml.append("  <title type='text'>").append(escape(photo.file)).append("</title>\n");
			xml.append("  <content type='image/jpeg' src='").append(image(album, photo, 0)).append("'/>\n");
			xml.append("  <gphoto:id>").append(photo.id).append("</gphoto:id>\n");
			xml.append("  <gphoto:albumid>").append(album.id).append("</gphoto:albumid>\n");
			xml.append("  <gphoto:access>").append(album.access).append("</gphoto:access>\n");
			xml.append("  <gphoto:width>").append(photo.width).append("</gphoto:width>\n");
			xml.append("  <gphoto:height>").append(photo.height).append("</gphoto:height>\n");
			xml.append("  <gphoto:size>").append(photo.jpeg.length).append("</gphoto:size>\n");
			xml.append("  <gphoto:timestamp>").append(photo.taken).append("</gphoto:timestamp>\n");
			xml.append("  <media:group>\n");
			xml.append("   <media:content url='").append(image(album, photo, 0)).append("' height='").append(photo.height)
					.append("' width='").append(photo.width).append("' type='image/jpeg' medium='image'/>\n");
			for (int longest : THUMBNAILS) {
				int[] size = fit(photo, longest);
				xml.append("   <media:thumbnail url='").append(image(album, photo, longest))
						.append("' height='").append(size[1]).append("' width='").append(size[0]).append("'/>\n");
			}
			xml.append("   <media:title type='plain'>").append(escape(photo.file)).append("</media:title>\n");
			xml.append("  </media:group>\n");
			if (photo.place != null) {
				xml.append("  <georss:where><gml:Point><gml:pos>").append(photo.place)
						.append("</gml:pos></gml:Point></georss:where>\n");
			}
			xml.append(" </entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private Album album(String id) {
		for (Album album : albums) {
			if (album.id.equals(id)) {
				return album;
			}
		}
		return null;
	}

	/** The url of a photo's picture, scaled to the longest side given (0: as it is). */
	private static String image(Album album, Photo photo, int longest) {
		return PICASA + "/images/" + album.folder + "/" + (longest > 0 ? "s" + longest + "/" : "") + photo.file;
	}

	/** Width and height of the photo scaled to fit a square of the side given, never enlarged. */
	private static int[] fit(Photo photo, int longest) {
		double scale = Math.min(1.0, (double) longest / Math.max(photo.width, photo.height));
		return new int[] {Math.max(1, (int) Math.round(photo.width * scale)),
				Math.max(1, (int) Math.round(photo.height * scale))};
	}

	private static long first(Album album) {
		return album.photos.stream().mapToLong(photo -> photo.taken).min().orElse(0);
	}

	private static long last(Album album) {
		return album.photos.stream().mapToLong(photo -> photo.taken).max().orElse(0);
	}

	/** A numeric id like Picasa's, the same for the same name on every run. */
	private static String id(String name) {
		CRC32 crc = new CRC32();
		crc.update(name.getBytes(StandardCharsets.UTF_8));
		return String.valueOf(5500000000000000000L + crc.getValue());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
}
