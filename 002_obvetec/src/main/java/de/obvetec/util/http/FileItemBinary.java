/*
 * Exposes an uploaded commons-fileupload FileItem as a Binary, with reads and size going straight
 * to the item through a small stream provider. When the item is held in an existing disk file,
 * that file is reported as the referenced file and marked for deletion at JVM exit. clean() asks
 * the item to delete its storage.
 */
package de.obvetec.util.http;

import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.CleanableBinary;
import de.obvetec.forms.type.FileReferencingBinary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * Binary backed by an uploaded FileItem.
 *
 */
public class FileItemBinary extends Binary implements CleanableBinary, FileReferencingBinary {

    private static class FileItemStreamProvider implements Binary.StreamProvider {
        private final FileItem item;

        public FileItemStreamProvider(FileItem item) {
            this.item = item;
        }

        public InputStream getInputStream() throws IOException {
            return item.getInputStream();
        }

        public long getSize() {
            return item.getSize();
        }
    }

    private final FileItem item;

    public FileItemBinary(FileItem item) {
        super(new FileItemStreamProvider(item));
        this.item = item;

        // Items kept in memory, or items whose store file is missing, yield null, so nothing is
        // registered.
        File tmpFile = getTempFile();
        if(tmpFile != null) {
            tmpFile.deleteOnExit();
        }
    }

    public File getTempFile() {
        // check if this is a disk file item
        if (item instanceof DiskFileItem) {
            // get the DiskFileItem
            File file =  ((DiskFileItem) item).getStoreLocation();
            // check if the file exists
            if (file != null && file.exists()) {
                // return the file
                return file;
            }
        }
        return null;
    }

    /**
     * Same result as getTempFile, so callers get null for items kept in memory.
     */
    public File getReferencedFile() {
        return getTempFile();
    }

    public void clean() {
        // cleanup
        item.delete();
    }

}
