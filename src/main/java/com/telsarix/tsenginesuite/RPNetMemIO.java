/*
 * Emulates one file held in a byte array and answers file-operation requests that arrive through
 * t_protocol, much like a remote file system with a single entry. Each handler clears the outgoing
 * messages, then reads request fields or a raw path string. It checks the path against
 * t_strFilePath, or the handle against MEM_FILE_HANDLE, and updates the shared state: t_memFile,
 * t_fileSize, t_offset and t_strFilePath. It then appends "result" and "io_result" and replies
 * with subSend. Errors go in io_result while result stays 0, and paths are normalised by
 * GetPathAddedPrefix before any comparison.
 */
package com.telsarix.tsenginesuite;

import java.io.IOException;

public class RPNetMemIO extends NetIOCommon{
	/**
	 * Current read/write position, set by OpenFile, Seek and Read and left unchanged by Write.
	 */
	protected int t_offset;
	/**
	 * Logical file length; t_memFile may be longer (after DeleteFile, or from the constructor), so
	 * only the first t_fileSize bytes count.
	 */
	protected int t_fileSize;
	/**
	 * Stored already normalised so that later equals() checks against normalised request paths
	 * match.
	 */
	String t_strFilePath;
	protected byte t_memFile[];
	/**
	 * fSize sets the logical length independently of memFile.length, and the position starts at 0.
	 */
	RPNetMemIO(Protocol protocol, String filePath, int fSize, byte memFile[]) {
		t_protocol = protocol;
		t_memFile = memFile;
		t_offset = 0;
		t_fileSize = fSize;
		t_strFilePath = GetPathAddedPrefix(filePath);
	}

	/**
	 * Matches the raw path, sets the position from the "option" flags and replies with handle,
	 * attributes, length and up to size_to_read bytes of initial data.
	 */
	public void OpenFile(int timeOut) {
		String fullPath = null;
		int result = 0;
		int nIOResult = 0;

		t_protocol.removeAllMsgToSend();
        try {
            fullPath = t_protocol.getStringDataFormRaw();
        } catch (IOException ioexc){
        	ioexc.printStackTrace();
        }
		fullPath = GetPathAddedPrefix(fullPath);	    
		if (fullPath.equals(t_strFilePath)){
		    // Append mode puts t_offset at t_fileSize; any other option puts it at 0.
		    SeekFromOption(Integer.parseInt(t_protocol.getValueInReceivedMsg("option")));
		    
			t_protocol.addMsgToSend("handle", MEM_FILE_HANDLE);
			t_protocol.addMsgToSend("attribute", Integer.toString(3));
			t_protocol.addMsgToSend("file_length", Integer.toString(t_fileSize));
			t_protocol.addMsgToSend("file_type", Integer.toString(FILE_TYPE_FILE));
			
			int nSizeToRead = Integer.parseInt(t_protocol.getValueInReceivedMsg("size_to_read"));
			if (nSizeToRead > 0){
				// The initial data always comes from index 0, whatever offset SeekFromOption
				// chose; e.g. size_to_read 100 with a 40-byte file sends 40 bytes and read_size
				// 40.
				byte buf[] = new byte[Math.min(nSizeToRead, t_fileSize)];
				int nReadSize;
				if ( nSizeToRead <= t_fileSize) {
					System.arraycopy(t_memFile, 0, buf, 0, nSizeToRead);
					nReadSize = nSizeToRead;
				}
				else {
					System.arraycopy(t_memFile, 0, buf, 0, t_fileSize);
					nReadSize = t_fileSize;
				}				
				t_protocol.addMsgToSend("read_size", Integer.toString(nReadSize));
				t_protocol.addRawToSend(buf, nReadSize);
			}
			else {
				t_protocol.addMsgToSend("read_size", "0");				
			}
		}
		else {
			// On a path mismatch no handle or length is sent, only the error in io_result.
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}		
	
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}
	
