package com.pelvaro.g11n.localeandculture;

/****************************************************************************
 * Provides APIs to identify the different script characters.  
 *****************************************************************************/
public class GSCharacter 
{
	public boolean isASCIICharacter( char inputValue ) 
	{
		return ((inputValue >= '\u0000') && (inputValue <= '\u007F'));
	}
	
	public boolean isCyrillicCharacter( char inputValue ) 
	{
		return ((inputValue >= '\u0400') && (inputValue <= '\u04FF')) ||
			   ((inputValue >= '\u0500') && (inputValue <= '\u052F')) ||
			   ((inputValue >= '\u2DE0') && (inputValue <= '\u2DFF')) ||
			   ((inputValue >= '\uA640') && (inputValue <= '\uA69F')) ||
			   ((inputValue >= '\u1C80') && (inputValue <= '\u1C8F')) ||
			   ((inputValue >= '\uFE2E') && (inputValue <= '\uFE2F')) ||
			   ((inputValue == '\u1D2B') || (inputValue == '\u1D78'));
	}
	
	public boolean isDanishCharacter( char inputValue ) 
	{
		return ((inputValue >= '\u0061') && (inputValue <= '\u007A')) ||
		   	   ((inputValue >= '\u0041') && (inputValue <= '\u005A')) ||
		   	   (inputValue == '\u00C6') || (inputValue == '\u00C5') || (inputValue == '\u00D8') ||
		   	   (inputValue == '\u00E6') || (inputValue == '\u00E5') || (inputValue == '\u00F8');
	}
	
	public boolean isLatinCharacter( char inputValue ) 
	{
		return ((inputValue <= '\u02FF')) ||
			   ((inputValue >= '\u1D00') && (inputValue <= '\u1D7F')) ||
			   ((inputValue >= '\u1D80') && (inputValue <= '\u1DBF')) ||
			   ((inputValue >= '\u1E00') && (inputValue <= '\u1EFF')) ||
			   ((inputValue >= '\u2070') && (inputValue <= '\u209F')) ||
			   ((inputValue >= '\u2100') && (inputValue <= '\u214F')) ||
			   ((inputValue >= '\u2150') && (inputValue <= '\u218F')) ||
			   ((inputValue >= '\u2C60') && (inputValue <= '\u2C7F')) ||
			   ((inputValue >= '\uA720') && (inputValue <= '\uA7FF')) ||
			   ((inputValue >= '\uAB30') && (inputValue <= '\uAB6F')) ||
			   ((inputValue >= '\uFB00') && (inputValue <= '\uFB4F')) ||
			   ((inputValue >= '\uFF00') && (inputValue <= '\uFFEF'));
	}
}
