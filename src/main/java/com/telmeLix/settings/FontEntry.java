/*
 * Holds one font's name and file, taken from a font element's attributes.
 */
package com.telmeLix.settings;

public class FontEntry {
	String name,file;

	public String getName() {
		return name;
	}

	public String getFile() {
		return file;
	}

	public FontEntry(String name, String file) {
		super();
		this.name = name;
		this.file = file;
	}
	
	
}
