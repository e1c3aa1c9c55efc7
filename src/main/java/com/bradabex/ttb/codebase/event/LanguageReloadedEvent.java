/*
 * Holds no fields or state; an instance carries nothing beyond its type.
 */
package com.bradabex.ttb.codebase.event;

public class LanguageReloadedEvent
{
	
	public LanguageReloadedEvent(){
		
	}
	
}
