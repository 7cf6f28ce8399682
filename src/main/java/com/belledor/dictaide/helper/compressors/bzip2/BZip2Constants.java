/*
 * Numeric limits shared by the BZip2 code; MAX_SELECTORS is derived from G_SIZE, giving 2 + 900000
 * / 50 = 18002.
 */
package com.belledor.dictaide.helper.compressors.bzip2;

/**
 * Constants shared by the BZip2 compressor and decompressor.
 */
interface BZip2Constants {

	int BASEBLOCKSIZE     = 100000;
	int MAX_ALPHA_SIZE    = 258;
	int MAX_CODE_LEN      = 23;
	int RUNA              = 0;
	int RUNB              = 1;
	int N_GROUPS          = 6;
	int G_SIZE            = 50;
	int N_ITERS           = 4;
	int MAX_SELECTORS     = (2 + (900000 / G_SIZE));
	int NUM_OVERSHOOT_BYTES = 20;

}
