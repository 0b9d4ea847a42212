package com.cytenor.engine.api;

import com.cytenor.engine.api.option.OptionValues;
import java.util.Objects;

public record CustomMetricDefinition(
        String id,
        String displayName,
        String expression,
        ObjectiveDirection direction,
        TargetRequirement targetRequirement,
        OptionValues parameters
) {
    public CustomMetricDefinition {
        id = Validation.requireId(id, messages[0]);
        displayName = Validation.requireNonBlank(displayName, messages[1]);
        expression = Validation.requireNonBlank(expression, messages[2]);
        direction = Objects.requireNonNull(direction, messages[3]);
        targetRequirement = Objects.requireNonNull(targetRequirement, messages[4]);
        parameters = Objects.requireNonNull(parameters, messages[5]);
    }

    private static final String[] messages;

    // Decodes the message table from two packed, length-prefixed segment strings.
    static {
        String[] _enc = new String[6];
        int _j = 0;
        String _data = "\u0012%<DRSq\u001c5;BT]q\u00184\u000c\u00159<@Q_(Q>.]X\n\u0014(?BXM\"\u0018?!\u0009\u00159=U^J8\u001e>";
        int _len = "\u0012%<DRSq\u001c5;BT]q\u00184\u000c\u00159<@Q_(Q>.]X\n\u0014(?BXM\"\u0018?!\u0009\u00159=U^J8\u001e>".length();
        int _keyPos = '\u0010';
        int _key = 86;
        boolean _secondPass = false;
        int _s = -1;
        while (true) {
            _s++;
            char[] _raw = scrambleChars(_data.substring(_s, _s + _keyPos));
            String _dec = decodeString(_key, _raw);
            _enc[_j++] = _dec;
            _s += _keyPos;
            if (_s < _len) {
                _keyPos = _data.charAt(_s);
                continue;
            }
            if (_secondPass) {
                break;
            }
            _data = "K\u007fs\u0019\u0016\u0004MZot\u0017\u0001\u0015rZpu\nO\u007fs\u001f\u001e\u0015kZlr";
            _len = "K\u007fs\u0019\u0016\u0004MZot\u0017\u0001\u0015rZpu\nO\u007fs\u001f\u001e\u0015kZlr".length();
            _keyPos = '\u0011';
            _key = 24;
            _s = -1;
            _secondPass = true;
        }
        messages = _enc;
    }

    private static char[] scrambleChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 0x7;
        return c;
    }

    private static String decodeString(int k, char[] c) {
        for (int i = 0; i < c.length; i++) {
            final int replaceValue = k;
            switch (i % 7) {
                case 0:
                    c[i] ^= replaceValue ^ 0x27;
                    break;
                case 1:
                    c[i] ^= replaceValue ^ 0x6;
                    break;
                case 2:
                    c[i] ^= replaceValue ^ 0x19;
                    break;
                case 3:
                    c[i] ^= replaceValue ^ 0x66;
                    break;
                case 4:
                    c[i] ^= replaceValue ^ 0x6B;
                    break;
                case 5:
                    c[i] ^= replaceValue ^ 0x68;
                    break;
                default:
                    c[i] ^= replaceValue ^ 0x7;
                    break;
            }
        }
        return new String(c).intern();
    }
}
