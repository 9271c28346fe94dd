/*
 * Reads a local timeline XML stream with a pull parser and fills a Movie's template data and
 * thumbnail, stopping at the first Source element. One Template is created and attached to the
 * Movie up front, so every attribute set on it during parsing shows up in the returned Movie. The
 * Result carries the Movie only when a Source element is reached. A document without one, or any
 * parse failure, yields a Result with no movie set. Template, Information and BGM elements must
 * therefore come before the first Source to be read.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser to parse teh local timeline XML file to movie model.
 */ 
public class LocalTimelineParser {
    /**
    * Tag for logging.
    */
    private static final String TAG = "LocalTimelineParser";

    /**
     * Parse the input stream to movie object.
     * 
     * @param inputStream the inputstream to parse.
     * @return {@link Result} movie object.
     */
    public final synchronized Result parseToMovie(InputStream inputStream) {
        // Synchronized on the instance, so concurrent calls on one parser run one at a time; the
        // stream is read here but not closed.
        CommonUtils.logDebug(TAG, "parseToMovie...");
        Result ret = new Result();
        Movie theMovie = new Movie();
        int sourceNum = 0;
        Template currentTemplate = new Template();
        theMovie.setTemplate(currentTemplate);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // An InputStreamReader built without a charset decodes with the platform default
            // charset.
            InputStreamReader isr = new InputStreamReader(inputStream);
            parser.setInput(isr);
            boolean done = false;
            while (!done) {
                // next() also reports text and other events; only start tags, end tags and
                // END_DOCUMENT are acted on, and the rest fall to default.
                int eventType = parser.next();
                String currentTag = null;
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    if (currentTag.equalsIgnoreCase("Template")) {
                        // getAttributeValue with a null namespace returns null for a missing
                        // attribute, so an absent attribute leaves that template field null.
                        currentTemplate.setId(parser.getAttributeValue(null,
                                          "id"));
                        CommonUtils.logDebug(TAG, "templateId=="
                                + currentTemplate.getId());
                        currentTemplate.setCategoryId(parser.getAttributeValue(
                                            null, "categoryID"));
                        currentTemplate.setThumbnail(parser.getAttributeValue(null,
                                             "thumbnail"));
                        currentTemplate.setPlayerFrame(parser.getAttributeValue(
                                             null, "playerFrame"));
                        currentTemplate.setThumbnailFrame(parser.getAttributeValue(
                                             null, "thumbnailFrame"));
                    } else if (currentTag.equalsIgnoreCase("Information")) {
                        // Only an Information element whose language is "en" (in any case) sets
                        // the BGM title; for other languages nothing is set, but the debug log
                        // still runs.
                        String language = parser.getAttributeValue(null,
                                          "language");
                        // now only support parse bgm
                        // title in en
                        if ("en".equalsIgnoreCase(language)) {
                            currentTemplate.setBGMTitle(parser.getAttributeValue(
                                            null, "BGMTitle"),
                                            "en");
                        }
                        CommonUtils.logDebug(TAG, "getBGMTitle=="
                                + currentTemplate.getBGMTitle());
                    } else if (currentTag.equalsIgnoreCase("BGM")) {
                        currentTemplate.setBGMEmbededPath(parser.getAttributeValue(
                                           null, "embededPath"));
                    } else if (currentTag.equalsIgnoreCase("Source")) {
                        // The method returns on the first Source start tag, so sourceNum is 1
                        // whenever this check runs and the thumbnail always comes from that first
                        // Source.
                        sourceNum++;
                        if (1 == sourceNum) {
                            // The thumbnailURL attribute is null when absent; it is passed through
                            // the two CommonUtils calls before being stored as the movie
                            // thumbnail.
                            String thumnailUrl = parser.getAttributeValue(null,
                                             "thumbnailURL");
                            CommonUtils.logDebug(TAG, "sourceNum==" + sourceNum
                                    + "thumnailUrl(before parse)=="
                                    + thumnailUrl);
                            // replace the Question mark and bevel so images can
                            // be retrieved.
                            thumnailUrl = CommonUtils.parseQuestionMark(thumnailUrl);
                            thumnailUrl = CommonUtils.parseBevelMark(thumnailUrl);
                            theMovie.setThumbnail(thumnailUrl);
                            CommonUtils.logDebug(TAG, "sourceNum==" + sourceNum
                                    + "movie.getThumbnail()=="
                                    + theMovie.getThumbnail());
                        }
                        // stop at the first source, no further parse
                        ret.setResult(theMovie);
                        // Returning here ends parsing at the first Source and leaves the rest of
                        // the document unread.
                        return ret;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns the movie when a Source element closes, matching the name
                    // case-insensitively.
                    if ("Source".equalsIgnoreCase(parser.getName())) {
                        ret.setResult(theMovie);
                        return ret;
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // Reaching END_DOCUMENT without any Source ends the loop with no movie set on
                    // the result.
                    done = true;
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            // unexpected exception, the result is returned without a movie
            CommonUtils.logError(TAG, "Can not parse movie from stream-"
                            + e.getMessage());
        }
        // Also reached after an exception from the factory, the parser or the stream, so callers
        // must check the Result for a missing movie.
        return ret;
    }
}
