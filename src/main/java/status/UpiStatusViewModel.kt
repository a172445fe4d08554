package status

import androidx.lifecycle.ViewModel

/** Holds the navigation graph that the payment activity shows for its service. */
class UpiStatusViewModel : ViewModel() {
    var navGraphId: Int = 0
        private set

    fun selectNavGraph(graphId: Int) {
        navGraphId = graphId
    }
}
