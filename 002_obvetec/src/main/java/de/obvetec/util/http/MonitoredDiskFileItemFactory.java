package de.obvetec.util.http;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Disk file item factory that reports the progress of each uploaded file to an {@link UploadListener}.
 */
public class MonitoredDiskFileItemFactory extends DiskFileItemFactory {

	/** the listener informed about every uploaded file */
	private final UploadListener listener;

	/**
	 * @param listener the listener informed about every uploaded file
	 */
	public MonitoredDiskFileItemFactory(UploadListener listener) {
		this.listener = listener;
	}

	/**
	 * Creates the item; for a file (not a plain form field) the listener is started and told the field and file
	 * name. May throw the listener's runtime exceptions, e.g. when the upload limit is exceeded.
	 */
	@Override
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		if (isFormField)
			return super.createItem(fieldName, contentType, isFormField, fileName);
		listener.start();
		listener.setFieldName(fieldName);
		listener.setFileName(fileName);
		return new MonitoredDiskFileItem(fieldName, contentType, fileName, getSizeThreshold(), getRepository(), listener);
	}

	/**
	 * File item whose output stream reports the written bytes and its completion to the listener.
	 */
	private static class MonitoredDiskFileItem extends DiskFileItem {

		private final transient UploadListener listener;

		MonitoredDiskFileItem(String fieldName, String contentType, String fileName, int sizeThreshold,
				File repository, UploadListener listener) {
			super(fieldName, contentType, false, fileName, sizeThreshold, repository);
			this.listener = listener;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return new FilterOutputStream(super.getOutputStream()) {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
					listener.bytesRead(1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					listener.bytesRead(len);
				}

				@Override
				public void close() throws IOException {
					super.close();
					listener.done();
				}
			};
		}
	}
}
