/*
 * Normalizes phone numbers with libphonenumber. Valid numbers become a plain digit string of
 * country code plus national number, and a separate method builds a display form with the
 * as-you-type formatter for a given region. Parsing uses the application's user region as the
 * default region.
 */
package tr.com.elrelix.tools;

import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import tr.com.elrelix.base.AlchemyApplication;

public class TellMePhoneNumberUtils {
    AlchemyApplication alchemy;

    public TellMePhoneNumberUtils(AlchemyApplication alchemy) {
        this.alchemy = alchemy;
    }

    /**
     * Removes whitespace, then parses against the user's region. For example, country code 44 and
     * national number 2071234567 yield "442071234567", with no plus sign. Invalid or unparsable
     * input returns null, and a null argument throws at replaceAll.
     */
    synchronized public String formatPhoneNumber(String phoneNumber){
        phoneNumber = phoneNumber.replaceAll("\\s", "");

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(alchemy);
        try {
            Phonenumber.PhoneNumber phone = phoneUtil.parseAndKeepRawInput(phoneNumber, alchemy.getUserRegionCode());
            if (phoneUtil.isValidNumber(phone)) {
                return String.valueOf(phone.getCountryCode()) + String.valueOf(phone.getNationalNumber());
            }
        } catch (NumberParseException e) {
            System.err.println(e.toString() + " (phoneNumber = " + phoneNumber + ")");
        }
        return null;
    }

    /**
     * Feeds each character to the formatter and returns only the last output, which reflects all
     * input so far; an empty string returns "".
     */
    public String formatPhoneNumberDisplay(String phoneNumber, String regionCode){
        PhoneNumberUtil instance = PhoneNumberUtil.createInstance(alchemy);
        AsYouTypeFormatter formatter = instance.getAsYouTypeFormatter(regionCode);
        String formatted = "";
        for (int i = 0; i < phoneNumber.length(); i++) {
            formatted = formatter.inputDigit(phoneNumber.charAt(i));
        }

        return formatted;
    }
}
