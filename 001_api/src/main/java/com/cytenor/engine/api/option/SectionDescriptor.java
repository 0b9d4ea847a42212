package com.cytenor.engine.api.option;

import java.util.List;
import java.util.Objects;

/** Descriptor for an option group. */
public record SectionDescriptor(
        OptionMetadata metadata,
        List<OptionDescriptor<?>> children)
        implements OptionDescriptor<Void> {
    /**
     * Creates a nonempty section.
     *
     * @param metadata metadata
     * @param children children
     */
    public SectionDescriptor(
            OptionMetadata metadata,
            List<OptionDescriptor<?>> children) {
        metadata = Objects.requireNonNull(
                metadata, strings[0]);
        children = List.copyOf(Objects.requireNonNull(
                children, strings[1]));
        if (children.isEmpty()) {
            throw new IllegalArgumentException(
                    strings[2]);
        }
        this.metadata = metadata;
        this.children = children;
    }

    @Override
    public Void defaultValue() {
        return null;
    }

    @Override
    public Class<Void> valueType() {
        return Void.class;
    }

    @Override
    public OptionValidation validate(
            final Object value,
            final OptionValues values) {
        return OptionValidation.valid();
    }

    private static char[] toXorChars(final String raw) {
        final char[] chars = raw.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= ')';
        }
        return chars;
    }

    private static String decodeString(
            final int keySeed, final char[] chars) {
        final int len = chars.length;
        char[] src = chars;
        final int seed = keySeed;
        for (int i = 0; i < len; i++) {
            final int key;
            switch (i % 7) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 108;
                    break;
                case 4:
                    key = 16;
                    break;
                case 5:
                    key = 26;
                    break;
                default:
                    key = 41;
                    break;
            }
            src[i] = (char) (src[i] ^ seed ^ key);
        }
        return new String(src).intern();
    }

    private static final String[] strings;
    static {
        final int rows = 3;
        final String[] table = new String[rows];
        int index = 0;
        final String encoded = "\u0014L\u000f:CLj\u0018\u0008\u001aA\u00127C_{\u0017*\u0018\u0009\u0008>DYw\u0016G[6R^jYJ\u00145SLw\u0017\u0009\u001a/\u0007A{\u0018Z\u000f{HC{YF\u000b/NBp";
        final int sz = encoded.length();
        int keySeed = 55, len = 8;
        // Each chunk is followed by the length of the next one.
        int i = -1;
        while (true) {
            i++;
            table[index++] = decodeString(
                    keySeed,
                    toXorChars(
                    encoded.substring(
                    i, i + len)));
            if ((i += len) >= sz) {
                break;
            }
            len = encoded.charAt(i);
        }
        strings = table;
    }
}
