// Stand-in for a library's source context (kind 27 of TooltipHandler only keeps it).
package sources

class SourceContext
