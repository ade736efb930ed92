package de.obvetec.forms.data.file;

import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.TreeNodeFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File implementation of a node factory. Uses files and directories to provide
 * a file system "tree". The root factory is prepared with a startup directory
 * (given in construction).
 * <p>
 * Tree nodes are {@link ExtendedFileOption}s, which are constructed with the path
 * as value and the file name as label. Directories that cannot be listed have
 * no child nodes.
 * <p>
 * For the root node, there are two possibilities.
 * <p>The first is to construct with showRoot set to true. This way
 * the root directory is shown itself.
 * <p>The second is to construct with showRoot set to false. Then the root
 * directory is only shown within the path of the items below.
 * <p>If no root directory is given, the active devices are listed as root items.
 * 
 * @see ExtendedFileOption
 */
public class FileNodeFactory implements TreeNodeFactory {
	private final File root;
	private final FileFilter hiddenFilter;
	private boolean showRoot = false;

	/**
	 * Constructor for file tree node factory. If show root is set to true,
	 * the root directory is shown as root node of the tree. Otherwise the
	 * subdirectories of the root directory are shown as root nodes.
	 * <p>
	 * If the root directory is null, the active devices (i.e. a: c: d: etc.)
	 * are shown.
	 * <p>
	 * Unless showHidden is set, hidden files are not shown. Only visible files and directories
	 * are shown in node list then.
	 * 
	 * @param root root path for tree factory
	 * @param showRoot flag, if root itself is shown as root node
	 * @param showHidden flag, if hidden files and directories are shown
	 */
	FileNodeFactory(File root, boolean showRoot, boolean showHidden) {
		// A non-null root must be an existing directory. A null root makes the file system roots
		// the top level.
		if ((root != null) && (!root.isDirectory())) {
			throw new IllegalArgumentException("root is not a directory");
		}
		this.root = root;
		this.showRoot = showRoot;
		// With hidden entries shown no filter is used. Otherwise the filter is built with false
		// and rejects hidden entries.
		this.hiddenFilter = showHidden ? null : new HiddenFilter(showHidden);
	}
	
	@Override
	public Option getNode(String value) {
		if (value == null) {
			return null;
		}
		File file = new File(value);
		// Paths outside the root resolve to no node.
		if (!isWithinRoot(file)) {
			return null;
		}
		return createOption(file);
	}

	/**
	 * Same canonical prefix test as in FileListFactory: ".." and links are resolved, and "/data"
	 * does not match "/database". Any path counts as within when there is no root.
	 */
	private boolean isWithinRoot(File file) {
		if (root == null) {
			return true;
		}
		try {
			String rootPath = root.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			return filePath.equals(rootPath) || filePath.startsWith(rootPrefix);
		} catch (IOException e) {
			return false;
		}
	}

	private Option createOption(File child) {
		return new ExtendedFileOption(child);
	}

	@Override
	public List<Option> getRootNodes() {
		if (root != null) {
			if (showRoot) {
				ArrayList<Option> rootList = new ArrayList<Option>();
				rootList.add(createOption(root));
				return rootList;
			}
			// Without showRoot the root's children form the top level, and the root itself never
			// appears as a node.
			return getChildNodes(root);
		} 
		return DeviceListFactory.getActiveDevices();
	}

	@Override
	public List<Option> getChildNodes(Option node) {
		File dir = getOptionFile(node);
		if (!isWithinRoot(dir)) {
			return new ArrayList<Option>(0);
		}
		return getChildNodes(dir);
	}

	private File getOptionFile(Option node) {
		// Nodes created here are ExtendedFileOption, not FileOption, so they are resolved through
		// their value, which is the path.
		return (node instanceof FileOption) ? ((FileOption)node).getFile() : new File(node.getValue());
	}

	private List<Option> getChildNodes(File dir) {
		// listFiles returns null for an unreadable directory, which gives no children.
		File[] childs = hiddenFilter == null ? dir.listFiles() : dir.listFiles(hiddenFilter);
		if (childs == null) {
			return new ArrayList<Option>(0);
		}

		List<Option> childNodes = new ArrayList<Option>(childs.length);
		for (File child : childs) {
			childNodes.add(createOption(child));
		}
		return childNodes;
	}

	@Override
	public boolean isLeaf(Option node) {
		File file = getOptionFile(node);
		if (!isWithinRoot(file)) {
			// Nodes outside the root are treated as leaves so they are never expanded.
			return true;
		}
		return (!file.isDirectory());
	}

	@Override
	public boolean hasChildNodes(Option node) {
		File file = getOptionFile(node);
		if (!isWithinRoot(file) || !file.isDirectory()) {
			return false;
		}
		
		File childList[] = hiddenFilter == null ? file.listFiles() : file.listFiles(hiddenFilter);
		// Lists the directory, so a null or empty listing means no children.
		return ((childList != null) && (childList.length > 0));
	}

	@Override
	public Option getParentNode(Option childNode) {
		if (childNode == null) {
			return null;
		}

		File file = getOptionFile(childNode);
		// With showRoot the root is the top node and has no parent. File.equals compares paths,
		// not canonical forms.
		if (showRoot && file.equals(root)) {
			return null; // no parent at root
		}
		
		File parent = file.getParentFile();
		// Without showRoot the root is not a node, so a direct child of the root has no parent.
		// The parent must also lie within the root.
		if ((parent != null) && (showRoot || (!parent.equals(root))) && isWithinRoot(parent)) {
			return createOption(parent);
		}
		return null;
	}
	
	static class HiddenFilter implements FileFilter {
		private boolean showHidden;

		/**
		 * Creates a filter which filters or not according the given parameter. If set to true
		 * hidden files are accepted, if false they are filtered out.
		 * 
		 * @param showHidden hidden files are accepted or not
		 */
		public HiddenFilter(boolean showHidden) {
			this.showHidden = showHidden;
		}

		@Override
		public boolean accept(File pathname) {
			return showHidden || !pathname.isHidden();
		}
	}

}
