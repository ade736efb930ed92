/*
 * Tracks the upload of one servlet request. The constructor takes the declared content length and
 * the start time, start() and bytesRead() advance the counters and state and enforce a size limit
 * shared by all instances, and error() or done() end the upload. getUploadInfo() copies the
 * current values into a getter-only UploadInfo for polling.
 */
package de.obvetec.util.http;

import de.obvetec.forms.UserException;
import de.obvetec.i18n.I18n;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Diese Klasse dient zum Ermitteln des aktuellen Status einer Dateiuploads.
 *
 */
public class UploadListener {

    private static final Logger logger = Logger.getLogger(UploadListener.class);

    private static final I18n i18n = I18n.getInstance(UploadListener.class);

    /** Snapshot of the current upload progress. */
    public static class UploadInfo {
        private long totalSize = 0;
        private long bytesRead = 0;
        private long elapsedTime = 0;
        private String status = "done";
        private String message;
        private int fileIndex = 0;

        public UploadInfo(int fileIndex, long totalSize, long bytesRead, long elapsedTime, String status, String message) {
            this.fileIndex = fileIndex;
            this.totalSize = totalSize;
            this.bytesRead = bytesRead;
            this.elapsedTime = elapsedTime;
            this.status = status;
            this.message = message;
        }

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public long getBytesRead() {
            return bytesRead;
        }

        public long getElapsedTime() {
            return elapsedTime;
        }

        /**
         * Returns false before start (state null), after done and after error.
         */
        public boolean isInProgress() {
            return "progress".equals(status) || "start".equals(status);
        }

        public int getFileIndex() {
            return fileIndex;
        }

        /**
         * Multiplies in long before dividing; for example, 512 of 2048 bytes gives 25.
         */
        public int getPercent() {
            return (int) ((bytesRead * 100) / totalSize);
        }
    }

    private long delay = 0;

    private long startTime = 0;
    private int totalToRead = 0;
    private int totalBytesRead = 0;
    /**
     * Starts at -1 so that the first start() makes the file index 0.
     */
    private int totalFiles = -1;
    private String fieldName;
    private String fileName;
    private String state;
    private String message = null;

    /**
     * Static, so it applies to every listener: a negative value disables the check, 0 forbids
     * uploads, and a positive value is a byte cap.
     */
    private static int limit = -1;

    public UploadListener(HttpServletRequest request, long debugDelay) {
        this(request);
        this.delay = debugDelay;
    }

    public UploadListener(HttpServletRequest request) {
        // The servlet API returns -1 when the length is unknown, and -1 passes any non-negative
        // limit in start().
        totalToRead = request.getContentLength();
        startTime = System.currentTimeMillis();
    }

    private void checkLimit(int size) {
        if (limit >= 0 && size > limit) {
            throw new UserException(i18n.message(limit == 0 ? "uploadForbidden" : "limitExceeded", new Object[]{limit}));
        }
    }

    public static void setUploadLimit(int uploadLimit) {
        limit = uploadLimit;
    }

    public void start() {
        totalFiles++;
        setState("start");
        // Checks the declared length up front; bytesRead() then checks the running total, which
        // also covers requests with no declared length.
        checkLimit(totalToRead);
    }

    protected void bytesRead(int bytesRead) {
        totalBytesRead += bytesRead;
        setState("progress");
        checkLimit(totalBytesRead);
        if (delay > 0) {
            // Simulate slow adaptors
            try {
                // Only the debug constructor sets a delay. The pause follows every chunk, and an
                // interrupt is logged while the upload goes on.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public void error(String message) {
        this.message = message;
        setState("error");
    }

    protected void done() {
        setState("done");
    }

    private long getDelta() {
        // Whole seconds, truncated: 2500 ms gives 2.
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    private void setState(String status) {
        state = status;
    }

    public UploadInfo getUploadInfo() {
        return new UploadInfo(totalFiles, totalToRead, totalBytesRead, getDelta(), state, message);
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFileName(String fileName) {
        // Keeps only the last path component by this platform's separator, so dir/a.txt becomes
        // a.txt on Unix.
        this.fileName = fileName == null ? null : new File (fileName).getName();
    }

    public String getFileName() {
        return fileName;
    }
}
