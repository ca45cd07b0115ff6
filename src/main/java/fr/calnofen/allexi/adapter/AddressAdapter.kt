/*
 * Shows address rows in a RecyclerView from one list held in the companion object, so every
 * AddressAdapter instance reads and changes the same entries. addItem and clearData change that
 * list and send the matching insert or range-removed notice. A long press on a row hands the
 * AddressModel at that position, together with this adapter, to SettingsFragment.editAddress.
 */
package fr.calnofen.allexi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.SettingsFragment
import fr.calnofen.allexi.model.AddressModel

class AddressAdapter(private val context: Context, private val resource: Int) :
    RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mList[position]
        holder.mCompany.text  = item.company
        holder.mCity.text     = item.city
        // The street line joins street_number and address with one space, e.g. "12" and "Main
        // Street" give "12 Main Street".
        holder.mAddress.text  = item.street_number + " " + item.address
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(resource, parent, false)

        val listener = object : ViewHolder.OnLongItemClick {
            override fun onLongClick(caller: View, position: Int) {
                // mList is read when the press happens, so the entry used is whatever sits at the
                // holder's current position then.
                SettingsFragment.editAddress(context, mList[position], this@AddressAdapter)
            }
        }

        return ViewHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun addItem(address: AddressModel) {
        mList.add(address)
        // The new entry is appended, so its index is the new size minus one: going from 3 to 4
        // entries notifies index 3.
        notifyItemInserted(mList.size - 1)
    }

    fun clearData() {
        val size = mList.size
        if (size > 0) {
            for (i in 0 until size) {
                // Removing index 0 size times empties the list; one range notice covering 0 until
                // size follows.
                mList.removeAt(0)
            }
            notifyItemRangeRemoved(0, size)
        }
    }

    class ViewHolder(itemView: View, listener: OnLongItemClick) : RecyclerView.ViewHolder(itemView),
        View.OnLongClickListener {
        internal var mCompany : TextView   = itemView.findViewById(R.id.addresses_company)
        internal var mAddress : TextView   = itemView.findViewById(R.id.addresses_address)
        internal var mCity : TextView      = itemView.findViewById(R.id.addresses_city)
        var mLayout : View        = itemView.findViewById(R.id.layout_address)

        interface OnLongItemClick {
            fun onLongClick(caller: View, position: Int)
        }

        init {
            // Each new holder writes its listener into the shared companion field, so presses on
            // any row go to the listener of the most recently created holder.
            mListener = listener
            mLayout.setOnLongClickListener(this)
        }

        override fun onLongClick(v: View): Boolean {
            // The position is read when the press happens, not when the row was bound, so it
            // follows later inserts and removals; a row being laid out again has none
            // (NO_POSITION) and the press is left.
            if (this.bindingAdapterPosition != RecyclerView.NO_POSITION)
                mListener.onLongClick(v, this.bindingAdapterPosition)
            // Returning false reports the long press as not consumed.
            return false
        }

    }

    companion object {
        private val mList: ArrayList<AddressModel> = ArrayList()

        /* LISTENER SHARED BY ALL THE VIEW HOLDERS */
        lateinit var mListener: ViewHolder.OnLongItemClick
    }
}
