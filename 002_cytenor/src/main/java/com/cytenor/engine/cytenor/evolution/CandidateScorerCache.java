/*
 * Adds two bounded, thread-safe memo tables in front of a candidate proposer. One table maps a
 * canonical form plus the current complexity ceiling to a scored candidate; the other maps an
 * expression to its complexity. When the wrapped scorer also scores batches, the batch wrapper
 * first serves cache hits, merges repeated keys, and sends the rest to the delegate in one call. A
 * new ceiling changes the key that later lookups use, so entries stored under the old ceiling stay
 * in the table but no longer match. Eviction follows insertion order only; reads do not refresh an
 * entry.
 */
package com.cytenor.engine.cytenor.evolution;

import com.cytenor.expression.Expression;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps a {@link CandidateProposer} with bounded memo tables for candidate scores and complexities.
 *
 * <p>Scores are keyed by canonical form and the active maximum complexity.  Only present results
 * are cached; empty results and exceptions leave no cache entry.
 */
public final class CandidateScorerCache {

        private static final int DEFAULT_CANDIDATE_CAPACITY = 65_536;
        private static final int DEFAULT_COMPLEXITY_CAPACITY = 131_072;

        /**
         * The class has no instances; wrap is the entry point.
         */
        private CandidateScorerCache() {
        }

        /**
         * Wraps {@code scorer} with canonical-form and complexity memo tables.
         *
         * @throws NullPointerException if {@code scorer} is null
         */
        public static CandidateProposer wrap(CandidateProposer scorer) {
                return wrapWithCapacities(scorer, DEFAULT_CANDIDATE_CAPACITY, DEFAULT_COMPLEXITY_CAPACITY);
        }

        static CandidateProposer wrapWithCapacities(CandidateProposer scorer,
                                                    int candidateCapacity,
                                                    int complexityCapacity) {
                Objects.requireNonNull(scorer, "scorer");
                // A capacity of zero or below throws; a capacity of 1 keeps only the most recently
                // inserted entry.
                if (candidateCapacity < 1 || complexityCapacity < 1) {
                        throw new IllegalArgumentException("Cache capacities must be positive");
                }
                // BatchCachingScorer extends CachingScorer, so both wrappers cache single
                // proposals in the same way; only batch scorers get the scoreBatch path.
                return scorer instanceof BatchCandidateScorer batchScorer
                                ? new BatchCachingScorer(batchScorer, candidateCapacity, complexityCapacity)
                                : new CachingScorer(scorer, candidateCapacity, complexityCapacity);
        }

        // Score cache key: the canonical form together with the maximum complexity active when
        // the candidate was scored.
        private record ScoreKey(String canonicalForm, int activeMaximumComplexity) {

                /**
                 * Equality covers both fields, so the same canonical form scored under ceilings 10
                 * and 20 gives two separate entries.
                 */
                private ScoreKey {
                        Objects.requireNonNull(canonicalForm, "canonicalForm");
                }
        }

        /**
         * Wraps any proposer; it owns both tables and the ceiling that every score key is built
         * from.
         */
        private static class CachingScorer implements CandidateProposer {

                private final CandidateProposer delegate;
                private final BoundedCache<ScoreKey, Candidate> candidates;
                private final BoundedCache<Expression, Integer> complexities;
                /**
                 * Until onComplexityCeiling is called, every score is keyed under Integer.MAX_VALUE. Volatile
                 * so a new limit is seen by the next key built on any thread.
                 */
                private volatile int maximumComplexity = Integer.MAX_VALUE;

                /**
                 * The delegate is stored without a null check; wrapWithCapacities has already
                 * checked it.
                 */
                private CachingScorer(CandidateProposer delegate,
                                      int candidateCapacity,
                                      int complexityCapacity) {
                        this.delegate = delegate;
                        this.candidates = new BoundedCache<>(candidateCapacity);
                        this.complexities = new BoundedCache<>(complexityCapacity);
                }

                @Override
                public Optional<Candidate> propose(Expression expression) {
                        Objects.requireNonNull(expression, "expression");
                        // The canonical form is computed once here, so both overloads share the
                        // same keyed path.
                        return propose(expression, expression.canonicalForm());
                }

