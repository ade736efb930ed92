/*
 * Treats text as a local file path: a non-empty string becomes a LocalFileBinary for that path,
 * and only such binaries turn back into their path string. Other Binary types give null.
 */
package de.obvetec.forms.converter;

import de.obvetec.forms.type.Binary;
import de.obvetec.forms.validator.ValidatorException;
import de.obvetec.util.Strings;

import java.io.File;
import java.util.Locale;

/**
 * converts a Binary value to a String by interpreting it as file path.
 */
public class BinaryToStringConverter implements ComponentConverter<Binary,String> {

    public String convertToOutput(Binary value, Locale locale) {
        if (value instanceof BinaryToFileConverter.LocalFileBinary) {
            File file = ((BinaryToFileConverter.LocalFileBinary)value).getFile();
            return file == null ? null : file.getPath();
        } else {
            return null;
        }
    }

    public Binary convertToValue(String outputValue, Locale locale) throws ValidatorException {
        // Empty input maps to null rather than to an empty binary, unlike BinaryToFileConverter,
        // which wraps a null file.
        if (Strings.isEmpty(outputValue)) {
            return null;
        } else {
            return new BinaryToFileConverter.LocalFileBinary(new File(outputValue));
        }
    }

}
