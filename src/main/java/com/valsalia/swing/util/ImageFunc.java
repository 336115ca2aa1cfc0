package com.valsalia.swing.util;

import javax.swing.ImageIcon;

public class ImageFunc {
	/**
	 * Loads the icon from the image file of that name.
	 */
	public static ImageIcon GetImageFromFile(String fileName){
		// A missing or unreadable file gives an icon without an image, not an exception.
		return new ImageIcon(fileName);
	}
}