                @Override
                public Optional<Candidate> propose(Expression expression, String canonicalForm) {
                        Objects.requireNonNull(expression, "expression");
                        Objects.requireNonNull(canonicalForm, "canonicalForm");
                        // The key reads the limit once here; a result is stored under that limit
                        // even if onComplexityCeiling changes it while the delegate is scoring.
                        ScoreKey key = keyFor(canonicalForm);
                        // On a hit the delegate is not called at all, so none of its side effects
                        // happen for repeated forms.
                        Candidate cached = candidates.get(key);
                        if (cached != null) {
                                return Optional.of(cached);
                        }

                        // A null Optional from the delegate throws. An empty result is returned
                        // but not stored, so the next request for the same form goes to the
                        // delegate again.
                        Optional<Candidate> scored = Objects.requireNonNull(
                                        delegate.propose(expression, canonicalForm),
                                        "CandidateScorer.score returned null");
                        // The put keeps any existing entry, so when two threads score the same key
                        // together, the first stored candidate stays, while each caller still gets
                        // its own result.
                        scored.ifPresent(candidate -> candidates.put(key, candidate));
                        return scored;
                }

                @Override
                public Expression normalize(Expression expression) {
                        // Normalisation is passed straight through and never cached.
                        return delegate.normalize(expression);
                }

                @Override
                public int complexityOf(Expression expression) {
                        Objects.requireNonNull(expression, "expression");
                        // Complexities are keyed by the expression alone and survive onComplexityCeiling
                        // changes.
                        Integer cached = complexities.get(expression);
                        if (cached != null) {
                                return cached;
                        }
                        // If the delegate throws, nothing is stored. Two threads may both compute
                        // the same complexity, and the first value stored is kept.
                        int complexity = delegate.complexityOf(expression);
                        complexities.put(expression, complexity);
                        return complexity;
                }

                @Override
                public void onComplexityCeiling(int maximumComplexity) {
                        // The field is written before forwarding, so if the delegate throws, the
                        // wrapper already uses the new limit for its keys.
                        this.maximumComplexity = maximumComplexity;
                        delegate.onComplexityCeiling(maximumComplexity);
                }

                @Override
                public void onGeneration(long relativeGeneration) {
                        // A new generation clears nothing; cached entries carry over between
                        // generations.
                        delegate.onGeneration(relativeGeneration);
                }

                /**
                 * These helpers let the batch subclass read and write the same table, under the
                 * same ceiling, as single proposals.
                 */
                final ScoreKey keyFor(String canonicalForm) {
                        return new ScoreKey(canonicalForm, maximumComplexity);
                }

                final Candidate lookup(ScoreKey key) {
                        return candidates.get(key);
                }

                final void store(ScoreKey key, Candidate candidate) {
                        candidates.put(key, candidate);
                }
        }

        /**
         * It keeps its own reference typed as BatchCandidateScorer because the superclass field is
         * private and typed only as a CandidateProposer.
         */
        private static final class BatchCachingScorer extends CachingScorer implements BatchCandidateScorer {

                private final BatchCandidateScorer delegate;

                private BatchCachingScorer(BatchCandidateScorer delegate,
                                           int candidateCapacity,
                                           int complexityCapacity) {
                        super(delegate, candidateCapacity, complexityCapacity);
                        this.delegate = delegate;
                }

