/*
 * Holds a file name and two integer positions; only name has a getter.
 */
package com.fennolor.cloudcrafter;

class TfFileInfo {
	
	String name="";
	
	int numInFolder=0;
	
	int FoldeIndex=1;
	
	public String getName() {
		return name;
	}

}
