/*
 * Gives each list item one of two fixed icons, depending only on whether it is selected; index,
 * value and focus are ignored, and a null icon shows none.
 */
package com.valsalia.swing.util;

import javax.swing.ImageIcon;
import javax.swing.JList;

class StateIconProvider implements ListIconProvider{
	ImageIcon selectedIcon = null;
	ImageIcon normalIcon = null;

	public StateIconProvider(ImageIcon selectedIcon, ImageIcon normalIcon){
		this.selectedIcon = selectedIcon;
		this.normalIcon = normalIcon;
	}
	public StateIconProvider(ImageIcon selectedIcon){
		this(selectedIcon, null);
	}
	/** @inheritDoc */
	public ImageIcon getIcon(JList list, Object value, int index, boolean selected, boolean hasFocus){
		return selected ? selectedIcon : normalIcon;
	}
}
