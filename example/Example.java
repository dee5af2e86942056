/*
 * Runs a short session with the SMS server given by the arguments host, port and volume. It
 * connects, writes a two-page text to example.txt, reads it back, fetches page 2, lists volume
 * labels and disconnects. Print reports each step, and only a failed Connect ends the run early.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSFileStruct;
import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;

/**
 * Writes a two-page document to a volume of the SMS server, reads it back, fetches page 2 and
 * lists the volumes. Arguments: host port volume.
 */
public class Example
{
	public static void main(String[] args)
	{
		CSMSRqstr rqstr = new CSMSRqstr();
		if (Print("Connect", rqstr.Connect(args[0], (short)Integer.parseInt(args[1])), rqstr) != 0)
			return;
		// \f is the form feed that splits pages. The document is 10 + 1 + 11 = 22 bytes, and page
		// 2 is "Second page".
		byte[] doc = "First page\fSecond page".getBytes();
		CSMSFileStruct file = new CSMSFileStruct();
		file.m_sVolName = args[2];
		file.m_sFileName = "example.txt";
		file.m_nOffset = 0;
		file.m_nSize = doc.length;
		Print("WriteFile", rqstr.WriteFile(file, doc), rqstr);
		
		JPDBString text = new JPDBString();
		if (Print("ReadFile", rqstr.ReadFile(file, text), rqstr) == 0)
			System.out.println("  document: "+text.value.replace("\f", "<FF>"));
		
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		if (Print("FetchPage", rqstr.FetchPage(file, (short)2, (short)1, page), rqstr) == 0)
			System.out.println("  page 2: "+page);
		
		JPDBShort count = new JPDBShort();
		Vector volumes = new Vector();
		Print("GetVolumeList", rqstr.GetVolumeList(count, volumes), rqstr);
		for (Object volume : volumes)
			System.out.println("  volume: "+((SMSVolumeInfo)volume).label);
		Print("Disconnect", rqstr.Disconnect(), rqstr);
	}
	
	private static int Print(String operation, int status, CSMSRqstr rqstr)
	{
		System.out.println(operation+": status "+status+(status == 0 ? "" : ", "+rqstr.m_errStr));
		return status;
	}
}
