package com.symerel.photomoviecreator_core.xmlparser;

import android.content.Context;

import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Photo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class writes the timeline of a movie from a template (or from a previous timeline)
 */
public class TemplatePaser {

	/**
	 * Parses the template and writes the timeline file with the photos and texts of the movie
	 * 
	 * @param context The context
	 * @param template The template (or previous timeline) to be parsed
	 * @param photos The photos of the movie
	 * @param timeLineInfo The materials, texts, music and movie to be written
	 * @param timeLinePath The path of the timeline file to be written
	 * @param serviceType The type of the service saving the timeline, -1 for local saving
	 * @throws UnexpectedException
	 */
	public static void templateToTimeLineParse(Context context, InputStream template, ArrayList<Photo> photos,
			MovieUploader.TimeLineInfo timeLineInfo, String timeLinePath, int serviceType) throws UnexpectedException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			TemplateHandler ch = new TemplateHandler(context, timeLinePath, photos, timeLineInfo, serviceType);
			xr.setContentHandler(ch);
			xr.parse(new InputSource(template));
		} catch (ParserConfigurationException e) {
			throw new UnexpectedException();
		} catch (SAXException e) {
			throw new UnexpectedException();
		} catch (IOException e) {
			throw new UnexpectedException();
		}
	}
}
