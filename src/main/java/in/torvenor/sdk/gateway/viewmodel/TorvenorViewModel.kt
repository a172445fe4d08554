/*
 * Holds one session's inputs for TorvenorActivity and its fragments to share; the factory makes a
 * blank instance when the provider has none.
 */
package `in`.torvenor.sdk.gateway.viewmodel

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.gateway.model.TorvenorConfig

/**
 * The session's inputs, shared by TorvenorActivity and its fragments.
 */
@Keep
class TorvenorViewModel : ViewModel() {
    var config: TorvenorConfig = TorvenorConfig()
    /**
     * Empty, not null, until set; WebViewModel.getUrl writes both into the login URL.
     */
    var documentId: String = ""
    var identifier: String = ""
    var tokenId: String? = null
    var additionalData: HashMap<String, String>? = null
    var aarVersion: String? = null

    companion object {
        /**
         * Names the property's Java getter factory() so it doesn't clash with getFactory() below.
         */
        @get:JvmName("factory")
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = TorvenorViewModel() as T
        }

        fun getFactory(): ViewModelProvider.Factory = factory
    }
}
