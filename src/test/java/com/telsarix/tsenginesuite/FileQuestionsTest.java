/*
 * Runs a remote scan in which the engine, instead of scanning, puts a fixed series of file
 * questions to ScanClient, then checks each answer and what is left on disk or in memory.
 * Questions extends V3EngineStub: its handle intercepts remote_scan_file, sends each question
 * through ask, which appends the reply to the shared answers list, and ends with a clean scan
 * reply so that remoteScanFile or remoteScanMemFile returns. check compares answers with ANSWERS
 * by position, so the order of the ask calls and the rows of ANSWERS must stay in step. The second
 * test uses an anonymous engine to ask about the root path, a handle that did not open, and a read
 * past 2 GiB in a sparse 3 GiB file.
 */
package com.telsarix.tsenginesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.V3EngineStub;
import stubs.V3EngineStub.Message;
import stubs.V3EngineStub.Peer;

/**
 * The file questions that the stand-in engine doesn't ask, put to RPNetIO (a file on disk) and
 * RPNetMemIO (a buffer) during a remote scan, and their answers.
 */
public class FileQuestionsTest
{
	/** The fields of each answer, in the order the questions are asked. */
	private static final String[][] ANSWERS = {
		{ "result", "0", "io_result", "0", "attribute", "3" },		// get_attribute
		{ "result", "0", "io_result", "0" },				// set_attribute 1 (read only)
		{ "result", "0", "io_result", "0", "attribute", "3" },		// change_mode 0 (read and write)
		{ "result", "0", "io_result", "0", "file_type", "2" },		// get_file_type
		{ "result", "0", "io_result", "0" },				// rename
		{ "result", "0", "io_result", "0", "file_length", "11" },	// open_file, renamed
		{ "result", "0", "io_result", "0", "moved_offset", "2" },	// seek 2
		{ "result", "0", "io_result", "0", "current_offset", "2" },	// tell
		{ "result", "0", "io_result", "0", "write_size", "3" },	// write "abc" at 2
		{ "result", "0", "io_result", "0", "file_length", "11" },	// get_length
		{ "result", "0", "io_result", "0", "file_size", "6" },		// set_length 6
		{ "result", "0", "io_result", "0" },				// close_file
		{ "result", "0", "io_result", "839909386" },			// tell on an unknown handle
		{ "result", "-4", "io_result", "839909376" },			// an unknown request
	};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An engine whose remote_scan_file asks those questions about path, then finds nothing. */
	private static class Questions extends V3EngineStub
	{
		/**
		 * The file the questions start on, before the rename.
		 */
		final String path;
		/**
		 * The name that rename moves path to; open_file and the later questions use this name.
		 */
		final String renamed;
		/**
		 * Filled by handle and read afterwards by check; synchronized because the test reads this
		 * list after the scan.
		 */
		final List<Message> answers = Collections.synchronizedList(new ArrayList<Message>());
		/**
		 * Stays null unless path exists on disk, as in the memory run with /mem/old.txt; otherwise
		 * it records whether the owner could still write after set_attribute 1.
		 */
		volatile Boolean ownerCouldWrite;

		Questions(String path, String renamed) throws IOException
		{
			super(0, "localhost");
			this.path = path;
			this.renamed = renamed;
			// start comes after the fields are set, so no request can reach handle while path or
			// renamed is still null.
			start();
		}

