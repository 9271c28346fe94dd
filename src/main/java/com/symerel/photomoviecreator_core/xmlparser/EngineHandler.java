/*
 * Builds the given Movie from a movie description XML read through SAX callbacks: a list of
 * animation sets (one per Background, Text or Material element, each tagged with the most recent
 * Track id), the Template with its localized texts, and, in timeline mode, Photo objects from
 * Source elements. startElement dispatches on the element name. The *Anime start tags raise flags
 * so that each nested Parameter goes to the matching create method, which opens, completes or
 * chains animations inside the last set; endElement lowers those flags. Order matters: Pict must
 * come first, a Track before the elements that use it, and Text and Material before the Sources
 * whose captions they supply.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.engine.animation.AnimationSet;
import com.symerel.photomoviecreator_core.engine.animation.FadeAnimation;
import com.symerel.photomoviecreator_core.engine.animation.RotateAnimation;
import com.symerel.photomoviecreator_core.engine.animation.ScaleAnimation;
import com.symerel.photomoviecreator_core.engine.animation.TranslateAnimation;
import com.symerel.photomoviecreator_core.engine.view.BackgroundView;
import com.symerel.photomoviecreator_core.engine.view.PhotoView;
import com.symerel.photomoviecreator_core.engine.view.TextView;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EngineHandler extends DefaultHandler {
	private static final String TAG_LOG = "EngineHandler";

	/**
	 * Multiplier that turns a percentage value into a fraction, so an opacity, zoom or move value
	 * of 50 becomes 0.5.
	 */
	private static final float PERCENT = 0.01f;
	/**
	 * Divisor for rotation parameter values, so a value of 9000 is passed on as 90.
	 */
	private static final int CONVERT_TO_REAL_DEGREE = 100;

	/**
	 * Replaced by the constructor argument; every animation set, track id and the template are
	 * stored on this object.
	 */
	private Movie mMovie = new Movie();

	/**
	 * Width of parent
	 */
	private int mParentWith = 0;
	/**
	 * Height of parent
	 */
	private int mParentHeight = 0;

	/**
	 * Each flag is set by the matching *Anime start tag and cleared by its end tag; a Parameter
	 * goes to the first raised flag in the order opacity, zoom, rotate, move X, move Y.
	 */
	private boolean mInOpacityAnime = false;
	private boolean mInZoomAnime = false;
	private boolean mInRotateAnime = false;
	private boolean mInMoveXAnime = false;
	private boolean mInMoveYAnime = false;

	private boolean mInTemplate = false;
	/**
	 * mFirstCreateNewTypeAnime stays true from an *Anime start tag until its second Parameter,
	 * which completes the first animation; mIsFirstParameter stays true until the first Parameter
	 * has opened one. After both are false, each further Parameter chains a new animation.
	 */
	private boolean mFirstCreateNewTypeAnime = false;
	/**
	 * Counts Material elements without a "fix" attribute; its current value becomes the material's
	 * entry in mPhotosIndex, and the total becomes the template's photo count when Pict ends.
	 */
	private int mNumberPhotosOfTemplate = 0;
	/**
	 * Counts every Material start tag, fixed or not, including ones the create method skips;
	 * written to the template as its material count.
	 */
	private int mNumberMaterial = 0;

	private boolean mIsFirstParameter = false;
	/**
	 * True only when the constructor received a photo list; it enables reading text content, the
	 * caption maps and the parsing of Source elements.
	 */
	private boolean mIsTimeLine = false;
	private ArrayList<Photo> mPhotos;
	/**
	 * Source id to caption text id, filled from Material elements carrying both sourceID and
	 * textID; the first material seen for a source wins.
	 */
	private HashMap<String, String> mPhotoCaptions;
	/**
	 * Caption text id to decoded caption text, filled from Text elements whose textType is
	 * "Caption"; the first text with a given id wins.
	 */
	private HashMap<String, String> mCaptions;

	/**
	 * Distinct source id to a sequential position taken from mCountPhoto, so repeated sources
	 * share one position.
	 */
	private HashMap<String, Integer> mSourceIdPos;
	/**
	 * The caller's list, filled in place: each Background, Text or Material that creates a set
	 * appends one entry, so entries appended during this parse run in step with the appended sets.
	 */
	private ArrayList<Integer> mPhotosIndex;
	/**
	 * The caller's map, filled in place: a material's textID maps to the index of that material's
	 * entry in mPhotosIndex.
	 */
	private HashMap<String, Integer> mCapitonMaterial;

	/**
	 * Used together to format a Source's epoch-millisecond "date" as "yyyy-MM-dd HH:mm:ss" text.
	 */
	private SimpleDateFormat mDateFormat;
	private Calendar mCalendar;

	/**
	 * Compared with each Information element's language to pick the template texts to keep.
	 */
	private String mDeviceLanguague;

	/**
	 * While either flag is raised, a Parameter changes rotate anchors instead of creating
	 * animations; these flags are checked before the *Anime flags.
	 */
	private boolean mInAnchorX = false;
	private boolean mInAnchorY = false;

	/**
	 * Next position handed out to a newly seen source id.
	 */
	private int mCountPhoto = 0;

	/**
	 * Keeps references to the caller's movie, list, map and photo list, so all results are visible
	 * to the caller after parsing.
	 */
	public EngineHandler(Movie movie, ArrayList<Integer> photosIndex, int parentWith, int parentHeight,
			HashMap<String, Integer> captionMaterial, ArrayList<Photo> photos) {
		super();
		mMovie = movie;
		mPhotosIndex = photosIndex;
		mParentWith = parentWith;
		mParentHeight = parentHeight;
		mPhotos = photos;
		// A non-null photo list switches timeline mode on. With null, the three maps stay null and
		// Source elements are ignored.
		if (mPhotos != null) {
			mIsTimeLine = true;
			mPhotoCaptions = new HashMap<String, String>();
			mCaptions = new HashMap<String, String>();
			mSourceIdPos = new HashMap<String, Integer>();
		}

		mCapitonMaterial = captionMaterial;

		// No locale or time zone is given, so the device defaults are used for the formatted
		// dates.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mCalendar = new GregorianCalendar();
		mDeviceLanguague = Locale.getDefault().getLanguage();

	}

	/**
	 * This will be called when reaching the tags in the XML, it takes care of
	 * create our objects
	 * 
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 * @return void
	 * @exception SAXException
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// While EngineParser reports a forced pause every start tag is skipped, although end tags
		// are still handled.
		if (EngineParser.getForcePauseStatus()) {
			return;
		}
		// Pict replaces the animation and track lists, discarding sets from any earlier Pict; its
		// duration is stored as the raw string.
		if (localName.equals("Pict")) {
			mMovie.setAnimations(new ArrayList<AnimationSet>());
			mMovie.setTrackIds(new ArrayList<String>());
			mMovie.setDuration(attributes.getValue("duration"));
		} else if (localName.equals("Track")) {
			String id = attributes.getValue("id");
			// The create methods tag each new set with the last id in this list, so a Track must
			// precede them or the lookup at index size - 1 throws.
			mMovie.getTrackIds().add(id);
		} else if (localName.equals("Background")) {
			createBackgroundAnime(attributes);
		} else if (localName.equals("Text")) {
			createTextAnime(attributes);
		} else if (localName.equals("Material")) {
			// Counted before the create call, so the count includes materials the create method
			// skips.
			mNumberMaterial += 1;
			createMaterialAnime(attributes);
		} else if (localName.equals("Animations")) {

		} else if (localName.equals("Parameter")) {
			// Anchor parameters act on the most recent set only and never create animations.
			if(mInAnchorX || mInAnchorY){
				String pointS = attributes.getValue("point");
				// Points are scaled by 1000/30, e.g. point 15 becomes 500.
				long point = Long.parseLong(pointS) * 1000L / 30L;
				String value = attributes.getValue("value");
				AnimationSet anime = new AnimationSet();
				if (mMovie != null && mMovie.getAnimations() != null) {
					if (!EngineParser.getForcePauseStatus()) {
						anime = mMovie.getAnimations().get(mMovie.getAnimations().size() - 1);
					}
				}
				if(anime != null){
					for(int i = 0; i < anime.getNumberChild(); i++){
						Animation animation = anime.getAnimations().get(i);
						// Every rotate animation in the set that starts at or after the point gets
						// the anchor; a value of 50 becomes 0.5.
						if(animation.getType() == Animation.ROTATE_TYPE && animation.getOffsetStart() >= point){
							if(mInAnchorX){
								((RotateAnimation) animation).setAnchorX(Float.parseFloat(value) / 100);
							}else{
								((RotateAnimation) animation).setAnchorY(Float.parseFloat(value) / 100);
							}
						}
					}
				}
				// Returning here keeps anchor parameters away from the create methods even if an
				// *Anime flag is also raised.
				return;
			}
			if (mInOpacityAnime) {
				crateOpacityAnime(attributes);
			} else if (mInZoomAnime) {
				createZoomAnime(attributes);
			} else if (mInRotateAnime) {
				createRotateAnime(attributes);
			} else if (mInMoveXAnime) {
				createMoveXAnime(attributes);
			} else if (mInMoveYAnime) {
				createMoveYAnime(attributes);
			}

		} else if (localName.equals("OpacityAnime")) {
			// Re-arming both flags makes the first Parameter of this block open a new animation
			// instead of chaining onto the previous block's animation.
			mInOpacityAnime = true;
			mFirstCreateNewTypeAnime = true;
			mIsFirstParameter = true;
		} else if (localName.equals("ZoomAnime")) {
			mInZoomAnime = true;
			mFirstCreateNewTypeAnime = true;
			mIsFirstParameter = true;
		} else if (localName.equals("RotateAnime")) {
			mInRotateAnime = true;
			mFirstCreateNewTypeAnime = true;
			mIsFirstParameter = true;
		} else if (localName.equals("MoveXAnime")) {
			mInMoveXAnime = true;
			mFirstCreateNewTypeAnime = true;
			mIsFirstParameter = true;

		} else if (localName.equals("MoveYAnime")) {
			mInMoveYAnime = true;
			mFirstCreateNewTypeAnime = true;
			mIsFirstParameter = true;

		} else if (localName.equals("Template")) {
			// The template is created on the start tag so that Information and BGM can fill it;
			// absent attributes are stored as null by SAX getValue.
			mInTemplate = true;
			Template template = new Template();
			mMovie.setTemplate(template);
			String id = attributes.getValue("id");
			template.setId(id);
			id = attributes.getValue("thumbnail");
			template.setThumbnail(id);
			id = attributes.getValue("categoryID");
			template.setCategoryId(id);
			id = attributes.getValue("thumbnailFrame");
			template.setThumbnailFrame(id);
			id = attributes.getValue("playerFrame");
			template.setPlayerFrame(id);
			id = attributes.getValue("detailFrame");
			template.setDetailFrame(id);
			id = attributes.getValue("titleFontColor");
			template.setTitleFontColor(id);
			id = attributes.getValue("descriptionFontColor");
			template.setDescriptionFontColor(id);
		} else if (localName.equals("Information")) {
			if (mInTemplate) {
				Template template = mMovie.getTemplate();

				String id = attributes.getValue("language");
				String templateLanguage = id;
				// Only an Information block whose language matches the device per CommonUtils is
				// applied; if several match, the last one wins.
				if (CommonUtils.isSameLangueTempateAndDevice(templateLanguage, mDeviceLanguague)) {
					id = attributes.getValue("title");
					template.setTitle(id);
					id = attributes.getValue("description");
					template.setDescription(id);
					id = attributes.getValue("categoryTitle");
					template.setCategoryTitle(id);
					id = attributes.getValue("BGMTitle");
					template.setBGMTitle(id);
					id = attributes.getValue("BGMDescription");
					template.setBGMDescription(id);
				}
			}

		} else if (localName.equals("AnchorXAnime")){
			mInAnchorX = true;
		} else if (localName.equals("AnchorYAnime")){
			mInAnchorY = true;
		} else if (localName.equals("BGM")) {
			// Uses the template created by an earlier Template element; an empty or absent
			// embededPath leaves the previous value.
			Template template = mMovie.getTemplate();
			if (!TextUtils.isEmpty(attributes.getValue("embededPath"))) {
				template.setBGMEmbededPath(attributes.getValue("embededPath"));
			}
		} else if (mIsTimeLine && localName.equals("SourceList")) {

		} else if (mIsTimeLine && localName.equals("Source")) {
			// Each Source becomes a selected Photo appended to the caller's list.
			Photo photo = new Photo();
			String value = attributes.getValue("id");
			photo.setId(value);

			value = attributes.getValue("width");
			// Missing width or height leaves 0; a non-numeric value throws NumberFormatException.
			int w = 0;
			if (!TextUtils.isEmpty(value)) {
				w = Integer.parseInt(value);
			}
			photo.setWidth(w);

			value = attributes.getValue("height");
			int h = 0;
			if (!TextUtils.isEmpty(value)) {
				h = Integer.parseInt(value);
			}
			photo.setHeight(h);

			// The date is required: it is parsed as epoch milliseconds, and a missing or
			// non-numeric value throws NumberFormatException.
			value = attributes.getValue("date");
			long time = Long.parseLong(value);
			mCalendar.setTimeInMillis(time);
			value = mDateFormat.format(mCalendar.getTime());
			photo.setTakenDate(value);

			value = attributes.getValue("thumbnailURL");
			if (!TextUtils.isEmpty(value)) {
				// Only non-empty values are URL-decoded; an absent attribute stays null.
				value = URLDecoder.decode(value);
			}
			photo.setThumbnail(value);

			value = attributes.getValue("originalURL");
			if (!TextUtils.isEmpty(value)) {
				value = URLDecoder.decode(value);
			}
			photo.setContent(value);

			value = attributes.getValue("localPath");
			if (!TextUtils.isEmpty(value)) {
				value = URLDecoder.decode(value);
			}
			photo.setLocalContent(value);
			photo.setSelected(1);
			// A content address that CommonUtils does not accept as a valid URL marks the photo
			// "public"; a valid one marks it "private".
			if (!CommonUtils.isValidURL(photo.getContent())) {
				photo.setPublicLevel("public");
			} else {
				photo.setPublicLevel("private");
			}
			// Caption lookup goes source id to caption id to caption text, so it only finds
			// captions from Material and Text elements parsed before this Source.
			if (mPhotoCaptions.containsKey(photo.getId())) {
				String captionId = mPhotoCaptions.get(photo.getId());
				if (mCaptions.containsKey(captionId)) {
					photo.setCaption(mCaptions.get(captionId));
				}
			}
			mPhotos.add(photo);
		}
	}

	/**
	 * Create text of anime
	 * 
	 * @param attributes
	 *            -information of text
	 */
	private void createTextAnime(Attributes attributes) {
		// Skipped when no Pict has started or during a forced pause, so neither a set nor a
		// mPhotosIndex entry is added.
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			AnimationSet newAnime = new AnimationSet();
			ArrayList<String> trackIds = mMovie.getTrackIds();
			newAnime.setTrackID(trackIds.get(trackIds.size() - 1));
			String id = attributes.getValue("id");
			newAnime.setID(id);
			String text = "";
			// Text content is read only in timeline mode; otherwise the view starts with an empty
			// string.
			if (mIsTimeLine) {
				text = attributes.getValue("text");
				if (!TextUtils.isEmpty(text)) {
					text = URLDecoder.decode(text);
				}
			}
			String textValue = text;
			TextView textView = new TextView(text);

			text = attributes.getValue("textType");
			// textType is preferred. Its "Main Title" match ignores case, while the fallback
			// "type" attribute must match exactly.
			if (!TextUtils.isEmpty(text)) {
				newAnime.setNote(text);
				if ("Main Title".equalsIgnoreCase(text)) {
					textView.setContent(mMovie.getTitle());
				}
				// Only "Caption" texts add -1 and feed mCaptions; every other text adds -2.
				if (TextUtils.equals(text, "Caption")) {
					mPhotosIndex.add(-1);
					if (mIsTimeLine && !mCaptions.containsKey(id)) {
						mCaptions.put(id, textValue);
					}

				} else {
					mPhotosIndex.add(-2);
				}
			} else {
				text = attributes.getValue("type");
				newAnime.setNote(text);
				if (TextUtils.equals(text, "Main Title")) {

					textView.setContent(mMovie.getTitle());
				}
				mPhotosIndex.add(-2);
			}

			text = attributes.getValue("font");
			textView.setFamily(text);

			// The default size, 30 times the pixel density, is set on the view only when fontSize
			// is present, but it always feeds the Bottom alignment below. For example, fontSize 20
			// at density 2 gives 40.
			int size = (int) (30 * Constants.PIXEL_DENSITY);
			text = attributes.getValue("fontSize");
			if (!TextUtils.isEmpty(text)) {
				size = (int) (Integer.parseInt(text) * Constants.PIXEL_DENSITY);
				if (EngineParser.getAutoMovieStatus()) {
					textView.setSize(size);
				} else {
					textView.setSize(size);
				}
			}

			text = attributes.getValue("fontColor");
			if (!TextUtils.isEmpty(text)) {
				// Color.parseColor throws IllegalArgumentException for an unrecognized color
				// string.
				textView.setColor(Color.parseColor(text));
			}
			newAnime.setDrawingView(textView);

			// Start and end are scaled by 1000/30, e.g. start 30 and end 120 give offset 1000 and
			// duration 3000. If only end is present, start counts as 0.
			long start = 0;
			long end = 0;
			text = attributes.getValue("start");
			if (!TextUtils.isEmpty(text)) {
				start = Long.valueOf(text);
				newAnime.setOffsetStart(start * 1000L / 30L);
			}
			text = attributes.getValue("end");
			if (!TextUtils.isEmpty(text)) {
				end = Long.valueOf(text);
				newAnime.setDuration((end - start) * 1000L / 30L);
			}

			// Defaults to the parent's centre with centred text. Left and Right move x to an edge
			// and switch the paint alignment to match.
			Paint.Align newAlign = Paint.Align.CENTER;
			float x = mParentWith / 2f;
			float y = mParentHeight / 2f;
			text = attributes.getValue("horizontalAlignment");
			if (TextUtils.equals(text, "Left")) {
				x = 0;
				newAlign = Paint.Align.LEFT;
			} else if (TextUtils.equals(text, "Right")) {
				x = mParentWith;
				newAlign = Paint.Align.RIGHT;
			}

			text = attributes.getValue("verticalAlignment");
			if (TextUtils.equals(text, "Top")) {
				y = 0;
			} else if (TextUtils.equals(text, "Bottom")) {
				// Bottom places y one font size above the parent's bottom, e.g. height 1080 and
				// size 60 give 1020.
				y = mParentHeight - size;
			}
			textView.setAlign(newAlign);

			newAnime.getCoordinates().setX(x, 2);
			newAnime.getCoordinates().setY(y, 2);

			if (mMovie != null && mMovie.getAnimations() != null) {
				mMovie.getAnimations().add(newAnime);
			}
		}
	}

	/**
	 * Create material of anime
	 * 
	 * @param attributes
	 *            -information of material
	 */
	private void createMaterialAnime(Attributes attributes) {
		// Same guard as the text creator: no set and no mPhotosIndex entry when it fails.
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			AnimationSet newAnime = new AnimationSet();
			ArrayList<String> trackIds = mMovie.getTrackIds();
			newAnime.setTrackID(trackIds.get(trackIds.size() - 1));
			newAnime.setID(attributes.getValue("id"));

			// The PhotoView starts without an image.
			PhotoView photoView = new PhotoView(null);
			newAnime.setDrawingView(photoView);

			String start = attributes.getValue("start");
			long offsetStart = 0;
			if (!TextUtils.isEmpty(start)) {
				offsetStart = Long.valueOf(start);
				newAnime.setOffsetStart(offsetStart * 1000L / 30L);
			}

			String end = attributes.getValue("end");
			if (!TextUtils.isEmpty(end)) {
				newAnime.setDuration((Long.valueOf(end) - offsetStart) * 1000L / 30L);
			}

			// Unlike start and end, ready is stored without the 1000/30 scaling.
			String ready = attributes.getValue("ready");
			if (!TextUtils.isEmpty(ready)) {
				long readyStart = Long.valueOf(ready);
				newAnime.setReadyStart(readyStart);
			}

			// A fixed material adds -3; otherwise it takes the next template photo number,
			// starting at 0, since the counter is post-incremented.
			start = attributes.getValue("fix");
			if (!TextUtils.isEmpty(start)) {
				newAnime.setFixMaterial(start);
				mPhotosIndex.add(-3);
			} else {
				mPhotosIndex.add(mNumberPhotosOfTemplate++);
			}

			start = attributes.getValue("textID");
			if (!TextUtils.isEmpty(start)) {
				// Stores the index of the entry just appended, i.e. this material's position in
				// mPhotosIndex.
				mCapitonMaterial.put(start, mPhotosIndex.size() - 1);
				newAnime.setNote(start);
			}

			String captionId = start;

			// In timeline mode a sourceID replaces the entry just appended with that source's
			// position. For example, sources A, B, A give 0, 1, 0.
			if (mIsTimeLine) {
				start = attributes.getValue("sourceID");
				if (!TextUtils.isEmpty(start)) {
					if (!mPhotoCaptions.containsKey(start)) {
						mPhotoCaptions.put(start, captionId);
					}
					if (!mSourceIdPos.containsKey(start)) {
						mSourceIdPos.put(start, mCountPhoto++);
					}
					if (mPhotosIndex.size() - 1 >= 0) {
						mPhotosIndex.set(mPhotosIndex.size() - 1, mSourceIdPos.get(start));
					}
				}
			}

			// Materials start at the parent's centre; moves and zooms are applied by the
			// animations in their set.
			newAnime.getCoordinates().setX(mParentWith / 2f, 2);
			newAnime.getCoordinates().setY(mParentHeight / 2f, 2);

			if (mMovie != null && mMovie.getAnimations() != null) {
				mMovie.getAnimations().add(newAnime);
			}
		}
	}

	/**
	 * Create background of anime
	 * 
	 * @param attributes
	 *            -information about background
	 */
	private void createBackgroundAnime(Attributes attributes) {
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			// Background adds -4 before building its set; the color string is parsed only when
			// present.
			mPhotosIndex.add(-4);
			AnimationSet newAnime = new AnimationSet();
			ArrayList<String> trackIds = mMovie.getTrackIds();
			newAnime.setTrackID(trackIds.get(trackIds.size() - 1));
			newAnime.setID(attributes.getValue("id"));

			BackgroundView backgroundView = new BackgroundView();
			newAnime.setDrawingView(backgroundView);

			String start = attributes.getValue("start");
			long offsetStart = 0;
			if (!TextUtils.isEmpty(start)) {
				offsetStart = Long.valueOf(start);
				newAnime.setOffsetStart(offsetStart * 1000L / 30L);
			}

			String end = attributes.getValue("end");
			if (!TextUtils.isEmpty(end)) {
				newAnime.setDuration((Long.valueOf(end) - offsetStart) * 1000L / 30L);
			}

			String color = attributes.getValue("color");
			if (!TextUtils.isEmpty(color)) {
				backgroundView.setColor(Color.parseColor(color));
			}

			if (mMovie != null && mMovie.getAnimations() != null) {
				mMovie.getAnimations().add(newAnime);
			}
		}
	}

	/**
	 * Create opacity of anime
	 * 
	 * @param attributes
	 *            -information about opacity
	 */
	private void crateOpacityAnime(Attributes attributes) {
		// Opacity values are percentages, e.g. 100 becomes alpha 1.0; a Parameter without a value
		// is ignored.
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			String point = attributes.getValue("point");
			String value = attributes.getValue("value");
			if (!TextUtils.isEmpty(value)) {
				float alpha = Float.valueOf(value) * PERCENT;
				AnimationSet anime = new AnimationSet();
				if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
					anime = mMovie.getAnimations().get(mMovie.getAnimations().size() - 1);
				} else {
					return;
				}
				// For points 0, 30, 60 with values 0, 100, 50: the first opens a fade at offset 0
				// from 0.0, the second sets duration 1000 and target 1.0, and the third chains a
				// fade at offset 1001 from 1.0 with duration 2000 - 1001 = 999 to 0.5.
				if (mFirstCreateNewTypeAnime) {
					if (mIsFirstParameter) {
						FadeAnimation newAnimation = new FadeAnimation();
						if (!TextUtils.isEmpty(point)) {
							newAnimation.setOffsetStart(Long.valueOf(point) * 1000L / 30L);
						}
						newAnimation.setFromAlpha(alpha);
						anime.add(newAnimation);

						mIsFirstParameter = false;
					} else {
						// Relies on the set's last animation being the fade this block opened; any
						// other type there throws ClassCastException.
						FadeAnimation newAnimation = (FadeAnimation) anime.getLastAnimation();
						if (!TextUtils.isEmpty(point)) {
							long duration = Long.valueOf(point) * 1000L / 30L - newAnimation.getOffsetStart();
							newAnimation.setDuration(duration);
						}
						newAnimation.setToAlpha(alpha);
						mFirstCreateNewTypeAnime = false;
					}
				} else {
					FadeAnimation newAnimation = new FadeAnimation();
					FadeAnimation lastAnimation = (FadeAnimation) anime.getLastAnimation();
					// The chained animation starts one unit after the previous one ends and
					// continues from its target value.
					newAnimation.setOffsetStart(lastAnimation.getOffsetStart() + lastAnimation.getDuration() + 1);
					newAnimation.setFromAlpha(lastAnimation.getToAlpha());
					if (!TextUtils.isEmpty(point)) {
						newAnimation.setDuration(Long.valueOf(point) * 1000L / 30L
								- newAnimation.getOffsetStart());
					}
					newAnimation.setToAlpha(alpha);
					anime.add(newAnimation);

				}
			}
		}

	}

	/**
	 * Create zoom of anime
	 * 
	 * @param attributes
	 *            -information about zoom
	 */
	private void createZoomAnime(Attributes attributes) {
		// Same open, complete and chain scheme as opacity, applied to scale: a value of 150
		// becomes 1.5. A missing value skips the parameter.
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			String point = attributes.getValue("point");
			String value = attributes.getValue("value");
			if (!TextUtils.isEmpty(value)) {
				float scale = Float.valueOf(value) * PERCENT;

				AnimationSet anime = mMovie.getAnimations().get(mMovie.getAnimations().size() - 1);
				if (mFirstCreateNewTypeAnime) {
					if (mIsFirstParameter) {
						ScaleAnimation newAnimation = new ScaleAnimation();
						if (!TextUtils.isEmpty(point)) {
							newAnimation.setOffsetStart(Long.valueOf(point) * 1000L / 30L);
						}
						newAnimation.setFromScale(scale);
						anime.add(newAnimation);
						mIsFirstParameter = false;
					} else {
						// The cast expects the block's opened ScaleAnimation to still be last in
						// the set.
						ScaleAnimation newAnimation = (ScaleAnimation) anime.getLastAnimation();
						if (!TextUtils.isEmpty(point)) {
							long duration = Long.valueOf(point) * 1000L / 30L - newAnimation.getOffsetStart();
							newAnimation.setDuration(duration);
						}
						newAnimation.setToScale(scale);
						mFirstCreateNewTypeAnime = false;
					}
				} else {
					ScaleAnimation newAnimation = new ScaleAnimation();
					ScaleAnimation lastAnimation = (ScaleAnimation) anime.getLastAnimation();
					newAnimation.setOffsetStart(lastAnimation.getOffsetStart() + lastAnimation.getDuration() + 1);
					newAnimation.setFromScale(lastAnimation.getToScale());
					if (!TextUtils.isEmpty(point)) {
						newAnimation.setDuration(Long.valueOf(point) * 1000L / 30L
								- newAnimation.getOffsetStart());
					}
					newAnimation.setToScale(scale);
					anime.add(newAnimation);
				}
			}
		}
	}

	/**
	 * Create rotate of anime
	 * 
	 * @param attributes
	 *            -information about rotate
	 */
	private void createRotateAnime(Attributes attributes) {
		// Unlike the other creators, a missing value does not skip the parameter: the animation is
		// still opened, completed or chained, with that degree left unset here.
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			String point = attributes.getValue("point");
			String value = attributes.getValue("value");

			AnimationSet anime = mMovie.getAnimations().get(mMovie.getAnimations().size() - 1);
			if (mFirstCreateNewTypeAnime) {
				if (mIsFirstParameter) {
					RotateAnimation newAnimation = new RotateAnimation();
					if (!TextUtils.isEmpty(point)) {
						newAnimation.setOffsetStart(Long.valueOf(point) * 1000L / 30L);
					}
					if (!TextUtils.isEmpty(value)) {
						newAnimation.setFromDegrees(Float.valueOf(value) / CONVERT_TO_REAL_DEGREE);
					}
					anime.add(newAnimation);
					mIsFirstParameter = false;
				} else {
					RotateAnimation newAnimation = (RotateAnimation) anime.getLastAnimation();
					if (!TextUtils.isEmpty(point)) {
						long duration = Long.valueOf(point) * 1000L / 30L - newAnimation.getOffsetStart();
						newAnimation.setDuration(duration);
					}
					if (!TextUtils.isEmpty(value)) {
						newAnimation.setToDegrees(Float.valueOf(value) / CONVERT_TO_REAL_DEGREE);
					}
					mFirstCreateNewTypeAnime = false;
				}
			} else {
				RotateAnimation newAnimation = new RotateAnimation();
				// Chaining reads the previous target degrees, so a rotation continues from where
				// the last one stopped.
				RotateAnimation lastAnimation = (RotateAnimation) anime.getLastAnimation();
				newAnimation.setOffsetStart(lastAnimation.getOffsetStart() + lastAnimation.getDuration() + 1);
				newAnimation.setFromDegrees(lastAnimation.getToDegrees());
				if (!TextUtils.isEmpty(point)) {
					newAnimation.setDuration(Long.valueOf(point) * 1000L / 30L
							- newAnimation.getOffsetStart());
				}
				if (!TextUtils.isEmpty(value)) {
					newAnimation.setToDegrees(Float.valueOf(value) / CONVERT_TO_REAL_DEGREE);
				}

				anime.add(newAnimation);

			}
		}
	}

	/**
	 * Create move X of anime
	 * 
	 * @param attributes
	 *            -information about move X
	 */
	private void createMoveXAnime(Attributes attributes) {
		// Horizontal moves use the same scheme; values are percentages, e.g. 25 becomes 0.25,
		// passed with the mode argument 2 used for coordinates throughout.
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			String point = attributes.getValue("point");
			String value = attributes.getValue("value");
			if (!TextUtils.isEmpty(value)) {
				float x = Float.valueOf(value) * PERCENT;

				AnimationSet anime = mMovie.getAnimations().get(mMovie.getAnimations().size() - 1);
				if (mFirstCreateNewTypeAnime) {
					if (mIsFirstParameter) {
						TranslateAnimation newAnimation = new TranslateAnimation();
						if (!TextUtils.isEmpty(point)) {
							newAnimation.setOffsetStart(Long.valueOf(point) * 1000L / 30L);
						}
						newAnimation.setFromXValue(x, 2);
						anime.add(newAnimation);
						mIsFirstParameter = false;
					} else {
						TranslateAnimation newAnimation = (TranslateAnimation) anime.getLastAnimation();
						if (!TextUtils.isEmpty(point)) {
							long duration = Long.valueOf(point) * 1000L / 30L - newAnimation.getOffsetStart();
							newAnimation.setDuration(duration);
						}
						newAnimation.setToXValue(x, 2);
						mFirstCreateNewTypeAnime = false;
					}
				} else {
					TranslateAnimation newAnimation = new TranslateAnimation();
					// The cast expects the last animation in the set to be a TranslateAnimation
					// from this block.
					TranslateAnimation lastAnimation = (TranslateAnimation) anime.getLastAnimation();
					newAnimation.setOffsetStart(lastAnimation.getOffsetStart() + lastAnimation.getDuration() + 1);
					newAnimation.setFromXValue(lastAnimation.getToXValue(), 2);
					if (!TextUtils.isEmpty(point)) {
						newAnimation.setDuration(Long.valueOf(point) * 1000L / 30L
								- newAnimation.getOffsetStart());
					}
					newAnimation.setToXValue(x, 2);

					anime.add(newAnimation);

				}
			}
		}
	}

	/**
	 * Create move Y of anime
	 * 
	 * @param attributes
	 *            -information about move y
	 */

	private void createMoveYAnime(Attributes attributes) {
		// Vertical counterpart of the move X creator; it sets only the Y values, e.g. 75 becomes
		// 0.75.
		if (mMovie != null && mMovie.getAnimations() != null && !EngineParser.getForcePauseStatus()) {
			String point = attributes.getValue("point");
			String value = attributes.getValue("value");
			if (!TextUtils.isEmpty(value)) {
				float y = Float.valueOf(value) * PERCENT;

				AnimationSet anime = mMovie.getAnimations().get(mMovie.getAnimations().size() - 1);
				if (mFirstCreateNewTypeAnime) {
					if (mIsFirstParameter) {
						TranslateAnimation newAnimation = new TranslateAnimation();
						if (!TextUtils.isEmpty(point)) {
							newAnimation.setOffsetStart(Long.valueOf(point) * 1000L / 30L);
						}
						newAnimation.setFromYValue(y, 2);
						anime.add(newAnimation);
						mIsFirstParameter = false;
					} else {
						TranslateAnimation newAnimation = (TranslateAnimation) anime.getLastAnimation();
						if (!TextUtils.isEmpty(point)) {
							long duration = Long.valueOf(point) * 1000L / 30L - newAnimation.getOffsetStart();
							newAnimation.setDuration(duration);
						}
						newAnimation.setToYValue(Float.valueOf(y), 2);
						mFirstCreateNewTypeAnime = false;
					}
				} else {
					TranslateAnimation newAnimation = new TranslateAnimation();
					// The chained animation starts from the previous animation's target Y value.
					TranslateAnimation lastAnimation = (TranslateAnimation) anime.getLastAnimation();
					newAnimation.setOffsetStart(lastAnimation.getOffsetStart() + lastAnimation.getDuration() + 1);
					newAnimation.setFromYValue(lastAnimation.getToYValue(), 2);
					if (!TextUtils.isEmpty(point)) {
						newAnimation.setDuration(Long.valueOf(point) * 1000L / 30L
								- newAnimation.getOffsetStart());
					}
					newAnimation.setToYValue(y, 2);

					anime.add(newAnimation);

				}
			}
		}
	}

	/**
	 * This method is called when ending a tag
	 * 
	 * @param uri
	 *            ,localName,qName
	 * @return void
	 * @exception SAXException
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Returns when no Pict has started yet, since the animation list is still null.
		if (mMovie != null && mMovie.getAnimations() == null) {
			return;
		}
		if (localName.equals("Pict")) {
			// Writes the counts to the template, so Pict must contain a Template element.
			mMovie.getTemplate().setNumberPhotos(mNumberPhotosOfTemplate);
			mMovie.getTemplate().setNumberMaterials(mNumberMaterial);
			// The timeline maps are cleared and set to null here and are not recreated by this
			// handler.
			if (mIsTimeLine) {
				mCaptions.clear();
				mCaptions = null;
				mPhotoCaptions.clear();
				mPhotoCaptions = null;
				mSourceIdPos.clear();
				mSourceIdPos = null;
			}

		} else if (localName.equals("Track")) {

		} else if (localName.equals("Background")) {
		} else if (localName.equals("Text")) {
		} else if (localName.equals("Material")) {
		} else if (localName.equals("Animations")) {

		} else if (localName.equals("Parameter")) {
		} else if (localName.equals("OpacityAnime")) {
			// Only mFirstCreateNewTypeAnime is cleared here; mIsFirstParameter is re-armed by the
			// next *Anime start tag.
			mInOpacityAnime = false;
			mFirstCreateNewTypeAnime = false;
		} else if (localName.equals("ZoomAnime")) {
			mInZoomAnime = false;
			mFirstCreateNewTypeAnime = false;
		} else if (localName.equals("RotateAnime")) {
			mInRotateAnime = false;
			mFirstCreateNewTypeAnime = false;
		} else if (localName.equals("MoveXAnime")) {
			mInMoveXAnime = false;
			mFirstCreateNewTypeAnime = false;
		} else if (localName.equals("MoveYAnime")) {
			mInMoveYAnime = false;
			mFirstCreateNewTypeAnime = false;
		} else if (localName.equals("Template")) {
			// After this, Information elements are no longer applied to the template.
			mInTemplate = false;
		} else if (localName.equals("AnchorXAnime")){
			mInAnchorX = false;
		} else if (localName.equals("AnchorYAnime")){
			mInAnchorY = false;
		}

	}

	/**
	 * Character data is ignored
	 */
	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
	}
}
