package com.belledor.dictaide.helper.compressors;

import java.io.InputStream;

/**
 * Subclasses of this class wrap a given {@link java.io.InputStream} and
 * uncompress its content on the fly.
 * 
 * <p>They keep track of the number of bytes that have been read from
 * the stream so far.</p>
 *
 */
public abstract class CompressorInputStream extends InputStream {

	private long bytesRead = 0;

	/**
	 * Increments the counter of already read bytes.
	 * Doesn't increment if the EOF has been hit (read == -1)
	 *
	 * @param read	the number of bytes read
	 */
	protected void count(int read) {
		// Widening keeps -1 as -1, so end of stream is still skipped by the long overload.
		count((long) read);
	}

	/**
	 * Increments the counter of already read bytes.
	 * Doesn't increment if the EOF has been hit (read == -1)
	 *
	 * @param read	the number of bytes read
	 */
	protected void count(long read) {
		if (read != -1) {
			bytesRead += read;
		}
	}

	/**
	 * Takes back bytes a subclass pushed back, so the total counts only bytes actually consumed.
	 */
	protected void pushedBackBytes(long pushedBack) {
		bytesRead -= pushedBack;
	}

	/**
	 * Returns the current number of bytes read from this stream.
	 * @return the number of read bytes
	 * @deprecated this method may yield wrong results for large
	 * archives, use #getBytesRead instead
	 */
	@Deprecated
	public int getCount() {
		// Truncates to int, so totals above 2^31-1 wrap to wrong values.
		return (int) bytesRead;
	}
	/**
	 * Returns the current number of bytes read from this stream.
	 * @return the number of read bytes
	 */
	public long getBytesRead() {
		return bytesRead;
	}
}
