package com.cytenor.engine.api.option;

import com.cytenor.engine.api.Validation;
import java.util.Objects;

public record OptionMetadata(String id, String label, String description, OptionVisibility visibility, OptionCondition visibleWhen, OptionCondition enabledWhen, boolean restartRequired) {
    public OptionMetadata {
        id = Validation.requireId(id, messages[0]);
        label = Validation.requireNonBlank(label, messages[1]);
        description = Validation.requireNonBlank(description, messages[2]);
        visibility = Objects.requireNonNull(visibility, messages[3]);
        visibleWhen = Objects.requireNonNull(visibleWhen, messages[4]);
        enabledWhen = Objects.requireNonNull(enabledWhen, messages[5]);
    }

    public static OptionMetadata basic(String id, String label, String description) {
        return new OptionMetadata(id, label, description, OptionVisibility.BASIC, OptionCondition.always(), OptionCondition.always(), false);
    }

    public static OptionMetadata advanced(String id, String label, String description) {
        return new OptionMetadata(id, label, description, OptionVisibility.ADVANCED, OptionCondition.always(), OptionCondition.always(), false);
    }


private static final String[] messages;

// Builds the message table from the encoded string.
static {
	String[] decoded = new String[6];
	int index = 0;
	String encoded = "/\u000bw\u001e%A3)\u001f\u0005,\u001aa\u0012&\u000b$\u001ep\u00148Fc4\u0012l\u0019\n6\u0012p\u001e(F\u007f)\u000fz";
	int encodedLength = encoded.length();
	char ch = 9;
	int pos = -1;

	main:
	while (true) {
		int key = 0x25;
		pos = pos + 1;
		String chunk = encoded.substring(pos, pos + ch);
		int state = -1;

		while (true) {
			int previousState = state;
			String value = decryptString(key, toDecodeChars(chunk));

			switch (state) {
			case 0:
				decoded[index] = value;
				index = index + 1;

				pos = pos + ch;
				if (pos < encodedLength) {
					ch = encoded.charAt(pos);
					pos = pos + 1;
					chunk = encoded.substring(pos, pos + ch);
					continue;
				}

				messages = decoded;
				break main;
			}

			decoded[index] = value;
			index = index + 1;

			pos = pos + ch;
			if (pos < encodedLength) {
				ch = encoded.charAt(pos);
				break;
			}

			encoded = "\u00104V8\u000eeP15@?\u000b\u00033D3\u0000lQ15@?";
			encodedLength = encoded.length();
			ch = 11;
			pos = -1;

			key = 0x03;
			pos = pos + 1;
			chunk = encoded.substring(pos, pos + ch);
			state = 0;
		}
	}
}

private static char[] toDecodeChars(String encoded) {
	char[] chars = encoded.toCharArray();
	if (chars.length < 2) {
		chars[0] = (char) (chars[0] ^ 0x36);
	}
	return chars;
}

private static String decryptString(int key, char[] chars) {
	int length = chars.length;

	for (int index = 0; length > index; index = index + 1) {
		char[] work = chars;
		int i = index;

		int mask = key;
		switch (index % 7) {
		case 0:
			mask = mask ^ 0x65;
			break;
		case 1:
			mask = mask ^ 0x5e;
			break;
		case 2:
			mask = mask ^ 0x26;
			break;
		case 3:
			mask = mask ^ 0x52;
			break;
		case 4:
			mask = mask ^ 0x6f;
			break;
		case 5:
			mask = mask ^ 0xa;
			break;
		default:
			mask = mask ^ 0x36;
			break;
		}

		char current = work[i];
		work[i] = (char) (current ^ mask);
	}

	return new String(chars).intern();
}

}
