package com.milavel.aqueduct.testhelper;

/**
 * helper class to deal with translating
 */
class Translate 
{
	/**
	 * constructor
	 *
	 * @param element
	 *			The element name to translate
	 *
	 * @param value
	 *			The value to translate element to.
	 */
	public Translate(String element, String value)
	{
		this.element = element;
		
		this.value = value;
	}
		
	
	public String 	element = null;
	
	public String 	value = null;
}
