package app.options

/** Options for laying out a node (only its type is used). */
class LayoutOptions
