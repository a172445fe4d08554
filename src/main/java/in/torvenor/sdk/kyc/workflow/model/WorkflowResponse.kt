package `in`.torvenor.sdk.kyc.workflow.model

import androidx.annotation.Keep

/**
 * A workflow session's outcome, read from the result of TorvenorActivity.
 */
@Keep
class WorkflowResponse {
    var code: Int = 0
    var message: String? = null
    var screen: String? = null
    var step: String? = null
    var documentId: String? = null
    var permissions: String? = null
    var errorCode: Int = 0
    var failingUrl: String? = null
}
