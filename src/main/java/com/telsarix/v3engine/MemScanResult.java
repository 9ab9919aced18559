/*
 * Mutable holder for a byte buffer, its size, result code and path.
 */
package com.telsarix.v3engine;

public class MemScanResult {
    public byte[] memFile;
    public int fileSize;
    public int scanResult;
    public String strPath;
}
