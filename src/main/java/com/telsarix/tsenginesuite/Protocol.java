/*
 * Frames key=value messages for a TCP peer, sends them, and reads back and checks the replies.
 * send and subSend write a "length=N" line, then a header (message type, optional encoding, hash,
 * sequence) ending in a blank line, then the body lines, then either a closing NUL or "\n\0" plus
 * raw bytes; the whole frame is XORed with xorKey. receive reverses these steps: it reads the
 * length line from the first 32 bytes, reads the rest, splits the header from the body at the
 * first blank line, checks the hash and sequence, and loads the body into receivedMsg. connect
 * must run first, because it creates the streams that send and receive use. The sequence counter
 * ties each send to the receive that follows it, and receive also records the sub type and
 * sub-sequence that subSend later echoes.
 */
package com.telsarix.tsenginesuite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * 
 * 네트워크 프로토콜 기능을 제공합니다.
 * 메시지 생성, 전송 및 수신과 해석 기능을 가지고 있습니다.<br>
 *
 */
public class Protocol
{
	/**
	 * Used to encode the body in send, and to decode a received body whose header has no encoding
	 * field.
	 */
	protected String encoding;
	protected Socket socket;
	BufferedInputStream inputStream;
	BufferedOutputStream outputStream;
	/**
	 * Only sent while sizeOfRawToSend > 0; send, subSend and removeAllMsgToSend reset that count
	 * to 0, which stops the old array from being sent again.
	 */
	protected byte[] rawDataToSend;
	/**
	 * Holds the raw bytes after the end mark of the last message that had any; a later message
	 * without raw bytes leaves it unchanged, so only sizeOfReceivedRaw shows whether it belongs to
	 * the latest message.
	 */
	protected byte[] rawDataFromRev;

	protected TSProperties receivedMsg;
	/**
	 * receive loads this twice for each message: first from the length line alone, then from the
	 * full header text.
	 */
	protected TSProperties receivedHeader;

	/**
	 * A HashMap, so body lines come out in hash order rather than in the order they were added.
	 */
	protected Map msgToSend;

	/**
	 * After a send it holds the number written in that request's header, wrapping at 1000 (999
	 * becomes 0); receive accepts a reply only when the reply's sequence equals this value.
	 */
	int sequence;
	int subSequence;
	int subType;
	int sizeOfRawToSend;
	int sizeOfReceivedRaw;
	protected String strIPAddress;

	public static final int RET_SUCCEED = 0;
	public static final int RET_NEED_EXACT_CRC64 = 1;
	public static final int RET_NOTHING_TO_UPDATE = 2;
	public static final int RET_HOURLY_UPDATE = 3;
	public static final int RET_IN_PROGRESS = 4;
	public static final int RET_FAIL = -1;
	public static final int RET_SERVER_FAIL = -2;
	public static final int RET_CLIENT_FAIL = -4;
	public static final int RET_NETWORK_ERROR = -5;
	public static final int RET_SERVER_TIMEOUT = -6;
	public static final int RET_CLIENT_TIMEOUT = -7;
	public static final int RET_SERVER_BUSY = -8;
	public static final int RET_UPDATE_FAILED = -10;
	public static final int RET_AUTH_FAILED = -11;
	public static final int RET_SKIP_SCAN = -12;
	public static final int RET_PORT_BUSY = -13;

	public static final int HEADER_MIN_SIZE = 32;
	public static final int MESSAGE_SUB_NONE = 0;
	public static final int MESSAGE_SUB_QUESTION = 1;
	public static final int MESSAGE_SUB_ANSWER = 2;

	protected static final int[] xorKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
											0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
											0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
											0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Throws on a missing key instead of returning null; receive relies on this to tell required
	 * fields from optional ones.
	 */
	private class SafeProperties extends TSProperties
	{
		private static final long serialVersionUID = 3469580681762375543L;

		public String getProperty(String key) throws NoSuchElementException
		{
			String ret = super.getProperty(key);
			if(ret == null)
				throw new NoSuchElementException(new StringBuffer("key=").append(key).toString());
			return ret;
		}
	}


