package com.valsalia.swing.util;

import java.awt.Color;

/**
 * The menu colors that PopupMenus.installMenuColors puts into the UIManager defaults; the
 * background is the gray of the admin windows.
 */
public class MenuColors {
	/**
	 * Color is immutable, so these shared instances can go straight into the UIManager defaults.
	 */
	public static final Color background = new Color(214, 211, 206);
	public static final Color selectionBackground = new Color(10, 36, 106);
	public static final Color selectionForeground = Color.white;
}
