/*
 * Holds a stored card and turns its month and year text into the last instant the card can be
 * used.
 */
package driver.insoftdev.androidpassenger.model.payment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// a client's payment card as the server stores it; active 1 marks the card payments use
public class CardDetails
{
    public Integer id_card;
    public Integer id_client;
    public String card_number;
    public String expiry_month;
    public String expiry_year;
    public String cvc;
    public String card_owner;
    public String cardHolderID;
    public String address;
    public String postal_code;
    public Integer active;

    // the card is valid through the last moment of its expiry month; the year has two or four digits
    public Date getExpiryDate()
    {
        try
        {
            Calendar calendar=Calendar.getInstance();
            // Month 07 with any year parses to the first of July at local midnight. Adding a month
            // and then subtracting one millisecond lands on the last millisecond of July.
            calendar.setTime(new SimpleDateFormat(expiry_year.length()==2?"MM/yy":"MM/yyyy").parse(expiry_month+"/"+expiry_year));
            calendar.add(Calendar.MONTH,1);
            calendar.add(Calendar.MILLISECOND,-1);
            return calendar.getTime();
        }
        catch(Exception e)
        {
            // Any failure, including a null field or unparsable text, yields null instead of an
            // exception, so callers must check for null.
            return null;
        }
    }
}
