/*
 * Reports this process's resident memory in kilobytes by scanning its /proc status file for the
 * VmRSS line. A result of -1 means the file could not be read, held no such line, or held a value
 * that did not parse.
 */
package com.netease;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AndoridMemory {
    public static int getMemoryInfo() {
        return (int) getProcessRealMemory();
    }
    public static long getProcessRealMemory() {
        String file = "/proc/" + android.os.Process.myPid() + "/status";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line) == false && line.contains("VmRSS")) {
                    String[] ss = line.split(":");
                    String vmrss = ss[1].trim();
                    // For "VmRSS:   123456 kB", the split gives "   123456 kB", the trim gives
                    // "123456 kB" and this token gives "123456".
                    vmrss = vmrss.split(" ")[0]; //KB
                    return Integer.parseInt(vmrss);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs after the early return above, so the reader is closed on
            // every path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }
}
