package k9

import java.util.concurrent.atomic.AtomicLong

/** Builds the image info Dart gets for a decoded image: a new id, its pixel buffer and shape. */
class ImageInfoBuilder {
    private val id = nextId.incrementAndGet()
    private var buffer: Any? = null
    private var format = ""
    private var width = 0
    private var height = 0

    fun getId(): Long = id

    fun setBuffer(buffer: Any?) = apply { this.buffer = buffer }
    fun setFormat(format: String) = apply { this.format = format }
    fun setWidth(width: Int) = apply { this.width = width }
    fun setHeight(height: Int) = apply { this.height = height }

    fun build(): Map<String, Any?> =
        mapOf("id" to id, "buffer" to buffer, "format" to format, "width" to width, "height" to height)

    companion object {
        private val nextId = AtomicLong()
    }
}
