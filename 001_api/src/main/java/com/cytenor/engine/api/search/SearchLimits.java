package com.cytenor.engine.api.search;

/**
 * Source-data solver envelope.
 */
public record SearchLimits(long maximumRows, int maximumInputVariables) {
	private static final String[] strings;

	static {
		String[] decoded = new String[3];
		int count = 0;
		String data = "\u001fK7[\u0014\u00179 E8AY\u000f!\u0001^oP\u001cB$\u001dY&F\u0010\u00141&\u001fK7[\u0014\u00179;D?G\r45\u0000C.P\u0015\u0007'RG:A\rB6\u0017\n?]\n\u000b \u001b\\* \u0016K;S\n\u0007  E8AY\u000f!\u0001^o\\\u0016\u0016t\u0010Oo\\\u001c\u00055\u0006C9W";
		int length = "\u001fK7[\u0014\u00179 E8AY\u000f!\u0001^oP\u001cB$\u001dY&F\u0010\u00141&\u001fK7[\u0014\u00179;D?G\r45\u0000C.P\u0015\u0007'RG:A\rB6\u0017\n?]\n\u000b \u001b\\* \u0016K;S\n\u0007  E8AY\u000f!\u0001^o\\\u0016\u0016t\u0010Oo\\\u001c\u00055\u0006C9W"
				.length();
		char chunkLength = '\u001c';
		int index = -1;
		// The message table is stored as length-prefixed chunks.
		while (true) {
			index++;
			decoded[count++] = decodeString(9, prepareChars(data.substring(index, index + chunkLength)));
			if ((index += chunkLength) >= length) {
				break;
			}
			chunkLength = data.charAt(index);
		}
		strings = decoded;
	}

	private static final SearchLimits UNRESTRICTED = new SearchLimits(
			Long.MAX_VALUE,
			Integer.MAX_VALUE);

	/** Creates a concrete immutable solver envelope. */
	public SearchLimits {
		if (maximumRows < 1) {
			throw new IllegalArgumentException(
					strings[0]);
		}
		if (maximumInputVariables < 1) {
			throw new IllegalArgumentException(
					strings[1]);
		}
	}

	public static SearchLimits unrestricted() {
		return UNRESTRICTED;
	}

	public static SearchLimits limited(long maximumRows, int maximumInputVariables) {
		return new SearchLimits(maximumRows, maximumInputVariables);
	}

	/**
	 * Returns the number of rows the solver may read for a dataset with the given row count.
	 */
	public long effectiveRowCount(long datasetRows) {
		if (datasetRows < 0) {
			throw new IllegalArgumentException(
					strings[2]);
		}
		return Math.min(datasetRows, maximumRows);
	}

	/** Reports whether these solver limits impose no restriction. */
	public boolean isUnrestricted() {
		return equals(UNRESTRICTED);
	}

	private static char[] prepareChars(String data) {
		char[] chars = data.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x5d;
		}
		return chars;
	}

	private static String decodeString(int key, char[] chars) {
		for (int position = 0; position < chars.length; position++) {
			int mask;
			switch (position % 7) {
				case 0:
					mask = 123;
					break;
				case 1:
					mask = 35;
					break;
				case 2:
					mask = 70;
					break;
				case 3:
					mask = 59;
					break;
				case 4:
					mask = 112;
					break;
				case 5:
					mask = 107;
					break;
				default:
					mask = 93;
					break;
			}
			chars[position] = (char) (chars[position] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
