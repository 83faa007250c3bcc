package metrics

/** The client health report: dropped events per log source, with the window and storage figures. */
data class ClientMetrics(
    val timeWindow: Any?,
    val sourceMetrics: List<Any?>,
    val globalMetrics: Any?,
    val namespace: String,
)

/** The events of one log source dropped so far, counted per reason. */
data class LogSourceMetrics(val logSource: String, val dropped: MutableMap<DropReason, Long> = LinkedHashMap())
