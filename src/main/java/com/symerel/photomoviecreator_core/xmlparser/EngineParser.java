package com.symerel.photomoviecreator_core.xmlparser;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class parses the template used to create the movie
 */
public class EngineParser {
    /** Set to true if user wants force stop the application */
    private static boolean misForcePause = false;
    /** Set to true if user wants create movie automatically */
    private static boolean misAutoMovie = false;
    /** Set to true if the movie is built from the timeline */
    private static boolean mIsTimeline = false;

    /**
     * This method parses an XML document containing the information that holding animation and photo slide and handles elements or header of xml.
     * 
     * @param xml The xml to be parsed
     * @param movie The movie that receives the parsed animations
     * @param photosIndex The array index of photos
     * @param numberPhotos The number photos currently
     * @param parentWith The parent width
     * @param parentHeight The parent height
     * @param listPhotos List of photos for choosing when creating movie automatically
     * @param isAutoMovie Determine user whether wants automatic creating or not
     * @return The caption materials, or null if parsing was force paused
     * @throws UnexpectedException 
     */
    public static HashMap<String, Integer> parseTemplate(InputStream xml, Movie movie, ArrayList<Integer> photosIndex, int numberPhotos, int parentWith, int parentHeight, ArrayList<Photo> listPhotos, boolean isAutoMovie) throws UnexpectedException {
        HashMap<String, Integer> capitonMaterials = new HashMap<String, Integer>();
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    spf.setNamespaceAware(true);
	    SAXParser sp;
		
		try {
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
            
            // When force pause is set nothing is parsed and null is returned instead of a map, so
            // callers must handle a null result.
            if(getForcePauseStatus())
            {
                capitonMaterials = null;
            } else {
                // Stored statically, so getAutoMovieStatus reports the value from the most recent
                // parse.
                setAutoMovieStatus(isAutoMovie);
               
                EngineHandler ch = new EngineHandler(movie, photosIndex, parentWith, parentHeight, capitonMaterials, listPhotos);
                xr.setContentHandler(ch);
                
                // Parses the content of the given InputStream as an XML document and invokes the callback methods on the SAX2 ContentHandler for each logical piece.
                if(xml != null && !getForcePauseStatus() && xr.getContentHandler() != null)
                {
                    // The pause flag is read again here, so a pause set after the first check
                    // still skips the parse.
                    xr.parse(new InputSource(xml));
                }
                
                // Sort the animation by start time
                if(movie != null) {
                	if(photosIndex != null && photosIndex.size() >= 0) {
                		// Sorting runs before the photo numbers are assigned below, so numbers are
                		// handed out in start time order.
                		shortAsIncreaseStartTime(movie.getAnimations(), photosIndex, capitonMaterials); 
                	}
                }
                               
                if(listPhotos == null) {
	                // When the template has at least as many slots as there are photos,
	                // non-negative slots get 0..numberPhotos-1 in order and wrap around. With 5
	                // slots and 3 photos the slots get 0, 1, 2, 0, 1. Negative entries are left as
	                // they are.
	                if(movie.getTemplate().getNumberPhotos() >= numberPhotos) {
	                    int countPhotos = 0;
	                    for(int i = 0; i < photosIndex.size(); i++) {
	                        if(photosIndex.get(i) >= 0) {
	                            photosIndex.set(i, countPhotos);
	                            countPhotos ++;
	                            
	                            if(countPhotos >= numberPhotos) {
	                                countPhotos = 0;
	                            }
	                        }
	                    }
	                } else {
	                	if(isAutoMovie && !mIsTimeline) {
	                		// An auto movie outside the timeline uses the last photos. With 10
	                		// photos, a 4-photo template and four non-negative slots, the slots
	                		// get 6, 7, 8, 9.
	                		int startIndex = numberPhotos - movie.getTemplate().getNumberPhotos();
	                		for(int i = 0; i < photosIndex.size(); i++) {
		                        if(photosIndex.get(i) >= 0) {
		                            photosIndex.set(i, startIndex);
		                            startIndex++;
		                        }
	                		}
	                	} else {
		                	// Random photos
		                    randomPhotosForMovie(photosIndex, null, movie.getTemplate().getNumberPhotos(), numberPhotos);
	                	}
	                }
                }
            }
		} catch(ParserConfigurationException e) {
			// Partial results are cleared before UnexpectedException is thrown, so callers never
			// see a half-filled movie.
			clearAllData(movie, photosIndex, capitonMaterials);
			CommonUtils.logError("EngineParser", "[parse timeline] ParserConfigurationException: Error happens when parse timeline");
			throw new UnexpectedException();
		} catch (SAXException e) {
			clearAllData(movie, photosIndex, capitonMaterials);
			CommonUtils.logError("EngineParser", "[parse timeline] SAXException: Error happens when parse timeline");
			throw new UnexpectedException();
		} catch (IOException e) {
			clearAllData(movie, photosIndex, capitonMaterials);
			CommonUtils.logError("EngineParser", "[parse timeline] IOException: Error happens when parse timeline");
			throw new UnexpectedException();
		}
		
		return capitonMaterials;
    }
    
