/*
 * Holds a country's ISO 3166 code, country code and display name; toString joins the three with "
 * - ".
 */
package to.typing.util;

public class Country {

	public String iso3166 = null;
	public String countryCode = null;
	public String displayName = null;

	Country(String anIso3166, String aCountryCode, String aDisplayName) {
		iso3166 = anIso3166;
		countryCode = aCountryCode;
		displayName = aDisplayName;
	}

	@Override
	public String toString() {
		return iso3166 + " - " + countryCode + " - " + displayName;
	}

}
