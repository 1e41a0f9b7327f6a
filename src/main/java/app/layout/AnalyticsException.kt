/*
 * The analytics job's refusal of its own input (analytics_metadata, analytics_projection), as
 * PublicContentClient's checks throw it; the code is the message. Written from its callers.
 */
package app.layout

import app.subscription.InvalidInputException

class AnalyticsException(code: String, flags: Int) : InvalidInputException(code, flags)
