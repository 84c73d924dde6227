package sg.elrerio.mobile.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import sg.elrerio.mobile.general.ElrerioApplication;
import sg.elrerio.mobile.network.XMLParser;

/**
 * Client of the taxi company's booking API. Each call runs on a background thread; the answer is
 * kept in TaxiGlobal and its status handed to ProgressUpdate on the main thread.
 */
public abstract class TaxiAPI {

	public static String baseUrl = System.getProperty("taxi.server", "https://taxi-booking.example/");
	public static String channelId = "1";
	public static String merchantKey = "elrerio-merchant";
	public static String clientIp = "";

	/** Status codes, as TaxiStatus.taxiStatus names them. */
	public static final int FAILED = 0;
	public static final int PENDING = 1;
	public static final int CONFIRM = 2;
	public static final int NO_TAXI_AVAILABLE = 3;
	public static final int CANCELLED = 4;
	public static final int JOB_CANNOT_BE_CANCELLED = 5;
	/** The server refused the request; its message comes with it. */
	public static final int ERROR = 6;

	static final String[] STATUS = { "FAILED", "PENDING", "CONFIRM",
			"NO TAXI AVAILABLE", "CANCELLED", "JOB CANNOT BE CANCELLED" };

	/** Polling interval of listBooking. */
	static final long LIST_INTERVAL = 10000;

	/** Polls listBooking while the job is pending; null when not polling. */
	public Timer listBookTimer;

	Handler handler = new Handler(Looper.getMainLooper());

	public abstract void ProgressUpdate(int taxiApiStatus, String msg);

	/** Clears the last job before a new booking. */
	public static void resetForm() {
		TaxiGlobal tg = TaxiGlobal.getInstance();
		tg.setJobNo("");
		tg.setTaxiNo("");
		tg.setTaxiEta("");
		tg.setTaxiApiStatus(FAILED);
	}

	/** Books a taxi to the address of the last postal code lookup. */
	public void bookCabsNormal(int companyId) {
		ApiFindPickupAddress fpa = new Gson().fromJson(ElrerioApplication.preferences
				.getString("SMRTApiFindPickupAddress", ""), ApiFindPickupAddress.class);
		TaxiGlobal tg = TaxiGlobal.getInstance();
		tg.setPostalcode(fpa.getPostalcode());
		request("book_taxi.seam?companyId=" + companyId
				+ "&msisdn=" + enc(tg.getMsisdn())
				+ "&addressreference=" + enc(fpa.getAddressreference())
				+ "&postalcode=" + enc(fpa.getPostalcode())
				+ "&pickuplocation=" + enc(tg.getPickupPoint()), false);
	}

	/** Lists the job now and every LIST_INTERVAL while it stays pending. */
	public void listBooking(final int companyId) {
		if (listBookTimer != null)
			listBookTimer.cancel();
		listBookTimer = new Timer(true);
		listBookTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				answer(call("list_booking.seam?companyId=" + companyId + "&jobno="
						+ enc(TaxiGlobal.getInstance().getJobNo())), false);
			}
		}, 0, LIST_INTERVAL);
	}

	public void onlyCancelTaxi(int companyId, String jobNo) {
		request("cancel_taxi.seam?companyId=" + companyId + "&jobno=" + enc(jobNo), false);
	}

	/** Books the job again; a pending answer starts the polling. */
	public void rebookSMRT(String jobNo) {
		request("rebook_taxi.seam?companyId=2&jobno=" + enc(jobNo), true);
	}

	void request(final String operation, final boolean pollIfPending) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				answer(call(operation), pollIfPending);
			}
		}).start();
	}

	String call(String operation) {
		return new XMLParser().getXmlFromUrl(baseUrl + operation + "&channelId=" + enc(channelId)
				+ "&merchantKey=" + enc(merchantKey) + "&clientIp=" + enc(clientIp));
	}

	/** Reads an answer (off the main thread) and hands it over on the main thread. */
	void answer(String xml, final boolean pollIfPending) {
		int code;
		String msg;
		String jobNo = null, taxiNo = null, eta = null;
		try {
			JSONObject result = XML.toJSONObject(xml).getJSONObject(ApiListBook.key_result);
			if (result.getInt(ApiListBook.key_status) == 1) {
				JSONObject booking = result.getJSONObject(ApiListBook.key_booking);
				msg = booking.optString(ApiListBook.key_taxi_status);
				code = ERROR;
				for (int i = 0; i < STATUS.length; i++) {
					if (STATUS[i].equalsIgnoreCase(msg))
						code = i;
				}
				jobNo = booking.optString(ApiListBook.key_jobno);
				taxiNo = booking.optString(ApiListBook.key_taxinumber);
				eta = booking.optString(ApiListBook.key_eta);
			} else {
				code = ERROR;
				msg = result.optString("message");
			}
		} catch (JSONException e) {
			code = FAILED;
			msg = STATUS[FAILED];
		}
		final int fCode = code;
		final String fMsg = msg, fJobNo = jobNo, fTaxiNo = taxiNo, fEta = eta;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only a booking answer changes the job; failures leave it as it was.
				if (fJobNo != null) {
					TaxiGlobal tg = TaxiGlobal.getInstance();
					if (fJobNo.length() != 0)
						tg.setJobNo(fJobNo);
					tg.setTaxiNo(fTaxiNo);
					tg.setTaxiEta(fEta);
					tg.setTaxiApiStatus(fCode);
				}
				if (fCode != PENDING && listBookTimer != null) {
					listBookTimer.cancel();
					listBookTimer = null;
				}
				ProgressUpdate(fCode, fMsg);
				if (fCode == PENDING && pollIfPending && listBookTimer == null)
					listBooking(2);
			}
		});
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
