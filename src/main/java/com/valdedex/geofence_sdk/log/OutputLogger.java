/*
 * Formats each message into one line with a level label, timestamp and thread id, and writes it to
 * the Android log under a tag joining a fixed prefix and the name given at construction. The five
 * level methods all go through doLog, which drops everything while the static debug flag is false.
 * One static lock, shared by every instance, covers both the timestamp formatting and the write.
 */
package com.valdedex.geofence_sdk.log;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat") public class OutputLogger {
    
    // Log levels
    public static final int TRACE = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4;

    /**
     * Indexed by the level constants above, so TRACE maps to VERBOSE and a level must stay within
     * 0 to 4.
     */
    private static final int android_level_map[] = {
            Log.VERBOSE,
            Log.DEBUG,
            Log.INFO,
            Log.WARN,
            Log.ERROR
    };
    
    private static final String blank_padding = " ";
    private static final String R1_TAG = "R1SDK";
    private static Object outputLock = new Object();
    public static final String level_strings[] = {"TRACE ", "DEBUG ", "INFO  ", "WARN  ", "ERROR "};
    private static boolean IsDebugMode = true;

    private String mClassname;
    private SimpleDateFormat tsf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public OutputLogger(String classname) {
        mClassname = classname;
    }

    public void trace(String msg) {
        doLog(msg,TRACE);
    }

    public void debug(String msg) {
        doLog(msg,DEBUG);
    }
    
    public void info(String msg) {
        doLog(msg,INFO);
    }
    
    public void warn(String msg) {
        doLog(msg,WARN);
    }
    
    public void error(String msg) {
        doLog(msg,ERROR);
    }

    private void doLog(String msg,int level) {
        
        if(IsDebugMode == false){
            return;
        }

        Date now = new Date();
        String ts = "";
        String padding = "";

        synchronized (outputLock) {
            // SimpleDateFormat is not thread-safe, so a logger used from several threads formats
            // under the lock.
            ts = tsf.format(now);
        }

        // Padding is non-empty only for an empty name, which gets one space; any longer name gets
        // none.
        if(mClassname.length() < blank_padding.length()) {
            padding = blank_padding.substring(mClassname.length());
        }
        
        // Three zeros follow the milliseconds, so a stamp ending .123 reads .123000.
        String completeMsg = new StringBuilder()
            .append(level_strings[level])
            .append(ts)
            .append("000 | ")
            .append("[")
            .append(Thread.currentThread().getId())
            .append("] ")
            .append(padding)
            .append(" | ")
            .append(msg)
            .toString();
                
        synchronized(outputLock) {
            Log.println(
                android_level_map[level],
                R1_TAG + "|" + mClassname,
                completeMsg);
        }
    }
}
