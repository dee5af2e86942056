/*
 * Acts as a client for a binary request/response protocol spoken over one TCP socket to an SMS
 * server, covering file reads, writes, deletes, moves, copies, page fetches, volume queries and
 * site-recovery data. Connect stores the address, port and tuning values, then opens the socket
 * with buffered data streams; each request method reconnects on its own if an earlier failure
 * dropped the socket. Each request starts with a short request code followed by its fields, and is
 * flushed before a four-byte int status is read. A nonzero status triggers a second exchange, code
 * 13, that fetches the server's message into m_errStr. Failures inside an exchange are caught,
 * logged through writeToFile and reported as -1, and ReadFile with a byte array and WriteFile add
 * a socket timeout with self-retry counted in a field they share.
 */
package NSMS;

import ISPack.CImageServer;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * No method is synchronized, and all of them share one socket, one stream pair and one attempt
 * counter, so an instance must serve only one request at a time; two overlapping calls would
 * interleave their bytes on the wire.
 */
public class CSMSRqstr implements SMSConst, SMSfOpenMode, SMSFunctionId 
{
	/**
	 * Kept as a signed short: a port above 32767 arrives negative, and ConnectToSMS masks it back
	 * to the range 0 to 65535 before use.
	 */
	private short m_nPortId;
	/**
	 * Host text handed straight to the Socket constructor; kept so that operations can reconnect
	 * after a dropped link without another Connect.
	 */
	private String m_sIpAddress;
	/**
	 * Null means no live connection. DisconnectToSMS and every failed connect leave it null, and
	 * each request method tests it to decide whether to call ConnectToSMS first.
	 */
	private Socket m_Socket;
	private	String m_ClientName;
	/**
	 * Both streams wrap the socket with 634880-byte buffers, so a request reaches the server only
	 * when flush is called; every operation flushes before it reads the status.
	 */
	private DataInputStream m_recvStream;
	private DataOutputStream m_sendStream;
	/**
	 * Prefix used only by Connect and Disconnect to tag m_errStr when their step fails.
	 */
	private String m_curOp;
	
	/**
	 * Charset name passed to every getBytes call and String decode that names it and to the struct
	 * send and receive helpers; the second and third Connect overloads replace it, and the new
	 * value applies to all later requests.
	 */
	private String SMSEncoding = "ISO8859_1";
	/**
	 * Socket read timeout in milliseconds, applied only by ReadFile with a byte array and by
	 * WriteFile; all other operations set the timeout to 0, which makes reads wait without limit.
	 */
	private int WAIT_TIME = 60000; 			//60 sec
	/**
	 * Pause in milliseconds before ReadFile with a byte array retries after a timeout; WriteFile
	 * retries without pausing.
	 */
	private int READ_SLEEP_TIME = 30000;	//30 sec  			
	/**
	 * Upper bound on attempts for one timed read or write: the entry that raises NoOfAttemptsSoFar
	 * above this value gives up, so 3 allows three tries, and 0 makes even the first call fail at
	 * once.
	 */
	private int NO_OF_RETRYS = 3;
	/**
	 * When false, writeToFile does nothing, which also silences getStackTrace because it only
	 * writes through writeToFile.
	 */
	private boolean GENERATE_LOG = true;
	/**
	 * Shared by ReadFile with a byte array and WriteFile: raised on each entry, including
	 * re-entries after a timeout, and reset to 0 on every other way out of those two methods.
	 */
	private int NoOfAttemptsSoFar = 0;
	
	/**
	 * Text of the last failure, for callers to read after a nonzero return; it is cleared near the
	 * start of each request and set only when something fails.
	 */
	public String m_errStr;
	
	/**
	 * No socket is opened here; the address and port that later reconnects use are set only by
	 * Connect.
	 */
	public CSMSRqstr()
	{
		Init();
	}
	
	/**
	 * Returns the object to its unconnected state. An open socket is first closed through
	 * DisconnectToSMS so that its streams are released, and the fields are then cleared whether or
	 * not that close succeeded.
	 */
	void Init()
	{
		if (m_Socket!=null)
			DisconnectToSMS();
		m_Socket=null;
		m_recvStream=null;
		m_sendStream=null;
		InitStrings();
	}
		
	/**
	 * Connect reaches this through Init, and each request method calls it near its start, so
	 * m_errStr describes only the latest call; Disconnect does not call it.
	 */
	void InitStrings()
	{
		m_errStr="";
		m_curOp="";
	}
	
