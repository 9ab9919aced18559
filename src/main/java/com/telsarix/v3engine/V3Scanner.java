/*
 * Scans a local file, a remote file, an in-memory file or a URL and returns an int result code,
 * writing details into a caller-supplied Properties. Each public scan entry first reloads settings
 * from a properties file, which it re-reads only when the file's modification time has changed. It
 * then picks a path from the "scanner" setting: dummy answers built from the path text, bypass, a
 * pooled ScanClient for direct mode, or an external program whose output is parsed as properties.
 * After dispatch, an auth-failure result becomes 0 when expiration_treat is "bypass", and common
 * keys are written. The static settings and the lazily built client pool are shared, and both are
 * updated while synchronized on this class's Class object.
 */
package com.telsarix.v3engine;

import com.telsarix.tsenginesuite.ObjectPool;
import com.telsarix.tsenginesuite.ScanClient;
import com.telsarix.tsenginesuite.ServerSelector;
import com.telsarix.tsenginesuite.TSProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * check validation of input file with TelsaRix V3 Scan Engine.
 *  default scanner mode is bypass mode, you can test your java application without real TelsaRix V3 engine.
 */


public class V3Scanner {
  /* scanner mode. */
  static final String SCANNER_DUMMY_ID = "/scanner/dummy";
  /**
   * The configured scanner value is compared exactly with these ids; in each scan entry, a value
   * not matched by that entry's checks is handed to scanFile_Impl_Real and run as the program.
   */
  static final String SCANNER_BYPASS_ID = "/scanner/bypass";
  static final String SCANNER_DIRECT_ID = "/scanner/direct";
  static final String SCANNER_REAL_CLIENT = "/usr/local/v3engine/v3daemon/v3scan_client"; /* for ECS */
  /**
   * Properties.load reads a stream as ISO-8859-1, one char per byte, so getBytes with this charset
   * recovers the file's raw bytes before they are decoded again with s_prop_enc.
   */
  static final String ENC_ASCII_TYPE = "ISO-8859-1";


  /**
   * A relative path resolves against the working directory; the static block below lets a system
   * property of the same name replace it.
   */
  static String s_av_config_file = "V3Scanner.properties";
  /**
   * Modification time of the settings file at the last successful load. While this is still 0, a
   * missing file (File.lastModified returns 0) compares equal, so initFromProperty returns true
   * and the defaults below stay in force.
   */
  static long s_config_last_modified = 0;
  /**
   * Charset for decoding the scanner value. properties_encoding is read earlier in the same pass
   * than scanner, so a file can change both together.
   */
  static String s_prop_enc = "EUC-KR";
  /**
   * Given to each pooled client on every acquire and used to decode the external program's stdout.
   */
  static String s_serv_enc = "UTF-8";

  /**
   * Only the trimmed, case-sensitive value "yes" makes the external program get "-a ip:port"; any
   * other value makes it get "-u" with the socket path.
   */
  static String s_use_net = "no";
  /**
   * With this default and no settings file, every scanFile call takes the bypass branch and
   * returns 0.
   */
  static String s_av_scanner = SCANNER_BYPASS_ID;
  /**
   * Joined as "ip:port" both for the -a argument and, in initFromProperty, as the first entry of
   * s_av_server_addr.
   */
  static String s_av_server_ip = "127.0.0.1";
  static String s_av_server_port = "3003";
  /**
   * Kept as strings because they become command-line arguments; initObjectPool also parses retry
   * and alive time as ints, so a non-numeric value there throws NumberFormatException out of the
   * direct-mode scan call.
   */
  static String s_av_connect_retry = "2";
  static String s_av_aliveTime = "30";


  /*
   log level
     0 - not logging
     1 - level 1
     2 - level 2
     3 - level 3
     4 - level 4 (many logging)
   */
  static int s_av_loglevel = 1;
  /**
   * Every stack-trace call except the unknown-exception case in initFromProperty passes level 5,
   * so traces show only when exception_level is 5 or more.
   */
  static int s_av_exceptionlevel = 1;
  static String s_av_logfile = null;

  /**
   * Starting value of each entry's result variable, configurable through initial_return_value.
   */
  static int s_av_default_ret = 0;
  /**
   * A new SimpleDateFormat is built from this pattern for each printed line, so an invalid
   * log_date_format makes logprintln throw IllegalArgumentException whenever a line passes the
   * level check.
   */
  static String s_av_log_date_format = "yyyy-MM-dd hh:mm:ss";
  /**
   * Passed after "-u" when network mode is off; it is empty unless uds_port_path is set.
   */
  static String s_av_uds_path = "";

  /**
   * After trimming, only the exact text "bypass" turns an auth-failure result into 0 in every scan
   * entry; any other value leaves the result as it is.
   */
  static String s_av_expire_option = "error"; /* ( error | bypass ) */

  /**
   * Given to ObjectPool as its third and second arguments; they take effect only when the pool is
   * first created, because initObjectPool never rebuilds an existing pool.
   */
  static int s_av_connection_pool_timeout = 5;
  static int s_av_connection_pool_count = 30;

  static String s_av_server_addr = "";

  /**
   * ObjectPool Class forScanClient
   */
  private static ObjectPool s_scanClientPool = null;

  /**
   * Serial / Random server selection
   */
  private static boolean s_randomServerSelect = true;

  /* marker for an unset "info" property */
  private static String s_unset_string = "-111";


  /**
   * Lock object shared by initFromProperty and initObjectPool, filled by loadClass on first use.
   */
  static Class scannerClass;

  static {

    // Read scanner configuration file path
    s_av_config_file = System.getProperty("V3Scanner.properties", s_av_config_file);


  }//static

