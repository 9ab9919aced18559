/*
 * Declares the file and network I/O operations that a concrete subclass must supply, each as a
 * void method that takes a timeout, together with the shared constants they use: open modes, seek
 * origins, file types, clean-request kinds and result and error codes. Results are not returned,
 * so subclasses must report them through their own state. The Protocol field is the channel that
 * subclasses are expected to drive for the network-mode calls, and strOS holds the lowercased
 * os.name property, read once per instance.
 */
package com.telsarix.tsenginesuite;

import java.io.IOException;

public abstract class NetIOCommon 
{
	/**
	 * The constants are instance fields, not static ones, so they are only reachable through a
	 * subclass instance.
	 */
	protected  final int FILE_READ = 1;
	protected  final int FILE_WRITE = 2;
	//Error Code
	protected  final int RET_IN_PROGRESS = 4;
	protected  final int RET_SUCCEED = 0;
	protected  final int SEEK_BEGIN = 0;
	protected  final int SEEK_CURRENT = 1;
	protected  final int SEEK_END = 2;
	protected  final int FILE_TYPE_UNKNOWN = 0;
	protected  final int FILE_TYPE_DIRECTORY = 1;
	protected  final int FILE_TYPE_FILE = 2;
	protected  final int CLEAN_REQUEST_SET_LENGTH =0;
	protected  final int CLEAN_REQUEST_WRITE = 1;
	/**
	 * The open-mode flags are distinct powers of two (1, 2, 4, 8, 256), so they can be combined
	 * with bitwise OR without overlapping.
	 */
	protected  final int FILE_MODE_RDONLY = 1;
	protected  final int FILE_MODE_WRONLY = 2;
	protected  final int FILE_MODE_RDWR = 4;
	protected  final int FILE_MODE_APPEND = 8;
	protected  final int FILE_MODE_CREATE = 256;
	/**
	 * Every nonzero error code shares the high half 0x3210, and ERR_ASC_NOERROR is 0, the same
	 * value as RET_SUCCEED.
	 */
	protected  final int ERR_ASC_FILE_NOT_EXIST = 0x32100026;
	protected  final int ERR_ASC_OPEN_FAIL =  0x3210000D;
	protected  final int ERR_ASC_NOERROR = 0;
	protected  final int ERR_ASC_INTERNAL = 0x32100000;
	protected  final int ERR_ASC_INVALID_HANDLE = 0x3210000A;
	protected  final int ERR_ASC_INVALID_POSITION = 0x32100024;
	protected  final int ERR_ASC_SEEK_FAIL = 0x32100010;
	protected  final int ERR_ASC_NOT_SUPPORTED = 0x3210001C;
	protected  final int ERR_ASC_WRITE_FAIL = 0x3210000F;

	/**
	 * The IO_C values use a different order from FILE_MODE: here write-only is 1 and read-only is
	 * 2.
	 */
	protected  final int	 IO_C_WRONLY	= 1;
	protected  final int	 IO_C_RDONLY	= 2;
	protected  final int	 IO_C_RDWR		= 4;
	protected String strOS = System.getProperty("os.name").toLowerCase();

	//FileIO Mode
	abstract public void     OpenFile(int timeOut);
	abstract public void     CloseFile(int timeOut);
	abstract public void     DeleteFile(int timeOut);
	abstract public void     Seek(int timeOut);
	abstract public void 	 Tell(int timeOut);
	abstract public void     Rename(int timeOut);
	abstract public void     GetAttribute(int timeOut);
	abstract public void     SetAttribute(int timeOut);
	abstract public void     Read(int timeOut);
	abstract public void     Write(int timeOut);
	abstract public void     GetLength(int timeOut);
	abstract public void	 SetLength(int timeOut);
	abstract public void     GetFileType(int timeOut);

	//NetIO Mode
	//Sub Function
	abstract public void     SendWriteInfo(int timeOut)  throws IOException;
	//API Function for NetIO
	abstract public void 	 GetFileInfo(int timeOut);	
	abstract public void	 ChangeMode(int timeOut);


	/**
	 * Left unassigned here, so a subclass must set it before any network-mode call uses it.
	 */
	protected Protocol t_protocol;

	protected final String MEM_FILE_HANDLE = "1";
}
