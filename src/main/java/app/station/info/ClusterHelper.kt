package app.station.info

/** The party a station boards request is made for. */
interface ClusterHelper
