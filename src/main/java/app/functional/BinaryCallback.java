/*
 * Declares a two-argument callback that takes two objects and returns an object.
 */
package app.functional;

import functions.BaseFunction;

public interface BinaryCallback extends BaseFunction {
    Object invoke(Object arg1, Object arg2);
}
