/*
 * Submits file, in-memory buffer and URL scan requests through a Protocol connection and gathers
 * the replies into a caller-supplied Properties map. Each scan method first calls connect, which
 * asks a supervisor for a scanner (picking the supervisor through a ServerSelector when one is
 * set) and then reconnects to the scanner it names. The method then sends its request and reads
 * replies until a final result arrives. In-progress replies carry an echo of the request and then
 * one detection each, stored under numbered keys. During remote scans the scanner may also send
 * questions, which are answered by doing file operations through a NetIOCommon adapter. One
 * TimeStamp deadline spans every call of a scan, and the connection state lives in the instance,
 * so calls on one instance share it.
 */
package com.telsarix.tsenginesuite;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;

public class 
ScanClient implements Instance
{
	/**
	 * Filled in by connect from the selector when one is set, so after a scan these hold the
	 * supervisor last used rather than the constructor values.
	 */
	protected String address;
	protected int port;
	protected int timeout;
	protected int retry;
	protected String encoding;
	/**
	 * Memory-backed I/O adapter created on each attempt of remoteScanMemFile; after the reply loop
	 * its data, size and path are read back into the result.
	 */
	protected RPNetMemIO t_rpNetMemIO;
	protected Protocol protocol;
	/**
	 * True while the open connection goes to the supervisor rather than to a scanner; connect uses
	 * it to decide whether an open connection can be reused directly.
	 */
	protected boolean connectedToSupervisor;
	/**
	 * When null, connect always uses the fixed address and port.
	 */
	protected ServerSelector selector;
	private int instanceNumber;
	/**
	 * Scan kinds accepted by connect, mapped there to the scan_type values scan_local, scan_remote
	 * and scan_url.
	 */
	protected static final int SCAN_LOCAL = 0;
	protected static final int SCAN_REMOTE = 1;
	protected static final int SCAN_URL = 2;
	/**
	 * Sent as io_result by sendErrorMessage when a scanner question could not be served locally.
	 */
	protected final int ERR_ASC_INTERNAL = 0x32100000;

	/**
	 * Result of remoteScanMemFile; memFile, fileSize and strPath start as the caller's inputs and
	 * are replaced by the adapter's state only when the scan reaches its final reply.
	 */
	public class RemoteScanMemFileInfo 
	{
		public int scanResult;
		public int fileSize;
		public byte[] memFile;
		public String strPath;
	}
	
	/**
	 * Deadline shared by every network call of one scan, so retries consume the same budget
	 * instead of each getting a full timeout.
	 */
	public class TimeStamp
	{
		long milliTime;
		long startTime;

		public TimeStamp(int second)
		{
			milliTime = second*1000;
			startTime  = (new Date()).getTime();
		}
		
		/**
		 * Remaining seconds, rounded up and never negative; with a 30 s budget and 29.2 s left it
		 * computes (29200 + 999) / 1000 = 30, with 1 ms left it returns 1, and after expiry 0.
		 */
		public int givenTime()
		{
			long givenTime = milliTime + startTime - (new Date()).getTime();
			if(givenTime < 0){
				return 0;
			}
			else{
				return (int)((givenTime + 999) / 1000);
			}
		}

		/**
		 * Restarts the countdown from now with the same length.
		 */
		public void reset()
		{
			startTime  = (new Date()).getTime();
		}
	}
	
	/**
	 * Copies the settings and the selector, but builds a new Protocol so the copy has its own
	 * unconnected connection; instanceNumber and connectedToSupervisor are not copied.
	 */
	public ScanClient(ScanClient ins)
	{
		address = ins.address;
		port = ins.port;
		timeout = ins.timeout;
		retry = ins.retry;
		encoding = ins.encoding;
		protocol = new Protocol(encoding);
		selector = ins.selector;
	}

	public ScanClient(String address, int port, int timeout, int retry, String encoding)
	{
		this.address = (address != null ? address : "127.0.0.1");
		this.port = (port > 0 ? port : ServerSelector.DEFAULT_PORT);
		this.timeout = (timeout > 0 ? timeout : 30);
		this.retry = (retry > 0 ? retry : 1);
		this.encoding = (encoding != null ? encoding : "UTF-8");
		protocol = new Protocol(this.encoding);
		selector = null;
	}
	
	/**
	 * Address and port stay empty and zero until connect takes them from the selector.
	 */
	public ScanClient(ServerSelector selector, int timeout, int retry, String encoding)
	{
		address = "";
		port = 0;
		this.timeout = (timeout > 0 ? timeout : 30);
		this.retry = (retry > 0 ? retry : 1);
		this.encoding = (encoding != null ? encoding : "UTF-8");
		protocol = new Protocol(this.encoding);
		this.selector = selector;
	}

	/**
	 * The Protocol keeps its own copy, so both must be updated together.
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
		protocol.setEncoding(this.encoding);
	}

	//--------------------
	// [*] connect
	//--------------------
	// Return     : Enum Result
	// Parameters :
	//     (Input)
	//       String    path
	//       TimeStamp tStamp
	//       int       scanType
	//     (Output)
	//       void
	// Exceptions
	//     : IOException
	//--------------------
	public int connect(String path, TimeStamp tStamp, int scanType) throws IOException, SocketTimeoutException
	{
		// Returns 0 once connected to a scanner, RET_SERVER_BUSY after dropping the connection,
		// RET_SKIP_SCAN with the supervisor reply still readable, or any other supervisor result
		// unchanged; IO failures close the connection and are rethrown.
		int ret;

		try {
			// connect to supervisor
			if (!this.connectedToSupervisor && protocol.isConnected()) {
				// An open connection that is not to the supervisor is a scanner connection left
				// from an earlier scan, so it is reused without asking again.
				return 0;
			}
			else if (!protocol.isConnected()) {	
				// select a server only if not connected
				if (this.selector != null) {
					// A new supervisor is chosen only when nothing is connected, which also
					// happens right after a busy reply closed the connection.
					ServerSelector.AddrPort addrPort = this.selector.getServer();
					this.address = addrPort.address;
					this.port = addrPort.port;
				}
				
				// connect to a selected server
				protocol.connect(this.address, this.port, tStamp.givenTime());
				this.connectedToSupervisor = true;
			}

			// send query_scanner
			protocol.addMsgToSend("request", "query_scanner");
			// Any other scan kind throws IllegalArgumentException, which the scan methods catch as
			// a generic failure.
			switch (scanType) {
			case SCAN_LOCAL:
				protocol.addMsgToSend("scan_type", "scan_local");
				break;
			case SCAN_REMOTE:
				protocol.addMsgToSend("scan_type", "scan_remote");
				break;
			case SCAN_URL:
				protocol.addMsgToSend("scan_type", "scan_url");
				break;
			default:
				throw new IllegalArgumentException("invalid param");
			}
			protocol.addMsgToSend("path", Protocol.escapeValue(path));
			protocol.send(tStamp.givenTime());

			// receive query_scanner result
			protocol.receive(tStamp.givenTime());
			// A non-numeric result throws NumberFormatException, which is not an IOException and
			// so passes out of connect without closing the connection.
			ret = Integer.parseInt(protocol.getValueInReceivedMsg("result"));
			switch (ret) {
			case 0:
				// connect to scanner
				String strIp = protocol.getValueInReceivedMsg("inet_ip");
				int    nPort = Integer.parseInt(protocol.getValueInReceivedMsg("inet_port"));
				// The supervisor connection is closed first because the same Protocol object then
				// connects to the scanner it named.
				protocol.disconnect();
				this.connectedToSupervisor = false;
				protocol.connect(strIp, nPort, tStamp.givenTime());	// Throws
				ret = 0;
				break;
			// Closing here makes the next connect pick a supervisor again and send a fresh query.
			case Protocol.RET_SERVER_BUSY:
				protocol.disconnect();
				break;
			// The connection stays open so putSkipScanProperties can still read the version fields
			// of this reply.
			case Protocol.RET_SKIP_SCAN:
				/* NOP */
				break;
			default:
				/* NOP */
			}
		}
		catch (SocketTimeoutException e) {
			// Closing on both exception kinds leaves the next connect starting from a clean,
			// unconnected state.
			protocol.disconnect();
			throw e;
		}
		catch (IOException e) {
			protocol.disconnect();
			throw e;
		}
		return ret;
	}

	//--------------------
	// [*] scanFile
	//--------------------
	// Return     : Enum Result
	// Parameters :
	//     (Input)
	//       String        path
	//       int           clean
	//       String        comment
	//     (Output)
	//       Properties    property
	//--------------------
	public int scanFile(String path, int clean, String comment,
			Properties property)
	{
		// One deadline for the whole call, so retries, waits and every reply share the configured
		// timeout.
		TimeStamp tStamp = new TimeStamp(this.timeout);
		// After the send this becomes -1; the first in-progress reply is the request echo, and
		// each later one is detection 0, 1, 2 and so on.
		int nIndex = 0;
		int ret = Protocol.RET_CLIENT_FAIL;

		// A local map is used when the caller passes null, so results are then visible only
		// through the return code.
		if (property == null) {
			property = new Properties();
		}
		try {
			// Only connect IOExceptions consume a retry; busy replies and failed sends or first
			// receives start another attempt without counting.
			int nCount = 0;
			retryLoop:
			while (nCount < this.retry) {
				// Cleared on each attempt so a retry does not leave detections from an aborted
				// attempt in the map.
				property.clear();

				// connect
				try {
					ret = connect(path, tStamp, SCAN_LOCAL);
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					nCount++;
					ret = Protocol.RET_NETWORK_ERROR;
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				}

				switch (ret) {
				// A skipped scan counts as success with zero detections, taken from the supervisor
				// reply.
				case Protocol.RET_SKIP_SCAN:	// skipped
					putSkipScanProperties(path, property);
					ret = 0;
					return ret;
				case Protocol.RET_SERVER_BUSY:	// scanner disabled
					// retry
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				case 0:
					break;
				default:
					return ret;
				}
				
				// send scan_file
				protocol.addMsgToSend("request", "scan_file");
				protocol.addMsgToSend("timeout", Integer.toString(timeout));
				protocol.addMsgToSend("path", Protocol.escapeValue(path));
				protocol.addMsgToSend("clean", Integer.toString(clean));
				if (comment != null) {
					protocol.addMsgToSend("comment", Protocol.escapeValue(comment));
				}

				try {
					protocol.send(tStamp.givenTime());
					// A receive failure is retried only while this is still -1, i.e. before any
					// reply arrived; once output has been gathered the exception propagates
					// instead.
					nIndex = -1;
				}
				catch (SocketTimeoutException e) {	
					throw e;
				}
				catch (IOException e) {
					protocol.disconnect();
					continue;
				}

				// receive scan_file result or sub_scan request
				while (true) {
					try {
						protocol.receive(tStamp.givenTime());
					}
					catch (SocketTimeoutException e) {
						throw e;
					}
					catch (IOException e) {
							// No reply has been taken yet, so the request is resent on a new
							// connection rather than failing.
							if(nIndex == -1){
								protocol.disconnect();
								continue retryLoop;
							}
							else{
								// error handling
								throw e;
							}
					}
					ret = Integer.parseInt(protocol.getValueInReceivedMsg("result"));
					if (ret != Protocol.RET_IN_PROGRESS) {
						// A busy reply in the middle of a scan drops the connection and starts
						// over with a new supervisor query.
						if (ret == Protocol.RET_SERVER_BUSY) {
							protocol.disconnect();
							try {Thread.sleep(100);} catch (InterruptedException e){}
							continue retryLoop;
						}
						break;
					}

					// put property
					if (nIndex == -1) {
						// The first in-progress reply echoes the requested path.
						property.put("request",
									 Protocol.unescapeValue(protocol.getValueInReceivedMsg("request")));
					}
					else {
						putProgressProperties(nIndex, property);
					}
					// Counting example: echo, two detections and then the final reply move nIndex
					// from -1 to 0, 1 and 2, so VirusCount becomes 2.
					nIndex++;
				}
				break;
			}

			// A non-zero final result, or RET_NETWORK_ERROR when every retry failed to connect, is
			// returned without reading scan_ret.
			if (ret != 0) {
				return ret;
			}
			putLastResponseProperties(nIndex, property);
			// A result of 0 only means the exchange worked; the scan verdict itself is in
			// scan_ret.
			ret = Integer.parseInt(protocol.getValueInReceivedMsg("scan_ret"));
			return ret;
		}
		catch (SocketTimeoutException e) {
			// Timeouts and all other exceptions, including malformed numbers, become return codes
			// instead of being thrown to the caller.
			e.printStackTrace();
			ret = Protocol.RET_CLIENT_TIMEOUT;
			return ret;
		}
		catch (Exception e) {
			e.printStackTrace();
			ret = Protocol.RET_NETWORK_ERROR;
			return ret;
		}
		finally {
			// Records the final code in the map on every exit path, including early returns and
			// caught exceptions.
			property.put("scanRet", Integer.toString(ret));
		}
	}

	//--------------------
	// [*] remoteScanFile
	//--------------------
	// Return     : Enum Result
	// Parameters :
	//     (Input)
	//       String        path
	//       int           clean
	//       String        comment
	//     (Output)
	//       Properties    property
	//--------------------
	public int remoteScanFile(String path, int clean, String comment, Properties property)
	{
		// Follows scanFile, but when the scanner is on another host it sends the path as raw data
		// and serves the scanner's file questions through an RPNetIO adapter.
		TimeStamp tStamp = new TimeStamp(this.timeout);
		int nIndex = 0;
		int ret = Protocol.RET_CLIENT_FAIL;

		if (property == null) {
			property = new Properties();
		}
		try {	
			int nCount = 0;
			retryLoop:
			while (nCount < this.retry) {
				property.clear();

				// connect
				try {
					ret = connect(path, tStamp, SCAN_REMOTE);
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					nCount++;
					ret = Protocol.RET_NETWORK_ERROR;
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				}

				switch (ret) {
				case Protocol.RET_SERVER_BUSY:	// scanner disabled
					// retry
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				case Protocol.RET_SKIP_SCAN:	// skipped
					putSkipScanProperties(path, property);
					ret = 0;
					return ret;
				case 0:
					break;
				default:
					return ret;
				}

				boolean b_control;

				//control_file object
				RPNetIO t_rpNetIO = new RPNetIO(protocol);
				// Queued and received messages are cleared so nothing left from the supervisor
				// exchange is sent or read with the new request.
				protocol.removeAllMsgToSend();
				protocol.removeAllReceivedMsg();

				if (!isLocalAddress(protocol.IPAddress())) {
					// send remote_scan_file
					File file = new File(path);
					// The scanner runs on another host, so the file is announced by size and path
					// and is then read through question and answer messages.
					protocol.addMsgToSend("request", "remote_scan_file");
					protocol.addMsgToSend("file_size", Integer.toString((int)file.length()));
					protocol.addMsgToSend("clean", Integer.toString(clean));
					if (comment != null) {
						protocol.addMsgToSend("comment", Protocol.escapeValue(comment));
					}

					// add client_ip
					String localAddress = getLocalAddress();
					// When no suitable local address is found the client_ip field is left out.
					if (localAddress != null) {
						protocol.addMsgToSend("client_ip", localAddress);
					}

					// set path by raw data
					protocol.addStringRawDataToSend(path);
					// Records that replies will carry file names as raw data, which decides how
					// the echo and the detections are parsed below.
					b_control = true;
				}
				else {
					// send scan_file
					protocol.addMsgToSend("request", "scan_file");
					// The scanner shares this host, so it is sent the plain path as in scanFile.
					protocol.addMsgToSend("path", Protocol.escapeValue(path));
					protocol.addMsgToSend("clean", Integer.toString(clean));
					b_control = false;
				}
				protocol.addMsgToSend("timeout", Integer.toString(timeout));

				try {
					protocol.send(tStamp.givenTime());
					nIndex = -1;
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					protocol.disconnect();
					continue;
				}

				while (true) {
					try {
						protocol.receive(tStamp.givenTime());
					}
					catch (SocketTimeoutException e) {
						throw e;
					}
					catch (IOException e) {
						if(nIndex == -1){
							protocol.disconnect();
							continue retryLoop;
						}
						else{ 						// throw exception
							throw e;
						}
					}

					// get result
					if (protocol.GetSubTypeOfReceivedMessage() == Protocol.MESSAGE_SUB_QUESTION) {
						// A question asks the client to do one file operation; it is answered here
						// and the loop waits for the next message.
						try {
							controlFile(t_rpNetIO, protocol, tStamp.givenTime());
						} 
						catch (IOException | NoSuchElementException e) {
							// A failed operation or unknown request is answered with an error
							// reply so the scanner is not left waiting.
							sendErrorMessage(tStamp.givenTime());
						}
						// Offsets the increment below, so questions do not shift detection
						// numbering.
						nIndex--;
						ret = Protocol.RET_IN_PROGRESS; 			// file control request handled
					}
					else {
						ret = Integer.parseInt(protocol.getValueInReceivedMsg("result"));

						// get scan status
						if (ret != Protocol.RET_IN_PROGRESS) {
							if (ret == Protocol.RET_SERVER_BUSY) {
								protocol.disconnect();
								try {Thread.sleep(100);} catch (InterruptedException e){}
								continue retryLoop;
							}
							break;
						}

						// put property
						if (nIndex == -1) {
							// With raw-data transfer the echo comes back as raw data; otherwise it
							// is an escaped request field.
							if (b_control)
								property.put("request", protocol.getStringDataFormRaw());
							else
								property.put("request", Protocol.unescapeValue(protocol.getValueInReceivedMsg("request")));
						}
						else {
							putProgressPropertiesFromRemote(nIndex, b_control, property);
						}
					}
					nIndex++;
				}
				break;
			}

			if (ret != 0) {
				return ret;
			}
			putLastResponseProperties(nIndex, property);
			ret = Integer.parseInt(protocol.getValueInReceivedMsg("scan_ret"));
			return ret;
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			ret = Protocol.RET_CLIENT_TIMEOUT;
			return ret;
		}
		catch (Exception e) {
			e.printStackTrace();
			ret = Protocol.RET_NETWORK_ERROR;
			return ret;
		}
		finally {
			property.put("scanRet", Integer.toString(ret));
		}
	}


	/**
	 * Scans the caller's buffer by serving the scanner's file questions from memory, always with
	 * remote_scan_file, even when the scanner shares this host.
	 */
	public RemoteScanMemFileInfo remoteScanMemFile(String strPath, int nClean, int nSize, byte[] pData, String strComment, Properties property)
	{
		TimeStamp tStamp = new TimeStamp(timeout);
		int nIndex = 0;
		RemoteScanMemFileInfo Info = this.new RemoteScanMemFileInfo();

		Info.scanResult = Protocol.RET_CLIENT_FAIL;
		Info.fileSize = nSize;
		Info.memFile = pData;
		Info.strPath = strPath;

		// property
		if(property == null){
			property = new Properties();
		}

		// Cleared so the field never refers to a buffer from an earlier call.
		t_rpNetMemIO = null;

		int nCount = 0;
	
		try {
			retryLoop:
			while (nCount < this.retry) {
				property.clear();

				// connect
				try {
					Info.scanResult = connect(strPath, tStamp, SCAN_REMOTE);
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					nCount++;
					Info.scanResult = Protocol.RET_NETWORK_ERROR;
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				}

				switch(Info.scanResult){
				case Protocol.RET_SKIP_SCAN:
					putSkipScanProperties(strPath, property);
					Info.scanResult = 0;
					return Info;
				case Protocol.RET_SERVER_BUSY:	// scanner disabled
					// retry
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				case 0:
					break;
				default:
					return Info;
				}

				// Built on each attempt from the original inputs, so writes made during a failed
				// attempt do not carry over.
				t_rpNetMemIO = new RPNetMemIO(protocol, strPath, nSize, pData);
				protocol.removeAllMsgToSend();
				protocol.removeAllReceivedMsg();

				protocol.addMsgToSend("request", "remote_scan_file");
				protocol.addMsgToSend("timeout", Integer.toString(timeout));
				protocol.addMsgToSend("clean", Integer.toString(nClean));
				if (strComment != null) {
					protocol.addMsgToSend("comment", Protocol.escapeValue(strComment));
				}

				// add client_ip
				String localAddress = getLocalAddress();
				if (localAddress != null) {
					protocol.addMsgToSend("client_ip", localAddress);
				}

				// set path by raw data
				protocol.addStringRawDataToSend(strPath);

				// add file_size
				protocol.addMsgToSend("file_size", Integer.toString(nSize));

				// The path goes as raw data and the size as file_size, so the scanner can request
				// the contents through questions.
				try {
					protocol.send(tStamp.givenTime());
					nIndex = -1;
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					protocol.disconnect();
					continue;
				}

				while (true) {
					try {
						protocol.receive(tStamp.givenTime());
					}
					catch (SocketTimeoutException e) {
						throw e;
					}
					catch (IOException e) {
						if(nIndex == -1){
							protocol.disconnect();
							continue retryLoop;
						}
						else{ // throw exception
							throw e;
						}
					}

					//get result
					if (protocol.GetSubTypeOfReceivedMessage() == Protocol.MESSAGE_SUB_QUESTION) {
						// Questions are served from the memory adapter, which may change the
						// buffer, its size or its path.
						try {
							controlFile(t_rpNetMemIO, protocol, tStamp.givenTime());
						} 
						catch (IOException | NoSuchElementException e) {
							sendErrorMessage(tStamp.givenTime());
						}
						// Keeps question messages out of the detection count.
						nIndex--;
						Info.scanResult = Protocol.RET_IN_PROGRESS; // file control request handled
					}
					else {
						Info.scanResult = Integer.parseInt(protocol.getValueInReceivedMsg("result"));

						//get scan status
						if (Info.scanResult != Protocol.RET_IN_PROGRESS) {
							if (Info.scanResult == Protocol.RET_SERVER_BUSY) {
								protocol.disconnect();
								try {Thread.sleep(100);} catch (InterruptedException e){}
								continue retryLoop;
							}
							break;
						}

						// The request echo arrives as raw data because this method always uses
						// raw-data transfer.
						if(nIndex == -1){
							property.put("request", protocol.getStringDataFormRaw());
						}
						else{
							putProgressPropertiesFromRemote(nIndex, true, property);
						}
					}

					nIndex++;
				}
				break;
			}

			// On any non-zero result the returned info still holds the caller's original buffer.
			if (Info.scanResult != 0) {
				return Info;
			}
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			Info.scanResult = Protocol.RET_CLIENT_TIMEOUT;
			return Info;
		}
		catch (Exception e) {
			e.printStackTrace();
			Info.scanResult = Protocol.RET_NETWORK_ERROR;
			return Info;
		}
		finally {
			// Runs before scan_ret is read, so on success the map briefly holds 0 until it is
			// replaced below.
			property.put("scanRet", Integer.toString(Info.scanResult));
		}

		// Returns the buffer as the scanner left it after its write, length and rename requests.
		Info.memFile = t_rpNetMemIO.GetFileData();
		Info.fileSize = t_rpNetMemIO.GetFileSize();
		Info.strPath = t_rpNetMemIO.GetFilePath();

		putLastResponseProperties(nIndex, property);
		try {
			// Parsed outside the main try, so a bad scan_ret is handled here as RET_NETWORK_ERROR.
			Info.scanResult = Integer.parseInt(protocol.getValueInReceivedMsg("scan_ret"));
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			Info.scanResult = Protocol.RET_NETWORK_ERROR;
		}
		// Replaces the value written by the finally block with the parsed verdict.
		property.put("scanRet", Integer.toString(Info.scanResult));

		return Info;
	}

	//--------------------
	// [*] scanURL
	//--------------------
	// Return     : Enum Result
	// Parameters :
	//     (Input)
	//       String        strURL
	//       String        comment
	//     (Output)
	//       Properties    property
	//--------------------
	public int scanURL(String strURL, String comment, Properties property)
	{
		// URL scans expect exactly two replies: an in-progress echo and then the final result.
		int ret = Protocol.RET_CLIENT_FAIL;
		TimeStamp tStamp = new TimeStamp(this.timeout);

		// property
		if(property == null){
			property = new Properties();
		}
		try {	
			int nCount = 0;
			// Only connect IOExceptions count toward the retry limit.
			while (nCount < this.retry) {
				property.clear();

				// connect
				try {
					ret = connect(strURL, tStamp, SCAN_URL);
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					nCount++;
					ret = Protocol.RET_NETWORK_ERROR;
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				}

				switch (ret) {
				case Protocol.RET_SERVER_BUSY:	// scanner disabled
					// retry
					try {Thread.sleep(100);} catch (InterruptedException ex){}
					continue;
				case Protocol.RET_SKIP_SCAN:	// skipped
					putSkipScanProperties(strURL, property);
					ret = 0;
					return ret;
				case 0:
					break;
				default:
					return ret;
				}

				// send scan_url
				protocol.addMsgToSend("request", "scan_url");

				protocol.addMsgToSend("timeout", Integer.toString(timeout));

				protocol.addMsgToSend("url_path", strURL);

				if (comment != null) {
					protocol.addMsgToSend("comment", Protocol.escapeValue(comment));
				}

				try {
					protocol.send(tStamp.givenTime());
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					protocol.disconnect();
					continue;
				}

				try {
					// A failure on the first reply retries from the connect step on a new
					// connection.
					protocol.receive(tStamp.givenTime());
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					protocol.disconnect();
					continue;
				}

				ret = Integer.parseInt(protocol.getValueInReceivedMsg("result"));
				if (ret == Protocol.RET_SERVER_BUSY) {
					protocol.disconnect();
					try {Thread.sleep(100);} catch (InterruptedException e){}
					continue;
				}
				// A final reply is not expected before the echo, so a 0 here is reported as
				// RET_FAIL.
				if (ret != Protocol.RET_IN_PROGRESS) {
					if (ret == 0) {
						ret = Protocol.RET_FAIL;
					}
					return ret;
				}

				// put property
				property.put("request", protocol.getValueInReceivedMsg("request"));

				// receive scan result
				try {
					// Once the echo has arrived, a failure is not retried and is turned into
					// RET_NETWORK_ERROR by the outer catch.
					protocol.receive(tStamp.givenTime());
				}
				catch (SocketTimeoutException e) {
					throw e;
				}
				catch (IOException e) {
					{ // throw exception
						throw e;
					}
				}

				ret = Integer.parseInt(protocol.getValueInReceivedMsg("result"));
				if (ret != 0) {
					return ret;
				}

				// scan status_info
				ret = Integer.parseInt(protocol.getValueInReceivedMsg("scan_ret"));
				// A URL scan reports at most one detection: a positive scan_ret records the
				// detection fields of the final reply and sets VirusCount to 1, otherwise 0.
				int max=0;
				if(ret > 0)
				{
					max = 1;
					// Index -1 writes only the unindexed keys, with no numbered copy.
					putProgressProperties(-1, property);
				}
				putLastResponseProperties(max, property);
				return ret;
			}
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			ret = Protocol.RET_CLIENT_TIMEOUT;
			return ret;
		}
		catch (Exception e) {
			e.printStackTrace();
			ret = Protocol.RET_NETWORK_ERROR;
			return ret;
		}
		finally {
			property.put("scanRet", Integer.toString(ret));
		}

		// Reached when every connect attempt failed with an IOException, so ret holds
		// RET_NETWORK_ERROR.
		return ret;
	}

	/**
	 * Fills the map for a skipped scan from the supervisor reply still held by the protocol, with
	 * the request set to the caller's path.
	 */
	private void putSkipScanProperties(String strFilePath, Properties property)
	{
		property.put("request", strFilePath);
		property.put("EngineVersion", protocol.getValueInReceivedMsg("engine_version"));
		property.put("TSEngineVersion", protocol.getValueInReceivedMsg("ts_engine_version"));
		property.put("ScanDateTime", protocol.getValueInReceivedMsg("scan_date_time"));
		property.put("VirusCount", Integer.toString(0));
	}

	/**
	 * Copies the detection fields of the current reply; for example index 0 writes FileName and
	 * FileName0, index 2 writes only FileName2, and index -1 writes only FileName.
	 */
	private void putProgressProperties(int nIndex, Properties property)
	{
		if (nIndex <= 0) {
			property.put("FileName", Protocol.unescapeValue(protocol.getValueInReceivedMsg("file_name")));
			property.put("SubFileName", Protocol.unescapeValue(protocol.getValueInReceivedMsg("sub_file_name")));
			property.put("VirusName", protocol.getValueInReceivedMsg("virus_name"));
			property.put("VirusCode", protocol.getValueInReceivedMsg("virus_code"));
			property.put("VirusCategory", protocol.getValueInReceivedMsg("virus_category"));
			property.put("StatusCode", protocol.getValueInReceivedMsg("status_code"));
			property.put("StatusName", protocol.getValueInReceivedMsg("status_name"));
		}

		if(nIndex >= 0)
		{
			property.put("FileName" + nIndex, 
						  Protocol.unescapeValue(protocol.getValueInReceivedMsg("file_name")));
			property.put("SubFileName" + nIndex, 
						  Protocol.unescapeValue(protocol.getValueInReceivedMsg("sub_file_name")));
			property.put("VirusName" + nIndex, 
						  protocol.getValueInReceivedMsg("virus_name"));
			property.put("VirusCode" + nIndex, 
						  protocol.getValueInReceivedMsg("virus_code")); 
			property.put("VirusCategory" + nIndex, 
						   protocol.getValueInReceivedMsg("virus_category")); 
			property.put("StatusCode" + nIndex, 
						   protocol.getValueInReceivedMsg("status_code"));
			property.put("StatusName" + nIndex, 
					   protocol.getValueInReceivedMsg("status_name"));
		}
	}

	/**
	 * Like putProgressProperties, but with raw-data transfer the names come from raw data of the
	 * form "name\nsubname", split at the first newline, so "a.zip\ninner.exe" gives FileName a.zip
	 * and SubFileName inner.exe.
	 */
	private void putProgressPropertiesFromRemote(int nIndex, boolean b_control, Properties property)
	{
		String fileName = null;
		String subFileName = null;
		String strTemp = null;
		if (b_control){
			try {
				strTemp = protocol.getStringDataFormRaw();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// raw data holds the file name and the sub file name separated by a newline
			int nPos = strTemp.indexOf('\n');
			fileName = strTemp.substring(0, nPos);
			subFileName = strTemp.substring(nPos + 1);
		}
		else{
			fileName = Protocol.unescapeValue(protocol.getValueInReceivedMsg("file_name"));
			subFileName = Protocol.unescapeValue(protocol.getValueInReceivedMsg("sub_file_name"));
		}
		// The first detection is also stored under unindexed keys, so callers that read only one
		// detection can use the plain names.
		if (nIndex == 0) {
			property.put("FileName", fileName);
			property.put("SubFileName", subFileName);
			property.put("VirusName", protocol.getValueInReceivedMsg("virus_name"));
			property.put("VirusCode", protocol.getValueInReceivedMsg("virus_code")); 
			property.put("VirusCategory", protocol.getValueInReceivedMsg("virus_category")); 
			property.put("StatusCode", protocol.getValueInReceivedMsg("status_code"));
			property.put("StatusName", protocol.getValueInReceivedMsg("status_name"));
		}
		property.put("FileName" + nIndex, fileName);
		property.put("SubFileName" + nIndex, subFileName);
		property.put("VirusName" + nIndex, protocol.getValueInReceivedMsg("virus_name"));
		property.put("VirusCode" + nIndex, protocol.getValueInReceivedMsg("virus_code")); 
		property.put("VirusCategory" + nIndex, protocol.getValueInReceivedMsg("virus_category")); 
		property.put("StatusCode" + nIndex, protocol.getValueInReceivedMsg("status_code"));
		property.put("StatusName" + nIndex, protocol.getValueInReceivedMsg("status_name"));
	}


	/**
	 * Writes the version and time fields of the current reply, plus the detection count passed in.
	 */
	private void putLastResponseProperties(int nMaxVirus, Properties property)
	{
		property.put("EngineVersion", protocol.getValueInReceivedMsg("engine_version"));
		property.put("TSEngineVersion", protocol.getValueInReceivedMsg("ts_engine_version"));
		property.put("ScanDateTime", protocol.getValueInReceivedMsg("scan_date_time"));
		// A negative count is stored as 0; for example nIndex stays -1 when the final reply
		// follows the send with no echo.
		nMaxVirus = (nMaxVirus > 0 ? nMaxVirus : 0);
		property.put("VirusCount", Integer.toString(nMaxVirus));
	}

	/**
	 * Runs the file operation named by the question's request field on the adapter and passes the
	 * remaining seconds to it.
	 */
	private void controlFile(NetIOCommon common,
				 			 Protocol protocol,
				 			 int tick)
		throws NoSuchElementException, IOException
	{
		String request = protocol.getValueInReceivedMsg("request");
		if (request.equals("open_file")) {
			common.OpenFile(tick);
		} else if (request.equals("close_file")) {
			common.CloseFile(tick);
		} else if (request.equals("delete_file")) {
			common.DeleteFile(tick);
		} else if (request.equals("get_attribute")) {
			common.GetAttribute(tick);
		} else if (request.equals("set_attribute")) {
			common.SetAttribute(tick);
		} else if (request.equals("read")) {
			common.Read(tick);
		} else if (request.equals("write")) {
			common.Write(tick);
		} else if (request.equals("get_length")) {
			common.GetLength(tick);
		} else if (request.equals("set_length")) {
			common.SetLength(tick);
		} else if (request.equals("get_file_type")) {
			common.GetFileType(tick);
		} else if (request.equals("seek")) {
			common.Seek(tick);
		} else if (request.equals("tell")) {
			common.Tell(tick);
		} else if (request.equals("write_list")) {
			common.SendWriteInfo(tick);
		} else if (request.equals("get_file_info")) {
			common.GetFileInfo(tick);
		} else if (request.equals("change_mode")) {
			common.ChangeMode(tick);
		} else if (request.equals("rename")) {
			common.Rename(tick);
		} else {
			// Callers treat this like an I/O failure and answer the scanner with sendErrorMessage.
			throw new NoSuchElementException("Invalid request");
		}
	}

	/**
	 * Each copy has its own Protocol and shares only the selector and settings with this instance.
	 */
	public Instance newInstance()
	{
		return new ScanClient(this);
	}

	/**
	 * Closes any connection and drops the Protocol; the instance must not be used to scan after
	 * this, since every scan method calls methods on protocol.
	 */
	public void finalizeInstance()
	{
		if(protocol != null) {
			try {
				protocol.disconnect();
			}
			catch (IOException e) {
			}
			protocol = null;
		}
	}

	public void setInstanceNumber(int i)
	{
		instanceNumber = i;
	}

	public int getInstanceNumber()
	{
		return instanceNumber;
	}

	// return true, if given ipAddress is a local address
	// the given ipAddress must be a dotted IP address string
	public boolean isLocalAddress(String ipAddress)
	{
		// Compares the string with each address the local host name resolves to; any lookup
		// failure yields false, which makes remoteScanFile use raw-data transfer.
		try {
			// Get all IP address of this computer.
			InetAddress[] addrServer = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			// Compare local IP address and target address
			for (int localCount = 0; localCount < addrServer.length; localCount++)
			{
				if (ipAddress.equals(addrServer[localCount].getHostAddress()))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// return a dotted local IP address 
	public String getLocalAddress()
	{
		// Returns the first address of the local host name that starts with neither "127." nor
		// "0."; returns null when none qualifies or lookup fails.
		try {
			// Get all IP address of this computer.
			InetAddress[] addrServer = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			// Pick the first address that is neither loopback nor 0.x
			for (int localCount = 0; localCount < addrServer.length; localCount++){
				if (!addrServer[localCount].getHostAddress().startsWith("127.") &&
					!addrServer[localCount].getHostAddress().startsWith("0.")) {
					return addrServer[localCount].getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// tell scanner that a local error has occurred
	public void sendErrorMessage(int tick)
	{
		// Clears queued fields so only the error result and io_result go back to the scanner.
		protocol.removeAllMsgToSend();
		protocol.addMsgToSend("result", Integer.toString(Protocol.RET_CLIENT_FAIL));
		protocol.addMsgToSend("io_result", Integer.toString(ERR_ASC_INTERNAL));
		try {
			// Sent with subSend as a reply to the question; a send failure is only printed, and
			// the caller goes on to wait for the next message.
			protocol.subSend(tick);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
