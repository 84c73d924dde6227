package sg.elrerio.mobile.model;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Shared state of the current ride: login flag, pair status (0 no ride, 1 waiting for a match,
 * 2 paired), the origin and destination, the departure offset in minutes, whether the pairing
 * credit was already taken and how many chat messages were seen.
 */
public class RideGlobal {

	private static RideGlobal instance;

	private boolean login;
	private int pairStatus;
	private double originLat, originLon, destLat, destLon;
	private String originText, destinationText;
	private boolean originOK, destinationOK;
	private int offSet;
	private boolean creditReduced;
	private int chatCount;

	private RideGlobal() {
		login = false;
		pairStatus = 0;
		originText = "";
		destinationText = "";
		originOK = false;
		destinationOK = false;
		offSet = 0;
		creditReduced = false;
		chatCount = 0;
	}

	public static void initInstance() {
		if (instance == null)
			instance = new RideGlobal();
	}

	public static RideGlobal getInstance() {
		return instance;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public int getPairStatus() {
		return pairStatus;
	}

	public void setPairStatus(int pairStatus) {
		this.pairStatus = pairStatus;
	}

	public double getOriginLat() {
		return originLat;
	}

	public void setOriginLat(double originLat) {
		this.originLat = originLat;
	}

	public double getOriginLon() {
		return originLon;
	}

	public void setOriginLon(double originLon) {
		this.originLon = originLon;
	}

	public double getDestLat() {
		return destLat;
	}

	public void setDestLat(double destLat) {
		this.destLat = destLat;
	}

	public double getDestLon() {
		return destLon;
	}

	public void setDestLon(double destLon) {
		this.destLon = destLon;
	}

	public String getOriginText() {
		return originText;
	}

	public void setOriginText(String originText) {
		this.originText = originText;
	}

	public String getDestinationText() {
		return destinationText;
	}

	public void setDestinationText(String destinationText) {
		this.destinationText = destinationText;
	}

	public boolean isOriginOK() {
		return originOK;
	}

	public void setOriginOK(boolean originOK) {
		this.originOK = originOK;
	}

	public boolean isDestinationOK() {
		return destinationOK;
	}

	public void setDestinationOK(boolean destinationOK) {
		this.destinationOK = destinationOK;
	}

	public int getOffSet() {
		return offSet;
	}

	public void setOffSet(int offSet) {
		this.offSet = offSet;
	}

	public boolean isCreditReduced() {
		return creditReduced;
	}

	public void setCreditReduced(boolean creditReduced) {
		this.creditReduced = creditReduced;
	}

	public int getChatCount() {
		return chatCount;
	}

	public void setChatCount(int chatCount) {
		this.chatCount = chatCount;
	}

	/**
	 * Returns the first IPv4 address of the device that is not a loopback address, or null when
	 * there is none. The address found also becomes the client ip the taxi API sends.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						TaxiAPI.clientIp = inetAddress.getHostAddress();
						return TaxiAPI.clientIp;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("RideGlobal", ex.toString());
		}
		return null;
	}
}
