package com.belledor.dictaide.helper.compressors;

import java.io.OutputStream;

/**
 * Abstract superclass for compressor output streams.
 */
public abstract class CompressorOutputStream extends OutputStream {

}
