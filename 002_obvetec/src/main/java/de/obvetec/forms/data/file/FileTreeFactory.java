package de.obvetec.forms.data.file;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.RuntimeParameters;
import de.obvetec.forms.type.TreeFactory;
import de.obvetec.forms.type.TreeNodeFactory;

import java.io.File;

/**
 * File tree node factory. Has the parameters (see {@link #getParameters()}):
 * <ul>
 * 	<li><tt>root-directory</tt> the root directory (String or File) which is shown in the tree, default is
 * 		to show all active devices (i.e. A:, C:, D:, E: etc. on a pc)
 * 	<li><tt>show-root</tt> the root directory or first level filesystem structure as root item in tree,
 * 		"true" shows the root directory, "false" shows the first level filesystem structure
 * 	<li><tt>show-hidden</tt> "true" shows hidden files and directories, default is "false"
 * </ul> 
 * 
 */
public class FileTreeFactory extends TreeFactory {

	public static final String PARAM_ROOT_DIRECTORY = "root-directory";
	
	public static final String PARAM_SHOW_ROOT = "show-root";

	public static final String PARAM_SHOW_HIDDEN = "show-hidden";

	/**
	 * Generates a new node factory using the given runtime parameters.
	 * 
	 * @param parameters runtime parameters to use for node factory
	 * @param dataContext the data context with access to environment
	 * @return node factory
	 */
	@Override
	public TreeNodeFactory getNodeFactory(RuntimeParameters parameters, DataContext dataContext) {
		// A File is used as is, anything else is taken as a path through toString(). null lists
		// the file system roots.
		Object root = getParameters().getParameter(PARAM_ROOT_DIRECTORY, dataContext, null);
		File rootDir = null;
		if (root instanceof File) {
			rootDir = (File)root;
		} else if (root != null) {
			rootDir = new File(root.toString());
		}
		boolean showRoot = getParameters().getBooleanParameter(PARAM_SHOW_ROOT, dataContext, false);
		boolean showHidden = getParameters().getBooleanParameter(PARAM_SHOW_HIDDEN, dataContext, false);
		// Throws IllegalArgumentException when the given root is not an existing directory.
		return new FileNodeFactory(rootDir, showRoot, showHidden);
	}

}
