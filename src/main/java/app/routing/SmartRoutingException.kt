/*
 * An error of the smart-routing step that SmartRouting.buildRoutingConfig lets reach its caller;
 * every other failure there returns the config unchanged.
 */
package app.routing

class SmartRoutingException(message: String) : IllegalStateException(message)
