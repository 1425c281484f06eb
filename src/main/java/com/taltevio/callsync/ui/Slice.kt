package com.taltevio.callsync.ui

import androidx.compose.ui.graphics.Color

/** A labelled value with its display colour. */
data class Slice(val label: String, val value: Int, val color: Color)
