package pennydrop

import androidx.lifecycle.ViewModel
import repository.ApiRepository

/** The reverse penny drop's view model. */
class PennyDropViewModel(private val repository: ApiRepository) : ViewModel()