	/**
	 * Protocol 생성자
	 * @param encoding Character set
	 * 
	 */
	public Protocol(String encoding)
	{
		super();

		this.encoding = encoding;

		receivedMsg = new SafeProperties();
		receivedHeader = new SafeProperties();

		msgToSend = new HashMap();

		sequence = 0;

		sizeOfRawToSend = 0;

		sizeOfReceivedRaw = 0;

	}

	/**
	 * Encoding Character set을 설정합니다.
	 * @param encoding Character set
	 */
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Engine Server와 connection을 연결합니다.
	 * @param strIPAddress IP Address of Engine Server
	 * @param port Engine Server port
	 * @param timeOut Socket connect Time out
	 * @throws IOException 
	 */
	public void connect(String strIPAddress, int port, int timeOut) throws IOException
	{
		
		this.strIPAddress = strIPAddress;
		InetSocketAddress endpoint = new InetSocketAddress(strIPAddress, port);
		// Socket options are set only when a new socket is created; disconnect sets the field to
		// null, so the next connect builds a fresh one.
		if(socket == null)
		{
			socket = new Socket();
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 0);
		}

		// The timeout is given in seconds; zero or a negative value fails before any connection
		// attempt, and 5 becomes 5000 ms.
		if(timeOut <= 0)
			throw new SocketTimeoutException();

