/*
 * Immutable pair of a display name and an address, which MailHelper turns into an InternetAddress.
 */
package cylelor.utils.mail.struct;

public class MailAddress {

	/** May be null. */
	private final String name;

	private final String address;

	public MailAddress(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

}
