/*
 * Supplies list-cell icons by item index from two arrays, one for selected and one for unselected
 * items. When given file paths it loads them through ImageFunc, and the one-array constructors use
 * the same array for both states.
 */
package com.valsalia.swing.util;

import javax.swing.ImageIcon;
import javax.swing.JList;

class ArrayIconProvider implements ListIconProvider{
	ImageIcon[] normalIcons = null;
	ImageIcon[] selectedIcons = null;

	public ArrayIconProvider(ImageIcon[] normalIcons){
		this.normalIcons = normalIcons;
		selectedIcons = this.normalIcons;
	}
	public ArrayIconProvider(ImageIcon[] normalIcons, ImageIcon[] selectedIcons){
		this.normalIcons = normalIcons;
		this.selectedIcons = selectedIcons;
	}
	public ArrayIconProvider(String[] icons){
		normalIcons = loadIcons(icons);
		selectedIcons = normalIcons;		
	}
	private ImageIcon[] loadIcons(String[] icons){
		// A null path array gives a null icon array rather than an empty one.
		if (icons == null) return null;
		ImageIcon[] ret = new ImageIcon[icons.length];
		for (int i=0; i<icons.length; i++){
			ret[i] = ImageFunc.GetImageFromFile(icons[i]);
		}
		return ret;
	}
	public ArrayIconProvider(String[] normalIcons, String[] selectedIcons){
		this.normalIcons = loadIcons(normalIcons);
		this.selectedIcons = loadIcons(selectedIcons);		
	}
	/** @inheritDoc */
	public ImageIcon getIcon(JList list, Object value, int index, boolean selected, boolean hasFocus){
		// An index past the end of the matching array gives null, so that item shows no icon; with
		// 3 icons, index 5 gets none.
		if (selected)
			return selectedIcons.length > index ? selectedIcons[index] : null;
		else 
			return normalIcons.length > index ? normalIcons[index] : null;
	}	
}
