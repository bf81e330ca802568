/*
 * Holds the settings for one piece of drawn text: font name, string, fill and stroke colours,
 * offset and opacity.
 */
package com.telmeLix.helpers.text;

public class TextStyle
{
	public String fontName;
	public String text;
	public int color;
	public int strokeColor;
	public int offsetX;
	public int offsetY;
	public float opacity;
	
	public TextStyle ( String fontName, String text, int color, int strokeColor, int offsetX, int offsetY, float opacity )
	{
		this.fontName    = fontName;
		this.text        = text;
		this.color       = color;
		this.strokeColor = strokeColor;
		this.offsetX 	 = offsetX;
		this.offsetY	 = offsetY;
		this.opacity	 = opacity;
	}
	
	/**
	 * Returns a new instance with the same field values, so reassigning its fields leaves this one
	 * unchanged.
	 */
	public TextStyle copy ()
	{
		return new TextStyle ( fontName, text, color, strokeColor, offsetX, offsetY, opacity );
	}
}
