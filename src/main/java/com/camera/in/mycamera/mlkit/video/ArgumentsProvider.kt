/*
 * Supplies the fragment's arguments Bundle on each call and throws IllegalStateException when they
 * are null.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.os.Bundle

import androidx.fragment.app.Fragment

class ArgumentsProvider(private val fragment: Fragment) : () -> Bundle {
  override fun invoke(): Bundle = fragment.arguments
    ?: throw IllegalStateException("Fragment $fragment has null arguments")
}
