// Stand-in for the datatransport destinations (CCT's default one).
package destinations

enum class Destinations { DEFAULT }
