package com.cytenor.domain.dataset;

import java.util.Objects;

/**
 * Identifies the content of a dataset snapshot.
 *
 * @param contentSha256 lower-case hex SHA-256 of the column ids, symbol names and values
 */
public record DatasetFingerprint(String contentSha256) {

    /** Checks that the hash is present. */
    public DatasetFingerprint {
        Objects.requireNonNull(contentSha256, "contentSha256");
    }
}
