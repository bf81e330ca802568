/*
 * Holds the app's feature flags, locked counts, font, aspect and color lists, icon menus and a raw
 * text map, all filled from the settings asset. getInstance creates the single instance on first
 * call, runs SettingsParser over the XML, then sorts each icon list by its second value. Flags,
 * counts and the aspect, font and color lists live on the instance, while icon lists, color
 * strings and settingsFound are static. After the first call, the Context argument is ignored
 * until reset.
 */
package com.telmeLix.settings;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.telmeLix.parser.SettingsParser;

import java.util.ArrayList;
import java.util.HashMap;

public class AppSettings {

	/**
	 * True once the parse reaches the closing settings tag; cleared when parsing throws, but not
	 * by reset.
	 */
	public static boolean settingsFound = false;
	
	/**
	 * Each pair is a drawable id and an AppState constant that sortPairs uses as the order key;
	 * every new instance replaces these lists.
	 */
	public static ArrayList<Pair<Integer, Integer>> photoIcons; 
	public static ArrayList<Pair<Integer, Integer>> backgroundIcons;
	public static ArrayList<Pair<Integer, Integer>> singlePhotoIcons;
	public static ArrayList<Pair<Integer, Integer>> drawIcons;
	public static ArrayList<Pair<Integer, Integer>> toolbarIcons;
	
	public static  String fontSelectedBackgroundColor;
	public static  String fontSelectedColor;
	public static  String fontNotSelectedColor;
	public static  String defaultBackgroundColor;
	public static  String defaultDrawingColor;
	public static  String defaultFontColor;
	public static  String defaultFontStrokeColor;
	public static String pipLivePreviewEffectsBgd;

	
	static SettingsParser parser;
	
	
	boolean background; 
	boolean frame;
	boolean photo;
	boolean stickers;
	boolean text;
	boolean draw;
	boolean blender;
	boolean collage;
	boolean mirror;
	boolean pip;
	boolean faceSwap;
	boolean splash;
	boolean collageNew;
	boolean backgroundEraser;
	
	/**
	 * Read by the parser during parsing to decide where the duplicate icon goes.
	 */
	boolean singlePhoto;
	boolean flip;
	boolean duplicate;
	
//	LOCKED STUFF ###############
	int lockedFrames;
	int lockedFramesResizable;
	int lockedPatterns;
	int lockedStickers;
	int dailyUnlock;
	
//	FONTS ############
	public static String selectedFontColor;
	
	ArrayList<String> aspects = new ArrayList<String>();
	
	ArrayList<FontEntry> fonts = new ArrayList<FontEntry>();
	
	ArrayList<String> colors = new ArrayList<String>();
	
	private static AppSettings instance;
	
	/**
	 * Only drops the instance. The next getInstance builds new icon lists and parses again, while
	 * static strings and settingsFound keep their values until overwritten.
	 */
	public static void reset() {
		instance = null;
	}
	
	 
	public static AppSettings getInstance(Context ctx) {
		if (instance == null){
			// The instance is assigned before parsing because the parser's callbacks call
			// getInstance; otherwise each callback would find no instance and start another parse.
			instance = new AppSettings(ctx);
			parser = new SettingsParser(ctx);
			try {
				parser.parseSettingsXml();
				
//				SORT ARRAYS 				
				sortPairs(photoIcons);
				sortPairs(backgroundIcons);
				sortPairs(singlePhotoIcons);
				sortPairs(drawIcons);
				sortPairs(toolbarIcons);
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Figures", "Exception parse xml :" + e);
				
				settingsFound = false;
			}
		}
		return instance;
	}
	
	private AppSettings(Context context)  {
		photoIcons = new ArrayList<Pair<Integer,Integer>>();
		backgroundIcons = new ArrayList<Pair<Integer,Integer>>();
		singlePhotoIcons = new ArrayList<Pair<Integer,Integer>>();
		drawIcons = new ArrayList<Pair<Integer,Integer>>();
		toolbarIcons = new ArrayList<Pair<Integer,Integer>>();
	}
	
