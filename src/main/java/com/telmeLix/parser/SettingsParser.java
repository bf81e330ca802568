/*
 * Parses the settings XML asset with SAX and writes what it finds into the AppSettings singleton
 * and its static lists. parseSettingsXml feeds the asset to this handler. startElement opens a
 * fresh text buffer and reads font attributes, characters appends element text to that buffer, and
 * endElement stores the text under the element's name and then acts on the names it recognises.
 * Many branches add icon pairs and raise menu counters, and two flags keep the aspect and trash
 * icons from being added twice. It is run from AppSettings.getInstance after the instance is
 * assigned, so the handler's own getInstance calls return the instance being filled rather than
 * starting another parse.
 */
package com.telmeLix.parser;

import android.content.Context;
import android.util.Pair;

import com.telmeLix.helpers.session.AppState;
import com.telmeLix.settings.AppSettings;
import com.telmeLix.settings.FontEntry;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * SAX handler that reads telmeLixSettings.xml from the assets. It writes each value into the
 * AppSettings singleton and its static icon lists.
 */
public class SettingsParser extends DefaultHandler {
	 
	/**
	 * Used to reach the AppSettings instance, to look up drawable ids and to open the asset.
	 */
	Context context;


	
	public SettingsParser(Context context) {
		this.context = context;
	}

	 
	
