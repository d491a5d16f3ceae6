/*
 * Static field checks shared by request validation, each throwing InvalidBodyException with either
 * "missing required field: <path>" or "invalid field: <path> <problem>".
 */
package com.mineza.entrypoint.authz.authzen.handlers;

import io.vertx.core.json.JsonObject;

import java.util.Map;

final class FieldRules {

  private FieldRules() {}

  /**
   * Only null counts as missing; an empty or blank string is accepted and returned as is.
   */
  static String requireString(Object value, String path) throws InvalidBodyException {
    if (value == null) {
      throw new InvalidBodyException("missing required field: " + path);
    }
    if (value instanceof String s) {
      return s;
    }
    throw invalid(path, "must be a string");
  }

  /**
   * Adds a non-blank rule on top of requireString, so "" and "  " fail with "must not be blank".
   */
  static String requireType(Object value, String path) throws InvalidBodyException {
    String type = requireString(value, path);
    if (type.isBlank()) {
      throw invalid(path, "must not be blank");
    }
    return type;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> optionalObject(Object value, String path) throws InvalidBodyException {
    if (value == null) {
      return Map.of();
    }
    if (value instanceof JsonObject jo) {
      return jo.getMap();
    }
    if (value instanceof Map<?, ?> m) {
      return (Map<String, Object>) m;
    }
    throw invalid(path, "must be an object");
  }

  static InvalidBodyException invalid(String path, String problem) {
    return new InvalidBodyException("invalid field: " + path + " " + problem);
  }
}
