// Stub server standing in for the taxi company's booking API.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /taxi/ (GET, answers in XML):
 * <ul>
 * <li>find_addresses.seam?keyedinaddress=postal code: the addresses of stubs/data/taxi_addresses.json under that code.</li>
 * <li>book_taxi.seam?companyId&msisdn&addressreference&postalcode&pickuplocation: a new job, PENDING when a free
 * taxi of the company's fleet (stubs/data/taxi_fleet.json) is within reach, else NO TAXI AVAILABLE.</li>
 * <li>list_booking.seam?jobno: a PENDING job gets the nearest free taxi in reach (CONFIRM, taxi number, ETA from the
 * distance), or NO TAXI AVAILABLE when none is left.</li>
 * <li>cancel_taxi.seam?jobno: CANCELLED (the taxi is free again), or JOB CANNOT BE CANCELLED once its taxi has
 * arrived.</li>
 * <li>rebook_taxi.seam?jobno: the job is booked again, as book_taxi.seam.</li>
 * </ul>
 * Success: {@code <result><status>1</status><booking><jobno/><status/><taxinumber/><eta/><address/><pickuplocation/>
 * </booking></result>}; a refused request: {@code <result><status>0</status><message>...</message></result>}.
 * A taxi is busy from its assignment until its job is cancelled or it arrives.
 */
public class TaxiServer implements HttpHandler {

	static final double REACH_KM = 10;
	/** ETA in minutes per km of distance (30 km/h). */
	static final double MINUTES_PER_KM = 2;

	static class Address {
		String addressreference, block, buildingname, roadname;
		double lat, lng;
	}

	static class Taxi {
		String taxinumber;
		double lat, lng;
	}

	static class Job {
		String jobno, company, msisdn, pickuplocation, status;
		Address address;
		Taxi taxi;
		long arrival;
	}

	final Map<String, Address[]> addresses;
	final Map<String, Address> byReference = new HashMap<String, Address>();
	final Map<String, Taxi[]> fleets;
	final Map<String, Job> jobs = new HashMap<String, Job>();
	int nextJobNo = 500001;

	public static void register(HttpServer server) {
		server.createContext("/taxi/", new TaxiServer());
	}

	TaxiServer() {
		addresses = read("taxi_addresses.json", new TypeToken<Map<String, Address[]>>() {
		}.getType());
		fleets = read("taxi_fleet.json", new TypeToken<Map<String, Taxi[]>>() {
		}.getType());
		for (Address[] list : addresses.values())
			for (Address a : list)
				byReference.put(a.addressreference, a);
	}

	static <T> T read(String name, java.lang.reflect.Type type) {
		try {
			Reader in = new InputStreamReader(new FileInputStream(new File(System.getProperty("stubs.data", "stubs/data"), name)), "UTF-8");
			try {
				return new Gson().<T> fromJson(in, type);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/taxi/".length());
		Map<String, String> q = StubServers.query(ex);
		long now = System.currentTimeMillis();
		String body;
		if (op.equals("find_addresses.seam"))
			body = findAddresses(q.get("keyedinaddress"));
		else if (op.equals("book_taxi.seam"))
			body = book(q, now);
		else if (op.equals("list_booking.seam"))
			body = list(q.get("jobno"), now);
		else if (op.equals("cancel_taxi.seam"))
			body = cancel(q.get("jobno"), now);
		else if (op.equals("rebook_taxi.seam"))
			body = rebook(q.get("jobno"), now);
		else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		StubServers.send(ex, 200, "text/xml; charset=UTF-8", body.getBytes("UTF-8"));
	}

	String findAddresses(String postalCode) {
		String code = postalCode == null ? "" : postalCode.trim();
		Address[] list = addresses.get(code);
		if (list == null)
			return refused("No addresses for postal code " + code);
		StringBuilder sb = new StringBuilder("<result><status>1</status><addresses><count>" + list.length + "</count>");
		for (Address a : list) {
			sb.append("<address>").append(el("addressreference", a.addressreference)).append(el("block", a.block))
					.append(el("buildingname", a.buildingname)).append(el("postalcode", code))
					.append(el("roadname", a.roadname)).append("</address>");
		}
		return sb.append("</addresses></result>").toString();
	}

	String book(Map<String, String> q, long now) {
		Address a = byReference.get(q.get("addressreference"));
		if (a == null)
			return refused("Address is invalid");
		Job j = new Job();
		j.jobno = String.valueOf(nextJobNo++);
		j.company = q.get("companyId");
		j.msisdn = q.get("msisdn");
		j.pickuplocation = q.get("pickuplocation");
		j.address = a;
		open(j, now);
		jobs.put(j.jobno, j);
		return booking(j, j.status, now);
	}

	String list(String jobno, long now) {
		Job j = jobs.get(jobno);
		if (j == null)
			return refused("Job " + jobno + " not found");
		if (j.status.equals("PENDING")) {
			Taxi t = nearestFree(j, now);
			if (t == null) {
				j.status = "NO TAXI AVAILABLE";
			} else {
				j.taxi = t;
				j.status = "CONFIRM";
				j.arrival = now + Math.round(km(t, j.address) * MINUTES_PER_KM) * 60000;
			}
		}
		return booking(j, j.status, now);
	}

	String cancel(String jobno, long now) {
		Job j = jobs.get(jobno);
		if (j == null)
			return refused("Job " + jobno + " not found");
		if (j.status.equals("CONFIRM") && now >= j.arrival)
			return booking(j, "JOB CANNOT BE CANCELLED", now);
		j.status = "CANCELLED";
		return booking(j, j.status, now);
	}

	String rebook(String jobno, long now) {
		Job j = jobs.get(jobno);
		if (j == null)
			return refused("Job " + jobno + " not found");
		open(j, now);
		return booking(j, j.status, now);
	}

	/** The job waits for a taxi, or gets none when no free taxi is within reach. */
	void open(Job j, long now) {
		j.taxi = null;
		j.status = "PENDING";
		if (nearestFree(j, now) == null)
			j.status = "NO TAXI AVAILABLE";
	}

	Taxi nearestFree(Job j, long now) {
		Taxi best = null;
		double bestKm = REACH_KM;
		Taxi[] fleet = fleets.get(j.company);
		if (fleet == null)
			return null;
		for (Taxi t : fleet) {
			double d = km(t, j.address);
			if (d <= bestKm && !busy(t, now)) {
				best = t;
				bestKm = d;
			}
		}
		return best;
	}

	static double km(Taxi t, Address a) {
		return StubServers.km(new double[] { t.lat, t.lng }, new double[] { a.lat, a.lng });
	}

	boolean busy(Taxi t, long now) {
		for (Job k : jobs.values())
			if (k.taxi == t && k.status.equals("CONFIRM") && now < k.arrival)
				return true;
		return false;
	}

	String booking(Job j, String status, long now) {
		boolean confirmed = j.status.equals("CONFIRM");
		String eta = confirmed ? String.valueOf((long) Math.ceil(Math.max(0, j.arrival - now) / 60000.0)) : "";
		Address a = j.address;
		return "<result><status>1</status><booking>" + el("jobno", j.jobno) + el("status", status)
				+ el("taxinumber", confirmed ? j.taxi.taxinumber : "") + el("eta", eta)
				+ el("address", a.buildingname + " " + a.block + " " + a.roadname)
				+ el("pickuplocation", j.pickuplocation) + "</booking></result>";
	}

	static String refused(String message) {
		return "<result><status>0</status>" + el("message", message) + "</result>";
	}

	static String el(String name, String value) {
		String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + v + "</" + name + ">";
	}
}
