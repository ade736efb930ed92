package de.obvetec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Stream helpers: copying, reading fully, writing in a background thread and writing to several
 * streams at once.
 */
public final class Streams {

	private final static Logger logger = Logger.getLogger(Streams.class);

	private Streams() {
	}

	/**
	 * Copies the input to the output, then closes both (also on failure). A null input copies
	 * nothing.
	 */
	public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
		try {
			if (in != null) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] getAsByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyAndClose(in, out);
		return out.toByteArray();
	}

	/**
	 * Wraps the stream so that writes return at once and a background thread writes the data.
	 * close() waits until all data is written and the stream is closed; a write failure of the
	 * background thread is thrown by the next write or by close().
	 */
	public static OutputStream getAsyncOutputStream(OutputStream out) {
		return new AsyncOutputStream(out);
	}

	/**
	 * Returns a stream that writes everything to all given streams.
	 */
	public static DistributionOutputStream getDistributionOutputStream(OutputStream[] outs) {
		return new DistributionOutputStream(outs);
	}

	/**
	 * Writes every byte to all its streams. A stream that fails is noted and left out from then on;
	 * the others go on. Failures are not thrown but reported by {@link #errorOccured}.
	 */
	public static class DistributionOutputStream extends OutputStream {

		private final OutputStream[] outs;
		private final boolean[] errors;

		private DistributionOutputStream(OutputStream[] outs) {
			this.outs = outs;
			this.errors = new boolean[outs.length];
		}

		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			for (int i = 0; i < outs.length; i++) {
				if (!errors[i]) {
					try {
						outs[i].write(b, off, len);
					} catch (IOException e) {
						setError(i, e);
					}
				}
			}
		}

		@Override
		public void flush() {
			for (int i = 0; i < outs.length; i++) {
				if (!errors[i]) {
					try {
						outs[i].flush();
					} catch (IOException e) {
						setError(i, e);
					}
				}
			}
		}

		/**
		 * Closes all streams, also those that failed before.
		 */
		@Override
		public void close() {
			for (int i = 0; i < outs.length; i++) {
				try {
					outs[i].close();
				} catch (IOException e) {
					setError(i, e);
				}
			}
		}

		private void setError(int index, IOException e) {
			logger.warn("writing to stream " + index + " failed: " + e.getMessage());
			errors[index] = true;
		}

		/**
		 * @param index the stream to ask for
		 * @param anyStream true to ask whether any of the streams failed
		 * @return true if the stream (or, with anyStream, any stream) failed
		 */
		public boolean errorOccured(int index, boolean anyStream) {
			if (anyStream) {
				for (boolean error : errors) {
					if (error) {
						return true;
					}
				}
				return false;
			}
			return errors[index];
		}
	}

	/**
	 * Hands the written data to a daemon thread that writes it to the wrapped stream.
	 */
	private static class AsyncOutputStream extends OutputStream implements Runnable {

		/** marks the end of the data */
		private static final byte[] END = new byte[0];

		private final OutputStream out;
		private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		private final Thread thread;
		private volatile IOException error = null;
		private boolean closed = false;

		AsyncOutputStream(OutputStream out) {
			this.out = out;
			thread = new Thread(this, "AsyncOutputStream");
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (closed) {
				throw new IOException("stream closed");
			}
			checkError();
			if (len > 0) {
				queue.add(Arrays.copyOfRange(b, off, off + len));
			}
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			queue.add(END);
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("interrupted while waiting for the writer thread");
			}
			checkError();
		}

		private void checkError() throws IOException {
			if (error != null) {
				throw error;
			}
		}

		public void run() {
			try {
				byte[] data;
				while ((data = queue.take()) != END) {
					if (error == null) {
						try {
							out.write(data);
						} catch (IOException e) {
							error = e;
						}
					}
				}
			} catch (InterruptedException e) {
				error = new InterruptedIOException("writer thread interrupted");
			}
			try {
				out.close();
			} catch (IOException e) {
				if (error == null) {
					error = e;
				}
			}
		}
	}
}
