/*
 * The activity the assistant works on (its servers, ping results and selection).
 */
package app.dodo.dalnetro

class AssistantHost(val activity: MainActivity)
