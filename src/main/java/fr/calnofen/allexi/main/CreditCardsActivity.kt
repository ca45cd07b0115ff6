package fr.calnofen.allexi.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.welremex.tessa.demo.R
import com.welremex.tessa.demo.databinding.ActivitySettingsCreditCardsBinding
import fr.calnofen.allexi.adapter.CardAdapter
import fr.calnofen.allexi.model.Card
import fr.calnofen.allexi.network.Network
import fr.calnofen.allexi.network.URL
import fr.calnofen.allexi.utils.Utils
import fr.calnofen.allexi.utils.Variables
import okhttp3.Response
import org.json.JSONArray

/**
 * The bank cards of the in-app card payment account, as the booking server lists them: pull to
 * refresh, retry after a failure, delete a card. The list is asked again whenever the account is
 * updated elsewhere (broadcast Variables.BROADCAST.CARDS).
 */
class CreditCardsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsCreditCardsBinding
    private lateinit var mAdapter: CardAdapter

    private val cardsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadCards()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsCreditCardsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        mAdapter = CardAdapter(this, R.layout.row_card)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = mAdapter
        binding.cardsRefresh.setOnRefreshListener { loadCards() }
        binding.retry.setOnClickListener { loadCards() }

        val filter = IntentFilter(Variables.BROADCAST.CARDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(cardsReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(cardsReceiver, filter)

        loadCards()
    }

    override fun onDestroy() {
        unregisterReceiver(cardsReceiver)
        super.onDestroy()
    }

    /** Asks the server for the cards; the spinner shows unless the pull-to-refresh one already does. */
    private fun loadCards() {
        binding.noCreditCard.visibility = View.GONE
        binding.retry.visibility = View.GONE
        if (!binding.cardsRefresh.isRefreshing) binding.progress.visibility = View.VISIBLE

        val request = Network.Builder.get(URL.CARDS).addHeaders("Authorization", "Basic " + Network.authStr)
        Network.request(request).getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                stopLoading()
                val cards = try {
                    Gson().fromJson(response.toString(), Array<Card>::class.java)
                } catch (e: JsonParseException) {
                    Utils.loge(TAG, "Cartes illisibles : " + e.message)
                    showRetry()
                    return
                }
                mAdapter.clearData()
                cards.forEach { mAdapter.addItem(it) }
                if (cards.isEmpty()) binding.noCreditCard.visibility = View.VISIBLE
            }

            override fun onError(anError: ANError) {
                Utils.loge(TAG, "Cartes : ${anError.errorCode} ${anError.errorDetail}")
                stopLoading()
                showRetry()
            }
        })
    }

    private fun showRetry() {
        mAdapter.clearData()
        binding.retry.visibility = View.VISIBLE
    }

    /** Deletes the card (the user confirmed in CardAdapter), then shows the list as the server has it. */
    fun removeCard(card: Card) {
        binding.progress.visibility = View.VISIBLE
        Network.request(Network.Builder.delete(URL.CARDS.endpoint + "/" + card.id)
            .addHeaders("Authorization", "Basic " + Network.authStr))
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response) {
                    if (response.isSuccessful) {
                        loadCards()
                    } else {
                        binding.progress.visibility = View.GONE
                        showMessage(getString(R.string.error_delete_card))
                    }
                }

                override fun onError(anError: ANError) {
                    binding.progress.visibility = View.GONE
                    showMessage(getString(R.string.error_connectivity))
                }
            })
    }

    private fun stopLoading() {
        binding.progress.visibility = View.GONE
        binding.cardsRefresh.isRefreshing = false
    }

    private fun showMessage(message: String) {
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        private const val TAG = "CreditCardsActivity"
    }
}
