package de.obvetec.forms.data.file;

import de.obvetec.forms.type.ExtendedOption;
import de.obvetec.i18n.I18n;
import de.obvetec.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Simple option for a file or directory. Contains the value and the name as label.
 * The style class is either "fe_tree_folder_img" for directories or "fe_tree_item_img"
 * for files.
 * <p>
 * The value can be specified as {@link ValueType#FILENAME filename} (only the filename with
 * extension) or as {@link ValueType#FULL_PATH full path} (optional specification
 * at construction time).
 * 
 */
public class ExtendedFileOption extends ExtendedOption {
	static enum ValueType {
		FULL_PATH, FILENAME;
		/**
		 * Maps parameter spellings to constants: "full-path" to FULL_PATH, "filename" to FILENAME.
		 * Unknown values make valueOf throw IllegalArgumentException.
		 */
		static ValueType fromParameterValue(String parameterValue) {
			parameterValue = parameterValue.toUpperCase(Locale.ROOT);
			return ValueType.valueOf(Strings.replace(parameterValue, "-", "_"));
		}
	};
	
	private final static Logger logger = Logger.getLogger(ExtendedFileOption.class);
	private final static I18n i18n = I18n.getInstance(ExtendedFileOption.class);

	public static final String FIELD_NAME = "name";
	public static final String FIELD_SIZE = "size";
	public static final String FIELD_LAST_MODIFIED = "last-modified";

	static final List<String> ALL_FIELDS = Arrays.asList(
			FIELD_NAME, FIELD_SIZE, FIELD_LAST_MODIFIED);

	private File file;

	public ExtendedFileOption(File file) {
		this(file, ValueType.FULL_PATH);
	}
	
	public ExtendedFileOption(File file, ValueType valueType) {
		// A file system root has an empty name, for example "/", so its path becomes the label.
		super(getValueForType(file, valueType), Strings.isEmpty(file.getName()) ? file.getPath() : file.getName());
		this.file = file;
	}
	
	/**
	 * FULL_PATH returns getPath(), which is relative if the File was built from a relative path.
	 */
	private static String getValueForType(File file, ValueType valueType) {
		if (valueType == ValueType.FILENAME)
		{
			return file.getName();
		}
		return file.getPath();
	}

	@Override
	public String getStyleClass() {
		return FileOption.getDefaultStyleClass(file);
	}

	/**
	 * Returns the file or directory of this option.
	 * 
	 * @return file of this option
	 */
	public File getFile() {
		return file;
	}

	@Override
	public List<String> getAdditionalFieldNames() {
		return ALL_FIELDS;
	}

	@Override
	public String getFieldLabel(String fieldName, Locale locale) {
		return getLabel(fieldName, locale);
	}

	static String getLabel(String fieldName, Locale locale) {
		// Labels come from the i18n messages keyed by the field name itself.
		return i18n.message(fieldName).toString(locale);
	}

	/**
	 * size is the byte length as a Long and last-modified a Date. java.io.File gives 0 for both
	 * when the file does not exist. Unknown names are logged and return null.
	 */
	@Override
	public Object getFieldValue(String fieldName, Locale locale) {
		if (FIELD_NAME.equals(fieldName)) {
			return file.getName();
		}
		if (FIELD_SIZE.equals(fieldName)) {
			return file.length();
		}
		if (FIELD_LAST_MODIFIED.equals(fieldName)) {
			return new Date(file.lastModified());
		}
		logger.error("unknown field name " + fieldName);
		return null;
	}

}
