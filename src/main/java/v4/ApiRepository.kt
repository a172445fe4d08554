package v4

/** The SDK's repository under the name that the mandate view model imports. */
typealias ApiRepository = repository.ApiRepository
