package com.cytenor.engine.api.search;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lightweight thread-safe state machine for search lifecycle states.
 */
public final class SearchStateMachine {
    private static final Map<SearchState, Set<SearchState>> TRANSITIONS;
    private final AtomicReference<SearchState> current = new AtomicReference<>(SearchState.IDLE);
    private static final String[] STRINGS;

    // Decodes the packed message strings, then builds the transition table.
    static {
        String[] strings = new String[7];
        int count = 0;
        String packed = "}J!\r\u000bp%`G?\u000f\u0009e~)X6\u000b\u001cgz)X'\u000b\u001aa2}Y2\u0004\u001dmf`D=J\u0008v}d\u000b\u0004)_<J\u0006}J!\r\u000bp\u0004oY<\u0007";
        int packedLength = "}J!\r\u000bp%`G?\u000f\u0009e~)X6\u000b\u001cgz)X'\u000b\u001aa2}Y2\u0004\u001dmf`D=J\u0008v}d\u000b\u0004)_<J\u0006}J!\r\u000bp\u0004oY<\u0007".length();
        int chunkLength = 6;
        int key = 31;
        int index = -1;
        boolean secondPart = false;
        while (true) {
            index++;
            strings[count++] = decode(key, toChars(packed.substring(index, index + chunkLength)));
            index += chunkLength;
            if (index < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "uL\u0004gQ4\u000f";
            packedLength = "uL\u0004gQ4\u000f".length();
            chunkLength = 2;
            key = 23;
            index = -1;
            secondPart = true;
        }
        STRINGS = strings;
        TRANSITIONS = buildTransitions();
    }

    public SearchState getCurrent() {
        return this.current.get();
    }

    /**
     * Attempts a transition to a new state.
     *
     * @return the previous state.
     * @throws IllegalStateException if the transition is not allowed.
     */
    public SearchState transition(final SearchState target) {
        Objects.requireNonNull(target, STRINGS[0]);
        while (true) {
            final SearchState from = this.current.get();
            if (!isAllowed(from, target)) {
                throw new IllegalStateException(STRINGS[1] + from + STRINGS[2] + target);
            }
            if (this.current.compareAndSet(from, target)) {
                return from;
            }
        }
    }

    public boolean tryTransition(final SearchState target) {
        Objects.requireNonNull(target, STRINGS[3]);
        while (true) {
            final SearchState from = this.current.get();
            if (!isAllowed(from, target)) {
                return false;
            }
            if (this.current.compareAndSet(from, target)) {
                return true;
            }
        }
    }

    public Optional<SearchState> transitionOptional(final SearchState target) {
        Objects.requireNonNull(target, STRINGS[3]);
        while (true) {
            final SearchState from = this.current.get();
            if (!isAllowed(from, target)) {
                return Optional.empty();
            }
            if (this.current.compareAndSet(from, target)) {
                return Optional.of(from);
            }
        }
    }

    public static boolean isAllowed(final SearchState from, final SearchState to) {
        Objects.requireNonNull(from, STRINGS[4]);
        Objects.requireNonNull(to, STRINGS[5]);
        return SearchStateMachine.TRANSITIONS.get(from).contains(to);
    }

    public static Set<SearchState> allowedTargets(final SearchState from) {
        return SearchStateMachine.TRANSITIONS.get(Objects.requireNonNull(from, STRINGS[6]));
    }

    private static Map<SearchState, Set<SearchState>> buildTransitions() {
        final EnumMap<SearchState, Set<SearchState>> map = new EnumMap<>(SearchState.class);
        map.put(SearchState.IDLE, EnumSet.of(SearchState.VALIDATING));
        map.put(SearchState.VALIDATING, EnumSet.of(SearchState.STARTING, SearchState.FAILED, SearchState.CANCELLED));
        map.put(SearchState.STARTING, EnumSet.of(SearchState.RUNNING, SearchState.STOPPING, SearchState.FAILED, SearchState.CANCELLED));
        map.put(SearchState.RUNNING, EnumSet.of(SearchState.STOPPING, SearchState.COMPLETED, SearchState.FAILED, SearchState.CANCELLED));
        map.put(SearchState.STOPPING, EnumSet.of(SearchState.COMPLETED, SearchState.FAILED, SearchState.CANCELLED));
        map.put(SearchState.COMPLETED, EnumSet.noneOf(SearchState.class));
        map.put(SearchState.FAILED, EnumSet.noneOf(SearchState.class));
        map.put(SearchState.CANCELLED, EnumSet.noneOf(SearchState.class));
        map.replaceAll((k, v) -> Set.copyOf(v));
        return Map.copyOf(map);
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xd;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 117;
                    break;
                case 4:
                    mask = 113;
                    break;
                case 5:
                    mask = 27;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
