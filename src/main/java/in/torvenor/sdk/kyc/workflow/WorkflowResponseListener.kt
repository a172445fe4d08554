package `in`.torvenor.sdk.kyc.workflow

import androidx.annotation.Keep
import `in`.torvenor.sdk.kyc.workflow.model.WorkflowResponse

/**
 * The caller's callbacks for a workflow session.
 */
@Keep
interface WorkflowResponseListener {
    fun onWorkflowSuccess(response: WorkflowResponse)
    fun onWorkflowFailure(response: WorkflowResponse)
}
