/*
 * Dialog that lists the account's saved cards and lets the user activate, add or delete one.
 * reload() copies AccountManager's creditCards into a local list that an anonymous BaseAdapter
 * binds to CreditCardListCell views. Tapping a row activates that card on the server when needed.
 * The dialog then either passes the card to selectionCallback and closes, or stays open and
 * reloads. The plus icon opens CreditCardInputDialog, and a cell's trash icon deletes its card;
 * both end in reload(). onDismiss is run when the dialog closes, except after a successful
 * selection, which clears it first.
 */
package driver.insoftdev.androidpassenger.userInterface.creditCard

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter

import driver.insoftdev.androidpassenger.R
import driver.insoftdev.androidpassenger.databinding.CreditCardListLayoutBinding
import driver.insoftdev.androidpassenger.interfaces.StringCallback
import driver.insoftdev.androidpassenger.managers.AccountManager
import driver.insoftdev.androidpassenger.managers.ColorManager
import driver.insoftdev.androidpassenger.managers.Localization
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier
import driver.insoftdev.androidpassenger.model.payment.CardDetails
import driver.insoftdev.androidpassenger.serverQuery.base.SQError
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment

class CreditCardListDialogFragment : BaseDialogFragment() {
    lateinit var self: CreditCardListLayoutBinding
    private var adapter: BaseAdapter? = null
    /**
     * Hook run from onDismiss(). It is cleared after a successful selection, so it does not fire
     * on that path.
     */
    var onDismiss: SQResult? = null

    /**
     * Decides what a successful tap does. When set, the tapped card is returned and the dialog
     * closes; when null, the list is only reloaded.
     */
    var selectionCallback: ((CardDetails) -> Unit)? = null

    /**
     * Local copy refilled by reload(). The adapter reads it directly, so it must change only
     * through reload() followed by notifyDataSetChanged.
     */
    var creditCards: ArrayList<CardDetails> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        self = CreditCardListLayoutBinding.inflate(inflater)

        self.root.setBackgroundColor(ColorManager.secondaryThemeColor)

        self.topBar.setLeftIcon(R.string.fa_chevron_left_solid) {
            dismiss()
        }

        self.topBar.setRightIcon(R.string.fa_plus_solid) {
            addCreditCard()
        }

        self.topBar.setTitle(Localization.capitalizeEachWord(R.string.credit_cards))

        adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return creditCards.size
            }

            override fun getItem(position: Int): CardDetails {
                return creditCards[position]
            }

            // Every row reports id 0, so the list has no meaningful item ids.
            override fun getItemId(position: Int): Long {
                return 0
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The cast only succeeds because this adapter never returns any other view type.
                val cell: CreditCardListCell =
                    if (convertView == null) CreditCardListCell(AppSettings.getDefaultContext()) else convertView as CreditCardListCell

                cell.update(creditCards[position])

                // Reassigned on every bind so a recycled cell does not keep a previous row's
                // action. The card id is read from creditCards[position] at tap time.
                cell.onDelete = {
                    showLoadingAnimation()
                    AccountManager.getInstance().deleteCreditCard(creditCards[position].id_card) {
                        // Runs when the delete request's callback is called, then rereads the
                        // manager's list.
                        stopLoadingAnimation()
                        reload()
                    }
                }

                return cell
            }
        }
        self.paymentsListView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val details = creditCards[position]

                val callback: StringCallback = object : StringCallback {
                    override fun onComplete(result: String?) {
                        stopLoadingAnimation()
                        // On any result other than NoErr, the loading animation stops, a warning
                        // is shown and the dialog stays open.
                        if (result != SQError.NoErr) {
                            GlobalNotifier.displayWarningMessage(result)
                            return
                        }
                        if (selectionCallback != null) {
                            // Cleared before dismiss() so the dismiss hook does not run on top of
                            // the selection callback.
                            onDismiss = null
                            selectionCallback?.invoke(details)
                            dismiss()
                        } else {
                            reload()
                        }
                    }
                }

                showLoadingAnimation()

                //if this credit card is already active, no need to run the request
                if (details.active == null || details.active != 0) {
                    callback.onComplete(SQError.NoErr)
                    return@OnItemClickListener
                }
                AccountManager.getInstance().setActiveCreditCard(details.id_card, callback)

            }

        self.paymentsListView.adapter = adapter

        // Fills the list on every view creation, because creditCards starts empty.
        reload()

        return self.root
    }

    /**
     * Clearing before addAll keeps a repeated reload from duplicating cards. The notify call makes
     * the ListView rebind its visible rows.
     */
    internal fun reload() {
        creditCards.clear()
        creditCards.addAll(AccountManager.getInstance().creditCards)
        adapter?.notifyDataSetChanged()
    }

    private fun addCreditCard() {
        CreditCardInputDialog().show(Localization.capitalizeEachWord(R.string.add_credit_card)) { details ->
            if (details != null) {
                reload()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs the stored hook once per dismissal, unless a successful selection cleared it.
        if (onDismiss != null)
            onDismiss!!.onComplete()
        super.dismiss()
    }
}
