package com.symerel.photomoviecreator_core.xmlparser;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class control read, catching exception and handling the elements that 
 * parse from xml file for showing list templates
 */
public class ListTemplateHandler extends DefaultHandler {

	/**If currently in Template element in xml then this field to be set true */
	private boolean mInTemplate = false;
	
	/** The information of template */
	private Template mTemplate;
	
	private String mDeviceLanguague;
	

	/** 
	 * Retrieve an instance of the ListTemplateHandler 
	 * @param template The info of template
	 * @param languague The device language
	 **/
	public ListTemplateHandler(Template template, String languague) {
		super();
		mTemplate = template;
		mDeviceLanguague = languague;
		
	}

	/** If an XML "Template" element is found, then the information of the tag should be filled in the item. Otherwise, if in a Template item, the appropriate element should be set. */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// localName is filled because the reader is namespace aware. Without namespace awareness
		// it could be empty and no element would match.
		if (localName.equals("Template")) {
			// Information and BGM elements are only read once a Template start tag has been seen.
			mInTemplate = true;
			
			mTemplate.setId(attributes.getValue("id"));
			mTemplate.setThumbnail(attributes.getValue("thumbnail"));
			mTemplate.setCategoryId(attributes.getValue("categoryID"));
			mTemplate.setDuration(attributes.getValue("defaultDuration"));
			// defaultTotalFrame must be present and numeric, or Integer.valueOf throws
			// NumberFormatException and parsing stops.
			mTemplate.setNumberPhotos(Integer.valueOf(attributes.getValue("defaultTotalFrame")));
		} else if (localName.equals("Information") && mInTemplate) {
			String templateLanguage = attributes.getValue("language");
			
			String defaultTitle = "";
			String defaultDescription = "";
			String defaultCategoryTitle = "";
			String defaultBGMTitle = "";
			String defaultBGMDescription = "";
			
			// English values are kept as a fallback. Values in the device language overwrite
			// whatever is set, while English fills only fields that are still empty, so the device
			// language wins whatever the element order. With a French device, French then English
			// keeps French, and English then French ends with French.
			if(TextUtils.equals("en", templateLanguage))
			{
				defaultTitle = attributes.getValue("title");
				defaultDescription = attributes.getValue("description");
				defaultCategoryTitle = attributes.getValue("categoryTitle");
				defaultBGMTitle = attributes.getValue("BGMTitle");
				defaultBGMDescription = attributes.getValue("BGMDescription");
			}
			
			
			if(CommonUtils.isSameLangueTempateAndDevice(templateLanguage, mDeviceLanguague))
			{
				mTemplate.setTitle(attributes.getValue("title"));
				mTemplate.setDescription(attributes.getValue("description"));
				mTemplate.setCategoryTitle(attributes.getValue("categoryTitle"));
				mTemplate.setBGMTitle(attributes.getValue("BGMTitle"));
				mTemplate.setBGMDescription(attributes.getValue("BGMDescription"));
			}
			
			if(TextUtils.isEmpty(mTemplate.getTitle()))
				mTemplate.setTitle(defaultTitle);
			if(TextUtils.isEmpty(mTemplate.getDescription()))
				mTemplate.setDescription(defaultDescription);
			if(TextUtils.isEmpty(mTemplate.getCategoryTitle()))
				mTemplate.setCategoryTitle(defaultCategoryTitle);
			if(TextUtils.isEmpty(mTemplate.getBGMTitle()))
				mTemplate.setBGMTitle(defaultBGMTitle);
			if(TextUtils.isEmpty(mTemplate.getBGMDescription()))
				mTemplate.setBGMDescription(defaultBGMDescription);
		} else if (localName.equals("BGM") && mInTemplate) {
			mTemplate.setBGMEmbededPath(attributes.getValue("embededPath"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
	}
}
