package com.cytenor.engine.api;

import com.cytenor.domain.dataset.SplitMode;
import com.cytenor.engine.api.option.OptionRegistry;
import com.cytenor.engine.api.option.ValidationSeverity;
import com.cytenor.engine.api.search.SearchConfiguration;
import com.cytenor.engine.api.search.SearchRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Immutable engine capability catalog.
 */
public final class EngineSpec {
    private final List<MetricDescriptor> metrics;
    private final List<FunctionDescriptor> functions;
    private final Map<String, MetricDescriptor> metricsById;
    private final Map<String, FunctionDescriptor> functionsById;
    private final Set<LearningTask> learningTasks;
    private final Set<EngineFeature> engineFeatures;
    private final Set<CommonConstraint> commonConstraints;
    private final ParallelismLimits parallelismLimits;
    private final DatasetConstraints datasetConstraints;
    private final OptionRegistry searchOptions;
    private static final String[] STRINGS;

    // Decodes the class's packed string table.
    static {
        String[] decoded = new String[33];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = ')';
        int offset = -1;
        outer:
        while (true) {
            int key = 32;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                String value = decode(key, mask(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u000e';
                        offset = -1;
                        break;
                }
                key = 102;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }

    private EngineSpec(Builder builder) {
        this.metrics = List.copyOf(builder.metrics);
        this.functions = List.copyOf(builder.functions);
        if (metrics.isEmpty()) {
            throw new IllegalArgumentException(STRINGS[0]);
        }
        this.metricsById = indexById(metrics, MetricDescriptor::id, STRINGS[1]);
        this.functionsById = indexById(functions, FunctionDescriptor::id, STRINGS[2]);
        this.learningTasks = Set.copyOf(builder.learningTasks);
        if (learningTasks.isEmpty()) {
            throw new IllegalArgumentException(STRINGS[3]);
        }
        for (MetricDescriptor metric : metrics) {
            if (metric.supportedTasks().stream().noneMatch(learningTasks::contains)) {
                throw new IllegalArgumentException(STRINGS[4] + metric.id() + STRINGS[5]);
            }
        }
        this.engineFeatures = Set.copyOf(builder.engineFeatures);
        this.commonConstraints = Set.copyOf(builder.commonConstraints);
        this.parallelismLimits = Objects.requireNonNull(builder.parallelismLimits, STRINGS[6]);
        this.datasetConstraints = Objects.requireNonNull(builder.datasetConstraints, STRINGS[7]);
        this.searchOptions = Objects.requireNonNull(builder.searchOptions, STRINGS[8]);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<MetricDescriptor> metrics() {
        return metrics;
    }

    public List<FunctionDescriptor> functions() {
        return functions;
    }

    public Set<LearningTask> learningTasks() {
        return learningTasks;
    }

    public Set<EngineFeature> engineFeatures() {
        return engineFeatures;
    }

    public Set<CommonConstraint> commonConstraints() {
        return commonConstraints;
    }

    public ParallelismLimits parallelismLimits() {
        return parallelismLimits;
    }

    public DatasetConstraints datasetConstraints() {
        return datasetConstraints;
    }

    public OptionRegistry searchOptions() {
        return searchOptions;
    }

    public Optional<MetricDescriptor> findMetric(String id) {
        return Optional.ofNullable(metricsById.get(id));
    }

    public Optional<FunctionDescriptor> findFunction(String id) {
        return Optional.ofNullable(functionsById.get(id));
    }

    public boolean supportsFeature(EngineFeature feature) {
        return engineFeatures.contains(Objects.requireNonNull(feature, STRINGS[9]));
    }

    public boolean supportsTask(LearningTask task) {
        return learningTasks.contains(Objects.requireNonNull(task, STRINGS[10]));
    }

    public boolean allowsConstraint(CommonConstraint constraint) {
        return commonConstraints.contains(Objects.requireNonNull(constraint, STRINGS[11]));
    }

    public Set<String> defaultFunctionIds() {
        return functions.stream().filter(FunctionDescriptor::defaultEnabled).map(FunctionDescriptor::id)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /** Validates a search request against this specification and returns the error messages found. */
    public List<String> validate(SearchRequest request) {
        Objects.requireNonNull(request, STRINGS[12]);
        SearchConfiguration configuration = request.configuration();
        List<String> errors = new ArrayList<>(datasetConstraints.validate(request.dataset(),
                request.limits().effectiveRowCount(request.dataset().rowCount()),
                Math.addExact(configuration.inputColumnIds().size(), 1)));
        if (!supportsTask(configuration.learningTask())) {
            errors.add(STRINGS[13] + configuration.learningTask());
        }
        MetricDescriptor metric = metricsById.get(configuration.metricId());
        if (configuration.customMetric().isPresent()) {
            configuration.customMetric().orElseThrow().targetRequirement().validate(request.targetColumn())
                    .ifPresent(errors::add);
        } else {
            if (metric == null) {
                errors.add(STRINGS[14] + configuration.metricId());
            } else {
                if (!metric.supports(configuration.learningTask())) {
                    errors.add(STRINGS[15]);
                }
                metric.validateTarget(request.targetColumn()).ifPresent(errors::add);
                metric.parameters().validate(configuration.metricParameters()).issues().stream()
                        .filter(issue -> issue.severity() == ValidationSeverity.ERROR)
                        .map(issue -> STRINGS[31] + issue.optionId() + STRINGS[32] + issue.message())
                        .forEach(errors::add);
            }
        }
        configuration.functionComplexities().forEach((id, complexity) -> {
            FunctionDescriptor function = functionsById.get(id);
            if (function == null) {
                errors.add(STRINGS[29] + id);
            } else if (!supportsFeature(EngineFeature.EDITABLE_FUNCTION_COMPLEXITY)
                    && complexity != function.defaultComplexity()) {
                errors.add(STRINGS[30] + id);
            }
        });
        if (!commonConstraints.containsAll(configuration.constraints().usedConstraints())) {
            Set<CommonConstraint> unsupported = java.util.EnumSet.copyOf(configuration.constraints().usedConstraints());
            unsupported.removeAll(commonConstraints);
            errors.add(STRINGS[16] + unsupported);
        }
        configuration.constraints().cpuThreads().ifPresent(threads -> {
            if (threads < parallelismLimits.minimumThreads() || threads > parallelismLimits.maximumThreads()) {
                errors.add(STRINGS[28]);
            }
        });
        searchOptions.validate(configuration.searchOptions()).issues().stream()
                .filter(issue -> issue.severity() == ValidationSeverity.ERROR)
                .map(issue -> STRINGS[26] + issue.optionId() + STRINGS[27] + issue.message())
                .forEach(errors::add);
        validateOptionalFeatures(configuration, request, errors);
        return List.copyOf(errors);
    }

    private void validateOptionalFeatures(SearchConfiguration configuration, SearchRequest request, List<String> errors) {
        if (configuration.customMetric().isPresent() && !supportsFeature(EngineFeature.CUSTOM_METRIC)) {
            errors.add(STRINGS[17]);
        }
        if (!configuration.customConstants().isEmpty()
                && !supportsFeature(EngineFeature.CUSTOM_CONSTANTS)) {
            errors.add(STRINGS[18]);
        }
        if (!configuration.customFunctions().isEmpty()
                && !supportsFeature(EngineFeature.CUSTOM_FUNCTIONS)) {
            errors.add(STRINGS[19]);
        }
        if (configuration.customSearchTemplate().isPresent()
                && !supportsFeature(EngineFeature.CUSTOM_SEARCH_TEMPLATE)) {
            errors.add(STRINGS[20]);
        }
        if (configuration.trainTest().mode() != SplitMode.NO_TEST
                && !supportsFeature(EngineFeature.TRAIN_TEST)) {
            errors.add(STRINGS[21]);
        }
        if (request.checkpoint().isPresent()
                && !supportsFeature(EngineFeature.CHECKPOINT_RESUME)) {
            errors.add(STRINGS[22]);
        }
        if (!request.seedExpressions().isEmpty()
                && !supportsFeature(EngineFeature.SEED_FORMULAS)) {
            errors.add(STRINGS[23]);
        }
    }

    private static <T> Map<String, T> indexById(Collection<T> values, Function<T, String> ids, String name) {
        LinkedHashMap<String, T> indexed = new LinkedHashMap<>();
        for (T value : values) {
            Objects.requireNonNull(value, name);
            String id = ids.apply(value);
            if (indexed.putIfAbsent(id, value) != null) {
                throw new IllegalArgumentException(STRINGS[24] + name + STRINGS[25] + id);
            }
        }
        return Map.copyOf(indexed);
    }

    private static char[] mask(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 43;
                    break;
                case 1:
                    salt = 117;
                    break;
                case 2:
                    salt = 69;
                    break;
                case 3:
                    salt = 126;
                    break;
                case 4:
                    salt = 55;
                    break;
                case 5:
                    salt = 29;
                    break;
                default:
                    salt = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
        }
        return new String(chars).intern();
    }

    public static final class Builder {
        private List<MetricDescriptor> metrics = List.of();
        private List<FunctionDescriptor> functions = List.of();
        private Set<LearningTask> learningTasks = java.util.EnumSet.of(LearningTask.REGRESSION);
        private Set<EngineFeature> engineFeatures = java.util.EnumSet.noneOf(EngineFeature.class);
        private Set<CommonConstraint> commonConstraints = java.util.EnumSet.noneOf(CommonConstraint.class);
        private ParallelismLimits parallelismLimits = new ParallelismLimits(1, 1, 1);
        private DatasetConstraints datasetConstraints = DatasetConstraints.unrestricted();
        private OptionRegistry searchOptions = OptionRegistry.empty();
        private static final String[] STRINGS;

        // Decodes the builder's packed string table.
        static {
            String[] decoded = new String[4];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0006';
            int offset = -1;
            outer:
            while (true) {
                int key = 89;
                offset++;
                String chunk = packed.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    String value = decode(key, mask(chunk));
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((offset += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(offset);
                                break;
                            }
                            STRINGS = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((offset += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(offset);
                                continue outer;
                            }
                            packed = "";
                            packedLength = "".length();
                            chunkLength = '\u0005';
                            offset = -1;
                            break;
                    }
                    key = 25;
                    offset++;
                    chunk = packed.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        }

        private Builder() {
        }

        public Builder setMetrics(Collection<MetricDescriptor> metrics) {
            this.metrics = List.copyOf(Objects.requireNonNull(metrics, STRINGS[0]));
            return this;
        }

        public Builder setFunctions(Collection<FunctionDescriptor> functions) {
            this.functions = List.copyOf(Objects.requireNonNull(functions, STRINGS[1]));
            return this;
        }

        public Builder setLearningTasks(Collection<LearningTask> learningTasks) {
            this.learningTasks = copyEnumSet(LearningTask.class, learningTasks);
            return this;
        }

        public Builder setEngineFeatures(Collection<EngineFeature> engineFeatures) {
            this.engineFeatures = copyEnumSet(EngineFeature.class, engineFeatures);
            return this;
        }

        public Builder setCommonConstraints(Collection<CommonConstraint> commonConstraints) {
            this.commonConstraints = copyEnumSet(CommonConstraint.class, commonConstraints);
            return this;
        }

        public Builder setParallelismLimits(ParallelismLimits parallelismLimits) {
            this.parallelismLimits = Objects.requireNonNull(parallelismLimits, STRINGS[2]);
            return this;
        }

        public Builder setDatasetConstraints(DatasetConstraints datasetConstraints) {
            this.datasetConstraints = Objects.requireNonNull(datasetConstraints, STRINGS[3]);
            return this;
        }

        public Builder setSearchOptions(OptionRegistry searchOptions) {
            this.searchOptions = Objects.requireNonNull(searchOptions, STRINGS[3]);
            return this;
        }

        public EngineSpec build() {
            return new EngineSpec(this);
        }

        private static <E extends Enum<E>> Set<E> copyEnumSet(Class<E> type, Collection<E> values) {
            Objects.requireNonNull(values, STRINGS[1]);
            java.util.EnumSet<E> copy = java.util.EnumSet.noneOf(type);
            copy.addAll(values);
            return copy;
        }

        private static char[] mask(String chunk) {
            char[] chars = chunk.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x4a;
            }
            return chars;
        }

        private static String decode(int key, char[] chars) {
            for (int index = 0; index < chars.length; index++) {
                int salt;
                switch (index % 7) {
                    case 0:
                        salt = 54;
                        break;
                    case 1:
                        salt = 51;
                        break;
                    case 2:
                        salt = 61;
                        break;
                    case 3:
                        salt = 75;
                        break;
                    case 4:
                        salt = 36;
                        break;
                    case 5:
                        salt = 40;
                        break;
                    default:
                        salt = 74;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ salt));
            }
            return new String(chars).intern();
        }
    }
}
