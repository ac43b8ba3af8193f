/*
 * Serializable patient record whose strings start empty and whose int fields start at 0. It
 * carries its media items in listThumb, a list that starts empty rather than null.
 */
package com.dorridor.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class ClassPatient implements Serializable
{
	private static final long	serialVersionUID		= 1L;
	public int					tId						= 0;
	public String				pId						= "";
	public String				pFName					= "";
	public String				pLName					= "";
	public String				dept					= "";
	public String				phone					= "";
	public String				address					= "";
	public String				dob						= "";
	public String				study_case_uid			= "";
	/**
	 * Unlike the other strings, this one has no initializer and starts as null.
	 */
	public String				media_path;
	public String				date					= "";
	public String				expDate					= "";
	public int					isCurrent				= 0;
	public int					force_annotatio_text	= 0;
	public ArrayList<ClassThumb>	listThumb			= new ArrayList<>();
}
