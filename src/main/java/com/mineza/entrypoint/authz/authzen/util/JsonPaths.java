package com.mineza.entrypoint.authz.authzen.util;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thin wrapper around {@link JsonPath} pinning the configuration used for lookups
 * (suppress-exceptions for lenient reads) plus a cached segment-decomposition helper.
 */
public final class JsonPaths {

    /**
     * SUPPRESS_EXCEPTIONS makes a path that does not resolve read as null instead of throwing, so
     * lookups stay lenient.
     */
    private static final Configuration CONFIG = Configuration.defaultConfiguration().addOptions(
        Option.SUPPRESS_EXCEPTIONS);

    /**
     * Keyed by the raw path spelling, so "a.b" and "$.a.b" are separate entries; entries are never
     * evicted.
     */
    private static final Map<String, List<String>> SEGMENTS = new ConcurrentHashMap<>();

    private JsonPaths() {}

    public static DocumentContext parse(final JsonObject root) {
        if (root == null) {
            return null;
        }
        try {
            // Parses the encoded text, so later changes to root are not seen; any parse failure
            // yields null, the same as a null root.
            return JsonPath.using(CONFIG).parse(root.encode());
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the value at {@code path} or {@code null} when the path does not
     * resolve or cannot be parsed. Paths without a leading {@code $} are treated as
     * relative to the root.
     */
    public static Object readPath(final DocumentContext document, final String path) {
        if (document == null || path == null || path.isEmpty()) {
            return null;
        }
        // A relative path such as "user.tier" becomes "$.user.tier".
        final String normalised = path.startsWith("$") ? path : "$." + path;
        try {
            return document.read(normalised);
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Named-property segments of a <em>definite</em>, single-valued JSONPath. Normalises
     * the path through JsonPath first, so a bracketed spelling ({@code $['a']['b']})
     * decomposes exactly like its dotted shorthand, while indefinite paths, invalid
     * paths and paths with non-property segments decompose to the empty list.
     */
    public static List<String> segmentsOf(final String path) {
        if (path == null || path.isBlank()) {
            return List.of();
        }
        // Empty results are cached too, so an invalid path is compiled only once.
        return SEGMENTS.computeIfAbsent(path, JsonPaths::compileSegments);
    }

    private static List<String> compileSegments(final String path) {
        final JsonPath compiled;
        try {
            compiled = JsonPath.compile(path.startsWith("$") ? path : "$." + path);
        } catch (final RuntimeException e) {
            return List.of();
        }
        if (!compiled.isDefinite()) {
            return List.of();
        }
        // getPath yields the bracketed form, e.g. "$['user']['tier']"; array indexes have no quote
        // and reject the whole path.
        final String normalised = compiled.getPath();
        final List<String> segments = new ArrayList<>();
        // Index 0 is the '$' root.
        int i = 1;
        while (i < normalised.length()) {
            // A '[' at the very end gets '\0', which fails the quote check below.
            final char quote = i + 1 < normalised.length() ? normalised.charAt(i + 1) : '\0';
            if (normalised.charAt(i) != '[' || (quote != '\'' && quote != '"')) {
                return List.of();
            }
            final int close = normalised.indexOf(quote + "]", i + 2);
            if (close < 0) {
                return List.of();
            }
            segments.add(normalised.substring(i + 2, close));
            // Skips the closing quote and ']'. For "$['user']['tier']": close=7, segment "user",
            // next i=9.
            i = close + 2;
        }
        // Immutable, because the cached list is shared across threads.
        return List.copyOf(segments);
    }

    /**
     * Dotted key of a single-valued path ({@code $.user.tier} → {@code user.tier}).
     * Paths that do not decompose into segments are returned verbatim.
     */
    public static String displayPathOf(final String path) {
        final List<String> segments = segmentsOf(path);
        // Blank, invalid or indefinite paths come back unchanged, including null.
        return segments.isEmpty() ? path : String.join(".", segments);
    }
}
