/*
 * Plain department entry holding code and display strings, with annotate false by default.
 */
package com.dorridor.utils;

public class DepartmentPolicy
{
	public String code;
	public String display;
	public boolean annotate = false;
}
