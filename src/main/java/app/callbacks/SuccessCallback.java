/*
 * Marker interface over kotlin.Function; it adds no methods of its own.
 */
package app.callbacks;

import kotlin.Function;

public interface SuccessCallback extends Function {
}
