/*
 * Lets the include reader check, open and locate a file, and builds a new FileResource for each
 * include path it resolves.
 */
package de.obvetec.util.xml.xinclude;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * DataResource for a file; relative include paths resolve against the file's directory.
 */
public class FileResource implements DataResource {

	private final File file;

	public FileResource(File file) {
		this.file = file;
	}

	public boolean isAvailable() {
		// A directory or a missing path counts as unavailable.
		return file.isFile();
	}

	public InputStream openStream() throws IOException {
		return new FileInputStream(file);
	}

	public URL getUrl() throws IOException {
		return file.toURI().toURL();
	}

	public DataResource navigate(String path) {
		File target = new File(path);
		// Example: "parts/a.xml" from "/forms/main.xml" gives "/forms/parts/a.xml"; for a bare
		// file name the parent is null, so the path stays relative to the working directory.
		return new FileResource(target.isAbsolute() ? target : new File(file.getParentFile(), path));
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
