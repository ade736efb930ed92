/*
 * Maps between form Binary values and java.io.File in both directions by wrapping a file in the
 * nested LocalFileBinary, whose content is read through FileStreamProvider. convertToOutput only
 * unwraps binaries built by this wrapper, and any other Binary yields null.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.FileReferencingBinary;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * converts binary to java file
 * 
 *
 */
public class BinaryToFileConverter implements ComponentConverter<Binary,File> {
    
    public File convertToOutput(Binary value, Locale locale) {
        if (value instanceof LocalFileBinary) {
            // Returns the wrapped file as is, which is null when the binary was built from a null
            // file.
            return ((LocalFileBinary)value).file;
        } else {
            return null;
        }
    }

    public Binary convertToValue(File outputValue, Locale locale) throws ValidatorException {
        // A null file still produces a non-null binary; callers see it as empty through isEmpty
        // instead of receiving null.
        return new LocalFileBinary(outputValue == null ? null : outputValue);
    }
    
    static class LocalFileBinary extends Binary implements FileReferencingBinary {
        
        private final File file;
        
        public LocalFileBinary(File file) {
            super(new FileStreamProvider(file));
            // Name and content type are only set when a file is given; for a null file they keep
            // the Binary defaults.
            if (file != null) {
                setName(file.getName());
                String mimeType = MimeType.resolveMimeType(file);
                setContentType(mimeType);
            }
            this.file = file;
        }
        
        @Override
        public boolean isEmpty() {
            // Counts as empty for a null file and also for a path that does not exist or names a
            // directory.
            return file == null || !file.isFile();
        }
        
        File getFile() {
            return file;
        }
        
        public File getReferencedFile() {
            return file;
        }
        
    }
    
    
    public static class FileStreamProvider implements Binary.StreamProvider {

        private final File file;
        
        public FileStreamProvider(File file) {
            this.file = file;
        }
        
        /**
         * Opens a new stream on each call, and the caller must close it.
         */
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }

        public long getSize() {
            if (file == null) {
                return 0l;
            } else {
                return file.length();
            }
        }
        
    }

}
