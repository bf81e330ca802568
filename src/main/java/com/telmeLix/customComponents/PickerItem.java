/*
 * Plain mutable record for one picker cell. The dialog reads color for solid colors and patternId
 * for patterns.
 */
package com.telmeLix.customComponents;

public class PickerItem
{
	public String name;
	public String label;
	public int kind;
	public int patternId;
	public int index;
	public boolean enabled;
	public boolean hidden = false;
	public int color;
	public Object payload;

	public PickerItem()
	{

	}

	public PickerItem(int _kind, Object _payload)
	{
		kind = _kind;
		payload = _payload;
	}
}
