package http

/**
 * How long a request waits, and how often it is retried after a timeout; each retry waits
 * longer by backoffMultiplier times the last timeout.
 */
class TimeoutPolicy(val timeoutMs: Int, val maxRetries: Int, val backoffMultiplier: Float)