  /**
   * Scan type for scanFile_Impl_Real: REMOTE_FILE adds "-rs", but only in network mode; URL adds
   * "--url"; LOCAL_FILE adds neither.
   */
  static final int SCANTYPE_LOCAL_FILE = 0;
  static final int SCANTYPE_REMOTE_FILE = 1;
  static final int SCANTYPE_URL = 2;

  /* logging util */
  static void logprintln(int level, String msg) {
    // Every call in this class passes level 1, 3 or 4, so log_level 0 silences all of them; at the
    // default of 1, each external scan still logs its filename.
    if (s_av_loglevel >= level)
      System.out.println("[" + Thread.currentThread().getName() + "]{LOG" + level + "}" + new SimpleDateFormat(s_av_log_date_format).format(new Date(System.currentTimeMillis())) + " " + msg);
  }

  /**
   * Prints only when the configured exception level reaches the call's level; the output goes to
   * standard error through printStackTrace.
   */
  static void logPrintStackTrace(int level, Exception ex) {
    if (s_av_exceptionlevel >= level)
      ex.printStackTrace();
  }





  /* property init utility */

  static boolean initFromProperty() {
    // Stays true unless opening, parsing or decoding fails; the scan entries answer false with
    // RET_CLIENT_FAIL.
    boolean bRet = true;
    long lastModified = 0;
    Properties myprop = null;

    // open conf property file
    try {
      File confF = new File(s_av_config_file);
      lastModified = confF.lastModified();
      // Skips the reload when the time matches the last successful load, so the file is re-read
      // only after it changes; a failed load leaves the stored time alone, so the next call tries
      // again.
      if (lastModified == s_config_last_modified) {
        logprintln(4, "telsarix_V3Scanner.initFromProperty()" + " : not modified " + s_av_config_file);
        return bRet;
      } // if

      myprop = new java.util.Properties();
      // try-with-resources closes the stream even when load throws.
      try (FileInputStream confIn = new FileInputStream(confF)) {
        myprop.load(confIn);
      }
    } catch (Exception ex) {
      // Reached when, for example, the file disappears between the time check and the open;
      // nothing in the fields has changed at this point.
      logprintln(1, "telsarix_V3Scanner.initFromProperty() Failed to open option properties file.");
      logPrintStackTrace(5, ex);
      bRet = false;
      return bRet;
    } // try catch

    // reflect properties to member variables
    Class holder = null;
    // Two threads may both pass this check, but Class.forName returns the same Class object for
    // one name in one loader, so both store the same lock.
    if (scannerClass == null) {
      holder = loadClass("com.telsarix.v3engine.V3Scanner");
      scannerClass = holder;
    } else
      holder = scannerClass;

    // Locks on the same object as initObjectPool, so a pool is never built while these fields are
    // being rewritten.
    synchronized (holder) {
      try {
        // Each key defaults to the field's current value, so a key removed from the file keeps its
        // last value rather than the built-in one. A bad integer, say log_level=abc, keeps the
        // exception_level just set, skips every assignment after it and returns false.
        s_av_exceptionlevel = Integer.parseInt(getProp(myprop, "exception_level", Integer.toString(s_av_exceptionlevel)));
        s_av_loglevel = Integer.parseInt(getProp(myprop, "log_level", Integer.toString(s_av_loglevel)));
        s_av_default_ret = Integer.parseInt(getProp(myprop, "initial_return_value", Integer.toString(s_av_default_ret)));
        s_av_connection_pool_timeout = Integer.parseInt(getProp(myprop, "connection_pool_timeout", Integer.toString(s_av_connection_pool_timeout)));
        s_av_connection_pool_count = Integer.parseInt(getProp(myprop, "connection_pool_count", Integer.toString(s_av_connection_pool_count)));

        s_av_log_date_format = getProp(myprop, "log_date_format", s_av_log_date_format);
        s_prop_enc = getProp(myprop, "properties_encoding", s_prop_enc);
        s_serv_enc = getProp(myprop, "server_encoding", s_serv_enc);
        s_use_net = getProp(myprop, "use_network", s_use_net);
        s_av_server_ip = getProp(myprop, "server_ip", s_av_server_ip);
        s_av_server_port = getProp(myprop, "server_port", s_av_server_port);
        s_av_connect_retry = getProp(myprop, "connect_retry", s_av_connect_retry);
        s_av_aliveTime = getProp(myprop, "client_alive_time", s_av_aliveTime);
        s_av_uds_path = getProp(myprop, "uds_port_path", s_av_uds_path);
        s_av_expire_option = getProp(myprop, "expiration_treat", s_av_expire_option);


        // Unlike the other keys, server_addr defaults to "" rather than the field, so the list is
        // rebuilt on every load. The prefix test reads the file itself, so only a server_ip
        // written in this file is put in front of server_addr.
        s_av_server_addr = getProp(myprop, "server_addr", "");
        if (s_av_server_addr.length() == 0) {
          s_av_server_addr = s_av_server_ip + ":" + s_av_server_port;
        } else if (myprop.getProperty("server_ip", "").length() > 0) {
          s_av_server_addr = s_av_server_ip + ":" + s_av_server_port + ", " + s_av_server_addr;
        }

        // Only the exact text "serial" changes the flag, and nothing here sets it back to true, so
        // after one load sees "serial", later loads stay serial.
        if ("serial".equals(getProp(myprop, "server_select", "random")))
          s_randomServerSelect = false;

        // Recovers the file's raw bytes and decodes them with s_prop_enc, so a scanner path saved
        // as EUC-KR comes out as the intended characters; an unknown charset name ends in the
        // UnsupportedEncodingException branch.
        s_av_scanner = new String(getProp(myprop, "scanner", s_av_scanner).getBytes(ENC_ASCII_TYPE), s_prop_enc);
      } catch (NumberFormatException ne) {
        logprintln(1, "telsarix_V3Scanner.initFromProperty() Invalid Integer option value. check option properties file.");
        logPrintStackTrace(5, ne);
        bRet = false;
      } catch (java.io.UnsupportedEncodingException ue) {
        logprintln(1, "telsarix_V3Scanner.initFromProperty() Incorrected encoding character set is used. check exception message.");
        logPrintStackTrace(5, ue);
        bRet = false;
      } catch (Exception ex) {
        logprintln(1, "telsarix_V3Scanner.initFromProperty() Unknown exception raised.");
        logPrintStackTrace(1, ex);
        bRet = false;
      } // try catch

      // The time is recorded only after every field is read, so a partly applied file is loaded
      // again on each call until it parses.
      if (bRet == true)
        s_config_last_modified = lastModified;
    }//synchronized
    return bRet;
  } // initFromProperty


