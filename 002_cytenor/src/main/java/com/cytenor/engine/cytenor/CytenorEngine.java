package com.cytenor.engine.cytenor;

import com.cytenor.engine.api.EngineCapabilities;
import com.cytenor.engine.api.EngineContext;
import com.cytenor.engine.api.SearchEngine;
import com.cytenor.engine.api.search.SearchEventSink;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.engine.api.search.SearchSession;

import java.util.Objects;
import java.util.function.Consumer;

/** Cytenor implementation of the search engine API. */
public final class CytenorEngine implements SearchEngine {
    public static final String NAME = "cytenor";
    public static final String DISPLAY_NAME = "CytenorEngine";
    public static final String VERSION = "1.0.0";

    private final EngineContext context;
    private final EngineCapabilities engineCapabilities;
    private final Consumer<Throwable> failureSink;

    public CytenorEngine(EngineContext context) {
        // The default failure sink discards every reported throwable.
        this(context, ignored -> {
        });
    }

    public CytenorEngine(EngineContext context, Consumer<Throwable> failureSink) {
        this.context = Objects.requireNonNull(context, "context");
        this.failureSink = Objects.requireNonNull(failureSink, "failureSink");
        // Capabilities are computed once from the processor count and shared by every session this
        // engine starts.
        this.engineCapabilities = EngineDefaults.buildSettings(context.environment().availableProcessors());
    }

    @Override
    public EngineCapabilities capabilities() {
        return engineCapabilities;
    }

    @Override
    public SearchSession start(SearchRequest request, SearchEventSink eventSink) {
        CytenorSearchSession session = new CytenorSearchSession(
                context,
                engineCapabilities,
                Objects.requireNonNull(request, "request"),
                Objects.requireNonNull(eventSink, "eventSink"),
                failureSink);
        // The session is already started when the caller receives it.
        session.start();
        return session;
    }
}
