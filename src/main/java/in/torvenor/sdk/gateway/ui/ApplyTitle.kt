package `in`.torvenor.sdk.gateway.ui

/**
 * Shows [title] in the subtitle text view.
 */
internal fun WebviewFragment.applyTitle(title: String): Unit {
    // Skipped while the binding is null; the title is not kept for later.
    binding?.subtitleText?.text = title
}
