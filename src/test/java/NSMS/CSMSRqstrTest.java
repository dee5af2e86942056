/*
 * Exercises each CSMSRqstr operation end to end against an sms.SMSServer on a free port, whose
 * root is a fresh temporary folder holding the one volume folder vol1. Start hands every test a
 * connected requester, and Stop disconnects it and stops the server, so tests share no server
 * state. The static CImageServer.ISCheckSum is the only shared setting, and the test that sets it
 * restores it in finally. Helpers build documents on vol1, write text through WriteFile and read
 * files straight from disk. The later tests swap the server for bare sockets to drive timeouts,
 * retries, short replies and disconnects.
 */
package NSMS;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ISPack.CImageServer;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sms.SMSServer;

/**
 * Drives CSMSRqstr as a caller would, against the SMS server stand-in on a free port with a
 * temporary root folder holding the volume vol1.
 */
public class CSMSRqstrTest
{
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards; it serves as the server's
	 * root folder.
	 */
	@TempDir
	File m_Root;
	private File m_Vol;
	private SMSServer m_Server;
	private CSMSRqstr m_Rqstr = new CSMSRqstr();
	
	@BeforeEach
	void Start() throws Exception
	{
		// vol1 must exist before the server is built. VolumesAndLabels expects exactly vol1 and
		// vol2, so nothing else may be made in the root here.
		m_Vol = new File(m_Root, "vol1");
		m_Vol.mkdir();
		// Port 0 asks for any free port, which GetPort then reports.
		m_Server = new SMSServer(0, m_Root);
		m_Server.Start();
		// The cast turns ports above 32767 into negative shorts, and the tests still expect
		// Connect to reach them.
		assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)m_Server.GetPort()));
	}
	
	@AfterEach
	void Stop() throws Exception
	{
		m_Rqstr.Disconnect();
		// After ReconnectAfterServerRestart, m_Server holds the replacement server, so that is the
		// one stopped.
		m_Server.Stop();
	}
	
	/**
	 * Offset and size pick the byte range an operation acts on. Whole-file operations such as
	 * GetFileSize, MoveFile and DeleteFile get 0, 0 here.
	 */
	private static CSMSFileStruct Doc(String name, int nOffset, int nSize)
	{
		CSMSFileStruct doc = new CSMSFileStruct();
		doc.m_sVolName = "vol1";
		doc.m_sFileName = name;
		doc.m_nOffset = nOffset;
		doc.m_nSize = nSize;
		return doc;
	}
	
	/**
	 * The size is text.length(), which matches getBytes() only while each character takes one byte
	 * in the default charset, as every text passed here does.
	 */
	private void Write(String name, String text)
	{
		assertEquals(0, m_Rqstr.WriteFile(Doc(name, 0, text.length()), text.getBytes()), m_Rqstr.m_errStr);
	}
	
	/**
	 * Reads the stored bytes straight from vol1, bypassing the requester, in the default charset.
	 */
	private String OnDisk(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(m_Vol, name).toPath()));
	}
	
	@Test
	void WriteThenReadAsTextAndBytes() throws Exception
	{
		Write("a.txt", "hello world");
		JPDBString text = new JPDBString();
		// "hello world" is 11 bytes. Offset 6, size 5 selects "world", and offset 0, size 5
		// selects "hello". One ReadFile overload fills a String holder, the other a caller-sized
		// byte array.
		assertEquals(0, m_Rqstr.ReadFile(Doc("a.txt", 6, 5), text));
		assertEquals("world", text.value);
		byte[] bytes = new byte[5];
		assertEquals(0, m_Rqstr.ReadFile(Doc("a.txt", 0, 5), bytes));
		assertArrayEquals("hello".getBytes(), bytes);
	}
	
	@Test
	void WriteWithCheckSum() throws Exception
	{
		// The flag is static and seen by every requester, so finally clears it lest later tests
		// write with checksums.
		CImageServer.ISCheckSum = true;
		try
		{
			byte[] data = new byte[700000];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte)(i * 31);
			assertEquals(0, m_Rqstr.WriteFile(Doc("big.bin", 0, data.length), data), m_Rqstr.m_errStr);
			assertArrayEquals(data, Files.readAllBytes(new File(m_Vol, "big.bin").toPath()));
		}
		finally
		{
			CImageServer.ISCheckSum = false;
		}
	}
	
	@Test
	void ChangeAndGetFileSize() throws Exception
	{
		Write("s.txt", "0123456789");
		// Cutting "0123456789" to length 4 leaves "0123", and GetFileSize must then report 4
		// through the holder.
		assertEquals(0, m_Rqstr.ChangeFileSize(Doc("s.txt", 0, 0), 4));
		JPDBInteger size = new JPDBInteger();
		assertEquals(0, m_Rqstr.GetFileSize(Doc("s.txt", 0, 0), size));
		assertEquals(4, size.value);
		assertEquals("0123", OnDisk("s.txt"));
	}
	
	@Test
	void CopyMoveAndDelete() throws Exception
	{
		Write("src.txt", "AAABBBCCC");
		Write("dest.txt", "xxxxxx");
		// Source offset 3, size 3 is "BBB". Writing it at offset 2 of "xxxxxx" overwrites bytes 2
		// to 4 and keeps the length, giving "xxBBBx".
		assertEquals(0, m_Rqstr.CopyFileChunk(Doc("src.txt", 3, 3), Doc("dest.txt", 2, 3)));
		assertEquals("xxBBBx", OnDisk("dest.txt"));
		
		assertEquals(0, m_Rqstr.MoveFile(Doc("dest.txt", 0, 0), Doc("moved.txt", 0, 0)));
		assertFalse(new File(m_Vol, "dest.txt").exists());
		assertEquals("xxBBBx", OnDisk("moved.txt"));
		
		// Removes the 3 bytes at offset 3 of "AAABBBCCC" and closes the gap, leaving "AAACCC".
		assertEquals(0, m_Rqstr.DeleteFile_Comp(Doc("src.txt", 3, 3)));
		assertEquals("AAACCC", OnDisk("src.txt"));
		
		assertEquals(0, m_Rqstr.DeleteFile(Doc("src.txt", 0, 0)));
		assertFalse(new File(m_Vol, "src.txt").exists());
	}
	
	@Test
	void FetchPages()
	{
		// 13 bytes forming three pages split by form feeds: "one", "two", "three".
		Write("p.txt", "one\ftwo\fthree");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Page 2 and a count of 2 give pages 2 and 3 with the form feed between them kept.
		assertEquals(0, m_Rqstr.FetchPage(Doc("p.txt", 0, 13), (short)2, (short)2, out));
		assertEquals("two\fthree", out.toString());
		
		out.reset();
		// FetchPageRange takes a first and a last page, so 1, 2 gives "one\ftwo".
		assertEquals(0, m_Rqstr.FetchPageRange(Doc("p.txt", 0, 13), (short)1, (short)2, out));
		assertEquals("one\ftwo", out.toString());
		
		JPDBString text = new JPDBString();
		// The second argument, 3, matches the document's three pages. The failing call below
		// passes 2 there.
		assertEquals(0, m_Rqstr.GetPageChkRange(Doc("p.txt", 0, 13), (short)3, (short)3, (short)1, text));
		assertEquals("three", text.value);
		// The page-count check fails when the document has another number of pages.
		assertNotEquals(0, m_Rqstr.GetPageChkRange(Doc("p.txt", 0, 13), (short)1, (short)2, (short)1, text));
		// Only the prefix is checked: the operation name in brackets, then "Err Msg: ", then the
		// server's text.
		assertTrue(m_Rqstr.m_errStr.startsWith("SMS[GetPageChkRange] Err Msg: "), m_Rqstr.m_errStr);
	}
	
	@Test
	void FetchPdfPage() throws Exception
	{
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument())
		{
			for (int i = 1; i <= 3; i++)
				doc.addPage(new PDPage(new PDRectangle(100 * i, 100)));
			doc.save(pdf);
		}
		assertEquals(0, m_Rqstr.WriteFile(Doc("d.pdf", 0, pdf.size()), pdf.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, m_Rqstr.FetchPdfPage(Doc("d.pdf", 0, pdf.size()), (short)2, (short)1, out), m_Rqstr.m_errStr);
		try (PDDocument page = Loader.loadPDF(out.toByteArray()))
		{
			assertEquals(1, page.getNumberOfPages());
			assertEquals(200, page.getPage(0).getMediaBox().getWidth());
		}
	}
	
	@Test
	void VolumesAndLabels() throws Exception
	{
		// The folder is given relative, and the test expects it under the server root.
		assertEquals(0, m_Rqstr.CreateLabel("vol2", "vol2dir"));
		assertTrue(new File(m_Root, "vol2dir").isDirectory());
		
		JPDBShort count = new JPDBShort();
		Vector volumes = new Vector();
		assertEquals(0, m_Rqstr.GetVolumeList(count, volumes));
		// The root held only vol1, so the new label makes two, listed vol1 then vol2.
		assertEquals(2, count.value);
		assertEquals("vol1", ((SMSVolumeInfo)volumes.get(0)).label);
		assertEquals("vol2", ((SMSVolumeInfo)volumes.get(1)).label);
		
		SMSVolumeInfo info = new SMSVolumeInfo();
		info.label = "vol2";
		// Looks the volume up by the label already set and fills the same object.
		assertEquals(0, m_Rqstr.GetVolumeInfo(info));
		assertEquals("vol2", info.label);
		JPDBString path = new JPDBString();
		// Also hands back the volume's absolute folder path through the holder.
		assertEquals(0, m_Rqstr.GetCompleteVolumeInfo(info, path));
		assertEquals(new File(m_Root, "vol2dir").getAbsolutePath(), path.value);
		
		JPDBString ini = new JPDBString();
		// The settings come back as one text; only the Port line and the vol1 line, each as
		// key=value, are checked.
		assertEquals(0, m_Rqstr.GetServerIni(ini));
		assertTrue(ini.value.contains("Port="+m_Server.GetPort()), ini.value);
		assertTrue(ini.value.contains("vol1="+m_Vol.getAbsolutePath()), ini.value);
	}
	
	@Test
	void PNListInConnectionEncoding() throws Exception
	{
		// Reconnects the already connected requester with UTF-8, so the non-ASCII name below has
		// to survive the round trip in that charset.
		assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)m_Server.GetPort(), "UTF-8"));
		Write("\u6587.txt", "pn");
		SMSFileInfo wanted = new SMSFileInfo();
		wanted.pnName = "\u6587.txt";
		SMSFileInfo missing = new SMSFileInfo();
		missing.pnName = "missing.txt";
		Vector pnList = new Vector();
		pnList.add(wanted);
		pnList.add(missing);
		JPDBShort total = new JPDBShort();
		HashMap files = new HashMap();
		// Only the written name exists, so total is 1, and files maps that name to its full path
		// under vol1.
		assertEquals(0, m_Rqstr.GetPNList(pnList, total, files));
		assertEquals(1, total.value);
		String path = (String)files.get("\u6587.txt");
		assertTrue(path.startsWith(m_Vol.getAbsolutePath()) && path.endsWith(File.separator+"\u6587.txt"), path);
	}
	
	@Test
	void SiteRecoveryInfo()
	{
		assertEquals(0, m_Rqstr.SetSiterecoveryInfo("site.rec", "site data".getBytes()));
		JPDBString text = new JPDBString();
		// This overload fills a String holder and returns the status. The one below returns the
		// bytes and puts the status in a JPDBInteger.
		assertEquals(0, m_Rqstr.GetSiterecoveryInfo("site.rec", text));
		assertEquals("site data", text.value);
		JPDBInteger status = new JPDBInteger();
		assertArrayEquals("site data".getBytes(), m_Rqstr.GetSiterecoveryInfo("site.rec", status));
		assertEquals(0, status.value);
		
		// A name never stored gives null bytes and a positive status.
		assertEquals(null, m_Rqstr.GetSiterecoveryInfo("never.rec", status));
		assertTrue(status.value > 0, m_Rqstr.m_errStr);
	}
	
	@Test
	void ServerFailureTextInErrStr()
	{
		int status = m_Rqstr.ReadFile(Doc("none.txt", 0, 1), new JPDBString());
		// The server's own status must come back, neither 0 nor -1; the tests below expect -1 for
		// connection failures.
		assertTrue(status != 0 && status != -1, "status "+status);
		assertEquals("SMS[ReadFile] Err Msg: File not found", m_Rqstr.m_errStr);
		// The connection stays in step: the next request on it succeeds.
		Write("after.txt", "ok");
	}
	
	@Test
	void ConnectRefused() throws Exception
	{
		int nPort;
		// The socket is closed at once, so nothing listens on its port, and Connect must fail with
		// -1 and the refusal text.
		try (ServerSocket free = new ServerSocket(0))
		{
			nPort = free.getLocalPort();
		}
		assertEquals(-1, m_Rqstr.Connect("127.0.0.1", (short)nPort));
		assertTrue(m_Rqstr.m_errStr.startsWith("SMS[Connect] Err Msg: Connection refused"), m_Rqstr.m_errStr);
	}
	
	@Test
	void ReconnectAfterServerRestart() throws Exception
	{
		int nPort = m_Server.GetPort();
		m_Server.Stop();
		m_Server = new SMSServer(nPort, m_Root);
		m_Server.Start();
		JPDBShort count = new JPDBShort();
		// Stop closed the requester's old connection, so the first call fails with -1. The second
		// call succeeds, so the requester must connect anew after a failed call. Only vol1 exists,
		// hence a count of 1.
		assertEquals(-1, m_Rqstr.GetVolumeList(count, new Vector()));
		assertEquals(0, m_Rqstr.GetVolumeList(count, new Vector()), m_Rqstr.m_errStr);
		assertEquals(1, count.value);
	}
	
	/**
	 * Accepts connections and holds them open, counting them, until closed.
	 */
	private static ServerSocket Bare(AtomicInteger accepted, String reply) throws Exception
	{
		ServerSocket bare = new ServerSocket(0);
		// The accept loop runs on its own thread and ends only by the exception that follows when
		// the test closes the socket. Accepted sockets are held open, never closed here.
		new Thread(() ->
		{
			try
			{
				while (true)
				{
					Socket client = bare.accept();
					accepted.incrementAndGet();
					if (reply != null)
					{
						// Read the ReadFile or WriteFile header and answer status 0 and the reply.
						// A reply of too few bytes then closes; an empty one leaves a written
						// document without its final status.
						DataInputStream in = new DataInputStream(client.getInputStream());
						// The header is a 16-bit opcode, then two strings each led by a 16-bit
						// length, then the offset and the size, read together as one 64-bit value.
						in.readShort();
						in.readFully(new byte[in.readUnsignedShort()]);
						in.readFully(new byte[in.readUnsignedShort()]);
						in.readLong();
						DataOutputStream out = new DataOutputStream(client.getOutputStream());
						// Status 0 accepts the header, and the reply bytes follow with no framing.
						out.writeInt(0);
						out.writeBytes(reply);
						if (!reply.isEmpty())
							client.shutdownOutput();
					}
				}
			}
			catch (Exception e)
			{
				// The test closed the socket.
			}
		}).start();
		return bare;
	}
	
	@Test
	void DisconnectClosesTheConnection() throws Exception
	{
		try (ServerSocket bare = new ServerSocket(0))
		{
			assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)bare.getLocalPort()));
			try (Socket accepted = bare.accept())
			{
				assertEquals(0, m_Rqstr.Disconnect());
				// After Disconnect, the accepted side must read -1, the end of stream.
				assertEquals(-1, accepted.getInputStream().read());
			}
		}
	}
	
	@Test
	void ReadBytesTimesOutAfterTheRetries() throws Exception
	{
		AtomicInteger accepted = new AtomicInteger();
		try (ServerSocket bare = Bare(accepted, null))
		{
			assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)bare.getLocalPort(), "ISO8859_1", 200, 10, 2, true));
			assertEquals(-1, m_Rqstr.ReadFile(Doc("a.txt", 0, 4), new byte[4]));
			assertEquals("SMS[ReadFile - Operation timed out]", m_Rqstr.m_errStr);
			// Two accepts: the one from Connect, plus one more made while ReadFile retries on the
			// silent socket.
			assertEquals(2, accepted.get());
		}
	}
	
	@Test
	void WriteTimesOutAfterTheRetries() throws Exception
	{
		AtomicInteger accepted = new AtomicInteger();
		try (ServerSocket bare = Bare(accepted, ""))
		{
			assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)bare.getLocalPort(), "ISO8859_1", 200, 10, 2, true));
			// The empty reply accepts the header but never sends a final status, so WriteFile must
			// give up with -1 within the 5-second cap instead of hanging.
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(-1, m_Rqstr.WriteFile(Doc("a.txt", 0, 4), "data".getBytes())));
			assertEquals("SMS[WriteFile - Operation timed out]", m_Rqstr.m_errStr);
			assertEquals(2, accepted.get());
		}
	}
	
	@Test
	void ReadBytesNotCompleted() throws Exception
	{
		try (ServerSocket bare = Bare(new AtomicInteger(), "abc"))
		{
			assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)bare.getLocalPort()));
			// The header asks for 10 bytes, but only 3, "abc", arrive before the stream ends. The
			// expected status for that is 22.
			assertEquals(22, m_Rqstr.ReadFile(Doc("a.txt", 0, 10), new byte[10]));
			assertEquals("SMS[ReadFile] Err Msg: Read not completed", m_Rqstr.m_errStr);
		}
	}
	
	@Test
	void ClientLog() throws Exception
	{
		// The log sits in the working directory and is never removed, so the pattern only anchors
		// on its last line. That line holds a slash-separated date with a four-digit year, a time,
		// one more token and then the text, ending in CR LF.
		File log = new File("SMSClient.Log");
		int nPort = m_Server.GetPort();
		assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)nPort, "ISO8859_1", 0, 0, 3, true));
		m_Rqstr.writeToFile("log line marker");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.matches("(?s).*\\d\\d/\\S+/\\d{4} \\d\\d:\\d\\d:\\d\\d \\S+ log line marker\r\n"), text);
		
		// Expected to append the exception's stack trace to the same log.
		m_Rqstr.getStackTrace(new Exception("trace marker"));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("NSMS Exception : Stack Trace : java.lang.Exception: trace marker"));
		
		// With the last argument false, writeToFile must leave the log's length unchanged.
		assertEquals(0, m_Rqstr.Connect("127.0.0.1", (short)nPort, "ISO8859_1", 0, 0, 3, false));
		long nLength = log.length();
		m_Rqstr.writeToFile("not logged");
		assertEquals(nLength, log.length());
	}
}