  /**
   * set configuration property file path
   * system default value is "V3Scanner.properties"
   * @param fpath if null or not an existing file, the path is not changed
   * @return if set fpath file, return true. if not, return false.
   */
  public static boolean setConfPropertiesPath(String fpath) {
    // A null path, a directory or a missing file leaves the setting unchanged.
    // s_config_last_modified is not reset, so a new file with the same modification time as the
    // previous one would be skipped on the next load.
    if (fpath != null) {
      File f = new File(fpath);
      if (f.isFile() == true) {
        s_av_config_file = fpath;
        return true;
      }
    }
    return false;
  }

  /**
   * get configuration property file path
   * system default value is "V3Scanner.properties"
   * @return configuration property file path
   */
  public static String getConfPropertiesPath() {
    // Returns the current path, which may come from the system property read in the static block.
    return s_av_config_file;
  }





  /* **************************************************************************
    ************************************************************************** */
  /**
   * check validation of input file whether virus or not.
   * @param strPath  scan target file path with regard to the ECS.
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */

  public static int scanFile(String strPath, Properties prop) {
    // Scans with option 0 and no server id.
    return scanFile(strPath, 0, prop);
  }


  /**
   * check validation of input file whether virus or not.
   * @param strPath  scan target file path with regard to the ECS.
   * @param nOption  scan option (0 to 4). a nonzero option is only allowed for direct scan mode.
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */

  public static int scanFile(String strPath, int nOption, Properties prop) {
    // A null server id means no "-m" argument in external mode; in direct mode it is passed
    // through to ScanClient.
    return scanFile(strPath, nOption, null, prop);
  }

