package fr.calnofen.allexi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.RowConstraintBinding
import fr.calnofen.allexi.model.Spe

/**
 * The trip's options (constraints), one check box each. Ticking a box sets its value's checked,
 * which the booking then reads from Variables.SPE.CONTRAINT_MAP (the same Value objects).
 */
class EditableConstraintAdapter(
    private val constraints: ArrayList<Spe.Value>,
    private val context: Context
) : RecyclerView.Adapter<EditableConstraintAdapter.ViewHolder>() {

    /**
     * The parent supplies the row's layout params; the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(RowConstraintBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val value = constraints[position]
        // The listener of the row's previous value goes first, so rebinding changes no value.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.text = value.label
        holder.check.isChecked = value.checked
        // This is set last, after isChecked. It captures this position's value, so a recycled box
        // writes only to the value it now shows.
        holder.check.setOnCheckedChangeListener { _, isChecked -> value.checked = isChecked }
    }

    override fun getItemCount(): Int = constraints.size

    class ViewHolder(binding: RowConstraintBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * A row layout without constraint_check fails here, when the holder is built.
         */
        val check: CheckBox = binding.root.findViewById(R.id.constraint_check)
    }
}
