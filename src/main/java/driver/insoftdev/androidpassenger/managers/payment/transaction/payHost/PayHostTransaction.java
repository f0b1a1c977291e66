/*
 * Charges a card through a SOAP card-payment gateway. It builds one XML request from the card, the
 * signed-in client, the app's gateway credentials and the order. It posts the request with OkHttp
 * and parses the XML reply on the HTTP callback thread. A Completed status reports the gateway
 * transaction id. An error status reports the best available message. A 3-D Secure status opens
 * PayHostRedirectDialog and maps its TRANSACTION_STATUS result to a token or a localized error.
 * Every outcome goes through paymentFinished, which hops to the UI thread before calling the
 * caller's completion.
 */
package driver.insoftdev.androidpassenger.managers.payment.transaction.payHost;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.payment.transaction.PaymentTransaction;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PayHostTransaction extends PaymentTransaction {
	
    /**
     * Values compared against TRANSACTION_STATUS from the 3-D Secure redirect. Only APPROVED,
     * DECLINED, CANCELLED and USER_CANCELLED get their own handling, and any other value,
     * including INVALID, gives the unexpected-error message.
     */
    private static final int TRANSACTION_INVALID = -1;
    private static final int TRANSACTION_DONE = 0;
    private static final int TRANSACTION_APPROVED = 1;
    private static final int TRANSACTION_DECLINED = 2;
    private static final int TRANSACTION_CANCELLED = 3;
    private static final int TRANSACTION_USER_CANCELLED = 4;
    private static final int TRANSACTION_RECEIVED_BY_PAYGATE = 5;
    private static final int TRANSACTION_SETTLEMENT_VOIDED = 7;	
	
    @Override
    public void charge(CardDetails card, String description, Double amount, List<Booking_Obj> bookings, ChargeCompleteCallback completion){
        // OkHttp calls back on a background thread, so results are posted to the default
        // activity's UI thread, and a null completion is skipped there.
        final ChargeCompleteCallback paymentFinished = (orderId, errorMessage) -> AppSettings.getDefaultActivity().runOnUiThread(() -> {
            if (completion != null) {
                completion.onComplete(orderId, errorMessage);
            }
        });

        // Any exception while building or enqueuing the request, such as a null card owner or
        // client, is reported through the outer catch with its localized message.
        try {
            OkHttpClient httpClient = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/xml");
            StringBuilder orderItems = new StringBuilder();

            Client client = AccountManager.getInstance().client;

            // Splits the owner on single spaces and keeps at most two parts: "Ann Lee" gives Ann
            // and Lee, "Ann" gives Ann and an empty last name, and "Ann Marie Lee" gives Ann and
            // Marie.
            String[] names = card.card_owner.split(" ");
            String firstName = "";
            String lastName = "";
            if (names.length > 1) {
                firstName = names[0];
                lastName = names[1];
            } else {
                firstName = card.card_owner;
            }

            // Amount in cents, rounded: 12.5 gives 1250 and 19.99 gives 1999.
            int amountInCents = (int) Math.round(amount * 100);

            String currencyCode = AppSettings.getInstance().CSLocalizationCurrencyCode;

            // The expiry is sent as a two-digit month followed by a four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("MMyyyy");
            orderItems.append("<ns1:OrderItems>");
            // Without bookings, ProductCode and MerchantOrderId each draw their own random number,
            // so the two values can differ.
            orderItems.append("<ns1:ProductCode>" + (bookings != null && bookings.size() > 0 ? String.valueOf(bookings.get(0).Booking.id_booking) : String.valueOf(new Random().nextInt())) + "</ns1:ProductCode>");
            orderItems.append("<ns1:ProductDescription>" + escapeXml(description) + "</ns1:ProductDescription>");
            orderItems.append("<ns1:ProductCategory>travel service</ns1:ProductCategory><ns1:ProductRisk>low</ns1:ProductRisk>");
            // One item at quantity 1 priced at the full amount, so the item total matches the
            // order Amount in cents.
            orderItems.append("<ns1:OrderQuantity>1</ns1:OrderQuantity><ns1:UnitPrice>" + amountInCents + "</ns1:UnitPrice><ns1:Currency>" + currencyCode + "</ns1:Currency>");
            orderItems.append("</ns1:OrderItems>");

            // The envelope nests account credentials, customer details, the raw card fields and
            // the dialog's notify and return URLs inside the order. Only customer names, contact
            // fields and the description pass through escapeXml.
            RequestBody body = RequestBody.create(mediaType, "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://www.paygate.co.za/PayHOST\">" +
                    "<SOAP-ENV:Body>" +
                    "<ns1:SinglePaymentRequest>" +
                    "<ns1:CardPaymentRequest>" +
                    "<ns1:Account>" +
                    "<ns1:PayGateId>" + AppSettings.getInstance().CSPaymentPayHostID + "</ns1:PayGateId>" +
                    "<ns1:Password>" + AppSettings.getInstance().CSPaymentPayHostPassword + "</ns1:Password>" +
                    "</ns1:Account>" +
                    "<ns1:Customer>" +
                    "<ns1:FirstName>" + escapeXml(firstName) + "</ns1:FirstName>" +
                    "<ns1:LastName>" + escapeXml(lastName) + "</ns1:LastName>" +
                    "<ns1:Mobile>" + escapeXml(client.mobile_number) + "</ns1:Mobile>" +
                    "<ns1:Email>" + escapeXml(client.email) + "</ns1:Email>" +
                    "</ns1:Customer>" +
                    "<ns1:CardNumber>" + card.card_number + "</ns1:CardNumber>" +
                    "<ns1:CardExpiryDate>" + sdf.format(card.getExpiryDate()) + "</ns1:CardExpiryDate>" +
                    "<ns1:CVV>" + card.cvc + "</ns1:CVV>" +
                    "<ns1:Redirect>" +
                    "<ns1:NotifyUrl>" + PayHostRedirectDialog.NOTIFY_URL + "</ns1:NotifyUrl><ns1:ReturnUrl>" + PayHostRedirectDialog.RETURN_URL + "</ns1:ReturnUrl>" +
                    "</ns1:Redirect>" +
                    "<ns1:Order>" +
                    "<ns1:MerchantOrderId>" + (bookings != null && bookings.size() > 0 ? bookings.get(0).Booking.id_booking.toString() : String.valueOf(new Random().nextInt())) + "</ns1:MerchantOrderId>" +
                    "<ns1:Currency>" + currencyCode + "</ns1:Currency>" +
                    "<ns1:Amount>" + amountInCents + "</ns1:Amount>" +
                    orderItems.toString() +
                    "</ns1:Order>" +
                    "</ns1:CardPaymentRequest>" +
                    "</ns1:SinglePaymentRequest>" +
                    "</SOAP-ENV:Body>" +
                    "</SOAP-ENV:Envelope>");

            // The gateway endpoint comes from the payhost_url string resource.
            Request request = new Request.Builder()
                    .url(AppSettings.getDefaultContext().getString(R.string.payhost_url))
                    .post(body)
                    .addHeader("content-type", "application/xml")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // The call is asynchronous, so charge returns before any result is known.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A transport failure reports no order id and the exception message.
                    paymentFinished.onComplete(null, SQError.fromMessage(e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so the whole reply is buffered here before
                    // parsing.
                    String responseString = response.body().string();

                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // The response must not pull in external entities
                    dbFactory.setExpandEntityReferences(false);
                    try {
                        // Parsers that lack this feature throw, and the exception is swallowed so
                        // parsing still goes ahead without it.
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    DocumentBuilder dBuilder = null;
                    try {
                        dBuilder = dbFactory.newDocumentBuilder();

                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    }
                    Document doc = null;
                    try {
                        // Malformed XML gives the generic unexpected-error message and stops.
                        doc = dBuilder.parse(new ByteArrayInputStream(responseString.getBytes()));
                    } catch (SAXException e) {
                        paymentFinished.onComplete(null, SQError.fromMessage(Localization.capitalizedSentence(R.string.unexpected_error)));
                        return;
                    }
                    Element rootElement = doc.getDocumentElement();
                    rootElement.normalize();
                    String statusName = null;
                    try {
                        // A missing StatusName makes item(0) null, and the caught exception leaves
                        // statusName null, which the next branch treats as an error.
                        statusName = rootElement.getElementsByTagName("ns2:StatusName").item(0).getTextContent();
                    }catch (Exception ex) {}

                    // For an error, the message is taken from ResultDescription first, then from
                    // payhost:error, then from the localized unexpected-error text.
                    if (statusName == null || statusName.toLowerCase().equals("error")) {
                        String errorDescription = null;
                        try {
                            errorDescription = rootElement.getElementsByTagName("ns2:ResultDescription").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                        if (errorDescription == null) {
                            try {
                                errorDescription = rootElement.getElementsByTagName("payhost:error").item(0).getTextContent();
                            }catch (Exception ex ) {}
                        }
                        if (errorDescription == null) {
                            errorDescription = Localization.capitalizedSentence(R.string.unexpected_error);
                        }
                        paymentFinished.onComplete(null, SQError.fromMessage(errorDescription));
                        return;
                    } else if (statusName.equals("Completed")) {
                        String transactionId = null;
                        try {
                            transactionId = rootElement.getElementsByTagName("ns2:TransactionId").item(0).getTextContent();
                        }catch (Exception ex) {}
                        paymentFinished.onComplete(transactionId, null);
                    }else if (statusName.equalsIgnoreCase("ThreeDSecureRedirectRequired")) {
                        try {
                            Node urlNode = rootElement.getElementsByTagName("ns2:CardPaymentResponse").item(0).getChildNodes().item(1);
                            NodeList params = rootElement.getElementsByTagName("ns2:UrlParams");
                            Map<String, String> paramsMap = new HashMap<String, String>(params.getLength());
                            for (int i = 0; i < params.getLength(); i++) {
                                paramsMap.put(params.item(i).getChildNodes().item(0).getTextContent(), params.item(i).getChildNodes().item(1).getTextContent());
                            }
                            // The dialog cannot be dismissed, so the result always arrives through
                            // the show callback.
                            PayHostRedirectDialog dlg = new PayHostRedirectDialog();
                            dlg.setCancelable(false);
                            dlg.show(paramsMap, urlNode.getChildNodes().item(0).getTextContent(), (redirectResult, error) -> {
                                String payToken = null;
                                // error is a message string, and any value other than
                                // SQError.NoErr from the dialog is passed through as the failure
                                // message unchanged.
                                if (error.equals(SQError.NoErr)) {
                                    // A missing TRANSACTION_STATUS becomes TRANSACTION_INVALID and
                                    // falls to the unexpected-error message.
                                    Integer transactionStatus = redirectResult.optInt("TRANSACTION_STATUS", TRANSACTION_INVALID);
                                    if (transactionStatus == TRANSACTION_APPROVED) {
                                        // An approved redirect returns PAY_REQUEST_ID as the
                                        // token, or an empty string if it is absent.
                                        payToken = redirectResult.optString("PAY_REQUEST_ID", "");

                                    } else {
                                        // Each non-approved status replaces error, so the final
                                        // check below reports it as a failure with a null token.
                                        // For example, status 4 gives the "you cancelled" text.
                                        if (transactionStatus == TRANSACTION_USER_CANCELLED) {
                                            error = Localization.capitalizedSentence(R.string.you_cancelled);
                                        } else if (transactionStatus == TRANSACTION_CANCELLED) {
                                            error = Localization.capitalizedSentence(R.string.transaction_cancelled);
                                        } else if (transactionStatus == TRANSACTION_DECLINED) {
                                            error = Localization.capitalizedSentence(R.string.transaction_declined);
                                        } else {
                                            error = Localization.capitalizedSentence(R.string.unexpected_error);
                                        }
                                    }
                                }

                                paymentFinished.onComplete(payToken, error.equals(SQError.NoErr) ? null : SQError.fromMessage(error));
                            });

                        } catch (Exception e) {
                            // Errors in walking the redirect nodes, such as a missing child,
                            // report the exception's localized message.
                            paymentFinished.onComplete(null, SQError.fromMessage(e.getLocalizedMessage()));
                        }
                    }else {
                        // Any other status name ends as an unexpected error.
                        paymentFinished.onComplete(null, SQError.fromMessage(Localization.capitalizedSentence(R.string.unexpected_error)));
                    }
                }
            });
        } catch (Exception ex){
            paymentFinished.onComplete(null, SQError.fromMessage(ex.getLocalizedMessage()));
        }
    }

    // Escapes text placed inside the SOAP request elements
    private static String escapeXml(Object value) {
        // The "&" is replaced first so entities made by the later replacements are not escaped
        // again: "a<b&c" gives "a&lt;b&amp;c". A null value becomes the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

	@Override
	public boolean requiresCreditCard() {
		// True because the card number, expiry and CVV go straight into the request.
		return true;
	}
	
}
