package network

/** A service as the station sheet lists it. */
typealias LineService = ServiceInfo
