package app.station.info

import network.ServiceInfo
import java.util.function.Function

/** Services within a mode are listed by short code (the base service when there is none). */
class ServiceSortKey : Function<ServiceInfo, String> {
    override fun apply(service: ServiceInfo): String = service.shortCode ?: service.baseService
}
