/*
 * Builds a settings screen whose switches write straight to prefs and whose rows open other
 * activities, dialogs or theme choices. onAttach keeps the host as mContext. onCreateView inflates
 * the binding and sets up the action bar. onViewCreated fills the switches from prefs, hides the
 * credit card row when its flag is off, then paints the theme buttons and wires every click. The
 * companion object holds one reusable instance, the public address editor, its field check and its
 * error snackbar; these take a Context argument, so they work without a fragment instance.
 */
package fr.calnofen.allexi.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.FragmentSettingsBinding
import fr.calnofen.allexi.adapter.AddressAdapter
import fr.calnofen.allexi.components.SnackBar
import fr.calnofen.allexi.model.AddressModel
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.network.UrlTag
import fr.calnofen.allexi.utils.ThemeUtils
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Objects

class SettingsFragment : Fragment() {
    /**
     * Assigned in onCreateView and cleared in onDestroyView, so the fragment does not keep a
     * destroyed view tree reachable.
     */
    private var _binding: FragmentSettingsBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private var mAddressesView: View? = null
    /**
     * Kept so the add button inside the list dialog can close it before opening the editor dialog.
     */
    private var mAddressesDialog: AlertDialog? = null
    private var mAddressAdapter: AddressAdapter? = null
    /**
     * Kept in a field so the network callbacks, which run after the click handler returns, can
     * still dismiss the confirmation dialog.
     */
    private var mDeleteDialog: AlertDialog? = null
    /**
     * lateinit: every dialog builder and the delete error path read this, so it must be set in
     * onAttach before any click can happen.
     */
    private lateinit var mContext: FragmentActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not a FragmentActivity, so this
        // fragment only works inside one.
        mContext = context as FragmentActivity
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        val root: View = binding.root
        val activity = (activity as AppCompatActivity?)
        // The !! throws if the fragment is detached; onCreateView runs while attached, so activity
        // is set here. The action bar calls are skipped when there is no support action bar.
        activity!!.supportActionBar?.setDisplayShowTitleEnabled(false)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setHomeButtonEnabled(true)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        // NOTIFICATIONS
        binding.switchNotifications.isChecked = prefs.notifications
        // Each toggle is written at once; there is no separate save step.
        binding.switchNotifications.setOnCheckedChangeListener { _, b ->
            prefs.notifications = b
        }

        // CALENDAR
        binding.switchCalendar.isChecked = prefs.calendar == 1
        // The calendar flag is stored as an Int, so true maps to 1 and false to 0, and only a
        // stored 1 shows as checked above.
        binding.switchCalendar.setOnCheckedChangeListener { _, b ->
            prefs.calendar = if (b) 1 else 0
        }

        // Check if AKOS credit card payments are set, otherwise hide this setting
        if (!prefs.akosCbEnabled
        )
            // Only hidden, never shown again here, so a flag turned on later takes effect the next
            // time the view is created.
            binding.creditCard.visibility = View.GONE

