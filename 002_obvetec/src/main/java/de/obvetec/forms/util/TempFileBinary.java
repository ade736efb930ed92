package de.obvetec.forms.util;

import de.obvetec.forms.converter.BinaryToFileConverter;
import de.obvetec.forms.type.Binary;
import de.obvetec.forms.type.CleanableBinary;
import de.obvetec.forms.type.FileReferencingBinary;
import de.obvetec.util.MimeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Binary whose content lives in a file; the stream provider and the name both come from that file.
 */
public class TempFileBinary extends Binary implements CleanableBinary, FileReferencingBinary
{
    private final File file;
    
    public TempFileBinary(String prefix) throws IOException
    {
        // Creates an empty ".tmp" file in the default temporary directory. The file field is set
        // only in the chained constructor, so deleteOnExit must come after this call.
        this(File.createTempFile(prefix, ".tmp"));
        file.deleteOnExit();
    }
    
    public TempFileBinary(File file)
    {
        super(new BinaryToFileConverter.FileStreamProvider(file));
        setName(file.getName());
        this.file = file;
    }

    @Override
    public boolean isEmpty()
    {
        // A binary counts as empty once its file is gone or is not a regular file, e.g. after
        // clean has deleted it.
        return file == null || !file.isFile();
    }
    
    public void clean()
    {
        file.delete();
    }

    public File getReferencedFile()
    {
        return file;
    }
    
    public FileOutputStream openOutputStream() throws FileNotFoundException
    {
        // Opening the stream overwrites the file from the start, replacing any earlier content.
        return new FileOutputStream(file);
    }
    
    public void resolveMimeTypeFromFile()
    {
        String mimeType = MimeType.resolveMimeType(file);
        // The unknown marker from MimeType is replaced with the generic binary type, so the
        // content type is always a concrete value.
        if ("application/x-unknown-mime-type".equals(mimeType))
        {
            mimeType = "application/octet-stream";
        }
        setContentType(mimeType);
    }
}
