/*
 * Lists the entries of one directory as ExtendedFileOption objects and lets them be reordered by
 * name, size or last modification. The entries are read once, at construction. loadFiles splits
 * them into up to two arrays according to the show-dirs and directories-first flags. orderBy sorts
 * these arrays in place, and each iterator walks the first array and then the second, so a sort
 * affects iterators created afterwards.
 */
package de.obvetec.forms.data.file;

import de.obvetec.forms.type.ExtendedOptionIterable;
import de.obvetec.forms.type.SortableOptionIterable;
import de.obvetec.util.Strings;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FileOptionIterable implements ExtendedOptionIterable<ExtendedFileOption>, SortableOptionIterable {

	private final File dir;
	private Locale locale;
	private final FileNodeFactory.HiddenFilter hiddenFilter;
	private File[] files;
	private final boolean showDirs;
	private final boolean dirFirst;
	private ExtendedFileOption.ValueType valueType;
	/**
	 * Non-null only when directories are shown first: files then holds the directories and this
	 * array the plain files, which keeps the two groups apart when sorting.
	 */
	private File[] filesOnly;

	static final List<String> SORTABLE_FIELDS = Arrays.asList(
			ExtendedFileOption.FIELD_NAME,
			ExtendedFileOption.FIELD_SIZE,
			ExtendedFileOption.FIELD_LAST_MODIFIED);

	public FileOptionIterable(File dir, boolean showDirs, boolean dirFirst, boolean showHidden,
			ExtendedFileOption.ValueType valueType, Locale locale) {
		this.dir = dir;
		this.showDirs = showDirs;
		this.dirFirst = dirFirst;
		this.hiddenFilter = showHidden ? null : new FileNodeFactory.HiddenFilter(showHidden);
		this.valueType = valueType;
		loadFiles();
		this.locale = locale;
	}

	private void loadFiles()
	{
		File[] allFiles;
		// A null directory, a path that is not a directory, or one that listFiles cannot read all
		// give an empty listing instead of an error.
		if ((dir == null) || (!dir.isDirectory())) {
			allFiles = new File[0];
		} else {
			if (hiddenFilter == null) {
				allFiles = dir.listFiles();
			} else {
				allFiles = dir.listFiles(hiddenFilter);
			}
			if (allFiles == null) {
				allFiles = new File[0]; // directory could not be read
			}
		}
		// Example with entries "a" (a directory), "b.txt" and "c.txt": with both flags set, files
		// is [a] and filesOnly is [b.txt, c.txt]. With show-dirs alone, files keeps all three in
		// listing order and filesOnly is null. Without show-dirs, files is [b.txt, c.txt] and the
		// directory is dropped.
		boolean needSeparateDirs = showDirs && dirFirst;
		List<File> dirList = needSeparateDirs ? new ArrayList<File>(allFiles.length) : null;
		List<File> fileList = new ArrayList<File>(allFiles.length);
		for (File file : allFiles) {
			if (!file.isDirectory()) {
				fileList.add(file);
			} else if (needSeparateDirs) {
				dirList.add(file);
			}
		}
		filesOnly = fileList.toArray(new File[fileList.size()]);
		if (showDirs) {
			if (dirFirst) {
				files = dirList.toArray(new File[dirList.size()]);
			} else {
				files = allFiles;
				filesOnly = null;
			}
		} else {
			files = filesOnly;
			filesOnly = null;
		}
	}

	@Override
	public List<String> getAdditionalFieldNames() {
		return ExtendedFileOption.ALL_FIELDS;
	}

	@Override
	public String getFieldLabel(String fieldName, Locale locale) {
		return ExtendedFileOption.getLabel(fieldName, locale);
	}

	@Override
	public String getFieldLabelAbbr(String fieldName, Locale locale) {
		return null;
	}

	@Override
	public Iterator<ExtendedFileOption> iterator() {
		return new FileOptionIterator(files, filesOnly, valueType);
	}

	private static class FileOptionIterator implements Iterator<ExtendedFileOption> {
		private final File[] files;
		private final File[] secondFiles;
		private final ExtendedFileOption.ValueType valueType;
		private final int firstLength;
		private int length;
		private int index;
		
		/**
		 * The total length covers both arrays; secondFiles is null unless directories come first,
		 * and then only the first array counts.
		 */
		public FileOptionIterator(File[] files, File[] secondFiles, ExtendedFileOption.ValueType valueType) {
			this.files = files;
			this.secondFiles = secondFiles;
			this.valueType = valueType;
			firstLength = files.length;
			length = files.length;
			if (secondFiles != null) {
				length += secondFiles.length;
			}
			index = 0;
		}
		
		@Override
		public boolean hasNext() {
			return index < length;
		}

		/**
		 * Indexes below firstLength read the first array; later ones read the second, shifted by
		 * firstLength. With files [a] and secondFiles [b.txt, c.txt], indexes 0, 1 and 2 give a,
		 * b.txt and c.txt. Each call creates a new option object.
		 */
		@Override
		public ExtendedFileOption next() {
			if (index < firstLength)
			{
				return new ExtendedFileOption(files[index++], valueType);
			}
			return new ExtendedFileOption(secondFiles[index++ - firstLength], valueType);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not allowed");
		}
		
	}

	@Override
	public List<String> getSortableFieldNames() {
		return SORTABLE_FIELDS;
	}

	@Override
	public void orderBy(String fieldName, boolean ascending) {
		Comparator<File> comparator = null;
		if (ExtendedFileOption.FIELD_NAME.equals(fieldName)) {
			// compare filename only (since files could vary in capitalization,
			// compare strings in natural sorting order; ignore the difference in
			// capitalization)
			final Collator collator = locale == null ? Collator.getInstance() : Collator.getInstance(locale);
			// SECONDARY strength ignores case differences but still separates accents, so "Report"
			// and "report" compare as equal.
			collator.setStrength(Collator.SECONDARY);
			comparator = new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return Strings.compare(o1.getName(), o2.getName(), collator);
				}
			};
		} else if (ExtendedFileOption.FIELD_SIZE.equals(fieldName)) {
			// compare length of files
			comparator = new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					long value1 = o1.length(); 
					long value2 = o2.length(); 
					// Explicit comparisons avoid subtracting the longs and casting to int, which
					// could overflow and flip the sign.
					return (value1 < value2) ? -1 : ((value1 == value2) ? 0 : 1);
				}
			};
		} else if (ExtendedFileOption.FIELD_LAST_MODIFIED.equals(fieldName)) {
			// compare last modified date and time of files
			comparator = new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					long value1 = o1.lastModified(); 
					long value2 = o2.lastModified(); 
					return (value1 < value2) ? -1 : ((value1 == value2) ? 0 : 1);
				}
			};
		}
		if (comparator == null) {
			return; // unknown field name
		}
		if (!ascending) {
			comparator = Collections.reverseOrder(comparator);
		}
		// Both arrays are sorted with the same comparator but separately, so directories listed
		// first stay ahead of the files whatever the order.
		Arrays.sort(files, comparator);
		if (filesOnly != null) {
			Arrays.sort(filesOnly, comparator);
		}
	}

	@Override
	public String getDefaultOrder() {
		return ExtendedFileOption.FIELD_NAME;
	}

	@Override
	public boolean isDefaultOrderAscending() {
		return true;
	}

}