        setViews()
        initClickListeners()
    }

    private fun setViews() {
        // Highlights the button that matches the saved theme, so the screen opens with the current
        // choice in accent color.
        setThemeButtons(prefs.theme)
    }

    private fun initClickListeners() {

        // ############# USER/CORPORATE
        binding.infos.setOnClickListener {
            startActivity(Intent(context, AccountActivity::class.java))
        }

        // ############# ADDRESSES
        binding.factAddresses.setOnClickListener {
            // The ContextThemeWrapper applies the app's alert dialog style to the Material
            // builder. The same pattern is used for every dialog in this file.
            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(mContext, R.style.AlertDialogMaterialTheme))
            val view = View.inflate(mContext, R.layout.dialog_addresses, null)
            builder.setView(view)

            mAddressesDialog = builder.create()
            mAddressesDialog?.show()
            mAddressesView = view

            view.findViewById<FloatingActionButton>(R.id.fab)
                    .setOnClickListener {
                        // The list dialog closes first so only the editor dialog is on screen.
                        // Passing null opens the editor in add mode, and no adapter is given.
                        mAddressesDialog?.dismiss()
                        editAddress(requireContext(), null)
                    }
            // A fresh adapter is built each time the dialog opens and replaces the previous one in
            // mAddressAdapter.
            mAddressAdapter = AddressAdapter(mContext, R.layout.row_address)
            val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(activity)
                    .apply {
                        orientation = LinearLayoutManager.VERTICAL
                    }
            recyclerView.adapter = mAddressAdapter
        }

        // ############# CREDIT CARD
        binding.creditCard.setOnClickListener {
            startActivity(Intent(context, CreditCardsActivity::class.java))
        }

        // ##########  THEMES
        binding.themeLightLayout.setOnClickListener {
            onThemeClick(AppCompatDelegate.MODE_NIGHT_NO)
        }
        binding.themeDarkLayout.setOnClickListener {
            onThemeClick(AppCompatDelegate.MODE_NIGHT_YES)
        }
        binding.themeFollowSystemLayout.setOnClickListener {
            onThemeClick(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        // ############# LOGOUT
        binding.logout.setOnClickListener {
            // Logout goes through the shared base activity held in Variables, not through this
            // fragment's host.
            Variables.BASE_ACTIVITY.logout()
        }

        // ############# DELETE ACCOUNT
        binding.delete.setOnClickListener {
            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(mContext, R.style.AlertDialogMaterialTheme))
            val view = View.inflate(mContext, R.layout.dialog_delete_account, null)
            builder.setView(view)
            mDeleteDialog = builder.create()
            mDeleteDialog?.show()

            val button = view.findViewById<View>(R.id.button_action)
            val cancel = view.findViewById<View>(R.id.cancel_action)
            // After confirmation, both buttons are disabled and back press or an outside touch no
            // longer closes the dialog. It stays open until the server answers the deletion.
            button.setOnClickListener {
                button.isEnabled = false
                cancel.isEnabled = false
                mDeleteDialog?.setCancelable(false)
                // Sends a DELETE to the account endpoint with the same Basic credentials as every
                // other request in this file.
                val request = Network.Builder.delete(URL.ACCOUNT.endpoint)
                    .addHeaders("Authorization", "Basic " + Network.authStr)
                Network.request(request).getAsOkHttpResponseAndJSONObject(object : OkHttpResponseAndJSONObjectRequestListener {
                    override fun onResponse(okHttpResponse: Response, response: JSONObject?) {
                        // Any successful answer, whatever its JSON, closes the dialog and then
                        // logs the user out.
                        mDeleteDialog?.dismiss()
                        Variables.BASE_ACTIVITY.logout()
                    }

                    override fun onError(anError: ANError) {
                        // On failure the dialog closes without logging out, and the user sees the
                        // server message or the generic error text.
                        mDeleteDialog?.dismiss()
                        showError(mContext, anError)
                    }
                })
            }
            cancel.setOnClickListener {
                mDeleteDialog?.dismiss()
            }
        }
    }

    private fun saveNewTheme(theme: Int) {
        prefs.theme = theme
    }

    /**
     * Exactly one of the three buttons gets the accent color and the other two get the theme's
     * colorControlNormal. For MODE_NIGHT_YES the dark text and icon turn accent while light and
     * follow-system turn normal. A value that matches no branch leaves all colors as they were.
     */
    private fun setThemeButtons(theme: Int) {
        when (theme) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                binding.themeLightTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeLightIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeDarkTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeDarkIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                binding.themeLightTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeLightIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeDarkTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeDarkIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeFollowSystemTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
            }
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> {
                binding.themeLightTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeLightIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeDarkTxt.setTextColor(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeDarkIcon.setColorFilter(ContextCompat.getColor(requireContext(), ThemeUtils.getColorControlNormal(requireContext())))
                binding.themeFollowSystemTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
                binding.themeFollowSystemIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            }
        }
    }

    /**
     * The preference is saved before the buttons are repainted, so the highlight always matches
     * what was stored. Only when recreate is true is the night mode applied app-wide and the
     * activity rebuilt.
     */
    private fun onThemeClick(theme: Int, recreate: Boolean = false) {
        saveNewTheme(theme)
        setThemeButtons(theme)
        if (recreate) {
            AppCompatDelegate.setDefaultNightMode(theme)
            activity?.recreate()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view reference; any later use of binding throws until onCreateView runs
        // again.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check clears the cached instance only when it is this fragment, so a newer
        // instance created by getInstance is not dropped.
        if (mFragment === this) mFragment = null
    }

    companion object {
        /**
         * This field lives in the companion object, so getInstance() returns the same fragment
         * until that fragment is destroyed (it would keep its activity).
         */
        private var mFragment: SettingsFragment? = null

        /**
         * Lazily creates the fragment on first call and returns that same object on every later
         * call until it is destroyed.
         */
        fun getInstance(): SettingsFragment {
            if (mFragment == null) {
                mFragment = SettingsFragment()
            }
            return Objects.requireNonNull(mFragment)!!
        }

        /**
         * A null mModel opens the dialog in add mode with the delete button hidden. A non-null
         * mModel opens update mode with its fields prefilled; adapter is the list that shows it.
         */
        fun editAddress(context: Context, mModel: AddressModel?, adapter: AddressAdapter? = null) {
            val builder =
                MaterialAlertDialogBuilder(ContextThemeWrapper(context, R.style.AlertDialogMaterialTheme))
            val view = View.inflate(context, R.layout.dialog_address, null)
            builder.setView(view)
            val dialog = builder.create()
            dialog.show()

            val title = view.findViewById<TextView>(R.id.dialog_title)
            val streetNumber = view.findViewById<EditText>(R.id.address_number)
            val address = view.findViewById<EditText>(R.id.address_address)
            val postalCode = view.findViewById<EditText>(R.id.address_postal_code)
            val city = view.findViewById<EditText>(R.id.address_city)
            val company = view.findViewById<EditText>(R.id.address_company)
            // When the company field gains focus the dialog forces the soft keyboard to stay
            // visible.
            company.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (hasFocus) dialog.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
            }
            val delete = view.findViewById<Button>(R.id.button_delete)
            delete.setOnClickListener { dialog.dismiss() }
            val cancel = view.findViewById<Button>(R.id.button_cancel)
            cancel.setOnClickListener { dialog.dismiss() }
            val button = view.findViewById<Button>(R.id.button_action)
            // The click is ignored until validation passes; the dialog stays open with the field
            // errors shown.
            button.setOnClickListener {
                if (!isAddressValid(
                        context,
                        address,
                        postalCode,
                        city
                    )
                ) return@setOnClickListener
                val params = HashMap<String, Any?>()
                // LinkedHashMap keeps insertion order, so when editing, id_client comes first in
                // the JSON, followed by the fields in the order they are added below.
                val parameters: MutableMap<String, Any?> =
                    LinkedHashMap()
                // The id is sent only in update mode; a request without it adds a new address.
                if (mModel != null) parameters["id_client"] = mModel.id
                parameters["name_or_company"] = company.text.toString()
                parameters["street_number"] = streetNumber.text.toString()
                parameters["address"] = address.text.toString()
                parameters["postal_code"] = postalCode.text.toString()
                parameters["city"] = city.text.toString()
                // Email and phone come from stored preferences, not from the dialog, and fall back
                // to an empty string when missing or null.
                parameters["email"] = BaseActivity.mPreferences.getString("email", "") ?: ""
                parameters["phone"] = BaseActivity.mPreferences.getString("mobile", "") ?: ""
                // The fields are nested under one key, so the body looks like {"parameters":
                // {"name_or_company": ..., "city": ...}}.
                params["parameters"] = JSONObject(parameters)
                // The dialog closes before the request is sent; the callback below still reads the
                // captured EditText objects for the saved values.
                dialog.dismiss()
                val request = Network.Builder.post(URL.ADDRESSES)
                    .setTag(UrlTag.ADDRESSES)
                    .setContentType("application/json")
                    .addHeaders("Authorization", "Basic " + Network.authStr)
                    .addJSONObjectBody(JSONObject(params))
                Network.request(request).getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // The server gives a new address its id; an edited one keeps its row.
                        val saved = mModel ?: AddressModel().apply { id = response.optString("id") }
                        saved.company = company.text.toString()
                        saved.street_number = streetNumber.text.toString()
                        saved.address = address.text.toString()
                        saved.postal_code = postalCode.text.toString()
                        saved.city = city.text.toString()
                        // A new address is passed to addItem; an edited one triggers
                        // notifyDataSetChanged on the adapter given by the caller, if any.
                        if (mModel == null) AddressAdapter(context, R.layout.row_address).addItem(saved)
                        else adapter?.notifyDataSetChanged()
                    }

                    // The cast to Activity throws if the caller passed a Context that is not an
                    // Activity.
                    override fun onError(anError: ANError) = showError(context as Activity, anError)
                })
            }
            // Runs right after show(), so the labels and prefilled text are set before the user
            // can interact.
            if (mModel == null) {
                button.text = context.getString(R.string.add)
                title.setText(R.string.add_address)
                delete.visibility = View.GONE
            } else {
                title.setText(R.string.update_address)
                delete.visibility = View.VISIBLE
                company.setText(mModel.company)
                streetNumber.setText(mModel.street_number)
                address.setText(mModel.address)
                postalCode.setText(mModel.postal_code)
                city.setText(mModel.city)
            }
        }

        /** The server's statusMessage for a refused request, or the app's own text without one. */
        private fun showError(activity: Activity, anError: ANError) {
            // A null errorBody becomes an empty string, so JSONObject throws JSONException and the
            // generic text is used. A body that is valid JSON but has no statusMessage key also
            // throws and gets the generic text.
            val message = try {
                JSONObject(anError.errorBody ?: "").getString("statusMessage")
            } catch (e: JSONException) {
                activity.getString(R.string.error_req)
            }
            // The snackbar is anchored on the activity's content root, so it appears even when the
            // error comes after a dialog has closed.
            SnackBar(activity.findViewById(android.R.id.content)).show(message, Snackbar.LENGTH_LONG)
        }

        /**
         * Street number and company are not checked, so they may be sent empty.
         */
        private fun isAddressValid(
                context: Context,
                address: EditText,
                cp: EditText,
                city: EditText
        ): Boolean {
            // The checks do not stop at the first failure, so every empty field gets its error at
            // once. With address filled and both postal code and city empty, two errors are shown
            // and the result is false.
            var valid = true
            if (address.text.isEmpty()) {
                address.error = context.getString(R.string.isEmpty)
                valid = false
            }
            if (cp.text.isEmpty()) {
                cp.error = context.getString(R.string.isEmpty)
                valid = false
            }
            if (city.text.isEmpty()) {
                city.error = context.getString(R.string.isEmpty)
                valid = false
            }
            return valid
        }
    }
}
