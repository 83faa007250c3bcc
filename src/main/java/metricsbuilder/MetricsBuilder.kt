/*
 * Collects client-metrics fields step by step, and build() copies the current source list into a
 * new ClientMetrics.
 */
package metricsbuilder

import metrics.ClientMetrics

class MetricsBuilder {
    var timeWindow: Any? = null
    var sourceMetrics: MutableList<Any?> = ArrayList()
    var globalMetrics: Any? = null
    var namespace: String = ""

    fun build() = ClientMetrics(timeWindow, sourceMetrics.toList(), globalMetrics, namespace)
}
