/*
 * Static helpers for popup menus: one opens a given menu where the mouse is clicked on a
 * component, and the other puts the MenuColors colours into the UIManager defaults.
 */
package com.valsalia.swing.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

public class PopupMenus {

	public static void attachPopupMenu(JComponent c, final JPopupMenu menu){
		c.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				// Platforms differ on whether the popup trigger comes with the press or the
				// release, so both handlers check it.
				if (e.isPopupTrigger()){
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			public void mouseReleased(MouseEvent e){
				if (e.isPopupTrigger()){
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}
	
	public static void installMenuColors(){
		UIManager.put("Menu.background", MenuColors.background);
		UIManager.put("Menu.selectionBackground", MenuColors.selectionBackground);
		UIManager.put("Menu.selectionForeground", MenuColors.selectionForeground);
	}
}
