/*
 * Starts Cytenor search sessions from requests and listeners. The constructor works out the
 * engine's capabilities once, and every session it starts shares them along with the context and
 * failure sink. start checks its arguments, builds a session, starts it and returns that session
 * as the caller's handle.
 */
package com.cytenor.engine.cytenor;

import com.cytenor.engine.api.EngineSpec;
import com.cytenor.engine.api.EngineContext;
import com.cytenor.engine.api.SearchEngine;
import com.cytenor.engine.api.search.SearchListener;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.engine.api.search.SearchHandle;

import java.util.Objects;
import java.util.function.Consumer;

/** Cytenor implementation of the search engine API. */
public final class CytenorEngine implements SearchEngine {
    public static final String NAME = "cytenor";
    public static final String DISPLAY_NAME = "CytenorEngine";
    public static final String VERSION = "1.0.0";

    private final EngineContext context;
    private final EngineSpec engineCapabilities;
    private final Consumer<Throwable> failureSink;

    public CytenorEngine(EngineContext context) {
        // The one-argument form passes a sink that discards every throwable, so failures sent to
        // it are dropped.
        this(context, ignored -> {
        });
    }

    public CytenorEngine(EngineContext context, Consumer<Throwable> failureSink) {
        this.context = Objects.requireNonNull(context, "context");
        this.failureSink = Objects.requireNonNull(failureSink, "failureSink");
        // Capabilities depend only on the processor count reported by the context's environment,
        // so the same object serves every later session.
        this.engineCapabilities = EngineDefaults.capabilities(context.environment().availableProcessors());
    }

    @Override
    public EngineSpec capabilities() {
        return engineCapabilities;
    }

    @Override
    public SearchHandle start(SearchRequest request, SearchListener eventSink) {
        CytenorSearchSession session = new CytenorSearchSession(
                context,
                engineCapabilities,
                Objects.requireNonNull(request, "request"),
                Objects.requireNonNull(eventSink, "eventSink"),
                failureSink);
        // The session is started before it is returned, so the caller never holds a handle to a
        // search that has not begun.
        session.start();
        return session;
    }
}