		protected void handle(Peer peer, Message request) throws IOException
		{
			// Every request other than remote_scan_file gets the stub's usual answer.
			if (!"remote_scan_file".equals(request.get("request")))
			{
				super.handle(peer, request);
				return;
			}
			ask(peer, request, Message.of("request", "get_attribute").with(bytes(path)));
			ask(peer, request, Message.of("request", "set_attribute", "attribute", "1").with(bytes(path)));
			// Read between set_attribute and change_mode, so the test can see the read-only state
			// before change_mode undoes it.
			if (new File(path).exists())
				ownerCouldWrite = Files.getPosixFilePermissions(Paths.get(path)).contains(PosixFilePermission.OWNER_WRITE);
			ask(peer, request, Message.of("request", "change_mode", "change_option", "0").with(bytes(path)));
			ask(peer, request, Message.of("request", "get_file_type").with(bytes(path)));
			// Rename carries both paths in its raw data, split by a newline.
			ask(peer, request, Message.of("request", "rename").with(bytes(path + "\n" + renamed)));
			// The handle from open_file's answer feeds every later question; its file_length of 11
			// is the length of "hello world".
			String handle = ask(peer, request, Message.of("request", "open_file", "option", "4", "size_to_read", "0")
				.with(bytes(renamed))).get("handle");
			ask(peer, request, Message.of("request", "seek", "handle", handle, "seek_offset", "2", "seek_option", "0"));
			ask(peer, request, Message.of("request", "tell", "handle", handle));
			// Writing "abc" at offset 2 turns "hello world" into "heabc world"; the get_length
			// answer stays 11 because the write is in place.
			ask(peer, request, Message.of("request", "write", "handle", handle, "seek", "2", "size_to_write", "3")
				.with(bytes("abc")));
			ask(peer, request, Message.of("request", "get_length", "handle", handle));
			// Cutting to 6 bytes leaves "heabc ", which both tests assert.
			ask(peer, request, Message.of("request", "set_length", "handle", handle, "file_length", "6"));
			ask(peer, request, Message.of("request", "close_file", "handle", handle));
			// Handle 99 was never opened; its answer keeps result 0 but carries the io_result
			// listed in ANSWERS.
			ask(peer, request, Message.of("request", "tell", "handle", "99"));
			// A request the client does not know; its answer carries result -4.
			ask(peer, request, Message.of("request", "format_disk"));
			// This final reply ends the scan; scan_ret 0 is what lets remoteScanFile return 0.
			peer.reply(request, Message.of("result", "0", "scan_ret", "0", "engine_version", "e",
				"ts_engine_version", "t", "scan_date_time", "d"));
		}

		/**
		 * Returns the answer so that open_file's handle can be read, and records every answer,
		 * including failed ones, for check.
		 */
		private Message ask(Peer peer, Message request, Message question) throws IOException
		{
			Message answer = peer.ask(request, question);
			answers.add(answer);
			return answer;
		}

		void check()
		{
			// Comparing the count first makes a missing answer fail as a count, not as an index
			// error.
			assertEquals(ANSWERS.length, answers.size());
			// Each ANSWERS row is key/value pairs, so j steps by two and ANSWERS[i][j + 1] is the
			// expected value.
			for (int i = 0; i < ANSWERS.length; i++)
				for (int j = 0; j < ANSWERS[i].length; j += 2)
					assertEquals("answer " + i + ", " + ANSWERS[i][j], ANSWERS[i][j + 1], answers.get(i).get(ANSWERS[i][j]));
		}
	}