	/**
	 * Bubble sort by second value, ascending. Passes repeat until one makes no swap, and equal
	 * keys never swap, so their order is kept. For seconds 3, 1, 2, the first pass gives 1, 2, 3
	 * with swaps, and the second pass finds none and stops. An empty or one-item list takes one
	 * pass with no comparisons.
	 */
	public static void  sortPairs(ArrayList<Pair<Integer,Integer>> array)  {
		boolean sorted = true;
		
		while (sorted) {
			sorted = false;
			for (int i=0; i<array.size()-1; i++) {
				if (array.get(i).second > array.get(i+1).second) {
					Pair<Integer,Integer> temp = array.get(i);
					array.set(i, array.get(i+1));
					array.set(i+1,temp);
					sorted = true;
				}
			}
		}
		
		
	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	public boolean isFrame() {
		return frame;
	}

	public void setFrame(boolean frame) {
		this.frame = frame;
	}

	public boolean isPhoto() {
		return photo;
	}

	public void setPhoto(boolean photo) {
		this.photo = photo;
	}

	public boolean isStickers() {
		return stickers;
	}

	public void setStickers(boolean stickers) {
		this.stickers = stickers;
	}

	public boolean isText() {
		return text;
	}

	public void setText(boolean text) {
		this.text = text;
	}

	public boolean isDraw() {
		return draw;
	}

	public void setDraw(boolean draw) {
		this.draw = draw;
	}

	

	
	
	public boolean isSinglePhoto() {
		return singlePhoto;
	}

	public void setSinglePhoto(boolean singlePhoto) {
		this.singlePhoto = singlePhoto;
	}

	public boolean isFlip() {
		return flip;
	}

	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public void setLockedFrames(int parseInt) {
		this.lockedFrames = parseInt;
		
	}
	
	public void setLockedFramesResizable(int parseInt) {
		this.lockedFramesResizable = parseInt;
		
	}

	public void setLockedPatterns(int parseInt) {
		this.lockedPatterns = parseInt;
		
	}

	public void setLockedStickers(int parseInt) {
		this.lockedStickers = parseInt;
		
	}

	public void setDailyUnlock(int parseInt) {
		this.dailyUnlock = parseInt;
		
	}
	
	public ArrayList<String> getAspects() {
		return aspects;
	}
	public ArrayList<FontEntry> getFonts() {
		return fonts;
	}
	
	public ArrayList<String> getColors() {
		return colors;
	}

	public boolean isBlender() {
		return blender;
	}

	public void setBlender(boolean blender) {
		this.blender = blender;
	}

	public boolean isCollage() {
		return collage;
	}

	public void setCollage(boolean collage) {
		this.collage = collage;
	}

	public boolean isMirror() {
		return mirror;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	public boolean isPip() {
		return pip;
	}

	public void setPip(boolean pip) {
		this.pip = pip;
	}

	public boolean isFaceSwap() {
		return faceSwap;
	}

	public void setFaceSwap(boolean faceSwap) {
		this.faceSwap = faceSwap;
	}


	public boolean isSplash() {
		return splash;
	}

	public void setSplash(boolean splash) {
		this.splash = splash;
	}

	public boolean isCollageNew() {
		return collageNew;
	}

	public void setCollageNew(boolean collageNew) {
		this.collageNew = collageNew;
	}

	public boolean isBackgroundEraser() {
		return backgroundEraser;
	}

	public void setBgdEraserMode(boolean backgroundEraser) {
		this.backgroundEraser = backgroundEraser;
	}

	/**
	 * Writes the static field through this, so the value is shared by the class and survives
	 * reset.
	 */
	public void setSelectedFontColor(String selectedFontColor) {
		this.selectedFontColor = selectedFontColor;
	}
	
	
//	MENU ######################
	public int photoCount = 0;
	public int backgroundCount = 0;
	public int menuCount = 0;
	public int spareCount = 0;
	public int reserveCount = 0;
	public int extraCount = 0;
//	SETTINGS #######################
	HashMap<String, String> settingsMap = new HashMap<String, String>();
	/**
	 * Returns true once the value is stored, and false only if put throws.
	 */
	public boolean putSetting(String key, String value) {
		boolean ret = false;
		try {
			settingsMap.put(key, value);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Returns null for a name that never appeared in the XML.
	 */
	public String getSetting(String key) {
		return settingsMap.get(key);
	}
	
	
}
