/*
 * Stand-in for the SMS server, which can't be had. It serves every request that NSMS.CSMSRqstr
 * sends on real files under a root folder, where every folder is a volume labelled with its name.
 * Each reply is computed from the request and the files; failures answer with this stand-in's own
 * codes, whose texts opcode 13 gives.
 */
package sms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class SMSServer
{
	static final int NO_VOLUME = 101;
	static final int NO_FILE = 102;
	static final int BAD_RANGE = 103;
	static final int BAD_PAGE = 104;
	static final int PAGE_COUNT = 105;
	static final int BAD_CHECKSUM = 106;
	static final int LABEL_EXISTS = 107;
	static final int IO_ERROR = 108;
	
	private static final Map<Integer, String> m_ErrTexts = Map.of(
		NO_VOLUME, "No such volume",
		NO_FILE, "File not found",
		BAD_RANGE, "Document range is outside the file",
		BAD_PAGE, "Page out of range",
		PAGE_COUNT, "Page count does not match the document",
		BAD_CHECKSUM, "Checksum mismatch, nothing written",
		LABEL_EXISTS, "Label exists already",
		IO_ERROR, "I/O error on the server");
	
	private static final String ENCODING = "ISO8859_1";
	private static final int CHECKSUM_SPAN = 634880;
	
	private final ServerSocket m_Server;
	private final File m_Root;
	private final Map<String, File> m_Volumes = new TreeMap<String, File>();
	private final Set<Socket> m_Clients = new HashSet<Socket>();
	
	/**
	 * A failed request: its code goes back as the reply's status.
	 */
	static class SMSError extends Exception
	{
		final int m_nCode;
		
		SMSError(int nCode)
		{
			m_nCode = nCode;
		}
	}
	
	/**
	 * A document as the client sends it: m_nSize bytes from m_nOffset in file m_sName on volume
	 * m_sVol.
	 */
	class Doc
	{
		String m_sVol;
		String m_sName;
		int m_nOffset;
		int m_nSize;
		
		Doc(DataInputStream in) throws IOException
		{
			m_sVol = RecvString(in);
			m_sName = RecvString(in);
			m_nOffset = in.readInt();
			m_nSize = in.readInt();
		}
		
		File GetFile() throws SMSError
		{
			return new File(Volume(m_sVol), m_sName);
		}
		
		File Existing() throws SMSError
		{
			File file = GetFile();
			if (!file.isFile())
				throw new SMSError(NO_FILE);
			return file;
		}
		
		byte[] Read() throws SMSError, IOException
		{
			byte[] all = Files.readAllBytes(Existing().toPath());
			if (m_nOffset < 0 || m_nSize < 0 || (long)m_nOffset + m_nSize > all.length)
				throw new SMSError(BAD_RANGE);
			return Arrays.copyOfRange(all, m_nOffset, m_nOffset + m_nSize);
		}
	}
	
	public SMSServer(int nPort, File root) throws IOException
	{
		m_Root = root.getAbsoluteFile();
		File[] folders = m_Root.listFiles(File::isDirectory);
		if (folders == null)
			throw new IOException("Root folder not found: "+m_Root);
		for (File folder : folders)
			m_Volumes.put(folder.getName(), folder);
		m_Server = new ServerSocket(nPort);
	}
	
	public int GetPort()
	{
		return m_Server.getLocalPort();
	}
	
	/**
	 * Accepts connections on a thread of its own, each served on a thread of its own, until Stop.
	 */
	public void Start()
	{
		new Thread(() ->
		{
			try
			{
				while (true)
				{
					Socket client = m_Server.accept();
					synchronized (m_Clients)
					{
						m_Clients.add(client);
					}
					Thread thread = new Thread(() -> Serve(client));
					thread.setDaemon(true);
					thread.start();
				}
			}
			catch (IOException e)
			{
				// Stop closed the server socket.
			}
		}).start();
	}
	
	/**
	 * Closes the server socket and every open connection.
	 */
	public void Stop() throws IOException
	{
		m_Server.close();
		synchronized (m_Clients)
		{
			for (Socket client : m_Clients)
				client.close();
			m_Clients.clear();
		}
	}
	
	private void Serve(Socket client)
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
			while (true)
			{
				short opcode = in.readShort();
				if (opcode == 13)
				{
					byte[] text = m_ErrTexts.getOrDefault(in.readInt(), "").getBytes(ENCODING);
					out.writeShort(text.length);
					out.write(text);
				}
				else
				{
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					int status = 0;
					try
					{
						if (!Answer(opcode, in, out, new DataOutputStream(body)))
							break;
					}
					catch (SMSError e)
					{
						status = e.m_nCode;
						body.reset();
					}
					catch (IOException e)
					{
						if (client.isClosed())
							break;
						status = IO_ERROR;
						body.reset();
					}
					out.writeInt(status);
					body.writeTo(out);
				}
				out.flush();
			}
		}
		catch (EOFException e)
		{
			// The client closed the connection.
		}
		catch (IOException e)
		{
			if (!client.isClosed())
				e.printStackTrace();
		}
		finally
		{
			try
			{
				client.close();
			}
			catch (IOException e)
			{
			}
			synchronized (m_Clients)
			{
				m_Clients.remove(client);
			}
		}
	}
	
	/**
	 * Reads one request and writes its reply, less the status, to reply. Returns false for an
	 * opcode it doesn't know.
	 */
	private boolean Answer(short opcode, DataInputStream in, DataOutputStream out, DataOutputStream reply) throws SMSError, IOException
	{
		switch (opcode)
		{
			case 1:
				reply.write(new Doc(in).Read());
				break;
			case 2:
			case 20:
				Write(opcode == 20, in, out);
				break;
			case 3:
			{
				Doc doc = new Doc(in);
				int nSize = in.readInt();
				try (RandomAccessFile file = new RandomAccessFile(doc.Existing(), "rw"))
				{
					file.setLength(nSize);
				}
				break;
			}
			case 4:
				reply.writeInt((int)new Doc(in).Existing().length());
				break;
			case 5:
			{
				Doc src = new Doc(in);
				Doc dest = new Doc(in);
				WriteAt(dest.GetFile(), dest.m_nOffset, src.Read());
				break;
			}
			case 6:
				Files.delete(new Doc(in).Existing().toPath());
				break;
			case 7:
			{
				Doc src = new Doc(in);
				Doc dest = new Doc(in);
				Files.move(src.Existing().toPath(), dest.GetFile().toPath());
				break;
			}
			case 8:
			{
				Doc doc = new Doc(in);
				short nPageNo = in.readShort();
				short nNumPages = in.readShort();
				SendData(reply, Pages(doc.Read(), nPageNo, nPageNo + nNumPages - 1));
				break;
			}
			case 14:
			{
				Doc doc = new Doc(in);
				short nFirst = in.readShort();
				short nSecond = in.readShort();
				if (in.available() >= 2)
				{
					// GetPageChkRange: page, page count of the document, pages to fetch.
					short nToFetch = in.readShort();
					byte[] data = doc.Read();
					if (PageCount(data) != nSecond)
						throw new SMSError(PAGE_COUNT);
					SendData(reply, Pages(data, nFirst, nFirst + nToFetch - 1));
				}
				else
					SendData(reply, Pages(doc.Read(), nFirst, nSecond));
				break;
			}
			case 19:
			{
				Doc doc = new Doc(in);
				short nPageNo = in.readShort();
				short nNumPages = in.readShort();
				SendData(reply, PdfPages(doc.Read(), nPageNo, nNumPages));
				break;
			}
			case 9:
				synchronized (m_Volumes)
				{
					reply.writeShort(m_Volumes.size());
					for (String label : m_Volumes.keySet())
						SendString(reply, label);
				}
				break;
			case 10:
			case 16:
			{
				String label = RecvString(in);
				File folder = Volume(label);
				SendString(reply, label);
				if (opcode == 16)
					SendString(reply, folder.getAbsolutePath());
				break;
			}
			case 15:
			{
				String label = RecvString(in);
				File folder = new File(RecvString(in));
				if (!folder.isAbsolute())
					folder = new File(m_Root, folder.getPath());
				synchronized (m_Volumes)
				{
					if (m_Volumes.containsKey(label))
						throw new SMSError(LABEL_EXISTS);
					Files.createDirectories(folder.toPath());
					m_Volumes.put(label, folder.getAbsoluteFile());
				}
				break;
			}
			case 17:
			{
				int nCount = in.readUnsignedShort();
				ByteArrayOutputStream found = new ByteArrayOutputStream();
				short nFound = 0;
				for (int i = 0; i < nCount; i++)
				{
					String name = RecvString(in);
					synchronized (m_Volumes)
					{
						for (File folder : m_Volumes.values())
						{
							File file = new File(folder, name);
							if (file.isFile())
							{
								SendString(new DataOutputStream(found), name);
								SendString(new DataOutputStream(found), file.getAbsolutePath());
								nFound++;
							}
						}
					}
				}
				reply.writeShort(nFound);
				found.writeTo(reply);
				break;
			}
			case 11:
			{
				String name = RecvString(in);
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				Files.write(new File(m_Root, name).toPath(), data);
				break;
			}
			case 12:
			{
				File file = new File(m_Root, RecvString(in));
				if (!file.isFile())
					throw new SMSError(NO_FILE);
				byte[] data = Files.readAllBytes(file.toPath());
				reply.writeShort(data.length);
				reply.write(data);
				break;
			}
			case 18:
			{
				StringBuilder ini = new StringBuilder("[Server]\r\nPort="+GetPort()+"\r\nRoot="+m_Root+"\r\n[Volumes]\r\n");
				synchronized (m_Volumes)
				{
					for (Map.Entry<String, File> volume : m_Volumes.entrySet())
						ini.append(volume.getKey()+"="+volume.getValue()+"\r\n");
				}
				SendString(reply, ini.toString());
				break;
			}
			case 21:
			{
				Doc doc = new Doc(in);
				// Read checks that the document lies inside the file.
				doc.Read();
				File file = doc.GetFile();
				byte[] all = Files.readAllBytes(file.toPath());
				ByteArrayOutputStream rest = new ByteArrayOutputStream();
				rest.write(all, 0, doc.m_nOffset);
				rest.write(all, doc.m_nOffset + doc.m_nSize, all.length - doc.m_nOffset - doc.m_nSize);
				Files.write(file.toPath(), rest.toByteArray());
				break;
			}
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Opcodes 2 and 20: the header is answered with status 0 before the payload comes, and the
	 * final status follows once it is written.
	 */
	private void Write(boolean bCheckSum, DataInputStream in, DataOutputStream out) throws SMSError, IOException
	{
		Doc doc = new Doc(in);
		byte[] checkSum = null;
		if (bCheckSum)
		{
			checkSum = new byte[in.readUnsignedShort()];
			in.readFully(checkSum);
		}
		File file = doc.GetFile();
		out.writeInt(0);
		out.flush();
		byte[] data = new byte[doc.m_nSize];
		in.readFully(data);
		if (bCheckSum)
		{
			try
			{
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(data, 0, Math.min(CHECKSUM_SPAN, data.length));
				if (!MessageDigest.isEqual(md.digest(), checkSum))
					throw new SMSError(BAD_CHECKSUM);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IOException(e);
			}
		}
		WriteAt(file, doc.m_nOffset, data);
	}
	
	private static void WriteAt(File file, int nOffset, byte[] data) throws IOException
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			raf.seek(nOffset);
			raf.write(data);
		}
	}
	
	private File Volume(String label) throws SMSError
	{
		synchronized (m_Volumes)
		{
			File folder = m_Volumes.get(label);
			if (folder == null)
				throw new SMSError(NO_VOLUME);
			return folder;
		}
	}
	
	private static int PageCount(byte[] data)
	{
		int nPages = 1;
		for (byte b : data)
			if (b == 0x0C)
				nPages++;
		return nPages;
	}
	
	/**
	 * Pages nFirst to nLast, numbered from 1 and separated by form feeds, with the form feeds
	 * between them kept.
	 */
	static byte[] Pages(byte[] data, int nFirst, int nLast) throws SMSError
	{
		if (nFirst < 1 || nLast < nFirst || nLast > PageCount(data))
			throw new SMSError(BAD_PAGE);
		int nPage = 1;
		int nStart = 0;
		int nEnd = data.length;
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] != 0x0C)
				continue;
			if (nPage == nFirst - 1)
				nStart = i + 1;
			if (nPage == nLast)
			{
				nEnd = i;
				break;
			}
			nPage++;
		}
		return Arrays.copyOfRange(data, nStart, nEnd);
	}
	
	private static byte[] PdfPages(byte[] data, int nPageNo, int nNumPages) throws SMSError, IOException
	{
		try (PDDocument src = Loader.loadPDF(data); PDDocument part = new PDDocument())
		{
			if (nPageNo < 1 || nNumPages < 1 || nPageNo + nNumPages - 1 > src.getNumberOfPages())
				throw new SMSError(BAD_PAGE);
			for (int i = nPageNo - 1; i < nPageNo + nNumPages - 1; i++)
				part.importPage(src.getPage(i));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			part.save(out);
			return out.toByteArray();
		}
	}
	
	private static void SendData(DataOutputStream out, byte[] data) throws IOException
	{
		out.writeInt(data.length);
		out.write(data);
	}
	
	private static void SendString(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(ENCODING);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
	
	private static String RecvString(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, ENCODING);
	}
	
	/**
	 * Starts the stand-in: SMSServer port rootFolder.
	 */
	public static void main(String[] args) throws IOException
	{
		SMSServer server = new SMSServer(Integer.parseInt(args[0]), new File(args[1]));
		server.Start();
		System.out.println("SMS stand-in listening on port "+server.GetPort()+", root "+server.m_Root);
	}
}
