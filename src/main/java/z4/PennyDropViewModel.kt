package z4

/** The reverse penny drop's view model under the name that its sheet imports. */
typealias PennyDropViewModel = pennydrop.PennyDropViewModel
