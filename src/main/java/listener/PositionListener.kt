package listener

/** Told how far a dragged view moved since the last report. */
interface PositionListener {
    fun onPositionUpdate(dx: Float, dy: Float)
}
