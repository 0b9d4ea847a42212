package com.cytenor.engine.api.search;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record SearchCheckpointEvent(
		UUID searchId,
		Instant occurredAt,
		SearchCheckpoint checkpoint) implements SearchEvent {

	private static final String[] messages = loadMessages();

	public SearchCheckpointEvent {
		searchId = Objects.requireNonNull(searchId, messages[0]);
		occurredAt = Objects.requireNonNull(occurredAt, messages[1]);
		checkpoint = Objects.requireNonNull(checkpoint, messages[2]);
	}

	// Splits the length-prefixed blob into segments and decodes each one.
	private static String[] loadMessages() {
		String[] result = new String[3];
		int count = 0;
		String blob = "`-.*\u0000]\u001dw\n|+,-\u0011G1w\u0009;\np *;\u0008E;z&;";
		int length = blob.length();
		char segmentLength = '\b';
		int offset = -1;
		while (true) {
			offset++;
			String decoded = decode(98, prepare(blob.substring(offset, offset + segmentLength)));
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
			chars[0] ^= 0x36;
		}
		return chars;
	}

	private static String decode(int keyLength, char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int keyByte = 0;
			switch (index % 7) {
				case 0:
					keyByte = 113;
					break;
				case 1:
					keyByte = 42;
					break;
				case 2:
					keyByte = 45;
					break;
				case 3:
					keyByte = 58;
					break;
				case 4:
					keyByte = 1;
					break;
				case 5:
					keyByte = 87;
					break;
				default:
					keyByte = 54;
					break;
			}
			int keyed = keyByte ^ keyLength;
			chars[index] = (char) (chars[index] ^ keyed);
		}
		return new String(chars).intern();
	}
}
