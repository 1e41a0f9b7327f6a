/*
 * Declares an interface with no methods that only extends BaseFunction.
 */
package app.functional;

import functions.BaseFunction;

public interface MarkerFunction extends BaseFunction {}