  /**
   * Each call reloads settings, dispatches on the scanner setting, applies the expiration rule and
   * then fills the shared result keys. Every branch gives scanRet a value.
   */
  public static int scanFile(String strPath, int nOption, String strSVR, Properties prop) {
    int scanRet = s_av_default_ret;

    // Clearing first lets a caller reuse one Properties across calls without earlier keys mixing
    // in, since "info" is later only filled when it is missing.
    if (prop != null)
      prop.clear();

    // On a bad settings file only three keys are set; errorno is not written in this branch.
    if (false == initFromProperty()) {
      scanRet = V3Const.RET_CLIENT_FAIL;
      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        setProp(prop, "filename", strPath);
        setProp(prop, "info", "Failed to parse option properties file.");
      }
    } else {
      if (s_av_scanner.equals(SCANNER_DUMMY_ID))
        scanRet = scanFile_Impl_Dummy(strPath, prop);
      else if (s_av_scanner.equals(SCANNER_BYPASS_ID)) {
        scanRet = 0;
        if (prop != null)
          setProp(prop, "StatusName", "bypass scan configuration");
      } else if (s_av_scanner.equals(SCANNER_DIRECT_ID) && (nOption >= V3Const.OPTION_CLEAN_DEFAULT) && (nOption <= V3Const.OPTION_CLEAN_MODIFY_DELETE)) {
        // The first direct-mode call builds the pool with the settings loaded at that moment.
        initObjectPool();

        ScanClient client = (ScanClient) s_scanClientPool.acquireObject();
        // Set on each acquire because server_encoding can change after the pool's template client
        // was built.
        client.setEncoding(s_serv_enc);
        scanRet = client.scanFile(strPath, nOption, strSVR, prop);
        s_scanClientPool.releaseObject(client);
      } else {
        // Reached in external-program mode, and in direct mode with an option outside the clean
        // range; only option 0 is accepted here, and a range check picks which message to give.
        if (nOption != 0) {
          scanRet = V3Const.RET_CLIENT_FAIL;

          if (prop != null) {
            if ((nOption >= V3Const.OPTION_CLEAN_DEFAULT) && (nOption <= V3Const.OPTION_CLEAN_MODIFY_DELETE))
              setProp(prop, "info", "Clean option setting is only allowed for direct scan mode");
            else
              setProp(prop, "info", "Invalid scan arguments");
          }
        } else {
          // Runs the scanner value as a program, passing the path as a local file.
          scanRet = scanFile_Impl_Real(strPath, prop, strSVR, SCANTYPE_LOCAL_FILE);
        }
      } // if-else

      // 만료되었을 때 옵션에 따라 검사 결과를 변경한다. 여기서 이 작업을 하는 것은 모든 경우를 포괄하기 때문이다.
      if ((scanRet == V3Const.RET_AUTH_FAILED) && (s_av_expire_option.trim().compareTo("bypass") == 0)) {
        // Done after every branch, so it also covers dummy mode: with expiration_treat=bypass, a
        // path containing "authorize" returns 0 while "info" still holds the dummy auth text.
        scanRet = 0;
      }

      // The "-111" sentinel means no branch set "info", and only then is the generic text for the
      // code filled in. errorno is always overwritten with the final result, so after the bypass
      // rule it reads "0" even when "scanRet" holds "-11".
      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        setProp(prop, "filename", strPath);
        if (getProp(prop, "info", s_unset_string).equalsIgnoreCase(s_unset_string))
          setProp(prop, "info", V3Const.convertInfo2StringNative(scanRet));
        setProp(prop, "errorno", Integer.toString(scanRet));
      } // if (prop != null) {
      logprintln(4, "telsarix_V3Scanner.scanFile() " + strPath + "( result = " + scanRet + ", info_code" + " = " + scanRet + ")");
    } // if-else
    return scanRet;
  } // scanFile






  /**
   * check validation of input file whether virus or not.
   * @param strPath  scan target file path with regard to the ECS.
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */

  public static int remoteScanFile(String strPath, Properties prop) {
    // Remote scan with option 0 and no server id.
    return remoteScanFile(strPath, 0, null, prop);
  }

  /**
   * check validation of input file whether virus or not.
   * @param strPath  scan target file path with regard to the ECS.
   * @param nOption  scan option (0 to 4). a nonzero option is only allowed for direct scan mode.
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */

  public static int remoteScanFile(String strPath, int nOption, Properties prop) {
    // Remote scan with no server id.
    return remoteScanFile(strPath, nOption, null, prop);
  }

  /**
   * Unlike scanFile there are no dummy or bypass branches here, so with those ids set, option 0
   * runs the id itself as the program in scanFile_Impl_Real.
   */
  public static int remoteScanFile(String strPath, int nOption, String strSVR, Properties prop) {
    int scanRet = s_av_default_ret;

    if (prop != null)
      prop.clear();

    if (false == initFromProperty()) {
      scanRet = V3Const.RET_CLIENT_FAIL;
      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        setProp(prop, "filename", strPath);
        setProp(prop, "info", "Failed to parse option properties file.");
      }
    } else {
      if (s_av_scanner.equals(SCANNER_DIRECT_ID) && (nOption >= V3Const.OPTION_CLEAN_DEFAULT) && (nOption <= V3Const.OPTION_CLEAN_MODIFY_DELETE)) {
        initObjectPool();

        ScanClient client = (ScanClient) s_scanClientPool.acquireObject();
        client.setEncoding(s_serv_enc);
        // Same acquire, set-encoding and release sequence as scanFile, but calling the client's
        // remote variant.
        scanRet = client.remoteScanFile(strPath, nOption, strSVR, prop);
        s_scanClientPool.releaseObject(client);
      } else {
        if (nOption != 0) {
          scanRet = V3Const.RET_CLIENT_FAIL;

          if (prop != null) {
            if ((nOption >= V3Const.OPTION_CLEAN_DEFAULT) && (nOption <= V3Const.OPTION_CLEAN_MODIFY_DELETE))
              setProp(prop, "info", "Clean option setting is only allowd for direct scan mode");
            else
              setProp(prop, "info", "Invalid scan arguments");
          }
        } else {
          // REMOTE_FILE adds "-rs" only when use_network is "yes"; over the unix socket the
          // command matches a local scan.
          scanRet = scanFile_Impl_Real(strPath, prop, strSVR, SCANTYPE_REMOTE_FILE);
        }
      } // if-else

      // 만료되었을 때 옵션에 따라 검사 결과를 변경한다. 여기서 이 작업을 하는 것은 모든 경우를 포괄하기 때문이다.
      if ((scanRet == V3Const.RET_AUTH_FAILED) && (s_av_expire_option.trim().compareTo("bypass") == 0)) {
        scanRet = 0;
      }

      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        setProp(prop, "filename", strPath);
        if (getProp(prop, "info", s_unset_string).equalsIgnoreCase(s_unset_string))
          setProp(prop, "info", V3Const.convertInfo2StringNative(scanRet));
        setProp(prop, "errorno", Integer.toString(scanRet));
      } // if (prop != null) {
      logprintln(4, "telsarix_V3Scanner.remoteScanFile() " + strPath + "( result = " + scanRet + ", info_code" + " = " + scanRet + ")");
    } // if-else
    return scanRet;
  } // remoteScanFile






  /**
   * check validation of input file whether virus or not.
   * @param strPath  scan target file path with regard to the ECS.
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */

  public static MemScanResult remoteScanMemFile(String strPath, int nSize, byte[] pData, Properties prop) {
    // In-memory scan with option 0 and no server id.
    return remoteScanMemFile(strPath, 0, nSize, pData, null, prop);
  }

  /**
   * check validation of input file whether virus or not.
   * @param strPath  scan target file path with regard to the ECS.
   * @param nOption  scan option (0 to 4). only allowed for direct scan mode.
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */

  public static MemScanResult remoteScanMemFile(String strPath, int nOption, int nSize, byte[] pData, Properties prop) {
    // In-memory scan with no server id.
    return remoteScanMemFile(strPath, nOption, nSize, pData, null, prop);
  }

  /**
   * Only direct mode with an in-range option can scan memory; every other setting fails with
   * RET_CLIENT_FAIL. The four result fields are copied from ScanClient's info object into the
   * returned MemScanResult.
   */
  public static MemScanResult remoteScanMemFile(String strPath, int nOption, int nSize, byte[] pData, String strSVR, Properties prop) {
    MemScanResult scanResult = new MemScanResult();

    // The other fields keep MemScanResult's defaults unless the direct branch copies them in.
    scanResult.scanResult = s_av_default_ret;

    if (prop != null)
      prop.clear();

    if (false == initFromProperty()) {
      scanResult.scanResult = V3Const.RET_CLIENT_FAIL;
      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        setProp(prop, "filename", strPath);
        setProp(prop, "info", "Failed to parse option properties file.");
      }
    } else {
      if (s_av_scanner.equals(SCANNER_DIRECT_ID) && (nOption >= V3Const.OPTION_CLEAN_DEFAULT) && (nOption <= V3Const.OPTION_CLEAN_MODIFY_DELETE)) {
        initObjectPool();

        // scanClientPool에서 ScanClient를 가져온다.
        ScanClient client = (ScanClient) s_scanClientPool.acquireObject();
        client.setEncoding(s_serv_enc);
        // ! remoteScanMemFile 호출 및 결과 복사
        ScanClient.RemoteScanMemFileInfo scanResInfo = client.remoteScanMemFile(strPath, nOption, nSize, pData, strSVR, prop);
        scanResult.scanResult = scanResInfo.scanResult;
        scanResult.fileSize = scanResInfo.fileSize;
        scanResult.memFile = scanResInfo.memFile;
        scanResult.strPath = scanResInfo.strPath;

        s_scanClientPool.releaseObject(client);
      } else {
        // Dummy, bypass and external-program settings all end here, as do out-of-range options.
        scanResult.scanResult = V3Const.RET_CLIENT_FAIL;
        if (prop != null)
          setProp(prop, "info", "Remote scan memory file that need for direct scan mode");
      } // if-else

      // 만료되었을 때 옵션에 따라 검사 결과를 변경한다. 여기서 이 작업을 하는 것은 모든 경우를 포괄하기 때문이다.
      if ((scanResult.scanResult == V3Const.RET_AUTH_FAILED) && (s_av_expire_option.trim().compareTo("bypass") == 0)) {
        scanResult.scanResult = 0;
      }

      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        setProp(prop, "filename", strPath);
        if (getProp(prop, "info", s_unset_string).equalsIgnoreCase(s_unset_string))
          setProp(prop, "info", V3Const.convertInfo2StringNative(scanResult.scanResult));
        setProp(prop, "errorno", Integer.toString(scanResult.scanResult));
      } // if (prop != null) {
      logprintln(4, "telsarix_V3Scanner.remoteScanMemFile() " + strPath + ", info_code" + " = " + scanResult.scanResult + ")");
    } // if-else
    return scanResult;
  } // remoteScanMemFile






  /**
   * check validation of the given URL.
   * @param strURL  scan target URL
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */

  public static int scanURL(String strURL, String strSVR, Properties prop) {
    // No option check here: direct mode always goes to the pool, and any other scanner value, the
    // dummy and bypass ids included, runs as a program with "--url". No "filename" key is written
    // for URLs.
    int scanRet = s_av_default_ret;
    if (prop != null)
      prop.clear();

    if (false == initFromProperty()) {
      scanRet = V3Const.RET_CLIENT_FAIL;
      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        setProp(prop, "info", "Failed to parse option properties file.");
      }
    } else {
      if (s_av_scanner.equals(SCANNER_DIRECT_ID)) {

        initObjectPool();

        ScanClient client = (ScanClient) s_scanClientPool.acquireObject();
        client.setEncoding(s_serv_enc);
        scanRet = client.scanURL(strURL, strSVR, prop);
        s_scanClientPool.releaseObject(client);
      } else {
        scanRet = scanFile_Impl_Real(strURL, prop, strSVR, SCANTYPE_URL);
      } // if-else

      // 만료되었을 때 옵션에 따라 검사 결과를 변경한다. 여기서 이 작업을 하는 것은 모든 경우를 포괄하기 때문이다.
      if ((scanRet == V3Const.RET_AUTH_FAILED) && (s_av_expire_option.trim().compareTo("bypass") == 0)) {
        scanRet = 0;
      }

      if (prop != null) {
        setProp(prop, "V3ScannerVer", "4.0.0.2(build 1086)");
        if (getProp(prop, "info", s_unset_string).equalsIgnoreCase(s_unset_string))
          setProp(prop, "info", V3Const.convertInfo2StringNative(scanRet));
        setProp(prop, "errorno", Integer.toString(scanRet));
      } // if (prop != null) {
      logprintln(4, "telsarix_V3Scanner.scanURL() " + strURL + "( result = " + scanRet + ", info_code" + " = " + scanRet + ")");
    } // if-else
    return scanRet;
  } // scanURL





  /**
   * check validation of input file whether virus or not.
   * @param strPath  scan target file path.
   * @return  scan result. 0(normal), 1(infected), negative value on error.
   */
  public static int scanFile(String strPath) {
    // With a null Properties, all details are dropped and only the code is returned; setProp and
    // the prop checks skip null.
    return scanFile(strPath, null);
  }






  /* **************************************************************************
     ************************************************************************** */

  private static int scanFile_Impl_Real(String filename, Properties prop, String strSVR, int nScanType) {

    Properties myprop;

    // A private Properties is used when the caller passes none, so the output can still be parsed
    // for "scanRet".
    if (null == prop)
      myprop = new Properties();
    else
      myprop = prop;

    int scanRet = s_av_default_ret;

    logprintln(1, "[scanFile_Impl_Real] filename = " + filename);

    // remove line feeds from the file name
    try {
      // Drops every CR and LF character, so "a\r\nb.txt" becomes "ab.txt" before encoding.
      StringBuffer conv = new StringBuffer();
      for (int i = 0; i < filename.length(); i++) {
        char v = filename.charAt(i);
        if ((v != 0x0A) && (v != 0x0D)) {
          conv.append(v);
        }
      }
      filename = conv.toString();
    } catch (Exception ue) {
      logprintln(1, "telsarix_V3Scanner.scanFile_Impl_Real()" + " exception raised - " + ue);
      scanRet = V3Const.INFO_UNDEFINED_ERROR;
      logPrintStackTrace(5, ue);
      setProp(myprop, "exception", ue.toString());
    }

    logprintln(4, "[scanFile_impl_Real] after excape line feed: filename = " + filename);

    try {
      // The name is converted to UTF-8 and encoded with V3Base64Encoder, then passed as a single
      // argument.
      filename = V3Base64Encoder.encodeStr(filename, "UTF-8");
    } catch (java.io.UnsupportedEncodingException ue) {
      logprintln(1, "telsarix_V3Scanner.scanFile_Impl_Real()"
              + " exception raised in BASE64 Encoding routine - " + ue);
      // Execution goes on with the name unencoded; the result set here is replaced by the parsed
      // one unless the run itself fails.
      scanRet = V3Const.INFO_UNDEFINED_ERROR;
      logPrintStackTrace(5, ue);
      setProp(myprop, "exception", ue.toString());
    }

    logprintln(4, "[scanFile_impl_Real] after BASE64Encoder: filename = " + filename);

    try {
      // start v3scan_client
      String[] cmdarray = null;
      List cmdlist = new ArrayList();
      cmdlist.add(s_av_scanner);

      // filename will be written using BASE64 encoded.
      cmdlist.add(filename);

      // add retry option to ECS scanner client
      cmdlist.add("-r");
      cmdlist.add(s_av_connect_retry);

      // add alive time option to ECS scanner client
      cmdlist.add("-t");
      cmdlist.add(s_av_aliveTime);

      // add encoding option to ECS scanner client
      cmdlist.add("-e");

      String scannerModeInfo = "";
      // add server address or unix domain socket path to ECS scanner client
      if ("yes".equals(s_use_net.trim())) {
        scannerModeInfo = "net";

        cmdlist.add("-a");
        // add server ip:port to socket option to ECS scanner client
        cmdlist.add(s_av_server_ip + ":" + s_av_server_port);

        if (nScanType == SCANTYPE_REMOTE_FILE) {
          scannerModeInfo = scannerModeInfo + "/remote";
          cmdlist.add("-rs");
        }

      } else {
        scannerModeInfo = "uds";

        // add unix domain socket path to ECS scanner client
        cmdlist.add("-u");
        cmdlist.add(s_av_uds_path);
      }

      if (nScanType == SCANTYPE_URL) {
        scannerModeInfo = scannerModeInfo + "/url";
        cmdlist.add("--url");
      }

      // The server id is encoded the same way as the filename; if that fails, "-m" is silently
      // left out.
      if (strSVR != null) {
        try {
          String SvrActId = V3Base64Encoder.encodeStr(strSVR, "UTF-8");
          cmdlist.add("-m");
          cmdlist.add(SvrActId);
        } catch (java.io.UnsupportedEncodingException ue) {
        }
      }

      // Runtime.exec with an array passes each element as its own argument, with no shell
      // splitting on spaces.
      cmdarray = (String[]) cmdlist.toArray(new String[cmdlist.size()]);

      // start v3scan_client
      Process p = null;
      logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() " + scannerModeInfo + ": starting exec(" + s_av_scanner + ") ...");
      p = Runtime.getRuntime().exec(cmdarray);
      logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() " + scannerModeInfo + ": finished/exec(" + s_av_scanner + ") ...");

      // stdout is read on this thread while stderr is drained concurrently below.
      InputStream is = p.getInputStream();
      // Stderr is drained on a thread of its own while stdout is read, so that a client writing
      // more to stderr than its pipe holds can't block before it closes stdout.
      final InputStream es = p.getErrorStream();
      final ByteArrayOutputStream eout = new ByteArrayOutputStream();
      Thread errReader = new Thread() {
        public void run() {
          try {
            int n;
            byte[] buf = new byte[4096];
            while ((n = es.read(buf)) != -1)
              eout.write(buf, 0, n);
          } catch (java.io.IOException ex) {
          }
        }
      };
      errReader.start();
      logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() InputStream : " + is);

      // bout holds the bytes of the current line and is decoded at each LF. In UTF-8, byte 0x0A
      // never occurs inside a multibyte character, so each decode sees whole characters.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();

      StringBuilder outString = new StringBuilder();

      int b = 0;

      // Reads one byte at a time until the program closes stdout.
      while ((b = is.read()) != -1) {

        if (b == 0x0A) {                                             // line feed ends a line
          outString.append(bout.toString(s_serv_enc));
          outString.append('\n');
          bout.reset();
          continue;

        }

        bout.write(b);

        // Each backslash byte is written twice, so the output line FileName=C:\tmp\x reaches
        // TSProperties as FileName=C:\\tmp\\x.
        if (b == 0x5C) {                                             // double backslashes so they survive property parsing
          bout.write(b);
        }
      }
      // Adds the last line when the output does not end with LF.
      outString.append(bout.toString(s_serv_enc));
      String data = outString.toString();

      // At this point bout holds only that final unterminated line.
      logprintln(4, "raw scanned message: " + bout);
      logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() String : " + data);
      logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() waiting for process " + p);
      // The exit value is never read; the result comes only from the printed properties.
      p.waitFor();
      try {
        logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() myprop.load(is) loading...");

        // Keys from stdout go straight into the caller's Properties, which the entry method
        // cleared.
        TSProperties.load(myprop, data);

        logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() myprop.load(err) loading...");
        // The join ensures eout holds all of stderr. Loading it after stdout means a key printed
        // on stderr replaces the same key from stdout.
        errReader.join();
        myprop.load(new ByteArrayInputStream(eout.toByteArray()));

        logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() myprop.getProperty(\"scanRet\") loading...");
        // A missing "scanRet" gives -4; a non-numeric one throws NumberFormatException, which sets
        // INFO_UNDEFINED_ERROR and the "exception" key.
        scanRet = Integer.parseInt(getProp(myprop, "scanRet", "-4"));
      } catch (Exception ex) {
        logprintln(1, "telsarix_V3Scanner.scanFile_Impl_Real()"
                + " exception raised - " + ex);
        scanRet = V3Const.INFO_UNDEFINED_ERROR;
        logPrintStackTrace(5, ex);
        setProp(myprop, "exception", ex.toString());
      }

      logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() destroying process " + p);
      // Called after waitFor has returned, when the process has already exited.
      p.destroy();
    } catch (Exception ex) {
      logprintln(1, "telsarix_V3Scanner.scanFile_Impl_Real()"
              + " exception raised - " + ex);
      // Reached when exec fails, for example because the scanner path names no executable; the
      // "exception" key holds the message.
      scanRet = V3Const.INFO_UNDEFINED_ERROR;
      logPrintStackTrace(5, ex);
      setProp(myprop, "exception", ex.toString());
    }

    logprintln(4, "telsarix_V3Scanner.scanFile_Impl_Real() prop : " + myprop);

    return scanRet;
  } // scanFile_Impl_Real


  /**
   * scanner dummy mode routine.
   */

  static int scanFile_Impl_Dummy(String strPath, Properties prop) {
    // Picks a result from case-insensitive substring tests in a fixed order: worm, virus,
    // authorize, error, exception, then clean. "/tmp/virus_error.txt" matches virus first and
    // reports malware, not an error.
    int ret = V3Const.RET_CANNOT_SCAN;

    if (prop != null) {
      // Fixed version values, set for every dummy result.
      setProp(prop, "EngineVersion", "2012.07.01.00");
      setProp(prop, "TSEngineVersion", "2.11.0.3(Build 6789)");
      setProp(prop, "ScanDateTime", "2012/07/01 12:00:00");
    }

    if (strPath.toLowerCase().indexOf("worm") >= 0) {
      ret = V3Const.RET_MALWARE_FOUND;
      if (prop != null) {
        setProp(prop, "scanRet", "1");

        // The suffix test has no dot, so "a.worm.tgz" and "wormgz" both count as archives.
        // Archives get unindexed keys plus indexed sets 0 and 1, such as FileName0 and FileName1;
        // other files get only set 0.
        if (strPath.toLowerCase().endsWith("zip") ||
                strPath.toLowerCase().endsWith("rar") ||
                strPath.toLowerCase().endsWith("tar") ||
                strPath.toLowerCase().endsWith("gz") ||
                strPath.toLowerCase().endsWith("arj") ||
                strPath.toLowerCase().endsWith("ace") ||
                strPath.toLowerCase().endsWith("jar")
                ) {
          setProp(prop, "FileName", strPath);
          // The Java literal holds two backslash characters, so the value is the path, two
          // backslashes, then eicar.com.
          setProp(prop, "SubFileName", strPath + "\\\\eicar.com");
          setProp(prop, "VirusName", "WORM_Test_File");
          setProp(prop, "VirusCode", "123456789");
          setProp(prop, "StatusCode", "25");
          setProp(prop, "StatusName", "Repariable(The file is corrupted with a virus and will be processed according to the option settings(25))");

          setProp(prop, "FileName", strPath, 0);
          setProp(prop, "SubFileName", strPath + "\\\\eicar.com", 0);
          setProp(prop, "VirusName", "WORM_Test_File", 0);
          setProp(prop, "VirusCode", "123456789", 0);
          setProp(prop, "StatusCode", "25", 0);
          setProp(prop, "StatusName", "Repariable(The file is corrupted with a virus and will be processed according to the option settings(25))", 0);

          setProp(prop, "FileName", strPath, 1);
          setProp(prop, "SubFileName", strPath + "\\\\virus.exe", 1);
          setProp(prop, "VirusName", "VIRUS_Test_File", 1);
          setProp(prop, "VirusCode", "123456780", 1);
          setProp(prop, "StatusCode", "25", 1);
          setProp(prop, "StatusName", "Repariable(The file is corrupted with a virus and will be processed according to the option settings(25))", 1);
        } else {
          setProp(prop, "FileName", strPath);
          setProp(prop, "SubFileName", strPath);
          setProp(prop, "VirusName", "WORM_Test_File");
          setProp(prop, "VirusCode", "123456789");
          setProp(prop, "StatusCode", "800");
          setProp(prop, "StatusName", "Repariable(The file will be deleted because it is either corrupted or bad-coded)");

          setProp(prop, "FileName", strPath, 0);
          setProp(prop, "SubFileName", strPath, 0);
          setProp(prop, "VirusName", "WORM_Test_File", 0);
          setProp(prop, "VirusCode", "123456789", 0);
          setProp(prop, "StatusCode", "800", 0);
          setProp(prop, "StatusName", "Repariable(The file will be deleted because it is either corrupted or bad-coded)", 0);
        }
      }
    } else if (strPath.toLowerCase().indexOf("virus") >= 0) {
      ret = V3Const.RET_MALWARE_FOUND;
      if (prop != null) {
        setProp(prop, "scanRet", "1");

        // This suffix list differs from the worm list: alz, lzh and 7z replace arj, ace and jar.
        if (strPath.toLowerCase().endsWith("zip") ||
                strPath.toLowerCase().endsWith("rar") ||
                strPath.toLowerCase().endsWith("tar") ||
                strPath.toLowerCase().endsWith("gz") ||
                strPath.toLowerCase().endsWith("alz") ||
                strPath.toLowerCase().endsWith("lzh") ||
                strPath.toLowerCase().endsWith("7z")
                ) {
          setProp(prop, "FileName", strPath);
          setProp(prop, "SubFileName", strPath + "\\\\eicar.com");
          setProp(prop, "VirusName", "WORM_Test_File");
          setProp(prop, "VirusCode", "123456789");
          setProp(prop, "StatusCode", "25");
          setProp(prop, "StatusName", "Repariable(The file is corrupted with a virus and will be processed according to the option settings(25))");

          setProp(prop, "FileName", strPath, 0);
          setProp(prop, "SubFileName", strPath + "\\\\eicar.com", 0);
          setProp(prop, "VirusName", "WORM_Test_File", 0);
          setProp(prop, "VirusCode", "123456789", 0);
          setProp(prop, "StatusCode", "25", 0);
          setProp(prop, "StatusName", "Repariable(The file is corrupted with a virus and will be processed according to the option settings(25))", 0);

          setProp(prop, "FileName", strPath, 1);
          setProp(prop, "SubFileName", strPath + "\\\\virus.exe", 1);
          setProp(prop, "VirusName", "VIRUS_Test_File", 1);
          setProp(prop, "VirusCode", "123456780", 1);
          setProp(prop, "StatusCode", "25", 1);
          setProp(prop, "StatusName", "Repariable(The file is corrupted with a virus and will be processed according to the option settings(25))", 1);
        } else {
          setProp(prop, "FileName", strPath);
          setProp(prop, "SubFileName", strPath);
          setProp(prop, "VirusName", "VIRUS_Test_File");
          setProp(prop, "VirusCode", "123456780");
          setProp(prop, "StatusCode", "0");
          setProp(prop, "StatusName", "Repariable");

          setProp(prop, "FileName", strPath, 0);
          setProp(prop, "SubFileName", strPath, 0);
          setProp(prop, "VirusName", "VIRUS_Test_File", 0);
          setProp(prop, "VirusCode", "123456780", 0);
          setProp(prop, "StatusCode", "0", 0);
          setProp(prop, "StatusName", "Repariable", 0);
        }
      }
    } else if (strPath.toLowerCase().indexOf("authorize") >= 0) {
      ret = V3Const.RET_AUTH_FAILED;
      if (prop != null) {
        // "scanRet" is a literal string written alongside ret; the scan entries may still turn the
        // returned code into 0 under the expiration rule.
        setProp(prop, "scanRet", "-11");
        setProp(prop, "info", "dummy " + V3Const.convertInfo2StringNative(ret));
      }
    } else if (strPath.toLowerCase().indexOf("error") >= 0) {
      ret = V3Const.RET_CANNOT_SCAN;
      if (prop != null) {
        setProp(prop, "scanRet", "-1");
        setProp(prop, "info", "dummy " + V3Const.convertInfo2StringNative(ret));
      }
    } else if (strPath.toLowerCase().indexOf("exception") >= 0) {
      ret = V3Const.RET_CANNOT_SCAN;
      if (prop != null) {
        setProp(prop, "scanRet", "-1");
        setProp(prop, "info", "Exception is raised.");
        setProp(prop, "exception", "dummy exception");
      }
    } else {
      ret = 0;
      if (prop != null) {
        setProp(prop, "scanRet", "0");
        setProp(prop, "info", "It's normal file.");
      }
    }

    if (prop != null) {
      // The scan entry later overwrites this with its final result.
      setProp(prop, "errorno", Integer.toString(ret));
    }

    return ret;
  }



  /* properties set/get utility */

  static void setProp(Properties prop, String k, String v, int idx) {
    // A null Properties or key is a no-op. A null value reaches Properties.setProperty, which,
    // being a Hashtable, throws NullPointerException.
    if ((prop == null) || (k == null))
      return;

    // A non-negative index is appended as decimal text, so ("VirusName", v, 1) sets "VirusName1";
    // a negative index keeps the key as given.
    if (idx < 0) {
      logprintln(3, "setProp() key = " + k + " value = " + v);
      prop.setProperty(k, v);
    } else {
      logprintln(3, "setProp() key = " + k + idx + " value = " + v);
      prop.setProperty(k + idx, v);
    }
  } // setProp

  static void setProp(Properties prop, String k, String v) {
    setProp(prop, k, v, -1);
  } // setProp

  /**
   * Returns null when prop or k is null, even if a default is given; otherwise Properties returns
   * def for a missing key.
   */
  static String getProp(Properties prop, String k, String def) {
    String res = null;

    if ((prop != null) && (k != null)) {
      logprintln(3, "getProp() key = " + k + " default value = " + def);
      res = prop.getProperty(k, def);
    }
    return res;
  }

  static String getProp(Properties prop, String k) {
    String res = null;

    if ((prop != null) && (k != null)) {
      logprintln(3, "getProp() key = " + k);
      res = prop.getProperty(k);
    }
    return res;
  }



  /* unit test code */
  public static void main(String[] args) throws Exception {
    // Each argument gets its own Properties and a local-file scan with the current settings, and
    // then its code and properties are printed.
    for (int i = 0; i < args.length; i++) {
      String filename = args[i];
      Properties prop = new Properties();
      int ret = scanFile(filename, prop);
      System.out.println(" filename : " + filename);
      System.out.println(" return : " + ret);
      System.out.println(prop + "\n");
    } // for i
  } // main

  /**
   * create scan client pool.
   */
  private static void initObjectPool() {
    // The outer check avoids locking once the pool exists, and the inner one under the lock
    // ensures racing threads build only one pool.
    if (s_scanClientPool == null) {    // 풀 클래스가 생성되어 있지 않으면
      Class holder = null;
      if (scannerClass == null) {
        holder = loadClass("com.telsarix.v3engine.V3Scanner");
        scannerClass = holder;
      } else
        holder = scannerClass;

      synchronized (holder) {
        if (s_scanClientPool == null) {
          /* 주소 선별 */
          ServerSelector select = new ServerSelector(s_av_server_addr, s_randomServerSelect);

          /* ScanClient 클래스 획득 */
          ScanClient template = new ScanClient(select, Integer.parseInt(s_av_aliveTime), Integer.parseInt(s_av_connect_retry), s_serv_enc);

          /* 풀 클래스 생성 */
          s_scanClientPool = new ObjectPool(template, s_av_connection_pool_count, s_av_connection_pool_timeout);
        }
      }
    }
  }


  /**
   * Wraps the checked ClassNotFoundException in a NoClassDefFoundError that keeps it as its cause,
   * so callers need no try block.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }


}
