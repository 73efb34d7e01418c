package com.m404.app.ui.map

/**
 * Holder for the marker drag flag; the field is volatile so that it can be read
 * from threads other than the one that writes it.
 */
class MapDragState {
    /**
     * Volatile gives cross-thread visibility only, not atomic read-modify-write.
     */
    @Volatile var isDragging: Boolean = false
}
