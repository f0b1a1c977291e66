/*
 * Shows one saved payment card as a rounded tile with a trash icon, a masked card number and an
 * "active" marker. The constructor inflates the layout into this view and styles it. After that,
 * callers set onDelete and call update() for each card they bind. update() rebuilds the number row
 * from scratch and then calls highlight(), which alone decides the label visibility and border
 * width. Because `self` is lateinit and set in initUI, update() and highlight() depend on
 * construction having run initUI first.
 */
package driver.insoftdev.androidpassenger.userInterface.creditCard

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat

import driver.insoftdev.androidpassenger.R
import driver.insoftdev.androidpassenger.Utilities
import driver.insoftdev.androidpassenger.databinding.CreditCardListCellLayoutBinding
import driver.insoftdev.androidpassenger.managers.ColorManager
import driver.insoftdev.androidpassenger.managers.Localization
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings
import driver.insoftdev.androidpassenger.model.payment.CardDetails
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon

class CreditCardListCell : RelativeLayout {
    /**
     * Assigned only by initUI. Reading it before then throws, which is why the constructor calls
     * initUI right away.
     */
    lateinit var self: CreditCardListCellLayoutBinding
    /**
     * Runs when the trash icon is tapped. While it is null, the tap does nothing.
     */
    var onDelete: (() -> Unit)? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        initUI()
    }

    fun initUI() {
        // Passing true attaches the inflated views as children of this RelativeLayout. The
        // inflater comes from the default activity, not from this view's context.
        self = CreditCardListCellLayoutBinding.inflate(
            AppSettings.getDefaultActivity().layoutInflater,
            this,
            true
        )

        // A transparent root leaves only contentView's rounded, elevated background visible.
        setBackgroundColor(0)

        // Starts with a border width of 0, the unselected look. highlight() later redraws it with
        // a width chosen by selection.
        ColorManager.setSimpleViewColor(
            self.contentView,
            ColorManager.secondaryThemeColor,
            ColorManager.secondaryThemeColor,
            0,
            ColorManager.NORMAL_RADIUS
        )
        ViewCompat.setElevation(self.contentView, Utilities.getDPFromPixels(5).toFloat())

        self.deleteIcon.setIcon(
            R.string.fa_trash_alt_solid,
            25,
            ColorManager.controlsColor,
            2
        )
        self.deleteIcon.setOnClickListener {
            onDelete?.invoke()
        }
        self.activeCardLabel.text = Localization.capitalizedSentence(R.string.your_active_credit_card)
        self.activeCardLabel.setTextColor(ColorManager.labelsColor)
    }

    fun update(cardDetails: CardDetails) {
        self.cardIcon.setCardIcon(
            cardDetails.card_number,
            55,
            ColorManager.themeColor
        )

        // Cells are recycled by the list adapter, so the row is cleared first. Without this, a
        // second update() would append one card's digits after another's.
        self.cardNumberContainer.removeAllViews()
        // Digits are grouped by four; only the last four are shown, the rest are masked with dots
        for (i in 0..(cardDetails.card_number.length - 1)) {
            // Inserts a 10-unit spacer before every fourth index. For 16 digits that happens at i
            // = 4, 8 and 12, giving four groups. An empty card_number makes the range 0..-1, so
            // nothing is added.
            if (i > 0 && i % 4 == 0) {
                self.cardNumberContainer.addView(
                    LinearLayout(context),
                    LinearLayout.LayoutParams(Utilities.getDPFromPixels(10), 0)
                )
            }

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER

            // True for exactly the last four indices. With length 16 that is i = 12..15. If the
            // number has four or fewer characters, every character is shown.
            if (i > cardDetails.card_number.length - 5) {
                val label = AppCompatTextView(context)
                label.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    AppSettings.getDefaultContext().resources.getDimension(
                        R.dimen.text_18
                    )
                )
                label.text = cardDetails.card_number[i].toString()
                label.setTypeface(null, Typeface.BOLD)
                label.setTextColor(ColorManager.textColor)
                self.cardNumberContainer.addView(
                    label,
                    params
                )
            } else {
                // Each dot gets 2 units of margin on both sides so the masked digits stay apart.
                params.marginStart = Utilities.getDPFromPixels(2)
                params.marginEnd = Utilities.getDPFromPixels(2)
                val dot = FAIcon(context)
                dot.setIcon(
                    R.string.fa_circle_solid,
                    5,
                    ColorManager.textColor,
                    2
                )
                self.cardNumberContainer.addView(
                    dot,
                    params
                )
            }
        }

        // Only an active value of exactly 1 highlights the cell. Null, 0 and any other number
        // leave it unselected.
        highlight(cardDetails.active != null && cardDetails.active == 1)
    }

    fun highlight(selected: Boolean) {
        // A selected card shows the label and a controlsColor border of width 3. Otherwise the
        // label is GONE and the border width is 0.
        self.activeCardLabel.visibility = if (selected) View.VISIBLE else View.GONE
        ColorManager.setSimpleViewColor(
            self.contentView,
            ColorManager.secondaryThemeColor,
            ColorManager.controlsColor,
            if (selected) 3 else 0,
            ColorManager.NORMAL_RADIUS
        )
    }
}
