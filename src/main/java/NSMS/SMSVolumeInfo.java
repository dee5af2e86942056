package NSMS;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A volume of the SMS server, known by its label.
 */
public class SMSVolumeInfo
{
	public String label;
	
	public void RecvVolInfo(DataInputStream recvStream, String encoding) throws IOException
	{
		label = CSMSFileStruct.RecvString(recvStream, encoding);
	}
}