    /**
     * Re-parses a new template into an existing movie while keeping the photos chosen before. Does
     * nothing when movie.getAnimations() is null.
     */
    public static void parseToUpdateNewTemplate(InputStream xml, Movie movie, ArrayList<Integer> photosIndex, int numberPhotos, int parentWith, int parentHeight, HashMap<String, Integer> capitonMaterials) throws UnexpectedException
    {
        if(movie.getAnimations() != null)
        {
            //Clear all data back to the time before add animation
            movie.getAnimations().clear();
            if(capitonMaterials != null)
            {
                capitonMaterials.clear();
            }
            
            // Get previous photos
            ArrayList<Integer> photosSelected = new ArrayList<Integer>();
            // strPos records each index seen as "[n]" so every photo is kept once, in first-seen
            // order. The brackets stop 1 from matching inside 11. Indexes 2, -1, 2, 5 give
            // photosSelected [2, 5].
            String strPos = "";
            for(int i = 0; i < photosIndex.size(); i++) {
                int index = photosIndex.get(i);
                if(index >= 0) {
                    if(!strPos.contains("[" + index + "]"))
                    {
                        strPos += "[" + index + "]";
                        photosSelected.add(index);
                    }
                }
            }
            
            //Clear all data back to the time before add animation
            if(photosIndex != null)
                photosIndex.clear();
            
            // The earlier indexes are already copied into photosSelected, so clearing here loses
            // nothing that is used later.
            if(photosIndex != null)
            {
                photosIndex.clear();
            }
            
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp;
            
            try {
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                
                EngineHandler ch = new EngineHandler(movie, photosIndex, parentWith, parentHeight, capitonMaterials, null);
                xr.setContentHandler(ch);
                // Parses the content of the given InputStream as an XML document and invokes the callback methods on the SAX2 ContentHandler for each logical piece.
                xr.parse(new InputSource(xml));
                
                // Sort the animation by start time
                shortAsIncreaseStartTime(movie.getAnimations(), photosIndex, capitonMaterials);
                               
                // Uses the same wrap-around numbering as parseTemplate. Otherwise
                // randomPhotosForMovie keeps the previously selected photos where it can.
                if(movie.getTemplate().getNumberPhotos() >= numberPhotos) {
                    int countPhotos = 0;
                    for(int i = 0; i < photosIndex.size(); i++) {
                        if(photosIndex.get(i) >= 0) {
                            photosIndex.set(i, countPhotos);
                            countPhotos ++;
                            
                            if(countPhotos >= numberPhotos) {
                                countPhotos = 0;
                            }
                        }
                    }
                } else {
                    // Random photos
                    randomPhotosForMovie(photosIndex, photosSelected, movie.getTemplate().getNumberPhotos(), numberPhotos);
                }
           } catch(ParserConfigurationException e) {
				CommonUtils.logError("EngineParser", "[parse timeline] ParserConfigurationException: Error happens when parse timeline");
				clearAllData(movie, photosIndex, capitonMaterials);
				throw new UnexpectedException();
			} catch (SAXException e) {
				CommonUtils.logError("EngineParser", "[parse timeline] SAXException: Error happens when parse timeline");
				clearAllData(movie, photosIndex, capitonMaterials);
				throw new UnexpectedException();
			} catch (IOException e) {
				CommonUtils.logError("EngineParser", "[parse timeline] IOException: Error happens when parse timeline");
				clearAllData(movie, photosIndex, capitonMaterials);
				throw new UnexpectedException();
			}
       }
    }
    
    private void clearAllDataBase()
    {
        
    }

