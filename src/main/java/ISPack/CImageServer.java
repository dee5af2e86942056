package ISPack;

import org.apache.log4j.Logger;

/**
 * Static settings that the SMS client reads: its debug log, and whether WriteFile sends a
 * checksum with the document.
 */
public class CImageServer
{
	public static Logger DebugLog = Logger.getLogger(CImageServer.class);
	
	/**
	 * When true, WriteFile sends opcode 20 with a SHA-1 checksum of the first chunk.
	 */
	public static boolean ISCheckSum = false;
}
