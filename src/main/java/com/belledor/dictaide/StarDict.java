/*
 * Looks up words in one StarDict-style dictionary named by its base path, reading the .ifo, .idx,
 * .gidx and either .dict or .dict.dz files. getExplanation binary-searches the sorted headwords
 * through getWord, which maps a word number to a .gidx offset and then to an .idx entry holding
 * the word, its data offset and its size. readDict then reads those bytes from the plain or the
 * compressed file. getExplanation closes every file before returning, so each object serves one
 * lookup. Failures are logged and saved in last_error rather than thrown.
 */
package com.belledor.dictaide;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class StarDict {

	/**
	 * Text of the latest caught exception; methods report failure through null, an empty value or
	 * 0 instead.
	 */
	public String last_error = "";
	Context context;
	StringBuilder temp;
	RandomAccessFile index;
	RandomAccessFile gIndex;
	RandomAccessFile dict;
	DictZip dz;
	/**
	 * True when a plain .dict file exists; readDict and the close step choose dict or dz by this
	 * flag.
	 */
	boolean isDict;
	ArrayList<Integer> wordList;
	String dictName;

	public StarDict(String dictName) {
		this.dictName = dictName;
		dz = null;
		index = null;
		gIndex = null;
		wordList = new ArrayList<Integer>();
		temp = new StringBuilder();

		// If any file fails to open, the later fields stay null and the error is only recorded.
		try {
			index = new RandomAccessFile(dictName + ".idx", "r");
			gIndex = new RandomAccessFile(dictName + ".gidx", "r");

			File file = new File(dictName + ".dict");
			// The uncompressed .dict is used when present; otherwise the .dict.dz file is opened.
			if (file.exists() == false) {
				isDict = false;
				dz = new DictZip(dictName + ".dict.dz");
			}
			else {
				isDict = true;
				dict = new RandomAccessFile(file, "r");
			}
		} catch (Exception E) {
			last_error = E.toString();
			Log.e("DICT", E.toString());
		}
	}

	/**
	 * Returns the headword with number wordNumber and fills location with its data offset and
	 * size; returns null when the entry can't be read.
	 */
	public String getWord(int wordNumber, Location location) {
		String word = null;
		byte[] buffer = new byte[256];
		int dataoffset = 0;
		int datasize = 0;
		int offset = 0;
		// A null location is allowed; a throwaway one is used and only the word is returned.
		if (location == null) {
			location = new Location();
		}
		try {
			// Each .gidx entry is 4 bytes, so word 3 starts at byte 12.
			gIndex.seek(wordNumber * 4);

			if (gIndex.read(buffer, 0, 4) != 4) {
				throw new Exception("Read Index Error");
			}
			// The offset is read big-endian: bytes 00 00 01 2C give 300.
			for (int i = 0; i < 4; i++) {
				offset <<= 8;
				offset |= (buffer[i] & 0xff);
			}

			index.seek(offset);
			int size = index.read(buffer,0,256);

			// An .idx entry is the UTF-8 word, a zero byte, then a 4-byte data offset and a 4-byte
			// size; with no zero byte in the bytes read, word stays null.
			for (int i = 0;i < size;i++) {
				if (buffer[i] == 0) {
					word = new String(buffer,0,i,"UTF-8");
					dataoffset = 0;
					datasize = 0;
					for (int j = i + 1;j < i + 5;j++) {
						dataoffset <<= 8;
						dataoffset |= (buffer[j] & 0xff);
					}
					for (int j = i + 5;j < i + 9;j ++) {
						datasize <<= 8;
						datasize |= (buffer[j] & 0xff);
					}
					break;
				}
			}
			location.offset = dataoffset;
			location.size = datasize;
		} catch (Exception e) {
			last_error = e.toString();
			Log.e("DICT", e.toString());
		}
		return word;
	}

	/**
	 * Returns the last headword compared and every definition whose headword equals the query,
	 * ignoring case, joined with "<br><br>".
	 */
	public String [] getExplanation(String string) {
		int min = 0;
		int max = getWordNum();
		int mid = 0;
		Location location = new Location();
		StringBuilder exp = new StringBuilder();
		String w = "";
		boolean check = false;
		while (min <= max) {
			mid = (min + max) / 2;
			w = getWord(mid, location);
			if (w == null) {
				Log.e("YADict", "Word is null" + last_error);
				// Leaves with no match, so the files are closed below and "" is returned.
				w = "";
				break;
			}
			// The search relies on the .idx entries being sorted in an order compatible with a
			// case-insensitive comparison.
			if (w.compareToIgnoreCase(string) > 0)
				max = mid - 1;
			else if (w.compareToIgnoreCase(string) < 0)
				min = mid + 1;
			else {
				check = true;
				break;
			}
		}
		// Matching entries on both sides of the hit are gathered; for entries 4, 5 and 6 all equal
		// and a hit at 5, the result is 4, 5, 6 in file order.
		if (check) {
			String str = readDict(location);
			exp.append(str);
			int next = mid + 1;
			int previous = mid - 1;
			// When previous is -1, the negative seek throws inside getWord, which then returns
			// null, so this walk stops at the first entry.
			if (getWord(previous, location) != null) {
				// The match already appended is taken out so it can be rebuilt after any earlier
				// duplicates.
				exp.delete(0, str.length());
				ArrayList<String> expList = new ArrayList<String> ();
				expList.add(str);
				// Entries with the same headword before the match are prepended
				for (; getWord(previous, location) != null && getWord(previous, location).equalsIgnoreCase(string); previous --) {
					// Each earlier duplicate goes in at the front, so walking backwards still
					// gives file order.
					expList.add(0, "<br><br>");
					expList.add(0, readDict(location));
				}
				for (String s : expList) {
					exp.append(s);
				}
			}
			if (getWord(next, location) != null) {
				// Each getWord call rewrites location, so readDict reads the entry that was just
				// compared.
				for (; getWord(next, location) != null && getWord(next, location).compareToIgnoreCase(string) == 0; next ++) {
					exp.append("<br><br>").append(readDict(location));
				}
			}
		}
		// After this the object can no longer read, which makes every StarDict single-use.
		try {
			index.close();
			gIndex.close();
			if (isDict)
				dict.close();
			else
				dz.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] {
			w,
			exp.toString(),
		};
	}

	/**
	 * Reads location.size bytes at location.offset from the plain or compressed file and decodes
	 * them as UTF-8; on a read error it returns the error text prefixed with "Error when reading
	 * data".
	 */
	private String readDict(Location location) {
		String exp = null;
		byte [] buffer = new byte[location.size];
		if (isDict) {
			try{
				dict.seek(location.offset);
			} catch (Exception e) {
				last_error = e.toString();
			}
			try {
				dict.read(buffer,0,location.size);
			} catch (IOException e) {
				exp = e.toString();
				last_error = exp;
				buffer = null;
			}
		}
		else {
			dz.seek(location.offset);
			try {
				dz.read(buffer,location.size);
			} catch (Exception e) {
				exp = e.toString();
				last_error = exp;
				buffer = null;
			}
		}
		try {
			if (buffer == null)
				exp = "Error when reading data\n" + exp;
			else
				exp = new String(buffer,"UTF-8");
		} catch (Exception e) {
			last_error = e.toString();
			e.printStackTrace();
		}
		return exp;
	}

	/**
	 * Reads the .ifo file as key=value lines and returns the wordcount value, or 0 when the key is
	 * absent or the file can't be read; lines with more than one '=' are skipped.
	 */
	public int getWordNum() {
		int num = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(dictName + ".ifo"));
			String line = br.readLine();
			String[] str;
			while (line != null) {
				str = line.split("=");
				if (str.length == 2 && str[0].equals("wordcount"))
					num = Integer.parseInt(str[1]);
				line = br.readLine();
			}
			br.close();
		} catch (IOException e) {
			last_error = e.toString();
		}
		return num;
	}
}
