/*
 * Serves file-system requests that arrive through a Protocol object. Each public handler reads its
 * parameters from the received message, either named fields or a raw payload holding a path or
 * bytes, and does the work with java.io. It then queues named reply fields such as "result" and
 * "io_result" and sends them with subSend(timeOut). OpenFile must run first for the handle-based
 * calls: it stores a FileInfo under an integer handle from 0 to 127 in t_fileHashMap, which Seek,
 * Tell, Read, Write, GetLength, SetLength and SendWriteInfo look up and CloseFile removes. The
 * path-based calls pass their path through GetPathAddedPrefix to adapt it to the host OS.
 */
package com.telsarix.tsenginesuite;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class RPNetIO extends NetIOCommon
{
    /**
     * Upper bound on open handles; handles are the values 0 to MAX_HANDLE - 1, and OpenFile wraps
     * t_nHandle modulo this value.
     */
    protected final int MAX_HANDLE = 128;
    /**
     * Where the next handle search starts. OpenFile does not advance it after a successful
     * allocation, so the next open probes this now-taken value first and then steps past it.
     */
    protected int t_nHandle = 0;

	/**
	 * Set once by the static initializer. When true, SetAttribute changes no permissions and
	 * reports success, and ChangeMode reports the requested attribute without touching the file.
	 */
	private static boolean s_bReadWritableUnsupported = false;

    /**
     * One open file: the path object, the open random-access stream, and a logical offset kept
     * apart from the stream's own pointer. Read and Write seek explicitly before every transfer,
     * and Tell reports this offset.
     */
    private class FileInfo {
        public File file;
        public RandomAccessFile raFile;
        public long offset = 0;
    }

    /**
     * Raw map from Integer handle to FileInfo. Entries are added only by OpenFile and removed only
     * by CloseFile, so a handle stays valid until it is closed.
     */
    protected HashMap t_fileHashMap;

    /**
     * Stores the protocol in the inherited t_protocol, which every handler uses both to read the
     * request and to queue and send the reply.
     */
    RPNetIO(Protocol protocol) {
        super();
        t_protocol = protocol;
        t_fileHashMap = new HashMap();
    }

    /**
     * Opens the requested path, reports its attributes, length and type, and may return up to
     * size_to_read bytes from the start of the file. The mode string and starting offset come from
     * GetFileOption.
     */
    public void OpenFile(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;

        String strPathWithoutPrefix = null;
        String strPath = null;
        int nOption = 0;
        int nAttribute = 0;
        int nFileType;
        FileInfo fileInfo = new FileInfo();

        // Clears anything left queued by an earlier request, so the reply holds only this call's
        // fields.
        t_protocol.removeAllMsgToSend();

        try
        {
        	strPathWithoutPrefix = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // The raw payload holds the path without any OS prefix; GetPathAddedPrefix adds it.
        strPath = GetPathAddedPrefix(strPathWithoutPrefix);

        nOption = Integer.parseInt(t_protocol.getValueInReceivedMsg("option"));
        
        fileInfo.file = new File(strPath);

        try
        {
    		String strFileOption = GetFileOption(nOption, fileInfo);
    		// With "rw", RandomAccessFile creates a missing file; with "r", a missing file raises
    		// FileNotFoundException, which becomes ERR_ASC_FILE_NOT_EXIST.
    		fileInfo.raFile = new RandomAccessFile(fileInfo.file, strFileOption);
        }
        catch (FileNotFoundException ex)
        {
        	nIOResult = ERR_ASC_FILE_NOT_EXIST;
        }

        try {
        	// A null stream here means the constructor threw, so ERR_ASC_OPEN_FAIL overwrites the
        	// not-exist code set just above.
        	if (fileInfo.raFile == null)
        		nIOResult = ERR_ASC_OPEN_FAIL;
        	else
        		fileInfo.raFile.seek(fileInfo.offset);
        } catch (IOException ex) {
            nResult = Protocol.RET_CLIENT_FAIL;
        }

        // Attributes and type are read from the path even when the open failed, so a failed open
        // can still report a directory type or readable bits.
        if (fileInfo.file.canRead())
            nAttribute |= FILE_READ;
        if (fileInfo.file.canWrite())
            nAttribute |= FILE_WRITE;

        if (fileInfo.file.isDirectory()) {
            nFileType = FILE_TYPE_DIRECTORY;
        } else if (fileInfo.file.isFile()) {
            nFileType = FILE_TYPE_FILE;
        } else {
            nFileType = FILE_TYPE_UNKNOWN;
        }

        // A free handle is searched for only while fewer than MAX_HANDLE entries exist. Example:
        // handles 0 and 1 taken, t_nHandle 0: the loop probes 0, then 1, and stops at 2 with
        // nCount 2.
        if (t_fileHashMap.size() < MAX_HANDLE) {
            int nCount = 0;
            while (t_fileHashMap.containsKey(new Integer(t_nHandle))) {
                t_nHandle++;
                t_nHandle %= MAX_HANDLE;
                nCount++;
                // Stops the probe after one full lap of MAX_HANDLE steps, so the search cannot
                // loop forever.
                if (nCount == MAX_HANDLE) {
                    break;
                }
            }

            if (nCount < MAX_HANDLE) {
                // A file that did not open gets no entry, so its handle stays invalid.
                if (fileInfo.raFile != null)
                    t_fileHashMap.put(new Integer(t_nHandle), fileInfo);

                // The handle is sent even when no entry was stored, so the client gets a number
                // that later lookups will not find.
                t_protocol.addMsgToSend("handle", Integer.toString(t_nHandle));
                t_protocol.addMsgToSend("attribute", Integer.toString(nAttribute));
                t_protocol.addMsgToSend("file_length", Long.toString(fileInfo.file
                                                                      .length()));
                t_protocol.addMsgToSend("file_type", Integer.toString(nFileType));
            } else {
                nResult = Protocol.RET_CLIENT_FAIL;
            }

        } else {
            // The table already holds MAX_HANDLE entries, so the open is refused.
            nResult = Protocol.RET_CLIENT_FAIL;
            // No handle holds the file, so it is closed here.
            if (fileInfo.raFile != null) {
                try {
                    fileInfo.raFile.close();
                } catch (IOException ex) {
                }
                // Nulling the stream makes the optional read below skip reading, so read_size is
                // 0.
                fileInfo.raFile = null;
            }
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        // size_to_read asks for an initial read in the same round trip; 0 or less skips it.
        int nReadSize = Integer.parseInt(t_protocol.getValueInReceivedMsg(
            "size_to_read"));

        if (nReadSize > 0) {
            byte[] rawReadBuffer = new byte[nReadSize];
            int nReadedSize = 0;

            if (fileInfo.raFile != null) {
                try {
                	// The initial read always starts at byte 0, whatever offset the append mode
                	// set, and it leaves fileInfo.offset unchanged.
                	fileInfo.raFile.seek(0);
                    nReadedSize = fileInfo.raFile.read(rawReadBuffer);
                    nResult = 0;
                } catch (IOException ex1) {
                    nResult = Protocol.RET_CLIENT_FAIL;
                }
            }

            // RandomAccessFile.read returns -1 at end of file, for example on an empty file; that
            // value is clamped to 0 before it is reported.
            if (nReadedSize < 0) {
                nReadedSize = 0;
            }

            t_protocol.addMsgToSend("read_size", Integer.toString(nReadedSize));

            if (nReadedSize > 0) {
                t_protocol.addRawToSend(rawReadBuffer, nReadedSize);
            }

            // A second "result" field is queued after the read and carries the read outcome, where
            // 0 means the read succeeded.
            t_protocol.addMsgToSend("result", Integer.toString(nResult));
        } else {
            t_protocol.addMsgToSend("read_size", "0");
        }

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }

        return;
    }

    /**
     * Closes the stream for the given handle and drops it from the table. An unknown handle is a
     * no-op and still replies with result and io_result 0.
     */
    public void CloseFile(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;

        t_protocol.removeAllMsgToSend();

        String strHandleID = null;
        FileInfo fileInfo = null;

        strHandleID = t_protocol.getValueInReceivedMsg("handle");
        // new Integer(String) parses the handle text, so a non-numeric handle throws
        // NumberFormatException here.
        fileInfo = (FileInfo) (t_fileHashMap.get(new Integer(strHandleID)));
        // Removing before closing frees the handle for reuse even if close throws.
        t_fileHashMap.remove(new Integer(strHandleID));

        if (fileInfo != null) {
            try {
            	fileInfo.raFile.close();
            } catch (IOException ex) {
            }
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
        }

        return;
    }

    /**
     * Deletes the path sent in the raw payload. File.delete returns false for a missing file or a
     * non-empty directory, which is reported as ERR_ASC_INTERNAL in io_result while result stays
     * 0.
     */
    public void DeleteFile(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;
        String strPathWithoutPrefix = null;
        String strPath = null;
        t_protocol.removeAllMsgToSend();
        
        try
        {        	
        	strPathWithoutPrefix = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        
        strPath = GetPathAddedPrefix(strPathWithoutPrefix);


        File fileToDelete = new File(strPath);
        boolean success = fileToDelete.delete();

        if (success != true) {
            nIOResult = ERR_ASC_INTERNAL;
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return;
    }

    /**
     * Computes an absolute position from seek_offset and seek_option, moves the stream there, and
     * replies with the position as moved_offset.
     */
    public void Seek(int timeOut) {
        int nResult = 0;
        long move_offset = -1;
        int nIOResult = 0;
        t_protocol.removeAllMsgToSend();

        FileInfo fileInfo;
        String strHandle = t_protocol.getValueInReceivedMsg("handle");
        fileInfo = (FileInfo) t_fileHashMap.get(new Integer(strHandle));

        if (fileInfo != null) {
            long seek_offset = Long.parseLong(t_protocol.getValueInReceivedMsg(
                "seek_offset"));
            int option = Integer.parseInt(t_protocol.getValueInReceivedMsg(
                "seek_option"));

            // Example: file length 100, seek_offset -10. SEEK_BEGIN fails with -10, SEEK_CURRENT
            // from offset 40 gives 30, and SEEK_END gives 90. An unrecognized option leaves -1.
            if (option == SEEK_BEGIN) {
                move_offset = seek_offset;
            } else if (option == SEEK_CURRENT) {
                move_offset = fileInfo.offset + seek_offset;
            } else if (option == SEEK_END) {
                move_offset = fileInfo.file.length() + seek_offset;
            }

            // A negative target is rejected before it reaches RandomAccessFile.seek, which would
            // throw on a negative position.
            if (move_offset < 0) {
                nIOResult = ERR_ASC_INVALID_POSITION;
            } else {
                try {
                	fileInfo.raFile.seek(move_offset);
                } catch (IOException ex1) {
                    nIOResult = ERR_ASC_SEEK_FAIL;
                }

                nResult = 0;
            }
        } else {
            nIOResult = ERR_ASC_INVALID_HANDLE;
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
        // moved_offset carries -1 for an unknown handle or option, and the computed value
        // otherwise.
        t_protocol.addMsgToSend("moved_offset", Long.toString(move_offset));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (fileInfo != null) {
            // The stored offset is updated after the reply, and even when the position was
            // rejected, so a later Tell reports it and returns ERR_ASC_INVALID_POSITION when it is
            // negative.
            fileInfo.offset = move_offset;
        }

        return;
    }

    /**
     * Reports the logical offset kept in FileInfo, not the stream's file pointer; Seek, Read,
     * Write and an append-mode open are what change it.
     */
    public void Tell(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;

        t_protocol.removeAllMsgToSend();

        FileInfo fileInfo = null;
        String strHandleID;

        strHandleID = t_protocol.getValueInReceivedMsg("handle");

        fileInfo = (FileInfo) t_fileHashMap.get(new Integer(strHandleID));

        if (fileInfo != null) {
            t_protocol.addMsgToSend("current_offset", Long.toString(fileInfo.offset));

            if (fileInfo.offset < 0) {
                nIOResult = ERR_ASC_INVALID_POSITION;
            }
        } else {
            t_protocol.addMsgToSend("current_offset", Integer.toString(0));
            nIOResult = ERR_ASC_INVALID_HANDLE;
        }

        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
        t_protocol.addMsgToSend("result", Integer.toString(nResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        return;
    }

    /**
     * Renames one path to another, both carried in a single raw string.
     */
    public void Rename(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;

        String strRawPath = null;
        t_protocol.removeAllMsgToSend();
        
        try
        {
        	strRawPath = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();
        }
        
        // Parse Raw Path data
		int nDelimeter = strRawPath.indexOf('\n');
        String strOldPath = strRawPath.substring(0, nDelimeter); 
        String strNewPath = strRawPath.substring(nDelimeter+1);       

        strOldPath = GetPathAddedPrefix(strOldPath);
        strNewPath = GetPathAddedPrefix(strNewPath);
        
        File oldFile = new File(strOldPath);
        File newFile = new File(strNewPath);
       
        
        // File.renameTo reports failure as false rather than by throwing, so failure becomes
        // ERR_ASC_INTERNAL in io_result.
        boolean success = oldFile.renameTo(newFile);

        if (success != true)
            nIOResult = ERR_ASC_INTERNAL;

        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
        t_protocol.addMsgToSend("result", Integer.toString(nResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        return;
    }

    /**
     * Reports FILE_READ and FILE_WRITE bits for a path. A path that does not exist gives attribute
     * 0 with io_result 0.
     */
    public void GetAttribute(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;

        String strRawPath = null;
        int nAttribute = 0;
        
        t_protocol.removeAllMsgToSend();
        
        try
        {
        	strRawPath = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();
        }
       
        
        File file = new File(GetPathAddedPrefix(strRawPath));

        if (file.canRead()) {
            nAttribute = nAttribute | FILE_READ;
        }

        if (file.canWrite()) {
            nAttribute = nAttribute | FILE_WRITE;
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("attribute", Integer.toString(nAttribute));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return;
        
    }

    /**
     * Sets the read and write permissions of a path to match the FILE_READ and FILE_WRITE bits in
     * the attribute field.
     */
    public void SetAttribute(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;
        String strRawPath = null;
        String strPath = null;
        t_protocol.removeAllMsgToSend();
        
        try
        {
        	strRawPath = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();
        }
        
        strPath = GetPathAddedPrefix(strRawPath);

        int nAttribute = 0;

        // An empty attribute value leaves nAttribute at 0, which clears both read and write
        // permission below.
        if (t_protocol.getValueInReceivedMsg("attribute").length() > 0) {
            nAttribute = Integer.parseInt(t_protocol.getValueInReceivedMsg(
                "attribute"));
        }

        File file = new File(strPath);
        boolean success = true;
                
        if ( s_bReadWritableUnsupported == false)
        {
            if ((nAttribute & FILE_READ) > 0) 
            {
                success = file.setReadable(true);
            } 
            else 
            {
                success = file.setReadable(false);
            }	
            
            // Write permission is changed only if the readable change succeeded, so the first
            // failure stops further changes and is reported once.
            if (success == true) {
                if ((nAttribute & FILE_WRITE) > 0) {
                    success = file.setWritable(true);
                } else {
                    success = file.setWritable(false);
                }
            }
        }
      

        if (success != true){
            nIOResult = ERR_ASC_INTERNAL;
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
        }

        return;
    }

    /**
     * Reads up to size_to_read bytes from an explicit seek position of an open handle and returns
     * them as the raw payload with read_size.
     */
    public void Read(int timeOut) {
        int nResult = 0;
        int nSizeToRead = 0;
        int nReadSize = 0;
        int nIOResult = 0;

        t_protocol.removeAllMsgToSend();

        nSizeToRead = Integer.parseInt(t_protocol.getValueInReceivedMsg(
            "size_to_read"));

        long nSeek = Long.parseLong(t_protocol.getValueInReceivedMsg("seek"));

        // A negative size is refused with RET_CLIENT_FAIL, and a zero size replies read_size 0
        // without looking up the handle.
        if (nSizeToRead < 0)
            nResult = Protocol.RET_CLIENT_FAIL;
        else if (nSizeToRead > 0) 
        {
            byte[] rawReadBuffer = new byte[nSizeToRead];

            FileInfo fileInfo = null;
            String strHandleID = t_protocol.getValueInReceivedMsg("handle");

            fileInfo = (FileInfo) t_fileHashMap.get(new Integer(strHandleID));

            if (fileInfo != null)
            {
                try {
                	fileInfo.raFile.seek(nSeek);
                    // One read call can return fewer bytes than requested. Only nReadSize bytes
                    // are sent, and read_size tells the client how many arrived.
                    nReadSize = fileInfo.raFile.read(rawReadBuffer);

                    if (nReadSize > 0) {
                        t_protocol.addRawToSend(rawReadBuffer, nReadSize);
                        // Example: seek 50 and 20 bytes read give offset 70. At end of file read
                        // returns -1, the offset is kept, and -1 is sent as read_size.
                        fileInfo.offset = nSeek + nReadSize;
                    }
                } catch (IOException ex) {
                	nResult = Protocol.RET_CLIENT_FAIL;
                }
            } else {
                nIOResult = ERR_ASC_INVALID_HANDLE;
            }
        }

        t_protocol.addMsgToSend("read_size", Integer.toString(nReadSize));
        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
        	ex1.printStackTrace();
        }

        return;
    }

    /**
     * Writes size_to_write bytes from the received raw payload at an explicit seek position of an
     * open handle.
     */
    public void Write(int timeOut) {
        int nResult = 0;
        int nSizeToWrite = 0;
        int nIOResult = 0;

        t_protocol.removeAllMsgToSend();

        FileInfo fileInfo = null;
        nSizeToWrite = Integer.parseInt(t_protocol.getValueInReceivedMsg(
            "size_to_write"));

        long seek = Long.parseLong(t_protocol.getValueInReceivedMsg("seek"));

        if (nSizeToWrite < 0)
            nResult = Protocol.RET_CLIENT_FAIL;
        else if (nSizeToWrite > 0) {
            String strHandleID = t_protocol.getValueInReceivedMsg("handle");
            
            fileInfo = (FileInfo) t_fileHashMap.get(new Integer(strHandleID));

            if (fileInfo != null) {
                try {
                	fileInfo.raFile.seek(seek);
                    byte [] rawInData = t_protocol.getReceivedRaw();
                    // Writes the first nSizeToWrite bytes of the payload; write throws
                    // IndexOutOfBoundsException if the payload is shorter than that.
                    fileInfo.raFile.write(rawInData, 0, nSizeToWrite);
                    // Example: seek 100 and 16 bytes written set the logical offset to 116.
                    fileInfo.offset = seek + nSizeToWrite;
                } catch (IOException ex) {
                    nIOResult = ERR_ASC_WRITE_FAIL;
                }
            } else {
                nIOResult = ERR_ASC_INVALID_HANDLE;
            }
        }

        // write_size echoes the requested size whether or not the write succeeded; io_result
        // reports the failure.
        t_protocol.addMsgToSend("write_size", Integer.toString(nSizeToWrite));
        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        return;
    }

    /**
     * Reports the current on-disk length of an open handle's file, or -1 with
     * ERR_ASC_INVALID_HANDLE.
     */
    public void GetLength(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;

        t_protocol.removeAllMsgToSend();

        FileInfo fileInfo = null;
        String strHandleID = t_protocol.getValueInReceivedMsg("handle");
        
        fileInfo = (FileInfo) t_fileHashMap.get(new Integer(strHandleID));

        if (fileInfo != null)
            t_protocol.addMsgToSend("file_length", Long.toString(fileInfo.file
                .length()));
        else {
            t_protocol.addMsgToSend("file_length", Integer.toString( -1));
            nIOResult = ERR_ASC_INVALID_HANDLE;
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        return;
    }

    /**
     * Truncates or extends an open file to file_length and replies with the length that results.
     */
    public void SetLength(int timeOut) {
        int nResult = 0;
        int nIOResult = 0;

        t_protocol.removeAllMsgToSend();

        FileInfo fileInfo = null;
        String strHandleID = t_protocol.getValueInReceivedMsg("handle");
        
        fileInfo = (FileInfo) t_fileHashMap.get(new Integer(strHandleID));

        if (fileInfo != null) {
            long nfile_length = Long.parseLong(t_protocol.getValueInReceivedMsg(
                "file_length"));

            try {
            	fileInfo.raFile.setLength(nfile_length);
            } catch (IOException ex) {
                // Unlike most handlers, failures here go into result as ERR_ASC_INTERNAL while
                // io_result stays 0.
                nResult = ERR_ASC_INTERNAL;
            }

            // The reported size is read back from disk after setLength, so a failed change shows
            // the unchanged length.
            t_protocol.addMsgToSend("file_size",
                                    Long.toString(fileInfo.file.length()));
        } else {
            t_protocol.addMsgToSend("file_size",
                                    Long.toString(0));
            nResult = ERR_ASC_INTERNAL;
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }

        return;
    }

    /**
     * Classifies a path as directory, regular file or unknown; a missing path is unknown.
     */
    public void GetFileType(int timeOut) {
        int nResult = 0;
       
        String strRawPath = null;
        String strPath = null;
        int nFileType;
        int nIOResult = 0;
      
        try
        {
        	strRawPath = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
        	ex.printStackTrace();
        }
        
        strPath = GetPathAddedPrefix(strRawPath);
  
       
        File file = new File(strPath);
       
        if (file.isDirectory()) {
            nFileType = FILE_TYPE_DIRECTORY;
        } else if (file.isFile()) {
            nFileType = FILE_TYPE_FILE;
        } else {
            nFileType = FILE_TYPE_UNKNOWN;
        }


        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("file_type", Integer.toString(nFileType));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

       
        return;
    }

    /**
     * Applies a batch of entries to one open handle. Write entries take consecutive slices of a
     * single raw payload, and truncate entries call setLength. The batch ends with a final result
     * and io_result.
     */
    public void SendWriteInfo(int timeOut) throws IOException {
        int nResult = 0;
        int nBufPos = 0;
        int nIOResult = 0;
        byte[] rawInData = null;

        t_protocol.removeAllMsgToSend();

        FileInfo fileInfo = null;
        String strHandleID = t_protocol.getValueInReceivedMsg("handle");
       
        fileInfo = (FileInfo) t_fileHashMap.get(new Integer(strHandleID));

        if (fileInfo != null) {
            int numWriteList = Integer.parseInt(t_protocol.getValueInReceivedMsg(
                "num_write_list"));

            // The payload is fetched only when it has bytes. Otherwise rawInData stays null and
            // write entries are bounds-checked but write nothing.
            int nRawLen = t_protocol.sizeOfReceivedRaw();
            if ( nRawLen > 0)
            {
            	 try {
                     rawInData = t_protocol.getReceivedRaw();
                 } catch (IOException ex) {
                     nIOResult = ERR_ASC_INTERNAL;
                 }
            }
           
            // Entry i is described by fields suffixed with i, for example clean_request0, offset0
            // and size0 for the first entry.
            for (int nWriteListIndex = 0; nWriteListIndex < numWriteList;
                  nWriteListIndex++) {
                /**
                 * If clean_request is CLEAN_REQUEST_WRITE, the raw data is written at the given offset.
                 * Otherwise the file is truncated by calling setLength().
                 */
                int cleanRequest = Integer.parseInt(t_protocol.getValueInReceivedMsg(
                    "clean_request" + nWriteListIndex));
                if (cleanRequest == CLEAN_REQUEST_WRITE) {
                    long writeOffset = Long.parseLong(t_protocol.getValueInReceivedMsg(
                        "offset" + nWriteListIndex));
                    int nWriteSize = Integer.parseInt(t_protocol.getValueInReceivedMsg(
                        "size" + nWriteListIndex));                    

                    
                    // Write entries consume the payload in order. Example: sizes 10 and 20 with a
                    // 30-byte payload write bytes 0–9 and then 10–29; with a 25-byte payload the
                    // second entry throws. The exception leaves the method before any reply is
                    // sent.
                    if ( nRawLen < (nBufPos + nWriteSize))
                    {
                    	throw new IOException("out of buffer boundary");
                    }
                  
                    try {              	
                    	if( rawInData != null )
                    	{
                    		fileInfo.raFile.seek(writeOffset);
                    		fileInfo.raFile.write(rawInData, nBufPos, nWriteSize);
                    	}
                    	
                    } catch (IOException ex2) {
                        nIOResult = ERR_ASC_INTERNAL;
                    }

                    // The buffer position advances even when the write failed, so later entries
                    // still take their own slices.
                    nBufPos = nBufPos + nWriteSize;

                } else {

                    String write_size = t_protocol.getValueInReceivedMsg(
                        "size" + nWriteListIndex);

                    // For a non-write entry, the size field holds the new file length rather than
                    // a byte count.
                    long nfile_length = Long.parseLong(write_size);

                    try {
                    	fileInfo.raFile.setLength(nfile_length);
                    } catch (IOException ex3) {
                        ex3.printStackTrace();
                        nIOResult = ERR_ASC_INTERNAL;
                    }
                }
                // Queues a RET_IN_PROGRESS result for each processed entry, ahead of the final
                // result queued after the loop.
                t_protocol.addMsgToSend("result",
                                    Integer.toString(RET_IN_PROGRESS));

            }

        } else {
            nIOResult = ERR_ASC_INTERNAL;
        }

        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

        try {
            t_protocol.subSend(timeOut);
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        return;
       
    }

    /**
     * Maps option bits to a RandomAccessFile mode and sets the starting offset. Any of RDWR,
     * WRONLY or CREATE gives "rw" and overrides RDONLY, so RDONLY|RDWR opens "rw".
     */
    private String GetFileOption(int nOption, FileInfo fileInfo) {
        // An option with none of the mode bits returns this empty string unchanged.
        String strFileOption = "";

        if ((nOption & FILE_MODE_RDONLY) != 0) {
            strFileOption = "r"; //open for reading only
        }
        if ( ((nOption & FILE_MODE_RDWR) != 0) ||
                   ((nOption & FILE_MODE_WRONLY) != 0) ||
                   ((nOption & FILE_MODE_CREATE) != 0)) { 
            strFileOption = "rw"; //open for reading and writing
        }

        if ((nOption & FILE_MODE_APPEND) != 0) {
            // The length is taken before the stream is opened, and File.length returns 0 for a
            // missing file, so appending to a new file starts at 0.
            fileInfo.offset = fileInfo.file.length(); //offset from end-of-file
        } else {
            fileInfo.offset = 0; //start offset from begin of file
        }

        return strFileOption;
    }
    
    /**
     * Adapts a path to the host OS. The path must be a non-empty string, because charAt(0) throws
     * on an empty one.
     */
    private String GetPathAddedPrefix(String strPath) {
    	String strPathAddedPrefix=null;
    	char diskName = strPath.charAt(0);
    	char colon = strPath.length() > 1 ? strPath.charAt(1) : 0;
    	// strOS, a field not declared in this class, selects the Windows branch when it contains
    	// "win".
    	if (strOS.indexOf("win") >= 0) {    		
    		strPath = strPath.replace('/', '\\');
    		if (((diskName >= 'a' && diskName <= 'z') || (diskName >= 'A' && diskName <= 'Z')) && colon == ':') {
    			// A drive-letter path gets the \\?\ prefix. Example: "C:/data/a.txt" becomes
    			// "\\?\C:\data\a.txt". Relative and other paths keep only the converted
    			// separators.
    			strPathAddedPrefix = "\\\\?\\" + strPath;
    		}
    		else {
    			strPathAddedPrefix = strPath;
    		}
    	} else {
    		// On other systems backslashes become slashes. Example: "dir\a.txt" becomes
    		// "dir/a.txt".
    		strPath = strPath.replace('\\', '/');
    		strPathAddedPrefix = strPath;
    	}
    	
    	return strPathAddedPrefix;
    }
    
    //Works on a path rather than a handle.
    public void GetFileInfo(int timeOut) {
    	int nResult = 0;
    	String strRawPath = null;
    	String strPath = null;
        int nAttribute = 0;
        int nFileType;
   
    	int nIOResult = 0;
    	    	
    	try
        {
    		strRawPath = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    	
    	strPath = GetPathAddedPrefix(strRawPath);
    	
    	File file = new File(strPath);
 
        if (file.isDirectory()) {
            nFileType = FILE_TYPE_DIRECTORY;
        } else if (file.isFile()) {
            nFileType = FILE_TYPE_FILE;
        } else {
            nFileType = FILE_TYPE_UNKNOWN;
        }
        
        // Attribute bits are gathered only for an existing path, so a missing path reports 0 along
        // with the error.
        if ( !file.exists() ) {
        	nIOResult = ERR_ASC_INTERNAL;
        } else {
	        if (file.canRead()) {
	        	nAttribute = nAttribute | FILE_READ;
	        }
	        if (file.canWrite()) {
	        	nAttribute = nAttribute | FILE_WRITE;
	        }
        }
        
        t_protocol.addMsgToSend("attribute", Integer.toString(nAttribute));
        t_protocol.addMsgToSend("file_type", Integer.toString(nFileType));
        
        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
   	
        try {
            t_protocol.subSend(timeOut);
        } catch (IOException e) {
            e.printStackTrace();
        }
    	
    	return;
    }
    
    //Works on a path rather than a handle.
    public void ChangeMode(int timeOut) {
    	
    	int nResult = 0;
    	String strRawPath = null;
    	String strPath = null;
        int nAttribute = 0;
        int nChangeOption=0;
   
    	int nIOResult = 0;
    	    	
    	t_protocol.removeAllMsgToSend();
    	
    	try
        {
    		strRawPath = t_protocol.getStringDataFormRaw();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    	
    	strPath = GetPathAddedPrefix(strRawPath);
    	    	
        if (t_protocol.getValueInReceivedMsg("change_option").length() > 0) {
            nChangeOption = Integer.parseInt(t_protocol.getValueInReceivedMsg(
                "change_option"));
        }

        File file = new File(strPath);
        boolean success = true;
         
        if ( s_bReadWritableUnsupported == false)        
        {
            // The file is first made readable. Only if that succeeds is the write bit changed, so
            // the attribute sent stays 0 when any step fails.
            success = file.setReadable(true);
            if (success == true) {
                if ((nChangeOption & IO_C_RDONLY) > 0) {
                    success = file.setWritable(false);
                    if(success ==true){
                    	nAttribute = nAttribute | FILE_READ;                        
                    }
                } else {
                    success = file.setWritable(true);
                    if (success ==true){
                    	 nAttribute = nAttribute | FILE_WRITE | FILE_READ;
                    }
                }
            }
        }
        else
        {
        	// Without setReadable support, nothing on disk is touched and the attribute is
        	// computed from the request alone.
        	if ((nChangeOption & IO_C_RDONLY) > 0)
        	{
        		nAttribute = nAttribute | FILE_READ;
        	}
        	else
        	{
        		nAttribute = nAttribute | FILE_WRITE | FILE_READ ;
        	}
        }

        if (success != true){
            nIOResult = ERR_ASC_INTERNAL;
        }
        
        t_protocol.addMsgToSend("attribute", Integer.toString(nAttribute));
        t_protocol.addMsgToSend("result", Integer.toString(nResult));
        t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
          

        try {
        	 t_protocol.subSend(timeOut);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return;
    }
    
    // The flag is set when File.setReadable(boolean) cannot be found.
    static
	{
    	// The lookup runs once when the class loads. It asks File for a setReadable method taking
    	// a single boolean, and only NoSuchMethodException sets the flag.
    	Class[] cl = {boolean.class}; 
		
		try 
		{ 		
			File.class.getMethod("setReadable", cl); 
		}
		catch (NoSuchMethodException ex)
		{			
			s_bReadWritableUnsupported = true;
		}
	}
}
