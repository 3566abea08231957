package app.layout

/** A group of layout nodes (only its type is used). */
class LayoutGroup
