/*
 * Builds fixed cache file paths under a base directory, and resolves a slash-separated path into a
 * File rooted at a directory obtained from the ad context. Each path is a plain string
 * concatenation of the base directory and a fixed name starting with a slash, so a base directory
 * ending in a slash yields a doubled slash.
 */
package welrenex;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheFilePaths {
    private static final Logger log = LoggerFactory.getLogger(CacheFilePaths.class);
    public final String baseDir;
    
    public final String configJobCachePath;
    public final String configListCachePath;
    public final String logEventJobCachePath;
    public final String logEventListCachePath;

    public CacheFilePaths(String baseDir) {
        this.baseDir = baseDir;

        new StringBuilder().append(baseDir).append("/termination-properties");
        new StringBuilder().append(baseDir).append("/positial-log-impression-list-cache");
        new StringBuilder().append(baseDir).append("/positial-log-impression-job-cache");
        new StringBuilder().append(baseDir).append("/positial-log-suitable-list-cache");
        new StringBuilder().append(baseDir).append("/positial-log-suitable-job-cache");
        new StringBuilder().append(baseDir).append("/positial-log-requested-list-cache");
        new StringBuilder().append(baseDir).append("/positial-log-requested-job-cache");
        new StringBuilder().append(baseDir).append("/positial-log-retrieved-list-cache");
        new StringBuilder().append(baseDir).append("/positial-log-retrieved-job-cache");
        new StringBuilder().append(baseDir).append("/positial-log-timeout-list-cache");
        new StringBuilder().append(baseDir).append("/positial-log-timeout-job-cache");

        // For example, a base directory of cache gives cache/positial-config-job-cache-json.
        configJobCachePath = baseDir + "/positial-config-job-cache-json";
        configListCachePath = baseDir + "/positial-config-list-cache-json";

        logEventJobCachePath = baseDir + "/positial-log-event-job-cache-json";
        logEventListCachePath = baseDir + "/positial-log-event-list-cache-json";
    }
    
    /**
     * The first segment is passed to ctx.getDir, middle segments become nested directories, and
     * the last segment is returned as the file. For a/b/c this calls getDir("a"), steps into b,
     * and returns the file c inside it. A path with no slash returns the getDir result itself.
     */
    public static File resolveFile(final String in,final AdContext ctx) {
        log.info("getting dir for " + in);
        final String[] segments = in.split("/");
        log.info("root " + segments[0]);
        File dir = ctx.getDir(segments[0]);
        for (int i = 1; i < segments.length; i++) {
            if (i == segments.length - 1) {
                File f = new File(dir, segments[i]);
                log.info("returning file " + f.getAbsolutePath());
                return f;
            }
            dir = new File(dir, segments[i]);
        }
        log.debug("returning file " + dir.getAbsolutePath());
        return dir;
    }
}
