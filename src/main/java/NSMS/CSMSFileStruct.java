package NSMS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A document on the SMS server: the m_nSize bytes from m_nOffset in file m_sFileName on volume
 * m_sVolName. Each string goes on the wire as a 16-bit byte count followed by its bytes in the
 * connection's encoding.
 */
public class CSMSFileStruct
{
	public String m_sVolName;
	public String m_sFileName;
	public int m_nOffset;
	public int m_nSize;
	private int m_nCheckSumLength;
	private byte[] m_CheckSum;
	
	public void setCheckSumLength(int nCheckSumLength)
	{
		m_nCheckSumLength = nCheckSumLength;
	}
	
	public void setCheckSum(byte[] checkSum)
	{
		m_CheckSum = checkSum;
	}
	
	/**
	 * Writes the volume name, the file name, the offset and the size.
	 */
	public void SendCSMSFileStruct(DataOutputStream sendStream, String encoding) throws IOException
	{
		SendString(sendStream, m_sVolName, encoding);
		SendString(sendStream, m_sFileName, encoding);
		sendStream.writeInt(m_nOffset);
		sendStream.writeInt(m_nSize);
	}
	
	/**
	 * Writes the same four fields, then the checksum length as a 16-bit value and the checksum.
	 */
	public void SendCSMSFileStructWithCheckSum(DataOutputStream sendStream, String encoding) throws IOException
	{
		SendCSMSFileStruct(sendStream, encoding);
		sendStream.writeShort(m_nCheckSumLength);
		sendStream.write(m_CheckSum, 0, m_nCheckSumLength);
	}
	
	static void SendString(DataOutputStream sendStream, String str, String encoding) throws IOException
	{
		byte[] bytes = str.getBytes(encoding);
		sendStream.writeShort(bytes.length);
		sendStream.write(bytes, 0, bytes.length);
	}
	
	static String RecvString(DataInputStream recvStream, String encoding) throws IOException
	{
		byte[] bytes = new byte[recvStream.readUnsignedShort()];
		recvStream.readFully(bytes);
		return new String(bytes, encoding);
	}
}
