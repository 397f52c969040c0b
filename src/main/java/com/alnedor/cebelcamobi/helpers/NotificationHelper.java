/*
 * Keeps three notice TextViews up to date: the number of bills without a fiscal confirmation code,
 * the number of waiting online orders, and a client certificate that expires within two weeks.
 * Each refresh method returns at once on a null view, otherwise shows or hides the view, sets its
 * text and attaches a click listener that opens a help dialog or calls back into the caller. All
 * three share the Context given to the constructor, and the first and third cast its application
 * context to ApplicationMy to read its state.
 */
package com.alnedor.cebelcamobi.helpers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedor.cebelcamobi.ApplicationMy;
import com.alnedor.cebelcamobi.R;
import com.alnedor.cebelcamobi.datasources.DataSourceBill;
import com.alnedor.cebelcamobi.utils.CertTools;
import com.alnedor.cebelcamobi.utils.ClientCertInfo;
import com.alnedor.cebelcamobi.utils.HelpDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationHelper {
    /**
     * Used for string resources, database access and toasts, and as the source of the
     * ApplicationMy instance.
     */
    private final Context context;

    // Callback interface for proposal loading
    public interface ProposalLoadListener {
        void onLoadProposal();
    }

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Refresh unfiscalized bills notification.
     *
     * @param tvNoEorNotification TextView to display notification
     */
    public void refreshUnfiscalizedNotification(final TextView tvNoEorNotification) {
        if (tvNoEorNotification == null) {
            return;
        }
        final ApplicationMy myApp = (ApplicationMy) context.getApplicationContext();
        final Context appContext = context;

        // The count is taken for the location and test mode held in the app state at refresh time,
        // so it must be refreshed again after either changes.
        DataSourceBill dsBillCount = new DataSourceBill(context) {
            @Override
            public int withOpenDbInt() {
                return countAllSimpleCur(myApp.state.getId_location(), myApp.state.isTest_mode(), true);
            }
        };
        int countUnfiscalizedBills = dsBillCount.goGetInt();

        if (countUnfiscalizedBills > 0) {
            tvNoEorNotification.setVisibility(View.VISIBLE);
            String strMessage;
            // Chooses a plural string by count: 1 uses the _1 resource, 2 to 4 use _2_4, and 5 or
            // more use _5_plus. For example, 3 bills select bills_without_eor_2_4, with 3 passed
            // as the format argument.
            if (countUnfiscalizedBills == 1) {
                strMessage = context.getString(R.string.bills_without_eor_1, countUnfiscalizedBills);
            } else if (countUnfiscalizedBills >= 2 && countUnfiscalizedBills <= 4) {
                strMessage = context.getString(R.string.bills_without_eor_2_4, countUnfiscalizedBills);
            } else {
                strMessage = context.getString(R.string.bills_without_eor_5_plus, countUnfiscalizedBills);
            }
            // The exclamation mark is appended after formatting, so the string resources do not
            // carry it.
            strMessage = strMessage + "!";
            tvNoEorNotification.setText(strMessage);
            
            // Each refresh replaces the previous listener. The date query runs at click time, so
            // it reflects the database when tapped, not when the notice was refreshed.
            tvNoEorNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Find date of first unfiscalized bill
                    DataSourceBill dsBill = new DataSourceBill(context) {
                        @Override
                        public String withOpenDbString() {
                            return getFirstUnfiscalizedCur(myApp.state.getId_location(), myApp.state.isTest_mode());
                        }
                    };
                    String firstBillNoEor = dsBill.goGetString();

                    Toast.makeText(appContext, "Prvi datum računa brez EOR je: " + ApplicationMy.formatSQLiteDateToLocal(firstBillNoEor, 2), Toast.LENGTH_LONG).show();

                    HelpDialog.show(appContext, "Računi brez EOR", "Če program ne uspe davčno potrditi računa (ga poslati na FURS), ga izda brez EOR, vi pa ga morate naknadno potrditi v 48 urah. Davčno nepotrjeni računi so na seznamu računov pri 'Upravljanje' rdeče barve. Na račun naredite dolgi pritisk in izberete 'Naknadno potrdi na FURS'.\n\nRačun se ne uspe potrditi, če je npr. internet povezava preslaba in klic na FURS ne uspe.");
                        
                }
            });
        } else {
            // A count of zero hides the view. The listener from an earlier refresh stays attached
            // but cannot be tapped while the view is gone.
            tvNoEorNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh e-proposals notification.
     *
     * @param tvProposalWaitingNotification TextView to display notification
     */
    public void refreshProposalWaitingNotification(final TextView tvProposalWaitingNotification, int countProposalWaiting, final ProposalLoadListener proposalLoadListener) {
        if (tvProposalWaitingNotification == null) {
            return;
        }

        // Zero or a negative count hides the view. The count is supplied by the caller rather than
        // read from the database here.
        if (countProposalWaiting > 0) {
            tvProposalWaitingNotification.setVisibility(View.VISIBLE);
            String strMessage;
            // Uses three fixed texts: one for 1, one for 2, and a count-prefixed form for 3 or
            // more.
            if (countProposalWaiting == 1) {
                strMessage = "1 spletno naročilo";
            } else if (countProposalWaiting == 2) {
                strMessage = "2 spletni naročili v čakanju";
            } else {
                strMessage = countProposalWaiting + " spletnih naročil v čakanju";
            }
            tvProposalWaitingNotification.setText(strMessage);
            
            tvProposalWaitingNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener must be non-null whenever the count is positive, because the
                    // click calls it directly. After it runs, the recursive call with 0 takes the
                    // hide branch.
                    proposalLoadListener.onLoadProposal();
                    // Immediately hide after loading
                    refreshProposalWaitingNotification(tvProposalWaitingNotification, 0, proposalLoadListener);
                }
            });
        } else {
            tvProposalWaitingNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh certificate expiry notification.
     */
    public void refreshAlternativeNotification(final TextView changingNotification) {
        if (changingNotification == null) {
            return;
        }

        final ApplicationMy myApp = (ApplicationMy) context.getApplicationContext();
        final Context appContext = context;

        // If the certificate info has an error or no expiry, the method hides the view and
        // returns.
        ClientCertInfo ci = CertTools.getClientCertInfo(myApp);
        // errorStr must be non-null, since isEmpty is called on it. A non-empty error or an absent
        // expiry date hides the notice.
        if (!ci.errorStr.isEmpty() || ci.notAfter == null) {
            changingNotification.setVisibility(View.GONE);
            return;
        }

        Calendar calAlarm = Calendar.getInstance();
        // The alarm moment is now plus two weeks. A certificate expiring in ten days, or one
        // already expired, is before it and shows the notice. One expiring in twenty days hides
        // it.
        calAlarm.add(Calendar.WEEK_OF_YEAR, 2);
        Date alarmInTwoWeeks = calAlarm.getTime();
        Calendar calNow = Calendar.getInstance();
        Date expiry = ci.notAfter;
        if (expiry.before(alarmInTwoWeeks)) {
            // Formats the expiry date as day.month.year in the default locale before inserting it
            // into the certificate_expires resource.
            String expiryString = new SimpleDateFormat("dd.MM.yyyy").format(expiry);
            String strMessage = context.getString(R.string.certificate_expires, expiryString);
            changingNotification.setVisibility(View.VISIBLE);
            changingNotification.setText(strMessage);
            
            changingNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelpDialog.show(appContext, "Potek dig. potrdila", "Namensko digitalno potrdilo (TaxCA), ki ste ga pridobili na e-davkih poteče vsakih 5 let." +
                            "Da si namestite novega, ga zahtevate na e-davkih, oziroma za to rečete računovodstvu. Potem ga prevzamete na svoj računalnik preko referenčne številke in gesla. Prenešeno p12 datoteko naložite v modro okence na spletni strani, v programu pa odstranite starega in potem prenesete novega, pri čemer je potrebno vnesti še geslo novega potrdila. Več o tem v navodilih na spletu.");

                }
            });
        } else {
            changingNotification.setVisibility(View.GONE);
        }
    }
}
