/*
 * Binds a list of possibly null apps to rows. updateList swaps the whole list and redraws every
 * row, and a tap passes the app and the tapped view to selectApp.
 */
package viewmodel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.upi.viewmodel.UpiViewModel
import com.torvenor.digioupi.data.model.AvailableUpiApp
import sdk.R

/** The mandate sheet's UPI apps: each row shows an app's icon and name, and a tap selects it. */
class DigioUPIAdapter(private var apps: List<AvailableUpiApp?>, private val viewModel: UpiViewModel) :
    RecyclerView.Adapter<DigioUPIAdapter.AppHolder>() {

    class AppHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * !! fails at inflation if upi_items lacks either id.
         */
        val icon: ImageView = view.findViewById<ImageView>(R.id.appIcon)!!
        val name: TextView = view.findViewById<TextView>(R.id.appName)!!
    }

    fun updateList(list: List<AvailableUpiApp?>) {
        apps = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AppHolder(LayoutInflater.from(parent.context).inflate(R.layout.upi_items, parent, false))

    override fun getItemCount() = apps.size

    override fun onBindViewHolder(holder: AppHolder, position: Int) {
        // A null entry still takes a row but is not bound.
        val app = apps[position] ?: return
        holder.name.text = app.app_name
        // A null icon leaves the image view empty.
        holder.icon.setImageBitmap(app.icon)
        holder.itemView.setOnClickListener { viewModel.selectApp(app, it) }
    }
}
