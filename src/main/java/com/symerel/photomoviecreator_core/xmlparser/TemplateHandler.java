/*
 * Rewrites a template XML document, as SAX reports it, into a timeline file at the given path,
 * copying chosen attributes and filling in user data. Material elements mapped to a photo receive
 * a sourceID, and each distinct photo also gets a Source entry. Those entries are collected in
 * mSourceList and written just before the closing Pict tag. Text elements take their text from the
 * timeline's text map, and BGM takes its path from the timeline's music settings or from a default
 * lookup. The writer is opened in the constructor, then flushed and closed when Pict ends, or
 * closed early when a write fails.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.content.Context;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TemplateHandler extends DefaultHandler {

	private static final String LOG_TAG = "Templatehandler";
	private static final String START_CLOSE_TAG = "</";
	/**
	 * Every opening and closing tag ends with CRLF; END_ELEMENT finishes a tag left open as a
	 * self-closing element.
	 */
	private static final String CLOSE_TAG = ">\r\n";
	private static final String END_ELEMENT = "/>\r\n";
	private static final String OPEN_TAG = "<";
	private ArrayList<Photo> mPhotos;
	/**
	 * Built up during parsing and written out only at the end of Pict, because Source entries are
	 * found one Material at a time.
	 */
	private StringBuffer mSourceList = new StringBuffer();
	/**
	 * Maps a photo's index in mPhotos to the sourceID it was first given, so that Materials
	 * showing the same photo share one Source.
	 */
	private HashMap<Integer, Integer> mPhotoSources = new HashMap<Integer, Integer>();
	/**
	 * Next sourceID to hand out; it starts at 1101100000 and goes up by one for each distinct
	 * photo.
	 */
	private int mCurrentId = 1101100000;
	private Template mTemplate;
	/**
	 * Material id to photo index in mPhotos.
	 */
	private HashMap<String, Integer> mMaterialPhotos;
	/**
	 * Text element id to the text to show.
	 */
	private HashMap<String, String> mTextIdValues;
	private String mMusicUrl;
	private int mMusicType;
	private int mServiceType;
	private Context mContext;
	private String mFilePath;
	private String mGroupType;
	/**
	 * Null when the output file could not be opened; startElement then writes nothing.
	 */
	BufferedWriter mBufferedWriter;

	/**
	 * Opening a FileWriter on filePath truncates any existing file. If opening fails, the error is
	 * only logged and mBufferedWriter stays null.
	 */
	public TemplateHandler(Context context, String filePath,
			ArrayList<Photo> photos, MovieUploader.TimeLineInfo timeLineInfo, int serviceType) {
		mPhotos = photos;
		mMaterialPhotos = timeLineInfo.materialPhotos;
		mTextIdValues = timeLineInfo.textIdValues;
		mTemplate = timeLineInfo.movie.getTemplate();
		mGroupType = timeLineInfo.mGroupType;
		mContext = context;
		mMusicUrl = timeLineInfo.musicUrl;		
		mMusicType = timeLineInfo.musicType;
		mServiceType = serviceType;
		mFilePath = filePath;
		//Creates file for writing
		File file = new File(filePath);
		try {
			FileWriter fileWriter = new FileWriter(file);
			mBufferedWriter = new BufferedWriter(fileWriter);
		} catch (IOException e) {
			CommonUtils.logError(LOG_TAG, "can't read file to save timeline.");
		}
	}

	/**
	 * Tab indentation follows element depth: one tab for Track and Template, two for Background,
	 * Text, Material, Information and BGM, three for Animations, four for the anime elements and
	 * five for Parameter. Attributes are copied by name, so one that is missing from the source is
	 * written as the text null.
	 */
	@Override
	public final void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (mBufferedWriter == null) {
			return;
		}
		try {
			if (localName.equals("Pict")) {
				mBufferedWriter.write(OPEN_TAG + localName);
				String value = attributes.getValue("frameCount");
				mBufferedWriter.write(" frameCount=\"" + value + "\"");
				value = attributes.getValue("duration");
				mBufferedWriter.write(" duration=\"" + value + "\"");
				// materialCount comes from the Template model, not from the source element.
				mBufferedWriter.write(" materialCount=\"" + mTemplate.getNumberMaterials() + "\"");
				mBufferedWriter.write(CLOSE_TAG);
			} else if (localName.equals("Track")) {
				mBufferedWriter.write("\t" + OPEN_TAG + localName);
				String value = attributes.getValue("id");
				mBufferedWriter.write(" id=\"" + value + "\"");
				mBufferedWriter.write(CLOSE_TAG);
			} else if (localName.equals("Background")) {
				mBufferedWriter.write("\t\t" + OPEN_TAG + localName);
				String value = attributes.getValue("id");
				mBufferedWriter.write(" id=\"" + value + "\"");
				value = attributes.getValue("start");
				mBufferedWriter.write(" start=\"" + value + "\"");
				value = attributes.getValue("end");
				mBufferedWriter.write(" end=\"" + value + "\"");
				value = attributes.getValue("color");
				mBufferedWriter.write(" color=\"" + value + "\"");
				mBufferedWriter.write(CLOSE_TAG);
			} else if (localName.equals("Text")) {
				mBufferedWriter.write("\t\t" + OPEN_TAG + localName);
				String id = attributes.getValue("id");
				mBufferedWriter.write(" id=\"" + id + "\"");
				String value = attributes.getValue("start");
				mBufferedWriter.write(" start=\"" + value + "\"");
				value = attributes.getValue("end");
				mBufferedWriter.write(" end=\"" + value + "\"");
				value = attributes.getValue("fontSize");
				mBufferedWriter.write(" fontSize=\"" + value + "\"");
				value = attributes.getValue("titleId");
				// titleId is written only when non-empty. textType takes priority over type, and
				// type is written only when textType is absent or empty.
				if (!TextUtils.isEmpty(value)) {
					mBufferedWriter.write(" titleId=\"" + value + "\"");					
				}
				value = attributes.getValue("textType");
				if (!TextUtils.isEmpty(value)) {
					mBufferedWriter.write(" textType=\"" + value + "\"");					
				} else {					
					value = attributes.getValue("type");
					if (!TextUtils.isEmpty(value)) {
						mBufferedWriter.write(" type=\"" + value + "\"");
					}
				}
				// An id with no entry in mTextIdValues gives text="". Non-empty text is
				// URL-encoded, so quotes and angle brackets cannot break the attribute.
				String textValue = "";
				if (mTextIdValues.containsKey(id)){
					textValue = mTextIdValues.get(id);					
				}
				if(!TextUtils.isEmpty(textValue)){
					textValue = URLEncoder.encode(textValue);
				}
				mBufferedWriter.write(" text=\"" + textValue + "\"");
				value = attributes.getValue("fontColor");
				mBufferedWriter.write(" fontColor=\"" + value + "\"");
				value = attributes.getValue("horizontalAlignment");
				mBufferedWriter.write(" horizontalAlignment=\"" + value + "\"");
				value = attributes.getValue("verticalAlignment");
				mBufferedWriter.write(" verticalAlignment=\"" + value + "\"");
				mBufferedWriter.write(CLOSE_TAG);
			} else if (localName.equals("Material")) {
				mBufferedWriter.write("\t\t" + OPEN_TAG + localName);
				String id = attributes.getValue("id");
				mBufferedWriter.write(" id=\"" + id + "\"");
				String value = attributes.getValue("start");
				mBufferedWriter.write(" start=\"" + value + "\"");
				value = attributes.getValue("end");
				mBufferedWriter.write(" end=\"" + value + "\"");
				value = attributes.getValue("ready");
				mBufferedWriter.write(" ready=\"" + value + "\"");
				value = attributes.getValue("textID");
				mBufferedWriter.write(" textID=\"" + value + "\"");

				// A non-empty fix attribute is copied and no sourceID is written. A Material whose
				// id is not in mMaterialPhotos gets neither attribute.
				value = attributes.getValue("fix");
				if (!TextUtils.isEmpty(value)) {
					mBufferedWriter.write(" fix=\"" + value + "\"");					
				} else {
					if (mMaterialPhotos.containsKey(id)){
						int photoPos=mMaterialPhotos.get(id);
						// Example: materials m1 and m3 mapped to photo 0 and m2 mapped to photo 2,
						// seen in the order m1, m2, m3, get sourceIDs 1101100000, 1101100001 and
						// 1101100000, and only two Source entries are added.
						if(!mPhotoSources.containsKey(photoPos)){
							mPhotoSources.put(photoPos, mCurrentId);
							mBufferedWriter.write(" sourceID=\"" + mCurrentId + "\"");
							addToSourceList(mCurrentId,mMaterialPhotos.get(id));
							mCurrentId++;
						}else {
							mBufferedWriter.write(" sourceID=\"" + mPhotoSources.get(photoPos) + "\"");
						}
					}
				}
				mBufferedWriter.write(CLOSE_TAG);
			} else if (localName.equals("Animations")) {
				mBufferedWriter.write("\t\t\t" + OPEN_TAG + localName
						+ CLOSE_TAG);
			} else if (localName.equals("OpacityAnime")
					|| localName.equals("ZoomAnime")
					|| localName.equals("RotateAnime")
					|| localName.equals("MoveXAnime")
					|| localName.equals("MoveYAnime")
					|| localName.equals("AnchorXAnime")
					|| localName.equals("AnchorYAnime")) {
				mBufferedWriter.write("\t\t\t\t" + OPEN_TAG + localName + CLOSE_TAG);
			} else if (localName.equals("Parameter")) {
				// Parameter, Information and BGM are left open here; endElement finishes each of
				// them with END_ELEMENT.
				mBufferedWriter.write("\t\t\t\t\t" + OPEN_TAG + localName);
				String value = attributes.getValue("point");
				mBufferedWriter.write(" point=\"" + value + "\"");
				value = attributes.getValue("value");
				mBufferedWriter.write(" value=\"" + value + "\"");
			} else if (localName.equals("Template")) {
				mBufferedWriter.write("\t" + OPEN_TAG + localName);
				String value = attributes.getValue("id");
				mBufferedWriter.write(" id=\"" + value + "\"");
				value = attributes.getValue("thumbnail");
				mBufferedWriter.write(" thumbnail=\"" + value + "\"");
				value = attributes.getValue("categoryID");
				mBufferedWriter.write(" categoryID=\"" + value + "\"");
				value = attributes.getValue("defaultTotalFrame");
				mBufferedWriter.write(" defaultTotalFrame=\"" + value + "\"");
				value = attributes.getValue("defaultDuration");
				mBufferedWriter.write(" defaultDuration=\"" + value + "\"");
				value = attributes.getValue("thumbnailFrame");
				mBufferedWriter.write(" thumbnailFrame=\"" + value + "\"");
				value = attributes.getValue("playerFrame");
				mBufferedWriter.write(" playerFrame=\"" + value + "\"");
				value = attributes.getValue("detailFrame");
				mBufferedWriter.write(" detailFrame=\"" + value + "\"");
				value = attributes.getValue("titleFontColor");
				mBufferedWriter.write(" titleFontColor=\"" + value + "\"");
				value = attributes.getValue("descriptionFontColor");
				mBufferedWriter.write(" descriptionFontColor=\"" + value + "\"");
				mBufferedWriter.write(CLOSE_TAG);
			} else if (localName.equals("Information")) {
				mBufferedWriter.write("\t\t" + OPEN_TAG + localName);
				String value = attributes.getValue("language");
				mBufferedWriter.write(" language=\"" + value + "\"");
				value = attributes.getValue("title");
				// Only the Information texts go through escapeXml; the other copied attributes are
				// written exactly as received.
				mBufferedWriter.write(" title=\"" + escapeXml(value) + "\"");
				value = attributes.getValue("categoryTitle");
				mBufferedWriter.write(" categoryTitle=\"" + escapeXml(value) + "\"");
				value = attributes.getValue("description");
				mBufferedWriter.write(" description=\"" + escapeXml(value) + "\"");
				value = attributes.getValue("BGMTitle");
				mBufferedWriter.write(" BGMTitle=\"" + escapeXml(value) + "\"");
				value = attributes.getValue("BGMDescription");
				mBufferedWriter.write(" BGMDescription=\"" + escapeXml(value) + "\"");
			} else if (localName.equals("BGM")) {
				mBufferedWriter.write("\t\t" + OPEN_TAG + localName);
				String value = "";
				// When musicType is 0 and serviceType is -1, mMusicUrl is used. When musicType is
				// 0 and any other service is set, PiCsService supplies a default BGM for this file
				// path. Any other musicType uses mMusicUrl. A null result is written as an empty
				// path.
				if (mMusicType == 0){
					if (mServiceType == -1){
						value = mMusicUrl;
					} else {
						PiCsService picsService = new PiCsService(mContext);
						value = picsService.getDefaultBGM(mFilePath);
					}					
				} else {
					value = mMusicUrl;
				}
				if (value == null) {
					value = "";
				}
				mBufferedWriter.write(" embededPath=\"" + value + "\"");
				value = attributes.getValue("remotePath");
				mBufferedWriter.write(" remotePath=\"" + value + "\"");
			}

		} catch (Exception e) {
			// The exception is not rethrown, so SAX parsing continues after the writer is closed.
			if (mBufferedWriter != null) {
				try {
					mBufferedWriter.close();
				} catch (IOException e1) {
					CommonUtils.logError(LOG_TAG,
							"Can't close the writer write the timeline.");
				}
			}
		}
	}

	/**
	 * Null passes through unchanged; any other value gets HTML entity escaping from
	 * TextUtils.htmlEncode.
	 */
	private static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Appends one self-closing Source element for photo index i under the given id, opening the
	 * SourceList element on the first call. The matching SourceList close is added in endElement.
	 */
	private void addToSourceList(int currentId, int i) {

		if (TextUtils.isEmpty(mSourceList)) {
			mSourceList.append("\t" + OPEN_TAG + "SourceList");
			mSourceList.append(" title=\"Saved Pictures\"");
			mSourceList.append(" groupType=\"" + mGroupType + "\"");
			mSourceList.append(CLOSE_TAG);
		}
		mSourceList.append("\t\t" + OPEN_TAG + "Source");
		mSourceList.append(" id=\"" + currentId + "\"");
		// i comes from mMaterialPhotos, so it has to be a valid index into mPhotos.
		Photo photo = mPhotos.get(i);
		mSourceList.append(" width=\"" + photo.getWidth() +"\"");
		mSourceList.append(" height=\"" + photo.getHeight() +"\"");
		mSourceList.append(" date=\"" + photo.getTakenDate() +"\"");
		String orinalUrl = photo.getContent();
		String thumbUrl = photo.getThumbnail();
		String localPath = photo.getLocalContent();
		// localPath, thumbnailURL and originalURL are each URL-encoded when non-empty and written
		// as an empty attribute otherwise, so all three attributes are written for every Source.
		if (!TextUtils.isEmpty(localPath)) {
			localPath = URLEncoder.encode(localPath);
		}		
		if (!TextUtils.isEmpty(localPath)) {
			mSourceList.append(" localPath=\"" + localPath +"\"");
		} else {
			mSourceList.append(" localPath=\"\"");
		}		
		if (!TextUtils.isEmpty(thumbUrl)) {
			thumbUrl = URLEncoder.encode(thumbUrl);
		}		
		if (!TextUtils.isEmpty(thumbUrl)) {
			mSourceList.append(" thumbnailURL=\"" + thumbUrl +"\"");
		} else {
			mSourceList.append(" thumbnailURL=\"\"");
		}		
		if (!TextUtils.isEmpty(orinalUrl)) {
			orinalUrl = URLEncoder.encode(orinalUrl);
		}		
		if (!TextUtils.isEmpty(orinalUrl)) {
			mSourceList.append(" originalURL=\"" + orinalUrl +"\"");
		} else {
			mSourceList.append(" originalURL=\"\"");
		}
		// fbID is written without encoding, and as an empty attribute when it is null or empty.
		String fbID = photo.getFacebookId();
		if (!TextUtils.isEmpty(fbID)) {
			CommonUtils.logDebug(LOG_TAG, "fbID==" + fbID);
			mSourceList.append(" fbID=\"" + fbID + "\"");
		} else {
			CommonUtils.logDebug(LOG_TAG, "fbID==null");
			mSourceList.append(" fbID=\"\"");
		}
		mSourceList.append(END_ELEMENT);
	}

	/**
	 * Closing tags use the same indentation as their opening tags in startElement. Parameter,
	 * Information and BGM instead get END_ELEMENT to finish their still-open start tag.
	 */
	@Override
	public final void endElement(String uri, String localName, String qName)
			throws SAXException {

		try {
			if (localName.equals("Parameter") || localName.equals("Information") || localName.equals("BGM")) {
				mBufferedWriter.write(END_ELEMENT);
			} else if (localName.equals("Pict")) {
				// SourceList is closed only when at least one Source was added, so a template with
				// no photo materials writes no SourceList.
				if (mSourceList.length() > 0) {
					mSourceList.append("\t" + START_CLOSE_TAG + "SourceList" + CLOSE_TAG);					
				}
				mBufferedWriter.write(mSourceList.toString());	
				mBufferedWriter.write(START_CLOSE_TAG + localName + CLOSE_TAG);
				// The end of Pict completes the file: the writer is flushed and then closed.
				mBufferedWriter.flush();
				mBufferedWriter.close();
			} else if (localName.equals("Track") || localName.equals("Template")) {
				mBufferedWriter.write("\t" + START_CLOSE_TAG + localName + CLOSE_TAG);
			} else if (localName.equals("Background") || localName.equals("Text") || localName.equals("Material")){
				mBufferedWriter.write("\t\t" + START_CLOSE_TAG + localName + CLOSE_TAG);
			} else if (localName.equals("Animations")){
				mBufferedWriter.write("\t\t\t" + START_CLOSE_TAG + localName + CLOSE_TAG);
			} else if (localName.equals("OpacityAnime")
					|| localName.equals("ZoomAnime")
					|| localName.equals("RotateAnime")
					|| localName.equals("MoveXAnime")
					|| localName.equals("MoveYAnime")
					|| localName.equals("AnchorXAnime")
					|| localName.equals("AnchorYAnime")) {
				mBufferedWriter.write("\t\t\t\t" + START_CLOSE_TAG + localName + CLOSE_TAG);
			} else if (localName.equals("Information")) {
			}
		} catch (Exception e) {
			if (mBufferedWriter != null) {
				try {
					mBufferedWriter.close();
				} catch (IOException e1) {
					CommonUtils.logError(LOG_TAG,
							"Don't close the writer write the timeline.");
				}
			}
		}
	}
}