    /**
     * Empties animations, photo indexes and caption materials together so they stay in step. Does
     * nothing unless all three are non-null.
     */
    private static void clearAllData(Movie movie, ArrayList<Integer> photosIndex, HashMap<String, Integer> capitonMaterials)
    {
    	if(movie != null && photosIndex != null && capitonMaterials != null) {
    		//Clear all data back to the time before add animation
            if(movie.getAnimations() != null)
            {
                movie.getAnimations().clear();
            }
            
            if(photosIndex != null)
            {
                photosIndex.clear();
            }
            
            if(capitonMaterials != null)            
            {
                capitonMaterials.clear();
            }
    	}
    }
    
    /**
     * Sort the animations in increasing order of start time, keeping photo indexes
     * and caption material positions in step with the animations.
     * @param anims the animations to reorder by start time
     * @param photosIndex the photo indexes matching the animations
     * @param captionMaterial the caption materials whose positions follow the moved animations
     */
    private static void shortAsIncreaseStartTime(ArrayList<Animation> anims, ArrayList<Integer> photosIndex, HashMap<String, Integer> captionMaterial)
    {
        if(anims == null || anims.size() == 0)
            return;
        if(photosIndex == null || photosIndex.size() == 0)
            return;
        if(photosIndex == null || photosIndex.size() == 0)
            return;
        
        // Find min start time, then swap
        for(int i=0; i < anims.size() - 1; i++)
        {
            // Selection sort: each pass brings the earliest remaining start to position i. Each
            // swap exchanges anims and photosIndex entries at the same two positions so the lists
            // stay aligned.
            int posMin = i;
            for(int j = i +1; j < anims.size(); j++)
            {
                if(anims.get(j).getOffsetStart() < anims.get(posMin).getOffsetStart())
                {
                    posMin = j;
                }
            }
            
            // Only positions that have a photo index can be swapped, so once the earliest
            // remaining animation lies beyond the end of photosIndex the sort stops and later
            // animations keep their order.
            if(posMin >= photosIndex.size())
            {
                break;
            }
            
            if(posMin != i)
            {
                // Swap animation
                Animation tempAnimation = anims.get(i);
                
                // Caption materials are moved in both directions before the swap, while positions
                // i and posMin still hold their original animations, because updateCaptionMaterial
                // reads the note at oldPos.
                int index = photosIndex.get(i);
                // Only entries that are >= 0 or -3 carry a caption material, matching the test
                // inside updateCaptionMaterial.
                if(index >= 0 || index == -3) {
                    updateCaptionMaterial(anims, photosIndex, captionMaterial, i, posMin);
                }
                
                index = photosIndex.get(posMin);
                if(index >= 0 || index == -3) {
                	updateCaptionMaterial(anims, photosIndex, captionMaterial, posMin, i);
                }
                
                anims.set(i, anims.get(posMin));
                anims.set(posMin, tempAnimation);
                
                // Swap position
                int tempIndex = photosIndex.get(i);
                photosIndex.set(i, photosIndex.get(posMin));
                photosIndex.set(posMin, tempIndex);
            }
        }
    }
    
    /**
     * Moves the caption material keyed by the note of the animation at oldPos so that it points at
     * newPos. Must be called before the animations are swapped. A note that is not a key leaves
     * the map unchanged.
     */
    private static void updateCaptionMaterial(ArrayList<Animation> anims, ArrayList<Integer> mPhotosIndex, HashMap<String, Integer> captionMaterial, int oldPos, int newPos)
    {
        if(anims == null || anims.size() == 0)
            return;
        
        if(mPhotosIndex == null || mPhotosIndex.size() == 0)
            return;
        
        
        Animation anim = anims.get(oldPos);
        String note;
        note = anim.getNote();
        
        // If the animation being moved shows a photo or a caption and its note is a caption material key,
        // move that caption material to the new position
        int photoIndex = mPhotosIndex.get(oldPos);
        if((photoIndex >= 0 || photoIndex == -3) && !TextUtils.isEmpty(note)) {
            if(captionMaterial.containsKey(note)) {
                captionMaterial.remove(note);
                captionMaterial.put(note, newPos);
            }
        }
    }
    
