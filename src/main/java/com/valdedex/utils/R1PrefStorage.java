/*
 * Keeps string tags in a private SharedPreferences file through one shared instance, which must be
 * given a Context by init before any store or lookup call. storeTag writes a tag key with either
 * "true" or a given value and commits it at once, and isTagAvailable and getTagValue read it back.
 * getTagKeys joins the stored keys into a comma list, moving any key in the predefined set into
 * tagKeyMap with its value, which getTagKeyMap then returns.
 */
package com.valdedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class R1PrefStorage {
    private static R1PrefStorage sInstance;
    private static final String TAGS_PREFERENCE_NAME = "TagsPrefs";
    private SharedPreferences mTagPrefs;
    /**
     * Filled only by getTagKeys; each key is overwritten on later calls but never removed.
     */
    private HashMap<String, String> tagKeyMap = new HashMap<String, String>();
    /**
     * Null until setPredefinedKeyValTags runs, so updatePredefinedKeyValTags needs that call
     * first.
     */
    private Set<String> preDefinedKeyValTags;

    private R1PrefStorage() {
    }

    public synchronized static R1PrefStorage getInstance() {
        if (sInstance == null) {
            sInstance = new R1PrefStorage();
        }

        return sInstance;

    }

    public void init(Context context) {
        mTagPrefs = context.getSharedPreferences(TAGS_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void storeTag(String tag) {
        SharedPreferences.Editor editor = mTagPrefs.edit();
        editor.putString(tag, "true");
        // commit writes synchronously, so a read right after this sees the tag.
        editor.commit();
    }

    public synchronized void storeTag(String tag, String value) {
        SharedPreferences.Editor editor = mTagPrefs.edit();
        editor.putString(tag, value);
        editor.commit();
    }

    public boolean isTagAvailable(String tag) {
        return mTagPrefs.contains(tag);
    }

    public String getTagValue(String tag) {
        // A missing tag returns the default, so isTagAvailable is the way to tell absence from a
        // stored empty value.
        return mTagPrefs.getString(tag, "");
    }

    private Map<String, ?> getTags() {
        return mTagPrefs.getAll();
    }

    public void updatePredefinedKeyValTags(String tag) {
        preDefinedKeyValTags.add(tag);
    }

    public void setPredefinedKeyValTags(Set<String> preDefinedSet) {
        this.preDefinedKeyValTags = preDefinedSet;
    }

    /**
     * Returns the stored tag keys as a comma-separated list. Predefined key/value
     * tags are moved into the tag key map and left out of the list.
     */
    public synchronized String getTagKeys() {
        StringBuilder sb = new StringBuilder();
        // Before init this returns an empty string instead of failing.
        if (mTagPrefs != null) {
            Map<String, ?> tags = getTags();

            if (preDefinedKeyValTags != null) {
                for (String preDefinedTag : preDefinedKeyValTags) {
                    if (tags.containsKey(preDefinedTag)) {
                        tagKeyMap.put(preDefinedTag, tags.get(preDefinedTag).toString());
                        tags.remove(preDefinedTag);
                    }
                }
            }
            ArrayList<String> tagsArray = new ArrayList<String>(tags.keySet());
            for (int i = 0; i < tagsArray.size(); i++) {
                sb.append(tagsArray.get(i));
                // Adds a comma after every key but the last: with three keys, i = 2 gives 3 - 2 =
                // 1, so the result is "a,b,c".
                if (tagsArray.size() - i != 1) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    public HashMap<String, String> getTagKeyMap() {
        return tagKeyMap;
    }
}
