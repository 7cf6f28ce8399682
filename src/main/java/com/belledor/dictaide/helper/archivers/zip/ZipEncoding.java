package com.belledor.dictaide.helper.archivers.zip;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An interface describing a charset encoder that can handle zip names and comments.
 */
public interface ZipEncoding {

	/**
	 * Check, whether the given string may be losslessly encoded using this
	 * encoding.
	 */
	boolean canEncode(String name);

	/**
	 * Encode a string to a byte buffer.
	 */
	ByteBuffer encode(String name) throws IOException;

	/**
	 * Decode a byte array to a string.
	 */
	String decode(byte[] data) throws IOException;
}
