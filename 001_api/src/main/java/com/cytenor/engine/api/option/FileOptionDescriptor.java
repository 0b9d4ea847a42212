package com.cytenor.engine.api.option;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public record FileOptionDescriptor(
    OptionMetadata metadata,
    Path defaultValue,
    FileSelectionMode selectionMode,
    boolean mustExist,
    Set<String> allowedExtensions,
    List<OptionValidator<Path>> validators) implements OptionDescriptor<Path> {
    public FileOptionDescriptor {
        metadata = Objects.requireNonNull(metadata, messages[0]);
        defaultValue = Objects.requireNonNull(defaultValue, messages[1]).normalize();
        selectionMode = Objects.requireNonNull(selectionMode, messages[2]);
        allowedExtensions = Objects.requireNonNull(allowedExtensions, messages[3])
            .stream()
            .map(FileOptionDescriptor::normalizeExtension)
            .collect(Collectors.toUnmodifiableSet());
        validators = List.copyOf(Objects.requireNonNull(validators, messages[4]));
    }

    public FileOptionDescriptor(
        OptionMetadata metadata,
        Path defaultValue,
        FileSelectionMode selectionMode,
        boolean mustExist,
        Set<String> allowedExtensions) {
        this(
            metadata,
            defaultValue,
            selectionMode,
            mustExist,
            allowedExtensions,
            List.of());
    }

    @Override
    public Class<Path> valueType() {
        return Path.class;
    }

    @Override
    public OptionValidation validate(Object value, OptionValues currentOptions) {
        OptionValidation validation = OptionValueValidator.validate(id(), value, valueType(), validators, currentOptions);
        if (!validation.isValid()) return validation;

        Path path = (Path) value;
        if (mustExist && !Files.exists(path)) {
            return validation.combinedWith(OptionValidation.error(id(), messages[5]));
        }
        if (Files.exists(path)) {
            if (selectionMode == FileSelectionMode.FILE && !Files.isRegularFile(path)) {
                return validation.combinedWith(OptionValidation.error(id(), messages[6]));
            }
            if (selectionMode == FileSelectionMode.DIRECTORY && !Files.isDirectory(path)) {
                return validation.combinedWith(OptionValidation.error(id(), messages[6]));
            }
        }
        if (allowedExtensions.isEmpty()
            || path.getFileName() == null
            || selectionMode == FileSelectionMode.DIRECTORY) {
            return validation;
        }
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        boolean accepted = allowedExtensions.stream().anyMatch(fileName::endsWith);
        return accepted ? validation : validation.combinedWith(OptionValidation.error(id(), messages[7]));
    }

    private static String normalizeExtension(String extension) {
        String value = Objects.requireNonNull(extension, messages[8]).strip().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) throw new IllegalArgumentException(messages[9]);
        return value.startsWith("") ? value : "" + value;
    }


private static final String[] messages;

// Builds the message table from the encoded string.
static {
	String[] decoded = new String[10];
	int index = 0;
	String encoded = "5\u0003W\nNZ\u00129\u000c<\u0003E\n_W\u0012\u000e\u0007O\u001eO\r+\u0003O\u000eIO\u000f7\u0008n\u0004N^\u00119\nO\u0004]^\u0002\u001d\u001eW\u000eDH\u000f7\u0008P\n.\u0007O\u0002NZ\u00127\u0014P\u0013(\u0007W\u0003\n_\u0009=\u0015\u0003\u0005EOF=\u001eJ\u0018^ (\u0007W\u0003\nR\u0015x\u0008L\u001f\nT\u0000x\u0012K\u000e\nH\u00034\u0003@\u001fO_F3\u000fM\u000f\u001d>\u000fO\u000e\n^\u001e,\u0003M\u0018CT\u0008x\u000fPKDT\u0012x\u0007O\u0007EL\u0003<";
	int encodedLength = encoded.length();
	char ch = 8;
	int pos = -1;

	main:
	while (true) {
		int key = 0x15;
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

			encoded = "eF\u000fV\u001c\u0010WoP\u001beF\u000fV\u001c\u0010WoP[^\u0007\u0010J P\u0014GR\u0001[ \\\u0017R\u001c\u0008";
			encodedLength = encoded.length();
			ch = 9;
			pos = -1;

			key = 0x4D;
			pos = pos + 1;
			chunk = encoded.substring(pos, pos + ch);
			state = 0;
		}
	}
}

private static char[] toDecodeChars(String encoded) {
	char[] chars = encoded.toCharArray();
	if (chars.length < 2) {
		chars[0] = (char) (chars[0] ^ 0x73);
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
			mask = mask ^ 0x4d;
			break;
		case 1:
			mask = mask ^ 0x73;
			break;
		case 2:
			mask = mask ^ 0x36;
			break;
		case 3:
			mask = mask ^ 0x7e;
			break;
		case 4:
			mask = mask ^ 0x3f;
			break;
		case 5:
			mask = mask ^ 0x2e;
			break;
		default:
			mask = mask ^ 0x73;
			break;
		}

		char current = work[i];
		work[i] = (char) (current ^ mask);
	}

	return new String(chars).intern();
}

}
