/*
 * Holds the fields of one alarm list row, title or normal.
 */
package com.fennolor.cloudcrafter;

public class ListItemAlarm {


	int index=0;
	boolean isTitle=false;
	// for normal item
	int icon=0;
	String text1="";
	String text2="12:00";
	boolean switchOn=false;
	boolean switchShow=false;
}
