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
		String data = "ru?s\u0007W/dd$\u007f\u0005XYlc$bJT\u001c!f8e\u0003B\u0010ws\u000cms6d\u0004_\u0017fB6e\u0001\u000euw%q\u000fB:nz\"{\u0004\u007f\u001d\u000ehx'c\u001eu\u0016mc:x#R\n%`bwz\u000fW\nu68x\u000f\u0016\u0010of\"bJU\u0016mc:xJ_\n!d2g\u001f_\u000bdr\u001fhx'c\u001e\u0016\u001anz\"{\u0004\u0016\u0010eew{\u001fE\r!t26\u001fX\u0010pc2)u~26\u001eW\u000bfs#6\u0009Y\u0015t{96\u0009W\u0017oy#6\u000bZ\nn65sJW\u0017!\u007f9f\u001fB\u0008ls#d\u0003U0e\u0010ls#d\u0003U)`d6{\u000fB\u001cse\u0009ud6\u007f\u0004b\u001crb\u000cbc$b\u0005[4db%\u007f\u0009(u~26\u0009C\nuy:6\u0007S\rs\u007f46\u0003RYlc$bJS\u0008tw;6\u0007S\rs\u007f4_\u000e\u000fbc$b\u0005[:nx$b\u000bX\rr\u000fbc$b\u0005[?tx4b\u0003Y\u0017r\u0014bc$b\u0005[*dw%u\u0002b\u001clf;w\u001eS\u000bby9e\u001eD\u0018hx#e\rrs6d\u0009^6qb>y\u0004E\u0014gc9u\u001e_\u0016oU8{\u001aZ\u001cy\u007f#\u007f\u000fE";
		int length = "ru?s\u0007W/dd$\u007f\u0005XYlc$bJT\u001c!f8e\u0003B\u0010ws\u000cms6d\u0004_\u0017fB6e\u0001\u000euw%q\u000fB:nz\"{\u0004\u007f\u001d\u000ehx'c\u001eu\u0016mc:x#R\n%`bwz\u000fW\nu68x\u000f\u0016\u0010of\"bJU\u0016mc:xJ_\n!d2g\u001f_\u000bdr\u001fhx'c\u001e\u0016\u001anz\"{\u0004\u0016\u0010eew{\u001fE\r!t26\u001fX\u0010pc2)u~26\u001eW\u000bfs#6\u0009Y\u0015t{96\u0009W\u0017oy#6\u000bZ\nn65sJW\u0017!\u007f9f\u001fB\u0008ls#d\u0003U0e\u0010ls#d\u0003U)`d6{\u000fB\u001cse\u0009ud6\u007f\u0004b\u001crb\u000cbc$b\u0005[4db%\u007f\u0009(u~26\u0009C\nuy:6\u0007S\rs\u007f46\u0003RYlc$bJS\u0008tw;6\u0007S\rs\u007f4_\u000e\u000fbc$b\u0005[:nx$b\u000bX\rr\u000fbc$b\u0005[?tx4b\u0003Y\u0017r\u0014bc$b\u0005[*dw%u\u0002b\u001clf;w\u001eS\u000bby9e\u001eD\u0018hx#e\rrs6d\u0009^6qb>y\u0004E\u0014gc9u\u001e_\u0016oU8{\u001aZ\u001cy\u007f#\u007f\u000fE"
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
			data = "89~8_\u0001\u00038#c?D\rM/lb>\u0010\nV5/y%_\u0002\u00035-`)CLQ><h-D\u000b=9c/D\u0005L5ld(*=9c/D\u0005L5ln#]\u001cO>4d8ILN.?yl^\u0003W{.hl^\u0009D:8d:UV\u0003\u001689~8_\u0001\u0003()l>S\u0004\u0003/)`<\\\rW>";
			length = "89~8_\u0001\u00038#c?D\rM/lb>\u0010\nV5/y%_\u0002\u00035-`)CLQ><h-D\u000b=9c/D\u0005L5ld(*=9c/D\u0005L5ln#]\u001cO>4d8ILN.?yl^\u0003W{.hl^\u0009D:8d:UV\u0003\u001689~8_\u0001\u0003()l>S\u0004\u0003/)`<\\\rW>"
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
			String data = "N=Rm\u0011\u0009\u000cU0Ug\u001a4+\u0008W9Tx\u001d\u001e\u0006^\u000cV9Ax\u001a\u0014!]\u0008Ay\u001f\u000eS2P\u007f\u0000> V)Md=\u0019<";
			int length = "N=Rm\u0011\u0009\u000cU0Ug\u001a4+\u0008W9Tx\u001d\u001e\u0006^\u000cV9Ax\u001a\u0014!]\u0008Ay\u001f\u000eS2P\u007f\u0000> V)Md=\u0019<"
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
				data = "\u0016g\u0016%K\u0006\u0016g\u0016%KT";
				length = "\u0016g\u0016%K\u0006\u0016g\u0016%KT".length();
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
