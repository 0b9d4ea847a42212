package com.cytenor.engine.api.option;

import java.util.List;
import java.util.Objects;

public record IntegerOptionDescriptor(
    OptionMetadata metadata,
    Integer defaultValue,
    int minimum,
    int maximum,
    int step,
    List<OptionValidator<Integer>> validators) implements OptionDescriptor<Integer> {
    public IntegerOptionDescriptor {
        metadata = Objects.requireNonNull(metadata, messages[0]);
        defaultValue = Objects.requireNonNull(defaultValue, messages[1]);
        if (minimum > maximum || step < 1 || defaultValue < minimum || defaultValue > maximum || ((long) defaultValue - minimum) % step != 0) {
            throw new IllegalArgumentException(messages[2]);
        }
        validators = List.copyOf(Objects.requireNonNull(validators, messages[3]));
    }

    public IntegerOptionDescriptor(OptionMetadata metadata, int defaultValue, int minimum, int maximum, int step) {
        this(metadata, defaultValue, minimum, maximum, step, List.of());
    }

    @Override
    public Class<Integer> valueType() {
        return Integer.class;
    }

    @Override
    public OptionValidation validate(Object value, OptionValues currentOptions) {
        OptionValidation validation = OptionValueValidator.validate(id(), value, valueType(), validators, currentOptions);
        if (!validation.isValid()) return validation;

        int intValue = (Integer) value;
        if (intValue >= minimum && intValue <= maximum && ((long) intValue - minimum) % step == 0) {
            return validation;
        }
        return validation.combinedWith(OptionValidation.error(
            id(),
            messages[4]
                + minimum
                + messages[5]
                + maximum
                + messages[6]
                + step));
    }


private static final String[] messages;

// Builds the message table from the encoded string.
static {
	String[] decoded = new String[7];
	int index = 0;
	String encoded = "O^d<%\n`C\u000cF^v<4\u0007`tZ|($$KUf<-\u0002p\u0002Iq3&\u000e8\u0002Hd81K{P\u001bt8'\naNO0+ \u0007aG\nTZ|4%\n`MIc\u0016TZ|($KyWHd}#\u000e4@^d*$\u000ez\u0002";
	int encodedLength = encoded.length();
	char ch = 8;
	int pos = -1;

	main:
	while (true) {
		int key = 0x60;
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

			encoded = "\u000bSw0h\u000e\u000b]wt)Bn_Wit'\u0004=";
			encodedLength = encoded.length();
			ch = 5;
			pos = -1;

			key = 0x69;
			pos = pos + 1;
			chunk = encoded.substring(pos, pos + ch);
			state = 0;
		}
	}
}

private static char[] toDecodeChars(String encoded) {
	char[] chars = encoded.toCharArray();
	if (chars.length < 2) {
		chars[0] = (char) (chars[0] ^ 0x74);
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
			mask = mask ^ 0x42;
			break;
		case 1:
			mask = mask ^ 0x5b;
			break;
		case 2:
			mask = mask ^ 0x70;
			break;
		case 3:
			mask = mask ^ 0x3d;
			break;
		case 4:
			mask = mask ^ 0x21;
			break;
		case 5:
			mask = mask ^ 0xb;
			break;
		default:
			mask = mask ^ 0x74;
			break;
		}

		char current = work[i];
		work[i] = (char) (current ^ mask);
	}

	return new String(chars).intern();
}

}
