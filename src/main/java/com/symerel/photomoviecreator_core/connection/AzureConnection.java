package com.symerel.photomoviecreator_core.connection;

import android.os.Bundle;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.ServerException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.models.User;
import com.symerel.photomoviecreator_core.sco.PopularMovieSearchCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection to the movie sharing back end, https://cloud.photomovie.example/ (REST, JSON answers).
 *
 * <pre>
 * POST /api/movies                 upload a movie. multipart/form-data, parts (UTF-8 text, a part is left
 *                                  out when its value is unknown): title, description, thumbnail (url of the
 *                                  first photo), privacyType ("1" friends, "2" public), publicLevel, templateId,
 *                                  thumbnailFrame (file name of the template's frame), bgm (template BGM path),
 *                                  serviceType (0 server, 1 facebook, 2 mixi), userId (facebook id or MAC
 *                                  address), userName; and the file part "timeline" (the .pctx XML, text/xml).
 *                                  -> {"id": contentId, "editId": editId}
 * POST /api/movies/{id}            overwrite a movie: the same parts plus editId. -> {"id", "editId"}
 * POST /api/movies/{id}/delete     delete a movie. form: editId, serviceType, userId. -> {"id"}
 * GET  /api/movies?criteria=&serviceType=&type=&startIndex=&maxResults=
 *                                  public movies (privacyType "2") shared through serviceType; criteria "0"
 *                                  ranking (most viewed first), "1" new arrivals (newest first).
 *                                  -> {"movies": [movie, ...]}, movies without timeLineContent
 * GET  /api/movies/{id}[?viewerId=] one movie, counted as one view; viewerId is the viewer's facebook id.
 *                                  -> movie
 *
 * movie: {"id", "title", "description", "thumbnail", "privacyType", "publicLevel" ("public" for public
 *         movies), "publishDate", "updateDate" (yyyy-MM-ddTHH:mm:ss), "viewingNum" (number),
 *         "owner": {"id", "name", "thumbnail"}, "template": {"id", "thumbnailFrame", "bgm"},
 *         "timeLineContent" (the .pctx XML)}; strings are never null.
 * The editId is the movie's edit key: only the upload answer gives it, overwrite and delete require it.
 * An error is any status >= 400 with {"error": message}, the message is shown to the user.
 * </pre>
 */
public class AzureConnection {
	private static final String TAG = "AzureConnection";
	private static final String MOVIES_URL = "https://cloud.photomovie.example/api/movies";
	private static final String BOUNDARY = "pmc8u89w789vhu4y8947gh4iuhv7847t89437f893fh7";
	private static final String THUMBNAIL_FRAME_FOLDER = "ThumbnailFrame/";

	/**
	 * Upload a movie.
	 * @param timeline the .pctx timeline of the movie
	 * @param info the upload status; it's told when the timeline is uploaded
	 * @param account the owner
	 * @param serviceType the share type: 0 server, 1 facebook, 2 mixi
	 * @return "contentId:editId", or null when the upload is stopped
	 */
	public String uploadMovie(Movie movie, InputStream timeline, PiCsServerConnection.UploadInfo info,
			Account account, int serviceType) throws ConnectException, UnexpectedException {
		byte[] body = multipartBody(fields(movie, account, serviceType), readTimeline(timeline));
		if (info.isStop) {
			return null;
		}
		JSONObject json;
		try {
			json = answer(post(MOVIES_URL, "multipart/form-data; boundary=" + BOUNDARY, body));
		} catch (ServerException e) {
			CommonUtils.logError(TAG, "[uploadMovie]: " + e.getMessage());
			throw new UnexpectedException();
		}
		if (!info.isStop) {
			info.listener.onPostUpload(true);
		}
		try {
			return json.getString("id") + ":" + json.getString("editId");
		} catch (JSONException e) {
			throw new UnexpectedException();
		}
	}

	/**
	 * Overwrite an uploaded movie (movie.getId(), movie.getEditId()) with a new timeline.
	 */
	public void updateMovie(Movie movie, InputStream timeline, Account account, int serviceType)
			throws UnexpectedException {
		LinkedHashMap<String, String> fields = fields(movie, account, serviceType);
		fields.put("editId", movie.getEditId());
		byte[] body = multipartBody(fields, readTimeline(timeline));
		try {
			answer(post(MOVIES_URL + "/" + movie.getId(), "multipart/form-data; boundary=" + BOUNDARY, body));
		} catch (ServerException e) {
			CommonUtils.logError(TAG, "[updateMovie]: " + e.getMessage());
			throw new UnexpectedException();
		} catch (ConnectException e) {
			CommonUtils.logError(TAG, "[updateMovie]: " + e.getMessage());
			throw new UnexpectedException();
		}
	}

	/**
	 * Delete an uploaded movie.
	 */
	public void deleteMovie(String contentId, String editId, int serviceType, Account account)
			throws ConnectException, UnexpectedException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("editId", editId);
		params.put("serviceType", String.valueOf(serviceType));
		if (account != null && account.getId() != null) {
			params.put("userId", account.getId());
		}
		InputStream is = ServerConnectionUtils.performPost("application/x-www-form-urlencoded",
				MOVIES_URL + "/" + contentId + "/delete", null, null, null, params);
		try {
			answer(CommonUtils.convertStreamToString(is));
		} catch (ServerException e) {
			CommonUtils.logError(TAG, "[deleteMovie]: " + e.getMessage());
			throw new UnexpectedException();
		}
	}

	/**
	 * Get the ranking or the new arrivals of the public movies.
	 */
	public ArrayList<Movie> getContents(PopularMovieSearchCondition condition)
			throws ServerException, ConnectException, UnexpectedException {
		Bundle params = new Bundle();
		params.putString("criteria", condition.getCriteriaType());
		params.putString("serviceType", condition.getServiceType());
		params.putString("type", condition.getType());
		params.putString("startIndex", condition.getStartIndex());
		params.putString("maxResults", condition.getMaxResult());
		InputStream is = ServerConnectionUtils.performGet(
				MOVIES_URL + "?" + ServerConnectionUtils.encodeUrl(params), null, null, null);
		JSONObject json = answer(CommonUtils.convertStreamToString(is));

		ArrayList<Movie> movies = new ArrayList<Movie>();
		try {
			JSONArray entries = json.getJSONArray("movies");
			for (int i = 0; i < entries.length(); i++) {
				Movie movie = toMovie(entries.getJSONObject(i));
				// the list opens the frame from the app's assets
				Template template = movie.getTemplate();
				if (template.getThumbnailFrame().length() > 0) {
					template.setThumbnailFrame(THUMBNAIL_FRAME_FOLDER + template.getThumbnailFrame());
				}
				movies.add(movie);
			}
		} catch (JSONException e) {
			throw new UnexpectedException();
		}
		return movies;
	}

	/**
	 * Get a public movie with its timeline.
	 * @param facebookAccountId the viewer's facebook id, "" when the viewer is not signed in
	 */
	public Movie getContent(String movieId, String facebookAccountId)
			throws UnexpectedException, ServerException, ConnectException {
		InputStream is = ServerConnectionUtils.performGet(MOVIES_URL + "/" + movieId
				+ "?viewerId=" + facebookAccountId, null, null, null);
		return toMovie(answer(CommonUtils.convertStreamToString(is)));
	}

	/**
	 * Get a shared movie with its timeline.
	 */
	public Movie getMovie(String movieId) throws UnexpectedException, ServerException {
		try {
			InputStream is = ServerConnectionUtils.performGet(MOVIES_URL + "/" + movieId, null, null, null);
			return toMovie(answer(CommonUtils.convertStreamToString(is)));
		} catch (ConnectException e) {
			CommonUtils.logError(TAG, "[getMovie]: " + e.getMessage());
			throw new UnexpectedException();
		}
	}

	private static LinkedHashMap<String, String> fields(Movie movie, Account account, int serviceType) {
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("title", movie.getTitle());
		fields.put("description", movie.getDescription());
		fields.put("thumbnail", movie.getThumbnail());
		fields.put("privacyType", movie.getPrivacyType());
		fields.put("publicLevel", movie.getPublicLevel());
		Template template = movie.getTemplate();
		if (template != null) {
			fields.put("templateId", template.getId());
			fields.put("thumbnailFrame", template.getThumbnailFrame());
			fields.put("bgm", template.getBGMEmbededPath());
		}
		fields.put("serviceType", String.valueOf(serviceType));
		if (account != null) {
			fields.put("userId", account.getId());
			fields.put("userName", account.getUser());
		}
		return fields;
	}

	private static byte[] readTimeline(InputStream timeline) throws UnexpectedException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = timeline.read(buffer)) != -1) {
				data.write(buffer, 0, n);
			}
			timeline.close();
		} catch (IOException e) {
			CommonUtils.logError(TAG, "can't read the timeline: " + e.getMessage());
			throw new UnexpectedException();
		}
		return data.toByteArray();
	}

	private static byte[] multipartBody(Map<String, String> fields, byte[] timeline) throws UnexpectedException {
		byte[] line = EncodingUtils.getAsciiBytes("\r\n");
		byte[] prefix = EncodingUtils.getAsciiBytes("--");
		byte[] boundary = EncodingUtils.getAsciiBytes(BOUNDARY);
		byte[] disposition = EncodingUtils.getAsciiBytes("Content-Disposition: form-data; name=");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getValue() == null) {
					continue;
				}
				CommonUtils.writeBoundaryExtra(out, prefix, boundary, line);
				CommonUtils.writeContentTypeHeader(out, disposition, null, line,
						"\"" + field.getKey() + "\"", null);
				CommonUtils.writeData(out, line, field.getValue().getBytes("UTF-8"));
			}
			CommonUtils.writeBoundaryExtra(out, prefix, boundary, line);
			CommonUtils.writeContentTypeHeader(out, disposition, null, line,
					"\"timeline\"; filename=\"timeline.pctx\"", null);
			out.write(line);
			CommonUtils.writeContentTypeHeader(out, EncodingUtils.getAsciiBytes("Content-Type: "),
					EncodingUtils.getAsciiBytes("; charset="), line, "text/xml", "UTF-8");
			CommonUtils.writeData(out, line, timeline);
			out.write(prefix);
			out.write(boundary);
			out.write(prefix);
			out.write(line);
		} catch (IOException e) {
			throw new UnexpectedException();
		}
		return out.toByteArray();
	}

	/**
	 * POST a body and read the answer (the error body when the status is an error).
	 */
	private static String post(String url, String contentType, byte[] body)
			throws ConnectException, UnexpectedException {
		return CommonUtils.convertStreamToString(
				ServerConnectionUtils.performPost(contentType, url, null, null, null, body));
	}

	/**
	 * Parse an answer of the server.
	 * @throws ServerException with the server's message when the answer is an error
	 */
	private static JSONObject answer(String response) throws ServerException, UnexpectedException {
		JSONObject json;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {
			CommonUtils.logError(TAG, "not a json answer: " + response);
			throw new UnexpectedException();
		}
		if (json.has("error")) {
			throw new ServerException(json.optString("error"));
		}
		return json;
	}

	private static Movie toMovie(JSONObject json) {
		Movie movie = new Movie();
		movie.setId(json.optString("id"));
		movie.setTitle(json.optString("title"));
		movie.setDescription(json.optString("description"));
		movie.setThumbnail(json.optString("thumbnail"));
		movie.setPrivacyType(json.optString("privacyType"));
		movie.setPublicLevel(json.optString("publicLevel"));
		movie.setPublishDate(json.optString("publishDate"));
		movie.setUpdateDate(json.optString("updateDate"));
		movie.setViewingNum(json.optInt("viewingNum"));
		movie.setTimeLineContent(json.optString("timeLineContent"));

		User owner = new User();
		JSONObject ownerJson = json.optJSONObject("owner");
		if (ownerJson != null) {
			owner.setId(ownerJson.optString("id"));
			owner.setName(ownerJson.optString("name"));
			owner.setThumbnail(ownerJson.optString("thumbnail"));
		}
		movie.setOwner(owner);

		Template template = new Template();
		JSONObject templateJson = json.optJSONObject("template");
		if (templateJson != null) {
			template.setId(templateJson.optString("id"));
			template.setThumbnailFrame(templateJson.optString("thumbnailFrame"));
			template.setBGMEmbededPath(templateJson.optString("bgm"));
		}
		movie.setTemplate(template);
		return movie;
	}
}
