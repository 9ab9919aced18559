/*
 * Stand-in for the scan engine, which can't be had here: it is not the engine. It speaks the
 * engine's side of the protocol of com.telsarix.tsenginesuite.Protocol (query_scanner,
 * scan_file, scan_url, remote_scan_file) and detects one thing, the EICAR antivirus test
 * string, in the bytes it reads. It listens on 127.0.0.1 only:
 *
 *   java stubs/V3EngineStub.java [port [scanner-address]]      (port 3003 by default)
 *
 * The scanner-address is what query_scanner hands out as the scanner's address; without it,
 * the local address of the connection. Run as
 *
 *   java stubs/V3EngineStub.java client BASE64-PATH -r N -t N -e (-a IP:PORT [-rs] | -u PATH) [--url] [-m BASE64]
 *
 * it stands in for the engine's command-line client instead (see stubs/v3scan_client).
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class V3EngineStub implements Runnable, Closeable
{
	/** The EICAR antivirus test string, the one thing this stand-in detects. */
	public static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
		.getBytes(StandardCharsets.US_ASCII);
	public static final String VIRUS_NAME = "EICAR-Test-File";
	static final String VIRUS_CODE = "1";
	static final String VIRUS_CATEGORY = "test file";
	static final String VERSION = "1.0 (V3EngineStub)";
	static final int CHUNK = 65536;
	/** status_name for scan_ret 1 to 5. */
	static final String[] STATUS = { "infected", "cleaned", "clean failed", "deleted", "delete failed" };

	private final ServerSocket server;
	private final String scannerAddress;
	private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());

	/**
	 * @param port port on 127.0.0.1, 0 for any free one
	 * @param scannerAddress address that query_scanner hands out, or null for the connection's own
	 */
	public V3EngineStub(int port, String scannerAddress) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.scannerAddress = scannerAddress;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Accepts connections in a thread of its own. */
	public V3EngineStub start()
	{
		Thread thread = new Thread(this, "V3EngineStub");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Accepts connections until closed, each served in a thread of its own. */
	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				sockets.add(socket);
				Thread thread = new Thread(() -> serve(socket), "V3EngineStub " + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	/** Stops listening and drops every connection. */
	public void close() throws IOException
	{
		server.close();
		synchronized (sockets)
		{
			for (Socket socket : sockets)
				socket.close();
		}
	}

	private void serve(Socket socket)
	{
		try (Peer peer = new Peer(socket))
		{
			Message request;
			while ((request = peer.read()) != null)
				handle(peer, request);
		}
		catch (IOException e)
		{
			// the peer closed or reset the connection
		}
		finally
		{
			sockets.remove(socket);
		}
	}

	/** Answers one request on its connection. */
	protected void handle(Peer peer, Message request) throws IOException
	{
		String name = request.get("request");
		if ("query_scanner".equals(name))
			peer.reply(request, Message.of("result", "0",
				"inet_ip", scannerAddress != null ? scannerAddress : peer.socket.getLocalAddress().getHostAddress(),
				"inet_port", Integer.toString(getPort())));
		else if ("scan_file".equals(name))
			scanFile(peer, request);
		else if ("scan_url".equals(name))
			scanURL(peer, request);
		else if ("remote_scan_file".equals(name))
			remoteScanFile(peer, request);
		else
			peer.reply(request, Message.of("result", "-1"));
	}

	private void scanFile(Peer peer, Message request) throws IOException
	{
		String path = unescape(request.get("path"));
		byte[] data;
		try
		{
			data = Files.readAllBytes(Paths.get(path));
		}
		catch (IOException | InvalidPathException e)
		{
			peer.reply(request, Message.of("result", "-1"));
			return;
		}
		peer.reply(request, Message.of("result", "4", "request", request.get("path")));

		int at = find(data);
		int ret = 0;
		if (at >= 0)
		{
			int clean = request.getInt("clean");
			File file = new File(path);
			ret = 1;
			if (clean == 3)
			{
				try
				{
					Files.write(file.toPath(), without(data, at));
					ret = 2;
				}
				catch (IOException e)
				{
					ret = 3;
				}
			}
			else if (clean == 4)
				ret = file.delete() ? 4 : 5;
			peer.reply(request, detection(Message.of("result", "4",
				"file_name", escape(path), "sub_file_name", escape(path)), ret));
		}
		peer.reply(request, last(ret));
	}

	private void scanURL(Peer peer, Message request) throws IOException
	{
		String url = request.get("url_path");
		peer.reply(request, Message.of("result", "4", "request", url));
		byte[] data;
		try
		{
			data = readURL(url);
		}
		catch (IOException e)
		{
			peer.reply(request, Message.of("result", "-1"));
			return;
		}
		int ret = find(data) >= 0 ? 1 : 0;
		Message reply = last(ret);
		if (ret == 1)
		{
			reply.body.put("file_name", escape(url));
			reply.body.put("sub_file_name", escape(url));
			detection(reply, ret);
		}
		peer.reply(request, reply);
	}

	/** Reads the file that the client names through its answers to questions. */
	private void remoteScanFile(Peer peer, Message request) throws IOException
	{
		byte[] path = request.raw;
		int clean = request.getInt("clean");
		Message info = peer.ask(request, Message.of("request", "get_file_info").with(path));
		Message open = null;
		if (info.getInt("file_type") == 2 && info.getInt("io_result") == 0)
			open = peer.ask(request, Message.of("request", "open_file", "option", clean >= 3 ? "4" : "1",
				"size_to_read", Integer.toString(CHUNK)).with(path));
		if (open == null || open.getInt("io_result") != 0 || open.get("handle") == null)
		{
			peer.reply(request, Message.of("result", "-1"));
			return;
		}
		String handle = open.get("handle");
		int length = open.getInt("file_length");
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		for (Message answer = open; answer.raw != null && answer.raw.length > 0; )
		{
			read.write(answer.raw);
			if (read.size() >= length)
				break;
			answer = peer.ask(request, Message.of("request", "read", "handle", handle,
				"seek", Integer.toString(read.size()), "size_to_read", Integer.toString(Math.min(CHUNK, length - read.size()))));
		}
		byte[] data = read.toByteArray();

		int at = find(data);
		int ret = at >= 0 ? 1 : 0;
		if (at >= 0 && clean == 3)
		{
			byte[] after = Arrays.copyOfRange(data, at + EICAR.length, data.length);
			Message answer = peer.ask(request, Message.of("request", "write_list", "handle", handle, "num_write_list", "2",
				"clean_request0", "1", "offset0", Integer.toString(at), "size0", Integer.toString(after.length),
				"clean_request1", "0", "size1", Integer.toString(data.length - EICAR.length)).with(after));
			ret = answer.getInt("io_result") == 0 ? 2 : 3;
		}
		peer.ask(request, Message.of("request", "close_file", "handle", handle));
		if (at >= 0 && clean == 4)
			ret = peer.ask(request, Message.of("request", "delete_file").with(path)).getInt("io_result") == 0 ? 4 : 5;

		peer.reply(request, Message.of("result", "4").with(path));
		if (at >= 0)
		{
			String name = request.rawText();
			peer.reply(request, detection(Message.of("result", "4"), ret)
				.with((name + "\n" + name).getBytes(StandardCharsets.UTF_8)));
		}
		peer.reply(request, last(ret));
	}

	private static Message detection(Message message, int ret)
	{
		message.body.put("virus_name", VIRUS_NAME);
		message.body.put("virus_code", VIRUS_CODE);
		message.body.put("virus_category", VIRUS_CATEGORY);
		message.body.put("status_code", Integer.toString(ret));
		message.body.put("status_name", STATUS[ret - 1]);
		return message;
	}

	private static Message last(int ret)
	{
		return Message.of("result", "0", "scan_ret", Integer.toString(ret), "engine_version", VERSION,
			"ts_engine_version", VERSION, "scan_date_time", now());
	}

	static String now()
	{
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	/** Where the test string starts in data, or -1. */
	static int find(byte[] data)
	{
		for (int i = 0; i + EICAR.length <= data.length; i++)
		{
			int j = 0;
			while (j < EICAR.length && data[i + j] == EICAR[j])
				j++;
			if (j == EICAR.length)
				return i;
		}
		return -1;
	}

	/** data without the test string that starts at at. */
	static byte[] without(byte[] data, int at)
	{
		byte[] rest = new byte[data.length - EICAR.length];
		System.arraycopy(data, 0, rest, 0, at);
		System.arraycopy(data, at + EICAR.length, rest, at, rest.length - at);
		return rest;
	}

	static byte[] readURL(String url) throws IOException
	{
		try (InputStream in = new URL(url).openStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[CHUNK];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	/** Quotes a value, with '`' before '"' and '`', and `r, `n for CR and LF. */
	static String escape(String text)
	{
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '`')
				out.append('`').append(c);
			else if (c == '\r')
				out.append("`r");
			else if (c == '\n')
				out.append("`n");
			else
				out.append(c);
		}
		return out.append('"').toString();
	}

	static String unescape(String text)
	{
		if (text.length() < 2 || text.charAt(0) != '"' || text.charAt(text.length() - 1) != '"')
			return text;
		StringBuilder out = new StringBuilder();
		for (int i = 1; i < text.length() - 1; i++)
		{
			char c = text.charAt(i);
			if (c == '`' && i + 1 < text.length() - 1)
			{
				c = text.charAt(++i);
				c = c == 'r' ? '\r' : c == 'n' ? '\n' : c;
			}
			out.append(c);
		}
		return out.toString();
	}

	/** One message: its header and body fields, and its raw data, if any. */
	public static class Message
	{
		public final Map<String, String> header = new LinkedHashMap<String, String>();
		public final Map<String, String> body = new LinkedHashMap<String, String>();
		public byte[] raw;

		/** A message with these body fields, given as key, value, key, value... */
		public static Message of(String... keyValues)
		{
			Message message = new Message();
			for (int i = 0; i + 1 < keyValues.length; i += 2)
				message.body.put(keyValues[i], keyValues[i + 1]);
			return message;
		}

		public Message with(byte[] raw)
		{
			this.raw = raw;
			return this;
		}

		public String get(String key)
		{
			return body.get(key);
		}

		public int getInt(String key)
		{
			String value = get(key);
			return value == null ? 0 : Integer.parseInt(value.trim());
		}

		public String rawText()
		{
			return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
		}

		/**
		 * The message on the wire: "length=N\n", then N bytes: the header lines and an empty
		 * line, the body lines, with raw data "\n\0" and the raw bytes, and a closing '\0'.
		 */
		public byte[] frame() throws IOException
		{
			byte[] text = lines(body).getBytes(StandardCharsets.UTF_8);
			header.put("hash", Integer.toHexString(hash(text)));
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			rest.write((lines(header) + "\n").getBytes(StandardCharsets.ISO_8859_1));
			rest.write(text);
			if (raw != null && raw.length > 0)
			{
				rest.write('\n');
				rest.write(0);
				rest.write(raw);
			}
			rest.write(0);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(("length=" + rest.size() + "\n").getBytes(StandardCharsets.ISO_8859_1));
			rest.writeTo(all);
			return all.toByteArray();
		}

		/** Reads one message, or gives null where the stream ends before one starts. */
		public static Message read(InputStream in) throws IOException
		{
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != '\n'; )
			{
				if (b < 0 && line.size() == 0)
					return null;
				if (b < 0)
					throw new EOFException("message cut short");
				line.write(b);
			}
			String length = line.toString("ISO-8859-1");
			if (!length.startsWith("length="))
				throw new IOException("no length line: " + length);
			byte[] data = new byte[Integer.parseInt(length.substring(7).trim())];
			new DataInputStream(in).readFully(data);

			Message message = new Message();
			int headerEnd = indexOfEmptyLine(data, 0);
			if (headerEnd < 0 || data[data.length - 1] != 0)
				throw new IOException("invalid message");
			parse(new String(data, 0, headerEnd, StandardCharsets.ISO_8859_1), message.header);
			int bodyEnd = indexOfEmptyLine(data, headerEnd + 2);
			if (bodyEnd >= 0 && bodyEnd + 2 < data.length && data[bodyEnd + 2] == 0)
				message.raw = Arrays.copyOfRange(data, ++bodyEnd + 2, data.length - 1);
			else
				bodyEnd = data.length - 1;
			byte[] text = Arrays.copyOfRange(data, headerEnd + 2, bodyEnd);
			if (!Integer.toHexString(hash(text)).equals(message.header.get("hash")))
				throw new IOException("invalid hash");
			String encoding = message.header.get("encoding");
			parse(new String(text, encoding != null ? encoding : "UTF-8"), message.body);
			return message;
		}

		private static int indexOfEmptyLine(byte[] data, int from)
		{
			for (int i = from; i + 1 < data.length; i++)
				if (data[i] == '\n' && data[i + 1] == '\n')
					return i;
			return -1;
		}

		private static String lines(Map<String, String> fields)
		{
			StringBuilder out = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet())
				out.append(field.getKey()).append('=').append(field.getValue()).append('\n');
			return out.toString();
		}

		private static void parse(String text, Map<String, String> fields)
		{
			for (String line : text.split("\n"))
			{
				int at = line.indexOf('=');
				if (at > 0)
					fields.put(line.substring(0, at), line.substring(at + 1));
			}
		}

		/** XOR of the bytes, each shifted into the byte lane of its position mod 4. */
		static int hash(byte[] data)
		{
			int hash = 0;
			for (int i = 0; i < data.length; i++)
				hash ^= (data[i] & 0xFF) << (i % 4 * 8);
			return hash;
		}
	}

	/** One connection, from the engine's side. */
	public static class Peer implements Closeable
	{
		public final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		private int subSequence;

		public Peer(Socket socket) throws IOException
		{
			this.socket = socket;
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		public Message read() throws IOException
		{
			return Message.read(in);
		}

		public void write(Message message) throws IOException
		{
			out.write(message.frame());
			out.flush();
		}

		/** Sends a reply to request: its sequence, sub_sequence 0. */
		public void reply(Message request, Message reply) throws IOException
		{
			send(request, reply, 0);
		}

		/** Asks the client a question during request, and gives its answer. */
		public Message ask(Message request, Message question) throws IOException
		{
			question.header.put("message_sub_type", "question");
			send(request, question, ++subSequence);
			return read();
		}

		private void send(Message request, Message message, int sub) throws IOException
		{
			message.header.put("message", "response");
			message.header.put("encoding", "UTF-8");
			message.header.put("sequence", request.header.get("sequence"));
			message.header.put("sub_sequence", Integer.toString(sub));
			write(message);
		}

		public void close() throws IOException
		{
			socket.close();
		}
	}

	/** The engine's command-line client: scans one file or URL and prints key=value lines. */
	static int client(String[] args, PrintStream out)
	{
		String target = null;
		boolean url = false;
		for (int i = 1; i < args.length; i++)
		{
			String arg = args[i];
			if (Arrays.asList("-r", "-t", "-a", "-u", "-m").contains(arg) && i + 1 < args.length)
				i++;
			else if (arg.equals("--url"))
				url = true;
			else if (target == null && !arg.startsWith("-"))
				target = arg;
			else if (!arg.equals("-e") && !arg.equals("-rs"))
				return usage();
		}
		if (target == null)
			return usage();

		String name = new String(Base64.getDecoder().decode(target), StandardCharsets.UTF_8);
		byte[] data;
		try
		{
			data = url ? readURL(name) : Files.readAllBytes(Paths.get(name));
		}
		catch (IOException | InvalidPathException e)
		{
			out.println("scanRet=-1");
			return 0;
		}
		int ret = find(data) >= 0 ? 1 : 0;
		out.println("scanRet=" + ret);
		if (ret == 1)
		{
			out.println("FileName=" + name);
			out.println("SubFileName=" + name);
			out.println("VirusName=" + VIRUS_NAME);
			out.println("VirusCode=" + VIRUS_CODE);
			out.println("VirusCategory=" + VIRUS_CATEGORY);
			out.println("StatusCode=" + ret);
			out.println("StatusName=" + STATUS[ret - 1]);
		}
		out.println("VirusCount=" + ret);
		out.println("EngineVersion=" + VERSION);
		out.println("TSEngineVersion=" + VERSION);
		out.println("ScanDateTime=" + now());
		return 0;
	}

	private static int usage()
	{
		System.err.println("usage: v3scan_client BASE64-PATH -r N -t N -e (-a IP:PORT [-rs] | -u PATH) [--url] [-m BASE64]");
		return 2;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length > 0 && args[0].equals("client"))
			System.exit(client(args, System.out));
		V3EngineStub stub = new V3EngineStub(args.length > 0 ? Integer.parseInt(args[0]) : 3003,
			args.length > 1 ? args[1] : null);
		System.out.println("V3EngineStub listening on 127.0.0.1:" + stub.getPort());
		stub.run();
	}
}
