package com.cytenor.engine.api.search;

import com.cytenor.domain.dataset.TrainTestConfiguration;
import com.cytenor.engine.api.CommonConstraints;
import com.cytenor.engine.api.CustomMetricDefinition;
import com.cytenor.engine.api.LearningTask;
import com.cytenor.engine.api.Validation;
import com.cytenor.engine.api.option.OptionValues;
import com.cytenor.expression.custom.CustomConstantDefinition;
import com.cytenor.expression.custom.CustomFunctionDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Frozen, schema-versioned search request.
 */
public record SearchConfiguration(
		int schemaVersion,
		LearningTask learningTask,
		UUID targetColumnId,
		List<UUID> inputColumnIds,
		String metricId,
		OptionValues metricParameters,
		TrainTestConfiguration trainTest,
		boolean evaluateTestObjectivesDuringSearch,
		Map<String, Integer> functionComplexities,
		Optional<CustomMetricDefinition> customMetric,
		List<CustomConstantDefinition> customConstants,
		List<CustomFunctionDefinition> customFunctions,
		Optional<String> customSearchTemplate,
		CommonConstraints constraints,
		OptionValues searchOptions) {

	/** Current configuration schema version. */
	public static final int CURRENT_SCHEMA_VERSION = 1;

	private static final String[] strings;

	static {
		String[] decoded = new String[22];
		int count = 0;
		String data = "";
		int length = ""
				.length();
		char chunkLength = '\u001e';
		int index = -1;
		int key = 15;
		boolean secondPart = false;
		// The message table is stored in two length-prefixed parts with different keys.
		while (true) {
			index++;
			decoded[count++] = decodeString(key, prepareChars(data.substring(index, index + chunkLength)));
			if ((index += chunkLength) < length) {
				chunkLength = data.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			length = ""
					.length();
			chunkLength = '(';
			index = -1;
			key = 85;
			secondPart = true;
		}
		strings = decoded;
	}

	/** Creates a complete, fail-fast configuration. */
	public SearchConfiguration {
		if (schemaVersion < 1) {
			throw new IllegalArgumentException(strings[0]);
		}
		learningTask = Objects.requireNonNull(
				learningTask,
				strings[1]);
		targetColumnId = Objects.requireNonNull(
				targetColumnId,
				strings[2]);
		inputColumnIds = List.copyOf(
				Objects.requireNonNull(inputColumnIds, strings[3]));
		if (inputColumnIds.isEmpty()) {
			throw new IllegalArgumentException(strings[4]);
		}
		if (new HashSet<>(inputColumnIds).size() != inputColumnIds.size()) {
			throw new IllegalArgumentException(strings[5]);
		}
		if (inputColumnIds.contains(targetColumnId)) {
			throw new IllegalArgumentException(strings[6]);
		}
		metricId = Validation.requireId(metricId, strings[7]);
		metricParameters = Objects.requireNonNull(
				metricParameters,
				strings[8]);
		trainTest = Objects.requireNonNull(trainTest, strings[9]);
		functionComplexities = immutableComplexities(functionComplexities);
		customMetric = Objects.requireNonNull(customMetric, strings[10]);
		if (customMetric.isPresent() && !customMetric.orElseThrow().id().equals(metricId)) {
			throw new IllegalArgumentException(strings[11]);
		}
		customConstants = List.copyOf(
				Objects.requireNonNull(
						customConstants,
						strings[12]));
		customFunctions = List.copyOf(
				Objects.requireNonNull(
						customFunctions,
						strings[13]));
		requireUniqueNames(customConstants.stream()
				.map(CustomConstantDefinition::name)
				.toList());
		requireUniqueNames(customFunctions.stream()
				.map(CustomFunctionDefinition::name)
				.toList());
		customSearchTemplate = Objects.requireNonNull(
				customSearchTemplate,
				strings[14])
				.map(value -> Validation.requireNonBlank(
						value,
						strings[21]));
		constraints = Objects.requireNonNull(constraints, strings[15]);
		searchOptions = Objects.requireNonNull(
				searchOptions,
				strings[16]);
	}

	public static SearchConfigurationBuilder builder(UUID targetColumnId, String metricId) {
		return new SearchConfigurationBuilder(targetColumnId, metricId);
	}

	private static Map<String, Integer> immutableComplexities(Map<String, Integer> complexities) {
		Objects.requireNonNull(complexities, strings[17]);
		Map<String, Integer> result = new LinkedHashMap<>();
		complexities.forEach((function, complexity) -> {
			String id = Validation.requireId(
					function,
					strings[19]);
			if (complexity == null || complexity < 0) {
				throw new IllegalArgumentException(
						strings[20] + function);
			}
			result.put(id, complexity);
		});
		return Collections.unmodifiableMap(result);
	}

	private static void requireUniqueNames(List<String> names) {
		if (new HashSet<>(names).size() != names.size()) {
			throw new IllegalArgumentException(
					strings[18]);
		}
	}

	private static char[] prepareChars(String data) {
		char[] chars = data.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x76;
		}
		return chars;
	}

	private static String decodeString(int key, char[] chars) {
		for (int position = 0; position < chars.length; position++) {
			int mask;
			switch (position % 7) {
				case 0:
					mask = 14;
					break;
				case 1:
					mask = 25;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 25;
					break;
				case 4:
					mask = 101;
					break;
				case 5:
					mask = 57;
					break;
				default:
					mask = 118;
					break;
			}
			chars[position] = (char) (chars[position] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/** Mutable builder for {@link SearchConfiguration}. */
	public static final class SearchConfigurationBuilder {
		private int schemaVersion = CURRENT_SCHEMA_VERSION;
		private LearningTask learningTask = LearningTask.REGRESSION;
		private final UUID targetColumnId;
		private List<UUID> inputColumnIds = List.of();
		private final String metricId;
		private OptionValues metricParameters = OptionValues.empty();
		private TrainTestConfiguration trainTest = TrainTestConfiguration.noTest();
		private boolean evaluateTestObjectivesDuringSearch;
		private Map<String, Integer> functionComplexities = Map.of();
		private Optional<CustomMetricDefinition> customMetric = Optional.empty();
		private List<CustomConstantDefinition> customConstants = List.of();
		private List<CustomFunctionDefinition> customFunctions = List.of();
		private Optional<String> customSearchTemplate = Optional.empty();
		private CommonConstraints constraints = CommonConstraints.none();
		private OptionValues searchOptions = OptionValues.empty();

		private static final String[] strings;

		static {
			String[] decoded = new String[6];
			int count = 0;
			String data = "";
			int length = ""
					.length();
			char chunkLength = '\u000e';
			int index = -1;
			int key = 73;
			boolean secondPart = false;
			// The message table is stored in two length-prefixed parts with different keys.
			while (true) {
				index++;
				decoded[count++] = decodeString(key, prepareChars(data.substring(index, index + chunkLength)));
				if ((index += chunkLength) < length) {
					chunkLength = data.charAt(index);
					continue;
				}
				if (secondPart) {
					break;
				}
				data = "";
				length = "".length();
				chunkLength = '\u0005';
				index = -1;
				key = 19;
				secondPart = true;
			}
			strings = decoded;
		}

		private SearchConfigurationBuilder(UUID targetColumnId, String metricId) {
			this.targetColumnId = Objects.requireNonNull(
					targetColumnId,
					strings[0]);
			this.metricId = Validation.requireId(metricId, strings[1]);
		}

		public SearchConfigurationBuilder withSchemaVersion(int schemaVersion) {
			this.schemaVersion = schemaVersion;
			return this;
		}

		public SearchConfigurationBuilder withLearningTask(LearningTask learningTask) {
			this.learningTask = Objects.requireNonNull(
					learningTask,
					strings[2]);
			return this;
		}

		public SearchConfigurationBuilder withInputColumnIds(List<UUID> inputColumnIds) {
			this.inputColumnIds = List.copyOf(
					Objects.requireNonNull(
							inputColumnIds,
							strings[3]));
			return this;
		}

		public SearchConfigurationBuilder withMetricParameters(OptionValues metricParameters) {
			this.metricParameters = Objects.requireNonNull(
					metricParameters,
					strings[4]);
			return this;
		}

		public SearchConfigurationBuilder withTrainTest(TrainTestConfiguration trainTest) {
			this.trainTest = Objects.requireNonNull(
					trainTest,
					strings[4]);
			return this;
		}

		public SearchConfigurationBuilder withEvaluateTestObjectivesDuringSearch(
				boolean evaluateTestObjectivesDuringSearch) {
			this.evaluateTestObjectivesDuringSearch = evaluateTestObjectivesDuringSearch;
			return this;
		}

		public SearchConfigurationBuilder withFunctionComplexities(
				Map<String, Integer> functionComplexities) {
			this.functionComplexities = Map.copyOf(
					Objects.requireNonNull(
							functionComplexities,
							strings[5]));
			return this;
		}

		public SearchConfigurationBuilder withCustomMetric(CustomMetricDefinition customMetric) {
			this.customMetric = Optional.of(
					Objects.requireNonNull(customMetric, strings[4]));
			return this;
		}

		public SearchConfigurationBuilder withCustomConstants(
				List<CustomConstantDefinition> customConstants) {
			this.customConstants = List.copyOf(
					Objects.requireNonNull(
							customConstants,
							strings[5]));
			return this;
		}

		public SearchConfigurationBuilder withCustomFunctions(
				List<CustomFunctionDefinition> customFunctions) {
			this.customFunctions = List.copyOf(
					Objects.requireNonNull(
							customFunctions,
							strings[5]));
			return this;
		}

		public SearchConfigurationBuilder withCustomSearchTemplate(String customSearchTemplate) {
			this.customSearchTemplate = Optional.of(
					Objects.requireNonNull(
							customSearchTemplate,
							strings[4]));
			return this;
		}

		public SearchConfigurationBuilder withConstraints(CommonConstraints constraints) {
			this.constraints = Objects.requireNonNull(
					constraints,
					strings[4]);
			return this;
		}

		public SearchConfigurationBuilder withSearchOptions(OptionValues searchOptions) {
			this.searchOptions = Objects.requireNonNull(
					searchOptions,
					strings[4]);
			return this;
		}

		public SearchConfiguration build() {
			return new SearchConfiguration(
					schemaVersion,
					learningTask,
					targetColumnId,
					inputColumnIds,
					metricId,
					metricParameters,
					trainTest,
					evaluateTestObjectivesDuringSearch,
					functionComplexities,
					customMetric,
					customConstants,
					customFunctions,
					customSearchTemplate,
					constraints,
					searchOptions);
		}

		private static char[] prepareChars(String data) {
			char[] chars = data.toCharArray();
			if (chars.length < 2) {
				chars[0] ^= 6;
			}
			return chars;
		}

		private static String decodeString(int key, char[] chars) {
			for (int position = 0; position < chars.length; position++) {
				int mask;
				switch (position % 7) {
					case 0:
						mask = 115;
						break;
					case 1:
						mask = 21;
						break;
					case 2:
						mask = 105;
						break;
					case 3:
						mask = 67;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 52;
						break;
					default:
						mask = 6;
						break;
				}
				chars[position] = (char) (chars[position] ^ (key ^ mask));
			}
			return new String(chars).intern();
		}
	}
}
