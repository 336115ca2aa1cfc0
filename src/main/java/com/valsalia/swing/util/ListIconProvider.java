package com.valsalia.swing.util;

import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Gives the icon of a list cell, as ListCellLabel draws it.
 */
public interface ListIconProvider{
	/**
	 * @param list the list being drawn
	 * @param value the value of the cell
	 * @param index the index of the cell
	 * @param selected whether the cell is selected
	 * @param hasFocus whether the cell has the focus
	 * @return the icon, or null for none
	 */
	public ImageIcon getIcon(JList list, Object value, int index, boolean selected, boolean hasFocus);
}
