package de.obvetec.forms.data.file;

import de.obvetec.forms.type.Option;
import de.obvetec.util.Strings;

import java.io.File;

/**
 * Simple option for a file or directory. Contains the value and the name as label.
 * The style class is either "fe_tree_folder_img" for directories or "fe_tree_item_img"
 * for files.
 * 
 */
class FileOption extends Option {
	private File file;

	public FileOption(File file)
	{
		// The path is the value. A root with an empty name also uses its path as the label.
		super(file.getPath(), Strings.isEmpty(file.getName()) ? file.getPath() : file.getName());
		this.file = file;
	}

	@Override
	public String getStyleClass() {
		return getDefaultStyleClass(file);
	}

	/**
	 * Checks the file system on every call. A missing file gets the item style, since
	 * isDirectory() is false for it.
	 */
	static String getDefaultStyleClass(File file) {
		if (file.isDirectory()) {
			return "fe_tree_folder_img";
		}
		return "fe_tree_item_img";
	}

	/**
	 * Returns the file or directory of this option.
	 * 
	 * @return file of this option
	 */
	File getFile() {
		return file;
	}

}
