/*
 * Defines the integer codes a scan reports, the clean-handling options, and the string keys for
 * error, status, malware and scan-result properties. convertInfo2StringNative turns a scan code
 * into a fixed English message; every value without its own case, including INFO_UNDEFINED_ERROR,
 * gets the default message.
 */
package com.telsarix.v3engine;

/**
 *	各种常量<br>
 */
public class V3Const {

	/** 扫描结果的返回值。*/
	public static final int RET_AUTH_FAILED       = -11;
	/**
	 * Negative codes are not contiguous: -10 to -8, -6, -3 and -2 have no constant, and
	 * convertInfo2StringNative reports them as unknown errors.
	 */
	public static final int RET_CLIENT_TIMEOUT    = -7;
	public static final int RET_NETWORK_ERROR     = -5;
	public static final int RET_CLIENT_FAIL       = -4;
	
	/**
	 * Going by the messages below, -1 means the file could not be scanned, 0 nothing found and 1 a
	 * detection, while 2 to 6 pair a clean-up action with its success or failure.
	 */
	public static final int RET_CANNOT_SCAN             = -1;
	public static final int RET_NO_MALWARE				= 0;
	public static final int RET_MALWARE_FOUND			= 1;
	public static final int RET_CLEAN_MODIFY_SUCCESS	= 2;
	public static final int RET_CLEAN_MODIFY_FAIL		= 3;
	public static final int RET_CLEAN_DEL_SUCCESS		= 4;
	public static final int RET_CLEAN_DEL_FAIL			= 5;
	public static final int RET_CLEAN_DEL_FAIL_BYCONF	= 6;
	
	/** 处理选项，在浏览/清理和/或删除文件的情况下使用。*/
	public static final int OPTION_CLEAN_DEFAULT		= 0;
	/**
	 * Options run 0 to 4 and overlap numerically with result codes 0 to 4, so the two sets are
	 * told apart only by context.
	 */
	public static final int OPTION_CLEAN_NOTHING		= 1;
	public static final int OPTION_CLEAN_ONCE_NOTHING	= 2;
	public static final int OPTION_CLEAN_MODIFY			= 3;
	public static final int OPTION_CLEAN_MODIFY_DELETE	= 4;
	
    /** 信息鍵。*/
    public static final String PROP_KEY_FILENAME       = "filename";
    /**
     * Keys are case-sensitive strings, so lowercase keys here and capitalized ones such as
     * "FileName" below are distinct even where their meanings seem close.
     */
    public static final String PROP_KEY_ERROR_NO       = "errorno";
    public static final String PROP_KEY_EXCEPTION      = "exception";

    /** 更多信息的信息鍵。*/
    public static final String PROP_KEY_MORE_INFO      = "info";
    public static final String PROP_KEY_MORE_INFO_CODE = "StatusCode";
    public static final String PROP_KEY_MORE_INFO_NAME = "StatusName";

    /** 恶性程序信息鍵。*/
    public static final String PROP_KEY_MALWARE_NAME     = "VirusName";
    public static final String PROP_KEY_MALWARE_NO       = "VirusCode";
    public static final String PROP_KEY_MALWARE_CATEGORY = "VirusCategory";
    public static final String PROP_KEY_TARGET_FILE      = "FileName";
    public static final String PROP_KEY_MALWARE_FILE     = "SubFileName";
    public static final String PROP_KEY_MALWARE_COUNT    = "VirusCount";
    public static final String PROP_KEY_DATE_REV         = "EngineVersion";
    public static final String PROP_KEY_TS_VERSION       = "TSEngineVersion";
    public static final String PROP_KEY_SCAN_DATE_TIME   = "ScanDateTime";

    /** 扫描结果的鍵。*/
    public static final String PROP_KEY_SCANRET          = "scanRet";
    public static final String PROP_KEY_REQUEST          = "request";
    public static final String PROP_KEY_SCANNERVER       = "V3ScannerVer";
    /**
     * Unlike its neighbours this is a value rather than a key; its name pairs it with
     * PROP_KEY_SCANNERVER.
     */
    public static final String PROP_VAL_SCANNERVER       = "4.0.0.2(build 1086)";

	/** 内部使用，未定义的错误信息。*/
	static final int INFO_UNDEFINED_ERROR = -111;

	/**
	 * Package-private and never returns null: each case assigns result and the default covers the
	 * rest, so INFO_UNDEFINED_ERROR (-111) or -3 yield "unknown error ocurred".
	 */
	static final String convertInfo2StringNative(int retInfo) {
		String result = null;
		switch(retInfo){
			/**
			 * 从扫描结果获得的错误表记。
			 */
			case RET_AUTH_FAILED:     result = "authorization fail";  break;
			case RET_CLIENT_TIMEOUT:  result = "client program timeout"; break;
			case RET_NETWORK_ERROR:   result = "network error"; break;
			case RET_CLIENT_FAIL:     result = "client program error"; break;
				
			/**
			 * 从扫描结果获得的错误表记。
			 */
			case RET_CANNOT_SCAN:            result = "cannot scan file"; break;

			/**
			 * 从扫描结果获得的正常表记。
			 */
			case RET_NO_MALWARE:             result = "malware not found"; break;
			case RET_MALWARE_FOUND:          result = "malware found"; break;
			case RET_CLEAN_MODIFY_SUCCESS:   result = "clean modification success"; break;
			case RET_CLEAN_MODIFY_FAIL:      result = "clean modification fail"; break;
			case RET_CLEAN_DEL_SUCCESS:      result = "clean delete success"; break;
			case RET_CLEAN_DEL_FAIL:         result = "clean delete fail"; break;
			case RET_CLEAN_DEL_FAIL_BYCONF:  result = "clean delete fail by scan server clean policy"; break;
			
			/**
			 * 其他值：未知错误。
			 */
			default:
				result = "unknown error ocurred"; 
				break;
		}
		return result;
	}
}
