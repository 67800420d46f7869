/*
 * Holds what is known about an expression's type: its supported category, the type text, its size
 * as a string and a name-to-value map of enumerators.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import java.util.Map;

/*
 * Basic class holding Type information about an expression
 * 
 */
public class CPEType {
	private PErefreshService.TypeSupported TypeSupported;
	private String ActualType;
	private String Size;
	private Map<String,Integer> EnumMap;
	
	public CPEType(PErefreshService.TypeSupported typeSupported,
				   String actualType, String size,
				   Map<String,Integer> enumMap)
	{
		TypeSupported = typeSupported; ActualType = actualType;
		Size = size;	EnumMap = enumMap;
	}

	public PErefreshService.TypeSupported getTypeSupported() {
		return TypeSupported;
	}

	public String getActualType() {
		return ActualType;
	}
	
	public String getSize() {
		return Size;
	}
	
	/**
	 * Size is the only field that can be replaced after construction.
	 */
	public void setSize(String size) {
		Size = size;
	}

	public Map<String, Integer> getEnumerations() {
		return EnumMap;
	}
}