	/**
	 * Reads exactly size bytes from the receive stream or throws. It grows a buffer as data
	 * arrives instead of allocating size bytes up front, so a large length field costs memory only
	 * for bytes actually received. Example: size 1,000,000 gives a 634880-byte chunk array, and
	 * the loop asks for min(634880, remaining) bytes each pass until remaining reaches 0. A size
	 * of 0 returns an empty array without reading.
	 */
	private byte[] readSized(int size) throws IOException
	{
		// A negative length from the wire is rejected as an IOException, which the calling
		// operation treats like any I/O failure: it disconnects and returns -1.
		if (size < 0)
			throw new IOException("Invalid data length received: "+size);
		// The chunk is capped at 634880 bytes, the same size as the receive stream's buffer.
		int chunkSize = Math.min(size, 634880);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0)
		{
			int n = m_recvStream.read(chunk, 0, Math.min(chunk.length, remaining));
			// read returns -1 only when the server has closed the stream; throwing EOFException
			// here keeps the loop from spinning forever on a short reply.
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
		
	/**
	 * Fetches the server's text for a status code with request 13 on the current connection, so it
	 * has to run right after the failed reply has been read, while the stream sits at the next
	 * message. The reply is a short length followed by that many bytes, decoded with SMSEncoding.
	 * A failure closes the connection and returns a description instead of throwing, so callers
	 * can concatenate the result into m_errStr.
	 */
	String getSMSLastErrMsg(int nErrorCode)
	{
		try 
		{
			// Clears any timeout left by ReadFile or WriteFile, so waiting for the message text
			// cannot time out; a failure here is only logged and the request is still sent.
			m_Socket.setSoTimeout(0);
		} 
		catch (SocketException Excep) 
		{
			getStackTrace(Excep);
		}
		
		try
		{   
			m_sendStream.writeShort(13);
			m_sendStream.writeInt(nErrorCode);
			m_sendStream.flush();
			// The length is a signed short: 0 or a negative value selects the fallback text, and
			// at most 32767 bytes can be received.
			short len = m_recvStream.readShort();
			if (len>0)
			{
				byte[] temp = new byte[len];
				m_recvStream.readFully(temp,0, len);        
     			return (new String(temp,SMSEncoding));
			}
			else
			{
				return(new String("Error Message not found"));
			}
		}
		catch(IOException e)
		{
			// Disconnecting here makes the caller's next operation reconnect instead of reading
			// from a stream left partway through a message.
			DisconnectToSMS();
			getStackTrace(e);
			return(new String("SMSGetErrorMsg Failed due to an internal i/o error "+e.getMessage()));
		}
		catch (Exception e)
		{
			DisconnectToSMS();
			getStackTrace(e);
			return(new String("SMSGetErrorMsg Failed due to an Exception "+e.getMessage()));
		}
		catch (Error e)
		{
			DisconnectToSMS();
			getStackTrace(e);
			return(new String("SMSGetErrorMsg Failed due to an Error "+e.getMessage()));
		}
	}
		
	/**
	 * Opens the socket and both buffered streams with the stored address and port. It returns 0 on
	 * success, or -1 with m_errStr holding a reason chosen from the exception type. It does not
	 * clear the fields first, so its callers use it only when m_Socket is null or right after
	 * Init.
	 */
	int ConnectToSMS()
	{
		try
		{
			// The port is masked with 0xFFFF because the field is a signed short: port 50000 is
			// stored as -15536, and -15536 & 0xFFFF gives back 50000.
			try
			{
				//Create a new socket
				m_Socket = new Socket(m_sIpAddress, m_nPortId & 0xFFFF);
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("ConnectToSMS = Connected with SMS:\r\n\t<IPAddress>"+InetAddress.getLocalHost().getHostAddress()+"</IPAddress>"+" <LocalPort>"+m_Socket.getLocalPort()+"</LocalPort>");
			}
			catch (BindException e)
			{
				// BindException, NoRouteToHostException and ConnectException all extend
				// SocketException, so they must be caught before it for their own messages to be
				// chosen. Each branch clears the socket and returns -1 straight away.
				m_Socket = null;
				m_errStr = new String("Internal socket error - Binding to server failed ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (NoRouteToHostException e)
			{
				m_Socket = null;
				m_errStr = new String("Host unreachable, either the server does not exist on network or network is down ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (ConnectException e)
			{
				m_Socket = null;
				m_errStr = new String("Connection refused, SMS server may not be running or the port number may be incorrect ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (SocketException e)
			{
				m_Socket = null;
				m_errStr = new String("Internal socket error on your machine ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (MalformedURLException e)
			{
				m_Socket = null;
				m_errStr = new String("Malformed URL, check your URL ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (ProtocolException e)
			{                
				m_Socket = null;
				m_errStr = new String("Internal protocol error on your machine ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (UnknownHostException e)
			{
				m_Socket = null;
				m_errStr = new String("Unknown host , Incorrect format of IP address ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (UnknownServiceException e)
			{
				m_Socket = null;
				m_errStr = new String("Internal i/o error - Service unknown ["+e.getMessage()+"]");
				getStackTrace(e);
				return(-1);
			}
			catch (IOException e)
			{
				// Any other IOException from the constructor is passed on to the outer handler,
				// which reports the generic i/o message.
				throw e;
			}
			
			try
			{
				//Create a new receiving stream
				m_recvStream = new DataInputStream(new BufferedInputStream(m_Socket.getInputStream(),634880));	           
			}
			catch (IOException e)
			{
				// If a stream cannot be created, the half-built socket is closed before
				// rethrowing, so no open socket is left behind once m_Socket is null.
				m_Socket.close();
				m_Socket = null;
				throw e;
			}
			
			try
			{
				//Create a new sending stream
				m_sendStream = new DataOutputStream(new BufferedOutputStream(m_Socket.getOutputStream(),634880));	
			}
			catch (IOException e)
			{
				m_Socket.close();
				m_Socket = null;
				throw e;
			}
		}
		catch (IOException e)
		{
			// Reached from either stream failure or from the rethrown constructor exception; all
			// three outer handlers leave m_Socket null, so the next operation tries a fresh
			// connect.
			m_Socket = null;
			m_errStr = new String("Internal i/o error on your machine. ["+e.getMessage()+"]");
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			m_Socket = null;
			m_errStr = new String("Exception in Connecting to socket. ["+e.getMessage()+"]");
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			m_Socket = null;
			m_errStr = new String("Exception in Connecting to socket. ["+e.getMessage()+"]");
			getStackTrace(e);
			return(-1);
		}
		return(0);
	}
		
	/**
	 * Closes the send stream, the receive stream and the socket in that order, each in its own
	 * try, so an IOException on one still lets the others close. Each reference is set to null
	 * whether or not its close worked. Only a failure while closing the socket makes it return -1
	 * and set m_errStr; stream close errors are just logged.
	 */
	int DisconnectToSMS()
	{
		try
		{
			//Close the sending stream
			m_sendStream.close();
			m_sendStream = null;
			// Logged after the send stream has closed but before the socket does, so the local
			// port can still be read here.
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("DisconnectToSMS = Disconnected with SMS:\r\n\t<IPAddress>"+InetAddress.getLocalHost().getHostAddress()+"</IPAddress>"+" <LocalPort>"+m_Socket.getLocalPort()+"</LocalPort>");
		}
		catch (IOException e)
		{
			getStackTrace(e);
			m_sendStream = null;	
		}
				
		try
		{
			//Close the receiving stream
			m_recvStream.close();
			m_recvStream = null;	           
		}
		catch (IOException e)
		{
			getStackTrace(e);
			m_recvStream = null;
		}
				
		try
		{
			//Close the socket
			m_Socket.close();
			m_Socket = null;
		}	
		catch (IOException e)
		{
			// A failed socket close still counts as disconnected: m_Socket is set to null, so the
			// next operation reconnects.
			m_Socket = null;
			m_errStr = new String("Disconnecting from the server failed due to an internal i/o error on your machine ["+e.getMessage()+"]");
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			m_Socket = null;
			m_errStr = new String("Disconnecting from the server failed due to an Exception on your machine ["+e.getMessage()+"]");
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			m_Socket = null;
			m_errStr = new String("Disconnecting from the server failed due to Error on your machine ["+e.getMessage()+"]");
			getStackTrace(e);
			return(-1);
		}
		return(0);
	}
		
	/**
	 * Address and port are stored so that later operations can reconnect with them after a dropped
	 * connection. Init closes a connection still open, then clears the socket, stream and message
	 * fields.
	 */
	public int Connect(String sIpAddress, short nPortId)
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Connect = After entering Connect SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>");
		m_nPortId = nPortId;
		m_sIpAddress = sIpAddress;
		Init();
		m_curOp=new String("SMS[Connect] Err Msg: ");
		int status = ConnectToSMS();
		if (status!= 0)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("Connect = Error in Connecting SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>"+" <Status>"+status+"</Status>");
			// The reason from ConnectToSMS is prefixed with the operation tag; a refused
			// connection, for example, yields "SMS[Connect] Err Msg: Connection refused, SMS
			// server may not be running or the port number may be incorrect [...]".
			m_errStr = m_curOp+m_errStr;
		}
		else
			m_errStr="";
				
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Connect = Before returning from Connect SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>");
		return(status);
	}
		
	/**
	 * Same as the two-argument Connect, but it first replaces SMSEncoding, which then governs how
	 * every later request encodes names and decodes replies.
	 */
	public int Connect(String sIpAddress, short nPortId,String SMSEncodingTmp)
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Connect = After entering Connect SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>");
		m_nPortId = nPortId;
		m_sIpAddress = sIpAddress;
		// Set before Init and the connect so that the whole new session uses this charset; the
		// name is not checked here, and an unknown one fails only when a request first encodes or
		// decodes with it.
		SMSEncoding = SMSEncodingTmp;
		Init();
		m_curOp=new String("SMS[Connect] Err Msg: ");
		int status = ConnectToSMS();
		if (status!= 0)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("Connect = Error in Connecting SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>"+" <Status>"+status+"</Status>");
			m_errStr = m_curOp+m_errStr;
		}
		else
			m_errStr="";
				
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Connect = Before returning from Connect SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>");
		return(status);
	}
	
	/**
	 * Full form of Connect that also sets the read timeout, the retry pause, the retry count and
	 * the logging switch. These values survive later reconnects because ConnectToSMS and Init
	 * never touch them. WAIT_TIME and READ_SLEEP_TIME are in milliseconds, as they go to
	 * setSoTimeout and Thread.sleep.
	 */
	public int Connect(String sIpAddress, short nPortId,String SMSEncodingTmp,int SMSTimeoutTmp,int SleepTime, int RetryCount, boolean generate_log)
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Connect = After entering Connect SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>");
		m_nPortId = nPortId;
		m_sIpAddress = sIpAddress;
		SMSEncoding = SMSEncodingTmp;
		WAIT_TIME = SMSTimeoutTmp;
		READ_SLEEP_TIME = SleepTime;
		NO_OF_RETRYS = RetryCount;
		GENERATE_LOG = generate_log;
		Init();
		m_curOp=new String("SMS[Connect] Err Msg: ");
		int status = ConnectToSMS();
		if (status!= 0)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("Connect = Error in Connecting SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>"+" <Status>"+status+"</Status>");
			m_errStr = m_curOp+m_errStr;
		}
		else
			m_errStr="";
				
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Connect = Before returning from Connect SMS:\r\n\t<IPAddress>"+sIpAddress+"</IPAddress>"+" <PortId>"+nPortId+"</PortId>");
		return(status);
	}
		
	/**
	 * Closes the current connection; with no socket open it returns 0 without touching m_errStr.
	 * The stored address and port stay, so a later request method reconnects by itself.
	 */
	public int Disconnect()
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Disconnect = After entering Disconnect:");
		if(m_Socket==null)
			return(0);
		else
			m_curOp=new String("SMS[Disconnect] Err Msg: ");
		int status = DisconnectToSMS();
		if (status!= 0)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("Disconnect = Error in Disconnecting SMS:\r\n\t<Status>"+status+"</Status>");
			m_errStr = m_curOp+m_errStr;
		}
		else
			m_errStr="";
				
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("Disconnect = Before returning from Disconnect:");
		return(status);
	}
	
	/**
	 * Asks the server to delete the file described by fileStruct with request 6 and returns the
	 * server status, 0 meaning success. It follows the sequence most operations here share: clear
	 * messages, reconnect if the socket was dropped, switch off the read timeout, send the code
	 * and struct, flush, read the int status, and on a nonzero status fetch the server's text. An
	 * exception during the exchange disconnects, so a later call starts on a fresh connection, and
	 * -1 is returned.
	 */
	public int DeleteFile(CSMSFileStruct fileStruct)
	{
		InitStrings();
		// A null socket means an earlier failure or Disconnect closed the link. Reconnecting uses
		// the address and port saved by Connect, and the connect status, -1, is returned if that
		// fails.
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[DeleteFile - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			// Timeout 0 waits for the reply without limit, undoing any WAIT_TIME that a timed
			// ReadFile or WriteFile left on the socket.
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[DeleteFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(6);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.flush();
			//Receive the Return value
			int returnValue = m_recvStream.readInt();
			// The server text is requested before returning, while the connection is still in step
			// after the reply just read.
			if(returnValue!=0)
			{
				m_errStr = new String("SMS[DeleteFile] Err Msg: "+getSMSLastErrMsg(returnValue));
			}
			return(returnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[DeleteFile] Err Msg : IOException "+ e.getMessage());
			// The message is built before DisconnectToSMS because disconnecting can overwrite
			// m_errStr; assigning it afterwards keeps this operation's own reason.
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[DeleteFile] Err Msg: Exception" + e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[DeleteFile] Err Msg: Error " + e.getMessage());
			DisconnectToSMS();
			m_errStr  = errMsg;
			getStackTrace(e);
			return(-1);
		}
	} 
		
	/**
	 * Same exchange as DeleteFile, but with request code 21 instead of 6; status handling and
	 * error paths are identical.
	 */
	public int DeleteFile_Comp(CSMSFileStruct fileStruct)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[DeleteFile_Comp - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}
		
		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[DeleteFile_Comp] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
		
		try
		{
			m_sendStream.writeShort(21);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.flush();
			//Receive the Return value
			int returnValue = m_recvStream.readInt();
			if(returnValue!=0)
			{
				m_errStr = new String("SMS[DeleteFile_Comp] Err Msg: "+getSMSLastErrMsg(returnValue));
			}
			return(returnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[DeleteFile_Comp] Err Msg : IOException "+ e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[DeleteFile_Comp] Err Msg: Exception" + e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[DeleteFile_Comp] Err Msg: Error " + e.getMessage());
			DisconnectToSMS();
			m_errStr  = errMsg;
			getStackTrace(e);
			return(-1);
		}
	} 

	
	/**
	 * Reads fileStruct.m_nSize bytes with request 1 and stores them in outData.value as a String
	 * decoded with the platform's default charset, not SMSEncoding. Unlike the byte-array
	 * overload, it waits without a timeout, keeps no attempt count and does not retry. outData is
	 * set only when every byte has arrived.
	 */
	public int ReadFile(CSMSFileStruct fileStruct, JPDBString outData)
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("ReadFile = After entering ReadFile:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>");
		InitStrings();
		
		//Check whether the socket is connected to SMS, if not then connect.
		if (m_Socket==null)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ReadFile = m_Socket is null connecting to SMS:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>");
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}
		
		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[ReadFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
		
		//Transmit the data
		try
		{
			//Send the file structure
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ReadFile = Before sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>");
			// Request code 1 is written ahead of the struct, and the whole request goes out at the
			// flush.
			m_sendStream.writeShort(1);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ReadFile = After sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>");
			
			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				//Read the data
				byte[] recvData = new byte[fileStruct.m_nSize];		                
				int nBytesToBeRead = fileStruct.m_nSize;
				int nBytesRead=0;
				int offset=0;
				
				while(nBytesToBeRead > 0)
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ReadFile = Before receving data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>");
					// read may return fewer bytes than asked, and offset and nBytesToBeRead track
					// progress. Example: with m_nSize 10, reads of 6 and then 4 leave
					// nBytesToBeRead at 0. If the stream ends after 6, read returns -1, the loop
					// stops with 4 still owed, and the status becomes 22.
					nBytesRead = m_recvStream.read(recvData,offset,nBytesToBeRead);
					if (nBytesRead<=0)
						break;
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ReadFile = After receving data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <nBytesRead>"+nBytesRead+"</nBytesRead>");
					offset += nBytesRead;
					nBytesToBeRead -=  nBytesRead;
				}
				
				if (nBytesToBeRead!=0)
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ReadFile = nBytesToBeRead!=0 error :\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <nBytesToBeRead>"+nBytesToBeRead+"</nBytesToBeRead>");
					m_errStr = new String("SMS[ReadFile] Err Msg: Read not completed");
					writeToFile("SMS[ReadFile] Err Msg: Read not completed");
					// 22 is returned locally without asking the server for a message; m_errStr
					// carries the read-not-completed text instead, and the connection is left
					// open.
					ReturnValue = 22;
				}
				else
				{
					outData.value= new String(recvData);
				}
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("ReadFile = Before returning from ReadFile:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>");
				return(ReturnValue);
			}
			else
			{
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("ReadFile = readInt failed:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <ReturnValue>"+ReturnValue+"</ReturnValue>");
				m_errStr = new String("SMS[ReadFile] Err Msg: "+getSMSLastErrMsg(ReturnValue));
				return(ReturnValue);
			}
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[ReadFile - IOException while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[ReadFile - Exception while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[ReadFile - Error while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Timed form of ReadFile that copies the bytes into the caller's array. The socket timeout is
	 * WAIT_TIME; when a read times out, the connection is dropped, the thread sleeps
	 * READ_SLEEP_TIME and the method calls itself, with NoOfAttemptsSoFar counting tries. Example
	 * with NO_OF_RETRYS 3: entries one to three each time out, the fourth sees 4 > 3, logs, resets
	 * the count and returns -1. outData must hold at least m_nSize bytes, or arraycopy throws and
	 * the call returns -1.
	 */
	public int ReadFile(CSMSFileStruct fileStruct, byte[] outData)
	{
		NoOfAttemptsSoFar += 1;
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("ReadFile = After entering ReadFile:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize> <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
		// The limit is checked before any I/O, so the entry that exceeds it sends nothing.
		if (NoOfAttemptsSoFar > NO_OF_RETRYS)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ReadFile = No of attempts exceeded:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize> <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			m_errStr = new String("SMS[ReadFile - Operation timed out]");
			NoOfAttemptsSoFar = 0 ;
			writeToFile ("SMS[ReadFile - Operation timed out]. "+NO_OF_RETRYS+" number of retry's were carried out Unsuccessfully.");
			return(-1);
		}
		InitStrings();
		
		//Check whether the socket is connected to SMS, if not then connect.
		if (m_Socket==null)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ReadFile = m_Socket is null connecting to SMS:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				writeToFile("SMS[ReadFile - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				// Resetting here stops a failed reconnect inside a retry from leaving the count
				// raised for the next, unrelated ReadFile or WriteFile.
				NoOfAttemptsSoFar = 0;
				return(conStatus);
			}
		}
		
		try 
		{
			// With WAIT_TIME set, any blocking read below that waits longer than that throws
			// SocketTimeoutException, which is an InterruptedIOException and so drives the retry
			// branch.
			m_Socket.setSoTimeout(WAIT_TIME);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[ReadFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
		
		//Transmit the data
		try
		{
			//Send the file structure
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ReadFile = Before sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			m_sendStream.writeShort(1);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("ReadFile = After sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			
			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				//Read the data
				byte[] recvData = new byte[fileStruct.m_nSize];		                
				int nBytesToBeRead = fileStruct.m_nSize;
				int nBytesRead=0;
				int offset=0;
				while(nBytesToBeRead > 0)
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ReadFile =Before receving data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
					nBytesRead = m_recvStream.read(recvData,offset,nBytesToBeRead);
					if (nBytesRead<=0)
						break;
					else
					{
						offset += nBytesRead;
						nBytesToBeRead -=  nBytesRead;
					}
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ReadFile =After receving data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>"+" <nBytesRead>"+nBytesRead+"</nBytesRead>");
				}
				
				if (nBytesToBeRead!=0)
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("ReadFile =nBytesToBeRead!=0 error:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>"+" <nBytesToBeRead>"+nBytesToBeRead+"</nBytesToBeRead>");
					m_errStr = new String("SMS[ReadFile] Err Msg: Read not completed");
					writeToFile("SMS[ReadFile] Err Msg: Read not completed");
					ReturnValue = 22;
				}
				else
				{
					// Copying from the temporary buffer only after the full count has arrived
					// leaves outData untouched on a short read.
					System.arraycopy(recvData,0,outData,0,fileStruct.m_nSize);
				}
				// Reset on both the full and the short-read outcome, since neither of them is
				// retried.
				NoOfAttemptsSoFar = 0;
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("ReadFile =Before returning from ReadFile:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
				return(ReturnValue);
			}
			else
			{
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("ReadFile = readInt failed:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>"+" <ReturnValue>"+ReturnValue+"</ReturnValue>");
				m_errStr = new String("SMS[ReadFile] Err Msg: "+getSMSLastErrMsg(ReturnValue));
				NoOfAttemptsSoFar = 0;
				writeToFile("SMS[ReadFile] Err Msg: "+ m_errStr);
				return(ReturnValue);
			}
		}
		catch (InterruptedIOException IntExcep)
		{
			// This catch must stay ahead of the IOException one, because InterruptedIOException is
			// a subclass of it. Disconnecting sets m_Socket to null, so the nested call
			// reconnects, and any late reply to the timed-out request goes away with the old
			// socket.
			DisconnectToSMS();
			writeToFile("SMS[ReadFile] : The operation has been Timed Out. "+IntExcep.getMessage());
			try
			{
				// An interrupt during the pause is logged, and the retry still goes ahead.
				Thread.sleep(READ_SLEEP_TIME);
			}
			catch (InterruptedException IntExcep2 )
			{
				writeToFile("SMS[ReadFile] : Wait Time not set.");
				getStackTrace(IntExcep2);
			}
			// The nested attempt's result is returned as this call's own; the depth is bounded
			// because each level has raised the shared count and none resets it before the limit
			// check.
			int stat = ReadFile(fileStruct, outData);
			getStackTrace(IntExcep);
			return stat;
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[ReadFile - IOException while marshalling] Err Msg: "+e.getMessage());
			writeToFile("SMS[ReadFile - IOException while marshalling] Err Msg: "+ e.getMessage());
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0;
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[ReadFile - Exception while marshalling] Err Msg: "+e.getMessage());
			writeToFile("SMS[ReadFile - Exception while marshalling] Err Msg: "+ e.getMessage());
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0;
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[ReadFile - Error while marshalling] Err Msg: "+e.getMessage());
			writeToFile("SMS[ReadFile - Error while marshalling] Err Msg: "+ e.getMessage());
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0;
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Asks for a file's size with request 4. On status 0 a second int follows and is stored in
	 * Size.value; otherwise Size is left unchanged and the server text goes to m_errStr.
	 */
	public int GetFileSize(CSMSFileStruct fileStruct, JPDBInteger Size)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetFileSize - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[GetFileSize] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(4);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.flush();
			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				Size.value = m_recvStream.readInt();
			}
			else
			{
				m_errStr = new String("SMS[GetFileSize] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[GetFileSize - IOException while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[GetFileSize - Exception while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[GetFileSize - Error while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Uploads fileStruct.m_nSize bytes from outData in two phases: the header is sent and the
	 * server must answer 0 before any data goes out, then the data streams in 634880-byte chunks
	 * and a second int gives the final status. It shares the timeout, attempt counter and
	 * self-retry scheme of ReadFile with a byte array, but on timeout it only closes the socket
	 * and retries at once without sleeping. A retry resends the header and all data from the
	 * start.
	 */
	public int WriteFile(CSMSFileStruct fileStruct, byte[] outData)
	{
		NoOfAttemptsSoFar += 1;
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("WriteFile = After entering WriteFile:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
		if (NoOfAttemptsSoFar > NO_OF_RETRYS)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("WriteFile = No of attempts exceeded:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			m_errStr = new String("SMS[WriteFile - Operation timed out]");
			NoOfAttemptsSoFar = 0 ;
			writeToFile ("SMS[WriteFile - Operation timed out]. "+NO_OF_RETRYS+" number of retry's were carried out Unsuccessfully.");
			return(-1);
		}
		InitStrings();
		
		//Check whether the socket is connected to SMS, if not then connect.
		if (m_Socket==null)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("WriteFile = m_Socket is null connecting to SMS:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[WriteFile - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				writeToFile("SMS[WriteFile - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				NoOfAttemptsSoFar = 0;
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(WAIT_TIME);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[WriteFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
		//Transmit the data
		try
		{   
			//Send the file structure
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("WriteFile = Before sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			
			// When CImageServer.ISCheckSum is set, the request uses code 20 and a header that also
			// carries a digest; otherwise it uses code 2 and the plain header.
			if(CImageServer.ISCheckSum)
				m_sendStream.writeShort(20);
			else
				m_sendStream.writeShort(2);
			
			// chkSize does two jobs: it first limits the span that is digested, then serves as the
			// chunk size for the upload loop.
			int chkSize = 634880;
			int nBytesWritten=0;
			int nBytesToBeWritten = fileStruct.m_nSize;
			
			if(CImageServer.ISCheckSum)
			{
				// The checksum covers only the first chunk of the data
				if (chkSize > nBytesToBeWritten)
					chkSize = nBytesToBeWritten;
				
				// SHA1 is looked up by name; a missing provider throws NoSuchAlgorithmException,
				// which is caught below as an Exception, disconnects and returns -1. Example:
				// m_nSize 1,500,000 digests bytes 0 to 634879, while m_nSize 1000 digests all 1000
				// bytes.
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(outData,nBytesWritten, chkSize);
				
				byte[] mdbytes1 = md.digest();
				
				// The digest length, 20 bytes for SHA-1, is stored in the struct next to the
				// digest before the struct is sent.
				fileStruct.setCheckSumLength(md.getDigestLength());
				fileStruct.setCheckSum(mdbytes1);
				
				fileStruct.SendCSMSFileStructWithCheckSum(m_sendStream,SMSEncoding);
			}
			else
			{
				fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			}
			
			m_sendStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("WriteFile = After sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
			
			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			// Only a 0 first status lets data be sent; any other value ends the call with the
			// server's text and no data written.
			if(ReturnValue == 0)
			{
				//Write the data
				while(nBytesToBeWritten > 0)      
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("WriteFile = Before receving data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
					
					// The last chunk is trimmed to what remains. Example: m_nSize 1,500,000 goes
					// out as 634880, 634880 and 230240 bytes. With m_nSize 0 the loop is skipped,
					// and only the final status is read.
					if (chkSize > nBytesToBeWritten)
						chkSize = nBytesToBeWritten;
					
					// outData must hold m_nSize bytes; a shorter array makes write throw partway
					// through, which is caught as an Exception and drops the connection.
					m_sendStream.write(outData, nBytesWritten, chkSize);
					
					nBytesWritten += chkSize;
					nBytesToBeWritten -= chkSize;
					
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("WriteFile = After receving data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>"+" <nBytesToBeWritten>"+nBytesToBeWritten+"</nBytesToBeWritten>");
				}
				// The buffered stream may still hold the tail of the data, and flushing before the
				// read is what lets the server see the complete upload.
				m_sendStream.flush();
				//Receive the return value
				// The attempt count is reset only once this final status has arrived, so a
				// timeout here re-enters WriteFile with the count still raised.
				int retstatus = m_recvStream.readInt();
				NoOfAttemptsSoFar = 0;
				// A nonzero final status is fetched as text but not retried; the status is
				// returned as it is.
				if (retstatus!=0)
				{
					if(CImageServer.DebugLog.isDebugEnabled()) 
						CImageServer.DebugLog.debug("WriteFile = raedInt last failed:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>"+" <Status>"+retstatus+"</Status>");
					m_errStr = new String("SMS[WriteFile] Err Msg: "+getSMSLastErrMsg(retstatus));
				}
				
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("WriteFile = Before returning from WriteFile:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>");
				return(retstatus);
			}
			else
			{
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("WriteFile = readInt failed:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <NoOfAttemptsSoFar>"+NoOfAttemptsSoFar+"</NoOfAttemptsSoFar>"+" <ReturnValue>"+ReturnValue+"</ReturnValue>");
				m_errStr = new String("SMS[WriteFile] : "+getSMSLastErrMsg(ReturnValue));
				NoOfAttemptsSoFar = 0;
				writeToFile("SMS[WriteFile] : "+ m_errStr);
				return(ReturnValue);
			}
		}
		catch (InterruptedIOException IntExcep)
		{
			// Unlike ReadFile with a byte array, this timeout path closes only the socket and sets
			// it to null without closing the streams; the next ConnectToSMS replaces both stream
			// fields.
			try
			{
				m_Socket.close();
			}
			catch (IOException ex)
			{
				getStackTrace(ex);
			}
			m_Socket = null;
			writeToFile("SMS[WriteFile] : The operation has been Timed Out. "+IntExcep.getMessage());
			// Retried at once with no pause; each entry raises NoOfAttemptsSoFar, so at most
			// NO_OF_RETRYS tries happen before -1.
			int stat = WriteFile(fileStruct, outData);
			
			getStackTrace(IntExcep);
			return stat;
		}
		
		catch  (IOException e)
		{
			String errMsg = new String("SMS[WriteFile] IOException Msg: "+e.getMessage());
			writeToFile(errMsg);
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0;
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[WriteFile] Exception Msg: "+e.getMessage());
			writeToFile(errMsg);
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0;
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[WriteFile] Error Msg: "+e.getMessage());
			writeToFile(errMsg);
			DisconnectToSMS();
			NoOfAttemptsSoFar = 0;
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Sends request 3 with the struct followed by the new size as a four-byte int, and returns the
	 * server status.
	 */
	public int ChangeFileSize(CSMSFileStruct fileStruct, int Size)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[ChangeFileSize - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[ChangeFileSize] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(3);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.writeInt(Size);
			m_sendStream.flush();

			//Receive the Return value
			int returnValue = m_recvStream.readInt();
			if(returnValue!=0)
			{
				m_errStr = new String("SMS[ChangeFileSize] Err Msg: "+getSMSLastErrMsg(returnValue));
			}
			return(returnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[ChangeFileSize] IOException Msg: "+ e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[ChangeFileSize] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[ChangeFileSize] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Requests NumPages pages starting at PageNo with code 8. A 0 status is followed by an int
	 * length and that many bytes, read through readSized and appended to outData. outData is not
	 * reset, so any earlier content stays in front. A negative length makes readSized throw, which
	 * disconnects and returns -1.
	 */
	public int FetchPage(CSMSFileStruct fileStruct, short PageNo, short NumPages, ByteArrayOutputStream outData)
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("FetchPage = After entering FetchPage:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
		InitStrings();
		//Check whether the socket is connected to SMS, if not then connect.
		if (m_Socket==null)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPage = m_Socket is null connecting to SMS:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[FetchPage - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}
		
		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[FetchPage] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
		
		//Transmit the data
		try
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPage = Before sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
			m_sendStream.writeShort(8);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			// Page number and count go out as shorts, so each is limited to 32767.
			m_sendStream.writeShort(PageNo);	
			m_sendStream.writeShort(NumPages);	
			m_sendStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPage = After sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
		
			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				//Read the data
				int pageSize = m_recvStream.readInt();
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPage = Before reading data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
				
				// readSized either returns exactly pageSize bytes or throws, so the write below
				// always has pageSize bytes to copy.
				byte[] out = readSized(pageSize);
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPage = After reading data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
				outData.write(out,0,pageSize);	        
			}
			else
			{	
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPage = readInt failed:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>"+" <ReturnValue>"+ReturnValue+"</ReturnValue>");
				m_errStr = new String("SMS[FetchPage] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPage = Before returning from FetchPage:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[FetchPage] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[FetchPage] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[FetchPage] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Same reply handling as FetchPage, but request 14 carries a start page and an end page
	 * instead of a start and a count.
	 */
	public int FetchPageRange(CSMSFileStruct fileStruct, short StartPageNo, short EndPageNo, ByteArrayOutputStream outData)
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("FetchPageRange = After entering FetchPageRange:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>");
		InitStrings();
		
		//Check whether the socket is connected to SMS, if not then connect.
		if (m_Socket==null)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPageRange = m_Socket is null connecting to SMS:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>");
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[FetchPageRange - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}
		
		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[FetchPageRange] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
		
		//Transmit the data
		try
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPageRange = Before sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>");
			m_sendStream.writeShort(14);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.writeShort(StartPageNo);	
			m_sendStream.writeShort(EndPageNo);	
			m_sendStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPageRange = After sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>");
		
			
			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				//Read the data
				int pageSize = m_recvStream.readInt();
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPageRange = Before reading data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>");
				byte[] out = readSized(pageSize);
				
				
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPageRange = After reading data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>");
				outData.write(out,0,pageSize);	        
			}
			else
			{	
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPageRange = readInt failed:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>"+" <ReturnValue>"+ReturnValue+"</ReturnValue>");
				m_errStr = new String("SMS[FetchPageRange] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPageRange = Before returning from FetchPageRange:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <StartPageNo>"+StartPageNo+"</StartPageNo>"+" <EndPageNo>"+EndPageNo+"</EndPageNo>");
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[FetchPageRange] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[FetchPageRange] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[FetchPageRange] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	
	/**
	 * Matches FetchPage except for request code 19; the two shorts are again a page number and a
	 * page count.
	 */
	public int FetchPdfPage(CSMSFileStruct fileStruct, short PageNo, short NumPages, ByteArrayOutputStream outData)
	{
		if(CImageServer.DebugLog.isDebugEnabled()) 
			CImageServer.DebugLog.debug("FetchPdfPage = After entering FetchPdfPage:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
		InitStrings();
		//Check whether the socket is connected to SMS, if not then connect.
		
		if (m_Socket==null)
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPdfPage = m_Socket is null connecting to SMS:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[FetchPdfPage - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}
		try 
		{
			m_Socket.setSoTimeout(0);
		} 
		catch (SocketException Excep) 
		{
			writeToFile("SMS[FetchPdfPage] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
		//Transmit the data
		try
		{
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPdfPage = Before sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
			m_sendStream.writeShort(19);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.writeShort(PageNo);	
			m_sendStream.writeShort(NumPages);	
			m_sendStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPdfPage = After sending FileStruct:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				//Read the data
				int pageSize = m_recvStream.readInt();
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPdfPage = Before reading data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
				byte[] out = readSized(pageSize);
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPdfPage = After reading data from socket:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
				outData.write(out,0,pageSize);	        
			}
			else
			{	
				if(CImageServer.DebugLog.isDebugEnabled()) 
					CImageServer.DebugLog.debug("FetchPdfPage = readInt failed:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>"+" <ReturnValue>"+ReturnValue+"</ReturnValue>");
				m_errStr = new String("SMS[FetchPdfPage] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			if(CImageServer.DebugLog.isDebugEnabled()) 
				CImageServer.DebugLog.debug("FetchPdfPage = Before returning from FetchPdfPage:\r\n\t<PNFile>"+fileStruct.m_sFileName+"</PNFile>"+" <VolumeName>"+fileStruct.m_sVolName+"</Volumename>"+" <DocOffset>"+fileStruct.m_nOffset+"</DocOffset>"+" <DocSize>"+fileStruct.m_nSize+"</DocSize>"+" <PageNo>"+PageNo+"</PageNo>");
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[FetchPdfPage] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[FetchPdfPage] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[FetchPdfPage] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	
	/**
	 * Sends request 14 with three shorts after the struct. On status 0 it reads an int length and
	 * that many bytes through readSized and stores them in outData.value, decoded with the
	 * platform default charset.
	 */
	public int GetPageChkRange(CSMSFileStruct fileStruct, short PageNo, short NumPages, short NumPagesToRetreive, JPDBString outData)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetPageChk - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[GetPageChk] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		//Transmit the data
		try
		{
			m_sendStream.writeShort(14);
			fileStruct.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.writeShort(PageNo);	
			m_sendStream.writeShort(NumPages);	
			m_sendStream.writeShort(NumPagesToRetreive);	
			m_sendStream.flush();

			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				int pageSize = m_recvStream.readInt();
				byte[] recvData = readSized(pageSize);
				outData.value = new String(recvData);
			}
			else
			{	            
				m_errStr = new String("SMS[GetPageChkRange] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[GetPageChkRange] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[GetPageChkRange] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[GetPageChkRange] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	
	/**
	 * Sends request 7 followed by the source struct and then the destination struct, and returns
	 * the single int status.
	 */
	public int MoveFile(CSMSFileStruct srcFile, CSMSFileStruct destFile)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[MoveFile - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[MoveFile] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(7);
			srcFile.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			destFile.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.flush();

			//Receive the Return value
			int returnValue = m_recvStream.readInt();
			if(returnValue!=0)
			{
				m_errStr = new String("SMS[MoveFile] Err Msg: "+getSMSLastErrMsg(returnValue));
			}
			return(returnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[MoveFile] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[MoveFile] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[MoveFile] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Same shape as MoveFile with request 5: source struct, then destination struct, then one int
	 * status.
	 */
	public int CopyFileChunk(CSMSFileStruct srcFile, CSMSFileStruct destFile)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[CopyFileChunk - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[CopyFileChunk] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(5);
			srcFile.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			destFile.SendCSMSFileStruct(m_sendStream,SMSEncoding);
			m_sendStream.flush();
			//Receive the Return value
			int returnValue = m_recvStream.readInt();
			if(returnValue!=0)
			{
				m_errStr = new String("SMS[CopyFileChunk] Err Msg: "+getSMSLastErrMsg(returnValue));
			}
			return(returnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[CopyFileChunk] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[CopyFileChunk] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[CopyFileChunk] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Looks up one volume by volInfo.label with request 10; the label goes out as a short byte
	 * count followed by the encoded bytes. On status 0 the reply is passed to volInfo.RecvVolInfo,
	 * which fills the same object that supplied the label.
	 */
	public int GetVolumeInfo(SMSVolumeInfo volInfo)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetVolumeInfo - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[GetVolumeInfo] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(10);
			// The prefix is the encoded byte count, not the character count, so multi-byte
			// charsets are sized correctly; writeShort keeps only its low 16 bits.
			m_sendStream.writeShort(volInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.write(volInfo.label.getBytes(SMSEncoding), 0, (short)volInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.flush();
			int ReturnValue = m_recvStream.readInt();

			if(ReturnValue == 0)
			{
				volInfo.RecvVolInfo(m_recvStream,SMSEncoding);
			}
			else
			{
				m_errStr = new String("SMS[GetVolumeInfo] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[GetVolumeInfo] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[GetVolumeInfo] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[GetVolumeInfo] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Extends GetVolumeInfo with request 16: after the volume details the server sends a short
	 * length and that many bytes, decoded with SMSEncoding into DiskVolBlockPath.value.
	 */
	public int GetCompleteVolumeInfo(SMSVolumeInfo volInfo, JPDBString DiskVolBlockPath)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetVolumeInfo - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[CopyFileChunk] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(16);
			m_sendStream.writeShort(volInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.write(volInfo.label.getBytes(SMSEncoding), 0, (short)volInfo.label.getBytes(SMSEncoding).length);
			m_sendStream.flush();
			int ReturnValue = m_recvStream.readInt();

			if(ReturnValue == 0)
			{
				volInfo.RecvVolInfo(m_recvStream,SMSEncoding);
				// A negative length makes the array allocation throw, which is caught as an
				// Exception and returns -1 after disconnecting.
				short PathSize = m_recvStream.readShort();	        

				byte[] recvData = new byte[PathSize];		                
				m_recvStream.readFully(recvData,0, PathSize);        
				DiskVolBlockPath.value = new String(recvData,SMSEncoding);
			}
			else
			{
				m_errStr = new String("SMS[GetVolumeInfo] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[GetVolumeInfo] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[GetVolumeInfo] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[GetVolumeInfo] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Lists all volumes with request 9, which has no payload. A 0 status is followed by a short
	 * count and that many volume records, each parsed into a new SMSVolumeInfo and appended to
	 * volumeList; the list is not cleared first. A count of 0 or less adds nothing, though noOfVol
	 * still receives it.
	 */
	public int GetVolumeList(JPDBShort noOfVol, Vector volumeList)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetVolumeList - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[GetVolumeList] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(9);
			m_sendStream.flush();
			int ReturnValue = m_recvStream.readInt();

			if(ReturnValue == 0)
			{
				short NoVolumes = m_recvStream.readShort();
				noOfVol.value = NoVolumes;
				if(NoVolumes > 0)
				{
					SMSVolumeInfo volInfo;
					for(short i=0; i<NoVolumes; i++)
					{
						volInfo = new SMSVolumeInfo();
						volInfo.RecvVolInfo(m_recvStream,SMSEncoding);
						volumeList.addElement(volInfo);
					}
				}
			}
			else
			{
				m_errStr = new String("SMS[GetVolumeList] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[GetVolumeList] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[GetVolumeList] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[GetVolumeList] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}

	/**
	 * Sends the SMSFileInfo entries of pnList with request 17, preceded by their count as a short,
	 * and on status 0 reads back a short record count followed by that many records. Each record
	 * goes into vFileList keyed by pnName with pnPath as the value, so a repeated name keeps only
	 * its last path. An entry that is not an SMSFileInfo throws ClassCastException, handled as an
	 * Exception with -1.
	 */
	public int GetPNList(Vector pnList, JPDBShort totalRecords, HashMap vFileList)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetPNList - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[GetPNList] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(17);
			// The count is written with writeShort, so only its low 16 bits reach the server.
			int NumFiles = pnList.size();			
			m_sendStream.writeShort(NumFiles);
			SMSFileInfo fileInfo;
			for(short i=0; i<NumFiles; i++)
			{
				fileInfo = (SMSFileInfo)pnList.elementAt(i);
				fileInfo.SendFileInfo(m_sendStream,SMSEncoding);
			}

			m_sendStream.flush();
			int ReturnValue = m_recvStream.readInt();

			if(ReturnValue == 0)
			{
				short NoRecords = m_recvStream.readShort();
				totalRecords.value = NoRecords;

				if(NoRecords > 0)
				{
					SMSFileInfo fileObj;
					for(short i=0; i<NoRecords; i++)
					{
						fileObj = new SMSFileInfo();
						fileObj.RecvFileInfo(m_recvStream,SMSEncoding);
						vFileList.put(fileObj.pnName, fileObj.pnPath);
					}
				}
			}
			else
			{
				m_errStr = new String("SMS[GetPNList] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[GetPNList] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[GetPNList] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[GetPNList] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	
	/**
	 * Stores a blob under recFileName with request 11: the name's byte count and bytes, then the
	 * data length and bytes. Both lengths go out through writeShort, which keeps only their low 16
	 * bits, while the data itself is written in full.
	 */
	public int SetSiterecoveryInfo(String recFileName, byte[] outData)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[SetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}
			
		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[SetSiterecoveryInfo] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
			
		try
		{
			m_sendStream.writeShort(11);
			m_sendStream.writeShort(recFileName.getBytes(SMSEncoding).length);
			m_sendStream.write(recFileName.getBytes(SMSEncoding), 0,(short)recFileName.getBytes(SMSEncoding).length);
			m_sendStream.writeShort(outData.length);
			m_sendStream.write(outData,0, outData.length);
			m_sendStream.flush();
			//Receive the Return value
			int returnValue = m_recvStream.readInt();
			if(returnValue!=0)
			{
				m_errStr = new String("SMS[SetSiterecoveryInfo] Err Msg: "+ getSMSLastErrMsg(returnValue));
			}
			return(returnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[SetSiterecoveryInfo] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[SetSiterecoveryInfo] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[SetSiterecoveryInfo] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Reads the blob stored under recFileName with request 12. After a 0 status the reply is a
	 * short length and that many bytes, decoded with SMSEncoding into outData.value. Exceptions
	 * here are also printed to standard error before the usual disconnect and log.
	 */
	public int GetSiterecoveryInfo(String recFileName, JPDBString outData)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[GetSiterecoveryInfo] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}
	
		
		try
		{
			m_sendStream.writeShort(12);
			m_sendStream.writeShort(recFileName.getBytes(SMSEncoding).length);
			m_sendStream.write(recFileName.getBytes(SMSEncoding), 0,(short)recFileName.getBytes(SMSEncoding).length);
			m_sendStream.flush();
			int ReturnValue = m_recvStream.readInt();

			if(ReturnValue == 0)
			{
				// A zero length yields an empty string; a negative one fails the allocation and
				// takes the Exception path.
				short len = m_recvStream.readShort();
				byte[] recvData = new byte[len];
				m_recvStream.readFully(recvData,0, len);        
				outData.value = new String(recvData,SMSEncoding);
			}
			else
			{
				m_errStr = new String("SMS[GetSiterecoveryInfo] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			String errMsg = new String("SMS[GetSiterecoveryInfo] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String errMsg = new String("SMS[GetSiterecoveryInfo] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			e.printStackTrace();
			String errMsg = new String("SMS[GetSiterecoveryInfo] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Appends one timestamped line to SMSClient.Log in the process's working directory, opening
	 * and closing the file on each call; nothing happens when GENERATE_LOG is false. Failures to
	 * open or write are printed and passed to getStackTrace rather than thrown to the caller.
	 */
	public void writeToFile(String message)
	{
		if(GENERATE_LOG)
		{
			File fileObj = new File("SMSClient.Log");
			RandomAccessFile rafobj = null;
			try
			{
				rafobj = new RandomAccessFile(fileObj,"rw");
			}
			catch(IOException e)
			{
				e.printStackTrace();
				getStackTrace(e);
				return;
			}
			GregorianCalendar rightNow = new GregorianCalendar();
			// The pattern gives the day, the abbreviated month, a four-digit year and a 24-hour
			// time followed by an AM/PM marker.
			SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss a");
			String dateString = fmt.format(rightNow.getTime());
			message = dateString+" "+ message +"\r\n";
			try
			{
				// Seeking to the current length appends instead of overwriting, since mode rw
				// opens at offset 0 and does not truncate.
				rafobj.seek(rafobj.length());
				// writeBytes keeps only the low eight bits of each char, so characters outside
				// that range are altered in the log.
				rafobj.writeBytes(message);
				rafobj.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				getStackTrace(ex);
				return;
			}
		}
	}
	
	/**
	 * Creates a label with request 15 carrying two length-prefixed strings encoded with
	 * SMSEncoding, labelName first and then labelPath, and returns the server status. The extra
	 * flushes send the request in three pieces but do not change the bytes the server receives.
	 */
	public int CreateLabel(String labelName, String labelPath)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[CreateLabel - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			getStackTrace(Excep);
		}

		//Transmit the data
		try
		{
			m_sendStream.writeShort(15);
			m_sendStream.flush();
			m_sendStream.writeShort(labelName.getBytes(SMSEncoding).length);
			m_sendStream.write(labelName.getBytes(SMSEncoding), 0,(short)labelName.getBytes(SMSEncoding).length);
			m_sendStream.flush();
			m_sendStream.writeShort(labelPath.getBytes(SMSEncoding).length);
			m_sendStream.write(labelPath.getBytes(SMSEncoding), 0,(short)labelPath.getBytes(SMSEncoding).length);
			m_sendStream.flush();

			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			// Status 0 returns at once; the later return is reached only for a nonzero status,
			// after its text has been fetched.
			if(ReturnValue == 0)
			{
				return(ReturnValue);        
			}
			else
			{	
				m_errStr = new String("SMS[CreateLabel] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[CreateLabel - IOException while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[CreateLabel - Exception while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[CreateLabel - Error while marshalling] Err Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/**
	 * Byte-array form of the request 12 exchange: the blob is returned raw, not decoded, and the
	 * status goes to OutStat.value. null is returned when the connect fails, the status is nonzero
	 * or an exception occurs, so OutStat is what tells success apart; status 0 with a zero length
	 * returns an empty array.
	 */
	public byte[] GetSiterecoveryInfo(String recFileName, JPDBInteger OutStat)
	{
		byte[] recvData = null;
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetSiterecoveryInfo - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				// OutStat receives the connect status, which is -1 from ConnectToSMS.
				OutStat.value = conStatus;
				return recvData; 
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(12);
			m_sendStream.writeShort(recFileName.getBytes(SMSEncoding).length);
			m_sendStream.write(recFileName.getBytes(SMSEncoding), 0,(short)recFileName.getBytes(SMSEncoding).length);
			m_sendStream.flush();

			//Receive the return value
			int ReturnValue = m_recvStream.readInt();
			if(ReturnValue == 0)
			{
				short len = m_recvStream.readShort();
				recvData = new byte[len];
				m_recvStream.readFully(recvData,0, len);        
			}
			else
			{	             
				m_errStr = new String("SMS[GetSiterecoveryInfo] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			OutStat.value = ReturnValue;
			return(recvData);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			String errMsg = new String("SMS[GetSiterecoveryInfo] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			OutStat.value = -1;
			return(recvData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String errMsg = new String("SMS[GetSiterecoveryInfo] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			OutStat.value = -1;
			return(recvData);
		}
		catch (Error e)
		{
			e.printStackTrace();
			String errMsg = new String("SMS[GetSiterecoveryInfo] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			OutStat.value = -1;
			return(recvData);
		}
	}
	
	/**
	 * Fetches the server's ini text with request 18, which has no payload. A 0 status is followed
	 * by a short length, and only a positive length sets iniDetails.value, so a zero or negative
	 * length leaves it as it was while the call still returns 0.
	 */
	public int GetServerIni(JPDBString iniDetails)
	{
		InitStrings();
		if (m_Socket==null)
		{
			int conStatus =  ConnectToSMS();
			if(conStatus != 0)
			{
				m_errStr = new String("SMS[GetServerIni - Reconnecting to SMS Failed] Err Msg: "+ m_errStr);
				return(conStatus);
			}
		}

		try 
		{
			m_Socket.setSoTimeout(0);
		}
		catch (SocketException Excep) 
		{
			writeToFile("SMS[GetServerIni] Err Msg : Socket Timeout not set : "+Excep.getMessage());
			getStackTrace(Excep);
		}

		try
		{
			m_sendStream.writeShort(18);
			m_sendStream.flush();
			int ReturnValue = m_recvStream.readInt();

			if(ReturnValue == 0)
			{
				short IniLen =  m_recvStream.readShort();
				if(IniLen > 0)
				{
					byte[] temp = new byte[IniLen];
					m_recvStream.readFully(temp,0, IniLen);        
					iniDetails.value = new String(temp,SMSEncoding);
				}
			}
			else
			{
				m_errStr = new String("SMS[GetServerIni] Err Msg: "+getSMSLastErrMsg(ReturnValue));
			}
			return(ReturnValue);
		}
		catch (IOException e)
		{
			String errMsg = new String("SMS[GetServerIni] IOException Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Exception e)
		{
			String errMsg = new String("SMS[GetServerIni] Exception Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
		catch (Error e)
		{
			String errMsg = new String("SMS[GetServerIni] Error Msg: "+e.getMessage());
			DisconnectToSMS();
			m_errStr = errMsg;
			getStackTrace(e);
			return(-1);
		}
	}
	
	/*---------------------------------------------------------------------
	* Method    : Method to get the stack trace of the exception passed to the method 
	*             
	* Inputs    : Throwable Exception object that is to be traces
	* Returns   : void
	* ---------------------------------------------------------------------*/
	public void getStackTrace(Throwable e)
	{
		// Renders the full trace, causes included, into a string so that it goes through
		// writeToFile as one log entry; nothing is written when GENERATE_LOG is false.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
		writeToFile("NSMS Exception : Stack Trace : "+sw.toString());
	}
}
