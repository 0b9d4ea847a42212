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
        String packed = "\u007f=\u0000~rS\u0005b;\u0000~zH\u0011\u007fu\n8qX\u0010+4\u0011~{X\u0003x!E1yXBf0\u0011,~^\u0006f0\u0011,~^\u0008m \u000b=cT\re2\u007f=\u0000~rS\u0005b;\u0000~zH\u0011\u007fu\u0016+gM\ry!E?c\u001d\u000en4\u0016*7R\u000cnu\u0009;vO\u000cb;\u0002~c\\\u0011`\u0007f0\u0011,~^B-+&\u0010.gR\u0010\u007f&E0xS\u0007+:\u0003~cU\u0007+0\u000b9~S\u0007,&E2r\\\u0010e<\u000b97I\u0003x>\u0016\u0011{4\u0017?{Q\u0007g<\u00163[T\u000fb!\u0016\u0012o4\u0011?dX\u0016H:\u000b-cO\u0003b;\u0011-\rx0\u0004,tU-{!\u000c1yN\u0007m0\u0004*bO\u0007\u0004\u007f4\u00165\nh:\u000b-cO\u0003b;\u0011\u0007y0\u0014+rN\u0016\u001b~;\u0016+gM\ry!\u0000:7Q\u0007j'\u000b7yZB\u007f4\u00165-\u001d\u0010~;\u000e0xJ\u000c+8\u0000*eT\u00011u6\u007f=\u0000~dX\u000en6\u0011;s\u001d\u000fn!\u00177t\u001d\u0006d0\u0016~yR\u0016+&\u0010.gR\u0010\u007fu\u00116r\u001d\u000en4\u00170~S\u0005+!\u0004-|\u0019~;\u0016+gM\ry!\u0000:7^\re&\u0011,vT\u000c\u007f&_~ h \u0016*xPBf0\u0011,~^\u0011+4\u0017;7S\r\u007fu\u0016+gM\ry!\u0000:\"h \u0016*xPBh:\u000b-c\\\u000c\u007f&E?eXBe:\u0011~dH\u0012{:\u0017*rY\"h \u0016*xPBm \u000b=cT\re&E?eXBe:\u0011~dH\u0012{:\u0017*rY)h \u0016*xPBx0\u0004,tUB\u007f0\u0008.{\\\u0016n&E?eXBe:\u0011~dH\u0012{:\u0017*rY%\u007f'\u00047y\u0012\u0016n&\u0011~dM\u000eb!\u00117yZBb&E0xIBx \u0015.xO\u0016n1+y0\u0016+zT\u000clu\u0003,xPBju\u00066r^\u0009{:\u000c0c\u001d\u000bxu\u000b1c\u001d\u0011~%\u00151eI\u0007o\u001fx0\u0000:7[\ry8\u00102vNBj'\u0000~yR\u0016+&\u0010.gR\u0010\u007f0\u0001\no \u00152~^\u0003\u007f0E\u0005+<\u0001d7";
        int packedLength = "\u007f=\u0000~rS\u0005b;\u0000~zH\u0011\u007fu\n8qX\u0010+4\u0011~{X\u0003x!E1yXBf0\u0011,~^\u0006f0\u0011,~^\u0008m \u000b=cT\re2\u007f=\u0000~rS\u0005b;\u0000~zH\u0011\u007fu\u0016+gM\ry!E?c\u001d\u000en4\u0016*7R\u000cnu\u0009;vO\u000cb;\u0002~c\\\u0011`\u0007f0\u0011,~^B-+&\u0010.gR\u0010\u007f&E0xS\u0007+:\u0003~cU\u0007+0\u000b9~S\u0007,&E2r\\\u0010e<\u000b97I\u0003x>\u0016\u0011{4\u0017?{Q\u0007g<\u00163[T\u000fb!\u0016\u0012o4\u0011?dX\u0016H:\u000b-cO\u0003b;\u0011-\rx0\u0004,tU-{!\u000c1yN\u0007m0\u0004*bO\u0007\u0004\u007f4\u00165\nh:\u000b-cO\u0003b;\u0011\u0007y0\u0014+rN\u0016\u001b~;\u0016+gM\ry!\u0000:7Q\u0007j'\u000b7yZB\u007f4\u00165-\u001d\u0010~;\u000e0xJ\u000c+8\u0000*eT\u00011u6\u007f=\u0000~dX\u000en6\u0011;s\u001d\u000fn!\u00177t\u001d\u0006d0\u0016~yR\u0016+&\u0010.gR\u0010\u007fu\u00116r\u001d\u000en4\u00170~S\u0005+!\u0004-|\u0019~;\u0016+gM\ry!\u0000:7^\re&\u0011,vT\u000c\u007f&_~ h \u0016*xPBf0\u0011,~^\u0011+4\u0017;7S\r\u007fu\u0016+gM\ry!\u0000:\"h \u0016*xPBh:\u000b-c\\\u000c\u007f&E?eXBe:\u0011~dH\u0012{:\u0017*rY\"h \u0016*xPBm \u000b=cT\re&E?eXBe:\u0011~dH\u0012{:\u0017*rY)h \u0016*xPBx0\u0004,tUB\u007f0\u0008.{\\\u0016n&E?eXBe:\u0011~dH\u0012{:\u0017*rY%\u007f'\u00047y\u0012\u0016n&\u0011~dM\u000eb!\u00117yZBb&E0xIBx \u0015.xO\u0016n1+y0\u0016+zT\u000clu\u0003,xPBju\u00066r^\u0009{:\u000c0c\u001d\u000bxu\u000b1c\u001d\u0011~%\u00151eI\u0007o\u001fx0\u0000:7[\ry8\u00102vNBj'\u0000~yR\u0016+&\u0010.gR\u0010\u007f0\u0001\no \u00152~^\u0003\u007f0E\u0005+<\u0001d7".length();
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
                        packed = ">vBj2\u0013\u0004\"cWq>\u0015\u0004\u0002w32\u000eCv8%\u0013V(rG82\u0014Q#g\u0003q\"[K8gPq5\u001e\u00049{F8!\u001aV,\u007fO}=\u0012W 3Oq<\u0012P>\u00128}Hv>\u000cJmuVv2\u000fM\"}\u00198%+fM{%\u0012K#3@w<\u000bH(kJl([M>3Mw%[A)zWy3\u0017Aw3\u0011 vWj8\u0018\u0004=rQy<\u001eP(a\u0003\u0002w3";
                        packedLength = ">vBj2\u0013\u0004\"cWq>\u0015\u0004\u0002w32\u000eCv8%\u0013V(rG82\u0014Q#g\u0003q\"[K8gPq5\u001e\u00049{F8!\u001aV,\u007fO}=\u0012W 3Oq<\u0012P>\u00128}Hv>\u000cJmuVv2\u000fM\"}\u00198%+fM{%\u0012K#3@w<\u000bH(kJl([M>3Mw%[A)zWy3\u0017Aw3\u0011 vWj8\u0018\u0004=rQy<\u001eP(a\u0003\u0002w3".length();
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
                .collect(Collectors.toUnmodifiableSet());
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
            Set<CommonConstraint> unsupported = EnumSet.copyOf(configuration.constraints().usedConstraints());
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
        private Set<LearningTask> learningTasks = EnumSet.of(LearningTask.REGRESSION);
        private Set<EngineFeature> engineFeatures = EnumSet.noneOf(EngineFeature.class);
        private Set<CommonConstraint> commonConstraints = EnumSet.noneOf(CommonConstraint.class);
        private ParallelismLimits parallelismLimits = new ParallelismLimits(1, 1, 1);
        private DatasetConstraints datasetConstraints = DatasetConstraints.unrestricted();
        private OptionRegistry searchOptions = OptionRegistry.empty();
        private static final String[] STRINGS;

        // Decodes the builder's packed string table.
        static {
            String[] decoded = new String[4];
            int count = 0;
            String packed = "\u0002\u000f\u0010`\u0014\u0012\u0006\u0019\u000b\u0008g\u0018\u0002\u0011\u001f\u000b\u0016s\u0011\u001dv\u0003\u0003\u0017\u007f1\u0018~\u0006\u001e\u0017";
            int packedLength = "\u0002\u000f\u0010`\u0014\u0012\u0006\u0019\u000b\u0008g\u0018\u0002\u0011\u001f\u000b\u0016s\u0011\u001dv\u0003\u0003\u0017\u007f1\u0018~\u0006\u001e\u0017".length();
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
                            packed = "YKH'X";
                            packedLength = "YKH'X".length();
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
            EnumSet<E> copy = EnumSet.noneOf(type);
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
