/*
 * Base of Balancer (a balancer named by its tag); it holds nothing itself.
 */
package app.layout

internal abstract class MemoryUtils
