package viewmodel

/** The payment activity's view model under the name that the activity imports. */
typealias UpiStatusViewModel = status.UpiStatusViewModel
