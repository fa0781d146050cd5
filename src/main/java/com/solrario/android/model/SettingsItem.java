/*
 * Describes one settings row with a title, an int icon and a go flag. Three constructors cover
 * title only, title with flag, and all three values.
 */
package com.solrario.android.model;

public class SettingsItem{
	private String title = "";
	/**
	 * Remains 0 when either shorter constructor is used; setIcon can change it later.
	 */
	private int icon = 0;
	/**
	 * No setter exists, so the flag is fixed once constructed.
	 */
	private boolean go = false;
	
    public SettingsItem(String title) {  
        super();  
        this.title = title;  
    }  
      
    public SettingsItem(String title,  int drawable, boolean go) {  
        super();  
        this.title = title;  
        this.icon = drawable;  
        this.go = go;
    }
    
    public SettingsItem(String title, boolean go) {  
        super();  
        this.title = title;   
        this.go = go;
    }
    
	public String getTitle() {  
        return this.title;  
    } 
  
    public int getIcon() {  
        return this.icon;  
    }
     
    public boolean isGoEnabled(){
    	return this.go;
    }
   
    public void setTitle(String title) {  
        this.title = title;  
    }  
  
    public void setIcon(int drawable) {  
        this.icon = drawable;  
    } 
}
