/*
 * Rebuilds the full-text index for every clip, running as a cancellable background task that
 * reports progress. It clears the index tables, loads every clip ID, then walks them in batches of
 * 100: each batch is queried as full clips and passed one by one to the text indexer. After each
 * batch, progress and a time-remaining estimate are reported. The loop stops early when the task
 * is no longer running, and the data context is disposed however the run ends.
 */
package telvabex.catdv.controlpanel.logic;

import java.util.Arrays;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.TextIndexData;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.Log;
import telvabex.util.Task;

public class RebuildTextIndexTask extends Task {
    /**
     * Passed unchanged to each batch query to choose which clip data is loaded for indexing.
     */
    private static final int fetchFlags = 230;

    /**
     * Opened in the constructor and disposed at the end of perform, so an instance serves a single
     * run.
     */
    private ServerDataContext context;

    public RebuildTextIndexTask(DbConnectionInfo dbConnInfo) {
        super("Building Index", "Building Index", true, false);
        context = new ServerDataContext(dbConnInfo, "ControlPanel", "localhost", true, 3);
        // All queries and index writes in perform run as the system user.
        context.getRepository().setCurrentUser(SUser.SYSTEM_USER, false);
    }

    @Override
    public String perform() throws Exception {
        try {

            /* First clear all existing indexes */
            updateProgress(0, "Clearing old indexes");
            TextIndexData.clearIndexTables(context);

            updateProgress(0, "Calculating index size (this may take a while)...");
            int[] clipIds = ClipData.getAllClipIDs(context);
            int numClips = clipIds.length;
            updateProgress(0, "Indexing " + numClips + " clips...");

            long start = System.currentTimeMillis();
            int batchSize = 100;
            int[] batchClipIDs = new int[batchSize];
            // The loop tests isRunning on each step, so stopping the task ends it after the
            // current clip, and perform still returns "Done".
            for (int clipIndex = 0; isRunning() && clipIndex < numClips; clipIndex++) {
                batchClipIDs[clipIndex % batchSize] = clipIds[clipIndex];
                // A batch is flushed when its slot 99 is filled or the last clip is reached; with
                // 250 clips this happens at indexes 99, 199 and 249.
                if (clipIndex % batchSize == batchSize - 1 || clipIndex == numClips - 1) {
                    // For clipIndex 249 this logs "201 to 250": 249 / 100 * 100 + 1 is 201.
                    Log.info("Indexing clips " + Math.max(clipIndex / batchSize * batchSize + 1, 1) + " to "
                            + (clipIndex + 1) + " of " + numClips);
                    if (clipIndex % batchSize != batchSize - 1) {
                        // Only the final partial batch is shortened, so the query gets no stale
                        // IDs from the previous batch; at index 249 the array becomes 50 long.
                        batchClipIDs = Arrays.copyOf(batchClipIDs, clipIndex % batchSize + 1); /* Resize the array to last batch size */
                    }
                    Log.info("Loading clips");
                    SResultSet resultSet = ClipData.performQueryByClipID(context, batchClipIDs, fetchFlags);
                    for (int i = 0; isRunning() && i < resultSet.clips.length; i++) {
                        SClip clip = resultSet.clips[i];
                        TextIndexData.indexClip(context, clip, true);
                    }

                    /* Provide a progress update to the user after each batch */
                    long elapsedMs = (System.currentTimeMillis() - start);
                    // Extrapolates linearly: 100 of 250 clips done after 20000 ms gives 250 *
                    // 20000 / 100 - 20000 = 30000 ms left.
                    long remainingMs = Math.max(numClips * elapsedMs / (clipIndex + 1) - elapsedMs, 0);
                    updateProgress(clipIndex * 100 / numClips,
                            "Indexing clip " + (clipIndex + 1) + " of " + numClips + " in " + fmtMs(elapsedMs)
                                    + " (" + fmtMs(remainingMs) + " remaining)");
                }
            }
            return "Done";
        } catch (Exception ex) {
            // Failures are not rethrown; the exception message becomes the task's result string.
            return ex.getMessage();
        } finally {
            context.dispose();
        }
    }

    /**
     * Formats milliseconds as "Xh Ym Zs", dropping leading zero units: 3725000 ms gives "1h 2m 5s"
     * and 45000 ms gives "45s". Minutes are shown whenever hours are, and seconds are always
     * shown.
     */
    private String fmtMs(long ms) {
        StringBuilder sb = new StringBuilder();
        int totalSeconds = (int) (ms / 1000);
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            sb.append(Integer.toString(hours)).append("h ");
        }
        totalSeconds -= hours * 3600;
        int mins = totalSeconds / 60;
        if (mins > 0 || hours > 0) {
            sb.append(Integer.toString(mins)).append("m ");
        }
        int secs = totalSeconds - mins * 60;
        sb.append(Integer.toString(secs)).append("s");

        return sb.toString();
    }
}
