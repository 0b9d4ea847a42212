package com.cytenor.engine.api.search;

/**
 * Receives the events of a running search. Events may arrive from several threads.
 */
@FunctionalInterface
public interface SearchListener {

    /** Receives one event. */
    void emit(SearchEvent event);
}
