/*
 * One sampled position of a replayed stroke, with its timestamp t.
 */
package com.obdalia.viewer.viewmodel

data class ReplayPoint(val x: Float, val y: Float, val t: Long)
