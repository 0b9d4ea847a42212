package com.cytenor.engine.api;

import com.cytenor.engine.api.search.SearchHandle;
import com.cytenor.engine.api.search.SearchListener;
import com.cytenor.engine.api.search.SearchRequest;

/**
 * Symbolic-regression search engine.
 */
public interface SearchEngine {
    /**
     * Returns the engine's capabilities.
     */
    EngineSpec capabilities();

    /**
     * Starts a search.
     */
    SearchHandle start(SearchRequest request, SearchListener listener);
}
