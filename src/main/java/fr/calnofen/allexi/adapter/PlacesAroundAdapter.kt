/*
 * Lists places with their description, extra description and, when known, their distance. addItems
 * appends places, sort orders them nearest first, and clearData empties the list. Each of these
 * notifies the change for only the rows it touches. A tap reads the row's position when it happens
 * and hands that place, with a null listPoi, to morePrecision.onFinish.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.components.MorePrecisionDialog
import fr.calnofen.allexi.model.PlaceModel
import fr.calnofen.allexi.utils.PlaceUtils
import kotlin.math.roundToInt

/**
 * The places around a point: description, address and distance. A tapped row hands its place to
 * morePrecision.
 */
class PlacesAroundAdapter(
    private val context: Context,
    private val morePrecision: MorePrecisionDialog.MorePrecisionInterface,
    private val resource: Int
) : RecyclerView.Adapter<PlacesAroundAdapter.ViewHolder>() {

    /**
     * Filled only by addItems and emptied only by clearData; the rows and taps index into it.
     */
    private val mList: ArrayList<PlaceModel> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(resource, parent, false)
        val holder = ViewHolder(view)
        view.setOnClickListener {
            // The position is read at tap time; a row being removed has none.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) morePrecision.onFinish(mList[position], null)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mList[position]
        holder.mDesc.text = PlaceUtils.getPlaceDesc(item)
        holder.mDescMore.text = PlaceUtils.getPlaceDescMore(item)
        val distance = item.distance
        if (distance != null) {
            holder.mDistance.visibility = View.VISIBLE
            // The distance is rounded to the nearest whole number before formatting: 12.6 shows as
            // 13.
            holder.mDistance.text = context.getString(R.string.poi_distance, distance.roundToInt())
        } else {
            // Hidden explicitly so a recycled row never keeps the previous place's distance.
            holder.mDistance.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun addItems(places: List<PlaceModel>) {
        // The old size is where the new rows begin: with 3 rows and 2 places added, positions 3
        // and 4 are announced as inserted.
        val start = mList.size
        mList.addAll(places)
        notifyItemRangeInserted(start, places.size)
    }

    /** Nearest first; places without a distance go last. */
    fun sort() {
        // Distances 50, null, 20 become 20, 50, null; equal distances keep their order.
        mList.sortWith(compareBy(nullsLast()) { it.distance })
        notifyItemRangeChanged(0, mList.size)
    }

    fun clearData() {
        val size = mList.size
        // An empty list sends no notification.
        if (size > 0) {
            mList.clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var mDesc: TextView = itemView.findViewById(R.id.desc)
        internal var mDescMore: TextView = itemView.findViewById(R.id.desc_more)
        internal var mDistance: TextView = itemView.findViewById(R.id.distance)
    }
}