	private static byte[] bytes(String text)
	{
		// UTF-8 matches the charset the ScanClients are built with, so paths and data go through
		// unchanged.
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void questionsOnDiskAndInMemory() throws Exception
	{
		File file = new File(folder.getRoot(), "old.txt");
		File renamed = new File(folder.getRoot(), "new.txt");
		Files.write(file.toPath(), bytes("hello world"));
		Questions disk = new Questions(file.getPath(), renamed.getPath());
		try
		{
			// The scan's remote_scan_file request is what sets off the questions in handle.
			assertEquals(0, new ScanClient("127.0.0.1", disk.getPort(), 10, 1, "UTF-8")
				.remoteScanFile(file.getPath(), 0, null, new Properties()));
		}
		finally
		{
			// Closed in finally so the engine stops even when the scan throws; check runs
			// afterwards on the recorded answers.
			disk.close();
		}
		disk.check();
		// FALSE shows that set_attribute 1 had removed the owner's write bit before change_mode
		// ran.
		assertEquals(Boolean.FALSE, disk.ownerCouldWrite);
		assertFalse(file.exists());
		assertEquals("heabc ", new String(Files.readAllBytes(renamed.toPath()), StandardCharsets.UTF_8));
		// change_mode 0 gave the owner write access back.
		assertTrue(Files.getPosixFilePermissions(renamed.toPath()).contains(PosixFilePermission.OWNER_WRITE));

		// A new name with backslashes is stored as the later questions give it, with slashes.
		Questions memory = new Questions("/mem/old.txt", "\\mem\\new.txt");
		// Declared outside the try so the result is still usable after finally closes the engine.
		ScanClient.RemoteScanMemFileInfo info;
		try
		{
			// The size 11 matches the buffer "hello world".
			info = new ScanClient("127.0.0.1", memory.getPort(), 10, 1, "UTF-8")
				.remoteScanMemFile("/mem/old.txt", 0, 11, bytes("hello world"), null, new Properties());
		}
		finally
		{
			memory.close();
		}
		memory.check();
		assertEquals(0, info.scanResult);
		// Only the first fileSize bytes of memFile hold the file; set_length 6 left fileSize at 6.
		assertEquals("heabc ", new String(info.memFile, 0, info.fileSize, StandardCharsets.UTF_8));
		assertEquals("/mem/new.txt", info.strPath);
	}

	@Test
	public void diskAnswersForRootMissingAndLargeFiles() throws Exception
	{
		final File large = folder.newFile("large.bin");
		RandomAccessFile sparse = new RandomAccessFile(large, "rw");
		// 3L << 30 is 3 × 1073741824 = 3221225472 bytes, set as the length without writing any
		// data.
		sparse.setLength(3L << 30);
		sparse.close();
		final String missing = new File(folder.getRoot(), "missing").getPath();
		// Filled by the anonymous engine's handle and read after the scan.
		final List<Message> answers = Collections.synchronizedList(new ArrayList<Message>());
		V3EngineStub engine = new V3EngineStub(0, "localhost")
		{
			protected void handle(Peer peer, Message request) throws IOException
			{
				if (!"remote_scan_file".equals(request.get("request")))
				{
					super.handle(peer, request);
					return;
				}
				// "/" is a one-character path; its file_type is expected to differ from the 2
				// given for the regular file in the first test.
				answers.add(peer.ask(request, Message.of("request", "get_file_type").with(bytes("/"))));
				// missing does not exist, yet its open_file answer still yields a handle to pass
				// on.
				String handle = peer.ask(request, Message.of("request", "open_file", "option", "1", "size_to_read", "0")
					.with(bytes(missing))).get("handle");
				// The read on that handle is expected to give the same io_result as the unknown
				// handle 99 in ANSWERS.
				answers.add(peer.ask(request, Message.of("request", "read", "handle", handle, "seek", "0", "size_to_read", "1")));
				Message open = peer.ask(request, Message.of("request", "open_file", "option", "1", "size_to_read", "0")
					.with(bytes(large.getPath())));
				answers.add(open);
				// 3221225471 is the length minus one, the last byte, and it lies above the int
				// maximum of 2147483647.
				answers.add(peer.ask(request, Message.of("request", "read", "handle", open.get("handle"),
					"seek", "3221225471", "size_to_read", "1")));
				peer.reply(request, Message.of("result", "0", "scan_ret", "0", "engine_version", "e",
					"ts_engine_version", "t", "scan_date_time", "d"));
			}
		};
		engine.start();
		try
		{
			// The path scanned here only starts the scan; the engine's questions pick their own
			// files.
			assertEquals(0, new ScanClient("127.0.0.1", engine.getPort(), 10, 1, "UTF-8")
				.remoteScanFile(large.getPath(), 0, null, new Properties()));
		}
		finally
		{
			engine.close();
		}
		assertEquals("1", answers.get(0).get("file_type"));		// the root, a one-character path
		assertEquals("839909386", answers.get(1).get("io_result"));	// the handle of a file that did not open
		assertEquals("3221225472", answers.get(2).get("file_length"));
		assertEquals("1", answers.get(3).get("read_size"));		// the last byte, past 2 GiB
	}
}
