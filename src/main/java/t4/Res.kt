package t4

// The reverse penny drop sheet's resource holders: the UPI SDK's R classes under the names that it imports.
typealias ResDrawables = sdk.R.drawable
typealias ResLayouts = sdk.R.layout
typealias ResStyles = sdk.R.style