	/**
	 * Runs for each opening tag. Only font elements are acted on here, since their data is in
	 * attributes rather than text; every other element is handled when it closes.
	 */
	public void startElement(String nsURI, String strippedName,      
		      String tagName, Attributes attributes)        {  
		
		 // Replacing the buffer at each start tag means an end tag sees only the text since the
		 // latest start tag; for a parent element, that is its last child's text plus any
		 // whitespace after it.
		 textBuffer = new StringBuffer();    
		 
		 int attributeCount = attributes.getLength();
		 
		 if(strippedName.equals("figures")) {			
		 }
		 else if(strippedName.equals("font")) {	
			 String name ="";
			 String file = null;
			 // An entry is created after all attributes are read, whatever their order, and only
			 // when a file attribute is present. A font without a name attribute gets an empty name.
			 for(int i = 0; i < attributeCount; i++)  {
				 String attName = attributes.getQName(i);  
				 if(attName.equals("name")){
					 name = attributes.getValue(i);
				 } else if(attName.equals("file")){
					 file = attributes.getValue(i);
				 }
				 
			 }
			 if(file != null){
				 FontEntry entry = new FontEntry(name, file);
				 
				 // Each font element with a file adds one entry, so repeated fonts, even identical
				 // ones, are all appended in document order.
				 AppSettings.getInstance(context).getFonts().add(entry);
			 }
		 }
	  
	}
	
	
	/**
	 * Null until the first start tag, then replaced at every start tag.
	 */
	StringBuffer textBuffer = null; 
	boolean unusedFlag = false;
    /**
     * Runs for each closing tag with the element's local name in name. A feature counts as on only
     * for the exact text YES, so <photo>yes</photo> or <photo> YES </photo> turns it off and adds
     * no icon.
     */
    public void endElement(String namespaceURI,        
      String name, String type) {       
    	
    	// Every element, matched below or not, is stored in the settings map under its name, so a
    	// repeated element such as color or aspect leaves only its last text there.
    	AppSettings.getInstance(context).putSetting(name, textBuffer.toString());
    	
    	// Only this name is matched with equals; the others ignore case, so an element named
    	// Background reaches none of these branches and only lands in the map.
    	if(name.equals("background")){
    		if(textBuffer.toString().equals("YES")){
    			AppSettings.getInstance(context).backgroundCount++;
    			
    			// Each icon pair holds a drawable id and an AppState constant; AppSettings later
    			// sorts every icon list by that constant, so the order of adds here does not
    			// decide the final list order. getIdentifier returns 0 when no drawable of that
    			// name exists, and the pair is still added.
    			AppSettings.backgroundIcons.add(new Pair(context.getResources().getIdentifier("icon_bgd", "drawable", context.getPackageName()),AppState.MODE_BACKGROUND));
    		}
    		AppSettings.getInstance(context).setBackground(textBuffer.toString().equals("YES")?true:false);
    	}
    	else if (name.equalsIgnoreCase("frame")){
    		if(textBuffer.toString().equals("YES")){
    			// Frame shares backgroundCount and backgroundIcons with background and aspect, so
    			// background and frame both set to YES give backgroundCount 2.
    			AppSettings.getInstance(context).backgroundCount++;
    			AppSettings.backgroundIcons.add(new Pair(context.getResources().getIdentifier("icon_frame", "drawable", context.getPackageName()),AppState.TAG_FRAME));
    		}
    		AppSettings.getInstance(context).setFrame(textBuffer.toString().equals("YES")?true:false);
    	}
    	else if(name.equalsIgnoreCase("photo")){
    		if(textBuffer.toString().equals("YES")){
    			// Photo, stickers, text and draw each add one to photoCount and one pair to
    			// photoIcons when set to YES, so all four on give photoCount 4.
    			AppSettings.getInstance(context).photoCount++;
    			AppSettings.photoIcons.add(new Pair(context.getResources().getIdentifier("icon_photo", "drawable", context.getPackageName()),AppState.TOOL_PHOTO));
    		}
    		AppSettings.getInstance(context).setPhoto(textBuffer.toString().equals("YES")?true:false);
    	}
    	else if(name.equalsIgnoreCase("stickers")){
    		if(textBuffer.toString().equals("YES")){
    			AppSettings.getInstance(context).photoCount++;
    			AppSettings.photoIcons.add(new Pair(context.getResources().getIdentifier("icon_sticker", "drawable", context.getPackageName()),AppState.TOOL_STICKER));
    		}
    		AppSettings.getInstance(context).setStickers(textBuffer.toString().equals("YES")?true:false);
    	}
    	else if(name.equalsIgnoreCase("text")){
    		if(textBuffer.toString().equals("YES")){
    			AppSettings.getInstance(context).photoCount++;
    			AppSettings.photoIcons.add(new Pair(context.getResources().getIdentifier("icon_text", "drawable", context.getPackageName()),AppState.TOOL_TEXT));
    		}
    		AppSettings.getInstance(context).setText(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("draw")){
    		if(textBuffer.toString().equals("YES")){
    			AppSettings.getInstance(context).photoCount++;
    			// Draw adds one tool icon to photoIcons and six option icons to drawIcons, so
    			// drawIcons stays empty when draw is off.
    			AppSettings.photoIcons.add(new Pair(context.getResources().getIdentifier("icon_draw", "drawable", context.getPackageName()),AppState.TOOL_DRAW));
    			AppSettings.drawIcons.add(new Pair(context.getResources().getIdentifier("icon_draw", "drawable", context.getPackageName()),AppState.OPTION_BRUSH));
    			AppSettings.drawIcons.add(new Pair(context.getResources().getIdentifier("icon_pick_color", "drawable", context.getPackageName()),AppState.MODE_PICK_COLOR));
    			AppSettings.drawIcons.add(new Pair(context.getResources().getIdentifier("icon_eraser", "drawable", context.getPackageName()),AppState.OPTION_ERASER));
    			AppSettings.drawIcons.add(new Pair(context.getResources().getIdentifier("icon_undo_button_disabled", "drawable", context.getPackageName()),AppState.OPTION_UNDO));
    			AppSettings.drawIcons.add(new Pair(context.getResources().getIdentifier("icon_redo_button_disabled", "drawable", context.getPackageName()),AppState.OPTION_REDO));
    			AppSettings.drawIcons.add(new Pair(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()),AppState.OPTION_CLEAR_DRAWING));
    		}
    		AppSettings.getInstance(context).setDraw(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else  if(name.equalsIgnoreCase("singlePhoto")){
    		try {
    			// The flag is stored first so that a duplicate element coming later can read it.
    			AppSettings.getInstance(context).setSinglePhoto(textBuffer.toString().equals("YES") ? true : false);
    			
    			// When single photo is off, add and trash icons go into singlePhotoIcons;
    			// trashAdded keeps trash to at most one entry in each list for this parse.
    			if(!textBuffer.toString().equals("YES")) {
    				AppSettings.singlePhotoIcons.add(new Pair(context.getResources().getIdentifier("icon_add", "drawable", context.getPackageName()),AppState.OPTION_ADD));
    				AppSettings.getInstance(context).menuCount++;
    				
    				if (!trashAdded) {
    				 	AppSettings.singlePhotoIcons.add(new Pair(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()),AppState.OPTION_DELETE));
        				AppSettings.toolbarIcons.add(new Pair(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()),AppState.OPTION_DELETE));
        				AppSettings.getInstance(context).menuCount++;
        				trashAdded = true;
    				}
   				}
    			
    			// Filter, add and edit icons are added whatever the value. For a first singlePhoto
    			// of NO, singlePhotoIcons gets add, trash and filter and menuCount grows by 3, and
    			// toolbarIcons gets trash, add and edit; for YES, singlePhotoIcons gets only
    			// filter, menuCount grows by 1, and toolbarIcons gets add, edit and trash.
    			AppSettings.singlePhotoIcons.add(new Pair(context.getResources().getIdentifier("icon_filter", "drawable", context.getPackageName()),AppState.TAG_FILTER));
    			AppSettings.getInstance(context).menuCount++; 
    			
    			AppSettings.toolbarIcons.add(new Pair(context.getResources().getIdentifier("icon_add", "drawable", context.getPackageName()),AppState.OPTION_ADD));
    			AppSettings.toolbarIcons.add(new Pair(context.getResources().getIdentifier("icon_edit", "drawable", context.getPackageName()),AppState.OPTION_EDIT));
    			// Adds the toolbar trash icon only if the branch above has not, which happens when
    			// the value is YES on the first singlePhoto element.
    			if (!trashAdded) {
    				AppSettings.toolbarIcons.add(new Pair(context.getResources().getIdentifier("icon_trash", "drawable", context.getPackageName()),AppState.OPTION_DELETE));
    				trashAdded = true;
    			}
			} catch (NumberFormatException e) {
				AppSettings.getInstance(context).setSinglePhoto(true);
			}
    	} 
    	else  if(name.equalsIgnoreCase("flip")){
    		if(textBuffer.toString().equals("YES")){
    			// Flip counts as two menu entries, one per axis, and puts both icons into
    			// singlePhotoIcons and toolbarIcons.
    			AppSettings.getInstance(context).menuCount += 2;
    			AppSettings.singlePhotoIcons.add(new Pair(context.getResources().getIdentifier("icon_flip_y", "drawable", context.getPackageName()),AppState.OPTION_FLIP_HORIZONTAL));
    			AppSettings.singlePhotoIcons.add(new Pair(context.getResources().getIdentifier("icon_flip_x", "drawable", context.getPackageName()),AppState.OPTION_FLIP_VERTICAL));
    			
    			AppSettings.toolbarIcons.add(new Pair(context.getResources().getIdentifier("icon_flip_y", "drawable", context.getPackageName()),AppState.OPTION_FLIP_HORIZONTAL));
    			AppSettings.toolbarIcons.add(new Pair(context.getResources().getIdentifier("icon_flip_x", "drawable", context.getPackageName()),AppState.OPTION_FLIP_VERTICAL));
    		}
    		AppSettings.getInstance(context).setFlip(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else  if(name.equalsIgnoreCase("duplicate")){
    		if(textBuffer.toString().equals("YES")){
    			
    			// This reads the singlePhoto flag as set so far, so the result depends on element
    			// order: if duplicate comes before singlePhoto in the XML, the flag is still false
    			// and the icon goes into singlePhotoIcons and menuCount. The toolbar gets it
    			// whenever duplicate is YES.
    			if(!AppSettings.getInstance(context).isSinglePhoto()){
    				AppSettings.getInstance(context).menuCount++;
        			AppSettings.singlePhotoIcons.add(new Pair(context.getResources().getIdentifier("icon_duplicate", "drawable", context.getPackageName()),AppState.OPTION_DUPLICATE));
    			}
    			AppSettings.toolbarIcons.add(new Pair(context.getResources().getIdentifier("icon_duplicate", "drawable", context.getPackageName()),AppState.OPTION_DUPLICATE));
    			
    		}
    		AppSettings.getInstance(context).setDuplicate(textBuffer.toString().equals("YES")?true:false);
    	}     	
    	
    	else if(name.equalsIgnoreCase("collage")){
    		// This flag and the ones below it up to backgroundEraser are stored without adding
    		// icons or counts.
    		AppSettings.getInstance(context).setCollage(textBuffer.toString().equals("YES")?true:false);
    	} 
    	    	
    	else if(name.equalsIgnoreCase("blender")){
    		AppSettings.getInstance(context).setBlender(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("mirror")){
    		AppSettings.getInstance(context).setMirror(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("pip")){
    		AppSettings.getInstance(context).setPip(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("faceSwap")){
    		AppSettings.getInstance(context).setFaceSwap(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("splash")){
    		AppSettings.getInstance(context).setSplash(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("collageNEW")){
    		AppSettings.getInstance(context).setCollageNew(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("backgroundEraser")){
    		AppSettings.getInstance(context).setBgdEraserMode(textBuffer.toString().equals("YES")?true:false);
    	} 
    	else if(name.equalsIgnoreCase("lockedFrames")){
			try {
				// parseInt does not trim, so the text 5 yields 5, while an empty element or a
				// number with spaces around it falls to the catch and gives 1. The locked counts
				// and dailyUnlock below use the same fallback of 1.
				AppSettings.getInstance(context).setLockedFrames(Integer.parseInt(textBuffer.toString()));
			} catch (NumberFormatException e) {
				AppSettings.getInstance(context).setLockedFrames(1);
			}
    	} 
    	else if(name.equalsIgnoreCase("lockedFramesResizable")){
			try {
				AppSettings.getInstance(context).setLockedFramesResizable(Integer.parseInt(textBuffer.toString()));
			} catch (NumberFormatException e) {
				AppSettings.getInstance(context).setLockedFramesResizable(1);
			}
    	} 
    	else if(name.equalsIgnoreCase("lockedPaterns")){
    		try {
				AppSettings.getInstance(context).setLockedPatterns(Integer.parseInt(textBuffer.toString()));
			} catch (NumberFormatException e) {
				AppSettings.getInstance(context).setLockedPatterns(1);
			}
    	}
    	else if(name.equalsIgnoreCase("lockedStickers")){
    		try {
				AppSettings.getInstance(context).setLockedStickers(Integer.parseInt(textBuffer.toString()));
			} catch (NumberFormatException e) {
				AppSettings.getInstance(context).setLockedStickers(1);
			}
    	} 
    	else if(name.equalsIgnoreCase("dailyUnlock")){
    		try {
				AppSettings.getInstance(context).setDailyUnlock(Integer.parseInt(textBuffer.toString()));
			} catch (NumberFormatException e) {
				AppSettings.getInstance(context).setDailyUnlock(1);
			}
    	}   
    	else if(name.equalsIgnoreCase("selectedFontColor")){
    		// Stored as raw text; no color parsing happens here.
    		AppSettings.getInstance(context).setSelectedFontColor(textBuffer.toString());
    	}   
    	else if(name.equalsIgnoreCase("aspect")){
    		// Each aspect is appended to the instance's list, duplicates included.
    		AppSettings.getInstance(context).getAspects().add(textBuffer.toString());
    		// The aspect icon appears only once a second aspect is read: with aspects 1:1 and 4:3,
    		// the second adds the icon and raises backgroundCount by 1, and a third adds nothing
    		// more.
    		if(!aspectAdded && AppSettings.getInstance(context).getAspects().size() >= 2){
    			AppSettings.backgroundIcons.add(new Pair(context.getResources().getIdentifier("icon_aspect_1_1", "drawable", context.getPackageName()),AppState.OPTION_ASPECT));
    			aspectAdded = true;
    			AppSettings.getInstance(context).backgroundCount++;
    		}
    	}  	
    	else if(name.equalsIgnoreCase("color")){
    		AppSettings.getInstance(context).getColors().add(textBuffer.toString());
    	}  	
    	
    	
    	
    	
    	else if(name.equalsIgnoreCase("settings")){
    		  		
    		// Set at the closing settings tag, so it is true only when parsing reached that point;
    		// AppSettings sets it back to false if the parse throws.
    		AppSettings.settingsFound = true;
    		
    	}  	

    	else if(name.equalsIgnoreCase("fontSelectionSelectedBackgroundColor")){
    		  // These font and default colors are copied as raw text into static fields, are not
    		  // checked here, and keep their earlier value, null at first, when their element is
    		  // absent.
    		  AppSettings.fontSelectedBackgroundColor = (textBuffer.toString());
    	}
    	else if(name.equalsIgnoreCase("fontSelectionSelectedColor")){
  		  AppSettings.fontSelectedColor = (textBuffer.toString());
    	}
    	else if(name.equalsIgnoreCase("fontSelectionNotSelectedColor")){
    		AppSettings.fontNotSelectedColor = (textBuffer.toString());
    	}
    	
    	
		else if(name.equalsIgnoreCase("defaultBackgroundColor")){
			AppSettings.defaultBackgroundColor = (textBuffer.toString());		
		}
		else if(name.equalsIgnoreCase("defaultDrawingColor")){
			AppSettings.defaultDrawingColor = (textBuffer.toString());
		}
		else if(name.equalsIgnoreCase("defaultFontColor")){
			AppSettings.defaultFontColor = (textBuffer.toString());
		}	
		else if(name.equalsIgnoreCase("defaultFontStrokeColor")){
			AppSettings.defaultFontStrokeColor = (textBuffer.toString());
		}
		else if(name.equalsIgnoreCase("pipLivePreviewEffectsBgd")){
			AppSettings.pipLivePreviewEffectsBgd = (textBuffer.toString());
		}
    }  
	
    /**
     * Per-parser guard so the aspect icon and its count are added only the first time the aspect
     * list reaches two entries.
     */
    boolean aspectAdded = false;
    /**
     * Per-parser guard shared by the singlePhoto branch so that trash is added once to each list.
     */
    boolean trashAdded = false;
    
	/**
	 * SAX may split one text node over several calls, so text is appended instead of replacing the
	 * buffer.
	 */
	public void characters(char[] buffer, 
		      int start, int length)	 
		      throws SAXException {        	    
	    textBuffer.append(buffer, start, length);    
	}	 	
	 
	 /**
	  * Builds a new parser on each call and returns only after the whole asset is read; all
	  * effects happen through the callbacks above.
	  */
	 public void parseSettingsXml() throws IOException, ParserConfigurationException, SAXException {
	        	 SAXParserFactory spf = SAXParserFactory.newInstance();
	        	 SAXParser sp = spf.newSAXParser();
			 
	        	 // ParserAdapter presents the parser's SAX1 Parser as an XMLReader, which takes
	        	 // this handler as its ContentHandler.
	        	 XMLReader xr = new ParserAdapter(sp.getParser());
	        	 xr.setContentHandler(this);
			 
			    // A missing asset makes open throw IOException before any parsing starts.
			    InputStream stream = context.getResources().getAssets().open("telmeLixSettings.xml");
			    InputSource input = new InputSource(stream);
			    // The asset bytes are read as UTF-8. Errors from opening or parsing reach the
			    // caller; the stream is closed either way.
			    input.setEncoding("UTF-8");
			    try {
			    	xr.parse(input);
			    } finally {
			    	stream.close();
			    }
	} 
	    
}
