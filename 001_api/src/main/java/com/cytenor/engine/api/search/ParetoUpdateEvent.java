package com.cytenor.engine.api.search;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record ParetoUpdateEvent(
		UUID searchId,
		Instant occurredAt,
		List<SearchSolution> solutions,
		boolean replacesArchive) implements SearchEvent {

	private static final String[] messages = loadMessages();

	public ParetoUpdateEvent {
		searchId = Objects.requireNonNull(searchId, messages[0]);
		occurredAt = Objects.requireNonNull(occurredAt, messages[1]);
		solutions = List.copyOf(Objects.requireNonNull(solutions, messages[2]));
	}

	// Splits the length-prefixed blob into segments and decodes each one.
	private static String[] loadMessages() {
		String[] result = new String[3];
		int count = 0;
		String blob = "2}zT6g0%\n.{xS'}\u001c%Yo\u00092wwS!f\u0016/k";
		int length = blob.length();
		char segmentLength = '\b';
		int offset = -1;
		while (true) {
			offset++;
			String decoded = decode(97, prepare(blob.substring(offset, offset + segmentLength)));
			result[count++] = decoded;
			if ((offset += segmentLength) >= length) {
				break;
			}
			segmentLength = blob.charAt(offset);
		}
		return result;
	}

	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x18;
		}
		return chars;
	}

	private static String decode(int keyLength, char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int keyByte = 0;
			switch (index % 7) {
				case 0:
					keyByte = 32;
					break;
				case 1:
					keyByte = 121;
					break;
				case 2:
					keyByte = 122;
					break;
				case 3:
					keyByte = 71;
					break;
				case 4:
					keyByte = 52;
					break;
				case 5:
					keyByte = 110;
					break;
				default:
					keyByte = 24;
					break;
			}
			int keyed = keyByte ^ keyLength;
			chars[index] = (char) (chars[index] ^ keyed);
		}
		return new String(chars).intern();
	}
}