		socket.connect(endpoint, timeOut * 1000);

		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());

		// Starting at 0 makes the first request carry sequence 1.
		sequence = 0;
		subSequence = 0;

		removeAllMsgToSend();
		removeAllReceivedMsg();
	}

	/**
	 * Engine Server와 연결된 connection을 종료합니다.
	 * @throws IOException 
	 * 
	 */
	public void disconnect() throws IOException
	{
		// The socket is closed before the streams and the field is set to null, so isConnected
		// then returns false.
		if(socket != null)
		{
			// Also a socket whose connect failed or was refused holds a descriptor to release.
			socket.close();
		}
		socket = null;

		if(inputStream != null)
		{
			inputStream.close();
			inputStream = null;
		}

		if(outputStream != null)
		{
			outputStream.close();
			outputStream = null;
		}

		removeAllMsgToSend();
		removeAllReceivedMsg();
	}

	/**
	 * Engine Server로 전송할 Message들을 삭제합니다.
	 * Message 전송 후 호출합니다.
	 */
	public void removeAllMsgToSend()
	{
		msgToSend.clear();
		sizeOfRawToSend = 0;
	}

	/**
	 * Engine Server로 부터 수신한 Message들을 삭제합니다.
	 * Message 수신 후 호출합니다.
	 */
	public void removeAllReceivedMsg()
	{
		receivedMsg.clear();
		sizeOfReceivedRaw = 0;
	}

	/**
	 * Engine Server로 전송할 항목을 추가합니다.
	 * @param name Key Name
	 * @param value value
	 */
	public void addMsgToSend(String name, String value)
	{
		msgToSend.put(name, value);
	}

	/**
	 * Engine Server로 부터 수신한 항목의 value값을 얻어옵니다.
	 * @param key Engine Server로 부터 수신한 항목의 keyName
	 * @return keyName에 해당하는 value 값 
	 * @throws NoSuchElementException
	 */
	public String getValueInReceivedMsg(String key) throws NoSuchElementException
	{
		return receivedMsg.getProperty(key);
	}

	

	/**
	 * Engine Server로 전송할 raw Data를 추가합니다.*/
	public void addRawToSend(byte[] raw, int size)
	{
		// Copies only the first size bytes of raw, and a size larger than raw.length makes
		// arraycopy throw.
		rawDataToSend = new byte[size];
		System.arraycopy(raw, 0, rawDataToSend, 0, size);

		sizeOfRawToSend = size;
	}

	/**
	 * raw Data byte 수를 반환합니다.
	 * @return raw Data byte 수
	 */
	public int sizeOfReceivedRaw()
	{
		return sizeOfReceivedRaw;
	}
	
	/**
	 * Engine Server로 부터 수신한 raw Data를 fetch합니다.
	 * @return raw Data byte array
	 * @throws IOException 
	 */
	public byte[] getReceivedRaw() throws IOException
	{
		
		// Returns the stored array itself, not a copy, and it is null until some message has
		// carried raw bytes.
		return rawDataFromRev;
		
	}
	
	/**
	 * Engine Server로 부터 수신한 raw Data를 fetch후 string으로 변환합니다.
	 * @return "UTF-8"타입으로 변환된 값
	 * @throws IOException 
	 */
	public String getStringDataFormRaw() throws IOException
	{
		
		byte[] receivedRawData = getReceivedRaw();
		
		// Always decoded as UTF-8, whatever encoding the header gave; one trailing NUL character
		// is then removed, so the bytes "ab\0" give "ab".
		String strReturnString = new String(receivedRawData, "UTF-8");
		
		if(strReturnString.length() > 0 &&
				strReturnString.charAt(strReturnString.length() - 1) == 0)
			strReturnString = strReturnString.substring(0, strReturnString.length() - 1);
		
		return strReturnString;
		
	}
	
	/**
	 * Engine Server로 전송할 string raw data를 Addition합니다.
	 * @param strData 전송할 string raw data
	 * @throws UnsupportedEncodingException
	 */
	public void addStringRawDataToSend(String strData) throws UnsupportedEncodingException
	{
		// The size is counted in UTF-8 bytes, not characters; "é" counts as 2.
		int nRawDataSize = strData.getBytes("UTF-8").length;
		
		addRawToSend(strData.getBytes("UTF-8"), nRawDataSize);
		
	}
	

	/**
	 * Engine Server로 메시지를 전송합니다.
	 * @param timeOut 전송 timeout 시간
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public void send(int timeOut) throws UnsupportedEncodingException, IOException
	{
		String key, value, encodingLine, lengthLine, headerText;
		Iterator iterator = msgToSend.keySet().iterator();
		StringBuffer messageBuffer = new StringBuffer();

		encodingLine = "";

		// Same seconds rule as connect. SO_TIMEOUT limits only blocking reads, so this sets the
		// wait for the next receive, not for the write.
		if(timeOut <= 0)
			throw new SocketTimeoutException();

		socket.setSoTimeout(timeOut * 1000);

		while(iterator.hasNext())
		{
			key = (String) iterator.next();
			value = (String) msgToSend.get(key);
			// Values are written as given; callers that need quoting or line breaks inside a value
			// must apply escapeValue themselves.
			messageBuffer.append(new StringBuffer().append(key).append("=").append(value).append("\n").toString());
		}

		byte byteMessage[] = messageBuffer.toString().getBytes(encoding);

		// The hash covers only the body bytes, not the header or the raw bytes.
		int hash = getHash(byteMessage, 0, byteMessage.length);

		// The encoding line is sent only for UTF-8 (matched case-insensitively); for any other
		// encoding the header has none.
		if(encoding.equalsIgnoreCase("UTF-8"))
			encodingLine = "encoding=UTF-8\n";

		// The blank line that ends the header is what receive searches for to split the header
		// from the body.
		headerText = new StringBuffer()
			.append("message")            .append("=").append("request").append("\n")
			.append(encodingLine)
			.append("hash")               .append("=").append(Integer.toHexString(hash)).append("\n")
			.append("sequence")           .append("=").append((sequence + 1) % 1000).append("\n")
			.append("\n")
			.toString();

		// The length excludes the length line itself and adds 1 for the closing NUL; for example,
		// a 40-character header and a 10-byte body give 51, and raw bytes add 2 for "\n\0" plus
		// their count.
		int length = headerText.length() + byteMessage.length + 1;

		if(sizeOfRawToSend > 0)
		{
			length += 2;
			length += rawDataToSend.length;
		}

		lengthLine = new StringBuffer()
			.append("length").append("=").append(length).append("\n")
			.toString();

		byte[] arrayToSend = new byte[lengthLine.length() + length];

		// The length line and the header are pure ASCII, so their character counts equal their
		// byte counts under ISO-8859-1.
		System.arraycopy(lengthLine.getBytes("ISO-8859-1")  , 0, arrayToSend,
						 0                                                  , lengthLine.length()   );
		System.arraycopy(headerText.getBytes("ISO-8859-1")  , 0, arrayToSend,
						 lengthLine.length()                                , headerText.length()   );
		System.arraycopy(byteMessage                        , 0, arrayToSend,
						 lengthLine.length() + headerText.length()          , byteMessage.length    );

		// With raw data, "\n\0" follows the body and the raw bytes follow that; the final byte
		// reserved by the +1 is left zero by array allocation.
		if(sizeOfRawToSend > 0)
		{
			arrayToSend
				[lengthLine.length() + headerText.length() + byteMessage.length] = '\n';
			arrayToSend
				[lengthLine.length() + headerText.length() + byteMessage.length + 1] = '\0';

			System.arraycopy(rawDataToSend                      , 0, arrayToSend,
							 lengthLine.length() + headerText.length() +byteMessage.length + 2 , 
							 rawDataToSend.length    );
		}
		else
		{
			arrayToSend[arrayToSend.length - 1] = '\0';
		}
	
        // The whole frame, length line included, is XORed from position 0, matching the absolute
        // offsets that receive uses.
        xorWithKey(arrayToSend, 0, arrayToSend.length);

        outputStream.write(arrayToSend);
		outputStream.flush();
		// Advanced only after write and flush succeed, so a failed write leaves the counter
		// unchanged.
		sequence = (sequence + 1) % 1000;

		msgToSend.clear();
		sizeOfRawToSend = 0;
	}

	/**
	 * Engine Server의 question 메시지에 answer 메시지를 전송합니다.
	 * @param timeOut 전송 timeout 시간
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public void subSend(int timeOut) throws UnsupportedEncodingException, IOException
	{
		// Unlike send, the body is always UTF-8, and the header echoes the current sequence and
		// the subSequence from the last receive instead of advancing them.
		String key, value, lengthLine, headerText;
		Iterator iterator = msgToSend.keySet().iterator();
		StringBuffer messageBuffer = new StringBuffer();

		if(timeOut <= 0)
			throw new SocketTimeoutException();

		socket.setSoTimeout(timeOut * 1000);

		while(iterator.hasNext())
		{
			key = (String) iterator.next();
			value = (String) msgToSend.get(key);
			messageBuffer.append(new StringBuffer().append(key).append("=").append(value).append("\n").toString());
		}

		byte byteMessage[] = messageBuffer.toString().getBytes("UTF-8");

		int hash = getHash(byteMessage, 0, byteMessage.length);

		// Only valid right after receiving a question; any other sub type throws before anything
		// is written.
		if(subType == MESSAGE_SUB_QUESTION)
			headerText = new StringBuffer()
				.append("message")            .append("=").append("request").append("\n")
				.append("message_sub_type")   .append("=").append("answer").append("\n")
				.append("encoding")           .append("=").append("UTF-8").append("\n")
				.append("hash")               .append("=").append(Integer.toHexString(hash)).append("\n")
				.append("sequence")           .append("=").append(sequence).append("\n")
				.append("sub_sequence")       .append("=").append(subSequence).append("\n")
				.append("\n")
				.toString();
		else
			throw new IOException("Invalid sub type");

		int length = headerText.length() + byteMessage.length + 1;

		if(sizeOfRawToSend > 0)
		{
			length += 2;
			length += rawDataToSend.length;
		}

		lengthLine = new StringBuffer()
			.append("length").append("=").append(length).append("\n")
			.toString();

		byte[] arrayToSend = new byte[lengthLine.length() + length];

		System.arraycopy(lengthLine.getBytes("ISO-8859-1")  , 0, arrayToSend,
						 0                                                  , lengthLine.length()   );
		System.arraycopy(headerText.getBytes("ISO-8859-1")  , 0, arrayToSend,
						 lengthLine.length()                                , headerText.length()   );
		System.arraycopy(byteMessage                        , 0, arrayToSend,
						 lengthLine.length() + headerText.length()          , byteMessage.length    );

		if(sizeOfRawToSend > 0)
		{
			arrayToSend[lengthLine.length() + headerText.length() + byteMessage.length] = '\n';
			arrayToSend[lengthLine.length() + headerText.length() + byteMessage.length + 1] = '\0';

			System.arraycopy(rawDataToSend, 0,
							 arrayToSend, lengthLine.length() + headerText.length() +
							 					byteMessage.length + 2, rawDataToSend.length);
		}
		else
		{
			arrayToSend[arrayToSend.length - 1] = '\0';
		}

        xorWithKey(arrayToSend, 0, arrayToSend.length);


		outputStream.write(arrayToSend);
		outputStream.flush();
		// The sequence number is kept unchanged for sub messages.

		msgToSend.clear();
		sizeOfRawToSend = 0;
	}

	/**
	 * Engine Server로 부터 메시지를 수신하고 해석합니다.
	 * @param timeOut 수신 timeout 시간
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public void receive(int timeOut) throws UnsupportedEncodingException, IOException
	{
		byte byteHeader[];
		int start, end, count, length;
		int retry;
		int dataEOC;
		String result = "";
		String encoding = null;

		// Allows up to three stale replies to be skipped before the expected one.
		retry = 3;
		start = end = -1;

		if(timeOut <= 0)
			throw new SocketTimeoutException();

		socket.setSoTimeout(timeOut * 1000);

		do
		{
			// Each message, also the one after a skipped stale reply, is read into a fresh buffer.
			byteHeader = new byte[HEADER_MIN_SIZE];
			dataEOC = -1;

			/* Read at least HEADER_MIN_SIZE bytes */
			count = 0;
			// Reads exactly 32 bytes. An end of stream or a zero-length read is treated as a
			// protocol error, and a SocketTimeoutException from SO_TIMEOUT passes through to the
			// caller.
			while(count < HEADER_MIN_SIZE)
			{
				if((length = inputStream.read(byteHeader, count, HEADER_MIN_SIZE - count)) <= 0)
				{
					throw new IOException("Invalid protocol");
				}

                // Each chunk is XORed at its real buffer offset, so the key positions line up with
                // the sender's.
                xorWithKey(byteHeader, count, length);

				count += length;
			}
			length = count;

			/* Check is end of lengthLine */
			String header = new String(byteHeader, 0, length, "ISO-8859-1");
			// The length line must end within the first 32 bytes.
			if((end = header.indexOf("\n")) < 0)
			{
				throw new IOException("Invalid protocol");
			}

			start = end + 1;

			receivedHeader.clear();
			receivedHeader.load(header.substring(0, end));

			int msgLength;
			try
			{
				msgLength = Integer.parseInt(receivedHeader.getProperty("length"));
			}
			catch(NoSuchElementException exception)
			{
				throw new IOException("Invalid message format");
			}
			catch(NumberFormatException exception)
			{
				throw new IOException("Invalid message length format");
			}
			// Guards the addition below against int overflow; with start = 10, msgLength may be at
			// most Integer.MAX_VALUE - 10.
			if(msgLength < 0 || msgLength > Integer.MAX_VALUE - start)
				throw new IOException("Invalid message length");
			/* Total size of the message including the length line */
			length = msgLength + start;

			if(length > count)
			{
				int offset = count;
				byte[] byteTmp = byteHeader;

				/* Grow the buffer as data arrives, up to the announced length */
				while(offset < length)
				{
					if(offset >= byteTmp.length)
					{
						// Doubles the buffer but never beyond the announced total; for a total of
						// 100 the sizes go 32, 64, 100.
						byte[] grown = new byte[(int) Math.min((long) length, (long) byteTmp.length * 2)];
						System.arraycopy(byteTmp, 0, grown, 0, offset);
						byteTmp = grown;
					}
					// A read that hits end of stream stops the loop, and the check below then
					// reports the shortfall.
					if((count = inputStream.read(byteTmp, offset, byteTmp.length - offset)) <= 0)
						break;
					xorWithKey(byteTmp, offset, count);

					offset += count;
				}
				byteHeader = byteTmp;

				if(offset != length)
					throw new IOException("Invalid message length");
			}

			int headerEOC = -1;

			// The first "\n\n" closes the header; the header text runs from byte 0 and so includes
			// the length line.
			for(int i = 0; i < byteHeader.length - 1; ++i)
				if(byteHeader[i] == '\n' && byteHeader[i + 1] == '\n')
				{
					headerEOC = i;
					break;
				}

			// The next "\n\n" marks the body's end when raw bytes follow; stopping at length - 2
			// keeps dataEOC + 2 inside the buffer.
			for(int i = (headerEOC + 2); i < byteHeader.length - 2; ++i)
				if(byteHeader[i] == '\n' && byteHeader[i + 1] == '\n')
				{
					dataEOC = i;
					break;
				}

			// Without raw bytes, the body runs to the end of the buffer and the final byte must be
			// the NUL.
			if(dataEOC == -1)
			{
				dataEOC = byteHeader.length - 1;
				if(byteHeader[length - 1] != '\0')
					throw new IOException("Invalid message end mark");
			}
			else
			{
				if(byteHeader[dataEOC + 2] != '\0')
					throw new IOException("Invalid message end mark");
			}

			if((end = headerEOC) < 0)
				throw new IOException("Invalid protocol");

			// The body starts after the blank line and ends at dataEOC.
			start = end + 2;
			end = dataEOC;

			String headerText = new String(byteHeader, 0, headerEOC, "ISO-8859-1");

			receivedHeader.clear();
			receivedHeader.load(headerText);

			int hash;
			try
			{
				// Parsed as a long and then narrowed, because Integer.toHexString of a negative
				// hash yields values such as "ffffffff" that Integer.parseInt rejects; that value
				// becomes -1.
				hash = (int) Long.parseLong(receivedHeader.getProperty("hash"), 16);
			}
			catch(NoSuchElementException exception)
			{
				throw new IOException("Invalid message format");
			}
			catch(NumberFormatException exception)
			{
				throw new IOException("Invalid message hash format");
			}

			count = 0;
			// With raw bytes, the hash covers the body through its last newline; otherwise it runs
			// to the buffer end, and the trailing zero byte adds nothing to an XOR hash.
			if(byteHeader.length > end + 2)
				count = getHash(byteHeader, start, end + 1 - start);
			else
				count = getHash(byteHeader, start, byteHeader.length - start);

			if(count != hash)
				throw new IOException("Invalid hash value");

			int sequence;
			try
			{
				sequence = Integer.parseInt(receivedHeader.getProperty("sequence"));
			}
			catch(NoSuchElementException exception)
			{
				throw new IOException("Invalid message format");
			}
			catch(NumberFormatException exception)
			{
				throw new IOException("Invalid message sequence number format");
			}

			// A lower sequence is a stale reply and is skipped. The loop reads at most four
			// messages, and the fourth must be the reply.
			if(sequence > this.sequence)
				throw new IOException("Invalid message sequence number");

			// A matching sequence is the reply, and parsing continues with this message.
			if(sequence == this.sequence)
				break;

			if(retry == 0)
				throw new IOException("Invalid message sequence number");

		} while(retry-- > 0);

		try
		{
			// A missing sub type means MESSAGE_SUB_NONE, and unknown values also map to it.
			String sub_type = receivedHeader.getProperty("message_sub_type");
			if(sub_type.equals("question"))
				subType = MESSAGE_SUB_QUESTION;
			else if(sub_type.equals("answer"))
				subType = MESSAGE_SUB_ANSWER;
			else
				subType = MESSAGE_SUB_NONE;
		}
		catch(NoSuchElementException exception)
		{
			subType = MESSAGE_SUB_NONE;
		}

		try
		{
			// sub_sequence is required: a missing key becomes an IOException, while a non-numeric
			// value throws an unchecked NumberFormatException.
			subSequence = Integer.parseInt(receivedHeader.getProperty("sub_sequence"));
		}
		catch(NoSuchElementException exception)
		{
			throw new IOException("Invalid message format");
		}

		ByteArrayOutputStream bufferHeader = new ByteArrayOutputStream();
		StringBuilder strbuilderData = new StringBuilder();

		try
		{
			encoding = receivedHeader.getProperty("encoding");
		}
		catch(NoSuchElementException exception) {}

		if(encoding == null)
			encoding = this.encoding;

		// Decodes the body one line at a time in the chosen encoding, and writes each backslash
		// byte twice before the text goes to load.
		for(int i = start; i < end; ++i)
		{
			if(byteHeader[i] == '\n')
			{
				strbuilderData.append(bufferHeader.toString(encoding));
				strbuilderData.append('\n');
				bufferHeader.reset();
			}
			else
			{
				bufferHeader.write(byteHeader[i]);
				if(byteHeader[i] == '\\')
					bufferHeader.write(byteHeader[i]);
			}
		}

		strbuilderData.append(bufferHeader.toString(encoding));

		result = strbuilderData.toString();

		sizeOfReceivedRaw = 0;
		// Raw bytes start three past dataEOC, after "\n\n\0"; with dataEOC at 80 in a 100-byte
		// buffer, bytes 83 to 99 (17 bytes) are raw.
		if(byteHeader.length > end + 3)
		{
			sizeOfReceivedRaw = 
				byteHeader.length - (end + 3);
			rawDataFromRev = new byte[sizeOfReceivedRaw];
			System.arraycopy(byteHeader, end + 3, 
				rawDataFromRev, 0, byteHeader.length - (end + 3));
		}

		receivedMsg.clear();
		receivedMsg.load(result);

	}

	/**
	 * Get message sub type
	 * @return sub type of message
	 */
	public int GetSubTypeOfReceivedMessage()
	{
		return subType;
	} 

	
	public boolean isConnected()
	{
		// Socket.isConnected stays true once a connection has been made, even after the peer
		// closes; it becomes false here only after disconnect.
		if(socket == null)
			return false;
		else 
			return socket.isConnected();
	}

	public String IPAddress()
	{
		
		return strIPAddress;
		
	}
	
	/**
	 * The key index comes from the absolute buffer position, so applying this twice over the same
	 * range restores the bytes; the range is clipped to the buffer end.
	 */
	protected static void xorWithKey(byte buffer[], int offset, int count)
	{
		int limit = offset + count;
		/* Ensure that count is less than buffer.length */
		if(limit > buffer.length)
			limit = buffer.length;
		for(int i = offset; i < limit; i++)
			buffer[i] ^= (byte)xorKey[i % xorKey.length];
	}

	protected static int getHash(byte buffer[], int offset, int count)
	{
		int hash = 0;
		// XORs each byte in, shifted left by 0, 8, 16 and 24 bits in turn; the bytes 01 02 give
		// 0x0201, and an empty range gives 0.
		for(int i = offset, j = 0; i < offset + count; j = (j + 8) % 32, i++)
			hash = hash ^ ((buffer[i] & 0xFF) << j);
		return hash;
	}

	/**
	 * 값을 따옴표로 감싸고 '"', '`', CR, LF 를 '`'로 escape합니다.
	 * @param value 원본 값
	 * @return escape된 값
	 */
	public static String escapeValue(String value)
	{
		// Wraps the value in double quotes, puts a backquote before " and `, and writes CR and LF
		// as `r and `n; a"b followed by a newline becomes "a`"b`n".
		StringBuffer strbuffer = new StringBuffer();
		int count = value.length();
		strbuffer.append('"');
		for(int i = 0; i < count; i++)
		{
			char c;
			c = value.charAt(i);
			switch(c)
			{
			case '"':
			case '`':
				break;
			case '\r':
				c = 'r';
				break;
			case '\n':
				c = 'n';
				break;
			default:
				strbuffer.append(c);
				continue;
			}
			strbuffer.append('`');
			strbuffer.append(c);
		}
		strbuffer.append('"');
		return strbuffer.toString();
	}

	/**
	 * escapeValue로 escape된 값을 원래 값으로 되돌립니다.
	 * @param value escape된 값
	 * @return 원래 값, 따옴표로 감싸지지 않았으면 입력 그대로
	 */
	public static String unescapeValue(String value)
	{
		StringBuffer strbuffer = new StringBuffer();
		int count = value.length();
		// Input without quotes at both ends is returned unchanged.
		if(count < 2 || value.charAt(0) != '"' || value.charAt(count - 1) != '"')
			return value;
		// A backquote makes the next character literal, except that r and n turn back into CR and
		// LF; a backquote just before the closing quote is dropped.
		boolean escaped = false;
		for(int i = 1; i < count - 1; i++)
		{
			char c;
			c = value.charAt(i);
			if(!escaped)
			{
				if('`' == c)
				{
					escaped = true;
					continue;
				}
			}
			else
			{
				escaped = false;
				switch(c)
				{
				case 'r':
					c = '\r';
					break;
				case 'n':
					c = '\n';
					break;
				}
			}
			strbuffer.append(c);
		}

		return strbuffer.toString();
	}
}
