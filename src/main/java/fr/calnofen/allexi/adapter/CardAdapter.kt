/*
 * Shows payment cards for CreditCardsActivity in a RecyclerView, from a list held in the companion
 * object and so shared by every CardAdapter instance. Binding fills a row with alias, last digits,
 * expiry, brand image, a French state label on a coloured badge, a colour background and a blurred
 * snapshot of the card, and makes a tap on the card toggle an options panel. The delete icon in
 * that panel reaches, through the shared listener, a confirmation dialog whose yes button calls
 * activity.removeCard. addItem, removeItem and clearData change the list and send the matching
 * notices.
 */
package fr.calnofen.allexi.adapter

import android.renderscript.RenderScript
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.welremex.tessa.demo.R
import fr.calnofen.allexi.main.CreditCardsActivity
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.utils.FontTypeChange
import fr.calnofen.allexi.utils.RSBlurProcessor
import fr.calnofen.allexi.utils.Utils

class CardAdapter(private val activity: CreditCardsActivity, private val resource: Int) :
    RecyclerView.Adapter<CardAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mList[position]

        /* PARSE THE CARD OBJECT */
        holder.mName?.text = item.alias
        holder.mNumber?.text = item.lastDigits
        holder.mDate?.text = Utils.longToCbExpStrDate(item.expirationDate)
        // The brand image is set only when type is non-null.
        if(item.type!==null){
            holder.mBrand?.setImageResource(Utils.getCardBrandFromStr(item.type!!))
        }
        /* FONT CHANGE */
        val fonts = FontTypeChange(activity)
        // Both texts use face 3 of FontTypeChange; a new FontTypeChange is built on every bind.
        holder.mName?.typeface = fonts.getFontface(3)
        holder.mNumber?.typeface = fonts.getFontface(3)




        /* FILL THE CARD STATE INFORMATIONS */
        var cardTxtState = ""
        // These defaults stay when state is null or matches no branch: an empty label on the red
        // background.
        var cardStateBackground = R.drawable.button_material_red
        // Pending states (renewal needed, registration started, not verified) get the primary
        // badge, renewal done and active get green, and inactive, expired, blocked and failed
        // registration get red.
        when (item.state) {
            "RENEWAL_NEEDED" -> {
                cardTxtState = "Renouvellement nécessaire"
                cardStateBackground = R.drawable.button_material_primary
            }
            "RENEWAL_DONE" -> {
                cardTxtState = "Renouvellement effectué"
                cardStateBackground = R.drawable.button_material_green
            }
            "REGISTRATION_STARTED" -> {
                cardTxtState = "Enregistrement en cours"
                cardStateBackground = R.drawable.button_material_primary
            }
            "ACTIVE" -> {
                cardTxtState = "Active"
                cardStateBackground = R.drawable.button_material_green
            }
            "INACTIVE" -> {
                cardTxtState = "Supprimée"
                cardStateBackground = R.drawable.button_material_red
            }
            "NOT_VERIFIED" -> {
                cardTxtState = "Non vérifiée"
                cardStateBackground = R.drawable.button_material_primary
            }
            "EXPIRED" -> {
                cardTxtState = "Expirée"
                cardStateBackground = R.drawable.button_material_red
            }
            "BLOCKED" -> {
                cardTxtState = "Bloquée"
                cardStateBackground = R.drawable.button_material_red
            }
            "REGISTRATION_FAILED" -> {
                cardTxtState = "Echec de l'enregistrement"
                cardStateBackground = R.drawable.button_material_red
            }
        }
        holder.mCardState?.text = cardTxtState
        holder.mCardState?.setBackgroundResource(cardStateBackground)

        /* FILL THE CARD COLOR AND BACKGROUND */
        holder.mCardLayout?.post {
            // Running inside post defers the work until after the card has been laid out; the
            // colour background is set before the snapshot, so the blurred image includes it.
            holder.card?.setBackgroundResource(item.getResColor(item.type))

            /* SETTING A BLUR BACKGROUND */
            val rs = RenderScript.create(activity)
            val processor = RSBlurProcessor(rs)
            val bm = RSBlurProcessor.getBitmapFromView(holder.mCardLayout)
            holder.mCardOptionsBackground?.setImageBitmap(processor.blur(bm, 20f, 1))
            rs.destroy()
        }

        // A recycled holder may come with another card's options open: they start closed.
        holder.mCardOptionsBackground?.visibility = View.GONE
        holder.mOptionsLayout?.visibility = View.GONE

        holder.mCardLayout?.setOnClickListener {
            // The options panel's visibility is the toggle state: GONE opens both the blurred
            // background and the options, any other value closes both.
            if (holder.mOptionsLayout?.visibility == View.GONE) {
                holder.mCardOptionsBackground?.visibility = View.VISIBLE
                holder.mOptionsLayout?.visibility = View.VISIBLE
                // The delete icon shows only when canBeDeleted is exactly true; false or null
                // hides it.
                if (item.canBeDeleted == true) {
                    holder.mDelete?.visibility = View.VISIBLE
                } else {
                    holder.mDelete?.visibility = View.GONE
                }
            } else {
                holder.mCardOptionsBackground?.visibility = View.GONE
                holder.mOptionsLayout?.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(resource, parent, false)

        val listener = object : ViewHolder.OnItemClick {
            override fun onClick(caller: View, position: Int) {

                // The card is taken from the shared list once, when the delete icon is tapped, and
                // its lastDigits go into the dialog message.
                val card = mList[position]
                // The ContextThemeWrapper applies the AlertDialogMaterialTheme style to this
                // dialog.
                val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AlertDialogMaterialTheme))
                builder.setTitle(activity.getString(R.string.title_info))
                builder.setMessage(
                    activity.getString(R.string.desc_popup_delete_card, card.lastDigits)
                )
                // The card tapped is the one removed, whatever the list becomes while the dialog is
                // open.
                builder.setPositiveButton(activity.getString(R.string.yes)) { dialog, _ ->
                    activity.removeCard(card)
                    dialog?.dismiss()
                }
                builder.setNegativeButton(
                    activity.getString(R.string.cancel)
                ) { dialog, _ -> dialog?.dismiss() }
                val alert = builder.create()
                alert.show()
            }
        }
        return ViewHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    fun addItem(card: Card) {
        mList.add(card)
        // The new card is appended, so its index is the new size minus one: going from 2 to 3
        // cards notifies index 2.
        notifyItemInserted(mList.size - 1)
    }

    fun removeItem(pos: Int) {
        // pos must be a valid index into the shared list; the remove notice uses that same index
        // so the view drops the matching row.
        mList.removeAt(pos)
        notifyItemRemoved(pos)
    }

    fun clearData() {
        val size = mList.size
        if (size > 0) {
            // Clearing the whole sublist empties the shared list in one call, then one range
            // notice covers all former rows.
            mList.subList(0, size).clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    class ViewHolder(itemView: View, listener: OnItemClick) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        var mLayout: View?                     = null
        internal var mCardLayout: MaterialCardView?     = itemView.findViewById(R.id.card_layout)
        internal var card: RelativeLayout?              = itemView.findViewById(R.id.card)
        internal var mName: TextView?                 = card?.findViewById(R.id.tv_member_name)
        internal var mNumber: TextView?               = card?.findViewById(R.id.tv_card_number)
        internal var mDate: TextView?                 = card?.findViewById(R.id.tv_validity)
        internal var mBrand: ImageView?                 = card?.findViewById(R.id.ivType)
        internal var mOptionsLayout: LinearLayout?      = itemView.findViewById(R.id.card_options_layout)
        internal var mCardOptionsBackground: ImageView? = itemView.findViewById(R.id.card_options_background)
        internal var mDelete: ImageView?                = itemView.findViewById(R.id.delete_card)
        internal var mCardState: TextView?           = itemView.findViewById(R.id.card_state)

        interface OnItemClick {
            fun onClick(caller: View, position: Int)
        }

        init {
            // Each new holder writes its listener into the shared companion field, so taps on any
            // row's delete icon go to the listener of the most recently created holder.
            mListener = listener
            // Only the delete icon gets this click listener; taps on the card itself use the
            // listener set in onBindViewHolder.
            mDelete?.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is read at tap time, so it follows later inserts and removals; a row
            // being laid out again has none (NO_POSITION) and the tap is left.
            if (this.bindingAdapterPosition != RecyclerView.NO_POSITION)
                mListener.onClick(v, this.bindingAdapterPosition)
        }
    }

    companion object {
        /**
         * Being in the companion object, this list outlives any one adapter and is shared by all
         * of them.
         */
        private val mList: ArrayList<Card> = ArrayList()

        /* LISTENER SHARED BY ALL THE VIEW HOLDERS */
        lateinit var mListener: ViewHolder.OnItemClick
    }
}
