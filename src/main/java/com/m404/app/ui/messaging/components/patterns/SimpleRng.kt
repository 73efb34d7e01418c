package com.m404.app.ui.messaging.components.patterns

class SimpleRng(private var state: Int) {
	// Linear congruential generator; returns values in 0..999
	fun next(): Int {
		// Int multiply wraps on overflow; the mask keeps state non-negative.
		state = (state * 1103515245 + 12345) and 0x7fffffff
		return state % 1000
	}
}
