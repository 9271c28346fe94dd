package com.symerel.photomoviecreator_core.xmlparser;

import android.content.Context;
import android.content.res.AssetManager;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class contains methods for list of templates in asset.
 */
public class ListTemplateParser {

	/**
	 * The method that lists all filename in template folder, and parse each file to get information
	 */
	public static HashMap<String, String> getListTemplates(Context context, String path, ArrayList<Template> templates, String languague) throws UnexpectedException {
	    AssetManager assetManager = context.getAssets();
	    HashMap<String, String> categories = new HashMap<String, String>();
	    try {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        // One reader is reused for every file, with a fresh handler set before each parse.
	        XMLReader xr = sp.getXMLReader();
	        
		    String[] templatesName = assetManager.list(path);
		    
		    // A null listing gives a null result rather than an empty map.
		    if(templatesName == null) {
                categories = null;
		    } else {
		        for (int i = 0; i < templatesName.length; i++) {
		            Template template = new Template();
		
		            String fileName = path + "/" + templatesName[i];
		            template.setFileName(fileName);
		
		            ListTemplateHandler ch = new ListTemplateHandler(template, languague);
		            xr.setContentHandler(ch);
		            
		            InputStream instream = assetManager.open(fileName);
		            try {
		                xr.parse(new InputSource(instream));
		            } finally {
		                instream.close();
		            }
		            templates.add(template);
		            
		            // Get category
		            String key = template.getCategoryId();
		                        
		            // Each category id maps to a comma-separated list of positions in templates,
		            // for example "0,3". Positions count any templates already in the list.
		            String value = Integer.toString(templates.size()-1);
		            if(categories.containsKey(key))
		            {
		                value = categories.get(key) + "," + value;
		                categories.remove(key);
		                categories.put(key, value);
		            } else {
		                categories.put(key, value);
		            }
		        }
		    }
	    } catch(ParserConfigurationException e) {
	    	throw new UnexpectedException();
	    } catch (SAXException e) {
	    	throw new UnexpectedException();
	    } catch (IOException e) {
	    	throw new UnexpectedException();
	    }
	    return categories;
	}
	
}
