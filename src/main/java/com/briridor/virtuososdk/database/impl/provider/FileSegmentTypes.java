/*
 * Maps numeric file segment type codes to their constant names for display.
 */
package com.briridor.virtuososdk.database.impl.provider;

/**
 * Names for the file segment type codes.
 */
public final class FileSegmentTypes {
	
	/**
	 * Codes 2 to 10 have names. Any other code, including 0, 1 and negatives, returns "UNKNOWN".
	 */
	public static String segmentTypeName(int type)
	{
		switch (type)
		{
		case 2:
			return "FILE_SEGMENT_TYPE_VIDEO";
		case 3:
			return "FILE_SEGMENT_TYPE_AUDIO";
		case 4:
			return "FILE_SEGMENT_TYPE_SUBTITLES";
		case 5:
			return "FILE_SEGMENT_TYPE_CC";
		case 6:
			return "FILE_SEGMENT_TYPE_INIT";
		case 7:
			return "FILE_SEGMENT_TYPE_LICENSE";
		case 8:
			return "FILE_SEGMENT_TYPE_IFRAME";
		case 9:
			return "FILE_SEGMENT_TYPE_ANCILLARY";
		case 10:
			return "FILE_SEGMENT_TYPE_SUBMANIFEST";
			default:
				return "UNKNOWN";
		}
	}
	
}
