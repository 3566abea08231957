package app.layout

/** A node of a layout tree (only its type is used). */
class LayoutNode
