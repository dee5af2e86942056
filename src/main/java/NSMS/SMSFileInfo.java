package NSMS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A PN file looked up by name, and the path the SMS server found it at.
 */
public class SMSFileInfo
{
	public String pnName;
	public String pnPath;
	
	public void SendFileInfo(DataOutputStream sendStream, String encoding) throws IOException
	{
		CSMSFileStruct.SendString(sendStream, pnName, encoding);
	}
	
	public void RecvFileInfo(DataInputStream recvStream, String encoding) throws IOException
	{
		pnName = CSMSFileStruct.RecvString(recvStream, encoding);
		pnPath = CSMSFileStruct.RecvString(recvStream, encoding);
	}
}
