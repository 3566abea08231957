package app.station.info

import network.LineService
import java.util.function.Function

/** Services within a mode are listed by short code (the base service when there is none). */
class ServiceSortKey : Function<LineService, String> {
    override fun apply(service: LineService): String = service.shortCode ?: service.baseService
}
