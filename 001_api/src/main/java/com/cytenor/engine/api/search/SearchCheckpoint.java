package com.cytenor.engine.api.search;

import com.cytenor.engine.api.Validation;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public record SearchCheckpoint(
		String engineId,
		String engineVersion,
		int formatVersion,
		Instant createdAt,
		byte[] payload,
		Map<String, String> metadata) {

	private static final String[] messages = loadMessages();

	public SearchCheckpoint {
		engineId = Validation.requireId(engineId, messages[0]);
		engineVersion = Validation.requireNonBlank(engineVersion, messages[1]);
		if (formatVersion < 1) {
			throw new IllegalArgumentException(messages[2]
					);
		}
		createdAt = Objects.requireNonNull(createdAt, messages[3]
				);
		payload = Objects.requireNonNull(payload, messages[4]
				).clone();
		metadata = Map.copyOf(Objects.requireNonNull(metadata, messages[5]
				));
	}

	@Override
	public byte[] payload() {
		return payload.clone();
	}

	// Decodes two length-prefixed blobs, each with its own key, into the message table.
	private static String[] loadMessages() {
		String[] result = new String[6];
		int count = 0;
		String blob = "2F\u001e\rL{L8@\u000fNBeD8@\u001eNNo\u000e4@\u001c\u0007In\u0003'K\u0009\u001dNdM 7A\u0009\u0003F\u007fu4\\\u0008\u0007He\u0003<[\u0008\u001a\u0007iFqO\u000fNKnB\"Z[_\u00092\\\u001e\u000fSnG\u0010Z";
		int length = blob.length();
		char segmentLength = '\u0014';
		int offset = -1;
		outer: while (true) {
			int key = 69;
			offset++;
			String segment = blob.substring(offset, offset + segmentLength);
			int stage = -1;
			while (true) {
				String decoded = decode(key, prepare(segment));
				switch (stage) {
					case 0:
						result[count++] = decoded;
						if ((offset += segmentLength) < length) {
							segmentLength = blob.charAt(offset);
							break;
						}
						return result;
					default:
						result[count++] = decoded;
						if ((offset += segmentLength) < length) {
							segmentLength = blob.charAt(offset);
							continue outer;
						}
						blob = "1_\u0012\u0012XzW\u0008,[\u001f\u001fSzG ";
						length = blob.length();
						segmentLength = '\u0007';
						offset = -1;
						break;
				}
				key = 85;
				offset++;
				segment = blob.substring(offset, offset + segmentLength);
				stage = 0;
			}
		}
	}

	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x66;
		}
		return chars;
	}

	private static String decode(int keyLength, char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int keyByte = 0;
			switch (index % 7) {
				case 0:
					keyByte = 20;
					break;
				case 1:
					keyByte = 107;
					break;
				case 2:
					keyByte = 62;
					break;
				case 3:
					keyByte = 43;
					break;
				case 4:
					keyByte = 98;
					break;
				case 5:
					keyByte = 78;
					break;
				default:
					keyByte = 102;
					break;
			}
			int keyed = keyByte ^ keyLength;
			chars[index] = (char) (chars[index] ^ keyed);
		}
		return new String(chars).intern();
	}

}
