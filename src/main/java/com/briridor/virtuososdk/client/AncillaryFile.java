package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * Represents an ancillary file that should be downloaded along with a set of segments.
 */
public class AncillaryFile
{
	/**
	 * The name of the file
	 */
	public final String name;
	
	/**
	 * Path array.
	 */
	public final String[] paths;

	/**
	 * The path type.
	 */
	public final String type;
	
	/**
	 * The URL of the file.
	 */
	public final URL url;
	
	/**
	 * Initialize the AncillaryFile
	 * 
	 * @param aUrl		The download URL for this file
	 * @param aName		The name for the file
	 * @param relPath	The relative paths of the file
	 * @param relPathType 	The path type
	 * @param fileUrl	Not used
	 */
	public AncillaryFile(URL aUrl, String aName, String[] relPath, String relPathType, URL fileUrl)
	{
		// Only the first four arguments are kept, and the fifth is never stored. The paths array
		// is held as passed, so later changes to the caller's array show through here.
		url = aUrl;
		name = aName;
		paths = relPath;
		type = relPathType;
	}

}
