/*
 * Serializable name and phone pair, both starting as empty strings.
 */
package com.dorridor.classes;

import java.io.Serializable;

public class ClassContact implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	public String				name				= "";
	public String				phone				= "";
}
