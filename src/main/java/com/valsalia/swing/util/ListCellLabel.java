/*
 * Renders each list item as a JLabel that shows the item's text and an icon chosen by a
 * ListIconProvider, either a fixed selected and normal pair or per-index arrays. Every constructor
 * ends in the provider constructor. The same label is set up and returned for each cell, so each
 * call resets its text, font, colours and enabled state.
 */
package com.valsalia.swing.util;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * - can use an array of icons to represent each item, which can be of different size<br>
 */
public class ListCellLabel extends JLabel implements ListCellRenderer{
	ListIconProvider provider = null;
	public ListCellLabel(ImageIcon selected, ImageIcon normal){
		this(new StateIconProvider(selected, normal));
	}
	public ListCellLabel(ImageIcon selected){
		// With no normal icon, unselected items show none.
		this(selected, null);
	}
	public ListCellLabel(ImageIcon[] icons){
		this(icons, icons);
	}
	public ListCellLabel(ImageIcon[] normalIcons, ImageIcon[] selectedIcons){
		this(new ArrayIconProvider(normalIcons, selectedIcons));
	}
	public ListCellLabel(String[] icons){
		this(icons, icons);
	}
	public ListCellLabel(String[] normalIcons, String[] selectedIcons){
		this(new ArrayIconProvider(normalIcons, selectedIcons));
	}
	public ListCellLabel(ListIconProvider provider){
		setProvider(provider);
	}
	protected void setProvider(ListIconProvider provider){
		this.provider = provider;
	}
	/** @inheritDoc */
	public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus){
		// A null value, as in a combo box with no selection, is shown as empty text.
		setText(value == null ? "" : value.toString());
		setFont(list.getFont());

		// With an index below 0, as JComboBox passes for its displayed value, the icon from the
		// last rendered cell is left in place.
		if (provider != null && index >=0 ){
			setIcon(provider.getIcon(list, value, index, isSelected, cellHasFocus));
		}

		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		setEnabled(list.isEnabled());
		// A JLabel is transparent by default, so without this the background colours would not be
		// painted.
		setOpaque(true);
		return this;
    }
}
