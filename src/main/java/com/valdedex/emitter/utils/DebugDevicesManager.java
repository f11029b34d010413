/*
 * Decides whether an advertising id belongs to a debug device listed in the r1DebugDevices asset.
 * The class is a single shared instance. init marks it inited and fills allowedDevices from the
 * file, and isAllowed answers from that set. Before init, or when no file is found, the set is
 * empty, so isAllowed returns false for every id. A listed line equal to superDevice makes
 * isAllowed return true for any id, even null.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

public class DebugDevicesManager {
    private boolean inited;
    private boolean alwaysAllowed;
    private HashSet<String> allowedDevices = new HashSet<String>();
    private static DebugDevicesManager instance = new DebugDevicesManager();
    /**
     * Matched against trimmed lines of the asset file. Its presence sets alwaysAllowed.
     */
    private static final String superDevice = "12345678-1234-1234-1234-123456789012";

    private DebugDevicesManager() {

    }

    public static DebugDevicesManager getInstance() {
        return instance;
    }

    private void loadAllowedDevices(Context context) {
        BufferedReader reader = null;
        if (context!=null) {
            try {
                InputStream inputStream = null;
                // The asset root is checked first. The www folder is used only when the root has
                // no such file.
                if (Arrays.asList(context.getResources().getAssets().list("")).contains("r1DebugDevices")) {
                    inputStream = context.getAssets().open("r1DebugDevices");
                } else if (Arrays.asList(context.getResources().getAssets().list("www")).contains("r1DebugDevices")) {
                    inputStream = context.getAssets().open("www/r1DebugDevices");
                }

                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String readedStr = null;
                    int index = 0;
                    while ((readedStr = reader.readLine()) != null) {
                        readedStr = readedStr.trim();
                        if (!TextUtils.isEmpty(readedStr)) {
                            allowedDevices.add(readedStr);
                            if (superDevice.equals(readedStr)) {
                                alwaysAllowed = true;
                            }
                        }
                        // index counts every line read, blank ones included. It breaks once it
                        // passes 200, so at most 201 lines are read and later entries are ignored.
                        if (++index > 200) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // Entries added before a read failure are kept, and inited stays true.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }


    public boolean isAllowed(String advertisingId) {
        // This is checked before the empty test, so with the superDevice line present even a null
        // or empty id is allowed.
        if (alwaysAllowed) {
            return true;
        }

        if (TextUtils.isEmpty(advertisingId)) {
            return false;
        }

        // Exact, case-sensitive match against the trimmed lines.
        return allowedDevices.contains(advertisingId);
    }

    public boolean isInited() {
        return inited;
    }

    public void init(Context context) {
        // inited becomes true even when context is null or no asset exists. Calling init again
        // adds lines to the same set without clearing it.
        inited = true;
        loadAllowedDevices(context);
    }
 }
