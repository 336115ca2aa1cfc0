/*
 * Presents the keys of a properties file, created empty if it is missing, as a list model in
 * sorted key order.
 */
package com.valsalia.swing.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.DefaultListModel;

public class PropertiesListModel extends DefaultListModel {
	Properties properties = null;
	String fileName = null;
	
	public PropertiesListModel(String properties){
	    Properties prop = new Properties();
	    try{
			File f = new File(properties);
			if (!f.exists())f.createNewFile();
			prop.load(new FileInputStream(properties));
			this.properties = prop;
			fileName = properties;
	    }catch(Exception ex){
			// If creating or reading the file fails, the model keeps prop, and fileName stays
			// null.
			this.properties = prop;

	    }
	}
	
	private void save(){
		try{
		    properties.store(new FileOutputStream(fileName), "");
		}catch(Exception ex){}
	}
	public int getSize(){
		return properties.size();
	}
	public Object getElementAt(int index){
		// Each call copies the keys into a TreeSet and sorts them, so index i is the i-th key in
		// natural order.
		return new java.util.TreeSet(properties.keySet()).toArray()[index];
	}
	public Object get(int index){
		return getElementAt(index);
	}		
}