	/**
	 * Nothing is released; closing only checks the handle.
	 */
	public void CloseFile(int timeOut) {
		int result = 0;
		int nIOResult = 0;
		t_protocol.removeAllMsgToSend();
		
		String handle = t_protocol.getValueInReceivedMsg("handle");
		if(!handle.equals(MEM_FILE_HANDLE)) {
			nIOResult = ERR_ASC_INVALID_HANDLE;
		}

		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));

		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	public void DeleteFile(int timeOut) {
		int result = 0;
		int nIOResult = 0;
		String fullPath = null;
		
		t_protocol.removeAllMsgToSend();

        try {
            fullPath = t_protocol.getStringDataFormRaw();
        } catch (IOException ioexc){
        	ioexc.printStackTrace();
        }
		fullPath = GetPathAddedPrefix(fullPath);	    
		if (fullPath.equals(t_strFilePath)){
			// The byte array is kept, but a zero length makes its contents unreachable to Read,
			// Seek(END) and GetLength.
			t_offset = t_fileSize = 0;
		}
		else {
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}
		
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));			
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * Moves t_offset relative to the start, current position or end, and replies with the
	 * resulting position.
	 */
	public void Seek(int timeOut) { 	
		int result = 0;
		int nIOResult = 0;
		int nMovedOffset = -1;
		t_protocol.removeAllMsgToSend();
		
		String handle = t_protocol.getValueInReceivedMsg("handle");
		if (!handle.equals(MEM_FILE_HANDLE)){
			nIOResult = ERR_ASC_INVALID_HANDLE;
		}
		else {
			int seekOffset = Integer.parseInt(t_protocol.getValueInReceivedMsg("seek_offset"));
			int seekOption = Integer.parseInt(t_protocol.getValueInReceivedMsg("seek_option"));
			if(seekOption == SEEK_BEGIN){
				nMovedOffset = seekOffset;
			}
			else if(seekOption == SEEK_CURRENT){
				nMovedOffset = t_offset + seekOffset;
			}
			else if(seekOption == SEEK_END){
				// E.g. size 50 with seek_offset -10 gives 40; an unknown seek_option leaves
				// nMovedOffset at -1 and fails below.
				nMovedOffset = t_fileSize + seekOffset;			
			}
			// A negative target is rejected and t_offset keeps its old value; positions past the
			// end are allowed.
			if (nMovedOffset < 0) {
				nIOResult = ERR_ASC_SEEK_FAIL;
			}
			else{
				t_offset = nMovedOffset;
			}
		}
	
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		// Reports t_offset, so after a failure it is the unchanged old position.
		t_protocol.addMsgToSend("moved_offset", Integer.toString(t_offset));
	
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * Unlike the other handlers, this does not clear pending outgoing messages first.
	 */
	public void Tell(int timeOut) {
		int result = 0;
		int nIOResult = 0;
	
		String strHandle = t_protocol.getValueInReceivedMsg("handle");
		if (strHandle.equals(MEM_FILE_HANDLE)){
			t_protocol.addMsgToSend("current_offset", Integer.toString(t_offset));
		} else {
			nIOResult = ERR_ASC_INVALID_HANDLE;
			t_protocol.addMsgToSend("current_offset", Integer.toString(-1));
		}
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
			
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * The raw data holds "oldPath\nnewPath"; only the in-memory path changes and the data stays
	 * the same.
	 */
	public void Rename(int timeOut) {
		int result = 0;
		int nIOResult = 0;
		String orgPath = null;
        String newPath = null;
        
        try {
			    orgPath = t_protocol.getStringDataFormRaw();
		    } catch (IOException ioexc){
			    ioexc.printStackTrace();
		    }
		    
		// Splits at the first newline, so newPath keeps any later newlines.
		int sepPos = orgPath.indexOf('\n');
		newPath = orgPath.substring(sepPos + 1);
		orgPath = orgPath.substring(0, sepPos);
		orgPath = GetPathAddedPrefix(orgPath);
		
		if(orgPath.equals(t_strFilePath)) {
			t_strFilePath = GetPathAddedPrefix(newPath);
		}
		else {
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}	   
			

		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
			
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * Reports read and write bits for the matching path; a mismatch reports attribute 0.
	 */
	public void GetAttribute(int timeOut) {
		int result = 0;
		int nIOResult = 0;
		int attribute = 0;
		String fullPath = null;
        
		t_protocol.removeAllMsgToSend();
        try {
			    fullPath = t_protocol.getStringDataFormRaw();
		    } catch (IOException ioexc){
			    ioexc.printStackTrace();
		    }
        
		fullPath = GetPathAddedPrefix(fullPath);
		if(fullPath.equals(t_strFilePath)) {
		    attribute |= FILE_READ;
		    attribute |= FILE_WRITE;
		}
		else {
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}

		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		t_protocol.addMsgToSend("attribute", Integer.toString(attribute));
			
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * No attribute is stored; the path is only checked for existence.
	 */
	public void SetAttribute(int timeOut) {
        int result = 0;
        int nIOResult = 0;
        String fullPath = null;
        
        t_protocol.removeAllMsgToSend();
        try {
			    fullPath = t_protocol.getStringDataFormRaw();
		    } catch (IOException ioexc){
			    ioexc.printStackTrace();
		    }
        
    	    fullPath = GetPathAddedPrefix(fullPath);
  		if(!fullPath.equals(t_strFilePath)) {
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}
  		
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * Positions at the requested "seek" offset, then copies up to size_to_read bytes from there.
	 */
	public void Read(int timeOut) {
		int result = 0;
		int nIOResult = 0;		
        
    	t_protocol.removeAllMsgToSend();		
		
		String strHandle = t_protocol.getValueInReceivedMsg("handle");
		if (strHandle.equals(MEM_FILE_HANDLE)) {

			int sizeToRead = Integer.parseInt(t_protocol.getValueInReceivedMsg("size_to_read"));
			int nSeek = Integer.parseInt(t_protocol.getValueInReceivedMsg("seek"));

			// Negative size or seek is rejected before t_offset is touched.
			if (sizeToRead < 0) {
				nIOResult = ERR_ASC_INTERNAL;
			}
			else if (nSeek < 0) {
				nIOResult = ERR_ASC_SEEK_FAIL;
			}
			else if (sizeToRead > 0){
				// The position is taken from the request, not from the previous t_offset, and is
				// not advanced after the read.
				t_offset = nSeek;
				int nReadSize;

				// E.g. file size 50, seek 30, size_to_read 100 gives 20 bytes; seek 60 gives
				// read_size 0 and an empty buffer.
				if (t_offset >= t_fileSize) {
					nReadSize = 0;
				}
				else if (sizeToRead <= t_fileSize - t_offset) {
					nReadSize = sizeToRead;
				}
				else {
					nReadSize = t_fileSize - t_offset;
				}
				byte buf[] = new byte[nReadSize];
				if (nReadSize > 0)
					System.arraycopy(t_memFile, t_offset, buf, 0, nReadSize);
				t_protocol.addMsgToSend("read_size", Integer.toString(nReadSize));
				t_protocol.addRawToSend(buf, nReadSize);
			}
			else {
				t_offset = nSeek;
				t_protocol.addMsgToSend("read_size", Integer.toString(0));				
			}
		}
		else {
			nIOResult = ERR_ASC_INVALID_HANDLE;
		}
	
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
				
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * Writes the received raw bytes at t_offset and leaves t_offset where it was, so consecutive
	 * writes need a Seek or Read in between.
	 */
	public void Write(int timeOut) {
		int result = 0;
		int nIOResult = 0;
		byte buf[] = null;
	    t_protocol.removeAllMsgToSend();

		String strHandle = t_protocol.getValueInReceivedMsg("handle");
		if (strHandle.equals(MEM_FILE_HANDLE)) {
			int sizeToWrite = Integer.parseInt(t_protocol.getValueInReceivedMsg("size_to_write"));
			try {
	            buf = t_protocol.getReceivedRaw();
	        } catch (IOException ioexc) {
		            ioexc.printStackTrace();
	        } 
			
			// The last test keeps t_offset + sizeToWrite within int range, which the growth branch
			// relies on.
			if (sizeToWrite < 0 || t_offset < 0
					|| (buf != null && sizeToWrite > buf.length)
					|| sizeToWrite > Integer.MAX_VALUE - t_offset) {
				nIOResult = ERR_ASC_INTERNAL;
			}
			else {
				// Growing reallocates to exactly t_offset + sizeToWrite bytes; e.g. size 10,
				// offset 20, write 5 gives a 25-byte file with bytes 10..19 zero.
				if(t_offset + sizeToWrite > t_fileSize) { // enlarge
					byte t_memBackUp[] = new byte[t_fileSize];
					System.arraycopy(t_memFile, 0, t_memBackUp, 0, t_fileSize);
					t_memFile = new byte[t_offset + sizeToWrite];
					System.arraycopy(t_memBackUp, 0, t_memFile, 0, t_fileSize);
					t_fileSize = t_offset + sizeToWrite;
					// Without raw data the file still grows and the new bytes stay zero.
					if (buf != null) {
						System.arraycopy(buf, 0, t_memFile, t_offset, sizeToWrite);
					}
				}
				else { //copy without enlarge
					System.arraycopy(buf, 0, t_memFile, t_offset, sizeToWrite);
				}			
				t_protocol.addMsgToSend("write_size", Integer.toString(sizeToWrite));
			}
		}
		else {
			nIOResult = ERR_ASC_INVALID_HANDLE;
		}
			
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
    }

	/**
	 * Applies a batch of num_write_list entries, each either a write of raw bytes or a resize, and
	 * throws IOException on a bad entry.
	 */
	public void SendWriteInfo(int timeOut) throws IOException {
		int nWriteIdx = 0;
		byte buf[] = null;
		int nBufOffset = 0;
		int result = 0;
		int nIOResult = 0;
		String strTemp = null;
		
        t_protocol.removeAllMsgToSend();
        String strHandle = t_protocol.getValueInReceivedMsg("handle");
		if (strHandle.equals(MEM_FILE_HANDLE)){
			int numWriteList = Integer.parseInt(t_protocol.getValueInReceivedMsg("num_write_list"));
			// All write entries share this single raw buffer, consumed in order through
			// nBufOffset.
			int nWholeSize = t_protocol.sizeOfReceivedRaw();
			if (nWholeSize > 0) {
				buf = new byte[nWholeSize];
				 try {
					buf = t_protocol.getReceivedRaw();					 
		        } catch (IOException ioexc) {
			            ioexc.printStackTrace();
		        } 
			}
					
			// Entries are applied in index order, so a resize can cut off bytes written by an
			// earlier entry.
			while (nWriteIdx < numWriteList) {
				strTemp = "clean_request";
				strTemp += Integer.toString(nWriteIdx);
				int bNeedClean = Integer.parseInt(t_protocol.getValueInReceivedMsg(strTemp));
				if (bNeedClean == CLEAN_REQUEST_WRITE) {
					strTemp = "offset";
					strTemp += Integer.toString(nWriteIdx);
					int writeOffset = Integer.parseInt(t_protocol.getValueInReceivedMsg(strTemp));
					strTemp = "size";
					strTemp += Integer.toString(nWriteIdx);
					int sizeToWrite = Integer.parseInt(t_protocol.getValueInReceivedMsg(strTemp));					
					// Rejects negative values, int overflow of writeOffset + size, and slices past
					// the raw data; the throw leaves the method before subSend, so earlier entries
					// stay applied and no reply is sent.
					if (sizeToWrite < 0 || writeOffset < 0
							|| writeOffset > Integer.MAX_VALUE - sizeToWrite
							|| nWholeSize - nBufOffset < sizeToWrite
							|| (buf != null && buf.length - nBufOffset < sizeToWrite)) {
						throw new IOException("out of buffer boundary");
					}
					// When buf is null neither branch copies, but nBufOffset still advances below.
					if (writeOffset + sizeToWrite <= t_fileSize && buf != null) {
						System.arraycopy(buf, nBufOffset, t_memFile, writeOffset, sizeToWrite);
					} else if (buf!=null) {
						byte t_memBackUp[] = new byte[t_fileSize];
        			    System.arraycopy(t_memFile, 0, t_memBackUp, 0, t_fileSize);
						t_memFile = new byte[writeOffset + sizeToWrite];
        			    System.arraycopy(t_memBackUp, 0, t_memFile, 0, t_fileSize);
        			    t_fileSize = writeOffset + sizeToWrite;
						System.arraycopy(buf, nBufOffset, t_memFile, writeOffset, sizeToWrite);
					}					
					// E.g. write entries of sizes 4 and 6 read raw bytes 0..3 and then 4..9.
					nBufOffset += sizeToWrite;
				} else {
					strTemp = "size";
        		    strTemp += Integer.toString(nWriteIdx);
        		    // Any entry not marked CLEAN_REQUEST_WRITE is a resize to size N, truncating
        		    // or zero-extending like SetLength.
        		    int writeSize = Integer.parseInt(t_protocol.getValueInReceivedMsg(strTemp)); 
        		    if (writeSize < 0) {
        		        throw new IOException("invalid size");
        		    }
        		    byte t_memBackUp[] = new byte[t_fileSize];
        		    System.arraycopy(t_memFile, 0, t_memBackUp, 0, t_fileSize);
    				t_memFile = new byte[writeSize];
    				if(writeSize > t_fileSize) {
    				    System.arraycopy(t_memBackUp, 0, t_memFile, 0, t_fileSize);
    				}
    				else {
    					System.arraycopy(t_memBackUp, 0, t_memFile, 0, writeSize);
    				}
    				t_fileSize = writeSize;
				}
				// A "result" message is queued for every entry before the final result appended
				// after the loop.
				t_protocol.addMsgToSend("result", Integer.toString(RET_IN_PROGRESS));
				nWriteIdx++;
			}
		}
		else {
			nIOResult = ERR_ASC_INVALID_HANDLE;
		}
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
    }

	/**
	 * Reports t_fileSize, not the array length.
	 */
	public void GetLength(int timeOut) {
		int result = 0;
		int nIOResult = 0;
		
        t_protocol.removeAllMsgToSend();
		String strHandle = t_protocol.getValueInReceivedMsg("handle");
		if (strHandle.equals(MEM_FILE_HANDLE)) {
			t_protocol.addMsgToSend("file_length", Integer.toString(t_fileSize));
		}
		else {
			nIOResult = ERR_ASC_INVALID_HANDLE;
		}
	
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * Reallocates to exactly file_length bytes; e.g. 10 to 4 keeps bytes 0..3, and 4 to 10
	 * zero-fills bytes 4..9.
	 */
	public void SetLength(int timeOut) {
		int result = 0;
		int nIOResult = 0;
		
		t_protocol.removeAllMsgToSend();
		String strHandle = t_protocol.getValueInReceivedMsg("handle");
		if (strHandle.equals(MEM_FILE_HANDLE)) {
			int nFileLength = Integer.parseInt(t_protocol.getValueInReceivedMsg("file_length"));
			if (nFileLength < 0) {
				nIOResult = ERR_ASC_INTERNAL;
			}
			else {
				// The old contents are copied to a backup first, because t_memFile is replaced
				// before they are copied back.
				byte t_memBackUp[] = new byte[t_fileSize];
			    System.arraycopy(t_memFile, 0, t_memBackUp, 0, t_fileSize);
				t_memFile = new byte[nFileLength];
				if(nFileLength > t_fileSize) {
				    System.arraycopy(t_memBackUp, 0, t_memFile, 0, t_fileSize);
				}
				else {
					System.arraycopy(t_memBackUp, 0, t_memFile, 0, nFileLength);
				}
				t_fileSize = nFileLength;
				// The new length is replied under "file_size", not "file_length".
				t_protocol.addMsgToSend("file_size", Integer.toString(t_fileSize));
			}
		}
		else {
			nIOResult = ERR_ASC_INVALID_HANDLE;
		}
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * A match always reports FILE_TYPE_FILE; otherwise FILE_TYPE_UNKNOWN plus the error.
	 */
	public void GetFileType(int timeOut){ 
		int result = 0;
		int nIOResult = 0;
		int nFileType = FILE_TYPE_UNKNOWN;
		String fullPath = null;
        
		t_protocol.removeAllMsgToSend();
        try {
			    fullPath = t_protocol.getStringDataFormRaw();
		    } catch (IOException ioexc){
			    ioexc.printStackTrace();
		    }
        
	    fullPath = GetPathAddedPrefix(fullPath);
		if (fullPath.equals(t_strFilePath)){
			nFileType = FILE_TYPE_FILE;
		}
		else {
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}
	
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		t_protocol.addMsgToSend("file_type", Integer.toString(nFileType));
			
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
    }

	/**
	 * Combines the GetFileType and GetAttribute replies in one message.
	 */
	public void GetFileInfo(int timeOut){
		int result = 0;
		int nIOResult = 0;
		int nFileType = FILE_TYPE_UNKNOWN;
		int nAttribute = 0;
		String fullPath = null;

		t_protocol.removeAllMsgToSend();
        try {
			    fullPath = t_protocol.getStringDataFormRaw();
		    } catch (IOException ioexc){
			    ioexc.printStackTrace();
		    }
        
	    fullPath = GetPathAddedPrefix(fullPath);
		if (fullPath.equals(t_strFilePath)){
			nFileType = FILE_TYPE_FILE;
			nAttribute |= FILE_READ;
			nAttribute |= FILE_WRITE;
		}
		else {
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}
	
		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		
		t_protocol.addMsgToSend("file_type", Integer.toString(nFileType));
		
		t_protocol.addMsgToSend("attribute", Integer.toString(nAttribute));
			
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * No mode is stored; the path is only checked.
	 */
	public void ChangeMode(int timeOut) {
        int result = 0;
        int nIOResult = 0;
        int nAttribute = 0;
        String fullPath = null;
        
        t_protocol.removeAllMsgToSend();
        try {
			    fullPath = t_protocol.getStringDataFormRaw();
		    } catch (IOException ioexc){
			    ioexc.printStackTrace();
		    }
        
    	    fullPath = GetPathAddedPrefix(fullPath);
  		if(!fullPath.equals(t_strFilePath)){
			nIOResult = ERR_ASC_FILE_NOT_EXIST;
		}

       	// Read and write bits are reported even when the path did not match.
       	nAttribute |= FILE_READ;
		nAttribute |= FILE_WRITE;
        
        t_protocol.addMsgToSend("attribute", Integer.toString(nAttribute));

		t_protocol.addMsgToSend("result", Integer.toString(result));
		t_protocol.addMsgToSend("io_result", Integer.toString(nIOResult));
		try {
			t_protocol.subSend(timeOut);	
		} catch (IOException ioexc){
			ioexc.printStackTrace();
		}
	}

	/**
	 * Returns the live array, which may be longer than the file; only GetFileSize() bytes are
	 * valid.
	 */
	public byte[] GetFileData() {
        return t_memFile;
    }

	public int GetFileSize() {
        return t_fileSize;
    }
	
	public String GetFilePath() {
		return t_strFilePath;
	}

	private void SeekFromOption(int nOption){
		// FILE_MODE_APPEND starts at the end of the file
		if ((nOption & FILE_MODE_APPEND) != 0){
			t_offset = t_fileSize;
		}
		else {
			t_offset = 0;
		}
	}
	/**
	 * On Windows-like hosts (strOS contains "win"), turns "/" into "\" and prefixes drive paths
	 * with \\?\, e.g. C:/d/f becomes \\?\C:\d\f; elsewhere "\" becomes "/".
	 */
	private String GetPathAddedPrefix(String strPath){
	  char c0;
	  char c1;
	  if(strOS.indexOf("win") >= 0) {
		  // One-character paths are returned as-is, without slash conversion.
		  if(strPath.length() < 2){
			  return strPath;
		  }
		c0 = strPath.charAt(0);
		c1 = strPath.charAt(1);
		strPath = strPath.replace('/','\\');
		// Only a letter followed by a colon gets the prefix; UNC or relative paths are just
		// converted.
		if(((c0 >= 'a')&&(c0 <= 'z'))||((c0 >= 'A')&&(c0 <= 'Z'))) {
		  if(c1 == ':') {
			strPath = "\\\\?\\" + strPath; 
			return strPath;
		  }
		  else {
			  return strPath;
		  }
		}
		else {
			return strPath;
		}
		
	  }		
	  else {
		strPath = strPath.replace('\\','/');
		return strPath;
	  }
	}

}