                @Override
                public List<Optional<Candidate>> scoreBatch(List<Request> requests) {
                        // List.copyOf takes a snapshot, so indices cannot shift while the batch is
                        // processed, and it throws if any request is null.
                        List<Request> scoreRequests = List.copyOf(Objects.requireNonNull(requests, "requests"));
                        if (scoreRequests.isEmpty()) {
                                return List.of();
                        }

                        @SuppressWarnings("unchecked")
                        Optional<Candidate>[] ordered = new Optional[scoreRequests.size()];
                        // Insertion order keeps delegate requests in first-occurrence order. For
                        // example, uncached requests [a, b, a] become pending {a: [0, 2], b: [1]},
                        // the delegate sees [a, b], and a's result fills slots 0 and 2.
                        LinkedHashMap<ScoreKey, PendingRequest> pending = new LinkedHashMap<>();
                        for (int index = 0; index < scoreRequests.size(); index++) {
                                Request request = scoreRequests.get(index);
                                ScoreKey key = keyFor(request.canonicalForm());
                                Candidate cached = lookup(key);
                                if (cached != null) {
                                        ordered[index] = Optional.of(cached);
                                        continue;
                                }

                                // Duplicate canonical forms in one batch are scored once and
                                // share the result.
                                pending.computeIfAbsent(key, ignored -> new PendingRequest(request))
                                                .indices.add(index);
                        }

                        if (!pending.isEmpty()) {
                                // Entries are copied into a list so that result i can be matched
                                // with entry i by index.
                                List<Map.Entry<ScoreKey, PendingRequest>> entries = List.copyOf(pending.entrySet());
                                List<Request> delegateRequests = entries.stream()
                                                .map(entry -> entry.getValue().request)
                                                .toList();
                                List<Optional<Candidate>> scored = Objects.requireNonNull(
                                                delegate.scoreBatch(delegateRequests), "scoreBatch returned null");
                                // The size and null checks run before anything is stored, so a
                                // delegate that breaks the contract leaves the cache unchanged.
                                if (scored.size() != entries.size() || scored.stream().anyMatch(Objects::isNull)) {
                                        throw new IllegalStateException(
                                                        "scoreBatch must return one non-null optional per request");
                                }

                                for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
                                        Map.Entry<ScoreKey, PendingRequest> entry = entries.get(entryIndex);
                                        Optional<Candidate> result = scored.get(entryIndex);
                                        // Only present results are stored, but an empty result is
                                        // still copied to every slot that shares its key.
                                        result.ifPresent(candidate -> store(entry.getKey(), candidate));
                                        for (int orderedIndex : entry.getValue().indices) {
                                                ordered[orderedIndex] = result;
                                        }
                                }
                        }

                        // This check turns an unfilled slot into a clear error, rather than the
                        // NullPointerException List.of would throw.
                        for (Optional<Candidate> result : ordered) {
                                if (result == null) {
                                        throw new IllegalStateException("Candidate cache left a batch result unset");
                                }
                        }
                        return List.of(ordered);
                }
        }

        /**
         * Holds the first request seen for a key, plus every batch position waiting on that key's
         * result.
         */
        private static final class PendingRequest {

                private final BatchCandidateScorer.Request request;
                private final ArrayList<Integer> indices = new ArrayList<>();

                private PendingRequest(BatchCandidateScorer.Request request) {
                        this.request = request;
                }
        }

        /**
         * Capacity is bounded by insertion order: the queue records keys in the order they were
         * first stored, and the counter tracks live entries.
         */
        private static final class BoundedCache<K, V> {

                private final int capacity;
                private final ConcurrentHashMap<K, V> values = new ConcurrentHashMap<>();
                private final ConcurrentLinkedQueue<K> order = new ConcurrentLinkedQueue<>();
                private final AtomicInteger size = new AtomicInteger();

                private BoundedCache(int capacity) {
                        this.capacity = capacity;
                }

                private V get(K key) {
                        return values.get(key);
                }

                private void put(K key, V value) {
                        // putIfAbsent keeps an existing value, and the early return leaves the
                        // order and size unchanged.
                        V previous = values.putIfAbsent(key, value);
                        if (previous != null) {
                                return;
                        }
                        order.add(key);
                        // The size can briefly exceed capacity between the increment and the
                        // eviction; only a successful insert counts.
                        if (size.incrementAndGet() > capacity) {
                                evict();
                        }
                }

                /**
                 * Synchronisation lets one thread drain at a time. For example, with capacity 2
                 * and puts a, b, c, the size reaches 3, so a is polled and removed, leaving size
                 * 2.
                 */
                private synchronized void evict() {
                        while (size.get() > capacity) {
                                K oldest = order.poll();
                                // If the queue is already empty, the loop stops instead of
                                // spinning.
                                if (oldest == null) {
                                        return;
                                }
                                // The count drops only when a removal actually happened, so a key
                                // that is already gone does not lower the size twice.
                                if (values.remove(oldest) != null) {
                                        size.decrementAndGet();
                                }
                        }
                }
        }
}
