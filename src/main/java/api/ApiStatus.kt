package api

/** The states of a UPI SDK call and of the screens that wait on it. */
enum class ApiStatus { INIT, LOADING, SUCCESS, ERROR, STARTED, PENDING, PARTIAL, RETURNED }
