package nav

import sdk.R

/** The UPI SDK's navigation graphs, by service. */
object NavGraph {
    val mandate: Int get() = R.navigation.nav_graph_mandate
    val reversePennyDrop: Int get() = R.navigation.nav_graph_reverse_penny_drop
}
