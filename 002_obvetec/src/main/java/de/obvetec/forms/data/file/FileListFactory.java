/*
 * Lists the files of a configured directory as ExtendedFileOption options and looks up single
 * options by value. getOptions reads the display flags and the value type and hands them to
 * FileOptionIterable. getOption rebuilds one option from its value and returns it only when the
 * file exists inside the configured directory.
 */
package de.obvetec.forms.data.file;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.DynamicParameters;
import de.obvetec.forms.type.ExtendedOptionIterable;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.OptionListFactory;
import de.obvetec.forms.type.RandomOptionAccess;
import de.obvetec.forms.type.RuntimeParameters;

import java.io.File;
import java.io.IOException;

/**
 * Retrieves a list of file options of a directory, matching the given selection parameters.
 * 
 */
public class FileListFactory extends OptionListFactory implements RandomOptionAccess {

	public static final String PARAM_DIRECTORY = "directory";
	public static final String PARAM_SHOW_DIRS = "show-dirs";
	public static final String PARAM_DIRS_FIRST = "directories-first";
	public static final String PARAM_SHOW_HIDDEN = "show-hidden";
	public static final String PARAM_VALUE_TYPE = "value-type";

	static final String PARAM_VALUE_TYPE_FULL_PATH = "full-path";
	static final String PARAM_VALUE_TYPE_FILENAME = "filename";

	@Override
	public ExtendedOptionIterable<? extends Option> getOptions(RuntimeParameters parameters, DataContext dataContext) {
		File dir = getDirectory(dataContext);
		DynamicParameters params = getParameters();
		boolean showDirs = params.getBooleanParameter(PARAM_SHOW_DIRS, dataContext, false);
		boolean directoriesFirst = params.getBooleanParameter(PARAM_DIRS_FIRST, dataContext, true);
		boolean showHidden = params.getBooleanParameter(PARAM_SHOW_HIDDEN, dataContext, false);
		// The value type defaults to "full-path"; fromParameterValue upper-cases it and turns
		// hyphens into underscores, so "full-path" becomes FULL_PATH, and a value matching no
		// constant makes valueOf throw IllegalArgumentException.
		String valueTypeStr = (String) params.getParameter(PARAM_VALUE_TYPE, dataContext, PARAM_VALUE_TYPE_FULL_PATH);
		ExtendedFileOption.ValueType valueType = ExtendedFileOption.ValueType.fromParameterValue(valueTypeStr);
		return new FileOptionIterable(dir, showDirs, directoriesFirst, showHidden, valueType, dataContext.getLocale());
	}

	/**
	 * Returns null when the parameter is missing, which makes FileOptionIterable list nothing; any
	 * value other than a File is taken as a path string.
	 */
	private File getDirectory(DataContext dataContext) {
		Object fileParam = getParameters().getParameter(PARAM_DIRECTORY, dataContext, null);
		if (fileParam == null) {
			return null;
		}
		if (fileParam instanceof File) {
			return (File)fileParam;
		}
		return new File(fileParam.toString());
	}

	@Override
	public Option getOption(String optionValue, DataContext dataContext) {
		if (optionValue != null) {
			File dir = getDirectory(dataContext);
			String valueTypeStr = (String) getParameters().getParameter(PARAM_VALUE_TYPE, dataContext, PARAM_VALUE_TYPE_FULL_PATH);
			ExtendedFileOption.ValueType valueType = ExtendedFileOption.ValueType.fromParameterValue(valueTypeStr);
			// Filename values are resolved against the configured directory.
			File file = valueType == ExtendedFileOption.ValueType.FILENAME && dir != null ? new File(dir, optionValue) : new File(optionValue);
			// Containment is checked before existence; with no directory configured, any existing
			// path is accepted.
			if (isWithinDirectory(file, dir) && file.exists()) {
				return new ExtendedFileOption(file, valueType);
			}
		}
		return null;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The appended
	 * separator keeps directory "/data/in" from matching "/data/inbox/x", while the directory
	 * itself still matches by equality. An IOException while resolving counts as outside.
	 */
	private static boolean isWithinDirectory(File file, File dir) {
		if (dir == null) {
			return true;
		}
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.equals(dirPath) || filePath.startsWith(dirPrefix);
		} catch (IOException e) {
			return false;
		}
	}

}
