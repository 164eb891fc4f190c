/*
 * Serializable wrapper around a list of byte arrays, kept by reference without copying.
 */
package com.pritavia.navigation.util;

import java.io.Serializable;
import java.util.List;

public class Tantou implements Serializable{
	private static final long serialVersionUID = 1997480190640934650L;
	public List<byte[]> tantoubyte;
	
	public Tantou(List<byte[]> tanbyte){
		this.tantoubyte=tanbyte;
	}
}
