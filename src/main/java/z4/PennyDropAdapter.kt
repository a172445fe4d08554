/*
 * Shows a list of available UPI apps as rows inflated from the upi_items layout, with each row's
 * name and icon. A tap on a row goes to the view model's selectApp along with the tapped view.
 * updateItems swaps in the whole list and redraws every row.
 */
package z4

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvenor.digioupi.data.model.AvailableUpiApp
import sdk.R

/** The reverse penny drop sheet's UPI apps: each row shows an app's icon and name, and a tap selects it. */
class PennyDropAdapter(private var apps: List<AvailableUpiApp>, private val viewModel: PennyDropViewModel) :
    RecyclerView.Adapter<PennyDropAdapter.AppHolder>() {

    class AppHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation fail at once if the row layout lacks either id, rather than
         * failing later when a row is bound.
         */
        val icon: ImageView = view.findViewById<ImageView>(R.id.appIcon)!!
        val name: TextView = view.findViewById<TextView>(R.id.appName)!!
    }

    fun updateItems(items: List<AvailableUpiApp>) {
        apps = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AppHolder(LayoutInflater.from(parent.context).inflate(R.layout.upi_items, parent, false))

    override fun getItemCount() = apps.size

    override fun onBindViewHolder(holder: AppHolder, position: Int) {
        val app = apps[position]
        holder.name.text = app.app_name
        holder.icon.setImageBitmap(app.icon)
        // The lambda captures this row's app, so a recycled holder gets a new listener on each
        // bind and never selects its previous app.
        holder.itemView.setOnClickListener { viewModel.selectApp(app, it) }
    }
}