    /**
     * This method randomize the photos to set animation
     * 
     * @param mPhotosIndex The photo indexes to be replaced by the chosen photos
     * @param photosPreviousSelected The photos selected before, or null
     * @param numberPhotosOfTemplate The number of photos the template uses
     * @param numberPhotos The number of photos available
     */
    private static void randomPhotosForMovie(ArrayList<Integer> mPhotosIndex, ArrayList<Integer> photosPreviousSelected, int numberPhotosOfTemplate, int numberPhotos)
    {
        // Does nothing when the template needs as many photos as exist or more. Otherwise exactly
        // numberPhotosOfTemplate distinct photos are picked.
        if(numberPhotosOfTemplate < numberPhotos)
        {
            // mPhotosIndex must have no more non-negative entries than numberPhotosOfTemplate, or
            // the replace loop reads past the end of this array.
            int photosSelected[] = new int[numberPhotosOfTemplate];
            Random random = new Random();
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            
            if(photosPreviousSelected != null)
            {
                int numberPhotosPreviousSelected = photosPreviousSelected.size();
                
                // Check the case have previous photos selected
                if(numberPhotosOfTemplate == numberPhotosPreviousSelected)
                {
                    for(int i = 0; i < numberPhotosOfTemplate; i++)
                    {
                        photosSelected[i] = photosPreviousSelected.get(i);
                    }
                } else if(numberPhotosOfTemplate < numberPhotosPreviousSelected) {
                    // Random again numberPhotosOfTemplate photos in numberPhotos it previous selected
                    for(int i = 0; i < numberPhotosPreviousSelected; i++)
                    {
                        indexes.add(photosPreviousSelected.get(i));
                    }
                    for(int i = 0; i < numberPhotosOfTemplate; i++) {
                        // indexes starts with more entries than picks are made and each pick is
                        // removed, so nextInt always gets a positive bound and no photo repeats.
                        int randomPos = random.nextInt(indexes.size());
                        photosSelected[i] = indexes.get(randomPos);
                        indexes.remove(randomPos);
                    }
                } else {
                    // Keep the previous photos and fill the rest randomly from the photos not selected
                    for(int i = 0; i < numberPhotos; i++) {
                        indexes.add(i);
                    }
                    for(int i = 0; i < photosPreviousSelected.size(); i++) {
                        int pos = photosPreviousSelected.get(i);
                        photosSelected[i] = pos;
                        // Boxing makes this remove(Object), which deletes the value pos. A plain
                        // int would remove the element at that position instead.
                        indexes.remove(new Integer(pos));
                    }
                    
                    for(int i = photosPreviousSelected.size(); i < numberPhotosOfTemplate; i++) {
                        int randomPos = random.nextInt(indexes.size());
                        photosSelected[i] = indexes.get(randomPos);
                        indexes.remove(randomPos);
                    }
                }
            } else {
                // Random NumberPhotosOfTemplate each in numberPhoto to replace
                for(int i = 0; i < numberPhotos; i++) {
                    indexes.add(i);
                }
                for(int i = 0; i < numberPhotosOfTemplate; i++) {
                    // indexes holds numberPhotos entries, which is more than
                    // numberPhotosOfTemplate, so the pool never empties inside this loop.
                    int randomPos = random.nextInt(indexes.size());
                    photosSelected[i] = indexes.get(randomPos);
                    indexes.remove(randomPos);
                }
            }
            
            // Sort photos selected
            Arrays.sort(photosSelected);
            
            // Replace photos index
            int countPhotos = 0;
            for(int i = 0; i < mPhotosIndex.size(); i++)
            {
                if(mPhotosIndex.get(i) >= 0) {
                    mPhotosIndex.set(i, photosSelected[countPhotos]);
                    countPhotos ++;
                }
            }
        }
    }

    /**
     * Set to true if user wants force stop the application
     * 
     * @param isForcePause 
     * */ 
    public static void setForcePauseStatus(Boolean isForcePause)
    {
        // A null argument counts as false.
        misForcePause = Boolean.TRUE.equals(isForcePause);
    }

    /**
     * Return value of the force stop
     * 
     * @return misForcePause
     * */ 
    public static boolean getForcePauseStatus()
    {
        return misForcePause;
    }

    /**
     * Set to true if user wants create movie automatically
     * 
     * @param isAutoMovie 
     * */ 
    public static void setAutoMovieStatus(Boolean isAutoMovie)
    {
        // A null argument throws NullPointerException on unboxing.
        misAutoMovie = isAutoMovie;
    }
    
    public static boolean getAutoMovieStatus()
    {
        return misAutoMovie;
    }

	/**
	 * Set isTimeline
	 * 
	 * @param isTimeline Set to true if the movie is built from the timeline
	 */
	public static void setIsTimeline(boolean isTimeline) {
		mIsTimeline = isTimeline;
		
	}
}
