/*
 * Static helpers that decode a request body into a JSON object under a size limit and parse a page
 * limit into an int.
 */
package com.mineza.entrypoint.authz.authzen.handlers;

import io.gravitee.gateway.api.buffer.Buffer;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.math.BigDecimal;

final class RequestBodies {

  private RequestBodies() {}

  /**
   * Checks run in order: empty, then over the size limit, then JSON syntax. A body that is valid
   * JSON but not an object, such as an array, also fails with "not valid JSON".
   */
  static JsonObject decode(Buffer buffer, int maxBodyBytes) throws InvalidBodyException {
    if (buffer == null || buffer.length() == 0) {
      throw new InvalidBodyException("request body is required");
    }
    if (buffer.length() > maxBodyBytes) {
      throw new InvalidBodyException(
        "request body too large: " + buffer.length() + " bytes exceeds limit of " + maxBodyBytes
      );
    }
    try {
      return new JsonObject(buffer.toString());
    } catch (DecodeException e) {
      throw new InvalidBodyException("request body is not valid JSON");
    }
  }

  /**
   * Accepts any number with no fractional part after stripping trailing zeros, so 10.0 gives 10,
   * while 2.5, -1 and the string "10" are rejected. Values above Integer.MAX_VALUE, such as 1e12,
   * are clamped to it.
   */
  static int pageLimit(Object limit) throws InvalidBodyException {
    BigDecimal value = limit instanceof Number number ? decimal(number) : null;
    if (value == null || value.signum() < 0 || value.stripTrailingZeros().scale() > 0) {
      throw FieldRules.invalid("page.limit", "must be a non-negative integer");
    }
    return value.min(BigDecimal.valueOf(Integer.MAX_VALUE)).intValue();
  }

  /**
   * Non-finite doubles such as NaN or Infinity have no BigDecimal form; returning null makes
   * pageLimit reject them.
   */
  private static BigDecimal decimal(Number number) {
    try {
      return new BigDecimal(number.toString());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
