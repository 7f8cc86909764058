/*
 * Maps one ad unit's campaign files onto folders under the app's private files directory and
 * answers questions about them: which campaigns have files, whether every file of a campaign is
 * there, and which files are present or still to fetch. Every method turns a file URL into a local
 * name the same way, through fileName, so checks and download targets always agree. Nothing here
 * writes files; it only builds Downloader items for them. update prunes campaign folders that a
 * newer sync no longer lists.
 */
package io.presage.utils;

import android.content.Context;

import io.presage.core.Downloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The campaign files of one ad unit on disk: files/presage/<ad unit>/<campaign>/<file name>,
 * the file name being the last part of the file's URL.
 */
public class AdCacheManager {
    private static final String TAG = AdCacheManager.class.getSimpleName();

    private final File adUnitDir;

    public AdCacheManager(Context context, String adUnitId) {
        // String.valueOf makes a null ad unit id the folder name "null" instead of throwing.
        adUnitDir = new File(new File(context.getFilesDir(), "presage"), String.valueOf(adUnitId));
    }

    public File getCampaignDir(String campaignId) {
        return new File(adUnitDir, campaignId);
    }

    /** The campaigns that have files on disk. */
    public ArrayList<String> getCachedCampaigns() {
        ArrayList<String> campaigns = new ArrayList<String>();
        // listFiles gives null while the unit folder does not exist, which yields an empty list.
        File[] dirs = adUnitDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                String[] files = dir.list();
                // An empty campaign folder does not count as cached.
                if (files != null && files.length > 0) {
                    campaigns.add(dir.getName());
                }
            }
        }
        return campaigns;
    }

    /** The campaign's folder, or null while it has none. */
    public String getCampaignPath(String campaignId) {
        File dir = getCampaignDir(campaignId);
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    /** The local file names of a campaign's file URLs. */
    public List<String> getLocalPaths(List<String> entries) {
        List<String> paths = new ArrayList<String>();
        for (String url : entries) {
            paths.add(fileName(url));
        }
        return paths;
    }

    /** True when the campaign has files and all of them are on disk. */
    public boolean isCampaignCached(String campaignId, List<String> paths) {
        File dir = getCampaignDir(campaignId);
        for (String path : paths) {
            if (!new File(dir, path).isFile()) {
                return false;
            }
        }
        // Reached only when no file is missing; an empty path list still gives false, so a
        // campaign without files is never cached.
        return !paths.isEmpty();
    }

    /**
     * The campaign's files in absPath that are on disk, or, with missing, those that are not.
     */
    public List<Downloader.Item> getCachedFiles(List<String> entries, String campaignId,
            String absPath, boolean missing) {
        List<Downloader.Item> items = new ArrayList<Downloader.Item>();
        for (String url : entries) {
            String name = fileName(url);
            // Keeps a file when its on-disk state differs from missing. For example, with entries
            // .../x.mp4 and .../y.png and only x.mp4 on disk, missing false gives [x.mp4] and
            // missing true gives [y.png].
            if (new File(absPath, name).isFile() != missing) {
                items.add(new Downloader.Item(url, absPath, name));
            }
        }
        Logger.debug(TAG, campaignId + ": " + items.size() + (missing ? " files to fetch" : " files cached"));
        return items;
    }

    /** Removes the campaigns that the latest sync no longer lists. */
    public void update(Map<String, List<String>> allEntries) {
        File[] dirs = adUnitDir.listFiles();
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (!allEntries.containsKey(dir.getName())) {
                File[] files = dir.listFiles();
                // File.delete removes a directory only when it is empty, so the campaign's files
                // go first; this goes one level deep.
                for (int i = 0; files != null && i < files.length; i++) {
                    files[i].delete();
                }
                dir.delete();
            }
        }
    }

    private static String fileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
