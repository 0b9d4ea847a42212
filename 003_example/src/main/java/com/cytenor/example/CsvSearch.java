/*
 * Runs one formula search over a CSV file from the command line. main reads the file with readCsv
 * into a DatasetSnapshot and takes the last column as the target and the rest as inputs. It starts
 * CytenorEngine with print as the event listener, blocks until the search ends and prints the
 * result with printSummary. Refusals caught in main and a FAILED outcome go through fail, which
 * writes to standard error and exits with status 1.
 */
package com.cytenor.example;

import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.engine.api.CommonConstraints;
import com.cytenor.engine.api.EngineContext;
import com.cytenor.engine.api.EngineEnvironment;
import com.cytenor.engine.api.SearchEngine;
import com.cytenor.engine.api.search.SearchConfiguration;
import com.cytenor.engine.api.search.SearchEvent;
import com.cytenor.engine.api.search.SearchLogEvent;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.engine.api.search.SearchState;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.SearchSummary;
import com.cytenor.engine.cytenor.CytenorEngine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;

/**
 * A minimal host for the engine: searches a formula for the last column of a CSV file from the
 * other columns and prints the events and the resulting Pareto front.
 *
 * <p>Usage: {@code CsvSearch <file.csv> [seconds]}. The file has a header row of column names
 * followed by comma-separated numeric rows (no quoting); a cell that is empty or not a number
 * is read as missing (NaN).
 */
public final class CsvSearch {
    /**
     * Passed to the constraints as the random seed, fixed rather than chosen per run.
     */
    private static final long RANDOM_SEED = 42L;
    private static final long DEFAULT_SECONDS = 10L;

    private CsvSearch() {
    }

    /**
     * Runs one search and exits non-zero when the file, the dataset or the request is refused, or
     * when the search fails.
     *
     * @param args the CSV file and, optionally, the time limit in seconds (default 10)
     */
    public static void main(String[] args) {
        // fail exits the process, so nothing below runs with a wrong argument count.
        if (args.length < 1 || args.length > 2) {
            fail("usage: CsvSearch <file.csv> [seconds]");
        }
        try {
            // A non-numeric limit makes parseLong throw NumberFormatException, a subclass of
            // IllegalArgumentException, so the last catch reports it.
            long seconds = args.length > 1 ? Long.parseLong(args[1].strip()) : DEFAULT_SECONDS;
            DatasetSnapshot dataset = readCsv(Path.of(args[0]));
            List<ColumnMetadata> columns = dataset.columns();
            // A non-blank header always splits into at least one name, so the list is not empty
            // here.
            ColumnMetadata target = columns.get(columns.size() - 1);
            SearchConfiguration configuration = SearchConfiguration.builder(target.id(), "rmse")
                    .withInputColumnIds(columns.stream()
                            .map(ColumnMetadata::id)
                            .filter(id -> !id.equals(target.id()))
                            .toList())
                    .withConstraints(CommonConstraints.builder()
                            .setTimeLimit(Duration.ofSeconds(seconds))
                            .setRandomSeed(RANDOM_SEED)
                            .build())
                    .build();
            SearchRequest request = new SearchRequest(dataset, configuration);
            // Path.of("") is the empty path, which resolves against the working directory.
            SearchEngine engine = new CytenorEngine(new EngineContext(
                    EngineEnvironment.current(Path.of(""), Map.of())));
            // The target is excluded by identity, which works because it was taken from this same
            // list.
            System.out.printf("Searching %s = f(%s) for %d s%n", target.symbolName(),
                    String.join(", ", columns.stream()
                            .filter(column -> column != target)
                            .map(ColumnMetadata::symbolName)
                            .toList()),
                    seconds);
            // join blocks until the search ends and wraps a failed completion in
            // CompletionException, caught below.
            SearchSummary summary = engine.start(request, CsvSearch::print)
                    .completion().toCompletableFuture().join();
            printSummary(summary);
        } catch (IOException e) {
            fail("cannot read " + args[0] + ": " + e);
        } catch (CompletionException e) {
            // Reports the underlying cause when there is one, otherwise the wrapper itself.
            fail("search failed: " + Objects.requireNonNullElse(e.getCause(), e));
        } catch (IllegalArgumentException e) {
            fail(e.getMessage());
        }
    }

    private static DatasetSnapshot readCsv(Path file) throws IOException {
        // Blank lines are dropped first, so data rows and the line numbers in error messages count
        // only non-blank lines.
        List<String> lines = Files.readAllLines(file).stream()
                .filter(line -> !line.isBlank())
                .toList();
        if (lines.isEmpty()) {
            throw new IllegalArgumentException(file + " is empty");
        }
        // A limit of -1 keeps trailing empty fields, so "a,b," yields three columns, the last with
        // an empty name.
        String[] names = lines.get(0).split(",", -1);
        List<ColumnMetadata> columns = new ArrayList<>();
        List<double[]> values = new ArrayList<>();
        for (String name : names) {
            // Each column gets a fresh random id; the configuration refers to columns only through
            // these ids.
            columns.add(new ColumnMetadata(UUID.randomUUID(), name.strip()));
            values.add(new double[lines.size() - 1]);
        }
        for (int row = 1; row < lines.size(); row++) {
            String[] cells = lines.get(row).split(",", -1);
            // Too many cells is an error, while a short row is padded: its missing trailing cells
            // become NaN.
            if (cells.length > names.length) {
                throw new IllegalArgumentException(file + " line " + (row + 1) + " has "
                        + cells.length + " cells but the header has " + names.length);
            }
            for (int column = 0; column < names.length; column++) {
                values.get(column)[row - 1] = column < cells.length ? parse(cells[column]) : Double.NaN;
            }
        }
        return new DatasetSnapshot(columns, values);
    }

    private static double parse(String cell) {
        try {
            // Double.parseDouble also accepts forms such as NaN, Infinity and a trailing d or f,
            // so those cells read as numbers.
            return Double.parseDouble(cell.strip());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static void print(SearchEvent event) {
        // Only log and state-change events are printed as they arrive.
        switch (event) {
            case SearchLogEvent log -> System.out.printf("[%s] %s%n", log.level(), log.message());
            case SearchStateChangedEvent state -> System.out.printf("state: %s -> %s%s%n",
                    state.previousState(), state.currentState(),
                    state.message().isEmpty() ? "" : " (" + state.message() + ")");
            default -> {
                // Progress, Pareto and checkpoint events are summarised at the end.
            }
        }
    }

    private static void printSummary(SearchSummary summary) {
        System.out.printf("final state: %s%s%n", summary.finalState(),
                summary.message().isEmpty() ? "" : " (" + summary.message() + ")");
        // A FAILED summary ends the program with status 1 right after the state line, so no front
        // is shown.
        if (summary.finalState() == SearchState.FAILED) {
            fail(summary.message().isEmpty() ? "search failed" : summary.message());
        }
        System.out.println("Pareto front, simplest first (complexity, training rmse, formula):");
        // The sort is stable, so solutions of equal complexity keep the summary's order.
        List<SearchSolution> front = summary.paretoSolutions().stream()
                .sorted(Comparator.comparingInt(SearchSolution::complexity))
                .toList();
        for (SearchSolution solution : front) {
            // The objective is printed with six significant digits in a 12-character column.
            System.out.printf("%4d  %-12.6g  %s%n", solution.complexity(),
                    solution.trainingObjective(), solution.canonicalFormula());
        }
    }

    private static void fail(String message) {
        System.err.println("error: " + message);
        // Exiting here ends main mid-way, so callers need no return after fail.
        System.exit(1);
    }
}
