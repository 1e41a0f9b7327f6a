/*
 * The lock object LogoCache keeps in its companion (LogoCache.LOCK).
 */
package app.layout

class HttpTransport
